/**
 * Holds constant lookup data as interface fields, which Java makes implicitly public, static and
 * final: fifteen nine-entry integer arrays, each non-decreasing, and a four-column row table.
 */
public interface LookupTables {

    /**
     * Unlike the other threshold arrays, this one starts at 10 rather than 0.
     */
    int[] thresholdsA = new int[]{ 10, 12, 15, 19, 24, 30, 37, 45, 55 };
    int[] sequenceN = new int[]{ 2, 3, 5, 7, 9, 11, 14, 17, 20 };
    /**
     * Shares its first seven entries with thresholdsE and differs only in the last two.
     */
    int[] thresholdsO = new int[] { 0, 100, 500, 1500, 3500, 7000, 17000, 40000, 100000 };
    int[] sequenceP = new int[] { 2, 3, 4, 6, 8, 11, 14, 17, 20 };
    int[] thresholdsE = new int[] { 0, 100, 500, 1500, 3500, 7000, 17000, 30000, 60000 };
    int[] valuesF = new int[] { 20, 25, 30, 35, 40, 45, 50, 55, 60 };
    /**
     * Has the same contents as thresholdsJ and thresholdsM, but each is a separate array object.
     */
    int[] thresholdsG = new int[] { 0, 100, 250, 650, 1700, 3400, 8500, 21000, 60000 };
    int[] valuesH = new int[] { 10, 12, 14, 17, 20, 23, 27, 31, 35 };
    int[] valuesI = new int[] { 12, 14, 18, 23, 29, 36, 44, 54, 66 };
    int[] thresholdsJ = new int[] { 0, 100, 250, 650, 1700, 3400, 8500, 21000, 60000 };
    int[] valuesK = new int[] { 20, 23, 27, 32, 37, 44, 51, 60, 70 };
    int[] valuesL = new int[] { 14, 17, 21, 26, 33, 42, 52, 63, 77 };
    int[] thresholdsM = new int[] { 0, 100, 250, 650, 1700, 3400, 8500, 21000, 60000 };
    int[] valuesN = new int[] { 15, 20, 25, 30, 35, 40, 45, 50, 55 };
    /**
     * Rises by one across the first five entries, then repeats one larger value four times.
     */
    int[] flagsO = new int[] { 8, 9, 10, 11, 12, 65568, 65568, 65568, 65568 };

    // Each row holds four values; -1 in the last column marks an empty reference
    int[][] entryTable = new int[][]{
            {8,  1, 0, -1},
            {9,  1, 0, -1},
            {10, 1, 0, -1},
            {11, 1, 0, -1},
            {12, 1, 0, 8},
            {13, 1, 0, -1},
            {15, 1, 0, -1},
            {16, 1, 0, 8},
            {17, 2, 2, 10},
            {21, 1, 2, 12},
            {26, 0, 0, 12}
    };
}
