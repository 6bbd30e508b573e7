package com.welmevex.interfaces;

import com.welmevex.views.TableViewCell;

/**
 * Supplies the rows of a TableView: how many, the cell that shows a row and the entity it shows.
 */
public interface TableViewDataSource {

    int getRows(int section);

    TableViewCell getTableViewCell(int section, int row);

    Object getEntity(int section, int row);

    int getItemViewType(int section, int row);

    int getItemViewTypeCount();
}
