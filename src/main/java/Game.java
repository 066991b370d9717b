import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The main class: the Canvas the race is drawn on, and the static state and helpers that Unit,
 * SpriteRenderer and FixedPointThresholds reach as Game.x.
 *
 * Fixed point has 12 fractional bits (4096 == 1.0). Angles run 2048 to the full turn. Speeds are
 * 12-bit metres per second (toSpeed). Track positions are cellX (cell along the lap), heading
 * (0..1023 inside the cell) and cycle (lap); lateral positions are 0 at the road centre.
 */
public class Game extends Canvas implements Runnable
{
    // ---------------------------------------------------------------------------------------
    // Angles and fixed point
    // ---------------------------------------------------------------------------------------

    /**
     * Angle units per full turn (360 degrees). FixedPointThresholds reads it while it is
     * initialised, so it is a compile-time constant.
     */
    static final int degrees = 2048;
    /** A quarter turn (90 degrees): sin(quarterAngle - a) is the complement of sin(a). */
    static final int quarterAngle = degrees >> 2;

    /** cosTab[a] = 4096 * cos(2 * pi * a / 2048), rounded. */
    private static final short[] cosTab = new short[degrees];

    static
    {
        for (int a = 0; a < degrees; a++)
        {
            double c = Math.cos(a * 2.0 * Math.PI / degrees) * 4096.0;
            cosTab[a] = (short) (c < 0 ? -(int) (-c + 0.5) : (int) (c + 0.5));
        }
    }

    /**
     * The divisor field of every movement step, `mulFixed(speed, dt) / (10 * scaleFactor / 1024)`.
     * It must be at least 103 or the divisor is 0; the callers' comments read 1024, which makes the
     * divisor 10.
     */
    static int scaleFactor = 1024;

    // ---------------------------------------------------------------------------------------
    // Frame timing
    // ---------------------------------------------------------------------------------------

    /** The frame's time step: the same dt that every update of the frame gets. Set by the loop. */
    static int frameStep;
    /** Frame counter, advanced once per frame; animations use its low bits. */
    static int animTick;
    /** Phase of the helicopter hover wave (angle units), advanced by the loop. */
    static int waveTime;

    // ---------------------------------------------------------------------------------------
    // Graphics, screen and resources
    // ---------------------------------------------------------------------------------------

    /** The Graphics everything is drawn with during the frame's paint. */
    static Graphics graphics;
    /** The Graphics handed to SpriteRenderer while it draws into a pixel target (setTarget). */
    static Graphics bufferGraphics;
    /** Screen size in pixels (SpriteRenderer's viewport defaults are 320 x 240). */
    static int screenWidth = 320;
    static int screenHeight = 240;
    /**
     * Left edge and width of an area that FixedPointThresholds derives constants from while it is
     * initialised (its derived constants are unused).
     */
    static int left = 0;
    static int width = 320;
    /** Sprite resources by resource id; Unit.loadModel and the level loading fill it. */
    static SpriteRenderer[] sprites = new SpriteRenderer[128];
    /** Level image drawn over the player car in one draw branch. */
    static Image levelImage;
    /** Glint image, 3 frames stacked vertically; null switches the glint off. */
    static Image flashImage;
    /** Scratch output of View.project: [0] screen x, [1] screen y. */
    static int[] point = new int[4];

    // ---------------------------------------------------------------------------------------
    // Input: key masks, the held set and the set pressed since the last frame
    // ---------------------------------------------------------------------------------------

    static final int keyUp = 0x1;
    static final int keyDown = 0x2;
    static final int keyLeft = 0x4;
    static final int keyRight = 0x8;
    static final int keyFire = 0x10;
    static final int keyPress1 = 0x20;
    static final int leftAttackKey = 0x40;
    static final int rightAttackKey = 0x80;
    /** Keys held now, one bit per key mask above (Unit also tests bit 0x800 directly). */
    static int keyBits;
    /** Keys that went down since the input was last cleared (edge-triggered). */
    static int pressedBits;
    static boolean fireHeld;

    // ---------------------------------------------------------------------------------------
    // Game state and modes
    // ---------------------------------------------------------------------------------------

