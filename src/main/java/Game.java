import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.media.Manager;

/**
 * The main class: the Canvas the race is drawn on, and the static state and helpers that Unit,
 * SpriteRenderer and FixedPointThresholds reach as Game.x.
 *
 * Fixed point has 12 fractional bits (4096 == 1.0). Angles run 2048 to the full turn. Speeds are
 * 12-bit metres per second (toSpeed). Track positions are cellX (cell along the lap), heading
 * (0..1023 inside the cell) and cycle (lap); lateral positions are 0 at the road centre.
 */
public class Game extends Canvas implements Runnable, CommandListener
{
    // ---------------------------------------------------------------------------------------
    // Angles and fixed point
    // ---------------------------------------------------------------------------------------

    /**
     * Angle units per full turn (360 degrees). FixedPointThresholds reads it while it is
     * initialised, so it is a compile-time constant.
     */
    static final int degrees = 2048;
    /** A quarter turn (90 degrees): cosine(quarterAngle - a) is the sine of a. */
    static final int quarterAngle = degrees >> 2;

    /** cosTab[a] = 4096 * cos(2 * pi * a / 2048), rounded. */
    private static final short[] cosTab = new short[degrees];

    /**
     * Java runs static initialisers in textual order, so this table is full before the later block
     * creates the placeholder units.
     */
    static
    {
        for (int a = 0; a < degrees; a++)
        {
            // Rounds half away from zero for either sign. The table holds 4096, 0 and -4096 at a =
            // 0, 512 and 1024, and every value fits a short.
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

    /** The frame's milliseconds, which Unit's ms timers count (dt is the same time in 1/4096 s). */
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
    /** Glint image drawn over the player car, 3 frames stacked vertically; null switches it off. */
    static Image flashImage;
    /** Scratch output of SpriteRenderer.measure: [0] min x, [1] min y, [2] max x, [3] max y. */
    static int[] point = new int[4];

    // ---------------------------------------------------------------------------------------
    // Input: key masks, the held set and the set pressed since the last frame
    // ---------------------------------------------------------------------------------------

    static final int keySteerRight = 0x1;
    static final int keyDriftLeft = 0x2;
    static final int keyBrake = 0x4;
    static final int keySteerLeft = 0x8;
    static final int keyDriftRight = 0x10;
    static final int keyBoost = 0x20;
    static final int leftAttackKey = 0x40;
    static final int rightAttackKey = 0x80;
    /** Keys held now, one bit per key mask above (Unit also tests bit 0x800 directly). */
    static int keyBits;
    /** Keys that went down since the input was last cleared (edge-triggered). */
    static int pressedBits;
    /**
     * True while a key mapped to 0x400 (# or FIRE) is held.
     */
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
    static int levelType;
    /** 3: alternate body cells while the player's bodyPalette is 0; 4: damage to kinds 1/3 doubled. */
    static int difficulty;
    /** Id of the track raced; track 2 holds the bridge cells 249..255. */
    static int trackId;
    static int stageMode;
    /** The tracks in the order of their ids (Unit.roadblockGap places a mode-2 roadblock 45 + its index ahead). */
    static int[] trackList = {0, 1, 2, 3};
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
    static boolean pendingReset;
    static boolean copterActive;
    static boolean hudHidden;
    static boolean waiting;
    static int startSignal;
    static int resultValue;
    static int lapCount;
    /** Race length in cells (laps times cells per lap). */
    static int raceLength;
    static int targetRank;
    static int playerPlace;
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
    static Unit copUnit;
    /** Kind-7 escort (bomber). */
    static Unit bomberUnit;
    /** Kind-8 chaser. */
    static Unit chaserUnit;
    /** Kind-2 police car; may be null. */
    static Unit pursuerUnit;
    /** The boss helicopter. */
    static Unit copter;
    /** The kind-4 roadblock (Unit.placeCar puts it ahead of the player; Unit.tick runs it). */
    static Unit roadblockUnit;
    static boolean bomberEnabled;
    static boolean chaserActive;
    static boolean pursuitEnabled;
    /** The race has the kind-3 police car / the kind-4 roadblock (races.txt keys cop, roadblock). */
    static boolean copEnabled;
    static boolean roadblockEnabled;
    /** Time before the next police car comes (counted while none is out). */
    static int copTimer;
    /** The race has the helicopter's scripted drop on the track's bomb markers (words 711). */
    static boolean dropScripted;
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
    static int[][] groundTable;
    static int curveSum;
    static int hillSum;
    /** Width of one lane tile in lateral units. */
    static int tileSize;
    /** Half the road width in lateral units. */
    static int halfTrackWidth;
    static byte laneCount;
    /** Lateral position of lane 0. */
    static int startY;
    /** The helicopter's screen lanes: screen x of the road's lanes 0..3 and their width, at the player's depth. */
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
    static int[] depthScale;
    static int[] depthBase;
    static int[] lateralTable;
    static int[] lateralOffset;
    static int[] heightScale;
    static int[] heightBase;
    static int[] trackY;
    static int focalLength = 160;
    static int horizon = 110;
    static int projScale = 2048;
    static int cameraHeight = 1024;
    static int baseOffset;
    /** Window of draw scales (projectPoint drawScale) in which cars are drawn. */
    static int minDrawScale = 200;
    static int maxDrawScale = 1 << 16;
    static int viewDepth;
    static int cameraX;
    static int cameraY;
    static int cameraLead;
    static int viewX;
    /** Base factor of the particle fade (12-bit); also a divisor, so not 0. */
    static int fadeBase = 4096;
    static int viewDist;

    // ---------------------------------------------------------------------------------------
    // Drawing options and sprite effects
    // ---------------------------------------------------------------------------------------

    static boolean scalingEnabled;
    static boolean skipLanes;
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
    /** Time won from time pickups for the race clock (1/4096 s, Util.timeUnit a second). */
    static int bonusTime;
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
    /**
     * The boost gauge (12-bit, stage n costs getUpgradeValue(n, 5) << 12). Drifting fills it
     * (enterSegment), the boost stages drain it; a full gauge gives stage 6, which spends it all
     * (topStagePower). Climbing 3, 4, 5 in one go takes 12 units, so a full gauge holds 15.
     */
    static int boostGauge;
    /**
     * 15 << 12 is 61440. topStagePower copies it once, when Game is initialised, so changing this
     * later leaves topStagePower behind.
     */
    static int boostGaugeFull = 15 << 12;
    /**
     * Gauge gained per drift point (Game.driftScore gains 8 a frame): stage 3 after 192 points,
     * about a second of drifting, and a full gauge after some five seconds.
     */
    static final int gaugePerPoint = 64;
    /** The drift score the gauge has taken so far. */
    private static int gaugeScore;
    static boolean boostAllowed;
    static boolean effectMuted;
    static boolean stopped;
    static int restartDelay;
    static boolean skipFrame;
    static int boostCount;
    /** Sound volume, 0..100. */
    static int currentVolume = Settings.volume;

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
    /** Period of the damage blink (Unit.damageBlink, counted by frameStep) in ms. */
    static int blinkTime = 400;
    /** Read by Unit's static initialiser. */
    static int rotorOffset;
    /** Gauge units stage 6 spends over its run (Unit.startBoost's power): the whole gauge. */
    static int topStagePower = boostGaugeFull;
    static int bonusScale;
    static int[] timerSteps = new int[3];
    /** Unit definitions [actionId][column]: 4 body sprite, 6 overlay sprite, 7 model, 11 table, 13 cell. */
    static int[][] unitDefs;
    /** Data tables [table][row][column]. */
    static short[][][] animTable;
    static int[] unitLevels;
    static byte[] unitPalette;
    /** Upgrade values [stage][column]: 5 power, 7 range, 8 bonus per thousand, 9 acceleration %. */
    static int[][] upgradeTable;

    static
    {
        // Inactive placeholders, so that code reading these units before a race sets them up
        // finds an object. Created last: Unit's static initialiser reads Game.random.
        copUnit = new Unit(3);
        bomberUnit = new Unit(7);
        chaserUnit = new Unit(8);
        copter = new Unit();
        roadblockUnit = new Unit();
        // 12 entries, the size that setupUnit gives every unit's bounds.
        roadblockUnit.bounds = new int[12];
    }

    // ---------------------------------------------------------------------------------------
    // Fixed-point maths
    // ---------------------------------------------------------------------------------------

    /** Drops the 12 fractional bits: x >> 12 (floors negative values). */
    static int fromFixed(int x)
    {
        // Example: fromFixed(6144) is 1, and fromFixed(-1) is -1, not 0.
        return x >> 12;
    }

    /** 12-bit product: (a * b) >> 12, with a long intermediate. */
    static int mulFixed(int a, int b)
    {
        // The long product keeps operands above 1 << 19 each from overflowing. Example:
        // mulFixed(6144, 8192) is 12288, 1.5 times 2. A result beyond int range wraps in the cast.
        return (int) ((long) a * b >> 12);
    }

    /** 12-bit quotient: (a << 12) / b. */
    static int fixedDiv(int a, int b)
    {
        // A b of 0 throws ArithmeticException. The shift runs in long, so a keeps its full range;
        // fixedDiv(1, 2) is 2048.
        return (int) (((long) a << 12) / b);
    }

    /** Speed in km/h to 12-bit metres per second: toSpeed(10) = 11377. */
    static int toSpeed(int kmh)
    {
        // The int product overflows for kmh above 52428. toSpeed(36) is 40960, exactly 10 m/s.
        return (kmh << 12) * 10 / 36;
    }

    /**
     * The trig function of the code, a cosine: 2048 angle units per turn, result scaled by 4096
     * (cosine(0) = 4096, cosine(512) = 0). Any int angle is accepted.
     */
    static int cosine(int angle)
    {
        // The mask needs degrees to be a power of two. It also wraps negative angles, so
        // cosine(-1) reads cosTab[2047].
        return cosTab[angle & (degrees - 1)];
    }

    /** Rounds a 12-bit value to the nearest whole before Unit.scaleByPercent drops the fraction. */
    static int addHalf(int value)
    {
        // 2048 is one half in 12-bit fixed point.
        return value + 2048;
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
        // Random.nextInt(n) needs n > 0, so this guard keeps an empty range from throwing.
        if (hi <= lo)
            return lo;
        return lo + random.nextInt(hi - lo);
    }

    /** The sum of count rolls of a die with sides faces (each 1..sides). */
    static int rollDice(int count, int sides)
    {
        // A count of 0 gives 0. Example: rollDice(2, 6) gives 2 to 12, centred on 7; sides below 1
        // make each roll 1.
        int sum = 0;
        for (int i = 0; i < count; i++)
            sum += randomRange(1, sides + 1);
        return sum;
    }

    /** Moves current toward target by at most maxStep, never past it. */
    static int approach(int current, int target, int maxStep)
    {
        // maxStep must not be negative. Example: approach(10, 15, 4) gives 14, the next call 15,
        // and after that it stays at 15.
        if (current < target)
            return current + maxStep < target ? current + maxStep : target;
        return current - maxStep > target ? current - maxStep : target;
    }

    /** Moves current the 12-bit fraction amount of the way to target. */
    static int moveTowards(int current, int target, int amount)
    {
        // An amount of 4096 lands on target and 2048 goes halfway: moveTowards(0, 100, 2048) is
        // 50. The shift floors, so a negative difference can move one unit further than truncation
        // would.
        return current + (int) ((long) (target - current) * amount >> 12);
    }

    // ---------------------------------------------------------------------------------------
    // Track and table look-ups (0 where the table is not loaded)
    // ---------------------------------------------------------------------------------------

    private static int at(byte[] table, int i)
    {
        // Every per-track byte table goes through here. Before loadTrack allocates the tables, or
        // for a cell off the table, reads give 0.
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

    /**
     * Signed turn of a cell in steering units, which the drift's steer follows: the curve times 4,
     * so a gentle curve (8) gives the counter-steer floor Settings.minDriftSteer and a sharp one
     * (24 and more) the cap Settings.maxSteer.
     */
    static int turnAmount(int cell)
    {
        // Cells up to trackLength + 4 are in range because loadTrack sizes curves to trackLength +
        // 5. Example: a curve of 8 gives 32.
        return curves != null && cell >= 0 && cell < curves.length ? curves[cell] << 2 : 0;
    }

    /** Column of the ground type beside the road on side at cell (2 penalty %, 3 class 0/1/2). */
    static int surfaceAt(int side, int cell, int column)
    {
        // Side 0 exists in roadside, but loadTrack fills only rows 1 and 2.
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
        // A missing stage, row or column reads 0, so a stage absent from data.txt costs nothing.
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
        // A key already held does not count as pressed again, so a keyPressed that repeats while
        // the key stays down is not a new press.
        pressedBits |= mask & ~keyBits;
        keyBits |= mask;
    }

    static void releaseKeys(int mask)
    {
        // pressedBits is left alone, so a tap released before the frame ends still reads as
        // pressed in that frame.
        keyBits &= ~mask;
    }

    /** Ends the frame's input: the pressed set starts empty again. */
    static void clearPressed()
    {
        // step calls this last, after every update of the frame has seen the same pressed set.
        pressedBits = 0;
    }

    // ---------------------------------------------------------------------------------------
    // Drawing primitives. With a pixel target (SpriteRenderer.setTarget) they draw into
    // SpriteRenderer.targetPixels, otherwise on the Graphics.
    // ---------------------------------------------------------------------------------------

    private static boolean toTarget()
    {
        // A non-null targetPixels sends every primitive below into the pixel array instead of the
        // Graphics. It must be set back to null afterwards, as drawHud does.
        return SpriteRenderer.targetPixels != null;
    }

    /** The Graphics colour as opaque ARGB. */
    private static int colourOf(Graphics g)
    {
        // getColor holds no alpha, so every Graphics-coloured primitive draws opaque into a pixel
        // target. Without a Graphics the colour is black.
        return 0xff000000 | (g == null ? 0 : g.getColor());
    }

    /** Alpha 0 means a colour without alpha, which is drawn opaque. */
    private static int opaqueIfNoAlpha(int argb)
    {
        // As a result, a colour of 0x00rrggbb cannot mean invisible here; it draws opaque.
        return (argb & 0xff000000) == 0 ? argb | 0xff000000 : argb;
    }

    private static void span(Graphics g, int x, int y, int w, int h, int argb)
    {
        // Empty or negative sizes draw nothing on either path.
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
        // On the Graphics path, an alpha of 0 draws nothing.
        int alpha = argb >>> 24;
        if (alpha == 0xff)
        {
            g.setColor(argb & 0xffffff);
            g.fillRect(x, y, w, h);
        } else if (alpha != 0)
        {
            // Drawn as an RGB image: MicroEmulator's drawRGB stores the alpha instead of blending.
            int[] block = scratch(w * h);
            for (int i = w * h; --i >= 0;)
                block[i] = argb;
            // This creates a new Image on every call. The scratch block may be longer than w * h;
            // createRGBImage reads only the first w * h values.
            g.drawImage(createImage(block, w, h, true), x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    private static int[] scratch(int size)
    {
        // The buffer only grows and is shared by every caller; each use overwrites its contents.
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
        // On the target path this goes through span, which stays opaque because of colourOf.
        if (toTarget())
            span(g, x, y, w, h, colourOf(g));
        else if (g != null)
            g.fillRect(x, y, w, h);
    }

    /** Sets the ARGB colour of the next fillRectAlpha. */
    static void setAlphaColor(int argb)
    {
        // The colour stays set until the next call; fillRectAlpha reads it at draw time.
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
        // When all three corners lie on one row, a single span runs from the least x to the
        // greatest. This also keeps y3 - y1 out of the divisions below.
        if (y1 == y3)
        {
            int lo = Math.min(x1, Math.min(x2, x3));
            span(g, lo, y1, Math.max(x1, Math.max(x2, x3)) - lo + 1, 1, colour);
            return;
        }
        for (int y = y1; y <= y3; y++)
        {
            // This is the long edge, from top to bottom. The divisions truncate toward zero, so a
            // span can be a pixel short of the exact edge.
            int xa = x1 + (x3 - x1) * (y - y1) / (y3 - y1);
            int xb;
            // y < y2 implies y2 > y1, and the y3 == y2 case catches a flat bottom, so no division
            // below is by zero.
            if (y < y2)
                xb = x1 + (x2 - x1) * (y - y1) / (y2 - y1);
            else if (y3 == y2)
                xb = x2;
            else
                xb = x2 + (x3 - x2) * (y - y2) / (y3 - y2);
            // The long edge may lie on either side of the short ones; the swap keeps span's width
            // positive.
            if (xa > xb) { t = xa; xa = xb; xb = t; }
            span(g, xa, y, xb - xa + 1, 1, colour);
        }
    }

    /** Point of an arc at angle deg (degrees, counter-clockwise from 3 o'clock) into out. */
    private static void arcPoint(int x, int y, int w, int h, int deg, int[] out)
    {
        // Converts degrees to angle units: 90 becomes 512. w * cos >> 13 is half the width times
        // the cosine, so 0 degrees gives x + w.
        int a = deg * degrees / 360;
        out[0] = x + (w >> 1) + (w * cosine(a) >> 13);
        // Screen y grows downward, hence the minus: 90 degrees lands at the top, y itself.
        out[1] = y + (h >> 1) - (h * cosine(a - quarterAngle) >> 13);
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
        // One segment per 10 degrees, rounded up: 360 gives 36 and 15 gives 2. An arcAngle of 0
        // draws nothing.
        int steps = (Math.abs(arcAngle) + 9) / 10;
        arcPoint(x, y, w, h, startAngle, p);
        for (int i = 1; i <= steps; i++)
        {
            arcPoint(x, y, w, h, startAngle + arcAngle * i / steps, q);
            // On this path drawLine routes into the pixel target again.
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
        // Fans triangles out from the ellipse centre, one per 10-degree segment as in drawArc.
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
        // Any anchor other than LEFT or RIGHT runs top to bottom; only RIGHT and BOTTOM reverse
        // the order.
        boolean across = anchor == Graphics.LEFT || anchor == Graphics.RIGHT;
        int steps = across ? w : h;
        for (int i = 0; i < steps; i++)
        {
            int k = anchor == Graphics.RIGHT || anchor == Graphics.BOTTOM ? steps - 1 - i : i;
            // steps - 1 is the denominator, so a one-pixel gradient takes fromColor instead of
            // dividing by 0. Example: a height of 3 from TOP gives fromColor, then the midpoint,
            // then toColor.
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
            // Alpha is blended too, channel by channel. The division truncates toward zero, so
            // midpoints lean toward a.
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
            // blitRegion takes w as the row length, so a block with a wider stride is first copied
            // into a compact block.
            if (scan != w)
            {
                src = new int[w * h];
                for (int j = 0; j < h; j++)
                    System.arraycopy(rgb, j * scan, src, j * w, w);
            }
            // The blit mode is 0 when not transparent, 2 with alpha and 1 otherwise. Only the low
            // three transform bits are passed.
            SpriteRenderer.blitRegion(SpriteRenderer.targetPixels, SpriteRenderer.canvasWidth, SpriteRenderer.canvasHeight,
                    SpriteRenderer.colorMode, x, y, src, w, h, !transparent ? 0 : alpha ? 2 : 1, transform & 7, 0);
            return;
        }
        if (g == null)
            return;
        if ((transform & 7) == 0)
        {
            // drawRGB's processAlpha flag covers both transparent and alpha blocks.
            g.drawRGB(rgb, 0, scan, x, y, w, h, transparent || alpha);
            return;
        }
        // Makes a transformed copy on every call. Its stride is the output width, which is h when
        // the axes swap.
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
        // w * h holds the block whichever way it is turned.
        int[] out = new int[w * h];
        for (int oy = 0; oy < outH; oy++)
            for (int ox = 0; ox < outW; ox++)
            {
                int sx;
                int sy;
                if (swap)
                {
                    // Example: transform 4 alone makes output row oy the source column oy read
                    // from the bottom up, a quarter turn clockwise.
                    sx = (transform & 1) != 0 ? w - 1 - oy : oy;
                    sy = (transform & 2) != 0 ? ox : h - 1 - ox;
                } else
                {
                    sx = (transform & 1) != 0 ? w - 1 - ox : ox;
                    sy = (transform & 2) != 0 ? h - 1 - oy : oy;
                }
                // src is read with stride scan, so a sub-block of a larger array works.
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
        // Alpha is stripped in both cases. Without any Graphics the colour comes back unchanged.
        return (g != null ? g.getDisplayColor(rgb) : rgb) & 0xffffff;
    }

    static void fillArray(int[] array, int value)
    {
        // A null array throws NullPointerException.
        for (int i = array.length; --i >= 0;)
            array[i] = value;
    }

    /** Sets the clip on g (if any) and SpriteRenderer's clip for pixel targets. */
    static void setClip(Graphics g, int x, int y, int w, int h)
    {
        // SpriteRenderer's clip is set even when only the Graphics draws, so both paths keep the
        // same clip.
        SpriteRenderer.clipX = x;
        SpriteRenderer.clipY = y;
        SpriteRenderer.clipWidth = w;
        SpriteRenderer.clipHeight = h;
        if (g != null)
            g.setClip(x, y, w, h);
    }

    static int getClipY(Graphics g)
    {
        // With a pixel target, the SpriteRenderer clip is the one in force, whatever g holds.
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
        // Java masks the shift to five bits, so ids from 32 on alias ids 0 to 31.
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
        // 100 is 1:1; 50 halves the size.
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
        // g and drawing are not read. The place and size of the result are always set for the
        // caller, in effectX and the fields after it.
        if (pixels == null)
            return null;
        effectX = x;
        effectY = y;
        effectHasAlpha = transparent || alpha;
        // With no transform this returns the very array passed in, not a copy, so writing to the
        // result changes the input.
        if ((transform & 7) == 0)
        {
            effectWidth = w;
            effectHeight = h;
            return pixels;
        }
        boolean swap = (transform & 4) != 0;
        effectWidth = swap ? h : w;
        effectHeight = swap ? w : h;
        // The block is compact here, so w is both the stride and the width.
        return transformed(pixels, w, w, h, transform);
    }

    /** applyEffects for palette indices. */
    static int[] applyEffectsIndexed(Graphics g, byte[] indices, int[] palette, int x, int y, int w, int h,
            int transform, boolean transparent, boolean alpha, boolean drawing)
    {
        if (indices == null || palette == null)
            return null;
        int[] pixels = new int[w * h];
        // Indices past w * h are ignored, and a short index array leaves the rest 0. The mask
        // reads bytes as 0 to 255, so the palette must cover every index used.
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
        // Reads from the image's top left corner. A w x h larger than the image makes getRGB throw
        // IllegalArgumentException.
        image.getRGB(pixels, 0, w, 0, 0, w, h);
        return applyEffects(g, pixels, x, y, w, h, transform, transparent, alpha, drawing);
    }

    // ---------------------------------------------------------------------------------------
    // Resources, text and HUD
    // ---------------------------------------------------------------------------------------

    /**
     * The message of showMessage(id), the hint of showHint and the popup of showMessage(text,
     * font, y), each with its time left (1/4096 s); drawHud shows them while it runs down.
     */
    static String message = "";
    static int messageTimer;
    static String hint = "";
    static int hintTimer;
    static String popup = "";
    static int popupFont;
    static int popupY;
    static int popupTimer;

    /** Shows a text of text.txt in the middle of the screen for two seconds. */
    static void showMessage(int textId)
    {
        message = text(textId);
        // 2 << 12 is two seconds in the 1/4096 s units that step subtracts.
        messageTimer = 2 << 12;
    }

    /** A popup ("+ 1,000" and the like) in a font sprite, centred at height y, for 1.5 s. */
    static void showMessage(String text, int font, int y)
    {
        popup = text;
        popupFont = font;
        popupY = y;
        // 6144 is 1.5 seconds.
        popupTimer = 6144;
    }

    /** Shows a hint (a text of text.txt) in a box under the top of the HUD for four seconds. */
    static void showHint(int hintId)
    {
        hint = text(hintId);
        // 4 << 12 is four seconds.
        hintTimer = 4 << 12;
    }

    /** Digits in groups of three: 25000 gives "25,000". */
    static String formatNumber(long value)
    {
        String digits = Long.toString(Math.abs(value));
        StringBuffer out = new StringBuffer(value < 0 ? "-" : "");
        for (int i = 0; i < digits.length(); i++)
        {
            // Puts a comma before every digit whose count to the end is a multiple of three:
            // 1234567 gives 1,234,567, and 999 gives 999.
            if (i > 0 && (digits.length() - i) % 3 == 0)
                out.append(',');
            out.append(digits.charAt(i));
        }
        return out.toString();
    }

    /**
     * Draws a race position at x, y (top left): value is an index into units (0 the leader),
     * shown from 1; style is the font's palette frame.
     */
    static void drawNumber(SpriteRenderer font, int style, int value, int x, int y)
    {
        // The font's frame is put back afterwards, so callers keep their palette.
        int frame = font.getCurrentFrame();
        font.setFrame(style);
        // value + 1 turns the 0-based index into the place shown, so index 0 draws 1.
        SpriteRenderer.formatInt(null, value + 1, 0, 0);
        font.drawTextFull(graphics, null, SpriteRenderer.numberBuffer, x, y, 0, false, true);
        font.setFrame(frame);
    }

    /** Shows the points of a boost bonus; the caller adds them to score and stats. */
    static void showBoostPoints(int points)
    {
        showMessage("+ " + formatNumber(points), 36, 91);
    }

    static void updateScore()
    {
    }

    /** Shows the points of a points pickup; the caller adds them to score and stats. */
    static void showPickupPoints(int points)
    {
        showMessage("+ " + formatNumber(points), 36, 92);
    }

    /** Shows the points of the avoid-all bonus; the caller adds them to score and stats. */
    static void showBonusPoints(int points)
    {
        showMessage("+ " + formatNumber(points), 36, 91);
    }

    /** Puts the time of a time pickup on the race clock. */
    static void addTime(int time)
    {
        // The time is in 1/4096 s, and nothing here caps it.
        bonusTime += time;
    }

    /** Marks the whole HUD for redrawing. */
    static void refreshHud()
    {
        // -1 sets every bit. drawHud redraws the top band and resets this to 0.
        dirtyFlags = -1;
    }

    static boolean isUnlocked(int id)
    {
        return false;
    }

    static int getLevel()
    {
        return 0;
    }

    // ---------------------------------------------------------------------------------------
    // Sound and vibration: a tone a sound id (Manager.playTone), no sound files. A machine
    // without audio plays nothing and the game goes on; without a display (tests) nothing sounds.
    // ---------------------------------------------------------------------------------------

    /**
     * MIDI note and length in ms of each sound id (length 0 = no sound). The ids as the code plays
     * them: 0/1 engine (low/high speed), 2 off-road, 3 hard landing, 4 drift combo closed,
     * 6 take-off, 8 strike hit, 11 restart, 12 drift (start and skid), 13 wreck, 14 contact,
     * 18 fly-by, 19 boost, 20 landing, 21 full-gauge boost, 22 brake, 23 helicopter, 24 siren,
     * 25 explosion, 26 helicopter shot, 29 points, 30 extra time, 31 bombing run, 32 cone.
     */
    private static final byte[] toneNote = {40, 47, 36, 33, 76, 0, 72, 0, 38, 0, 0, 67, 84, 30, 45, 0,
            0, 0, 64, 69, 35, 81, 88, 43, 79, 28, 52, 0, 0, 84, 91, 57, 60};
    /**
     * Holds the same 33 entries as toneNote. tone indexes both with one id, and soundEnds is sized
     * by toneNote, so the two must grow together.
     */
    private static final short[] toneLength = {200, 200, 150, 150, 250, 0, 120, 0, 200, 0, 0, 150, 100,
            400, 80, 0, 0, 0, 150, 250, 200, 400, 120, 300, 500, 500, 120, 0, 0, 150, 150, 1000, 100};
    /** Sound clock (1/4096 s, advanced by updateSound) and the time each sound id ends at. */
    private static int soundClock;
    /**
     * All entries are 0 at start with the clock at 0, so no sound reads as playing before its
     * first tone.
     */
    private static final int[] soundEnds = new int[toneNote.length];
    /** The sound startLoop keeps sounding, -1 for none. */
    static int loopId = -1;
    /** An effect started with priority; other effects wait for its end unless they interrupt. */
    private static int heldId = -1;

    /** Sounds the tone of a sound id and marks it playing for the tone's length. */
    private static void tone(int id)
    {
        // A length of 0 marks an unused id; out-of-range ids are ignored too.
        if (id < 0 || id >= toneNote.length || toneLength[id] == 0)
            return;
        // The sound is marked playing even without audio or a display, so isSoundPlaying and the
        // loop still work. Example: a 200 ms tone adds 819.
        soundEnds[id] = soundClock + (toneLength[id] << 12) / 1000;
        if (display != null)
        {
            try
            {
                // playTone takes the MIDI note, the length in ms and a volume of 0 to 100. Nothing
                // here stops it once it sounds.
                Manager.playTone(toneNote[id], toneLength[id], currentVolume);
            }
            catch (Exception e)
            {
                // no audio: silent
            }
        }
    }

    /** Sounds 0..4 (engine, off-road, landing, combo) share startLoop's channel: one ends the loop. */
    static void playSound(int id)
    {
        // Clearing loopId first keeps updateSound from sounding the loop again over this one.
        loopId = -1;
        tone(id);
    }

    /** An effect sound; arg is 0 at every call and not used. */
    static void playSound(int id, int arg)
    {
        playSound(id, false, false);
    }

    /**
     * An effect sound. One started with priority is not cut short by a later one unless that one
     * interrupts (the pickups play with both).
     */
    static void playSound(int id, boolean interrupt, boolean priority)
    {
        // A blocked effect is dropped, not queued.
        if (!interrupt && heldId >= 0 && isSoundPlaying(heldId))
            return;
        // A call without priority releases the hold, even while the held sound still runs.
        heldId = priority ? id : -1;
        tone(id);
    }

    static boolean isSoundPlaying(int id)
    {
        // The difference form stays correct when soundClock wraps past Integer.MAX_VALUE, after
        // about six days of play.
        return id >= 0 && id < soundEnds.length && soundEnds[id] - soundClock > 0;
    }

    static void stopSound(int id)
    {
        // Only the bookkeeping ends here; the tone already handed to playTone keeps sounding.
        if (id >= 0 && id < soundEnds.length)
            soundEnds[id] = soundClock;
    }

    static void stopMusic()
    {
        if (loopId >= 0)
            stopSound(loopId);
        // Cleared even when no loop runs, so the loop stays off until the next startLoop.
        loopId = -1;
    }

    /** Keeps a sound going (updateSound sounds it again when it ends) until another of its channel. */
    static void startLoop(int id)
    {
        loopId = id;
        tone(id);
    }

    /** Advances the sound clock by the frame's dt and sounds the loop again when it has ended. */
    static void updateSound(int dt)
    {
        soundClock += dt;
        // The loop sounds again only after its tone has ended, so a gap of up to one frame can
        // fall between repeats.
        if (loopId >= 0 && !isSoundPlaying(loopId))
            tone(loopId);
    }

    static void triggerEffect(int id)
    {
        playSound(id, false, false);
    }

    /** Vibrates for duration ms; the other arguments (mode and strength) have no MIDP counterpart. */
    static void vibrate(int duration, int mode1, int mode2, int level)
    {
        // The boolean result of Display.vibrate is ignored. With no display, nothing happens.
        if (display != null)
            display.vibrate(duration);
    }

    // ---------------------------------------------------------------------------------------
    // Race events and flow
    // ---------------------------------------------------------------------------------------

    /**
     * Race event. 2 is the lap event (Unit.advance raises it as the player starts laps 2 to
     * lapCount; the AI raises it too when a duel ends): the banner names the player's lap, once.
     */
    static void triggerEvent(int id)
    {
        // player must already be set, as a race sets it. With lapCount 3, cycle 2 gives LAP 2/3
        // and cycle 3 gives FINAL LAP.
        String s = player.cycle < lapCount ? "LAP " + player.cycle + "/" + lapCount : "FINAL LAP";
        // Comparing with banner keeps the AI's event and the player's from showing the same lap
        // twice. Lap 1 is never announced.
        if (id == 2 && player.cycle > 1 && !banner.equals(s))
        {
            banner = s;
            // 30 drawn frames: drawHud counts this down once per paint, not per dt.
            bannerTimer = 30;
        }
    }

    static void onLevelEvent(int id, int arg)
    {
    }

    /**
     * Called each frame with the player's cell, after the move. Sets turnState for the camera lead:
     * 1 in a curve bending left (curve > 0), 3 in one bending right, then 2 or 4 on the straight
     * after it, which bring the lead back. It also fills the boost gauge with the drift score gained
     * since the last call, up to full, and ends the wheels' trail (Unit.updateSparks) once the
     * player is back on the road.
     */
    static void enterSegment(int cell)
    {
        int turn = turnAmount(cell);
        // turnState is 1 or 3 in a curve and 2 or 4 on the straight after it. 2 and 4 stay until
        // the next curve.
        if (turn > 0)
            turnState = 1;
        else if (turn < 0)
            turnState = 3;
        else if (turnState == 1 || turnState == 3)
            turnState++;
        // Only gains count. gaugeScore follows driftScore down as well, so resetting the drift
        // score to 0 takes nothing back from the gauge. Example: 192 new points add 12288, three
        // units.
        if (driftScore > gaugeScore)
            boostGauge = Math.min(boostGaugeFull, boostGauge + (driftScore - gaugeScore) * gaugePerPoint);
        gaugeScore = driftScore;
        // dustTrail and sparkTrail end together once the player has no wheel off the road.
        if (player.offRoad == 0)
            dustTrail = sparkTrail = false;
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

    /** The police car (kind 3) has caught the slow player: busted. */
    static void catchPlayer()
    {
        endRound();
    }

    /**
     * A car goes down at the broken bridge of track 2 (lap 3, Unit.updatePosition): the race is
     * crashed out, so the police car and the pursuit give up (Unit.followPlayer, spawnCop).
     */
    static void beginFall()
    {
        crashed = true;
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

    /** Removes the object word of a cell (a broken wall, a cleared shape) for the rest of the race. */
    static void clearCell(int index)
    {
        cellData[index] = 0;
    }

    /** Moves the player from the cell row of a warp shape to its target cell, on the same lap. */
    static void warpTo(int cell, int row)
    {
        player.cellX = cell;
    }

    /**
     * Hands out the item record a collect shape names, once: a time record adds its time (25 s by
     * default), a points record its points (400 by default), as the pickups on the cells do.
     */
    static void collectItem(int item)
    {
        int at = item * 7;
        // Any non-zero state counts as collected; 2 marks the item as handed out.
        if (items[at + 6] != 0)
            return;
        items[at + 6] = 2;
        int value = items[at + 2];
        if (items[at] == 0)
        {
            // A value of -1 in the record means the default of 25 seconds, with Util.timeUnit per
            // second.
            addTime((value == -1 ? 25 : value) * Util.timeUnit);
            showMessage(text(1134), 36, 93);
        }
        else if (items[at] == 1)
        {
            if (value == -1)
                value = 400;
            showPickupPoints(value);
            stats[6][1] += value;
            score += value;
        }
    }

    /**
     * Gap limit of the gap race (mode 5) on the track raced: one lap, in gapTo units. The
     * AI lets a player who holds the target rank keep it while gapSum is at most 20 % of it.
     */
    static int getGapLimit(int track)
    {
        // The track argument is not read; the limit comes from the loaded track. 200 cells give
        // 204800, so 20 % is 40960.
        return trackLength << 10;
    }

    /** Lateral position for a car placed between two bounds. */
    static int yForCell(int low, int high)
    {
        // The shift floors toward negative: yForCell(-3, 0) is -2.
        return (low + high) >> 1;
    }

    // ---------------------------------------------------------------------------------------
    // Start, loop and race flow
    // ---------------------------------------------------------------------------------------

    /** The display the race list and the race are shown on; GameMIDlet sets it. */
    static Display display;
    /** The loop runs while this is set; GameMIDlet clears it in destroyApp. */
    static volatile boolean running;
    /** The race setups of races.txt, one line each, and the list that shows their names. */
    static String[] raceLines;
    static List raceList;
    /** The race chosen in the list, started by the loop thread; -1 when none waits. */
    static volatile int chosenRace = -1;
    /** Traffic cars (kind 2); the inactive ones run the spawner. */
    static Unit[] traffic = new Unit[0];
    /** Time left before the start (state 28) or before the list comes back after the race. */
    static int countdown;
    /** Texts of text.txt by id. */
    private static Hashtable texts;
    /** Car stats of data.txt by model: car, gears, accel and bounds rows. */
    private static int[][] carStats;
    private static int[][] carGears;
    private static int[][] carAccel;
    private static int[][] carBounds;
    /** Which side the track's wall edge test uses, and whether its traffic keeps left. */
    private static boolean wallLeft;
    private static boolean trafficLeft;
    /** Sprites every race draws: effects, traffic, police, chaser, escort, font, markers, roadblock. */
    private static final int[] raceSprites = {0, 1, 2, 3, 4, 5, 15, 19, 20, 24, 27, 36, 59, 60, 61, 62, 63, 64, 65, 75, 76, 91, 97};
    /** Rows of the road drawn ahead of the camera, and the camera's distance behind the player. */
    static final int viewRows = 24;
    /**
     * Two cells of 1024 heading units.
     */
    static final int cameraBack = 2048;

    Game()
    {
        setFullScreenMode(true);
        raceLines = readLines("/races.txt");
        raceList = new List("Races", List.IMPLICIT);
        for (int i = 0; i < raceLines.length; i++)
            raceList.append(raceLines[i].substring(0, raceLines[i].indexOf('|')), null);
        raceList.setCommandListener(this);
    }

    public void commandAction(Command c, Displayable d)
    {
        // Runs on the event thread. Only the index is stored; the loop thread sets the race up
        // between frames.
        if (c == List.SELECT_COMMAND)
            chosenRace = raceList.getSelectedIndex();
    }

    /** Key bits of a MIDP key: game actions and number keys (the README lists them). */
    private int keyMask(int keyCode)
    {
        switch (keyCode)
        {
            // Number keys are matched first, so a key code that is also a game action takes its
            // number-key meaning.
            case KEY_NUM1: return keyDriftLeft;
            case KEY_NUM3: return keyDriftRight;
            case KEY_NUM4: return keySteerLeft;
            case KEY_NUM6: return keySteerRight;
            case KEY_NUM2:
            case KEY_NUM5: return keyBoost;
            case KEY_NUM8: return keyBrake;
            case KEY_NUM7: return leftAttackKey;
            case KEY_NUM9: return rightAttackKey;
            // 0x800 and 0x400 have no named mask; 0x400 is the bit that fireHeld tracks.
            case KEY_STAR: return 0x800;
            case KEY_POUND: return 0x400;
        }
        switch (getGameAction(keyCode))
        {
            case LEFT: return keySteerLeft;
            case RIGHT: return keySteerRight;
            case UP: return keyBoost;
            case DOWN: return keyBrake;
            // FIRE both boosts and sets 0x400.
            case FIRE: return keyBoost | 0x400;
        }
        return 0;
    }

    protected void keyPressed(int keyCode)
    {
        pressKeys(keyMask(keyCode));
        // fireHeld is recomputed from keyBits on every press and release, never toggled.
        fireHeld = (keyBits & 0x400) != 0;
    }

    protected void keyReleased(int keyCode)
    {
        releaseKeys(keyMask(keyCode));
        fireHeld = (keyBits & 0x400) != 0;
    }

    /**
     * The loop. dt is in 1/4096 s, the unit FixedPointThresholds writes its durations in
     * ((ms << 12) / 1000): every update of a frame gets the same dt, from the time the frame took.
     */
    public void run()
    {
        // Runs on its own thread. The race list is shown until a race is chosen.
        display.setCurrent(raceList);
        long last = System.currentTimeMillis();
        while (running)
        {
            long now = System.currentTimeMillis();
            // Capped at 100 ms, so a stall such as a paused MIDlet gives one 100 ms step instead
            // of a jump.
            int ms = (int) Math.min(now - last, 100);
            last = now;
            if (chosenRace >= 0)
            {
                // The race is set up on this thread, so setup never overlaps a step.
                startRace(raceLines[chosenRace]);
                chosenRace = -1;
                display.setCurrent(this);
            }
            if (playing && !paused)
            {
                // A 40 ms frame gives a dt of 163.
                step((ms << 12) / 1000);
                repaint();
                // serviceRepaints waits for paint, so each frame is drawn before the next step
                // changes the state.
                serviceRepaints();
                if (!playing)
                    display.setCurrent(raceList);
            }
            try
            {
                // Aims for 40 ms per frame, 25 frames per second, and sleeps at least 5 ms even
                // when the frame ran long.
                Thread.sleep(Math.max(5, 40 - (System.currentTimeMillis() - now)));
            }
            catch (InterruptedException e)
            {
            }
        }
    }

    /**
     * One frame: every update gets the same dt (1/4096 s), in the order Unit's comments ask;
     * frameStep is dt in ms, rounded (a 40 ms frame is dt 163, frameStep 40).
     */
    static void step(int dt)
    {
        // Adding 2048 before the shift rounds to nearest: a dt of 163 gives 40.
        frameStep = (dt * 1000 + 2048) >> 12;
        // The HUD's texts run down in dt, before this frame's updates can show new ones.
        messageTimer = Math.max(0, messageTimer - dt);
        popupTimer = Math.max(0, popupTimer - dt);
        hintTimer = Math.max(0, hintTimer - dt);
        animTick++;
        // dt >> 4 is 256 angle units a second, one hover wave every 8 seconds.
        waveTime += dt >> 4;
        if (gameState == 28)
        {
            player.updateJitter(dt);
            // countdown starts at 3 s in startRace. At 0, the grid's drive state 1 is released to
            // 2, except on a rolling start.
            if ((countdown -= dt) <= 0)
            {
                setState(29);
                for (int i = 0; i < units.length; i++)
                    if (units[i].driveState == 1 && !rollingStart())
                        units[i].driveState = 2;
            }
        }
        else if (gameState == 29 || gameState == 30)
        {
            // The order is the hold, every racer, the escorts and traffic, then the roadblock and
            // the helicopter. sortUnits follows all the moves, so places reflect this frame.
            Unit.advanceHold(dt);
            player.updateJitter(dt);
            for (int i = 0; i < units.length; i++)
                units[i].updateUnit(dt);
            copUnit.updateUnit(dt);
            bomberUnit.updateUnit(dt);
            chaserUnit.updateUnit(dt);
            if (pursuerUnit != null)
                pursuerUnit.updateUnit(dt);
            for (int i = 0; i < traffic.length; i++)
                traffic[i].updateUnit(dt);
            roadblockUnit.tick(dt);
            copter.update(dt);
            sortUnits();
            // The clock stops at the finish.
            if (gameState == 29 && !gameOver)
                raceTime += dt;
            startHazards(dt);
            // cycle passes lapCount once the player crosses the line after the last lap.
            if (!gameOver && player.cycle > lapCount)
            {
                gameOver = true;
                finished = true;
                // The race stays in state 29 for three more seconds; then setState(30) gives three
                // seconds of result before the list returns.
                countdown = 3 << 12;
                // The place finished in; the gap race (mode 5) counts it only up to the target rank.
                resultValue = mode != 5 || playerPlace <= targetRank ? playerPlace : Settings.defaultResult;
            }
            if (gameOver && gameState == 29 && (countdown -= dt) <= 0)
                setState(30);
        }
        // State 0 is no race running (the police car's timed-out retreat sets it): the round is over.
        if (gameState == 0 || gameState >= 30 && (countdown -= dt) <= 0)
            playing = false;
        updateSound(dt);
        clearPressed();
    }

    /** Modes whose racers roll over the line before their drive state is released. */
    private static boolean rollingStart()
    {
        return mode == 1 || mode == 3 || mode == 4 || mode == 8;
    }

    /** Keeps units ordered by race position (gapTo), racePos being the index. */
    static void sortUnits()
    {
        // An insertion sort: stable, and close to linear for the almost sorted order from one
        // frame to the next. gapTo > 0 means u is ahead.
        for (int i = 1; i < units.length; i++)
        {
            Unit u = units[i];
            int j = i;
            for (; j > 0 && u.gapTo(units[j - 1]) > 0; j--)
                units[j] = units[j - 1];
            units[j] = u;
        }
        for (int i = 0; i < units.length; i++)
            units[i].racePos = i;
        // The player's place, and its lead summed over the cars behind it (the gap race, mode 5).
        playerPlace = player.racePos + 1;
        gapSum = 0;
        for (int i = playerPlace; i < units.length; i++)
            gapSum += player.gapTo(units[i]);
    }

    static void setState(int state)
    {
        gameState = state;
        // Entering state 28 or 29 leaves countdown as it is; states 30 and 31 always get three
        // fresh seconds.
        if (state >= 30)
            countdown = 3 << 12;
    }

    /** The round ends busted or blocked: the player coasts to a stop in the result view, then the list. */
    static void endRound()
    {
        // The wrecked player's update asks for it every frame until the round is over.
        if (gameState == 30)
            return;
        gameOver = true;
        setState(30);
    }

    /**
     * Starts, while racing, each pursuer and hazard that the race has whenever it is not out (each
     * spawner returns at once while its unit runs), and keeps the helicopter's screen lanes on the
     * road's lanes as the player sees them.
     */
    private static void startHazards(int dt)
    {
        for (int k = 0; k < laneLeft.length; k++)
        {
            // Updated before the early return, so the lanes follow the road in every state.
            // Example: a focal length of 160 over cameraBack 2048 makes a 512-wide tile 40 pixels
            // wide.
            laneLeft[k] = player.baseX + (-halfTrackWidth + k * tileSize - player.posY) * focalLength / cameraBack;
            laneWidth[k] = tileSize * focalLength / cameraBack;
        }
        if (gameState != 29 || gameOver)
            return;
        if (pursuitActive)
            Unit.spawnPursuer();
        // copTimer runs only while no police car is out, and reloads to Tuning.policeDelay at each
        // arrival.
        if (copEnabled && !copUnit.active && (copTimer -= dt) <= 0)
        {
            copTimer = Tuning.policeDelay;
            Unit.spawnCop();
        }
        if (bomberEnabled && !bomberUnit.active)
        {
            escortActive = true;
            Unit.spawnBomber();
        }
        if (chaserActive)
            Unit.spawnChaser();
        if (copterActive)
            Unit.initBoss();
        if (roadblockEnabled)
            Unit.resetToStart();
    }

    /**
     * The helicopter's scripted drop (Unit.updateEffects, then Unit.updateSmoke), in a race with the
     * helicopter on a track with bomb markers (shape words 711): updateEffects draws it 4 rows
     * before effectCell, and only while that row is in view.
     */
    private static void setupDrop()
    {
        dropScripted = false;
        // Stops at the first marker word. Without the helicopter the scan does not run, and the
        // drop stays off.
        for (int i = 0; copterActive && !dropScripted && i < cellData.length; i++)
            if ((cellData[i] >> 28 & 0xf) == 3 && (cellData[i] & 0xffff) == 711)
            {
                dropScripted = true;
                // i / columnsPerRow is the marker's cell; effectCell is 4 cells further on,
                // wrapped past the end of the lap.
                Unit.effectCell = (i / columnsPerRow + 4) % trackLength;
                Unit.effectHeading = 0;
            }
        // The boss counts as alive only in a race that has the drop.
        Unit.bonusPending = Unit.bossAlive = dropScripted;
        Unit.effectDone = false;
        Unit.effectTimer = 0;
        // No smoke before the drop has gone off (updateSmoke draws up to 900).
        Unit.smokeElapsed = 1000;
    }

    // ---------------------------------------------------------------------------------------
    // Race setup
    // ---------------------------------------------------------------------------------------

    /** The value of a key=value word of a race line; 0 when missing. */
    private static int setting(String line, String key)
    {
        // The leading space or '|' keeps a key from matching the end of another, so boost= inside
        // driftboost= is skipped.
        int at = line.indexOf(' ' + key + '=');
        if (at < 0)
            at = line.indexOf('|' + key + '=');
        if (at < 0)
            return 0;
        // key.length() + 2 skips the separator and the '='.
        int from = at + key.length() + 2;
        int to = line.indexOf(' ', from);
        // The value ends at the next space; a non-numeric value throws NumberFormatException.
        return Integer.parseInt(line.substring(from, to < 0 ? line.length() : to).trim());
    }

    /** Sets up the race of one races.txt line and starts its countdown. */
    static void startRace(String line)
    {
        // Keys let go while the list was shown never reached the canvas.
        keyBits = pressedBits = 0;
        fireHeld = false;
        if (unitDefs == null)
            loadData();
        trackId = setting(line, "track");
        mode = setting(line, "mode");
        levelType = setting(line, "level");
        stageMode = setting(line, "stage");
        difficulty = setting(line, "difficulty");
        lapCount = setting(line, "laps");
        hardMode = setting(line, "hard") != 0;
        flatStart = setting(line, "flat") != 0;
        // The rank is at least 1, even when the line leaves it out.
        targetRank = Math.max(1, setting(line, "rank"));
        boostAllowed = setting(line, "boost") != 0;
        driftBoostMode = setting(line, "driftboost");
        driftEnabled = setting(line, "drift") != 0;
        pursuitEnabled = setting(line, "pursuit") != 0;
        // Pursuers come through the traffic spawner; without traffic only pursuers spawn.
        pursuitOnly = setting(line, "traffic") == 0 && pursuitEnabled;
        spawning = setting(line, "traffic") != 0 || pursuitEnabled;
        spawnTimer = 0;
        spawnBlocked = noSpawn = hasWarning = warningAck = false;
        // A pursuit race opens with a chase by the police car (Unit.spawnPursuer, from step);
        // passing a later pursuer from the spawner starts the next one.
        pursuitActive = pursuitPending = altSprites = chaseMode = escapeMode = pursuitEnabled;
        Unit.pursuer = false;
        copEnabled = setting(line, "cop") != 0;
        // The police car's first arrival waits policeDelay too.
        copTimer = Tuning.policeDelay;
        bomberEnabled = setting(line, "bomber") != 0;
        chaserActive = setting(line, "chaser") != 0;
        escortActive = escortHolding = false;
        copterActive = setting(line, "copter") != 0;
        pendingReset = false;
        roadblockEnabled = setting(line, "roadblock") != 0;
        cullDistantHazards = shieldActive = false;
        loadTrack(trackId);
        // Must come after loadTrack, which sets trackLength.
        raceLength = lapCount * trackLength;
        // Sprites stay loaded across races, and only missing ones are read. A missing file leaves
        // the slot null.
        for (int i = 0; i < raceSprites.length; i++)
            if (sprites[raceSprites[i]] == null)
                sprites[raceSprites[i]] = loadSprite(raceSprites[i], 0, false);
        Unit.altSprite = sprites[60];
        Unit.shadowSprite = sprites[61];
        Unit.mainSprite = sprites[62];
        Unit.copterSprite = sprites[63];
        Unit.copterImage = sprites[64];
        gameOver = finished = crashed = false;
        resultValue = Settings.defaultResult;
        // The last lap: in mode 8 a race over before the player finishes it stops the car there.
        lead = lastLead = leadDelay = leadBonus = leadPoints = 0;
        // The tracks of the game, tracks/0.txt on: mode 2 places its roadblock by the raced one's index.
        if (trackList.length == 0)
        {
            int n = 0;
            // Probes tracks/0.txt, 1.txt and so on until one is missing, so the numbering must
            // have no gaps. This runs only when trackList is empty.
            while (readResource("/tracks/" + n + ".txt") != null)
                n++;
            trackList = new int[n];
            for (int k = 0; k < n; k++)
                trackList[k] = k;
        }
        cameraX = cameraLead = viewX = curveSum = hillSum = 0;
        score = cash = 0;
        hitCounter = crashCount = bonusTime = 0;
        stats = new int[8][2];
        driftScore = driftTimer = bannerTimer = 0;
        boostGauge = gaugeScore = turnState = 0;
        banner = "";
        resetHud();
        startSignal = 0;
        int car = setting(line, "car");
        // The opponents plus the player; the player is always units[0] before sorting.
        int count = setting(line, "opponents") + 1;
        units = new Unit[count];
        player = newUnit(0, car, null);
        player.bodyPalette = unitPalette[car];
        units[0] = player;
        Unit.loadPlayerAssets();
        for (int k = 1; k < count; k++)
        {
            // (car + k) % unitDefs.length wraps, so any opponent count finds a car.
            units[k] = newUnit(1, (car + k) % unitDefs.length, null);
            units[k].initOpponent(k);
            // A difficultyPercent of 100 gives 0, which leaves the stats unchanged.
            units[k].scaleStats(difficultyPercent - 100);
        }
        // The AI's speed caps are this percent of the player's (0 would leave them at their floors).
        Unit.globalSpeedPercent = 100;
        // The grid: two cars a row, the player at the back (row 0). A rolling start begins on the lap
        // before, a few cells short of the line.
        for (int k = 0; k < count; k++)
        {
            // Example with five cars on 200 cells: rows 0, 0, 1, 1 and 2, so a standing start uses
            // cells 0 to 2 and a rolling start cells 196 to 198. Even k go half a tile left, odd k
            // half a tile right.
            int row = k >> 1;
            int cell = rollingStart() ? trackLength - 4 + row : row;
            units[k].spawn(rollingStart() ? 0 : 1, cell, 0, (k & 1) == 0 ? -tileSize / 2 : tileSize / 2, 0);
            units[k].driveState = 1;
            // A rolling start sets the racers going at a quarter of baseRate.
            if (rollingStart())
                units[k].speed = units[k].baseRate >> 2;
            if (k > 0)
                units[k].setAiState(1);
        }
        sortUnits();
        peakPlayerIndex = player.racePos;
        // A rolling start waits for the player to cross the line; the AI keeps the player's pace.
        waiting = rollingStart();
        // These replace the placeholder escorts with units that have this race's car stats. A null
        // sprite falls back to the car model.
        copUnit = newUnit(3, car, sprites[15]);
        bomberUnit = newUnit(7, car, sprites[27]);
        chaserUnit = newUnit(8, car, sprites[20]);
        pursuerUnit = pursuitEnabled ? newUnit(2, car, sprites[24]) : null;
        traffic = new Unit[spawning ? 6 : 0];
        for (int i = 0; i < traffic.length; i++)
            traffic[i] = newUnit(2, car, sprites[19]);
        roadblockUnit = newUnit(4, car, sprites[75]);
        // The roadblock and the helicopter start inactive; startHazards brings them in while
        // racing.
        roadblockUnit.active = false;
        copter = newUnit(6, car, sprites[62]);
        copter.active = false;
        // Must run after loadTrack and after copter is made, because the scan reads cellData and
        // copterActive.
        setupDrop();
        Unit.resetHold();
        Unit.resetParticles();
        // A standing start begins lap 1 without crossing the line, so the bridge words of track 2
        // are put away here as the crossing into lap 1 puts them away (Unit.updatePlayer).
        if (trackId == 2 && !rollingStart())
            for (int c = 246; c < 267; c++)
            {
                // Cells 246 to 266, 21 words in all, go to savedCells 0 to 20, so track 2 needs at
                // least 267 cells.
                Unit.savedCells[c - 246] = tiles[c];
                tiles[c] = 0;
            }
        countdown = 3 << 12;
        setState(28);
        // Set last, so the loop steps the race only once everything above is in place.
        playing = true;
    }

    /** A unit of a kind with the stats of a car; a sprite given replaces the car's body. */
    private static Unit newUnit(int kind, int car, SpriteRenderer sprite)
    {
        Unit u = new Unit(kind);
        u.actionId = car;
        // Column 7 of the car's unit row picks the data.txt model.
        setupUnit(kind == 0, unitDefs[car][7], u);
        if (sprite == null)
            u.loadModel();
        else
            u.sprite = sprite;
        // Loads up to 12 poses, fewer if the sprite has fewer groups; the sprite must exist by
        // this point.
        for (int pose = 0; pose < 12 && pose < u.sprite.getGroupCount(); pose++)
            u.loadFrameOffsets(u.sprite, pose);
        // Racers (kinds 0 and 1) are placed on the grid by startRace; the other kinds are parked
        // at cell 0 until they spawn.
        if (kind != 0 && kind != 1)
            u.spawn(1, 0, 0, 0, 0);
        return u;
    }

    /** Copies the stats of a car model (data.txt) into a unit. */
    static void setupUnit(boolean isPlayer, int model, Unit unit)
    {
        // A car row needs at least 12 values, and so does a bounds row.
        int[] s = carStats[model];
        unit.baseRate = s[0];
        unit.maxHitPoints = s[1];
        unit.steerRate = s[2];
        unit.boostTop3 = s[3];
        unit.boostTop4 = s[4];
        unit.boostTop5 = s[5];
        unit.boostTop6 = s[6];
        unit.boostTop7 = s[7];
        unit.baseEnginePower = s[8];
        unit.dragPercent = s[9];
        unit.decelPercent = s[10];
        unit.decelRate = s[11];
        // Gear tables are shared with every unit of the model, not copied. Bounds are copied, so
        // each unit can change its own.
        unit.gearSpeeds = carGears[model];
        unit.gearTimes = carAccel[model];
        unit.bounds = new int[12];
        System.arraycopy(carBounds[model], 0, unit.bounds, 0, 12);
        // Only the player is marked airborne here.
        unit.airborne = isPlayer;
    }

    // ---------------------------------------------------------------------------------------
    // Resources: sprites, texts, the car tables and the tracks
    // ---------------------------------------------------------------------------------------

    /** The bytes of a resource; null when it is missing. */
    private static byte[] readResource(String name)
    {
        try
        {
            InputStream in = Game.class.getResourceAsStream(name);
            if (in == null)
                return null;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            // read gives -1 at the end of the stream; a return of 0 would also stop the loop.
            for (int n; (n = in.read(buf)) > 0; )
                out.write(buf, 0, n);
            in.close();
            return out.toByteArray();
        }
        catch (IOException e)
        {
            return null;
        }
    }

    /** The non-blank lines of a text resource that are not # comments. */
    static String[] readLines(String name)
    {
        byte[] data = readResource(name);
        Vector lines = new Vector();
        if (data != null)
        {
            // Decoded with the platform's default encoding.
            String all = new String(data);
            for (int from = 0; from < all.length(); )
            {
                int to = all.indexOf('\n', from);
                if (to < 0)
                    to = all.length();
                // trim also removes the \r of CRLF line ends.
                String l = all.substring(from, to).trim();
                if (l.length() > 0 && l.charAt(0) != '#')
                    lines.addElement(l);
                from = to + 1;
            }
        }
        String[] out = new String[lines.size()];
        lines.copyInto(out);
        return out;
    }

    /** The space-separated numbers of a line, from word `from` on. */
    private static int[] numbers(String line, int from)
    {
        Vector words = new Vector();
        for (int i = 0; i < line.length(); )
        {
            int j = line.indexOf(' ', i);
            if (j < 0)
                j = line.length();
            // Runs of spaces produce no empty words.
            if (j > i)
                words.addElement(line.substring(i, j));
            i = j + 1;
        }
        // A from past the last word gives an empty array; a word that is not a number throws.
        int[] out = new int[Math.max(0, words.size() - from)];
        for (int i = 0; i < out.length; i++)
            out[i] = Integer.parseInt((String) words.elementAt(i + from));
        return out;
    }

    private static int[][] grow(int[][] table, int row)
    {
        if (table != null && row < table.length)
            return table;
        // Grows to exactly row + 1 rows; skipped rows stay null.
        int[][] bigger = new int[row + 1][];
        if (table != null)
            System.arraycopy(table, 0, bigger, 0, table.length);
        return bigger;
    }

    /** Loads data.txt: the car, upgrade, ground and data tables, as `table row values` lines. */
    static void loadData()
    {
        String[] lines = readLines("/data.txt");
        int[][] level = null;
        int[][] palette = null;
        for (int i = 0; i < lines.length; i++)
        {
            String l = lines[i];
            // Every line needs a space after the table name, and its first number is the row.
            String table = l.substring(0, l.indexOf(' '));
            int[] v = numbers(l, 1);
            int row = v[0];
            int[] values = new int[v.length - 1];
            System.arraycopy(v, 1, values, 0, values.length);
            // Table names not listed here are ignored. timer rows must be 0 to 2, the size of
            // timerSteps.
            if (table.equals("unit"))
                (unitDefs = grow(unitDefs, row))[row] = values;
            else if (table.equals("car"))
                (carStats = grow(carStats, row))[row] = values;
            else if (table.equals("gears"))
                (carGears = grow(carGears, row))[row] = values;
            else if (table.equals("accel"))
                (carAccel = grow(carAccel, row))[row] = values;
            else if (table.equals("bounds"))
                (carBounds = grow(carBounds, row))[row] = values;
            else if (table.equals("upgrade"))
                (upgradeTable = grow(upgradeTable, row))[row] = values;
            else if (table.equals("ground"))
                (groundTable = grow(groundTable, row))[row] = values;
            else if (table.equals("timer"))
                timerSteps[row] = values[0];
            else if (table.equals("level"))
                (level = grow(level, row))[row] = values;
            else if (table.equals("palette"))
                (palette = grow(palette, row))[row] = values;
            else if (table.equals("anim"))
            {
                // anim <table> <row> values: kept as [table][row]
                if (animTable == null || row >= animTable.length)
                {
                    short[][][] bigger = new short[row + 1][][];
                    if (animTable != null)
                        System.arraycopy(animTable, 0, bigger, 0, animTable.length);
                    animTable = bigger;
                }
                // For anim, the first number is the table and values[0] is the row, so an anim
                // line needs at least two numbers.
                int r = values[0];
                if (animTable[row] == null || r >= animTable[row].length)
                {
                    short[][] bigger = new short[r + 1][];
                    if (animTable[row] != null)
                        System.arraycopy(animTable[row], 0, bigger, 0, animTable[row].length);
                    animTable[row] = bigger;
                }
                animTable[row][r] = new short[values.length - 1];
                for (int k = 1; k < values.length; k++)
                    animTable[row][r][k - 1] = (short) values[k];
            }
        }
        // Cars without a level or palette row get 0. unitDefs must have at least one row by this
        // point.
        unitLevels = new int[unitDefs.length];
        unitPalette = new byte[unitDefs.length];
        for (int a = 0; a < unitDefs.length; a++)
        {
            if (level != null && a < level.length && level[a] != null)
                unitLevels[a] = level[a][0];
            if (palette != null && a < palette.length && palette[a] != null)
                unitPalette[a] = (byte) palette[a][0];
        }
        texts = new Hashtable();
        String[] t = readLines("/text.txt");
        for (int i = 0; i < t.length; i++)
        {
            int eq = t[i].indexOf('=');
            // Lines have the form id=text. The text after '=' is kept as written, and a line
            // without '=' throws.
            texts.put(Integer.valueOf(t[i].substring(0, eq).trim()), t[i].substring(eq + 1));
        }
    }

    /** Loads tracks/<id>.txt: the cells, their objects and the shape, item and warp tables. */
    static void loadTrack(int id)
    {
        String[] lines = readLines("/tracks/" + id + ".txt");
        int cell = 0;
        for (int i = 0; i < lines.length; i++)
        {
            String l = lines[i];
            String key = l.indexOf(' ') < 0 ? l : l.substring(0, l.indexOf(' '));
            String rest = l.substring(key.length()).trim();
            // A track file without a wall or traffic line keeps the side that the previous track
            // set.
            if (key.equals("wall"))
                wallLeft = rest.equals("left");
            else if (key.equals("traffic"))
                trafficLeft = rest.equals("left");
            else if (key.equals("run"))
            {
                // The flags are the last word (s, m, u, b) and must be present. The numbers before
                // them are count, curve, slope, left and right blocked tiles, and left and right
                // ground.
                String flags = rest.substring(rest.lastIndexOf(' ') + 1);
                int[] v = numbers(rest.substring(0, rest.lastIndexOf(' ')), 0);
                // Runs fill the cells one after another from 0, in file order.
                for (int k = 0; k < v[0]; k++, cell++)
                {
                    curves[cell] = v[1];
                    slopes[cell] = v[2];
                    leftBlocked[cell] = (byte) v[3];
                    rightBlocked[cell] = (byte) v[4];
                    roadside[1][cell] = (byte) v[5];
                    roadside[2][cell] = (byte) v[6];
                    shadedCells[cell] = flags.indexOf('s') >= 0;
                    markedSegments[cell] = flags.indexOf('m') >= 0;
                    unitSeen[cell] = flags.indexOf('u') >= 0;
                    laneBlocked[cell] = flags.indexOf('b') >= 0;
                }
            }
            else
            {
                int[] v = numbers(rest, 0);
                // length must come before any key that writes cells: it allocates the per-cell
                // tables and empties the shape, item and warp tables.
                if (key.equals("length"))
                {
                    int n = trackLength = v[0];
                    curves = new int[n + 5];
                    slopes = new int[n];
                    tiles = new int[n];
                    // Tile word 1 is the default for every cell.
                    fillArray(tiles, 1);
                    leftBlocked = new byte[n];
                    rightBlocked = new byte[n];
                    leftSlopes = new byte[n];
                    rightSlopes = new byte[n];
                    roadside = new byte[3][n];
                    shadedCells = new boolean[n];
                    markedSegments = new boolean[n];
                    unitSeen = new boolean[n];
                    laneBlocked = new boolean[n];
                    chunkData = new short[0][];
                    items = new short[0];
                    warpTargets = new short[0];
                }
                else if (key.equals("columns"))
                {
                    // Must come after length, because cellData holds trackLength * columnsPerRow
                    // words.
                    columnsPerRow = v[0];
                    cellData = new int[trackLength * columnsPerRow];
                    cellOffsets = new short[cellData.length];
                }
                else if (key.equals("lanes"))
                    laneCount = (byte) v[0];
                else if (key.equals("tile"))
                    tileSize = v[0];
                else if (key.equals("tiles"))
                    for (int c = v[0]; c <= v[1]; c++)
                        tiles[c] = v[2];
                else if (key.equals("edge"))
                {
                    leftSlopes[v[0]] = (byte) v[1];
                    rightSlopes[v[0]] = (byte) v[2];
                }
                else if (key.equals("obj"))
                {
                    int at = v[0] * columnsPerRow + v[1];
                    // Type goes in bits 28 to 31, the mirror from bit 17 and the index in the low
                    // bits, matching the cellData layout.
                    cellData[at] = v[2] << 28 | v[4] << 17 | v[3];
                    cellOffsets[at] = (short) v[5];
                }
                else if (key.equals("shape"))
                {
                    if (v[0] >= chunkData.length)
                    {
                        short[][] bigger = new short[v[0] + 1][];
                        System.arraycopy(chunkData, 0, bigger, 0, chunkData.length);
                        chunkData = bigger;
                    }
                    chunkData[v[0]] = new short[v.length - 1];
                    for (int k = 1; k < v.length; k++)
                        chunkData[v[0]][k - 1] = (short) v[k];
                }
                else if (key.equals("item"))
                {
                    // Records grow to hold the index, and missing ones stay all 0. Numbers 1 to 4
                    // go to slots 0 to 3 and numbers 5 and 6 to slots 5 and 6, so an item line
                    // needs seven numbers.
                    if (v[0] * 7 + 7 > items.length)
                    {
                        short[] bigger = new short[v[0] * 7 + 7];
                        System.arraycopy(items, 0, bigger, 0, items.length);
                        items = bigger;
                    }
                    // item <index> <type> <shape> <value> <lap> <x> <state>; slot 4 is unused
                    for (int k = 1; k < 7; k++)
                        items[v[0] * 7 + k - 1 + (k >= 5 ? 1 : 0)] = (short) v[k];
                }
                else if (key.equals("warp"))
                {
                    if (v[0] >= warpTargets.length)
                    {
                        short[] bigger = new short[v[0] + 1];
                        System.arraycopy(warpTargets, 0, bigger, 0, warpTargets.length);
                        warpTargets = bigger;
                    }
                    warpTargets[v[0]] = (short) v[1];
                }
            }
        }
        // The drift and camera code read up to four cells past the player without wrapping.
        for (int k = 0; k < 5; k++)
            curves[trackLength + k] = curves[k];
        // The curve copy above needs trackLength of at least 5. Example: 4 lanes of 512 give a
        // halfTrackWidth of 1024 and a startY of -768, the centre of lane 0.
        halfTrackWidth = roadHalfWidth = laneCount * tileSize / 2;
        startY = -halfTrackWidth + tileSize / 2;
        roadMargin = tileSize;
        // Sized per cell, although buildRows fills only the first viewRows.
        depthScale = new int[trackLength];
        depthBase = new int[trackLength];
        lateralTable = new int[trackLength];
        lateralOffset = new int[trackLength];
        heightScale = new int[trackLength];
        heightBase = new int[trackLength];
        trackY = new int[trackLength];
    }

    static SpriteRenderer loadSprite(int id, int palette, boolean keepPixels)
    {
        byte[] data = readResource("/sprites/" + id + ".spr");
        if (data == null)
            return null;
        SpriteRenderer sprite = new SpriteRenderer();
        sprite.load(data, id);
        if (id == 36)
        {
            // The font: each character 32..126 is glyph c - 30; glyph 1 stands for any other.
            short[] map = new short[191];
            // 95 pairs of character and glyph follow, so the map holds 1 + 2 * 95 = 191 shorts.
            // Characters 95 to 126 come first, then 32 to 94.
            map[0] = 95;
            for (int n = 0; n < 95; n++)
            {
                int c = n < 32 ? n + 95 : n;
                map[1 + 2 * n] = (short) c;
                map[2 + 2 * n] = (short) (c - 30);
            }
            sprite.setCharMap(map);
        }
        return sprite;
    }

    static void unloadSprite(int id)
    {
        if (sprites[id] != null)
            sprites[id].release();
    }

    static String text(int id)
    {
        String s = texts == null ? null : (String) texts.get(Integer.valueOf(id));
        // A missing id gives the empty string, not null.
        return s == null ? "" : s;
    }

    static boolean wallOnLeft(int track)
    {
        // The argument is not read; the answer comes from the last loaded track.
        return wallLeft;
    }

    static boolean leftHandTraffic(int track)
    {
        return trafficLeft;
    }

    // ---------------------------------------------------------------------------------------
    // The view: projection rows, road, units and HUD
    // ---------------------------------------------------------------------------------------

    /**
     * Builds the projection rows from the camera, cameraBack behind the player: row r is cell
     * trackX[0] + r, its depth, lateral and height start values and their change over the cell.
     * Rows outside the view get a negative depth, so projectPoint rejects them.
     */
    static void buildRows()
    {
        int n = trackLength;
        // The total position in heading units, less cameraBack (two cells). Example: cycle 1, cell
        // 3 and heading 100 on 200 cells put the camera at cell 1, heading 100.
        int back = player.cycle * n * 1024 + player.cellX * 1024 + player.heading - cameraBack;
        // Before lap 0, back is negative. % can then be negative, which the next lines fix, while
        // & 1023 keeps the heading in 0 to 1023 because >> floors.
        int camCell = (back >> 10) % n;
        if (camCell < 0)
            camCell += n;
        int camHeading = back & 1023;
        trackX[0] = camCell;
        // Rows past the view keep depth -1 and scale 0, so any point on them gets a depth of -1
        // and is not drawn.
        fillArray(depthBase, -1);
        fillArray(depthScale, 0);
        int yaw = -viewX;
        int x = 0;
        int h = 0;
        for (int r = 0; r < viewRows && r < n; r++)
        {
            int cell = (camCell + r) % n;
            // dx is the sine of yaw times 1024, the road's sideways run over one 1024-long cell;
            // dh is the same for the slope.
            int dx = cosine(quarterAngle - yaw) >> 2;
            int dh = cosine(quarterAngle - slopes[cell]) >> 2;
            if (r == 0)
            {
                // The road centre and height are 0 where the camera stands.
                x = -(dx * camHeading >> 10);
                h = -(dh * camHeading >> 10);
            }
            // Row 0 starts camHeading behind the camera, so its near part has negative depth.
            depthBase[r] = (r << 10) - camHeading;
            depthScale[r] = 4096;
            // The road shifts against the player's lateral position by three quarters of it.
            lateralOffset[r] = x - player.posY * 3 / 4;
            lateralTable[r] = dx << 2;
            // The camera sits cameraHeight above the road.
            heightBase[r] = h - cameraHeight;
            heightScale[r] = dh << 2;
            trackY[r] = yaw;
            x += dx;
            h += dh;
            // A positive curve bends left: its outside, the longer path, is at positive posY.
            yaw -= curves[cell] >> 1;
        }
    }

    /** Screen x and y of a road point: lateral position at a row and place in the cell. */
    private static int roadX(int r, int d, int lateral, int depth)
    {
        // 160 is the screen centre for a width of 320. depth must be positive; drawRoad passes 64
        // or more. Example: a lateral of 1024 at depth 2048 lands 80 pixels right of the centre.
        return 160 + (fromFixed(lateralTable[r] * d) + lateralOffset[r] + lateral) * focalLength / depth;
    }

    private static int roadY(int r, int d, int depth)
    {
        return horizon - (fromFixed(heightScale[r] * d) + heightBase[r]) * focalLength / depth;
    }

    /** Draws the road far to near: ground, road band, edge lines and the lane marks. */
    static void drawRoad(Graphics g)
    {
        g.setColor(0x6ca6e8);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setColor(0x2e8b2e);
        g.fillRect(0, horizon, screenWidth, screenHeight - horizon);
        // Drawn far to near, so nearer rows paint over farther ones.
        for (int r = Math.min(viewRows, trackLength) - 1; r >= 0; r--)
        {
            int cell = (trackX[0] + r) % trackLength;
            // Clips a row at depth 64: with a depthBase of -100, the row starts 164 into the cell,
            // at depth 64.
            int d0 = Math.max(0, 64 - depthBase[r]);
            int z0 = depthBase[r] + d0;
            int z1 = depthBase[r] + 1024;
            if (z1 <= 64)
                continue;
            int y0 = roadY(r, d0, z0);
            int y1 = roadY(r, 1024, z1);
            // A row seen edge-on or from behind, past a crest, has no height on screen and is
            // skipped.
            if (y1 >= y0)
                continue;
            g.setColor((cell & 1) == 0 ? 0x2e8b2e : 0x267a26);
            g.fillRect(0, y1, screenWidth, y0 - y1 + 1);
            // Tile word 3 is the gap of the broken bridge (track 2, lap 3): the river, no road.
            if (tiles[cell] == 3)
            {
                g.setColor(0x2860b0);
                g.fillRect(0, y1, screenWidth, y0 - y1 + 1);
                continue;
            }
            // Blocked tiles narrow the band from each side, and the kerb sticks out tileSize / 8
            // beyond it.
            int left = -halfTrackWidth + blockedLeft(cell) * tileSize;
            int right = halfTrackWidth - blockedRight(cell) * tileSize;
            int edge = tileSize / 8;
            quad(g, (cell & 1) == 0 ? 0xd02020 : 0xf0f0f0, r, d0, z0, z1, left - edge, right + edge, y0, y1);
            quad(g, tiles[cell] == 2 ? 0x8a6a44 : (cell & 1) == 0 ? 0x686868 : 0x606060, r, d0, z0, z1, left, right, y0, y1);
            // Lane marks appear on two cells out of every four, starting one tile in from the left
            // edge.
            if ((cell & 2) == 0)
                for (int lane = left + tileSize; lane < right; lane += tileSize)
                    quad(g, 0xe0e0e0, r, d0, z0, z1, lane - edge / 2, lane + edge / 2, y0, y1);
        }
    }

    /** Fills the band of a row between two lateral positions. */
    private static void quad(Graphics g, int colour, int r, int d0, int z0, int z1, int from, int to, int y0, int y1)
    {
        int ax = roadX(r, d0, from, z0);
        int bx = roadX(r, d0, to, z0);
        int cx = roadX(r, 1024, to, z1);
        int dx = roadX(r, 1024, from, z1);
        g.setColor(colour);
        // The near edge is at y0 and the far edge at y1, split into two triangles.
        g.fillTriangle(ax, y0, bx, y0, cx, y1);
        g.fillTriangle(ax, y0, cx, y1, dx, y1);
    }

    /** Every unit that can be on the road, for drawing. */
    private static Unit[] onRoad()
    {
        // The 5 extra slots hold the cop, bomber, chaser, roadblock and pursuer; the pursuer may
        // be null. paint draws the helicopter separately.
        Unit[] all = new Unit[units.length + traffic.length + 5];
        System.arraycopy(units, 0, all, 0, units.length);
        System.arraycopy(traffic, 0, all, units.length, traffic.length);
        int k = units.length + traffic.length;
        all[k++] = copUnit;
        all[k++] = bomberUnit;
        all[k++] = chaserUnit;
        all[k++] = roadblockUnit;
        all[k] = pursuerUnit;
        return all;
    }

    /** Projects the active units and draws them far to near. */
    static void drawUnits()
    {
        Unit[] all = onRoad();
        int[] depth = new int[all.length];
        for (int i = 0; i < all.length; i++)
        {
            Unit u = all[i];
            depth[i] = -1;
            if (u == null || !u.active)
                continue;
            int row = u.cellX - trackX[0];
            // Cells behind the view's first row wrap to the far end of the lap.
            if (row < 0)
                row += trackLength;
            // depthScale * heading >> 12 places the unit inside its row.
            if (u.projectPoint(row))
                depth[i] = depthBase[row] + fromFixed(depthScale[row] * u.heading);
        }
        // Each pass picks the farthest remaining unit, a selection sort over the few units; ties
        // go to the lower index. A depth of 0 or less is never drawn.
        for (;;)
        {
            int far = -1;
            for (int i = 0; i < all.length; i++)
                if (depth[i] > 0 && (far < 0 || depth[i] > depth[far]))
                    far = i;
            if (far < 0)
                break;
            depth[far] = -1;
            all[far].draw();
        }
    }

    protected void paint(Graphics g)
    {
        // Both fields point at the screen Graphics for the whole paint.
        graphics = bufferGraphics = g;
        // With no race running, the screen is black.
        if (!playing || player == null)
        {
            g.setColor(0);
            g.fillRect(0, 0, getWidth(), getHeight());
            return;
        }
        if (flashImage == null)
            flashImage = glint();
        buildRows();
        drawRoad(g);
        drawUnits();
        if (dropScripted)
        {
            // Each draws, then advances: a frame shows the previous time's stage.
            Unit.updateEffects(frameStep);
            if (Unit.effectDone)
            {
                // The drop has gone off: smoke rises beside the crater.
                Unit.effectDone = false;
                // Going 4 cells back from effectCell gives the marker's own cell.
                Unit.smokeCell = (Unit.effectCell - 4 + trackLength) % trackLength;
                Unit.smokeHeading = Unit.effectHeading;
                Unit.smokeElapsed = 0;
            }
            Unit.updateSmoke(frameStep);
        }
        if (chaserActive)
            chaserUnit.render();
        if (copter.active)
        {
            copter.drawBody();
            copter.drawBossEffects();
        }
        // After the units: it draws at the place the last kind-7 draw left.
        Unit.drawEffects();
        // Drawn last, so the HUD covers everything.
        drawHud(g);
    }

    /**
     * The glint that runs down the player's car body when a flash starts (Unit.updatePlayer sets
     * its place and band, Unit.draw draws it as flashImage): three frames of 8 rows stacked, each a
     * light streak lower than the last. Made at the first paint, once the display is there.
     */
    private static Image glint()
    {
        int w = 40;
        int h = 24;
        int[] rgb = new int[w * h];
        // Each row's streak is 5 pixels wide, centred at x = 12 + 2 * (y % 8): 12 on a frame's
        // first row and 26 on its last. An alpha of 0x90 makes it translucent white.
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                if (Math.abs(x - 2 * (y % 8) - 12) < 3)
                    rgb[y * w + x] = 0x90ffffff;
        return createImage(rgb, w, h, true);
    }

    /**
     * The HUD's top band (gear, lap, cash): drawn into hudPixels when dirtyFlags is set and kept
     * as an image.
     */
    private static int[] hudPixels;
    private static Image hudImage;
    static final int hudHeight = 40;
    /** Race time (1/4096 s), counted while racing. */
    static int raceTime;

    /** Clears the HUD and the sound loop for a new race. */
    static void resetHud()
    {
        raceTime = messageTimer = hintTimer = popupTimer = 0;
        stopMusic();
        refreshHud();
    }

    /**
     * The HUD: the top band (gear, lap, cash), redrawn through a pixel target only when dirtyFlags
     * marks a change; speed, position, time and the boost gauge; the countdown or result,
     * banners, messages, popups and hints while their times (run down by step) last.
     */
    static void drawHud(Graphics g)
    {
        SpriteRenderer font = sprites[36];
        if (font == null || hudHidden)
            return;
        if (dirtyFlags != 0 || hudPixels == null)
        {
            // Allocated once, at screenWidth * hudHeight, which is 12800 ints for a width of 320.
            if (hudPixels == null)
                hudPixels = new int[screenWidth * hudHeight];
            fillArray(hudPixels, 0);
            // Must be undone before anything else draws, or that drawing lands in hudPixels too.
            SpriteRenderer.setTarget(hudPixels, screenWidth, hudHeight, 1);
            font.drawText(g, "GEAR " + player.gear, 4, 16, 0);
            // Clamped to 1 to lapCount: a rolling start shows lap 1 before the line, and a
            // finished race shows lapCount.
            font.drawText(g, "LAP " + Math.max(1, Math.min(player.cycle, lapCount)) + "/" + lapCount, 4, 28, 0);
            if (cash != 0)
                font.drawText(g, "CASH " + formatNumber(cash), 316, 28, Graphics.RIGHT);
            SpriteRenderer.setTarget(null, 0, 0, 0);
            hudImage = createImage(hudPixels, screenWidth, hudHeight, true);
            dirtyFlags = 0;
        }
        g.drawImage(hudImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        // speed * 36 / 10 >> 12 is km/h, truncated, so toSpeed(10) shows 9.
        font.drawText(g, (player.speed * 36 / 10 >> 12) + " KM/H", 4, 4, 0);
        font.drawText(g, "POS " + (player.racePos + 1) + "/" + units.length, 316, 4, Graphics.RIGHT);
        int s = raceTime >> 12;
        // Tenths come from the fraction: 75.5 s shows TIME 1:15.5.
        font.drawText(g, "TIME " + s / 60 + (s % 60 < 10 ? ":0" : ":") + s % 60 + "." + ((raceTime & 4095) * 10 >> 12),
                316, 16, Graphics.RIGHT);
        // The boost gauge: a block a gauge unit (stage n costs n units), at least up to stage 5.
        font.drawText(g, "BOOST", 4, 226, 0);
        // Normally 15 blocks; more if stage 5 costs more than a full gauge holds.
        int blocks = Math.max(boostGaugeFull, getUpgradeValue(5, 5) << 12) >> 12;
        for (int i = 0; i < blocks; i++)
        {
            // Block i shows the gauge beyond i units, capped at one unit and drawn up to 9 pixels
            // wide.
            int part = Math.min(Math.max(boostGauge - (i << 12), 0), 4096);
            g.setColor(0xf0c020);
            fillRect(g, 49 + i * 12, 227, part * 9 >> 12, 8);
            g.setColor(0xf8f8f8);
            drawRect(g, 48 + i * 12, 226, 10, 9);
        }
        String big = null;
        // The countdown rounds up: 3 at the start and still 1 in the last second, while 4097 shows
        // 2. finished is tested before the state, so a finished race shows its place in state 30
        // too.
        if (gameState == 28)
            big = String.valueOf((countdown + 4095) >> 12);
        else if (finished)
            big = resultValue > 0 ? "FINISH " + resultValue : "RACE OVER";
        else if (gameState == 31 || gameState == 30)
            big = "RACE OVER";
        else if (bannerTimer > 0)
        {
            bannerTimer--;
            big = banner;
        }
        if (big != null)
            font.drawText(g, big, 160, 76, Graphics.HCENTER);
        if (messageTimer > 0)
            font.drawText(g, message, 160, 124, Graphics.HCENTER);
        if (popupTimer > 0)
            sprites[popupFont].drawText(g, popup, 160, popupY, Graphics.HCENTER);
        if (hintTimer > 0)
        {
            short[] lines = font.wrapText(hint, 296, false);
            setAlphaColor(0xa0000000);
            // The box height comes from the first wrapped line only, plus 8. Its alpha of 0xa0
            // makes span draw it as an image on the Graphics.
            fillRectAlpha(g, 8, 42, 304, font.getTextHeight(lines[0]) + 8);
            font.drawWrapped(g, hint, lines, 160, 46, 0, 0, Graphics.HCENTER, 0, false);
        }
    }
}
