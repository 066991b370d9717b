/**
 * Object on the track. This part holds the helicopter's drawing and
 * behaviour, the reaction to a hit and the projection to the screen.
 */
final class Unit
{

	/* ---- Sprite/animation tables and per-instance state. ---- */
	short frameOffsets[][] = new short[12][];
	int        kind;
	boolean        active;
	/** Current state of the helicopter's state machine. */
	int           phase;
	/** Countdown to the next time {@link #dead} is raised. */
	int speed;

	int[] bounds;

	int animFrame;
	int phase2;
	int auxSpeed;
	int cooldown2;
	int auxOffset;
	/** Wave phase, advanced each update and wrapped to the track span. */
	int cellX;
	/** Lateral world position. */
	int   posY;
	/** Height above the road. */
	int heading;
	/** Lateral position saved when a transition starts. */
	int           floorY;
	/** Height saved when a transition starts. */
	int           launchA;
	/** Extra height added for the raised screen point. */
	int airTime;
	/* Results of projectPoint. */
	int baseX;
	int centerY;
	private int frameTicks;
	private int   groundSpeed;
	private int drawAlpha;
	int bobPhase;
	private int       altitudeOffset;
	int         dirTimer;
	boolean dead;
	private boolean facingLeft;
	private int           coasting;
	/** Remaining time of the current transition, counts down to 0. */
	int     holdTimer;
	int      auraRange;
	int       bonusDmg;
	boolean      aggressive;

	static SpriteRenderer copterImage = null;
	static SpriteRenderer copterSprite=null;

	private static int mouseX       = 0;
	private static int explosionTimer = 0;

	private static boolean needsWindReset;
	/** Lateral offset picked at random for the helicopter's drawing: -400, 0 or 400. */
	private static int menuScroll  = 0;
	private static int lastScreenX = 0;  // screen X of the most recent render

	final void render()
	{
		if (needsWindReset)
		{
			switch ( Game.randomInt(0,3))
			{
				case 0 -> menuScroll  = 0;
				case 1 -> menuScroll  = -400;
				case 2 -> menuScroll = 400;
				default -> menuScroll = 0;
			}
			needsWindReset = false;
		}
		// Project a point ahead of the player onto the screen.
		int Curz = Game.player.heading + 700;
		int scroll = menuScroll;
		int idx = Game.player.cellX - Game.scrollBase[0];
		// Wraps a single underflow only. The difference must be greater than -trackLength.
		if (idx < 0)
			idx += Game.trackLength;
		int depth = Game.toFixed(Game.depthScale[idx] * Curz) + Game.depthBase[idx]  ;
		if (depth < 0)
			return;

		int x3d = Game.toFixed(Game.lateralScale[idx] * Curz) + scroll + Game.lateralBase[idx];
		// 160 shifts the projected X so that 0 lands at the screen centre.
		int screenX = (x3d * Game.focalLength / depth) + 160  ;
		int screenY;
		int FLinY = Game.toFixed(Game.heightScale[idx] * Curz) + Game.heightBase[idx];
		screenY = Game.horizon - (FLinY * Game.focalLength / depth) ;
		lastScreenX  = screenX ;
		if (phase == 4){
			if (mouseX<5500)
				copterSprite.drawCell(Game.screen, 0, screenX, screenY, 0, 0 ,0);
			else
				copterSprite.drawFrame(Game.screen, 1, Game.frameCount & 1, screenX, screenY, 0, 0, 0);
		}

		if (phase==5 && !exploding){
			if (explosionTimer<900) {
				// Drops 100 px onto the projected point over 900 ticks.
				int correction_screenY = screenY + 100 - explosionTimer * 100 / 900;
				drawClamped(Game.spriteTable[20], 7, screenX, correction_screenY, 0, explosionTimer, 900);
			}else {
				Game.playCue(25, false, false);
				exploding = true;
			}
		}
		if (exploding)
		{
			if (explosionFrame < 1200) {
				drawClamped(copterImage,2, screenX, screenY, 0, explosionFrame, 1200);
				explosionFrame += Game.frameStep   ;
				return;
			}
			exploding=false;
			explosionFrame=0 ;
		}
	}