    /** Main state: 28 before the start, 29 racing, 30 non-interactive, 31 result. */
    static int gameState;
    static int subState;
    /** Race mode (event type 0..9). */
    static int mode;
    /** Level type: 2 no wall bumps, 5 the player keeps speed in contacts, 7 crash speed kept. */
    static int gameMode;
    /** 3: alternate body cells while the player has no defense; 4: damage to kinds 1/3 doubled. */
    static int difficulty;
    /** Id of the track raced; track 2 holds the bridge cells 249..255. */
    static int trackId;
    static int stageMode;
    static int currentTrack;
    static int[] trackList = new int[0];
    static boolean paused;
    static boolean frozen;
    static boolean timersFrozen;
    static boolean playing;
    static boolean gameOver;
    static boolean finished;
    static boolean crashed;
    static boolean hasWarning;
    static boolean warningAck;
    static boolean hardMode;
    static boolean easyMode;
    static boolean flatStart;
    static boolean dragOn;
    static boolean resetPending;
    static boolean pendingReset;
    static boolean introActive;
    static boolean hudHidden;
    static boolean waiting;
    static int startSignal;
    static int resultValue;
    static int lapCount;
    /** Race length in cells (laps times cells per lap). */
    static int raceLength;
    static int finishKind;
    static int leaderRank;
    static int progress;
    static int peakPlayerIndex;
    static int gapSum;
    static int difficultyPercent = 100;
    static int powerUp;
    static int driftBoostMode;
    static int turnState;
    static int[] options = new int[4];
    static int detailOption = 3;
    static int[] tutorialFlags = new int[4];

    // ---------------------------------------------------------------------------------------
    // Units
    // ---------------------------------------------------------------------------------------

    static Random random = new Random();
    /** The player's unit (kind 0), also held in units. */
    static Unit player;
    /** Every race unit, the player included, ordered by race position. */
    static Unit[] units;
    /** Kind-3 escort that catches a slow player. */
    static Unit leftEscort;
    /** Kind-7 escort (bomber). */
    static Unit rightEscort;
    /** Kind-8 chaser. */
    static Unit bottomEscort;
    /** Kind-2 police car; may be null. */
    static Unit topEscort;
    /** The boss helicopter. */
    static Unit copter;
    static Unit rivalUnit;
    static Unit wingUnit;
    static Unit leadUnit;
    /** Unit placed ahead of the player at the start (Unit.placeCar). */
    static Unit car;
    static boolean helperActive;
    static boolean chaserActive;
    static boolean hasTopEscort;
    static boolean wingEnabled;
    static boolean escortActive;
    static boolean escortHolding;
    static boolean pursuitActive;
    static boolean pursuitPending;
    static boolean pursuitOnly;
    static boolean chaseMode;
    static boolean escapeMode;
    static boolean noSpawn;
    static boolean spawning;
    static boolean spawnBlocked;
    static int spawnTimer;
    static boolean altSprites;
    static boolean shieldActive;
    static boolean cullDistantHazards;
    static boolean pushbackDisabled;
    static boolean triggersDisabled;
    static boolean overlayEnabled;
    static boolean overlayVisible;
    static int crashCount;
    static int lastCrashSpeed;

    // ---------------------------------------------------------------------------------------
    // Track data (cells are indexed by cellX)
    // ---------------------------------------------------------------------------------------

    /** Cells per lap. */
    static int trackLength;
    /** Cell grid, columnsPerRow words per cell: bits 28-31 type, 17-18 mirror, 0-15 index. */
    static int[] cellData;
    static int columnsPerRow;
    /** Lateral offset of each cell word (same index as cellData); null = 0. */
    static short[] cellOffsets;
    /** Shape table by type-3 index: [0], [1] lateral extent, [3] behaviour, [4] item. */
    static short[][] chunkData;
    /** Record table by type-1 index, 7 shorts a record (type, shape, value, lap, -, x, state). */
    static short[] items;
    static short[] warpTargets;
    static int[] tiles;
    /** Signed curve of each cell (length >= trackLength + 4). */
    static int[] curves;
    /** Slope (pitch, angle units) of each cell. */
    static int[] slopes;
    static boolean[] shadedCells;
    static boolean[] markedSegments;
    static boolean[] unitSeen;
    static boolean[] laneBlocked;
    /** Lane tiles closed off on the left / right side of each cell. */
    static byte[] leftBlocked;
    static byte[] rightBlocked;
    /** Half tiles each road edge is extended by (0 = vertical wall). */
    static byte[] leftSlopes;
    static byte[] rightSlopes;
    /** Ground type beside the road: [side][cell], side 1 left, 2 right. */
    static byte[][] roadside;
    /** Properties of each ground type: [type][column], column 2 speed penalty %, 3 class. */
    static short[][] groundTable;
    static int curveSum;
    static int hillSum;
    /** Width of one lane tile in lateral units. */
    static int tileSize;
    /** Half the road width in lateral units. */
    static int halfTrackWidth;
    static byte laneCount;
    /** Lateral position of lane 0. */
    static int startY;
    static int[] laneLeft = new int[4];
    static int[] laneWidth = new int[4];
    static int laneMix;
    static int roadHalfWidth;
    static int roadMargin;
    static int trackSpan = 512;

