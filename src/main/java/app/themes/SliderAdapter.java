/*
 * Feeds a ViewPager with one inflated page per ModelSlider, showing its drawable, title and
 * description. Each page's view is itself the key returned by instantiateItem, which is why
 * isViewFromObject compares the two and destroyItem removes that view. No pager state is saved or
 * restored.
 */
package app.themes;

import android.content.Context;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.PagerAdapter;

import com.dalbelix.callername.sms.announcer.callerid.free.R;
import com.dalbelix.callername.sms.announcer.callerid.free.models.ModelSlider;

import java.util.ArrayList;

public class SliderAdapter extends PagerAdapter {

    private Context context;
    private ArrayList<ModelSlider> slides;
    private LayoutInflater inflater;

    public SliderAdapter(Context context, ArrayList<ModelSlider> slides) {
        this.context = context;
        this.slides = slides;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return slides.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view.equals(object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // attachToRoot is false because the view is added to the container by hand below.
        View view = inflater.inflate(R.layout.layout_sliding, container, false);

        ModelSlider modelSlider = slides.get(position);

        ImageView slidingImg = view.findViewById(R.id.img_sliding);
        TextView title = view.findViewById(R.id.title_sliding);
        TextView desc = view.findViewById(R.id.desc_sliding);

        // getImage is used as a drawable resource id.
        slidingImg.setImageDrawable(ContextCompat.getDrawable(context,modelSlider.getImage()));
        title.setText(modelSlider.getTitle());
        desc.setText(modelSlider.getDesc());

        // Inserted at index 0; the pager identifies pages by the returned view, not by child
        // order.
        container.addView(view,0);

        return view;
    }

    @Override
    public Parcelable saveState() {
        // Returning null saves nothing, so pages are always rebuilt from the slides list.
        return null;
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
    }
}
