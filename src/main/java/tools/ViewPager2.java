/*
 * ViewPager whose touch interception catches an IllegalArgumentException thrown by the superclass,
 * logs it, and reports the event as not intercepted, so it passes on to the children.
 */
package tools;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;

public class ViewPager2 extends ViewPager {


    public ViewPager2(Context context) {
        super(context);
    }
    public ViewPager2(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        try {
            return super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException ex) {
            Log.i("dsdsds", "onInterceptTouchEvent error = " + ex.getMessage());
        }
        return false;
    }
}
