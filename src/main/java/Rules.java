/**
 * Worked values: jumpBonus is 4096 (one second), overtakeDelta is 34133 (30 km/h).
 */
interface Rules {
    // Units as in FixedPointThresholds: durations (ms << 12) / 1000, speeds (kmh << 12) * 10 / 36.

    // Aggressive time (aggressiveTimer) given at a jump takeoff.
    static final int jumpBonus = (1000 << 12) / 1000;
    // A pass plays the fly-by sound when the speeds differ by at least this.
    static final int overtakeDelta = (30 << 12) * 10 / 36;
}
