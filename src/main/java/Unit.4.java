/**
 * A game actor. This part holds the chase and escort behaviours, the boss
 * setup and the body and effect drawing.
 */
final class Unit {
    boolean airborne;
    int kind;
    boolean active;
    int phase;
    private boolean hidden;
    int speed;
    int[] bounds;
    int frameIndex;
    int spriteId;
    int offsetX;
    int offsetY;
    int phase2;
    int accel2;
    int brakeV;
    int speed2;
    private int fallSpeed;
    int verticalSpeed;
    int cooldown;
    int lift;
    private long lastTime;
    int cellX;
    int posY;
    int floorY;
    private int suspendCount;
    int heading;
    int launchA;
    int airTime;
    int baseX;
    boolean retreating;
    boolean dead;
    int holdTimer;
    int stunTimer;
    int bounce;
    static int sharedX;
    static int sharedY;
    static int sharedW;
    static int sharedH;
    int slotIndex;
    int groupIndex;
    public static int globalValue;
    public static int globalCount = 0;
    static Sprite baseSprite = null;
    static Sprite mainSprite = null;
    static Sprite copterImage = null;
    static Sprite copterSprite = null;
    static final int[][] colorPairs = {{10649185, 12226669}, {3685657, 5330215}, {5263440, 4210752}};
    private static int bombX;
    private static int escortFrame = 0;
    private static boolean pickNewLane;
    private static int laneY = 0;
    private static int[] minOffsets = {100, 135, 110};
    private static int[] maxOffsets = {200, 220, 230};
    static long startTime = 0L;
    /**
     * Static, so every unit that runs updateChase adds to the same clock. The chase and retreat
     * limits below are measured against this shared total.
     */
    private static int chaseElapsed = 0;
    private static int leadInTimer = 0;
    private static int attackTimer = 0;
    private static int strikeTimer = 0;
    private static int attackCount = 0;
    private static int escortElapsed = 0;
    private static int approachTimer = 0;
    private static int circleTimer = 0;
    private static int bombingTimer = 0;
    private static int strikeCount;
    private static int lastGap;
    private static boolean warningPending;
    /**
     * This is copied once, when the class is initialised. Later changes to Game.rotorOffset do not
     * reach this field.
     */
    private static int rotorOffset = Game.rotorOffset;
    private static int blastTimer;
    private static boolean blastActive;
    private static int chaseTicks = 0;
    private static boolean attackPending;
    private static int blastX = 0;
    private static boolean strikeArmed;
    static int bossClock = 0;
    private static int bossStep = 0;
    private static int rotorTimer = 0;
    private static int dropTimer = 0;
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
        if ((Game.cutscene || Game.player.dead || !Game.playing) && this.phase != 6) {
            this.phase = 6;
        }
        // chaseElapsed advances by Game.frameTime, while the phase timers below advance by
        // deltaTime. Frozen timers stall the phase timers but not this one.
        chaseElapsed += Game.frameTime;

        chaseTicks++;

        if (!Game.cutscene && this.suspendCount == 0) {
            // A dead unit keeps moving and drifts sideways toward the near edge of the player. 5 +
            // bounce must be a valid index into the player's bounds.
            if (this.dead) {
                this.updatePosition(deltaTime);

                int copterYBlock = Game.player.posY - this.posY;
                int targetY = Game.player.posY;
                // Aim at the near edge of the player's extent
                if (copterYBlock >= 0) {
                    targetY -= Game.player.bounds[5 + this.bounce];
                } else if (copterYBlock < 0) {
                    targetY += Game.player.bounds[5 + this.bounce];
                }
                int yDiff = targetY - this.posY;

                this.posY += Game.moveToward(0, yDiff, 10);
                return;
            }
            Unit player = Game.player;
            int scaledSpeed = Game.scaleSpeed(Game.randomUpTo(10), deltaTime);
            // The divisor is 10 * scaleFactor / 1024 in integer maths. Below a scaleFactor of 103
            // it is zero and the division throws. At 1024 the divisor is 10, so step is a tenth of
            // scaledSpeed.
            int step = scaledSpeed / (10 * Game.scaleFactor / 1024);
            int brake = player.brakeV;
            int targetY = player.posY;
            int uAccel = player.accel2;
            int headingMatch = 0;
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
                // sets headingMatch.
                if (Math.abs(Game.units[unitIndex].gapTo(player)) < 1000) {
                    headingMatch = 1;
                    break;
                }
            }

