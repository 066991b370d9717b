/*
 * Checks the player's driving through Game's race setup and frame step: rolling start, gears and
 * brake, the wall, drifts and their banners, boost stages, jumps and gravel, the camera lead and
 * coasting after the finish. Every test calls start first, because Game's state is static and
 * shared, then feeds keys through drive, driveTo or run. drive releases the steer and drift keys
 * each frame before pressing new ones, so a key held in one frame does not carry into the next
 * unless pressed again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The player's car driven with the README's keys, through Game's own race setup and frame step. */
public class DrivingTest
{
    /**
     * One frame is 40 ms in the 12-bit fixed-point time unit: (40 << 12) / 1000 = 163.
     */
    static final int frame = (40 << 12) / 1000;
    static final int steerKeys = Game.keySteerLeft | Game.keySteerRight;
    static final int driftKeys = Game.keyDriftLeft | Game.keyDriftRight;

    /** Sets up a race of races.txt and runs the countdown. */
    static void start(int race)
    {
        // Seeding with the race index makes the traffic and rivals come out the same on every run
        // of a race.
        Game.random.setSeed(race);
        Game.startRace(Game.readLines("/races.txt")[race]);
        // Game stays in state 28 through the countdown, so each test begins once the race is
        // running.
        while (Game.gameState == 28)
            Game.step(frame);
    }

    /**
     * One frame as a player drives it: steering toward the lateral position lane and, with drift,
     * holding the drift key of the curve (1 into a left bend, 3 into a right one).
     */
    static void drive(int lane, boolean drift)
    {
        Game.releaseKeys(steerKeys | driftKeys);
        // Aims at where the car is heading: lateral position plus eight times the heading, against
        // the lane, with a dead zone of ±80. At posY -250 and lane -250, an angle of 10 gives off
        // = 80 and no steer, while 11 gives 88 and steers left.
        int off = Game.player.posY + Game.player.angle * 8 - lane;
        if (off > 80)
            Game.pressKeys(Game.keySteerLeft);
        else if (off < -80)
            Game.pressKeys(Game.keySteerRight);
        // A positive curve takes the left drift key and a negative one the right; a straight (0)
        // takes none.
        int curve = Game.curves[Game.player.cellX];
        if (drift && curve != 0)
            Game.pressKeys(curve > 0 ? Game.keyDriftLeft : Game.keyDriftRight);
        Game.step(frame);
    }

    /** Drives in a lane until the player reaches a cell of a lap. */
    static void driveTo(int cycle, int cell, int lane)
    {
        // Drives on while either the lap or the cell is short of the target, for at most 5000
        // frames, so a stopped race fails an assertion instead of hanging.
        for (int i = 0; i < 5000 && (Game.player.cycle < cycle || Game.player.cellX < cell); i++)
            drive(lane, false);
        // Lets go of the keys so that they do not carry into the next run or step.
        Game.releaseKeys(steerKeys | driftKeys);
    }

    /**
     * Holds the given keys for a number of frames, then releases only those keys.
     */
    static void run(int frames, int keys)
    {
        Game.pressKeys(keys);
        for (int i = 0; i < frames; i++)
            Game.step(frame);
        Game.releaseKeys(keys);
    }

    @Test
    public void rollingStartThrottleGearsAndBrake()
    {
        start(1);
        assertEquals(0, Game.player.cycle);
        // Race 1 starts rolling: the lap count is 0, drive state is 1 and the speed is held until
        // cell 0 of lap 1.
        assertEquals(1, Game.player.driveState);
        int rolling = Game.player.speed;
        driveTo(1, 0, -250);
        assertEquals(rolling, Game.player.speed);
        Game.step(frame);
        assertEquals(2, Game.player.driveState);
        assertEquals(1, Game.startSignal);
        driveTo(1, 60, -250);
        int gear = Game.player.gear;
        int speed = Game.player.speed;
        assertTrue(gear >= 3 && speed > rolling * 2);
        run(40, Game.keyBrake);
        // Forty frames of braking drop drive state to 0, shift down and cost more than 40 km/h;
        // one frame without the brake is back in state 2.
        assertEquals(0, Game.player.driveState);
        assertTrue(Game.player.gear < gear && Game.player.speed < speed - Game.toSpeed(40));
        Game.step(frame);
        assertEquals(2, Game.player.driveState);
    }

