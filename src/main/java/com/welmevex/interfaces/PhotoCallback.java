package com.welmevex.interfaces;

import org.simple.eventbus.EventBus;

import java.util.ArrayList;
import java.util.List;

import cn.finalteam.galleryfinal.GalleryFinal;
import cn.finalteam.galleryfinal.model.PhotoInfo;

/**
 * Posts the paths of the photos picked in the gallery as an ArrayList&lt;String&gt;, under the tag
 * when one is given. Without a tag a failed or cancelled pick posts an empty list, which tells the
 * screen that nothing was picked; a tagged subscriber takes the first path, so it gets nothing
 * then.
 */
public class PhotoCallback implements GalleryFinal.OnHanlderResultCallback {

    private String tag;

    public PhotoCallback() {
        super();
    }

    public PhotoCallback(String tag) {
        this.tag = tag;
    }

    @Override
    public void onHanlderSuccess(int reqeustCode, List<PhotoInfo> resultList) {
        ArrayList<String> paths = new ArrayList<>();
        if (resultList != null) {
            for (PhotoInfo info : resultList) {
                paths.add(info.getPhotoPath());
            }
        }
        if (tag == null) {
            EventBus.getDefault().post(paths);
        } else if (paths.size() > 0) {
            EventBus.getDefault().post(paths, tag);
        }
    }

    @Override
    public void onHanlderFailure(int requestCode, String errorMsg) {
        if (tag == null) {
            EventBus.getDefault().post(new ArrayList<String>());
        }
    }
}
