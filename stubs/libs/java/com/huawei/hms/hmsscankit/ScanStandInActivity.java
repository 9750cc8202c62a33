// Stand-in screen for the HMS Scan Kit camera scanner, which no registry here serves and which is
// a device that is not rebuilt: the code is typed into an EditText and returned with "确定" as
// RESULT_OK and an HmsScan in the "SCAN_RESULT" extra; back returns RESULT_CANCELED. Views are
// built in code (no layout resources): the field is android:id/edit, the button android:id/button1.
// Declared in the manifest under this name.
package com.huawei.hms.hmsscankit;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.huawei.hms.ml.scan.HmsScan;

/** Screen where the code that a camera would read is typed instead. */
public class ScanStandInActivity extends Activity {

    private EditText codeInput;
    private Button confirmButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        root.setPadding(pad, pad, pad, pad);

        codeInput = new EditText(this);
        codeInput.setId(android.R.id.edit);
        codeInput.setHint("扫码内容");
        codeInput.setSingleLine(true);
        codeInput.setInputType(InputType.TYPE_CLASS_TEXT);
        root.addView(codeInput, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        confirmButton = new Button(this);
        confirmButton.setId(android.R.id.button1);
        confirmButton.setText("确定");
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = codeInput.getText().toString();
                setResult(RESULT_OK, new Intent().putExtra(ScanUtil.RESULT, new HmsScan(text)));
                finish();
            }
        });
        root.addView(confirmButton, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        setContentView(root);
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        finish();
    }
}
