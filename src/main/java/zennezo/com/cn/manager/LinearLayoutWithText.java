/*
 * One horizontal row with a title on the left and a value text on the right. Both texts can come
 * from the layout attributes titleText and rightText, or be set in code. The value text is one
 * line by default; setTextHeightAuto lets it wrap so the row grows with it.
 */
package zennezo.com.cn.manager;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import zennezo.com.cn.R;

public class LinearLayoutWithText extends LinearLayout {
    TextView txtTitle;
    TextView txtRight;

    public LinearLayoutWithText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        int pad = dp(12);
        setPadding(pad, 0, pad, 0);
        setMinimumHeight(dp(48));

        txtTitle = new TextView(context);
        txtTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        txtTitle.setSingleLine(true);
        txtTitle.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
        addView(txtTitle, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        txtRight = new TextView(context);
        txtRight.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        txtRight.setSingleLine(true);
        txtRight.setEllipsize(TextUtils.TruncateAt.END);
        txtRight.setGravity(Gravity.CENTER_VERTICAL | Gravity.END);
        LayoutParams rightParams = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
        rightParams.leftMargin = dp(8);
        addView(txtRight, rightParams);

        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.LinearLayoutWithText);
            String title = a.getString(R.styleable.LinearLayoutWithText_titleText);
            String right = a.getString(R.styleable.LinearLayoutWithText_rightText);
            a.recycle();
            if (title != null)
                txtTitle.setText(title);
            if (right != null)
                txtRight.setText(right);
        }
    }

    private int dp(int v) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, getResources().getDisplayMetrics());
    }

    public void setTitle(String title) {
        txtTitle.setText(title);
    }

    public void setRightText(String text) {
        txtRight.setText(text);
    }

    /**
     * Lets the value text wrap over several lines; the row's height follows it.
     */
    public void setTextHeightAuto() {
        txtRight.setSingleLine(false);
        txtRight.setMaxLines(Integer.MAX_VALUE);
        txtRight.setEllipsize(null);
        int pad = dp(8);
        txtRight.setPadding(0, pad, 0, pad);
        LayoutParams params = (LayoutParams) txtRight.getLayoutParams();
        params.height = LayoutParams.WRAP_CONTENT;
        txtRight.setLayoutParams(params);
    }
}
