import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Races started from the race list through Game's own setup and frame step. */
public class RaceTest
{
    /** One 40 ms frame in the loop's dt unit (1/4096 s). */
    static final int frame = (40 << 12) / 1000;

    /** Sets up a race of races.txt and runs the countdown. */
    static void start(int race)
    {
        // The seed is the race index, so each race repeats, and ScreenTest's races match these.
        Game.random.setSeed(race);
        Game.startRace(Game.readLines("/races.txt")[race]);
        // Leaves state 28, the countdown, so the case starts in the race itself.
        while (Game.gameState == 28)
            Game.step(frame);
    }

    static void run(int frames)
    {
        for (int i = 0; i < frames; i++)
            Game.step(frame);
    }

    @Test
    public void playerDrivesSteersAndBrakes()
    {
        start(0);
        assertEquals(29, Game.gameState);
        int cell = Game.player.cellX;
        run(50);
        assertTrue(Game.player.speed > 0);
        assertTrue(Game.player.cellX > cell);
        int y = Game.player.posY;
        Game.pressKeys(Game.keySteerRight);
        run(10);
        Game.releaseKeys(Game.keySteerRight);
        // The lateral position is read only after the key is let go, so the ten steered frames
        // must have moved it.
        assertNotEquals(y, Game.player.posY);
        int speed = Game.player.speed;
        Game.pressKeys(Game.keyBrake);
        run(10);
        Game.releaseKeys(Game.keyBrake);
        assertTrue(Game.player.speed < speed);
    }

    @Test
    public void raceEndsAndHandsBackToTheList()
    {
        start(2);
        for (int i = 0; i < 20000 && Game.playing; i++)
            Game.step(frame);
        assertFalse(Game.playing);
    }
}
