final class Unit {
    int actionId;
    SpriteRenderer sprite;
    // Per animation: x/y offset pairs for up to 31 parts, -999 where a part is absent.
    short[][] frameOffsets = new short[12][];
    int kind;
    boolean active;
    int cooldown;
    int counter;
    int phase;
    private boolean paused;
    int speed;
    int[] bounds;
    int accel2;
    int height;
    int baseRate;
    int[] bandLimits;
    int bandIndex;
    int phase2;
    int speed2;
    int accelA;
    int baseY;
    int brakeForce;
    int attackTimer;
    int floorAltitude;
    int targetAltitude;
    private int delta;
    private int fallSpeed;
    int angle;
    private int anchorX;
    int cooldown2;
    int animFrame;
    private boolean cameraLocked;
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
    private int captureTicks;
    int bobPhase;
    private int altitudeOffset;
    static boolean boosting;
    static int boostLane;
    private int idleTicks;
    int attached;
    boolean retreating;
    int dirTimer;
    boolean dead;
    boolean blocked;
    private int coasting;
    private int aiDelay;
    private int holdTime;
    int laneIndex;
    private static int clipMode;
    private static int colorIndex;
    private static int maxDamage;
    private static int comboCount;
    static int funds;
    int ammoCount;
    int blinkPhase;
    private int varianceChance;
    private static int savedPaletteSlot;
    static boolean showMarkers;
    // Four values per opponent slot: variance chance, rating, skill, consistency.
    private static int[] brightnessTable = {0,100,88,93,0,100,88,93,0,100,75,93,0,100,75,93,0,100,60,95,0,100,60,95,0,100,50,95};
    static final int[][] colorPairs = {{10649185, 12226669}, {3685657, 5330215}, {5263440, 4210752}};
    static boolean markersDirty;
    private static int barTimer = 0;
    // Ring buffer of five particles: remaining life, initial life, horizontal offset, y.
    private static int[] heights = new int[5];
    private static int[] particleMaxLife = new int[5];
    private static int[] offsets = new int[5];
    private static int[] particleY = new int[5];
    private static int spawnCooldown = 0;
    private static int head = 0;

    final void spawn(int startCycle, int startCellX, int startHeading, int startPosY, int startRate) {
        Unit self = this;
        if (self.kind == 0) {
            self.laneIndex = 0;
            clipMode = 2;
            maxDamage = 0;
            comboCount = Timing.fixedThirtyZ;
            funds = 0;
        }
        self.angle = 0;
        self.anchorX = 0;
        self.posY = startPosY;
        self.floorY = self.posY;
        self.bounce = 0;
        barTimer = 0;
        self.cycle = startCycle;
        self.cellX = startCellX;
        self.heading = startHeading;
        // advance runs after posY, angle and anchorX are reset, so curve scaling uses startPosY.
        // captureTicks, launchA and cellY below record the position after that first step.
        self.advance(startRate);
        self.captureTicks = self.cycle;
        self.launchA = self.heading;
        self.cellY = self.cellX;
        self.airTime = 0;
        self.altitudeOffset = 0;
        boosting = false;
        boostLane = -1;
        self.bobPhase = 0;
        self.speed2 = 0;
        self.delta = 0;
        self.fallSpeed = 0;
        self.phase2 = 2;
        self.targetAltitude = self.baseRate;
        self.bandIndex = 1;
        self.retreating = false;
        self.dead = false;
        self.blocked = false;
        self.coasting = 0;
        self.dirTimer = 0;
        self.ammoCount = 0;
        self.cooldown2 = 0;
        self.animFrame = 0;
        self.cameraLocked = false;
        colorIndex = Timing.fixedMax;
        self.phase = -1;
        self.attached = 0;
        self.idleTicks = self.attached;
        if (self.kind == 3 || self.kind == 2 || self.kind == 7 || self.kind == 8) {
            self.active = false;
        } else {
            self.active = true;
        }
        self.paused = false;
        // In mode 2 a kind 1 unit's counter is doubled before it is copied into cooldown, which
        // takeHit drains as damage.
        if (Game.gameMode == 2 && self.kind == 1) {
            self.cooldown = self.counter;
            self.cooldown = self.cooldown << 1;
            self.counter = self.cooldown;
        }
        self.cooldown = self.counter;
        clipMode = 4;
        colorIndex = Game.shadedCells[self.cellX] ? Timing.fixedHalf : Timing.fixedMax;
        self.aiDelay = 0;
    }

