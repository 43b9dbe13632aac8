/**
 * Shared constant lookup tables.
 */
public interface LookupTables {

    /**
     * Two rows of interleaved value pairs.
     */
    int[][] pairTable = new int[][] {
        { 7, -71, 16, -66, 22, -59, 28, -48, 27, -37, 21, -28, 13, -26 },
        { -2, -51, 6, -46, 16, -41, 23, -31, 19, -19, 14, -13, 5, -8 }
    };

    /**
     * Consecutive identifiers 1002 to 1010.
     */
    short[] eventIds = new short[] {
        1002, 1003, 1004, 1005, 1006, 1007, 1008, 1009, 1010
    };

    /**
     * Three sizes; the first is 1.5 times the second, and the third is the largest.
     */
    int[] attackRanges = new int[] {
        23040,
        15360,
        25600
    };
}
