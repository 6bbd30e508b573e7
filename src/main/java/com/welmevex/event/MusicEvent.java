/*
 * Carries a track name and URL; pause stays false unless the three-argument constructor sets it.
 */
package com.welmevex.event;

public class MusicEvent {
    public boolean pause = false;
    public String url;
    public String name;

    public MusicEvent(String name, String url) {
        this.url = url;
        this.name = name;
    }

    public MusicEvent(boolean isPause, String name, String url) {
        this.pause = isPause;
        this.url = url;
        this.name = name;
    }
}