    // ---------------------------------------------------------------------------------------
    // Projection rows (row = cellX - trackX[0]) and camera
    // ---------------------------------------------------------------------------------------

    static int[] trackX = new int[1];
    static int[] sinTable;
    static int[] depthBase;
    static int[] lateralTable;
    static int[] lateralOffset;
    static int[] cosTable;
    static int[] heightBase;
    static int[] trackY;
    static int focalLength = 160;
    static int horizon = 120;
    static int projScale = 160;
    static int cameraHeight;
    static int baseOffset;
    static int minLane;
    static int maxLane;
    static int viewDepth;
    static int cameraX;
    static int cameraY;
    static int cameraLead;
    static int viewX;
    /** Base factor of the particle fade (12-bit); also a divisor, so not 0. */
    static int lookBase = 4096;
    static int viewDist;

    // ---------------------------------------------------------------------------------------
    // Drawing options and sprite effects
    // ---------------------------------------------------------------------------------------

    static boolean scalingEnabled;
    static boolean skipLanes;
    static boolean trackMode;
    static boolean lowDetail;
    static boolean shadowsEnabled;
    static boolean dustTrail;
    static boolean sparkTrail;
    static boolean effectsEnabled;
    /** Bit n set = effect n on (13 scaling, 15 the drawFrame effect). */
    static int effectFlags;
    static int[][] effectParams = new int[18][7];
    /** Result of the last applyEffects*: position, size and whether it has alpha. */
    static int effectX;
    static int effectY;
    static int effectWidth;
    static int effectHeight;
    static boolean effectHasAlpha;
    static int effectLevel;
    private static int scaleX = 100;
    private static int scaleY = 100;
    private static int alphaColor;
    private static int[] pixelScratch;

    // ---------------------------------------------------------------------------------------
    // Score, HUD, drift and boost
    // ---------------------------------------------------------------------------------------

    static long score;
    static long cash;
    static int hitCounter;
    static int[][] stats = new int[8][2];
    static int dirtyFlags;
    static String banner = "";
    static int bannerTimer;
    static int driftScore;
    static int lastDriftScore;
    static long driftTime;
    static int driftTimer;
    static boolean driftEnabled;
    static boolean driftDisabled;
    static int lead;
    static int lastLead;
    static int leadDelay;
    static int leadBonus;
    static int leadPoints;
    static int boostGauge;
    static int boostGaugeFull;
    static boolean boostAllowed;
    static boolean effectMuted;
    static boolean stopped;
    static int restartDelay;
    static boolean skipFrame;
    static int traceY;
    static int currentVolume;

    // ---------------------------------------------------------------------------------------
    // Tuning and data tables
    // ---------------------------------------------------------------------------------------

    /** Cap of the per-frame friction of a stopped-out player (12-bit, at most 4096). */
    static int frictionLimit = 4096;
    /** Cap of the hazard slide step (12-bit, at most 4096). */
    static int maxStep = 4096;
    static int hitSoundInterval;
    /** Read by Unit's static initialiser. */
    static int baseTimer;
    static int blinkTime;
    /** Read by Unit's static initialiser. */
    static int rotorOffset;
    static int topSpeed;
    static int bonusScale;
    static int[] timerSteps = new int[3];
    /** Unit definitions [actionId][column]: 4 body sprite, 6 overlay sprite, 7 model, 11 table, 13 cell. */
    static short[][] unitDefs;
    /** Data tables [table][row][column]. */
    static short[][][] animTable;
    static int[] unitLevels;
    static byte[] unitPalette;
    /** Upgrade values [stage][column]: 5 power, 7 range, 8 bonus per thousand, 9 acceleration %. */
    static short[][] upgradeTable;

    static
    {
        // Inactive placeholders, so that code reading these units before a race sets them up
        // finds an object. Created last: Unit's static initialiser reads Game.random.
        leftEscort = new Unit(3);
        rightEscort = new Unit(7);
        bottomEscort = new Unit(8);
        copter = new Unit();
        rivalUnit = new Unit();
        wingUnit = new Unit();
        leadUnit = new Unit();
        car = new Unit();
        car.bounds = new int[12];
    }

    // ---------------------------------------------------------------------------------------
    // Fixed-point maths
    // ---------------------------------------------------------------------------------------

    /** Drops the 12 fractional bits: x >> 12 (floors negative values). */
    static int toFixed(int x)
    {
        return x >> 12;
    }

    /** 12-bit product: (a * b) >> 12, with a long intermediate. */
    static int mulFixed(int a, int b)
    {
        return (int) ((long) a * b >> 12);
    }

