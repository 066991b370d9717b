import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The opponents' AI states and each race mode's, level type's and difficulty's own rules. */
public class ModeRulesTest
{
    /** A race of races.txt (by index) or a race line of the test's own, after the countdown. */
    static void start(String race)
    {
        ContactTest.held = 0;
        // -1 has every bit set, so this releases all keys.
        Game.releaseKeys(-1);
        Game.random.setSeed(1);
        // A race without '|' is an index into races.txt; otherwise it is a full race line.
        Game.startRace(race.indexOf('|') < 0 ? Game.readLines("/races.txt")[Integer.parseInt(race)] : race);
        while (Game.gameState == 28)
            Game.step(ContactTest.frame);
    }

    static boolean charging()
    {
        for (int i = 0; i < Game.units.length; i++)
            if (Game.units[i].kind == 1 && Game.units[i].driveState == 4)
                return true;
        return false;
    }

    @Test
    public void gridLeadersGatherThenTheFieldRegroupsAroundAFrontRunnerOnLapOne()
    {
        // A circuit race (mode 0): the first four off the grid boost (AI state 1). Once one of them
        // is 10 cells ahead of the player and 8 clear of the car behind it, it and the cars ahead of
        // it are gathered 8 cells apart, at 80 % of the player's pace, and follow (state 2).
        start("Circuit|track=0 mode=0 laps=3 opponents=5 car=0");
        int pace;
        // pace is the player's speed from before the frame in which the leader leaves state 3.
        do
        {
            pace = Game.player.speed;
            ContactTest.drive(0, 0);
        }
        while (Game.units[0].driveState == 3);
        for (int k = 0; k < 2; k++)
        {
            // For k = 0 and 1, each of the first three cars is exactly 8 cells ahead of the next.
            assertEquals(8, Game.units[k].cellX - Game.units[k + 1].cellX);
            assertEquals(pace * 80 / 100, Game.units[k].speed);
        }
        // The catch-up bump of lap 1 is 3: as soon as the player, fourth or better, passes a
        // follower, the cars ahead hold back (state 5, 95 % of its pace) and the cars behind charge
        // (state 3, drive state 4, up to 130 %), not only once the player leads.
        while (!charging() && Game.playing)
            ContactTest.drive(0, 0);
        assertEquals(1, Game.player.cycle);
        assertTrue(Game.player.racePos >= 1 && Game.player.racePos <= 3);
        ContactTest.drive(0, 0);
        boolean charge = false;
        // The cars placed ahead of the player hold back slower than the player; at least one
        // behind must charge faster than it.
        for (int i = 0; i < Game.units.length; i++)
            if (i < Game.player.racePos)
                assertTrue(Game.units[i].driveState == 2 && Game.units[i].speed < Game.player.speed);
            else
                charge |= Game.units[i].driveState == 4 && Game.units[i].speed > Game.player.speed;
        assertTrue(charge);
        // Closing on the player from behind, a charging car steps aside (60 in its own cell)
        // rather than run into it.
        boolean stepped = false;
        for (int f = 0; f < 500 && !stepped; f++)
        {
            // The array copy is shallow, so the units already show the post-step state; only y
            // keeps the old lateral positions.
            Unit[] units = Game.units.clone();
            int[] y = new int[units.length];
            for (int i = 0; i < units.length; i++)
                y[i] = units[i].posY;
            ContactTest.drive(Game.player.posY, 0);
            for (int i = 0; i < units.length; i++)
            {
                int gap = units[i].gapTo(Game.player);
                // Only a charging car less than 2048 behind the player that moved sideways by
                // exactly 60 in that frame counts.
                stepped |= units[i].driveState == 4 && gap < 0 && gap > -2048 && Math.abs(units[i].posY - y[i]) == 60;
            }
        }
        assertTrue(stepped);
    }

