// Stands for GalleryFinal's picker screen: lists the pictures in the device's Pictures and DCIM folders, picks one or several, or takes one with the camera.
package cn.finalteam.galleryfinal;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import cn.finalteam.galleryfinal.model.PhotoInfo;
import cn.finalteam.galleryfinal.widget.GFImageView;

public class PhotoPickActivity extends Activity {

    static final String EXTRA_SINGLE = "single";
    static final String EXTRA_MAX = "max";
    static final String EXTRA_CAMERA = "camera";

    private static final int REQUEST_CAMERA = 1;
    private static final int COLUMNS = 3;

    private final List<String> paths = new ArrayList<>();
    private final List<String> picked = new ArrayList<>();
    private boolean single;
    private boolean camera;
    private int max;
    private int cellSize;
    private File cameraFile;
    private TextView title;
    private Button confirm;
    private BaseAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        single = getIntent().getBooleanExtra(EXTRA_SINGLE, true);
        max = getIntent().getIntExtra(EXTRA_MAX, 1);
        camera = getIntent().getBooleanExtra(EXTRA_CAMERA, false);
        cellSize = getResources().getDisplayMetrics().widthPixels / COLUMNS;
        loadPictures();

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);

        LinearLayout bar = new LinearLayout(this);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setBackgroundColor(GalleryFinal.coreConfig.getThemeConfig().getTitleBarBgColor());
        Button cancel = new Button(this);
        cancel.setText(android.R.string.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
            }
        });
        bar.addView(cancel);
        title = new TextView(this);
        title.setTextColor(Color.WHITE);
        title.setTextSize(18);
        title.setGravity(Gravity.CENTER);
        bar.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        confirm = new Button(this);
        confirm.setText(android.R.string.ok);
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deliver(new ArrayList<>(picked));
            }
        });
        confirm.setVisibility(single ? View.INVISIBLE : View.VISIBLE);
        bar.addView(confirm);
        root.addView(bar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        GridView grid = new GridView(this);
        grid.setNumColumns(COLUMNS);
        adapter = new PictureAdapter();
        grid.setAdapter(adapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (camera && position == 0) {
                    takePicture();
                } else {
                    pick(paths.get(camera ? position - 1 : position));
                }
            }
        });
        root.addView(grid, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        setContentView(root);
        updateTitle();
    }

    /**
     * The newest pictures come first. Hidden folders (such as thumbnail caches) are skipped.
     */
    private void loadPictures() {
        List<File> files = new ArrayList<>();
        // Pictures are found only by scanning the public Pictures and DCIM folders for image file
        // names; GalleryFinal lists them from the MediaStore image table instead.
        collect(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), files);
        collect(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), files);
        Collections.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(b.lastModified(), a.lastModified());
            }
        });
        for (File file : files) {
            paths.add(file.getAbsolutePath());
        }
    }

    private void collect(File dir, List<File> out) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            String name = file.getName().toLowerCase();
            if (name.startsWith(".")) {
                continue;
            }
            if (file.isDirectory()) {
                collect(file, out);
            } else if (name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png")
                    || name.endsWith(".gif") || name.endsWith(".webp") || name.endsWith(".bmp")) {
                out.add(file);
            }
        }
    }

    private void pick(String path) {
        if (single) {
            deliver(Collections.singletonList(path));
            return;
        }
        if (picked.contains(path)) {
            picked.remove(path);
        } else if (picked.size() < max) {
            picked.add(path);
        }
        adapter.notifyDataSetChanged();
        updateTitle();
    }

    private void updateTitle() {
        title.setText(single ? "" : picked.size() + "/" + max);
        confirm.setEnabled(!picked.isEmpty());
    }

    private void takePicture() {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        dir.mkdirs();
        cameraFile = new File(dir, "IMG_" + System.currentTimeMillis() + ".jpg");
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cameraFile));
        startActivityForResult(intent, REQUEST_CAMERA);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CAMERA && resultCode == RESULT_OK
                && cameraFile != null && cameraFile.length() > 0) {
            String path = cameraFile.getAbsolutePath();
            paths.add(0, path);
            pick(path);
        }
    }

    private void deliver(List<String> chosen) {
        List<PhotoInfo> result = new ArrayList<>();
        for (String path : chosen) {
            result.add(new PhotoInfo(path));
        }
        GalleryFinal.OnHanlderResultCallback callback = GalleryFinal.callback;
        GalleryFinal.callback = null;
        finish();
        if (callback != null) {
            callback.onHanlderSuccess(GalleryFinal.requestCode, result);
        }
    }

    private void cancel() {
        GalleryFinal.OnHanlderResultCallback callback = GalleryFinal.callback;
        GalleryFinal.callback = null;
        finish();
        if (callback != null) {
            callback.onHanlderFailure(GalleryFinal.requestCode, "No picture was picked");
        }
    }

    @Override
    public void onBackPressed() {
        cancel();
    }

    @Override
    protected void onDestroy() {
        GalleryFinal.coreConfig.getImageLoader().clearMemoryCache();
        super.onDestroy();
    }

    private class PictureAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return camera ? paths.size() + 1 : paths.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            return camera && position == 0 ? 0 : 1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (getItemViewType(position) == 0) {
                if (convertView == null) {
                    ImageView cameraView = new ImageView(PhotoPickActivity.this);
                    cameraView.setLayoutParams(new AbsListView.LayoutParams(cellSize, cellSize));
                    cameraView.setScaleType(ImageView.ScaleType.CENTER);
                    cameraView.setBackgroundColor(Color.GRAY);
                    cameraView.setImageResource(android.R.drawable.ic_menu_camera);
                    convertView = cameraView;
                }
                return convertView;
            }
            if (convertView == null) {
                FrameLayout cell = new FrameLayout(PhotoPickActivity.this);
                cell.setLayoutParams(new AbsListView.LayoutParams(cellSize, cellSize));
                GFImageView image = new GFImageView(PhotoPickActivity.this);
                image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                cell.addView(image, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
                CheckBox check = new CheckBox(PhotoPickActivity.this);
                check.setClickable(false);
                check.setFocusable(false);
                cell.addView(check, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));
                convertView = cell;
            }
            String path = paths.get(camera ? position - 1 : position);
            FrameLayout cell = (FrameLayout) convertView;
            GFImageView image = (GFImageView) cell.getChildAt(0);
            CheckBox check = (CheckBox) cell.getChildAt(1);
            check.setVisibility(single ? View.GONE : View.VISIBLE);
            check.setChecked(picked.contains(path));
            GalleryFinal.coreConfig.getImageLoader().displayImage(PhotoPickActivity.this, path, image,
                    new ColorDrawable(Color.LTGRAY), cellSize, cellSize);
            return convertView;
        }
    }
}
