/**
 * Holds gameplay tuning numbers as int fixed-point values with 12 fractional bits, plus a few
 * screen and angle measures derived from Game's width, left edge and degree count. Most fields
 * take their value from a matching static method that returns a literal or a conversion formula,
 * while the rest are written as expressions directly. Fields initialize in textual order when the
 * interface is first initialized, so fixedDouble must stay above the three fields that read it.
 * Method-initialized fields are not compile-time constants and are read at run time, whereas
 * literal-only expressions such as holdDuration are inlined into callers when they compile.
 */
interface FixedPointThresholds {
    // Fixed-point values with 12 fractional bits (4096 == 1.0)
    static final int fixedMax = fixedMaxValue();
    static final int fixedHalf = fixedHalfValue();
    /**
     * Shifting right by 3 floors the width to an eighth before adding the left edge, so a width of
     * 240 adds 30 and a width of 100 adds 12.
     */
    static final int leftPlusEighthWidth = Game.left + (Game.width >> 3);
    /**
     * Multiplying before dividing keeps precision: a degree count of 1024 gives 12288 / 360 = 34,
     * where dividing first would give 12 * 2 = 24.
     */
    static final int scaledDegrees = 12 * Game.degrees / 360;
    static final int fixedHalfE = fixedHalfEValue();
    static final int fixedFull = fixedFullValue();
    static final int fixedThirtyPct = fixedThirtyPctValue();
    /**
     * 2048 is half a second of dt under the (ms << 12) / 1000 duration scale.
     */
    static final int attackHoldTime = attackHoldTimeValue();
    static final int fixedFullI = fixedFullIValue();
    static final int fixedFifth = fixedFifthValue();
    static final int stunIconTime = stunIconTimeValue();
    static final int fixedSixtyPct = fixedSixtyPctValue();
    static final int fixedDouble = fixedDoubleValue();
    /**
     * 7372 is 0.9 of fixedDouble (8192 * 0.9 = 7372.8, truncated).
     */
    static final int ninetyPctOfDouble = ninetyPctOfDoubleValue();
    /**
     * These three read fixedDouble, so it must be initialized above them; integer division gives
     * 57344 / 10 = 5734, then exactly 4096, then 16384 / 10 = 1638.
     */
    static final int seventyPctOfDouble = 7 * fixedDouble / 10;
    static final int fiftyPctOfDouble = 5 * fixedDouble / 10;
    static final int twentyPctOfDouble = 2 * fixedDouble / 10;
    static final int fixedFortyPct = fixedFortyPctValue();
    static final int speed35KmhFixed = speed35KmhFixedValue();
    static final int speed50KmhFixed = speed50KmhFixedValue();
    static final int fixedSeventyPct = fixedSeventyPctValue();
    static final int fixedSeventyPctV = fixedSeventyPctVValue();
    static final int fixedSeven = fixedSevenValue();
    static final int fixedFullX = fixedFullXValue();
    static final int fixedEight = fixedEightValue();
    static final int firstJitterDelay = firstJitterDelayValue();
    static final int fixedFortyPctA = fixedFortyPctAValue();
    static final int fixedEightyPct = fixedEightyPctValue();
    static final int fixedTenthC = fixedTenthCValue();
    static final int fixedQuarter = fixedQuarterValue();
    static final int fixedTenthE = fixedTenthEValue();
    static final int fixedThreeQuarters = fixedThreeQuartersValue();
    static final int fixedFifty = fixedFiftyValue();
    /**
     * Dividing by 100 before multiplying by 70 drops the remainder first: a width of 250 gives 2 *
     * 70 = 140 rather than 175.
     */
    static final int seventyPctOfWidth = Game.width / 100 * 70;
    static final int halfWidth = Game.width >> 1;
    /**
     * A left shift followed by an arithmetic right shift returns the width unchanged while its
     * magnitude stays below 2^30; larger values lose the top bit and can change sign.
     */
    static final int sameWidth = Game.width << 1 >> 1;
    static final int speed80KmhFixed = speed80KmhFixedValue();
    static final int speed30KmhFixed = speed30KmhFixedValue();
    static final int fixedFive = fixedFiveValue();
    static final int fixedTenthN = fixedTenthNValue();
    static final int speed65KmhFixed = speed65KmhFixedValue();
    static final int speed45KmhFixed = speed45KmhFixedValue();
    static final int negativeSpeed60KmhFixed = negativeSpeed60KmhFixedValue();
    static final int speed250KmhFixed = speed250KmhFixedValue();
    static final int speed80KmhFixedS = speed80KmhFixedSValue();
    static final int speed200KmhFixed = speed200KmhFixedValue();
    static final int fixedThree = fixedThreeValue();
    static final int fixedFiveV = fixedFiveVValue();
    static final int fixedEightyPctW = fixedEightyPctWValue();
    static final int fixedTwentyPct = fixedTwentyPctValue();
    static final int fixedTwenty = fixedTwentyValue();
    static final int fixedEighteen = fixedEighteenValue();
    static final int fixedOnePointTwo = fixedOnePointTwoValue();
    static final int fixedFour = fixedFourValue();
    static final int fixedTen = fixedTenValue();
    static final int fixedTenthAd = fixedTenthAdValue();
    static final int speed100KmhFixed = speed100KmhFixedValue();
    static final int speed80KmhFixedAf = speed80KmhFixedAfValue();
    static final int speed120KmhFixed = speed120KmhFixedValue();
    static final int fixedEightAh = fixedEightAhValue();
    static final int fixedTwentyAi = fixedTwentyAiValue();

