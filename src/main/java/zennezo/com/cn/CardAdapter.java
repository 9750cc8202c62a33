/*
 * RecyclerView adapter that shows a filtered list of Material records under one header row, and
 * that changes its layout, colours and click behaviour by a numeric display mode. setList stores
 * the unfiltered source, and setList, setKeyword and setCategoryType each rebuild the displayed
 * list from it by category bit and keyword before refreshing. Row position 0 is the header or an
 * empty placeholder, so display row p maps to list index p-1, and each row view carries that index
 * in its tag. In mode 1, checkbox changes keep a shared selection list in MyApplication in step;
 * in other modes they call into MainActivity, and row clicks in modes 2 and 3 open
 * MaterialActivity with the item's details.
 */
package zennezo.com.cn;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import zennezo.com.cn.manager.Entities.Card;
import zennezo.com.cn.manager.Entities.Material;
import zennezo.com.cn.manager.MyApplication;
import zennezo.com.cn.manager.fragments.InventoryFragment;
import zennezo.com.cn.manager.utils.DataUtil;

import java.util.LinkedList;
import java.util.List;

public class CardAdapter extends RecyclerView.Adapter {
     /**
      * Filtered rows currently displayed. Every filter change rebuilds this from baselist, so an
      * index into it is only valid until the next setList, setKeyword or setCategoryType.
      */
     List<Material> list=new LinkedList<>();
    /**
     * Unfiltered source set by setList. The filters never change it, so clearing a keyword brings
     * every item back.
     */
    List<Material> baselist=new LinkedList<>();
    /**
     * Display mode, read by setViews and by the bind and click code. Values 0 to 3 each have their
     * own handling; any other value leaves the column visibility as inflated.
     */
    int state=0;
    /**
     * Mode in force before the last effective setState(int); setState() restores it.
     */
    int lastState=0;
    /**
     * Index into list of the highlighted row, or -1 for none. Row clicks toggle it.
     */
    public int selectRow=-1;
    /**
     * True while onBindViewHolder sets the checkbox of a view last bound at another row.
     */
    boolean binding=false;
    /**
     * Bit position tested against each Material's categoryMask; -1 turns the category filter off.
     */
    int categoryType=-1;
    /**
     * Toggle that setSelectAll uses to choose between filling and clearing selectlist.
     */
    boolean isSelectAll=false;
    public List<Material> selectlist=new LinkedList<>();
    /**
     * Current search text, kept so that setList and setCategoryType apply it again.
     */
    private String keyword="";

    Context mContext;
    public CardAdapter(Context context){
        mContext=context;
    }

