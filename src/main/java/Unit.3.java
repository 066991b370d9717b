final class Unit {

    boolean airborne;
    SpriteRenderer sprite;
    int kind;
    boolean active;
    int bounce;
    int cooldown;
    int phase;
    private boolean paused;
    int accelA;
    int[] bounds;
    int height;
    int counter;
    int[] lapDistances;
    int[] hitBoxes;
    int status;
    int speed2;
    int angle;
    int topSpeed;
    int speed;
    int targetAltitude;
    private int trackPosition;
    int floorAltitude;
    int sideSpeed;
    private long lastTick;
    int cellX;
    private int cellY;
    int posY;
    int floorY;
    private int stunTimer;
    int heading;
    int cycle;
    int driveMode;
    boolean retreating;
    boolean dead;
    int holdTimer;
    private Unit target = null;
    int laneIndex;
    static int markerFrame;
    static int flareAngle2;
    static int flareScale2;
    static SpriteRenderer overlaySprite = null;
    static SpriteRenderer effectSprite = null;
    static SpriteRenderer copterImage = null;
    static SpriteRenderer copterSprite = null;
    static final int[][] COLOR_PAIRS = {{10649185, 12226669}, {3685657, 5330215}, {5263440, 4210752}};
    private static int flareX;
    private static int flareY;
    private static int flareScale;
    private static int flareAngle;
    private static int flareAlpha = 0;
    private static boolean dialogOpen;
    private static int[] flareAlphaTable = {100, 135, 110};
    private static int[] flareYTable = {200, 220, 230};
    static boolean bonusPending;
    static int effectTimer;
    static int effectStart;
    static int effectBase;
    static boolean bossAlive = false;
    static boolean effectDone;
    static int shakeX;
    static int shakeY;
    static int shakeTicks;
    private static int maxDistance = Game.randomBetween(1024, 2560);
    static long clockMillis = 0L;
    static boolean escortTimedOut;
    private static int fadeTicks = 0;
    private static int fadeTarget = 0;
    private static int mouseX = 0;
    private static int explosionTimer = 0;
    private static int clickCount = 0;
    private static int cycleTime = 0;
    private static int chargeTimer = 0;
    private static int aimTimer = 0;
    private static int selectIndex = 0;
    private static int gridX;
    private static int gridY;
    private static boolean barrageReady;
    private static boolean fastMode;
    private static boolean tileSize;
    private static int explosionFrame;
    private int aiState = -1;
    static boolean escaping = false;
    private static int lastSaveTick;
    private static int lastLoadTick;
    static int[] levelScores = new int[21];

    // Keeps posY inside the road and returns the side to steer to around an obstacle, or -1.
    private int clampY() {
        int result = -1;
        // bounds is read mirrored around index 5. laneIndex picks which entry is the top extent
        // and which is the bottom, so 5 ± laneIndex must stay inside bounds.
        int topExtent = bounds[5 + laneIndex];
        int bottomExtent = bounds[5 - laneIndex];
        int topBound = posY - topExtent;
        int bottomBound = posY + bottomExtent;
        int topTile = Game.topRow(cellX);
        int topHeight = Game.topHeight(cellX);
        int bottomTile = Game.bottomRow(cellX);
        int bottomHeight = Game.bottomHeight(cellX);
        // Road edges are measured from the horizon in tile units, minus half the edge tile's
        // height. For example, tileSize 64, topTile 2 and topHeight 1 give minY = -horizonY + 128
        // - 32.
        int minY = -Game.horizonY + topTile * Game.tileSize - (topHeight * Game.tileSize >> 1);
        int maxY = Game.horizonY - bottomTile * Game.tileSize + (bottomHeight * Game.tileSize >> 1);

        if (posY < minY + topExtent) {
            // If the road is narrower than the unit, both clamps fire and the bottom one below
            // wins.
            posY = minY + topExtent;
        }
        if (posY > maxY - bottomExtent) {
            posY = maxY - bottomExtent;
        }
        // When cellY equals cellX the obstacle scan is skipped. Only the clamp is applied and -1
        // is returned.
        if (cellY == cellX) {
            return result;
        }
        int cellBase = cellX * Game.layerCount;
        int layer = 0;
        while (layer < Game.layerCount) {
            int cell = Game.cellData[cellBase + layer];
            // Cell layout: the top 4 bits give the feature type and the low 16 bits index the
            // shape or object table.
            int featureType = (cell >> 28) & 0xF;
            if (featureType == 3) {
                int shapeIndex = cell & 0xFFFF;
                if (Game.clipBoxes[shapeIndex] != null) {
                    int flag = (cell >> 17) & 0x3;
                    int lowY;
                    int highY;
                    // A nonzero flag in bits 17–18 mirrors the clip box. The ends are negated and
                    // swapped, so lowY stays below highY.
                    if (flag != 0) {
                        lowY = -Game.clipBoxes[shapeIndex][1] - Game.horizonY + topTile * Game.tileSize;
                        highY = -Game.clipBoxes[shapeIndex][0] - Game.horizonY + topTile * Game.tileSize;
                    } else {
                        lowY = Game.clipBoxes[shapeIndex][0] + Game.horizonY - topTile * Game.tileSize;
                        highY = Game.clipBoxes[shapeIndex][1] + Game.horizonY - topTile * Game.tileSize;
                    }
                    // Both gaps are positive only when the unit's vertical span overlaps the box.
                    // A later overlapping layer overwrites an earlier result.
                    int gapA = highY - topBound;
                    int gapB = bottomBound - lowY;
                    if (gapA > 0 && gapB > 0) {
                        if (gapA > gapB) {
                            result = 0;
                        } else if (gapB <= gapA) {
                            result = (paused == Game.player.paused) ? 0 : 1;
                        } else {
                            result = 1;
                        }
                    }
                }
            } else if (featureType == 1) {
                if (!Game.frozen) {
                    int objIdx = cell & 0xFFFF;
                    // objectData holds 7 shorts per object: offset 0 is the type, 3 is the cycle
                    // flag, 5 the clip offset and 6 the clip flag.
                    short type = Game.objectData[(objIdx * 7)];
                    short flag = Game.objectData[(objIdx * 7) + 3];
                    short clipOffset = Game.objectData[(objIdx * 7) + 5];
                    short clipFlag = Game.objectData[(objIdx * 7) + 6];
                    int clipBase = Game.horizonY + clipOffset;
                    // A flag of -1 applies the object in every cycle; otherwise it must match this
                    // unit's cycle.
                    if ((flag == cycle || flag == -1) && clipFlag == 0) {
                        if (type == 9 || type == 11 || type == 12) {
                            // Type 9 obstacles span 370 from clipBase, while types 11 and 12 span
                            // 200.
                            int clipStart = clipBase + (type == 9 ? 370 : 200);
                            int gapA = clipStart - topBound;
                            int gapB = bottomBound - clipBase;
                            if (gapA > 0 && gapB > 0) {
                                if (gapA > gapB) {
                                    result = 0;
                                } else if (gapB <= gapA && paused == Game.player.paused) {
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
            // The player is a candidate only for kind 1 and only when signedDistance to it is not
            // positive.
            if (signedDistance(Game.player) <= 0) {
                int score = scoreTarget(Game.player);
                if (score != -1) {
                    int dist = Math.abs(signedDistance(Game.player));
                    if (dist < best) {
                        best = dist;
                        target = Game.player;
                        result = score;
                    }
                }
            }
        }
        if (kind != 3) {
            int score = scoreTarget(Game.leftEscort);
            if (score != -1) {
                int dist = Math.abs(signedDistance(Game.leftEscort));
                if (dist < best) {
                    best = dist;
                    target = Game.leftEscort;
                    result = score;
                }
            }
        }
        if (Game.hasRightEscort && kind != 7) {
            int score = scoreTarget(Game.rightEscort);
            if (score != -1) {
                int dist = Math.abs(signedDistance(Game.rightEscort));
                if (dist < best) {
                    best = dist;
                    target = Game.rightEscort;
                    result = score;
                }
            }
        }
        if (Game.hasBottomEscort && kind != 8) {
            int score = scoreTarget(Game.bottomEscort);
            if (score != -1) {
                int dist = Math.abs(signedDistance(Game.bottomEscort));
                if (dist < best) {
                    best = dist;
                    target = Game.bottomEscort;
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
                    int dist = Math.abs(signedDistance(other));
                    if (dist < best) {
                        best = dist;
                        target = other;
                        result = score;
                    }
                }
            }
        }
        if (Game.hasTopEscort && kind != 2) {
            Unit candidate = Game.topEscort;
            if (candidate != null && candidate != this) {
                int score = scoreTarget(candidate);
                if (score != -1) {
                    int dist = Math.abs(signedDistance(candidate));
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
        if (isAbove(other, true)) {
            if (other.floorY < other.posY) {
                score = 0;
            } else {
                // After the previous test this is true only when floorY equals posY. Ties are
                // broken by which side of other this unit is on and by whether the paused flags
                // match the player's.
                if (other.floorY <= other.posY) {
                    if (posY > other.posY) {
                        if (paused != Game.player.paused) {
                            return 0;
                        }
                    } else if (paused == Game.player.paused) {
                        return 0;
                    }
                }
                score = 1;
            }
        }
        return score;
    }

    static void spawnLeftEscort() {
        if (Game.noSpawn || Game.player.dead) {
            return;
        }
        if (Game.hasWarning && !Game.warningAck) {
            return;
        }
        if (Game.crashed || Game.finished) {
            return;
        }
        if (escaping) {
            return;
        }
        Unit escort = Game.leftEscort;
        Unit player = Game.player;
        if (!escort.active) {
            // posY is overwritten to 0 right after spawn, so the player's posY passed here only
            // seeds spawn.
            escort.spawn(player.cycle, player.cellX, player.heading, player.posY, -1500);
            escort.active = true;
            escort.posY = 0;
            escort.speed2 = player.speed2;
            escort.targetAltitude = player.speed2;
            escort.phase = 2;
            Game.playSound(24, false, false);
        }
    }

    static void spawnBottomEscort() {
        if (Game.noSpawn || Game.player.dead) {
            return;
        }
        Unit escort = Game.bottomEscort;
        Unit player = Game.player;
        if (!escort.active) {
            escort.spawn(player.cycle, player.cellX, player.heading, player.posY, -1500);
            escort.active = true;
            escort.posY = 0;
            escort.speed2 = player.speed2;
            escort.targetAltitude = player.speed2;
            escort.phase = 2;
            fadeTicks = 0;
            tileSize = false;
            explosionFrame = 0;
            fadeTarget = 0;
            mouseX = 0;
            explosionTimer = 0;
            clickCount = 0;
        }
    }

    static void spawnRightEscort() {
        if (Game.noSpawn || Game.player.dead) {
            return;
        }
        Unit escort = Game.rightEscort;
        Unit player = Game.player;
        if (!escort.active) {
            if (!Game.chaseMode) {
                // Outside chase mode the escort starts 8 cells ahead at heading 1024 in the road
                // centre, slower than the player by escortSpeedGap.
                escort.spawn(player.cycle, player.cellX + 8, 1024, 0, 0);
                escort.active = true;
                escort.speed2 = player.speed2 - FixedPointThresholds.escortSpeedGap;
                escort.targetAltitude = escort.speed2;
                escort.phase = 0;
            } else {
                cycleTime = 0;
                escort.spawn(player.cycle, player.cellX, player.heading, player.posY, -1500);
                escort.active = true;
                escort.posY = 0;
                escort.speed2 = player.speed2;
                escort.targetAltitude = player.speed2;
                escort.phase = 6;
            }
            chargeTimer = 0;
            aimTimer = 0;
            selectIndex = 0;
            gridX = 0;
            gridY = 0;
            barrageReady = false;
        }
    }

    static void spawnTopEscort() {
        if (Game.noSpawn || Game.player.dead) {
            return;
        }
        Unit escort = Game.topEscort;
        Unit player = Game.player;
        if (!escort.active) {
            escort.spawn(player.cycle, player.cellX, player.heading, player.posY, -1500);
            escort.active = true;
            escort.sprite = Game.sprites[24];
            escort.posY = 0;
            escort.speed2 = player.speed2;
            escort.targetAltitude = player.speed2;
            escort.phase = 7;
            lastSaveTick = 0;
            lastLoadTick = 0;
            // Setting escaping stops spawnLeftEscort and makes an active left escort switch to
            // phase 3.
            escaping = true;
        }
    }

    static void drawEffects() {
        int progress = Game.rightEscort.phase;
        int direction = Game.player.heading;
        int segment = Game.player.cellX - Game.segmentStart[0];
        if (segment < 0) {
            segment += Game.trackLength;
        }
        // A negative depth means the point is behind the camera, so nothing is drawn.
        int depth = Game.scaleBy(Game.sinTable[segment] * direction) + Game.depthBase[segment];
        if (depth < 0) {
            return;
        }
        int screenY = Game.scaleBy(Game.cosTable[segment] * direction) + Game.heightBase[segment];
        // Perspective projection: for example, screenY 200, focalLength 256 and depth 512 draw 100
        // pixels above the horizon.
        int drawY = Game.horizon - ((screenY * Game.focalLength) / depth);
        switch (progress) {
            case 2:
                if (Game.player.status != 4 && Game.player.status != 5 && Game.player.status != 6) {
                    // For the first 2000 ms of aimTimer a still frame is shown; after that the
                    // frame alternates with frameTick.
                    if (aimTimer < 2000) {
                        if (!dialogOpen) {
                            copterSprite.drawCell(Game.graphics, 0, flareX, flareY + 50, 0, 0, 0);
                        }
                    } else {
                        copterSprite.drawFrame(Game.graphics, 1, Game.frameTick & 1, flareX, flareY + 50, 0, 0, 0);
                    }
                }
                break;
            case 3:
                if (Game.player.status != 4 && Game.player.status != 5 && Game.player.status != 6) {
                    Game.sprites[27].drawCellTinted(Game.graphics, 10, flareAlpha >> 1, flareX, flareY, 0,
                            Game.scaleBy(flareAngle * flareScale));
                    Game.sprites[27].drawCellTinted(Game.graphics, 9, flareAlpha >> 1, flareX, drawY, 0, 120);
                    // The break sits inside the status check, so the offset-angle flare below is
                    // drawn only while the player's status is 4, 5 or 6.
                    break;
                }
                Game.sprites[27].drawCellTinted(Game.graphics, 10, flareAlpha >> 1, flareX, flareY, 0,
                        Game.scaleBy((flareAngle + 50) * flareScale));
                break;
        }
        if (Game.player.shieldTimer > 0) {
            Game.sprites[27].drawCellTinted(Game.graphics, 10, flareAlpha >> 1, flareX, flareY, 0,
                    Game.scaleBy(flareAngle * flareScale));
            Game.sprites[27].drawCellTinted(Game.graphics, 9, flareAlpha >> 1, flareX, drawY, 0, 120);
            Game.sprites[27].drawCell(Game.graphics, 24, flareAlphaTable[0], flareYTable[0], 0, 0, 0);
            // More shield icons appear as the timer runs down: icon 24 always, 25 below half of
            // fixedFullK, and 26 below a quarter.
            if (Game.player.shieldTimer < (FixedPointThresholds.fixedFullK >> 1)) {
                Game.sprites[27].drawCell(Game.graphics, 25, flareAlphaTable[1], flareYTable[1], 0, 0, 0);
            }
            if (Game.player.shieldTimer < (FixedPointThresholds.fixedFullK >> 2)) {
                Game.sprites[27].drawCell(Game.graphics, 26, flareAlphaTable[2], flareYTable[2], 0, 0, 0);
            }
        }
    }

    static void updateEffects(int dt) {
        int segment = effectStart - Game.segmentStart[0] - 4;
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
        int depth = Game.scaleBy(Game.sinTable[segment] * effectStart) + Game.depthBase[segment];
        if (depth < 0) {
            return;
        }
        int lateral;
        if ((effectTimer > 3000) && (effectTimer <= 4500)) {
            lateral = Game.scaleBy(Game.lateralTable[segment] * effectStart) - 400 - 700 + Game.lateralOffset[segment];
        } else {
            lateral = Game.scaleBy(Game.lateralTable[segment] * effectStart) - 400 + Game.lateralOffset[segment];
        }
        int screenX = (lateral * Game.focalLength) / depth + 160;
        int elevation;
        if (effectTimer <= 3000) {
            elevation = Game.scaleBy(Game.cosTable[segment] * effectStart) + Game.heightBase[segment] + 1200;
        } else {
            elevation = Game.scaleBy(Game.cosTable[segment] * effectStart) + Game.heightBase[segment] + 150;
        }
        int screenY = Game.horizon - ((elevation * Game.focalLength) / depth);
        // Shade drops by 10 per 1024 of distance. A delta of 1024 gives 90.
        int shade = 100 - ((calcDelta(effectStart, effectBase, Game.player.cellX, Game.player.heading) * 10) >> 10);
        if (effectTimer <= 1000) {
            copterSprite.drawCellAlpha(Game.graphics, 0, screenX, screenY, 0, 75);
        } else if ((effectTimer > 1000) && (effectTimer <= 2000)) {
            copterSprite.drawCellTinted(Game.graphics, 1, Game.frameTick & 1, screenX, screenY, 0, 75);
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
            for (int layer = 0; layer < Game.cellData.length; layer++) {
                if ((Game.cellData[layer] & 0xFFFF) == 711) {
                    Game.cellData[layer] &= ~0xFFFF;
                    Game.cellData[layer] |= 0x2c9;
                }
            }
            Game.playSound(25, false, false);
            bonusPending = false;
            effectDone = true;
            Game.startTimer(4000, 1, 0, 3);
        }
    }

    static void updateSmoke(int dt) {
        int segment = shakeX - Game.segmentStart[0];
        if (segment < 0) {
            segment += Game.trackLength;
        }
        if (segment >= 10) return;
        if (segment >= 6) segment = 5;
        int depth = Game.scaleBy(Game.sinTable[segment] * shakeX) + Game.depthBase[segment];
        if (depth < 0) return;
        // The lateral offset is added before projection, and the vertical 500 drop is applied
        // inside it.
        int drawX = 2300 + Game.scaleBy(Game.lateralTable[segment] * shakeX) + Game.lateralOffset[segment];
        int drawY = Game.horizon - ((Game.scaleBy(Game.cosTable[segment] * shakeX) + Game.heightBase[segment] - 500) * Game.focalLength) / depth;
        drawX = (drawX * Game.focalLength) / depth + 160;
        int delta = calcDelta(shakeX, shakeY, Game.player.cellX, Game.player.heading);
        int shade = 100 - ((delta * 10) >> 10);
        if (shakeTicks <= 900) {
            drawClampedScaled(copterImage, 4, drawX, drawY, 0, shakeTicks, 900, shade);
        }
        shakeTicks += dt;
    }

    // Escort behaviour: chases the player, holds beside it, then falls back.
    private void followPlayer(int dt) {
        // An inactive escort keeps its timeout clock at zero, so a later spawn starts the timeout
        // afresh.
        if (!active) {
            clockMillis = 0L;
            return;
        }
        clockMillis += (long) dt;
        if (!Game.frozen && stunTimer == 0) {
            // A dead escort only drifts to sit against the player's side, spaced by the player's
            // bounds. The clock is reset every frame, so it never times out.
            if (this.dead) {
                step(dt);
                int offset = Game.player.posY - this.posY;
                int goalY = Game.player.posY;
                if (offset >= 0) {
                    goalY -= Game.player.bounds[5 + laneIndex];
                } else if (offset < 0) {
                    goalY += Game.player.bounds[5 + laneIndex];
                }
                int gap = goalY - this.posY;
                clockMillis = 0L;
                this.posY += Game.approach(0, gap, 10);
                return;
            }
            Unit player = Game.player;
            // Integer division: the divisor is zero when Game.speedFactor is below 103, so this
            // step requires speedFactor of at least 103.
            int lateralStep = Game.perFrame(Game.toSpeed(10), dt) / (10 * Game.speedFactor / 1024);
            int dodgeY = 0;
            int playerTopSpeed = player.topSpeed;
            int playerY = player.posY;
            int playerSpeed = player.speed2;
            boolean escortNearby = false;
            for (int k = 0; k < Game.units.length; k++) {
                // Counts as nearby only if an active, living kind-1 unit is within 1000 of the
                // player along the track.
                if (Game.units[k] != null && Game.units[k].kind == 1 && Game.units[k].active && !Game.units[k].dead
                        && Math.abs(Game.units[k].signedDistance(player)) < 1000) {
                    escortNearby = true;
                    break;
                }
            }
            boolean playerDead = player.dead;
            boolean sameLane = player.driveMode == 2;
            boolean slowEnough = Game.levelType == 7
                    ? player.speed2 <= FixedPointThresholds.chaseSpeedLimit
                    : player.speed2 <= FixedPointThresholds.speedLimit;
            int lateralGap = Math.abs(this.posY - player.posY);
            int distance = Math.abs(signedDistance(player));
            int topTile = Game.topRow(cellX);
            int bottomTile = Game.bottomRow(cellX);
            int minY = -Game.horizonY + topTile * Game.tileSize + Game.tileSize;
            int maxY = Game.horizonY - bottomTile * Game.tileSize - Game.tileSize;
            if (playerDead) {
                this.speed2 = targetAltitude = player.speed2;
                // dodgeY stays 0 when neither case matches, which moves the escort toward the road
                // centre. maxDistance is picked once per run, between 1024 and 2560.
                if (this.posY < playerY && playerY > minY + 300 || this.posY > playerY && playerY > maxY - 300) {
                    dodgeY = playerY - 300;
                } else if (this.posY < playerY && playerY < minY + 300 || this.posY > playerY && playerY < maxY - 300) {
                    dodgeY = playerY + 300;
                }
                step(dt);
                alignWith(player, Game.approach(signedDistance(player), 0, dt << 1));
                clockMillis = 0L;
                phase = 3;
                this.posY = Game.moveTowards(this.posY, dodgeY, maxDistance);
                return;
            }
            // Catch happens only when all of these hold: the escort is within 300 sideways (or the
            // player has driveMode 2), within 150 along the track, the player is slow enough, and
            // the escort is not already in phase 3. Otherwise the phase logic runs and the method
            // returns.
            if (lateralGap > 300 && !sameLane || distance > 150 || !slowEnough || phase == 3) {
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
                            int laneY = clampLane(goalY);
                            // Lateral moves are capped at lateralStep and never overshoot laneY.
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
                                // While the player is within its top speed the escort copies its
                                // cell, heading and track position, locking the two together along
                                // the track.
                                if (playerSpeed <= playerTopSpeed) {
                                    this.speed2 = playerSpeed;
                                    targetAltitude = this.speed2;
                                    step(dt);
                                    cellX = player.cellX;
                                    heading = player.heading;
                                    trackPosition = player.trackPosition;
                                } else {
                                    this.speed2 = playerTopSpeed;
                                    targetAltitude = this.speed2;
                                    step(dt);
                                }
                            } else {
                                holdTimer = FixedPointThresholds.holdDuration;
                                step(dt);
                            }
                            int lead;
                            // The escort is never allowed ahead of the player; any lead is undone.
                            if ((lead = signedDistance(player)) > 0) {
                                advance(-lead);
                            }
                            if (escortNearby || lead < 0) {
                                phase = 2;
                            }
                            if (Game.hasWarning && !Game.warningAck || Game.crashed || escaping || Game.finished
                                    || player.status == 6 || clockMillis > FixedPointThresholds.escortTimeout) {
                                // The retreat time is stored on Game.leftEscort, while phase 3
                                // counts down this unit's holdTimer and deactivates
                                // Game.leftEscort.
                                Game.leftEscort.holdTimer = FixedPointThresholds.retreatDuration;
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
                            if (!escortNearby && Math.abs(this.posY - playerY) >= 250) {
                                margin = 10;
                            } else {
                                margin = -250;
                            }
                            int lead = signedDistance(player);
                            if (!retreating) {
                                // Far behind (beyond 3000) the escort may exceed the player's top
                                // speed. Nearer in, the cap below applies.
                                if (lead < -3000) {
                                    this.speed2 = playerSpeed + Game.toSpeed(10);
                                } else if (lead < -1200) {
                                    this.speed2 = playerTopSpeed;
                                } else if (lead < -250) {
                                    this.speed2 = playerSpeed + Game.toSpeed(10);
                                } else {
                                    // Near the player the extra speed scales with the gap to the
                                    // margin. With margin 10 and lead -240 it adds toSpeed(10) ×
                                    // 250 / 250; at lead 10 it adds nothing. A margin of -250
                                    // makes it slower than the player when closer than 250.
                                    this.speed2 = playerSpeed + Game.toSpeed(10) * (margin - lead) / 250;
                                }
                                if (this.speed2 > playerTopSpeed && lead > -3000) {
                                    this.speed2 = playerTopSpeed;
                                }
                                targetAltitude = this.speed2;
                            }
                            // The escort aims 300 toward the road centre from the player, on the
                            // opposite side from the player's sign.
                            int laneY = clampLane(playerY + (playerY < 0 ? 300 : -300));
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
                            step(dt);
                            int newLead;
                            if ((newLead = signedDistance(player)) >= 0) {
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
                            if (Game.hasWarning && !Game.warningAck || Game.crashed || escaping || Game.finished
                                    || player.status == 6 || clockMillis > FixedPointThresholds.escortTimeout) {
                                Game.leftEscort.holdTimer = FixedPointThresholds.retreatDuration;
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
                        this.speed2 -= Game.toSpeed(20);
                        if (this.speed2 < 0) {
                            this.speed2 = 0;
                        }
                        if (holdTimer > 0) {
                            holdTimer -= dt;
                        }
                        if (holdTimer <= 0) {
                            this.speed2 = 0;
                            holdTimer = 0;
                            Game.leftEscort.active = false;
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
        this.speed2 = targetAltitude = Game.player.speed2 * 80 / 100;
        sideSpeed = 0;
        step(dt);
    }
}
