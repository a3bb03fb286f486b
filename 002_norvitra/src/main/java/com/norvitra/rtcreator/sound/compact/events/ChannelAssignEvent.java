/*
 * Encodes a channel-assign event as the delta byte, 0xFF 0xE5 and one byte holding channel times
 * 64 plus the assign value.
 */
package com.norvitra.rtcreator.sound.compact.events;

import java.io.ByteArrayOutputStream;

public class ChannelAssignEvent extends ChannelEvent{
	
	private int channelValue = 0x0;
	
	public ChannelAssignEvent() {
		super();
	}
	
	public ChannelAssignEvent(int time, int value, int channel) {
		setTime(time);
		this.channelValue=value;
		setChannel(channel);
	}
	
	public String toString() {
		return "[ChannelAssignEvent Time:"+getTime()+"Canal:"+getChannel()+" Value:"+channelValue;
	}
	
	public byte[] getBytes(int runningOffset) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		
		bos.write(runningOffset);
		// Shifting the sign-extended short right by 8 leaves 0xFF as the low byte, which is all
		// ByteArrayOutputStream writes.
		bos.write(channelAssignID >> 8);
		bos.write(channelAssignID);
		bos.write(getChannel() * 64 + channelValue);
		
		
		return bos.toByteArray();
	}

}
