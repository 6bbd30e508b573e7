// Stand-in for AlertView's item listener: the AlertView and the tapped button's position (cancel is -1).
package com.bigkoo.alertview;

public interface OnItemClickListener {
    void onItemClick(Object o, int position);
}