	private static boolean exploding;
	private static int explosionFrame;

	/** Number of times the helicopter has shot; at 3 it leaves. */
	static int difficulty=0;
	private static int       intro2Timer   = 0;
	private static int        prevGold      = 0;
	private static int       cameraTimer  = 0;

	/**
	 * Advance the helicopter's state machine by {@code dt} ticks.
	 *
	 * @param dt ticks elapsed since the last call
	 */
	final void update(int dt) {
		if (!active || Game.paused) return;
		if (Game.fireHeld || Game.player.dead) {
			// Only start leaving once. Otherwise holding fire would restart holdTimer every update
			// and the helicopter would never get away.
			if (phase != 2) {
				phase      = 2;
				floorY  = posY;
				launchA   = heading;
				holdTimer = Config.transitionTime;
				bobPhase  = 0;
			}
		} else if ((Game.keyBits & 0x800) == 0) {
			if (airTime == 0) airTime = 1;
		} else {
			if (airTime == 1) airTime = 0;
		}
		// Look for a blocked stripe within the next 7 ahead of the player.
		int startStripe = 0;
		for  (int i=0; startStripe==0 && i<7; i++) {
			// The modulo wraps the look-ahead past the end of the track.
			int stripeNum = (Game.player.cellX + i) % Game.trackLength;
			for (int j = 0; j < Game.laneCount; j++) {
				if (Game.laneBlocked[stripeNum]) {
					startStripe = 1;
					break;
				}
			}
		}

		// Clamped at 0 so that the interpolations in phases 1, 2 and 5 end exactly on their target
		// and phase 1's holdTimer == 0 check fires.
		if (holdTimer > 0) {
			holdTimer -= dt;
			if (holdTimer < 0) holdTimer = 0;
		}
		// Hover position: between the centres of lanes 2 and 3.
		int laneCentre = Game.laneLeft[2] + (Game.laneWidth[2] >> 1);
		// laneMix is a fraction in 1/1024 units: 0 gives the centre of lane 2, 1024 the centre of
		// lane 3, 512 the midpoint.
		int hoverX = laneCentre + ((Game.laneLeft[3] + (Game.laneWidth[3] >> 1) - laneCentre) * Game.laneMix >> 10);
		switch (phase) {
			case 0:  // hovering
			{
				if( !Game.introActive) {
					phase = 2;
					floorY = posY ;
					launchA = heading;
					holdTimer = Config.transitionTime;
					bobPhase  = 0  ;
				}
				prevGold = 0 ;
				cameraTimer = 0;

				// After the third shot, reset the count and leave.
				if(difficulty>=3){
					difficulty = 0;
					phase = 2;
					floorY = posY ;
					launchA = heading;
					holdTimer = Config.transitionTime;
					bobPhase  = 0  ;
					break;
				}
				if(startStripe!=0) {
					phase = 5;
					floorY = posY ;
					launchA = heading;
					holdTimer = Config.transitionTime;
					bobPhase  = 0  ;
					break;
				}
				cellX += (dt >> 2);
				// Masking wraps cellX back to zero, which only works if (trackSpan >> 1 << 4) is a
				// power of two. For example, trackSpan 64 gives a mask of 511.
				cellX &= (Game.trackSpan >> 1 << 4) - 1;

				int phaseXC = cellX>>2;
				int b3 = Game.toFixed(Game.waveAt(Game.waveTime - phaseXC) * Game.waveAt(cellX >> 1));
				posY = hoverX + Game.toFixed(10 * b3);
				int phaseH = cellX >> 1;
				heading = 50 + Game.toFixed(10 * Game.waveAt(Game.waveTime - phaseH));

				if(!Game.timersFrozen)
					intro2Timer += dt;

				if (intro2Timer >= 5000) {
					phase = 4;
					new StringBuffer().append("copterShootTimes :").append(difficulty);
					intro2Timer = 0;
				}
				break;
			}
			case 1:  // moving back in to hover
				// Linear blend from the saved position to the hover point. With holdTimer at half
				// of transitionTime, posY is midway between floorY and hoverX.
				posY = hoverX + (floorY - hoverX) * holdTimer / Config.transitionTime;
				heading = 50 + (launchA - 50) * holdTimer / Config.transitionTime;
				if(startStripe!=0) {
					floorY = posY;
					launchA = heading;
					phase = 5;
					holdTimer = Config.transitionTime;
					bobPhase = 0;
				} else if (holdTimer == 0){
					cellX = 0;
					bobPhase  = 1;
					// Preset to 5000 so the first phase 0 update after arriving switches to
					// shooting at once.
					intro2Timer= 5000;
					phase = 0;
				}
				Game.playCue(23, false, false);
				break;
			case 2:  // leaving
				posY = -40 + (floorY - -40) * holdTimer / Config.transitionTime;
				heading = -40 + (launchA - -40) * holdTimer / Config.transitionTime;
				if(holdTimer<=0)
				{
					Game.copter.active = false;

					if(Game.pendingReset)
					{
						Game.introActive = false;
						Game.pendingReset = false;
					}
				}
				break;
			case 3:  // hovering after a shot
			{
				cellX += (dt >> 2);
				cellX &= (Game.trackSpan >> 1 << 4) - 1;
				int phaseXC = cellX >> 2;
				int b3 = Game.toFixed(Game.waveAt(Game.waveTime - phaseXC) * Game.waveAt(cellX >> 1));
				posY = hoverX + Game.toFixed(10 * b3);
				int phaseH = cellX >> 1;
				heading = 50 + Game.toFixed(10 * Game.waveAt(Game.waveTime - phaseH));

				if(!Game.timersFrozen)
					cameraTimer += dt;

				if(cameraTimer>=3500)
				{
					phase = 0;
					cameraTimer = 0;
				}
				break;
			}
			case 4:  // shooting
			{
				if(startStripe!=0) {
					phase =5;
					floorY = posY;
					launchA = heading;
					holdTimer = Config.transitionTime;
					bobPhase = 0;
					break;
				}
				cellX += (dt >> 2);
				cellX &= (Game.trackSpan >> 1 << 4) - 1;
				int phaseXC = cellX>>2;
				int b3 = Game.toFixed(Game.waveAt(Game.waveTime - phaseXC) * Game.waveAt(cellX >> 1));
				posY = hoverX + Game.toFixed(10 * b3);
				int phaseH = cellX >> 1;
				heading = 50 + Game.toFixed(10 * Game.waveAt(Game.waveTime - phaseH));
				if(!Game.timersFrozen)
					prevGold += dt;
				// After 6000 ticks of shooting, count one shot and hover for 3500 ticks before
				// phase 0 can shoot again.
				if(prevGold>=6000){
					Game.playCue(26,false,false);
					phase=3;
					prevGold=0;
					difficulty++;
				}
				break;
			}
			case 5:  // out of the way of a blocked stripe
				posY = -40 + (floorY - -40) * holdTimer / Config.transitionTime;
				heading = -40 + (launchA - -40) * holdTimer / Config.transitionTime;
				// Once the road ahead is clear, go back to hovering from wherever the retreat had
				// got to.
				if(startStripe==0){
					floorY = posY;
					launchA = heading;
					holdTimer = Config.transitionTime;
					phase = 1;
					prevGold = 0;
					cameraTimer = 0;
				}
				break;
			case 6:
			{
				cellX += (dt >> 2);
				cellX &= (Game.trackSpan >> 1 << 4) - 1;
				posY+=8;
				int phaseH = cellX >> 1;
				heading = 50 + Game.toFixed(10 * Game.waveAt(Game.waveTime - phaseH));
				heading+=5;
				// Moves by 8 per update, not per tick, so the time taken depends on the update
				// rate.
				if(posY>=360){
					phase = 7;
				}
				break;
			}
			case 7:
			{
				cellX += (dt >> 2);
				cellX &= (Game.trackSpan >> 1 << 4) - 1;
				posY-=8 ;
				int phaseH = cellX >> 1;
				heading = 50 + Game.toFixed(10 * Game.waveAt(Game.waveTime - phaseH));
				// Phase 7 ends the same way as phase 2: the helicopter is deactivated and a
				// pending reset ends the intro.
				if(posY<=-120){
					Game.copter.active = false;
					if (Game.pendingReset) {
						Game.introActive = false;
						Game.pendingReset = false;
					}
				}
				break;
			}
			default:
				break;
		}

		// dead is true for exactly one update each time the countdown runs out, then the countdown
		// is reloaded with a random delay.
		speed -= dt;
		dead = false;
		if (speed <= 0) {
			dead = true;
			coasting = 0;
			speed = Game.randomRange(Config.minTriggerDelay, Config.maxTriggerDelay);
		}
	}

