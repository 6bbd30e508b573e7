/*
 * Keeps the tree's root nodes and a flat list of the rows now visible, and rebuilds that list by a
 * depth-first walk whenever nodes are added or expansion changes. A node is in the rows when all
 * of its ancestors are expanded, and list positions index into those rows. Each row is a plain
 * TextView that stores its position in its tag, so one shared click listener can find the node
 * under a tap.
 */
package com.welmevex.live;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the device tree as a list: a row for each node whose ancestors are all expanded, indented
 * by its level. A tap on a row is handed to the item click listener.
 */
public class GroupListAdapter extends BaseAdapter {

    public interface IOnItemClickListener {
        void onItemClick(TreeNode treeNode, boolean isNotify, int position);
    }

    public interface IOnCheckBoxClick {
        void onCheckBoxClick(TreeNode treeNode, boolean isCheckAll, int position);
    }

    private final Context context;
    private final List<TreeNode> roots = new ArrayList<TreeNode>();
    /**
     * The visible nodes in display order; always rebuilt from roots rather than edited in place.
     */
    private final List<TreeNode> rows = new ArrayList<TreeNode>();
    private IOnItemClickListener itemClickListener;

    private final View.OnClickListener rowClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // getView sets the tag to the position each time, so a recycled row reports the node
            // it shows now.
            int position = (Integer) v.getTag();
            if (itemClickListener != null) {
                itemClickListener.onItemClick(rows.get(position), true, position);
            }
        }
    };

    public GroupListAdapter(Context context) {
        this.context = context;
    }

    /** The rows have no check boxes, so checkBoxClick is never called. */
    public void setListner(IOnItemClickListener itemClickListener, IOnCheckBoxClick checkBoxClick) {
        this.itemClickListener = itemClickListener;
    }

    public void clearDate() {
        roots.clear();
        rows.clear();
    }

    /**
     * Rebuilds the rows but does not call notifyDataSetChanged, unlike ExpandOrCollapse.
     */
    public void addNode(TreeNode node) {
        roots.add(node);
        buildRows();
    }

    /** Expands the nodes above level and collapses the others, so rows down to level show. */
    public void setExpandLevel(int level) {
        for (TreeNode root : roots) {
            expandTo(root, level);
        }
        buildRows();
    }

    /** Expands the node at position if it was collapsed, else collapses it; true if now expanded. */
    public boolean ExpandOrCollapse(int position) {
        TreeNode node = rows.get(position);
        // Toggling one node leaves its children's flags alone, so expanding it again shows the
        // subtree as it was.
        node.setExpanded(!node.isExpanded());
        buildRows();
        notifyDataSetChanged();
        return node.isExpanded();
    }

    private void expandTo(TreeNode node, int level) {
        // With level 1, the root (level 0) is expanded and its children (level 1) are collapsed,
        // so the rows show the root and its children.
        node.setExpanded(node.getLevel() < level);
        for (TreeNode child : node.getChildren()) {
            expandTo(child, level);
        }
    }

    private void buildRows() {
        rows.clear();
        for (TreeNode root : roots) {
            addRows(root);
        }
    }

    private void addRows(TreeNode node) {
        // Pre-order: a node is added before its children, so each child row sits under its parent.
        rows.add(node);
        if (node.isExpanded()) {
            for (TreeNode child : node.getChildren()) {
                addRows(child);
            }
        }
    }

    @Override
    public int getCount() {
        return rows.size();
    }

    @Override
    public Object getItem(int position) {
        return rows.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change whenever the rows are rebuilt.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView row = (TextView) convertView;
        // Sizes below are in dp and are multiplied by the screen density to get pixels.
        float density = context.getResources().getDisplayMetrics().density;
        if (row == null) {
            row = new TextView(context);
            row.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            row.setMinHeight((int) (48 * density));
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            row.setTextColor(Color.parseColor("#333333"));
            // The listener is attached once, when the view is new; recycled views keep it.
            row.setOnClickListener(rowClick);
        }
        TreeNode node = rows.get(position);
        // Channels and nodes with no children get three spaces instead of a marker so the names
        // line up; other nodes show ▾ when expanded and ▸ when collapsed.
        String mark = node.getType() == TreeNode.TYPE_CHANNEL || node.getChildren().isEmpty() ? "   "
                : node.isExpanded() ? "▾ " : "▸ ";
        row.setText(mark + node.getName());
        // Left padding grows by 20 dp per level: at density 2, a level-2 node gets (12 + 40) * 2 =
        // 104 px.
        row.setPadding((int) ((12 + 20 * node.getLevel()) * density), 0, (int) (12 * density), 0);
        row.setTag(position);
        return row;
    }
}
