/*
 * A ViewPager whose swiping can be switched off. It never intercepts touches from its children,
 * and it handles touches itself only while pagingEnabled is true. pagingEnabled starts true and
 * changes only through setPagingEnabled.
 */
package com.apps.oneplansoftware.oneplan;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

import java.io.Serializable;

public class CustomViewPager extends ViewPager implements Serializable {

    private boolean pagingEnabled;


    public CustomViewPager(Context context, AttributeSet attrs) {

        super(context, attrs);
        pagingEnabled=true;
    }


    /**
     * Always returning false leaves each gesture with the child under the finger, so paging
     * happens only on touches no child consumes.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev){
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev){
        // Short-circuiting skips ViewPager's handling entirely while disabled and reports the
        // event as unhandled.
        return this.pagingEnabled && super.onTouchEvent(ev);
    }

    public void setPagingEnabled(boolean val){
        pagingEnabled=val;
    }
}
