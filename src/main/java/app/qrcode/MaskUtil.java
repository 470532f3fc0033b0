package app.qrcode;

final class MaskUtil {
    /**
     * Apply mask penalty rule 1 and return the penalty. Find repetitive cells with the same color and
     * give penalty to them. Example: 00000 or 11111.
     */
    private static int computeRunPenalty(ByteMatrix matrix, boolean isHorizontal) {
        // For horizontal scans the outer loop walks rows and the inner loop walks columns;
        // vertical swaps them.
        int outerLimit = isHorizontal ? matrix.getHeight() : matrix.getWidth();
        int innerLimit = isHorizontal ? matrix.getWidth() : matrix.getHeight();
        byte[][] array = matrix.getArray();
        int penalty = 0;
        for (int outer = 0; outer < outerLimit; ++outer) {
            // -1 never equals a cell value of 0 or 1, so the first cell always starts a new run.
            byte prevBit = -1;
            int countInRow = 0;
            for (int inner = 0; inner < innerLimit; ++inner) {
                byte currBit = isHorizontal ? array[outer][inner] : array[inner][outer];
                if (currBit == prevBit) {
                    ++countInRow;
                } else {
                    if (countInRow >= 5) {
                        // A run of 5 costs 3 and each extra cell adds 1, so a run of 7 costs 5.
                        penalty += 3 + (countInRow - 5);
                    }
                    countInRow = 1;
                    prevBit = currBit;
                }
            }
            // A run that reaches the end of the line is not closed by a color change, so it is
            // scored here.
            if (countInRow >= 5) {
                penalty += 3 + (countInRow - 5);
            }
        }
        return penalty;
    }

    /**
     * Apply mask penalty rule 2 and return the penalty. Find 2x2 blocks with the same color and give
     * penalty to them.
     */
    static int computeBlockPenalty(ByteMatrix matrix) {
        int penalty = 0;
        byte[][] array = matrix.getArray();
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        for (int y = 0; y < height - 1; y++) {
            byte[] tempArray = array[y];
            for (int x = 0; x < width - 1; x++) {
                byte a00 = tempArray[x];
                byte a01 = tempArray[x + 1];
                byte a10 = array[y + 1][x];
                byte a11 = array[y + 1][x + 1];
                if (a00 == a01 && a00 == a10 && a00 == a11) {
                    penalty++;
                }
            }
        }
        // Overlapping windows each count, so a uniform 3x3 area holds 4 blocks and scores 12.
        return penalty * 3;
    }

    /**
     * Apply mask penalty rule 3 and return the penalty. Find runs of 1011101 with four white cells
     * before or after them, and give penalty to them.
     */
    static int computeFinderPenalty(ByteMatrix matrix) {
        int penalty = 0;
        byte[][] array = matrix.getArray();
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                byte[] tempArray = array[y];
                // The white margin is clipped to the matrix edge, so cells past the border count
                // as white.
                if (x + 6 < width && tempArray[x] == 1 && tempArray[x + 1] == 0 && tempArray[x + 2] == 1 && tempArray[x + 3] == 1 && tempArray[x + 4] == 1 && tempArray[x + 5] == 0 && tempArray[x + 6] == 1 && (isRangeWhite(tempArray, x - 4, x) || isRangeWhite(tempArray, x + 7, x + 11))) {
                    penalty++;
                }
                // The same 1011101 pattern, checked down column x.
                if (y + 6 < height && array[y][x] == 1 && array[y + 1][x] == 0 && array[y + 2][x] == 1 && array[y + 3][x] == 1 && array[y + 4][x] == 1 && array[y + 5][x] == 0 && array[y + 6][x] == 1 && (isColumnRangeWhite(array, x, y - 4, y) || isColumnRangeWhite(array, x, y + 7, y + 11))) {
                    penalty++;
                }
            }
        }
        // Each horizontal or vertical match adds 40.
        return penalty * 40;
    }

    /**
     * Apply mask penalty rule 4 and return the penalty. Calculate the ratio of dark cells and give
     * penalty if the ratio is far from 50%. It gives 10 penalty for 5% distance. Examples:
     * - 0% => 100
     * - 40% => 20
     * - 45% => 10
     * - 50% => 0
     * - 55% => 10
     * - 60% => 20
     * - 100% => 100
     */
    static int computeBalancePenalty(ByteMatrix matrix) {
        int dark = 0;
        byte[][] array = matrix.getArray();
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        for (int y = 0; y < height; y++) {
            byte[] tempArray = array[y];
            for (int x = 0; x < width; x++) {
                if (tempArray[x] == 1) dark++;
            }
        }
        int total = matrix.getHeight() * matrix.getWidth();
        // Expects a non-empty matrix; a total of 0 would throw ArithmeticException. Integer
        // division rounds down in steps of 5%: 60 dark of 100 gives |120-100|*10/100*10 = 20.
        return Math.abs(dark * 2 - total) * 10 / total * 10;
    }

    /**
     * Return whether the cell at "x" and "y" is masked by the given mask pattern.
     */
    static boolean isMaskedAt(int maskPattern, int x, int y) {
        int intermediate;
        // Only patterns 0 to 7 are accepted; any other value throws.
        switch (maskPattern) {
            case 0:
                intermediate = (y + x) & 0x1;
                break;
            case 1:
                intermediate = y & 0x1;
                break;
            case 2:
                intermediate = x % 3;
                break;
            case 3:
                intermediate = (x + y) % 3;
                break;
            case 4:
                intermediate = (y / 2 + x / 3) & 0x1;
                break;
            case 5:
                intermediate = (y * x) % 3;
                intermediate += (y * x) & 0x1;
                break;
            case 6:
                intermediate = (y * x) % 3;
                intermediate += (y * x) & 0x1;
                intermediate = intermediate & 0x1;
                break;
            case 7:
                intermediate = (((y * x) % 3) + ((y + x) & 0x1)) & 0x1;
                break;
            default:
                throw new IllegalArgumentException("Invalid mask pattern: " + maskPattern);
        }
        // A cell is masked only when the pattern's expression evaluates to 0.
        return intermediate == 0;
    }

    // Return true iff array[from, to) contains no dark cells.
    private static boolean isRangeWhite(byte[] array, int from, int to) {
        // Bounds are clamped, so a range wholly outside the array counts as white.
        from = Math.max(from, 0);
        to = Math.min(to, array.length);
        for (int i = from; i < to; i++) {
            if (array[i] == 1) {
                return false;
            }
        }
        return true;
    }

    // Return true iff column x contains no dark cells in rows [from, to).
    private static boolean isColumnRangeWhite(byte[][] array, int x, int from, int to) {
        from = Math.max(from, 0);
        to = Math.min(to, array.length);
        for (int i = from; i < to; i++) {
            if (array[i][x] == 1) {
                return false;
            }
        }
        return true;
    }

    // Apply mask penalty rule 1 and return the penalty. Find repetitive cells with the same color and
    // give penalty to them. Example: 00000 or 11111.
    static int applyMaskPenaltyRule1(ByteMatrix matrix) {
        // Sums the run penalty over rows and over columns.
        return computeRunPenalty(matrix, true) + computeRunPenalty(matrix, false);
    }

}
