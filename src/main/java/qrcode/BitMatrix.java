/*
 * Grid of one byte per cell, stored as rows indexed [y][x] while every accessor takes x before y.
 * getBits returns the backing array itself, so writes through it change the matrix; QrMaskPenalty
 * scans it that way.
 */
package qrcode;

import java.util.Arrays;

public final class BitMatrix {
   private final byte[][] bits;
   private final int height;
   private final int width;

   public BitMatrix(int width, int height) {
      this.bits = new byte[height][width];
      this.width = width;
      this.height = height;
   }

   public void fill(byte value) {
      byte[][] rows = this.bits;
      int index = 0;

      for(int count = rows.length; index < count; ++index) {
         Arrays.fill(rows[index], value);
      }

   }

   public byte get(int x, int y) {
      return this.bits[y][x];
   }

   public byte[][] getBits() {
      return this.bits;
   }

   public int getHeight() {
      return this.height;
   }

   public int getWidth() {
      return this.width;
   }

   public void set(int x, int y, int value) {
      this.bits[y][x] = (byte)value;
   }

   public void setBool(int x, int y, boolean value) {
      byte[] row = this.bits[y];
      byte cell;
      if(value) {
         cell = 1;
      } else {
         cell = 0;
      }

      row[x] = cell;
   }

   public String toString() {
      // Two characters per cell plus one newline per row; the capacity is only a starting size and
      // the builder grows past it when needed.
      StringBuilder builder = new StringBuilder(this.width * 2 * this.height + 2);

      for(int y = 0; y < this.height; ++y) {
         byte[] row = this.bits[y];

         for(int x = 0; x < this.width; ++x) {
            byte cell = row[x];
            // 0 prints " 0", 1 prints " 1", and any other value, such as one written by fill,
            // prints two spaces.
            if(cell == 0) {
               builder.append(" 0");
            } else if(cell != 1) {
               builder.append("  ");
            } else {
               builder.append(" 1");
            }
         }

         builder.append('\n');
      }

      return builder.toString();
   }
}
