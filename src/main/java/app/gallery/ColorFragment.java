/*
 * Fills a grid from two sources each time the tab resumes: four fixed built-in entries and
 * whatever files sit in the app's private folder. It then hands them, with the applied screen's
 * name, to GifAdapter, which draws the mark and opens the preview. The view setup happens once in
 * onViewCreated, so onResume relies on recyclerView already being found.
 */
package app.gallery;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dalbelix.callername.sms.announcer.callerid.free.R;
import com.dalbelix.callername.sms.announcer.callerid.free.extras_dalbelix.DalbelixApp;
import com.dalbelix.callername.sms.announcer.callerid.free.models.DalbelixGifModel;

import java.io.File;
import java.util.ArrayList;

import app.themes.GifAdapter;

/**
 * The "Color Screen" tab: the call-screen GIFs as MainActivityCall lists them, the four built-in
 * ones first and then those saved in the app's "LetItGo" folder, in a two-column grid. The applied
 * one is marked and a tile opens its preview. The list is rebuilt on every resume, so a screen
 * applied in the preview is marked on return.
 */
public class ColorFragment extends Fragment {
    RecyclerView recyclerView;

    public ColorFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_color_screen, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        recyclerView = view.findViewById(R.id.recyclerViewColor);
        // Tiles never change the grid's own size, so the layout can skip remeasuring it when a new
        // adapter is set.
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 2));
    }

    @Override
    public void onResume() {
        super.onResume();
        ArrayList<DalbelixGifModel> gifModels = new ArrayList<>();
        // The built-ins share the drawable resource URI as their url; the name tells them apart.
        Uri builtIn = Uri.parse("android.resource://" + requireActivity().getPackageName() + "/drawable/");
        // Gives the names techgifnumber1 to techgifnumber4, each with the same url ending in
        // "/drawable/".
        for (int i = 1; i <= 4; i++) {
            DalbelixGifModel gifModel = new DalbelixGifModel();
            gifModel.setGif_url(builtIn.toString());
            gifModel.setGif_Name("techgifnumber" + i);
            gifModels.add(gifModel);
        }
        // Saved GIFs keep their folder as the url and their file name as the name.
        File[] savedGifs = new File(requireActivity().getFilesDir(), "LetItGo").listFiles();
        // listFiles gives null when the folder is missing or unreadable, as before any GIF has
        // been saved, so only the built-ins are listed then; saved files come in no set order.
        if (savedGifs != null) {
            for (File gif : savedGifs) {
                DalbelixGifModel gifModel = new DalbelixGifModel();
                gifModel.setGif_url(gif.getParent() + File.separator);
                gifModel.setGif_Name(gif.getName());
                gifModels.add(gifModel);
            }
        }
        // CallerData returns techgifnumber1 when no screen was ever applied, so the first built-in
        // is marked by default.
        String appliedGif = DalbelixApp.getApp(requireActivity()).getAppComponent().callerDataProvider().get().getCallScreenName();
        // The adapter casts its context to an Activity to start the preview.
        recyclerView.setAdapter(new GifAdapter(requireActivity(), gifModels, appliedGif));
    }
}
