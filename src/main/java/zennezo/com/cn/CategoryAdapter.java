/*
 * ArrayAdapter that shows each CategoryItem as a checkbox and a label and stores the check state
 * back into the item, so the caller's list always holds the current choice. Views are recycled
 * through a ViewHolder kept in the view tag.
 */
package zennezo.com.cn;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import zennezo.com.cn.manager.Entities.CategoryItem;

import java.util.List;

public class CategoryAdapter extends ArrayAdapter<CategoryItem> {
    private int resourceId;
    List<CategoryItem> list;
    /**
     * Keeps the list passed by the activity; getItem returns elements of that same list.
     */
    public CategoryAdapter(Context context, int textViewResourceId,List<CategoryItem> l) {
        super(context, textViewResourceId,l);
        resourceId=textViewResourceId;
        list=l;
    }


    @Override
    public @androidx.annotation.NonNull
    View getView(final int position , View convertView, @androidx.annotation.NonNull ViewGroup parent){
        final CategoryItem category=getItem(position);
        View view;
        final ViewHolder viewHolder;
        // Inflates the layout and caches the two child views only for a new view; a recycled view
        // reuses its tagged holder.
        if(convertView==null){
            view= LayoutInflater.from(getContext()).inflate(resourceId,parent,false);
            viewHolder=new ViewHolder();
            viewHolder.select=(CheckBox)view.findViewById(R.id.checkboxCategory);
            viewHolder.categoryName=(TextView)view.findViewById(R.id.txtCategory);
            view.setTag(viewHolder);
        }
        else{
            view=convertView;
            viewHolder=(ViewHolder)view.getTag();
        }
        // The old listener still refers to the item last bound to this view; it is removed first
        // so that setting the new item's state does not write into that item.
        viewHolder.select.setOnCheckedChangeListener(null);
        viewHolder.select.setChecked(category.select);
        viewHolder.categoryName.setText(category.name);
        // Tapping the name flips the checkbox, and the change goes through the listener below.
        viewHolder.categoryName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(viewHolder.select.isChecked())
                    viewHolder.select.setChecked(false);
                else viewHolder.select.setChecked(true);

            }
        });
        // Both listeners are replaced on every bind, so they refer to the item at this position.
        viewHolder.select.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Writes into the shared item, which CategoryActivity reads when it builds its
                // result.
                category.select=isChecked;
            }
        });
        return view;
    }
    class ViewHolder{
        CheckBox select;
        TextView categoryName;
    }
}
