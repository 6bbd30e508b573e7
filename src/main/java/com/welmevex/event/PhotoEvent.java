/*
 * Carries a single isEdit flag to event subscribers.
 */
package com.welmevex.event;

public class PhotoEvent {
    public boolean isEdit;

    public PhotoEvent(boolean isEdit) {
        this.isEdit = isEdit;
    }
}