            // Arrow cases do not fall through. A phase set inside a case only takes effect on the
            // next update.
            switch (this.phase) {

                case 1 -> {
                    // Follow the player, offset sideways while the hold timer runs
                    int nextYValue = 0;
                    // While holding, the target is 250 past the player on the side the unit
                    // already occupies. holdTimer keeps counting below zero, and the hold ends
                    // once it goes negative.
                    if (this.holdTimer >= 0) {
                        this.holdTimer -= deltaTime;
                        if (this.posY > targetY) {
                            nextYValue = targetY + 250;
                        } else {
                            nextYValue = targetY - 250;
                        }
                    } else {
                        nextYValue = targetY;
                    }
                    // This moves toward the clamped lane by step per update and stops exactly on
                    // it rather than overshooting.
                    int targetY2 = this.clampY(nextYValue);
                    if (this.posY > targetY2) {
                        this.posY -= step;
                        if (this.posY < targetY2) {
                            this.posY = targetY2;
                        }
                    } else if (this.posY < targetY2) {
                        this.posY += step;
                        if (this.posY > targetY2) {
                            this.posY = targetY2;
                        }
                    }
                    if (!this.retreating) {
                        // The unit matches the player's speed up to brakeV. Only when that cap is
                        // not hit does it also take the player's cellX, heading and fallSpeed.
                        if (uAccel <= brake) {
                            this.accel2 = uAccel;
                            this.speed2 = this.accel2;
                            this.updatePosition(deltaTime);
                            this.cellX = player.cellX;
                            this.heading = player.heading;
                            this.fallSpeed = player.fallSpeed;
                        } else {
                            this.accel2 = brake;
                            this.speed2 = this.accel2;
                            this.updatePosition(deltaTime);
                        }
                    } else {
                        this.holdTimer = Balance.chaseHoldTime;
                        this.updatePosition(deltaTime);
                    }
                    int gap = this.gapTo(player);
                    if (gap > 0) {
                        this.advance(-gap);
                    }
                    // This runs before the duration check, so phase 3 wins when both apply.
                    if (headingMatch != 0 || gap < 0) {
                        this.phase = 2;
                    }
                    if (chaseElapsed > Balance.chaseDuration) {
                        this.phase = 3;
                        return;
                    }
                }

                case 2 -> {
                    // Stay behind the player, keeping clear of nearby tanks
                    int rate;
                    // rate is the gap the unit steers toward. It is 10 normally, and -250 when a
                    // tank is near and the unit is within 250 of the player's lane.
                    if (headingMatch == 0 || Math.abs(this.posY - targetY) >= 250) {
                        rate = 10;
                    } else {
                        rate = -250;
                    }
                    int acR = this.gapTo(player);
                    if (!this.retreating) {
                        if (acR < -3000) {
                            this.accel2 = uAccel + Game.randomUpTo(10);
                        } else if (acR < -1200) {
                            this.accel2 = brake;
                        } else if (acR < -250) {
                            this.accel2 = uAccel + Game.randomUpTo(100);
                        } else {
                            // Proportional term. If randomUpTo returns 10, acR = -100 with rate 10
                            // adds 10 * 110 / 250 = 4. With rate -250, the same gap adds -6.
                            this.accel2 = uAccel + Game.randomUpTo(10) * (rate - acR) / 250;
                        }
                        // More than 3000 behind, the brakeV cap is lifted so the unit can catch
                        // up.
                        if (this.accel2 > brake && acR > -3000) {
                            this.accel2 = brake;
                        }
                        this.speed2 = this.accel2;
                    }
                    // The target is 300 from the player toward zero. A player at 0 gives -300.
                    int nextYValue2 = this.clampY(targetY + (targetY < 0 ? 300 : -300));
                    if (this.posY > nextYValue2) {
                        this.posY -= step;
                        if (this.posY < nextYValue2) {
                            this.posY = nextYValue2;
                        }
                    } else if (this.posY < nextYValue2) {
                        this.posY += step;
                        if (this.posY > nextYValue2) {
                            this.posY = nextYValue2;
                        }
                    }

                    this.updatePosition(deltaTime);
                    int gap2 = this.gapTo(player);
                    // Once level with or past the player, the unit snaps alongside if no tank is
                    // near and the lanes differ by at least 150; it then returns to phase 1 with a
                    // fresh hold. Otherwise it is held 10 behind.
                    if (gap2 >= 0) {
                        if (rate >= 0 && Math.abs(this.posY - targetY) >= 150) {
                            this.advance(-gap2);
                            this.holdTimer = Balance.chaseHoldTime;
                            this.phase = 1;
                        } else {
                            this.advance(-gap2 - 10);
                        }
                    }
                    if (chaseElapsed > Balance.chaseDuration) {
                        this.phase = 3;
                        return;
                    }
                }

                case 3 -> {
                    // Fall back before the attack
                    this.accel2 = this.speed2 = uAccel - Balance.speedOffset;
                    this.updatePosition(deltaTime);

                    // attackTimer is cleared on every update in this phase, so each wait in phase
                    // 4 starts from zero.
                    attackTimer = 0;
                    // Both checks can pass in one update. The lead-in check runs later, so phase 4
                    // then wins over the exit.
                    if (chaseElapsed > Balance.retreatTime) {
                        this.phase = 6;
                        this.holdTimer = Balance.exitHoldTime;
                    }
                    if (!Game.timersFrozen) {
                        leadInTimer += deltaTime;
                    }
                    if (leadInTimer >= 2000) {
                        this.phase = 4;
                        leadInTimer = 0;
                        chaseTicks = 0;
                        attackPending = true;
                        return;
                    }
                }

                case 4 -> {
                    // Slow down and wait before striking
                    this.accel2 -= Game.randomUpTo(15);
                    if (this.accel2 < 0) {
                        this.accel2 = 0;
                    }
                    if (!Game.timersFrozen) {
                        attackTimer += deltaTime;
                    }
                    // After 8000 ms of unfrozen waiting, event 26 fires and the strike starts.
                    if (attackTimer >= 8000) {
                        Game.triggerEvent(26, false, false);
                        this.phase = 5;
                        attackTimer = 0;
                        chaseTicks = 0;
                        attackCount++;
                        return;
                    }
                }

                case 5 -> {
                    // Strike: hits the player when it sits at the strike position
                    this.accel2 -= Game.randomUpTo(15);
                    if (this.accel2 < 0) {
                        this.accel2 = 0;
                    }
                    if (!Game.timersFrozen) {
                        strikeTimer += deltaTime;
                    }
                    if (strikeArmed) {
                        boolean playerAirborne = Game.player.airborne;
                        int playerX = Game.player.baseX;
                        int playerAirTime = Game.player.airTime;
                        int playerState = Game.player.phase2;
                        int strikePos = blastX;
                        int margin = playerAirborne ? 3 : 20;
                        int hit;
                        // The hit window is |blastX - playerX| < 20 + margin. With blastX 100,
                        // playerX from 61 to 139 hits on the ground and 78 to 122 when airborne.
                        // The player must also have airTime 0 and a phase2 other than 4, 5 or 6.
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
                            Game.player.respawn();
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
                    this.accel2 -= Game.randomUpTo(15);
                    if (this.accel2 < 0) {
                        this.accel2 = 0;
                    }
                    // When phase 6 is forced from another phase, holdTimer may already be at or
                    // below zero. In that case the deactivation happens on the first update.
                    if (this.holdTimer > 0) {
                        this.holdTimer -= deltaTime;
                    }
                    if (this.holdTimer <= 0) {
                        this.accel2 = 0;
                        this.holdTimer = 0;
                        // This deactivates Game.backupUnit, which is not necessarily this
                        // instance.
                        Game.backupUnit.active = false;
                    }
                }

                default -> {
                }
            }
            return;
        }
        // This is reached only during a cutscene or while suspendCount is non-zero. The phases
        // pause and the unit moves at 80% of the player's accel2, so 500 gives 400.
        this.accel2 = this.speed2 = Game.player.accel2 * 80 / 100;

