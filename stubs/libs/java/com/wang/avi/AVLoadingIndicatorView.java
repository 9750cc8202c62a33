// Stand-in for AVLoadingIndicatorView (com.wang.avi), which no registry here serves: a plain
// indeterminate ProgressBar that can be inflated from XML (SelectActivity's R.id.avi).
// The animated indicator styles are not rebuilt; written from the callers.
package com.wang.avi;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/** A loading spinner. */
public class AVLoadingIndicatorView extends ProgressBar {

    public AVLoadingIndicatorView(Context context) {
        super(context);
        setIndeterminate(true);
    }

    public AVLoadingIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setIndeterminate(true);
    }
}
