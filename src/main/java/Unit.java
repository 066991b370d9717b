class Unit
{
	int kind;
	boolean active;
	int cooldown;
	int counter;
	int phase;
	int speed;
	int[] bounds;
	int accel2;
	int height;
	int baseRate;
	int[] hitBoxes;
	int[] lapDistances;
	int bandIndex;
	int defense;
	int attack;
	int phase2;
	int speed2;
	int accelA;
	int baseY;
	int brakeForce;
	int attackTimer;
	int floorAltitude;
	int targetAltitude;
	int angle;
	int cooldown2;
	int animFrame;
	int cellX;
	int posY;
	int floorY;
	int heading;
	int launchA;
	int airTime;
	int cycle;
	int baseX;
	int centerY;
	int bobPhase;
	int attached;
	int edgeSide;
	boolean onGround;
	int dirTimer;
	boolean dead;
	boolean blocked;
	int holdTimer;
	int auraRange;
	int bonusDmg;
	boolean aggressive;
	int hoverHeight;
	int animState;
	int pose;
	int laneIndex;
	int ammoCount;
	int blinkPhase;
	int actionId;
	boolean airborne;

	SpriteRenderer sprite;
	short[][] frameOffsets = new short[12][];

	// State flags
	private boolean paused;
	private boolean facingLeft;
	private boolean airborne2;
	private boolean coasting;
	private boolean retreating;
	private long lastUpdate;
	private int startX;
	private int startY;
	private int anchorX;
	private int anchorY;
	private int lastY;
	private int lastFloorY;
	private int slideTimer;
	private int tiltTimer;
	private int spinTimer;
	private int groundSpeed;
	private int drawAlpha;
	private int alphaTarget;
	private int hitTimer;
	private int stunTimer;
	private int pendingSkill = 0;
	private Unit target = null;
	private int overtakeLock = -1;
	private int shotPower;
	private int accel;
	private int walkFrame;
	private int holdTicks;
	private int aiDelay;
	private int holdTime;
	private int aiMode;
	static boolean pausedAll;
	static int activeCount;
	static int spawnCount;
	private static int clipMode;
	private static int colorIndex;
	private static int soundVolume;
	private static int minRange;
	private static int maxDamage;
	private static int comboCount;
	static int gold;
	static int calmTime;
	static int lives;
	static int funds;
	private static int bestScore;
	static int levelIndex;
	private static int markerIndex;
	static int markerFrame;
	private static int holdLimit;
	private static int priority;
	static int cycle2;
	private int dragPercent;
	private int maxRate;
	private int baseEnginePower;
	private int dragX;
	public static int globalSpeedPercent;
	public static int quality = 0;
	private static int musicTrack;
	static SpriteRenderer altSprite = null;
	static SpriteRenderer bulletSprite = null;
	static SpriteRenderer shadowSprite = null;
	static SpriteRenderer mainSprite = null;
	static SpriteRenderer copterImage = null;
	static SpriteRenderer copterSprite = null;
	static boolean bumpedWall;
	private static int[][] keyMasks = {{4, 128}, {256, 514}, {2, 256}, {128, 516}, {4, 2}, {256, 514}, {2, 4}, {128, 516}};
	private int flags;
	private int extraFlags;
	private static int[] gearPercents = {0, 100, 88, 93, 0, 100, 88, 93, 0, 100, 75, 93, 0, 100, 75, 93, 0, 100, 60, 95, 0, 100,
			60, 95, 0, 100, 50, 95};
	static final int[][] colorPairs = {{10649185, 12226669}, {3685657, 5330215}, {5263440, 4210752}};
	private static int fadeTimer;
	private static int fadeStep;
	private static int flashTimer;
	private static int flashColor;
	private static int shakeTimer;
	private static int shakeOffset;
	static int viewTop;
	static int viewBottom;
	private static boolean introDone = false;
	private static int introTimer;
	private static int introStep;
	private static int countdown;
	private static int countdownStep;
	private static int messageTimer = 0;
	private static boolean messageShown;
	private static int messageId = 0;
	private static int[] warnLevels = {100, 135, 110};
	private static int[] alertLevels = {200, 220, 230};
	static boolean leaderMode;
	static boolean finished;
	static int finishX;
	static int finishY;
	static int finishTimer;
	static boolean replayMode = false;
	static boolean ghostMode;
	static int ghostX;
	static int ghostY;
	static int ghostFrame;
	/**
	 * Picked once, when the class is loaded.
	 */
	private static int nextEventDelay = Game.randomRange(1024, 2560);
	static long startTime = 0L;
	static boolean timing;
	private static int comboTimer = 0;
	private static int comboBonus = 0;
	private static int streak = 0;
	private static int bestStreak = 0;
	private static int hitCount = 0;
	private static int missCount = 0;
	private static int bonusTimer = 0;
	private static int bonusValue = 0;
	private static int penaltyTimer = 0;
	private static int targetX;
	private static int targetY;
	private static boolean tracking;
	private static int eventTimer = Game.baseTimer;
	private static int eventType;
	private static boolean eventActive;
	private static int eventStep = 0;
	private static boolean warningOn;
	private static int warningTimer = 0;
	private static int warningFrame = 0;
	private static boolean blinkOn;
	private static int blinkTimer;
	static int overtakes = 0;
	private static int pickupTimer = 0;
	private static int pickupType = 0;
	private static int pickupX = 0;
	private static int pickupY = 0;
	private static boolean pickupShown = false;
	static boolean slowMotion;
	private int aiState = -1;
	private static int particleIndex = 0;
	private static int[] heights = new int[5];
	private static int[] particleMaxLife = new int[5];
	private static int[] offsets = new int[5];
	private static int[] particleY = new int[5];
	private static int emitTimer = 0;
	private static int emitRate = 0;
	static boolean trailVisible = false;
	private static int trailX;
	private static int trailY;
	private static int statRaces = 0;
	private static int statWins = 0;
	private static int statCrashes = 0;
	private static int statJumps = 0;
	private static int statBoosts = 0;
	private static int statDistance = 0;
	private static int statTime = 0;
	static int[] rankTable = new int[21];

	Unit(int kind)
	{
		this.kind = kind;
	}
	
	Unit(){
		this.kind = -1;
	}

	/**
	 * Only one marker is held at a time; a smaller priority value wins over the one held.
	 */
	private static void claimTarget(int idx, int holdLimit1, int priority1)
	{
		// A free marker, or one with a higher priority value, is taken over
		if (markerIndex == -1 || priority > priority1)
		{
			markerIndex = idx;
			markerFrame = 0;
			holdLimit = holdLimit1;
			priority = priority1;
			bulletSprite = Game.sprites[1];
		}
	}

	/** Advance the marker by the given number of frames. */
	static void advanceHold(int ticks)
	{
		// The frame count grows only while a marker is held; it is released once it goes past
		// holdLimit, so a limit of 10 lasts 11 frames.
		if (markerIndex >= 0 && (markerFrame += ticks) > holdLimit)
		{
			resetHold();
		}
	}

	/** Reset the marker. */
	static void resetHold()
	{
		// With no marker held, the next claim is accepted whatever its priority.
		markerIndex = -1;
		markerFrame = 0;
		priority = 100;
	}

	private void setType(int type)
	{
		this.phase2 = type;
		int range = 0;
		int power = 0;
		int noPower = 0;
		if (this.phase2 == 3)
		{
			Game.playSound(19, false, false);
			Game.effectLevel = 30;
			Game.startEffect(3000,0,1,2);
			range = Game.getUpgradeValue(3, 7);
			power = Game.getUpgradeValue(3, 5);
			if (this.airborne)
			{
				this.bonusDmg = Game.getUpgradeValue(3,8) ;
				// Per-thousand value to 12-bit fixed point: 500 becomes 2048, or half of 4096.
				this.bonusDmg = (this.bonusDmg << 12) / 1000;

				this.aggressive = true;
			}

			// Only type 3 can set noPower, and only in game mode 2 while the player's animFrame is
			// nonzero.
			noPower = (Game.gameMode == 2) && (Game.player.animFrame != 0) ? 1 : 0;
		}
		else if (this.phase2 == 4)
		{
			Game.playSound(19, false, false);
			Game.effectLevel = 50;
			Game.startEffect(3000,0,1,3);
			range = Game.getUpgradeValue(4, 7) ;
			power = Game.getUpgradeValue(4, 5) ;
			if (this.airborne)
			{
				this.bonusDmg =Game.getUpgradeValue(4,8);
				this.bonusDmg = (this.bonusDmg << 12) / 1000;

				this.aggressive = true;
			}
		}
		else if (this.phase2 == 5)
		{
			Game.playSound(19, false, false);
			Game.effectLevel = 70;
			Game.startEffect(3000,0,1,3);
			range = Game.getUpgradeValue(5, 7);
			power = Game.getUpgradeValue(5, 5) ;
			if (this.airborne)
			{
				this.bonusDmg = Game.getUpgradeValue(5,8) ;
				this.bonusDmg = (this.bonusDmg << 12) / 1000;

				this.aggressive = true;
			}
		}
		else if (this.phase2 == 6)
		{
			Game.playSound(21, false, false);
			Game.effectLevel = 150;
			Game.startEffect(3000,0,1,3);
			range = Game.getUpgradeValue(6, 7);
			power = Game.topSpeed >> 12;
			if (this.airborne)
			{
				this.bonusDmg = Game.getUpgradeValue(6, 8) ;
				this.bonusDmg = (this.bonusDmg << 12) / 1000;

				this.aggressive = true;
			}
		}
		else if (this.phase2 == 7)
		{
			Game.playSound(19, false, false);
			Game.effectLevel = 150;
			Game.startEffect(3000,0,1,3);
			range = Game.getUpgradeValue(7, 7) ;
			// Unlike the other types, this power is already shifted by 12 before the shot power
			// shift.
			power = Game.getUpgradeValue(7, 5) << 12;
			if (this.airborne)
			{
				this.bonusDmg = Game.getUpgradeValue(7, 8);
				this.bonusDmg = (this.bonusDmg << 12) / 1000;

				this.aggressive = true;
			}
		}

		if (noPower != 0)
		{
			power = 0;
		}

		// Type 7 is the only type whose range and bonus damage are not scaled by the difficulty
		// percent.
		if (this.phase2 != 7)
		{
			// Percent scaling, e.g. range 1200 at 80 percent gives 960.
			range = range * Game.difficultyPercent / 100;
			if (this.airborne)
			{
				bonusDmg *= Game.difficultyPercent;
				bonusDmg /= 100;
			}
		}

		// Only types 3 to 7 set a range; any other type, or an upgrade value of 0, leaves range at
		// 0 and this integer division throws ArithmeticException.
		this.shotPower = (power << 12) / range;
		// Per-thousand range to 12-bit fixed point, e.g. 1500 gives (1500 << 12) / 1000 = 6144, or
		// 1.5.
		this.auraRange = (range << 12) / 1000;
		this.accel = 0;
		this.walkFrame = this.phase2 - 3;
		if (noPower != 0)
		{
			this.walkFrame = 0;
		}

		// Clamps to a valid frame of sprite 3: type 3 maps to frame 0, type 7 to frame 4 when that
		// many frames exist.
		this.walkFrame = this.walkFrame < 0 ? 0 : (this.walkFrame > Game.sprites[3]
				.frameCount - 1 ? Game.sprites[3].frameCount - 1
						: this.walkFrame);
		if (Game.gameMode == 0)
		{
			// Mode 0 cuts shot power by a tenth, e.g. 4096 becomes 4096 - 409 = 3687.
			this.shotPower -= this.shotPower * 10 / 100;
		}
		else if (Game.gameMode == 6)
		{
			// Mode 6 widens the aura by half, e.g. 4096 becomes 6144.
			this.auraRange = this.auraRange * 150 / 100;
		}

	}

	/**
	 * Clears the flag words.
	 */
	public final void clearFlags()
	{
		this.flags = 0;
		this.extraFlags = 0;
	}

	/**
	 * Computes the bitmask of parts to render from the current state.
	 */
	public final void computeFlags()
	{
		this.flags = 0;
		this.extraFlags = 0;
		// Kind -1, from the no-argument constructor, matches neither branch, so both flag words
		// stay 0.
		if (this.kind == 1)
		{
			this.flags |= 0x40000;
			if (phase2 >= 3)
			{
				this.flags = 0x20;
			}
			if (Game.shadowsEnabled && Game.getOption(Game.detailOption) == 0)
			{
				this.flags |= 0x10000;
			}
		}
		else
			if (this.kind == 0)
			{
				this.flags |= 0x40000;
				if (this.airTime == 0 && funds > 0 && !this.dead)
				{
					this.extraFlags |= 0x2;
				}
				this.extraFlags |= 0x800;
				this.extraFlags |= 0x80;
				if (this.animFrame != 0)
				{
					this.flags |= 0x1;
				}
				if (this.airTime == 0 && this.animFrame == 0 && !this.dead && Game.currentState != 30)
				{
					this.flags |= 0x10;
				}
				if (this.phase2 == 0)
				{
					this.flags |= 0x2000;
				}
				if (Game.getOption(Game.detailOption) == 0)
				{
					this.flags |= 0x10000;
				}
				if (this.auraRange > 0)
				{
					this.flags |= 0x20;
				}
				if (this.auraRange > 0 && this.airTime == 0)
				{
					this.flags |= 0x4000;
					if (this.phase2 == 6)
					{
						this.flags |= 0x8000;
					}
				}
				if (((Game.dustTrail) || (Game.sparkTrail)) && this.speed2 > 0 && this.airTime == 0 && this.kind == 0 && !this.dead)
				{
					this.flags |= 0x20000;
				}
				if (Game.powerUp == 8)
				{
					this.flags |= 0x40;
				}
				// Holds when the unit is dead or its pose is 0, 1, 7 or 8, the same poses the case
				// 19 switch handles.
				if ((!this.dead && (this.pose == 1 || this.pose == 0 || this.pose == 7 || this.pose == 8))
						|| this.dead)
				{
					// A -1 frame means no overlay, so flag 0x100 stays clear and case 19 never
					// indexes with it.
					if (this.getAnimFrame() != -1)
					{
						this.flags |= 0x100;
					}
				}
			}
		// The cycle counter runs until the end of its animation, then stops at -1
		if (this.kind == 0)
		{
			// cycle2 is static, so this one counter is shared by every kind-0 unit and advances
			// once for each such unit updated.
			if (this.cycle2 >= 0 && !this.airborne)
			{
				this.cycle2++;
				if (this.cycle2 >= Game.sprites[5].getSequenceId(6))
				{
					this.cycle2 = -1;
				}
			}
		}
	}

	/**
	 * Draws the attachment points of the current pose. Each point takes the given position plus its offset from
	 * the frame table and draws whatever the flag bits ask for there.
	 */
	private void drawParts(int drawFlags, int x, int y)
	{
		int childCount = 0;
		int poseIndex = this.pose;
		int flip = 0;
		final short[] frame;
		SpriteRenderer sprite = this.sprite;
		// A dead unit with a non-negative aiMode draws that pose instead, mirrored when not facing
		// left.
		if (this.dead && this.aiMode >= 0)
		{
			poseIndex = this.aiMode;
			flip = this.facingLeft ? 0 : 1;
		}

		// Poses without an offset row are skipped, so unfilled rows of the 12-row table draw
		// nothing.
		if ((this.frameOffsets == null) || (poseIndex >= this.frameOffsets.length))
		{
			return;
		}

		if (this.frameOffsets[poseIndex] == null)
		{
			return;
		}

		frame = this.frameOffsets[poseIndex];
		childCount = sprite.getChildCount(poseIndex);

		for (int i = 0; i < childCount; ++i)
		{
			int dx = 0;
			int dy = 0;
			int part;
			// Offsets are only stored for parts below 31
			if ((part = sprite.getChildId(poseIndex, i)) < 31)
			{
				// Offsets are stored as dx, dy pairs, so part 5 reads entries 10 and 11; mirroring
				// negates only dx.
				int index = part << 1;
				dx = frame[index];
				dy = frame[index + 1];
				dx = this.scaleByTint(dx);
				dy = this.scaleByTint(dy);
				dx = flip != 0 ? -dx : dx;
			}
			int px = x + dx;
			int py = y + dy;
			switch (part)
			{
				// ── 0–1: cycle animation and unit cell
				case 0:
				case 1:
				{
					if (kind == 0 && cycle2 >= 0 && !airborne)
					{
						Game.sprites[5].drawFrame(Game.graphics, 6, cycle2, px, py, animFrame == 1 ? 0 : 1, 0, 0);
					}
					if ((drawFlags & 0x10000) != 0)
					{
						if (kind == 1)
						{
							Game.sprites[5].drawCellAlpha(Game.graphics, Game.unitTable[actionId][13], px, py, 0, drawAlpha);
						}
						else
						{
							Game.sprites[5].drawCell(Game.graphics, Game.unitTable[actionId][13], px, py, 0, 0, 0);
						}
					}
					if ((drawFlags & 0x2000) != 0)
					{
						Game.sprites[5].drawCell(Game.graphics, Game.unitTable[actionId][13], px, py, 0, 0, 0);
					}
					break;
				}

				// ── 8–9: aura, flag 0x20
				case 8:
				case 9:
				{
					if ((drawFlags & 0x20) != 0)
					{
						if (!Game.lowDetail)
						{
							// One step per 58 units of accel, e.g. accel 580 gives step 10.
							int step = this.accel / 58;
							int length = Game.sprites[3].getSequenceId(0);
							// Kind 0 plays sequence 0 of sprite 3 until step reaches its length,
							// then falls to a looping cell of sprite 2.
							if (this.kind == 0 && step < length)
							{
								Game.sprites[3].setFrame(this.walkFrame);
								Game.sprites[3].drawFrame(Game.graphics, 0, step % length, px, py, 0, 0, 0);
							}
							else
							{
								length = Game.sprites[2].getSequenceId(0);
								Game.sprites[2].setFrame(this.walkFrame);
								if (this.kind == 0)
								{
									Game.sprites[2].drawCell(Game.graphics, step % length, px, py, 0, 0, 0);
								}
								else
								{
									int alpha = this.groundSpeed;
									// groundSpeed is taken as 12-bit fixed point and turned into a
									// percent, e.g. 2048 gives 50.
									Game.sprites[2].drawCellAlpha(Game.graphics, step % length, px, py, 0, Game.fromFixed(alpha * 100));
								}
							}
						}
					}
					break;
				}

				// ── 10: spokes, trail and particles
				case 10:
				{
					if ((drawFlags & 0x2) != 0)
					{
						drawSpokes(px, py);
					}
					if ((drawFlags & 0x20000) != 0)
					{
						int trail = 5;
						if (Game.sparkTrail)
						{
							trail = 19;
						}
						else if (Game.dustTrail)
						{
							trail = 5;
						}
						int length = Game.sprites[5].getSequenceId(trail);
						Game.sprites[5].drawFrame(Game.graphics, trail, Game.frameCounter % length, px, py, 0, 0, 0);
					}
					if ((drawFlags & 0x10) != 0)
					{
						drawParticles(px, py);
					}

					break;
				}

				// ── 11: as 10, with the trail mirrored
				case 11:
				{
					if ((drawFlags & 0x2) != 0)
					{
						drawSpokes(px, py);
					}
					if ((drawFlags & 0x20000) != 0)
					{
						int trail;

						trail = 5;
						if (Game.sparkTrail)
						{
							trail = 19;
						}
						else if (Game.dustTrail)
						{
							trail = 5;
						}
						int length = Game.sprites[5].getSequenceId(trail);
						Game.sprites[5].drawFrame(Game.graphics, trail, Game.frameCounter % length, px, py, 1, 0, 0);
					}
					if ((drawFlags & 0x10) != 0)
					{
						drawParticles(px, py);
					}

					break;
				}

				// ── 12–13: slanted line band with outlined edges
				case 12:
				case 13:
				{
					if ((drawFlags & 0x2) != 0)
					{
						int tilt = -this.angle;
						int relX = px - this.baseX;
						// slant is the horizontal drift over the 70-pixel drop, half of it taken
						// from the distance to baseX.
						int slant = 50 * Game.sinFixed(Game.viewAngle - tilt) / Game.sinFixed(tilt) + (relX >> 1);
						int fillColor = colorPairs[2][0];
						Game.graphics.setColor(fillColor);
						// Eight fill lines from k = -4 to 3; the two edges at -4 and +4 are then
						// drawn again in the edge colour.
						for (int k = -4; k < 4; ++k)
						{
							Game.drawLine(Game.graphics, px + k, py, px + k + slant, py + 70);
						}
						int edgeColor = colorPairs[2][1];
						Game.graphics.setColor(edgeColor);
						Game.drawLine(Game.graphics, px - 4, py, px - 4 + slant, py + 70);
						Game.drawLine(Game.graphics, px + 4, py, px + 4 + slant, py + 70);
					}

					break;
				}

				// ── 14: flare, flag 0x40
				case 14:
				{
					if ((drawFlags & 0x40) != 0)
					{
						int length = Game.sprites[5].getSequenceId(9);
						Game.sprites[5].drawFrame(Game.graphics, 9, Game.frameCounter % length, px, py, 0, 0, 0);
					}
					break;
				}

				// ── 16–18: fading particles (flag 1), aura layers (flags 0x4000 and 0x8000)
				case 16:
				case 17:
				case 18:
				{
					if (!((drawFlags & 0x1) == 0))
					{
						int tilt = -angle;
						int relX = px - baseX;
						int slant = 50 * Game.sinFixed(Game.viewAngle - tilt) / Game.sinFixed(tilt) + (relX >> 1);
						int cell;
						if (Game.sparkTrail)
						{
							cell = 1;
						}
						else
						{
							cell = 0;
						}

						for (int p = 0; p < 5; ++p)
						{
							if (heights[p] > 0)
							{
								int fadeEnd = Effects.fadeEnd;
								// fixed-point progress of the particle through its life
								int progress = ((particleMaxLife[p] - heights[p]) << 12) / particleMaxLife[p];
								int fadeStart = Effects.fadeStart;
								int fade = (fadeEnd - Effects.fadeStart) * progress;
								int baseFade = Game.baseFade;
								int camDelta = this.anchorX - Game.cameraX;
								int alpha = Game.fromFixed((fadeStart + Game.fromFixed(fade * Game.fromFixed(baseFade + Math.abs(Game.sinFixed(Game.viewAngle - camDelta)) * 3)))
										* 100);
								// The particle moves down the band as it ages, reaching the full
								// slant and 70 pixels at progress 4096.
								Game.sprites[5].drawCellAlpha(Game.graphics, cell, offsets[p] + px + Game.fromFixed(slant * progress),
										particleY[p] + py + Game.fromFixed(progress * 70), 0, alpha);
							}
						}
					}
					if ((drawFlags & 0x4000) != 0)
					{
						int length = Game.sprites[3].getSequenceId(1);
						int step;
						// This layer stops once step passes the sequence length; the 0x8000 layer
						// below loops by modulo instead.
						if ((step = this.accel / 58) < length)
						{
							Game.sprites[3].setFrame(this.walkFrame);
							Game.sprites[3].drawFrame(Game.graphics, 1, step % length, px, py, 0, 0, 0);
						}
					}
					if ((drawFlags & 0x8000) != 0)
					{
						int length = Game.sprites[3].getSequenceId(2);
						int step = this.accel / 58;
						Game.sprites[3].setFrame(this.walkFrame);
						Game.sprites[3].drawFrame(Game.graphics, 2, step % length, px, py, 0, 0, 0);
					}
					break;
				}

				// ── 19: animated overlay, flag 0x100
				case 19:
				{
					if ((drawFlags & 0x100) != 0)
					{
						int animIndex = this.getAnimFrame();
						byte palette = Game.unitPalette[actionId];
						byte column = 0;
						byte transform = 0;
						if (!this.dead)
						{
							switch (poseIndex)
							{
								case 0:
									column = 0;
									break;
								case 1:
									column = 1;
									break;
								case 7:
									column = 1;
									transform = 1;
									break;
								case 8:
									column = 0;
									transform = 1;
							}
						}
						else
						{
							switch (poseIndex)
							{
								case 0:
									column = 0;
									transform |= this.facingLeft ? 0 : 1;
									break;
								case 1:
									column = 1;
									transform |= this.facingLeft ? 0 : 1;
									break;
								default:
									column = 0;
									transform = 2;
									transform |= this.facingLeft ? 0 : 1;
							}
						}

						// Two cells per animation frame, one per column, after the first 11: frame
						// 3 in column 1 is cell 18.
						int cellIndex = 11 + (animIndex << 1) + column;
						Game.sprites[76].setFrame(palette);
						// The alpha path is used only when scaling is on and the unit is not drawn
						// at full 100.
						if (Game.scalingEnabled && this.drawAlpha != 100)
						{
							Game.sprites[76].drawCellAlpha(Game.graphics, cellIndex, px, py,
									transform, this.drawAlpha);
						}
						else
						{
							Game.sprites[76].drawCell(Game.graphics, cellIndex, px, py, transform, 0,
									0);
						}
					}

					break;
				}

				// ── 30: base cell, flag 0x40000
				case 30:
					if ((drawFlags & 0x40000) != 0)
					{
						int transform = 0;
						// Dead units in poses other than 0 and 1 draw the base cell with transform
						// 2.
						if (this.dead && poseIndex != 1 && poseIndex != 0)
						{
							transform = 2;
						}
						Game.sprites[1].drawCellAlpha(Game.graphics, 56, px, py, transform,
								this.drawAlpha);
					}
					break;
			}
		}

	}

	private int clampY(int value)
	{
		// Keeps a Y coordinate inside the bounds, less the half size of the bounding box
		int var3 = 5;
		// Both limits are pulled in by the same bounds[5] margin, so the clamp assumes bottomBound
		// minus topBound is at least twice that.
		int top = this.topBound() + this.bounds[var3];
		int bottom = this.bottomBound() - this.bounds[var3];
		if (value < top)
		{
			value = top;
		}
		else if (value > bottom)
		{
			value = bottom;
		}

		return value;
	}

	/** Scales an offset by the draw percentage when scaling applies and the percentage is not about 100. */
	private final int scaleByTint(int value)
	{
		int result = value;
		// The player is scaled only when scaling is on; every other unit always is.
		if (Game.scalingEnabled || this != Game.player)
		{
			// Percentages from 98 to 102 count as 100 and leave the offset unscaled.
			if (Math.abs(this.drawAlpha - 100) > 2)
			{
				result = Game.applyCurve((value << 12) * this.drawAlpha / 100);
				result = Game.fromFixed(result);
			}
		}
		return result;
	}

	public final int getAnimFrame() {
		int row = Game.unitTable[this.actionId][11];
		int level = Game.unitLevels[this.actionId];
		return Game.partTable[row][level][5];
	}

	/**
	 * Sets the sort key.
	 */
	final void setSortKey(int key)
	{
		this.aiState = key;
	}

	/**
	 * Sets the target altitude of the first unit when it is a live kind-1 unit and the value is not negative.
	 */
	private static void setLeaderTimer(int index, int duration)
	{
		// The loop body runs exactly once, for i = 0, and only the first unit is changed; a
		// negative duration leaves it as it was.
		for (int i = 0; i >= 0; i--)
		{
			if (Game.units[0].kind == 1 && !Game.units[0].dead && duration >= 0)
			{
				Game.units[0].targetAltitude = duration;
			}
		}
	}

	/**
	 * Finds the unit's row in the level table and maps it to a range of 0 to 7.
	 */
	final int findLevelIndex()
	{
		int i = 0;
		for (int row = 0; row < 19; row++)
		{
			// Rows are searched from 18 down, so a match at row 0 means level 18 of table 21; no
			// match returns 0.
			if (Game.partTable[21][18 - row][5] == Game.unitTable[this.actionId][7])
			{
				i = row;
				break;
			}
		}
		// Maps 0 to 18 onto 0 to 7, e.g. 18 gives 7 and 9 gives 3.
		return i * 7 / 18;
	}

	/** Checks whether this unit and the given one are level or overlap along Y. */
	private boolean isAheadOf(Unit lm)
	{
		// laneIndex picks bounds entries on either side of index 5, so 5 plus or minus laneIndex
		// must stay inside bounds.
		int var2 = this.bounds[5 + this.laneIndex];
		int var3 = this.bounds[5 - this.laneIndex];
		int var4 = lm.bounds[5 + lm.laneIndex];
		int var5 = lm.bounds[5 - lm.laneIndex];

		if (this.posY == lm.posY)
		{
			return true;
		}
		// Counts as true when this unit is below the other but stands on a higher floor, or their
		// Y extents overlap.
		if (this.posY > lm.posY && (this.floorY < lm.floorY || this.posY - var2 < lm.posY + var5))
		{
			return true;
		}

		if (this.posY < lm.posY && (this.floorY > lm.floorY || this.posY + var3 > lm.posY - var4))
		{
			return true;
		}

		return false;
	}

}
