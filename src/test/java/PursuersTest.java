import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Traffic, the police, the escorts, the helicopter and the roadblock, each started by Game in a
 * race of races.txt, through Game's own setup, frame step and paint.
 */
public class PursuersTest
{
    static Game game;
    static Image screen;

    /** The canvas and an off-screen image to paint on, on MicroEmulator's own device. */
    @BeforeClass
    public static void device()
    {
        // Shares ScreenTest's emulator device, Game and off-screen image, so this class needs no
        // device setup of its own.
        ScreenTest.device();
        game = ScreenTest.game;
        screen = ScreenTest.image;
    }

    /** One frame as the loop runs it, the player steering toward lateral position y. */
    static void frame(int y)
    {
        // Both steering keys are let go first, so at most one is held. The 20-unit dead band keeps
        // the car from flipping sides every frame.
        Game.releaseKeys(Game.keySteerRight | Game.keySteerLeft);
        if (Game.player.posY > y + 20)
            Game.pressKeys(Game.keySteerLeft);
        else if (Game.player.posY < y - 20)
            Game.pressKeys(Game.keySteerRight);
        Game.step(RaceTest.frame);
        game.paint(screen.getGraphics());
    }

    /**
     * -1 has every bit set, so no key held by an earlier case carries into this race.
     */
    static void start(int race)
    {
        Game.releaseKeys(-1);
        RaceTest.start(race);
    }

    /** Sets up a race from a line of its own, with only the parts a case needs. */
    static void start(String line)
    {
        Game.releaseKeys(-1);
        // A fixed seed makes the traffic and pursuers of a line-built race repeat from run to run.
        Game.random.setSeed(0);
        Game.startRace(line);
        // State 28 is the countdown; the case begins in the first frame of another state.
        while (Game.gameState == 28)
            Game.step(RaceTest.frame);
    }

    @Test
    public void trafficComesBothWaysAndAWreckStaysBesideThePlayer()
    {
        // Coastal Circuit's road and car with traffic alone (its opponents wreck traffic cars too).
        start("Traffic|track=0 laps=3 car=0 traffic=1");
        boolean oncoming = false;
        boolean sameWay = false;
        Unit wreck = null;
        // 600 frames of about 40 ms is about 24 s. The loop stops at the crash, so a wreck seen
        // later can't be mistaken for it.
        for (int i = 0; i < 600 && !Game.player.dead; i++)
        {
            Game.step(RaceTest.frame);
            for (int k = 0; k < Game.traffic.length; k++)
                if (Game.traffic[k].active)
                {
                    oncoming |= Game.traffic[k].speed < 0;
                    sameWay |= Game.traffic[k].speed > 0;
                    if (Game.traffic[k].dead)
                        wreck = Game.traffic[k];
                }
        }
        assertTrue(oncoming && sameWay);
        // The player ran into a car: both are wrecked, and the wreck slides beside the player.
        assertTrue(Game.player.dead);
        assertTrue(wreck != null);
        RaceTest.run(5);
        // Five frames after the crash the wreck must be in phase 3 and within 400 lateral units of
        // the player.
        assertTrue(wreck.phase == 3 && Math.abs(wreck.posY - Game.player.posY) < 400);
        RaceTest.run(200);
        // A wreck ends in state 31, not the 30 that a busting or a finish gives.
        assertEquals(31, Game.gameState);
    }

    @Test
    public void policeCarComesAfterTwentySecondsAndBustsASlowPlayer()
    {
        // Roadblock Rally (level type 7: busted below 80 km/h), driven at 30-34 km/h: the first
        // arrival waits policeDelay, as each later one does; beside the player, it busts it.
        start(7);
        int frames = 0;
        // The loop ends as soon as the race leaves state 29, that is, at the bust.
        for (; frames < 1000 && Game.gameState == 29; frames++)
        {
            // policeDelay is in the same 1/4096 s unit as the frame, so the quotient is a frame
            // count. The car must be absent up to that frame and present from the next one on.
            assertEquals(frames > Tuning.policeDelay / RaceTest.frame, Game.copUnit.active);
            // Braking above 34 km/h holds the car below the 80 km/h bust limit for the whole wait.
            ContactTest.drive(0, Game.player.speed > Game.toSpeed(34) ? Game.keyBrake : 0);
        }
        // Busted, not wrecked: the round ends, the police car falls back.
        assertEquals(30, Game.gameState);
        assertFalse(Game.player.dead);
        assertEquals(3, Game.copUnit.phase);
        RaceTest.run(100);
        assertFalse(Game.playing);
    }

