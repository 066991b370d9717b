/**
 * Draws one on-screen actor, with the look chosen by `kind`. Kinds 6 and any value outside 0 to 8
 * draw nothing, and each case returns on its own.
 */
final class Unit {
	int actionId;
	boolean airborne;
	SpriteRenderer sprite;
	short[][] frameOffsets = new short[12][];
	int kind;
	boolean active;
	int cooldown;
	int counter;
	int phase;
	int speed;
	int accel2;
	int baseRate;
	int defense;
	int attack;
	int phase2;
	int speed2;
	int baseY;
	int targetAltitude;
	int angle;
	private int anchorX;
	int cooldown2;
	int animFrame;
	private boolean cameraLocked;
	int cellX;
	int posY;
	int heading;
	int airTime;
	int cycle;
	int baseX;
	int centerY;
	private int frameTicks;
	private int groundSpeed;
	private int drawAlpha;
	int dirTimer;
	boolean dead;
	int bonusDmg;
	boolean aggressive;
	int hoverHeight;
	int pose;
	int laneIndex;
	private static int clipMode;
	private static int soundVolume;
	private static int minRange;
	private static int maxDamage;
	static int levelIndex;
	private static int markerIndex;
	static int markerFrame;
	private static int holdLimit;
	int blinkPhase;
	private static int musicTrack;
	static SpriteRenderer altSprite;
	static SpriteRenderer bulletSprite;
	static SpriteRenderer shadowSprite;
	private int flags;
	private int extraFlags;
	static final int[][] colorPairs;
	private static int cursorMode;
	private static int gameSpeed;
	private static int clipLeft;
	private static int bonusTimer;
	private static int clipWidth;
	private static int clipHeight;
	private static int flareX;
	private static int flareY;
	private static int flareScale;
	private static int flareAngle;
	private static int flareAlpha = 0;
	static boolean bossAlive;
	static boolean autoPlay;
	private static int[] heights;
	private static int[] particleMaxLife;
	private static int[] offsets;
	private static int[] particleY;
	static boolean escaping;

	static {
		altSprite = null;
		bulletSprite = null;
		shadowSprite = null;
		colorPairs = new int[][] {
			{10649185, 12226669},
			{3685657, 5330215},
			{5263440, 4210752},
		};
		bossAlive = false;
		heights = new int[5];
		particleMaxLife = new int[5];
		offsets = new int[5];
		particleY = new int[5];
		escaping = false;
	}

