/*
 * Stand-in for the youngtr NumberProgressBar, which no registry here serves: it hands on to the
 * served com.daimajia.numberprogressbar library, which draws the bar and its number.
 */
package com.youngtr.numberprogressbar;

import android.content.Context;
import android.util.AttributeSet;

public class NumberProgressBar extends com.daimajia.numberprogressbar.NumberProgressBar {
    public NumberProgressBar(Context context) {
        super(context);
    }

    public NumberProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NumberProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
