final class Unit {
    int actionId;
    int kind;
    boolean visible;
    int subKind;
    int phase;
    private boolean braking;
    int[] bounds;
    int maxSpeed;
    int baseRate;
    int[] frameData;
    int targetSpeed;
    int acceleration;
    int phase2;
    int speed2;
    int steer;
    int offsetX;
    int offsetY;
    int turnRate;
    int tick;
    int angle;
    private int anchorX;
    private int cameraLag;
    int cooldown2;
    int animFrame;
    private boolean trackCamera;
    private long lastTime;
    int cellX;
    private int cellY;
    int posY;
    private int bounce;
    int heading;
    int airTime;
    int cycle;
    boolean retreating;
    int dirTimer;
    boolean dead;
    boolean blocked;
    private Unit target = null;
    private int holdTime;
    int poseIndex;
    int laneIndex;
    int blinkPhase;
    static Screen screen = null;
    static boolean bumpedWall;
    private static int[][] attackTable = {{4, 128}, {256, 514}, {2, 256}, {128, 516}, {4, 2}, {256, 514}, {2, 4}, {128, 516}};
    private static int[] brightnessTable = {0, 100, 88, 93, 0, 100, 88, 93, 0, 100, 75, 93, 0, 100, 75, 93, 0, 100, 60, 95, 0, 100,
            60, 95, 0, 100, 50, 95};
    private static boolean flipPending = false;
    private static int[] flareYTable = {200, 220, 230};
    static long startTime = 0L;
    private static boolean introShown;
    private static boolean demoMode;
    private int aiState = -1;
    private static int barTimer = 0;
    static int[] sharedBuffer = new int[21];

