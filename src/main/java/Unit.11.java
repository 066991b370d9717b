/**
 * Static fields are shared by every Unit, so the held-key flags, the wobble and shake phases and
 * the sound timers are common to all racers.
 */
final class Unit {
    int unitId;
    boolean expert;
    View view;
    int rank;
    int lap;
    int checkpoint;
    private boolean active;
    int distance;
    int[] leanOffsets;
    int acceleration;
    int steerRate;
    int topSpeed;
    int[] gearSpeeds;
    int gear;
    int rpm;
    int throttle;
    int action;
    int speed2;
    int boostTop3;
    int boostTop4;
    int boostTop5;
    int boostTop6;
    int boostTop7;
    int targetSpeed;
    private int speedStep;
    int steerTarget;
    private int steer;
    private int steerInput;
    int accel;
    int drift;
    private boolean driftEntering;
    private boolean driftRecovering;
    private long steerHeldTime;
    int cellX;
    private int lastCellX;
    int roadX;
    int width;
    int height;
    int crashTimer;
    private int actionTimer;
    int kind;
    private int lastKind;
    int screenX;
    int screenY;
    private boolean shadowActive;
    private int lastDamage;
    int damage;
    int damageType;
    int energy;
    boolean autopilot;
    int points;
    private Unit rival = null;
    int rangeA;
    private int boostDrain;
    private int boostUsed;
    int recoverTimer;
    boolean recovering;
    private int inputLock;
    private int brakeCooldown;
    int wobbleTimer;
    int shakeTimer;
    private int holdLock;
    static int steerTimer;
    int laneOffset;
    private static int flashFrame;
    private static int flashDelay;
    private static int lastLaneOffset;
    private static int randomFrame;
    static int offroadTimer;
    static int calmTime;
    static int driftSoundTimer;
    static int smokeTimer;
    private static int driftReset;
    static int cycle2;
    static int driftHint;
    public static int quality = 0;
    static boolean cancelDrift;
    private static int[][] inputMasks = {{4, 128}, {256, 514}, {2, 256}, {128, 516}, {4, 2}, {256, 514}, {2, 4}, {128, 516}};
    static final int[][] palette = {{10649185, 12226669}, {3685657, 5330215}, {5263440, 4210752}};
    private static int flashX;
    private static int flashY;
    private static int flashClipX;
    private static int flashClipY;
    private static int flashWidth;
    private static int flashHeight;
    static int damageBlink;
    static long raceTime = 0L;
    private static boolean ready;
    private static boolean started;
    static boolean finished;
    private static int[] history = new int[5];
    static boolean demo = false;
    private static int leftHeld = 0;
    private static int rightHeld = 0;
    private static int upHeld = 0;
    private static int wobblePhase = 0;
    private static int wobbleHold = 0;
    private static int shakePhase = 0;
    private static int shakeHold = 0;
    static int[] savedCells = new int[21];

