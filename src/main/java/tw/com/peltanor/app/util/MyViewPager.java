/*
 * View pager whose swiping can be switched off and whose page animations always last 350 ms. It
 * swaps in its own scroller by reflection at construction, and setIsSwipable gates both touch
 * entry points.
 */
package tw.com.peltanor.app.util;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

import java.lang.reflect.Field;

public class MyViewPager extends ViewPager {

    private boolean swipable = true;

    public MyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        initScroller();
    }

    private void initScroller() {
        try {
            // Reads the pager's private mScroller field; if the field is missing or inaccessible,
            // the error is printed and the stock scroller stays.
            Field scrollerField = ViewPager.class.getDeclaredField("mScroller");
            scrollerField.setAccessible(true);
            FixedSpeedScroller scroller = new FixedSpeedScroller(getContext());
            scrollerField.set(this, scroller);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning false from both methods keeps the pager from claiming or consuming touches
        // while swiping is off.
        if (!swipable) {
            return false;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!swipable) {
            return false;
        }
        return super.onTouchEvent(ev);
    }


    public void setIsSwipable(boolean enabled) {
        swipable = enabled;
    }

    public class FixedSpeedScroller extends Scroller {
        private int mDuration = 350;

        public FixedSpeedScroller(Context context) {
            super(context, new DecelerateInterpolator());
        }


        /**
         * Ignores the requested duration and always uses mDuration, so every page change lasts 350
         * ms.
         */
        @Override
        public void startScroll(int startX, int startY, int dx, int dy, int duration) {
            super.startScroll(startX, startY, dx, dy, mDuration);
        }

    }
}
