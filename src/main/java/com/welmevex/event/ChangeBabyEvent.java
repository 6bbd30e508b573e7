/*
 * Carries a new position index; the no-argument form leaves newPos at 0.
 */
package com.welmevex.event;

public class ChangeBabyEvent {
    public int newPos;

    public ChangeBabyEvent(int newPos) {
        this.newPos = newPos;
    }

    public ChangeBabyEvent() {
    }
}
