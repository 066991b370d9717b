import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * What the player sees and hears: the projected road and units, each part's drawing, the HUD,
 * SpriteRenderer as Game uses it, and the sounds. Frames are painted by Game's own paint into an
 * image of MicroEmulator's headless device and read back.
 */
public class ScreenTest
{
    static final int frame = (40 << 12) / 1000;
    static final int white = 0xf8f8f8;
    static Game game;
    static Image image;
    /**
     * One int per pixel of the 320x240 frame, row after row.
     */
    static int[] px = new int[320 * 240];

    @BeforeClass
    public static void device()
    {
        org.microemu.device.j2se.J2SEDevice device = new org.microemu.device.j2se.J2SEDevice();
        // The device is set and initialised before the Game and the image are made, since both
        // draw through the current device.
        org.microemu.device.DeviceFactory.setDevice(device);
        device.init(new org.microemu.EmulatorContext()
        {
            org.microemu.device.DeviceDisplay display = new org.microemu.device.j2se.J2SEDeviceDisplay(this);
            org.microemu.device.FontManager fonts = new org.microemu.device.j2se.J2SEFontManager();
            // With no display component the device runs headless; painting goes only into images.
            public org.microemu.DisplayComponent getDisplayComponent() { return null; }
            public org.microemu.device.InputMethod getDeviceInputMethod() { return new org.microemu.device.j2se.J2SEInputMethod(); }
            public org.microemu.device.DeviceDisplay getDeviceDisplay() { return display; }
            public org.microemu.device.FontManager getDeviceFontManager() { return fonts; }
            // Resources are looked up from the classpath root.
            public java.io.InputStream getResourceAsStream(String name) { return ScreenTest.class.getResourceAsStream("/" + name); }
            public boolean platformRequest(String url) { return false; }
        }, "org/microemu/device/default/device.xml");
        game = new Game();
        image = Image.createImage(320, 240);
    }

    static void start(int race)
    {
        Game.releaseKeys(-1);
        Game.random.setSeed(race);
        Game.startRace(Game.readLines("/races.txt")[race]);
    }

    static void run(int frames)
    {
        // Stops early once the race hands back to the list, so later frames don't step a finished
        // game.
        for (int i = 0; i < frames && Game.playing; i++)
            Game.step(frame);
    }

    /** Drives the drift park: the drift key of each bend is held while the player is on it. */
    static void drift(int frames)
    {
        for (int i = 0; i < frames && Game.playing; i++)
        {
            // A bend's sign picks the drift key: positive holds drift left, negative drift right,
            // and a straight holds neither.
            int curve = Game.curves[Game.player.cellX];
            Game.releaseKeys(Game.keyDriftLeft | Game.keyDriftRight);
            Game.pressKeys(curve > 0 ? Game.keyDriftLeft : curve < 0 ? Game.keyDriftRight : 0);
            Game.step(frame);
        }
        Game.releaseKeys(Game.keyDriftLeft | Game.keyDriftRight);
    }

    static void paint()
    {
        game.paint(image.getGraphics());
        image.getRGB(px, 0, 320, 0, 0, 320, 240);
    }

    static int at(int x, int y)
    {
        // Drops the alpha byte, so only the RGB value is compared.
        return px[y * 320 + x] & 0xffffff;
    }

    /** Pixels of one colour inside a box (clipped to the screen). */
    static int count(int rgb, int x0, int y0, int x1, int y1)
    {
        int n = 0;
        for (int y = Math.max(0, y0); y < Math.min(240, y1); y++)
            for (int x = Math.max(0, x0); x < Math.min(320, x1); x++)
                if (at(x, y) == rgb)
                    n++;
        return n;
    }

    /** True when every white pixel that draw makes on a blank image is white in the last frame. */
    static boolean shows(java.util.function.Consumer<Graphics> draw)
    {
        // The text or shape is drawn alone on a blank image to learn which pixels it whitens.
        Image ref = Image.createImage(320, 240);
        draw.accept(ref.getGraphics());
        int[] rp = new int[320 * 240];
        ref.getRGB(rp, 0, 320, 0, 0, 320, 240);
        int glyphs = 0;
        for (int i = 0; i < rp.length; i++)
            if ((rp[i] & 0xffffff) == white)
            {
                if ((px[i] & 0xffffff) != white)
                    return false;
                glyphs++;
            }
        // A drawing that whitens no pixel never counts as shown.
        return glyphs > 0;
    }