        this.cooldown = 0;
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
        if ((Game.cutscene || Game.player.dead) && this.phase != 4) {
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
        if (++escortFrame >= Game.sprites[27].frameCount(8)) {
            escortFrame = 0;
        }
        if (this.dead) {
            this.updatePosition(deltaTime);
            int copterYBlock = Game.player.posY - this.posY;
            int targetY = Game.player.posY;
            if (copterYBlock >= 0) {
                targetY -= Game.player.bounds[5 + this.bounce];
            } else if (copterYBlock < 0) {
                targetY += Game.player.bounds[5 + this.bounce];
            }
            int yDiff = targetY - this.posY;
            this.posY += Game.moveToward(0, yDiff, 10);
            return;
        }
        int playerPhase = Game.player.phase2;
        Unit player = Game.player;
        // / binds tighter than <<, so this is (scaled / divisor) << 2, four times the chase step.
        // scaleFactor must again be at least 103.
        int step = Game.scaleSpeed(Game.randomUpTo(10), deltaTime) / (10 * Game.scaleFactor / 1024) << 2;
        int brake = player.brakeV;
        int targetY = player.posY;
        int uAccel = player.accel2;
        int headingMatch = 0;
        int gap = this.gapTo(player);
        // Look for a live tank close to the player
        for (int unitIndex = 0; unitIndex < Game.units.length; unitIndex++) {
            if (Game.units[unitIndex] != null && Game.units[unitIndex].kind == 1 && Game.units[unitIndex].active
                    && !Game.units[unitIndex].dead && Math.abs(Game.units[unitIndex].gapTo(player)) < 1000) {
                headingMatch = 1;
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
                    this.accel2 = this.speed2 = uAccel + Balance.speedOffset;
                    this.updatePosition(deltaTime);
                    break;
                }
                if (!Game.escortHolding && this.gapTo(player) > 1000) {
                    this.accel2 = this.speed2 = uAccel - Balance.approachSpeedOffset;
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
                // The distance kept to the player depends on its phase2: 500 for 4, 300 for 5 and
                // 1000 otherwise.
                int standoff = switch (playerPhase) {
                    case 4 -> 500;
                    case 5 -> 300;
                    default -> 1000;
                };
                if (playerPhase != 6) {
                    this.speed2 = uAccel;
                    this.accel2 = uAccel;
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
                    // - binds tighter than >>, so this is (uAccel - speedOffset) >> 3, an eighth
                    // rounded down; a difference of 400 gives 50. A gap of -1100 is then advanced
                    // by 76.
                    this.accel2 = this.speed2 = uAccel - Balance.speedOffset >> 3;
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
                    escortFrame = 0;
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
                    minOffsets[0] = 100 + Game.randomRange(1, 30);
                    maxOffsets[0] = 200 + Game.randomRange(1, 30);
                    minOffsets[1] = 135 + Game.randomRange(1, 30);
                    maxOffsets[1] = 220 + Game.randomRange(1, 30);
                    minOffsets[2] = 110 + Game.randomRange(1, 30);
                    maxOffsets[2] = 230 + Game.randomRange(1, 30);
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
                    this.speed2 = uAccel;
                    this.accel2 = uAccel;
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
                    this.accel2 = this.speed2 = uAccel - Balance.speedOffset >> 3;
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
                    Game.triggerEvent(31, false, false);
                    this.phase = 3;
                    circleTimer = 0;
                    escortFrame = 0;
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
                    this.speed2 = uAccel;
                    this.accel2 = uAccel;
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
                    this.accel2 = this.speed2 = uAccel - Balance.speedOffset >> 3;
                    if (gap <= -1024) {
                        this.advance(-1024 - gap);
                    }
                }
                this.updatePosition(deltaTime);
                boolean playerAirborne = Game.player.airborne;
                int playerX = Game.player.baseX;
                int playerAirTime = Game.player.airTime;
                int playerState = Game.player.phase2;
                int bombPos = bombX;
                int margin = playerAirborne ? 3 : 20;
                int hit;
                // The hit window is lopsided: playerX must lie strictly between bombX - margin and
                // bombX + 40 + margin. On the ground with bombX 100, playerX 81 to 159 hits.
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
                    Game.player.accel2 = Game.player.accel2 * 3 >> 2;
                    Game.player.lift = 0;
                    this.phase = 1;
                    bombingTimer = 0;
                }
                if (!Game.timersFrozen) {
                    bombingTimer += deltaTime;
                }
                // Halfway through the run, event 31 is raised once more unless it is still
                // running.
                if (bombingTimer >= 5000 && warningPending) {
                    if (!Game.hasEvent(31)) {
                        Game.triggerEvent(31, false, false);
                    }
                    warningPending = false;
                }
                // A run lasts at most 10000 ms of unfrozen time.
                if (bombingTimer >= 10000) {
                    this.phase = 1;
                    bombingTimer = 0;
                    Game.stopEvent(31);
                }
                // This is checked after both ways of ending a run, so the rest hold is set however
                // the second run ends.
                if (this.phase == 1 && strikeCount >= 2) {
                    this.holdTimer = Balance.restHoldTime;
                }
            }
            case 4 -> {
                // Leave and deactivate once far enough away
                Game.stopEvent(31);
                this.accel2 = this.speed2 = uAccel + Balance.approachSpeedOffset;
                this.updatePosition(deltaTime);
                // The escort unit is deactivated once gapTo(player) reaches 6144.
                if (this.gapTo(player) >= 6144) {
                    this.accel2 = 0;
                    this.holdTimer = 0;
                    Game.escortUnit.active = false;
                }
            }
            case 5 -> {
                // Follow the player, offset sideways while the hold timer runs
                if (escortElapsed >= Balance.escortDuration) {
                    this.phase = 0;
                }
                int nextYValue;
                if (this.holdTimer >= 0) {
                    this.holdTimer -= deltaTime;
                    if (this.posY > targetY) {
                        nextYValue = targetY + 250;
                    } else {
                        nextYValue = targetY - 250;
                    }
                } else {
                    nextYValue = targetY;
                }
                int targetY2 = this.clampY(nextYValue);
                if (this.posY > targetY2) {
                    this.posY -= step;
                    if (this.posY < targetY2) {
                        this.posY = targetY2;
                    }
                } else if (this.posY < targetY2) {
                    this.posY += step;
                    if (this.posY > targetY2) {
                        this.posY = targetY2;
                    }
                }
                if (!this.retreating) {
                    if (uAccel <= brake) {
                        this.accel2 = uAccel;
                        this.speed2 = this.accel2;
                        this.updatePosition(deltaTime);
                        this.cellX = player.cellX;
                        this.heading = player.heading;
                        this.fallSpeed = player.fallSpeed;
                    } else {
                        this.accel2 = brake;
                        this.speed2 = this.accel2;
                        this.updatePosition(deltaTime);
                    }
                } else {
                    this.holdTimer = Balance.escortHoldTime;
                    this.updatePosition(deltaTime);
                }
                int gap2 = this.gapTo(player);
                if (gap2 > 0) {
                    this.advance(-gap2);
                }
                if (headingMatch != 0 || gap2 < 0) {
                    this.phase = 6;
                }
            }
            case 6 -> {
                // Stay behind the player, keeping clear of nearby tanks
                if (escortElapsed >= Balance.escortDuration) {
                    this.phase = 0;
                }
                int rate;
                if (headingMatch == 0 || Math.abs(this.posY - targetY) >= 250) {
                    rate = 10;
                } else {
                    rate = -250;
                }
                int acR = this.gapTo(player);
                if (!this.retreating) {
                    if (acR < -3000) {
                        this.accel2 = uAccel + Game.randomUpTo(10);
                    } else if (acR < -1200) {
                        this.accel2 = brake;
                    } else if (acR < -250) {
                        // This matches phase 2 of the chase, except that the random boost here is
                        // up to 150.
                        this.accel2 = uAccel + Game.randomUpTo(150);
                    } else {
                        this.accel2 = uAccel + Game.randomUpTo(10) * (rate - acR) / 250;
                    }
                    if (this.accel2 > brake && acR > -3000) {
                        this.accel2 = brake;
                    }
                    this.speed2 = this.accel2;
                }
                int nextYValue2 = this.clampY(targetY + (targetY < 0 ? 300 : -300));
                if (this.posY > nextYValue2) {
                    this.posY -= step;
                    if (this.posY < nextYValue2) {
                        this.posY = nextYValue2;
                    }
                } else if (this.posY < nextYValue2) {
                    this.posY += step;
                    if (this.posY > nextYValue2) {
                        this.posY = nextYValue2;
                    }
                }
                this.updatePosition(deltaTime);
                int gap3 = this.gapTo(player);
                if (gap3 >= 0) {
                    if (rate >= 0 && Math.abs(this.posY - targetY) >= 150) {
                        this.advance(-gap3);
                        this.holdTimer = Balance.escortHoldTime;
                        this.phase = 5;
                    } else {
                        this.advance(-gap3 - 10);
                    }
                }
            }
            default -> {
            }
        }
        // Passing the player at a clearly different speed plays the fly-by sound
        if ((this.gapTo(Game.player) >= 0 && lastGap < 0 || this.gapTo(Game.player) <= 0 && lastGap > 0)
                && (Game.player.accel2 - this.accel2 <= -Tuning.passSpeedDelta
                        || Game.player.accel2 - this.accel2 >= Tuning.passSpeedDelta)) {
            Game.triggerEvent(18, false, false);
        }
        // This line is not reached while the escort is dead or inactive, so lastGap keeps its
        // older value then.
        lastGap = this.gapTo(Game.player);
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
            copter.holdTimer = Balance.entryHoldTime;
        } else {
            copter.phase = 6;
            copter.holdTimer = Balance.hardEntryHoldTime;
        }

        // floorY and launchA keep the starting posY and heading.
        copter.posY = -40;
        copter.heading = -40;
        copter.floorY = copter.posY;
        copter.launchA = copter.heading;
        copter.airTime = 0;
        copter.dead = false;
        copter.speed = 0;
        // Event 23 fires only while unitSeen is false for the player's cellX. cellX must be a
        // valid index into unitSeen.
        if (!Game.unitSeen[Game.player.cellX]) {
            Game.triggerEvent(23, false, false);
        }
        // These timers are static and shared, so they track a single boss.
        bossClock = 0;
        bossStep = 0;
        rotorTimer = 0;
        dropTimer = 0;
        lingerTimer = 0;
        blastActive = false;
        blastTimer = 0;
    }

    /**
     * Draws the body sprite; skipped on screen 30.
     */
    final void drawBody() {
        if (Game.screen == 30) {
            return;
        }
        // animTick & 1 alternates between 0 and 1.
        if (this.phase == 3) {
            Unit.mainSprite.drawFrame(Game.graphics, 2,
                    Game.animTick & 1,
                    this.posY, this.heading, 0, 0, 0);
            return;
        }
        // Phases 6 and 7 draw through drawCellTinted with different arguments. Every phase not
        // listed draws like phase 3.
        if (this.phase == 6) {
            Unit.mainSprite.drawCellTinted(Game.graphics, 2,
                    Game.animTick & 1,
                    this.posY, this.heading, 0, 30);
            return;
        }
        if (this.phase == 7) {
            Unit.mainSprite.drawCellTinted(Game.graphics, 2,
                    Game.animTick & 1,
                    this.posY, this.heading, 1, 60);
            return;
        }
        Unit.mainSprite.drawFrame(Game.graphics, 2,
                Game.animTick & 1,
                this.posY, this.heading, 0, 0, 0);
    }

    /**
     * Draws the rotor, the falling drop and the blast effects, and checks the
     * blast against the player.
     */
    final void drawEffects2() {
        // rotorTimer is not advanced in this method. Below 3000 it draws a still cell, and from
        // 3000 on it draws the animated frame.
        if (this.phase == 4) {
            if (rotorTimer < 3000) {
                Unit.copterSprite.drawCell(Game.graphics, 0,
                        this.posY, this.heading + rotorOffset, 0, 0, 0);
            } else {
                Unit.copterSprite.drawFrame(Game.graphics, 1,
                        Game.animTick & 1,
                        this.posY, this.heading + rotorOffset, 0, 0, 0);
            }
        }
        // The drop is not drawn while a blast is showing.
        if (this.phase == 3 && !blastActive) {
            int playerState = Game.player.phase2;
            if (dropTimer < 2000) {
                drawClamped(Unit.mainSprite, 0, this.posY, this.heading, 0, dropTimer, 2000);
            }
            // The offsets grow linearly to 15, 170 and 180 at 2500 ms. At 1250 ms they are 7, 85
            // and 90.
            if (dropTimer < 2500) {
                // Falling drop: moves and turns over 2500 ms
                int offsetY = dropTimer * 15 / 2500;
                int offsetX = dropTimer * 170 / 2500;
                int angle = dropTimer * 180 / 2500;
                Unit.mainSprite.drawCellTinted(Game.graphics, 1,
                        Game.animTick & 1,
                        this.posY - 30 + offsetY,
                        this.heading + 20 + offsetX,
                        0, angle);
            } else if (playerState != 4 && playerState != 5 && playerState != 6) {
                Game.triggerEvent(25, false, false);
                blastActive = true;
            } else {
                dropLingering = true;
            }
        }
        if (blastActive) {
            // The blast lasts 1000 ms of Game.frameTime, counted only while this method runs.
            if (blastTimer < 1000) {
                drawClamped(Unit.copterImage, 2, this.posY, this.heading + 215, 0, blastTimer, 1000);
                int carryCheck;
                // A stunned player cannot be hit. Otherwise the window is the strike window,
                // centred on Game.copter.posY at ±(20 + padding).
                if (Game.player.stunTimer <= 0) {
                    boolean airAscending = Game.player.airborne;
                    int lZoneCheck = Game.player.baseX;
                    int rZoneCheck = Game.player.airTime;
                    int infoCheck = Game.player.phase2;
                    int gateX = Game.copter.posY;
                    int padding = airAscending ? 3 : 20;
                    if (gateX + 20 > lZoneCheck - padding
                            && gateX - 20 < lZoneCheck + padding
                            && rZoneCheck == 0
                            && infoCheck != 4
                            && infoCheck != 5
                            && infoCheck != 6
                            && !Game.timersFrozen) {
                        Game.playSound(8, 0);
                        carryCheck = 1;
                    } else {
                        carryCheck = 0;
                    }
                } else {
                    carryCheck = 0;
                }
                if (carryCheck != 0) {
                    Game.player.respawn();
                    Game.overlayVisible = false;
                }
                blastTimer += Game.frameTime;
            } else {
                blastActive = false;
                blastTimer = 0;
            }
        }
        if (dropLingering) {
            if (lingerTimer < 1000) {
                // The drop is drawn where it stopped, using the current dropTimer, for 1000 ms of
                // frameTime.
                int offsetY = dropTimer * 15 / 2500;
                int offsetX = dropTimer * 170 / 2500;
                int angle = dropTimer * 180 / 2500;
                Unit.mainSprite.drawCellTinted(Game.graphics, 1,
                        Game.animTick & 1,
                        this.posY - 30 + offsetY,
                        this.heading + 20 + offsetX,
                        0, angle);
                lingerTimer += Game.frameTime;
                return;
            }
            dropLingering = false;
            lingerTimer = 0;
        }
    }

}
