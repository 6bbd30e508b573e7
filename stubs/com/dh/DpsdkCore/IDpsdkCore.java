// Stand-in for the video platform SDK, with no server and no media.
package com.dh.DpsdkCore;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * It keeps SDK handles, logins and live stream numbers, and serves the device tree from devices.xml
 * beside this file, read from the class path. A stream's callback stays silent.
 */
public class IDpsdkCore {

    private static final int ERR_HANDLE = 1;
    private static final int ERR_NOT_LOGGED_IN = 2;
    private static final int ERR_NO_DEVICE_TREE = 3;
    private static final int ERR_NO_CHANNEL = 4;
    private static final int ERR_NO_STREAM = 5;

    /** Handle → logged in. */
    private static final Map<Integer, Boolean> handles = new HashMap<Integer, Boolean>();
    private static final Set<Integer> streams = new HashSet<Integer>();
    private static int nextHandle = 1;
    private static int nextSeq = 1;

    public static synchronized int DPSDK_Create(int type, Return_Value_Info_t handle) {
        handle.nReturnValue = nextHandle++;
        handles.put(handle.nReturnValue, false);
        return 0;
    }

    public static synchronized int DPSDK_Destroy(int handle) {
        return handles.remove(handle) != null ? 0 : ERR_HANDLE;
    }

    /**
     * Address, credentials and timeout are ignored, and any known handle logs in, while the SDK
     * authenticates against the platform server.
     */
    public static synchronized int DPSDK_Login(int handle, Login_Info_t info, int timeout) {
        if (!handles.containsKey(handle)) {
            return ERR_HANDLE;
        }
        handles.put(handle, true);
        return 0;
    }

    public static synchronized int DPSDK_Logout(int handle, int timeout) {
        if (!handles.containsKey(handle)) {
            return ERR_HANDLE;
        }
        handles.put(handle, false);
        return 0;
    }

    public static synchronized int DPSDK_SetCompressType(int handle, int type) {
        return handles.containsKey(handle) ? 0 : ERR_HANDLE;
    }

    /** Loads the device tree (XML) and puts its length in bytes into length. */
    public static synchronized int DPSDK_LoadDeviceTree(int handle, Return_Value_Info_t length, int timeout) {
        int err = checkLogin(handle);
        if (err != 0) {
            return err;
        }
        byte[] tree = readDeviceTree();
        if (tree == null) {
            return ERR_NO_DEVICE_TREE;
        }
        length.nReturnValue = tree.length;
        return 0;
    }

    /** Copies the first length bytes of the device tree into buffer. */
    public static synchronized int DPSDK_GetDeviceTree(int handle, byte[] buffer, int length) {
        int err = checkLogin(handle);
        if (err != 0) {
            return err;
        }
        byte[] tree = readDeviceTree();
        if (tree == null) {
            return ERR_NO_DEVICE_TREE;
        }
        System.arraycopy(tree, 0, buffer, 0, Math.min(length, tree.length));
        return 0;
    }

    /**
     * info is left untouched here, while the SDK fills it with the channel's details.
     */
    public static synchronized int DPSDK_GetChannelInfoById(int handle, byte[] cameraId, Enc_Channel_Info_Ex_t info) {
        int err = checkLogin(handle);
        if (err != 0) {
            return err;
        }
        return hasChannel(cameraId) ? 0 : ERR_NO_CHANNEL;
    }

    /**
     * callback is never called, so no media arrives, while the SDK delivers the live stream's
     * packets through it.
     */
    public static synchronized int DPSDK_GetRealStream(int handle, Return_Value_Info_t seq, Get_RealStream_Info_t info,
                                                       fMediaDataCallback callback, int timeout) {
        int err = checkLogin(handle);
        if (err != 0) {
            return err;
        }
        if (!hasChannel(info.szCameraId)) {
            return ERR_NO_CHANNEL;
        }
        seq.nReturnValue = nextSeq++;
        streams.add(seq.nReturnValue);
        return 0;
    }

    public static synchronized int DPSDK_CloseRealStreamBySeq(int handle, int seq, int timeout) {
        return streams.remove(seq) ? 0 : ERR_NO_STREAM;
    }

    private static int checkLogin(int handle) {
        Boolean loggedIn = handles.get(handle);
        if (loggedIn == null) {
            return ERR_HANDLE;
        }
        return loggedIn ? 0 : ERR_NOT_LOGGED_IN;
    }

    private static boolean hasChannel(byte[] cameraId) {
        int end = 0;
        while (end < cameraId.length && cameraId[end] != 0) {
            end++;
        }
        String id = new String(cameraId, 0, end, Charset.forName("UTF-8"));
        byte[] tree = readDeviceTree();
        return tree != null && Pattern.compile("<Channel\\s+id=\"" + Pattern.quote(id) + "\"")
                .matcher(new String(tree, Charset.forName("UTF-8"))).find();
    }

    private static byte[] readDeviceTree() {
        InputStream in = IDpsdkCore.class.getResourceAsStream("devices.xml");
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } catch (IOException e) {
            return null;
        } finally {
            try {
                in.close();
            } catch (IOException ignored) {
            }
        }
    }
}