    /** True when text in the HUD font at x, y shows in the last frame. */
    static boolean shows(String text, int x, int y, int anchor)
    {
        return shows(g -> Game.sprites[36].drawText(g, text, x, y, anchor));
    }

    @Test
    public void roadAndUnitsAreProjectedAndDrawnFarToNear()
    {
        start(0);
        paint();
        Unit p = Game.player;
        assertEquals(0x6ca6e8, at(160, 60));
        // The mask drops the low bits of each channel, so the road's shading can't fail the grey
        // check.
        assertEquals(0x606060, at(p.baseX + 30, 236) & 0xf0f0f0);
        // The row of the player's cell, wrapped by track length. For example, cell 3 with
        // trackX[0] at 10 on a 100-cell track gives row 93.
        int row = (p.cellX - Game.trackX[0] + Game.trackLength) % Game.trackLength;
        assertTrue(p.projectPoint(row));
        // viewRows is one past the last drawn row, so its point can't be projected.
        assertFalse(p.projectPoint(Game.viewRows));
        for (int i = 0; i < Game.units.length; i++)
            if (Game.units[i] != p)
                assertTrue(Game.units[i].centerY <= p.centerY);
        assertEquals(0xd02020, at(p.baseX, p.centerY - 8));
        // A car just ahead that overlaps the player's car is covered by it, the nearer one (its
        // red body or dark glass).
        run(75);
        for (int f = 0; f < 200; f++)
        {
            // kept near the middle of the road, as a player steers
            Game.releaseKeys(Game.keySteerLeft | Game.keySteerRight);
            Game.pressKeys(p.posY + p.angle * 8 > 100 ? Game.keySteerLeft : p.posY + p.angle * 8 < -100 ? Game.keySteerRight : 0);
            run(1);
            paint();
            for (int i = 0; i < Game.units.length; i++)
            {
                Unit u = Game.units[i];
                // A unit within 10 pixels sideways and 2 to 21 pixels above the player's centre
                // overlaps the player's car.
                if (u != p && Math.abs(u.baseX - p.baseX) < 10 && u.centerY > p.centerY - 21 && u.centerY < p.centerY - 2)
                {
                    int c = at(u.baseX, u.centerY - 1);
                    assertTrue(c == 0xd02020 || c == 0x203040);
                    return;
                }
            }
        }
        throw new AssertionError("no car overlapped the player");
    }

    @Test
    public void hudShowsSpeedGearLapRankTimeGaugeAndPopups()
    {
        start(1);
        paint();
        assertTrue(shows("3", 160, 76, Graphics.HCENTER));
        // Speed * 36 / 10 >> 12 gives km/h. For example, 81920 becomes 294912, and 294912 >> 12 is
        // 72.
        assertTrue(shows((Game.player.speed * 36 / 10 >> 12) + " KM/H", 4, 4, 0));
        assertTrue(shows("GEAR " + Game.player.gear, 4, 16, 0));
        assertTrue(shows("LAP 1/2", 4, 28, 0));
        assertTrue(shows("POS 1/1", 316, 4, Graphics.RIGHT));
        assertTrue(shows("TIME 0:00.0", 316, 16, Graphics.RIGHT));
        assertTrue(shows("BOOST", 4, 226, 0));
        // Painting clears every dirty flag.
        assertEquals(0, Game.dirtyFlags);
        while (Game.gameState == 28)
            run(1);
        run(25);
        paint();
        // 25 frames of 163 make 4075 units, just under a second, and the clock truncates that to
        // 0:00.9.
        assertTrue(shows("TIME 0:00.9", 316, 16, Graphics.RIGHT));
        // A full gauge unit fills its block; the gauge shows 3.5 units.
        Game.boostGauge = 3 << 12 | 2048;
        paint();
        // Three full 9 x 8 blocks and one half block 4 pixels wide: 216 + 32 = 248 pixels.
        assertEquals(9 * 8 * 3 + 4 * 8, count(0xf0c020, 48, 226, 110, 236));
        Game.boostGauge = 0;
        // The cash pickup: its popup, then the cash in the top band, which the gear change redraws
        for (int i = 0; i < 2000 && Game.cash == 0; i++)
            run(1);
        paint();
        assertTrue(shows("+ 1,000", 160, 94, Graphics.HCENTER));
        assertTrue(shows("CASH 1,000", 316, 28, Graphics.RIGHT));
        assertTrue(shows((Game.player.speed * 36 / 10 >> 12) + " KM/H", 4, 4, 0));
        assertTrue(shows("GEAR " + Game.player.gear, 4, 16, 0));
        // After 38 more frames, about 1.5 s, the popup must be gone.
        for (int i = 0; i < 38; i++)
        {
            run(1);
            paint();
        }
        assertFalse(shows("+ 1,000", 160, 94, Graphics.HCENTER));
    }

