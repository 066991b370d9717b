import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Contacts, rams, wrecks, track objects, pickups and track 2's bridge, met on races of the list. */
public class ContactTest
{
    /**
     * 163840 / 1000 truncates to 163, so 25 frames come to 4075 rather than a full 4096 second.
     */
    static final int frame = (40 << 12) / 1000;

    static void start(int race)
    {
        start(race, race);
    }

    /**
     * held is cleared so a steer count left by an earlier drive cannot release a key early. The
     * seed makes traffic and dice the same on every run. The loop steps out the countdown state,
     * 28.
     */
    static void start(int race, int seed)
    {
        held = 0;
        Game.random.setSeed(seed);
        Game.startRace(Game.readLines("/races.txt")[race]);
        while (Game.gameState == 28)
            Game.step(frame);
    }

    static int held;

    /** One frame, steering toward the lateral position y as a player would. */
    static void drive(int y, int keys)
    {
        Game.releaseKeys(Game.keySteerRight | Game.keySteerLeft | Game.keyBrake | Game.leftAttackKey | Game.rightAttackKey);
        Game.pressKeys(keys);
        // Aims the heading at the place to go, straight within 480 of it; a steer key held for 40
        // frames is let go for one, so that no long hold starts a drift.
        int aim = Math.max(-60, Math.min(60, (y - Game.player.posY) / 8));
        // A dead band of 7 on each side of the aim stops the key flipping every frame. For
        // example, 200 to the right gives an aim of 25, so steering right lasts only while the
        // angle is under 18.
        int steer = Game.player.angle < aim - 7 ? Game.keySteerRight : Game.player.angle > aim + 7 ? Game.keySteerLeft : 0;
        // A new steer goes from 0 to 1 and is pressed at once; at 40 the count drops to 0 and the
        // key is released for that one frame.
        held = steer == 0 || held == 40 ? 0 : held + 1;
        Game.pressKeys(held == 0 ? 0 : steer);
        Game.step(frame);
    }

    /** Drives at y until the player reaches a cell of a lap, is wrecked or the race stops. */
    static void driveTo(int lap, int cell, int y)
    {
        // Progress is cycle * 1000 + cellX, so cell 150 of lap 1 is 1150; this holds only while
        // cells stay below 1000. Death or the end of play also stops the loop, so it cannot run
        // forever.
        while (Game.playing && !Game.player.dead && Game.player.cycle * 1000 + Game.player.cellX < lap * 1000 + cell)
            drive(y, 0);
    }

    /** The live rival nearest the player's side within 600 along the track, or null. */
    static Unit rival()
    {
        Unit near = null;
        for (int i = 0; i < Game.units.length; i++)
        {
            Unit u = Game.units[i];
            // Only the other cars within 600 of track gap in either direction qualify; among them,
            // the one with the smallest sideways distance wins.
            if (u != Game.player && u.active && !u.dead && Math.abs(u.gapTo(Game.player)) < 600
                    && (near == null || Math.abs(u.posY - Game.player.posY) < Math.abs(near.posY - Game.player.posY)))
                near = u;
        }
        return near;
    }

    /** One frame steering into the nearest rival, with the attack key on its side when ramming. */
    static Unit steerInto(boolean ram)
    {
        Unit r = rival();
        // Equal posY picks the left attack key.
        int key = r == null || !ram ? 0 : r.posY > Game.player.posY ? Game.rightAttackKey : Game.leftAttackKey;
        // With no rival in reach, the player aims at its own posY and so holds its line.
        drive(r == null ? Game.player.posY : r.posY, key);
        return r;
    }

    @Test
    public void carsPushApartDeflectRearEndAndCrashHeadOn()
    {
        // Last Car Standing: the rivals duel at once. Side contacts push the rival away and deflect the
        // player's heading away from it; rear contacts cost the player speed and the rival hit points.
        start(9, 0);
        boolean pushed = false;
        boolean deflected = false;
        boolean rearEnded = false;
        // The loop stops as soon as all three effects have been seen, or the player is wrecked,
        // and is capped at 300 frames.
        for (int f = 0; f < 300 && !Game.player.dead && !(pushed && deflected && rearEnded); f++)
        {
            Unit r = rival();
            int y = r == null ? 0 : r.posY;
            int hp = r == null ? 0 : r.hitPoints;
            int speed = Game.player.speed;
            int angle = Game.player.angle;
            // The rival's position and hit points, and the player's speed and heading, are read
            // before steerInto advances the frame, so each check compares one frame. side is +1
            // for a rival at higher posY.
            int side = r == null ? 0 : y > Game.player.posY ? 1 : -1;
            steerInto(false);
            if (r == null)
                continue;
            // Steering turns 14 a frame at most; a deflect swings the heading further, away.
            pushed |= (r.posY - y) * side > 60;
            deflected |= (angle - Game.player.angle) * side > 40;
            // Both drops must come in the same frame for it to count as one rear contact.
            rearEnded |= r.hitPoints < hp && Game.player.speed < speed;
        }
        assertTrue(pushed && deflected && rearEnded);
        // Coastal Circuit: running head-on into an oncoming traffic car wrecks the player and halves
        // the car's speed.
        start(0);
        for (int f = 0; f < 1000 && !Game.player.dead; f++)
        {
            Unit car = null;
            // The last active car that is oncoming (speed < 0) and ahead (positive gap) is chased.
            for (int i = 0; i < Game.traffic.length; i++)
                if (Game.traffic[i].active && Game.traffic[i].speed < 0 && Game.traffic[i].gapTo(Game.player) > 0)
                    car = Game.traffic[i];
            drive(car == null ? 0 : car.posY, 0);
            if (Game.player.dead)
                assertTrue(car.speed < 0 && car.speed >= Tuning.oncomingSpeed / 2);
        }
        assertTrue(Game.player.dead);
    }

