/*
 * Loads the video server's device tree in an AsyncTask and keeps it in one shared instance for the
 * live screen. startGroupListGetTask clears finish and runs the task. In the background, the task
 * fetches the XML through the SDK using LiveActivity's handle and parses it into TreeNodes. On the
 * main thread, it then stores the root, sets finish and tells the listener whether a tree came
 * back. Callers may either poll isFinish and getRootNode or set a listener before starting.
 */
package com.welmevex.utils;

import android.os.AsyncTask;
import android.util.Xml;

import com.dh.DpsdkCore.IDpsdkCore;
import com.dh.DpsdkCore.Return_Value_Info_t;
import com.welmevex.interfaces.IVideoSucListener;
import com.welmevex.live.TreeNode;
import com.welmevex.parents.LiveActivity;

import org.xmlpull.v1.XmlPullParser;

import java.io.ByteArrayInputStream;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Loads the device tree of the video server that LiveActivity is logged in to, in the background,
 * and keeps it for the live screen. The server gives the tree as XML: Group elements hold Group
 * and Device elements, Devices hold Channel elements, each with an id and a name.
 */
public class GroupListManager {

    private static GroupListManager instance;

    /**
     * Holds the previous load's tree until a new load ends. It then becomes that load's root, or
     * null if the load failed.
     */
    private TreeNode rootNode;
    private AsyncTask<Void, Void, TreeNode> task;
    private boolean finish;
    private IVideoSucListener listener;

    public static synchronized GroupListManager getInstance() {
        if (instance == null) {
            instance = new GroupListManager();
        }
        return instance;
    }

    public TreeNode getRootNode() {
        return rootNode;
    }

    public void setRootNode(TreeNode rootNode) {
        this.rootNode = rootNode;
    }

    public AsyncTask<Void, Void, TreeNode> getTask() {
        return task;
    }

    public void setTask(AsyncTask<Void, Void, TreeNode> task) {
        this.task = task;
    }

    /** Whether the last load has ended. */
    public boolean isFinish() {
        return finish;
    }

    /** The listener told when a load ends. */
    public void setGroupListGetListener(IVideoSucListener listener) {
        this.listener = listener;
    }

    /** The listener told when a load ends. */
    public void setOnSuccessListener(IVideoSucListener listener) {
        // This sets the same field as setGroupListGetListener, so only the listener set last is
        // told.
        this.listener = listener;
    }

    public void startGroupListGetTask() {
        // finish is cleared before the task starts, so isFinish reads false until this load's
        // onPostExecute runs.
        finish = false;
        task = new GroupListGetTask();
        task.execute();
    }

    private class GroupListGetTask extends AsyncTask<Void, Void, TreeNode> {

        @Override
        protected TreeNode doInBackground(Void... params) {
            int handle = LiveActivity.getDpsdkHandle();
            Return_Value_Info_t length = new Return_Value_Info_t();
            // A nonzero result from either SDK call ends the load with null. This first call
            // reports the size of the tree's XML in length.nReturnValue.
            if (IDpsdkCore.DPSDK_LoadDeviceTree(handle, length, 30 * 1000) != 0) {
                return null;
            }
            byte[] xml = new byte[length.nReturnValue];
            if (IDpsdkCore.DPSDK_GetDeviceTree(handle, xml, xml.length) != 0) {
                return null;
            }
            try {
                return parse(xml);
            } catch (Exception e) {
                LogUtils.e(e.getMessage());
                return null;
            }
        }

        @Override
        protected void onPostExecute(TreeNode root) {
            rootNode = root;
            // finish is set even when root is null, so it means the load ended, not that it
            // succeeded.
            finish = true;
            if (listener != null) {
                listener.onSuccess(root != null);
            }
        }
    }

    /**
     * Builds the tree with a stack of open elements. Each start tag makes a node whose parent is
     * the node on top of the stack (null for the first node), and each end tag pops the stack. In
     * <Group><Device><Channel/></Device></Group>, the Channel's parent is the Device. Only the
     * first element is returned as the root. Any element not named Channel or Device counts as a
     * group, and a document with no elements gives null.
     */
    private static TreeNode parse(byte[] xml) throws Exception {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new ByteArrayInputStream(xml), "UTF-8");
        TreeNode root = null;
        Deque<TreeNode> path = new ArrayDeque<TreeNode>();
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event == XmlPullParser.START_TAG) {
                int type = "Channel".equals(parser.getName()) ? TreeNode.TYPE_CHANNEL
                        : "Device".equals(parser.getName()) ? TreeNode.TYPE_DEVICE : TreeNode.TYPE_GROUP;
                TreeNode node = new TreeNode(parser.getAttributeValue(null, "id"),
                        parser.getAttributeValue(null, "name"), type, path.peek());
                if (root == null) {
                    root = node;
                }
                path.push(node);
            } else if (event == XmlPullParser.END_TAG) {
                path.pop();
            }
        }
        return root;
    }
}
