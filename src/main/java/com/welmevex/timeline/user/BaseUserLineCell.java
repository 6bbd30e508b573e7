/*
 * Fills the date column of a user-feed post and hands long presses on the whole post to a
 * Delegate, while subclasses fill the content through LineCell. Later posts of the same day hide
 * the day and month as INVISIBLE rather than GONE, so every post keeps the same column width and
 * the times line up.
 */
package com.welmevex.timeline.user;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.welmevex.item.user.BaseUserLineItem;
import com.welmevex.parents.R;
import com.welmevex.timeline.LineCell;

import java.text.SimpleDateFormat;

/**
 * A post of one user's feed: the day and month (on the first post of a day), the time, and what
 * every post shows (LineCell); a long press goes to the delegate. Subclasses show the content.
 */
public abstract class BaseUserLineCell extends LineCell<BaseUserLineCell, BaseUserLineItem> {

    public interface Delegate extends LineCellDelegate<BaseUserLineCell, BaseUserLineItem> {
        boolean onCellLongClick(BaseUserLineItem item);
    }

    /**
     * Each cell keeps its own formatters. For a post dated 5 March at 14:07 they give "05", "3月"
     * and "14:07".
     */
    private SimpleDateFormat dayFormatter = new SimpleDateFormat("dd");
    private SimpleDateFormat monthFormatter = new SimpleDateFormat("M月");
    private SimpleDateFormat timeFormatter = new SimpleDateFormat("HH:mm");
    private TextView dayView;
    private TextView monthView;
    private TextView timeView;

    public BaseUserLineCell(int layoutRes, Context context) {
        super(layoutRes, context);
        dayView = (TextView) view.findViewById(R.id.cell_day);
        monthView = (TextView) view.findViewById(R.id.cell_month);
        timeView = (TextView) view.findViewById(R.id.cell_time);

        // The listener reads item when the press happens, so it reports whichever item the cell
        // was last filled with.
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // setDelegate must have been called with a Delegate first. The returned value
                // tells Android whether the long press was consumed.
                return ((Delegate) delegate).onCellLongClick(item);
            }
        });
    }

    public void setDelegate(Delegate delegate) {
        this.delegate = delegate;
    }

    @Override
    public void updateData(Object entity) {
        // It runs before item is read below, so the date fields come from the entity just passed
        // in.
        super.updateData(entity);
        dayView.setText(dayFormatter.format(item.date));
        monthView.setText(monthFormatter.format(item.date));
        dayView.setVisibility(item.isShowTime ? View.VISIBLE : View.INVISIBLE);
        monthView.setVisibility(item.isShowTime ? View.VISIBLE : View.INVISIBLE);
        timeView.setText(timeFormatter.format(item.date));
    }
}