    /** 12-bit quotient: (a << 12) / b. */
    static int fixedDiv(int a, int b)
    {
        return (int) (((long) a << 12) / b);
    }

    /** Speed in km/h to 12-bit metres per second: toSpeed(10) = 11377. */
    static int toSpeed(int kmh)
    {
        return (kmh << 12) * 10 / 36;
    }

    /**
     * The trig function of the code, a cosine whatever the callers name it: 2048 angle units per
     * turn, result scaled by 4096 (sin(0) = 4096, sin(512) = 0). Any int angle is accepted.
     */
    static int sin(int angle)
    {
        return cosTab[angle & (degrees - 1)];
    }

    /** Smooths a 12-bit value before Unit.scaleByTint rounds it; identity for now. */
    static int applyCurve(int value)
    {
        return value;
    }

    static boolean exceeds(int a, int b)
    {
        return a > b;
    }

    // ---------------------------------------------------------------------------------------
    // Random numbers and stepping
    // ---------------------------------------------------------------------------------------

    /** A random int with lo <= r < hi; lo when the range is empty. */
    static int randomRange(int lo, int hi)
    {
        if (hi <= lo)
            return lo;
        return lo + random.nextInt(hi - lo);
    }

    /** The sum of count rolls of a die with sides faces (each 1..sides). */
    static int rollDice(int count, int sides)
    {
        int sum = 0;
        for (int i = 0; i < count; i++)
            sum += randomRange(1, sides + 1);
        return sum;
    }

    /** Moves current toward target by at most maxStep, never past it. */
    static int approach(int current, int target, int maxStep)
    {
        if (current < target)
            return current + maxStep < target ? current + maxStep : target;
        return current - maxStep > target ? current - maxStep : target;
    }

    /** Moves current the 12-bit fraction amount of the way to target. */
    static int moveTowards(int current, int target, int amount)
    {
        return current + (int) ((long) (target - current) * amount >> 12);
    }

    // ---------------------------------------------------------------------------------------
    // Track and table look-ups (0 where the table is not loaded)
    // ---------------------------------------------------------------------------------------

    private static int at(byte[] table, int i)
    {
        return table != null && i >= 0 && i < table.length ? table[i] : 0;
    }

    /** Lane tiles closed off on the left side of a cell. */
    static int blockedLeft(int cell)
    {
        return at(leftBlocked, cell);
    }

    /** Lane tiles closed off on the right side of a cell. */
    static int blockedRight(int cell)
    {
        return at(rightBlocked, cell);
    }

    /** Half tiles the left road edge of a cell is extended by. */
    static int lowerSlope(int cell)
    {
        return at(leftSlopes, cell);
    }

    /** Half tiles the right road edge of a cell is extended by. */
    static int upperSlope(int cell)
    {
        return at(rightSlopes, cell);
    }

    /** Lateral offset of a shape in the cell grid (index as in cellData). */
    static int cellOffset(int index)
    {
        return cellOffsets != null && index >= 0 && index < cellOffsets.length ? cellOffsets[index] : 0;
    }

    /** Signed turn of a cell (from curves). */
    static int turnAmount(int cell)
    {
        return curves != null && cell >= 0 && cell < curves.length ? curves[cell] : 0;
    }

    /** Column of the ground type beside the road on side at cell (2 penalty %, 3 class 0/1/2). */
    static int surfaceAt(int side, int cell, int column)
    {
        if (roadside == null || groundTable == null || side < 0 || side >= roadside.length)
            return 0;
        int type = at(roadside[side], cell);
        if (type < 0 || type >= groundTable.length || groundTable[type] == null
                || column < 0 || column >= groundTable[type].length)
            return 0;
        return groundTable[type][column];
    }

    /** Upgrade value of a boost stage (3..7) and column. */
    static int getUpgradeValue(int stage, int column)
    {
        if (upgradeTable == null || stage < 0 || stage >= upgradeTable.length || upgradeTable[stage] == null
                || column < 0 || column >= upgradeTable[stage].length)
            return 0;
        return upgradeTable[stage][column];
    }

    static int getOption(int id)
    {
        return options != null && id >= 0 && id < options.length ? options[id] : 0;
    }

    // ---------------------------------------------------------------------------------------
    // Keys
    // ---------------------------------------------------------------------------------------

    /** True while a key of the mask is held. */
    static boolean isDown(int mask)
    {
        return (keyBits & mask) != 0;
    }

    /** True if a key of the mask went down since the input was last cleared. */
    static boolean isPressed(int mask)
    {
        return (pressedBits & mask) != 0;
    }

