/*
 * Scores a BitMatrix with penalty rules for comparing QR mask choices: runs of five or more equal
 * cells along rows and columns, 2x2 squares of equal cells, dark-light-dark-dark-dark-light-dark
 * sequences beside four non-dark cells, and distance of the dark share from half. Each scorer
 * reads the rows from getBits directly. maskMatches stands apart and says whether a mask pattern
 * selects a cell.
 */
package qrcode;

abstract class QrMaskPenalty {
   /**
    * Scans rows when horizontal is true and columns otherwise; previous starts at -1, so the first
    * cell of each line begins a new run.
    */
   private static int countRuns(BitMatrix matrix, boolean horizontal) {
      int outerLimit;
      if(horizontal) {
         outerLimit = matrix.getHeight();
      } else {
         outerLimit = matrix.getWidth();
      }

      int innerLimit;
      if(horizontal) {
         innerLimit = matrix.getWidth();
      } else {
         innerLimit = matrix.getHeight();
      }

      byte[][] bits = matrix.getBits();
      int penalty = 0;

      for(int outer = 0; outer < outerLimit; ++outer) {
         byte previous = -1;
         int runLength = 0;

         for(int inner = 0; inner < innerLimit; ++inner) {
            byte cell;
            if(horizontal) {
               cell = bits[outer][inner];
            } else {
               cell = bits[inner][outer];
            }

            if(cell == previous) {
               ++runLength;
            } else {
               if(runLength >= 5) {
                  // A run of n >= 5 costs 3 + (n - 5), so a run of 7 adds 5.
                  penalty += 3 + (runLength - 5);
               }

               previous = cell;
               runLength = 1;
            }
         }

         // A run that reaches the end of the line has no following change, so it is scored here.
         if(runLength >= 5) {
            penalty += 3 + (runLength - 5);
         }
      }

      return penalty;
   }

   static int countBalance(BitMatrix matrix) {
      byte[][] bits = matrix.getBits();
      int width = matrix.getWidth();
      int height = matrix.getHeight();
      int darkCount = 0;

      for(int y = 0; y < height; ++y) {
         byte[] row = bits[y];

         for(int x = 0; x < width; ++x) {
            if(row[x] == 1) {
               ++darkCount;
            }
         }
      }

      int total = width * height;
      // |2 dark - total| * 10 / total counts whole 5% steps the dark share lies from 50%, at 10
      // points each; 260 dark of 441 gives 790 / 441 = 1, so 10. An empty matrix makes total zero
      // and the division throws.
      return Math.abs(darkCount * 2 - total) * 10 / total * 10;
   }

   static int countBlocks(BitMatrix matrix) {
      byte[][] bits = matrix.getBits();
      int width = matrix.getWidth();
      int height = matrix.getHeight();
      int blocks = 0;

      for(int y = 0; y < height - 1; ++y) {
         byte[] row = bits[y];

         for(int x = 0; x < width - 1; ++x) {
            byte cell = row[x];
            // Each overlapping 2x2 square of equal cells counts once, so a solid 3x3 area holds
            // four squares and costs 12.
            if(cell == row[x + 1] && cell == bits[y + 1][x] && cell == bits[y + 1][x + 1]) {
               ++blocks;
            }
         }
      }

      return blocks * 3;
   }

   static int countFinderPatterns(BitMatrix matrix) {
      byte[][] bits = matrix.getBits();
      int width = matrix.getWidth();
      int height = matrix.getHeight();
      int patterns = 0;

      for(int y = 0; y < height; ++y) {
         byte[] row = bits[y];

         for(int x = 0; x < width; ++x) {
            // A sequence needs four non-dark cells before or after it; the ranges are clipped to
            // the matrix, so at x = 0 the range before is empty and counts as clear.
            if(x + 6 < width && row[x] == 1 && row[x + 1] == 0 && row[x + 2] == 1 && row[x + 3] == 1 && row[x + 4] == 1 && row[x + 5] == 0 && row[x + 6] == 1 && (isWhiteRange(row, x - 4, x) || isWhiteRange(row, x + 7, x + 11))) {
               ++patterns;
            }

            if(y + 6 < height && bits[y][x] == 1 && bits[y + 1][x] == 0 && bits[y + 2][x] == 1 && bits[y + 3][x] == 1 && bits[y + 4][x] == 1 && bits[y + 5][x] == 0 && bits[y + 6][x] == 1 && (isWhiteColumnRange(bits, x, y - 4, y) || isWhiteColumnRange(bits, x, y + 7, y + 11))) {
               ++patterns;
            }
         }
      }

      return patterns * 40;
   }

   /**
    * x is the column and y the row; a cell is selected when the formula gives 0, and patterns
    * outside 0 to 7 throw.
    */
   static boolean maskMatches(int pattern, int x, int y) {
      int result;
      switch(pattern) {
      case 0:
         result = (x + y) % 2;
         break;
      case 1:
         result = y % 2;
         break;
      case 2:
         result = x % 3;
         break;
      case 3:
         result = (x + y) % 3;
         break;
      case 4:
         result = (y / 2 + x / 3) % 2;
         break;
      case 5: {
         int product = x * y;
         // Sum of the product mod 3 and mod 2, zero for non-negative coordinates only when the
         // product is a multiple of 6.
         result = product % 3 + (product & 1);
         break;
      }
      case 6: {
         int product = x * y;
         result = (product % 3 + (product & 1)) % 2;
         break;
      }
      case 7:
         // + binds tighter than &, so this is ((x + y) & 1) plus x times y mod 3, all mod 2; x =
         // 1, y = 2 gives (1 + 2) % 2 = 1, not selected.
         result = ((x + y & 1) + x * y % 3) % 2;
         break;
      default:
         throw new IllegalArgumentException("Invalid mask pattern: " + pattern);
      }

      boolean matches;
      if(result == 0) {
         matches = true;
      } else {
         matches = false;
      }

      return matches;
   }

   /**
    * Checks the half-open range [from, to) after clipping it to the row; only a cell equal to
    * exactly 1 counts as dark.
    */
   private static boolean isWhiteRange(byte[] row, int from, int to) {
      int index = Math.max(from, 0);
      to = Math.min(to, row.length);

      while(index < to) {
         if(row[index] == 1) {
            return false;
         }
         ++index;
      }

      return true;
   }

   private static boolean isWhiteColumnRange(byte[][] bits, int column, int from, int to) {
      int index = Math.max(from, 0);
      to = Math.min(to, bits.length);

      while(index < to) {
         if(bits[index][column] == 1) {
            return false;
         }
         ++index;
      }

      return true;
   }

   /**
    * Run penalty over all rows plus all columns.
    */
   static int runPenalty(BitMatrix matrix) {
      return countRuns(matrix, true) + countRuns(matrix, false);
   }
}
