package com.zenvario.media;

/**
 * Receives the events of the <code>Player</code>; registered with
 * <code>Player.addPlayerListener</code>.
 */
public interface PlayerListener
{
}