    /** Marks keys held; those not held before count as pressed. */
    static void pressKeys(int mask)
    {
        pressedBits |= mask & ~keyBits;
        keyBits |= mask;
    }

    static void releaseKeys(int mask)
    {
        keyBits &= ~mask;
    }

    /** Ends the frame's input: the pressed set starts empty again. */
    static void clearPressed()
    {
        pressedBits = 0;
    }

    // ---------------------------------------------------------------------------------------
    // Drawing primitives. With a pixel target (SpriteRenderer.setTarget) they draw into
    // SpriteRenderer.targetPixels, otherwise on the Graphics.
    // ---------------------------------------------------------------------------------------

    private static boolean toTarget()
    {
        return SpriteRenderer.targetPixels != null;
    }

    /** The Graphics colour as opaque ARGB. */
    private static int colourOf(Graphics g)
    {
        return 0xff000000 | (g == null ? 0 : g.getColor());
    }

    /** Alpha 0 means a colour without alpha, which is drawn opaque. */
    private static int opaqueIfNoAlpha(int argb)
    {
        return (argb & 0xff000000) == 0 ? argb | 0xff000000 : argb;
    }

    private static void span(Graphics g, int x, int y, int w, int h, int argb)
    {
        if (w <= 0 || h <= 0)
            return;
        if (toTarget())
        {
            SpriteRenderer.fillSolid(SpriteRenderer.targetPixels, SpriteRenderer.canvasWidth, SpriteRenderer.canvasHeight,
                    SpriteRenderer.colorMode, x, y, w, h, argb);
            return;
        }
        if (g == null)
            return;
        int alpha = argb >>> 24;
        if (alpha == 0xff)
        {
            g.setColor(argb & 0xffffff);
            g.fillRect(x, y, w, h);
        } else if (alpha != 0)
        {
            int[] row = scratch(w);
            for (int i = 0; i < w; i++)
                row[i] = argb;
            for (int j = 0; j < h; j++)
                g.drawRGB(row, 0, w, x, y + j, w, 1, true);
        }
    }

    private static int[] scratch(int size)
    {
        if (pixelScratch == null || pixelScratch.length < size)
            pixelScratch = new int[size];
        return pixelScratch;
    }

    static void drawLine(Graphics g, int x1, int y1, int x2, int y2)
    {
        if (toTarget())
            SpriteRenderer.drawLine(SpriteRenderer.targetPixels, SpriteRenderer.canvasWidth, SpriteRenderer.canvasHeight,
                    SpriteRenderer.colorMode, x1, y1, x2, y2, colourOf(g));
        else if (g != null)
            g.drawLine(x1, y1, x2, y2);
    }

    /** Outline covering w + 1 by h + 1 pixels, as Graphics.drawRect. */
    static void drawRect(Graphics g, int x, int y, int w, int h)
    {
        if (toTarget())
            SpriteRenderer.drawRectOutline(SpriteRenderer.targetPixels, SpriteRenderer.canvasWidth, SpriteRenderer.canvasHeight,
                    SpriteRenderer.colorMode, x, y, w, h, colourOf(g));
        else if (g != null)
            g.drawRect(x, y, w, h);
    }

    static void fillRect(Graphics g, int x, int y, int w, int h)
    {
        if (toTarget())
            span(g, x, y, w, h, colourOf(g));
        else if (g != null)
            g.fillRect(x, y, w, h);
    }

    /** Sets the ARGB colour of the next fillRectAlpha. */
    static void setAlphaColor(int argb)
    {
        alphaColor = argb;
    }

    /** Fills with the translucent colour of setAlphaColor. */
    static void fillRectAlpha(Graphics g, int x, int y, int w, int h)
    {
        span(g, x, y, w, h, alphaColor);
    }

    static void fillTriangle(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3)
    {
        if (!toTarget())
        {
            if (g != null)
                g.fillTriangle(x1, y1, x2, y2, x3, y3);
            return;
        }
        int colour = colourOf(g);
        // Sorted by y: (x1, y1) top, (x3, y3) bottom.
        int t;
        if (y2 < y1) { t = y1; y1 = y2; y2 = t; t = x1; x1 = x2; x2 = t; }
        if (y3 < y1) { t = y1; y1 = y3; y3 = t; t = x1; x1 = x3; x3 = t; }
        if (y3 < y2) { t = y2; y2 = y3; y3 = t; t = x2; x2 = x3; x3 = t; }
        if (y1 == y3)
        {
            int lo = Math.min(x1, Math.min(x2, x3));
            span(g, lo, y1, Math.max(x1, Math.max(x2, x3)) - lo + 1, 1, colour);
            return;
        }
        for (int y = y1; y <= y3; y++)
        {
            int xa = x1 + (x3 - x1) * (y - y1) / (y3 - y1);
            int xb;
            if (y < y2)
                xb = x1 + (x2 - x1) * (y - y1) / (y2 - y1);
            else if (y3 == y2)
                xb = x2;
            else
                xb = x2 + (x3 - x2) * (y - y2) / (y3 - y2);
            if (xa > xb) { t = xa; xa = xb; xb = t; }
            span(g, xa, y, xb - xa + 1, 1, colour);
        }
    }

