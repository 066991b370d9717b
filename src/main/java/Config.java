/**
 * transitionTime works out to 8192; the trigger reload spans 1024 to 2559.
 */
interface Config {
    // Units as in FixedPointThresholds: durations (ms << 12) / 1000.

    // Blend time of the helicopter entering, leaving and dodging; a divisor, must not be 0.
    static final int transitionTime = (2000 << 12) / 1000;
    // Random reload of the helicopter's one-update trigger; the upper bound is exclusive, so
    // maxTriggerDelay must be above minTriggerDelay.
    static final int minTriggerDelay = 1024;
    static final int maxTriggerDelay = 2560;
}
