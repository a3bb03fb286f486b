/*
 * Adds a channel index, 0 unless set, to Event for the subclasses that pack a channel into their
 * output bytes.
 */
package com.norvitra.rtcreator.sound.compact.events;

public abstract class ChannelEvent extends Event {

	private int channelIndex = 0;
	
	public int getChannel() {
		return channelIndex;
	}
	
	public void setChannel(int channelNumber) {
		channelIndex = channelNumber;
	}
	
}
