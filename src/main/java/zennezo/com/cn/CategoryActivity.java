/*
 * Lets the user tick categories and returns the choice to the caller. Category names come from
 * DataUtil.getCategoryName into a 32-slot array and are read up to the first null; each becomes a
 * CategoryItem, pre-checked from the bits of the incoming "category" extra. The adapter writes
 * check changes back into those items, and the home button turns them into a bit mask plus a
 * comma-joined name string, sent back with result code 1.
 */
package zennezo.com.cn;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import zennezo.com.cn.manager.Entities.CategoryItem;
import zennezo.com.cn.manager.utils.DataUtil;

import java.util.LinkedList;
import java.util.List;

public class CategoryActivity extends AppCompatActivity {
    private ListView listView;
    private List<CategoryItem> list;
    private CategoryAdapter mAdapter;
    long category;
    String[] categoryName;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_category);
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        if (getSupportActionBar() != null)
            getSupportActionBar().setTitle("选择要盘点的物品类别");
        list=new LinkedList<>();
        categoryName=new String[DataUtil.CATEGROY_MAX];
        // A nonzero return means failure: the toast is shown and the screen stays without a list.
        if(DataUtil.getCategoryName(categoryName)!=DataUtil.RESULT_OK){
            Toast.makeText(this,"获取物品分类失败",Toast.LENGTH_SHORT).show();
            return;
        }
        category=getIntent().getLongExtra("category",0);
        for(int i=0;i<categoryName.length;i++){
            if(categoryName[i]==null) break;
            CategoryItem item=new CategoryItem();
            item.name=categoryName[i];
            // Row i is checked when bit i of the mask is set, so mask 5 checks rows 0 and 2.
            if((category&(1L<<i))!=0)
                item.select=true;
            else item.select=false;
            list.add(item);
        }
        mAdapter=new CategoryAdapter(this,R.layout.item_category,list);
        listView=(ListView)findViewById(R.id.listCategory);
        listView.setAdapter(mAdapter);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try{
            if(item.getItemId()==android.R.id.home){
                // return the selected categories as a bit mask and a comma-separated list
                Intent intent=new Intent();
                // The mask is rebuilt from zero so that unchecked rows drop their bits.
                category=0;
                String categoriStr="";
                for(int i=0;i<list.size();i++){
                    if(list.get(i).select){
                        category|=(1L<<i);
                        // A comma goes only before names after the first, giving "A,C" for rows 0
                        // and 2.
                        if(categoriStr!="")
                            categoriStr+=",";
                        categoriStr+=list.get(i).name;
                    }
                }
                intent.putExtra("category",category);
                intent.putExtra("categoryStr",categoriStr);
                // After a failed load there is no choice to return, and the caller keeps its own.
                if(mAdapter!=null)
                    setResult(1,intent);
                finish();
            }
        }
        catch (Exception e){
            Log.d("categoryActivity","err:"+e.toString());
        }
        // Returns true for every menu item, the home button included.
        return true;
    }
}
