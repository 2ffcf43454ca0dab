/*
 * Pages keep left-to-right order in right-to-left layouts here, whereas the library's RtlViewPager
 * reverses them.
 */
package com.duolingo.open.rtlviewpager;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

/**
 * Stand-in for the RtlViewPager library, which no registry here serves: a plain ViewPager that
 * layouts can name.
 */
public class RtlViewPager extends ViewPager {
    public RtlViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
