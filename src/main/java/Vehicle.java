final class Vehicle {
    boolean marked;
    Sprite sprite;
    int kind;
    boolean active;
    int state;
    private boolean leftLanes;
    int[] sideOffsets;
    int frame;
    int variant;
    int speed;
    int maxSpeed;
    int counter;
    int targetSpeed;
    private int turnRate;
    private int step;
    int points;
    int lateralSpeed;
    int width;
    private long lastTime;
    int x;
    private int prevX;
    int y;
    int prevY;
    private int stallTime;
    int fineX;
    int prevFineX;
    int height;
    private int peakHeight;
    int level;
    private int prevLevel;
    int launchAngle;
    private int verticalSpeed;
    private boolean landed;
    boolean hit;
    int health;
    boolean attached;
    private int hitCount;
    int timer;
    int scoreValue;
    int bonus;
    int colorIndex;
    int model;
    static int created;
    int rank;
    int side;
    static int spawnCount;
    static Sprite extraSprite = null;
    static Sprite overlaySprite = null;
    static Sprite effectSprite = null;
    static boolean soundOn;
    static final int[][] colorPairs = {{10649185, 12226669}, {3685657, 5330215}, {5263440, 4210752}};
    static boolean ready;
    private static boolean loaded;
    private static boolean initialized = false;
    static boolean pursuer = false;
    private static int chaseTime;
    private static int lastGap;
    static int[] slots = new int[21];

    private void update(int dt) {
        if (Game.chaseActive) {
            if (!active) {
                return;
            }
            if (Game.frozen || stallTime != 0) {
                // While frozen or stalled, the vehicle just drifts at 80% of the player's speed
                // and none of the chase logic runs.
                this.speed = targetSpeed = Game.player.speed * 80 / 100;
                lateralSpeed = 0;
                advance(dt);
                return;
            }
            chaseTime += dt;
            if (attached) {
                // stay alongside the player, offset to this vehicle's side
                advance(dt);
                int dy = Game.player.y - this.y;
                int goalY = Game.player.y;
                if (dy >= 0) {
                    // The offset pushes the vehicle away from the player on the side it already
                    // occupies, so it never crosses over.
                    goalY -= Game.player.sideOffsets[5 + side];
                } else if (dy < 0) {
                    goalY += Game.player.sideOffsets[5 + side];
                }
                int offset = goalY - this.y;
                this.y += Game.approach(0, offset, 10);
                return;
            }
            Vehicle player = Game.player;
            int lateralStep = Game.distance(Game.scaled(10), dt) / (10 * Game.tickScale / 1024);
            int playerMaxSpeed = player.maxSpeed;
            int playerY = player.y;
            int playerSpeed = player.speed;
            int blockerNear = 0;
            // A kind-1 vehicle counts only if it is active, not attached, and within 1000 of the
            // player in either direction.
            for (int index = 0; index < Game.vehicles.length; index++) {
                if (Game.vehicles[index] != null && Game.vehicles[index].kind == 1 && Game.vehicles[index].active && !Game.vehicles[index].attached
                        && Math.abs(Game.vehicles[index].distanceTo(player)) < 1000) {
                    blockerNear = 1;
                    break;
                }
            }
            switch (state) {
                case 6:
                    {
                        // The switch to escaping takes effect next frame; this frame still
                        // finishes the current case.
                        if (chaseTime >= 20000) {
                            state = 8;
                        }
                        int goalY;
                        if (timer >= 0) {
                            timer -= dt;
                            if (this.y > playerY) {
                                goalY = playerY + 250;
                            } else {
                                goalY = playerY - 250;
                            }
                        } else {
                            // Once timer runs out, the goal becomes the player's own line, so the
                            // vehicle closes in sideways.
                            goalY = playerY;
                        }
                        int laneY = laneTarget(goalY);
                        if (this.y > laneY) {
                            this.y -= lateralStep;
                            if (this.y < laneY) {
                                this.y = laneY;
                            }
                        } else if (this.y < laneY) {
                            this.y += lateralStep;
                            if (this.y > laneY) {
                                this.y = laneY;
                            }
                        }
                        if (!hit) {
                            if (playerSpeed <= playerMaxSpeed) {
                                this.speed = playerSpeed;
                                targetSpeed = this.speed;
                                advance(dt);
                                // When matching speed, the player's x, fineX and step are copied
                                // so the gap stays exactly 0.
                                this.x = player.x;
                                fineX = player.fineX;
                                step = player.step;
                            } else {
                                this.speed = playerMaxSpeed;
                                targetSpeed = this.speed;
                                advance(dt);
                            }
                        } else {
                            // Being hit restarts the hold-off period, keeping the vehicle 250 to
                            // the side.
                            timer = Tuning.followTime;
                            advance(dt);
                        }
                        int gap;
                        // Clamping a positive gap keeps the vehicle from ever getting ahead of the
                        // player.
                        if ((gap = distanceTo(player)) > 0) {
                            moveBy(-gap);
                        }
                        // The vehicle leaves the flanking state when another kind-1 vehicle is
                        // within 1000 of the player, or when it has fallen behind (gap below 0).
                        if (blockerNear == 0 && gap >= 0) {
                            break;
                        }
                        state = 7;
                        break;
                    }
                case 7:
                    {
                        if (chaseTime >= 20000) {
                            state = 8;
                        }
                        int bias;
                        // Bias 10 lets the vehicle aim slightly ahead only when no blocker is near
                        // and it is already 250 off the player's line. Otherwise it aims 250
                        // behind.
                        if (blockerNear == 0 && Math.abs(this.y - playerY) >= 250) {
                            bias = 10;
                        } else {
                            bias = -250;
                        }
                        int gap = distanceTo(player);
                        if (!hit) {
                            if (gap < -3000) {
                                this.speed = playerSpeed + Game.scaled(10);
                            } else if (gap < -1200) {
                                this.speed = playerMaxSpeed;
                            } else if (gap < -250) {
                                this.speed = playerSpeed + Game.scaled(15);
                            } else {
                                // Within 250 the speed is proportional to the gap. With bias -250:
                                // a gap of -250 gives exactly the player's speed, and a gap of 0
                                // gives the player's speed minus scaled(10). So the vehicle
                                // settles 250 behind.
                                this.speed = playerSpeed + Game.scaled(10) * (bias - gap) / 250;
                            }
                            // The cap is skipped below -3000, so a car that has fallen far behind
                            // may exceed the player's top speed to catch up.
                            if (this.speed > playerMaxSpeed && gap > -3000) {
                                this.speed = playerMaxSpeed;
                            }
                            targetSpeed = this.speed;
                        }
                        // The lane goal is 300 from the player toward y = 0, on the player's side
                        // of the road.
                        int laneY = laneTarget(playerY + (playerY < 0 ? 300 : -300));
                        if (this.y > laneY) {
                            this.y -= lateralStep;
                            if (this.y < laneY) {
                                this.y = laneY;
                            }
                        } else if (this.y < laneY) {
                            this.y += lateralStep;
                            if (this.y > laneY) {
                                this.y = laneY;
                            }
                        }
                        advance(dt);
                        int newGap;
                        // On catching up, a vehicle that was free to pass (bias 10) and is at
                        // least 150 off the player's line snaps level and starts flanking again.
                        // Otherwise it is held 10 behind.
                        if ((newGap = distanceTo(player)) >= 0) {
                            if (bias >= 0 && Math.abs(this.y - playerY) >= 150) {
                                moveBy(-newGap);
                                timer = Tuning.followTime;
                                state = 6;
                                break;
                            }
                            moveBy(-newGap - 10);
                        }
                        break;
                    }
                case 8:
                    this.speed = targetSpeed = playerSpeed + Tuning.escapeBoost;
                    advance(dt);
                    // 6144 ahead matches the spawn distance. The chase ends there and the next
                    // pursuer waits policeDelay.
                    if (distanceTo(player) >= 6144) {
                        this.speed = 0;
                        timer = 0;
                        active = false;
                        if (Game.chaseActive) {
                            Game.chaseActive = false;
                        }
                        Game.spawnTimer = Tuning.policeDelay;
                    }
                    break;
                default:
                    break;
            }
            // the relative order with the player changed while the speeds differ enough
            if ((distanceTo(Game.player) >= 0 && lastGap < 0 || distanceTo(Game.player) <= 0 && lastGap > 0)
                    && (Game.player.speed - this.speed <= -Rules.overtakeDelta || Game.player.speed - this.speed >= Rules.overtakeDelta)) {
                Game.showEvent(18, false, false);
            }
        } else if (active) {
            this.prevY = this.y;
            prevX = this.x;
            prevFineX = fineX;
            prevLevel = level;
            // A hit only changes state this frame. Speed easing and the lateral goal are skipped,
            // but the existing lateralSpeed still moves y.
            if (hit) {
                if (attached) {
                    state = 2;
                } else {
                    state = 1;
                }
                hit = false;
            } else {
                if (this.speed != targetSpeed) {
                    int change = Game.unscale(Tuning.accel * dt);
                    if (this.speed < targetSpeed) {
                        this.speed += change;
                        if (this.speed > targetSpeed) {
                            this.speed = targetSpeed;
                        }
                    } else {
                        this.speed -= change;
                        if (this.speed < targetSpeed) {
                            this.speed = targetSpeed;
                        }
                    }
                }
                int lateralGoal = 0;
                if (state == 1) {
                    if (!pursuer) {
                        int edgeY;
                        if (Game.player.y - this.y < 0) {
                            edgeY = maxLaneY() - 200;
                            if (this.y > edgeY - 100) {
                                // Halved on every frame spent within 100 of the edge, so a fleeing
                                // car brakes quickly once it reaches the side.
                                targetSpeed >>>= 1;
                            }
                        } else {
                            edgeY = minLaneY() + 200;
                            if (this.y < edgeY + 100) {
                                targetSpeed >>>= 1;
                            }
                        }
                        lateralGoal = edgeY - this.y;
                    }
                } else if (state == 2 || state == 3) {
                    if (state == 2) {
                        state = 3;
                    }
                    if (attached) {
                        if (pursuer) {
                            pursuer = false;
                            Game.chaseRequested = false;
                            Game.chaseActive = false;
                        }
                        if (Game.exceeds(this.speed, Game.player.speed)) {
                            this.speed = Game.player.speed >> 1;
                        } else {
                            this.speed = Game.player.speed >> 2;
                        }
                        int dy = Game.player.y - this.y;
                        int goalY = Game.player.y;
                        if (dy >= 0) {
                            goalY -= Game.player.sideOffsets[5 + side];
                        } else if (dy < 0) {
                            goalY += Game.player.sideOffsets[5 + side];
                        }
                        int offset = goalY - this.y;
                        this.y += Game.approach(0, offset, 10);
                        if (health < Tuning.stopHealth) {
                            targetSpeed = 0;
                            this.speed = 0;
                        }
                        // Checked after the stop test, so a wrecked car has already been brought
                        // to speed 0 when the wreck threshold is also below stopHealth.
                        if (health < Tuning.wreckHealth) {
                            state = 5;
                        }
                    }
                }
                if (state == 5) {
                    if (!Game.chaseRequested && pursuer) {
                        pursuer = false;
                    }
                    if (Game.chaseRequested && pursuer) {
                        Game.chaseActive = true;
                    }
                    active = false;
                    // The wreck is kept within ±1024 of the centre.
                    if (this.y > 1024) {
                        this.y = 1024;
                    } else if (this.y < -1024) {
                        this.y = -1024;
                    }
                }
                // lateralSpeed changes by at most 4·dt per frame. In states other than 1 the goal
                // is 0, so sideways drift dies out.
                lateralSpeed = Game.approach(lateralSpeed, lateralGoal, dt << 2);
            }
            this.y += Game.unscale(lateralSpeed * dt);
            limitSide(100);
            step = Game.distance(this.speed, dt) / (10 * Game.tickScale / 1024);
            if (!pursuer) {
                moveBy(step);
            } else {
                // A pursuer moves back 50 per frame instead of by its own step, closing the 6144
                // spawn gap toward the player.
                moveBy(-50);
            }
            int gap = distanceTo(Game.player);
            // A pursuer still 2048 or more ahead is kept on the player's line.
            if (pursuer && gap >= 2048) {
                this.y = Game.player.y;
            }
            // The despawn window is asymmetric: 1500 behind the player, 6644 ahead. 6644 is the
            // 6144 spawn distance plus 500, so a vehicle placed 6144 ahead is not dropped on its
            // first frame.
            if (gap < -1500 || gap > 6644) {
                active = false;
                if (!Game.chaseRequested && pursuer) {
                    pursuer = false;
                }
                if (Game.chaseRequested && pursuer) {
                    Game.chaseActive = true;
                }
            }
            if (height != 0) {
                height += Game.unscale(Game.unscale(verticalSpeed) * dt);
                int currentHeight = height;
                int angle = launchAngle;
                // The height loses the slope component of the distance moved this frame, so a jump
                // follows the terrain angle at launch.
                height = currentHeight - Game.unscale(Game.cos(Game.terrainAngle - angle) * step);
                if (height > peakHeight) {
                    peakHeight = height;
                }
                // Gravity lowers verticalSpeed by 2200 per unit of dt. Landing clamps height and
                // speed to 0.
                verticalSpeed -= dt * 2200;
                if (height <= 0) {
                    landed = true;
                    verticalSpeed = 0;
                    height = 0;
                }
            }
            // Same sign-change test as in chase mode. It needs a nonzero previous gap on the far
            // side and a relative speed of at least overtakeDelta.
            if ((distanceTo(Game.player) >= 0 && lastGap < 0 || distanceTo(Game.player) <= 0 && lastGap > 0)
                    && (Game.player.speed - this.speed <= -Rules.overtakeDelta || Game.player.speed - this.speed >= Rules.overtakeDelta)) {
                Game.showEvent(18, false, false);
            }
        } else if (Game.spawning && (Game.spawnTimer -= dt) <= 0) {
            // The delay is restarted whenever the timer expires, even if the conditions below
            // prevent a spawn.
            Game.spawnTimer = pursuer ? Tuning.policeDelay : Tuning.trafficDelay;
            boolean ahead = Game.random(0, 100) < 40;
            int playerFast = Game.player.speed > Tuning.fastSpeed ? 1 : 0;
            if (!Game.spawnBlocked) {
                Vehicle vehicle = this;
                // No spawn within 20 of either track end on level 0, nor at x 245–256 on level 2.
                // When pursuitOnly is set, only pursuers appear.
                if (!Game.frozen && Game.gameState == 29 && (Game.player.x >= 20 && Game.player.x <= Game.trackLength - 20 || Game.player.level != 0)
                        && (Game.levelId != 2 || Game.player.x < 245 || Game.player.x > 256) && (!Game.pursuitOnly || pursuer)) {
                    vehicle.lateralSpeed = 0;
                    vehicle.turnRate = 0;
                    vehicle.step = 0;
                    vehicle.height = 0;
                    if (pursuer) {
                        ahead = true;
                    }
                    // Only a car spawned behind the player while the player is not fast starts
                    // 1000 behind. All others start 6144 ahead, even when ahead is false.
                    int spawnGap = !ahead && playerFast == 0 ? -1000 : 6144;
                    vehicle.level = Game.player.level;
                    vehicle.placeNear(Game.player, spawnGap);
                    vehicle.prevFineX = vehicle.fineX;
                    vehicle.prevX = vehicle.x;
                    vehicle.prevY = vehicle.y;
                    vehicle.prevLevel = vehicle.level;
                    vehicle.leftLanes = ahead;
                    int leftBlocked = Game.blockedLeft(vehicle.x);
                    int rightBlocked = Game.blockedRight(vehicle.x);
                    int freeLanes;
                    if (vehicle.leftLanes) {
                        // Free lanes are half the lane count minus those blocked on the chosen
                        // side.
                        freeLanes = (Game.laneCount >> 1) - leftBlocked;
                    } else {
                        freeLanes = (Game.laneCount >> 1) - rightBlocked;
                    }
                    int pick = Game.random(1, freeLanes + 1);
                    // A higher pick gives a slower speed. pick == freeLanes gives slowSpeed; with
                    // 3 free lanes, pick 1 gives fastSpeed minus a third of the range.
                    vehicle.speed = Tuning.fastSpeed - pick * (Tuning.fastSpeed - Tuning.slowSpeed) / freeLanes;
                    if (ahead) {
                        vehicle.speed = Tuning.fixedSpeed;
                    }
                    vehicle.targetSpeed = vehicle.speed;
                    // The half is mirrored for left-hand traffic levels.
                    boolean useFirstHalf = Game.leftHandTraffic(Game.levelId) ? ahead : !ahead;
                    int posX = vehicle.x;
                    int remaining = pick;
                    boolean firstHalf = useFirstHalf;
                    byte lanes = Game.laneCount;
                    int blockedLeft = Game.blockedLeft(posX);
                    int blockedRight = Game.blockedRight(posX);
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
                    int laneIndex = chosen;
                    if (chosen >= 0) {
                        vehicle.y = Game.firstLaneY + Game.laneWidth * laneIndex;
                        vehicle.lateralSpeed = 0;
                        vehicle.state = 0;
                        vehicle.active = true;
                        vehicle.attached = false;
                        vehicle.hitCount = 0;
                        if (Game.altSprites && pursuer) {
                            vehicle.sprite = Game.sprites[24];
                        } else {
                            vehicle.sprite = Game.sprites[19];
                        }
                        vehicle.frame = Game.random(0, vehicle.sprite.frameCount);
                        lastGap = 0;
                    }
                }
            }
        }
        // lastGap is static, so it holds the gap of whichever vehicle ran last. The crossing test
        // compares against it on the next call.
        lastGap = distanceTo(Game.player);
    }
}