    @Test
    public void rankDigitsMarkersMessagesHintsAndBanners()
    {
        // Position digits over the opponents (the player starts fifth) and, in mode 2, markers.
        start(0);
        paint();
        for (int i = 0; i < Game.units.length; i++)
            if (Game.units[i].racePos >= 2 && Game.units[i] != Game.player)
            {
                Unit u = Game.units[i];
                assertTrue(count(white, u.baseX - 6, u.centerY - 60, u.baseX + 6, u.centerY - 12) > 0);
            }
        // A head-on crash into traffic: the message, the hint, then the result.
        for (int i = 0; i < 3000 && !Game.player.dead; i++)
            run(1);
        paint();
        assertTrue(shows(Game.text(1118), 160, 124, Graphics.HCENTER));
        assertTrue(shows(g -> Game.sprites[36].drawWrapped(g, Game.text(7), Game.sprites[36].wrapText(Game.text(7), 296, false),
                160, 46, 0, 0, Graphics.HCENTER, 0, false)));
        while (Game.gameState == 29)
            run(1);
        paint();
        assertTrue(shows("RACE OVER", 160, 76, Graphics.HCENTER));
        start(2);
        paint();
        for (int i = 1; i < Game.units.length; i++)
            assertTrue(count(0xe02020, Game.units[i].baseX - 10, Game.units[i].centerY - 60, Game.units[i].baseX + 10, Game.units[i].centerY) > 0);
        // Drift banners of the drift park.
        start(4);
        for (int i = 0; i < 3000 && Game.banner.length() == 0; i++)
            drift(1);
        paint();
        assertTrue(shows(Game.text(1093), 160, 76, Graphics.HCENTER));
    }

    @Test
    public void playerCarPartsSkidMarksSmokeAndFinishMarks()
    {
        start(4);
        int drifting = 0;
        while (drifting < 10)
        {
            drift(1);
            // Counts consecutive frames of drift; any frame without one starts the count again.
            drifting = Game.player.driftDir != 0 ? drifting + 1 : 0;
        }
        paint();
        Unit p = Game.player;
        assertTrue(count(0x8030b0, p.baseX - 24, p.centerY - 24, p.baseX + 24, p.centerY) > 400);
        assertTrue(count(0xf0d020, p.baseX - 6, p.centerY - 8, p.baseX + 6, p.centerY) > 0);
        // skid marks (drawSkidMarks) run down from the rear wheels, with the smoke of the drift
        assertTrue(count(0x505050, p.baseX - 40, p.centerY, p.baseX + 40, 240) > 100);
        assertTrue(count(0x404040, p.baseX - 40, p.centerY, p.baseX + 40, 240) > 20);
        assertTrue(count(0xc0c0c0, p.baseX - 40, p.centerY - 10, p.baseX + 40, 240) > 0);
        // after the drift the smoke is drawn at the wheels (drawParticles) until it dies out
        while (Game.player.driftDir != 0)
            run(1);
        paint();
        assertTrue(count(0xc0c0c0, p.baseX - 40, p.centerY - 20, p.baseX + 40, p.centerY + 10) > 0);
        // the finished race: the end-view mark under the car and the place
        while (Game.gameState != 30)
            drift(1);
        paint();
        assertEquals(0xf0f0f0, at(p.baseX, p.centerY + 4));
        assertTrue(shows("FINISH 1", 160, 76, Graphics.HCENTER));
    }

    @Test
    public void wreckDeathEffectAndHitMarker()
    {
        // Harbour Cash Run has the road to itself: held against the right edge, the car runs into
        // the roadworks barrier.
        start(1);
        Game.pressKeys(Game.keySteerRight);
        while (!Game.player.dead)
            run(1);
        Game.releaseKeys(Game.keySteerRight);
        run(1);
        paint();
        Unit p = Game.player;
        assertTrue(count(0xfff060, p.baseX - 10, p.centerY - 20, p.baseX + 10, p.centerY + 5) > 0);
        run(5);
        paint();
        assertTrue(count(0xfff060, p.baseX - 10, p.centerY - 20, p.baseX + 10, p.centerY + 5) == 0);
        // Scraping the road edge claims a marker (the scrape's or the damage smoke's), held for its
        // time and let go.
        start(1);
        p = Game.player;
        Game.pressKeys(Game.keySteerRight);
        while (Unit.markerFrame == 0)
            run(1);
        paint();
        assertTrue(count(0xb0b0b0, p.baseX - 30, p.centerY - 40, p.baseX + 30, p.centerY + 10) > 0);
        int held = 0;
        while (Unit.markerFrame > 0)
        {
            run(1);
            held++;
        }
        Game.releaseKeys(Game.keySteerRight);
        // The marker is either the scrape's, held for half of fixedFortyPct, or the damage
        // smoke's, held for damageSmokeTime; both are converted to frames.
        assertTrue(held == (FixedPointThresholds.fixedFortyPct >> 1) / frame || held == Tuning.damageSmokeTime / frame);
    }