    @Test
    public void leadBonusRunsWhileThePlayerLeadsAndIsPaidWhenTheLeadIsLost()
    {
        // Lead Duel (mode 2): the player passes the rival on lap 1. After 3 s in front the lead
        // bonus runs, 10 points a frame.
        start("16"); // Lead Duel
        while (Game.leadBonus == 0 && Game.playing)
            ContactTest.drive(0, 0);
        for (int f = 0; f < 25; f++)
            ContactTest.drive(0, 0);
        // The bonus runs for the frame it starts plus 25 more, 26 frames at 10 points each: 260.
        assertEquals(26 * 10, Game.fromFixed(Game.leadPoints));
        // Braking lets the rival by: the points are paid once, shown and counted as a bonus.
        int bonus = Game.stats[7][1];
        int points = 0;
        while (Game.leadBonus > 0 && !Game.gameOver)
        {
            // points is read before each braking frame, so it holds the last value before the
            // payout.
            points = Game.fromFixed(Game.leadPoints);
            ContactTest.drive(0, Game.keyBrake);
        }
        assertTrue(Game.lead <= 0);
        assertEquals(bonus + points, Game.stats[7][1]);
        assertEquals("+ " + points, Game.popup);
        assertEquals(0, Game.leadPoints);
    }

    @Test
    public void oneOnOneRivalShadowsThePlayerAndComesBackTwelveCellsAhead()
    {
        // A duel (mode 3, rolling start): the single rival goes from the grid straight to
        // following (state 2) and duelling (state 4): from up to four cells ahead it moves into
        // the player's line, wherever the player drives.
        start("Duel|track=1 mode=3 laps=3 opponents=1 car=7 difficulty=4");
        Unit rival = Game.units[1];
        while (Game.waiting)
            ContactTest.drive(-400, 0);
        for (int lane = 0; lane < 4; lane++)
        {
            boolean shadowed = false;
            for (int f = 0; f < 100; f++)
            {
                // The player switches sides each 100 frames; matches count only after frame 50 so
                // the rival has time to move over.
                ContactTest.drive(lane % 2 == 0 ? 400 : -400, 0);
                int gap = rival.gapTo(Game.player);
                shadowed |= f > 50 && gap > 0 && gap <= 4096 && Math.abs(rival.posY - Game.player.posY) < 50;
            }
            assertTrue(shadowed);
        }
        // Rammed into a wreck, it falls behind; when it is back it is placed 12 cells ahead of the
        // player, slower than the player, to be caught again.
        while (!rival.dead && Game.playing)
            ContactTest.steerInto(true);
        while (rival.dead && Game.playing)
            ContactTest.drive(0, 0);
        // A tolerance of one cell allows for the frame the rival returns on.
        assertEquals(12, rival.cellX - Game.player.cellX, 1);
        assertTrue(rival.speed < Game.player.speed);
    }

    @Test
    public void levelTypeFiveLetsThePlayerKeepItsSpeedThroughAProp()
    {
        // Harbour Cash Run (race mode 1, level type 5): the large prop at cell 106 pays its cash and
        // leaves the speed; on level type 0 the same hit halves it.
        String line = Game.readLines("/races.txt")[1];
        // The loop runs level 5, then level 0, then stops at -5.
        for (int level = 5; level >= 0; level -= 5)
        {
            start(line.replace("level=5", "level=" + level));
            ContactTest.driveTo(1, 102, 750);
            int speed = 0;
            while (Game.cash == 0 && Game.playing)
            {
                // speed is taken in the frame before the cash is paid, so the check measures that
                // one hit.
                speed = Game.player.speed;
                ContactTest.drive(750, 0);
            }
            assertEquals(level == 5, Game.player.speed > speed * 3 / 4);
        }
    }

