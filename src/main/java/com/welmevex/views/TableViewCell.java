package com.welmevex.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

/**
 * One row of a TableView: the view inflated from its layout, filled again for each entity it shows.
 */
public abstract class TableViewCell {
    protected Context context;
    protected View view;

    public TableViewCell(int layoutRes, Context context) {
        this.context = context;
        view = LayoutInflater.from(context).inflate(layoutRes, null);
    }

    public View getView() {
        return view;
    }

    public abstract void updateData(Object entity);
}
