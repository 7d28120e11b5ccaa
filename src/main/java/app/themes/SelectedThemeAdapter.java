/*
 * Lists entries by user name, each with a badge, an optional checkbox and a tappable details area.
 * As in the contact list, selection is kept in each model's flag. A checkbox tap flips the flag
 * and reports to the ThemeSelectionListener, while clearSelection resets every flag and rebinds.
 * Tapping the details area opens DalbelixDisplayUserData with that entry's GIF location and name,
 * and showCheckboxes, set at construction, decides whether rows show the checkbox.
 */
package app.themes;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dalbelix.callername.sms.announcer.callerid.free.R;
import com.dalbelix.callername.sms.announcer.callerid.free.colorActivities_dalbelix.DalbelixDisplayUserData;
import com.dalbelix.callername.sms.announcer.callerid.free.models.DalbelixGifModel;

import java.util.ArrayList;

import listeners.ThemeSelectionListener;
import entities.CallerMediaItem;

public class SelectedThemeAdapter extends RecyclerView.Adapter<SelectedThemeAdapter.SelectedThemeViewHolder> {

    ArrayList<DalbelixGifModel> themes;
    Context context;
    /**
     * Fixed for the adapter's life; hiding the boxes leaves each model's flag untouched.
     */
    boolean showCheckboxes;
    ThemeSelectionListener listener;
    ArrayList<CallerMediaItem> selectedItems;

    public SelectedThemeAdapter(Context context, ArrayList<DalbelixGifModel> themes, boolean showCheckboxes){
        this.context=context;
        this.themes=themes;
        this.showCheckboxes=showCheckboxes;
        selectedItems=new ArrayList<>();
    }

    @Override
    public int getItemCount() {
        return themes.size();
    }

    @Override
    public void onBindViewHolder(final SelectedThemeViewHolder holder, final int position) {

        holder.circleText.setBackgroundResource(R.drawable.techblue_circle);
        // substring(0,1) takes the first character, so a user name must be non-empty or binding
        // throws.
        holder.circleText.setText(themes.get(position).getUser_name().substring(0,1));
        holder.nameText.setText(themes.get(position).getUser_name());
        if (showCheckboxes){
            holder.checkBox.setVisibility(View.VISIBLE);
        }
        else {
            holder.checkBox.setVisibility(View.GONE);
        }
        // The flag is applied even when the box is GONE, so recycled rows never carry a stale
        // checked state.
        if (themes.get(position).isCheckboxChecked()){
            holder.checkBox.setChecked(true);
        }
        else {
            holder.checkBox.setChecked(false);
        }
        holder.checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                boolean isChecked;

                // The stored flag decides the toggle and the CheckBox's own state is not
                // consulted; the listener receives the full list so it can read every flag.
                if (themes.get(position).isCheckboxChecked()){
                    themes.get(position).setCheckboxChecked(false);
                    isChecked=false;
                }
                else {
                    themes.get(position).setCheckboxChecked(true);
                    isChecked=true;
                }
                // The listener is called without a null check, so setListener must run before any
                // tap arrives.
                listener.onSelectionChanged(position,isChecked,themes);
            }
        });

        holder.detailsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Only the details area opens this screen; the keys gifPath and gifName carry the
                // GIF location and file name.
                Intent intent=new Intent(context, DalbelixDisplayUserData.class);
                intent.putExtra("gifPath",themes.get(position).getGif_url());
                intent.putExtra("gifName",themes.get(position).getGif_Name());
                context.startActivity(intent);
            }
        });
    }


    @Override
    public SelectedThemeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.technoltsselected_theme_row, parent, false);

        return new SelectedThemeViewHolder(v);
    }


    // View Holder Class
    public class SelectedThemeViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

        TextView circleText;
        TextView nameText;
        CheckBox checkBox;
        RelativeLayout detailsLayout;

        public SelectedThemeViewHolder(View itemView) {
            super(itemView);
            circleText = (TextView) itemView.findViewById(R.id.userCircle);
            nameText = (TextView) itemView.findViewById(R.id.userName);
            checkBox = (CheckBox) itemView.findViewById(R.id.contactCheckbox);
            detailsLayout=(RelativeLayout)itemView.findViewById(R.id.clickRel);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {

        }
    }

    /**
     * Clears the flags on the shared model objects, so any other holder of these objects also sees
     * them unchecked; notifyDataSetChanged then rebinds every row.
     */
    public void clearSelection(){
        for (int i=0;i<themes.size();i++){
            themes.get(i).setCheckboxChecked(false);
        }
        notifyDataSetChanged();
    }

    /**
     * Rebinds every row after the shared list was filled in place.
     */
    public void refresh(){
        notifyDataSetChanged();
    }

    public void setListener(ThemeSelectionListener listener) {
        this.listener = listener;
    }
}
