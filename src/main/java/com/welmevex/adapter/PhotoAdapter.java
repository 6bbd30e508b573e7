/*
 * Binds groups of photos, each with a creation date title and a photo list, to rows of thumbnails
 * laid out in lines of four. getItemViewType picks one of three layouts by photo count, so a row
 * has 4, 8 or 12 image and checkbox slots, held in parallel lists in the ViewHolder. Selection
 * lives in activity.set, keyed by photo ID and shared with PhotoActivity. activity.isEdit decides
 * whether checkboxes show and whether a tap toggles selection or opens ImageBrowserActivity_. With
 * more than 12 photos the 12th slot becomes a tile that opens MoreImageActivity_ for result. A
 * long press flips edit mode and posts a PhotoEvent on the default EventBus.
 */
package com.welmevex.adapter;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welmevex.event.PhotoEvent;
import com.welmevex.parents.ImageBrowserActivity_;
import com.welmevex.parents.MoreImageActivity_;
import com.welmevex.parents.PhotoActivity;
import com.welmevex.parents.R;
import com.welmevex.utils.CommonUtils;
import com.welmevex.vo.Photo;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.ArrayList;
import java.util.List;

import org.simple.eventbus.EventBus;

public class PhotoAdapter extends BaseAdapter {

    private PhotoActivity activity;
    private List<Photo.ListEntity> items;
    /**
     * Time of the last accepted image tap, shared by every row and slot. A tap within 800 ms of it
     * is ignored. It starts at 0, so the first tap is always accepted.
     */
    private long clickTime;

    public PhotoAdapter(PhotoActivity activity, List<Photo.ListEntity> items) {
        super();
        this.activity = activity;
        this.items = items;
    }