	/**
	 * Besides drawing, this can change laneIndex, pose, bonusDmg and frameTicks, so calling it
	 * more than once per frame changes state.
	 */
	final void draw() {
		switch (kind) {
			case 0: {
				int x = baseX;
				int y = centerY;
				if (levelIndex > 0) {
					drawClamped(Game.sprites[0], 0, x, y, 0, Settings.spawnEffectTime - levelIndex,
							Settings.spawnEffectTime);
				}

				int drawY = y + maxDamage;
				if (hoverHeight > 0) {
					x += minRange;
				}

				int lane;
				int bodyCell = (lane = laneIndex) + 4;
				// A lane that points against soundVolume's sign is reset to the centre cell 4. The
				// field itself is also reset, not just the local copy.
				if (laneIndex == 1 && soundVolume == -1 || laneIndex == -1 && soundVolume == 1) {
					laneIndex = 0;
					bodyCell = 4;
					lane = 0;
				}

				int wheelCell = lane + 4;
				int offset;
				if ((offset = anchorX - Game.cameraX) < 0) {
					offset = -offset;
				}

				// steering pose while at the edge of the allowed offset
				if (!airborne && animFrame != 0 && offset == Tuning.steerOffset) {
					// A key in the same direction as animFrame picks 9 (left) or 11 (right). The
					// opposite key picks 12 or 10.
					if (Game.isDown(Game.keyLeft) && animFrame == -1) {
						wheelCell = 9;
					} else if (Game.isDown(Game.keyRight) && animFrame == 1) {
						wheelCell = 11;
					} else if (Game.isDown(Game.keyLeft) && animFrame == 1) {
						wheelCell = 12;
					} else if (Game.isDown(Game.keyRight) && animFrame == -1) {
						wheelCell = 10;
					}
				}

				drawParts(extraFlags, x, drawY);
				int frameCount = Game.sprites[97].getSequenceId(0);
				if (Game.subState == 2) {
					Game.sprites[97].drawFrame(Game.screen, 0, Game.tick % frameCount, x, drawY - 30, 0, 0, 0);
				}

				// The skip range here is cellX 248 to 255. drawShadow uses 249 to 255 and the body
				// shadow below uses 249 to 253.
				if ((Game.mode != 2 || cellX < 248 || cellX > 255 || Game.player.cycle != 3) && Game.scene == 30) {
					int shadowCell = 0;
					if (Game.player.dead) {
						if ((posY <= 0 ? 0 : 1) == 1) {
							shadowCell = 2;
						} else {
							shadowCell = 1;
						}
					}

					Game.sprites[91].drawCell(Game.screen, shadowCell, x, drawY, 0, 0, 0);
				}

				if (dead) {
					drawShadow(x, drawY);
					drawActor(x, drawY + maxDamage);
					// The death effect plays only while dirTimer is in the top third of
					// deathEffectTime. Example: with 30, dirTimer 30 down to 21 gives elapsed 0 to
					// 9 over a duration of 10.
					if (dirTimer > Settings.deathEffectTime - Settings.deathEffectTime / 3) {
						drawClamped(Game.sprites[1], 6, x, drawY, 0, Settings.deathEffectTime - dirTimer,
								Settings.deathEffectTime / 3);
					}
				} else {
					if (Game.options[3] == 0 && airTime == 0) {
						Game.sprites[5].drawCell(Game.screen, bodyCell + 74, x, drawY, 0, 0, 0);
					}

					drawShadow(x, drawY);
					// frameTicks grows by maxDamage on every draw and is used as the shadow's y.
					frameTicks += maxDamage;
					int showShadow;
					if (Game.mode == 2 && cellX >= 249 && cellX <= 253 && Game.player.cycle == 3) {
						showShadow = 0;
					} else {
						showShadow = 1;
					}

					if (showShadow != 0) {
						shadowSprite.drawCell(Game.screen, bodyCell + (airborne ? 9 : 0), x, frameTicks, 0, 0, 0);
					}

					if (airborne) {
						// With aggressive set, a centred airborne body switches to cell 11 unless
						// paused. Any other cell clears bonusDmg instead.
						if (aggressive && bodyCell == 4 && !Game.paused) {
							bodyCell = 11;
						} else if (aggressive && bodyCell != 4) {
							bonusDmg = 0;
						}
					}

					int blink = Game.tick & 1;
					if (speed2 == 0 || Game.skipLanes) {
						blink = 0;
					}

					sprite.setFrame(autoPlay ? musicTrack : defense);
					altSprite.setFrame(attack);
					// The +12 applies only to the two main draws. It is undone before the
					// frameTable overlay, which must use the unshifted cell.
					if (Game.difficulty == 3 && Game.player.defense == 0) {
						bodyCell += 12;
					}

					if (Game.useAlpha && drawAlpha != 100) {
						sprite.drawCellAlpha(Game.screen, bodyCell, x, drawY, 0, drawAlpha);
						altSprite.drawCellTinted(Game.screen, wheelCell, blink, x, drawY, 0, drawAlpha);
					} else {
						sprite.drawCell(Game.screen, bodyCell, x, drawY, 0, 0, 0);
						altSprite.drawFrame(Game.screen, wheelCell, blink, x, drawY, 0, 0, 0);
					}

					if (Game.difficulty == 3 && Game.player.defense == 0) {
						bodyCell -= 12;
					}

					// The clip is narrowed only for this image and then reset to the full view so
					// later draws are not cut.
					if (drawAlpha == 100 && pose == 4 && clipMode <= 3) {
						Game.screen.setClip(clipLeft, bonusTimer, clipWidth, clipHeight);
						Game.screen.drawRegion(Game.levelImage, 0, 0, Game.levelImage.getWidth(),
								Game.levelImage.getHeight(), 0, cursorMode, gameSpeed, 0);
						Game.screen.setClip(0, 0, Game.viewWidth, Game.viewHeight);
					}

					if (phase2 == 0) {
						// Any exception from the frameTable lookup or the draw is dropped, so the
						// parts and marker below still draw.
						try {
							if (Game.useAlpha && drawAlpha != 100) {
								Game.sprites[Game.frameTable[actionId][6]].drawCellAlpha(Game.screen, bodyCell, x,
										drawY, 0, drawAlpha);
							} else {
								Game.sprites[Game.frameTable[actionId][6]].drawCell(Game.screen, bodyCell, x,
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
					drawClamped(bulletSprite, markerIndex, x, drawY, 0, markerFrame, holdLimit);
				}
				return;
			}
			case 1:
				// Both bounds are exclusive. Kind 2 uses a tighter upper bound of maxLane -
				// minLane.
				if (groundSpeed > Game.minLane && groundSpeed < Game.maxLane) {
					int x = baseX;
					int y = centerY;
					int distance = groundSpeed;
					int spriteIndex = Game.frameTable[actionId][4];
					if (dead) {
						drawActor(x, y);
					} else {
						// Every branch sets pose 4, and only laneIndex varies by side. A negative
						// track breaks out before the airborne override, while the cell choice
						// below wraps it by trackLength instead.
						choosePose:
						{
							if (distance < Settings.nearDistance) {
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
										laneIndex = dy < 0 ? 1 : -1;
									}
								} else {
									pose = 4;
									laneIndex = dx < 0 ? 1 : -1;
								}
							}

							if (airborne) {
								pose = 4;
							}
						}

						drawParts(extraFlags, baseX, centerY);
						int cell = 4;
						int flip = 0;
						if (distance >= Settings.nearDistance) {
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

						Game.sprites[spriteIndex].setFrame(defense);
						Game.sprites[spriteIndex].drawCellAlpha(Game.screen, cell, x, y, flip != 0 ? 1 : 0,
								Game.scale(distance * 100));
						if (Game.raceType != 9) {
							int height = Game.sprites[spriteIndex].getBoxHeight(cell);
							// The label shows when within 2 of the player's blinkPhase or ahead of
							// it, when in a different nonzero player cycle, or always in race type
							// 3.
							if (blinkPhase - Game.player.blinkPhase >= -2
									|| cycle != Game.player.cycle && Game.player.cycle != 0 || Game.raceType == 3) {
								int labelY = y - Game.scale(height * distance) - 23;
								if (Game.raceType != 2 && Game.raceType != 3) {
									Game.drawNumber(Game.effects[36], 8, blinkPhase, x - 5, labelY);
								} else {
									int markerX = x - 8;
									int markerCell = 5;
									if (Game.raceType == 8) {
										markerCell = speed == 0 ? 5 : 4;
									}

									Game.effects[59].drawCell(Game.screen, markerCell, markerX, labelY, 0, 0, 0);
								}
							}
						}
					}

					if (!Game.paused && (Game.raceType == 3 || Game.raceType == 2)) {
						drawIndicator(x, y, distance);
					}
				}
				return;
			case 2:
				if (groundSpeed > Game.minLane && groundSpeed < Game.maxLane - Game.minLane) {
					int x = baseX;
					int y = centerY;
					int distance = groundSpeed;
					if (Game.escapeMode) {
						if (dead) {
							drawActor(x, y);
						} else {
							int cell;
							if (distance < Settings.nearDistance) {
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
							sprite.drawCellAlpha(Game.screen, cell, x, y, 0, Game.scale(distance * 100));
						}

						drawDistanceLabel(x, y, sprite.getBoxHeight(11), distance);
						return;
					}

					if (dead) {
						drawActor(x, y);
						return;
					}

					int cell = 4;
					if (targetAltitude < 0) {
						cell = 11;
					}

					sprite.setFrame(defense);
					sprite.drawCellAlpha(Game.screen, cell, x, y, 0, Game.scale(distance * 100));
					if (escaping) {
						drawDistanceLabel(x, y, sprite.getBoxHeight(11), distance);
					}
				}
				return;
			case 3: {
				int x = baseX;
				int y = centerY;
				int distance = groundSpeed;
				if (dead) {
					drawActor(x, y);
					return;
				}

				int cell;
				if (distance < Settings.nearDistance) {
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
				Game.sprites[15].drawCellAlpha(Game.screen, cell, x, y, 0, Game.scale(distance * 100));
				int frame = Game.tick % 6;
				if (Game.scene == 30) {
					frame = 0;
				}

				Game.sprites[5].drawCellTinted(Game.screen, cell + 10, frame, x, y, 0, Game.scale(distance * 100));
				if (!Game.paused) {
					drawIndicator(x, y, distance);
				}
				return;
			}
			case 4: {
				int x = baseX;
				int y = centerY;
				int distance = groundSpeed;
				if (Game.trackMode) {
					if (Game.boss.active) {
						// four segments projected along the track
						for (int row = 0; row < 4; row++) {
							int track;
							if ((track = cellX - Game.trackX[0]) < 0) {
								track += Game.trackLength;
							}

							int depth;
							if ((depth = Game.scale(Game.trackPhase[track] * heading) + Game.trackBias[track]) < 0) {
								// A negative depth ends the whole draw, so no later segment is
								// drawn either.
								return;
							}

							int drawX = (Game.scale(Game.trackBase[track] * heading) + (posY + row * 500)
									+ Game.trackDepth[track]) * Game.focal / depth + 160;
							int height = Game.scale(Game.trackStep[track] * heading) + Game.trackShift[track];
							int drawY = Game.horizon - height * Game.focal / depth;
							Game.sprites[75].drawCellAlpha(Game.screen, 0, drawX, drawY, row <= 1 ? 0 : 1,
									Game.scale(100 * ((distance >> 2) + distance)));
						}
						return;
					}
				} else {
					if (phase == 0) {
						Game.sprites[75].drawCellAlpha(Game.screen, 0, x, y, Game.boss.posY < 0 ? 0 : 1,
								Game.scale(100 * ((distance >> 2) + distance)));
						drawDistanceLabel(x, y, Game.sprites[75].getBoxHeight(0), distance);
						return;
					}

					if (phase == 2 && dirTimer > 0) {
						drawClamped(Game.sprites[1], 13, x, y, posY > 0 ? 0 : 1,
								Settings.hazardEffectTime - dirTimer, Settings.hazardEffectTime);
					}
				}
				return;
			}
			case 6:
				return;
			case 7: {
				int x = baseX;
				int y = centerY;
				int distance = groundSpeed;
				if (dead) {
					drawActor(x, y);
					return;
				}

				Game.sprites[27].setFrame(0);
				Game.sprites[27].drawCellAlpha(Game.screen, 4, x, y, 0, Game.scale(distance * 100));
				// While the player hovers, the tinted cell 8 is always drawn, at 130 instead of
				// 100.
				if (Game.player.hoverHeight <= 0) {
					switch (phase) {
						case 0:
						case 1:
						case 4:
						case 5:
						case 6:
							Game.sprites[27].drawCellAlpha(Game.screen, 12, x, y, 0, Game.scale(distance * 100));
							break;
						case 2:
							Game.sprites[27].drawCellTinted(Game.screen, 7, Game.tick & 1, x, y, 0,
									Game.scale(distance * 100));
							break;
						case 3:
							Game.sprites[27].drawCellTinted(Game.screen, 8, flareAlpha, x, y, 0,
									Game.scale(distance * 100));
							break;
						default:
							break;
					}
				} else {
					Game.sprites[27].drawCellTinted(Game.screen, 8, flareAlpha, x, y, 0, Game.scale(distance * 130));
				}

				// The position is kept in statics so the flare can be drawn later. The last kind-7
				// unit drawn wins.
				flareX = x;
				flareY = y;
				flareScale = distance;
				flareAngle = 100;
				return;
			}
			case 8: {
				int x = baseX;
				int y = centerY;
				int distance = groundSpeed;
				// Airborne units use the second set of shadow cells. Each shadow cell is paired
				// with the body cell picked below.
				int frontCell = airborne ? 13 : 4;
				int sideCell = airborne ? 9 : 0;
				int backCell = airborne ? 17 : 8;
				if (dead) {
					drawActor(x, y);
					return;
				}

				int cell;
				int shadowCell;
				if (distance < Settings.nearDistance) {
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

				Game.sprites[4].drawCellAlpha(Game.screen, shadowCell, x, frameTicks, 0, Game.scale(distance * 100));
				Game.sprites[20].setFrame(0);
				Game.sprites[20].drawCellAlpha(Game.screen, cell, x, y, 0, Game.scale(distance * 100));
				if (!Game.paused) {
					drawIndicator(x, y, distance);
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
		int frameCount = sprite.getSequenceId(sequence);
		int frame;
		// Elapsed time is mapped onto frames and held at the last one. For example, with 8 frames
		// over 40 ticks, elapsed 25 gives frame 5, and elapsed 45 gives 9, which is clamped to 7
		// and reports finished. A duration of 0 throws ArithmeticException.
		if ((frame = elapsed * frameCount / duration) > frameCount - 1) {
			frame = frameCount - 1;
			finished = true;
		}

		sprite.drawFrame(Game.screen, sequence, frame, x, y, flip, 0, 0);
		return finished;
	}

	private static boolean drawClampedScaled(SpriteRenderer sprite, int sequence, int x, int y,
	                                         int flip, int elapsed, int duration, int alpha) {
		boolean finished = false;
		int frameCount = sprite.getSequenceId(sequence);
		int frame;
		// Same mapping as drawClamped, but the result is drawn tinted with the given alpha.
		if ((frame = elapsed * frameCount / duration) > frameCount - 1) {
			frame = frameCount - 1;
			finished = true;
		}

		sprite.drawCellTinted(Game.screen, sequence, frame, x, y, 0, alpha);
		return finished;
	}

	private final void drawShadow(int x, int y) {
		// This early return matches the cellX range 249 to 255 only.
		if (Game.mode == 2 && this.cellX >= 249 && this.cellX <= 255 && Game.player.cycle == 3) {
			return;
		}

		if (Game.scene == 30) {
			int cell = 3;
			if (Game.player.dead) {
				if ((this.posY <= 0 ? 0 : 1) == 1) {
					cell = 4;
				} else {
					cell = 5;
				}
			}

			Game.sprites[91].drawCell(Game.screen, cell, x, y, 0, 0, 0);
		}
	}

	private final void drawParticles(int x, int y) {
		for (int p = 0; p < 5; p++) {
			// Only slots with time left are drawn. The five slots match the length-5 static
			// arrays.
			if (heights[p] > 0) {
				int endScale = Settings.particleEndScale;
				// fixed-point progress (0..4096) through the particle's life
				int progress = (particleMaxLife[p] - heights[p] << 12) / particleMaxLife[p];
				int startScale = Settings.particleStartScale;
				int scaleDelta = (endScale - Settings.particleStartScale) * progress;
				int lookBase = Game.lookBase;
				int relAngle = anchorX - Game.cameraX;
				int size = startScale
						+ Game.scale(scaleDelta * Game.scale(lookBase + Math.abs(Game.cosine(Game.lookAngle - relAngle)) * 3));
				int arcPeak = Settings.particleArcPeak;
				int arcHeight = Settings.particleArcHeight;
				int rise = Game.scale(-Game.fixedMul(Game.fixedDiv(Game.fixedMul(progress, progress - arcPeak),
						Game.lookBase), arcHeight));
				int viewDist = Game.viewDist;
				int drift = rise * Game.cosine(Game.lookAngle - viewDist) / Game.cosine(Game.viewDist);
				int alpha = Game.scale(size * 100);
				Game.sprites[5].drawCellAlpha(Game.screen, 0, offsets[p] + x + drift, particleY[p] + y + rise, 0, alpha);
			}
		}
	}
}
