class Unit
{
	int kind;
	boolean active;
	int hitPoints;
	int maxHitPoints;
	int phase;
	int triggerTimer;
	int[] bounds;
	int decelRate;
	int steerRate;
	int baseRate;
	int[] gearSpeeds;
	int[] gearTimes;
	int gear;
	int bodyPalette;
	int altPalette;
	int driveState;
	int speed;
	int boostTop3;
	int boostTop4;
	int boostTop5;
	int boostTop6;
	int boostTop7;
	int goalSpeed;
	int angle;
	int lateralSpeed;
	int driftDir;
	int cellX;
	int posY;
	int lastPosY;
	int heading;
	int lastHeading;
	int altitude;
	int cycle;
	int baseX;
	int centerY;
	int bobPhase;
	int offRoad;
	int edgeSide;
	boolean onGround;
	int crashTimer;
	boolean dead;
	boolean blocked;
	int holdTimer;
	int boostTimer;
	int aggressiveTimer;
	boolean aggressive;
	int stunTimer;
	int shakeTimer;
	int pose;
	int leanFrame;
	int attackCharge;
	int racePos;
	int actionId;
	boolean airborne;

	SpriteRenderer sprite;
	short[][] frameOffsets = new short[12][];

	// State flags
	private boolean oncomingLane;
	private boolean facingLeft;
	private boolean landed;
	private boolean retreating;
	private long steerHeldTime;
	private int startX;
	private int startY;
	private int steer;
	private int anchorY;
	private int lastY;
	private int lastFloorY;
	private int slideTimer;
	private int tiltTimer;
	private int spinTimer;
	private int drawScale;
	private int drawPercent;
	private int alphaTarget;
	private int hitTimer;
	private int gapCell = 0;
	private Unit target = null;
	private int overtakeLock = -1;
	private int boostDrain;
	private int boostElapsed;
	private int auraFrame;
	private int inputLock;
	private int aiDelay;
	private int edgeLock;
	private int crashPose;
	static boolean pausedAll;
	static int activeCount;
	static int spawnCount;
	private static int flashFrame;
	private static int flashDelay;
	private static int lastLeanFrame;
	private static int jitterX;
	private static int jitterY;
	private static int jitterTimer;
	static int gold;
	static int engineSoundTimer;
	static int lives;
	static int smokeTimer;
	private static int driftResetTimer;
	static int spawnEffectTimer;
	private static int markerIndex;
	static int markerFrame;
	private static int holdLimit;
	private static int priority;
	static int driftHintFrame;
	int dragPercent;
	private int maxRate;
	int baseEnginePower;
	int decelPercent;
	public static int globalSpeedPercent;
	public static int recoveryTimer = 0;
	private static int autoPlayPalette;
	static SpriteRenderer altSprite = null;
	static SpriteRenderer markerSprite = null;
	static SpriteRenderer shadowSprite = null;
	static SpriteRenderer mainSprite = null;
	static SpriteRenderer copterImage = null;
	static SpriteRenderer copterSprite = null;
	static boolean bumpedWall;
	private static int[][] attackTable = {{4, 128}, {256, 514}, {2, 256}, {128, 516}, {4, 2}, {256, 514}, {2, 4}, {128, 516}};
	private int flags;
	private int extraFlags;
	private static int[] opponentStats = {0, 100, 88, 93, 0, 100, 88, 93, 0, 100, 75, 93, 0, 100, 75, 93, 0, 100, 60, 95, 0, 100,
			60, 95, 0, 100, 50, 95};
	private static int flashX;
	private static int flashY;
	private static int flashClipX;
	private static int flashClipY;
	private static int flashWidth;
	private static int flashHeight;
	static int viewTop;
	static int viewBottom;
	private static boolean introDone = false;
	private static int flareX;
	private static int flareY;
	private static int flareScale;
	private static int flarePercent;
	private static int flareFrame = 0;
	private static boolean pickNewLane;
	private static int messageId = 0;
	private static int[] iconX = {100, 135, 110};
	private static int[] iconY = {200, 220, 230};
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
	private static int maxDistance = Game.randomRange(1024, 2560);
	static long clockMillis = 0L;
	static boolean escortTimedOut;
	private static int chaseElapsed = 0;
	private static int leadInTimer = 0;
	private static int waitTimer = 0;
	private static int strikeTimer = 0;
	private static int attackCount = 0;
	private static int escortElapsed = 0;
	private static int approachTimer = 0;
	private static int circleTimer = 0;
	private static int bombingTimer = 0;
	private static int strikeCount;
	private static int lastEscortGap;
	private static boolean warningPending;
	private static int eventTimer = Game.baseTimer;
	private static int eventType;
	private static boolean eventActive;
	private static int eventStep = 0;
	private static boolean pickStrikeOffset;
	private static int warningTimer = 0;
	private static int warningFrame = 0;
	private static boolean exploding;
	private static int blinkTimer;
	static int shotCount = 0;
	private static int hoverTimer = 0;
	private static int shootTimer = 0;
	private static int dropTimer = 0;
	private static int pickupY = 0;
	private static boolean pickupShown = false;
	static boolean slowMotion;
	private int aiState = -1;
	private static int particleIndex = 0;
	private static int[] particleLife = new int[5];
	private static int[] particleMaxLife = new int[5];
	private static int[] particleX = new int[5];
	private static int[] particleY = new int[5];
	private static int emitTimer = 0;
	private static int emitRate = 0;
	static boolean pursuer = false;
	private static int chaseTime;
	private static int lastGap;
	private static int statRaces = 0;
	private static int statWins = 0;
	private static int statCrashes = 0;
	private static int statJumps = 0;
	private static int statBoosts = 0;
	private static int statDistance = 0;
	private static int statTime = 0;
	static int[] savedCells = new int[21];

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
	private static void claimMarker(int idx, int newHoldLimit, int newPriority)
	{
		// A free marker, or one with a higher priority value, is taken over
		if (markerIndex == -1 || priority > newPriority)
		{
			markerIndex = idx;
			markerFrame = 0;
			holdLimit = newHoldLimit;
			priority = newPriority;
			markerSprite = Game.sprites[1];
		}
	}