    /**
     * Replaces the list reference and redraws every visible row against the new data.
     */
    public void setList(List<Photo.ListEntity> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public int getViewTypeCount() {
        // Must equal the number of values getItemViewType can return (0, 1, 2). ListView then
        // keeps a separate recycle pool per type, so a recycled view always has the slot count its
        // type expects.
        return 3;
    }

    @Override
    public int getItemViewType(int position) {
        Photo.ListEntity item = items.get(position);
        List<Photo.ListEntity.UploadPhoto> photos = item.getList();
        int len = photos == null ? 0 : photos.size();
        // Maps photo count to layout: 0 to 4 photos give type 0 (one line), 5 to 8 give type 1
        // (two lines), 9 or more give type 2 (three lines). For example 3 gives 0, 6 gives 1 and
        // 13 gives 2, and an empty or null list also gives 0.
        return len <= 4 ? 0 : (len > 4 && len <= 8) ? 1 : 2;
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder = null;
        if (convertView == null) {
            // Type 2 uses the three-line layout. Each line holds the same four image ids and four
            // checkbox ids, so every lookup is scoped to its own line layout rather than the whole
            // row.
            if (getItemViewType(position) == 2) {
                holder = new ViewHolder();
                convertView = View.inflate(activity.getApplicationContext(),
                        R.layout.photo_list_item, null);
                holder.tvTitle = (TextView) convertView.findViewById(R.id.tv_title);
                holder.layout1 = (RelativeLayout) convertView.findViewById(R.id.first_line);
                holder.layout2 = (RelativeLayout) convertView.findViewById(R.id.second_line);
                holder.layout3 = (RelativeLayout) convertView.findViewById(R.id.third_line);
                //第一排
                ImageView img1 = (ImageView) holder.layout1.findViewById(R.id.iv_1);
                ImageView img2 = (ImageView) holder.layout1.findViewById(R.id.iv_2);
                ImageView img3 = (ImageView) holder.layout1.findViewById(R.id.iv_3);
                ImageView img4 = (ImageView) holder.layout1.findViewById(R.id.iv_4);
                //第二排
                ImageView img5 = (ImageView) holder.layout2.findViewById(R.id.iv_1);
                ImageView img6 = (ImageView) holder.layout2.findViewById(R.id.iv_2);
                ImageView img7 = (ImageView) holder.layout2.findViewById(R.id.iv_3);
                ImageView img8 = (ImageView) holder.layout2.findViewById(R.id.iv_4);
                //第三排
                ImageView img9 = (ImageView) holder.layout3.findViewById(R.id.iv_1);
                ImageView img10 = (ImageView) holder.layout3.findViewById(R.id.iv_2);
                ImageView img11 = (ImageView) holder.layout3.findViewById(R.id.iv_3);
                ImageView img12 = (ImageView) holder.layout3.findViewById(R.id.iv_4);

                // Both lists are filled in the same order, line by line and left to right. Index i
                // therefore pairs the image and checkbox of the same slot, and photo i is shown in
                // slot i.
                holder.allImgs = new ArrayList<>();
                holder.allChecks = new ArrayList<>();

                holder.allImgs.add(img1);
                holder.allImgs.add(img2);
                holder.allImgs.add(img3);
                holder.allImgs.add(img4);

                holder.allImgs.add(img5);
                holder.allImgs.add(img6);
                holder.allImgs.add(img7);
                holder.allImgs.add(img8);

                holder.allImgs.add(img9);
                holder.allImgs.add(img10);
                holder.allImgs.add(img11);
                holder.allImgs.add(img12);

                //第一排
                CheckBox cb1 = (CheckBox) holder.layout1.findViewById(R.id.cb_1);
                CheckBox cb2 = (CheckBox) holder.layout1.findViewById(R.id.cb_2);
                CheckBox cb3 = (CheckBox) holder.layout1.findViewById(R.id.cb_3);
                CheckBox cb4 = (CheckBox) holder.layout1.findViewById(R.id.cb_4);
                //第二排
                CheckBox cb5 = (CheckBox) holder.layout2.findViewById(R.id.cb_1);
                CheckBox cb6 = (CheckBox) holder.layout2.findViewById(R.id.cb_2);
                CheckBox cb7 = (CheckBox) holder.layout2.findViewById(R.id.cb_3);
                CheckBox cb8 = (CheckBox) holder.layout2.findViewById(R.id.cb_4);
                //第三排
                CheckBox cb9 = (CheckBox) holder.layout3.findViewById(R.id.cb_1);
                CheckBox cb10 = (CheckBox) holder.layout3.findViewById(R.id.cb_2);
                CheckBox cb11 = (CheckBox) holder.layout3.findViewById(R.id.cb_3);
                CheckBox cb12 = (CheckBox) holder.layout3.findViewById(R.id.cb_4);

                holder.allChecks.add(cb1);
                holder.allChecks.add(cb2);
                holder.allChecks.add(cb3);
                holder.allChecks.add(cb4);

                holder.allChecks.add(cb5);
                holder.allChecks.add(cb6);
                holder.allChecks.add(cb7);
                holder.allChecks.add(cb8);

                holder.allChecks.add(cb9);
                holder.allChecks.add(cb10);
                holder.allChecks.add(cb11);
                holder.allChecks.add(cb12);

            } else if (getItemViewType(position) == 1) {
                holder = new ViewHolder();
                convertView = View.inflate(activity.getApplicationContext(),
                        R.layout.photo_list_item2, null);
                holder.tvTitle = (TextView) convertView.findViewById(R.id.tv_title);
                holder.layout1 = (RelativeLayout) convertView.findViewById(R.id.first_line);
                holder.layout2 = (RelativeLayout) convertView.findViewById(R.id.second_line);

                //第一排
                ImageView img1 = (ImageView) holder.layout1.findViewById(R.id.iv_1);
                ImageView img2 = (ImageView) holder.layout1.findViewById(R.id.iv_2);
                ImageView img3 = (ImageView) holder.layout1.findViewById(R.id.iv_3);
                ImageView img4 = (ImageView) holder.layout1.findViewById(R.id.iv_4);
                //第二排
                ImageView img5 = (ImageView) holder.layout2.findViewById(R.id.iv_1);
                ImageView img6 = (ImageView) holder.layout2.findViewById(R.id.iv_2);
                ImageView img7 = (ImageView) holder.layout2.findViewById(R.id.iv_3);
                ImageView img8 = (ImageView) holder.layout2.findViewById(R.id.iv_4);

                holder.allImgs = new ArrayList<>();
                holder.allChecks = new ArrayList<>();

                holder.allImgs.add(img1);
                holder.allImgs.add(img2);
                holder.allImgs.add(img3);
                holder.allImgs.add(img4);

                holder.allImgs.add(img5);
                holder.allImgs.add(img6);
                holder.allImgs.add(img7);
                holder.allImgs.add(img8);

                //第一排
                CheckBox cb1 = (CheckBox) holder.layout1.findViewById(R.id.cb_1);
                CheckBox cb2 = (CheckBox) holder.layout1.findViewById(R.id.cb_2);
                CheckBox cb3 = (CheckBox) holder.layout1.findViewById(R.id.cb_3);
                CheckBox cb4 = (CheckBox) holder.layout1.findViewById(R.id.cb_4);
                //第二排
                CheckBox cb5 = (CheckBox) holder.layout2.findViewById(R.id.cb_1);
                CheckBox cb6 = (CheckBox) holder.layout2.findViewById(R.id.cb_2);
                CheckBox cb7 = (CheckBox) holder.layout2.findViewById(R.id.cb_3);
                CheckBox cb8 = (CheckBox) holder.layout2.findViewById(R.id.cb_4);

                holder.allChecks.add(cb1);
                holder.allChecks.add(cb2);
                holder.allChecks.add(cb3);
                holder.allChecks.add(cb4);

                holder.allChecks.add(cb5);
                holder.allChecks.add(cb6);
                holder.allChecks.add(cb7);
                holder.allChecks.add(cb8);

            } else if (getItemViewType(position) == 0) {
                holder = new ViewHolder();
                convertView = View.inflate(activity.getApplicationContext(),
                        R.layout.photo_list_item1, null);
                holder.tvTitle = (TextView) convertView.findViewById(R.id.tv_title);
                holder.layout1 = (RelativeLayout) convertView.findViewById(R.id.first_line);
                ImageView img1 = (ImageView) holder.layout1.findViewById(R.id.iv_1);
                ImageView img2 = (ImageView) holder.layout1.findViewById(R.id.iv_2);
                ImageView img3 = (ImageView) holder.layout1.findViewById(R.id.iv_3);
                ImageView img4 = (ImageView) holder.layout1.findViewById(R.id.iv_4);
                holder.allImgs = new ArrayList<>();
                holder.allChecks = new ArrayList<>();
                holder.allImgs.add(img1);
                holder.allImgs.add(img2);
                holder.allImgs.add(img3);
                holder.allImgs.add(img4);
                //第一排
                CheckBox cb1 = (CheckBox) holder.layout1.findViewById(R.id.cb_1);
                CheckBox cb2 = (CheckBox) holder.layout1.findViewById(R.id.cb_2);
                CheckBox cb3 = (CheckBox) holder.layout1.findViewById(R.id.cb_3);
                CheckBox cb4 = (CheckBox) holder.layout1.findViewById(R.id.cb_4);
                holder.allChecks.add(cb1);
                holder.allChecks.add(cb2);
                holder.allChecks.add(cb3);
                holder.allChecks.add(cb4);

            }
            // The tag is set only when the view is created, and the else branch reads it back for
            // recycled views of the same type.
            convertView.setTag(holder);
            CommonUtils.autoLayout(convertView);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final Photo.ListEntity item = items.get(position);

        // The title is set before the empty check, so a group with no photos still shows its date.
        holder.tvTitle.setText(item.getCreatedDate());

        // An empty group is always type 0, so layout1 is the only line to hide. No slots or
        // listeners are bound for it.
        if (item.getList() == null || item.getList().size() == 0) {
            holder.layout1.setVisibility(View.GONE);
            return convertView;
        }
        // a recycled row may have had its first line hidden by an empty entry
        holder.layout1.setVisibility(View.VISIBLE);
        // Held in a final local so the click and check listeners created below can read the
        // group's photos.
        final List<Photo.ListEntity.UploadPhoto> photos = item.getList();

        // Loops over this layout's slot count (4, 8 or 12), not over the photos. Because the type
        // is chosen by photo count, every photo has a slot except in groups larger than 12.
        for (int i = 0; i < holder.allImgs.size(); i++) {
            // A final copy of the slot index for the listeners; it is also the photo's index in
            // the list.
            final int serial = i;
            ImageView imageView = holder.allImgs.get(i);
            final CheckBox checkBox = holder.allChecks.get(i);

            // Slots past the last photo are hidden. For example, a group of 6 uses the 8-slot
            // layout and hides slots 6 and 7.
            if (i >= photos.size()) {
                imageView.setVisibility(View.GONE);
                checkBox.setVisibility(View.GONE);
            } else {
                imageView.setVisibility(View.VISIBLE);
                if (activity.isEdit) {
                    checkBox.setVisibility(View.VISIBLE);
                } else {
                    checkBox.setVisibility(View.GONE);
                }

                if (activity.isEdit) {
                    // The listener is replaced on every bind and attached before setChecked. A
                    // state change when restoring a recycled checkbox is therefore also written
                    // into activity.set for this photo's ID.
                    checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            activity.set.put(photos.get(serial).getID(), isChecked);
                        }
                    });
                    // A photo ID with no entry in the map shows as unchecked.
                    checkBox.setChecked(activity.set.containsKey(photos.get(serial).getID()) ? activity.set.get(photos.get(serial).getID()) : false);
                } else {
                    checkBox.setVisibility(View.GONE);
                    // Every visible slot bound outside edit mode clears the shared map, so
                    // redrawing after leaving edit mode drops all selections.
                    activity.set.clear();
                }

                // Only a group of more than 12 photos turns slot 11 into the "more" tile, with its
                // checkbox hidden. For example, with 20 photos, slots 0 to 10 show photos 0 to 10
                // and slot 11 shows more_p.
                if (photos.size() > 12 && i == 11) {
                    checkBox.setVisibility(View.GONE);
                    imageView.setImageResource(R.drawable.more_p);
                } else {
                    // Glide loads whatever getImgMId returns. The memory cache is skipped and the
                    // disk cache is kept for both the original and the transformed image.
                    Glide.with(activity).load(photos.get(i).getImgMId())
                            .error(R.drawable.default_error)
                            .placeholder(R.drawable.default_error)
                            .skipMemoryCache(true)
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .into(imageView);
                }

                // A new click listener is set on every bind, so it always sees this bind's photos,
                // item and serial rather than those of the view's previous row.
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The "more" tile has its own pass through the shared 800 ms guard and
                        // returns before the normal tap handling, so it never toggles a checkbox.
                        if (photos.size() > 12 && serial == 11) {
                            if (clickTime == 0) {
                                clickTime = System.currentTimeMillis();
                            } else {
                                // For example, after an accepted tap at time t, a tap at t+500 is
                                // dropped without moving clickTime, and a tap at t+900 is accepted
                                // and becomes the new reference.
                                if ((System.currentTimeMillis() - clickTime) <= 800)
                                    return;
                                else
                                    clickTime = System.currentTimeMillis();
                            }

                            // Collects every photo in the group, not just the 12 shown, and passes
                            // the IDs and URLs in the same order.
                            ArrayList<Integer> ids = new ArrayList<>();
                            ArrayList<String> urls = new ArrayList<>();
                            for (Photo.ListEntity.UploadPhoto photo : photos) {
                                ids.add(photo.getID());
                                urls.add(photo.getImgMId());
                            }
                            // Started for result with request code 108. activity.selpos travels as
                            // "pos" so the result can be matched back in PhotoActivity.
                            MoreImageActivity_.intent(activity)
                                    .integerArrayListExtra("ids", ids)
                                    .extra("urls", urls)
                                    .extra("date", item.getCreatedDate())
                                    .extra("pos", activity.selpos)
                                    .flags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT)
                                    .startForResult(108);

                            return;
                        }

                        if (clickTime == 0) {
                            clickTime = System.currentTimeMillis();
                        } else {
                            if ((System.currentTimeMillis() - clickTime) <= 800)
                                return;
                            else
                                clickTime = System.currentTimeMillis();
                        }

                        // Outside edit mode the image browser opens at the tapped index, with all
                        // of the group's URLs in a Bundle under "imgs". serial equals the photo's
                        // list index, so the browser starts on the tapped photo.
                        if (!activity.isEdit) {
                            ArrayList<CharSequence> urls = new ArrayList<>(item.getList().size());
                            for (Photo.ListEntity.UploadPhoto p : item.getList()) {
                                urls.add(p.getImgMId());
                            }

                            Bundle bundle = new Bundle();
                            bundle.putCharSequenceArrayList("imgs", urls);
                            ImageBrowserActivity_.intent(activity)
                                    .extra("pos", serial)
                                    .extra("data", bundle)
                                    .extra("date", item.getCreatedDate())
                                    .flags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT)
                                    .start();
                        } else {
                            // In edit mode a tap just toggles the checkbox, and the change reaches
                            // activity.set through the listener set above.
                            checkBox.setChecked(!checkBox.isChecked());
                        }
                    }

                });

                // A long press on any thumbnail flips activity.isEdit.
                imageView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        // The same event with true is posted in both branches; only the new value
                        // of isEdit differs.
                        PhotoEvent event = new PhotoEvent(true);
                        if (!activity.isEdit) {
                            activity.isEdit = true;
                            // The adapter redraws only when entering edit mode, which shows the
                            // checkboxes. On leaving edit mode it just clears the flag and posts
                            // the event.
                            notifyDataSetChanged();
                            EventBus.getDefault().post(event);
                        } else {
                            activity.isEdit = false;
                            EventBus.getDefault().post(event);
                        }
                        // Returning true consumes the long press, so the click listener does not
                        // also fire for the same touch.
                        return true;
                    }
                });
            }
        }
        return convertView;
    }

    /**
     * layout2 and layout3 are null for layouts with fewer lines, and allImgs and allChecks always
     * have the same size (4, 8 or 12).
     */
    static class ViewHolder {
        private TextView tvTitle;
        private RelativeLayout layout1;
        private RelativeLayout layout2;
        private RelativeLayout layout3;
        private List<ImageView> allImgs;
        private List<CheckBox> allChecks;
    }
}