    @Test
    public void lastCarStandingDrivesOnAfterABrake()
    {
        // Mode 9 returns to drive after a brake only where the race allows boost.
        start(9);
        run(50, 0);
        // A single braking frame is enough to leave drive state 2.
        run(1, Game.keyBrake);
        assertEquals(0, Game.player.driveState);
        run(50, 0);
        assertEquals(2, Game.player.driveState);
        assertTrue(Game.player.speed > Game.toSpeed(60));
    }

    @Test
    public void roadEdgeStopsTheCarAndTheWallScrapes()
    {
        start(1);
        driveTo(1, 2, -250);
        for (int i = 0; i < 30; i++)
            drive(-250, false);
        // Speed after 30 frames of plain driving from the same start, the baseline that the wall
        // run is measured against.
        int free = Game.player.speed;
        start(1);
        driveTo(1, 2, -250);
        run(30, Game.keySteerRight);
        // The car rests at halfTrackWidth less the bounds entry picked by its lean frame (index 5
        // - leanFrame), within 40.
        assertEquals(Game.halfTrackWidth - Game.player.bounds[5 - Game.player.leanFrame], Game.player.posY, 40);
        // Each frame at the wall costs a sixteenth of the speed.
        assertTrue(Game.player.speed < free * 3 / 4);
    }

    @Test
    public void driftByKeyOrLongSteerHoldEndsAndScoresACombo()
    {
        start(1);
        driveTo(1, 22, -250);
        run(1, Game.keyDriftLeft);
        assertEquals(-1, Game.player.driftDir);
        // The drift timer starts at 4096, one second, and the frame has already taken 163 off it.
        assertEquals(4096 - frame, Game.driftTimer);
        // The slide turns the car into the bend (the lean frame) as far as the curve asks.
        run(10, 0);
        assertEquals(-2, Game.player.leanFrame);
        driveTo(1, 38, -250);
        assertEquals(0, Game.player.driftDir);
        int score = Game.driftScore;
        assertTrue(score > 100);
        // Thirty frames after the drift ends, its combo score has moved to lastDriftScore and
        // driftScore is back to 0.
        run(30, 0);
        assertEquals(score, Game.lastDriftScore);
        assertEquals(0, Game.driftScore);
        // A long steer into a right bend (curve < 0) starts the drift without its key.
        driveTo(1, 74, -250);
        Game.pressKeys(Game.keySteerRight);
        int drift = 0;
        // The step sits in the update clause, after driftDir is read, so drift holds the first
        // nonzero value seen.
        for (int i = 0; i < 30 && drift == 0; i++, Game.step(frame))
            drift = Game.player.driftDir;
        assertEquals(1, drift);
        Game.releaseKeys(Game.keySteerRight);
        run(5, Game.keyBrake);
        assertEquals(0, Game.player.driftDir);
    }

    @Test
    public void driftRaceShowsItsBanners()
    {
        start(4);
        String[] seen = new String[3];
        for (int i = 0; i < 1500 && seen[2] == null; i++)
        {
            drive(0, true);
            // Texts 1093 to 1095 are the three drift banners; one counts only while bannerTimer is
            // still running.
            for (int k = 0; k < 3; k++)
                if (Game.banner.equals(Game.text(1093 + k)) && Game.bannerTimer > 0)
                    seen[k] = Game.banner;
        }
        assertEquals("Good drift!", seen[0]);
        assertEquals("Great drift!", seen[1]);
        assertEquals("Awesome drift!", seen[2]);
        assertTrue(Game.driftScore > 4000);
    }