	private void respawn(){
		dead = true;
		coasting = 0;
		dirTimer = Config.swerveTime;
		// Step per tick, in 12-bit fixed point, that covers -2 * posY over swerveTime ticks. For
		// example, posY 100 and swerveTime 500 give -819200 / 500 = -1638. swerveTime must not be
		// 0.
		cooldown2 = (-(posY << 1) << 12) / dirTimer;

		if (airTime == 0) {
			// 200 in 12-bit fixed point (819200).
			altitudeOffset  = 400 << 12 >> 1;
			airTime = 1;
		}
		phase2 = 2;
		auraRange     = 0;
		bonusDmg     = 0;
		aggressive  = false;
		Game.spawnCount++;
		Game.showPopup(2000, 0, 2, 3);
		facingLeft = posY <= 0;
		Game.currentVolume = Settings.volume;
	}

	final void clearCache() { bounds = null; }

	/**
	 * Project this object at track row {@code index} onto the screen and
	 * store the results in {@link #baseX}, {@link #centerY},
	 * {@link #frameTicks}, {@link #groundSpeed} and {@link #drawAlpha}.
	 *
	 * @return false if the point lies behind the camera
	 */
	final boolean projectPoint(int index){
		int depth = Game.toFixed(Game.depthScale[index] * heading) +  Game.depthBase[index];
		int screenX , screenY ,shadowY;
		// A point at or behind the camera is rejected, which also keeps the division by depth
		// valid.
		if (depth<=0) return false;
		screenX  = 160+  ( Game.toFixed(Game.lateralScale[index] * heading) + posY + Game.lateralBase[index]) * Game.focalLength / depth;
		int height;
		// Kind 0 is drawn at a fixed height below the camera instead of following the track's
		// height.
		if (kind==0) height = -Game.cameraHeight - Game.baseOffset;
		else height = Game.toFixed(Game.heightScale[index] * heading) + Game.heightBase[index];
		screenY = Game.horizon - (height) * Game.focalLength / depth;
		// With airTime 0 the raised point and the screen point coincide.
		if (airTime==0) shadowY = screenY ;
		else {
			int hAir = height + airTime;
			shadowY = Game.horizon - ( (hAir) * Game.focalLength / depth) ;
		}
		// Draw scale in 12-bit fixed point, shrinking with depth. drawAlpha is this scale times
		// 100, passed through toFixed.
		int gSpeed = (Game.projScale << 12) / depth;
		baseX        = screenX;
		centerY      = shadowY;
		frameTicks   = screenY;
		groundSpeed  = gSpeed;
		drawAlpha = Game.toFixed(gSpeed * 100);
		return true;
	}
}