    private void takeHit() {
        // barTimer is static. While it is nonzero after any hit, no unit takes damage.
        if (barTimer != 0) {
            return;
        }
        if (kind == 1 || kind == 3) {
            // The player's phase2 sets the dice count: 3 through 7 roll that many d6, anything
            // else rolls 2d6. Difficulty 4 then doubles the total, and cooldown stops at 0.
            int damage = Game.rollDice(2, 6);
            if (Game.player.phase2 == 3) {
                damage = Game.rollDice(3, 6);
            } else if (Game.player.phase2 == 4) {
                damage = Game.rollDice(4, 6);
            } else if (Game.player.phase2 == 5) {
                damage = Game.rollDice(5, 6);
            } else if (Game.player.phase2 == 6) {
                damage = Game.rollDice(6, 6);
            } else if (Game.player.phase2 == 7) {
                damage = Game.rollDice(7, 6);
            }
            if (Game.difficulty == 4) {
                damage = damage << 1;
            }
            cooldown = cooldown - damage;
            barTimer = 15;
            if (cooldown < 0) {
                cooldown = 0;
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
        for (int k = 0; k < renderer.partCount(anim); k++) {
            int part;
            if ((part = renderer.partId(anim, k)) < 31) {
                frameOffsets[anim][part << 1] = (short) renderer.partX(anim, k);
                frameOffsets[anim][(part << 1) + 1] = (short) renderer.partY(anim, k);
            }
        }
    }

    final void advance(int amount) {
        if (Game.cellCurves[cellX] != 0 && kind != 2) {
            int curveFactor =  Game.toFixed(((Settings.fixedScale<<10)<<12) / Math.abs(Game.cellCurves[this.cellX]));
            // The divisor is curveFactor plus or minus posY. On a positive curve a positive posY
            // lengthens the divisor and so shortens the step; on a negative curve it does the
            // opposite. A zero divisor keeps the unscaled amount.
            int divisor = curveFactor + (( Game.cellCurves[this.cellX] > 0)?this.posY:-this.posY);
            if (divisor != 0) {
                amount = Game.toFixed( curveFactor * (((Settings.fixedScale*amount)<<12)/divisor) / Settings.fixedScale);
            }
        }
        if (kind == 0 && attached != 2 && holdTime <= 0) {
            int app = Game.toFixed(( Game.cellCurves[cellX] * amount / 1024)*2252);
            if (Game.driftDisabled  || animFrame != 0 || phase2 == 1) {
                app = 0;
            }
            if (heading + amount < 1024) {
                if (animFrame == 0) {
                    angle += app;
                    anchorX += app;
                    Game.cameraPan += app;
                }
            } else {
                // The step crosses a cell edge, so drift is split by cell: first the part up to
                // 1024 on the current cell, then whole cells, then the remainder on the last cell.
                // Each part uses that cell's own curve.
                int rem = amount;
                int del = 1024-heading;
                int deda=Game.toFixed(( Game.cellCurves[cellX] * del / 1024)*2252);
                if (animFrame == 0) {
                    angle += deda;
                    anchorX += deda;
                    Game.cameraPan += deda;
                }
                rem -= del;
                int colx = cellX;
                // The test is strict, so a remainder of exactly 1024 is handled by the partial
                // branch below, which scales it by 1024/1024.
                while (rem > 1024) {
                    colx++;
                    if (colx == Game.trackLength) {
                        colx = 0;
                    }
                    del =  Game.toFixed((Game.cellCurves[colx])*2252);
                    if (animFrame == 0) {
                        angle += del;
                        anchorX += del;
                        Game.cameraPan += del;
                    }
                    rem -= 1024;
                }
                if (rem > 0) {
                    colx++;
                    if (colx == Game.trackLength) {
                        colx = 0;
                    }
                    del =  Game.toFixed(( Game.cellCurves[colx] * rem / 1024)*2252);
                    if (animFrame == 0) {
                        angle += del;
                        anchorX += del;
                        Game.cameraPan += del;
                    }
                }
            }
            int cpp = Settings.panLimit;
            int csprial = Game.speedUnits(120);
            int beginc = Game.speedUnits(300);
            int cpAngle;
            if (speed2 > beginc) {
                cpAngle = Settings.swayLimitFast;
            } else {
                // The limit falls linearly from swayLimitSlow at speedUnits(120) by swayLimitDrop
                // at speedUnits(300). Below speedUnits(120) the same line continues and gives a
                // limit above swayLimitSlow.
                cpAngle = Settings.swayLimitSlow - Settings.swayLimitDrop * (speed2 - csprial)/(beginc - csprial);
            }
            if (angle > cpAngle) {
                angle = cpAngle;
            } else if (angle < -cpAngle) {
                angle = -cpAngle;
            }
            if (animFrame == 0) {
                if (anchorX > cpAngle) {
                    anchorX = cpAngle;
                } else if (anchorX < -cpAngle) {
                    anchorX = -cpAngle;
                }
            }
            if (this != Game.player || !dead) {
                scrollCamera();
            }
            // The pan clamp runs after scrollCamera, so the value left in cameraPan stays within
            // plus or minus panLimit.
            if (animFrame == 0) {
                if (Game.cameraPan > cpp) {
                    Game.cameraPan = cpp;
                } else if (Game.cameraPan < -cpp) {
                    Game.cameraPan = -cpp;
                }
            }
        }

        heading += amount;
        // heading is kept in 0..1023 within cellX. Each 1024 carried moves one cell and wraps at
        // trackLength, which counts a cycle. Only kind 0 keeps curveSum and hillSum, adding on the
        // way forward and subtracting on the way back so the sums match the cells passed.
        while (heading >= 1024) {

            if (kind == 0) {
                Game.curveSum += Game.cellCurves[cellX];
                Game.hillSum += Game.cellHills[cellX];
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

            if (kind == 0) {
                Game.curveSum -= Game.cellCurves[cellX];
                Game.hillSum -= Game.cellHills[cellX];
            }
            heading += 1024;
            cellX--;
            if (cellX < 0) {
                cellX = Game.trackLength - 1;
                cycle--;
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
        int slot = Game.sprites[spriteId].paletteSlot;
        Game.sprites[spriteId].clearPaletteCache();
        Game.sprites[spriteId].setPalette(5, (int[]) Game.sprites[spriteId].getPalette(Game.player.paletteId), slot);
        savedPaletteSlot = slot;
        Game.sprites[spriteId].remapColors(Game.player.paletteId, 29, -1, -1);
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
        Game.units[slot].aiRating = brightnessTable[(slot << 2) + 1];
        Game.units[slot].varianceChance = brightnessTable[slot << 2];
        int variation = 0;
        if (Game.randomRange(0, 100) < varianceChance) {
            variation = Game.randomRange(-10, 11);
        }
        // Skill gets the optional variation and is then clamped to 0..100.
        Game.units[slot].aiSkill = brightnessTable[(slot << 2) + 2] + variation;
        Game.units[slot].aiSkill = Game.units[slot].aiSkill < 0 ? 0 : Game.units[slot].aiSkill;
        Game.units[slot].aiSkill = Game.units[slot].aiSkill > 100 ? 100 : Game.units[slot].aiSkill;
        Game.units[slot].aiConsistency = brightnessTable[(slot << 2) + 3];
    }

    public final void scaleStats(int percent) {
        // Multiplying before dividing keeps precision. For example, percent 20 with accelA 50
        // gives 120*50/100 = 60.
        accelA = (percent + 100) * accelA / 100;
        baseY = (percent + 100) * baseY / 100;
        brakeForce = (percent + 100) * brakeForce / 100;
        attackTimer = (percent + 100) * attackTimer / 100;
    }

    static final int chooseIcon() {
        int icon = 70;
        if (Game.gameMode == 2) {
            int k;
            for (k=0; k < Game.trackList.length; k++) {
                // If the current track is not in trackList, the default icon 70 is returned.
                if (Game.currentTrack == Game.trackList[k]) {
                    return 45 + k;
                }
            }
        } else if (Game.gameMode == 7) {
            return 11 + Game.pickRandom(0,6);
        }
        return icon;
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
        // Ids run from 1 to units.length-1. The first unit whose blinkPhase matches is returned.
        if (id < 1 || id > Game.units.length - 1) {
            return null;
        }
        for (int i = 0; i < Game.units.length; i++) {
            if (Game.units[i].blinkPhase == id) {
                return Game.units[i];
            }
        }
        return null;
    }

    private int getTrackIndex() {
        if (blinkPhase <= 0) {
            return -1;
        }
        // blinkPhase is 1-based. Zero or less means no track index.
        return blinkPhase - 1;
    }

    final void tick(int elapsed) {
        if (!active) {
            return;
        }
        if (Game.cullDistantHazards && !Game.shieldActive && Game.leadUnit.relativePosition(Game.player) > 6144) {
            active = false;
        }
        // Phase 0 means waiting on track, 1 means it has struck the player, and 2 means it has
        // been knocked away.
        if (phase == 0) {
            if (isAbove(Game.player, false)) {
                // A player with phase2 of 5 or more and no shield knocks the hazard away instead
                // of being hit. With a shield, the hit uses up both the shield and the hazard.
                if (Game.player.phase2 >= 5 && !Game.shieldActive) {
                    phase = 2;
                    bobPhase = 100;
                    dirTimer = Timing.fixedSeventyPct;
                } else {
                    Game.onHazardHit();
                    Game.player.applyAttack(this, 16, Game.player.speed2);
                    if (!Game.shieldActive) {
                        phase = 1;
                    } else {
                        active = false;
                        Game.shieldActive = false;
                    }
                }
            } else if (relativePosition(Game.player) < -1024 && Game.player.cycle != 0){
                active = false;
                Game.shieldActive = false;
            }
            for (int i=0; i < Game.units.length; i++) {
                if (Game.units[i] == null || Game.player == Game.units[i]) {
                    continue;
                }
                // Other units are hit without any phase change, so they can be hit again on later
                // ticks.
                if (isAbove(Game.units[i], false)) {
                    Game.units[i].applyAttack(this, 16, Game.units[i].speed2);
                }
            }
        } else if (phase == 2) {
            if (dirTimer > 0) {
                dirTimer -= elapsed;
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
            heights[k] = 0;
        }
        spawnCooldown = 0;
        head = 0;
    }

    static void updateParticles(int elapsed, int life, int spread, boolean spawn) {
        for (int k = 0; k < 5; k++) {
            if (heights[k] > 0) {
                heights[k] -= elapsed;
            }
        }
        if (spawn) {
            // The spawn cooldown only counts down while spawning is requested.
            if (spawnCooldown > 0) {
                spawnCooldown -= elapsed;
            }
            if (spawnCooldown <= 0) {
                // Writing at head overwrites the oldest of the five particles.
                heights[head] = life;
                particleMaxLife[head] = life;
                spawnCooldown = Timing.particleInterval;
                offsets[head] = Game.randomRange(-spread, spread + 1);
                particleY[head] = 0;
                head = (head + 1) % 5;
            }
        }
    }
}
