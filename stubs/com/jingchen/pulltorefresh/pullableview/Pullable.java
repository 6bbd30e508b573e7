// Stands for the pulltorefresh library's Pullable: a content view tells PullToRefreshLayout when it may be pulled down or up.
package com.jingchen.pulltorefresh.pullableview;

public interface Pullable {

    /**
     * True when the content shows its top, so a pull down refreshes.
     */
    boolean canPullDown();

    /**
     * True when the content shows its bottom, so a pull up loads more.
     */
    boolean canPullUp();
}
