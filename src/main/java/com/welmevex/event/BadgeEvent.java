/*
 * Carries a badge count with an event kind taken from the EVENT_ constants, and optionally a
 * notification id, to event subscribers.
 */
package com.welmevex.event;

public class BadgeEvent {
    public int count;
    public int event;
    public int notiId;
    public int selPos;

    public BadgeEvent(int count, int event) {
        this.count = count;
        this.event = event;
    }

    /**
     * Only this constructor sets notiId; the two-argument form leaves notiId and selPos at 0.
     */
    public BadgeEvent(int count, int event, int id) {
        this.count = count;
        this.event = event;
        notiId = id;
    }

    public static final int EVENT_NOTI = 1;
    public static final int EVENT_LEAVE = 3;
    public static final int EVENT_FRIEND = 4;
    public static final int EVENT_BABY = 7;
    public static final int EVENT_LATE = 8;
    public static final int EVENT_SHENHE = 9;
}
