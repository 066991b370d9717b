final class Unit {
    int actionId;
    boolean airborne;
    int kind;
    boolean active;
    int phase;
    int[] bounds;
    int baseRate;
    int[] hitBoxes;
    int[] lapDistances;
    int bandIndex;
    int phase2;
    int speed2;
    int accelA;
    int attackTimer;
    int targetAltitude;
    int angle;
    int cooldown2;
    int animFrame;
    private long lastTick;
    int cellX;
    private int cellY;
    int posY;
    int floorY;
    int heading;
    int launchA;
    int cycle;
    private int captureTicks;
    int dirTimer;
    boolean dead;
    boolean blocked;
    private int overtakeLock = -1;
    int auraRange;
    private int accel;
    int bonusDmg;
    boolean aggressive;
    int laneIndex;
    int ammoCount;
    int blinkPhase;
    private int dragPercent;
    private int baseEnginePower;
    private int aiState = -1;
    public static int globalSpeedPercent;
    private static boolean fastMode;
    private static boolean debugMode;
    static SpriteRenderer altSprite = null;
    private static boolean initDone = false;
    static SpriteRenderer bulletSprite = null;
    static boolean raceOver;
    static final int[][] colorPairs = {{10649185, 12226669}, {3685657, 5330215}, {5263440, 4210752}};
    static int effectTimer;
    static int effectStart;
    static int effectBase;
    static boolean gameOver;
    static boolean bonusPending;
    static int aiTimer;
    static int deaths;
    static long clockMillis = 0L;
    static int[] levelScores = new int[21];

    /**
     * Per-tick AI for one unit, with dt the elapsed time. It also rewrites aiState, posY and
     * speeds of other entries in Race.units, so the order in which units are updated affects the
     * result.
     */
    private void updateAi(int dt) {
        if (!this.active) {
            return;
        }
        // While a reset is pending, the unit copies the player's speed, drops its cooldown and
        // moves, skipping all AI and edge clamping.
        if (Race.resetPending) {
            this.speed2 = this.targetAltitude = Race.Game.speed2;
            this.cooldown2 = 0;
            updatePosition(dt);
            return;
        }
        if (this.cycle > Race.finishCycle && (Race.mode == 0
                || Race.mode == 0)) {
            this.phase2 = 0;
            if (this.speed2 == 0) {
                this.active = false;
            }
        }
        // A dead unit only drifts sideways toward a point one lane bound away from the player's
        // posY, on the unit's own side of the player. No speed logic runs for it.
        if (this.dead) {
            updatePosition(dt);
            int nDist = Race.Game.posY - this.posY;
            int targetY = Race.Game.posY;
            if (nDist >= 0) {
                targetY -= Race.Game.bounds[5 + this.laneIndex];
            } else if (nDist < 0) {
                targetY += Race.Game.bounds[5 + this.laneIndex];
            }
            int offset = targetY - this.posY;
            this.posY += Race.clampRange(0, offset, 10);
            return;
        }
        // accel builds up by frameDelta every tick while phase2 is 3 or more, and drops to 0 as
        // soon as phase2 falls below 3.
        if (this.phase2 >= 3) {
            this.accel += Race.frameDelta;
        } else {
            this.accel = 0;
        }
        // Counts down only while positive. phase2 is forced to 2 only on the tick the timer
        // reaches zero or below.
        if (this.auraRange > 0) {
            this.auraRange -= dt;
            if (this.auraRange <= 0) {
                this.phase2 = 2;
            }
        }
        // bonusDmg counts down only while airborne, so the aggressive flag stays set on the
        // ground.
        if (this.airborne && this.bonusDmg > 0) {
            this.bonusDmg -= dt;
            if (this.bonusDmg <= 0) {
                this.aggressive = false;
            }
        }
        // Moves bandIndex up while speed2 has reached the current threshold, stopping at the last
        // index. The next loop moves it down but never below 1, so the two loops settle on the
        // band that holds speed2.
        while (this.bandIndex < this.hitBoxes.length - 1 && this.speed2 >= this.hitBoxes[this.bandIndex]) {
            ++this.bandIndex;
        }
        while (this.bandIndex > 1 && this.speed2 < this.hitBoxes[this.bandIndex - 1]) {
            --this.bandIndex;
        }
        int nLimit = limitSpeed();
        // Example: baseEnginePower 90 and nLimit 200 give 180. With drag on and dragPercent 75,
        // drag is 200*25/100 = 50, leaving 130.
        this.targetAltitude = this.baseEnginePower * nLimit / 100;
        if (Race.dragOn) {
            int drag = nLimit * (100 - this.dragPercent) / 100;
            this.targetAltitude -= drag;
        }
        chooseAiMove(100);
        Unit unit = this;
        if (active && !unit.dead && unit.phase2 != 0) {
            Unit player = Race.Game;
            int baseSpd = player.baseRate;
            int maxSpeed = player.accelA;
            // capA is taken from the unscaled limit and then scaled below. capB is taken after
            // maxSpeed has been scaled. So the two caps differ when globalSpeedPercent is not 100.
            int capA = player.speed2 > maxSpeed ? maxSpeed : player.speed2;
            if (globalSpeedPercent != 100) {
                baseSpd = baseSpd * globalSpeedPercent / 100;
                maxSpeed = maxSpeed * globalSpeedPercent / 100;
                capA = capA * globalSpeedPercent / 100;
            }
            int capB = player.speed2 > maxSpeed ? maxSpeed : player.speed2;
            // gap is computed once per tick. Repositioning this unit later in the tick does not
            // refresh it.
            int gap = unit.gapTo(player);
            // Single-opponent mode: shadow the player
            if (Race.mode == 3) {
                if (unit.blinkPhase < Race.Game.blinkPhase && gap > 14336) {
                    Race.units[unit.blinkPhase].followPosition(Race.Game, 8);
                }
                if (unit.dead) {
                    Race.triggerEvent(2);
                }
                // Extra slowdown in percent points by player phase2: 3, 6, 9, then 12 for both 6
                // and 7, and 0 for anything below 3.
                int bonus = 0;
                if (Race.Game.phase2 == 3) {
                    bonus = 3;
                } else if (Race.Game.phase2 == 4) {
                    bonus = 6;
                } else if (Race.Game.phase2 == 5) {
                    bonus = 9;
                } else if (Race.Game.phase2 == 6) {
                    bonus = 12;
                } else if (Race.Game.phase2 == 7) {
                    bonus = 12;
                }
                switch (unit.aiState) {
                    case 1:
                        unit.aiState = 2;
                        break;
                    case 2:
                        if (!Race.Game.dead) {
                            unit.targetAltitude = capA * (70 - bonus) / 100;
                        }
                        if (unit.targetAltitude < Tuning.minFollowSpeed) {
                            unit.targetAltitude = Tuning.minFollowSpeed;
                        }
                        unit.speed2 = unit.targetAltitude;
                        unit.phase2 = 2;
                        if (gap > 0) {
                            // The divisor 10*scaleFactor/1024 is 10 at scaleFactor 1024. It
                            // becomes zero, and the division throws, when scaleFactor is below
                            // 103.
                            int step = Race.scaleByTick(Race.scaledValue(5), dt) / (10 * Race.scaleFactor / 1024);
                            if (Race.Game.posY > unit.posY) {
                                unit.posY += step;
                                if (Race.Game.posY < unit.posY) {
                                    unit.posY = Race.Game.posY;
                                }
                            } else if (Race.Game.posY < unit.posY) {
                                unit.posY -= step;
                                if (Race.Game.posY > unit.posY) {
                                    unit.posY = Race.Game.posY;
                                }
                            }
                        }
                        if (gap >= 0 && gap <= 4096) {
                            unit.aiState = 4;
                        }
                        break;
                    case 4:
                        // Sideways steering toward the player needs dirTimer expired, both units
                        // faster than scaledValue(40), and gap strictly between -bounds[11] and
                        // 4096.
                        if (unit.dirTimer <= 0 && unit.speed2 > Race.scaledValue(40) && Race.Game.speed2 > Race.scaledValue(40) && gap > -unit.bounds[11] && gap < 4096) {
                            int step;
                            if (gap <= 2048) {
                                step = Race.scaleByTick(Race.scaledValue(10), dt) / (10 * Race.scaleFactor / 1024);
                            } else {
                                step = Race.scaleByTick(Race.scaledValue(12), dt) / (10 * Race.scaleFactor / 1024);
                            }
                            if (Race.Game.posY > unit.posY) {
                                unit.posY += step;
                                if (Race.Game.posY < unit.posY) {
                                    unit.posY = Race.Game.posY;
                                }
                            } else if (Race.Game.posY < unit.posY) {
                                unit.posY -= step;
                                if (Race.Game.posY > unit.posY) {
                                    unit.posY = Race.Game.posY;
                                }
                            }
                        }
                        // Bands are tested from the largest gap downward, so their order decides
                        // which one applies. Gaps below -3072 respawn the unit. Gaps between -3072
                        // and -1024 that no earlier band took use the 120% rate.
                        if (gap > 4096) {
                            unit.targetAltitude = capB * (75 - bonus) / 100;
                            if (unit.targetAltitude < Tuning.minFollowSpeed) {
                                unit.targetAltitude = Tuning.minFollowSpeed;
                            }
                            Race.triggerEvent(2);
                        } else if (gap >= 2048) {
                            unit.targetAltitude = capB * (70 - bonus) / 100;
                            unit.ammoCount = 0;
                        } else if (gap >= 0) {
                            unit.targetAltitude = capB * (65 - bonus) / 100;
                        } else if (gap >= -unit.bounds[11]) {
                            unit.targetAltitude = unit.speed2 = capB * (96 - bonus) / 100;
                        } else if (gap >= -1024) {
                            unit.targetAltitude = unit.speed2 = capB * (102 - bonus) / 100;
                        } else if (gap < -3072) {
                            // Respawns at the current cycle, cell and heading, then places the
                            // unit relative to the player. Speed is set after the placement, at
                            // 80% of the player's speed minus the bonus.
                            unit.spawn(unit.cycle, unit.cellX, unit.heading, 0, 0);
                            unit.followPosition(Race.Game, 12);
                            unit.speed2 = player.speed2 * (80 - bonus) / 100;
                            unit.aiState = 2;
                        } else {
                            unit.targetAltitude = unit.speed2 = capB * (120 - bonus) / 100;
                        }
                        if (unit.targetAltitude < Tuning.minDraftSpeed) {
                            // Shift binds looser than +, so this is the average of speed2 and the
                            // floor. Example: 300 and 500 give 400. The result can still be below
                            // the floor.
                            unit.targetAltitude = unit.speed2 = unit.speed2 + Tuning.minDraftSpeed >> 1;
                        }
                        // The player's baseRate cap is applied after the draft floor, so the cap
                        // wins when the two conflict.
                        if (unit.targetAltitude > player.baseRate) {
                            unit.targetAltitude = player.baseRate;
                        }
                        setLeaderTimer(-1, unit.targetAltitude);
                        unit.phase2 = 2;
                        unit.ammoCount += dt;
                        break;
                    default:
                        break;
                }
            } else if (Race.mode == 0 || Race.mode == 2 || Race.mode == 8 || Race.mode == 5 || Race.mode == 6 || Race.mode == 7 || Race.mode == 9) {
                if (unit.overtakeLock != -1) {
                    unit.targetAltitude = unit.speed2;
                } else {
                    // The spread is in units of 1024 wherever it is shifted by 10: 8 gives 8192
                    // and 11 gives 11264.
                    int spread = Race.mode == 8 ? 11 : 8;
                    if (unit.aiState != 3 && unit.blinkPhase > Race.Game.blinkPhase + 1 && gap < -spread) {
                        Race.units[unit.blinkPhase].followPosition(Race.units[unit.blinkPhase - 1], -spread);
                    }
                    if (unit.blinkPhase < Race.Game.blinkPhase - 1 && gap > 15360 && gap < Race.laneWidth && Race.units[unit.blinkPhase + 1].gapTo(player) > spread << 10) {
                        if (sideOf(Race.units[unit.blinkPhase + 1].cellX, Race.units[unit.blinkPhase + 1].heading, player.cellX, player.heading) > 0) {
                            Race.units[unit.blinkPhase].followPosition(Race.units[unit.blinkPhase + 1], spread);
                        }
                    }
                    if (Race.Game.dead) {
                        unit.targetAltitude = unit.speed2;
                        // The gap tested inside the loop is this unit's gap, so either every unit
                        // behind the player is placed or none is.
                        for (int k = Race.Game.blinkPhase + 1; k < Race.units.length; ++k) {
                            if (gap < -1024) {
                                // Unary minus binds before <<. The unit right behind the player
                                // gets -4, the next -14, then -24.
                                Race.units[k].followPosition(Race.units[k - 1], -(2 + 5 * (k - Race.Game.blinkPhase - 1)) << 1);
                            }
                        }
                    }
                    int bump = 0;
                    if (Race.mode == 0 || Race.mode == 6) {
                        if (Race.Game.cycle == 1) {
                            bump = 3;
                        } else if (Race.Game.cycle == 2) {
                            bump = 1;
                        }
                    }
                    if (Race.mode == 5) {
                        if (Race.leaderRank < 2) {
                            bump = 0;
                        } else if (Race.leaderRank < 5) {
                            bump = 1;
                        } else {
                            bump = 3;
                        }
                    }
                    if (Race.Game.blinkPhase > Race.peakPlayerIndex) {
                        Race.peakPlayerIndex = Race.Game.blinkPhase;
                    }
                    if (unit.dead) {
                        Race.triggerEvent(2);
                    }
                    boolean winLead = false;
                    if (Race.mode == 5) {
                        // Requires leaderRank to be at least 1, since it indexes leaderRank-1.
                        if (Race.leaderRank <= 3 && Race.units[Race.leaderRank - 1] == Race.Game) {
                            int gapDist = Race.getGapLimit(Race.raceState);
                            // Requires a nonzero gap limit. winLead is set when gapSum is at most
                            // 20% of it.
                            if ((Race.gapSum * 100) / gapDist <= 20) {
                                winLead = true;
                            }
                        }
                    } else if (Race.mode != 8) {
                        // Completed cycles are floored at 0. Past 22/25 of trackLength (8800 of
                        // 10000), the unit stops pushing and returns to state 2.
                        int cycle = unit.cycle - 1 < 0 ? 0 : unit.cycle - 1;
                        if (cycle * Race.laneWidth + unit.cellX > (Race.trackLength * 22) / 25) {
                            unit.aiState = 2;
                            winLead = true;
                        }
                    }
                    int attackWindow = Race.mode == 2 ? Tuning.shortAttackWindow : Tuning.attackWindow;
                    int bonus = 0;
                    if (Race.Game.phase2 == 3) {
                        bonus = 3;
                    } else if (Race.Game.phase2 == 4) {
                        bonus = 6;
                    } else if (Race.Game.phase2 == 5) {
                        bonus = 9;
                    } else if (Race.Game.phase2 == 6) {
                        bonus = 12;
                    } else if (Race.Game.phase2 == 7) {
                        bonus = 12;
                    }
                    switch (unit.aiState) {
                        case 1:
                            if (Race.mode == 9) {
                                unit.aiState = 4;
                                break;
                            }
                            // The third argument shrinks as blinkPhase rises. With 8 units and
                            // scaleFactor 1024, index 2 gives 1024*6/8 = 768.
                            unit.targetAltitude = capA * Race.clampRange(80, 1000, Race.scaleFactor * (Race.units.length - unit.blinkPhase) / Race.units.length) / 100;
                            // Never below 30% of the possibly scaled baseRate.
                            if (unit.targetAltitude <= baseSpd * 30 / 100) {
                                unit.targetAltitude = baseSpd * 30 / 100;
                            }
                            if (Race.mode != 0 && Race.mode != 6 && Race.mode != 5) {
                                if (Race.mode == 2) {
                                    unit.phase2 = 3;
                                } else {
                                    unit.phase2 = 2;
                                }
                            } else if (unit.blinkPhase >= 0 && unit.blinkPhase <= 3) {
                                unit.phase2 = 3;
                                if (Race.canSpeedUp(unit.actionId)) {
                                    Race.applyBoost(1, 1);
                                }
                            } else {
                                unit.phase2 = 2;
                            }
                            if (Race.mode == 2) {
                                if (gap >= 10240) {
                                    unit.aiState = 2;
                                }
                                break;
                            }
                            // This check keeps blinkPhase+1 inside the array, both here and for
                            // units[k + 1] in the loop below.
                            if (unit.blinkPhase + 1 < Race.units.length - 1) {
                                if (Race.units[unit.blinkPhase + 1].kind == 1 && unit.gapTo(Race.units[unit.blinkPhase + 1]) >= spread << 10) {
                                    if (gap > 10240) {
                                        // Walks from this unit toward index 0. Each unit of kind 1
                                        // is placed behind the next one and slowed to 80% of the
                                        // player's speed.
                                        for (int k = unit.blinkPhase; k >= 0; --k) {
                                            int offset = Race.mode == 8 ? 11 : 8;
                                            if (Race.units[k + 1].kind == 1) {
                                                Race.units[k].followPosition(Race.units[k + 1], offset);
                                            }
                                            if (Race.units[k].kind == 1) {
                                                Race.units[k].targetAltitude = Race.units[k].speed2 = Race.Game.speed2 * 80 / 100;
                                                if (Race.units[k].targetAltitude < Race.units[k].baseRate >> 3) {
                                                    Race.units[k].targetAltitude = Race.units[k].speed2 = Race.Game.baseRate >> 3;
                                                }
                                                Race.units[k].phase2 = 2;
                                            }
                                        }
                                    }
                                    unit.aiState = 2;
                                    int idx;
                                    // idx ends at the first unit among the first length-1 that is
                                    // still in state 1, or at length-1 if there is none. Only a
                                    // first match at length-2 is moved on to state 2.
                                    for (idx = 0; idx < Race.units.length - 1; ++idx) {
                                        if (Race.units[idx].aiState == 1) {
                                            break;
                                        }
                                    }
                                    if (idx == Race.units.length - 2) {
                                        Race.units[idx].aiState = 2;
                                    }
                                }
                            }
                            break;
                        case 2:
                            if (!Race.Game.dead) {
                                unit.targetAltitude = capA * (80 - bonus) / 100;
                            }
                            if (unit.targetAltitude < Tuning.minFollowSpeed) {
                                unit.targetAltitude = Tuning.minFollowSpeed;
                            }
                            unit.speed2 = unit.targetAltitude;
                            unit.phase2 = 2;
                            if (gap > 0) {
                                int step = Race.scaleByTick(Race.scaledValue(5), dt) / (10 * Race.scaleFactor / 1024);
                                if (Race.Game.posY > unit.posY) {
                                    unit.posY += step;
                                    if (Race.Game.posY < unit.posY) {
                                        unit.posY = Race.Game.posY;
                                    }
                                } else if (Race.Game.posY < unit.posY) {
                                    unit.posY -= step;
                                    if (Race.Game.posY > unit.posY) {
                                        unit.posY = Race.Game.posY;
                                    }
                                }
                            }
                            if (winLead) {
                                unit.ammoCount = 0;
                            } else if (Race.Game.blinkPhase <= bump) {
                                if (gap < -1024) {
                                    // In mode 8 every unit but the player goes to state 2, except
                                    // index 1, which goes to state 3. In other modes, units ahead
                                    // of the player go to state 5 and units behind go to state 3.
                                    for (int k = 0; k < Race.units.length; ++k) {
                                        if (Race.mode == 8) {
                                            if (Race.units[k] != Race.Game) {
                                                if (k == 1) {
                                                    Race.units[k].aiState = 3;
                                                } else {
                                                    Race.units[k].aiState = 2;
                                                }
                                            }
                                        } else if (k < Race.Game.blinkPhase) {
                                            Race.units[k].aiState = 5;
                                        } else if (k > Race.Game.blinkPhase) {
                                            Race.units[k].aiState = 3;
                                            if (gap < -2048) {
                                                Race.units[k].followPosition(Race.units[k - 1], -(1 + 5 * (k - Race.Game.blinkPhase - 1)));
                                            }
                                        }
                                    }
                                }
                            } else if (unit.ammoCount >= attackWindow) {
                                if (gap < -1024) {
                                    // && binds tighter than ||, so the peak-index test applies
                                    // only when mode is not 8.
                                    if (Race.Game.blinkPhase <= bump || Race.mode != 8 && Race.peakPlayerIndex - Race.Game.blinkPhase >= 2) {
                                        for (int k = 0; k < Race.units.length; ++k) {
                                            if (k < Race.Game.blinkPhase) {
                                                if (Race.Game.blinkPhase > bump) {
                                                    Race.units[k].aiState = 5;
                                                } else {
                                                    Race.units[k].aiState = 3;
                                                }
                                            } else if (k > Race.Game.blinkPhase) {
                                                Race.units[k].aiState = 3;
                                                if (gap < -2) {
                                                    Race.units[k].followPosition(Race.units[k - 1], -(2 + 5 * (k - Race.Game.blinkPhase - 1)));
                                                }
                                            }
                                        }
                                        // Resets the recorded peak so the regrouping is not
                                        // repeated on the next window.
                                        Race.peakPlayerIndex = Race.Game.blinkPhase;
                                    }
                                    unit.ammoCount = 0;
                                }
                            } else if (gap >= 0 && gap <= 4096) {
                                Race.triggerEvent(5);
                                unit.aiState = 4;
                            }
                            break;
                        case 3:
                            if (!Race.Game.dead) {
                                if (Race.Game.auraRange > 0) {
                                    if (Race.mode != 8 && gap <= 1024) {
                                        if (gap < -2048) {
                                            unit.targetAltitude = capA * (125 - bonus) / 100;
                                        } else {
                                            unit.targetAltitude = capA * (105 - bonus) / 100;
                                        }
                                    } else {
                                        unit.targetAltitude = capA * (103 - bonus) / 100;
                                    }
                                } else if (Race.mode != 8 && gap <= 1024) {
                                    unit.targetAltitude = capA * (130 - bonus) / 100;
                                } else {
                                    unit.targetAltitude = capA * (115 - bonus) / 100;
                                }
                            } else {
                                unit.targetAltitude = baseSpd;
                            }
                            // For a unit ahead of the player, mode 5 drops an over-limit speed all
                            // the way back to baseSpd instead of clamping it to maxSpeed.
                            if (unit.blinkPhase < Race.Game.blinkPhase) {
                                if (Race.mode == 5) {
                                    if (unit.targetAltitude > maxSpeed) {
                                        unit.targetAltitude = baseSpd;
                                    }
                                } else if (unit.targetAltitude > maxSpeed) {
                                    unit.targetAltitude = maxSpeed;
                                }
                            }
                            if (unit.targetAltitude < Tuning.minChaseSpeed) {
                                unit.targetAltitude = Tuning.minChaseSpeed;
                            }
                            unit.speed2 = unit.targetAltitude;
                            unit.phase2 = 4;
                            if (unit.blinkPhase < Race.Game.blinkPhase && Race.mode == 5 && Race.leaderRank <= 3) {
                                winLead = true;
                            }
                            if (winLead) {
                                unit.speed2 = capA;
                                unit.aiState = 2;
                            } else if (Race.Game.blinkPhase > bump && gap > 4096) {
                                if (Race.mode != 0 && Race.mode != 8 && Race.mode != 6 && Race.mode != 5) {
                                    unit.ammoCount = 0;
                                }
                                unit.speed2 = capA;
                                Race.triggerEvent(4);
                            }
                            if (Race.mode == 9 && gap > 0 && gap < 1024) {
                                unit.ammoCount = 0;
                                unit.speed2 = capA;
                                Race.triggerEvent(4);
                            }
                            break;
                        case 4:
                            // Only the unit found by the player's track index, or by the index
                            // after the player's, steers toward the player's line.
                            if (unit.dirTimer <= 0 && unit.speed2 > Race.scaledValue(40) && Race.Game.speed2 > Race.scaledValue(40) && gap > -unit.bounds[11] && gap < 4096 && (unit == findById(Race.Game.getTrackIndex()) || unit == findById(Race.Game.blinkPhase >= Race.units.length + 1 ? -1 : Race.Game.blinkPhase + 1))) {
                                int step;
                                if (gap <= 2048) {
                                    step = Race.scaleByTick(Race.scaledValue(10), dt) / (10 * Race.scaleFactor / 1024);
                                } else {
                                    step = Race.scaleByTick(Race.scaledValue(12), dt) / (10 * Race.scaleFactor / 1024);
                                }
                                int prevY = unit.posY;
                                if (Race.Game.posY > unit.posY) {
                                    unit.posY += step;
                                    if (Race.Game.posY < unit.posY) {
                                        unit.posY = Race.Game.posY;
                                    }
                                } else if (Race.Game.posY < unit.posY) {
                                    unit.posY -= step;
                                    if (Race.Game.posY > unit.posY) {
                                        unit.posY = Race.Game.posY;
                                    }
                                }
                                // Undo the lane change if it would hit another unit
                                final boolean collides = unit.findTarget() != -1;
                                if (collides) {
                                    unit.posY = prevY;
                                }
                            }
                            if (Race.mode == 2 && gap <= -4096) {
                                unit.aiState = 3;
                                unit.ammoCount = 0;
                            } else if (gap > 4096) {
                                unit.targetAltitude = capB * (80 - bonus) / 100;
                                if (unit.targetAltitude < Tuning.minFollowSpeed) {
                                    unit.targetAltitude = Tuning.minFollowSpeed;
                                }
                                if (unit == findById(Race.Game.getTrackIndex())) {
                                    unit.ammoCount = 0;
                                    if (Race.mode != 9) {
                                        Race.triggerEvent(2);
                                    }
                                    // Leaving here skips the draft floor, the baseRate cap,
                                    // setLeaderTimer, and the ammoCount update for this tick.
                                    break;
                                }
                            } else if (gap >= 2048) {
                                unit.targetAltitude = capB * (75 - bonus) / 100;
                                unit.ammoCount = 0;
                            } else if (gap >= 0) {
                                unit.targetAltitude = capB * (70 - bonus) / 100;
                                if (Race.Game.phase2 >= 3) {
                                    // Half the window is added per tick while the player's phase2
                                    // is 3 or more. Together with the dt added below, this can
                                    // push ammoCount past attackWindow and fire event 2 in the
                                    // same tick.
                                    unit.ammoCount += attackWindow >> 1;
                                }
                            } else if (gap >= -unit.bounds[11]) {
                                unit.speed2 = capB;
                                unit.targetAltitude = capB;
                                if (Race.Game.phase2 >= 3) {
                                    unit.ammoCount = attackWindow;
                                }
                            } else if (gap >= -1024) {
                                unit.targetAltitude = unit.speed2 = capB * (102 - bonus) / 100;
                                if (Race.Game.phase2 >= 3) {
                                    unit.ammoCount = attackWindow;
                                }
                            } else {
                                unit.targetAltitude = unit.speed2 = capB * (120 - bonus) / 100;
                                if (Race.Game.phase2 >= 3) {
                                    unit.ammoCount = attackWindow;
                                }
                            }
                            if (unit.targetAltitude < Tuning.minDraftSpeed) {
                                unit.targetAltitude = unit.speed2 = unit.speed2 + Tuning.minDraftSpeed >> 1;
                            }
                            if (unit.targetAltitude > player.baseRate) {
                                unit.targetAltitude = player.baseRate;
                            }
                            setLeaderTimer(-1, unit.targetAltitude);
                            unit.phase2 = 2;
                            unit.ammoCount += dt;
                            if (unit.ammoCount > attackWindow && Race.mode != 9) {
                                Race.triggerEvent(2);
                            }
                            break;
                        case 5:
                            unit.targetAltitude = capA * (95 - bonus) / 100;
                            unit.phase2 = 2;
                            if (unit.targetAltitude < Tuning.minChaseSpeed) {
                                unit.targetAltitude = Tuning.minChaseSpeed;
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        }
        // Keep the unit inside the road edges
        int topLimit = topBound() + unit.bounds[5 + unit.laneIndex];
        int bottomLimit = bottomBound() - unit.bounds[5 + unit.laneIndex];
        int step = Race.scaleByTick(Race.scaledValue(5), dt) / (10 * Race.scaleFactor / 1024);
        if (unit.posY < topLimit) {
            unit.posY = topLimit;
            unit.posY += step;
        }
        if (unit.posY > bottomLimit) {
            unit.posY = bottomLimit;
            unit.posY -= step;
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
        if ((car = Race.car).active && !car.dead) return;
        if (Race.paused && !Race.flatStart) return;
        if (Race.flatStart) {
            for (int i = 0; i < 12; ++i) {
                Race.car.bounds[i] = 5000;
            }
        } else {
            for (int i = 0; i < 12; ++i) {
                Race.car.bounds[i] = 200;
            }
        }
        int laneBonus = Race.flatStart ? 6 : chooseIcon();
        car.followPosition(Race.Game, laneBonus);
        int col = Race.columnOf(car.cellX);
        int row = Race.rowOf(car.cellX);
        // No placement happens when the cell's column plus row reaches laneCount.
        if (col + row >= Race.laneCount) return;
        if (scatter) {
            // The tile corner is measured from the centre. Example: centerX 128, tileSize 32, col
            // 2, row 1 give x0 = -32 and y0 = 64.
            int x0 = -Race.centerX + col * Race.tileSize + Race.tileSize;
            int y0 = Race.centerX - row * Race.tileSize - Race.tileSize;
            if (Race.flatStart) {
                car.posY = x0;
            } else {
                car.posY = Race.yForCell(x0, y0);
            }
        } else {
            car.cellX += 4;
            int r;
            if (Race.randomBetween(0, 2) == 0) {
                r = col;
            } else {
                r = Race.laneCount - row - 1;
            }
            if (Race.flatStart) {
                car.posY = Race.startY;
            } else {
                // Rows 0 and 1 move half a tile down and the last two rows half a tile up.
                // Example: startY 100, tileSize 64, r 1 gives 196. When laneCount is 3, row 1 gets
                // both shifts and they cancel. -tileSize >> 1 rounds down for odd sizes, so 65
                // gives -33.
                car.posY = Race.startY
                        + Race.tileSize * r
                        + (r == 1 || r == 0 ? Race.tileSize >> 1 : 0)
                        + (r == Race.laneCount - 2 || r == Race.laneCount - 1 ? -Race.tileSize >> 1 : 0);
            }
        }
        // floorY, launchA, cellY and captureTicks are copied only after this final adjustment, so
        // they record the spawn state. Moving them above it would leave floorY 100 too large.
        car.posY -= 100;
        car.active = true;
        car.dead = false;
        car.floorY = car.posY;
        car.launchA = car.heading;
        car.cellY = car.cellX;
        car.captureTicks = car.cycle;
        car.phase = 0;
        // In race state 2 on the player's third cycle, a car placed at cells 249 to 255 stays
        // inactive with phase 1.
        if (Race.raceState == 2 && car.cellX >= 249 && car.cellX <= 255 && Race.Game.cycle == 3) {
            car.active = false;
            car.phase = 1;
        }
    }
}