    private void advanceFrame(int dt) {
        if (autopilot) {
            quality = 12000;
        }
        if (quality > 0) {
            quality -= Game.frameStep;
            if (speed2 > Game.scaledTime(200)) {
                quality = 0;
            }
        }
        // calmTime only counts down above soundSpeed. Adding the interval back keeps the remainder
        // between frames.
        if (speed2 > Settings.soundSpeed && (calmTime -= dt) < 0) {
            calmTime += Settings.soundInterval;
            Game.playSound(speed2 > Settings.highSoundSpeed ? 1 : 0);
        }
        if (cycle2 > 0) {
            cycle2 -= dt;
        }
        if (Game.gameOver) {
            accel = 0;
            recoverTimer = 0;
            // The product is scaled down by 12 bits. For example, coastDecel 2048 with dt 40
            // removes 20 speed per frame.
            speed2 -= Tuning.coastDecel * dt >> 12;
            if (speed2 < 0) {
                speed2 = 0;
            }
            targetSpeed = speed2;
            updatePosition(dt);
            steerTimer += dt;
            // drift back towards the road centre while coasting
            int drag;
            // No drag when stopped. roadX is clamped at 0, so it never crosses the centre.
            if ((drag = speed2 == 0 ? 0 : Game.scaleByTime(Game.scaledTime(8), dt) / (10 * Game.fixedOne / 1024)) != 0) {
                if (roadX < 0) {
                    roadX += drag;
                    if (roadX > 0) {
                        roadX = 0;
                    }
                } else if (roadX > 0) {
                    roadX -= drag;
                    if (roadX < 0) {
                        roadX = 0;
                    }
                }
            }
            if (!autopilot) {
                if (kind <= Game.finishKind && Game.mode == 8) {
                    action = 0;
                    laneOffset = 0;
                    stopSmoke();
                } else {
                    action = 0;
                    if (speed2 > Game.scaledTime(60)) {
                        if (!expert && laneOffset == 0) {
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
                                    laneOffset = -2;
                                } else {
                                    laneOffset = 2;
                                }
                                steerTimer = 0;
                            }
                        } else if (steerTimer > 819) {
                            steerTimer = 0;
                            if (laneOffset < 0) {
                                if (!expert && laneOffset > -4) {
                                    laneOffset--;
                                } else if (expert && laneOffset < 0) {
                                    laneOffset++;
                                }
                            } else if (laneOffset > 0) {
                                if (!expert && laneOffset < 4) {
                                    laneOffset++;
                                } else if (expert && laneOffset > 0) {
                                    laneOffset--;
                                }
                            }
                        }
                        if (crashTimer == 0) {
                            emitSmoke(dt, Tuning.smokeRate, 1, laneOffset != 0 || smokeTimer > Tuning.smokeDuration - Tuning.smokeBurst);
                        }
                    } else {
                        stopSmoke();
                    }
                }
            }
            // The gear walks up while speed2 reaches gearSpeeds[gear] and down while it is below
            // gearSpeeds[gear-1], staying within 1..length-1. For example, gearSpeeds
            // {0,100,200,300} with speed 250 from gear 1 ends in gear 3.
            if (speed2 == 0) {
                gear = 1;
            } else {
                if (gear <= 0) {
                    gear = 1;
                }
                while (gear < gearSpeeds.length - 1 && speed2 >= gearSpeeds[gear]) {
                    gear++;
                }
                while (gear > 1 && speed2 < gearSpeeds[gear - 1]) {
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
            if (rangeA > 0) {
                boostUsed += Game.frameStep;
                rangeA -= dt;
                Game.boostGauge -= Game.frameStep * boostDrain;
            }
            // After game over, input, drift, boost, camera and lean handling are all skipped.
            return;
        }
        if (flashFrame >= 3 && flashDelay >= 0) {
            flashDelay -= Game.tickTime;
        }
        // Taken before anything this frame changes crashTimer. A unit crashed at frame start keeps
        // its current speed as target.
        int wasControllable = crashTimer == 0 ? 1 : 0;
        leftHeld = Game.isDown(Game.keyLeft) ? 1 : 0;
        rightHeld = Game.isDown(Game.keyRight) ? 1 : 0;
        upHeld = Game.isDown(Game.keyUp) ? 1 : 0;
        int downHeld = Game.isDown(Game.keyDown) ? 1 : 0;
        int fireHeld = Game.isDown(Game.keyFire) ? 1 : 0;
        boolean actionPressed = Game.isPressed(Game.keyPress1);
        boolean leftPressed = Game.isPressed(Game.keyLeft);
        // Any key other than left ends holdLock early, once it has fallen to holdLockCancel or
        // below.
        if (holdLock <= Tuning.holdLockCancel && holdLock > 0 && (downHeld > 0 || fireHeld > 0 || rightHeld > 0 || upHeld > 0)) {
            holdLock = 0;
        }
        holdLock = decayTowardZero(holdLock, dt);
        inputLock = decayTowardZero(inputLock, dt);
        brakeCooldown = decayTowardZero(brakeCooldown, dt);
        wobbleTimer = decayTowardZero(wobbleTimer, dt);
        shakeTimer = decayTowardZero(shakeTimer, dt);
        // keyRight steers with -1 and keyUp with +1 below. Holding both cancels steering and also
        // clears the down and fire drift keys.
        if (rightHeld != 0 && upHeld != 0) {
            rightHeld = 0;
            upHeld = 0;
            downHeld = 0;
            fireHeld = 0;
        }
        if (inputLock > 0 || wobbleTimer > 0 || action == 1 || Game.gameOver || wobbleTimer > 0) {
            leftHeld = 0;
            rightHeld = 0;
            upHeld = 0;
            downHeld = 0;
            fireHeld = 0;
            if (action == 1 || Game.gameOver) {
                leftHeld = 0;
            }
            actionPressed = false;
            leftPressed = false;
        }
        // The action key and brakeCooldown suppress the left key, which acts as the brake below.
        if (actionPressed || brakeCooldown > 0) {
            leftHeld = 0;
            leftPressed = false;
        }
        if (autopilot && energy < Tuning.lowEnergy) {
            leftHeld = 1;
        }
        // A fresh steer press restarts the hold count. A long hold on a curve can start a drift
        // without down or fire.
        if (Game.isPressed(Game.keyRight) || Game.isPressed(Game.keyUp)) {
            steerHeldTime = 0L;
        }
        if (rightHeld > 0 || upHeld > 0) {
            steerHeldTime += (long) dt;
        }
        if (drift == 0) {
            int holdLimit = Game.easyMode ? 1500 : 2000;
            if (expert) {
                holdLimit = 1250;
            }
            if (Game.driftEnabled && speed2 >= Settings.driftMinSpeed && crashTimer == 0
                    && (downHeld > 0 || fireHeld > 0 || steerHeldTime > holdLimit && Game.curves[cellX] != 0)) {
                // drift -1 needs a positive curve with down or right held. drift 1 needs a
                // negative curve with fire or up held. A long steer hold passes the outer test but
                // starts nothing unless one of these key and curve pairs matches.
                if (downHeld <= 0 && rightHeld <= 0 || Game.curves[cellX] <= 0) {
                    if ((fireHeld > 0 || upHeld > 0) && Game.curves[cellX] < 0) {
                        drift = 1;
                        driftEntering = true;
                        driftRecovering = false;
                        steerTarget = 0;
                        // In driftBoostMode 2, starting a drift from action 2 escalates to boost
                        // stage 3, unless the action key was pressed this frame.
                        if (Game.driftBoostMode == 2 && action == 2 && !actionPressed && !autopilot && gear != 0) {
                            setActionState(3);
                        }
                    }
                } else {
                    drift = -1;
                    driftEntering = true;
                    driftRecovering = false;
                    steerTarget = 0;
                    if (Game.driftBoostMode == 2 && action == 2 && !actionPressed && !autopilot && gear != 0) {
                        setActionState(3);
                    }
                }
                if (drift != 0) {
                    Game.playEffect(12, false, false);
                    if (Game.tutorialFlags[3] == 0 && driftHint == -1) {
                        driftHint = 0;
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
        } else if (cancelDrift || speed2 < Settings.driftMinSpeed || autopilot || drift != 0 && Game.curves[cellX] == 0 || drift == -1 && Game.curves[cellX] < 0
                || drift == 1 && Game.curves[cellX] > 0) {
            drift = 0;
            driftEntering = false;
            driftRecovering = false;
            steer = 0;
            steerTarget = steer;
            driftReset = Tuning.driftResetValue;
            driftHint = -1;
            steerHeldTime = 0L;
            cancelDrift = false;
        }
        if (drift != 0) {
            // Adds a flat 8 per frame, whatever dt is. Thresholds are tested highest first, and
            // the banner is only replaced when it differs, so bannerTimer is not reset every
            // frame.
            Game.driftScore += 8;
            if (Game.mode == 4) {
                Game.driftTime += (long) Game.frameStep;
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
                if (Game.player.action != 6) {
                    Game.triggerEffect(Effects.drift);
                }
            }
        }
        if (rightHeld > 0) {
            steerInput = -1;
            if (recoverTimer > 0) {
                recoverTimer = 0;
            }
        } else if (upHeld > 0) {
            steerInput = 1;
            if (recoverTimer > 0) {
                recoverTimer = 0;
            }
        } else {
            steerInput = 0;
        }
        // damage reduces steering by a percentage
        int gripLoss = 0;
        if (damage != 0) {
            switch (Game.damageValue(damageType, cellX, 3)) {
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
        // example, steerRate 100 with gripLoss 5 gives 95, then 190 into scaleByTime, then halved
        // again after it.
        int steerStep = Game.scaleByTime(steerRate * (100 - gripLoss) / 100 << 1, dt) >> 1;
        if (drift != 0) {
            steerStep <<= 1;
        }
        int steerDelta = steerInput * steerStep;
        // With no input (or when stopped) and no drift, steer moves half the remaining gap to
        // steerTarget each frame, and cameraX moves by the same amount. For example, steer 40 with
        // target 0 gives steer 20 and cameraX reduced by 20.
        if (drift == 0 && (steerDelta == 0 || speed2 == 0)) {
            int diff = steerTarget - steer;
            steer += diff >> 1;
            Game.cameraX += diff >> 1;
            steerHeldTime = 0L;
        } else {
            int targetDelta = steerDelta;
            if (steerDelta == 0 || driftEntering) {
                smokeTimer = Tuning.smokeDuration;
            }
            if (drift != 0) {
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
                        // The next cell wraps modulo segmentCount, so the last segment looks ahead
                        // to segment 0.
                        int limit = -Game.turnAmount((cellX + 1) % Game.segmentCount);
                        if (steer > limit) {
                            driftRecovering = true;
                            steer -= Settings.driftSteerStep >> 1;
                            if (steer < limit) {
                                steer = limit;
                            }
                        } else if (!driftRecovering) {
                            steerTarget = 2;
                            // Player trim is a quarter step. right lowers steer down to
                            // minDriftSteer, and up adds a second quarter step on top of the
                            // default one, capped at maxSteer.
                            if (rightHeld == 1) {
                                steer -= Settings.driftSteerStep >> 2;
                                if (steer < Settings.minDriftSteer) {
                                    steer = Settings.minDriftSteer;
                                }
                                steerTarget = -1;
                            } else {
                                if (upHeld == 1) {
                                    steer += Settings.driftSteerStep >> 2;
                                    steerTarget = 1;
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
                        int limit = -Game.turnAmount((cellX + 1) % Game.segmentCount);
                        if (steer >= limit) {
                            if (!driftRecovering) {
                                steerTarget = -2;
                                if (upHeld == 1) {
                                    steer += Settings.driftSteerStep >> 2;
                                    if (steer > -Settings.minDriftSteer) {
                                        steer = -Settings.minDriftSteer;
                                    }
                                    steerTarget = 1;
                                } else {
                                    if (rightHeld == 1) {
                                        steer -= Settings.driftSteerStep >> 2;
                                        steerTarget = -1;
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
                steerTarget += targetDelta;
                int slowSpeed = Game.scaledTime(120);
                int fastSpeed = Game.scaledTime(300);
                int limit;
                if (speed2 > fastSpeed) {
                    limit = Settings.steerLimitFast;
                } else {
                    limit = Settings.steerLimitSlow - Settings.steerLimitRange * (speed2 - slowSpeed) / (fastSpeed - slowSpeed);
                }
                steerTarget = steerTarget < -limit ? -limit : steerTarget > limit ? limit : steerTarget;
                steer = steer < -limit ? -limit : steer > limit ? limit : steer;
            }
        }
        if (rangeA > 0) {
            boostUsed += Game.frameStep;
            rangeA -= dt;
            Game.boostGauge -= Game.frameStep * boostDrain;
        }
        // The test is >= 0, so the timer goes negative once and then stops counting.
        if (expert && recoverTimer >= 0) {
            recoverTimer -= dt;
            if (recoverTimer <= 0) {
                recovering = false;
            }
        }
        // Action 1 holds the unit at the start. In these modes it is released once the unit is on
        // cell 0 or later with kind 1.
        if ((Game.mode == 1 || Game.mode == 4 || Game.mode == 3 || Game.mode == 8) && action == 1 && cellX >= 0 && kind == 1) {
            action = 2;
            Game.startSignal = 1;
            Game.waiting = false;
        }
        // skipFrame swallows boost input handling for exactly one frame.
        if (!Game.skipFrame) {
            if (!autopilot && action != 1 && (Game.mode != 9 || Game.boostAllowed)) {
                if (actionPressed && gear != 0 && action != 0) {
                    // Thresholds are shifted left 12 bits to compare against boostGauge.
                    int level3 = Game.randomRange(3, 5) << 12;
                    int level4 = Game.randomRange(4, 5) << 12;
                    int level5 = Game.randomRange(5, 5) << 12;
                    int gauge = Game.boostGauge;
                    // While a boost is still running, the drain for its remaining time is charged
                    // up front. For example, rangeA 2048 gives (2048*1000>>12) = 500 units times
                    // boostDrain. The gauge is only written back when a stage is actually entered.
                    if (rangeA > 0) {
                        gauge -= (rangeA * 1000 >> 12) * boostDrain;
                    }
                    // Each press climbs one stage. A full gauge goes straight to action 6. Level 3
                    // needs no boost running. Level 4 needs the current action to be 3, and level
                    // 5 needs action 4.
                    if (gauge == Game.boostGaugeFull) {
                        Game.boostGauge = gauge;
                        setActionState(6);
                        Game.onLevelEvent(0, 0);
                    } else if (gauge >= level3 && rangeA <= 0) {
                        Game.boostGauge = gauge;
                        Game.traceY++;
                        setActionState(3);
                    } else if (gauge >= level4 && action == 3) {
                        Game.boostGauge = gauge;
                        Game.traceY++;
                        setActionState(4);
                    } else if (gauge >= level5 && action == 4) {
                        Game.boostGauge = gauge;
                        Game.traceY++;
                        setActionState(5);
                        Game.onLevelEvent(1, 0);
                    }
                } else if (rangeA <= 0) {
                    if (action == 6) {
                        Game.addScore(1000);
                        Game.stats[7][1] += 1000;
                        Game.score += 1000L;
                        Game.updateScore();
                    }
                    action = 2;
                    recoverTimer = 0;
                    recovering = false;
                    // Once stopped, effect 11 plays only after moving again and after restartDelay
                    // has run out. In mode 9 without unlock 28, stopped stays set while the effect
                    // is muted.
                    if (speed2 == 0) {
                        Game.stopped = true;
                        Game.restartDelay = 500;
                    }
                    if (Game.restartDelay > 0) {
                        Game.restartDelay -= Game.frameStep;
                    }
                    if (Game.stopped && speed2 > 0) {
                        if (!Game.isUnlocked(28) && Game.restartDelay <= 0) {
                            if (Game.mode == 9) {
                                if (!Game.effectMuted) {
                                    Game.playEffect(11, false, false);
                                    Game.stopped = false;
                                }
                            } else {
                                Game.playEffect(11, false, false);
                                Game.stopped = false;
                            }
                        } else if (Game.restartDelay <= 0) {
                            Game.playEffect(11, false, false);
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
        if (leftHeld > 0) {
            if (drift != 0) {
                brakeCooldown = Tuning.brakeCooldownTime;
                drift = 0;
                if (action > 2) {
                    action = 2;
                    rangeA = 0;
                    recoverTimer = 0;
                    recovering = false;
                }
                if (leftPressed) {
                    Game.playEffect(22, false, false);
                }
            } else {
                if (action > 2) {
                    rangeA = 0;
                    recoverTimer = 0;
                    recovering = false;
                }
                if (action != 0) {
                    if (leftPressed) {
                        Game.playEffect(22, false, false);
                    }
                    smokeTimer = Tuning.smokeDuration;
                    action = 0;
                }
            }
        }
        int prevGear = gear;
        if (speed2 == 0) {
            gear = 1;
        } else {
            if (gear <= 0) {
                gear = 1;
            }
            while (gear < gearSpeeds.length - 1 && speed2 >= gearSpeeds[gear]) {
                gear++;
            }
            while (gear > 1 && speed2 < gearSpeeds[gear - 1]) {
                gear--;
            }
        }
        // Boost stages raise the ceiling by boostTopN minus the top gear's speed. For example, a
        // top gear of 300 with boostTop3 360 adds 60. Actions 0 and 1 aim for 0.
        if (wasControllable == 0 && !autopilot) {
            targetSpeed = speed2;
        } else if (action >= 2) {
            targetSpeed = baseSpeed();
            if (action == 3) {
                targetSpeed = targetSpeed + boostTop3 - gearSpeeds[gearSpeeds.length - 1];
            } else if (action == 4) {
                targetSpeed = targetSpeed + boostTop4 - gearSpeeds[gearSpeeds.length - 1];
            } else if (action == 5) {
                targetSpeed = targetSpeed + boostTop5 - gearSpeeds[gearSpeeds.length - 1];
            } else if (action == 6) {
                targetSpeed = targetSpeed + boostTop6 - gearSpeeds[gearSpeeds.length - 1];
            } else if (action == 7) {
                targetSpeed = targetSpeed + boostTop7 - gearSpeeds[gearSpeeds.length - 1];
            }
        } else {
            targetSpeed = 0;
        }
        // Damage 1 costs half the penalty percent. With a penalty of 20, damage 1 gives 90% and
        // damage 2 gives 80%. Actions 0, 5 and 6 and a crashed unit are exempt.
        if (damage != 0 && action != 0 && action != 5 && action != 6 && wasControllable != 0) {
            int penalty = Game.damageValue(damageType, cellX, 2);
            if (damage == 1) {
                targetSpeed = targetSpeed * (100 - penalty / 2) / 100;
            } else {
                targetSpeed = targetSpeed * (100 - penalty) / 100;
            }
            updateSparks(dt);
        }
        if (action > 0 && speed2 == 0) {
            smokeTimer = Tuning.smokeDuration;
        }
        if (smokeTimer > 0) {
            if (drift == 0) {
                smokeTimer -= dt;
            }
            if (action < 2 && speed2 < Game.scaledTime(50)) {
                smokeTimer = 0;
            }
        }
        // The bonus starts after bonusDelay of holding the lead and gains bonusStep per frame
        // while held. Losing the lead pays scoreKey(leadPoints) once. Losing it before the delay
        // ends pays nothing.
        if (!Game.gameOver && Game.mode == 2) {
            Game.lastLead = Game.lead;
            Unit leader = null;
            for (int idx = 0; idx < Game.units.length; idx++) {
                if (Game.units[idx].rank == 1) {
                    leader = Game.units[idx];
                    break;
                }
            }
            Game.lead = gapTo(leader);
            if (Game.lastLead <= 0 && Game.lead > 0) {
                Game.leadDelay = Settings.bonusDelay;
            } else if (Game.leadBonus > 0 && Game.lead <= 0) {
                if (Game.leadBonus > 0) {
                    int bonus = Game.scoreKey(Game.leadPoints);
                    Game.score += (long) bonus;
                    Game.stats[7][1] += bonus;
                    Game.showText(new StringBuffer().append("+ ").append(bonus).toString(), 36, 91);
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
        // Runs after targetSpeed and steering are settled. The kind and cell checks below compare
        // against values as they stand after this call.
        updatePosition(dt);
        if (lastKind != kind) {
            Game.dirtyFlags |= 1;
            if (Game.stage == 2) {
                // cells 246..266 are hidden while kind 1 or 4 and restored on kind 3
                if (kind == 1) {
                    // savedCells has 21 slots, one per cell 246 through 266.
                    for (int cell = 246; cell < 267; cell++) {
                        savedCells[cell - 246] = Game.tiles[cell];
                        Game.tiles[cell] = 0;
                    }
                } else if (kind == 3) {
                    for (int cell = 246; cell < 267; cell++) {
                        Game.tiles[cell] = savedCells[cell - 246];
                    }
                } else if (kind == 4) {
                    for (int cell = 246; cell < 267; cell++) {
                        savedCells[cell - 246] = Game.tiles[cell];
                        Game.tiles[cell] = 0;
                    }
                }
            }
        }
        int controllable = crashTimer == 0 ? 1 : 0;
        if (speed2 > 0 && controllable != 0) {
            int particle;
            if (damage == 2) {
                particle = 4;
                spawnParticles(particle, Tuning.damageSmokeRate, 10);
            } else if (damage == 1) {
                particle = damageType == 1 ? 2 : 3;
                spawnParticles(particle, Tuning.damageSmokeRate, 10);
            }
        }
        // Advances only on every eighth tick and only while damage differs from lastDamage.
        if (damage == 2 && lastDamage != damage && (Game.tick & 7) == 0) {
            if (damageBlink <= 0) {
                damageBlink = Game.blinkTime;
            } else {
                damageBlink -= Game.frameStep;
            }
        }
        // Flag 0x20 is raised only when scoreKey gives a different value for speed2 and for speed2
        // minus speedStep.
        if (Game.scoreKey(speed2 << 1) != Game.scoreKey(speed2 - speedStep << 1)) {
            Game.dirtyFlags |= 0x20;
        }
        if (roadX >= Game.roadHalfWidth + Game.roadMargin) {
            roadX = Game.roadHalfWidth + Game.roadMargin;
        } else if (roadX <= -(Game.roadHalfWidth + Game.roadMargin)) {
            roadX = -(Game.roadHalfWidth + Game.roadMargin);
        }
        if (prevGear != gear) {
            Game.dirtyFlags |= 0x100;
        }
        Game.enterSegment(cellX);
        // Turn states 1 and 3 ease the lead toward three times the negative curve. States 2 and 4
        // return it to 0 at double rate, and otherwise it relaxes at single rate.
        int leadLimit = -Game.curves[Game.player.cellX] * 3;
        if (drift == 0) {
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
            // While drifting, the camera only swings when the steer offset equals fullSteer
            // exactly.
            if (rightHeld == 1 && offset == Settings.fullSteer) {
                if ((Game.cameraLead -= Settings.driftCameraStep) < -Settings.driftCameraLimit) {
                    Game.cameraLead = -Settings.driftCameraLimit;
                }
            } else if (upHeld == 1 && offset == Settings.fullSteer) {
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
        lastLaneOffset = laneOffset;
        laneOffset = 0;
        if (lean <= -Settings.leanThreshold4) {
            laneOffset = -4;
        } else if (lean <= -Settings.leanThreshold3) {
            laneOffset = -3;
        } else if (lean <= -Settings.leanThreshold2) {
            laneOffset = -2;
        } else if (lean <= -Settings.leanThreshold1) {
            laneOffset = -1;
        } else if (lean >= Settings.leanThreshold4) {
            laneOffset = 4;
        } else if (lean >= Settings.leanThreshold3) {
            laneOffset = 3;
        } else if (lean >= Settings.leanThreshold2) {
            laneOffset = 2;
        } else if (lean >= Settings.leanThreshold1) {
            laneOffset = 1;
        }
        // The lean changes by at most one step per frame. For example, last 0 with computed 3
        // gives 1.
        if (laneOffset < lastLaneOffset) {
            laneOffset = lastLaneOffset - 1;
        } else if (laneOffset > lastLaneOffset) {
            laneOffset = lastLaneOffset + 1;
        }
        if (expert && recoverTimer > 0) {
            laneOffset = 0;
        }
        int maxLean = 3;
        if (drift == -1 || drift == 1) {
            maxLean = 4;
        }
        if (laneOffset > maxLean) {
            laneOffset = maxLean;
        }
        if (laneOffset < -maxLean) {
            laneOffset = -maxLean;
        }
        if (shadowActive) {
            int strength;
            // strength is actionTimer/300 as a 12-bit fraction, capped at fixedOne. For example,
            // actionTimer 150 gives 2048, and the last shake argument becomes 3.
            if ((strength = (actionTimer << 12) / 300) > Game.fixedOne) {
                strength = Game.fixedOne;
            }
            Game.shake(Settings.shakeBase + (Settings.shakeRange * strength >> 12), 0, 1, strength * 6 >> 12);
            Game.playEffect(20, false, false);
            if (!autopilot) {
                Game.playSound(3);
                inputLock = Tuning.inputLockTime;
            }
        }
        if (controllable != 0) {
            int grade = 2;
            if (damage != 0) {
                grade = Game.damageValue(damageType, cellX, 3);
            }
            // An undamaged unit, or damage grade 2, smokes only in the burst window or when
            // upright and well below its speed. Grades 0 and 1 smoke whenever moving.
            if (grade == 2) {
                emitSmoke(dt, Tuning.smokeRate, 1, speed2 > 0 && (smokeTimer > Tuning.smokeDuration - Tuning.smokeBurst || laneOffset == 0 && targetSpeed < speed2 >> 1));
            } else {
                emitSmoke(dt, Tuning.smokeRate, 1, speed2 > 0);
            }
        } else {
            stopSmoke();
        }
        if (!autopilot) {
            checkBounds();
        }
        // By this point laneOffset has been clamped to -4..4, so the index runs from 1 to 9 and
        // leanOffsets needs at least 10 entries. The wobble and shake below run after this read,
        // so they change only the laneOffset left for rendering and for the next frame's one-step
        // limit, not this frame's edge test.
        int leanOffset = leanOffsets[5 - laneOffset];
        int edge = roadX + leanOffset;
        boolean wallLeft = Game.wallOnLeft(Game.stage);
        // The edge test is on the wall side only. The timer adds its interval back, like the other
        // sound timers.
        if (action != 1 && (edge < 0 && wallLeft || edge > 0 && !wallLeft) && (offroadTimer -= dt) < 0) {
            offroadTimer += Settings.offroadSoundInterval;
            Game.playSound(2);
        }
        if (Game.flashImage != null) {
            int[] point = Game.point;
            // The flash has three frames stacked vertically in the image. A flashFrame of 3 or
            // more means idle, and it restarts only on a new cell, after its delay, above a
            // quarter of topSpeed.
            if (cellX != lastCellX && flashFrame >= 3 && flashDelay < 0 && speed2 > topSpeed / 4) {
                flashFrame = 0;
                flashDelay = Game.markedSegments[cellX] ? Tuning.markedFlashDelay : Tuning.plainFlashDelay;
            }
            view.project(point, 4, screenX, screenY);
            flashX = point[0];
            flashY = point[1];
            flashClipX = point[0];
            flashWidth = Game.flashImage.getWidth() << 1;
            flashHeight = Game.flashImage.getHeight() / 3;
            flashClipY = point[1] + Game.flashImage.getHeight() * flashFrame / 3;
            flashFrame++;
        }
        if (speed2 > 0 && crashTimer != 0) {
            updateSparks(dt);
        }
        // The phase runs 0..15. Phases 0..8 give -4..4 and 9..15 give 3..-3. At ±4, wobbleHold
        // holds the phase for about 10 frames before it advances.
        if (wobbleTimer > 0 && laneOffset >= -4 && laneOffset <= 4) {
            // swing the lean frame back and forth between -4 and 4
            if (wobblePhase >= 16) {
                wobblePhase = 0;
            }
            if (wobblePhase <= 8) {
                laneOffset = wobblePhase - 4;
            } else {
                laneOffset = 16 - wobblePhase - 4;
            }
            if (laneOffset == 4 || laneOffset == -4) {
                wobbleHold++;
            }
            if (wobbleHold >= 10) {
                wobbleHold = 0;
            }
            if (wobbleHold == 0) {
                wobblePhase++;
            }
            randomFrame = Game.random(0, 5);
        }
        // The phase runs 0..11. Phases 0..6 give -3..3 and 7..11 give 2..-2, holding at ±3 the
        // same way.
        if (shakeTimer > 0 && laneOffset >= -3 && laneOffset <= 3) {
            // swing the lean frame back and forth between -3 and 3
            if (shakePhase >= 12) {
                shakePhase = 0;
            }
            if (shakePhase <= 6) {
                laneOffset = shakePhase - 3;
            } else {
                laneOffset = 12 - shakePhase - 3;
            }
            if (laneOffset == 3 || laneOffset == -3) {
                shakeHold++;
            }
            if (shakeHold >= 10) {
                shakeHold = 0;
            }
            if (shakeHold == 0) {
                shakePhase++;
            }
            randomFrame = Game.random(0, 5);
        }
    }
}
