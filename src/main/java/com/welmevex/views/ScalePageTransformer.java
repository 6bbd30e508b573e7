/*
 * Scales each ViewPager page by its distance from the centre, so the focused page appears enlarged
 * and its neighbours shrink.
 */
package com.welmevex.views;

import android.os.Build;
import android.support.v4.view.ViewPager;
import android.view.View;

public class ScalePageTransformer implements ViewPager.PageTransformer {
    public static final float MAX_SCALE = 1.1f;
    public static final float MIN_SCALE = 0.55f;

    @Override
    public void transformPage(View page, float position) {
        // position指的是对应当前page的位置，其取值范围为[-1,1]。
        // 例如，当前位于第一个page左侧的page，其position的取值范围为[-1,0]，刚好到当前page时，
        // position为0；而当前位于第一个page右侧的page，其position的取值范围为[0,1]
        if (position < -1) position = -1;
        if (position > 1) position = 1;

        // Equals 1 - |position|: 1 at the centre, 0 at either edge.
        final float tempScale = position < 0 ? 1 + position : 1 - position;

        final float slope = (MAX_SCALE - MIN_SCALE) / 1;
        // Linear from 0.55 at |position| = 1 up to 1.1 at position 0; position 0.5 gives 0.55 +
        // 0.5 × 0.55 = 0.825.
        final float scaleValue = MIN_SCALE + tempScale * slope;
        page.setScaleX(scaleValue);
        page.setScaleY(scaleValue);
        // On API levels below KITKAT the parent is asked to lay out again after each scale change.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {

            page.getParent().requestLayout();

        }
    }
}