    /**
     * View type 1 is a data row, 0 is the header, and anything else (2 from getItemViewType) is
     * the empty placeholder. Only the first two get MyHolder with its listeners, so the
     * placeholder's plain Holder has no click handling.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if(viewType==1){
            View view= LayoutInflater.from(parent.getContext()).inflate(R.layout.item_listview,parent,false);
            return new MyHolder(view);
        }
        else if(viewType==0){
            View view= LayoutInflater.from(parent.getContext()).inflate(R.layout.item_title,parent,false);
            return new MyHolder(view);
        }
        else{
            View view= LayoutInflater.from(parent.getContext()).inflate(R.layout.item_dialog_menu,parent,false);
            return new Holder(view);
        }
    }
    /**
     * Keeps an item only if it passes the category bit test and, when k is non-empty, k occurs in
     * its rfId text, name or spec. For example, categoryType 3 keeps items whose mask includes the
     * value 8, and k "12" matches rfId 4120.
     */
    public void setKeyword(String k){
        keyword=k;
        list=new LinkedList<>();
        for(Material m:baselist){
            if(categoryType!=-1&&(m.categoryMask & 1<<categoryType)==0) continue;
            if(!TextUtils.isEmpty(k)) {
                if (!((""+m.rfId).indexOf(k)!=-1 || m.name.indexOf(k)!=-1 || m.spec.indexOf(k)!=-1)) {
                    continue;
                }
            }
            list.add(m);
        }
        notifyDataSetChanged();
    }
    /**
     * Applies the same filter as setKeyword, but changes the category and reuses the stored
     * keyword; pass -1 to show all categories.
     */
    public void setCategoryType(int type){
        categoryType=type;
        list=new LinkedList<>();
        for(Material m:baselist){
            if(categoryType!=-1&&(m.categoryMask & 1<<categoryType)==0) continue;
            if(!TextUtils.isEmpty(keyword)) {
                if (!((""+m.rfId).indexOf(keyword) != -1 || m.name.indexOf(keyword) != -1 || m.spec.indexOf(keyword) != -1)) {
                    continue;
                }
            }
            list.add(m);
        }
        notifyDataSetChanged();
    }
    /**
     * Position 0 is the header when rows exist and the placeholder otherwise; each later position
     * p binds list item p-1.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The header path needs at least one row and a state view in the holder. The cast to
        // MyHolder below relies on the header having been created as view type 0.
        if(position==0&&list.size()>0&&((Holder)holder).txtState!=null){
            Holder holder1=(Holder)holder;
            setViews(holder1);
            if(state==0){
                if(holder1.txtCall!=null)
                {
                    holder1.txtCall.setText("呼叫");
                    holder1.txtCall.setVisibility(View.VISIBLE);
                }
                holder1.switc.setVisibility(View.GONE);
                holder1.txtState.setText("状态");
            }

            // the header row is tagged -1
            ((MyHolder)holder).itemView.setTag(-1);
        }
        else if(position==0&&(list.size()==0||(list.size()>0&&((Holder)holder).txtState==null)))
        {
            // Placeholder path for an empty list, filled through the view's own image and text
            // ids.
            ImageView imageView=(ImageView) ((Holder)holder).itemView.findViewById(R.id.image);
            TextView text=(TextView) ((Holder)holder).itemView.findViewById(R.id.text);
            imageView.setImageDrawable(mContext.getResources().getDrawable(R.mipmap.ic_list_black_36dp));
            text.setText("暂无物品");
        }
        else if(position>0){
            MyHolder holder1=(MyHolder)holder;
            // A view last bound at another row shows that row's check state, so the change that
            // setChecked below makes is no change to this row's item.
            binding=holder1.itemView.getTag()!=null&&(int)holder1.itemView.getTag()!=position-1;
            // The tag must be set before setChecked below. setChecked fires the check listener
            // when the value changes, and that listener reads the tag to find the material.
            holder1.itemView.setTag(position-1);
            // The number column shows the zero-based list index, not the adapter position.
            holder1.txtNum.setText((""+(position-1)));
            // A null or empty name is shown as a dash placeholder.
            holder1.txtTitle.setText(TextUtils.isEmpty(list.get(position-1).name)?"————":list.get(position-1).name);
            holder1.txtBattery.setText(list.get(position-1).spec);
            holder1.txtId.setText(""+list.get(position-1).rfId);
            if(list.get(position-1).power!=null){
                holder1.txtState.setText(""+list.get(position-1).power);
            }else{
                holder1.txtState.setText("");
            }
            // Distance is blank when the material's state is 0; otherwise it is the stored value
            // divided by 100, so 250 shows as 2.5. The separate zero branch shows "0" rather than
            // the "0.0" the division would give.
            if(list.get(position-1).state==0){
                holder1.txtDistance.setText("");
            }else{
                if(list.get(position-1).distance==0){
                    holder1.txtDistance.setText("0");
                }else {
                    holder1.txtDistance.setText("" + ((float)list.get(position - 1).distance)/100f);
                }
            }

            // Descriptions longer than 10 characters are shortened by getOutStr.
            holder1.txtMark.setText(getOutStr(list.get(position-1).desc,10));
            // On a view rebound at the same row, for example after select all, this can fire the
            // check listener, with whatever effect that listener has in the current mode; on a
            // view recycled from another row, binding makes the listener ignore it.
            holder1.aSwitch.setChecked(list.get(position-1).select);
            binding=false;

            Resources resources= mContext.getResources();
            int currentstate=state;
            // The background is reset first because recycled views keep the previous row's colour;
            // the mode checks below then override it.
            holder1.itemView.setBackgroundColor(resources.getColor(R.color.page_bg_color));

            // In mode 0, item state 0 shows orange and bit 0 of attr shows the abnormal colour.
            // Mode 3 applies the same two rules and paints every other row green.
            if(state==0)
            {
                if(list.get(position-1).state==0)
                {
                    holder1.itemView.setBackgroundColor(resources.getColor(R.color.upgrade_orange));
                }
                else
                    {if(( list.get(position-1).attr&1)!=0){
                    holder1.itemView.setBackgroundColor(resources.getColor(R.color.state_abnormal_text));
                }}
            }
            if(state==3)
            {
                if(list.get(position-1).state==0)
                {
                    holder1.itemView.setBackgroundColor(resources.getColor(R.color.upgrade_orange));
                }
                else if(( list.get(position-1).attr&1)!=0){
                    holder1.itemView.setBackgroundColor(resources.getColor(R.color.state_abnormal_text));

                }
                else
                    holder1.itemView.setBackgroundColor(resources.getColor(R.color.green_text));
            }
            // The highlighted row's colour overrides all mode colours.
            if(selectRow!=-1&&position-1==selectRow){
                holder1.itemView.setBackgroundColor(resources.getColor(R.color.bar_text_sel));
                Log.i("CardAdapter","set row :"+selectRow+" backColor");
            }
            holder1.itemView.setVisibility(View.VISIBLE);

            // Applies the current mode's column visibility to this row.
            setViews((Holder)holder);
        }

    }
    /**
     * Returns str unchanged when it is null, empty or at most len characters long. Otherwise it
     * keeps len-1 characters plus "...", so a 15-character text with len 10 becomes 9 characters
     * and the ellipsis. For longer strings len must be at least 1.
     */
    public String getOutStr(String str,int len){
        String out=str;
        if(!TextUtils.isEmpty(str)){
            if(str.length()>len){
                out=str.substring(0,len-1)+"...";
            }
        }
        return out;
    }
    /**
     * Read only by the long-click listener in MyHolder.
     */
    boolean itemClickFlag=true;
    public void setItemClickFlag(boolean f){
        itemClickFlag=f;
    }
    View.OnClickListener itemClick;
    View.OnLongClickListener itemLongClick;
    public void setItemClick(View.OnClickListener l){
        itemClick=l;
    }
    public void setItemLongClick(View.OnLongClickListener l){
        itemLongClick=l;
    }