    @Test
    public void sideRamsDealDiceDamageAtMostOnceABlock()
    {
        // Last Car Standing: the attack key turns a side contact into a ram. Every hit (a ram, or a
        // rear contact) costs 2d6 hit points, doubled on difficulty 4, and no more hits land while the
        // block timer of 15 unit updates runs (two frames of the race's 10 unit updates).
        start(9);
        // Starting at -10 lets the first hit pass the two-frame gap check.
        int lastHit = -10;
        boolean rammed = false;
        Unit wreck = null;
        for (int f = 0; f < 600 && !(rammed && wreck != null) && !Game.player.dead; f++)
        {
            Unit r = rival();
            int hp = r == null ? 0 : r.hitPoints;
            steerInto(true);
            if (r != null && r.hitPoints < hp)
            {
                int damage = hp - r.hitPoints;
                // 15 block updates at 10 updates a frame span two frames, so hits must be at least
                // two frames apart.
                assertTrue(f - lastHit >= 2);
                // A doubled 2d6 is even and lies in 4..24. The hit that empties the rival is
                // exempt, since it can take fewer than the dice.
                assertTrue(r.hitPoints == 0 || damage % 2 == 0 && damage >= 4 && damage <= 24);
                lastHit = f;
                // A hit that leaves the cars more than 250 apart sideways counts as a ram rather
                // than a rear contact.
                rammed |= Math.abs(r.posY - Game.player.posY) > 250;
                // At 0 hit points the rival is wrecked and launched; in race mode 9 it then stays out.
                if (r.dead)
                {
                    assertTrue(r.altitude > 0);
                    wreck = r;
                }
            }
        }
        assertTrue(rammed);
        // 100 frames is about 4 s for the wreck to leave the race.
        for (int f = 0; f < 100; f++)
            Game.step(frame);
        assertFalse(wreck.active);
    }

    @Test
    public void wreckLaunchesSlidesToAStopAndEndsTheRound()
    {
        // Harbour Cash Run: driving straight into the roadworks barrier (track 0, cells 146-148) wrecks
        // the player: launched, it slides on along the road to a stop, then the round ends (state 31)
        // and the list comes back.
        start(1);
        // The player first settles on the left side, then swings right into the barrier's cells.
        driveTo(1, 120, -250);
        driveTo(1, 150, 750);
        assertTrue(Game.player.dead);
        assertTrue(Game.player.altitude > 0);
        assertEquals(1, Game.crashCount);
        int cell = Game.player.cellX;
        while (Game.gameState == 29)
            Game.step(frame);
        assertEquals(31, Game.gameState);
        // After the wreck the car moved on past the cell where it was wrecked and is now under 10
        // km/h.
        assertTrue(Game.player.cellX > cell && Game.player.speed < Game.toSpeed(10));
        for (int f = 0; f < 100 && Game.playing; f++)
            Game.step(frame);
        assertFalse(Game.playing);
    }

