/**
 * Constant lookup tables.
 */
interface LookupTables {
    int[] pairValues = {0x2753c, 0x28369};
    /**
     * Derived from the array at class initialization, so it always matches pairValues, here 2.
     */
    int pairValueCount = pairValues.length;

    /**
     * Five entries, the same count as maskValues.
     */
    int[] keyBytes = {0x1f, 0x76, 0xcd, 0x48, 0xa3};

    int[] maskValues = {0x1b, 0x1b, 0x1b, 0x70, 0x70};

    /**
     * Twenty-three rows, each with six ascending values.
     */
    int[][] awardTargets = {
            {5, 10, 25, 50, 75, 100},
            {5, 10, 25, 50, 75, 100},
            {5, 10, 25, 50, 75, 100},
            {1, 5, 15, 25, 35, 50},
            {1, 5, 10, 20, 30, 50},
            {1, 5, 10, 20, 30, 50},
            {1, 2, 5, 10, 15, 20},
            {2, 5, 10, 15, 20, 25},
            {2, 5, 10, 15, 20, 25},
            {2, 5, 10, 15, 20, 25},
            {2, 5, 10, 15, 20, 25},
            {1, 2, 5, 10, 15, 20},
            {2, 5, 20, 35, 50, 65},
            {2, 5, 10, 15, 20, 25},
            {100, 200, 400, 600, 800, 1000},
            {15, 30, 50, 100, 150, 300},
            {25, 50, 100, 200, 500, 1000},
            {2, 5, 10, 15, 20, 30},
            {2, 5, 10, 15, 20, 30},
            {2, 5, 10, 15, 20, 30},
            {2, 5, 10, 15, 20, 30},
            {2, 5, 10, 15, 20, 30},
            {1, 2, 3, 4, 5, 6}
    };

    /**
     * Both arrays hold eleven entries, aligned by index with zeroStepCounts.
     */
    int[] defaultLimits = {20, 20, 6, 8, 10, 0, 0, 3, 5, 10, 10};
    int[] zeroStepCounts = {0, 1, 5, 5, 5, 0, 0, 4, 3, 2, 0};

    /**
     * Positions of the five item slots inside the 404x288 item panel: slots 0..2 on the top row,
     * 3 and 4 on the bottom row between the two 50x50 buttons at x 18 and x 334, y 218.
     */
    int[] offsetX = {71, 177, 283, 124, 229};
    int[] offsetY = {90, 90, 90, 218, 218};
}
