/**
 * Worked values: speedOffset is 34133, approachSpeedOffset 56888, stunTime 4096 (one second),
 * restHoldTime 20480 and hardEntryHoldTime 8192.
 */
interface Balance {
    // Units as in FixedPointThresholds: durations (ms << 12) / 1000 unless said in ms, speeds
    // (kmh << 12) * 10 / 36.

    // Speed by which a chaser or escort falls back, holds off or catches up.
    static final int speedOffset = (30 << 12) * 10 / 36;
    // Speed by which a follower closes in from ahead, and leaves once it is done.
    static final int approachSpeedOffset = (50 << 12) * 10 / 36;
    // Chase times in ms (chaseElapsed counts Game.frameStep): the chaser falls back for its attack
    // after chaseDuration and leaves after retreatTime, above chaseDuration plus one attack cycle.
    static final int chaseDuration = 20000;
    /**
     * The 30000 ms past chaseDuration is the room the attack cycle has.
     */
    static final int retreatTime = 50000;
    // Player stun (stunTimer) after a bomb hit.
    static final int stunTime = (1000 << 12) / 1000;
    // Rest after the second bombing run.
    static final int restHoldTime = (5000 << 12) / 1000;
    // Hold of the boss entering in hard mode (its phase 6 does not read it).
    static final int hardEntryHoldTime = (2000 << 12) / 1000;
}
