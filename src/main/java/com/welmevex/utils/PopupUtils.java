/*
 * Builds a drop-down PopupWindow holding a ListView over a given adapter, and toggles it under an
 * anchor view. createPopupWindow comes first; the window it returns is the one changePopupState
 * opens or closes on each call, and a row click hands only the row position to the caller's
 * listener.
 */
package com.welmevex.utils;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

/**
 * A drop-down list under an input field: createPopupWindow builds it, changePopupState opens it
 * under the field or closes it.
 */
public class PopupUtils {

    public interface OnItemClickListener {
        void onClick(int position);
    }

    public static PopupWindow createPopupWindow(Context context, int bgColor, int width, int height,
                                                ListAdapter adapter, final OnItemClickListener listener) {
        ListView listView = new ListView(context);
        listView.setBackgroundColor(bgColor);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                listener.onClick(position);
            }
        });
        PopupWindow window = new PopupWindow(listView, width, height);
        // The background drawable, together with outside-touchable and focusable, lets a touch
        // outside the list or the back key dismiss the window.
        window.setBackgroundDrawable(new ColorDrawable(bgColor));
        window.setOutsideTouchable(true);
        window.setFocusable(true);
        return window;
    }

    public static void changePopupState(PopupWindow window, View anchor) {
        if (window.isShowing()) {
            window.dismiss();
        } else {
            window.showAsDropDown(anchor);
        }
    }
}
