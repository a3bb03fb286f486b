package com.norvitra.rtcreator.sound.compact.events;

/**
 * Holds an event together with the time at which it is to be placed in a track
 */
public class EventEnvelope {

	private Event event;
	private int time;
	
	public EventEnvelope(WaveExtensibleInfoEvent event, int time) {
		this.event = event;
		this.time = time;
	}
	
	public Event getEvent() {
		return event;
	}
	
	public int getTime() {
		return time;
	}
}
