/*
 * Fills a photo grid for PhotoActivity with at most 12 cells. When the list has more than 12
 * photos, exactly 12 cells appear and the last shows the local more_p image instead of a photo. In
 * edit mode each cell's checkbox records its state in activity.set, keyed by photo ID. Binding a
 * cell outside edit mode clears that map. The adapter reads PhotoActivity's isEdit and set fields
 * directly.
 */
package com.welmevex.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;

import com.welmevex.parents.PhotoActivity;
import com.welmevex.parents.R;
import com.welmevex.vo.Photo;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.zhy.autolayout.utils.AutoUtils;

import java.util.List;

public class NoScrollPhotoGridAdapter extends BaseAdapter{
	
	private List<Photo.ListEntity.UploadPhoto> photos;
	private PhotoActivity activity;
	/**
	 * Cell cap; for example, 20 photos give 12 cells with cell 11 showing more_p, while exactly 12
	 * photos give 12 real cells.
	 */
	private final int LIMIT = 12;
	boolean hasMore = false;
	
	public NoScrollPhotoGridAdapter(PhotoActivity activity, List<Photo.ListEntity.UploadPhoto> photos) {
		this.activity = activity;
		this.photos = photos;
		
		// Decided once from the list size at construction; later changes to photos do not update it.
		if(photos.size()>LIMIT){
			hasMore = true;
		}
		else{
			hasMore = false;
		}
	}

	@Override
	public int getCount() {
		return hasMore?LIMIT:photos.size() ;
	}

	@Override
	public Object getItem(int position) {
		return photos.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		if(convertView == null){
			convertView = LayoutInflater
					.from(activity.getApplicationContext())
					.inflate(R.layout.photo_item, parent, false);
			AutoUtils.auto(convertView);
		}
		
		final Photo.ListEntity.UploadPhoto photo = photos.get(position);
		
		ImageView img = (ImageView) convertView.findViewById(R.id.iv_avatar);
		final CheckBox cb = (CheckBox) convertView.findViewById(R.id.cb);
		AutoUtils.auto(img);
		
		// The listener is replaced on every bind before the setChecked call below, so that call
		// writes this photo's own ID into set, not the ID of the photo the recycled cell showed
		// before.
		cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				activity.set.put(photo.getID(), isChecked);
			}
		});
		
		if(activity.isEdit){
			// The more cell at index 11 has no checkbox and cannot be selected.
			if(position==LIMIT-1&&hasMore){
				cb.setVisibility(View.GONE);
			}else{
				cb.setVisibility(View.VISIBLE);
				img.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						cb.setChecked(!cb.isChecked());
					}
				});
				
				// Restores the saved state; a photo ID missing from set shows unchecked.
				cb.setChecked(activity.set.containsKey(photo.getID()) 
						? activity.set.get(photo.getID()):false);
			}
			
		}else{
			cb.setVisibility(View.GONE);
			img.setOnClickListener(null);
			img.setClickable(false);
			// Runs on each bind while not editing, so the selections are dropped as soon as cells
			// redraw after edit mode ends.
			activity.set.clear();
		}
		
		if(position == LIMIT-1&&hasMore) {
			//最后一张图片没有url地址，我们使用一个本地背景
			img.setImageResource(R.drawable.more_p);
		} else {
			// skipMemoryCache together with DiskCacheStrategy.ALL keeps thumbnails in the disk
			// cache only; default_error serves as both placeholder and error image.
			Glide.with(activity)
			.load(photos.get(position).getImgMId())
			.error(R.drawable.default_error)
			.placeholder(R.drawable.default_error)
			.skipMemoryCache( true )
			.diskCacheStrategy(DiskCacheStrategy.ALL)
			.into(img);
		}
		
		return convertView;
	}
	
}
