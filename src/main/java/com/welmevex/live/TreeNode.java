package com.welmevex.live;

import java.util.ArrayList;
import java.util.List;

/**
 * A node of the video platform's device tree: a group, a device or a camera channel.
 */
public class TreeNode {

    public static final int TYPE_GROUP = 1;
    public static final int TYPE_DEVICE = 2;
    public static final int TYPE_CHANNEL = 3;

    private final String name;
    private final int type;
    private final TreeNode parent;
    private final List<TreeNode> children = new ArrayList<TreeNode>();
    private final ChannelInfoExt channelInfo;
    private boolean expanded;

    /** A node under parent (null for the root); a channel node carries its channel info. */
    public TreeNode(String id, String name, int type, TreeNode parent) {
        this.name = name;
        this.type = type;
        this.parent = parent;
        channelInfo = type == TYPE_CHANNEL ? new ChannelInfoExt(id, name) : null;
        if (parent != null) {
            parent.children.add(this);
        }
    }

    public String getName() {
        return name;
    }

    public int getType() {
        return type;
    }

    public List<TreeNode> getChildren() {
        return children;
    }

    public ChannelInfoExt getChannelInfo() {
        return channelInfo;
    }

    /** 0 for the root, 1 for its children, and so on. */
    public int getLevel() {
        return parent == null ? 0 : parent.getLevel() + 1;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }
}