    /** Point of an arc at angle deg (degrees, counter-clockwise from 3 o'clock) into out. */
    private static void arcPoint(int x, int y, int w, int h, int deg, int[] out)
    {
        int a = deg * degrees / 360;
        out[0] = x + (w >> 1) + (w * sin(a) >> 13);
        out[1] = y + (h >> 1) - (h * sin(a - quarterAngle) >> 13);
    }

    static void drawArc(Graphics g, int x, int y, int w, int h, int startAngle, int arcAngle)
    {
        if (!toTarget())
        {
            if (g != null)
                g.drawArc(x, y, w, h, startAngle, arcAngle);
            return;
        }
        int[] p = new int[2];
        int[] q = new int[2];
        int steps = (Math.abs(arcAngle) + 9) / 10;
        arcPoint(x, y, w, h, startAngle, p);
        for (int i = 1; i <= steps; i++)
        {
            arcPoint(x, y, w, h, startAngle + arcAngle * i / steps, q);
            drawLine(g, p[0], p[1], q[0], q[1]);
            p[0] = q[0];
            p[1] = q[1];
        }
    }

    static void fillArc(Graphics g, int x, int y, int w, int h, int startAngle, int arcAngle)
    {
        if (!toTarget())
        {
            if (g != null)
                g.fillArc(x, y, w, h, startAngle, arcAngle);
            return;
        }
        int[] p = new int[2];
        int[] q = new int[2];
        int cx = x + (w >> 1);
        int cy = y + (h >> 1);
        int steps = (Math.abs(arcAngle) + 9) / 10;
        arcPoint(x, y, w, h, startAngle, p);
        for (int i = 1; i <= steps; i++)
        {
            arcPoint(x, y, w, h, startAngle + arcAngle * i / steps, q);
            fillTriangle(g, cx, cy, p[0], p[1], q[0], q[1]);
            p[0] = q[0];
            p[1] = q[1];
        }
    }

    /**
     * Linear ARGB gradient. anchor is the side where fromColor sits: 4 LEFT, 8 RIGHT, 16 TOP,
     * 32 BOTTOM.
     */
    static void fillGradient(Graphics g, int x, int y, int w, int h, int fromColor, int toColor, int anchor)
    {
        if (w <= 0 || h <= 0)
            return;
        fromColor = opaqueIfNoAlpha(fromColor);
        toColor = opaqueIfNoAlpha(toColor);
        boolean across = anchor == Graphics.LEFT || anchor == Graphics.RIGHT;
        int steps = across ? w : h;
        for (int i = 0; i < steps; i++)
        {
            int k = anchor == Graphics.RIGHT || anchor == Graphics.BOTTOM ? steps - 1 - i : i;
            int colour = steps == 1 ? fromColor : blend(fromColor, toColor, k, steps - 1);
            if (across)
                span(g, x + i, y, 1, h, colour);
            else
                span(g, x, y + i, w, 1, colour);
        }
    }

    /** The colour k/n of the way from a to b, per channel. */
    private static int blend(int a, int b, int k, int n)
    {
        int out = 0;
        for (int shift = 0; shift < 32; shift += 8)
        {
            int ca = a >>> shift & 0xff;
            int cb = b >>> shift & 0xff;
            out |= (ca + (cb - ca) * k / n) << shift;
        }
        return out;
    }

    /**
     * Draws w x h source pixels (row stride scan) at x, y. transform bit 1 mirrors x, bit 2
     * mirrors y, bit 4 swaps the axes (the footprint is then h x w).
     */
    static void drawPixels(Graphics g, int[] rgb, int scan, int x, int y, int w, int h,
            boolean transparent, boolean alpha, int transform)
    {
        if (rgb == null || w <= 0 || h <= 0)
            return;
        if (toTarget())
        {
            int[] src = rgb;
            if (scan != w)
            {
                src = new int[w * h];
                for (int j = 0; j < h; j++)
                    System.arraycopy(rgb, j * scan, src, j * w, w);
            }
            SpriteRenderer.blitRegion(SpriteRenderer.targetPixels, SpriteRenderer.canvasWidth, SpriteRenderer.canvasHeight,
                    SpriteRenderer.colorMode, x, y, src, w, h, !transparent ? 0 : alpha ? 2 : 1, transform & 7, 0);
            return;
        }
        if (g == null)
            return;
        if ((transform & 7) == 0)
        {
            g.drawRGB(rgb, 0, scan, x, y, w, h, transparent || alpha);
            return;
        }
        int[] out = transformed(rgb, scan, w, h, transform);
        boolean swap = (transform & 4) != 0;
        int outW = swap ? h : w;
        g.drawRGB(out, 0, outW, x, y, outW, swap ? w : h, transparent || alpha);
    }

