// Stand-in for the IM kit's voice-input event: what happened to the record button.
package io.rong.imkit.manager;

public class AudioStateMessage {

    public final int what;

    public AudioStateMessage(int what) {
        this.what = what;
    }
}
