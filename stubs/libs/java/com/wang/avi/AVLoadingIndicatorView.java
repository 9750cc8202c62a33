// Stand-in for AVLoadingIndicatorView (com.wang.avi), which no registry here serves: a plain
// indeterminate ProgressBar that can be inflated from XML (SelectActivity's R.id.avi) and shown or
// hidden. The animated indicator styles are not rebuilt; written from the callers.
package com.wang.avi;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;

/** A loading spinner; show/hide only change its visibility. */
public class AVLoadingIndicatorView extends ProgressBar {

    public AVLoadingIndicatorView(Context context) {
        super(context);
        setIndeterminate(true);
    }

    public AVLoadingIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setIndeterminate(true);
    }

    /** Makes the indicator visible. */
    public void show() {
        setVisibility(View.VISIBLE);
    }

    /** Hides the indicator (GONE). */
    public void hide() {
        setVisibility(View.GONE);
    }

    /** Same as show(); the stand-in does not fade. */
    public void smoothToShow() {
        show();
    }

    /** Same as hide(); the stand-in does not fade. */
    public void smoothToHide() {
        hide();
    }
}
