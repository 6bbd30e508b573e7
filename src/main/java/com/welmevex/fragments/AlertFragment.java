package com.welmevex.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;

import com.welmevex.parents.R;

import org.androidannotations.annotations.EFragment;

/**
 * The loading dialog shown while a request runs: a spinner that a touch outside does not close.
 * Screens show it again while it may still be up and close it more than once, so show does
 * nothing while it is added or on its way, and a dismiss does nothing when it is not up.
 */
@EFragment(R.layout.fragment_alert)
public class AlertFragment extends DialogFragment {

    private boolean showing;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setCanceledOnTouchOutside(false);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return dialog;
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        if (isAdded() || showing) {
            return;
        }
        showing = true;
        super.show(manager, tag);
    }

    @Override
    public void dismiss() {
        if (showing) {
            showing = false;
            super.dismiss();
        }
    }

    @Override
    public void dismissAllowingStateLoss() {
        if (showing) {
            showing = false;
            super.dismissAllowingStateLoss();
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        showing = false;
        super.onDismiss(dialog);
    }
}