    /**
     * Shows or hides the columns for the current mode. In modes 0 and 1 the switch ends up visible
     * because the later call sets it last; in modes 2 and 3 it is hidden and the state column is
     * shown instead.
     */
    private void setViews(Holder holder){
        switch (state){
            case 0:{
                holder.txtTitle.setVisibility(View.VISIBLE);
                holder.txtBattery.setVisibility(View.VISIBLE);
                holder.txtCount.setVisibility(View.GONE);
                holder.txtDistance.setVisibility(View.VISIBLE);
                holder.txtId.setVisibility(View.GONE);
                holder.txtNum.setVisibility(View.GONE);
                holder.switc.setVisibility(View.GONE);
                holder.txtState.setVisibility(View.GONE);
                holder.txtMark.setVisibility(View.GONE);
                holder.switc.setVisibility(View.VISIBLE);
                break;
            }
            case 1:{
                holder.txtTitle.setVisibility(View.VISIBLE);
                holder.txtBattery.setVisibility(View.VISIBLE);
                holder.txtCount.setVisibility(View.GONE);
                holder.txtDistance.setVisibility(View.GONE);
                holder.txtId.setVisibility(View.VISIBLE);
                holder.txtNum.setVisibility(View.GONE);
                holder.switc.setVisibility(View.GONE);
                holder.txtState.setVisibility(View.GONE);
                holder.txtMark.setVisibility(View.GONE);
                holder.switc.setVisibility(View.VISIBLE);
                break;
            }
            case 2:
            case 3:{
                holder.txtTitle.setVisibility(View.VISIBLE);
                holder.txtBattery.setVisibility(View.VISIBLE);
                holder.txtCount.setVisibility(View.GONE);
                holder.txtDistance.setVisibility(View.GONE);
                holder.txtId.setVisibility(View.GONE);
                holder.txtNum.setVisibility(View.GONE);
                holder.switc.setVisibility(View.GONE);
                holder.txtState.setVisibility(View.VISIBLE);
                holder.txtMark.setVisibility(View.GONE);
                break;
            }
            default:{

                break;
            }

        }
    }

