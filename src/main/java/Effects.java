/**
 * Id 12 is also the drift entry of Game's sound table.
 */
interface Effects {
    // Effect id triggered at every drift sound interval while drifting.
    static final int drift = 12;
}
