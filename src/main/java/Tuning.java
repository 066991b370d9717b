/**
 * Every value is a compile-time int, and the integer division truncates. For example, 100 km/h is
 * (409600 * 10) / 36 = 113777, and 4000 ms is 16384.
 */
interface Tuning {
    // Units as in FixedPointThresholds: durations (ms << 12) / 1000 unless said in ms, speeds
    // (kmh << 12) * 10 / 36.

    // Rival AI speed floors
    static final int minFollowSpeed = (100 << 12) * 10 / 36;  // follow states
    /**
     * 80 km/h comes to 91022 and 120 km/h to 136533, so the draft floor sits below the follow
     * floor and the chase floor above it.
     */
    static final int minDraftSpeed = (80 << 12) * 10 / 36;    // below it speed is averaged up
    static final int minChaseSpeed = (120 << 12) * 10 / 36;   // chase states
    // Time a rival builds up before it attacks (event 2); the short one is for mode 2.
    static final int attackWindow = (4000 << 12) / 1000;
    /**
     * 2000 ms is 8192, half of attackWindow's 16384.
     */
    static final int shortAttackWindow = (2000 << 12) / 1000;

    // Player
    // Deceleration after game over, in speed per second (5 m/s^2).
    static final int coastDecel = 5 << 12;
    // Life of a smoke particle (at most five particleIntervals, the size of the ring).
    static final int smokeLife = (500 << 12) / 1000;
    // smokeTimer restarts at smokeDuration; it smokes for the first smokeBurst of it.
    static final int smokeDuration = (1000 << 12) / 1000;
    /**
     * Half of smokeDuration: 2048 of 4096.
     */
    static final int smokeBurst = (500 << 12) / 1000;
    // Length of the damage smoke marker (claimMarker hold limit).
    static final int damageSmokeTime = (500 << 12) / 1000;
    // Other keys may cancel the edge lock-out once it is down to this.
    static final int holdLockCancel = (200 << 12) / 1000;
    // The crashed player holds the brake once its crashTimer is below this.
    static final int crashBrakeTime = (1000 << 12) / 1000;
    // Timer set when a drift ends (Unit.driftResetTimer, counted down while accelerating).
    static final int driftResetValue = (500 << 12) / 1000;
    // Brake lock after braking out of a drift.
    static final int brakeCooldownTime = (300 << 12) / 1000;
    // Input lock after a hard landing.
    static final int inputLockTime = (500 << 12) / 1000;
    // Restart delay of the flash on marked and on plain segments, in ms (counted by Game.frameStep).
    static final int markedFlashDelay = 0;
    /**
     * Unlike the durations above, this is raw ms and is not shifted by 12.
     */
    static final int plainFlashDelay = 3000;

    // Traffic and pursuers
    // Wait before the next pursuer and before the next traffic car (shared Game.spawnTimer).
    static final int policeDelay = (20000 << 12) / 1000;
    static final int trafficDelay = (2000 << 12) / 1000;
    // Traffic speed change per second (2 m/s^2).
    static final int trafficAccel = 2 << 12;
    // A crashed car stops once its crashTimer (from 8192) is below crashStopTime, and
    // becomes a wreck below crashWreckTime, that is once the timer has run out.
    static final int crashStopTime = (1000 << 12) / 1000;
    /**
     * With a value of 1, "below crashWreckTime" means a timer at 0 or less.
     */
    static final int crashWreckTime = 1;
    // Traffic speed range (fastSpeed above slowSpeed); a player above fastSpeed gets traffic
    // ahead. Oncoming cars drive at oncomingSpeed, which is negative.
    static final int fastSpeed = (65 << 12) * 10 / 36;
    /**
     * 45 km/h is 51200 and 65 km/h is 73955, so every traffic speed lies in that range.
     */
    static final int slowSpeed = (45 << 12) * 10 / 36;
    /**
     * The sign is applied after the division, so this is -(2457600 / 36) = -68266, the same
     * magnitude as a positive 60 km/h.
     */
    static final int oncomingSpeed = -((60 << 12) * 10 / 36);
}