    /**
     * Per-frame step for any unit, driven by elapsed dt. The order is timers and death handling,
     * then bounce, then edge clamping and the cell scan, then the per-kind update chosen by kind.
     * Kinds 0, 1, 2, 3, 7 and 8 each have their own update.
     */
    final void update2(int dt) {
        Unit self = this;
        // A dead unit's dirTimer is floored at 0. A live unit's dirTimer may go negative, because
        // it is only ever tested with <= 0.
        if (dead) {
            if (self.dirTimer > dt)
                self.dirTimer -= dt;
            else
                self.dirTimer = 0;
            if (self.kind == 0) {
                // Friction factor is min(frictionLimit, max(dt*3/2, 0)) in 1/4096 units. With
                // dt=16 the factor is 24, so a speed2 of 4096 loses 24. The shift floors the
                // negative product, so while the factor is above zero even a speed2 of 100 loses
                // at least 1.
                self.speed2 += self.speed2 * -Math.min(Game.frictionLimit, Math.max(dt * 3 >> 1, 0)) >> 12;
                self.cooldown2 += self.cooldown2 * -Math.min(Game.frictionLimit, Math.max(dt * 3 >> 1, 0)) >> 12;
                // The round ends only once the dead player has nearly stopped, is grounded, has no
                // timer left and the game is not frozen.
                if (self.speed2 < 11377 && Math.abs(self.cooldown2) < 50 && self.airTime == 0 && self.dirTimer == 0 && !Game.frozen)
                    if ((Game.bonusUnit.visible && !Game.bonusUnit.dead) || (Game.rivalUnit.visible && Game.rivalUnit.phase == 1))
                        Game.endRound();
                    else {
                        Game.resultValue = Settings.defaultResult;
                        Game.setState(31);
                    }
            } else if (!Game.frozen) {
                int max;
                // An opponent's cap is 28/32 of the player's speed2 minus 5688. A player speed2 of
                // 40960 gives 35840 - 5688 = 30152. A negative cap drops it to 0 just below.
                if ((max = (Game.player.speed2 * 28 >> 5) - 5688) < self.speed2)
                    self.speed2 = max;
                if (self.speed2 <= 0) {
                    self.speed2 = 0;
                    self.cooldown2 = 0;
                }
                // When the timer runs out the unit comes back. In gameMode 9 it is hidden instead
                // of revived.
                if (self.dirTimer <= 0) {
                    self.retreating = false;
                    if (Game.gameMode != 9)
                        self.dead = false;
                    else
                        self.visible = false;
                    if (self.kind == 1) {
                        if (self.blocked && Game.gameMode == 3) {
                            self.spawn(self.cycle, self.cellX, self.heading, 0, 0);
                            self.followPosition(Game.player, 12);
                            self.speed2 = self.baseRate / 2;
                            self.aiState = 2;
                        } else if (Game.gameMode == 9)
                            ;
                        else if (Game.gameMode != 5 || Game.progress >= self.blinkPhase + 1)
                            if (flipPending) {
                                self.spawn(self.cycle, self.cellX, self.heading,
                                        0, 0);
                                flipPending = false;
                            } else {
                                // Skips two rows with wraparound. For example, cellX 9 with
                                // rowCount 10 gives row 1. rowCount must be above zero.
                                int lane = (self.cellX + 2) % Game.rowCount;
                                self.spawn(self.cycle, lane, self.heading, 0, 0);
                            }
                    } else if (self.kind == 3)
                        Game.bonusUnit.visible = false;
                    else if (self.kind == 7) {
                        if (Game.helperActive)
                            Game.helperUnit.visible = false;
                    } else if (self.kind == 8 && Game.chaserActive)
                        Game.chaserUnit.visible = false;
                }
            }
        } else if (self.dirTimer > 0) {
            self.dirTimer -= dt;
            if (self.dirTimer <= 0) {
                self.retreating = false;
            }
        }
        // Each update moves posY 20 toward the sign of bounce and takes 20 off bounce's size. A
        // bounce of 60 finishes in three updates, and a kind-3 unit then enters phase 2.
        if (self.bounce != 0) {
            self.posY += self.bounce > 0 ? 20 : -20;
            self.bounce += self.bounce > 0 ? -20 : 20;
            if (self.bounce == 0 && self.kind == 3) {
                self.phase = 2;
            }
        }
        Unit self1 = this;
        if (!Game.frozen) {
            // bounds is read at 5 plus and minus laneIndex, so laneIndex must keep both indices
            // inside the array.
            int upExtent = self1.bounds[5 + self1.laneIndex];
            int downExtent = self1.bounds[5 - self1.laneIndex];
            // These edges are taken before posY is clamped below, so the cell scan tests the
            // unclamped position.
            int topEdge = self1.posY - upExtent;
            int bottomEdge = self1.posY + downExtent;
            int leftCell = Game.lowerInset(self1.cellX);
            int rightCell = Game.lowerSlope(self1.cellX);
            int topCell = Game.upperInset(self1.cellX);
            int bottomCell = Game.upperSlope(self1.cellX);
            if (self1.kind == 0) {
                int lowerLimit = -Game.halfTrackWidth + leftCell * Game.tileSize -
                        (rightCell * Game.tileSize >> 1);
                int upperLimit = Game.halfTrackWidth - topCell * Game.tileSize +
                        (bottomCell * Game.tileSize >> 1);
                // On hitting the edge while grounded with no slope cell, the unit is bumped and
                // held, and it loses 1/16 of its speed when fast enough. Otherwise the angle and
                // camera anchor reset, but only when cameraLag is 0.
                if (self1.posY < lowerLimit + upExtent) {
                    if (self1.animFrame != 0 && Game.levelType != 2) {
                        bumpedWall = true;
                    }
                    self1.posY = lowerLimit + upExtent;
                    if (rightCell == 0 && self1.airTime == 0) {
                        self1.bump(null, 128, self1.speed2);
                        self1.holdTime = Timing.holdDuration;
                        if (self1.phase2 < 5 && self1.speed2 >= Game.speedOf(10)) {
                            self1.speed2 = self1.speed2 - (self1.speed2 >> 4);
                        }
                    } else if (self1.cameraLag == 0) {
                        self1.angle = 0;
                        self1.anchorX = 0;
                    }
                }
                if (self1.posY > upperLimit - downExtent) {
                    if (self1.animFrame != 0 && Game.levelType != 2) {
                        bumpedWall = true;
                    }
                    self1.posY = upperLimit - downExtent;
                    if (bottomCell == 0 && self1.airTime == 0) {
                        self1.bump(null, 256, self1.speed2);
                        self1.holdTime = Timing.holdDuration;
                        if (self1.phase2 < 5 && self1.speed2 >= Game.speedOf(10)) {
                            self1.speed2 = self1.speed2 - (self1.speed2 >> 4);
                        }
                    } else if (self1.cameraLag == 0) {
                        self1.angle = 0;
                        self1.anchorX = 0;
                    }
                }
                // The cells of row cellX are scanned only while cellY differs from cellX.
                if (self1.cellY != self1.cellX) {
                    int missCount = 0;
                    int hitCount = 0;
                    for (int j = 0; j < Game.columnCount; j++) {
                        // Cells are stored row-major, columnCount per row.
                        int cellIndex = self1.cellX * Game.columnCount + j;
                        int cellWord;
                        // the top four bits of a cell give its type: 3 = shape, 1 = item
                        if (((cellWord = Game.cells[cellIndex]) >> 28 & 0xf) == 3) {
                            int shapeId = cellWord & 0xffff;
                            if (Game.shapeExtents[shapeId] != null) {
                                // Either of bits 17–18 set mirrors the shape. Its extents are then
                                // negated and swapped, and measured from the lower side of the
                                // track.
                                int flipped = (cellWord >> 17 & 3) != 0 ? 1 : 0;
                                int offsetAdj = Game.cellOffset(cellIndex);
                                int x0;
                                int x1;
                                if (flipped != 0) {
                                    x0 = -Game.shapeExtents[shapeId][1] - offsetAdj - Game.halfTrackWidth + leftCell * Game.tileSize;
                                    x1 = -Game.shapeExtents[shapeId][0] - offsetAdj - Game.halfTrackWidth + leftCell * Game.tileSize;
                                } else {
                                    x0 = Game.shapeExtents[shapeId][0] + offsetAdj + Game.halfTrackWidth - topCell * Game.tileSize;
                                    x1 = Game.shapeExtents[shapeId][1] + offsetAdj + Game.halfTrackWidth - topCell * Game.tileSize;
                                }
                                self1.collideShape(shapeId, cellIndex, self1.cellX, topEdge, bottomEdge, x0, x1, true);
                            }
                        } else if ((cellWord >> 28 & 0xf) == 1 && !Game.frozen) {
                            int shapeId = cellWord & 0xffff;
                            // Each item is seven shorts: type, shape, value, required cycle, an
                            // unread slot, x shift and state. Only state 0 items react. Setting
                            // state 2 stops an item firing twice.
                            short trapType = Game.items[shapeId * 7];
                            short value = Game.items[shapeId * 7 + 2];
                            short requiredDir = Game.items[shapeId * 7 + 3];
                            short xShift = Game.items[shapeId * 7 + 5];
                            short state = Game.items[shapeId * 7 + 6];
                            short shape = Game.items[shapeId * 7 + 1];
                            // Despite its name, this holds the item's x origin, not a flag.
                            int flipped = xShift + Game.halfTrackWidth -
                                    topCell * Game.tileSize;
                            int x0 = Game.shapeExtents[shape][0] + flipped;
                            int x1 = Game.shapeExtents[shape][1] + flipped;
                            // A requiredDir of -1 matches every cycle.
                            if ((requiredDir == self1.cycle || requiredDir == -1) &&
                                    state == 0) {
                                if (trapType == 6) {
                                    self1.collideShape(shape, cellIndex, self1.cellX, topEdge, bottomEdge, x0, x1, true);
                                } else if (trapType == 0) {
                                    // A value of -1 selects the default: 25 time units here and
                                    // 400 points for type 1.
                                    if (value == -1) {
                                        value = 25;
                                    }
                                    // Inclusive overlap of the span [topEdge, bottomEdge] with
                                    // [x0, x1].
                                    if (topEdge <= x1 && bottomEdge >= x0) {
                                        onPickup(trapType);
                                        Game.addTime(value * Util.timeUnit);
                                        Game.showMessage(Game.text(1134), 36, 93);
                                        Game.items[shapeId * 7 + 6] = 2;
                                        if (!Game.isSoundPlaying(30)) {
                                            Game.playSound(30, true, true);
                                        }
                                    }
                                } else if (trapType == 1) {
                                    if (value == -1) {
                                        value = 400;
                                    }
                                    if (topEdge <= x1 && bottomEdge >= x0) {
                                        onPickup(trapType);
                                        Game.awardPoints(value);
                                        Game.stats[6][1] += value;
                                        Game.totalScore += value;
                                        Game.items[shapeId * 7 + 6] = 2;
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
                                    // hitCount counts every active item of these types in the row.
                                    // missCount counts the ones not touched, including any passed
                                    // while airborne.
                                    hitCount++;
                                    boolean hitFlag = self1.airTime == 0;
                                    if (hitFlag && topEdge <= x1 && bottomEdge >= x0) {
                                        if (self1.animFrame != 0 && trapType != 12 &&
                                                Game.levelType != 2) {
                                            bumpedWall = true;
                                        }
                                        if (Game.levelType != 5 && (Game.gameMode == 1 || Game.gameMode == 4)) {
                                            self1.speed2 >>= 1;
                                        }
                                        Game.shakeScreen(500, 1, 0, 3);
                                        if (trapType == 9) {
                                            Game.playSound(32, false, false);
                                        } else if (trapType == 11) {
                                            Game.playSound(25, false, false);
                                        }
                                        Game.spawnEffect(8, 0);
                                        if (Game.gameMode == 1) {
                                            if (trapType == 12) {
                                                ;
                                            } else {
                                                Game.cash += value * 1000;
                                                // Shows the cash gained. A value of 1 displays the
                                                // formatted 1000.
                                                Game.showMessage(new StringBuffer().append("+ ").append(Game.formatNumber((long) (value * 1000))).toString(), 36, 94);
                                                Game.refreshHud();
                                            }
                                        } else {
                                            Game.hitCounter += value;
                                        }
                                        Game.items[shapeId * 7 + 6] = 2;
                                    } else {
                                        missCount++;
                                    }
                                } else if (trapType == 10 && topEdge <= x1 &&
                                        bottomEdge >= x0) {
                                    onPickup(trapType);
                                    Game.items[shapeId * 7 + 6] = 2;
                                }
                            }
                        }
                    }
                    // The bonus is awarded only when every such item in the row was avoided. For
                    // example, three avoided give 300.
                    if (!Game.frozen && hitCount > 0 && Game.gameMode == 1 && self1.phase2 != 1 && missCount == hitCount) {
                        int bonus = hitCount * 100;
                        Game.awardBonus(bonus);
                        Game.totalScore += bonus;
                        Game.stats[7][1] += bonus;
                    }
                }
            } else if (self1.kind == 1) {
                self1.clampOpponent();
            } else if (self1.kind == 2 && self1.kind == 2) {
                int lowerLimit = -Game.halfTrackWidth + leftCell * Game.tileSize -
                        (rightCell * Game.tileSize >> 1);
                int upperLimit = Game.halfTrackWidth - topCell * Game.tileSize +
                        (bottomCell * Game.tileSize >> 1);
                if (self1.posY < lowerLimit + upExtent) {
                    self1.posY = lowerLimit + upExtent;
                }
                if (self1.posY > upperLimit - downExtent) {
                    self1.posY = upperLimit - downExtent;
                }
            }
        }
        if (kind == 0) {
            updatePlayer(dt);
            poseIndex = 4 + laneIndex;
        } else if (kind == 1) {
            if (aiState != 0) {
                updateOpponent(dt);
                if (!dead && visible) {
                    collide(Game.player, false);
                }
            }
        } else if (kind == 3) {
            updateBonus(dt);
            if (!dead && visible) {
                collide(Game.player, false);
            }
        } else if (kind == 2) {
            updateObstacle(dt);
            if (!dead && this.visible) {
                // Obstacles test against every unit slot, skipping null slots. They bounce off the
                // rival or helper when touching them.
                for (int i1 = 0; i1 < Game.units.length; i1++) {
                    if (Game.units[i1] != null && this.visible) {
                        collide(Game.units[i1], false);
                    }
                }
                if (Game.rivalUnit.visible && Game.rivalUnit.phase == 1 && collide(Game.rivalUnit, false))
                    bump(this, 16, speed2);
                if (Game.helperActive && collide(Game.helperUnit, false))
                    bump(this, 16, speed2);
                if (collide(Game.player, false) && Game.player.phase2 != 6) {
                    // A player in action 2 is not bumped. Instead the speed difference passes into
                    // this obstacle and the player's speed is halved.
                    if (Game.player.actionId != 2)
                        Game.player.bump(this, 16, Game.player.speed2);
                    else {
                        transferImpact(Game.player, this, Math.abs(Game.player.speed2 - speed2));
                        Game.player.speed2 = Game.player.speed2 / 2;
                    }
                }
            }
        } else if (kind == 7) {
            if (Game.helperActive) {
                updateHelper(dt);
                if (!dead && this.visible) {
                    collide(Game.player, false);
                }
            }
        } else if (kind == 8 && Game.chaserActive) {
            updateChaser(dt);
            if (!dead && this.visible) {
                collide(Game.player, false);
            }
        }
        if (kind == 0 || kind == 1) {
            updateSprite();
        }
        // barTimer is static and every unit's update decrements it, so it runs down once per
        // updated unit, not once per frame.
        if (barTimer > 0) {
            barTimer--;
        }
    }

    /**
     * Moves the camera or its anchor according to animFrame, trackCamera and cameraLag. delta is
     * taken before anything changes.
     */
    private void scrollCamera() {
        int delta = anchorX - Game.cameraX;
        if (animFrame != 0) {
            // While tracking, the camera stays within cameraLead of anchorX and is snapped back
            // when it strays further.
            if (trackCamera) {
                int lead;
                if ((lead = anchorX - Game.cameraX) > Settings.cameraLead) {
                    Game.cameraX = anchorX - Settings.cameraLead;
                    return;
                }
                if (lead < -Settings.cameraLead) {
                    Game.cameraX = anchorX + Settings.cameraLead;
                    return;
                }
            } else if (animFrame == -1) {
                // animFrame -1 puts the camera cameraLead ahead of the anchor, never above 0. Any
                // other nonzero frame puts it behind, never below 0.
                if ((Game.cameraX = anchorX + Settings.cameraLead) > 0) {
                    Game.cameraX = 0;
                    return;
                }
            } else if ((Game.cameraX = anchorX - Settings.cameraLead) < 0) {
                Game.cameraX = 0;
                return;
            }
        } else if (cameraLag == 0) {
            // With no lag, the anchor drifts 5 units per call toward the camera and stops on it
            // without passing.
            if (delta > 0) {
                anchorX = anchorX - 5;
                if (anchorX < Game.cameraX) {
                    anchorX = Game.cameraX;
                    return;
                }
            } else if (delta < 0) {
                anchorX = anchorX + 5;
                if (anchorX > Game.cameraX) {
                    anchorX = Game.cameraX;
                    return;
                }
            }
        } else {
            // Outside the slack the camera snaps to its edge. Inside it the camera eases by 1/8 of
            // delta, so a delta of 40 moves it 5.
            if (delta > Settings.cameraSlack) {
                Game.cameraX = anchorX - Settings.cameraSlack;
                return;
            }
            if (delta < -Settings.cameraSlack) {
                Game.cameraX = anchorX + Settings.cameraSlack;
                return;
            }
            Game.cameraX += delta / 8;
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

}