    /**
     * A new array with the transformed pixels, mapped as SpriteRenderer.rotateFlipInts and
     * blitRegion map them; the output is h wide when the axes swap.
     */
    private static int[] transformed(int[] src, int scan, int w, int h, int transform)
    {
        boolean swap = (transform & 4) != 0;
        int outW = swap ? h : w;
        int outH = swap ? w : h;
        int[] out = new int[w * h];
        for (int oy = 0; oy < outH; oy++)
            for (int ox = 0; ox < outW; ox++)
            {
                int sx;
                int sy;
                if (swap)
                {
                    sx = (transform & 1) != 0 ? w - 1 - oy : oy;
                    sy = (transform & 2) != 0 ? ox : h - 1 - ox;
                } else
                {
                    sx = (transform & 1) != 0 ? w - 1 - ox : ox;
                    sy = (transform & 2) != 0 ? h - 1 - oy : oy;
                }
                out[oy * outW + ox] = src[sy * scan + sx];
            }
        return out;
    }

    static Image createImage(int[] rgb, int w, int h, boolean alpha)
    {
        return Image.createRGBImage(rgb, w, h, alpha);
    }

    static void getRGB(Image image, int[] rgb, int scan, int offset, int w, int h)
    {
        image.getRGB(rgb, offset, scan, 0, 0, w, h);
    }

    /** The RGB the display actually shows for rgb. */
    static int toDisplayColor(int rgb)
    {
        Graphics g = graphics != null ? graphics : bufferGraphics;
        return (g != null ? g.getDisplayColor(rgb) : rgb) & 0xffffff;
    }

    static void fillArray(int[] array, int value)
    {
        for (int i = array.length; --i >= 0;)
            array[i] = value;
    }

    /** Sets the clip on g (if any) and SpriteRenderer's clip for pixel targets. */
    static void setClip(Graphics g, int x, int y, int w, int h)
    {
        SpriteRenderer.clipX = x;
        SpriteRenderer.clipY = y;
        SpriteRenderer.clipWidth = w;
        SpriteRenderer.clipHeight = h;
        if (g != null)
            g.setClip(x, y, w, h);
    }

    static int getClipY(Graphics g)
    {
        return toTarget() || g == null ? SpriteRenderer.clipY : g.getClipY();
    }

    static int getClipHeight(Graphics g)
    {
        return toTarget() || g == null ? SpriteRenderer.clipHeight : g.getClipHeight();
    }

    // ---------------------------------------------------------------------------------------
    // Sprite effects
    // ---------------------------------------------------------------------------------------

    static void enableEffect(int id)
    {
        effectFlags |= 1 << id;
    }

    static void disableEffect(int id)
    {
        effectFlags &= ~(1 << id);
    }

    static boolean isEffectEnabled(int id)
    {
        return (effectFlags & 1 << id) != 0;
    }

    /** Scale in percent on both axes (100 = 1:1). */
    static void setScale(int percent)
    {
        scaleX = percent;
        scaleY = percent;
    }

    static void setScaleX(int percent)
    {
        scaleX = percent;
    }

    static void setScaleY(int percent)
    {
        scaleY = percent;
    }

    static int getScaleX()
    {
        return scaleX;
    }

    static int getScaleY()
    {
        return scaleY;
    }

    /**
     * Runs a pixel block through the enabled effects and returns the block to draw with
     * transform 0 (null draws nothing). The placeholder art is vector-only, so only the transform
     * is applied; the result's place and size go to effectX/Y/Width/Height.
     */
    static int[] applyEffects(Graphics g, int[] pixels, int x, int y, int w, int h, int transform,
            boolean transparent, boolean alpha, boolean drawing)
    {
        if (pixels == null)
            return null;
        effectX = x;
        effectY = y;
        effectHasAlpha = transparent || alpha;
        if ((transform & 7) == 0)
        {
            effectWidth = w;
            effectHeight = h;
            return pixels;
        }
        boolean swap = (transform & 4) != 0;
        effectWidth = swap ? h : w;
        effectHeight = swap ? w : h;
        return transformed(pixels, w, w, h, transform);
    }

