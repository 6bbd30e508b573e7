// Stand-in for the IM SDK's article message body: a title and its text.
package io.rong.message;

import android.os.Parcel;

import io.rong.imlib.model.MessageContent;

public class RichContentMessage extends MessageContent {

    private final String title;
    private final String content;

    private RichContentMessage(String title, String content) {
        this.title = title;
        this.content = content;
    }

    /**
     * Takes no image URL, unlike the SDK's obtain, which takes one after the title and text.
     */
    public static RichContentMessage obtain(String title, String content) {
        return new RichContentMessage(title, content);
    }

    @Override
    public String toString() {
        return "[图文] " + title;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(content);
    }

    public static final Creator<RichContentMessage> CREATOR = new Creator<RichContentMessage>() {
        @Override
        public RichContentMessage createFromParcel(Parcel in) {
            return new RichContentMessage(in.readString(), in.readString());
        }

        @Override
        public RichContentMessage[] newArray(int size) {
            return new RichContentMessage[size];
        }
    };
}