	/** Advance the marker by the elapsed time (dt, as its holdLimit). */
	static void advanceHold(int dt)
	{
		// The time grows only while a marker is held; it is released once it goes past
		// holdLimit.
		if (markerIndex >= 0 && (markerFrame += dt) > holdLimit)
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

	private void startBoost(int type)
	{
		this.driveState = type;
		int range = 0;
		int power = 0;
		int noPower = 0;
		if (this.driveState == 3)
		{
			Game.playSound(19, false, false);
			Game.effectLevel = 30;
			Game.vibrate(3000,0,1,2);
			range = Game.getUpgradeValue(3, 7);
			power = Game.getUpgradeValue(3, 5);
			if (this.airborne)
			{
				this.aggressiveTimer = Game.getUpgradeValue(3,8) ;
				// Per-thousand value to 12-bit fixed point: 500 becomes 2048, or half of 4096.
				this.aggressiveTimer = (this.aggressiveTimer << 12) / 1000;

				this.aggressive = true;
			}

			// Only type 3 can set noPower, and only in game mode 2 while the player's driftDir is
			// nonzero.
			noPower = (Game.mode == 2) && (Game.player.driftDir != 0) ? 1 : 0;
		}
		else if (this.driveState == 4)
		{
			Game.playSound(19, false, false);
			Game.effectLevel = 50;
			Game.vibrate(3000,0,1,3);
			range = Game.getUpgradeValue(4, 7) ;
			power = Game.getUpgradeValue(4, 5) ;
			if (this.airborne)
			{
				this.aggressiveTimer =Game.getUpgradeValue(4,8);
				this.aggressiveTimer = (this.aggressiveTimer << 12) / 1000;

				this.aggressive = true;
			}
		}
		else if (this.driveState == 5)
		{
			Game.playSound(19, false, false);
			Game.effectLevel = 70;
			Game.vibrate(3000,0,1,3);
			range = Game.getUpgradeValue(5, 7);
			power = Game.getUpgradeValue(5, 5) ;
			if (this.airborne)
			{
				this.aggressiveTimer = Game.getUpgradeValue(5,8) ;
				this.aggressiveTimer = (this.aggressiveTimer << 12) / 1000;

				this.aggressive = true;
			}
		}
		else if (this.driveState == 6)
		{
			Game.playSound(21, false, false);
			Game.effectLevel = 150;
			Game.vibrate(3000,0,1,3);
			range = Game.getUpgradeValue(6, 7);
			power = Game.topStagePower >> 12;
			if (this.airborne)
			{
				this.aggressiveTimer = Game.getUpgradeValue(6, 8) ;
				this.aggressiveTimer = (this.aggressiveTimer << 12) / 1000;

				this.aggressive = true;
			}
		}
		else if (this.driveState == 7)
		{
			Game.playSound(19, false, false);
			Game.effectLevel = 150;
			Game.vibrate(3000,0,1,3);
			range = Game.getUpgradeValue(7, 7) ;
			// Unlike the other types, this power is already shifted by 12 before the shot power
			// shift.
			power = Game.getUpgradeValue(7, 5) << 12;
			if (this.airborne)
			{
				this.aggressiveTimer = Game.getUpgradeValue(7, 8);
				this.aggressiveTimer = (this.aggressiveTimer << 12) / 1000;

				this.aggressive = true;
			}
		}

		if (noPower != 0)
		{
			power = 0;
		}

		// Type 7 is the only type whose range and bonus damage are not scaled by the difficulty
		// percent.
		if (this.driveState != 7)
		{
			// Percent scaling, e.g. range 1200 at 80 percent gives 960.
			range = range * Game.difficultyPercent / 100;
			if (this.airborne)
			{
				aggressiveTimer *= Game.difficultyPercent;
				aggressiveTimer /= 100;
			}
		}

		// Only types 3 to 7 set a range; any other type, or an upgrade value of 0, leaves range at
		// 0 and this integer division throws ArithmeticException.
		this.boostDrain = (power << 12) / range;
		// Per-thousand range to 12-bit fixed point, e.g. 1500 gives (1500 << 12) / 1000 = 6144, or
		// 1.5.
		this.boostTimer = (range << 12) / 1000;
		this.boostElapsed = 0;
		this.auraFrame = this.driveState - 3;
		if (noPower != 0)
		{
			this.auraFrame = 0;
		}

		// Clamps to a valid frame of sprite 3: type 3 maps to frame 0, type 7 to frame 4 when that
		// many frames exist.
		this.auraFrame = this.auraFrame < 0 ? 0 : (this.auraFrame > Game.sprites[3]
				.frameCount - 1 ? Game.sprites[3].frameCount - 1
						: this.auraFrame);
		if (Game.mode == 0)
		{
			// Mode 0 cuts shot power by a tenth, e.g. 4096 becomes 4096 - 409 = 3687.
			this.boostDrain -= this.boostDrain * 10 / 100;
		}
		else if (Game.mode == 6)
		{
			// Mode 6 widens the aura by half, e.g. 4096 becomes 6144.
			this.boostTimer = this.boostTimer * 150 / 100;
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
			if (driveState >= 3)
			{
				this.flags |= 0x20;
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
				if (this.altitude == 0 && smokeTimer > 0 && !this.dead)
				{
					this.extraFlags |= 0x2;
				}
				this.extraFlags |= 0x800;
				this.extraFlags |= 0x80;
				if (this.driftDir != 0)
				{
					this.flags |= 0x1;
				}
				if (this.altitude == 0 && this.driftDir == 0 && !this.dead && Game.gameState != 30)
				{
					this.flags |= 0x10;
				}
				if (this.driveState == 0)
				{
					this.flags |= 0x2000;
				}
				if (Game.getOption(Game.detailOption) == 0)
				{
					this.flags |= 0x10000;
				}
				if (this.boostTimer > 0)
				{
					this.flags |= 0x20;
				}
				if (this.boostTimer > 0 && this.altitude == 0)
				{
					this.flags |= 0x4000;
					if (this.driveState == 6)
					{
						this.flags |= 0x8000;
					}
				}
				if ((Game.dustTrail || Game.sparkTrail) && this.speed > 0 && this.altitude == 0 && this.kind == 0 && !this.dead)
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
			// driftHintFrame is static, so this one counter is shared by every kind-0 unit and advances
			// once for each such unit updated.
			if (this.driftHintFrame >= 0 && !this.airborne)
			{
				this.driftHintFrame++;
				if (this.driftHintFrame >= Game.sprites[5].getSequenceLength(6))
				{
					this.driftHintFrame = -1;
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
		// A dead unit with a non-negative crashPose draws that pose instead, mirrored when not facing
		// left.
		if (this.dead && this.crashPose >= 0)
		{
			poseIndex = this.crashPose;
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
				dx = this.scaleByPercent(dx);
				dy = this.scaleByPercent(dy);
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
					if (kind == 0 && driftHintFrame >= 0 && !airborne)
					{
						Game.sprites[5].drawSequenceFrame(Game.graphics, 6, driftHintFrame, px, py, driftDir == 1 ? 0 : 1, 0, 0);
					}
					if ((drawFlags & 0x10000) != 0)
					{
						if (kind == 1)
						{
							Game.sprites[5].drawCellSized(Game.graphics, Game.unitDefs[actionId][13], px, py, 0, drawPercent);
						}
						else
						{
							Game.sprites[5].drawCell(Game.graphics, Game.unitDefs[actionId][13], px, py, 0, 0, 0);
						}
					}
					if ((drawFlags & 0x2000) != 0)
					{
						Game.sprites[5].drawCell(Game.graphics, Game.unitDefs[actionId][13], px, py, 0, 0, 0);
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
							// One step per 58 units of boostElapsed, e.g. boostElapsed 580 gives step 10.
							int step = this.boostElapsed / 58;
							int length = Game.sprites[3].getSequenceLength(0);
							// Kind 0 plays sequence 0 of sprite 3 until step reaches its length,
							// then falls to a looping cell of sprite 2.
							if (this.kind == 0 && step < length)
							{
								Game.sprites[3].setFrame(this.auraFrame);
								Game.sprites[3].drawSequenceFrame(Game.graphics, 0, step % length, px, py, 0, 0, 0);
							}
							else
							{
								length = Game.sprites[2].getSequenceLength(0);
								Game.sprites[2].setFrame(this.auraFrame);
								if (this.kind == 0)
								{
									Game.sprites[2].drawCell(Game.graphics, step % length, px, py, 0, 0, 0);
								}
								else
								{
									int scale = this.drawScale;
									// drawScale is taken as 12-bit fixed point and turned into a
									// percent, e.g. 2048 gives 50.
									Game.sprites[2].drawCellSized(Game.graphics, step % length, px, py, 0, Game.fromFixed(scale * 100));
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
						drawSkidMarks(px, py);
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
						int length = Game.sprites[5].getSequenceLength(trail);
						Game.sprites[5].drawSequenceFrame(Game.graphics, trail, Game.animTick % length, px, py, 0, 0, 0);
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
						drawSkidMarks(px, py);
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
						int length = Game.sprites[5].getSequenceLength(trail);
						Game.sprites[5].drawSequenceFrame(Game.graphics, trail, Game.animTick % length, px, py, 1, 0, 0);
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
						int slant = 50 * Game.cosine(Game.quarterAngle - tilt) / Game.cosine(tilt) + (relX >> 1);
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
						int length = Game.sprites[5].getSequenceLength(9);
						Game.sprites[5].drawSequenceFrame(Game.graphics, 9, Game.animTick % length, px, py, 0, 0, 0);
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
						int slant = 50 * Game.cosine(Game.quarterAngle - tilt) / Game.cosine(tilt) + (relX >> 1);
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
							if (particleLife[p] > 0)
							{
								int endScale = Settings.particleEndScale;
								// fixed-point progress of the particle through its life
								int progress = ((particleMaxLife[p] - particleLife[p]) << 12) / particleMaxLife[p];
								int startScale = Settings.particleStartScale;
								int scaleDelta = (endScale - Settings.particleStartScale) * progress;
								int fadeBase = Game.fadeBase;
								int camDelta = this.steer - Game.cameraX;
								int scalePercent = Game.fromFixed((startScale + Game.fromFixed(scaleDelta * Game.fromFixed(fadeBase + Math.abs(Game.cosine(Game.quarterAngle - camDelta)) * 3)))
										* 100);
								// The particle moves down the band as it ages, reaching the full
								// slant and 70 pixels at progress 4096.
								Game.sprites[5].drawCellSized(Game.graphics, cell, particleX[p] + px + Game.fromFixed(slant * progress),
										particleY[p] + py + Game.fromFixed(progress * 70), 0, scalePercent);
							}
						}
					}
					if ((drawFlags & 0x4000) != 0)
					{
						int length = Game.sprites[3].getSequenceLength(1);
						int step;
						// This layer stops once step passes the sequence length; the 0x8000 layer
						// below loops by modulo instead.
						if ((step = this.boostElapsed / 58) < length)
						{
							Game.sprites[3].setFrame(this.auraFrame);
							Game.sprites[3].drawSequenceFrame(Game.graphics, 1, step % length, px, py, 0, 0, 0);
						}
					}
					if ((drawFlags & 0x8000) != 0)
					{
						int length = Game.sprites[3].getSequenceLength(2);
						int step = this.boostElapsed / 58;
						Game.sprites[3].setFrame(this.auraFrame);
						Game.sprites[3].drawSequenceFrame(Game.graphics, 2, step % length, px, py, 0, 0, 0);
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
						if (Game.scalingEnabled && this.drawPercent != 100)
						{
							Game.sprites[76].drawCellSized(Game.graphics, cellIndex, px, py,
									transform, this.drawPercent);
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
						Game.sprites[1].drawCellSized(Game.graphics, 56, px, py, transform,
								this.drawPercent);
					}
					break;
			}
		}

	}

	private int clampY(int value)
	{
		// Keeps a Y coordinate inside the bounds, less the half size of the bounding box
		int centerIndex = 5;
		// Both limits are pulled in by the same bounds[5] margin, so the clamp assumes bottomBound
		// minus topBound is at least twice that.
		int top = this.topBound() + this.bounds[centerIndex];
		int bottom = this.bottomBound() - this.bounds[centerIndex];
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
	private final int scaleByPercent(int value)
	{
		int result = value;
		// The player is scaled only when scaling is on; every other unit always is.
		if (Game.scalingEnabled || this != Game.player)
		{
			// Percentages from 98 to 102 count as 100 and leave the offset unscaled.
			if (Math.abs(this.drawPercent - 100) > 2)
			{
				result = Game.addHalf((value << 12) * this.drawPercent / 100);
				result = Game.fromFixed(result);
			}
		}
		return result;
	}

	public final int getAnimFrame() {
		int row = Game.unitDefs[this.actionId][11];
		int level = Game.unitLevels[this.actionId];
		return Game.animTable[row][level][5];
	}

	/**
	 * Sets the AI state.
	 */
	final void setAiState(int state)
	{
		this.aiState = state;
	}

	/**
	 * Sets the goal speed of the first unit when it is a live kind-1 unit and the value is not negative.
	 */
	private static void setLeaderSpeed(int index, int speed)
	{
		// The loop body runs exactly once, for i = 0, and only the first unit is changed; a
		// negative speed leaves it as it was.
		for (int i = 0; i >= 0; i--)
		{
			if (Game.units[0].kind == 1 && !Game.units[0].dead && speed >= 0)
			{
				Game.units[0].goalSpeed = speed;
			}
		}
	}

	/**
	 * Finds the unit's row in the level table and maps it to a range of 0 to 7.
	 */
	final int findLevelIndex()
	{
		int matchRow = 0;
		for (int row = 0; row < 19; row++)
		{
			// Rows are searched from 18 down, so a match at row 0 means level 18 of table 21; no
			// match returns 0.
			if (Game.animTable[21][18 - row][5] == Game.unitDefs[this.actionId][7])
			{
				matchRow = row;
				break;
			}
		}
		// Maps 0 to 18 onto 0 to 7, e.g. 18 gives 7 and 9 gives 3.
		return matchRow * 7 / 18;
	}

	/** Checks whether this unit and the given one are level or overlap along Y. */
	private boolean overlapsY(Unit other)
	{
		// leanFrame picks bounds entries on either side of index 5, so 5 plus or minus leanFrame
		// must stay inside bounds.
		int topExtent = this.bounds[5 + this.leanFrame];
		int bottomExtent = this.bounds[5 - this.leanFrame];
		int otherTopExtent = other.bounds[5 + other.leanFrame];
		int otherBottomExtent = other.bounds[5 - other.leanFrame];

		if (this.posY == other.posY)
		{
			return true;
		}
		// Counts as true when this unit is below the other but stands on a higher floor, or their
		// Y extents overlap.
		if (this.posY > other.posY && (this.lastPosY < other.lastPosY || this.posY - topExtent < other.posY + otherBottomExtent))
		{
			return true;
		}

		if (this.posY < other.posY && (this.lastPosY > other.lastPosY || this.posY + bottomExtent > other.posY - otherTopExtent))
		{
			return true;
		}

		return false;
	}


    int yfinal;
    int aiX;
    private int lastCellX;
    private int bounce;
    private int verticalSpeed;
    static boolean forcedJump;
    static int jumpRow;
    private int crashFrame;
    static SpriteRenderer stepupSpr = null;

    static int hitSoundTimer;
    private static boolean flipPending = false;
    static boolean gameOver;
    private static boolean fastMode;

    /**
     * Tests contact with b and, unless probePass, applies pushback and effects to both units.
     * Returns true on contact even in the probe pass, which changes nothing. A dead kind-0 unit
     * still collides; other dead or inactive units never do.
     */
    private boolean checkCollision(Unit b, boolean probePass) {
        if (!active || dead && kind != 0) {
            return false;
        }
        if (this == b || !b.active || b.dead && b.kind != 0) {
            return false;
        }
        // Units more than 100 apart in altitude cannot touch.
        if (Math.abs(altitude - b.altitude) > 100) {
            return false;
        }
        // Negating leanFrame swaps which of bounds[5 + leanFrame] and bounds[5 - leanFrame] is
        // the left or right extent. bounds[11] is the extent compared against distance.
        int rL = bounds[5 + leanFrame], rR = bounds[5 - leanFrame], rBot = bounds[11];
        int bL = b.bounds[5 + leanFrame], bR = b.bounds[5 - leanFrame], bBot = b.bounds[11];
        int bY = b.posY;
        int distance = wrappedDelta(cellX, heading, b.cellX, b.heading);
        int lateralGap = wrappedDelta(lastCellX, lastHeading, b.lastCellX, b.lastHeading);
        // In the probe pass, positive distances on the same oncomingLane flag, or negative ones on
        // opposite flags, rule out contact. The rest are folded into one 3072-unit window, e.g.
        // -1000 on the same flag becomes 2072.
        if (probePass && ((distance > 0 || distance < -3072) && oncomingLane == b.oncomingLane
                || (distance < 0 || distance > 3072) && oncomingLane != b.oncomingLane)) {
            return false;
        }
        if (probePass && (distance < 0 && oncomingLane == b.oncomingLane
                || distance > 0 && oncomingLane != b.oncomingLane)) {
            distance += distance < 0 ? 3072 : -3072;
        }
        // d, the speed difference, is the impact strength passed to the effects.
        int d = Math.abs(b.speed - speed);

        if (lateralGap >= 0 && lateralGap - bBot < 0 && distance - bBot < 0) {
            if (overlapsY(b)) {
                if (!probePass) {
                    // The unit with the smaller lastPosY moves to that side of b so the edges just
                    // touch, e.g. bY 500, bL 100, rR 80 give posY 320.
                    if (lastPosY < b.lastPosY) {
                        if (!Game.pushbackDisabled) {
                            posY = bY - bL - rR;
                        }
                        // Only these kinds, touching a kind-0 unit, trade attack effects; kind 2
                        // does so only while pursuit is active.
                        if (b.kind == 0 && (kind == 1 || kind == 3
                                || kind == 7 || kind == 8 || kind == 2 && Game.pursuitActive)) {
                            // A b in driveState 5 or higher kills this unit outright instead; kind 8
                            // is exempt. Ending the pursuit here returns later kind-2 contacts to
                            // the non-pursuit rules.
                            if (b.driveState >= 5 && kind != 8) {
                                resolveHit(b, this, d);
                                if (kind == 2 && Game.pursuitActive) {
                                    pursuer = false;
                                    Game.pursuitPending = false;
                                    Game.pursuitActive = false;
                                }
                            } else {
                                // attackTable rows 0-3 serve other kinds and rows 4-7 serve kind
                                // 1. Rows 2, 3, 6 and 7 go with this left-side push, rows 0, 1, 4
                                // and 5 with the right-side push. The odd row is used while the
                                // attack key is held, and every odd row gives this unit 0x200, so
                                // it takes a hit too.
                                int atk = kind == 1 ? 6 : 2;
                                if (Game.isDown(Game.leftAttackKey)) {
                                    atk++;
                                }
                                b.applyEffect(this, attackTable[atk][0], d);
                                applyEffect(b, attackTable[atk][1], d);
                                if (Game.isDown(Game.leftAttackKey) && !dead) {
                                    Game.player.inputLock = FixedPointThresholds.attackHoldTime;
                                }
                                if (Game.isMissionTarget(actionId)) {
                                    Game.recordEvent(8, 1);
                                } else if (kind == 3) {
                                    Game.recordEvent(8, 0);
                                }
                                if (kind == 8) {
                                    Game.player.shakeTimer = FixedPointThresholds.fixedSixtyPct;
                                }
                            }
                        }
                    } else {
                        if (!Game.pushbackDisabled) {
                            posY = bY + bR + rL;
                        }
                        if (b.kind == 0 && (kind == 1 || kind == 3
                                || kind == 7 || kind == 8 || kind == 2 && Game.pursuitActive)) {
                            if (b.driveState >= 5 && kind != 8) {
                                resolveHit(b, this, d);
                                if (kind == 2 && Game.pursuitActive) {
                                    pursuer = false;
                                    Game.pursuitPending = false;
                                    Game.pursuitActive = false;
                                }
                            } else {
                                int atk = kind == 1 ? 4 : 0;
                                if (Game.isDown(Game.rightAttackKey)) {
                                    atk++;
                                }
                                b.applyEffect(this, attackTable[atk][0], d);
                                applyEffect(b, attackTable[atk][1], d);
                                if (Game.isDown(Game.rightAttackKey) && !dead) {
                                    Game.player.inputLock = FixedPointThresholds.attackHoldTime;
                                }
                                if (Game.isMissionTarget(actionId)) {
                                    Game.recordEvent(8, 1);
                                } else if (kind == 3) {
                                    Game.recordEvent(8, 0);
                                }
                                if (kind == 8) {
                                    Game.player.shakeTimer = FixedPointThresholds.fixedSixtyPct;
                                }
                            }
                        }
                    }
                }
                return true;
            }
        } else if (lateralGap >= 0 && distance - bBot > -3072
                   && distance - bBot < 0 && overlapsY(b)) {
            if (!probePass) {
                // Opposite oncomingLane flags mean a head-on meeting, rated by the closing speed v, the
                // sum of both speeds.
                if (oncomingLane == !b.oncomingLane) {
                    int v = b.speed + speed;
                    if (kind == 2 && !Game.pursuitActive) {
                        // A kind-2 unit outside pursuit loses half its speed on head-on contact.
                        speed >>= 1;
                        if (b.driveState >= 5 && !(kind == 7 && Game.shieldActive)
                                && kind != 8) {
                            Game.onCrash();
                        } else {
                            if (b.kind == 0) {
                                Game.showHint(7);
                            }
                            if ((!Game.copUnit.active
                                    || Game.copUnit.dead)
                                    && (!Game.roadblockUnit.active
                                    || Game.roadblockUnit.phase != 1)) {
                                if (Game.chaserActive) {
                                    if (!Game.chaserUnit.active
                                            || Game.chaserUnit.dead) {
                                        Game.showMessage(1118);
                                    }
                                } else {
                                    Game.showMessage(1118);
                                }
                            }
                            b.applyEffect(this, 0x20, v);
                        }
                        applyEffect(b, 0x20, v);
                    } else {
                        b.applyEffect(this, 0x20, v);
                        applyEffect(b, 1, v);
                    }
                    return true;
                } else {
                    // On the same flag this is a rear contact. The unit backs out of the overlap,
                    // then gains half the speed gap, e.g. d 40 adds 20.
                    advance(bBot - distance);
                    speed += d >> 1;
                    if (b.driveState >= 5 && kind != 8) {
                        hitPoints = 0;
                        resolveHit(b, this, d);
                        if (kind == 2 && Game.pursuitActive) {
                            pursuer = false;
                            Game.pursuitPending = false;
                            Game.pursuitActive = false;
                        }
                    } else {
                        b.applyEffect(this, 1, d);
                        takeHit();
                        // With no hitPoints left, these kinds die from the hit; otherwise they only
                        // take the 8 effect.
                        if (hitPoints <= 0 && (kind == 1 || kind == 3
                                || kind == 8)) {
                            if (b.kind == 0) {
                                Game.onCrash();
                                Game.notifyHit(this, 16);
                            }
                            applyEffect(b, 16, d);
                        } else {
                            applyEffect(b, 8, d);
                        }
                    }
                    return true;
                }
            }
            return true;
        }

        // Mirror of the branches above for b on the other lateral side. Here the attack path
        // records no mission events.
        if (lateralGap <= 0 && lateralGap > -rBot
                && distance > -rBot) {
            if (overlapsY(b)) {
                if (!probePass) {
                    if (lastPosY < b.lastPosY) {
                        if (!Game.pushbackDisabled) {
                            posY = bY - bL - rR;
                        }
                        if (b.kind == 0 && (kind == 1 || kind == 3
                                || kind == 7 || kind == 8
                                || kind == 2 && Game.pursuitActive)) {
                            if (b.driveState >= 5 && kind != 8) {
                                resolveHit(b, this, d);
                                if (kind == 2 && Game.pursuitActive) {
                                    pursuer = false;
                                    Game.pursuitPending = false;
                                    Game.pursuitActive = false;
                                }
                            } else {
                                int atk = kind == 1 ? 6 : 2;
                                if (Game.isDown(Game.leftAttackKey)) {
                                    atk++;
                                }
                                b.applyEffect(this, attackTable[atk][0],
                                        d);
                                applyEffect(b, attackTable[atk][1], d);
                                if (Game.isDown(Game.leftAttackKey) && !dead) {
                                    Game.player.inputLock = FixedPointThresholds.attackHoldTime;
                                }
                            }
                        }
                    } else {
                        if (!Game.pushbackDisabled) {
                            posY = bY + bR + rL;
                        }
                        if (b.kind == 0 && (kind == 1 || kind == 3
                                || kind == 7 || kind == 8
                                || kind == 2 && Game.pursuitActive)) {
                            if (b.driveState >= 5 && kind != 8) {
                                resolveHit(b, this, d);
                                if (kind == 2 && Game.pursuitActive) {
                                    pursuer = false;
                                    Game.pursuitPending = false;
                                    Game.pursuitActive = false;
                                }
                            } else {
                                int atk = kind == 1 ? 4 : 0;
                                if (Game.isDown(Game.rightAttackKey)) {
                                    atk++;
                                }
                                b.applyEffect(this, attackTable[atk][0],
                                        d);
                                applyEffect(b, attackTable[atk][1], d);
                                if (Game.isDown(Game.rightAttackKey) && !dead) {
                                    Game.player.inputLock = FixedPointThresholds.attackHoldTime;
                                }
                            }
                        }
                    }
                }
                return true;
            }
        } else if (lateralGap <= 0 && distance < 3072
                && distance > -rBot && overlapsY(b)) {
            if (!probePass) {
                if (b.driveState < 5) {
                    // Backs this unit out behind b's extent before trading the rear-contact
                    // effects.
                    advance(-distance - rBot);
                    b.applyEffect(this, 8, d);
                    applyEffect(b, 1, d);
                } else {
                    resolveHit(b, this, d);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * victim always receives the 0x10 kill. Crash handling and flipPending happen only when
     * attacker is kind 0 and victim is not kind 2.
     */
    private static void resolveHit(Unit attacker, Unit victim, int damage) {
        if (attacker.kind == 0 && victim.kind != 2) {
            Game.onCrash();
            Game.notifyHit(victim, 16);
            flipPending = true;
        }
        victim.applyEffect(attacker, 16, damage);
    }

    /**
     * Runs only for kind 1, and only when lastCellX differs from cellX. Scans every column of row
     * cellX. Each event word holds its type in bits 28-31, an index in the low 16 bits and the
     * wall side in bits 17-18.
     */
    private void updateTraps() {
        if (kind != 1) {
            return;
        }
        int rLeft = bounds[5 + leanFrame], rRight = bounds[5 - leanFrame];
        int rTop = posY - rLeft, rBottom = posY + rRight;
        int blockedLeftTiles = Game.blockedLeft(cellX);
        int blockedRightTiles = Game.blockedRight(cellX);
        if (lastCellX == cellX) {
            return;
        }
        for (int col = 0; col < Game.columnsPerRow; col++) {
            int eventPos = cellX * Game.columnsPerRow + col;
            int event = Game.cellData[cellX * Game.columnsPerRow + col];
            int eventType = event >> 28 & 0xf;

            if (eventType == 3) {
                int chunkId = event & 0xffff;
                if (Game.chunkData[chunkId] == null) continue;
                // Wall-side chunks mirror the span: signs flip and blockedLeftTiles replaces
                // blockedRightTiles.
                boolean facingWallSide = (event >> 17 & 3) != 0;
                int xOffset = Game.cellOffset(eventPos);

                int wallTop, wallBottom;
                if (facingWallSide) {
                    wallTop = -Game.chunkData[chunkId][1] - xOffset
                            - Game.halfTrackWidth + blockedLeftTiles * Game.tileSize;
                    wallBottom = -Game.chunkData[chunkId][0] - xOffset
                            - Game.halfTrackWidth + blockedLeftTiles * Game.tileSize;
                } else {
                    wallTop = Game.chunkData[chunkId][0] + xOffset
                            + Game.halfTrackWidth - blockedRightTiles * Game.tileSize;
                    wallBottom = Game.chunkData[chunkId][1] + xOffset
                            + Game.halfTrackWidth - blockedRightTiles * Game.tileSize;
                }

                int row = cellX;
                applyCellTrap(chunkId, eventPos, row, rTop, rBottom, wallTop, wallBottom, true);
            }

            else if (eventType == 1 && !Game.triggersDisabled) {
                int idx = event & 0xffff;
                // Game.items uses a stride of 7: slot 0 type, 1 chunk, 3 cycle (-1 matches
                // any), 5 position, 6 state. Only state 0 fires.
                int recordType = Game.items[idx * 7];
                int recordCycle = Game.items[idx * 7 + 3];
                int recordPos = Game.items[idx * 7 + 5];
                int recordState = Game.items[idx * 7 + 6];
                int recordChunk = Game.items[idx * 7 + 1];
                int y = recordPos + Game.halfTrackWidth - blockedLeftTiles * Game.tileSize;
                int topY = Game.chunkData[recordChunk][0] + y;
                int botY = Game.chunkData[recordChunk][1] + y;
                if ((recordCycle == cycle || recordCycle == -1) && recordState == 0) {
                    if (recordType == 1 && Game.stageMode == 6) {
                        if (rTop > botY || rBottom < topY) {
                            continue;
                        }
                        // In stage mode 6 an overlapping type-1 record is set to state 3, so it
                        // never fires again.
                        Game.items[idx * 7 + 6] = 3;
                    }
                    // Only type 6 goes on to the chunk shape check.
                    if (recordType != 6) {
                        continue;
                    }

                    int row = cellX;
                    if (botY - rTop < 0
                            || rBottom - topY < 0) {
                        continue;
                    }
                    int yTop = bounds[5 + leanFrame], yBot = bounds[5 - leanFrame];
                    switch (Game.chunkData[recordChunk][3]) {
                        case 10:
                            // Case 10 pushes the unit out within 120 of either edge; deeper
                            // overlap starts a boost in this row.
                            if (botY - rTop < 120) {
                                posY = botY + yTop;
                                lastPosY = posY;

                                applyEffect(null, 0x80, speed);
                                if (driftDir != 0 && Game.levelType != 2) {
                                    bumpedWall = true;
                                }
                            } else if (rBottom - topY < 120) {
                                posY = topY - yBot;
                                lastPosY = posY;

                                applyEffect(null, 0x100, speed);
                                if (driftDir != 0 && Game.levelType != 2) {
                                    bumpedWall = true;
                                }
                            } else {
                                forcedJump = true;
                                jumpRow = row;
                                altitude = 0;
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * endOverlap and startOverlap are the depths from the chunk's end and start, negative for no
     * contact. Shallow overlaps push the unit out to the nearer edge. Deeper ones crash kind 0 or
     * make kind 1 kill itself through resolveHit. Pickups, warps and items act on kind 0 only.
     */
    private final void applyCellTrap(int chunkId, int cellIndex, int row, int top, int bottom, int chunkY, int chunkYEnd, boolean isWallSide) {
        int endOverlap = chunkYEnd - top;
        int startOverlap = bottom - chunkY;
        if (endOverlap < 0 || startOverlap < 0) {
            return;
        }
        int yTop = bounds[5 + leanFrame], yBot = bounds[5 - leanFrame];
        switch (Game.chunkData[chunkId][3]) {
            case 0:
                // A 150 margin; lastPosY follows posY so the pushed position holds.
                if (endOverlap < 150) {
                    posY = chunkYEnd + yTop;
                    lastPosY = posY;
                    applyEffect(null, 0x80, speed);
                    if (driftDir != 0 && Game.levelType != 2) {
                        bumpedWall = true;
                    }
                } else if (startOverlap < 150) {
                    posY = chunkY - yBot;
                    lastPosY = posY;
                    applyEffect(null, 0x100, speed);
                    if (driftDir != 0 && Game.levelType != 2) {
                        bumpedWall = true;
                    }
                } else if (kind == 0) {
                    Game.onWallCrash();
                    applyEffect(null, 16, speed);
                } else if (kind == 1) {
                    resolveHit(this, this, speed);
                }
                break;
            // Case 4 crashes at any depth.
            case 4:
                if (kind == 0) {
                    Game.onWallCrash();
                    applyEffect(null, 16, speed);
                } else if (kind == 1) {
                    resolveHit(this, this, speed);
                }
                break;
            case 9:
                if (endOverlap < 150) {
                    posY = chunkYEnd + yTop;
                    lastPosY = posY;
                    applyEffect(null, 0x80, speed);
                    if (driftDir != 0 && Game.levelType != 2) {
                        bumpedWall = true;
                    }
                } else if (startOverlap < 150) {
                    posY = chunkY - yBot;
                    lastPosY = posY;
                    applyEffect(null, 0x100, speed);
                    if (driftDir != 0 && Game.levelType != 2) {
                        bumpedWall = true;
                    }
                } else if (kind == 0) {
                    Game.onWallCrash();
                    applyEffect(null, 16, speed);
                } else if (kind == 1) {
                    resolveHit(this, this, speed);
                }
                // Case 9 acts as a case-0 wall that kind 0 also removes on contact, whether pushed
                // out or crashed.
                if (kind == 0) {
                    Game.clearCell(cellIndex);
                }
                break;
            case 10:
                // Same as case 0 with a 120 margin, but a deep overlap boosts instead of crashing.
                if (endOverlap < 120) {
                    posY = chunkYEnd + yTop;
                    lastPosY = posY;
                    applyEffect(null, 0x80, speed);
                    if (driftDir != 0 && Game.levelType != 2) {
                        bumpedWall = true;
                    }
                    break;
                }
                if (startOverlap < 120) {
                    posY = chunkY - yBot;
                    lastPosY = posY;
                    applyEffect(null, 0x100, speed);
                    if (driftDir != 0 && Game.levelType != 2) {
                        bumpedWall = true;
                    }
                    break;
                }
                forcedJump = true;
                jumpRow = row;
                altitude = 0;
                break;
            case 8:
                if (kind == 0) {
                    Game.clearCell(cellIndex);
                }
                break;
            case 1:
                short warpTarget = Game.warpTargets[chunkId];
                if (kind == 0) {
                    Game.warpTo(warpTarget, row);
                }
                break;
            case 3:
                if (kind == 0) {
                    Game.collectItem(Game.chunkData[chunkId][4]);
                }
                break;
            default:
                break;
        }
    }

    /**
     * id 1 starts a bonus run, with stage 6 setup and a level-10 event; id 0 starts a normal run;
     * other ids do nothing.
     */
    private static void applyMode(int id) {
        switch (id) {
            case 1:
                Game.startBonusRun();
                switch (Game.stageMode) {
                    case 6:
                        Game.setupBonusStage();
                        if (Game.getLevel() == 10) {
                            Game.recordEvent(9, 0);
                        }
                        break;
                }
                break;
            case 0:
                Game.startNormalRun();
                break;
        }
    }

    /**
     * type is a bit set. Only the first of 0x20, 1, 2, 4, 0x80, 0x100 applies, in that order;
     * 0x200 and 0x10 are checked on their own. A dead unit ignores every effect, so a kill is
     * applied once.
     */
    private void applyEffect(Unit b, int type, int d) {
        if (dead) {
            return;
        }
        retreating = true;
        // A kind-2 unit struck at killSpeed or more dies, unless the type is a deflect (2 or 4),
        // when neither escape nor pursuit is on, or when b is kind 0 in driveState 6.
        if (kind == 2 && d >= Settings.killSpeed && type != 2 && type != 4) {
            if (b.kind == 0) {
                Game.notifyHit(this, 16);
            }
            if (!pursuer && !Game.pursuitActive) {
                type = 16;
            } else if (b.kind == 0 && b.driveState == 6) {
                type = 16;
            }
            if (phase == 8 && b.kind == 1) {
                chooseAiMove(100);
            }

        }
        if ((type & 0x20) != 0) {
            if (kind == 0) {
                Game.vibrate(1000, 1, 0, 3);
            }
            if (driveState < 5 && d >= Settings.killSpeed) {
                if (!pursuer && !Game.pursuitActive) {
                    type = 16;
                } else if (b.kind == 0 && b.driveState == 6) {
                    type = 16;
                }
            }
            // Above toSpeed(10) a head-on leaves a quarter of the speed, e.g. 400 becomes 100. The
            // kind-0 unit in game mode 5 keeps half, 200.
            if (driveState < 5 && speed > Game.toSpeed(10)) {
                if (kind == 0 && Game.levelType == 5) {
                    speed >>= 1;
                } else {
                    speed >>= 2;
                }
            }
            crashTimer = FixedPointThresholds.fixedFortyPct;
        } else if ((type & 1) != 0) {
            if (kind == 0) {
                Game.vibrate(500, 1, 0, 2);
            }
            if ((kind != 0 || Game.levelType != 5) && driveState < 5
                    && speed > Game.toSpeed(10)) {
                // A rear contact takes off a quarter, e.g. 400 becomes 300; kind 0 in game mode 5
                // is exempt.
                speed -= speed >> 2;
            }
            crashTimer = FixedPointThresholds.fixedFortyPct;
        } else if ((type & 2) != 0) {
            if (kind == 0) {
                claimMarker(airborne ? 16 : 0, FixedPointThresholds.fixedFortyPct >> 1, 8);
                Game.vibrate(400, 1, 0, 2);
                // Deflects steer the kind-0 unit by deflectAngle with Game.cameraX offset by
                // deflectOffset. Other kinds get a sideways bounce of 40 instead.
                angle = Settings.deflectAngle;
                steer = Settings.deflectAngle;
                Game.cameraX = steer - Settings.deflectOffset;

            } else {
                bounce = 40;
            }
            crashTimer = FixedPointThresholds.fixedFortyPct;
        } else if ((type & 4) != 0) {
            if (kind == 0) {
                claimMarker(airborne ? 17 : 1, FixedPointThresholds.fixedFortyPct >> 1, 8);
                Game.vibrate(400, 1, 0, 2);
                angle = -Settings.deflectAngle;
                steer = -Settings.deflectAngle;
                Game.cameraX = steer + Settings.deflectOffset;

            } else {
                bounce = -40;
            }
            crashTimer = FixedPointThresholds.fixedFortyPct;
        } else if ((type & 0x80) != 0) {
            if (kind == 0) {
                claimMarker(airborne ? 16 : 0, FixedPointThresholds.fixedFortyPct >> 1, 8);
                Game.vibrate(400, 1, 0, 2);
                angle = 0;
                steer = 0;
            }
            crashTimer = FixedPointThresholds.fixedFortyPct;
        } else if ((type & 0x100) != 0) {
            if (kind == 0) {
                claimMarker(airborne ? 17 : 1, FixedPointThresholds.fixedFortyPct >> 1, 8);
                Game.vibrate(400, 1, 0, 2);
                angle = 0;
                steer = 0;
            }
            crashTimer = FixedPointThresholds.fixedFortyPct;
        }

        // takeHit runs first. If hitPoints have run out, these kinds escalate to a kill by adding
        // 0x10; otherwise the bit is dropped and the player is notified.
        if ((type & 0x200) != 0) {
            takeHit();
            if (hitPoints <= 0 && (kind == 1 || kind == 3
                    || kind == 7 || kind == 8)) {
                bounce = 0;
                Game.onCrash();
                type |= 0x10;

                if (b.kind == 0) {
                    Game.notifyHit(this, 16);
                }
            } else if (hitPoints > 0 && (kind == 1 || kind == 3
                    || kind == 7 || kind == 8)) {
                type &= ~0x200;
                if (b.kind == 0) {
                    Game.notifyHit(this, type);
                }
            }
        }
        if ((type & 0x10) != 0) {

            dead = true;
            Game.playSound(13, false, false);
            crashFrame = 0;
            crashTimer = FixedPointThresholds.fixedDouble;
            // Per-tick sideways drift covering twice posY over crashTimer ticks in 12-bit fixed
            // point, e.g. posY 100 and crashTimer 4096 give -200.
            lateralSpeed = (-(posY << 1) << 12) / crashTimer;

            // Only a unit with altitude 0 is launched. Kind 0 gets 400<<11, others 400<<13, four
            // times higher; altitude 1 marks the launch.
            if (altitude == 0) {
                if (kind == 0) {
                    verticalSpeed = (400 << 12) >> 1;
                } else {
                    verticalSpeed = (400 << 12) << 1;
                }
                altitude = 1;
            }

            driveState = 2;
            aggressiveTimer = 0;
            boostTimer = 0;
            aggressive = false;

            if (kind == 0) {
                Game.crashCount++;
                Game.vibrate(2000, 0, 2, 3);
                // The kind-0 unit's facingLeft comes from which side of 0 it sits on; for kind 1
                // it comes from which side the player is on.
                facingLeft = posY <= 0;

                Game.recordEvent(3, 0);
                if (Game.levelType == 7) {
                    Game.lastCrashSpeed = Game.player.speed;
                }
            } else if (kind == 1) {
                facingLeft = Game.player.posY > posY;
                if (Game.isMissionTarget(actionId)) {
                    Game.recordEvent(3, 1);
                }
            } else if (kind == 7) {
                if (Game.isMissionTarget(actionId)) {
                    Game.recordEvent(3, 1);
                }
                phase = 8;
            } else {
                if (Game.isMissionTarget(actionId)) {
                    Game.recordEvent(3, 1);
                }

            }
            if (kind != 0 && kind != 0) {
                if (b != null && b.kind == 0) {
                    return;
                }
            } else {
                return;
            }
        } else if (kind == 0) {
            // Light player contacts share the static hitSoundTimer, so their sound plays at most once
            // per hitSoundInterval. Contacts with 1, 0x20 or 8 play it only at impactSoundSpeed or
            // more.
            if ((type & 0x1) == 0 && (type & 0x20) == 0 && (type & 0x8) == 0) {
                if (hitSoundTimer <= 0) {
                    hitSoundTimer = Game.hitSoundInterval;
                    Game.playSound(14, false, false);
                    return;
                }
                hitSoundTimer -= Game.frameStep;
            } else if (Math.abs(d) >= Settings.impactSoundSpeed) {
                Game.playSound(14, false, false);
                return;
            }
        }
    }

    /**
     * kind 2 in phases 1 to 3 never sidesteps. overtakeLock 0 or 1 shifts posY by dist to one
     * side; -1 means no move and clears gapCell, the cell where the chosen gap lies.
     */
    private void chooseAiMove(int d) {
        boolean skipMove = false;
        if (Math.abs(Game.random.nextInt() % 100) > 100) {
            skipMove = true;
        }
        if ((kind == 2 && (phase == 2 || phase == 3 || phase == 1)) || skipMove) {
            return;
        }

        int dist = 35;
        overtakeLock = -1;
        int side = findTarget();

        if (side != -1) {
            overtakeLock = side;
            gapCell = cellX;
            dist = 60;
        } else if (target != null) {
            // The target is dropped once passed: it is in an earlier cell, or in the same cell
            // more than 100 behind in heading.
            if (cellX > target.cellX || (cellX == target.cellX && heading > target.heading + 100)) {
                target = null;
            } else {
                overtakeLock = 3;
                gapCell = -1;
            }
        }

        int sideHere = clampY();

        boolean targetInNewLane = target != null && target.oncomingLane == oncomingLane;
        if (cellX < gapCell && sideHere == -1) {
            overtakeLock = clampY();
            // dist shrinks with how far ahead the gap is: 60 in this cell, 45 in the next, 35 two
            // ahead.
            if (gapCell == cellX + 1) {
                dist = 45;
            }
            if (overtakeLock == -1) {
                overtakeLock = 3;
            }
        }

        else if (cellX > gapCell || cellX == 0 || !targetInNewLane) {
            int sideNext = clampY();
            int sideTwoAhead = clampY();

            if (sideHere != -1) {
                overtakeLock = sideHere;
                gapCell = cellX;
                dist = 60;
            } else if (sideNext != -1) {
                overtakeLock = sideNext;
                gapCell = cellX + 1;
                dist = 45;
            } else if (sideTwoAhead != -1) {
                overtakeLock = sideTwoAhead;
                gapCell = cellX + 2;
                dist = 35;
            } else {
                overtakeLock = -1;
            }
        }

        if (overtakeLock == 0) {
            // Sides are taken relative to the player's oncomingLane flag, so 0 and 1 keep one meaning on
            // either flag.
            if (oncomingLane == Game.player.oncomingLane) {
                posY -= dist;
            } else {
                posY += dist;
            }

            // Keeps a tenth of tileSize from each bound, e.g. 100 when tileSize is 1000. Each
            // sidestep also costs toSpeed(10) of speed.
            if (posY < topBound() + Game.tileSize / 10) {
                posY = topBound() + Game.tileSize / 10;
            } else if (posY > bottomBound() - Game.tileSize / 10) {
                posY = bottomBound() - Game.tileSize / 10;
            }
            speed -= Game.toSpeed(10);

        } else if (overtakeLock == 1) {
            if (oncomingLane == Game.player.oncomingLane) {

                posY += dist;
            } else {
                posY -= dist;
            }

            if (posY < topBound() + Game.tileSize / 10) {
                posY = topBound() + Game.tileSize / 10;
            } else if (posY > bottomBound() - Game.tileSize / 10) {
                posY = bottomBound() - Game.tileSize / 10;
            }
            speed -= Game.toSpeed(10);
        }

        if (overtakeLock == -1) {
            gapCell = -1;
        }
    }

    private int trackStep;
    static int flareAngle2;
    static int flareScale2;
    static SpriteRenderer overlaySprite = null;
    static SpriteRenderer effectSprite = null;
    static boolean bonusPending;
    static int effectTimer;
    static int effectCell;
    static int effectHeading;
    static boolean bossAlive = false;
    static boolean effectDone;
    static int smokeCell;
    static int smokeHeading;
    static int smokeElapsed;
    private static int explosionTimer;

    // Keeps posY inside the road and returns the side to steer to around an obstacle, or -1.
    private int clampY() {
        int result = -1;
        // bounds is read mirrored around index 5. leanFrame picks which entry is the top extent
        // and which is the bottom, so 5 ± leanFrame must stay inside bounds.
        int topExtent = bounds[5 + leanFrame];
        int bottomExtent = bounds[5 - leanFrame];
        int topBound = posY - topExtent;
        int bottomBound = posY + bottomExtent;
        int topTile = Game.blockedLeft(cellX);
        int topHeight = Game.lowerSlope(cellX);
        int bottomTile = Game.blockedRight(cellX);
        int bottomHeight = Game.upperSlope(cellX);
        // Road edges are measured inward from ±halfTrackWidth in tile units, minus half the edge
        // tile's height. For example, tileSize 64, topTile 2 and topHeight 1 give
        // minY = -halfTrackWidth + 128 - 32.
        int minY = -Game.halfTrackWidth + topTile * Game.tileSize - (topHeight * Game.tileSize >> 1);
        int maxY = Game.halfTrackWidth - bottomTile * Game.tileSize + (bottomHeight * Game.tileSize >> 1);

        if (posY < minY + topExtent) {
            // If the road is narrower than the unit, both clamps fire and the bottom one below
            // wins.
            posY = minY + topExtent;
        }
        if (posY > maxY - bottomExtent) {
            posY = maxY - bottomExtent;
        }
        // When lastCellX equals cellX the obstacle scan is skipped. Only the clamp is applied and -1
        // is returned.
        if (lastCellX == cellX) {
            return result;
        }
        int cellBase = cellX * Game.columnsPerRow;
        int layer = 0;
        while (layer < Game.columnsPerRow) {
            int cell = Game.cellData[cellBase + layer];
            // Cell layout: the top 4 bits give the feature type and the low 16 bits index the
            // shape or object table.
            int featureType = (cell >> 28) & 0xF;
            if (featureType == 3) {
                int shapeIndex = cell & 0xFFFF;
                if (Game.chunkData[shapeIndex] != null) {
                    int flag = (cell >> 17) & 0x3;
                    int lowY;
                    int highY;
                    // A nonzero flag in bits 17–18 mirrors the clip box. The ends are negated and
                    // swapped, so lowY stays below highY.
                    if (flag != 0) {
                        lowY = -Game.chunkData[shapeIndex][1] - Game.halfTrackWidth + topTile * Game.tileSize;
                        highY = -Game.chunkData[shapeIndex][0] - Game.halfTrackWidth + topTile * Game.tileSize;
                    } else {
                        lowY = Game.chunkData[shapeIndex][0] + Game.halfTrackWidth - topTile * Game.tileSize;
                        highY = Game.chunkData[shapeIndex][1] + Game.halfTrackWidth - topTile * Game.tileSize;
                    }
                    // Both gaps are positive only when the unit's vertical span overlaps the box.
                    // A later overlapping layer overwrites an earlier result.
                    int gapA = highY - topBound;
                    int gapB = bottomBound - lowY;
                    if (gapA > 0 && gapB > 0) {
                        if (gapA > gapB) {
                            result = 0;
                        } else if (gapB <= gapA) {
                            result = (oncomingLane == Game.player.oncomingLane) ? 0 : 1;
                        } else {
                            result = 1;
                        }
                    }
                }
            } else if (featureType == 1) {
                if (!Game.frozen) {
                    int objIdx = cell & 0xFFFF;
                    // Game.items holds 7 shorts per object: offset 0 is the type, 3 is the cycle
                    // flag, 5 the clip offset and 6 the clip flag.
                    short type = Game.items[objIdx * 7];
                    short cycleFlag = Game.items[(objIdx * 7) + 3];
                    short clipOffset = Game.items[(objIdx * 7) + 5];
                    short clipFlag = Game.items[(objIdx * 7) + 6];
                    int clipBase = Game.halfTrackWidth + clipOffset;
                    // A cycleFlag of -1 applies the object in every cycle; otherwise it must match
                    // this unit's cycle.
                    if ((cycleFlag == cycle || cycleFlag == -1) && clipFlag == 0) {
                        if (type == 9 || type == 11 || type == 12) {
                            // Type 9 obstacles span 370 from clipBase, while types 11 and 12 span
                            // 200.
                            int clipStart = clipBase + (type == 9 ? 370 : 200);
                            int gapA = clipStart - topBound;
                            int gapB = bottomBound - clipBase;
                            if (gapA > 0 && gapB > 0) {
                                if (gapA > gapB) {
                                    result = 0;
                                } else if (gapB <= gapA && oncomingLane == Game.player.oncomingLane) {
                                    result = 0;
                                } else {
                                    result = 1;
                                }
                            }
                        }
                    }
                }
            }
            layer++;
        }

        return result;
    }

    private int findTarget() {
        int result = -1;
        // Only candidates closer than 4096 count. Strict < keeps the earlier candidate on ties, so
        // the checking order below sets priority.
        int best = 4096;
        if (kind == 1) {
            // The player is a candidate only for kind 1 and only when gapTo(player) is not
            // positive.
            if (gapTo(Game.player) <= 0) {
                int score = scoreTarget(Game.player);
                if (score != -1) {
                    int dist = Math.abs(gapTo(Game.player));
                    if (dist < best) {
                        best = dist;
                        target = Game.player;
                        result = score;
                    }
                }
            }
        }
        if (kind != 3) {
            int score = scoreTarget(Game.copUnit);
            if (score != -1) {
                int dist = Math.abs(gapTo(Game.copUnit));
                if (dist < best) {
                    best = dist;
                    target = Game.copUnit;
                    result = score;
                }
            }
        }
        if (Game.bomberEnabled && kind != 7) {
            int score = scoreTarget(Game.bomberUnit);
            if (score != -1) {
                int dist = Math.abs(gapTo(Game.bomberUnit));
                if (dist < best) {
                    best = dist;
                    target = Game.bomberUnit;
                    result = score;
                }
            }
        }
        if (Game.chaserActive && kind != 8) {
            int score = scoreTarget(Game.chaserUnit);
            if (score != -1) {
                int dist = Math.abs(gapTo(Game.chaserUnit));
                if (dist < best) {
                    best = dist;
                    target = Game.chaserUnit;
                    result = score;
                }
            }
        }
        if (aiState != 1) {
            for (int i = 0; i < Game.units.length; i++) {
                if (Game.units[i] == this || Game.units[i] == Game.player) {
                    continue;
                }
                Unit other = Game.units[i];
                int score = scoreTarget(other);
                if (score != -1) {
                    int dist = Math.abs(gapTo(other));
                    if (dist < best) {
                        best = dist;
                        target = other;
                        result = score;
                    }
                }
            }
        }
        if (Game.pursuitEnabled && kind != 2) {
            Unit candidate = Game.pursuerUnit;
            if (candidate != null && candidate != this) {
                int score = scoreTarget(candidate);
                if (score != -1) {
                    int dist = Math.abs(gapTo(candidate));
                    if (dist < best) {
                        best = dist;
                        target = candidate;
                        result = score;
                    }
                }
            }
        }
        // A chosen target nearer than 100 reports 2 regardless of its score. target keeps its last
        // value when no candidate qualifies, and -1 is returned then.
        if (best < 100) {
            result = 2;
        }
        return result;
    }

    private int scoreTarget(Unit other) {
        int score = -1;
        if (checkCollision(other, true)) {
            if (other.lastPosY < other.posY) {
                score = 0;
            } else {
                // After the previous test this is true only when lastPosY equals posY. Ties are
                // broken by which side of other this unit is on and by whether the oncomingLane flags
                // match the player's.
                if (other.lastPosY <= other.posY) {
                    if (posY > other.posY) {
                        if (oncomingLane != Game.player.oncomingLane) {
                            return 0;
                        }
                    } else if (oncomingLane == Game.player.oncomingLane) {
                        return 0;
                    }
                }
                score = 1;
            }
        }
        return score;
    }

    static void spawnCop() {
        if (Game.noSpawn || Game.player.dead) {
            return;
        }
        if (Game.hasWarning && !Game.warningAck) {
            return;
        }
        if (Game.crashed || Game.finished) {
            return;
        }
        if (pursuer) {
            return;
        }
        Unit escort = Game.copUnit;
        Unit player = Game.player;
        if (!escort.active) {
            // posY is overwritten to 0 right after spawn, so the player's posY passed here only
            // seeds spawn.
            escort.spawn(player.cycle, player.cellX, player.heading, player.posY, -1500);
            escort.active = true;
            escort.posY = 0;
            escort.speed = player.speed;
            escort.goalSpeed = player.speed;
            escort.phase = 2;
            Game.playSound(24, false, false);
        }
    }

    static void spawnChaser() {
        if (Game.noSpawn || Game.player.dead) {
            return;
        }
        Unit escort = Game.chaserUnit;
        Unit player = Game.player;
        if (!escort.active) {
            escort.spawn(player.cycle, player.cellX, player.heading, player.posY, -1500);
            escort.active = true;
            escort.posY = 0;
            escort.speed = player.speed;
            escort.goalSpeed = player.speed;
            escort.phase = 2;
            chaseElapsed = 0;
            pickStrikeOffset = false;
            explosionTimer = 0;
            leadInTimer = 0;
            waitTimer = 0;
            strikeTimer = 0;
            attackCount = 0;
        }
    }

    static void spawnBomber() {
        if (Game.noSpawn || Game.player.dead) {
            return;
        }
        Unit escort = Game.bomberUnit;
        Unit player = Game.player;
        if (!escort.active) {
            if (!Game.chaseMode) {
                // Outside chase mode the escort starts 8 cells ahead at heading 1024 in the road
                // centre, slower than the player by escortSpeedGap.
                escort.spawn(player.cycle, player.cellX + 8, 1024, 0, 0);
                escort.active = true;
                escort.speed = player.speed - FixedPointThresholds.escortSpeedGap;
                escort.goalSpeed = escort.speed;
                escort.phase = 0;
            } else {
                escortElapsed = 0;
                escort.spawn(player.cycle, player.cellX, player.heading, player.posY, -1500);
                escort.active = true;
                escort.posY = 0;
                escort.speed = player.speed;
                escort.goalSpeed = player.speed;
                escort.phase = 6;
            }
            approachTimer = 0;
            circleTimer = 0;
            bombingTimer = 0;
            strikeCount = 0;
            lastEscortGap = 0;
            warningPending = false;
        }
    }

    static void spawnPursuer() {
        if (Game.noSpawn || Game.player.dead) {
            return;
        }
        Unit escort = Game.pursuerUnit;
        Unit player = Game.player;
        if (!escort.active) {
            escort.spawn(player.cycle, player.cellX, player.heading, player.posY, -1500);
            escort.active = true;
            escort.sprite = Game.sprites[24];
            escort.posY = 0;
            escort.speed = player.speed;
            escort.goalSpeed = player.speed;
            escort.phase = 7;
            chaseTime = 0;
            lastGap = 0;
            // Setting pursuer stops spawnCop and makes an active cop switch to
            // phase 3.
            pursuer = true;
        }
    }

    static void drawEffects() {
        int escortPhase = Game.bomberUnit.phase;
        int cellPos = Game.player.heading;
        int segment = Game.player.cellX - Game.trackX[0];
        if (segment < 0) {
            segment += Game.trackLength;
        }
        // A depth of 0 or less means the point is at or behind the camera, so nothing is drawn.
        int depth = Game.fromFixed(Game.depthScale[segment] * cellPos) + Game.depthBase[segment];
        if (depth <= 0) {
            return;
        }
        int elevation = Game.fromFixed(Game.heightScale[segment] * cellPos) + Game.heightBase[segment];
        // Perspective projection: for example, elevation 200, focalLength 256 and depth 512
        // draw 100 pixels above the horizon.
        int drawY = Game.horizon - ((elevation * Game.focalLength) / depth);
        switch (escortPhase) {
            case 2:
                if (Game.player.driveState != 4 && Game.player.driveState != 5 && Game.player.driveState != 6) {
                    // For the first 2000 ms of circleTimer a still frame is shown; after that the
                    // frame alternates with Game.animTick.
                    if (circleTimer < 2000) {
                        if (!pickNewLane) {
                            copterSprite.drawCell(Game.graphics, 0, flareX, flareY + 50, 0, 0, 0);
                        }
                    } else {
                        copterSprite.drawSequenceFrame(Game.graphics, 1, Game.animTick & 1, flareX, flareY + 50, 0, 0, 0);
                    }
                }
                break;
            case 3:
                if (Game.player.driveState != 4 && Game.player.driveState != 5 && Game.player.driveState != 6) {
                    Game.sprites[27].drawSequenceFrameSized(Game.graphics, 10, flareFrame >> 1, flareX, flareY, 0,
                            Game.fromFixed(flarePercent * flareScale));
                    Game.sprites[27].drawSequenceFrameSized(Game.graphics, 9, flareFrame >> 1, flareX, drawY, 0, 120);
                    // The break sits inside the status check, so the offset-angle flare below is
                    // drawn only while the player's status is 4, 5 or 6.
                    break;
                }
                Game.sprites[27].drawSequenceFrameSized(Game.graphics, 10, flareFrame >> 1, flareX, flareY, 0,
                        Game.fromFixed((flarePercent + 50) * flareScale));
                break;
        }
        if (Game.player.stunTimer > 0) {
            Game.sprites[27].drawSequenceFrameSized(Game.graphics, 10, flareFrame >> 1, flareX, flareY, 0,
                    Game.fromFixed(flarePercent * flareScale));
            Game.sprites[27].drawSequenceFrameSized(Game.graphics, 9, flareFrame >> 1, flareX, drawY, 0, 120);
            Game.sprites[27].drawCell(Game.graphics, 24, iconX[0], iconY[0], 0, 0, 0);
            // More shield icons appear as the timer runs down: icon 24 always, 25 below half of
            // stunIconTime, and 26 below a quarter.
            if (Game.player.stunTimer < (FixedPointThresholds.stunIconTime >> 1)) {
                Game.sprites[27].drawCell(Game.graphics, 25, iconX[1], iconY[1], 0, 0, 0);
            }
            if (Game.player.stunTimer < (FixedPointThresholds.stunIconTime >> 2)) {
                Game.sprites[27].drawCell(Game.graphics, 26, iconX[2], iconY[2], 0, 0, 0);
            }
        }
    }

    static void updateEffects(int dt) {
        int segment = effectCell - Game.trackX[0] - 4;
        if (segment < 0) {
            segment += Game.trackLength;
        }
        // Checking for exactly 10 with bossAlive stops the music once, on the frame the effect
        // reaches that segment.
        if (segment == 10 && bossAlive) {
            Game.stopMusic();
            bossAlive = false;
        }
        if (segment >= 10) {
            return;
        }
        // Segments 6 to 9 reuse segment 5's table entries.
        if (segment >= 6) {
            segment = 5;
        }
        int depth = Game.fromFixed(Game.depthScale[segment] * effectCell) + Game.depthBase[segment];
        if (depth <= 0) {
            return;
        }
        int lateral;
        if ((effectTimer > 3000) && (effectTimer <= 4500)) {
            lateral = Game.fromFixed(Game.lateralTable[segment] * effectCell) - 400 - 700 + Game.lateralOffset[segment];
        } else {
            lateral = Game.fromFixed(Game.lateralTable[segment] * effectCell) - 400 + Game.lateralOffset[segment];
        }
        int screenX = (lateral * Game.focalLength) / depth + 160;
        int elevation;
        if (effectTimer <= 3000) {
            elevation = Game.fromFixed(Game.heightScale[segment] * effectCell) + Game.heightBase[segment] + 1200;
        } else {
            elevation = Game.fromFixed(Game.heightScale[segment] * effectCell) + Game.heightBase[segment] + 150;
        }
        int screenY = Game.horizon - ((elevation * Game.focalLength) / depth);
        // Shade drops by 10 per 1024 of distance. A delta of 1024 gives 90.
        int shade = 100 - ((wrappedDelta(effectCell, effectHeading, Game.player.cellX, Game.player.heading) * 10) >> 10);
        if (effectTimer <= 1000) {
            copterSprite.drawCellSized(Game.graphics, 0, screenX, screenY, 0, 75);
        } else if ((effectTimer > 1000) && (effectTimer <= 2000)) {
            copterSprite.drawSequenceFrameSized(Game.graphics, 1, Game.animTick & 1, screenX, screenY, 0, 75);
        } else if ((effectTimer > 2000) && (effectTimer <= 3000)) {
            // Over 2000–3000 ms the drop rises linearly from 150 below screenY to screenY. At 2500
            // ms it is 75 below.
            int dropY = screenY + 150 - (((effectTimer - 2000) * 150) / 1000);
            drawClampedScaled(Game.sprites[20], 7, screenX, dropY, 0, effectTimer - 2000, 1000, shade);
        } else if ((effectTimer > 3000) && (effectTimer <= 4500)) {
            drawClampedScaled(copterImage, 2, screenX, screenY, 0, effectTimer - 3000, 1500, shade + 100);
        }
        // The timer advances after drawing, so each frame shows the previous time's stage.
        effectTimer += dt;
        // bonusPending makes this run once. Only the low 16 bits of matching cells are rewritten,
        // keeping type and flag bits.
        if ((effectTimer > 3000) && bonusPending) {
            for (int i = 0; i < Game.cellData.length; i++) {
                if ((Game.cellData[i] & 0xFFFF) == 711) {
                    Game.cellData[i] &= ~0xFFFF;
                    Game.cellData[i] |= 0x2c9;
                }
            }
            Game.playSound(25, false, false);
            bonusPending = false;
            effectDone = true;
            Game.vibrate(4000, 1, 0, 3);
        }
    }

    static void updateSmoke(int dt) {
        int segment = smokeCell - Game.trackX[0];
        if (segment < 0) {
            segment += Game.trackLength;
        }
        if (segment >= 10) return;
        if (segment >= 6) segment = 5;
        int depth = Game.fromFixed(Game.depthScale[segment] * smokeCell) + Game.depthBase[segment];
        if (depth <= 0) return;
        // The lateral offset is added before projection, and the vertical 500 drop is applied
        // inside it.
        int drawX = 2300 + Game.fromFixed(Game.lateralTable[segment] * smokeCell) + Game.lateralOffset[segment];
        int drawY = Game.horizon - ((Game.fromFixed(Game.heightScale[segment] * smokeCell) + Game.heightBase[segment] - 500) * Game.focalLength) / depth;
        drawX = (drawX * Game.focalLength) / depth + 160;
        int distance = wrappedDelta(smokeCell, smokeHeading, Game.player.cellX, Game.player.heading);
        int shade = 100 - ((distance * 10) >> 10);
        if (smokeElapsed <= 900) {
            drawClampedScaled(copterImage, 4, drawX, drawY, 0, smokeElapsed, 900, shade);
        }
        smokeElapsed += dt;
    }

    // Escort behaviour: chases the player, holds beside it, then falls back.
    private void followPlayer(int dt) {
        // An inactive escort keeps its timeout clock at zero, so a later spawn starts the timeout
        // afresh.
        if (!active) {
            clockMillis = 0L;
            return;
        }
        clockMillis += dt;
        if (!Game.frozen && bounce == 0) {
            // A dead escort only drifts to sit against the player's side, spaced by the player's
            // bounds. The clock is reset every frame, so it never times out.
            if (this.dead) {
                updatePosition(dt);
                int offset = Game.player.posY - this.posY;
                int goalY = Game.player.posY;
                if (offset >= 0) {
                    goalY -= Game.player.bounds[5 + leanFrame];
                } else if (offset < 0) {
                    goalY += Game.player.bounds[5 + leanFrame];
                }
                int gap = goalY - this.posY;
                clockMillis = 0L;
                this.posY += Game.approach(0, gap, 10);
                return;
            }
            Unit player = Game.player;
            // Integer division: the divisor is zero when Game.scaleFactor is below 103, so this
            // step requires scaleFactor of at least 103.
            int lateralStep = Game.mulFixed(Game.toSpeed(10), dt) / (10 * Game.scaleFactor / 1024);
            int dodgeY = 0;
            int playerTopSpeed = player.boostTop3;
            int playerY = player.posY;
            int playerSpeed = player.speed;
            boolean opponentNearby = false;
            for (int k = 0; k < Game.units.length; k++) {
                // Counts as nearby only if an active, living kind-1 unit is within 1000 of the
                // player along the track.
                if (Game.units[k] != null && Game.units[k].kind == 1 && Game.units[k].active && !Game.units[k].dead
                        && Math.abs(Game.units[k].gapTo(player)) < 1000) {
                    opponentNearby = true;
                    break;
                }
            }
            boolean playerDead = player.dead;
            boolean playerOffRoad = player.offRoad == 2;
            boolean slowEnough = Game.levelType == 7
                    ? player.speed <= FixedPointThresholds.chaseSpeedLimit
                    : player.speed <= FixedPointThresholds.speedLimit;
            int lateralGap = Math.abs(this.posY - player.posY);
            int distance = Math.abs(gapTo(player));
            int topTile = Game.blockedLeft(cellX);
            int bottomTile = Game.blockedRight(cellX);
            int minY = -Game.halfTrackWidth + topTile * Game.tileSize + Game.tileSize;
            int maxY = Game.halfTrackWidth - bottomTile * Game.tileSize - Game.tileSize;
            if (playerDead) {
                this.speed = goalSpeed = player.speed;
                // dodgeY stays 0 when neither case matches, which moves the escort toward the road
                // centre. maxDistance is picked once per run, between 1024 and 2560.
                if (this.posY < playerY && playerY > minY + 300 || this.posY > playerY && playerY > maxY - 300) {
                    dodgeY = playerY - 300;
                } else if (this.posY < playerY && playerY < minY + 300 || this.posY > playerY && playerY < maxY - 300) {
                    dodgeY = playerY + 300;
                }
                updatePosition(dt);
                copyFrom(player, Game.approach(gapTo(player), 0, dt << 1));
                clockMillis = 0L;
                phase = 3;
                this.posY = Game.moveTowards(this.posY, dodgeY, maxDistance);
                return;
            }
            // Catch happens only when all of these hold: the escort is within 300 sideways (or the
            // player has offRoad 2), within 150 along the track, the player is slow enough, and
            // the escort is not already in phase 3. Otherwise the phase logic runs and the method
            // returns.
            if (lateralGap > 300 && !playerOffRoad || distance > 150 || !slowEnough || phase == 3) {
                switch (phase) {
                    case 1:
                        {
                            int goalY;
                            // While holdTimer is not negative the escort holds 250 to the side it
                            // is already on; afterwards it closes onto the player's line.
                            if (holdTimer >= 0) {
                                holdTimer -= dt;
                                if (this.posY > playerY) {
                                    goalY = playerY + 250;
                                } else {
                                    goalY = playerY - 250;
                                }
                            } else {
                                goalY = playerY;
                            }
                            int clampedY = clampY(goalY);
                            // Lateral moves are capped at lateralStep and never overshoot clampedY.
                            if (this.posY > clampedY) {
                                this.posY -= lateralStep;
                                if (this.posY < clampedY) {
                                    this.posY = clampedY;
                                }
                            } else if (this.posY < clampedY) {
                                this.posY += lateralStep;
                                if (this.posY > clampedY) {
                                    this.posY = clampedY;
                                }
                            }
                            if (!retreating) {
                                // While the player is within its top speed the escort copies its
                                // cell, heading and track position, locking the two together along
                                // the track.
                                if (playerSpeed <= playerTopSpeed) {
                                    this.speed = playerSpeed;
                                    goalSpeed = this.speed;
                                    updatePosition(dt);
                                    cellX = player.cellX;
                                    heading = player.heading;
                                    trackStep = player.trackStep;
                                } else {
                                    this.speed = playerTopSpeed;
                                    goalSpeed = this.speed;
                                    updatePosition(dt);
                                }
                            } else {
                                holdTimer = FixedPointThresholds.holdDuration;
                                updatePosition(dt);
                            }
                            int lead;
                            // The escort is never allowed ahead of the player; any lead is undone.
                            if ((lead = gapTo(player)) > 0) {
                                advance(-lead);
                            }
                            if (opponentNearby || lead < 0) {
                                phase = 2;
                            }
                            if (Game.hasWarning && !Game.warningAck || Game.crashed || pursuer || Game.finished
                                    || player.driveState == 6 || clockMillis > FixedPointThresholds.escortTimeout) {
                                // The retreat time is stored on Game.copUnit, while phase 3
                                // counts down this unit's holdTimer and deactivates
                                // Game.copUnit.
                                Game.copUnit.holdTimer = FixedPointThresholds.retreatDuration;
                                phase = 3;
                                // On timeout the method returns at once. escortTimedOut then makes
                                // phase 3 reset Game.gameState to 0 once holdTimer runs out.
                                if (clockMillis > FixedPointThresholds.escortTimeout) {
                                    escortTimedOut = true;
                                    return;
                                }
                            }
                            break;
                        }
                    case 2:
                        {
                            int margin;
                            if (!opponentNearby && Math.abs(this.posY - playerY) >= 250) {
                                margin = 10;
                            } else {
                                margin = -250;
                            }
                            int lead = gapTo(player);
                            if (!retreating) {
                                // Far behind (beyond 3000) the escort may exceed the player's top
                                // speed. Nearer in, the cap below applies.
                                if (lead < -3000) {
                                    this.speed = playerSpeed + Game.toSpeed(10);
                                } else if (lead < -1200) {
                                    this.speed = playerTopSpeed;
                                } else if (lead < -250) {
                                    this.speed = playerSpeed + Game.toSpeed(10);
                                } else {
                                    // Near the player the extra speed scales with the gap to the
                                    // margin. With margin 10 and lead -240 it adds toSpeed(10) ×
                                    // 250 / 250; at lead 10 it adds nothing. A margin of -250
                                    // makes it slower than the player when closer than 250.
                                    this.speed = playerSpeed + Game.toSpeed(10) * (margin - lead) / 250;
                                }
                                if (this.speed > playerTopSpeed && lead > -3000) {
                                    this.speed = playerTopSpeed;
                                }
                                goalSpeed = this.speed;
                            }
                            // The escort aims 300 toward the road centre from the player, on the
                            // opposite side from the player's sign.
                            int clampedY = clampY(playerY + (playerY < 0 ? 300 : -300));
                            if (this.posY > clampedY) {
                                this.posY -= lateralStep;
                                if (this.posY < clampedY) {
                                    this.posY = clampedY;
                                }
                            } else if (this.posY < clampedY) {
                                this.posY += lateralStep;
                                if (this.posY > clampedY) {
                                    this.posY = clampedY;
                                }
                            }
                            updatePosition(dt);
                            int newLead;
                            if ((newLead = gapTo(player)) >= 0) {
                                // Drawing level with a clear margin and at least 150 sideways, it
                                // snaps to the player's position and starts holding in phase 1.
                                // Otherwise it drops back 10 behind.
                                if (margin >= 0 && Math.abs(this.posY - playerY) >= 150) {
                                    advance(-newLead);
                                    holdTimer = FixedPointThresholds.holdDuration;
                                    phase = 1;
                                } else {
                                    advance(-newLead - 10);
                                }
                            }
                            if (Game.hasWarning && !Game.warningAck || Game.crashed || pursuer || Game.finished
                                    || player.driveState == 6 || clockMillis > FixedPointThresholds.escortTimeout) {
                                Game.copUnit.holdTimer = FixedPointThresholds.retreatDuration;
                                phase = 3;
                                if (clockMillis > FixedPointThresholds.escortTimeout) {
                                    escortTimedOut = true;
                                    return;
                                }
                            }
                            break;
                        }
                    case 3:
                        // Falling back loses toSpeed(20) per update, floored at 0.
                        this.speed -= Game.toSpeed(20);
                        if (this.speed < 0) {
                            this.speed = 0;
                        }
                        if (holdTimer > 0) {
                            holdTimer -= dt;
                        }
                        if (holdTimer <= 0) {
                            this.speed = 0;
                            holdTimer = 0;
                            Game.copUnit.active = false;
                            if (escortTimedOut) {
                                Game.gameState = 0;
                                escortTimedOut = false;
                            }
                        }
                        break;
                    default:
                        break;
                }
                return;
            }
            Game.catchPlayer();
            phase = 3;
            clockMillis = 0L;
            return;
        }
        Game.playSound(14, false, false);
        // While frozen or stunned the escort slows to 80% of the player's speed, for example 1000
        // to 800, with no sideways motion. The sound plays on every such update.
        this.speed = goalSpeed = Game.player.speed * 80 / 100;
        lateralSpeed = 0;
        updatePosition(dt);
    }


    int frameIndex;
    int spriteId;
    int offsetX;
    int offsetY;
    static int sharedX;
    static int sharedY;
    static int sharedW;
    static int sharedH;
    int slotIndex;
    int groupIndex;
    public static int globalValue;
    public static int globalCount = 0;
    static SpriteRenderer baseSprite = null;
    private static int laneY = 0;
    /**
     * This is copied once, when the class is initialised. Later changes to Game.rotorOffset do not
     * reach this field.
     */
    private static int rotorOffset = Game.rotorOffset;
    private static int blastTimer;
    private static boolean blastActive;
    private static int chaseTicks = 0;
    private static int blastX = 0;
    private static int lingerTimer = 0;
    private static boolean dropLingering = false;

    /**
     * Chasing unit: follows the player, backs off near tanks, then runs its
     * attack cycle and finally leaves.
     *
     * @param deltaTime elapsed time in ms
     */
    private void updateChase(int deltaTime) {
        if (!this.active) {
            return;
        }
        // Switch to the exit phase once the player is gone or play has stopped
        if ((Game.frozen || Game.player.dead || !Game.playing) && this.phase != 6) {
            this.phase = 6;
        }
        // chaseElapsed advances by Game.frameStep, while the phase timers below advance by
        // deltaTime. Frozen timers stall the phase timers but not this one.
        chaseElapsed += Game.frameStep;

        chaseTicks++;

        if (!Game.frozen && this.bounce == 0) {
            // A dead unit keeps moving and drifts sideways toward the near edge of the player. 5 +
            // leanFrame must be a valid index into the player's bounds.
            if (this.dead) {
                this.updatePosition(deltaTime);

                int offset = Game.player.posY - this.posY;
                int targetY = Game.player.posY;
                // Aim at the near edge of the player's extent
                if (offset >= 0) {
                    targetY -= Game.player.bounds[5 + this.leanFrame];
                } else if (offset < 0) {
                    targetY += Game.player.bounds[5 + this.leanFrame];
                }
                int yDiff = targetY - this.posY;

                this.posY += Game.approach(0, yDiff, 10);
                return;
            }
            Unit player = Game.player;
            int scaledSpeed = Game.mulFixed(Game.toSpeed(10), deltaTime);
            // The divisor is 10 * scaleFactor / 1024 in integer maths. Below a scaleFactor of 103
            // it is zero and the division throws. At 1024 the divisor is 10, so step is a tenth of
            // scaledSpeed.
            int step = scaledSpeed / (10 * Game.scaleFactor / 1024);
            int playerTopSpeed = player.boostTop3;
            int playerY = player.posY;
            int playerSpeed = player.speed;
            int opponentNearby = 0;
            // Look for a live tank close to the player
            for (int unitIndex = 0; unitIndex < Game.units.length; unitIndex++) {
                if (Game.units[unitIndex] == null) {
                    continue;
                }
                if (Game.units[unitIndex].kind != 1) {
                    continue;
                }
                if (!Game.units[unitIndex].active) {
                    continue;
                }
                if (Game.units[unitIndex].dead) {
                    continue;
                }
                // A tank on either side counts. Any live kind 1 unit within 1000 of the player
                // sets opponentNearby.
                if (Math.abs(Game.units[unitIndex].gapTo(player)) < 1000) {
                    opponentNearby = 1;
                    break;
                }
            }

            // Arrow cases do not fall through. A phase set inside a case only takes effect on the
            // next update.
            switch (this.phase) {

                case 1 -> {
                    // Follow the player, offset sideways while the hold timer runs
                    int goalY = 0;
                    // While holding, the target is 250 past the player on the side the unit
                    // already occupies. holdTimer keeps counting below zero, and the hold ends
                    // once it goes negative.
                    if (this.holdTimer >= 0) {
                        this.holdTimer -= deltaTime;
                        if (this.posY > playerY) {
                            goalY = playerY + 250;
                        } else {
                            goalY = playerY - 250;
                        }
                    } else {
                        goalY = playerY;
                    }
                    // This moves toward the clamped lane by step per update and stops exactly on
                    // it rather than overshooting.
                    int clampedY = this.clampY(goalY);
                    if (this.posY > clampedY) {
                        this.posY -= step;
                        if (this.posY < clampedY) {
                            this.posY = clampedY;
                        }
                    } else if (this.posY < clampedY) {
                        this.posY += step;
                        if (this.posY > clampedY) {
                            this.posY = clampedY;
                        }
                    }
                    if (!this.retreating) {
                        // The unit matches the player's speed up to playerTopSpeed. Only when
                        // that cap is not hit does it also take the player's cellX, heading and
                        // trackStep.
                        if (playerSpeed <= playerTopSpeed) {
                            this.speed = playerSpeed;
                            this.goalSpeed = this.speed;
                            this.updatePosition(deltaTime);
                            this.cellX = player.cellX;
                            this.heading = player.heading;
                            this.trackStep = player.trackStep;
                        } else {
                            this.speed = playerTopSpeed;
                            this.goalSpeed = this.speed;
                            this.updatePosition(deltaTime);
                        }
                    } else {
                        this.holdTimer = FixedPointThresholds.holdDuration;
                        this.updatePosition(deltaTime);
                    }
                    int gap = this.gapTo(player);
                    if (gap > 0) {
                        this.advance(-gap);
                    }
                    // This runs before the duration check, so phase 3 wins when both apply.
                    if (opponentNearby != 0 || gap < 0) {
                        this.phase = 2;
                    }
                    if (chaseElapsed > Balance.chaseDuration) {
                        this.phase = 3;
                        return;
                    }
                }

                case 2 -> {
                    // Stay behind the player, keeping clear of nearby tanks
                    int margin;
                    // margin is the gap the unit steers toward. It is 10 normally, and -250 when a
                    // tank is near and the unit is within 250 of the player's lane.
                    if (opponentNearby == 0 || Math.abs(this.posY - playerY) >= 250) {
                        margin = 10;
                    } else {
                        margin = -250;
                    }
                    int lead = this.gapTo(player);
                    if (!this.retreating) {
                        if (lead < -3000) {
                            this.speed = playerSpeed + Game.toSpeed(10);
                        } else if (lead < -1200) {
                            this.speed = playerTopSpeed;
                        } else if (lead < -250) {
                            this.speed = playerSpeed + Game.toSpeed(100);
                        } else {
                            // Proportional term. If toSpeed(10) were 10, lead = -100 with margin 10
                            // adds 10 * 110 / 250 = 4. With margin -250, the same gap adds -6.
                            this.speed = playerSpeed + Game.toSpeed(10) * (margin - lead) / 250;
                        }
                        // More than 3000 behind, the playerTopSpeed cap is lifted so the unit can
                        // catch up.
                        if (this.speed > playerTopSpeed && lead > -3000) {
                            this.speed = playerTopSpeed;
                        }
                        this.goalSpeed = this.speed;
                    }
                    // The target is 300 from the player toward zero. A player at 0 gives -300.
                    int clampedY = this.clampY(playerY + (playerY < 0 ? 300 : -300));
                    if (this.posY > clampedY) {
                        this.posY -= step;
                        if (this.posY < clampedY) {
                            this.posY = clampedY;
                        }
                    } else if (this.posY < clampedY) {
                        this.posY += step;
                        if (this.posY > clampedY) {
                            this.posY = clampedY;
                        }
                    }

                    this.updatePosition(deltaTime);
                    int newLead = this.gapTo(player);
                    // Once level with or past the player, the unit snaps alongside if no tank is
                    // near and the lanes differ by at least 150; it then returns to phase 1 with a
                    // fresh hold. Otherwise it is held 10 behind.
                    if (newLead >= 0) {
                        if (margin >= 0 && Math.abs(this.posY - playerY) >= 150) {
                            this.advance(-newLead);
                            this.holdTimer = FixedPointThresholds.holdDuration;
                            this.phase = 1;
                        } else {
                            this.advance(-newLead - 10);
                        }
                    }
                    if (chaseElapsed > Balance.chaseDuration) {
                        this.phase = 3;
                        return;
                    }
                }

                case 3 -> {
                    // Fall back before the attack
                    this.speed = this.goalSpeed = playerSpeed - Balance.speedOffset;
                    this.updatePosition(deltaTime);

                    // waitTimer is cleared on every update in this phase, so each wait in phase
                    // 4 starts from zero.
                    waitTimer = 0;
                    // Both checks can pass in one update. The lead-in check runs later, so phase 4
                    // then wins over the exit.
                    if (chaseElapsed > Balance.retreatTime) {
                        this.phase = 6;
                        this.holdTimer = FixedPointThresholds.retreatDuration;
                    }
                    if (!Game.timersFrozen) {
                        leadInTimer += deltaTime;
                    }
                    if (leadInTimer >= 2000) {
                        this.phase = 4;
                        leadInTimer = 0;
                        chaseTicks = 0;
                        pickStrikeOffset = true;
                        return;
                    }
                }

                case 4 -> {
                    // Slow down and wait before striking
                    this.speed -= Game.toSpeed(15);
                    if (this.speed < 0) {
                        this.speed = 0;
                    }
                    if (!Game.timersFrozen) {
                        waitTimer += deltaTime;
                    }
                    // After 8000 ms of unfrozen waiting, event 26 fires and the strike starts.
                    if (waitTimer >= 8000) {
                        Game.playSound(26, false, false);
                        this.phase = 5;
                        waitTimer = 0;
                        chaseTicks = 0;
                        attackCount++;
                        return;
                    }
                }

                case 5 -> {
                    // Strike: hits the player when it sits at the strike position
                    this.speed -= Game.toSpeed(15);
                    if (this.speed < 0) {
                        this.speed = 0;
                    }
                    if (!Game.timersFrozen) {
                        strikeTimer += deltaTime;
                    }
                    if (exploding) {
                        boolean playerAirborne = Game.player.airborne;
                        int playerX = Game.player.baseX;
                        int playerAirTime = Game.player.altitude;
                        int playerState = Game.player.driveState;
                        int strikePos = blastX;
                        int margin = playerAirborne ? 3 : 20;
                        int hit;
                        // The hit window is |blastX - playerX| < 20 + margin. With blastX 100,
                        // playerX from 61 to 139 hits on the ground and 78 to 122 when airborne.
                        // The player must also have altitude 0 and a driveState other than 4, 5 or 6.
                        if (strikePos + 20 > playerX - margin && strikePos - 20 < playerX + margin && playerAirTime == 0
                                && playerState != 4 && playerState != 5 && playerState != 6
                                && !Game.timersFrozen) {
                            Game.playSound(8, 0);
                            hit = 1;
                        } else {
                            hit = 0;
                        }
                        if (hit != 0) {
                            // A hit ends the strike early. Phase 3 then leads into another wait
                            // after 2000 ms.
                            Game.player.knockOut();
                            strikeTimer = 0;
                            this.phase = 3;
                        }
                    }
                    if (strikeTimer >= 2100) {
                        this.phase = 3;
                        strikeTimer = 0;
                        return;
                    }
                }

                case 6 -> {
                    // Leave: slow to a stop and deactivate when the hold runs out
                    this.speed -= Game.toSpeed(15);
                    if (this.speed < 0) {
                        this.speed = 0;
                    }
                    // When phase 6 is forced from another phase, holdTimer may already be at or
                    // below zero. In that case the deactivation happens on the first update.
                    if (this.holdTimer > 0) {
                        this.holdTimer -= deltaTime;
                    }
                    if (this.holdTimer <= 0) {
                        this.speed = 0;
                        this.holdTimer = 0;
                        // This deactivates Game.chaserUnit, which is not necessarily this
                        // instance.
                        Game.chaserUnit.active = false;
                    }
                }

                default -> {
                }
            }
            return;
        }
        // This is reached only during a cutscene or while bounce is non-zero. The phases
        // pause and the unit moves at 80% of the player's speed, so 500 gives 400.
        this.speed = this.goalSpeed = Game.player.speed * 80 / 100;

        this.lateralSpeed = 0;
        this.updatePosition(deltaTime);
    }

    /**
     * Escorting unit: keeps a distance to the player, circles over a lane,
     * drops bombs and finally leaves.
     *
     * @param deltaTime elapsed time in ms
     */
    private void updateEscort(int deltaTime) {
        if (!this.active) {
            return;
        }
        if ((Game.frozen || Game.player.dead) && this.phase != 4) {
            this.phase = 4;
        }
        // A dead escort clears escortActive, which sends phases 0 and 1 to the exit. A dead player
        // clears escortHolding.
        if (this.dead) {
            Game.escortActive = false;
        }
        if (Game.player.dead) {
            Game.escortHolding = false;
        }
        // Unlike chaseElapsed, this advances by deltaTime.
        escortElapsed += deltaTime;
        if (++flareFrame >= Game.sprites[27].getSequenceLength(8)) {
            flareFrame = 0;
        }
        if (this.dead) {
            this.updatePosition(deltaTime);
            int offset = Game.player.posY - this.posY;
            int targetY = Game.player.posY;
            if (offset >= 0) {
                targetY -= Game.player.bounds[5 + this.leanFrame];
            } else if (offset < 0) {
                targetY += Game.player.bounds[5 + this.leanFrame];
            }
            int yDiff = targetY - this.posY;
            this.posY += Game.approach(0, yDiff, 10);
            return;
        }
        int playerPhase = Game.player.driveState;
        Unit player = Game.player;
        // / binds tighter than <<, so this is (scaled / divisor) << 2, four times the chase step.
        // scaleFactor must again be at least 103.
        int step = Game.mulFixed(Game.toSpeed(10), deltaTime) / (10 * Game.scaleFactor / 1024) << 2;
        int playerTopSpeed = player.boostTop3;
        int playerY = player.posY;
        int playerSpeed = player.speed;
        int opponentNearby = 0;
        int gap = this.gapTo(player);
        // Look for a live tank close to the player
        for (int unitIndex = 0; unitIndex < Game.units.length; unitIndex++) {
            if (Game.units[unitIndex] != null && Game.units[unitIndex].kind == 1 && Game.units[unitIndex].active
                    && !Game.units[unitIndex].dead && Math.abs(Game.units[unitIndex].gapTo(player)) < 1000) {
                opponentNearby = 1;
                break;
            }
        }
        // As in the chase, the cases do not fall through. break leaves only this switch, so the
        // fly-by check below still runs.
        switch (this.phase) {
            case 0 -> {
                // Approach until the player is within range
                if (!Game.escortActive && this.phase != 4) {
                    this.phase = 4;
                }
                if (Game.escortHolding && this.gapTo(player) < 1000) {
                    this.speed = this.goalSpeed = playerSpeed + Balance.speedOffset;
                    this.updatePosition(deltaTime);
                    break;
                }
                if (!Game.escortHolding && this.gapTo(player) > 1000) {
                    this.speed = this.goalSpeed = playerSpeed - Balance.approachSpeedOffset;
                    this.updatePosition(deltaTime);
                    break;
                }
                // approachTimer is preset to the 2000 ms limit. The first phase 1 update therefore
                // moves straight on to phase 2, unless the post-strike rest is running.
                approachTimer = 2000;
                this.phase = 1;
            }
            case 1 -> {
                // Keep pace with the player at a fixed distance
                Game.escortHolding = false;
                circleTimer = 0;
                if (!Game.escortActive && this.phase != 4) {
                    this.phase = 4;
                }
                // The distance kept to the player depends on its driveState: 500 for 4, 300 for 5 and
                // 1000 otherwise.
                int standoff = switch (playerPhase) {
                    case 4 -> 500;
                    case 5 -> 300;
                    default -> 1000;
                };
                if (playerPhase != 6) {
                    this.goalSpeed = playerSpeed;
                    this.speed = playerSpeed;
                    // The gap closes by at most 40 per update. A gap of 900 toward 1000 moves 40,
                    // and a gap of 980 moves 20.
                    if (gap != standoff) {
                        int nudge;
                        if (standoff - gap > 0) {
                            nudge = standoff - gap > 40 ? 40 : standoff - gap;
                        } else {
                            nudge = standoff - gap < -40 ? -40 : standoff - gap;
                        }
                        this.advance(nudge);
                    }
                } else {
                    // - binds tighter than >>, so this is (playerSpeed - speedOffset) >> 3, an
                    // eighth rounded down; a difference of 400 gives 50. A gap of -1100 is then
                    // advanced by 76.
                    this.speed = this.goalSpeed = playerSpeed - Balance.speedOffset >> 3;
                    if (gap <= -1024) {
                        this.advance(-1024 - gap);
                    }
                }
                this.updatePosition(deltaTime);
                // After two bombing runs, holdTimer (set when the second run ends) must drop below
                // zero before approachTimer counts again. strikeCount then restarts at 0.
                if (strikeCount >= 2) {
                    if (this.holdTimer >= 0) {
                        this.holdTimer -= deltaTime;
                        break;
                    }
                    strikeCount = 0;
                }
                // approachTimer stalls while timers are frozen or the player is stunned.
                if (!Game.timersFrozen && Game.player.stunTimer <= 0) {
                    approachTimer += deltaTime;
                }
                if (approachTimer >= 2000) {
                    this.phase = 2;
                    approachTimer = 0;
                    flareFrame = 0;
                    pickNewLane = true;
                }
            }
            case 2 -> {
                // Move onto a randomly chosen lane before the bombing run
                if (pickNewLane) {
                    // The lane is 0, -350 or 350. Any other value falls back to 0.
                    switch (Game.randomRange(0, 3)) {
                        case 0 -> laneY = 0;
                        case 1 -> laneY = -350;
                        case 2 -> laneY = 350;
                        default -> laneY = 0;
                    }
                    pickNewLane = false;
                    iconX[0] = 100 + Game.randomRange(1, 30);
                    iconY[0] = 200 + Game.randomRange(1, 30);
                    iconX[1] = 135 + Game.randomRange(1, 30);
                    iconY[1] = 220 + Game.randomRange(1, 30);
                    iconX[2] = 110 + Game.randomRange(1, 30);
                    iconY[2] = 230 + Game.randomRange(1, 30);
                }
                int laneTarget = this.clampY(laneY);
                if (this.posY > laneTarget) {
                    this.posY -= step;
                    if (this.posY < laneTarget) {
                        this.posY = laneTarget;
                    }
                } else if (this.posY < laneTarget) {
                    this.posY += step;
                    if (this.posY > laneTarget) {
                        this.posY = laneTarget;
                    }
                }
                int standoff = switch (playerPhase) {
                    case 4 -> 500;
                    case 5 -> 300;
                    default -> 1000;
                };
                if (playerPhase != 6) {
                    this.goalSpeed = playerSpeed;
                    this.speed = playerSpeed;
                    if (gap != standoff) {
                        int nudge;
                        if (standoff - gap > 0) {
                            nudge = standoff - gap > 40 ? 40 : standoff - gap;
                        } else {
                            nudge = standoff - gap < -40 ? -40 : standoff - gap;
                        }
                        this.advance(nudge);
                    }
                } else {
                    this.speed = this.goalSpeed = playerSpeed - Balance.speedOffset >> 3;
                    if (gap <= -1024) {
                        this.advance(-1024 - gap);
                    }
                }
                this.updatePosition(deltaTime);
                if (!Game.timersFrozen) {
                    circleTimer += deltaTime;
                }
                // After 4000 ms over the lane, the warning event 31 fires and the bombing run
                // starts. strikeCount counts these runs toward the rest after the second.
                if (circleTimer >= 4000) {
                    Game.playSound(31, false, false);
                    this.phase = 3;
                    circleTimer = 0;
                    flareFrame = 0;
                    strikeCount++;
                    warningPending = true;
                }
            }
            case 3 -> {
                // Bombing run: hits the player when it sits under the bomb
                int standoff = switch (playerPhase) {
                    case 4 -> 500;
                    case 5 -> 300;
                    default -> 1000;
                };
                if (playerPhase != 6) {
                    this.goalSpeed = playerSpeed;
                    this.speed = playerSpeed;
                    if (gap != standoff) {
                        int nudge;
                        if (standoff - gap > 0) {
                            nudge = standoff - gap > 40 ? 40 : standoff - gap;
                        } else {
                            nudge = standoff - gap < -40 ? -40 : standoff - gap;
                        }
                        this.advance(nudge);
                    }
                } else {
                    this.speed = this.goalSpeed = playerSpeed - Balance.speedOffset >> 3;
                    if (gap <= -1024) {
                        this.advance(-1024 - gap);
                    }
                }
                this.updatePosition(deltaTime);
                boolean playerAirborne = Game.player.airborne;
                int playerX = Game.player.baseX;
                int playerAirTime = Game.player.altitude;
                int playerState = Game.player.driveState;
                int bombPos = flareX;
                int margin = playerAirborne ? 3 : 20;
                int hit;
                // The hit window is lopsided: playerX must lie strictly between flareX - margin and
                // flareX + 40 + margin. On the ground with flareX 100, playerX 81 to 159 hits.
                if (bombPos + 40 > playerX - margin && bombPos < playerX + margin && playerAirTime == 0
                        && playerState != 4 && playerState != 5 && playerState != 6 && !Game.timersFrozen) {
                    Game.playSound(8, 0);
                    hit = 1;
                } else {
                    hit = 0;
                }
                if (hit != 0) {
                    Game.player.stunTimer = Balance.stunTime;
                    // This is three quarters, rounded down: 400 becomes 300 and 5 becomes 3.
                    Game.player.speed = Game.player.speed * 3 >> 2;
                    Game.player.driftDir = 0;
                    this.phase = 1;
                    bombingTimer = 0;
                }
                if (!Game.timersFrozen) {
                    bombingTimer += deltaTime;
                }
                // Halfway through the run, event 31 is raised once more unless it is still
                // running.
                if (bombingTimer >= 5000 && warningPending) {
                    if (!Game.isSoundPlaying(31)) {
                        Game.playSound(31, false, false);
                    }
                    warningPending = false;
                }
                // A run lasts at most 10000 ms of unfrozen time.
                if (bombingTimer >= 10000) {
                    this.phase = 1;
                    bombingTimer = 0;
                    Game.stopSound(31);
                }
                // This is checked after both ways of ending a run, so the rest hold is set however
                // the second run ends.
                if (this.phase == 1 && strikeCount >= 2) {
                    this.holdTimer = Balance.restHoldTime;
                }
            }
            case 4 -> {
                // Leave and deactivate once far enough away
                Game.stopSound(31);
                this.speed = this.goalSpeed = playerSpeed + Balance.approachSpeedOffset;
                this.updatePosition(deltaTime);
                // The escort unit is deactivated once gapTo(player) reaches 6144.
                if (this.gapTo(player) >= 6144) {
                    this.speed = 0;
                    this.holdTimer = 0;
                    Game.bomberUnit.active = false;
                }
            }
            case 5 -> {
                // Follow the player, offset sideways while the hold timer runs
                if (escortElapsed >= FixedPointThresholds.escortTimeout) {
                    this.phase = 0;
                }
                int goalY;
                if (this.holdTimer >= 0) {
                    this.holdTimer -= deltaTime;
                    if (this.posY > playerY) {
                        goalY = playerY + 250;
                    } else {
                        goalY = playerY - 250;
                    }
                } else {
                    goalY = playerY;
                }
                int clampedY = this.clampY(goalY);
                if (this.posY > clampedY) {
                    this.posY -= step;
                    if (this.posY < clampedY) {
                        this.posY = clampedY;
                    }
                } else if (this.posY < clampedY) {
                    this.posY += step;
                    if (this.posY > clampedY) {
                        this.posY = clampedY;
                    }
                }
                if (!this.retreating) {
                    if (playerSpeed <= playerTopSpeed) {
                        this.speed = playerSpeed;
                        this.goalSpeed = this.speed;
                        this.updatePosition(deltaTime);
                        this.cellX = player.cellX;
                        this.heading = player.heading;
                        this.trackStep = player.trackStep;
                    } else {
                        this.speed = playerTopSpeed;
                        this.goalSpeed = this.speed;
                        this.updatePosition(deltaTime);
                    }
                } else {
                    this.holdTimer = FixedPointThresholds.holdDuration;
                    this.updatePosition(deltaTime);
                }
                int lead = this.gapTo(player);
                if (lead > 0) {
                    this.advance(-lead);
                }
                if (opponentNearby != 0 || lead < 0) {
                    this.phase = 6;
                }
            }
            case 6 -> {
                // Stay behind the player, keeping clear of nearby tanks
                if (escortElapsed >= FixedPointThresholds.escortTimeout) {
                    this.phase = 0;
                }
                int margin;
                if (opponentNearby == 0 || Math.abs(this.posY - playerY) >= 250) {
                    margin = 10;
                } else {
                    margin = -250;
                }
                int lead = this.gapTo(player);
                if (!this.retreating) {
                    if (lead < -3000) {
                        this.speed = playerSpeed + Game.toSpeed(10);
                    } else if (lead < -1200) {
                        this.speed = playerTopSpeed;
                    } else if (lead < -250) {
                        // This matches phase 2 of the chase, except that the boost here is
                        // toSpeed(150) instead of toSpeed(100).
                        this.speed = playerSpeed + Game.toSpeed(150);
                    } else {
                        this.speed = playerSpeed + Game.toSpeed(10) * (margin - lead) / 250;
                    }
                    if (this.speed > playerTopSpeed && lead > -3000) {
                        this.speed = playerTopSpeed;
                    }
                    this.goalSpeed = this.speed;
                }
                int clampedY = this.clampY(playerY + (playerY < 0 ? 300 : -300));
                if (this.posY > clampedY) {
                    this.posY -= step;
                    if (this.posY < clampedY) {
                        this.posY = clampedY;
                    }
                } else if (this.posY < clampedY) {
                    this.posY += step;
                    if (this.posY > clampedY) {
                        this.posY = clampedY;
                    }
                }
                this.updatePosition(deltaTime);
                int newLead = this.gapTo(player);
                if (newLead >= 0) {
                    if (margin >= 0 && Math.abs(this.posY - playerY) >= 150) {
                        this.advance(-newLead);
                        this.holdTimer = FixedPointThresholds.holdDuration;
                        this.phase = 5;
                    } else {
                        this.advance(-newLead - 10);
                    }
                }
            }
            default -> {
            }
        }
        // Passing the player at a clearly different speed plays the fly-by sound
        if ((this.gapTo(Game.player) >= 0 && lastEscortGap < 0 || this.gapTo(Game.player) <= 0 && lastEscortGap > 0)
                && (Game.player.speed - this.speed <= -Rules.overtakeDelta
                        || Game.player.speed - this.speed >= Rules.overtakeDelta)) {
            Game.playSound(18, false, false);
        }
        // This line is not reached while the escort is dead or inactive, so lastEscortGap keeps its
        // older value then.
        lastEscortGap = this.gapTo(Game.player);
    }

    /**
     * Activates the boss unit if it is not active yet and resets its timers.
     */
    static void initBoss() {
        Unit copter;
        // An active boss returns at once, so its timers are only reset on activation.
        if ((copter = Game.copter).active) {
            return;
        }
        copter.active = true;

        // In hard mode the boss enters in phase 6 with its own hold time, which drawBody shows
        // tinted.
        if (!Game.hardMode) {
            copter.phase = 1;
            copter.holdTimer = Config.transitionTime;
        } else {
            copter.phase = 6;
            copter.holdTimer = Balance.hardEntryHoldTime;
        }

        // lastPosY and lastHeading keep the starting posY and heading.
        copter.posY = -40;
        copter.heading = -40;
        copter.lastPosY = copter.posY;
        copter.lastHeading = copter.heading;
        copter.altitude = 0;
        copter.dead = false;
        copter.triggerTimer = 0;
        // Event 23 fires only while unitSeen is false for the player's cellX. cellX must be a
        // valid index into unitSeen.
        if (!Game.unitSeen[Game.player.cellX]) {
            Game.playSound(23, false, false);
        }
        // These timers are static and shared, so they track a single boss.
        shotCount = 0;
        hoverTimer = 0;
        shootTimer = 0;
        dropTimer = 0;
        lingerTimer = 0;
        blastActive = false;
        blastTimer = 0;
    }

    /**
     * Draws the body sprite; skipped on screen 30.
     */
    final void drawBody() {
        if (Game.gameState == 30) {
            return;
        }
        // animTick & 1 alternates between 0 and 1.
        if (this.phase == 3) {
            Unit.mainSprite.drawSequenceFrame(Game.graphics, 2,
                    Game.animTick & 1,
                    this.posY, this.heading, 0, 0, 0);
            return;
        }
        // Phases 6 and 7 draw through drawSequenceFrameSized with different arguments. Every phase not
        // listed draws like phase 3.
        if (this.phase == 6) {
            Unit.mainSprite.drawSequenceFrameSized(Game.graphics, 2,
                    Game.animTick & 1,
                    this.posY, this.heading, 0, 30);
            return;
        }
        if (this.phase == 7) {
            Unit.mainSprite.drawSequenceFrameSized(Game.graphics, 2,
                    Game.animTick & 1,
                    this.posY, this.heading, 1, 60);
            return;
        }
        Unit.mainSprite.drawSequenceFrame(Game.graphics, 2,
                Game.animTick & 1,
                this.posY, this.heading, 0, 0, 0);
    }

    /**
     * Draws the rotor, the falling drop and the blast effects, and checks the
     * blast against the player.
     */
    final void drawBossEffects() {
        // shootTimer is not advanced in this method. Below 3000 it draws a still cell, and from
        // 3000 on it draws the animated frame.
        if (this.phase == 4) {
            if (shootTimer < 3000) {
                Unit.copterSprite.drawCell(Game.graphics, 0,
                        this.posY, this.heading + rotorOffset, 0, 0, 0);
            } else {
                Unit.copterSprite.drawSequenceFrame(Game.graphics, 1,
                        Game.animTick & 1,
                        this.posY, this.heading + rotorOffset, 0, 0, 0);
            }
        }
        // The drop is not drawn while a blast is showing.
        if (this.phase == 3 && !blastActive) {
            int playerState = Game.player.driveState;
            if (dropTimer < 2000) {
                drawClamped(Unit.mainSprite, 0, this.posY, this.heading, 0, dropTimer, 2000);
            }
            // The offsets grow linearly to 15, 170 and 180 at 2500 ms. At 1250 ms they are 7, 85
            // and 90.
            if (dropTimer < 2500) {
                // Falling drop: moves and grows over 2500 ms
                int dropDx = dropTimer * 15 / 2500;
                int dropDy = dropTimer * 170 / 2500;
                int dropScale = dropTimer * 180 / 2500;
                Unit.mainSprite.drawSequenceFrameSized(Game.graphics, 1,
                        Game.animTick & 1,
                        this.posY - 30 + dropDx,
                        this.heading + 20 + dropDy,
                        0, dropScale);
            } else if (playerState != 4 && playerState != 5 && playerState != 6) {
                Game.playSound(25, false, false);
                blastActive = true;
            } else {
                dropLingering = true;
            }
        }
        if (blastActive) {
            // The blast lasts 1000 ms of Game.frameStep, counted only while this method runs.
            if (blastTimer < 1000) {
                drawClamped(Unit.copterImage, 2, this.posY, this.heading + 215, 0, blastTimer, 1000);
                int hit;
                // A stunned player cannot be hit. Otherwise the window is the strike window,
                // centred on Game.copter.posY at ±(20 + padding).
                if (Game.player.stunTimer <= 0) {
                    boolean playerAirborne = Game.player.airborne;
                    int playerX = Game.player.baseX;
                    int playerAirTime = Game.player.altitude;
                    int playerState = Game.player.driveState;
                    int blastPos = Game.copter.posY;
                    int padding = playerAirborne ? 3 : 20;
                    if (blastPos + 20 > playerX - padding
                            && blastPos - 20 < playerX + padding
                            && playerAirTime == 0
                            && playerState != 4
                            && playerState != 5
                            && playerState != 6
                            && !Game.timersFrozen) {
                        Game.playSound(8, 0);
                        hit = 1;
                    } else {
                        hit = 0;
                    }
                } else {
                    hit = 0;
                }
                if (hit != 0) {
                    Game.player.knockOut();
                    Game.overlayVisible = false;
                }
                blastTimer += Game.frameStep;
            } else {
                blastActive = false;
                blastTimer = 0;
            }
        }
        if (dropLingering) {
            if (lingerTimer < 1000) {
                // The drop is drawn where it stopped, using the current dropTimer, for 1000 ms of
                // Game.frameStep.
                int dropDx = dropTimer * 15 / 2500;
                int dropDy = dropTimer * 170 / 2500;
                int dropScale = dropTimer * 180 / 2500;
                Unit.mainSprite.drawSequenceFrameSized(Game.graphics, 1,
                        Game.animTick & 1,
                        this.posY - 30 + dropDx,
                        this.heading + 20 + dropDy,
                        0, dropScale);
                lingerTimer += Game.frameStep;
                return;
            }
            dropLingering = false;
            lingerTimer = 0;
        }
    }



	int auxSpeed;
	int auxOffset;
	private int groundY;
	/** Lateral offset picked at random for the helicopter's drawing: -400, 0 or 400. */
	private static int strikeOffset  = 0;

	final void render()
	{
		if (pickStrikeOffset)
		{
			switch ( Game.randomRange(0,3))
			{
				case 0 -> strikeOffset  = 0;
				case 1 -> strikeOffset  = -400;
				case 2 -> strikeOffset = 400;
				default -> strikeOffset = 0;
			}
			pickStrikeOffset = false;
		}
		// Project a point ahead of the player onto the screen.
		int cellPos = Game.player.heading + 700;
		int sideOffset = strikeOffset;
		int segment = Game.player.cellX - Game.trackX[0];
		// Wraps a single underflow only. The difference must be greater than -trackLength.
		if (segment < 0)
			segment += Game.trackLength;
		int depth = Game.fromFixed(Game.depthScale[segment] * cellPos) + Game.depthBase[segment]  ;
		if (depth <= 0)
			return;

		int lateral = Game.fromFixed(Game.lateralTable[segment] * cellPos) + sideOffset + Game.lateralOffset[segment];
		// 160 shifts the projected X so that 0 lands at the screen centre.
		int screenX = (lateral * Game.focalLength / depth) + 160  ;
		int screenY;
		int elevation = Game.fromFixed(Game.heightScale[segment] * cellPos) + Game.heightBase[segment];
		screenY = Game.horizon - (elevation * Game.focalLength / depth) ;
		blastX  = screenX ;
		if (phase == 4){
			if (waitTimer<5500)
				copterSprite.drawCell(Game.graphics, 0, screenX, screenY, 0, 0 ,0);
			else
				copterSprite.drawSequenceFrame(Game.graphics, 1, Game.animTick & 1, screenX, screenY, 0, 0, 0);
		}

		if (phase==5 && !exploding){
			if (strikeTimer<900) {
				// Drops 100 px onto the projected point over 900 ticks.
				int dropY = screenY + 100 - strikeTimer * 100 / 900;
				drawClamped(Game.sprites[20], 7, screenX, dropY, 0, strikeTimer, 900);
			}else {
				Game.playSound(25, false, false);
				exploding = true;
			}
		}
		if (exploding)
		{
			if (explosionTimer < 1200) {
				drawClamped(copterImage,2, screenX, screenY, 0, explosionTimer, 1200);
				explosionTimer += Game.frameStep   ;
				return;
			}
			exploding=false;
			explosionTimer=0 ;
		}
	}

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
				lastPosY  = posY;
				lastHeading   = heading;
				holdTimer = Config.transitionTime;
				bobPhase  = 0;
			}
		} else if ((Game.keyBits & 0x800) == 0) {
			if (altitude == 0) altitude = 1;
		} else {
			if (altitude == 1) altitude = 0;
		}
		// Look for a blocked stripe within the next 7 ahead of the player.
		int blockedAhead = 0;
		for  (int i=0; blockedAhead==0 && i<7; i++) {
			// The modulo wraps the look-ahead past the end of the track.
			int stripeNum = (Game.player.cellX + i) % Game.trackLength;
			for (int j = 0; j < Game.laneCount; j++) {
				if (Game.laneBlocked[stripeNum]) {
					blockedAhead = 1;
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
				if( !Game.copterActive) {
					phase = 2;
					lastPosY = posY ;
					lastHeading = heading;
					holdTimer = Config.transitionTime;
					bobPhase  = 0  ;
					break;
				}
				shootTimer = 0 ;
				dropTimer = 0;

				// After the third shot, reset the count and leave.
				if(shotCount>=3){
					shotCount = 0;
					phase = 2;
					lastPosY = posY ;
					lastHeading = heading;
					holdTimer = Config.transitionTime;
					bobPhase  = 0  ;
					break;
				}
				if(blockedAhead!=0) {
					phase = 5;
					lastPosY = posY ;
					lastHeading = heading;
					holdTimer = Config.transitionTime;
					bobPhase  = 0  ;
					break;
				}
				cellX += dt >> 2;
				// Masking wraps cellX back to zero, which only works if (trackSpan >> 1 << 4) is a
				// power of two. For example, trackSpan 64 gives a mask of 511.
				cellX &= (Game.trackSpan >> 1 << 4) - 1;

				int phaseX = cellX>>2;
				int swayX = Game.fromFixed(Game.cosine(Game.waveTime - phaseX) * Game.cosine(cellX >> 1));
				posY = hoverX + Game.fromFixed(10 * swayX);
				int phaseY = cellX >> 1;
				heading = 50 + Game.fromFixed(10 * Game.cosine(Game.waveTime - phaseY));

				if(!Game.timersFrozen)
					hoverTimer += dt;

				if (hoverTimer >= 5000) {
					phase = 4;
					new StringBuffer().append("copterShootTimes :").append(shotCount);
					hoverTimer = 0;
				}
				break;
			}
			case 1:  // moving back in to hover
				// Linear blend from the saved position to the hover point. With holdTimer at half
				// of transitionTime, posY is midway between lastPosY and hoverX.
				posY = hoverX + (lastPosY - hoverX) * holdTimer / Config.transitionTime;
				heading = 50 + (lastHeading - 50) * holdTimer / Config.transitionTime;
				if(blockedAhead!=0) {
					lastPosY = posY;
					lastHeading = heading;
					phase = 5;
					holdTimer = Config.transitionTime;
					bobPhase = 0;
				} else if (holdTimer == 0){
					cellX = 0;
					bobPhase  = 1;
					// Preset to 5000 so the first phase 0 update after arriving switches to
					// shooting at once.
					hoverTimer= 5000;
					phase = 0;
				}
				Game.playSound(23, false, false);
				break;
			case 2:  // leaving
				posY = -40 + (lastPosY - -40) * holdTimer / Config.transitionTime;
				heading = -40 + (lastHeading - -40) * holdTimer / Config.transitionTime;
				if(holdTimer<=0)
				{
					Game.copter.active = false;

					if(Game.pendingReset)
					{
						Game.copterActive = false;
						Game.pendingReset = false;
					}
				}
				break;
			case 3:  // hovering after a shot
			{
				cellX += dt >> 2;
				cellX &= (Game.trackSpan >> 1 << 4) - 1;
				int phaseX = cellX >> 2;
				int swayX = Game.fromFixed(Game.cosine(Game.waveTime - phaseX) * Game.cosine(cellX >> 1));
				posY = hoverX + Game.fromFixed(10 * swayX);
				int phaseY = cellX >> 1;
				heading = 50 + Game.fromFixed(10 * Game.cosine(Game.waveTime - phaseY));

				if(!Game.timersFrozen)
					dropTimer += dt;

				if(dropTimer>=3500)
				{
					phase = 0;
					dropTimer = 0;
				}
				break;
			}
			case 4:  // shooting
			{
				if(blockedAhead!=0) {
					phase =5;
					lastPosY = posY;
					lastHeading = heading;
					holdTimer = Config.transitionTime;
					bobPhase = 0;
					break;
				}
				cellX += dt >> 2;
				cellX &= (Game.trackSpan >> 1 << 4) - 1;
				int phaseX = cellX>>2;
				int swayX = Game.fromFixed(Game.cosine(Game.waveTime - phaseX) * Game.cosine(cellX >> 1));
				posY = hoverX + Game.fromFixed(10 * swayX);
				int phaseY = cellX >> 1;
				heading = 50 + Game.fromFixed(10 * Game.cosine(Game.waveTime - phaseY));
				if(!Game.timersFrozen)
					shootTimer += dt;
				// After 6000 ticks of shooting, count one shot and hover for 3500 ticks before
				// phase 0 can shoot again.
				if(shootTimer>=6000){
					Game.playSound(26,false,false);
					phase=3;
					shootTimer=0;
					shotCount++;
				}
				break;
			}
			case 5:  // out of the way of a blocked stripe
				posY = -40 + (lastPosY - -40) * holdTimer / Config.transitionTime;
				heading = -40 + (lastHeading - -40) * holdTimer / Config.transitionTime;
				// Once the road ahead is clear, go back to hovering from wherever the retreat had
				// got to.
				if(blockedAhead==0){
					lastPosY = posY;
					lastHeading = heading;
					holdTimer = Config.transitionTime;
					phase = 1;
					shootTimer = 0;
					dropTimer = 0;
				}
				break;
			case 6:
			{
				cellX += dt >> 2;
				cellX &= (Game.trackSpan >> 1 << 4) - 1;
				posY+=8;
				int phaseY = cellX >> 1;
				heading = 50 + Game.fromFixed(10 * Game.cosine(Game.waveTime - phaseY));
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
				cellX += dt >> 2;
				cellX &= (Game.trackSpan >> 1 << 4) - 1;
				posY-=8 ;
				int phaseY = cellX >> 1;
				heading = 50 + Game.fromFixed(10 * Game.cosine(Game.waveTime - phaseY));
				// Phase 7 ends the same way as phase 2: the helicopter is deactivated and a
				// pending reset ends the intro.
				if(posY<=-120){
					Game.copter.active = false;
					if (Game.pendingReset) {
						Game.copterActive = false;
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
		triggerTimer -= dt;
		dead = false;
		if (triggerTimer <= 0) {
			dead = true;
			crashFrame = 0;
			triggerTimer = Game.randomRange(Config.minTriggerDelay, Config.maxTriggerDelay);
		}
	}

	private void knockOut(){
		dead = true;
		crashFrame = 0;
		crashTimer = FixedPointThresholds.fixedDouble;
		// Step per tick, in 12-bit fixed point, that covers -2 * posY over fixedDouble ticks. For
		// example, posY 100 and fixedDouble 500 give -819200 / 500 = -1638. fixedDouble must not be
		// 0.
		lateralSpeed = (-(posY << 1) << 12) / crashTimer;

		if (altitude == 0) {
			// 200 in 12-bit fixed point (819200).
			verticalSpeed  = 400 << 12 >> 1;
			altitude = 1;
		}
		driveState = 2;
		boostTimer     = 0;
		aggressiveTimer     = 0;
		aggressive  = false;
		Game.crashCount++;
		Game.vibrate(2000, 0, 2, 3);
		facingLeft = posY <= 0;
		Game.currentVolume = Settings.volume;
	}

	final void clearCache() { bounds = null; }

	/**
	 * Project this object at track row {@code index} onto the screen and
	 * store the results in {@link #baseX}, {@link #centerY},
	 * {@link #groundY}, {@link #drawScale} and {@link #drawPercent}.
	 *
	 * @return false if the point lies behind the camera
	 */
	final boolean projectPoint(int index){
		int depth = Game.fromFixed(Game.depthScale[index] * heading) +  Game.depthBase[index];
		int screenX , screenY ,raisedY;
		// A point at or behind the camera is rejected, which also keeps the division by depth
		// valid.
		if (depth<=0) return false;
		screenX  = 160+  ( Game.fromFixed(Game.lateralTable[index] * heading) + posY + Game.lateralOffset[index]) * Game.focalLength / depth;
		int height;
		// Kind 0 is drawn at a fixed height below the camera instead of following the track's
		// height.
		if (kind==0) height = -Game.cameraHeight - Game.baseOffset;
		else height = Game.fromFixed(Game.heightScale[index] * heading) + Game.heightBase[index];
		screenY = Game.horizon - height * Game.focalLength / depth;
		// With altitude 0 the raised point and the screen point coincide.
		if (altitude==0) raisedY = screenY ;
		else {
			int airHeight = height + altitude;
			raisedY = Game.horizon - (airHeight * Game.focalLength / depth) ;
		}
		// Draw scale in 12-bit fixed point, shrinking with depth. drawPercent is this scale times
		// 100, passed through fromFixed.
		int scale = (Game.projScale << 12) / depth;
		baseX        = screenX;
		centerY      = raisedY;
		groundY   = screenY;
		drawScale  = scale;
		drawPercent = Game.fromFixed(scale * 100);
		return true;
	}


/**
 * Draws one on-screen actor, with the look chosen by `kind`. Kinds 6 and any value outside 0 to 8
 * draw nothing, and each case returns on its own.
 */
	private boolean driftEntering;
	static final int[][] colorPairs;
	static boolean autoPlay;

	static {
		altSprite = null;
		markerSprite = null;
		shadowSprite = null;
		colorPairs = new int[][] {
			{10649185, 12226669},
			{3685657, 5330215},
			{5263440, 4210752},
		};
		bossAlive = false;
		particleLife = new int[5];
		particleMaxLife = new int[5];
		particleX = new int[5];
		particleY = new int[5];
		pursuer = false;
	}

	/**
	 * Besides drawing, this can change leanFrame, pose, aggressiveTimer and groundY, so calling it
	 * more than once per frame changes state.
	 */
	final void draw() {
		switch (kind) {
			case 0: {
				int x = baseX;
				int y = centerY;
				if (spawnEffectTimer > 0) {
					drawClamped(Game.sprites[0], 0, x, y, 0, Settings.spawnEffectTime - spawnEffectTimer,
							Settings.spawnEffectTime);
				}

				int drawY = y + jitterY;
				if (stunTimer > 0) {
					x += jitterX;
				}

				int lane;
				int bodyCell = (lane = leanFrame) + 4;
				// A lane that points against lastLeanFrame's sign is reset to the centre cell 4.
				// The field itself is also reset, not just the local copy.
				if (leanFrame == 1 && lastLeanFrame == -1 || leanFrame == -1 && lastLeanFrame == 1) {
					leanFrame = 0;
					bodyCell = 4;
					lane = 0;
				}

				int wheelCell = lane + 4;
				int offset;
				if ((offset = steer - Game.cameraX) < 0) {
					offset = -offset;
				}

				// steering pose while at the edge of the allowed offset
				if (!airborne && driftDir != 0 && offset == Settings.cameraLead) {
					// The brake key picks 9 in a drift to the left (driftDir -1) and 12 in one
					// to the right; the steer-left key picks 10 to the left and 11 to the right.
					if (Game.isDown(Game.keyBrake) && driftDir == -1) {
						wheelCell = 9;
					} else if (Game.isDown(Game.keySteerLeft) && driftDir == 1) {
						wheelCell = 11;
					} else if (Game.isDown(Game.keyBrake) && driftDir == 1) {
						wheelCell = 12;
					} else if (Game.isDown(Game.keySteerLeft) && driftDir == -1) {
						wheelCell = 10;
					}
				}

				drawParts(extraFlags, x, drawY);
				int frameCount = Game.sprites[97].getSequenceLength(0);
				if (Game.subState == 2) {
					Game.sprites[97].drawSequenceFrame(Game.graphics, 0, Game.animTick % frameCount, x, drawY - 30, 0, 0, 0);
				}

				// The skip range here is cellX 248 to 255. drawShadow uses 249 to 255 and the body
				// shadow below uses 249 to 253.
				if ((Game.trackId != 2 || cellX < 248 || cellX > 255 || Game.player.cycle != 3) && Game.gameState == 30) {
					int shadowCell = 0;
					if (Game.player.dead) {
						if ((posY <= 0 ? 0 : 1) == 1) {
							shadowCell = 2;
						} else {
							shadowCell = 1;
						}
					}

					Game.sprites[91].drawCell(Game.graphics, shadowCell, x, drawY, 0, 0, 0);
				}

				if (dead) {
					drawShadow(x, drawY);
					drawWreck(x, drawY + jitterY);
					// The death effect plays only while crashTimer is in the top third of
					// fixedDouble. Example: with 30, crashTimer 30 down to 21 gives elapsed 0 to
					// 9 over a duration of 10.
					if (crashTimer > FixedPointThresholds.fixedDouble - FixedPointThresholds.fixedDouble / 3) {
						drawClamped(Game.sprites[1], 6, x, drawY, 0, FixedPointThresholds.fixedDouble - crashTimer,
								FixedPointThresholds.fixedDouble / 3);
					}
				} else {
					if (Game.options[3] == 0 && altitude == 0) {
						Game.sprites[5].drawCell(Game.graphics, bodyCell + 74, x, drawY, 0, 0, 0);
					}

					drawShadow(x, drawY);
					// groundY grows by jitterY on every draw and is used as the shadow's y.
					groundY += jitterY;
					int showShadow;
					if (Game.trackId == 2 && cellX >= 249 && cellX <= 253 && Game.player.cycle == 3) {
						showShadow = 0;
					} else {
						showShadow = 1;
					}

					if (showShadow != 0) {
						shadowSprite.drawCell(Game.graphics, bodyCell + (airborne ? 9 : 0), x, groundY, 0, 0, 0);
					}

					if (airborne) {
						// With aggressive set, a centred airborne body switches to cell 11 unless
						// paused. Any other cell clears aggressiveTimer instead.
						if (aggressive && bodyCell == 4 && !Game.paused) {
							bodyCell = 11;
						} else if (aggressive && bodyCell != 4) {
							aggressiveTimer = 0;
						}
					}

					int blink = Game.animTick & 1;
					if (speed == 0 || Game.skipLanes) {
						blink = 0;
					}

					sprite.setFrame(autoPlay ? autoPlayPalette : bodyPalette);
					altSprite.setFrame(altPalette);
					// The +12 applies only to the two main draws. It is undone before the
					// unitDefs overlay, which must use the unshifted cell.
					if (Game.difficulty == 3 && Game.player.bodyPalette == 0) {
						bodyCell += 12;
					}

					if (Game.scalingEnabled && drawPercent != 100) {
						sprite.drawCellSized(Game.graphics, bodyCell, x, drawY, 0, drawPercent);
						altSprite.drawSequenceFrameSized(Game.graphics, wheelCell, blink, x, drawY, 0, drawPercent);
					} else {
						sprite.drawCell(Game.graphics, bodyCell, x, drawY, 0, 0, 0);
						altSprite.drawSequenceFrame(Game.graphics, wheelCell, blink, x, drawY, 0, 0, 0);
					}

					if (Game.difficulty == 3 && Game.player.bodyPalette == 0) {
						bodyCell -= 12;
					}

					// The clip is narrowed only for this image and then reset to the full view so
					// later draws are not cut.
					if (drawPercent == 100 && pose == 4 && flashFrame <= 3) {
						Game.graphics.setClip(flashClipX, flashClipY, flashWidth, flashHeight);
						Game.graphics.drawRegion(Game.flashImage, 0, 0, Game.flashImage.getWidth(),
								Game.flashImage.getHeight(), 0, flashX, flashY, 0);
						Game.graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
					}

					if (driveState == 0) {
						// Any exception from the unitDefs lookup or the draw is dropped, so the
						// parts and marker below still draw.
						try {
							if (Game.scalingEnabled && drawPercent != 100) {
								Game.sprites[Game.unitDefs[actionId][6]].drawCellSized(Game.graphics, bodyCell, x,
										drawY, 0, drawPercent);
							} else {
								Game.sprites[Game.unitDefs[actionId][6]].drawCell(Game.graphics, bodyCell, x,
										drawY, 0, 0, 0);
							}
						} catch (Exception ignored) {
						}
					}
				}

				// extraFlags parts go under the body and flags parts go on top. skipLanes hides
				// only the top layer.
				if (!Game.skipLanes) {
					drawParts(flags, x, drawY);
				}

				// A negative markerIndex means no marker.
				if (markerIndex >= 0) {
					drawClamped(markerSprite, markerIndex, x, drawY, 0, markerFrame, holdLimit);
				}
				return;
			}
			case 1:
				// Both bounds are exclusive. Kind 2 uses a tighter upper bound of maxDrawScale -
				// minDrawScale.
				if (drawScale > Game.minDrawScale && drawScale < Game.maxDrawScale) {
					int x = baseX;
					int y = centerY;
					int scale = drawScale;
					int spriteIndex = Game.unitDefs[actionId][4];
					if (dead) {
						drawWreck(x, y);
					} else {
						// Every branch sets pose 4, and only leanFrame varies by side. A negative
						// track breaks out before the airborne override, while the cell choice
						// below wraps it by trackLength instead.
						choosePose:
						{
							if (scale < Settings.nearScale) {
								pose = 4;
							} else {
								int track;
								if ((track = cellX - Game.trackX[0]) < 0) {
									break choosePose;
								}

								int dx = Game.trackY[track] - Game.cameraY;
								int dy = posY - Game.player.posY;
								if (Math.abs(dx) < Settings.sideThreshold) {
									// The threshold widens with track distance. Track 10 gives 600
									// + 200 = 800.
									if (Math.abs(dy) < 600 + track * 20) {
										pose = 4;
									} else {
										pose = 4;
										leanFrame = dy < 0 ? 1 : -1;
									}
								} else {
									pose = 4;
									leanFrame = dx < 0 ? 1 : -1;
								}
							}

							if (airborne) {
								pose = 4;
							}
						}

						drawParts(extraFlags, baseX, centerY);
						int cell = 4;
						int flip = 0;
						if (scale >= Settings.nearScale) {
							int track;
							if ((track = cellX - Game.trackX[0]) < 0) {
								track += Game.trackLength;
							}

							int dx = Game.trackY[track] - Game.cameraY;
							int dy = posY - Game.player.posY;
							if (Math.abs(dx) < Settings.sideThreshold) {
								if (Math.abs(dy) >= 600 + track * 20) {
									cell = 0;
									flip = dy < 0 ? 1 : 0;
								} else {
									cell = 4;
									flip = 0;
								}
							} else {
								cell = 0;
								flip = dx < 0 ? 1 : 0;
							}
						}

						Game.sprites[spriteIndex].setFrame(bodyPalette);
						Game.sprites[spriteIndex].drawCellSized(Game.graphics, cell, x, y, flip != 0 ? 1 : 0,
								Game.fromFixed(scale * 100));
						if (Game.mode != 9) {
							int height = Game.sprites[spriteIndex].getBoxHeight(cell);
							// The label shows when within 2 of the player's racePos or ahead of
							// it, when in a different nonzero player cycle, or always in race type
							// 3.
							if (racePos - Game.player.racePos >= -2
									|| cycle != Game.player.cycle && Game.player.cycle != 0 || Game.mode == 3) {
								int labelY = y - Game.fromFixed(height * scale) - 23;
								if (Game.mode != 2 && Game.mode != 3) {
									Game.drawNumber(Game.sprites[36], 8, racePos, x - 5, labelY);
								} else {
									int markerX = x - 8;
									int markerCell = 5;
									if (Game.mode == 8) {
										markerCell = triggerTimer == 0 ? 5 : 4;
									}

									Game.sprites[59].drawCell(Game.graphics, markerCell, markerX, labelY, 0, 0, 0);
								}
							}
						}
					}

					if (!Game.paused && (Game.mode == 3 || Game.mode == 2)) {
						drawIndicator(x, y, scale);
					}
				}
				return;
			case 2:
				if (drawScale > Game.minDrawScale && drawScale < Game.maxDrawScale - Game.minDrawScale) {
					int x = baseX;
					int y = centerY;
					int scale = drawScale;
					if (Game.escapeMode) {
						if (dead) {
							drawWreck(x, y);
						} else {
							int cell;
							if (scale < Settings.nearScale) {
								cell = 4;
							} else {
								int track;
								if ((track = cellX - Game.trackX[0]) < 0) {
									track += Game.trackLength;
								}

								int dx = Game.trackY[track] - Game.cameraY;
								int dy = posY - Game.player.posY;
								if (Math.abs(dx) < Settings.sideThreshold) {
									if (Math.abs(dy) < 600 + track * 20) {
										cell = 4;
									} else {
										cell = 6;
									}
								} else {
									cell = 2;
									if (dx < 0) {
										cell = 6;
									}
								}
							}

							// Phase 6 forces a side view facing by the sign of posY relative to
							// the player.
							if (phase == 6) {
								cell = 2;
								if (posY - Game.player.posY < 0) {
									cell = 6;
								}
							}

							sprite.setFrame(0);
							sprite.drawCellSized(Game.graphics, cell, x, y, 0, Game.fromFixed(scale * 100));
						}

						drawLabel(x, y, sprite.getBoxHeight(11), scale);
						return;
					}

					if (dead) {
						drawWreck(x, y);
						return;
					}

					int cell = 4;
					if (goalSpeed < 0) {
						cell = 11;
					}

					sprite.setFrame(bodyPalette);
					sprite.drawCellSized(Game.graphics, cell, x, y, 0, Game.fromFixed(scale * 100));
					if (pursuer) {
						drawLabel(x, y, sprite.getBoxHeight(11), scale);
					}
				}
				return;
			case 3: {
				int x = baseX;
				int y = centerY;
				int scale = drawScale;
				if (dead) {
					drawWreck(x, y);
					return;
				}

				int cell;
				if (scale < Settings.nearScale) {
					cell = 4;
				} else {
					int track;
					if ((track = cellX - Game.trackX[0]) < 0) {
						track += Game.trackLength;
					}

					int dx = Game.trackY[track] - Game.cameraY;
					int dy = posY - Game.player.posY;
					if (Math.abs(dx) < Settings.sideThreshold) {
						if (Math.abs(dy) < 600 + track * 20) {
							cell = 4;
						} else {
							cell = 6;
						}
					} else {
						cell = 2;
						if (dx < 0) {
							cell = 6;
						}
					}
				}

				// Phase 1 forces the side view, like phase 6 does for kind 2.
				if (phase == 1) {
					cell = 2;
					if (posY - Game.player.posY < 0) {
						cell = 6;
					}
				}

				Game.sprites[15].setFrame(0);
				Game.sprites[15].drawCellSized(Game.graphics, cell, x, y, 0, Game.fromFixed(scale * 100));
				int frame = Game.animTick % 6;
				if (Game.gameState == 30) {
					frame = 0;
				}

				Game.sprites[5].drawSequenceFrameSized(Game.graphics, cell + 10, frame, x, y, 0, Game.fromFixed(scale * 100));
				if (!Game.paused) {
					drawIndicator(x, y, scale);
				}
				return;
			}
			case 4: {
				int x = baseX;
				int y = centerY;
				int scale = drawScale;
				if (Game.flatStart) {
					if (Game.roadblockUnit.active) {
						// four segments projected along the track
						for (int row = 0; row < 4; row++) {
							int track;
							if ((track = cellX - Game.trackX[0]) < 0) {
								track += Game.trackLength;
							}

							int depth;
							if ((depth = Game.fromFixed(Game.depthScale[track] * heading) + Game.depthBase[track]) <= 0) {
								// A depth at or behind the camera ends the whole draw, so no later
								// segment is drawn either.
								return;
							}

							int drawX = (Game.fromFixed(Game.lateralTable[track] * heading) + (posY + row * 500)
									+ Game.lateralOffset[track]) * Game.focalLength / depth + 160;
							int height = Game.fromFixed(Game.heightScale[track] * heading) + Game.heightBase[track];
							int drawY = Game.horizon - height * Game.focalLength / depth;
							Game.sprites[75].drawCellSized(Game.graphics, 0, drawX, drawY, row <= 1 ? 0 : 1,
									Game.fromFixed(100 * ((scale >> 2) + scale)));
						}
						return;
					}
				} else {
					if (phase == 0) {
						Game.sprites[75].drawCellSized(Game.graphics, 0, x, y, Game.roadblockUnit.posY < 0 ? 0 : 1,
								Game.fromFixed(100 * ((scale >> 2) + scale)));
						drawLabel(x, y, Game.sprites[75].getBoxHeight(0), scale);
						return;
					}

					if (phase == 2 && crashTimer > 0) {
						drawClamped(Game.sprites[1], 13, x, y, posY > 0 ? 0 : 1,
								Settings.hazardEffectTime - crashTimer, Settings.hazardEffectTime);
					}
				}
				return;
			}
			case 6:
				return;
			case 7: {
				int x = baseX;
				int y = centerY;
				int scale = drawScale;
				if (dead) {
					drawWreck(x, y);
					return;
				}

				Game.sprites[27].setFrame(0);
				Game.sprites[27].drawCellSized(Game.graphics, 4, x, y, 0, Game.fromFixed(scale * 100));
				// While the player hovers, the tinted cell 8 is always drawn, at 130 instead of
				// 100.
				if (Game.player.stunTimer <= 0) {
					switch (phase) {
						case 0:
						case 1:
						case 4:
						case 5:
						case 6:
							Game.sprites[27].drawCellSized(Game.graphics, 12, x, y, 0, Game.fromFixed(scale * 100));
							break;
						case 2:
							Game.sprites[27].drawSequenceFrameSized(Game.graphics, 7, Game.animTick & 1, x, y, 0,
									Game.fromFixed(scale * 100));
							break;
						case 3:
							Game.sprites[27].drawSequenceFrameSized(Game.graphics, 8, flareFrame, x, y, 0,
									Game.fromFixed(scale * 100));
							break;
						default:
							break;
					}
				} else {
					Game.sprites[27].drawSequenceFrameSized(Game.graphics, 8, flareFrame, x, y, 0, Game.fromFixed(scale * 130));
				}

				// The position is kept in statics so the flare can be drawn later. The last kind-7
				// unit drawn wins.
				flareX = x;
				flareY = y;
				flareScale = scale;
				flarePercent = 100;
				return;
			}
			case 8: {
				int x = baseX;
				int y = centerY;
				int scale = drawScale;
				// Airborne units use the second set of shadow cells. Each shadow cell is paired
				// with the body cell picked below.
				int frontCell = airborne ? 13 : 4;
				int sideCell = airborne ? 9 : 0;
				int backCell = airborne ? 17 : 8;
				if (dead) {
					drawWreck(x, y);
					return;
				}

				int cell;
				int shadowCell;
				if (scale < Settings.nearScale) {
					cell = 4;
					shadowCell = frontCell;
				} else {
					int track;
					if ((track = cellX - Game.trackX[0]) < 0) {
						track += Game.trackLength;
					}

					int dx = Game.trackY[track] - Game.cameraY;
					int dy = posY - Game.player.posY;
					if (Math.abs(dx) < Settings.sideThreshold) {
						if (Math.abs(dy) < 600 + track * 20) {
							cell = 4;
							shadowCell = frontCell;
						} else {
							cell = 6;
							shadowCell = backCell;
						}
					} else {
						cell = 2;
						shadowCell = sideCell;
						if (dx < 0) {
							cell = 6;
							shadowCell = backCell;
						}
					}
				}

				Game.sprites[4].drawCellSized(Game.graphics, shadowCell, x, groundY, 0, Game.fromFixed(scale * 100));
				Game.sprites[20].setFrame(0);
				Game.sprites[20].drawCellSized(Game.graphics, cell, x, y, 0, Game.fromFixed(scale * 100));
				if (!Game.paused) {
					drawIndicator(x, y, scale);
				}
				return;
			}
			default:
				return;
		}
	}

	// Draws the animation frame matching elapsed/duration; returns true once the last frame is reached.
	private static boolean drawClamped(SpriteRenderer sprite, int sequence, int x, int y,
	                                   int flip, int elapsed, int duration) {
		boolean finished = false;
		int frameCount = sprite.getSequenceLength(sequence);
		int frame;
		// Elapsed time is mapped onto frames and held at the last one. For example, with 8 frames
		// over 40 ticks, elapsed 25 gives frame 5, and elapsed 45 gives 9, which is clamped to 7
		// and reports finished. A duration of 0 throws ArithmeticException.
		if ((frame = elapsed * frameCount / duration) > frameCount - 1) {
			frame = frameCount - 1;
			finished = true;
		}

		sprite.drawSequenceFrame(Game.graphics, sequence, frame, x, y, flip, 0, 0);
		return finished;
	}

	private static boolean drawClampedScaled(SpriteRenderer sprite, int sequence, int x, int y,
	                                         int flip, int elapsed, int duration, int alpha) {
		boolean finished = false;
		int frameCount = sprite.getSequenceLength(sequence);
		int frame;
		// Same mapping as drawClamped, but the result is drawn tinted with the given alpha.
		if ((frame = elapsed * frameCount / duration) > frameCount - 1) {
			frame = frameCount - 1;
			finished = true;
		}

		sprite.drawSequenceFrameSized(Game.graphics, sequence, frame, x, y, 0, alpha);
		return finished;
	}

	private final void drawShadow(int x, int y) {
		// This early return matches the cellX range 249 to 255 only.
		if (Game.trackId == 2 && this.cellX >= 249 && this.cellX <= 255 && Game.player.cycle == 3) {
			return;
		}

		if (Game.gameState == 30) {
			int cell = 3;
			if (Game.player.dead) {
				if ((this.posY <= 0 ? 0 : 1) == 1) {
					cell = 4;
				} else {
					cell = 5;
				}
			}

			Game.sprites[91].drawCell(Game.graphics, cell, x, y, 0, 0, 0);
		}
	}

	private final void drawParticles(int x, int y) {
		for (int p = 0; p < 5; p++) {
			// Only slots with time left are drawn. The five slots match the length-5 static
			// arrays.
			if (particleLife[p] > 0) {
				int endScale = Settings.particleEndScale;
				// fixed-point progress (0..4096) through the particle's life
				int progress = (particleMaxLife[p] - particleLife[p] << 12) / particleMaxLife[p];
				int startScale = Settings.particleStartScale;
				int scaleDelta = (endScale - Settings.particleStartScale) * progress;
				int relAngle = steer - Game.cameraX;
				int size = startScale
						+ Game.fromFixed(scaleDelta * Game.fromFixed(Game.fadeBase + Math.abs(Game.cosine(Game.quarterAngle - relAngle)) * 3));
				int arcPeak = Settings.particleArcPeak;
				int arcHeight = Settings.particleArcHeight;
				int rise = Game.fromFixed(-Game.mulFixed(Game.fixedDiv(Game.mulFixed(progress, progress - arcPeak),
						Game.fadeBase), arcHeight));
				int drift = rise * Game.cosine(Game.quarterAngle - Game.viewDist) / Game.cosine(Game.viewDist);
				int alpha = Game.fromFixed(size * 100);
				Game.sprites[5].drawCellSized(Game.graphics, 0, particleX[p] + x + drift, particleY[p] + y + rise, 0, alpha);
			}
		}
	}

    int extraValue;
    int extraState;
    int extraCount;
    int extraTimer;

    private void drawWreck(int screenX, int screenY) {
        int frame = -1;
        int overlayFrame = -1;
        boolean visible;
        int alpha;
        int flip;
        // crashTimer picks the pose: above the ninety-percent mark is frame 0, between seventy and
        // ninety percent on the ground is the hidden frame 27, and anything else is frame 9. Kind
        // 2 is never drawn through the visible path.
        if(crashTimer > FixedPointThresholds.ninetyPctOfDouble) {
            visible = true;
            if(kind == 0) {
                frame = 0;
                overlayFrame = 0;
            } else if(kind == 1) {
                frame = 0;
            } else if(kind == 3) {
                frame = 2;
            } else if(kind == 2) {
                visible = false;
            } else if(kind == 7) {
                frame = 2;
            }
        } else if(crashTimer > FixedPointThresholds.seventyPctOfDouble && !airborne) {
            visible = false;
            if(kind == 0) {
                frame = 27;
                overlayFrame = 13;
            } else if(kind == 1) {
                frame = 27;
            } else if(kind == 3) {
                frame = 27;
            } else if(kind != 2) {
                if(kind == 7) {
                    frame = 27;
                }
            }
        } else {
            visible = true;
            if(kind == 0) {
                frame = 9;
                overlayFrame = 13;
            } else if(kind == 1) {
                frame = 9;
            } else if(kind == 3) {
                frame = 9;
            } else if(kind == 2) {
                visible = false;
            } else if(kind == 7) {
                frame = 9;
            }
        }

        // difficulty 3 uses the alternate frame set, offset by 12
        if(Game.difficulty == 3 && Game.player.bodyPalette == 0) {
            frame += 12;
        }

        // crashPose keeps the frame with the difficulty 3 offset still applied. The offset is removed
        // further down.
        crashPose = frame;
        // Multiplying by 100 before fromFixed keeps the fractional part of drawScale in alpha
        // instead of truncating it first.
        alpha = Game.fromFixed(100 * drawScale);
        // crashFrame selects the tint cell, so it is capped at 8 here. It is then incremented after
        // drawing, so drawn values stay within 0..8.
        if(crashFrame > 8) {
            crashFrame = 8;
        }

        if(facingLeft) {
            flip = 0;
        } else {
            flip = 1;
        }

        if(sprite != null && bodyPalette >= 0) {
            if(kind == 0) {
                // For kind 0 in autoPlay, autoPlayPalette replaces bodyPalette as the sprite frame.
                sprite.setFrame(autoPlay?autoPlayPalette:bodyPalette);
            } else {
                sprite.setFrame(bodyPalette);
            }
        }

        int overlayFlags;
        if(visible) {
            if(kind == 0) {
                sprite.drawCell(Game.graphics, frame, screenX, screenY, flip, 0, 0);
                // The body cell above used the offset frame. The base index is restored so that
                // the frame 9 test and countLeaves below use the unshifted set.
                if(Game.difficulty == 3 && Game.player.bodyPalette == 0) {
                    frame -= 12;
                }

                // Any exception skips the remaining overlay layers for this frame. The body cell
                // already drawn stays on screen.
                try {
                    // This equals !(airborne && frame == 9), so airborne units in frame 9 get no
                    // overlay.
                    if(!airborne || airborne && frame != 9) {
                        int height = sprite.countLeaves(frame);
                        // Bit 0 of the child flags on the frame's last row is ORed with flip.
                        overlayFlags = sprite.getChildFlags(frame, height - 1) & 1 | flip;
                        if(!airborne && frame == 9 && posY <= 0) {
                            overlayFlags = 0;
                        }

                        // The overlay alternates every frame while speed is nonzero and holds at
                        // 0 otherwise.
                        int overlayBlink = Game.animTick & 1;
                        if(speed == 0) {
                            overlayBlink = 0;
                        }

                        altSprite.setFrame(altPalette);
                        altSprite.drawSequenceFrame(Game.graphics, overlayFrame, overlayBlink, screenX, screenY, overlayFlags, 0, 0);
                        Game.sprites[Game.unitDefs[actionId][6]].drawCell(Game.graphics, frame, screenX, screenY, flip, 0, 0);
                    }
                } catch (Exception e) {
                    ;
                }
            }

            if(kind == 1) {
                if(!airborne) {
                    Game.sprites[1].drawSequenceFrameSized(Game.graphics, 13, crashFrame, screenX, screenY, flip, alpha);
                } else {
                    sprite.drawCellSized(Game.graphics, 9, screenX, screenY, flip, alpha);
                }
            } else if(kind == 3) {
                Game.sprites[1].drawSequenceFrameSized(Game.graphics, 13, crashFrame, screenX, screenY, flip, alpha);
            } else if(kind == 2) {
                Game.sprites[1].drawSequenceFrameSized(Game.graphics, 13, crashFrame, screenX, screenY, flip, alpha);
            } else if(kind == 7) {
                Game.sprites[1].drawSequenceFrameSized(Game.graphics, 13, crashFrame, screenX, screenY, flip, alpha);
            }
        } else {
            if(Game.difficulty == 3 && Game.player.bodyPalette == 0) {
                frame -= 12;
            }

            if(kind == 0) {
                try {
                    markerSprite.drawCell(Game.graphics, frame, screenX, screenY, flip, 0, 0);
                } catch (Exception e) {
                    ;
                }
            } else if(!airborne && (kind == 1 || kind == 2)) {
                Game.sprites[1].drawSequenceFrameSized(Game.graphics, 13, crashFrame, screenX, screenY, flip, alpha);
            } else if(airborne) {
                sprite.drawCellSized(Game.graphics, 9, screenX, screenY, flip, alpha);
            } else if(kind == 3) {
                Game.sprites[1].drawSequenceFrameSized(Game.graphics, 13, crashFrame, screenX, screenY, flip, alpha);
            } else if(kind == 7) {
                Game.sprites[1].drawSequenceFrameSized(Game.graphics, 13, crashFrame, screenX, screenY, flip, alpha);
            }
        }

        // crashFrame advances once every three frames.
        if(Game.animTick % 3 == 0) {
            ++crashFrame;
        }

    }

    private void drawIndicator(int screenX, int screenY, int scale) {
        // Only kinds 1, 3, 7 and 8 get an indicator. Kind 8 keeps the current colour and cell 0.
        if(kind == 3 || kind == 1 || kind == 7 || kind == 8) {
            int distance = gapTo(Game.player);
            if(kind == 1) {
                Game.graphics.setColor(16711680);
            } else if(kind == 3 || kind == 7) {
                Game.graphics.setColor(255);
            }

            short spriteIndex = Game.animTable[36][151][6];
            short cell = 0;
            if(kind == 3 || kind == 7) {
                cell = Game.animTable[36][151][7];
            } else if(kind == 1) {
                cell = Game.animTable[36][150][7];
            }

            // Nothing is drawn while the HUD is hidden or while gameState is 30.
            if(!Game.hudHidden && Game.gameState != 30) {
                if(distance > -300) {
                    // near but off screen: arrow at the screen edge
                    if(distance < 1000) {
                        if(screenX >= 320) {
                            Game.sprites[spriteIndex].drawCell(Game.graphics, cell, 305, 180, 6, 0, 0);
                        } else if(screenX <= 0) {
                            Game.sprites[spriteIndex].drawCell(Game.graphics, cell, 20, 180, 4, 0, 0);
                        }
                    }
                } else {
                    if(scale > Game.viewDepth << 1) {
                        // Projects by scale: screenX 160 at scale 4096 gives 160 * 8192 / 4096 =
                        // 320.
                        screenX = (screenX << 13) / scale;
                    }

                    Game.sprites[spriteIndex].drawCell(Game.graphics, cell, screenX, 266, 0, 0, 0);
                }
            }
        }

    }

    // draws a slanted band of lines below the given point
    private final void drawSkidMarks(int screenX, int screenY) {
        int negAngle = -angle;
        int offsetX = screenX - baseX;
        // The first term is 50 times sin/cos of -angle. Half the offset from baseX is added, so a
        // unit 40 px right of baseX leans 20 px more.
        int slant = (50 * Game.cosine(Game.quarterAngle - negAngle)) / Game.cosine(negAngle) + (offsetX >> 1);
        int color = colorPairs[2][0];
        Game.graphics.setColor(color);

        // Eight lines 70 px long are drawn. Then columns -4 and +4 take the second colour as
        // edges.
        for(int i = -4; i < 4; ++i) {
            Game.drawLine(Game.graphics, screenX + i, screenY, screenX + i + slant, screenY + 70);
        }

        color = colorPairs[2][1];
        Game.graphics.setColor(color);
        Game.drawLine(Game.graphics, screenX - 4, screenY, screenX - 4 + slant, screenY + 70);
        Game.drawLine(Game.graphics, screenX + 4, screenY, screenX + 4 + slant, screenY + 70);
    }

    private static void drawLabel(int screenX, int screenY, int height, int scale) {
        // The label is raised by the fixed-point product height * scale plus 23 px.
        screenY = screenY - Game.fromFixed(height * scale) - 23;
        Game.sprites[59].drawCell(Game.graphics, 6, screenX - 8, screenY, 0, 0, 0);
    }



    private int lastCycle;
    private static boolean debugMode;
    private static boolean initDone = false;
    static boolean raceOver;
    static int deaths;

    /**
     * Per-tick AI for one unit, with dt the elapsed time. It also rewrites aiState, posY and
     * speeds of other entries in Game.units, so the order in which units are updated affects the
     * result.
     */
    private void updateAi(int dt) {
        if (!this.active) {
            return;
        }
        // While a rolling start waits for the player to cross the line, the unit copies the
        // player's speed, zeroes its lateralSpeed and moves, skipping all AI and edge clamping.
        if (Game.waiting) {
            this.speed = this.goalSpeed = Game.player.speed;
            this.lateralSpeed = 0;
            updatePosition(dt);
            return;
        }
        if (this.cycle > Game.lapCount && (Game.mode == 0
                || Game.mode == 0)) {
            this.driveState = 0;
            if (this.speed == 0) {
                this.active = false;
            }
        }
        // A dead unit only drifts sideways toward a point one lane bound away from the player's
        // posY, on the unit's own side of the player. No speed logic runs for it.
        if (this.dead) {
            updatePosition(dt);
            int dy = Game.player.posY - this.posY;
            int targetY = Game.player.posY;
            if (dy >= 0) {
                targetY -= Game.player.bounds[5 + this.leanFrame];
            } else if (dy < 0) {
                targetY += Game.player.bounds[5 + this.leanFrame];
            }
            int offset = targetY - this.posY;
            this.posY += Game.approach(0, offset, 10);
            return;
        }
        // boostElapsed builds up by Game.frameStep every tick while driveState is 3 or more, and drops to 0 as
        // soon as driveState falls below 3.
        if (this.driveState >= 3) {
            this.boostElapsed += Game.frameStep;
        } else {
            this.boostElapsed = 0;
        }
        // Counts down only while positive. driveState is forced to 2 only on the tick the timer
        // reaches zero or below.
        if (this.boostTimer > 0) {
            this.boostTimer -= dt;
            if (this.boostTimer <= 0) {
                this.driveState = 2;
            }
        }
        // aggressiveTimer counts down only while airborne, so the aggressive flag stays set on the
        // ground.
        if (this.airborne && this.aggressiveTimer > 0) {
            this.aggressiveTimer -= dt;
            if (this.aggressiveTimer <= 0) {
                this.aggressive = false;
            }
        }
        // Moves gear up while speed has reached the current threshold, stopping at the last
        // index. The next loop moves it down but never below 1, so the two loops settle on the
        // band that holds speed.
        while (this.gear < this.gearSpeeds.length - 1 && this.speed >= this.gearSpeeds[this.gear]) {
            ++this.gear;
        }
        while (this.gear > 1 && this.speed < this.gearSpeeds[this.gear - 1]) {
            --this.gear;
        }
        int gearLimit = limitSpeed();
        // Example: baseEnginePower 90 and gearLimit 200 give 180. With drag on and dragPercent 75,
        // drag is 200*25/100 = 50, leaving 130.
        this.goalSpeed = this.baseEnginePower * gearLimit / 100;
        if (Game.dragOn) {
            int drag = gearLimit * (100 - this.dragPercent) / 100;
            this.goalSpeed -= drag;
        }
        chooseAiMove(100);
        if (active && !dead && driveState != 0) {
            Unit player = Game.player;
            int baseSpd = player.baseRate;
            int maxSpeed = player.boostTop3;
            // capA is taken from the unscaled limit and then scaled below. capB is taken after
            // maxSpeed has been scaled. So the two caps differ when globalSpeedPercent is not 100.
            int capA = player.speed > maxSpeed ? maxSpeed : player.speed;
            if (globalSpeedPercent != 100) {
                baseSpd = baseSpd * globalSpeedPercent / 100;
                maxSpeed = maxSpeed * globalSpeedPercent / 100;
                capA = capA * globalSpeedPercent / 100;
            }
            int capB = player.speed > maxSpeed ? maxSpeed : player.speed;
            // gap is computed once per tick. Repositioning this unit later in the tick does not
            // refresh it.
            int gap = gapTo(player);
            // Single-opponent mode: shadow the player
            if (Game.mode == 3) {
                if (racePos < Game.player.racePos && gap > 14336) {
                    Game.units[racePos].followPosition(Game.player, 8);
                }
                if (dead) {
                    Game.triggerEvent(2);
                }
                // Extra slowdown in percent points by player driveState: 3, 6, 9, then 12 for both 6
                // and 7, and 0 for anything below 3.
                int slowdown = 0;
                if (Game.player.driveState == 3) {
                    slowdown = 3;
                } else if (Game.player.driveState == 4) {
                    slowdown = 6;
                } else if (Game.player.driveState == 5) {
                    slowdown = 9;
                } else if (Game.player.driveState == 6) {
                    slowdown = 12;
                } else if (Game.player.driveState == 7) {
                    slowdown = 12;
                }
                switch (aiState) {
                    case 1:
                        aiState = 2;
                        break;
                    case 2:
                        if (!Game.player.dead) {
                            goalSpeed = capA * (70 - slowdown) / 100;
                        }
                        if (goalSpeed < Tuning.minFollowSpeed) {
                            goalSpeed = Tuning.minFollowSpeed;
                        }
                        speed = goalSpeed;
                        driveState = 2;
                        if (gap > 0) {
                            // The divisor 10*scaleFactor/1024 is 10 at scaleFactor 1024. It
                            // becomes zero, and the division throws, when scaleFactor is below
                            // 103.
                            int step = Game.mulFixed(Game.toSpeed(5), dt) / (10 * Game.scaleFactor / 1024);
                            if (Game.player.posY > posY) {
                                posY += step;
                                if (Game.player.posY < posY) {
                                    posY = Game.player.posY;
                                }
                            } else if (Game.player.posY < posY) {
                                posY -= step;
                                if (Game.player.posY > posY) {
                                    posY = Game.player.posY;
                                }
                            }
                        }
                        if (gap >= 0 && gap <= 4096) {
                            aiState = 4;
                        }
                        break;
                    case 4:
                        // Sideways steering toward the player needs crashTimer expired, both units
                        // faster than Game.toSpeed(40), and gap strictly between -bounds[11] and
                        // 4096.
                        if (crashTimer <= 0 && speed > Game.toSpeed(40) && Game.player.speed > Game.toSpeed(40) && gap > -bounds[11] && gap < 4096) {
                            int step;
                            if (gap <= 2048) {
                                step = Game.mulFixed(Game.toSpeed(10), dt) / (10 * Game.scaleFactor / 1024);
                            } else {
                                step = Game.mulFixed(Game.toSpeed(12), dt) / (10 * Game.scaleFactor / 1024);
                            }
                            if (Game.player.posY > posY) {
                                posY += step;
                                if (Game.player.posY < posY) {
                                    posY = Game.player.posY;
                                }
                            } else if (Game.player.posY < posY) {
                                posY -= step;
                                if (Game.player.posY > posY) {
                                    posY = Game.player.posY;
                                }
                            }
                        }
                        // Bands are tested from the largest gap downward, so their order decides
                        // which one applies. Gaps below -3072 respawn the unit. Gaps between -3072
                        // and -1024 that no earlier band took use the 120% rate.
                        if (gap > 4096) {
                            goalSpeed = capB * (75 - slowdown) / 100;
                            if (goalSpeed < Tuning.minFollowSpeed) {
                                goalSpeed = Tuning.minFollowSpeed;
                            }
                            Game.triggerEvent(2);
                        } else if (gap >= 2048) {
                            goalSpeed = capB * (70 - slowdown) / 100;
                            attackCharge = 0;
                        } else if (gap >= 0) {
                            goalSpeed = capB * (65 - slowdown) / 100;
                        } else if (gap >= -bounds[11]) {
                            goalSpeed = speed = capB * (96 - slowdown) / 100;
                        } else if (gap >= -1024) {
                            goalSpeed = speed = capB * (102 - slowdown) / 100;
                        } else if (gap < -3072) {
                            // Respawns at the current cycle, cell and heading, then places the
                            // unit relative to the player. Speed is set after the placement, at
                            // 80% of the player's speed minus the slowdown.
                            spawn(cycle, cellX, heading, 0, 0);
                            followPosition(Game.player, 12);
                            speed = player.speed * (80 - slowdown) / 100;
                            aiState = 2;
                        } else {
                            goalSpeed = speed = capB * (120 - slowdown) / 100;
                        }
                        if (goalSpeed < Tuning.minDraftSpeed) {
                            // Shift binds looser than +, so this is the average of speed and the
                            // floor. Example: 300 and 500 give 400. The result can still be below
                            // the floor.
                            goalSpeed = speed = speed + Tuning.minDraftSpeed >> 1;
                        }
                        // The player's baseRate cap is applied after the draft floor, so the cap
                        // wins when the two conflict.
                        if (goalSpeed > player.baseRate) {
                            goalSpeed = player.baseRate;
                        }
                        setLeaderSpeed(-1, goalSpeed);
                        driveState = 2;
                        attackCharge += dt;
                        break;
                    default:
                        break;
                }
            } else if (Game.mode == 0 || Game.mode == 2 || Game.mode == 8 || Game.mode == 5 || Game.mode == 6 || Game.mode == 7 || Game.mode == 9) {
                if (overtakeLock != -1) {
                    goalSpeed = speed;
                } else {
                    // The spread is in units of 1024 wherever it is shifted by 10: 8 gives 8192
                    // and 11 gives 11264.
                    int spread = Game.mode == 8 ? 11 : 8;
                    if (aiState != 3 && racePos > Game.player.racePos + 1 && gap < -spread) {
                        Game.units[racePos].followPosition(Game.units[racePos - 1], -spread);
                    }
                    if (racePos < Game.player.racePos - 1 && gap > 15360 && gap < Game.trackLength && Game.units[racePos + 1].gapTo(player) > spread << 10) {
                        if (wrappedDelta(Game.units[racePos + 1].cellX, Game.units[racePos + 1].heading, player.cellX, player.heading) > 0) {
                            Game.units[racePos].followPosition(Game.units[racePos + 1], spread);
                        }
                    }
                    if (Game.player.dead) {
                        goalSpeed = speed;
                        // The gap tested inside the loop is this unit's gap, so either every unit
                        // behind the player is placed or none is.
                        for (int k = Game.player.racePos + 1; k < Game.units.length; ++k) {
                            if (gap < -1024) {
                                // Unary minus binds before <<. The unit right behind the player
                                // gets -4, the next -14, then -24.
                                Game.units[k].followPosition(Game.units[k - 1], -(2 + 5 * (k - Game.player.racePos - 1)) << 1);
                            }
                        }
                    }
                    int leadRank = 0;
                    if (Game.mode == 0 || Game.mode == 6) {
                        if (Game.player.cycle == 1) {
                            leadRank = 3;
                        } else if (Game.player.cycle == 2) {
                            leadRank = 1;
                        }
                    }
                    if (Game.mode == 5) {
                        if (Game.targetRank < 2) {
                            leadRank = 0;
                        } else if (Game.targetRank < 5) {
                            leadRank = 1;
                        } else {
                            leadRank = 3;
                        }
                    }
                    if (Game.player.racePos > Game.peakPlayerIndex) {
                        Game.peakPlayerIndex = Game.player.racePos;
                    }
                    if (dead) {
                        Game.triggerEvent(2);
                    }
                    boolean winLead = false;
                    if (Game.mode == 5) {
                        // Requires targetRank to be at least 1, since it indexes targetRank-1.
                        if (Game.targetRank <= 3 && Game.units[Game.targetRank - 1] == Game.player) {
                            int gapLimit = Game.getGapLimit(Game.trackId);
                            // Requires a nonzero gap limit. winLead is set when gapSum is at most
                            // 20% of it.
                            if ((Game.gapSum * 100) / gapLimit <= 20) {
                                winLead = true;
                            }
                        }
                    } else if (Game.mode != 8) {
                        // Completed cycles are floored at 0. Past 22/25 of raceLength (8800 of
                        // 10000), the unit stops pushing and returns to state 2.
                        int completedCycles = cycle - 1 < 0 ? 0 : cycle - 1;
                        if (completedCycles * Game.trackLength + cellX > (Game.raceLength * 22) / 25) {
                            aiState = 2;
                            winLead = true;
                        }
                    }
                    int attackWindow = Game.mode == 2 ? Tuning.shortAttackWindow : Tuning.attackWindow;
                    int slowdown = 0;
                    if (Game.player.driveState == 3) {
                        slowdown = 3;
                    } else if (Game.player.driveState == 4) {
                        slowdown = 6;
                    } else if (Game.player.driveState == 5) {
                        slowdown = 9;
                    } else if (Game.player.driveState == 6) {
                        slowdown = 12;
                    } else if (Game.player.driveState == 7) {
                        slowdown = 12;
                    }
                    switch (aiState) {
                        case 1:
                            if (Game.mode == 9) {
                                aiState = 4;
                                break;
                            }
                            // The third argument shrinks as racePos rises. With 8 units and
                            // scaleFactor 1024, index 2 gives 1024*6/8 = 768.
                            goalSpeed = capA * Game.approach(80, 1000, Game.scaleFactor * (Game.units.length - racePos) / Game.units.length) / 100;
                            // Never below 30% of the possibly scaled baseRate.
                            if (goalSpeed <= baseSpd * 30 / 100) {
                                goalSpeed = baseSpd * 30 / 100;
                            }
                            if (Game.mode != 0 && Game.mode != 6 && Game.mode != 5) {
                                if (Game.mode == 2) {
                                    driveState = 3;
                                } else {
                                    driveState = 2;
                                }
                            } else if (racePos >= 0 && racePos <= 3) {
                                driveState = 3;
                                if (Game.isMissionTarget(actionId)) {
                                    Game.recordEvent(1, 1);
                                }
                            } else {
                                driveState = 2;
                            }
                            if (Game.mode == 2) {
                                if (gap >= 10240) {
                                    aiState = 2;
                                }
                                break;
                            }
                            // This check keeps racePos+1 inside the array, both here and for
                            // units[k + 1] in the loop below.
                            if (racePos + 1 < Game.units.length - 1) {
                                if (Game.units[racePos + 1].kind == 1 && gapTo(Game.units[racePos + 1]) >= spread << 10) {
                                    if (gap > 10240) {
                                        // Walks from this unit toward index 0. Each unit of kind 1
                                        // is placed behind the next one and slowed to 80% of the
                                        // player's speed.
                                        for (int k = racePos; k >= 0; --k) {
                                            int offset = Game.mode == 8 ? 11 : 8;
                                            if (Game.units[k + 1].kind == 1) {
                                                Game.units[k].followPosition(Game.units[k + 1], offset);
                                            }
                                            if (Game.units[k].kind == 1) {
                                                Game.units[k].goalSpeed = Game.units[k].speed = Game.player.speed * 80 / 100;
                                                if (Game.units[k].goalSpeed < Game.units[k].baseRate >> 3) {
                                                    Game.units[k].goalSpeed = Game.units[k].speed = Game.player.baseRate >> 3;
                                                }
                                                Game.units[k].driveState = 2;
                                            }
                                        }
                                    }
                                    aiState = 2;
                                    int idx;
                                    // idx ends at the first unit among the first length-1 that is
                                    // still in state 1, or at length-1 if there is none. Only a
                                    // first match at length-2 is moved on to state 2.
                                    for (idx = 0; idx < Game.units.length - 1; ++idx) {
                                        if (Game.units[idx].aiState == 1) {
                                            break;
                                        }
                                    }
                                    if (idx == Game.units.length - 2) {
                                        Game.units[idx].aiState = 2;
                                    }
                                }
                            }
                            break;
                        case 2:
                            if (!Game.player.dead) {
                                goalSpeed = capA * (80 - slowdown) / 100;
                            }
                            if (goalSpeed < Tuning.minFollowSpeed) {
                                goalSpeed = Tuning.minFollowSpeed;
                            }
                            speed = goalSpeed;
                            driveState = 2;
                            if (gap > 0) {
                                int step = Game.mulFixed(Game.toSpeed(5), dt) / (10 * Game.scaleFactor / 1024);
                                if (Game.player.posY > posY) {
                                    posY += step;
                                    if (Game.player.posY < posY) {
                                        posY = Game.player.posY;
                                    }
                                } else if (Game.player.posY < posY) {
                                    posY -= step;
                                    if (Game.player.posY > posY) {
                                        posY = Game.player.posY;
                                    }
                                }
                            }
                            if (winLead) {
                                attackCharge = 0;
                            } else if (Game.player.racePos <= leadRank) {
                                if (gap < -1024) {
                                    // In mode 8 every unit but the player goes to state 2, except
                                    // index 1, which goes to state 3. In other modes, units ahead
                                    // of the player go to state 5 and units behind go to state 3.
                                    for (int k = 0; k < Game.units.length; ++k) {
                                        if (Game.mode == 8) {
                                            if (Game.units[k] != Game.player) {
                                                if (k == 1) {
                                                    Game.units[k].aiState = 3;
                                                } else {
                                                    Game.units[k].aiState = 2;
                                                }
                                            }
                                        } else if (k < Game.player.racePos) {
                                            Game.units[k].aiState = 5;
                                        } else if (k > Game.player.racePos) {
                                            Game.units[k].aiState = 3;
                                            if (gap < -2048) {
                                                Game.units[k].followPosition(Game.units[k - 1], -(1 + 5 * (k - Game.player.racePos - 1)));
                                            }
                                        }
                                    }
                                }
                            } else if (attackCharge >= attackWindow) {
                                if (gap < -1024) {
                                    // && binds tighter than ||, so the peak-index test applies
                                    // only when mode is not 8.
                                    if (Game.player.racePos <= leadRank || Game.mode != 8 && Game.peakPlayerIndex - Game.player.racePos >= 2) {
                                        for (int k = 0; k < Game.units.length; ++k) {
                                            if (k < Game.player.racePos) {
                                                if (Game.player.racePos > leadRank) {
                                                    Game.units[k].aiState = 5;
                                                } else {
                                                    Game.units[k].aiState = 3;
                                                }
                                            } else if (k > Game.player.racePos) {
                                                Game.units[k].aiState = 3;
                                                if (gap < -2) {
                                                    Game.units[k].followPosition(Game.units[k - 1], -(2 + 5 * (k - Game.player.racePos - 1)));
                                                }
                                            }
                                        }
                                        // Resets the recorded peak so the regrouping is not
                                        // repeated on the next window.
                                        Game.peakPlayerIndex = Game.player.racePos;
                                    }
                                    attackCharge = 0;
                                }
                            } else if (gap >= 0 && gap <= 4096) {
                                Game.triggerEvent(5);
                                aiState = 4;
                            }
                            break;
                        case 3:
                            if (!Game.player.dead) {
                                if (Game.player.boostTimer > 0) {
                                    if (Game.mode != 8 && gap <= 1024) {
                                        if (gap < -2048) {
                                            goalSpeed = capA * (125 - slowdown) / 100;
                                        } else {
                                            goalSpeed = capA * (105 - slowdown) / 100;
                                        }
                                    } else {
                                        goalSpeed = capA * (103 - slowdown) / 100;
                                    }
                                } else if (Game.mode != 8 && gap <= 1024) {
                                    goalSpeed = capA * (130 - slowdown) / 100;
                                } else {
                                    goalSpeed = capA * (115 - slowdown) / 100;
                                }
                            } else {
                                goalSpeed = baseSpd;
                            }
                            // For a unit ahead of the player, mode 5 drops an over-limit speed all
                            // the way back to baseSpd instead of clamping it to maxSpeed.
                            if (racePos < Game.player.racePos) {
                                if (Game.mode == 5) {
                                    if (goalSpeed > maxSpeed) {
                                        goalSpeed = baseSpd;
                                    }
                                } else if (goalSpeed > maxSpeed) {
                                    goalSpeed = maxSpeed;
                                }
                            }
                            if (goalSpeed < Tuning.minChaseSpeed) {
                                goalSpeed = Tuning.minChaseSpeed;
                            }
                            speed = goalSpeed;
                            driveState = 4;
                            if (racePos < Game.player.racePos && Game.mode == 5 && Game.targetRank <= 3) {
                                winLead = true;
                            }
                            if (winLead) {
                                speed = capA;
                                aiState = 2;
                            } else if (Game.player.racePos > leadRank && gap > 4096) {
                                if (Game.mode != 0 && Game.mode != 8 && Game.mode != 6 && Game.mode != 5) {
                                    attackCharge = 0;
                                }
                                speed = capA;
                                Game.triggerEvent(4);
                            }
                            if (Game.mode == 9 && gap > 0 && gap < 1024) {
                                attackCharge = 0;
                                speed = capA;
                                Game.triggerEvent(4);
                            }
                            break;
                        case 4:
                            // Only the unit found by the player's track index, or by the index
                            // after the player's, steers toward the player's line.
                            if (crashTimer <= 0 && speed > Game.toSpeed(40) && Game.player.speed > Game.toSpeed(40) && gap > -bounds[11] && gap < 4096 && (this == findById(Game.player.getTrackIndex()) || this == findById(Game.player.racePos >= Game.units.length + 1 ? -1 : Game.player.racePos + 1))) {
                                int step;
                                if (gap <= 2048) {
                                    step = Game.mulFixed(Game.toSpeed(10), dt) / (10 * Game.scaleFactor / 1024);
                                } else {
                                    step = Game.mulFixed(Game.toSpeed(12), dt) / (10 * Game.scaleFactor / 1024);
                                }
                                int prevY = posY;
                                if (Game.player.posY > posY) {
                                    posY += step;
                                    if (Game.player.posY < posY) {
                                        posY = Game.player.posY;
                                    }
                                } else if (Game.player.posY < posY) {
                                    posY -= step;
                                    if (Game.player.posY > posY) {
                                        posY = Game.player.posY;
                                    }
                                }
                                // Undo the lane change if it would hit another unit
                                final boolean collides = findTarget() != -1;
                                if (collides) {
                                    posY = prevY;
                                }
                            }
                            if (Game.mode == 2 && gap <= -4096) {
                                aiState = 3;
                                attackCharge = 0;
                            } else if (gap > 4096) {
                                goalSpeed = capB * (80 - slowdown) / 100;
                                if (goalSpeed < Tuning.minFollowSpeed) {
                                    goalSpeed = Tuning.minFollowSpeed;
                                }
                                if (this == findById(Game.player.getTrackIndex())) {
                                    attackCharge = 0;
                                    if (Game.mode != 9) {
                                        Game.triggerEvent(2);
                                    }
                                    // Leaving here skips the draft floor, the baseRate cap,
                                    // setLeaderSpeed, and the attackCharge update for this tick.
                                    break;
                                }
                            } else if (gap >= 2048) {
                                goalSpeed = capB * (75 - slowdown) / 100;
                                attackCharge = 0;
                            } else if (gap >= 0) {
                                goalSpeed = capB * (70 - slowdown) / 100;
                                if (Game.player.driveState >= 3) {
                                    // Half the window is added per tick while the player's driveState
                                    // is 3 or more. Together with the dt added below, this can
                                    // push attackCharge past attackWindow and fire event 2 in the
                                    // same tick.
                                    attackCharge += attackWindow >> 1;
                                }
                            } else if (gap >= -bounds[11]) {
                                speed = capB;
                                goalSpeed = capB;
                                if (Game.player.driveState >= 3) {
                                    attackCharge = attackWindow;
                                }
                            } else if (gap >= -1024) {
                                goalSpeed = speed = capB * (102 - slowdown) / 100;
                                if (Game.player.driveState >= 3) {
                                    attackCharge = attackWindow;
                                }
                            } else {
                                goalSpeed = speed = capB * (120 - slowdown) / 100;
                                if (Game.player.driveState >= 3) {
                                    attackCharge = attackWindow;
                                }
                            }
                            if (goalSpeed < Tuning.minDraftSpeed) {
                                goalSpeed = speed = speed + Tuning.minDraftSpeed >> 1;
                            }
                            if (goalSpeed > player.baseRate) {
                                goalSpeed = player.baseRate;
                            }
                            setLeaderSpeed(-1, goalSpeed);
                            driveState = 2;
                            attackCharge += dt;
                            if (attackCharge > attackWindow && Game.mode != 9) {
                                Game.triggerEvent(2);
                            }
                            break;
                        case 5:
                            goalSpeed = capA * (95 - slowdown) / 100;
                            driveState = 2;
                            if (goalSpeed < Tuning.minChaseSpeed) {
                                goalSpeed = Tuning.minChaseSpeed;
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        }
        // Keep the unit inside the road edges
        int topLimit = topBound() + bounds[5 + leanFrame];
        int bottomLimit = bottomBound() - bounds[5 + leanFrame];
        int step = Game.mulFixed(Game.toSpeed(5), dt) / (10 * Game.scaleFactor / 1024);
        if (posY < topLimit) {
            posY = topLimit;
            posY += step;
        }
        if (posY > bottomLimit) {
            posY = bottomLimit;
            posY -= step;
        }
        // Movement runs after the edge clamp, so a position corrected this tick is the one that
        // gets integrated.
        updatePosition(dt);
    }

    /**
     * Places the car without scattering it over the grid.
     */
    static void resetToStart() {
        placeCar(false);
    }

    /**
     * Returns early when the car is already active and alive, or when paused outside a flat start.
     * bounds must hold at least 12 entries.
     */
    static void placeCar(boolean scatter) {
        Unit car;
        if ((car = Game.roadblockUnit).active && !car.dead) return;
        if (Game.paused && !Game.flatStart) return;
        if (Game.flatStart) {
            for (int i = 0; i < 12; ++i) {
                Game.roadblockUnit.bounds[i] = 5000;
            }
        } else {
            for (int i = 0; i < 12; ++i) {
                Game.roadblockUnit.bounds[i] = 200;
            }
        }
        int cellOffset = Game.flatStart ? 6 : roadblockGap();
        car.followPosition(Game.player, cellOffset);
        int leftBlocked = Game.blockedLeft(car.cellX);
        int rightBlocked = Game.blockedRight(car.cellX);
        // No placement happens when the blocked lanes of both sides reach laneCount.
        if (leftBlocked + rightBlocked >= Game.laneCount) return;
        if (scatter) {
            // The tile corner is measured from the centre. Example: halfTrackWidth 128,
            // tileSize 32, leftBlocked 2, rightBlocked 1 give lowY = -32 and highY = 64.
            int lowY = -Game.halfTrackWidth + leftBlocked * Game.tileSize + Game.tileSize;
            int highY = Game.halfTrackWidth - rightBlocked * Game.tileSize - Game.tileSize;
            if (Game.flatStart) {
                car.posY = lowY;
            } else {
                car.posY = Game.yForCell(lowY, highY);
            }
        } else {
            // Four cells on, wrapping into the next lap (drawing indexes rows by cellX).
            car.followPosition(car, 4);
            int lane;
            if (Game.randomRange(0, 2) == 0) {
                lane = leftBlocked;
            } else {
                lane = Game.laneCount - rightBlocked - 1;
            }
            if (Game.flatStart) {
                car.posY = Game.startY;
            } else {
                // Lanes 0 and 1 move half a tile down and the last two lanes half a tile up.
                // Example: startY 100, tileSize 64, lane 1 gives 196. When laneCount is 3, lane 1
                // gets both shifts and they cancel. -tileSize >> 1 rounds down for odd sizes, so 65
                // gives -33.
                car.posY = Game.startY
                        + Game.tileSize * lane
                        + (lane == 1 || lane == 0 ? Game.tileSize >> 1 : 0)
                        + (lane == Game.laneCount - 2 || lane == Game.laneCount - 1 ? -Game.tileSize >> 1 : 0);
            }
        }
        // lastPosY, lastHeading, lastCellX and lastCycle are copied only after this final adjustment, so
        // they record the spawn state. Moving them above it would leave lastPosY 100 too large.
        car.posY -= 100;
        car.active = true;
        car.dead = false;
        car.lastPosY = car.posY;
        car.lastHeading = car.heading;
        car.lastCellX = car.cellX;
        car.lastCycle = car.cycle;
        car.phase = 0;
        // On track 2 on the player's third cycle, a car placed at cells 249 to 255 stays
        // inactive with phase 1.
        if (Game.trackId == 2 && car.cellX >= 249 && car.cellX <= 255 && Game.player.cycle == 3) {
            car.active = false;
            car.phase = 1;
        }
    }

    private int speedStep;
    private int lastOffRoad;
    private int varianceChance;
    private static int savedPaletteSlot;
    static boolean showMarkers;
    static boolean markersDirty;
    private static int hitCooldown = 0;
    private static int spawnCooldown = 0;
    private static int head = 0;

    final void spawn(int startCycle, int startCellX, int startHeading, int startPosY, int startRate) {
        if (kind == 0) {
            leanFrame = 0;
            flashFrame = 2;
            jitterY = 0;
            jitterTimer = FixedPointThresholds.firstJitterDelay;
            smokeTimer = 0;
        }
        angle = 0;
        steer = 0;
        posY = startPosY;
        lastPosY = posY;
        bounce = 0;
        hitCooldown = 0;
        cycle = startCycle;
        cellX = startCellX;
        heading = startHeading;
        // advance runs after posY, angle and steer are reset, so curve scaling uses startPosY.
        // lastCycle, lastHeading and lastCellX below record the position after that first step.
        advance(startRate);
        lastCycle = cycle;
        lastHeading = heading;
        lastCellX = cellX;
        altitude = 0;
        verticalSpeed = 0;
        forcedJump = false;
        jumpRow = -1;
        bobPhase = 0;
        speed = 0;
        speedStep = 0;
        trackStep = 0;
        driveState = 2;
        goalSpeed = baseRate;
        gear = 1;
        retreating = false;
        dead = false;
        blocked = false;
        crashFrame = 0;
        crashTimer = 0;
        attackCharge = 0;
        lateralSpeed = 0;
        driftDir = 0;
        driftEntering = false;
        flashDelay = FixedPointThresholds.fixedMax;
        phase = -1;
        offRoad = 0;
        lastOffRoad = offRoad;
        if (kind == 3 || kind == 2 || kind == 7 || kind == 8) {
            active = false;
        } else {
            active = true;
        }
        oncomingLane = false;
        // In mode 2 a kind 1 unit's maxHitPoints is doubled before it is copied into hitPoints, which
        // takeHit drains as damage.
        if (Game.mode == 2 && kind == 1) {
            hitPoints = maxHitPoints;
            hitPoints = hitPoints << 1;
            maxHitPoints = hitPoints;
        }
        hitPoints = maxHitPoints;
        flashFrame = 4;
        flashDelay = Game.shadedCells[cellX] ? FixedPointThresholds.fixedHalf : FixedPointThresholds.fixedMax;
        aiDelay = 0;
    }

    private void takeHit() {
        // hitCooldown is static. While it is nonzero after any hit, no unit takes damage.
        if (hitCooldown != 0) {
            return;
        }
        if (kind == 1 || kind == 3) {
            // The player's driveState sets the dice count: 3 through 7 roll that many d6, anything
            // else rolls 2d6. Difficulty 4 then doubles the total, and hitPoints stops at 0.
            int damage = Game.rollDice(2, 6);
            if (Game.player.driveState == 3) {
                damage = Game.rollDice(3, 6);
            } else if (Game.player.driveState == 4) {
                damage = Game.rollDice(4, 6);
            } else if (Game.player.driveState == 5) {
                damage = Game.rollDice(5, 6);
            } else if (Game.player.driveState == 6) {
                damage = Game.rollDice(6, 6);
            } else if (Game.player.driveState == 7) {
                damage = Game.rollDice(7, 6);
            }
            if (Game.difficulty == 4) {
                damage = damage << 1;
            }
            hitPoints = hitPoints - damage;
            hitCooldown = 15;
            if (hitPoints < 0) {
                hitPoints = 0;
            }
        }
    }

    public final void loadFrameOffsets(SpriteRenderer renderer, int anim) {
        frameOffsets[anim] = new short[62];
        // Every slot starts at -999, so parts the renderer doesn't list stay marked absent. Part
        // ids of 31 or more don't fit the 62 slots and are dropped.
        for (int k = 0; k < frameOffsets[anim].length; k++) {
            frameOffsets[anim][k] = -999;
        }
        for (int k = 0; k < renderer.getChildCount(anim); k++) {
            int part;
            if ((part = renderer.getChildId(anim, k)) < 31) {
                frameOffsets[anim][part << 1] = (short) renderer.getChildX(anim, k);
                frameOffsets[anim][(part << 1) + 1] = (short) renderer.getChildY(anim, k);
            }
        }
    }

    final void advance(int amount) {
        if (Game.curves[cellX] != 0 && kind != 2) {
            int curveFactor =  Game.fromFixed(((Settings.fixedScale<<10)<<12) / Math.abs(Game.curves[this.cellX]));
            // The divisor is curveFactor plus or minus posY. On a positive curve a positive posY
            // lengthens the divisor and so shortens the step; on a negative curve it does the
            // opposite. A zero divisor keeps the unscaled amount.
            int divisor = curveFactor + (( Game.curves[this.cellX] > 0)?this.posY:-this.posY);
            if (divisor != 0) {
                amount = Game.fromFixed( curveFactor * (((Settings.fixedScale*amount)<<12)/divisor) / Settings.fixedScale);
            }
        }
        if (kind == 0 && offRoad != 2 && edgeLock <= 0) {
            int drift = Game.fromFixed(( Game.curves[cellX] * amount / 1024)*2252);
            if (Game.driftDisabled  || driftDir != 0 || driveState == 1) {
                drift = 0;
            }
            if (heading + amount < 1024) {
                if (driftDir == 0) {
                    angle += drift;
                    steer += drift;
                    Game.cameraX += drift;
                }
            } else if (!Game.driftDisabled && driveState != 1) {
                // The step crosses a cell edge, so drift is split by cell: first the part up to
                // 1024 on the current cell, then whole cells, then the remainder on the last cell.
                // Each part uses that cell's own curve.
                int rem = amount;
                int del = 1024-heading;
                int firstDrift=Game.fromFixed(( Game.curves[cellX] * del / 1024)*2252);
                if (driftDir == 0) {
                    angle += firstDrift;
                    steer += firstDrift;
                    Game.cameraX += firstDrift;
                }
                rem -= del;
                int cell = cellX;
                // The test is strict, so a remainder of exactly 1024 is handled by the partial
                // branch below, which scales it by 1024/1024.
                while (rem > 1024) {
                    cell++;
                    if (cell == Game.trackLength) {
                        cell = 0;
                    }
                    del =  Game.fromFixed(Game.curves[cell]*2252);
                    if (driftDir == 0) {
                        angle += del;
                        steer += del;
                        Game.cameraX += del;
                    }
                    rem -= 1024;
                }
                if (rem > 0) {
                    cell++;
                    if (cell == Game.trackLength) {
                        cell = 0;
                    }
                    del =  Game.fromFixed(( Game.curves[cell] * rem / 1024)*2252);
                    if (driftDir == 0) {
                        angle += del;
                        steer += del;
                        Game.cameraX += del;
                    }
                }
            }
            int panLimit = Settings.panLimit;
            int slowSpeed = Game.toSpeed(120);
            int fastSpeed = Game.toSpeed(300);
            int steerLimit;
            if (speed > fastSpeed) {
                steerLimit = Settings.steerLimitFast;
            } else {
                // The limit falls linearly from steerLimitSlow at Game.toSpeed(120) by
                // steerLimitRange at Game.toSpeed(300). Below Game.toSpeed(120) the same line
                // continues and gives a limit above steerLimitSlow.
                steerLimit = Settings.steerLimitSlow - Settings.steerLimitRange * (speed - slowSpeed)/(fastSpeed - slowSpeed);
            }
            if (angle > steerLimit) {
                angle = steerLimit;
            } else if (angle < -steerLimit) {
                angle = -steerLimit;
            }
            if (driftDir == 0) {
                if (steer > steerLimit) {
                    steer = steerLimit;
                } else if (steer < -steerLimit) {
                    steer = -steerLimit;
                }
            }
            if (this != Game.player || !dead) {
                scrollCamera();
            }
            // The pan clamp runs after scrollCamera, so the value left in Game.cameraX stays within
            // plus or minus panLimit.
            if (driftDir == 0) {
                if (Game.cameraX > panLimit) {
                    Game.cameraX = panLimit;
                } else if (Game.cameraX < -panLimit) {
                    Game.cameraX = -panLimit;
                }
            }
        }

        heading += amount;
        // heading is kept in 0..1023 within cellX. Each 1024 carried moves one cell and wraps at
        // trackLength, which counts a cycle. Only kind 0 keeps curveSum and hillSum, adding on the
        // way forward and subtracting on the way back so the sums match the cells passed.
        while (heading >= 1024) {

            if (kind == 0) {
                Game.curveSum += Game.curves[cellX];
                Game.hillSum += Game.slopes[cellX];
            }
            heading -= 1024;
            cellX++;
            if (cellX >= Game.trackLength) {
                cycle++;
                cellX = 0;
                // The event fires only on finishing laps 2 through lapCount, not when the first
                // lap starts.
                if (kind == 0 && cycle > 1 && cycle <= Game.lapCount) {
                    Game.triggerEvent(2);
                }
            }
        }
        while (heading < 0) {

            heading += 1024;
            cellX--;
            if (cellX < 0) {
                cellX = Game.trackLength - 1;
                cycle--;
            }
            if (kind == 0) {
                Game.curveSum -= Game.curves[cellX];
                Game.hillSum -= Game.slopes[cellX];
            }
        }
    }

    final void loadModel() {
        if (Game.sprites[Game.unitDefs[actionId][4]] == null) {
            Game.sprites[Game.unitDefs[actionId][4]] = Game.loadSprite(Game.unitDefs[actionId][4], 0, false);
        }
        sprite = Game.sprites[Game.unitDefs[actionId][4]];
    }

    static void loadPlayerAssets() {
        int spriteId = Game.unitDefs[Game.player.actionId][4];
        if (Game.sprites[15] == null) {
            Game.sprites[15] = Game.loadSprite(15, 0, false);
        }
        if (Game.effectsEnabled && Game.sprites[27] == null) {
            Game.sprites[27] = Game.loadSprite(27, 0, false);
        }
        if (Game.sprites[20] == null && Game.overlayEnabled) {
            Game.sprites[20] = Game.loadSprite(20, 0, false);
            Game.sprites[20].reset();
            Game.sprites[20].play(0, -1);
        }
        // The sprite's original palette slot is saved before slot 5 is overwritten with the
        // player's palette. The player's sprite must already be loaded.
        int slot = Game.sprites[spriteId].getCurrentFrame();
        Game.sprites[spriteId].clearCacheSlot(slot, -1);
        Game.sprites[spriteId].darken(5, (int[]) Game.sprites[spriteId].getFrameColors(Game.player.bodyPalette), slot);
        savedPaletteSlot = slot;
        Game.sprites[spriteId].cacheFrame(Game.player.bodyPalette, 29, -1, -1);
        Game.sprites[Game.unitDefs[Game.player.actionId][6]] = Game.loadSprite(Game.unitDefs[Game.player.actionId][6], 1, true);
    }

    final void releaseModel() {
        if (Game.sprites[Game.unitDefs[actionId][6]] != null) {
            Game.unloadSprite(Game.unitDefs[actionId][6]);
            // Slots are nulled so the next loadModel loads again rather than reusing an unloaded
            // sprite.
            Game.sprites[Game.unitDefs[actionId][6]] = null;
        }
        if (Game.sprites[Game.unitDefs[actionId][4]] != null) {
            Game.unloadSprite(Game.unitDefs[actionId][4]);
            Game.sprites[Game.unitDefs[actionId][4]] = null;
        }
    }

    public final void initOpponent(int slot) {
        Game.units[slot].kind = 1;
        Game.setupUnit(true, Game.unitDefs[Game.units[slot].actionId][7], Game.units[slot]);
        Game.units[slot].active = true;
        Game.units[slot].phase = 0;
        // Each slot reads four entries at slot*4, so the 28-entry table covers slots 0 to 6.
        Game.units[slot].dragPercent = opponentStats[(slot << 2) + 1];
        Game.units[slot].varianceChance = opponentStats[slot << 2];
        int variation = 0;
        if (Game.randomRange(0, 100) < varianceChance) {
            variation = Game.randomRange(-10, 11);
        }
        // Skill gets the optional variation and is then clamped to 0..100.
        Game.units[slot].baseEnginePower = opponentStats[(slot << 2) + 2] + variation;
        Game.units[slot].baseEnginePower = Game.units[slot].baseEnginePower < 0 ? 0 : Game.units[slot].baseEnginePower;
        Game.units[slot].baseEnginePower = Game.units[slot].baseEnginePower > 100 ? 100 : Game.units[slot].baseEnginePower;
        Game.units[slot].decelPercent = opponentStats[(slot << 2) + 3];
    }

    public final void scaleStats(int percent) {
        // Multiplying before dividing keeps precision. For example, percent 20 with boostTop3 50
        // gives 120*50/100 = 60.
        boostTop3 = (percent + 100) * boostTop3 / 100;
        boostTop4 = (percent + 100) * boostTop4 / 100;
        boostTop5 = (percent + 100) * boostTop5 / 100;
        boostTop6 = (percent + 100) * boostTop6 / 100;
    }

    static final int roadblockGap() {
        int offset = 70;
        if (Game.mode == 2) {
            int k;
            for (k=0; k < Game.trackList.length; k++) {
                // If the current track is not in trackList, the default offset 70 is returned.
                if (Game.trackId == Game.trackList[k]) {
                    return 45 + k;
                }
            }
        } else if (Game.mode == 7) {
            return 11 + Game.randomRange(0,6);
        }
        return offset;
    }

    private void followPosition(Unit leader, int offset) {
        cycle = leader.cycle;
        // A single wrap is done, so offset must be smaller than trackLength in magnitude.
        cellX = leader.cellX + offset;
        if (cellX < 0) {
            cycle--;
            cellX += Game.trackLength;
        } else if (cellX >= Game.trackLength) {
            cycle++;
            cellX -= Game.trackLength;
        }
    }

    private void copyFrom(Unit src, int amount) {
        cellX = src.cellX;
        heading = src.heading;
        advance(amount);
    }

    private static Unit findById(int id) {
        // Ids run from 1 to units.length-1. The first unit whose racePos matches is returned.
        if (id < 1 || id > Game.units.length - 1) {
            return null;
        }
        for (int i = 0; i < Game.units.length; i++) {
            if (Game.units[i].racePos == id) {
                return Game.units[i];
            }
        }
        return null;
    }

    private int getTrackIndex() {
        if (racePos <= 0) {
            return -1;
        }
        // racePos is 1-based. Zero or less means no track index.
        return racePos - 1;
    }

    final void tick(int elapsed) {
        if (!active) {
            return;
        }
        if (Game.cullDistantHazards && !Game.shieldActive && Game.roadblockUnit.gapTo(Game.player) > 6144) {
            active = false;
        }
        // Phase 0 means waiting on track, 1 means it has struck the player, and 2 means it has
        // been knocked away.
        if (phase == 0) {
            if (checkCollision(Game.player, false)) {
                // A player with driveState of 5 or more and no shield knocks the hazard away instead
                // of being hit. With a shield, the hit uses up both the shield and the hazard.
                if (Game.player.driveState >= 5 && !Game.shieldActive) {
                    phase = 2;
                    bobPhase = 100;
                    crashTimer = Settings.hazardEffectTime;
                } else {
                    Game.onHazardHit();
                    Game.player.applyEffect(this, 16, Game.player.speed);
                    if (!Game.shieldActive) {
                        phase = 1;
                    } else {
                        active = false;
                        Game.shieldActive = false;
                    }
                }
            } else if (gapTo(Game.player) < -1024 && Game.player.cycle != 0){
                active = false;
                Game.shieldActive = false;
            }
            for (int i=0; i < Game.units.length; i++) {
                if (Game.units[i] == null || Game.player == Game.units[i]) {
                    continue;
                }
                // Other units are hit without any phase change, so they can be hit again on later
                // ticks.
                if (checkCollision(Game.units[i], false)) {
                    Game.units[i].applyEffect(this, 16, Game.units[i].speed);
                }
            }
        } else if (phase == 2) {
            if (crashTimer > 0) {
                crashTimer -= elapsed;
            }

            // In phase 2 the hazard sits bobPhase heading units ahead of the player. bobPhase
            // drops by elapsed*200/4096, so it falls back, and it is removed below -1000.
            copyFrom(Game.player, bobPhase);
            if (posY > 0) {
                // posY closes elapsed/4096 of the gap to 200 past the bound on its own side. For
                // example, elapsed 1024 and a gap of 400 move it 100. elapsed is clamped to
                // 0..maxStep.
                posY += (Math.min(Math.max(elapsed, 0), Game.maxStep) * (bottomBound()+200 - posY)) >> 12;
            } else {
                posY += (Math.min(Math.max(elapsed, 0), Game.maxStep) * (topBound()-200 - posY)) >> 12;
            }
            bobPhase -= (elapsed*200) >> 12;
            if (bobPhase < -1000) {
                active = false;
                Game.shieldActive = false;
            }
        }
    }

    static void resetParticles() {
        // Only lives are cleared. The other arrays are rewritten on the next spawn into each slot.
        for (int k = 0; k < 5; k++) {
            particleLife[k] = 0;
        }
        spawnCooldown = 0;
        head = 0;
    }

    static void updateParticles(int elapsed, int life, int spread, boolean spawn) {
        for (int k = 0; k < 5; k++) {
            if (particleLife[k] > 0) {
                particleLife[k] -= elapsed;
            }
        }
        if (spawn) {
            // The spawn cooldown only counts down while spawning is requested.
            if (spawnCooldown > 0) {
                spawnCooldown -= elapsed;
            }
            if (spawnCooldown <= 0) {
                // Writing at head overwrites the oldest of the five particles.
                particleLife[head] = life;
                particleMaxLife[head] = life;
                spawnCooldown = FixedPointThresholds.particleInterval;
                particleX[head] = Game.randomRange(-spread, spread + 1);
                particleY[head] = 0;
                head = (head + 1) % 5;
            }
        }
    }

    int subKind;
    private boolean braking;
    int maxSpeed;
    int[] frameData;
    int targetSpeed;
    int acceleration;
    int turnRate;
    int tick;
    private int steerInput;
    static SpriteRenderer screen = null;
    private static boolean introShown;
    private static boolean demoMode;

    /**
     * Per-frame step for any unit, driven by elapsed dt. The order is timers and death handling,
     * then bounce, then edge clamping and the cell scan, then the per-kind update chosen by kind.
     * Kinds 0, 1, 2, 3, 7 and 8 each have their own update.
     */
    final void updateUnit(int dt) {
        // A dead unit's crashTimer is floored at 0. A live unit's crashTimer may go negative, because
        // it is only ever tested with <= 0.
        if (dead) {
            if (crashTimer > dt)
                crashTimer -= dt;
            else
                crashTimer = 0;
            if (kind == 0) {
                // Friction factor is min(frictionLimit, max(dt*3/2, 0)) in 1/4096 units. With
                // dt=16 the factor is 24, so a speed of 4096 loses 24. The shift floors the
                // negative product, so while the factor is above zero even a speed of 100 loses
                // at least 1.
                speed += speed * -Math.min(Game.frictionLimit, Math.max(dt * 3 >> 1, 0)) >> 12;
                lateralSpeed += lateralSpeed * -Math.min(Game.frictionLimit, Math.max(dt * 3 >> 1, 0)) >> 12;
                // The round ends only once the dead player has nearly stopped, is grounded, has no
                // timer left and the game is not frozen.
                if (speed < 11377 && Math.abs(lateralSpeed) < 50 && altitude == 0 && crashTimer == 0 && !Game.frozen)
                    if ((Game.copUnit.active && !Game.copUnit.dead) || (Game.roadblockUnit.active && Game.roadblockUnit.phase == 1))
                        Game.endRound();
                    else {
                        Game.resultValue = Settings.defaultResult;
                        Game.setState(31);
                    }
            } else if (!Game.frozen) {
                int max;
                // An opponent's cap is 28/32 of the player's speed minus 5688. A player speed of
                // 40960 gives 35840 - 5688 = 30152. A negative cap drops it to 0 just below.
                if ((max = (Game.player.speed * 28 >> 5) - 5688) < speed)
                    speed = max;
                if (speed <= 0) {
                    speed = 0;
                    lateralSpeed = 0;
                }
                // When the timer runs out the unit comes back. In mode 9 it is hidden instead
                // of revived.
                if (crashTimer <= 0) {
                    retreating = false;
                    if (Game.mode != 9)
                        dead = false;
                    else
                        active = false;
                    if (kind == 1) {
                        if (blocked && Game.mode == 3) {
                            spawn(cycle, cellX, heading, 0, 0);
                            followPosition(Game.player, 12);
                            speed = baseRate / 2;
                            aiState = 2;
                        } else if (Game.mode == 9)
                            ;
                        else if (Game.mode != 5 || Game.playerPlace >= racePos + 1)
                            if (flipPending) {
                                spawn(cycle, cellX, heading,
                                        0, 0);
                                flipPending = false;
                            } else {
                                // Skips two rows with wraparound. For example, cellX 9 with
                                // trackLength 10 gives row 1. trackLength must be above zero.
                                int spawnCell = (cellX + 2) % Game.trackLength;
                                spawn(cycle, spawnCell, heading, 0, 0);
                            }
                    } else if (kind == 3)
                        Game.copUnit.active = false;
                    else if (kind == 7) {
                        if (Game.bomberEnabled)
                            Game.bomberUnit.active = false;
                    } else if (kind == 8 && Game.chaserActive)
                        Game.chaserUnit.active = false;
                }
            }
        } else if (crashTimer > 0) {
            crashTimer -= dt;
            if (crashTimer <= 0) {
                retreating = false;
            }
        }
        // Each update moves posY 20 toward the sign of bounce and takes 20 off bounce's size. A
        // bounce of 60 finishes in three updates, and a kind-3 unit then enters phase 2.
        if (bounce != 0) {
            posY += bounce > 0 ? 20 : -20;
            bounce += bounce > 0 ? -20 : 20;
            if (bounce == 0 && kind == 3) {
                phase = 2;
            }
        }
        if (!Game.frozen) {
            // bounds is read at 5 plus and minus leanFrame, so leanFrame must keep both indices
            // inside the array.
            int upExtent = bounds[5 + leanFrame];
            int downExtent = bounds[5 - leanFrame];
            // These edges are taken before posY is clamped below, so the cell scan tests the
            // unclamped position.
            int topEdge = posY - upExtent;
            int bottomEdge = posY + downExtent;
            int leftBlocked = Game.blockedLeft(cellX);
            int leftSlope = Game.lowerSlope(cellX);
            int rightBlocked = Game.blockedRight(cellX);
            int rightSlope = Game.upperSlope(cellX);
            if (kind == 0) {
                int lowerLimit = -Game.halfTrackWidth + leftBlocked * Game.tileSize -
                        (leftSlope * Game.tileSize >> 1);
                int upperLimit = Game.halfTrackWidth - rightBlocked * Game.tileSize +
                        (rightSlope * Game.tileSize >> 1);
                // On hitting the edge while grounded with no slope cell, the unit is bumped and
                // held, and it loses 1/16 of its speed when fast enough. Otherwise the angle and
                // camera anchor reset, but only when steerInput is 0.
                if (posY < lowerLimit + upExtent) {
                    if (driftDir != 0 && Game.levelType != 2) {
                        bumpedWall = true;
                    }
                    posY = lowerLimit + upExtent;
                    if (leftSlope == 0 && altitude == 0) {
                        applyEffect(null, 128, speed);
                        edgeLock = FixedPointThresholds.holdDuration;
                        if (driveState < 5 && speed >= Game.toSpeed(10)) {
                            speed = speed - (speed >> 4);
                        }
                    } else if (steerInput == 0) {
                        angle = 0;
                        steer = 0;
                    }
                }
                if (posY > upperLimit - downExtent) {
                    if (driftDir != 0 && Game.levelType != 2) {
                        bumpedWall = true;
                    }
                    posY = upperLimit - downExtent;
                    if (rightSlope == 0 && altitude == 0) {
                        applyEffect(null, 256, speed);
                        edgeLock = FixedPointThresholds.holdDuration;
                        if (driveState < 5 && speed >= Game.toSpeed(10)) {
                            speed = speed - (speed >> 4);
                        }
                    } else if (steerInput == 0) {
                        angle = 0;
                        steer = 0;
                    }
                }
                // The cells of row cellX are scanned only while lastCellX differs from cellX.
                if (lastCellX != cellX) {
                    int missCount = 0;
                    int itemCount = 0;
                    for (int j = 0; j < Game.columnsPerRow; j++) {
                        // Cells are stored row-major, columnsPerRow per row.
                        int cellIndex = cellX * Game.columnsPerRow + j;
                        int cellWord;
                        // the top four bits of a cell give its type: 3 = shape, 1 = item
                        if (((cellWord = Game.cellData[cellIndex]) >> 28 & 0xf) == 3) {
                            int shapeId = cellWord & 0xffff;
                            if (Game.chunkData[shapeId] != null) {
                                // Either of bits 17–18 set mirrors the shape. Its extents are then
                                // negated and swapped, and measured from the lower side of the
                                // track.
                                int flipped = (cellWord >> 17 & 3) != 0 ? 1 : 0;
                                int offsetAdj = Game.cellOffset(cellIndex);
                                int x0;
                                int x1;
                                if (flipped != 0) {
                                    x0 = -Game.chunkData[shapeId][1] - offsetAdj - Game.halfTrackWidth + leftBlocked * Game.tileSize;
                                    x1 = -Game.chunkData[shapeId][0] - offsetAdj - Game.halfTrackWidth + leftBlocked * Game.tileSize;
                                } else {
                                    x0 = Game.chunkData[shapeId][0] + offsetAdj + Game.halfTrackWidth - rightBlocked * Game.tileSize;
                                    x1 = Game.chunkData[shapeId][1] + offsetAdj + Game.halfTrackWidth - rightBlocked * Game.tileSize;
                                }
                                applyCellTrap(shapeId, cellIndex, cellX, topEdge, bottomEdge, x0, x1, true);
                            }
                        } else if ((cellWord >> 28 & 0xf) == 1 && !Game.frozen) {
                            int itemIndex = cellWord & 0xffff;
                            // Each item is seven shorts: type, shape, value, required cycle, an
                            // unread slot, x shift and state. Only state 0 items react. Setting
                            // state 2 stops an item firing twice.
                            short trapType = Game.items[itemIndex * 7];
                            short value = Game.items[itemIndex * 7 + 2];
                            short requiredCycle = Game.items[itemIndex * 7 + 3];
                            short xShift = Game.items[itemIndex * 7 + 5];
                            short state = Game.items[itemIndex * 7 + 6];
                            short shape = Game.items[itemIndex * 7 + 1];
                            // The item's x origin.
                            int originX = xShift + Game.halfTrackWidth -
                                    rightBlocked * Game.tileSize;
                            int x0 = Game.chunkData[shape][0] + originX;
                            int x1 = Game.chunkData[shape][1] + originX;
                            // A requiredCycle of -1 matches every cycle.
                            if ((requiredCycle == cycle || requiredCycle == -1) &&
                                    state == 0) {
                                if (trapType == 6) {
                                    applyCellTrap(shape, cellIndex, cellX, topEdge, bottomEdge, x0, x1, true);
                                } else if (trapType == 0) {
                                    // A value of -1 selects the default: 25 time units here and
                                    // 400 points for type 1.
                                    if (value == -1) {
                                        value = 25;
                                    }
                                    // Inclusive overlap of the span [topEdge, bottomEdge] with
                                    // [x0, x1].
                                    if (topEdge <= x1 && bottomEdge >= x0) {
                                        applyMode(trapType);
                                        Game.addTime(value * Util.timeUnit);
                                        Game.showMessage(Game.text(1134), 36, 93);
                                        Game.items[itemIndex * 7 + 6] = 2;
                                        if (!Game.isSoundPlaying(30)) {
                                            Game.playSound(30, true, true);
                                        }
                                    }
                                } else if (trapType == 1) {
                                    if (value == -1) {
                                        value = 400;
                                    }
                                    if (topEdge <= x1 && bottomEdge >= x0) {
                                        applyMode(trapType);
                                        Game.showPickupPoints(value);
                                        Game.stats[6][1] += value;
                                        Game.score += value;
                                        Game.items[itemIndex * 7 + 6] = 2;
                                        if (!Game.isSoundPlaying(29)) {
                                            Game.playSound(29, true, true);
                                        }
                                    }
                                } else if (trapType == 9 || trapType == 11 || trapType == 12) {
                                    if (value == -1) {
                                        if (trapType == 12) {
                                            ;
                                        } else {
                                            value = 1;
                                        }
                                    }
                                    // itemCount counts every active item of these types in the row.
                                    // missCount counts the ones not touched, including any passed
                                    // while airborne.
                                    itemCount++;
                                    boolean grounded = altitude == 0;
                                    if (grounded && topEdge <= x1 && bottomEdge >= x0) {
                                        if (driftDir != 0 && trapType != 12 &&
                                                Game.levelType != 2) {
                                            bumpedWall = true;
                                        }
                                        if (Game.levelType != 5 && (Game.mode == 1 || Game.mode == 4)) {
                                            speed >>= 1;
                                        }
                                        Game.vibrate(500, 1, 0, 3);
                                        if (trapType == 9) {
                                            Game.playSound(32, false, false);
                                        } else if (trapType == 11) {
                                            Game.playSound(25, false, false);
                                        }
                                        Game.playSound(8, 0);
                                        if (Game.mode == 1) {
                                            if (trapType == 12) {
                                                ;
                                            } else {
                                                Game.cash += value * 1000;
                                                // Shows the cash gained. A value of 1 displays the
                                                // formatted 1000.
                                                Game.showMessage(new StringBuffer().append("+ ").append(Game.formatNumber(value * 1000)).toString(), 36, 94);
                                                Game.refreshHud();
                                            }
                                        } else {
                                            Game.hitCounter += value;
                                        }
                                        Game.items[itemIndex * 7 + 6] = 2;
                                    } else {
                                        missCount++;
                                    }
                                } else if (trapType == 10 && topEdge <= x1 &&
                                        bottomEdge >= x0) {
                                    applyMode(trapType);
                                    Game.items[itemIndex * 7 + 6] = 2;
                                }
                            }
                        }
                    }
                    // The bonus is awarded only when every such item in the row was avoided. For
                    // example, three avoided give 300.
                    if (!Game.frozen && itemCount > 0 && Game.mode == 1 && driveState != 1 && missCount == itemCount) {
                        int bonus = itemCount * 100;
                        Game.showBonusPoints(bonus);
                        Game.score += bonus;
                        Game.stats[7][1] += bonus;
                    }
                }
            } else if (kind == 1) {
                updateTraps();
            } else if (kind == 2 && kind == 2) {
                int lowerLimit = -Game.halfTrackWidth + leftBlocked * Game.tileSize -
                        (leftSlope * Game.tileSize >> 1);
                int upperLimit = Game.halfTrackWidth - rightBlocked * Game.tileSize +
                        (rightSlope * Game.tileSize >> 1);
                if (posY < lowerLimit + upExtent) {
                    posY = lowerLimit + upExtent;
                }
                if (posY > upperLimit - downExtent) {
                    posY = upperLimit - downExtent;
                }
            }
        }
        if (kind == 0) {
            updatePlayer(dt);
            pose = 4 + leanFrame;
        } else if (kind == 1) {
            if (aiState != 0) {
                updateAi(dt);
                if (!dead && active) {
                    checkCollision(Game.player, false);
                }
            }
        } else if (kind == 3) {
            followPlayer(dt);
            if (!dead && active) {
                checkCollision(Game.player, false);
            }
        } else if (kind == 2) {
            updateObstacle(dt);
            if (!dead && this.active) {
                // Obstacles test against every unit slot, skipping null slots. They bounce off the
                // rival or helper when touching them.
                for (int i = 0; i < Game.units.length; i++) {
                    if (Game.units[i] != null && this.active) {
                        checkCollision(Game.units[i], false);
                    }
                }
                if (Game.roadblockUnit.active && Game.roadblockUnit.phase == 1 && checkCollision(Game.roadblockUnit, false))
                    applyEffect(this, 16, speed);
                if (Game.bomberEnabled && checkCollision(Game.bomberUnit, false))
                    applyEffect(this, 16, speed);
                if (checkCollision(Game.player, false) && Game.player.driveState != 6) {
                    // A player with actionId 2 is not bumped. Instead the speed difference passes
                    // into this obstacle and the player's speed is halved.
                    if (Game.player.actionId != 2)
                        Game.player.applyEffect(this, 16, Game.player.speed);
                    else {
                        resolveHit(Game.player, this, Math.abs(Game.player.speed - speed));
                        Game.player.speed = Game.player.speed / 2;
                    }
                }
            }
        } else if (kind == 7) {
            if (Game.bomberEnabled) {
                updateEscort(dt);
                if (!dead && this.active) {
                    checkCollision(Game.player, false);
                }
            }
        } else if (kind == 8 && Game.chaserActive) {
            updateChase(dt);
            if (!dead && this.active) {
                checkCollision(Game.player, false);
            }
        }
        if (kind == 0 || kind == 1) {
            computeFlags();
        }
        // hitCooldown is static and every unit's update decrements it, so it runs down once per
        // updated unit, not once per frame.
        if (hitCooldown > 0) {
            hitCooldown--;
        }
    }

    /**
     * Moves the camera or its anchor according to driftDir, driftEntering and steerInput. offset is
     * taken before anything changes.
     */
    private void scrollCamera() {
        int offset = steer - Game.cameraX;
        if (driftDir != 0) {
            // While tracking, the camera stays within cameraLead of steer and is snapped back
            // when it strays further.
            if (driftEntering) {
                int lead;
                if ((lead = steer - Game.cameraX) > Settings.cameraLead) {
                    Game.cameraX = steer - Settings.cameraLead;
                    return;
                }
                if (lead < -Settings.cameraLead) {
                    Game.cameraX = steer + Settings.cameraLead;
                    return;
                }
            } else if (driftDir == -1) {
                // driftDir -1 puts the camera cameraLead ahead of the anchor, never above 0. Any
                // other nonzero frame puts it behind, never below 0.
                if ((Game.cameraX = steer + Settings.cameraLead) > 0) {
                    Game.cameraX = 0;
                    return;
                }
            } else if ((Game.cameraX = steer - Settings.cameraLead) < 0) {
                Game.cameraX = 0;
                return;
            }
        } else if (steerInput == 0) {
            // With no lag, the anchor drifts 5 units per call toward the camera and stops on it
            // without passing.
            if (offset > 0) {
                steer = steer - 5;
                if (steer < Game.cameraX) {
                    steer = Game.cameraX;
                    return;
                }
            } else if (offset < 0) {
                steer = steer + 5;
                if (steer > Game.cameraX) {
                    steer = Game.cameraX;
                    return;
                }
            }
        } else {
            // Outside the slack the camera snaps to its edge. Inside it the camera eases by 1/8 of
            // offset, so an offset of 40 moves it 5.
            if (offset > Settings.cameraSlack) {
                Game.cameraX = steer - Settings.cameraSlack;
                return;
            }
            if (offset < -Settings.cameraSlack) {
                Game.cameraX = steer + Settings.cameraSlack;
                return;
            }
            Game.cameraX += offset / 8;
        }
    }

    /**
     * Only positive values shrink. Zero and negatives come back unchanged. A value of 3 with step
     * 5 becomes 0.
     */
    private static int decayTowardZero(int value, int step) {
        if (value > 0 && (value -= step) <= 0)
            value = 0;
        return value;
    }



/**
 * Static fields are shared by every Unit, so the held-key flags, the wobble and shake phases and
 * the sound timers are common to all racers.
 */
    int lap;
    int checkpoint;
    private boolean driftRecovering;
    private int peakAir;
    private int brakeCooldown;
    static int steerTimer;
    static int offroadTimer;
    static int driftSoundTimer;
    static int damageBlink;
    private static boolean ready;
    private static boolean started;
    private static int[] history = new int[5];
    static boolean demo = false;
    private static int brakeHeld = 0;
    private static int steerLeftHeld = 0;
    private static int steerRightHeld = 0;
    private static int wobblePhase = 0;
    private static int wobbleHold = 0;
    private static int shakePhase = 0;
    private static int shakeHold = 0;

    private void updatePlayer(int dt) {
        if (dead) {
            recoveryTimer = 12000;
        }
        if (recoveryTimer > 0) {
            recoveryTimer -= Game.frameStep;
            if (speed > Game.toSpeed(200)) {
                recoveryTimer = 0;
            }
        }
        // engineSoundTimer only counts down above soundSpeed. Adding the interval back keeps the remainder
        // between frames.
        if (speed > Settings.soundSpeed && (engineSoundTimer -= dt) < 0) {
            engineSoundTimer += Settings.soundInterval;
            Game.playSound(speed > Settings.highSoundSpeed ? 1 : 0);
        }
        if (spawnEffectTimer > 0) {
            spawnEffectTimer -= dt;
        }
        if (Game.gameOver) {
            lateralSpeed = 0;
            aggressiveTimer = 0;
            // The product is scaled down by 12 bits. For example, coastDecel 2048 with dt 40
            // removes 20 speed per frame.
            speed -= Tuning.coastDecel * dt >> 12;
            if (speed < 0) {
                speed = 0;
            }
            goalSpeed = speed;
            updatePosition(dt);
            steerTimer += dt;
            // drift back towards the road centre while coasting
            int drag;
            // No drag when stopped. posY is clamped at 0, so it never crosses the centre.
            if ((drag = speed == 0 ? 0 : Game.mulFixed(Game.toSpeed(8), dt) / (10 * Game.scaleFactor / 1024)) != 0) {
                if (posY < 0) {
                    posY += drag;
                    if (posY > 0) {
                        posY = 0;
                    }
                } else if (posY > 0) {
                    posY -= drag;
                    if (posY < 0) {
                        posY = 0;
                    }
                }
            }
            if (!dead) {
                if (cycle <= Game.lapCount && Game.mode == 8) {
                    driveState = 0;
                    leanFrame = 0;
                    resetParticles();
                } else {
                    driveState = 0;
                    if (speed > Game.toSpeed(60)) {
                        if (!airborne && leanFrame == 0) {
                            if (steerTimer > 1228) {
                                // lean against the sum of the next five curves
                                int start = Game.player.cellX;
                                int curveSum = 0;
                                // Reads curves[cellX] through curves[cellX+4] of the player
                                // without wrapping, so the array must reach four cells past the
                                // player's cell.
                                for (int seg = start; seg < start + 5; seg++) {
                                    curveSum += Game.curves[seg];
                                }
                                if (curveSum > 0) {
                                    leanFrame = -2;
                                } else {
                                    leanFrame = 2;
                                }
                                steerTimer = 0;
                            }
                        } else if (steerTimer > 819) {
                            steerTimer = 0;
                            if (leanFrame < 0) {
                                if (!airborne && leanFrame > -4) {
                                    leanFrame--;
                                } else if (airborne && leanFrame < 0) {
                                    leanFrame++;
                                }
                            } else if (leanFrame > 0) {
                                if (!airborne && leanFrame < 4) {
                                    leanFrame++;
                                } else if (airborne && leanFrame > 0) {
                                    leanFrame--;
                                }
                            }
                        }
                        if (altitude == 0) {
                            updateParticles(dt, Tuning.smokeLife, 1, leanFrame != 0 || smokeTimer > Tuning.smokeDuration - Tuning.smokeBurst);
                        }
                    } else {
                        resetParticles();
                    }
                }
            }
            // The gear walks up while speed reaches gearSpeeds[gear] and down while it is below
            // gearSpeeds[gear-1], staying within 1..length-1. For example, gearSpeeds
            // {0,100,200,300} with speed 250 from gear 1 ends in gear 3.
            if (speed == 0) {
                gear = 1;
            } else {
                if (gear <= 0) {
                    gear = 1;
                }
                while (gear < gearSpeeds.length - 1 && speed >= gearSpeeds[gear]) {
                    gear++;
                }
                while (gear > 1 && speed < gearSpeeds[gear - 1]) {
                    gear--;
                }
            }
            // A drift combo still open when the race ends is dropped without being copied to
            // lastDriftScore.
            if (Game.driftTimer > 0) {
                Game.driftTimer = 0;
                Game.playSound(4);
                Game.driftScore = 0;
            }
            if (boostTimer > 0) {
                boostElapsed += Game.frameStep;
                boostTimer -= dt;
                Game.boostGauge -= Game.frameStep * boostDrain;
            }
            // After game over, input, drift, boost, camera and lean handling are all skipped.
            return;
        }
        if (flashFrame >= 3 && flashDelay >= 0) {
            flashDelay -= Game.frameStep;
        }
        // Taken before anything this frame changes altitude. A unit in the air at frame start keeps
        // its current speed as target.
        int wasControllable = altitude == 0 ? 1 : 0;
        brakeHeld = Game.isDown(Game.keyBrake) ? 1 : 0;
        steerLeftHeld = Game.isDown(Game.keySteerLeft) ? 1 : 0;
        steerRightHeld = Game.isDown(Game.keySteerRight) ? 1 : 0;
        int driftLeftHeld = Game.isDown(Game.keyDriftLeft) ? 1 : 0;
        int driftRightHeld = Game.isDown(Game.keyDriftRight) ? 1 : 0;
        boolean actionPressed = Game.isPressed(Game.keyBoost);
        boolean brakePressed = Game.isPressed(Game.keyBrake);
        // Any key other than the brake ends edgeLock early, once it has fallen to holdLockCancel
        // or below.
        if (edgeLock <= Tuning.holdLockCancel && edgeLock > 0 && (driftLeftHeld > 0 || driftRightHeld > 0 || steerLeftHeld > 0 || steerRightHeld > 0)) {
            edgeLock = 0;
        }
        edgeLock = decayTowardZero(edgeLock, dt);
        inputLock = decayTowardZero(inputLock, dt);
        brakeCooldown = decayTowardZero(brakeCooldown, dt);
        stunTimer = decayTowardZero(stunTimer, dt);
        shakeTimer = decayTowardZero(shakeTimer, dt);
        // Steering left counts -1 and steering right +1 below. Holding both cancels steering and
        // also clears both drift keys.
        if (steerLeftHeld != 0 && steerRightHeld != 0) {
            steerLeftHeld = 0;
            steerRightHeld = 0;
            driftLeftHeld = 0;
            driftRightHeld = 0;
        }
        if (inputLock > 0 || stunTimer > 0 || driveState == 1 || Game.gameOver || stunTimer > 0) {
            brakeHeld = 0;
            steerLeftHeld = 0;
            steerRightHeld = 0;
            driftLeftHeld = 0;
            driftRightHeld = 0;
            if (driveState == 1 || Game.gameOver) {
                brakeHeld = 0;
            }
            actionPressed = false;
            brakePressed = false;
        }
        // The action key and brakeCooldown suppress the brake key (brakeHeld).
        if (actionPressed || brakeCooldown > 0) {
            brakeHeld = 0;
            brakePressed = false;
        }
        if (dead && crashTimer < Tuning.crashBrakeTime) {
            brakeHeld = 1;
        }
        // A fresh steer press restarts the hold count. A long hold on a curve can start a drift
        // without a drift key.
        if (Game.isPressed(Game.keySteerLeft) || Game.isPressed(Game.keySteerRight)) {
            steerHeldTime = 0L;
        }
        if (steerLeftHeld > 0 || steerRightHeld > 0) {
            steerHeldTime += dt;
        }
        if (driftDir == 0) {
            int driftHoldLimit = Game.easyMode ? 1500 : 2000;
            if (airborne) {
                driftHoldLimit = 1250;
            }
            if (Game.driftEnabled && speed >= Settings.driftMinSpeed && altitude == 0
                    && (driftLeftHeld > 0 || driftRightHeld > 0 || steerHeldTime > driftHoldLimit && Game.curves[cellX] != 0)) {
                // drift -1 needs a positive curve with drift left or steer left held. drift 1
                // needs a negative curve with drift right or steer right held. A long steer hold
                // passes the outer test but starts nothing unless one of these key and curve pairs
                // matches.
                if (driftLeftHeld <= 0 && steerLeftHeld <= 0 || Game.curves[cellX] <= 0) {
                    if ((driftRightHeld > 0 || steerRightHeld > 0) && Game.curves[cellX] < 0) {
                        driftDir = 1;
                        driftEntering = true;
                        driftRecovering = false;
                        angle = 0;
                        // In driftBoostMode 2, starting a drift from action 2 escalates to boost
                        // stage 3, unless the action key was pressed this frame.
                        if (Game.driftBoostMode == 2 && driveState == 2 && !actionPressed && !dead && gear != 0) {
                            startBoost(3);
                        }
                    }
                } else {
                    driftDir = -1;
                    driftEntering = true;
                    driftRecovering = false;
                    angle = 0;
                    if (Game.driftBoostMode == 2 && driveState == 2 && !actionPressed && !dead && gear != 0) {
                        startBoost(3);
                    }
                }
                if (driftDir != 0) {
                    Game.playSound(12, false, false);
                    if (Game.tutorialFlags[3] == 0 && driftHintFrame == -1) {
                        driftHintFrame = 0;
                    }
                    if (Game.driftTimer <= 0) {
                        Game.startLoop(0);
                    }
                    // Every drift start resets the combo window to 4096, so a new drift within
                    // that time extends the combo. The loop only starts when no combo was open.
                    Game.driftTimer = 4096;
                }
            }
            // The combo countdown runs only while not drifting. When it expires, the score is kept
            // in lastDriftScore.
            if (!Game.gameOver && Game.driftTimer > 0 && (Game.driftTimer -= dt) <= 0) {
                Game.playSound(4);
                Game.lastDriftScore = Game.driftScore;
                Game.driftScore = 0;
            }
        } else if (bumpedWall || speed < Settings.driftMinSpeed || dead || driftDir != 0 && Game.curves[cellX] == 0 || driftDir == -1 && Game.curves[cellX] < 0
                || driftDir == 1 && Game.curves[cellX] > 0) {
            driftDir = 0;
            driftEntering = false;
            driftRecovering = false;
            steer = 0;
            angle = steer;
            driftResetTimer = Tuning.driftResetValue;
            driftHintFrame = -1;
            steerHeldTime = 0L;
            bumpedWall = false;
        }
        if (driftDir != 0) {
            // Adds a flat 8 per frame, whatever dt is. Thresholds are tested highest first, and
            // the banner is only replaced when it differs, so bannerTimer is not reset every
            // frame.
            Game.driftScore += 8;
            if (Game.mode == 4) {
                Game.driftTime += Game.frameStep;
                if (Game.driftScore > 4000) {
                    String s = Game.text(1095);
                    if (!Game.banner.equals(s)) {
                        Game.banner = s;
                        Game.bannerTimer = 30;
                    }
                } else if (Game.driftScore > 2500) {
                    String s = Game.text(1094);
                    if (!Game.banner.equals(s)) {
                        Game.banner = s;
                        Game.bannerTimer = 30;
                    }
                } else if (Game.driftScore > 1000) {
                    String s = Game.text(1093);
                    if (!Game.banner.equals(s)) {
                        Game.banner = s;
                        Game.bannerTimer = 30;
                    }
                }
            }
            // The interval is added back rather than assigned, so the remainder carries over and
            // the average period stays driftSoundInterval.
            if ((driftSoundTimer -= dt) < 0) {
                driftSoundTimer += Settings.driftSoundInterval;
                if (Game.player.driveState != 6) {
                    Game.triggerEffect(Effects.drift);
                }
            }
        }
        if (steerLeftHeld > 0) {
            steerInput = -1;
            if (aggressiveTimer > 0) {
                aggressiveTimer = 0;
            }
        } else if (steerRightHeld > 0) {
            steerInput = 1;
            if (aggressiveTimer > 0) {
                aggressiveTimer = 0;
            }
        } else {
            steerInput = 0;
        }
        // off the road, the ground beside it reduces steering by a percentage
        int gripLoss = 0;
        if (offRoad != 0) {
            switch (Game.surfaceAt(edgeSide, cellX, 3)) {
                case 0:
                    gripLoss = 5;
                    break;
                case 1:
                    gripLoss = 5;
                    break;
                case 2:
                    gripLoss = 0;
                    break;
                default:
                    break;
            }
        }
        // Shifts bind looser than * and /, so this is (steerRate*(100-gripLoss)/100)<<1. For
        // example, steerRate 100 with gripLoss 5 gives 95, then 190 into mulFixed, then halved
        // again after it.
        int steerStep = Game.mulFixed(steerRate * (100 - gripLoss) / 100 << 1, dt) >> 1;
        if (driftDir != 0) {
            steerStep <<= 1;
        }
        int steerDelta = steerInput * steerStep;
        // With no input (or when stopped) and no drift, steer moves half the remaining gap to
        // angle each frame, and cameraX moves by the same amount. For example, steer 40 with
        // angle 0 gives steer 20 and cameraX reduced by 20.
        if (driftDir == 0 && (steerDelta == 0 || speed == 0)) {
            int diff = angle - steer;
            steer += diff >> 1;
            Game.cameraX += diff >> 1;
            steerHeldTime = 0L;
        } else {
            int targetDelta = steerDelta;
            if (steerDelta == 0 || driftEntering) {
                smokeTimer = Tuning.smokeDuration;
            }
            if (driftDir != 0) {
                int turn;
                // Entering phase: steer grows by a full driftSteerStep per frame until it passes
                // min(-turn, maxSteer), then it is clamped and entering ends. After that, steer is
                // compared with the next cell's turn. If steer is above that value, it recovers
                // downward at half a step, and once recovering the player can no longer trim.
                if ((turn = Game.turnAmount(cellX)) < 0) {
                    if (driftEntering) {
                        int limit = -turn < Settings.maxSteer ? -turn : Settings.maxSteer;
                        if (steer > limit) {
                            steer = limit;
                            driftEntering = false;
                        } else {
                            steer = steer + Settings.driftSteerStep;
                        }
                    } else {
                        // The next cell wraps modulo trackLength, so the last segment looks ahead
                        // to segment 0.
                        int limit = -Game.turnAmount((cellX + 1) % Game.trackLength);
                        if (steer > limit) {
                            driftRecovering = true;
                            steer -= Settings.driftSteerStep >> 1;
                            if (steer < limit) {
                                steer = limit;
                            }
                        } else if (!driftRecovering) {
                            angle = 2;
                            // Player trim is a quarter step. Steering left lowers steer down to
                            // minDriftSteer, and steering right adds a second quarter step on top
                            // of the default one, capped at maxSteer.
                            if (steerLeftHeld == 1) {
                                steer -= Settings.driftSteerStep >> 2;
                                if (steer < Settings.minDriftSteer) {
                                    steer = Settings.minDriftSteer;
                                }
                                angle = -1;
                            } else {
                                if (steerRightHeld == 1) {
                                    steer += Settings.driftSteerStep >> 2;
                                    angle = 1;
                                }
                                steer += Settings.driftSteerStep >> 2;
                                if (steer > Settings.maxSteer) {
                                    steer = Settings.maxSteer;
                                }
                            }
                        }
                    }
                } else if (turn > 0) {
                    if (driftEntering) {
                        int limit = turn < Settings.maxSteer ? turn : Settings.maxSteer;
                        if (steer < -limit) {
                            steer = -limit;
                            driftEntering = false;
                        } else {
                            steer = steer - Settings.driftSteerStep;
                        }
                    } else {
                        int limit = -Game.turnAmount((cellX + 1) % Game.trackLength);
                        if (steer >= limit) {
                            if (!driftRecovering) {
                                angle = -2;
                                if (steerRightHeld == 1) {
                                    steer += Settings.driftSteerStep >> 2;
                                    if (steer > -Settings.minDriftSteer) {
                                        steer = -Settings.minDriftSteer;
                                    }
                                    angle = 1;
                                } else {
                                    if (steerLeftHeld == 1) {
                                        steer -= Settings.driftSteerStep >> 2;
                                        angle = -1;
                                    }
                                    steer -= Settings.driftSteerStep >> 2;
                                    if (steer < -Settings.maxSteer) {
                                        steer = -Settings.maxSteer;
                                    }
                                }
                            }
                        } else {
                            driftRecovering = true;
                            steer += Settings.driftSteerStep >> 1;
                            if (steer > limit) {
                                steer = limit;
                            }
                        }
                    }
                }
            } else {
                // The limit shrinks linearly from steerLimitSlow at slowSpeed. Halfway to
                // fastSpeed it is steerLimitSlow - steerLimitRange/2. Below slowSpeed the term
                // turns negative, so the limit rises above steerLimitSlow.
                steer += steerDelta;
                angle += targetDelta;
                int slowSpeed = Game.toSpeed(120);
                int fastSpeed = Game.toSpeed(300);
                int limit;
                if (speed > fastSpeed) {
                    limit = Settings.steerLimitFast;
                } else {
                    limit = Settings.steerLimitSlow - Settings.steerLimitRange * (speed - slowSpeed) / (fastSpeed - slowSpeed);
                }
                angle = angle < -limit ? -limit : angle > limit ? limit : angle;
                steer = steer < -limit ? -limit : steer > limit ? limit : steer;
            }
        }
        if (boostTimer > 0) {
            boostElapsed += Game.frameStep;
            boostTimer -= dt;
            Game.boostGauge -= Game.frameStep * boostDrain;
        }
        // The test is >= 0, so the timer goes negative once and then stops counting.
        if (airborne && aggressiveTimer >= 0) {
            aggressiveTimer -= dt;
            if (aggressiveTimer <= 0) {
                aggressive = false;
            }
        }
        // Action 1 holds the unit at the start. In these modes it is released once the unit is on
        // cell 0 or later with cycle 1.
        if ((Game.mode == 1 || Game.mode == 4 || Game.mode == 3 || Game.mode == 8) && driveState == 1 && cellX >= 0 && cycle == 1) {
            driveState = 2;
            Game.startSignal = 1;
            Game.waiting = false;
        }
        // skipFrame swallows boost input handling for exactly one frame.
        if (!Game.skipFrame) {
            if (!dead && driveState != 1 && (Game.mode != 9 || Game.boostAllowed)) {
                if (actionPressed && gear != 0 && driveState != 0) {
                    // Thresholds are shifted left 12 bits to compare against boostGauge.
                    int level3 = Game.getUpgradeValue(3, 5) << 12;
                    int level4 = Game.getUpgradeValue(4, 5) << 12;
                    int level5 = Game.getUpgradeValue(5, 5) << 12;
                    int gauge = Game.boostGauge;
                    // While a boost is still running, the drain for its remaining time is charged
                    // up front. For example, boostTimer 2048 gives (2048*1000>>12) = 500 units times
                    // boostDrain. The gauge is only written back when a stage is actually entered.
                    if (boostTimer > 0) {
                        gauge -= (boostTimer * 1000 >> 12) * boostDrain;
                    }
                    // Each press climbs one stage. A full gauge goes straight to action 6. Level 3
                    // needs no boost running. Level 4 needs the current action to be 3, and level
                    // 5 needs action 4.
                    if (gauge == Game.boostGaugeFull) {
                        Game.boostGauge = gauge;
                        startBoost(6);
                        Game.onLevelEvent(0, 0);
                    } else if (gauge >= level3 && boostTimer <= 0) {
                        Game.boostGauge = gauge;
                        Game.boostCount++;
                        startBoost(3);
                    } else if (gauge >= level4 && driveState == 3) {
                        Game.boostGauge = gauge;
                        Game.boostCount++;
                        startBoost(4);
                    } else if (gauge >= level5 && driveState == 4) {
                        Game.boostGauge = gauge;
                        Game.boostCount++;
                        startBoost(5);
                        Game.onLevelEvent(1, 0);
                    }
                } else if (boostTimer <= 0) {
                    if (driveState == 6) {
                        Game.showBoostPoints(1000);
                        Game.stats[7][1] += 1000;
                        Game.score += 1000L;
                        Game.updateScore();
                    }
                    driveState = 2;
                    aggressiveTimer = 0;
                    aggressive = false;
                    // Once stopped, effect 11 plays only after moving again and after restartDelay
                    // has run out. In mode 9 without unlock 28, stopped stays set while the effect
                    // is muted.
                    if (speed == 0) {
                        Game.stopped = true;
                        Game.restartDelay = 500;
                    }
                    if (Game.restartDelay > 0) {
                        Game.restartDelay -= Game.frameStep;
                    }
                    if (Game.stopped && speed > 0) {
                        if (!Game.isUnlocked(28) && Game.restartDelay <= 0) {
                            if (Game.mode == 9) {
                                if (!Game.effectMuted) {
                                    Game.playSound(11, false, false);
                                    Game.stopped = false;
                                }
                            } else {
                                Game.playSound(11, false, false);
                                Game.stopped = false;
                            }
                        } else if (Game.restartDelay <= 0) {
                            Game.playSound(11, false, false);
                            Game.stopped = false;
                        }
                    }
                }
            }
        } else {
            Game.skipFrame = false;
        }
        // Braking in a drift ends the drift and starts brakeCooldown, which blocks the brake on
        // the following frames. Braking also cancels any running boost.
        if (brakeHeld > 0) {
            if (driftDir != 0) {
                brakeCooldown = Tuning.brakeCooldownTime;
                driftDir = 0;
                if (driveState > 2) {
                    driveState = 2;
                    boostTimer = 0;
                    aggressiveTimer = 0;
                    aggressive = false;
                }
                if (brakePressed) {
                    Game.playSound(22, false, false);
                }
            } else {
                if (driveState > 2) {
                    boostTimer = 0;
                    aggressiveTimer = 0;
                    aggressive = false;
                }
                if (driveState != 0) {
                    if (brakePressed) {
                        Game.playSound(22, false, false);
                    }
                    smokeTimer = Tuning.smokeDuration;
                    driveState = 0;
                }
            }
        }
        int prevGear = gear;
        if (speed == 0) {
            gear = 1;
        } else {
            if (gear <= 0) {
                gear = 1;
            }
            while (gear < gearSpeeds.length - 1 && speed >= gearSpeeds[gear]) {
                gear++;
            }
            while (gear > 1 && speed < gearSpeeds[gear - 1]) {
                gear--;
            }
        }
        // Boost stages 3 to 7 raise the ceiling by boostTop3, boostTop4, boostTop5, boostTop6 or
        // boostTop7 minus the top gear's speed. For example, a top gear of 300 with boostTop3 360
        // adds 60. Actions 0 and 1 aim for 0.
        if (wasControllable == 0 && !dead) {
            goalSpeed = speed;
        } else if (driveState >= 2) {
            goalSpeed = limitSpeed();
            if (driveState == 3) {
                goalSpeed = goalSpeed + boostTop3 - gearSpeeds[gearSpeeds.length - 1];
            } else if (driveState == 4) {
                goalSpeed = goalSpeed + boostTop4 - gearSpeeds[gearSpeeds.length - 1];
            } else if (driveState == 5) {
                goalSpeed = goalSpeed + boostTop5 - gearSpeeds[gearSpeeds.length - 1];
            } else if (driveState == 6) {
                goalSpeed = goalSpeed + boostTop6 - gearSpeeds[gearSpeeds.length - 1];
            } else if (driveState == 7) {
                goalSpeed = goalSpeed + boostTop7 - gearSpeeds[gearSpeeds.length - 1];
            }
        } else {
            goalSpeed = 0;
        }
        // offRoad 1 costs half the penalty percent. With a penalty of 20, offRoad 1 gives 90%
        // and offRoad 2 gives 80%. Actions 0, 5 and 6 and a unit in the air are exempt.
        if (offRoad != 0 && driveState != 0 && driveState != 5 && driveState != 6 && wasControllable != 0) {
            int penalty = Game.surfaceAt(edgeSide, cellX, 2);
            if (offRoad == 1) {
                goalSpeed = goalSpeed * (100 - penalty / 2) / 100;
            } else {
                goalSpeed = goalSpeed * (100 - penalty) / 100;
            }
            updateSparks(dt);
        }
        if (driveState > 0 && speed == 0) {
            smokeTimer = Tuning.smokeDuration;
        }
        if (smokeTimer > 0) {
            if (driftDir == 0) {
                smokeTimer -= dt;
            }
            if (driveState < 2 && speed < Game.toSpeed(50)) {
                smokeTimer = 0;
            }
        }
        // The bonus starts after bonusDelay of holding the lead and gains bonusStep per frame
        // while held. Losing the lead pays fromFixed(leadPoints) once. Losing it before the delay
        // ends pays nothing.
        if (!Game.gameOver && Game.mode == 2) {
            Game.lastLead = Game.lead;
            Unit leader = null;
            for (int idx = 0; idx < Game.units.length; idx++) {
                if (Game.units[idx].kind == 1) {
                    leader = Game.units[idx];
                    break;
                }
            }
            Game.lead = gapTo(leader);
            if (Game.lastLead <= 0 && Game.lead > 0) {
                Game.leadDelay = Settings.bonusDelay;
            } else if (Game.leadBonus > 0 && Game.lead <= 0) {
                if (Game.leadBonus > 0) {
                    int bonus = Game.fromFixed(Game.leadPoints);
                    Game.score += bonus;
                    Game.stats[7][1] += bonus;
                    Game.showMessage(new StringBuffer().append("+ ").append(bonus).toString(), 36, 91);
                    Game.leadBonus = 0;
                    Game.leadPoints = 0;
                }
            } else if (Game.leadBonus > 0 && Game.lead > 0) {
                Game.leadPoints += Settings.bonusStep;
            } else if (Game.lead > 0) {
                if (Game.leadDelay > 0) {
                    Game.leadDelay -= dt;
                }
                if (Game.leadDelay <= 0) {
                    Game.leadDelay = 0;
                    Game.leadBonus = Settings.bonusDuration;
                    Game.leadPoints += Settings.bonusStep;
                }
            }
        }
        // Runs after goalSpeed and steering are settled. The cycle and cell checks below
        // compare against values as they stand after this call.
        updatePosition(dt);
        if (lastCycle != cycle) {
            Game.dirtyFlags |= 1;
            if (Game.trackId == 2) {
                // cells 246..266 are hidden while cycle 1 or 4 and restored on cycle 3
                if (cycle == 1) {
                    // savedCells has 21 slots, one per cell 246 through 266.
                    for (int cell = 246; cell < 267; cell++) {
                        savedCells[cell - 246] = Game.tiles[cell];
                        Game.tiles[cell] = 0;
                    }
                } else if (cycle == 3) {
                    for (int cell = 246; cell < 267; cell++) {
                        Game.tiles[cell] = savedCells[cell - 246];
                    }
                } else if (cycle == 4) {
                    for (int cell = 246; cell < 267; cell++) {
                        savedCells[cell - 246] = Game.tiles[cell];
                        Game.tiles[cell] = 0;
                    }
                }
            }
        }
        int controllable = altitude == 0 ? 1 : 0;
        if (speed > 0 && controllable != 0) {
            int particle;
            if (offRoad == 2) {
                particle = 4;
                claimMarker(particle, Tuning.damageSmokeTime, 10);
            } else if (offRoad == 1) {
                particle = edgeSide == 1 ? 2 : 3;
                claimMarker(particle, Tuning.damageSmokeTime, 10);
            }
        }
        // Advances only on every eighth tick and only while offRoad differs from lastOffRoad.
        if (offRoad == 2 && lastOffRoad != offRoad && (Game.animTick & 7) == 0) {
            if (damageBlink <= 0) {
                damageBlink = Game.blinkTime;
            } else {
                damageBlink -= Game.frameStep;
            }
        }
        // Flag 0x20 is raised only when fromFixed gives a different value for speed and for speed
        // minus speedStep.
        if (Game.fromFixed(speed << 1) != Game.fromFixed(speed - speedStep << 1)) {
            Game.dirtyFlags |= 0x20;
        }
        if (posY >= Game.roadHalfWidth + Game.roadMargin) {
            posY = Game.roadHalfWidth + Game.roadMargin;
        } else if (posY <= -(Game.roadHalfWidth + Game.roadMargin)) {
            posY = -(Game.roadHalfWidth + Game.roadMargin);
        }
        if (prevGear != gear) {
            Game.dirtyFlags |= 0x100;
        }
        Game.enterSegment(cellX);
        // Turn states 1 and 3 ease the lead toward three times the negative curve. States 2 and 4
        // return it to 0 at double rate, and otherwise it relaxes at single rate.
        int leadLimit = -Game.curves[Game.player.cellX] * 3;
        if (driftDir == 0) {
            if (Game.turnState == 1) {
                if ((Game.cameraLead -= Settings.cameraStep) <= leadLimit) {
                    Game.cameraLead = leadLimit;
                }
            } else if (Game.turnState == 2) {
                if ((Game.cameraLead += Settings.cameraStep << 1) >= 0) {
                    Game.cameraLead = 0;
                }
            } else if (Game.turnState == 3) {
                if ((Game.cameraLead += Settings.cameraStep) >= leadLimit) {
                    Game.cameraLead = leadLimit;
                }
            } else if (Game.turnState == 4) {
                if ((Game.cameraLead -= Settings.cameraStep << 1) <= 0) {
                    Game.cameraLead = 0;
                }
            } else if (Game.cameraLead > 0) {
                if ((Game.cameraLead -= Settings.cameraStep) <= 0) {
                    Game.cameraLead = 0;
                }
            } else if (Game.cameraLead < 0 && (Game.cameraLead += Settings.cameraStep) >= 0) {
                Game.cameraLead = 0;
            }
        } else {
            int offset;
            if ((offset = steer - Game.cameraX) < 0) {
                offset = -offset;
            }
            // While drifting, the camera only swings when the steer offset equals cameraLead
            // exactly.
            if (steerLeftHeld == 1 && offset == Settings.cameraLead) {
                if ((Game.cameraLead -= Settings.driftCameraStep) < -Settings.driftCameraLimit) {
                    Game.cameraLead = -Settings.driftCameraLimit;
                }
            } else if (steerRightHeld == 1 && offset == Settings.cameraLead) {
                if ((Game.cameraLead += Settings.driftCameraStep) > Settings.driftCameraLimit) {
                    Game.cameraLead = Settings.driftCameraLimit;
                }
            } else if (Game.cameraLead > 0) {
                if ((Game.cameraLead -= Settings.driftCameraStep) <= 0) {
                    Game.cameraLead = 0;
                }
            } else if (Game.cameraLead < 0 && (Game.cameraLead += Settings.driftCameraStep) >= 0) {
                Game.cameraLead = 0;
            }
        }
        Game.viewX = Game.cameraX + Game.cameraLead;
        // lean frame follows the steering offset, one step per frame
        int lean = steer - Game.cameraX;
        lastLeanFrame = leanFrame;
        leanFrame = 0;
        if (lean <= -Settings.leanThreshold4) {
            leanFrame = -4;
        } else if (lean <= -Settings.leanThreshold3) {
            leanFrame = -3;
        } else if (lean <= -Settings.leanThreshold2) {
            leanFrame = -2;
        } else if (lean <= -Settings.leanThreshold1) {
            leanFrame = -1;
        } else if (lean >= Settings.leanThreshold4) {
            leanFrame = 4;
        } else if (lean >= Settings.leanThreshold3) {
            leanFrame = 3;
        } else if (lean >= Settings.leanThreshold2) {
            leanFrame = 2;
        } else if (lean >= Settings.leanThreshold1) {
            leanFrame = 1;
        }
        // The lean changes by at most one step per frame. For example, last 0 with computed 3
        // gives 1.
        if (leanFrame < lastLeanFrame) {
            leanFrame = lastLeanFrame - 1;
        } else if (leanFrame > lastLeanFrame) {
            leanFrame = lastLeanFrame + 1;
        }
        if (airborne && aggressiveTimer > 0) {
            leanFrame = 0;
        }
        int maxLean = 3;
        if (driftDir == -1 || driftDir == 1) {
            maxLean = 4;
        }
        if (leanFrame > maxLean) {
            leanFrame = maxLean;
        }
        if (leanFrame < -maxLean) {
            leanFrame = -maxLean;
        }
        if (landed) {
            int strength;
            // strength is peakAir/300 as a 12-bit fraction, capped at scaleFactor. For example,
            // peakAir 150 gives 2048, and the last shake argument becomes 3.
            if ((strength = (peakAir << 12) / 300) > Game.scaleFactor) {
                strength = Game.scaleFactor;
            }
            Game.vibrate(Settings.shakeBase + (Settings.shakeRange * strength >> 12), 0, 1, strength * 6 >> 12);
            Game.playSound(20, false, false);
            if (!dead) {
                Game.playSound(3);
                inputLock = Tuning.inputLockTime;
            }
        }
        if (controllable != 0) {
            int grade = 2;
            if (offRoad != 0) {
                grade = Game.surfaceAt(edgeSide, cellX, 3);
            }
            // A unit on the road, or surface grade 2, smokes only in the burst window or when
            // upright and well below its speed. Grades 0 and 1 smoke whenever moving.
            if (grade == 2) {
                updateParticles(dt, Tuning.smokeLife, 1, speed > 0 && (smokeTimer > Tuning.smokeDuration - Tuning.smokeBurst || leanFrame == 0 && goalSpeed < speed >> 1));
            } else {
                updateParticles(dt, Tuning.smokeLife, 1, speed > 0);
            }
        } else {
            resetParticles();
        }
        if (!dead) {
            checkBounds();
        }
        // By this point leanFrame has been clamped to -4..4, so the index runs from 1 to 9 and
        // bounds needs at least 10 entries. The wobble and shake below run after this read,
        // so they change only the leanFrame left for rendering and for the next frame's one-step
        // limit, not this frame's edge test.
        int leanOffset = bounds[5 - leanFrame];
        int edge = posY + leanOffset;
        boolean wallLeft = Game.wallOnLeft(Game.trackId);
        // The edge test is on the wall side only. The timer adds its interval back, like the other
        // sound timers.
        if (driveState != 1 && (edge < 0 && wallLeft || edge > 0 && !wallLeft) && (offroadTimer -= dt) < 0) {
            offroadTimer += Settings.offroadSoundInterval;
            Game.playSound(2);
        }
        if (Game.flashImage != null) {
            int[] point = Game.point;
            // The flash has three frames stacked vertically in the image. A flashFrame of 3 or
            // more means idle, and it restarts only on a new cell, after its delay, above a
            // quarter of baseRate.
            if (cellX != lastCellX && flashFrame >= 3 && flashDelay < 0 && speed > baseRate / 4) {
                flashFrame = 0;
                flashDelay = Game.markedSegments[cellX] ? Tuning.markedFlashDelay : Tuning.plainFlashDelay;
            }
            sprite.measure(point, 4, baseX, centerY);
            flashX = point[0];
            flashY = point[1];
            flashClipX = point[0];
            flashWidth = Game.flashImage.getWidth() << 1;
            flashHeight = Game.flashImage.getHeight() / 3;
            flashClipY = point[1] + Game.flashImage.getHeight() * flashFrame / 3;
            flashFrame++;
        }
        if (speed > 0 && altitude != 0) {
            updateSparks(dt);
        }
        // The phase runs 0..15. Phases 0..8 give -4..4 and 9..15 give 3..-3. At ±4, wobbleHold
        // holds the phase for about 10 frames before it advances.
        if (stunTimer > 0 && leanFrame >= -4 && leanFrame <= 4) {
            // swing the lean frame back and forth between -4 and 4
            if (wobblePhase >= 16) {
                wobblePhase = 0;
            }
            if (wobblePhase <= 8) {
                leanFrame = wobblePhase - 4;
            } else {
                leanFrame = 16 - wobblePhase - 4;
            }
            if (leanFrame == 4 || leanFrame == -4) {
                wobbleHold++;
            }
            if (wobbleHold >= 10) {
                wobbleHold = 0;
            }
            if (wobbleHold == 0) {
                wobblePhase++;
            }
            jitterX = Game.randomRange(0, 5);
        }
        // The phase runs 0..11. Phases 0..6 give -3..3 and 7..11 give 2..-2, holding at ±3 the
        // same way.
        if (shakeTimer > 0 && leanFrame >= -3 && leanFrame <= 3) {
            // swing the lean frame back and forth between -3 and 3
            if (shakePhase >= 12) {
                shakePhase = 0;
            }
            if (shakePhase <= 6) {
                leanFrame = shakePhase - 3;
            } else {
                leanFrame = 12 - shakePhase - 3;
            }
            if (leanFrame == 3 || leanFrame == -3) {
                shakeHold++;
            }
            if (shakeHold >= 10) {
                shakeHold = 0;
            }
            if (shakeHold == 0) {
                shakePhase++;
            }
            jitterX = Game.randomRange(0, 5);
        }
    }


    final void updateJitter(int dt)
    {
        // jitterTimer is static, so all racers share this countdown. The first racer that takes it
        // to zero refills it.
        if((jitterTimer-=dt)<=0)
        {
            // baseRate must be nonzero.
            int speedPercent = speed*100/baseRate;
            
            if(Game.gameState==28)
            {
                jitterTimer+=327;
                jitterY=Game.randomRange(0,2);
                jitterX=Game.randomRange(0,2);
            }
            else if(offRoad!=0 && driveState!=0 && altitude==0 && speed>0)
            {
                jitterTimer+=327;
                jitterY=Game.randomRange(0,2);
                jitterX=Game.randomRange(0,2);
            }
            else if(speedPercent<=10 && driveState < 3)
            {
                jitterY = 0;
                jitterX = 0;
            }
            else
            {
                // Up to 40% gives level 0, up to 70% gives level 1, and above that gives level 2.
                // For example, speed 50 with baseRate 100 gives level 1.
                int level = speedPercent<=40 ? 0 : speedPercent<=70 ? 1 : 2;
                if(driveState>=3)
                    level=2;
                jitterTimer+=Game.timerSteps[level];
                jitterY=Game.randomRange(-1,2);
            }
        }
    }

    private void updatePosition(int dt)
    {
        // These fields keep the values from before this update.
        lastPosY = posY;
        lastHeading = heading;
        lastCellX = cellX;
        lastCycle = cycle;

        int decel;
        int rate;
        {
            int edgePenalty;
            if(offRoad!=0) switch(Game.surfaceAt(edgeSide,cellX,3))
            {
                case 0 ->
                    edgePenalty=20;
                case 1 ->
                    edgePenalty=30;
                default ->
                    edgePenalty=0;
            }
            else
                edgePenalty=0;
            // For example, a slope value of 64 gives 64*360>>11 = 11, and the block's last line
            // then scales decel by 144/100. A negative slope lowers decel.
            int slopeAngle = Game.slopes[cellX]*360>>11;
            // Off the edge (offRoad nonzero), surface 0 cuts decel by 20% and surface 1 by 30%.
            // For example, decelRate 1000 on surface 1 gives 700.
            decel = decelRate*(100-edgePenalty)/100;
            decel = decel*(100+(slopeAngle<<2))/100;
        }
        {
            int edgePenalty;
            if(offRoad!=0) switch(Game.surfaceAt(edgeSide,cellX,3))
            {
                case 0 ->
                    edgePenalty=10;
                case 1 ->
                    edgePenalty=20;
                default ->
                    edgePenalty=0;
            }
            else
                edgePenalty=0;
            int bonus = 0;
            if(driveState==3)
                bonus=Game.getUpgradeValue(3,9);
            else if(driveState==4)
                bonus=Game.getUpgradeValue(4,9);
            else if(driveState==5)
                bonus=Game.getUpgradeValue(5,9);
            else if(driveState==6)
                bonus=Game.getUpgradeValue(6,9);
            else if(driveState==7)
                bonus=Game.fromFixed(Game.bonusScale*Game.getUpgradeValue(7,9));
            int prevRate;
            if(gear<=1)
                prevRate=0;
            else
                prevRate=gearSpeeds[gear-1];
            int rateSpan = gearSpeeds[gear]-prevRate;
            // For example, gearSpeeds 300 then 500, gearTimes 4 and a penalty of 10 give
            // 200*90/400 = 45. Gears 0 and 1 both count from zero.
            rate = rateSpan*(100-edgePenalty+bonus)/(gearTimes[gear]*100);
        }
        // kind 1 gains a larger rate from driveState 3 on
        if(kind==1 && driveState>=3)
        {
            if(Game.mode==2)
            {
                // Outside mode 2 the rate is multiplied by units.length-racePos. For
                // example, 6 units with racePos 0 give 6 times the rate, and the last
                // racePos gives no gain.
                rate+=rate>>2;
            }
            else
                rate+=rate*(Game.units.length-racePos-1);
        }
        if(kind==1||kind==3)
        {
            if(dead)
            {
                // A dead kind 1 or 3 racer is stopped while crashTimer is still below crashStopTime.
                if(crashTimer<Tuning.crashStopTime)
                {
                    goalSpeed = 0;
                    speed = 0;
                }
            }
            decel = decel*decelPercent/100;
        }
        if(Game.curves[cellX]!=0)
        {
            if((kind==0&&driftDir==0 && ((Game.curves[cellX]>0&&steerInput<0) || (Game.curves[cellX]<0&&steerInput>0))) || kind==1||kind==2||kind==3||kind==7||kind==8)
            {
                if(speed>=Settings.minSpeed)
                {
                    // The target drops by speed/800. For example, 8000 gives 7990, and the result
                    // never goes below minSpeed.
                    goalSpeed = speed-(speed/100>>3);
                    if(goalSpeed<Settings.minSpeed)
                        goalSpeed=Settings.minSpeed;
                }
            }
        }
        // While coasting, deceleration is halved when driftDir is 0, and driveState 1 has no
        // deceleration. Speed never goes below 0, and kinds other than 0 stay at or below
        // baseRate.
        if(goalSpeed==0 || (driveState==0&&kind!=1))
        {
            if(driftDir!=0)
                speedStep = -Game.fromFixed(decel*dt);
            else
                speedStep = -(Game.fromFixed(decel*dt)>>1);
            if(driveState==1)
                speedStep=0;
            speed += speedStep;
            if(kind!=0)
                if(speed>baseRate)
                    speed=baseRate;
            if(speed<0)
                speed=0;
        }
        else if(goalSpeed<speed)
        {
            // Kind 1 brakes 8 times as hard. Steering against a curve with driftDir 0 brakes 1.75
            // times as hard, and other cases brake at 0.75 times.
            speedStep = dt*rate;
            if(kind==1)
                speed -= speedStep<<3;
            else if(Game.curves[cellX]!=0)
            {
                if(driftDir==0)
                {
                    if((kind==0&&Game.curves[cellX]>0&&steerInput<0)||(Game.curves[cellX]<0&&steerInput>0))
                        speed -= speedStep+(speedStep>>1)+(speedStep>>2);
                    else
                        speed -= speedStep;
                }
                else
                    speed -= (speedStep>>1)+(speedStep>>2);
            }
            else
                speed -= (speedStep>>1)+(speedStep>>2);
            if(speed<goalSpeed)
                speed=goalSpeed;
        }
        else
        {
            if(driftResetTimer>0)
                driftResetTimer-=dt;
            speed += dt*rate;
            if(speed>goalSpeed)
                speed=goalSpeed;
        }
        // speed above 250 counts only a third
        int travelSpeed = speed>Game.toSpeed(250) ? Game.toSpeed(250)+(speed-Game.toSpeed(250))/3 : speed;
        int slopeBefore;
        if(kind == 0)
        {
            int rawAngle = angle;
            // 10*scaleFactor/1024 is integer division, so scaleFactor must be at least 103 or it
            // becomes zero and the division throws. For example, scaleFactor 102 gives 1020/1024
            // = 0.
            trackStep = Game.mulFixed(travelSpeed, dt) / (10 * Game.scaleFactor / 1024);
            int lateralStep = Game.mulFixed(Game.cosine(Game.quarterAngle-rawAngle), trackStep);
            if(driftDir!=0)
                if(angle!=0)
                {
                    // While driftDir is set, steering replaces the lateral step with a fixed rate
                    // of 15, or 5 when angle is ±2.
                    int driftStep = Game.mulFixed(Game.toSpeed(15),dt)/(10*Game.scaleFactor/1024);
                    if(angle==2 || angle==-2)
                        driftStep = Game.mulFixed(Game.toSpeed(5),dt)/(10*Game.scaleFactor/1024);
                    lateralStep = angle>0? driftStep : -driftStep;
                }
            if(inputLock<=0 && !(this==Game.player&&dead))
                posY += lateralStep;
            // Negative angles are shifted by degrees before cosine, so its argument is never
            // negative.
            int forwardStep = Game.fromFixed(Game.cosine(rawAngle<0 ? rawAngle+Game.degrees : rawAngle)*trackStep);
            if(driftDir!=0)
                forwardStep=trackStep;
            trackStep = forwardStep;
            slopeBefore = Game.slopes[cellX];
            advance(trackStep);
            bobPhase = Game.slopes[cellX];
        }
        else
        {
            int rawAngle = angle;
            trackStep = Game.mulFixed(travelSpeed, dt)/(10*Game.scaleFactor/1024);
            int lateralStep = Game.mulFixed(Game.cosine(Game.quarterAngle-rawAngle), trackStep);
            int forwardStep = Game.fromFixed(Game.cosine(rawAngle<0 ? rawAngle+Game.degrees : rawAngle)*trackStep);
            if(kind!=3||kind != 7||kind != 8)
                posY += lateralStep;
            slopeBefore = Game.slopes[cellX];
            advance(forwardStep);
            bobPhase = Game.slopes[cellX];
        }
        // On track 2, cells 249 to 255, while Game.player is on cycle 3, a speed below
        // toSpeed(70) starts a fall. Faster racers take a half-speed jump instead.
        if(Game.trackId==2 && cellX>=249 && cellX<=255 && Game.player.cycle==3)
        {
            int savedSpeed = speed;
            if(speed<Game.toSpeed(70))
            {
                Game.beginFall();
                applyEffect(null,16,speed);
            }
            else
            {
                if(speed<Game.toSpeed(200))
                    speed=Game.toSpeed(200);
                int rawAngle = angle;
                trackStep = Game.mulFixed(travelSpeed>>1, dt) / (10 * Game.scaleFactor / 1024);
                int forwardStep = Game.fromFixed(Game.cosine(rawAngle<0 ? rawAngle+Game.degrees : rawAngle)*trackStep);
                slopeBefore = Game.slopes[cellX];
                advance(forwardStep);
                bobPhase = -(Game.slopes[cellX]+(Game.slopes[cellX]>>1));
                if(kind==0)
                    Game.markJump();
            }
            speed=savedSpeed;
        }
        // forced jump over the segments starting at jumpRow
        if(forcedJump && cellX>=jumpRow && cellX<=jumpRow+2)
        {
            // speed is saved and restored, so the raised value does not outlast this block.
            int savedSpeed = speed;
            if(speed<Game.toSpeed(200))
                speed=Game.toSpeed(200);
            int rawAngle = angle;
            trackStep = Game.mulFixed(travelSpeed>>1, dt) / (10 * Game.scaleFactor / 1024);
            int forwardStep = Game.fromFixed(Game.cosine(rawAngle<0 ? rawAngle+Game.degrees : rawAngle)*trackStep);
            slopeBefore = Game.slopes[cellX];
            advance(forwardStep);
            // A negative bobPhase widens slopeBefore-bobPhase, which feeds the takeoff test below.
            bobPhase = -(70+cellX%100);
            if(kind==0)
                Game.markJump();
            speed=savedSpeed;
        }
        landed = false;
        if(altitude==0)
        {
            // Takeoff needs the slope to drop by more than 4*degrees/360 across this step while
            // moving forward. For example, degrees 2048 gives a threshold of 22.
            if(slopeBefore-bobPhase>(4*Game.degrees/360) && trackStep>0)
            {
                verticalSpeed = Game.cosine(Game.quarterAngle-slopeBefore)*trackStep/dt;
                altitude = Game.fromFixed(Game.fromFixed(verticalSpeed)*dt);
                altitude-=Game.fromFixed(Game.cosine(Game.quarterAngle-bobPhase)*heading);
                peakAir = altitude;
                if(kind==0 && airborne)
                {
                    aggressive=true;
                    aggressiveTimer=Rules.jumpBonus;
                }
                if(altitude!=0)
                    if(kind==0)
                        Game.playSound(6,0);
            }
        }
        else
        {
            altitude += Game.fromFixed(Game.fromFixed(verticalSpeed)*dt);
            altitude-=Game.fromFixed(Game.cosine(Game.quarterAngle-bobPhase)*trackStep);
            if(altitude>peakAir)
                peakAir=altitude;
            // Gravity removes 2200 per time unit from the vertical speed.
            verticalSpeed -= dt*2200;
            if(altitude<=0)
            {
                landed = true;
                if(kind==0||kind==3)
                    if(Game.trackId==2 && cellX>=249 && cellX<=253 && Game.player.cycle==3)
                    {
                        Game.beginFall();
                        applyEffect(null,16,speed);
                        speed=0;
                        verticalSpeed=0;
                        altitude=0;
                    }
                if(forcedJump)
                {
                    forcedJump=false;
                    // Landing ends the forced jump, and jumpRow -1 keeps the cell range check
                    // from matching again.
                    jumpRow=-1;
                }
                // A hard landing bounces back up at a third of the fall speed. altitude 1 keeps the
                // next call on the airborne branch.
                if(dead && speed>0 && verticalSpeed<-Game.scaleFactor*1200)
                {
                    verticalSpeed=-(verticalSpeed/3);
                    altitude=1;
                }
                else if(verticalSpeed<-Game.scaleFactor*1200 && bobPhase==0)
                {
                    verticalSpeed=-(verticalSpeed/3);
                    altitude=1;
                }
                else
                {
                    verticalSpeed=0;
                    altitude=0;
                }
                if(kind==0 && airborne)
                {
                    aggressive=false;
                    aggressiveTimer=0;
                }
            }
        }
        // The previous offRoad value moves to lastOffRoad before offRoad is recomputed. 0 means
        // inside both edges, 1 means one extent is past an edge, and 2 means both are past. When
        // both edges are crossed, edgeSide ends as 2.
        lastOffRoad = offRoad;
        offRoad=0;
        // Both 5+leanFrame and 5-leanFrame must be valid indexes into bounds.
        int leftExtent = posY-bounds[5+leanFrame];
        int rightExtent = posY+bounds[5-leanFrame];
        int top = topBound();
        if(leftExtent<top)
        {
            edgeSide=1;
            if(rightExtent<top)
                offRoad=2;
            else
                offRoad=1;
        }
        int bottom = bottomBound();
        if(rightExtent>bottom)
        {
            edgeSide=2;
            if(leftExtent>bottom)
            {
                offRoad=2;
                return;
            }
            offRoad=1;
        }
    }

    final int gapTo(Unit other)
    {
        int otherLap,otherCell,otherOffset;
        int lap,cell,offset;
        lap=cycle;
        cell=cellX;
        offset=heading;
        otherLap=other.cycle;
        otherCell=other.cellX;
        otherOffset=other.heading;
        // unwrap the positions across the start line when the laps differ
        if(otherLap!=lap)
        {
            // When the laps differ, the cell in the first half of the track gets trackLength added
            // if the other cell is in the second half. A lower other lap is then raised to this
            // lap, so only a higher other lap changes the lap term.
            if(otherCell<Game.trackLength>>1 && cell>Game.trackLength>>1)
                otherCell+=Game.trackLength;
            else if(cell<Game.trackLength>>1 && otherCell>Game.trackLength>>1)
                cell+=Game.trackLength;
            if(otherLap<lap)
                otherLap=lap;
        }
        // The lap and cell difference is scaled by 1024 before the heading difference is added.
        // For example, on the same lap, cells 10 and 8 with headings 100 and 50 give 2048+50 =
        // 2098.
        return ((lap-otherLap)*Game.trackLength+(cell-otherCell)<<10)+offset-otherOffset;
    }

    private static int wrappedDelta(int cellA, int headingA, int cellB, int headingB)
    {
        int diff = cellA-cellB;
        if(Math.abs(diff)>Game.trackLength>>1)
            if(diff>0)
                diff-=Game.trackLength;
            else
                diff+=Game.trackLength;
        return (diff<<10)+headingA-headingB;
    }
    private int limitSpeed()
    {
        int edgePenalty = 0;
        if(offRoad!=0)
            switch(Game.surfaceAt(edgeSide,cellX,3))
            {
                case 0 ->
                    edgePenalty=0;
                case 1 ->
                    edgePenalty=10;
                default ->
                    edgePenalty=0;
            }
        int cap = gearSpeeds[gear];
        // driveState 0 gives a limit of 0. Surface 1 past the edge trims 10%.
        int limited = (driveState>0 ? cap : 0)*(100-edgePenalty)/100;
        return Math.min(limited,cap);
    }

    private int topBound()
    {
        int leftCount = Game.blockedLeft(cellX);
        // For example, halfTrackWidth 1000, tileSize 200 and 2 blocked left tiles give -600.
        return -Game.halfTrackWidth+leftCount*Game.tileSize;
    }

    private int bottomBound()
    {
        int rightCount = Game.blockedRight(cellX);
        return Game.halfTrackWidth-rightCount*Game.tileSize;
    }

    int points;
    int width;
    int scoreValue;
    int bonus;
    int colorIndex;
    int model;
    static int created;
    static SpriteRenderer extraSprite = null;
    static boolean soundOn;
    private static boolean loaded;
    private static boolean initialized = false;

    private void updateObstacle(int dt) {
        if (Game.pursuitActive) {
            if (!active) {
                return;
            }
            if (Game.frozen || bounce != 0) {
                // While frozen or stalled, the vehicle just drifts at 80% of the player's speed
                // and none of the chase logic runs.
                this.speed = goalSpeed = Game.player.speed * 80 / 100;
                lateralSpeed = 0;
                updatePosition(dt);
                return;
            }
            chaseTime += dt;
            if (dead) {
                // stay alongside the player, offset to this vehicle's side
                updatePosition(dt);
                int dy = Game.player.posY - this.posY;
                int goalY = Game.player.posY;
                if (dy >= 0) {
                    // The offset pushes the vehicle away from the player on the side it already
                    // occupies, so it never crosses over.
                    goalY -= Game.player.bounds[5 + leanFrame];
                } else if (dy < 0) {
                    goalY += Game.player.bounds[5 + leanFrame];
                }
                int offset = goalY - this.posY;
                this.posY += Game.approach(0, offset, 10);
                return;
            }
            Unit player = Game.player;
            int lateralStep = Game.mulFixed(Game.toSpeed(10), dt) / (10 * Game.scaleFactor / 1024);
            int playerMaxSpeed = player.boostTop3;
            int playerY = player.posY;
            int playerSpeed = player.speed;
            int blockerNear = 0;
            // A kind-1 vehicle counts only if it is active, not dead, and within 1000 of the
            // player in either direction.
            for (int index = 0; index < Game.units.length; index++) {
                if (Game.units[index] != null && Game.units[index].kind == 1 && Game.units[index].active && !Game.units[index].dead
                        && Math.abs(Game.units[index].gapTo(player)) < 1000) {
                    blockerNear = 1;
                    break;
                }
            }
            switch (phase) {
                case 6:
                    {
                        // The switch to escaping takes effect next frame; this frame still
                        // finishes the current case.
                        if (chaseTime >= 20000) {
                            phase = 8;
                        }
                        int goalY;
                        if (holdTimer >= 0) {
                            holdTimer -= dt;
                            if (this.posY > playerY) {
                                goalY = playerY + 250;
                            } else {
                                goalY = playerY - 250;
                            }
                        } else {
                            // Once holdTimer runs out, the goal becomes the player's own line, so
                            // the vehicle closes in sideways.
                            goalY = playerY;
                        }
                        int laneY = clampY(goalY);
                        if (this.posY > laneY) {
                            this.posY -= lateralStep;
                            if (this.posY < laneY) {
                                this.posY = laneY;
                            }
                        } else if (this.posY < laneY) {
                            this.posY += lateralStep;
                            if (this.posY > laneY) {
                                this.posY = laneY;
                            }
                        }
                        if (!retreating) {
                            if (playerSpeed <= playerMaxSpeed) {
                                this.speed = playerSpeed;
                                goalSpeed = this.speed;
                                updatePosition(dt);
                                // When matching speed, the player's cellX, heading and trackStep
                                // are copied so the gap stays exactly 0.
                                this.cellX = player.cellX;
                                heading = player.heading;
                                trackStep = player.trackStep;
                            } else {
                                this.speed = playerMaxSpeed;
                                goalSpeed = this.speed;
                                updatePosition(dt);
                            }
                        } else {
                            // Being hit restarts the hold-off period, keeping the vehicle 250 to
                            // the side.
                            holdTimer = FixedPointThresholds.holdDuration;
                            updatePosition(dt);
                        }
                        int gap;
                        // Clamping a positive gap keeps the vehicle from ever getting ahead of the
                        // player.
                        if ((gap = gapTo(player)) > 0) {
                            advance(-gap);
                        }
                        // The vehicle leaves the flanking state when another kind-1 vehicle is
                        // within 1000 of the player, or when it has fallen behind (gap below 0).
                        if (blockerNear == 0 && gap >= 0) {
                            break;
                        }
                        phase = 7;
                        break;
                    }
                case 7:
                    {
                        if (chaseTime >= 20000) {
                            phase = 8;
                        }
                        int bias;
                        // Bias 10 lets the vehicle aim slightly ahead only when no blocker is near
                        // and it is already 250 off the player's line. Otherwise it aims 250
                        // behind.
                        if (blockerNear == 0 && Math.abs(this.posY - playerY) >= 250) {
                            bias = 10;
                        } else {
                            bias = -250;
                        }
                        int gap = gapTo(player);
                        if (!retreating) {
                            if (gap < -3000) {
                                this.speed = playerSpeed + Game.toSpeed(10);
                            } else if (gap < -1200) {
                                this.speed = playerMaxSpeed;
                            } else if (gap < -250) {
                                this.speed = playerSpeed + Game.toSpeed(15);
                            } else {
                                // Within 250 the speed is proportional to the gap. With bias -250:
                                // a gap of -250 gives exactly the player's speed, and a gap of 0
                                // gives the player's speed minus toSpeed(10). So the vehicle
                                // settles 250 behind.
                                this.speed = playerSpeed + Game.toSpeed(10) * (bias - gap) / 250;
                            }
                            // The cap is skipped below -3000, so a car that has fallen far behind
                            // may exceed the player's top speed to catch up.
                            if (this.speed > playerMaxSpeed && gap > -3000) {
                                this.speed = playerMaxSpeed;
                            }
                            goalSpeed = this.speed;
                        }
                        // The lane goal is 300 from the player toward y = 0, on the player's side
                        // of the road.
                        int laneY = clampY(playerY + (playerY < 0 ? 300 : -300));
                        if (this.posY > laneY) {
                            this.posY -= lateralStep;
                            if (this.posY < laneY) {
                                this.posY = laneY;
                            }
                        } else if (this.posY < laneY) {
                            this.posY += lateralStep;
                            if (this.posY > laneY) {
                                this.posY = laneY;
                            }
                        }
                        updatePosition(dt);
                        int newGap;
                        // On catching up, a vehicle that was free to pass (bias 10) and is at
                        // least 150 off the player's line snaps level and starts flanking again.
                        // Otherwise it is held 10 behind.
                        if ((newGap = gapTo(player)) >= 0) {
                            if (bias >= 0 && Math.abs(this.posY - playerY) >= 150) {
                                advance(-newGap);
                                holdTimer = FixedPointThresholds.holdDuration;
                                phase = 6;
                                break;
                            }
                            advance(-newGap - 10);
                        }
                        break;
                    }
                case 8:
                    this.speed = goalSpeed = playerSpeed + Balance.approachSpeedOffset;
                    updatePosition(dt);
                    // 6144 ahead matches the spawn distance. The chase ends there and the next
                    // pursuer waits policeDelay.
                    if (gapTo(player) >= 6144) {
                        this.speed = 0;
                        holdTimer = 0;
                        active = false;
                        if (Game.pursuitActive) {
                            Game.pursuitActive = false;
                        }
                        Game.spawnTimer = Tuning.policeDelay;
                    }
                    break;
                default:
                    break;
            }
            // the relative order with the player changed while the speeds differ enough
            if ((gapTo(Game.player) >= 0 && lastGap < 0 || gapTo(Game.player) <= 0 && lastGap > 0)
                    && (Game.player.speed - this.speed <= -Rules.overtakeDelta || Game.player.speed - this.speed >= Rules.overtakeDelta)) {
                Game.playSound(18, false, false);
            }
        } else if (active) {
            this.lastPosY = this.posY;
            lastCellX = this.cellX;
            lastHeading = heading;
            lastCycle = cycle;
            // A hit only changes state this frame. Speed easing and the lateral goal are skipped,
            // but the existing lateralSpeed still moves posY.
            if (retreating) {
                if (dead) {
                    phase = 2;
                } else {
                    phase = 1;
                }
                retreating = false;
            } else {
                if (this.speed != goalSpeed) {
                    int change = Game.fromFixed(Tuning.trafficAccel * dt);
                    if (this.speed < goalSpeed) {
                        this.speed += change;
                        if (this.speed > goalSpeed) {
                            this.speed = goalSpeed;
                        }
                    } else {
                        this.speed -= change;
                        if (this.speed < goalSpeed) {
                            this.speed = goalSpeed;
                        }
                    }
                }
                int lateralGoal = 0;
                if (phase == 1) {
                    if (!pursuer) {
                        int edgeY;
                        if (Game.player.posY - this.posY < 0) {
                            edgeY = bottomBound() - 200;
                            if (this.posY > edgeY - 100) {
                                // Halved on every frame spent within 100 of the edge, so a fleeing
                                // car brakes quickly once it reaches the side.
                                goalSpeed >>>= 1;
                            }
                        } else {
                            edgeY = topBound() + 200;
                            if (this.posY < edgeY + 100) {
                                goalSpeed >>>= 1;
                            }
                        }
                        lateralGoal = edgeY - this.posY;
                    }
                } else if (phase == 2 || phase == 3) {
                    if (phase == 2) {
                        phase = 3;
                    }
                    if (dead) {
                        if (pursuer) {
                            pursuer = false;
                            Game.pursuitPending = false;
                            Game.pursuitActive = false;
                        }
                        if (Game.exceeds(this.speed, Game.player.speed)) {
                            this.speed = Game.player.speed >> 1;
                        } else {
                            this.speed = Game.player.speed >> 2;
                        }
                        int dy = Game.player.posY - this.posY;
                        int goalY = Game.player.posY;
                        if (dy >= 0) {
                            goalY -= Game.player.bounds[5 + leanFrame];
                        } else if (dy < 0) {
                            goalY += Game.player.bounds[5 + leanFrame];
                        }
                        int offset = goalY - this.posY;
                        this.posY += Game.approach(0, offset, 10);
                        if (crashTimer < Tuning.crashStopTime) {
                            goalSpeed = 0;
                            this.speed = 0;
                        }
                        // Checked after the stop test, so a wrecked car has already been brought
                        // to speed 0 when the wreck threshold is also below crashStopTime.
                        if (crashTimer < Tuning.crashWreckTime) {
                            phase = 5;
                        }
                    }
                }
                if (phase == 5) {
                    if (!Game.pursuitPending && pursuer) {
                        pursuer = false;
                    }
                    if (Game.pursuitPending && pursuer) {
                        Game.pursuitActive = true;
                    }
                    active = false;
                    // The wreck is kept within ±1024 of the centre.
                    if (this.posY > 1024) {
                        this.posY = 1024;
                    } else if (this.posY < -1024) {
                        this.posY = -1024;
                    }
                }
                // lateralSpeed changes by at most 4·dt per frame. In states other than 1 the goal
                // is 0, so sideways drift dies out.
                lateralSpeed = Game.approach(lateralSpeed, lateralGoal, dt << 2);
            }
            this.posY += Game.fromFixed(lateralSpeed * dt);
            limitSide(100);
            trackStep = Game.mulFixed(this.speed, dt) / (10 * Game.scaleFactor / 1024);
            if (!pursuer) {
                advance(trackStep);
            } else {
                // A pursuer moves back 50 per frame instead of by its own step, closing the 6144
                // spawn gap toward the player.
                advance(-50);
            }
            int gap = gapTo(Game.player);
            // A pursuer still 2048 or more ahead is kept on the player's line.
            if (pursuer && gap >= 2048) {
                this.posY = Game.player.posY;
            }
            // The despawn window is asymmetric: 1500 behind the player, 6644 ahead. 6644 is the
            // 6144 spawn distance plus 500, so a vehicle placed 6144 ahead is not dropped on its
            // first frame.
            if (gap < -1500 || gap > 6644) {
                active = false;
                if (!Game.pursuitPending && pursuer) {
                    pursuer = false;
                }
                if (Game.pursuitPending && pursuer) {
                    Game.pursuitActive = true;
                }
            }
            if (altitude != 0) {
                altitude += Game.fromFixed(Game.fromFixed(verticalSpeed) * dt);
                // The height loses the slope component of the distance moved this frame, so a jump
                // follows the terrain angle at launch.
                altitude -= Game.fromFixed(Game.cosine(Game.quarterAngle - bobPhase) * trackStep);
                if (altitude > peakAir) {
                    peakAir = altitude;
                }
                // Gravity lowers verticalSpeed by 2200 per unit of dt. Landing clamps height and
                // speed to 0.
                verticalSpeed -= dt * 2200;
                if (altitude <= 0) {
                    landed = true;
                    verticalSpeed = 0;
                    altitude = 0;
                }
            }
            // Same sign-change test as in chase mode. It needs a nonzero previous gap on the far
            // side and a relative speed of at least overtakeDelta.
            if ((gapTo(Game.player) >= 0 && lastGap < 0 || gapTo(Game.player) <= 0 && lastGap > 0)
                    && (Game.player.speed - this.speed <= -Rules.overtakeDelta || Game.player.speed - this.speed >= Rules.overtakeDelta)) {
                Game.playSound(18, false, false);
            }
        } else if (Game.spawning && (Game.spawnTimer -= dt) <= 0) {
            // The delay is restarted whenever the timer expires, even if the conditions below
            // prevent a spawn.
            Game.spawnTimer = pursuer ? Tuning.policeDelay : Tuning.trafficDelay;
            boolean ahead = Game.randomRange(0, 100) < 40;
            int playerFast = Game.player.speed > Tuning.fastSpeed ? 1 : 0;
            if (!Game.spawnBlocked) {
                // No spawn while the player is within 20 cells of either track end on cycle 0, nor
                // at cellX 245–256 on track 2. When pursuitOnly is set, only pursuers appear.
                if (!Game.frozen && Game.gameState == 29 && (Game.player.cellX >= 20 && Game.player.cellX <= Game.trackLength - 20 || Game.player.cycle != 0)
                        && (Game.trackId != 2 || Game.player.cellX < 245 || Game.player.cellX > 256) && (!Game.pursuitOnly || pursuer)) {
                    lateralSpeed = 0;
                    speedStep = 0;
                    trackStep = 0;
                    altitude = 0;
                    if (pursuer) {
                        ahead = true;
                    }
                    // Only a car spawned behind the player while the player is not fast starts
                    // 1000 behind. All others start 6144 ahead, even when ahead is false.
                    int spawnGap = !ahead && playerFast == 0 ? -1000 : 6144;
                    cycle = Game.player.cycle;
                    copyFrom(Game.player, spawnGap);
                    lastHeading = heading;
                    lastCellX = cellX;
                    lastPosY = posY;
                    lastCycle = cycle;
                    oncomingLane = ahead;
                    int leftBlocked = Game.blockedLeft(cellX);
                    int rightBlocked = Game.blockedRight(cellX);
                    int freeLanes;
                    if (oncomingLane) {
                        // Free lanes are half the lane count minus those blocked on the chosen
                        // side.
                        freeLanes = (Game.laneCount >> 1) - leftBlocked;
                    } else {
                        freeLanes = (Game.laneCount >> 1) - rightBlocked;
                    }
                    int pick = Game.randomRange(1, freeLanes + 1);
                    // A higher pick gives a slower speed. pick == freeLanes gives slowSpeed; with
                    // 3 free lanes, pick 1 gives fastSpeed minus a third of the range.
                    speed = Tuning.fastSpeed - pick * (Tuning.fastSpeed - Tuning.slowSpeed) / freeLanes;
                    if (ahead) {
                        speed = Tuning.oncomingSpeed;
                    }
                    goalSpeed = speed;
                    // The half is mirrored for left-hand traffic levels.
                    boolean firstHalf = Game.leftHandTraffic(Game.trackId) ? ahead : !ahead;
                    int spawnCell = cellX;
                    int remaining = pick;
                    byte lanes = Game.laneCount;
                    int blockedLeft = Game.blockedLeft(spawnCell);
                    int blockedRight = Game.blockedRight(spawnCell);
                    int lane = 0;
                    int chosen;
                    // take the picked free lane on the chosen half, else the first free one there
                    search: while (true) {
                        // If the walk leaves the half without taking a lane, the first unblocked
                        // lane of that half is used. If there is none, chosen is -1 and the
                        // vehicle stays inactive.
                        if (lane >= lanes || firstHalf && lane > lanes >> 1) {
                            for (int fallback = 0; fallback < Game.laneCount && (!firstHalf || fallback <= lanes >> 1); fallback++) {
                                if ((firstHalf || fallback > lanes >> 1) && fallback > blockedLeft - 1 && fallback < lanes - blockedRight) {
                                    chosen = fallback;
                                    break search;
                                }
                            }
                            chosen = -1;
                            break;
                        }
                        // The pick is counted down only on lanes in the chosen half, because the
                        // half test comes first and short-circuits. Once remaining reaches 0, the
                        // first lane from there on that is not blocked is taken.
                        if ((firstHalf || lane > lanes >> 1) && --remaining <= 0 && lane > blockedLeft - 1 && lane < lanes - blockedRight) {
                            chosen = lane;
                            break;
                        }
                        lane++;
                    }
                    if (chosen >= 0) {
                        posY = Game.startY + Game.tileSize * chosen;
                        lateralSpeed = 0;
                        phase = 0;
                        active = true;
                        dead = false;
                        crashFrame = 0;
                        if (Game.altSprites && pursuer) {
                            sprite = Game.sprites[24];
                        } else {
                            sprite = Game.sprites[19];
                        }
                        bodyPalette = Game.randomRange(0, sprite.frameCount);
                        lastGap = 0;
                    }
                }
            }
        }
        // lastGap is static, so it holds the gap of whichever vehicle ran last. The crossing test
        // compares against it on the next call.
        lastGap = gapTo(Game.player);
    }

    /** Keeps the car on the road, margin units inside either edge. */
    private void limitSide(int margin)
    {
        posY = Math.max(topBound() + margin, Math.min(bottomBound() - margin, posY));
    }

    private void checkBounds()
    {
    }

    /**
     * The wheels' trail: off the road, dust or sparks as the ground beside it gives them (its
     * column 1); none in the air. Game.enterSegment ends it once the car is back on the road.
     */
    private void updateSparks(int dt)
    {
        int trail = altitude == 0 ? Game.surfaceAt(edgeSide, cellX, 1) : 0;
        Game.dustTrail = trail == 1;
        Game.sparkTrail = trail == 2;
    }
}
