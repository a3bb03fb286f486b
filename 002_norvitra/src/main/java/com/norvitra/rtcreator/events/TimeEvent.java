/*
 * Pairs a GenericEvent with an integer time so events can be held in timed sequences. Instances
 * are mutable through setters, and the no-argument constructor leaves time 0 and event null.
 */
package com.norvitra.rtcreator.events;

public class TimeEvent implements Cloneable {
    private int time;
    private GenericEvent event;

    public TimeEvent() {
    }

    public TimeEvent(GenericEvent event) {
        this(0, event);
    }

    public TimeEvent(int time, GenericEvent event) {
        this.time = time;
        this.event = event;
    }

    public String toString() {
        return new StringBuffer("[Event: time=")
                .append(time)
                .append(" evt=")
                .append(event)
                .append("]")
                .toString();
    }

    public void print() {
        System.out.println(this);
    }

    public void setTime(int time) {
        this.time = time;
    }

    public int getTime() {
        return time;
    }

    public void setEvent(GenericEvent event) {
        this.event = event;
    }

    public GenericEvent getEvent() {
        return event;
    }

    /**
     * Object.clone copies fields shallowly, so the clone shares the same GenericEvent instance.
     * Changing that event through one copy is seen by the other.
     */
    public Object clone() {
        Object o = null;
        try {
            o = super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return o;
    }

    /**
     * Two TimeEvents are equal when their times match and their events are both null or equal by
     * the event's own equals.
     */
    public boolean equals(Object obj) {
        return (obj != null) &&
                (obj instanceof TimeEvent) &&
                (((TimeEvent) obj).getTime() == getTime()) &&
                (((TimeEvent) obj).getEvent() == null ? getEvent() == null
                        : ((TimeEvent) obj).getEvent().equals(getEvent()));
    }
}
