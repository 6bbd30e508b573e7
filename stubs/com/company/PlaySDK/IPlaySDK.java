// Stand-in for the video player SDK; it decodes nothing.
package com.company.PlaySDK;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.SurfaceView;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * It keeps ports and their open/play/sound state. With nothing decoded, a snapshot is a black
 * picture the size of the port's surface.
 */
public class IPlaySDK {

    private static final Map<Integer, SurfaceView> surfaces = new HashMap<Integer, SurfaceView>();
    private static final Set<Integer> open = new HashSet<Integer>();
    private static final Set<Integer> playing = new HashSet<Integer>();
    private static final Set<Integer> sound = new HashSet<Integer>();
    private static int nextPort = 1;

    public static synchronized int PLAYGetFreePort() {
        return nextPort++;
    }

    public static synchronized int InitSurface(int port, SurfaceView surface) {
        surfaces.put(port, surface);
        return 1;
    }

    public static synchronized int PLAYOpenStream(int port, byte[] fileHead, int headLength, int bufferSize) {
        open.add(port);
        return 1;
    }

    public static synchronized int PLAYCloseStream(int port) {
        return open.remove(port) ? 1 : 0;
    }

    public static synchronized int PLAYPlay(int port, SurfaceView surface) {
        if (!open.contains(port)) {
            return 0;
        }
        surfaces.put(port, surface);
        playing.add(port);
        return 1;
    }

    public static synchronized int PLAYStop(int port) {
        return playing.remove(port) ? 1 : 0;
    }

    public static synchronized int PLAYPlaySoundShare(int port) {
        if (!playing.contains(port)) {
            return 0;
        }
        sound.add(port);
        return 1;
    }

    public static synchronized int PLAYStopSoundShare(int port) {
        return sound.remove(port) ? 1 : 0;
    }

    /**
     * The data is dropped here, while the SDK queues it for decoding and display.
     */
    public static synchronized int PLAYInputData(int port, byte[] data, int length) {
        return open.contains(port) ? 1 : 0;
    }

    /** Writes a snapshot of the port as a JPEG file at path; 1 when written, 0 otherwise. */
    public static synchronized int PLAYCatchPicEx(int port, String path, int type) {
        if (!playing.contains(port)) {
            return 0;
        }
        SurfaceView surface = surfaces.get(port);
        int width = surface != null && surface.getWidth() > 0 ? surface.getWidth() : 640;
        int height = surface != null && surface.getHeight() > 0 ? surface.getHeight() : 360;
        Bitmap picture = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.BLACK);
        OutputStream out = null;
        try {
            out = new FileOutputStream(path);
            return picture.compress(Bitmap.CompressFormat.JPEG, 90, out) ? 1 : 0;
        } catch (IOException e) {
            return 0;
        } finally {
            picture.recycle();
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