    /**
     * One more than the filtered count, because of the header row.
     */
    @Override
    public int getItemCount() {
        return getCount();
    }
    /**
     * Type 2 occurs only at position 0 when the filtered list is empty.
     */
    @Override
    public int getItemViewType(int position){
        if(position==0){
            if(list==null||list.size()==0){
                return 2;
            }
            return 0;
        }
        return 1;
    }

    /**
     * Stores the given list object itself as the source, then builds the filtered list with the
     * current category and keyword.
     */
    public void setList(List<Material> list) {
        baselist=list;
        this.list=new LinkedList<>();
        for(Material m:baselist){
            if(categoryType!=-1&&(m.categoryMask & 1<<categoryType)==0) continue;
            if(!TextUtils.isEmpty(keyword)) {

                if (!((""+m.rfId).indexOf(keyword) != -1 || m.name.indexOf(keyword) != -1 || m.spec.indexOf(keyword) != -1)) {
                    continue;
                }
            }
            this.list.add(m);

        }
        notifyDataSetChanged();
    }
    /**
     * Returns the filtered list, whose indexes match the row tags, not the source.
     */
    public List<Material> getList(){
        return list;
    }

    public int getState() {
        return state;
    }

    /**
     * Returns to lastState and clears the selection. lastState itself is left unchanged, so a
     * second call switches nothing.
     */
    public void setState() {
        selectlist.clear();
        isSelectAll=false;
        state=lastState;
        notifyDataSetChanged();
    }
   /**
    * Returns 1 when it filled selectlist and 0 when it cleared it. A selection already as large as
    * list is cleared, and this includes an empty list, where 0 equals 0. With state1 -1 it toggles
    * every item; with any other value, filling takes only items whose state equals state1. For
    * example, 5 items of which 2 have state 1 give a selection of 2 and result 1, and the next
    * call clears it because isSelectAll is set.
    */
   public int setSelectAll(int state1){
       int result=0;
        if(selectlist.size()==list.size()){
            selectlist.clear();
            isSelectAll=false;
           result=0;
        }
        else{
            if(state1==-1){
                if(isSelectAll){
                    selectlist.clear();
                    result=0;
                    isSelectAll=false;
                }
                else{
                    isSelectAll=true;
                    selectlist.addAll(list);
                    result=1;
                }
            }
            else{
                if(isSelectAll){
                    selectlist.clear();
                    isSelectAll=false;
                    result=0;
                }
                else{
                    isSelectAll=true;
                    selectlist.clear();
                    Material m;
                    for(int i=0;i<list.size();i++){
                         m=list.get(i);
                         if(m.state==state1)
                         selectlist.add(m);
                    }
                    result=1;
                }
            }
        }
        notifyDataSetChanged();
        return result;
    }

    /**
     * Setting the same mode does nothing, which also keeps lastState and the selection. Otherwise
     * the old mode becomes lastState and the selection is cleared.
     */
    public void setState(int state) {
        if(this.state==state) return;

        this.lastState=this.state;
        this.state=state;

        selectlist.clear();
        isSelectAll=false;

        Log.i("setState","state "+this.state+", last state "+lastState);
        notifyDataSetChanged();
    }

    public int getLastState() {
        return lastState;
    }

    // one extra row for the header
    private int getCount(){
        int count=0;
        if (list != null)
            count+= list.size();
        else
            count+=0;
        // A null list counts as zero rows, which leaves only the header.
        return count+1;
    }
    /**
     * Looks up every column by id once per view. A field is null when the inflated layout lacks
     * that id, and the bind code checks txtState and txtCall for this.
     */
    class Holder extends RecyclerView.ViewHolder{

