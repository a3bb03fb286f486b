/*
 * Declares two DualTone constructors, taking three int arrays or three ints, plus two more ints;
 * neither keeps any argument.
 */
package com.zenvario.media;

public class DualTone
{
    public DualTone(int[] value1, int[] value2, int[] value3, int value4,
        int value5)
    {
        return;
    }

    public DualTone(int value1, int value2, int value3, int value4, int value5)
    {
        return;
    }
}