    @Test
    public void pursuitChaseHoldsThePoliceCarBackThenPursuersComeFromAhead()
    {
        start(11);
        frame(0);
        assertTrue(Game.pursuitActive && Game.pursuerUnit.active && Unit.pursuer);
        assertEquals(7, Game.pursuerUnit.phase);
        boolean escaped = false;
        Unit ahead = null;
        for (int i = 0; i < 600 && ahead == null; i++)
        {
            frame(0);
            // While the chase runs, the ordinary police car must never appear.
            assertFalse(Game.copUnit.active);
            escaped |= Game.pursuerUnit.phase == 8;
            for (int k = 0; k < Game.traffic.length; k++)
                if (Game.traffic[k].active && Game.traffic[k].sprite == Game.sprites[24])
                    ahead = Game.traffic[k];
        }
        // The chase ended with the escape; the next pursuer comes from far ahead, on the player's line.
        assertTrue(escaped && !Game.pursuitActive);
        frame(0);
        // The new pursuer must start more than 2048 ahead and exactly on the player's lateral
        // line.
        assertTrue(ahead.gapTo(Game.player) > 2048);
        assertEquals(Game.player.posY, ahead.posY);
    }

    @Test
    public void bomberRunStunsThePlayer()
    {
        start(12);
        frame(0);
        assertTrue(Game.bomberUnit.active && Game.escortActive);
        boolean run = false;
        // Ends at the first stun. The bomber must have been in phase 3 at some frame before it,
        // and back in phase 1 after.
        for (int i = 0; i < 400 && Game.player.stunTimer <= 0; i++)
        {
            frame(0);
            run |= Game.bomberUnit.phase == 3;
        }
        assertTrue(run);
        assertTrue(Game.player.stunTimer > 0);
        assertEquals(1, Game.bomberUnit.phase);
    }

    @Test
    public void chaserWaitsThenStrikes()
    {
        // Aura Sprint's car and chaser alone, on the drift park: the chaser keeps the car at an
        // edge, where track 2's lane barrier would end the race before the strike.
        start("Chaser|track=3 laps=3 car=6 chaser=1");
        int waited = 0;
        for (int i = 0; i < 900 && Game.chaserUnit.phase != 5; i++)
        {
            frame(0);
            if (Game.chaserUnit.phase == 4)
                waited++;
        }
        assertTrue(waited > 30);
        // The strike falls on the road ahead of the player, near the player's line.
        for (int i = 0; i < 30 && !Game.player.dead; i++)
            frame(0);
        assertTrue(Game.player.dead);
    }

    /**
     * A frame toward y, braking down to 20 km/h while the bomb markers (186-188) are the 10 nearest
     * cells: the drop runs only then, and goes off after 3 s; a faster car passes them first.
     */
    static void slowFrame(int y)
    {
        Game.releaseKeys(Game.keyBrake);
        // Cells 176 to 186 span the markers and the ten cells before them. The brake is held there
        // only above 20 km/h, so the car crawls past without stopping.
        if (Game.player.cellX >= 176 && Game.player.cellX < 187 && Game.player.speed > Game.toSpeed(20))
            Game.pressKeys(Game.keyBrake);
        frame(y);
    }

    @Test
    public void helicopterShootsRetreatsBeforeTheTunnelAndDropsOnTheMarkers()
    {
        start(15);
        frame(-900);
        assertEquals(1, Game.copter.phase);
        boolean shot = false;
        // Cell 150 is reached before the tunnel, where the helicopter must have shot and be in
        // phase 5.
        while (Game.player.cellX < 150 && Game.playing)
        {
            slowFrame(-900);
            shot |= Game.copter.phase == 3;
        }
        assertTrue(shot);
        assertEquals(5, Game.copter.phase);
        boolean back = false;
        while (Game.player.cellX < 195 && Game.playing)
        {
            slowFrame(-900);
            back |= Game.copter.phase == 1;
        }
        assertTrue(back);
        // The drop has turned the bomb markers into the crater wall.
        assertEquals(713, Game.cellData[186 * Game.columnsPerRow] & 0xffff);
        // In hard mode the helicopter enters with the pass.
        start(12);
        frame(0);
        assertEquals(6, Game.copter.phase);
    }

    @Test
    public void roadblockAheadBlocksThePlayer()
    {
        start(2);
        RaceTest.run(1);
        // Lead the Pack, on track 1: 45 + its index in the track list, then 4 more cells.
        assertTrue(Game.roadblockUnit.active);
        // The roadblock stands 50 cells ahead: 45, plus index 1 in the track list, plus 4.
        assertEquals(50, Game.roadblockUnit.cellX - Game.player.cellX);
        // Flat start: a barrier over the whole road; the player without a boost is stopped by it.
        start(14);
        RaceTest.run(1);
        assertTrue(Game.flatStart);
        // Checked after the first frame, once the flat-start roadblock has been placed.
        assertEquals(5000, Game.roadblockUnit.bounds[5]);
        for (int i = 0; i < 400 && Game.gameState == 29; i++)
            Game.step(RaceTest.frame);
        assertEquals(1, Game.roadblockUnit.phase);
        assertEquals(30, Game.gameState);
        RaceTest.run(100);
        assertFalse(Game.playing);
    }
}
