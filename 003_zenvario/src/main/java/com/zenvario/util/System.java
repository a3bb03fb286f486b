/*
 * A static exit-URI setter and a master-volume prompt, both returning at once; inside
 * com.zenvario.util, this System shadows java.lang.System.
 */
package com.zenvario.util;

public class System
{
    System()
    {
        return;
    }

    public static void setExitURI(String returnURI)
    {
        return;
    }

    public static void promptMasterVolume()
    {
        return;
    }
}
