/*
 * getMuglet builds a new Muglet on every call, and each of the three getters returns a new empty
 * String, never null.
 */
package com.zenvario.util;

public class Muglet
{
    public static Muglet getMuglet()
    {
        return new Muglet();
    }

    public String getMediaType()
    {
        String returnValue = new String();
        return returnValue;
    }

    public String getURI()
    {
        String returnValue = new String();
        return returnValue;
    }

    public String getReferringURI()
    {
        String returnValue = new String();
        return returnValue;
    }
}
