// Stand-in for Bigkoo's AlertView: a Dialog with title, message, added views and buttons (cancel -1, then 0, 1, ...).
package com.bigkoo.alertview;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class AlertView {

    public static final int CANCELPOSITION = -1;

    public enum Style {
        ActionSheet,
        Alert
    }

    private final Dialog dialog;
    private final LinearLayout extViews;

    public AlertView(String title, String msg, String cancel, String[] destructive, String[] others,
                     Context context, Style style, final OnItemClickListener onItemClickListener) {
        // This stub shows a Dialog, while the library adds its own view into the activity's
        // content view.
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCancelable(false);

        int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.WHITE);
        root.setPadding(pad, pad, pad, pad);
        if (title != null) {
            TextView titleView = text(context, title);
            titleView.setTypeface(Typeface.DEFAULT_BOLD);
            titleView.setTextSize(18);
            root.addView(titleView);
        }
        if (msg != null) {
            TextView msgView = text(context, msg);
            msgView.setPadding(0, pad / 2, 0, 0);
            root.addView(msgView);
        }
        extViews = new LinearLayout(context);
        extViews.setOrientation(LinearLayout.VERTICAL);
        root.addView(extViews, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        int count = (cancel != null ? 1 : 0) + (destructive != null ? destructive.length : 0) + (others != null ? others.length : 0);
        LinearLayout buttons = new LinearLayout(context);
        buttons.setOrientation(style == Style.Alert && count <= 2 ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        buttons.setPadding(0, pad / 2, 0, 0);
        root.addView(buttons, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        if (cancel != null && style == Style.Alert) {
            addButton(buttons, cancel, CANCELPOSITION, Color.DKGRAY, onItemClickListener);
        }
        int position = 0;
        if (destructive != null) {
            for (String text : destructive) {
                addButton(buttons, text, position++, Color.RED, onItemClickListener);
            }
        }
        if (others != null) {
            for (String text : others) {
                addButton(buttons, text, position++, Color.BLUE, onItemClickListener);
            }
        }
        if (cancel != null && style == Style.ActionSheet) {
            addButton(buttons, cancel, CANCELPOSITION, Color.DKGRAY, onItemClickListener);
        }

        dialog.setContentView(root);
        if (style == Style.ActionSheet) {
            dialog.getWindow().setGravity(Gravity.BOTTOM);
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    private static TextView text(Context context, String text) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextColor(Color.BLACK);
        view.setGravity(Gravity.CENTER);
        return view;
    }

    private void addButton(LinearLayout buttons, String text, final int position, int color,
                           final OnItemClickListener listener) {
        Button button = new Button(buttons.getContext());
        button.setText(text);
        button.setTextColor(color);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onItemClick(AlertView.this, position);
                }
                dismiss();
            }
        });
        boolean row = buttons.getOrientation() == LinearLayout.HORIZONTAL;
        buttons.addView(button, new LinearLayout.LayoutParams(row ? 0 : ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, row ? 1 : 0));
    }

    /** Whether the back key and a tap outside close it; it is not cancelable until this is called. */
    public AlertView setCancelable(boolean cancelable) {
        dialog.setCancelable(cancelable);
        dialog.setCanceledOnTouchOutside(cancelable);
        return this;
    }

    public AlertView setOnDismissListener(final OnDismissListener onDismissListener) {
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                onDismissListener.onDismiss(AlertView.this);
            }
        });
        return this;
    }

    /** Adds a view below the message, above the buttons. */
    public AlertView addExtView(View view) {
        extViews.addView(view);
        return this;
    }

    public void show() {
        dialog.show();
    }

    public void dismiss() {
        dialog.dismiss();
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }
}