    /** applyEffects for palette indices. */
    static int[] applyEffectsIndexed(Graphics g, byte[] indices, int[] palette, int x, int y, int w, int h,
            int transform, boolean transparent, boolean alpha, boolean drawing)
    {
        if (indices == null || palette == null)
            return null;
        int[] pixels = new int[w * h];
        for (int i = 0; i < pixels.length && i < indices.length; i++)
            pixels[i] = palette[indices[i] & 0xff];
        return applyEffects(g, pixels, x, y, w, h, transform, transparent, alpha, drawing);
    }

    /** applyEffects for an Image. */
    static int[] applyEffectsToImage(Graphics g, Image image, int x, int y, int w, int h,
            int transform, boolean transparent, boolean alpha, boolean drawing)
    {
        if (image == null)
            return null;
        int[] pixels = new int[w * h];
        image.getRGB(pixels, 0, w, 0, 0, w, h);
        return applyEffects(g, pixels, x, y, w, h, transform, transparent, alpha, drawing);
    }

    // ---------------------------------------------------------------------------------------
    // Resources, text and HUD (plain until resource loading and the HUD are written)
    // ---------------------------------------------------------------------------------------

    static SpriteRenderer loadSprite(int id, int palette, boolean keepPixels)
    {
        return null;
    }

    static void unloadSprite(int id)
    {
    }

    static String text(int id)
    {
        return "";
    }

    static void showMessage(int textId)
    {
    }

    static void showMessage(String message, int table, int row)
    {
    }

    static void showHint(int hintId)
    {
    }

    static String formatNumber(long value)
    {
        return Long.toString(value);
    }

    static void drawNumber(SpriteRenderer font, int style, int value, int x, int y)
    {
    }

    static int scoreKey(int value)
    {
        return value >> 12;
    }

    static void addScore(int points)
    {
    }

    static void updateScore()
    {
    }

    static void awardPoints(int points)
    {
    }

    static void awardBonus(int points)
    {
    }

    static void addTime(int time)
    {
    }

    static void refreshHud()
    {
    }

    static boolean isUnlocked(int id)
    {
        return false;
    }

    static int getLevel()
    {
        return 0;
    }

    static boolean wallOnLeft(int track)
    {
        return false;
    }

    static boolean leftHandTraffic(int track)
    {
        return false;
    }

    // ---------------------------------------------------------------------------------------
    // Sound and vibration (plain until sound is written)
    // ---------------------------------------------------------------------------------------

    static void playSound(int id)
    {
    }

    static void playSound(int id, int arg)
    {
    }

    static void playSound(int id, boolean interrupt, boolean priority)
    {
    }

    static boolean isSoundPlaying(int id)
    {
        return false;
    }

    static void stopEvent(int id)
    {
    }

    static void stopMusic()
    {
    }

    static void startLoop(int id)
    {
    }

    static void triggerEffect(int id)
    {
    }

    static void vibrate(int duration, int mode1, int mode2, int level)
    {
    }

    // ---------------------------------------------------------------------------------------
    // Race events and flow (plain until the race setup and loop are written)
    // ---------------------------------------------------------------------------------------

    static void setState(int state)
    {
        gameState = state;
    }

    static void endRound()
    {
    }

    static void triggerEvent(int id)
    {
    }

    static void onLevelEvent(int id, int arg)
    {
    }

    static void enterSegment(int cell)
    {
    }

    static void onCrash()
    {
    }

    static void onWallCrash()
    {
    }

    static void onHazardHit()
    {
    }

    static void catchPlayer()
    {
    }

    static void beginFall()
    {
    }

    static void markJump()
    {
    }

    static void notifyHit(Unit victim, int effect)
    {
    }

    static boolean isMissionTarget(int actionId)
    {
        return false;
    }

    static void recordEvent(int type, int who)
    {
    }

    static void startBonusRun()
    {
    }

    static void startNormalRun()
    {
    }

    static void setupBonusStage()
    {
    }

    static void clearCell(int index)
    {
    }

    static void warpTo(int cell, int row)
    {
    }

    static void collectItem(int item)
    {
    }

    static void setupUnit(boolean isPlayer, int model, Unit unit)
    {
    }

    /** Gap limit of a track; callers divide by it, so it is never 0. */
    static int getGapLimit(int track)
    {
        return 1;
    }

    /** Lateral position for a car placed between two bounds. */
    static int yForCell(int low, int high)
    {
        return (low + high) >> 1;
    }

    // ---------------------------------------------------------------------------------------
    // Canvas and loop (plain until the loop is written)
    // ---------------------------------------------------------------------------------------

    protected void paint(Graphics g)
    {
    }

    public void run()
    {
    }
}
