/*
 * A single static vibrate call taking an int; the package-private constructor stops other packages
 * from creating a Vibrator.
 */
package com.zenvario.media;

public class Vibrator
{
    Vibrator()
    {
        return;
    }

    public static void vibrate(int value)
    {
        return;
    }
}