    @Test
    public void trackObjectsPushBreakClearLaunchHandOutAndWarp()
    {
        // Track 0 (Harbour Cash Run). A wall brushed at its edge pushes the player out.
        start(1);
        driveTo(1, 140, 400);
        int lowest = 400;
        // lowest records how far the wall shoved the car below the 400 it steers for.
        while (Game.player.cellX < 149)
        {
            drive(400, 0);
            lowest = Math.min(lowest, Game.player.posY);
        }
        assertFalse(Game.player.dead);
        assertTrue(lowest < 340);
        // The ramp (cells 216-217) launches the player.
        driveTo(1, 216, 0);
        boolean jumped = false;
        while (Game.player.cellX < 222)
        {
            drive(0, 0);
            jumped |= Game.player.altitude > 0;
        }
        assertTrue(jumped);
        // The breakable fence on the right shoulder (cells 290-291) pushes the player out and breaks.
        driveTo(1, 290, 1000);
        driveTo(1, 293, 1000);
        assertFalse(Game.player.dead);
        // The first column of the cell's row reads 0 once the fence is gone.
        assertEquals(0, Game.cellData[290 * Game.columnsPerRow]);
        // The cardboard boxes (cells 190-191) are cleared by driving through them; the rock on the
        // left shoulder (cells 285-286) is deadly even when only brushed.
        start(1);
        driveTo(1, 150, 0);
        driveTo(1, 192, 750);
        assertEquals(0, Game.cellData[190 * Game.columnsPerRow]);
        driveTo(1, 280, -1000);
        driveTo(1, 288, -1000);
        assertTrue(Game.player.dead);
        // Track 1 (Lead the Pack): the shortcut entrance on the right shoulder (cells 124-126) warps the
        // player to the tunnel entrance, cell 150; the collect box at cells 300-301 hands out its points
        // record (750) once.
        start(2);
        driveTo(1, 112, 0);
        driveTo(1, 127, 1350);
        assertEquals(150, Game.player.cellX);
        driveTo(1, 290, -200);
        long score = Game.score;
        driveTo(1, 302, -200);
        assertEquals(score + 750, Game.score);
        assertEquals(2, Game.items[9 * 7 + 6]);
    }

    @Test
    public void pickupsGiveTimePointsCashAndBonuses()
    {
        // Harbour Cash Run (race mode 1): 400 points at cell 40, 10 s of time at 58, the avoid-all
        // bonus for the row of props at 100 and 1000 cash for the large prop hit at 106.
        start(1);
        driveTo(1, 42, 250);
        // The 400-point record is the only score collected by cell 42.
        assertEquals(400, Game.score);
        driveTo(1, 60, 250);
        // 10 units of 4096 is 40960.
        assertEquals(10 * Util.timeUnit, Game.bonusTime);
        driveTo(1, 102, 750);
        // The avoid-all bonus is 700 - 400 = 300.
        assertEquals(700, Game.score);
        driveTo(1, 108, 750);
        assertEquals(1000, Game.cash);
        // Outside race mode 1 a prop hit counts in hitCounter instead of paying cash.
        start(0);
        driveTo(1, 108, -250);
        assertEquals(0, Game.cash);
        assertNotEquals(0, Game.hitCounter);
        // The bonus stage (stage mode 6): rivals spend the points records they touch, so the player
        // gets nothing from the points at cell 40 once a rival has been there.
        start(13);
        driveTo(1, 45, -250);
        assertEquals(3, Game.items[2 * 7 + 6]);
        driveTo(2, 30, 250);
        // The score is taken on lap 2 before the record's cell, after a rival has already passed
        // it.
        long score = Game.score;
        driveTo(2, 45, 250);
        assertEquals(score, Game.score);
    }

    static void startBridge()
    {
        // This setup uses its own race line and seed 8, and resets held just as start does.
        held = 0;
        Game.random.setSeed(8);
        Game.startRace("Bridge|track=2 mode=8 laps=4 car=1");
        while (Game.gameState == 28)
            Game.step(frame);
    }

    @Test
    public void bridgeShowsItsGapOnLapThreeWhereSlowCarsFallAndFastOnesJump()
    {
        // Track 2 alone, rolling start over four laps: the broken bridge's words are hidden (plain
        // road) from lap 1 and shown on lap 3 only; on lap 3 a fast player jumps the gap at 249-255.
        startBridge();
        driveTo(1, 10, 225);
        assertEquals(0, Game.tiles[250]);
        driveTo(3, 240, 225);
        assertEquals(3, Game.tiles[250]);
        assertEquals(2, Game.tiles[260]);
        boolean jumped = false;
        while (Game.player.cycle == 3 && Game.player.cellX < 258)
        {
            drive(225, 0);
            jumped |= Game.player.altitude > 0;
        }
        assertTrue(jumped && !Game.player.dead);
        driveTo(4, 10, 225);
        assertEquals(0, Game.tiles[250]);
        // A player braking to under 70 km/h falls into the gap.
        startBridge();
        driveTo(3, 120, 225);
        while (!Game.player.dead && Game.player.cellX < 258)
            drive(225, Game.player.speed > Game.toSpeed(45) ? Game.keyBrake : 0);
        assertTrue(Game.player.dead && Game.player.cellX >= 249);
        // Broken Bridge starts standing on lap 1: its bridge is hidden from the start too.
        start(10);
        assertEquals(0, Game.tiles[250]);
    }
}
