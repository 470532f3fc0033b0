/*
 * A height-by-width byte grid addressed as (x, y) but stored row-major, so every access indexes
 * matrix[y][x]. toString prints cells holding 0 or 1 as digits and any other value as two spaces.
 * getArray exposes the live backing rows, so writes through it change the matrix.
 */
package app.qrcode;

import java.lang.reflect.Array;
import java.util.Arrays;

public final class ByteMatrix {

    private final byte[][] matrix;
    private final int width;
    private final int height;

    public ByteMatrix(int width, int height) {
        // Height comes first: this makes height rows of width bytes each, which matches the [y][x]
        // indexing used everywhere else.
        this.matrix = (byte[][]) Array.newInstance(byte.class, height, width);
        this.width = width;
        this.height = height;
    }

    public void fill(byte value) {
        for (byte[] row : this.matrix) {
            Arrays.fill(row, value);
        }
    }

    @Override
    public String toString() {
        // Capacity is two characters per cell plus two. For width 3 and height 2 that is 14,
        // exactly the 12 cell characters plus 2 newlines; taller matrices outgrow it and the
        // builder expands.
        StringBuilder stringBuilder = new StringBuilder((((this.width * 2) * this.height) + 2));
        for (int y = 0; y < this.height; y++) {
            byte[] row = this.matrix[y];
            for (int x = 0; x < this.width; x++) {
                byte b = row[x];
                if (b == (byte) 0) {
                    stringBuilder.append(" 0");
                } else if (b != 1) {
                    stringBuilder.append("  ");
                } else {
                    stringBuilder.append(" 1");
                }
            }
            stringBuilder.append('\n');
        }
        return stringBuilder.toString();
    }

    public byte get(int x, int y) {
        return this.matrix[y][x];
    }

    public byte[][] getArray() {
        return this.matrix;
    }

    public int getHeight() {
        return this.height;
    }

    public int getWidth() {
        return this.width;
    }

    public void set(int x, int y, int value) {
        // The int is narrowed to a byte, so 256 is stored as 0 and 255 reads back as -1.
        this.matrix[y][x] = (byte) value;
    }

    public void setBoolean(int x, int y, boolean value) {
        this.matrix[y][x] = (byte) (value ? 1 : 0);
    }
}
