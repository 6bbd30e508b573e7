// Stand-in for the IM SDK's message body: what a message carries (text, picture, voice, ...).
// Its toString() is the line that lists and notifications show for it.
package io.rong.imlib.model;

import android.os.Parcelable;

public abstract class MessageContent implements Parcelable {

    @Override
    public int describeContents() {
        return 0;
    }
}