    @Test
    public void spriteRendererTextPixelTargetSizedCellsAndPalettes()
    {
        start(4);
        SpriteRenderer font = Game.sprites[36];
        font.measureText("LAP 1/3", null);
        // "LAP 1/3" is 6 * 8 + 6 = 54 pixels wide.
        assertEquals(6 * 8 + 6, SpriteRenderer.textWidth);
        short[] lines = font.wrapText(Game.text(7), 296, false);
        // Entry 0 is the line count. Entries 2 and 5 are the two lines' widths: each fits in 296,
        // but together they would not.
        assertEquals(2, lines[0]);
        assertTrue(lines[2] <= 296 && lines[5] <= 296 && lines[2] + lines[5] > 296);
        // A group and a sequence frame drawn into a pixel target at 100 % and at 50 %.
        int[] target = new int[100 * 80];
        Game.bufferGraphics = image.getGraphics();
        // From here until the target is reset, drawing goes into the 100 x 80 int array, not the
        // image.
        SpriteRenderer.setTarget(target, 100, 80, 1);
        Game.sprites[75].drawCellSized(Game.bufferGraphics, 0, 50, 20, 0, 100);
        Game.sprites[75].drawCellSized(Game.bufferGraphics, 0, 50, 40, 0, 50);
        Game.sprites[0].drawSequenceFrameSized(Game.bufferGraphics, 0, 3, 50, 80, 0, 50);
        SpriteRenderer.setTarget(null, 0, 0, 0);
        int[] rows = new int[80];
        for (int i = 0; i < target.length; i++)
            if (target[i] != 0)
                rows[i / 100]++;
        // A 60 x 16 group at 100 %, the same group at 30 x 8 at 50 %, and a 16 x 16 frame: 960 +
        // 240 + 256 = 1456 pixels.
        assertEquals(60 * 16 + 30 * 8 + 16 * 16, java.util.Arrays.stream(rows).sum());
        assertEquals(60, rows[10]);
        assertEquals(30, rows[36]);
        assertEquals(16, rows[70]);
        // The player's car: its palette frames are loaded and the recoloured frame is cached.
        SpriteRenderer body = Game.sprites[Game.unitDefs[Game.player.actionId][4]];
        assertEquals(8, body.frameCount);
        assertTrue(body.hasImageCache(Game.player.bodyPalette));
    }

    @Test
    public void soundsOfTheCues()
    {
        // A wreck sounds for its tone's length (400 ms).
        start(0);
        while (!Game.player.dead)
            run(1);
        assertTrue(Game.isSoundPlaying(13));
        // Ten frames, about 400 ms, is the wreck tone's length, so by then it has stopped.
        run(10);
        assertFalse(Game.isSoundPlaying(13));
        // A drift: the skid, and sound 0 looping from the combo's start until another of its
        // channel (the combo closing or the engine) takes over.
        start(4);
        while (Game.player.driftDir == 0)
            drift(1);
        assertTrue(Game.isSoundPlaying(12));
        assertEquals(0, Game.loopId);
        for (int i = 0; i < 10; i++)
        {
            drift(1);
            assertTrue(Game.loopId != 0 || Game.isSoundPlaying(0));
        }
        while (Game.loopId == 0)
            drift(1);
        assertTrue(Game.isSoundPlaying(4) || Game.isSoundPlaying(0) || Game.isSoundPlaying(1));
        // A pickup jingle (priority) is not cut by a plain effect but by one that interrupts.
        Game.playSound(30, true, true);
        // A plain effect asked for while the priority jingle plays must not start.
        Game.playSound(14, false, false);
        assertFalse(Game.isSoundPlaying(14));
        // One that interrupts takes over from the jingle.
        Game.playSound(31, true, false);
        assertTrue(Game.isSoundPlaying(31));
        Game.stopSound(31);
        assertFalse(Game.isSoundPlaying(31));
    }
}