    // Durations are written as (ms << 12) / 1000, so 4096 is one second of dt; speeds are
    // (kmh << 12) * 10 / 36. The other constants interfaces (Settings, Tuning, ...) use the
    // same units.
    // Side hold of a follower beside the player; also the lock-out after hitting a track edge.
    static final int holdDuration = (1000 << 12) / 1000;
    // Time the police car and the bomber stay with the player before they move on.
    static final int escortTimeout = (20000 << 12) / 1000;
    // Hold before a leaving follower is deactivated.
    static final int retreatDuration = (2000 << 12) / 1000;
    // Gap between spawns in the five-slot particle ring.
    static final int particleInterval = (100 << 12) / 1000;
    // A spawned escort starts this much slower than the player (30 km/h).
    static final int escortSpeedGap = (30 << 12) * 10 / 36;
    // The escort can catch the player only at or below this speed: 80 km/h on level type 7,
    // 30 km/h elsewhere.
    static final int chaseSpeedLimit = (80 << 12) * 10 / 36;
    /**
     * Evaluates to 34133 (122880 times 10 is 1228800, divided by 36 with the fraction dropped),
     * the same value as escortSpeedGap and speed30KmhFixed.
     */
    static final int speedLimit = (30 << 12) * 10 / 36;

    /**
     * 20480 is 5 * 4096, the same value fixedFiveValue and fixedFiveVValue return.
     */
    static int fixedMaxValue() { return 20480; }
    static int fixedHalfValue() { return 2048; }
    static int fixedHalfEValue() { return 2048; }
    static int fixedFullValue() { return 4096; }
    /**
     * Percentages are truncated products of 4096, for example 0.3 * 4096 = 1228.8 becomes 1228 and
     * 0.6 * 4096 = 2457.6 becomes 2457.
     */
    static int fixedThirtyPctValue() { return 1228; }
    static int attackHoldTimeValue() { return 2048; }
    static int fixedFullIValue() { return 4096; }
    static int fixedFifthValue() { return 819; }
    static int stunIconTimeValue() { return 4096; }
    static int fixedSixtyPctValue() {
        return 2457;
    }
    static int fixedDoubleValue() { return 8192; }
    static int ninetyPctOfDoubleValue() {
        return 7372;
    }
    static int fixedFortyPctValue() { return 1638; }
    // Speeds given in km/h, converted to fixed-point metres per second
    static int speed35KmhFixedValue() {
        // Shifting before multiplying and dividing keeps the fraction: 35 << 12 = 143360, times 10
        // is 1433600, over 36 gives 39822, about 9.72 m/s in 12-bit fixed point. The int product
        // stays in range for speeds below 52428 km/h.
        return (35 << 12) * 10 / 36;
    }
    static int speed50KmhFixedValue() {
        return (50 << 12) * 10 / 36;
    }
    static int fixedSeventyPctValue() {
        return 2867;
    }
    static int fixedSeventyPctVValue() {
        return 2867;
    }
    static int fixedSevenValue() { return 28672; }
    static int fixedFullXValue() { return 4096; }
    static int fixedEightValue() {
        // Milliseconds to fixed-point seconds: 8000 << 12 = 32768000, over 1000 gives 32768, which
        // is 8 * 4096. The shift overflows int above 524287 ms.
        return (8000 << 12) / 1000;
    }
    static int firstJitterDelayValue() {
        return 1228;
    }
    static int fixedFortyPctAValue() { return 1638; }
    static int fixedEightyPctValue() {
        return 3276;
    }
    static int fixedTenthCValue() {
        return 409;
    }
    static int fixedQuarterValue() { return 1024; }
    static int fixedTenthEValue() {
        return 409;
    }
    static int fixedThreeQuartersValue() { return 3072; }
    /**
     * 50 << 12 = 204800, fifty whole units with no fractional part.
     */
    static int fixedFiftyValue() { return 50 << 12; }
    static int speed80KmhFixedValue() {
        return (80 << 12) * 10 / 36;
    }
    static int speed30KmhFixedValue() {
        return (30 << 12) * 10 / 36;
    }
    static int fixedFiveValue() { return 20480; }
    static int fixedTenthNValue() {
        return 409;
    }
    static int speed65KmhFixedValue() {
        return (65 << 12) * 10 / 36;
    }
    static int speed45KmhFixedValue() {
        return (45 << 12) * 10 / 36;
    }
    static int negativeSpeed60KmhFixedValue() {
        // Negation is applied after the truncating division, so the result is -68266 (2457600 / 36
        // = 68266.67), the exact negative of the positive 60 km/h value.
        return -((60 << 12) * 10 / 36);
    }
    static int speed250KmhFixedValue() {
        // (250 << 12) * 10 / 36 = 284444, the largest speed defined here.
        return (250 << 12) * 10 / 36;
    }
    static int speed80KmhFixedSValue() {
        return (80 << 12) * 10 / 36;
    }
    static int speed200KmhFixedValue() {
        return (200 << 12) * 10 / 36;
    }
    static int fixedThreeValue() { return 12288; }
    static int fixedFiveVValue() { return 20480; }
    static int fixedEightyPctWValue() {
        return 3276;
    }
    static int fixedTwentyPctValue() { return 819; }
    static int fixedTwentyValue() {
        // 20000 ms becomes 81920, twenty seconds of dt, matching escortTimeout.
        return (20000 << 12) / 1000;
    }
    static int fixedEighteenValue() {
        return (18000 << 12) / 1000;
    }
    /**
     * 1.2 * 4096 = 4915.2, truncated to 4915.
     */
    static int fixedOnePointTwoValue() {
        return 4915;
    }
    static int fixedFourValue() { return 16384; }
    static int fixedTenValue() {
        return (10000 << 12) / 1000;
    }
    static int fixedTenthAdValue() {
        return 409;
    }
    static int speed100KmhFixedValue() {
        return (100 << 12) * 10 / 36;
    }
    static int speed80KmhFixedAfValue() {
        return (80 << 12) * 10 / 36;
    }
    static int speed120KmhFixedValue() {
        return (120 << 12) * 10 / 36;
    }
    static int fixedEightAhValue() {
        return (8000 << 12) / 1000;
    }
    static int fixedTwentyAiValue() {
        // Same formula and value, 81920, as fixedTwentyValue.
        return (20000 << 12) / 1000;
    }
}
