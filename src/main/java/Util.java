/**
 * Ten pickups' worth of time is 40960.
 */
interface Util {
    // One unit of a time pickup on the race clock: one second (4096, as in
    // FixedPointThresholds).
    static final int timeUnit = (1000 << 12) / 1000;
}
