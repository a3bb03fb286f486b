/*
 * Growable list of ints: add appends a value, enlarging the backing array by a fixed ten slots
 * each time it is full, and getData returns a copy trimmed to the filled part.
 */
package com.norvitra.common.vector;

/**
 * Unlimited Int vector
 */

public class IntVector {
  int size = 0;
  int increment = 10;
  int[] data = new int[0];

  public IntVector() {
    this.data = new int[10];
  }

  public IntVector(int size) {
    data = new int[size];
  }

  public void add(int value) {
    if (data.length == size) {
      // Growth is linear, not doubling: a full ten-slot array becomes twenty, then thirty; a
      // zero-size start grows to ten on the first add.
      int[] tmp = new int[data.length + increment];
      System.arraycopy(data, 0, tmp, 0, data.length);
      data = tmp;
    }
    data[size++] = value;
  }

  public int[] getData() {
    int[] result = new int[size];
    System.arraycopy(data, 0, result, 0, size);
    return result;
  }

  public int getSize() {
    return size;
  }

  public void clear() {
    data = new int[10];
    size = 0;
  }
}
