/*
 * Lists animated GIF themes in a RecyclerView and opens a detail screen for the tapped one. Each
 * row's DalbelixGifModel gives a location and a file name. Entries whose location contains the
 * Android resource scheme are loaded by URI string, and the others as a file on disk. Only the row
 * whose name equals selectedGifName gets the check icon and an autoplaying Fresco controller,
 * while the rest get a plain image URI. A tap sends the row's position and GIF location to
 * DalbelixDownloadGifActivity.
 */
package app.themes;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.dalbelix.callername.sms.announcer.callerid.free.R;
import com.dalbelix.callername.sms.announcer.callerid.free.colorActivities_dalbelix.DalbelixDownloadGifActivity;
import com.dalbelix.callername.sms.announcer.callerid.free.models.DalbelixGifModel;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;

import java.io.File;
import java.util.ArrayList;

public class GifAdapter extends RecyclerView.Adapter<GifAdapter.GifViewHolder> {

    ArrayList<DalbelixGifModel> gifs;
    Context context;
    /**
     * Shared by all rows and overwritten each time the selected GIF is bound; each holder keeps
     * its own reference once set.
     */
    DraweeController controller;
    /**
     * Compared with each GIF's name using equals, so a null here leaves every row unmarked.
     */
    String selectedGifName;

    public GifAdapter(Context context, ArrayList<DalbelixGifModel> gifs, String selectedGifName){
        this.context=context;
        this.gifs=gifs;
        this.selectedGifName=selectedGifName;
    }

    @Override
    public int getItemCount() {
        return gifs.size();
    }

    @Override
    public void onBindViewHolder(final GifViewHolder holder, int position) {

        // Recycled holders may carry another row's visibility, so the overlays, progress bar and
        // buttons are reset on every bind before the image is chosen.
        holder.userDataLayout.bringToFront();
        holder.selectedIcon.bringToFront();
        holder.progressBar.setVisibility(View.GONE);
        holder.userDataLayout.setVisibility(View.VISIBLE);
        holder.callButtons.setVisibility(View.VISIBLE);
        // Every row shows the same default avatar, cropped to a circle by Glide.
        Glide.with(context).asBitmap().load(R.drawable.tech_default_circle).apply(RequestOptions.circleCropTransform()).into(holder.userImage);

        if (gifs.get(position).getGif_url().contains("android.resource://")){
            if (!gifs.get(position).getGif_Name().equals(selectedGifName)){
                // Here the location is a URI prefix and the name is appended as plain text, so the
                // prefix must end exactly where the name begins.
                Uri uri=Uri.parse(gifs.get(position).getGif_url()+gifs.get(position).getGif_Name());
                holder.gifImage.setImageURI(uri);
                holder.selectedIcon.setVisibility(View.GONE);
            }
            else {
                holder.selectedIcon.setVisibility(View.VISIBLE);
                // setAutoPlayAnimations makes Fresco start the animation as soon as it loads; the
                // unselected rows do not request autoplay.
                controller= Fresco.newDraweeControllerBuilder().setUri(Uri.parse(gifs.get(position).getGif_url()+gifs.get(position).getGif_Name())).setAutoPlayAnimations(true).build();
                holder.gifImage.setController(controller);
            }
        }
        else {
            // The location is treated as a directory and the name as a file in it; for example,
            // /data/gifs with a.gif gives /data/gifs/a.gif.
            File imageFile = new File(gifs.get(position).getGif_url(), gifs.get(position).getGif_Name());
            if (!gifs.get(position).getGif_Name().equals(selectedGifName)){
                holder.selectedIcon.setVisibility(View.GONE);
                holder.gifImage.setImageURI(Uri.fromFile(imageFile));
            }
            else {
                holder.selectedIcon.setVisibility(View.VISIBLE);
                controller= Fresco.newDraweeControllerBuilder().setUri(Uri.fromFile(imageFile)).setAutoPlayAnimations(true).build();
                holder.gifImage.setController(controller);
            }
        }
    }


    @Override
    public GifViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.technoltsgif_row_layout, parent, false);

        return new GifViewHolder(v);
    }


    // View Holder Class
    public class GifViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        SimpleDraweeView gifImage;
        RelativeLayout userDataLayout;
        RelativeLayout callButtons;
        ImageView selectedIcon;
        ImageView userImage;
        ProgressBar progressBar;

        public GifViewHolder(View itemView) {
            super(itemView);
            gifImage = (SimpleDraweeView) itemView.findViewById(R.id.gifImageFinal);
            userDataLayout=itemView.findViewById(R.id.userDataRel);
            callButtons=itemView.findViewById(R.id.callButtons);
            selectedIcon=itemView.findViewById(R.id.selectedImage);
            progressBar=itemView.findViewById(R.id.progressBar);
            userImage=itemView.findViewById(R.id.userImage);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {

            // The cast needs the adapter to have been built with an Activity context, since
            // overridePendingTransition is called after the screen starts.
            Activity activity=(Activity) context;
            Intent intent=new Intent(context, DalbelixDownloadGifActivity.class);
            // getAdapterPosition is read at tap time, so it reflects the row's current place in
            // the list.
            intent.putExtra("position",getAdapterPosition());
            // From this adapter, custom is always sent as false and mainRecyc as true, alongside
            // the GIF's location and name.
            intent.putExtra("custom",false);
            intent.putExtra("mainRecyc",true);
            intent.putExtra("gif_url",gifs.get(getAdapterPosition()).getGif_url());
            intent.putExtra("gif_Name",gifs.get(getAdapterPosition()).getGif_Name());
            context.startActivity(intent);
            activity.overridePendingTransition(R.anim.tech_fade_in, R.anim.tech_fade_out);
        }
    }
}
