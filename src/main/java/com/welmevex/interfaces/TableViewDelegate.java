package com.welmevex.interfaces;

/**
 * Receives a TableView's row taps, pull-to-refresh and load-more requests.
 */
public interface TableViewDelegate {

    void onClickRow(int section, int row);

    void onRefresh();

    void onLoadMore();
}
