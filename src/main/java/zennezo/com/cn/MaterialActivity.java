/*
 * Shows one material's details, all read from intent extras: up to five custom rows whose titles
 * come from DataUtil.getMaterialCustom, then a remarks row and a divider, added in code to the
 * detail layout, plus the fixed rows declared in the layout. The screen only displays; its result
 * handler just logs.
 */
package zennezo.com.cn;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import zennezo.com.cn.manager.LinearLayoutWithText;
import zennezo.com.cn.manager.utils.DataUtil;

//物品详情界面

public class MaterialActivity extends BaseActivity {

    LinearLayoutWithText linName;
    LinearLayoutWithText linSpec;
    LinearLayoutWithText linCode;
    LinearLayoutWithText linCategory;
    LinearLayoutWithText linMinMax;
    LinearLayoutWithText linCount;
    LinearLayoutWithText linRfid;
    LinearLayoutWithText linPower;

    int index;
    LinearLayoutWithText[] textView;
    LinearLayoutWithText txtDesc;
    LinearLayout layout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail);
        setBackButton(true);
        setTitle("物品详情");

        layout = findViewById(R.id.drawer_layout_detail);

        // Five slots each for custom titles and the rows built from them.
        custom = new String[DataUtil.CUSTOM_MAX];
        textView = new LinearLayoutWithText[DataUtil.CUSTOM_MAX];

        DataUtil.getMaterialCustom(custom);
        // Rows are built in order and the loop stops at the first null or empty title, so titles
        // after a gap are not shown; e.g. titles A, B, an empty one, then D give two rows filled
        // from extras custm0 and custm1.
        for (index = 0;index < DataUtil.CUSTOM_MAX;index++){
            if(custom[index] == null || custom[index].isEmpty()){
                break;
            }
            Log.i(TAG,"custome" + index + ":" + custom[index]);
            textView[index] = new LinearLayoutWithText(this, null);
            textView[index].setTitle(custom[index]);
            textView[index].setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
            // Row i always reads the extra named custm followed by i.
            if(index == 0)
                textView[index].setRightText(getIntent().getStringExtra("custm0"));
            else if(index == 1)
                textView[index].setRightText(getIntent().getStringExtra("custm1"));
            else if(index == 2)
                textView[index].setRightText(getIntent().getStringExtra("custm2"));
            else if(index == 3)
                textView[index].setRightText(getIntent().getStringExtra("custm3"));
            else if(index == 4){
                textView[index].setRightText(getIntent().getStringExtra("custm4"));
            }
            layout.addView(textView[index]);
        }
        // The remarks row and divider always follow the custom rows, since addView appends to the
        // end of the layout.
        txtDesc = new LinearLayoutWithText(this, null);
        txtDesc.setTitle("备注");
        txtDesc.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        txtDesc.setTextHeightAuto();
        txtDesc.setRightText(getIntent().getStringExtra("desc"));
        layout.addView(txtDesc);

        View view = new View(this, null);
        view.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 1));
        view.setBackgroundColor(0xff888888);
        layout.addView(view);

        linName = (LinearLayoutWithText) findViewById(R.id.lin_name);
        linSpec = (LinearLayoutWithText) findViewById(R.id.lin_spec);
        linCode = (LinearLayoutWithText) findViewById(R.id.lin_code);
        linCategory = (LinearLayoutWithText) findViewById(R.id.lin_category);
        linMinMax = (LinearLayoutWithText) findViewById(R.id.lin_limit);
        linCount = (LinearLayoutWithText) findViewById(R.id.lin_count);
        linRfid = (LinearLayoutWithText) findViewById(R.id.lin_rfid);
        linPower = (LinearLayoutWithText) findViewById(R.id.lin_rfidpower);

        // Fixed rows show whatever strings the caller put in the intent; a missing extra comes
        // back as null.
        linName.setRightText(getIntent().getStringExtra("name"));
        linSpec.setRightText(getIntent().getStringExtra("spec"));
        linCode.setRightText(getIntent().getStringExtra("code"));
        linCategory.setRightText(getIntent().getStringExtra("category"));
        linMinMax.setRightText(getIntent().getStringExtra("minMax"));
        linCount.setRightText(getIntent().getStringExtra("count"));
        linRfid.setRightText(getIntent().getStringExtra("rfid"));
        linPower.setRightText(getIntent().getStringExtra("power"));
        // Only name, spec and category, plus remarks, switch to auto text height.
        linName.setTextHeightAuto();
        linSpec.setTextHeightAuto();
        linCategory.setTextHeightAuto();
    }

    /**
     * Filled by DataUtil.getMaterialCustom in onCreate.
     */
    String[] custom;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only logs the codes; no result is acted on.
        Log.e(TAG, String.format("requestCode:%s, resultCode:%s", requestCode, resultCode));
    }
}
