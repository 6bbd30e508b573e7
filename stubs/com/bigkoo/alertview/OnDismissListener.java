// Stand-in for AlertView's dismiss listener: called with the AlertView once it has closed.
package com.bigkoo.alertview;

public interface OnDismissListener {
    void onDismiss(Object o);
}