    @Test
    public void levelTypeTwoKeepsADriftGoingAlongTheRoadEdge()
    {
        // Drift Master (level type 2) driven with the drift key of each bend held, steering hard to
        // one side and then the other: drifts run into the road edges. On level type 0 each scrape
        // ends the drift (bumpedWall) while the bend and the speed would keep it; on level 2 none.
        String line = Game.readLines("/races.txt")[4];
        for (int level = 2; level >= 0; level -= 2)
        {
            start(line.replace("level=2", "level=" + level));
            int ended = 0;
            for (int f = 0; f < 400; f++)
            {
                int drift = Game.player.driftDir;
                // The player switches between the two sides every 100 frames.
                DrivingTest.drive(f / 100 % 2 == 0 ? 3000 : -3000, true);
                // drift * curve < 0 means the drift matched the bend. Counted are drifts that
                // ended while the bend and the speed would have kept them going.
                if (drift * Game.curves[Game.player.cellX] < 0 && Game.player.driftDir == 0
                        && Game.player.speed >= Settings.driftMinSpeed)
                    ended++;
            }
            assertEquals(level == 0, ended > 0);
        }
    }

    @Test
    public void raceModeSixMakesTheBoostAuraLastHalfAsLongAgain()
    {
        // Drift Master's line (driftboost 2) as race mode 6 and mode 0: the first drift, started
        // with the bend's drift key, starts boost stage 3, whose aura timer is 1.5 times as long
        // in mode 6 (both counted down by one frame already).
        int[] aura = new int[7];
        for (int mode = 6; mode >= 0; mode -= 6)
        {
            start(Game.readLines("/races.txt")[4].replace("mode=4", "mode=" + mode));
            while (Game.player.driveState != 3 && Game.playing)
                DrivingTest.drive(0, true);
            // The frame already counted off is added back so the two timers compare in full.
            aura[mode] = Game.player.boostTimer + ContactTest.frame;
        }
        // The division truncates, so aura[0] * 3 / 2 must match exactly.
        assertEquals(aura[0] * 3 / 2, aura[6]);
    }

    @Test
    public void onLevelZeroThePoliceCarSparesAPlayerAboveThirtyKmhThenTimesOutAndEndsTheRound()
    {
        // The kind-3 police car comes up beside a player held at 30-34 km/h with the brake key
        // (it draws level only below about 34 km/h, one unit update behind the player). Level 0's
        // limit is 30 km/h, so it never busts (level 7's 80 km/h does, PursuersTest); it retreats
        // after escortTimeout, and its retreat ends the round in state 0.
        start("Cop|track=0 laps=2 car=4 cop=1");
        for (int f = 0; f < 1100 && Game.gameState == 29; f++)
            ContactTest.drive(0, Game.player.speed > Game.toSpeed(34) ? Game.keyBrake : 0);
        assertEquals(0, Game.gameState);
        assertFalse(Game.playing || Game.copUnit.active);
        assertTrue(Game.player.speed > Game.toSpeed(30));
    }

    /** Game's own drawing of a race after 100 frames on the road centre. */
    static int[] frame(String line)
    {
        start(line);
        for (int f = 0; f < 100; f++)
            ContactTest.drive(0, 0);
        ScreenTest.paint();
        return ScreenTest.px.clone();
    }

    @Test
    public void difficultyThreeDrawsTheAlternateBodiesWhileThePlayersPaletteIsTheFirst()
    {
        // Bonus Stage (difficulty 3, car 0 of palette frame 0): the cars are drawn with their
        // alternate body cells (12 on: a white stripe across the body). A player's car of another
        // palette leaves every car on its plain cells.
        ScreenTest.device();
        String line = Game.readLines("/races.txt")[13];
        int[] alternate = frame(line);
        int[] plain = frame(line.replace("difficulty=3", "difficulty=0"));
        int stripe = 0;
        for (int i = 0; i < plain.length; i++)
            if (alternate[i] != plain[i])
            {
                // The mask drops the alpha byte; every changed pixel must be the stripe's colour.
                assertEquals(0xf0f0f0, alternate[i] & 0xffffff);
                stripe++;
            }
        assertTrue(stripe >= 40);
        line = line.replace("car=0", "car=1");
        // With palette 1 the difficulty changes nothing in the drawing.
        assertArrayEquals(frame(line.replace("difficulty=3", "difficulty=0")), frame(line));
    }
}
