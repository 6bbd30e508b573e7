// Stand-in for the IM kit's location extension: asks the app's location provider for the place
// and sends it as a location message in the conversation where it was asked.
package io.rong.imkit.widget.provider;

import android.content.Context;
import android.view.View;
import android.widget.Toast;

import io.rong.imkit.RongContext;
import io.rong.imkit.RongIM;
import io.rong.imlib.model.Conversation;
import io.rong.message.LocationMessage;

public class LocationInputProvider extends InputProvider.ExtendProvider {

    public LocationInputProvider(RongContext context) {
        super(context);
    }

    @Override
    public CharSequence obtainPluginTitle(Context context) {
        return "位置";
    }

    @Override
    public void onPluginClick(View view) {
        RongIM.LocationProvider provider = RongIM.getInstance().getLocationProvider();
        if (provider == null) {
            return;
        }
        final Conversation.ConversationType type = fragment.getConversationType();
        final String targetId = fragment.getTargetId();
        provider.onStartLocation(view.getContext(), new RongIM.LocationProvider.LocationCallback() {
            @Override
            public void onSuccess(LocationMessage message) {
                RongIM.getInstance().sendMessage(type, targetId, message, null, null, null, null);
            }

            @Override
            public void onFailure(String message) {
                Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