    @Test
    public void boostStagesComeFromTheDriftFilledGauge()
    {
        start(4);
        // Drifts until the gauge is full and no boost is running, so the next boost starts from a
        // full gauge.
        for (int i = 0; i < 2000 && (Game.boostGauge < Game.boostGaugeFull || Game.player.boostTimer > 0); i++)
            drive(0, true);
        assertEquals(Game.boostGaugeFull, Game.boostGauge);
        run(1, Game.keyBoost);
        assertEquals(6, Game.player.driveState);
        // Stage 6 drains the whole gauge, its power, over its range (frameStep ms of boostDrain).
        for (int i = 0; i < 500 && Game.player.boostTimer > 0; i++)
            drive(0, false);
        // Allows up to one fixed-point unit, 4096, to be left in the gauge.
        assertEquals(0, Game.boostGauge, 1 << 12);
        boolean[] stage = new boolean[6];
        for (int i = 0; i < 1500 && !stage[5]; i++)
        {
            // Presses boost every tenth frame unless stage 6 is running; stages 3 and up are
            // recorded at index driveState - 3.
            if (i % 10 == 0 && Game.player.driveState != 6)
                Game.pressKeys(Game.keyBoost);
            drive(0, true);
            Game.releaseKeys(Game.keyBoost);
            if (Game.player.driveState >= 3)
                stage[Game.player.driveState - 3] = true;
        }
        assertTrue(stage[0] && stage[1] && stage[2]);
        assertTrue(Game.boostCount >= 3);
    }

    @Test
    public void crestJumpLandingAndGravelShoulder()
    {
        start(1);
        driveTo(1, 150, -250);
        int gravel = 0;
        for (int i = 0; i < 40 && Game.player.cellX < 168; i++)
        {
            drive(750, false);
            // Counts frames spent off the road on edge side 2 while the dust trail is on.
            if (Game.player.offRoad != 0 && Game.player.edgeSide == 2 && Game.dustTrail)
                gravel++;
        }
        assertTrue(gravel > 5);
        driveTo(1, 171, -250);
        assertFalse(Game.dustTrail);
        // The crest at 180-181, its landing and bounces; the ramp at 216 is ContactTest's.
        int peak = 0;
        for (int i = 0; i < 200 && Game.player.cellX < 213; i++)
        {
            drive(-250, false);
            peak = Math.max(peak, Game.player.altitude);
        }
        assertTrue(peak > 100);
        // Back at altitude 0 and not wrecked: the car landed after the crest.
        assertEquals(0, Game.player.altitude);
        assertFalse(Game.player.dead);
    }

    @Test
    public void cameraLeadsIntoCurvesAndFollowsTheSteer()
    {
        start(1);
        driveTo(1, 30, -250);
        assertEquals(1, Game.turnState);
        // While turning into a bend (turnState 1), the camera leads by -3 times the curve of the
        // cell, and the view adds that lead to cameraX.
        assertEquals(-3 * Game.curves[30], Game.cameraLead);
        assertEquals(Game.cameraX + Game.cameraLead, Game.viewX);
        driveTo(1, 43, -250);
        assertEquals(2, Game.turnState);
        assertEquals(0, Game.cameraLead);
        driveTo(1, 80, -250);
        assertEquals(3, Game.turnState);
        assertTrue(Game.cameraLead > 0 && Game.cameraX < 0);
    }

    @Test
    public void autopilotCoastsAfterTheFinish()
    {
        start(1);
        driveTo(3, 0, -500);
        assertTrue(Game.gameOver);
        int speed = Game.player.speed;
        int side = Math.abs(Game.player.posY);
        // After the finish, the boost and steer keys do not take over: drive state stays 0, the
        // car slows and it moves back toward the road centre.
        run(25, Game.keySteerRight | Game.keyBoost);
        assertEquals(0, Game.player.driveState);
        assertTrue(Game.player.speed < speed);
        assertTrue(Math.abs(Game.player.posY) < side);
    }
}
