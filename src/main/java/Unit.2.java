final class Unit {
    int actionId;
    boolean airborne;
    int kind;
    boolean active;
    int cooldown;
    int phase;
    private boolean paused;
    int[] bounds;
    int baseY;
    int floorAltitude;
    int targetAltitude;
    int height;
    int defense;
    int phase2;
    int speed2;
    int attack;
    int baseRate;
    int yfinal;
    int aiX;
    int angle;
    private int overshootLimit;
    int cooldown2;
    int animFrame;
    private long lastTick;
    int cellX;
    private int cellY;
    int posY;
    int floorY;
    private int bounce;
    int heading;
    int launchA;
    int airTime;
    int cycle;
    private int altitudeOffset;
    static boolean boosting;
    static int boostLane;
    boolean retreating;
    int dirTimer;
    boolean dead;
    private boolean facingLeft;
    private int coasting;
    private int pendingSkill = 0;
    private Unit target = null;
    private int overtakeLock = -1;
    int bonusDmg;
    int attackTimer;
    boolean aggressive;
    private int holdTicks;
    int animState;
    int laneIndex;
    static SpriteRenderer mainSprite = null;
    static SpriteRenderer stepupSpr = null;
    static boolean bumpedWall;

    // Effect flag pairs per side: [0] is applied to the other unit, [1] to this one.
    private static int[][] attackTable = {

        {0x04, 0x80}, {0x100, 0x202},
        {0x02, 0x100}, {0x80, 0x204},

        {0x04, 0x02}, {0x100, 0x202},
        {0x02, 0x04}, {0x80, 0x204},
    };

    static int aiTimer;
    private static boolean flipPending = false;
    private static int[] flareYTable = {200, 220, 230};
    static boolean gameOver;
    static long clockMillis = 0L;
    private static boolean fastMode, tileSize;
    static boolean escaping = false;
    static int[] levelScores = new int[21];

    /**
     * Tests contact with b and, unless probePass, applies pushback and effects to both units.
     * Returns true on contact even in the probe pass, which changes nothing. A dead kind-0 unit
     * still collides; other dead or inactive units never do.
     */
    private boolean checkCollision(Unit b, boolean probePass) {
        if (!active || dead && kind != 0) {
            return false;
        }
        if (this == b || (!b.active || b.dead) && b.kind != 0) {
            return false;
        }
        // Units more than 100 apart in airTime cannot touch.
        if (Math.abs(airTime - b.airTime) > 100) {
            return false;
        }
        // Negating laneIndex swaps which of bounds[5 + laneIndex] and bounds[5 - laneIndex] is the
        // left or right extent. bounds[11] is the extent compared against distance.
        int rL = bounds[5 + laneIndex], rR = bounds[5 - laneIndex], rBot = bounds[11];
        int bL = b.bounds[5 + laneIndex], bR = b.bounds[5 - laneIndex], bBot = b.bounds[11];
        int bY = b.posY;
        int distance = relativeDistance(cellX, heading, b.cellX, b.heading);
        int lateralGap = relativeDistance(cellY, launchA, b.cellY, b.launchA);
        // In the probe pass, positive distances on the same paused flag, or negative ones on
        // opposite flags, rule out contact. The rest are folded into one 3072-unit window, e.g.
        // -1000 on the same flag becomes 2072.
        if (probePass && ((distance > 0 || distance < -3072) && paused == b.paused
                || (distance < 0 || distance > 3072) && paused != b.paused)) {
            return false;
        }
        if (probePass && (distance < 0 && paused == b.paused
                || distance > 0 && paused != b.paused)) {
            distance += distance < 0 ? 3072 : -3072;
        }
        // d, the speed difference, is the impact strength passed to the effects.
        int d = Math.abs(b.speed2 - speed2);

        if (lateralGap >= 0 && lateralGap - bBot < 0 && distance - bBot < 0) {
            if (canCollide(b)) {
                if (!probePass) {
                    // The unit with the smaller floorY moves to that side of b so the edges just
                    // touch, e.g. bY 500, bL 100, rR 80 give posY 320.
                    if (floorY < b.floorY) {
                        if (!Game.pushbackDisabled) {
                            posY = bY - bL - rR;
                        }
                        // Only these kinds, touching a kind-0 unit, trade attack effects; kind 2
                        // does so only while pursuit is active.
                        if (b.kind == 0 && (kind == 1 || kind == 3
                                || kind == 7 || kind == 8 || kind == 2 && Game.pursuitActive)) {
                            // A b in phase2 5 or higher kills this unit outright instead; kind 8
                            // is exempt. Ending the pursuit here returns later kind-2 contacts to
                            // the non-pursuit rules.
                            if (b.phase2 >= 5 && kind != 8) {
                                resolveHit(b, this, d);
                                if (kind == 2 && Game.pursuitActive) {
                                    escaping = false;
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
                                if (Game.isHeld(Game.leftAttackKey)) {
                                    atk++;
                                }
                                b.applyEffect(this, attackTable[atk][0], d);
                                applyEffect(b, attackTable[atk][1], d);
                                if (Game.isHeld(Game.leftAttackKey) && !dead) {
                                    Game.player.holdTicks = (FixedPointThresholds.fixedHalfH);
                                }
                                if (Game.isMissionTarget(actionId)) {
                                    Game.recordEvent(8, 1);
                                } else if (kind == 3) {
                                    Game.recordEvent(8, 0);
                                }
                                if (kind == 8) {
                                    Game.player.animState = (FixedPointThresholds.fixedSixtyPct);
                                }
                            }
                        }
                    } else {
                        if (!Game.pushbackDisabled) {
                            posY = bY + bR + rL;
                        }
                        if (b.kind == 0 && (kind == 1 || kind == 3
                                || kind == 7 || kind == 8 || kind == 2 && Game.pursuitActive)) {
                            if (b.phase2 >= 5 && kind != 8) {
                                resolveHit(b, this, d);
                                if (kind == 2 && Game.pursuitActive) {
                                    escaping = false;
                                    Game.pursuitPending = false;
                                    Game.pursuitActive = false;
                                }
                            } else {
                                int atk = kind == 1 ? 4 : 0;
                                if (Game.isHeld(Game.rightAttackKey)) {
                                    atk++;
                                }
                                b.applyEffect(this, attackTable[atk][0], d);
                                applyEffect(b, attackTable[atk][1], d);
                                if (Game.isHeld(Game.rightAttackKey) && !dead) {
                                    Game.player.holdTicks = (FixedPointThresholds.fixedHalfH);
                                }
                                if (Game.isMissionTarget(actionId)) {
                                    Game.recordEvent(8, 1);
                                } else if (kind == 3) {
                                    Game.recordEvent(8, 0);
                                }
                                if (kind == 8) {
                                    Game.player.animState = (FixedPointThresholds.fixedSixtyPct);
                                }
                            }
                        }
                    }
                }
                return true;
            }
        } else if (lateralGap >= 0 && distance - bBot > -3072
                   && distance - bBot < 0 && canCollide(b)) {
            if (!probePass) {
                // Opposite paused flags mean a head-on meeting, rated by the closing speed v, the
                // sum of both speeds.
                if (paused == !b.paused) {
                    int v = b.speed2 + speed2;
                    if (kind == 2 && !Game.pursuitActive) {
                        // A kind-2 unit outside pursuit loses half its speed on head-on contact.
                        speed2 >>= 1;
                        if (b.phase2 >= 5 && !(kind == 7 && Game.shieldActive)
                                && kind != 8) {
                            Game.onCrash();
                        } else {
                            if (b.kind == 0) {
                                Game.showHint(7);
                            }
                            if ((!Game.escortUnit.active
                                    || Game.escortUnit.dead)
                                    && (!Game.leaderUnit.active
                                    || Game.leaderUnit.phase != 1)) {
                                if (Game.wingEnabled) {
                                    if (!Game.wingUnit.active
                                            || Game.wingUnit.dead) {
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
                    speed2 += d >> 1;
                    if (b.phase2 >= 5 && kind != 8) {
                        cooldown = 0;
                        resolveHit(b, this, d);
                        if (kind == 2 && Game.pursuitActive) {
                            escaping = false;
                            Game.pursuitPending = false;
                            Game.pursuitActive = false;
                        }
                    } else {
                        b.applyEffect(this, 1, d);
                        takeHit();
                        // With no cooldown left, these kinds die from the hit; otherwise they only
                        // take the 8 effect.
                        if (cooldown <= 0 && (kind == 1 || kind == 3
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
            if (canCollide(b)) {
                if (!probePass) {
                    if (floorY < b.floorY) {
                        if (!Game.pushbackDisabled) {
                            posY = bY - bL - rR;
                        }
                        if (b.kind == 0 && (kind == 1 || kind == 3
                                || kind == 7 || kind == 8
                                || kind == 2 && Game.pursuitActive)) {
                            if (b.phase2 >= 5 && kind != 8) {
                                resolveHit(b, this, d);
                                if (kind == 2 && Game.pursuitActive) {
                                    escaping = false;
                                    Game.pursuitPending = false;
                                    Game.pursuitActive = false;
                                }
                            } else {
                                int atk = kind == 1 ? 6 : 2;
                                if (Game.isHeld(Game.leftAttackKey)) {
                                    atk++;
                                }
                                b.applyEffect(this, attackTable[atk][0],
                                        d);
                                applyEffect(b, attackTable[atk][1], d);
                                if (Game.isHeld(Game.leftAttackKey) && !dead) {
                                    Game.player.holdTicks = (FixedPointThresholds.fixedHalfH);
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
                            if (b.phase2 >= 5 && kind != 8) {
                                resolveHit(b, this, d);
                                if (kind == 2 && Game.pursuitActive) {
                                    escaping = false;
                                    Game.pursuitPending = false;
                                    Game.pursuitActive = false;
                                }
                            } else {
                                int atk = kind == 1 ? 4 : 0;
                                if (Game.isHeld(Game.rightAttackKey)) {
                                    atk++;
                                }
                                b.applyEffect(this, attackTable[atk][0],
                                        d);
                                applyEffect(b, attackTable[atk][1], d);
                                if (Game.isHeld(Game.rightAttackKey) && !dead) {
                                    Game.player.holdTicks = (FixedPointThresholds.fixedHalfH);
                                }
                            }
                        }
                    }
                }
                return true;
            }
        } else if (lateralGap <= 0 && distance < 3072
                && distance > -rBot && canCollide(b)) {
            if (!probePass) {
                if (b.phase2 < 5) {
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
     * hitAt always receives the 0x10 kill. Crash handling and flipPending happen only when
     * surprised is kind 0 and hitAt is not kind 2.
     */
    private static void resolveHit(Unit surprised, Unit hitAt, int damage) {
        if (surprised.kind == 0 && hitAt.kind != 2) {
            Game.onCrash();
            Game.notifyHit(hitAt, 16);
            flipPending = true;
        }
        hitAt.applyEffect(surprised, 16, damage);
    }

    /**
     * Runs only for kind 1, and only when cellY differs from cellX. Scans every column of row
     * cellX. Each event word holds its type in bits 28-31, an index in the low 16 bits and the
     * wall side in bits 17-18.
     */
    private void updateTraps() {
        if (kind != 1) {
            return;
        }
        int rLeft = bounds[5 + laneIndex], rRight = bounds[5 - laneIndex];
        int rTop = posY - rLeft, rBottom = posY + rRight;
        int columnOffset = Game.getColumnOffset(cellX);
        int rowOffset = Game.getRowOffset(cellX);
        if (cellY == cellX) {
            return;
        }
        for (int col = 0; col < Game.columnsPerRow; col++) {
            int eventPos = cellX * Game.columnsPerRow + col;
            int event = Game.cellEvents[(cellX * Game.columnsPerRow) + col];
            int eventType = event >> 28 & 0xf;

            if (eventType == 3) {
                int chunkId = event & 0xffff;
                if (Game.chunkData[chunkId] == null) continue;
                // Wall-side chunks mirror the span: signs flip and the column offset replaces the
                // row offset.
                boolean facingWallSide = (event >> 17 & 3) != 0;
                int xOffset = Game.getCellOffset(eventPos);

                int wallTop, wallBottom;
                if (facingWallSide) {
                    wallTop = -Game.chunkData[chunkId][1] - xOffset
                            - Game.originOffset + columnOffset * Game.trackWidth;
                    wallBottom = -Game.chunkData[chunkId][0] - xOffset
                            - Game.originOffset + columnOffset * Game.trackWidth;
                } else {
                    wallTop = Game.chunkData[chunkId][0] + xOffset
                            + Game.originOffset - rowOffset * Game.trackWidth;
                    wallBottom = Game.chunkData[chunkId][1] + xOffset
                            + Game.originOffset - rowOffset * Game.trackWidth;
                }

                int row = cellX;
                applyCellTrap(chunkId, eventPos, row, rTop, rBottom, wallTop, wallBottom, true);
            }

            else if (eventType == 1 && !Game.triggersDisabled) {
                int idx = event & 0xffff;
                // triggerRecords uses a stride of 7: slot 0 type, 1 chunk, 3 cycle (-1 matches
                // any), 5 position, 6 state. Only state 0 fires.
                int rt = Game.triggerRecords[idx * 7];
                int rc = Game.triggerRecords[idx * 7 + 3];
                int rp = Game.triggerRecords[idx * 7 + 5];
                int arg6 = Game.triggerRecords[idx * 7 + 6];
                int rd = Game.triggerRecords[idx * 7 + 1];
                int y = rp + Game.originOffset - columnOffset * Game.trackWidth;
                int topY = Game.chunkData[rd][0] + y;
                int botY = Game.chunkData[rd][1] + y;
                if ((rc == cycle || rc == -1) && (arg6 == 0)) {
                    if (rt == 1 && Game.stageMode == 6) {
                        if (rTop > botY || rBottom < topY) {
                            continue;
                        }
                        // In stage mode 6 an overlapping type-1 record is set to state 3, so it
                        // never fires again.
                        Game.triggerRecords[idx * 7 + 6] = 3;
                    }
                    // Only type 6 goes on to the chunk shape check.
                    if (rt != 6) {
                        continue;
                    }

                    int row = cellX;
                    if (botY - rTop < 0
                            || rBottom - topY < 0) {
                        continue;
                    }
                    int yTop = bounds[5 + laneIndex], yBot = bounds[5 - laneIndex];
                    switch (Game.chunkData[rd][3]) {
                        case 10:
                            // Case 10 pushes the unit out within 120 of either edge; deeper
                            // overlap starts a boost in this row.
                            if (botY - rTop < 120) {
                                posY = botY + yTop;
                                floorY = posY;

                                applyEffect(null, 0x80, speed2);
                                if (animFrame != 0 && Game.gameMode != 2) {
                                    bumpedWall = true;
                                }
                            } else if (rBottom - topY < 120) {
                                posY = topY - yBot;
                                floorY = posY;

                                applyEffect(null, 0x100, speed2);
                                if (animFrame != 0 && Game.gameMode != 2) {
                                    bumpedWall = true;
                                }
                            } else {
                                boosting = true;
                                boostLane = row;
                                airTime = 0;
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
     * l and h are the overlap depths from the chunk's end and start; either one negative means no
     * contact. Shallow overlaps push the unit out to the nearer edge. Deeper ones crash kind 0 or
     * make kind 1 kill itself through resolveHit. Pickups, warps and items act on kind 0 only.
     */
    private final void applyCellTrap(int r, int key, int row, int top, int bottom, int chunkY, int chunkYEnd, boolean isWallSide) {
        int l = chunkYEnd - top;
        int h = bottom - chunkY;
        if (l < 0 || h < 0) {
            return;
        }
        int yTop = bounds[5 + laneIndex], yBot = bounds[5 - laneIndex];
        switch (Game.chunkData[r][3]) {
            case 0:
                // A 150 margin; floorY follows posY so the pushed position holds.
                if (l < 150) {
                    posY = chunkYEnd + yTop;
                    floorY = posY;
                    applyEffect(null, 0x80, speed2);
                    if (animFrame != 0 && Game.gameMode != 2) {
                        bumpedWall = true;
                    }
                } else if (h < 150) {
                    posY = chunkY - yBot;
                    floorY = posY;
                    applyEffect(null, 0x100, speed2);
                    if (animFrame != 0 && Game.gameMode != 2) {
                        bumpedWall = true;
                    }
                } else if (kind == 0) {
                    Game.onWallCrash();
                    applyEffect(null, 16, speed2);
                } else if (kind == 1) {
                    resolveHit(this, this, speed2);
                }
                break;
            // Case 4 crashes at any depth.
            case 4:
                if (kind == 0) {
                    Game.onWallCrash();
                    applyEffect(null, 16, speed2);
                } else if (kind == 1) {
                    resolveHit(this, this, speed2);
                }
                break;
            case 9:
                if (l < 150) {
                    posY = chunkYEnd + yTop;
                    floorY = posY;
                    applyEffect(null, 0x80, speed2);
                    if (animFrame != 0 && Game.gameMode != 2) {
                        bumpedWall = true;
                    }
                } else if (h < 150) {
                    posY = chunkY - yBot;
                    floorY = posY;
                    applyEffect(null, 0x100, speed2);
                    if (animFrame != 0 && Game.gameMode != 2) {
                        bumpedWall = true;
                    }
                } else if (kind == 0) {
                    Game.onWallCrash();
                    applyEffect(null, 16, speed2);
                } else if (kind == 1) {
                    resolveHit(this, this, speed2);
                }
                // Case 9 acts as a case-0 wall that kind 0 also removes on contact, whether pushed
                // out or crashed.
                if (kind == 0) {
                    Game.clearCell(key);
                }
                break;
            case 10:
                // Same as case 0 with a 120 margin, but a deep overlap boosts instead of crashing.
                if (l < 120) {
                    posY = chunkYEnd + yTop;
                    floorY = posY;
                    applyEffect(null, 0x80, speed2);
                    if (animFrame != 0 && Game.gameMode != 2) {
                        bumpedWall = true;
                    }
                    break;
                }
                if (h < 120) {
                    posY = chunkY - yBot;
                    floorY = posY;
                    applyEffect(null, 0x100, speed2);
                    if (animFrame != 0 && Game.gameMode != 2) {
                        bumpedWall = true;
                    }
                    break;
                }
                boosting = true;
                boostLane = row;
                airTime = 0;
                break;
            case 8:
                if (kind == 0) {
                    Game.clearCell(key);
                }
                break;
            case 1:
                short n = Game.warpTargets[r];
                if (kind == 0) {
                    Game.warpTo(n, row);
                }
                break;
            case 3:
                if (kind == 0) {
                    Game.collectItem(Game.chunkData[r][4]);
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
        retreating = (true);
        // A kind-2 unit struck at killSpeed or more dies, unless the type is a deflect (2 or 4),
        // when neither escape nor pursuit is on, or when b is kind 0 in phase2 6.
        if (kind == 2 && d >= Settings.killSpeed && type != 2 && type != 4) {
            if (b.kind == 0) {
                Game.notifyHit(this, 16);
            }
            if (!escaping && !Game.pursuitActive) {
                type = 16;
            } else if (b.kind == 0 && b.phase2 == 6) {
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
            if (phase2 < 5 && d >= Settings.killSpeed) {
                if (!escaping && !Game.pursuitActive) {
                    type = 16;
                } else if (b.kind == 0 && b.phase2 == 6) {
                    type = 16;
                }
            }
            // Above toSpeed(10) a head-on leaves a quarter of the speed, e.g. 400 becomes 100. The
            // kind-0 unit in game mode 5 keeps half, 200.
            if (phase2 < 5 && speed2 > Game.toSpeed(10)) {
                if (kind == 0 && Game.gameMode == 5) {
                    speed2 >>= 1;
                } else {
                    speed2 >>= 2;
                }
            }
            dirTimer = (FixedPointThresholds.fixedFortyPct);
        } else if ((type & 1) != 0) {
            if (kind == 0) {
                Game.vibrate(500, 1, 0, 2);
            }
            if ((kind != 0 || Game.gameMode != 5) && phase2 < 5
                    && speed2 > Game.toSpeed(10)) {
                // A rear contact takes off a quarter, e.g. 400 becomes 300; kind 0 in game mode 5
                // is exempt.
                speed2 -= speed2 >> 2;
            }
            dirTimer = (FixedPointThresholds.fixedFortyPct);
        } else if ((type & 2) != 0) {
            if (kind == 0) {
                startAnimation(airborne ? 16 : 0, (FixedPointThresholds.fixedFortyPct >> 1), 8);
                Game.vibrate(400, 1, 0, 2);
                // Deflects steer the kind-0 unit by deflectAngle with steerBias offset by
                // deflectOffset. Other kinds get a sideways bounce of 40 instead.
                angle = Settings.deflectAngle;
                overshootLimit = Settings.deflectAngle;
                Game.steerBias = overshootLimit - Settings.deflectOffset;

            } else {
                bounce = (40);
            }
            dirTimer = (FixedPointThresholds.fixedFortyPct);
        } else if ((type & 4) != 0) {
            if (kind == 0) {
                startAnimation(airborne ? 17 : 1, (FixedPointThresholds.fixedFortyPct >> 1), 8);
                Game.vibrate(400, 1, 0, 2);
                angle = -Settings.deflectAngle;
                overshootLimit = -Settings.deflectAngle;
                Game.steerBias = overshootLimit + Settings.deflectOffset;

            } else {
                bounce = (-40);
            }
            dirTimer = (FixedPointThresholds.fixedFortyPct);
        } else if ((type & 0x80) != 0) {
            if (kind == 0) {
                startAnimation(airborne ? 16 : 0, (FixedPointThresholds.fixedFortyPct >> 1), 8);
                Game.vibrate(400, 1, 0, 2);
                angle = 0;
                overshootLimit = 0;
            }
            dirTimer = (FixedPointThresholds.fixedFortyPct);
        } else if ((type & 0x100) != 0) {
            if (kind == 0) {
                startAnimation(airborne ? 17 : 1, (FixedPointThresholds.fixedFortyPct >> 1), 8);
                Game.vibrate(400, 1, 0, 2);
                angle = 0;
                overshootLimit = 0;
            }
            dirTimer = (FixedPointThresholds.fixedFortyPct);
        }

        // takeHit runs first. If cooldown has run out, these kinds escalate to a kill by adding
        // 0x10; otherwise the bit is dropped and the player is notified.
        if ((type & 0x200) != 0) {
            takeHit();
            if (cooldown <= 0 && (kind == 1 || kind == 3
                    || kind == 7 || kind == 8)) {
                bounce = 0;
                Game.onCrash();
                type |= 0x10;

                if (b.kind == 0) {
                    Game.notifyHit(this, 16);
                }
            } else if (cooldown > 0 && (kind == 1 || kind == 3
                    || kind == 7 || kind == 8)) {
                type &= ~0x200;
                if (b.kind == 0) {
                    Game.notifyHit(this, type);
                }
            }
        }
        if ((type & 0x10) != 0) {

            dead = (true);
            Game.playSound(13, false, false);
            coasting = 0;
            dirTimer = (FixedPointThresholds.fixedDouble);
            // Per-tick sideways drift covering twice posY over dirTimer ticks in 12-bit fixed
            // point, e.g. posY 100 and dirTimer 4096 give -200.
            cooldown2 = (-(posY << 1) << 12) / dirTimer;

            // Only a unit with airTime 0 is launched. Kind 0 gets 400<<11, others 400<<13, four
            // times higher; airTime 1 marks the launch.
            if (airTime == 0) {
                if (kind == 0) {
                    altitudeOffset = (400 << 12) >> 1;
                } else {
                    altitudeOffset = (400 << 12) << 1;
                }
                airTime = (1);
            }

            phase2 = 2;
            bonusDmg = 0;
            attackTimer = 0;
            aggressive = (false);

            if (kind == 0) {
                Game.crashCount++;
                Game.vibrate(2000, 0, 2, 3);
                // The kind-0 unit's facingLeft comes from which side of 0 it sits on; for kind 1
                // it comes from which side the player is on.
                facingLeft = posY <= 0;

                Game.recordEvent(3, 0);
                if (Game.gameMode == 7) {
                    Game.lastCrashSpeed = Game.player.speed2;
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
            // Light player contacts share the static aiTimer, so their sound plays at most once
            // per hitSoundInterval. Contacts with 1, 0x20 or 8 play it only at impactSoundSpeed or
            // more.
            if ((type & 0x1) == 0 && (type & 0x20) == 0 && (type & 0x8) == 0) {
                if (aiTimer <= 0) {
                    aiTimer = (Game.hitSoundInterval);
                    Game.playSound(14, false, false);
                    return;
                }
                aiTimer -= Game.frameTime;
            } else if (Math.abs(d) >= Settings.impactSoundSpeed) {
                Game.playSound(14, false, false);
                return;
            }
        }
    }

    /**
     * kind 2 in phases 1 to 3 never sidesteps. overtakeLock 0 or 1 shifts posY by dist to one
     * side; -1 means no move and clears pendingSkill, the cell where the chosen gap lies.
     */
    private void chooseAiMove(int d) {
        boolean vanish = false;
        if (Math.abs(Game.random.nextInt() % 100) > 100) {
            vanish = true;
        }
        if ((kind == 2 && (phase == 2 || phase == 3 || phase == 1)) || vanish) {
            return;
        }

        int dist = 35;
        overtakeLock = -1;
        int r = findTarget();

        if (r != -1) {
            overtakeLock = r;
            pendingSkill = cellX;
            dist = 60;
        } else if (target != null) {
            // The target is dropped once passed: it is in an earlier cell, or in the same cell
            // more than 100 behind in heading.
            if (cellX > target.cellX || (cellX == target.cellX && heading > target.heading + 100)) {
                target = null;
            } else {
                overtakeLock = 3;
                pendingSkill = -1;
            }
        }

        int yu = clampY();

        boolean targetInNewLane = target != null && target.paused == paused;
        if (cellX < pendingSkill && yu == -1) {
            overtakeLock = clampY();
            // dist shrinks with how far ahead the gap is: 60 in this cell, 45 in the next, 35 two
            // ahead.
            if (pendingSkill == cellX + 1) {
                dist = 45;
            }
            if (overtakeLock == -1) {
                overtakeLock = 3;
            }
        }

        else if (cellX > pendingSkill || cellX == 0 || !targetInNewLane) {
            int ym = clampY();
            int yd2 = clampY();

            if (yu != -1) {
                overtakeLock = yu;
                pendingSkill = cellX;
                dist = 60;
            } else if (ym != -1) {
                overtakeLock = ym;
                pendingSkill = cellX + 1;
                dist = 45;
            } else if (yd2 != -1) {
                overtakeLock = yd2;
                pendingSkill = cellX + 2;
                dist = 35;
            } else {
                overtakeLock = -1;
            }
        }

        if (overtakeLock == 0) {
            // Sides are taken relative to the player's paused flag, so 0 and 1 keep one meaning on
            // either flag.
            if (paused == Game.player.paused) {
                posY -= dist;
            } else {
                posY += dist;
            }

            // Keeps a tenth of trackWidth from each bound, e.g. 100 when trackWidth is 1000. Each
            // sidestep also costs toSpeed(10) of speed.
            if (posY < topBound() + Game.trackWidth / 10) {
                posY = topBound() + Game.trackWidth / 10;
            } else if (posY > bottomBound() - Game.trackWidth / 10) {
                posY = bottomBound() - Game.trackWidth / 10;
            }
            speed2 -= Game.toSpeed(10);

        } else if (overtakeLock == 1) {
            if (paused == Game.player.paused) {

                posY += dist;
            } else {
                posY -= dist;
            }

            if (posY < topBound() + Game.trackWidth / 10) {
                posY = topBound() + Game.trackWidth / 10;
            } else if (posY > bottomBound() - Game.trackWidth / 10) {
                posY = bottomBound() - Game.trackWidth / 10;
            }
            speed2 -= Game.toSpeed(10);
        }

        if (overtakeLock == -1) {
            pendingSkill = -1;
        }
    }
}
