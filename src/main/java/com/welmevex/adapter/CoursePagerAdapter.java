/*
 * Shows one page per course entry in CourseActivity, with a zoomable PhotoView image and a
 * FolderTextView holding the course text. instantiateItem inflates each page, adds it to the
 * container and returns the view itself as the page key; isViewFromObject matches keys by
 * identity, and destroyItem removes the same view. Content is Base64-decoded when decoding
 * succeeds and shown raw when it fails.
 */
package com.welmevex.adapter;

import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welmevex.parents.CourseActivity;
import com.welmevex.parents.R;
import com.welmevex.utils.CommonUtils;
import com.welmevex.views.FolderTextView;
import com.welmevex.vo.AllCourse;
import com.bm.library.PhotoView;
import com.bumptech.glide.Glide;

import java.util.List;

public class CoursePagerAdapter extends PagerAdapter{
	
	private CourseActivity context;
	/**
	 * Indexed by page position; getCount is its size, and entries may be null.
	 */
	private List<AllCourse.ListEntity> cousrses;
	
	public CoursePagerAdapter(CourseActivity context, List<AllCourse.ListEntity> cousrses) {
		this.context = context;
		this.cousrses = cousrses;
	}

	@Override
    public int getCount() {
        return cousrses.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view as its key, so identity comparison is enough.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
    	
    	// A null entry shows an empty page and the R.string.no_course toast.
    	final AllCourse.ListEntity course = cousrses.get(position);
    	
    	final View view;
    	
    	if(course!=null){
    		view = LayoutInflater.from(context).inflate(R.layout.course_exists_item, container,false);
			final PhotoView imgView = (PhotoView) view.findViewById(R.id.img);
			final FolderTextView textView = (FolderTextView) view.findViewById(R.id.expandablePanel);
			
			/**图片*/
			if(TextUtils.isEmpty(course.getImgSrc())||"null".equals(course.getImgSrc())){
                imgView.setVisibility(View.GONE);
				new Handler().postDelayed(new Runnable() {
					
					@Override
					public void run() {
						textView.performClick();
					}
				}, 200);
			}else{
				imgView.enable();
                Glide.with(context)
	               .load(course.getImgSrc())
	   			   .dontAnimate()
	   				.into(imgView);
			}
			/**内容*/
			if(!TextUtils.isEmpty(course.getContent())){
				String content = course.getContent();
				// Any decoding exception is swallowed, so content keeps the raw string; decoded
				// bytes become text in the platform default charset.
				try {
					content = new String(Base64.decode(course.getContent().getBytes(),Base64.DEFAULT));
				} catch (Exception e) {
				}
				textView.setText(content);
			}
    		
    	}else{
    		view = new View(context);
    		CommonUtils.showToast(context.getApplicationContext(), context.getString(R.string.no_course));
    	}
    	 
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // object is the view that instantiateItem returned for this position.
        container.removeView((View) object);
    }

}
