/**
 * Constant table of four integer offsets.
 */
interface IntOffsets {

    /**
     * Four ascending values with gaps of 22, 26 and 20.
     */
    int[] offsets = new int[] {
        70,
        92,
        118,
        138
    };
}
