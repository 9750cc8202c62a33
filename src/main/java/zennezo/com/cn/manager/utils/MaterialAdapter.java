/*
 * RecyclerView adapter that picks a row layout and holder class from the view type. Type 1
 * inflates item_listview into a MyHolder, type 0 inflates item_title, and any other type inflates
 * item_dialog_menu, both of those into a plain Holder. Binding has an empty body and getItemCount
 * reports zero items.
 */
package zennezo.com.cn.manager.utils;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import zennezo.com.cn.R;

public class MaterialAdapter extends RecyclerView.Adapter{

    public MaterialAdapter() {
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Each layout is inflated with attachToRoot false because RecyclerView attaches the row
        // itself.
        Holder holder = null;
        View view;
        if (viewType == 1) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_listview,parent,false);
            holder = new MyHolder(view);
        } else if (viewType == 0) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_title,parent,false);
            holder = new  Holder(view);
        } else {

            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_dialog_menu,parent,false);
            holder = new Holder(view);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    }

    @Override
    public int getItemCount() {
        return 0;
    }

    /**
     * Base holder for every row type; its fields are package-private so the adapter and MyHolder
     * can share them.
     */
    class Holder extends RecyclerView.ViewHolder {
        TextView txtMark;
        TextView txtCount;

        TextView txtId;
        TextView txtTitle;
        TextView txtBattery;
        TextView txtNum, txtDistance;

        View switc;
        TextView txtState;

        public Holder(View view) {
            super(view);
            switc=view.findViewById(R.id.witch);
        }

    }


    /**
     * Holder for type-1 rows. It treats switc as a CheckBox and registers its check-change, click
     * and long-click listeners once per holder, so the listeners stay in place when the row is
     * recycled.
     */
    class MyHolder extends Holder {
        CheckBox aSwitch ;
        public MyHolder( View view) {
            super(view);
            aSwitch = (CheckBox) switc;
            aSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                }
            });
            aSwitch.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View view) {

                }
            });
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
            view.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Returning false leaves the long press unconsumed, so Android does not treat
                    // it as handled.
                    return false;
                }
            });
        }


    }
}