        TextView txtTitle,txtNum,txtId,txtDistance,txtBattery,txtCount,txtState,txtMark,txtCall;
        View switc;
        public Holder(View view){
            super(view);
            txtTitle=(TextView)view.findViewById(R.id.txtTile);
            txtNum=(TextView)view.findViewById(R.id.txtNum);
            txtId=(TextView)view.findViewById(R.id.txtId);
            txtDistance=(TextView)view.findViewById(R.id.txtDistance);
            txtBattery=(TextView) view.findViewById(R.id.txtBattery);
            txtCount=(TextView)view.findViewById(R.id.count);
            txtState=(TextView)view.findViewById(R.id.txtState);
            switc=(View)view.findViewById(R.id.witch);
            txtMark=(TextView)view.findViewById(R.id.txtMark);
            try{
                txtCall=(TextView)view.findViewById(R.id.call);
            }
            catch (Exception e1){
                txtCall=null;
            }
        }

    }
    /**
     * The switch view must be a CheckBox in both the row and the title layout, since it is cast
     * unconditionally. Listeners are attached once per holder and read the current row index from
     * the item tag when the event happens.
     */
    class MyHolder  extends Holder{
         CheckBox aSwitch;
        public  MyHolder( View itemView) {
            super(itemView);
            aSwitch=(CheckBox)switc;
            aSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    if(binding) return;
                    // Tag -1 marks the header checkbox, which acts only in mode 1, as select all
                    // or select none.
                    int pos=Integer.parseInt(itemView.getTag().toString());
                    if(pos==-1) {
                        if (state == 1) {
                            if (b) {
                                // Sets select on each visible item and appends it to
                                // MyApplication.selList unless an entry with the same id is
                                // already there, so repeated toggles add no duplicates.
                                for (int i=0;i<list.size();i++) {
                                    list.get(i).select=true;
                                    int j=0;
                                    for (j = 0; j < ((MyApplication) ((Activity) mContext).getApplication()).selList.size(); j++) {
                                        if (((MyApplication) ((Activity) mContext).getApplication()).selList.get(j).id == list.get(i).id) {
                                            break;
                                        }
                                    }
                                    if (j == ((MyApplication) ((Activity) mContext).getApplication()).selList.size()) {
                                        ((MyApplication) ((Activity) mContext).getApplication()).selList.add(list.get(i));
                                    }
                                }

                            } else {
                                // Unchecking clears each visible item and removes its first id
                                // match from selList. Items hidden by the filters keep their
                                // selection.
                                for(int i=0;i<list.size();i++){
                                    list.get(i).select=false;
                                    for (int j = 0; j < ((MyApplication) ((Activity) mContext).getApplication()).selList.size(); j++) {
                                        if (((MyApplication) ((Activity) mContext).getApplication()).selList.get(j).id == list.get(i).id) {
                                            ((MyApplication) ((Activity) mContext).getApplication()).selList.remove(j);
                                            break;
                                        }
                                    }
                                }
                            }
                            notifyDataSetChanged();
                        }
                    }
                    else {

                        // Row checkbox: the tag is an index into the filtered list.
                        Material material=list.get(Integer.parseInt(itemView.getTag().toString()));
                        Resources resources=mContext.getResources();

                        // In mode 1 the checkbox mirrors the item into selList, matched by id.
                        if (state == 1) {
                            if(!b){
                                material.select=b;
                                    int i=0;
                                    for (i = 0; i < ((MyApplication) ((Activity) mContext).getApplication()).selList.size(); i++) {
                                        if (((MyApplication) ((Activity) mContext).getApplication()).selList.get(i).id == material.id) {
                                            ((MyApplication) ((Activity) mContext).getApplication()).selList.remove(i);
                                            break;
                                        }
                                    }

                            }
                            else {
                                int i=0;
                                for (i = 0; i < ((MyApplication) ((Activity) mContext).getApplication()).selList.size(); i++) {
                                    if (((MyApplication) ((Activity) mContext).getApplication()).selList.get(i).id == material.id) {
                                        break;
                                    }
                                }
                                // A new entry is refused once selList holds 100; the toast is
                                // shown and material.select stays unchanged.
                                if (i == ((MyApplication) ((Activity) mContext).getApplication()).selList.size()) {
                                    if(((MyApplication) ((Activity) mContext).getApplication()).selList.size()>=100)
                                        Toast.makeText(mContext,"最多同时呼100个物品",Toast.LENGTH_SHORT).show();
                                    else {
                                        material.select = b;
                                        ((MyApplication) ((Activity) mContext).getApplication()).selList.add(material);
                                    }
                                }
                            }
                        }
                        else {
                            // Outside mode 1 the checkbox starts or stops a call for this item.
                            // Checking sends a call message through MainActivity; unchecking
                            // queues a stop Card carrying the item's rfId. This requires mContext
                            // to be a MainActivity.
                            material.select=b;
                            if(material.select){
                                ((MainActivity)mContext).sndCallLableMsg();
                            }
                            else {
                                Card card=new Card();
                                card.cardNo=material.rfId;
                                ((MainActivity)mContext).addStopCard(card);
                                Log.i("setState" , "adpter add stop Card , id :"+card.cardNo);
                            }
                        }
                    }
                }
            });
            aSwitch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                }
            });
            // A row click toggles the highlight: clicking the highlighted row again clears it.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int pos=Integer.parseInt(itemView.getTag().toString());
                    if(selectRow!=pos) selectRow=pos;
                    else
                      selectRow=-1;
                    notifyDataSetChanged();
                    Log.i("CardAdapter","select row:"+selectRow);
                    // Modes 2 and 3 open the detail screen for a data row, unless the inventory
                    // fragment reports isStart.
                    if(state==3||state==2){
                        if(pos>=0)
                        {
                            if(((InventoryFragment) ((MainActivity)mContext).fragments[1]).isStart) return;
                            // The material is taken from the inventory fragment's list at the same
                            // index and refreshed by id through DataUtil before its fields are
                            // copied into extras.
                            Material m=((InventoryFragment) ((MainActivity)mContext).fragments[1]).list.get(pos);
                            DataUtil.getMaterialById(m.id,m);
                            Intent intent = new Intent(mContext, MaterialActivity.class);
                            intent.putExtra("name",m.name);
                            intent.putExtra("spec",m.spec);
                            intent.putExtra("code",m.code);
                            String []categoryStr=new String[DataUtil.CATEGROY_MAX];
                            DataUtil.getCategoryName(categoryStr);
                            // Counts category names up to the first null and joins only those bit
                            // positions; for example, mask 5 with names A, B, C gives "A,C".
                            int i=0;
                            for(i=0;i<categoryStr.length;i++){
                                if(categoryStr[i]==null) break;
                            }
                            String category="",split=",";
                            for(int j=0;j<i;j++){
                                if((m.categoryMask&(1<<j))!=0){
                                    if(!category.isEmpty()) category+=split;
                                    category+=categoryStr[j];
                                }
                            }
                            intent.putExtra("category",category);
                            String min="";
                            // A negative bound shows as "___", so countMin -1 and countMax 50 give
                            // "___ - 50".
                            if(m.countMin<0) min+="___";
                            else min+=(""+m.countMin);
                            min+=" - ";
                            if(m.countMax<0) min+="___";
                            else min+=m.countMax;
                            intent.putExtra("minMax",min);
                            intent.putExtra("count",""+m.count);
                            intent.putExtra("rfid",""+m.rfId);
                            // Power is passed only when the item's state is above 0; otherwise an
                            // empty string is sent.
                            if(m.state>0)
                                intent.putExtra("power",m.power);
                            else intent.putExtra("power","");
                            intent.putExtra("desc",m.desc);
                            intent.putExtra("custm0",m.custom0);
                            intent.putExtra("custm1",m.custom1);
                            intent.putExtra("custm2",m.custom2);
                            intent.putExtra("custm3",m.custom3);
                            intent.putExtra("custm4",m.custom4);
                            ((MainActivity)mContext).startActivityForResult(intent,2005);
                        }
                    }
                    else if(state==1)
                    {
                        // Mode 1 ignores the header. For a data row, the click flips the checkbox,
                        // which runs the check listener above.
                        if(pos<0) return;
                        if (aSwitch.isChecked()) {
                            aSwitch.setChecked(false);
                        } else {
                            aSwitch.setChecked(true);
                        }
                    }

                }
            });

            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    // Returns false in both branches, so the long click is never consumed.
                    if(!itemClickFlag){
                        return false;
                    }
                    return false;
                }
            });
        }
    }
}
