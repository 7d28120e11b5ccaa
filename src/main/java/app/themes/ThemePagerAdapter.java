/*
 * Supplies a two-tab pager: position 0 is a ColorFragment titled Color Screen and position 1 is a
 * CustomGifFragment titled Custom Screen.
 */
package app.themes;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import app.gallery.ColorFragment;
import app.gallery.CustomGifFragment;

public class ThemePagerAdapter extends FragmentPagerAdapter {

    /**
     * Must match the cases in getItem and getPageTitle; any other position yields a null fragment
     * and title.
     */
    private static int pageCount=2;

    public ThemePagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public int getCount() {
        return pageCount;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        String title=null;
        if (position==0){
            title="Color Screen";
        }
        else if (position==1){
            title="Custom Screen";
        }
        return title;
    }

    @Override
    public Fragment getItem(int position) {
        // A new fragment is built on each call; FragmentPagerAdapter calls this only when its
        // manager has no fragment for that position yet.
        Fragment f = null;
        switch (position) {
            case 0:
                f = new ColorFragment();
                break;
            case 1:
                f = new CustomGifFragment();
                break;
        }
        return f;
    }
}
