/*
 * Shows a horizontally swiping gallery of zoomable images loaded by URL, advances it one page
 * every three seconds, and keeps a row of dot indicators in step. The inner adapter reads the
 * outer imageUrl list on every call, so a caller sets the list with setImageUrl, then calls
 * notifyDataSetChanged, and passes the dot views through setIvDots before any page is selected. A
 * Handler drives the auto-advance loop: startScroll schedules the first tick, each tick schedules
 * the next, touches pause and resume it, and detaching from the window cancels it.
 */
package com.welmevex.views;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.welmevex.parents.R;
import com.bm.library.PhotoView;
import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

public class RollViewPager extends ViewPager {


    /**
     * Page sources; its size is both the page count and the modulus for auto-advance. It starts as
     * the empty list from init and is replaced by reference in setImageUrl.
     */
    private List<String> imageUrl;

    private PagerAdapter adapter;
    /**
     * Page the auto-advance moves on from; onPageSelected keeps it in step with user swipes too.
     */
    private int currentItem;
    /**
     * Dot indicators indexed like the pages; they must be set before the first page change and
     * hold a view for every page index.
     */
    private List<ImageView> ivDots;
    /**
     * Page whose dot is currently highlighted; it starts at 0, the pager's first page.
     */
    private int lastPosition;

    private OnPageChangeListener listener = new OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            currentItem = position;
            // Moves the highlight from the previous page's dot to the new one, then remembers the
            // new page for the next swap.
            ivDots.get(position).setBackgroundResource(R.drawable.dot_focus);
            ivDots.get(lastPosition).setBackgroundResource(R.drawable.dot_normal);

            lastPosition = position;
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };
    /**
     * Each message 0 advances one page and queues the next one 3000 ms later, so only one loop
     * runs as long as pending messages are cleared before another is started.
     */
    private Handler handler = new Handler() {

        public void handleMessage(android.os.Message msg) {
            // Wraps past the last page back to 0. With 4 images, page 3 goes to 0. With none yet, it
            // stays at 0 and the next tick tries again.
            currentItem = imageUrl.size() == 0 ? 0 : (currentItem + 1) % imageUrl.size();

            // Also fires onPageSelected, which writes currentItem again and moves the dot
            // highlight.
            setCurrentItem(currentItem);

            //继续发消息，形成循环
            sendEmptyMessageDelayed(0, 3000);
        }
    };

    public RollViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RollViewPager(Context context) {
        super(context);
        init();
    }


    /**
     * Called from both constructors; installing the empty list before the adapter means getCount
     * returns 0 until URLs are supplied.
     */
    public void init() {

        imageUrl = new ArrayList<String>();

        adapter = new MyAdapter();
        setAdapter(adapter);

        setOnPageChangeListener(listener);
    }

    public void setIvDots(List<ImageView> ivDots) {
        this.ivDots = ivDots;
    }

    /**
     * Only swaps the reference; the pager shows the new list after notifyDataSetChanged.
     */
    public void setImageUrl(List<String> imageUrl) {
        this.imageUrl = imageUrl;
    }

    /**
     * 开始轮播
     */
    public void startScroll() {
        //清除之前所有的消息
        handler.removeMessages(0);

        //发送一个延期的消息(3秒钟之后，会执行handler的handleMessage方法)
        handler.sendEmptyMessageDelayed(0, 3000);

    }

    /**
     * Makes the adapter re-read the URL list, then jumps back to the first page.
     */
    public void notifyDataSetChanged() {
        adapter.notifyDataSetChanged();
        setCurrentItem(0);
    }

    /**
     * Inner rather than static, so every call reads the pager's current imageUrl field; one page
     * per URL.
     */
    public class MyAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return imageUrl.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            // A fresh PhotoView for each page, fitted centred on a black background.
            PhotoView imageView = new PhotoView(getContext());
            imageView.setBackgroundColor(Color.BLACK);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imageView.enable();
            container.addView(imageView);
            // Loads the URL for this position asynchronously, showing default_error if loading
            // fails, bypassing Glide's memory cache and without a fade-in.
            Glide.with(getContext())
                    .load(imageUrl.get(position))
                    .error(R.drawable.default_error)
                    .skipMemoryCache(true)
                    .dontAnimate()
                    .into(imageView);

            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The object is the view instantiateItem returned, so it can be removed directly.
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

    }

    /**
     * 手指触摸的时候停止自动滚动
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Pauses auto-advance while a finger is down and restarts the full 3-second countdown on
        // lift or cancel; the event still reaches ViewPager so swiping works.
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                handler.removeMessages(0);
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                startScroll();
                break;

            default:
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * 当该控件从window中消失的时候，会回调该方法
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        Message message = handler.obtainMessage();
        message.recycle();
        // Drops every pending tick so the loop stops once the view leaves the window; startScroll
        // must be called again to resume.
        handler.removeCallbacksAndMessages(null);
    }

}
