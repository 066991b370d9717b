/**
 * These are compile-time constants, so classes that read them keep the old value until they are
 * rebuilt too.
 */
interface Settings {
    // Units as in FixedPointThresholds: durations (ms << 12) / 1000, speeds (kmh << 12) * 10 / 36,
    // angles 2048 per full turn, scales 4096 == 1.0.

    // Camera and steering (angle units)
    // Steer-to-camera offset while sliding; the camera swings and the steering pose shows only
    // at exactly this offset (12 degrees).
    static final int cameraLead = 68;
    // Beyond this offset the camera snaps; inside it eases by an eighth.
    static final int cameraSlack = 64;
    // Per-frame step of Game.cameraLead toward the curve, and while drifting, with its cap.
    static final int cameraStep = 2;
    /**
     * From 0, driftCameraStep reaches driftCameraLimit in 16 frames.
     */
    static final int driftCameraStep = 4;
    static final int driftCameraLimit = 64;
    // Steer offset that selects lean frames 1 to 4; ascending, none above cameraLead.
    static final int leanThreshold1 = 14;
    /**
     * In degrees these are about 2.5, 4.7, 7.2 and 9.5.
     */
    static final int leanThreshold2 = 27;
    static final int leanThreshold3 = 41;
    static final int leanThreshold4 = 54;
    // Drift steering: cap, counter-steer floor (below maxSteer) and step per frame (a multiple
    // of 4, since half and quarter steps are taken).
    static final int maxSteer = 96;
    /**
     * From this floor to maxSteer is 64 units, or 8 full steps.
     */
    static final int minDriftSteer = 32;
    /**
     * Half and quarter steps are 4 and 2, so the value stays a whole number.
     */
    static final int driftSteerStep = 8;
    // Steer clamp: Slow at 120 km/h, falling by Range to Fast at 300 km/h (Fast = Slow - Range).
    static final int steerLimitSlow = 68;
    static final int steerLimitRange = 34;
    /**
     * 34, so the clamp halves between 120 and 300 km/h.
     */
    static final int steerLimitFast = steerLimitSlow - steerLimitRange;
    // Clamp of Game.cameraX.
    static final int panLimit = 136;
    // Yaw after a side bump, and the part of it not put into Game.cameraX.
    static final int deflectAngle = 68;
    static final int deflectOffset = 34;

    // Speeds
    static final int minSpeed = (80 << 12) * 10 / 36;          // floor of the curve slow-down
    /**
     * 50 km/h is 56888; the integer division drops the fraction.
     */
    static final int killSpeed = (50 << 12) * 10 / 36;         // impact that wrecks or kills
    static final int impactSoundSpeed = (35 << 12) * 10 / 36;  // at most killSpeed
    /**
     * Equal to minSpeed, 91022.
     */
    static final int driftMinSpeed = (80 << 12) * 10 / 36;     // to start or keep a drift
    static final int soundSpeed = (200 << 12) * 10 / 36;       // periodic speed sound above this
    static final int highSoundSpeed = (250 << 12) * 10 / 36;   // sound 1 instead of 0 above this

    // Durations
    static final int soundInterval = (1000 << 12) / 1000;
    /**
     * 300 ms is 1228 and 500 ms is 2048.
     */
    static final int driftSoundInterval = (300 << 12) / 1000;
    static final int offroadSoundInterval = (500 << 12) / 1000;
    // Knock-away animation of a hazard (also its timer); must not be 0.
    static final int hazardEffectTime = (700 << 12) / 1000;
    // Spawn animation over the Unit.spawnEffectTimer countdown; must not be 0.
    static final int spawnEffectTime = (1000 << 12) / 1000;
    // Time the lead must be held before the lead bonus starts, and the bonus flag value.
    static final int bonusDelay = (3000 << 12) / 1000;
    /**
     * bonusDelay is 12288 and bonusDuration 4096.
     */
    static final int bonusDuration = (1000 << 12) / 1000;
    // Added to Game.leadPoints per frame while the bonus runs: 10 points, in 12-bit fixed point
    // as Game.fromFixed pays them (x >> 12, the conversion the speed display check uses too).
    static final int bonusStep = 10 << 12;

    // Landing shake: base length plus up to shakeRange at full strength (ms, as in Game.vibrate).
    static final int shakeBase = 200;
    /**
     * At full strength a shake lasts 500 ms.
     */
    static final int shakeRange = 300;

    // Smoke puffs: size at birth and at end of life (fixed point scale), and the hop, which
    // returns to 0 at arcPeak (life progress 0..4096); a negative height hops upward, about
    // -height / (4 << 12) pixels at the top.
    static final int particleStartScale = 2048;
    /**
     * Puffs grow from half to full size.
     */
    static final int particleEndScale = 4096;
    static final int particleArcPeak = 4096;
    /**
     * -163840, so the top of the hop is about 10 pixels up.
     */
    static final int particleArcHeight = -(40 << 12);

    // Below this draw scale a car shows its plain front or back cell (fixed point scale).
    static final int nearScale = 2048;
    // Lateral distance below which a car is seen straight on rather than from the side.
    static final int sideThreshold = 600;
    // Curve-radius scale in Unit.advance; a divisor, 1..511 so that fixedScale << 22 fits.
    static final int fixedScale = 256;

    // Game.currentVolume after a crash (0..100).
    static final int volume = 100;
    // Game.resultValue when the wrecked player has come to rest.
    static final int defaultResult = 0;
}
