import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Opponents, ranks, laps, the finish and the modes' own rules, raced from the race list. */
public class RaceModesTest
{
    /**
     * 40 ms in 1/4096 s is 40 * 4096 / 1000 = 163.84, truncated to 163, so a frame is just under
     * 40 ms.
     */
    static final int frame = (40 << 12) / 1000;

    static void start(int race)
    {
        // Seeding with the race index makes each race repeat from run to run.
        Game.random.setSeed(race);
        Game.startRace(Game.readLines("/races.txt")[race]);
    }

    /** One frame, steering back to the road centre as a player keeping off the walls would. */
    static void step()
    {
        Game.releaseKeys(Game.keySteerRight | Game.keySteerLeft);
        // A 150-unit dead band either side of the centre; inside it no steering key is held.
        if (Game.player.posY > 150)
            Game.pressKeys(Game.keySteerLeft);
        else if (Game.player.posY < -150)
            Game.pressKeys(Game.keySteerRight);
        Game.step(frame);
    }

    /**
     * Counts the units of kind 1 in drive state 3, the boost.
     */
    static int boosting()
    {
        int n = 0;
        for (int i = 0; i < Game.units.length; i++)
            if (Game.units[i].kind == 1 && Game.units[i].driveState == 3)
                n++;
        return n;
    }

    @Test
    public void opponentsBoostOffTheGridAndKeepThePlayersPace()
    {
        start(2); // mode 2: the whole field starts boosted
        while (Game.gameState == 28)
            step();
        step();
        // Every unit but the player, so the player is the one unit not counted.
        assertEquals(Game.units.length - 1, boosting());
        start(5); // mode 5: only the first four places boost
        while (Game.gameState == 28)
            step();
        step();
        assertTrue(boosting() > 0 && boosting() <= 4);
        int fastest = 0;
        for (int f = 0; f < 600; f++)
        {
            step();
            for (int i = 0; i < Game.units.length; i++)
                if (Game.units[i].kind == 1)
                    fastest = Math.max(fastest, Game.units[i].speed);
        }
        assertTrue(fastest > Game.toSpeed(160));
    }

    @Test
    public void rollingStartHoldsTheFieldUntilThePlayerCrossesTheLine()
    {
        start(8); // mode 8, rolling start
        assertTrue(Game.waiting);
        for (int f = 0; f < 200 && Game.player.driveState == 1; f++)
        {
            int before = Game.player.speed;
            boolean racing = Game.gameState == 29;
            step();
            // Each opponent copies the player's speed as it stands when the opponent is updated.
            if (racing && Game.player.driveState == 1)
                for (int i = 0; i < Game.units.length; i++)
                    assertTrue(Game.units[i].speed == before || Game.units[i].speed == Game.player.speed);
        }
        assertEquals(1, Game.player.cycle);
        assertFalse(Game.waiting);
        for (int f = 0; f < 20; f++)
            step();
        boolean own = false;
        for (int i = 0; i < Game.units.length; i++)
            own |= Game.units[i].speed != Game.player.speed;
        assertTrue(own);
    }

    @Test
    public void lapsAreAnnouncedAndTheFinishKeepsThePlace()
    {
        // Lead the Pack without its roadblock, which would stop the player before the finish.
        Game.random.setSeed(2);
        Game.startRace("Laps|track=1 mode=2 laps=3 opponents=6 car=3");
        String laps = "";
        // Checked each frame, so the race must never stop playing before the finish.
        while (!Game.finished)
        {
            String banner = Game.banner;
            step();
            if (!banner.equals(Game.banner))
                laps += Game.banner + ";";
            assertTrue(Game.playing);
        }
        assertEquals("LAP 2/3;FINAL LAP;", laps);
        int place = Game.resultValue;
        // resultValue is the 1-based place; racePos counts from 0.
        assertEquals(Game.player.racePos + 1, place);
        while (Game.playing)
            step();
        assertEquals(30, Game.gameState);
        assertEquals(place, Game.resultValue);
    }

    @Test
    public void wreckedOpponentsComeBackOrStayOutByMode()
    {
        // Mode 5: a wreck ahead of the player is put back in the race, one behind only gets up.
        start(5);
        int seen = 0;
        for (int f = 0; f < 1500 && Game.playing; f++)
        {
            // The clone is shallow, so units[i] is the same object after the step; only the array
            // order is frozen.
            Unit[] units = Game.units.clone();
            boolean[] wrecked = new boolean[units.length];
            boolean[] ahead = new boolean[units.length];
            for (int i = 0; i < units.length; i++)
            {
                // A wreck is dead with no hit points left. A unit that is dead but still has
                // points does not count.
                wrecked[i] = units[i].dead && units[i].hitPoints == 0;
                // racePos + 1 is the unit's place, compared with the player's place taken before
                // the step.
                ahead[i] = units[i].racePos + 1 <= Game.playerPlace;
            }
            step();
            for (int i = 0; i < units.length; i++)
                if (wrecked[i] && !units[i].dead)
                {
                    // A wreck ahead of the player comes back at full hit points; one behind comes
                    // back at 0.
                    assertEquals(ahead[i] ? units[i].maxHitPoints : 0, units[i].hitPoints);
                    seen++;
                }
        }
        assertTrue(seen > 0);
        // Mode 9: a wreck stays out for the rest of the race.
        start(9);
        Unit out = null;
        for (int f = 0; f < 1500 && out == null; f++)
        {
            step();
            for (int i = 0; i < Game.units.length; i++)
                if (!Game.units[i].active)
                    out = Game.units[i];
        }
        assertNotNull(out);
        for (int f = 0; f < 300; f++)
            step();
        assertTrue(out.dead && !out.active);
    }
}
