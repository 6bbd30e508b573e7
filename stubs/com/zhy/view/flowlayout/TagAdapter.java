// Stands for the flowlayout library's TagAdapter: makes the tag views of a TagFlowLayout and holds which tags are selected.
package com.zhy.view.flowlayout;

import android.view.View;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class TagAdapter<T> {

    private final List<T> data;
    final Set<Integer> selected = new HashSet<>();
    TagFlowLayout layout;

    public TagAdapter(List<T> data) {
        this.data = data;
    }

    public int getCount() {
        return data == null ? 0 : data.size();
    }

    public T getItem(int position) {
        return data.get(position);
    }

    public abstract View getView(FlowLayout parent, int position, T t);

    /**
     * Makes the given tags the selected ones, in place of those selected before.
     */
    public void setSelectedList(int... positions) {
        selected.clear();
        for (int position : positions) {
            selected.add(position);
        }
        selectionChanged();
    }

    /**
     * Takes the tag at position out of the selection.
     */
    public void setUnSelectedList(int position) {
        selected.remove(position);
        selectionChanged();
    }

    void selectionChanged() {
        if (layout != null) {
            layout.showSelection();
        }
    }
}
