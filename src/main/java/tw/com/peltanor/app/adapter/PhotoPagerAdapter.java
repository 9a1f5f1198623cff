/*
 * Supplies a view pager with pages from a caller-built fragment list plus one icon resource per
 * page for an icon tab indicator. The page count comes from the fragment list, and getIconResId
 * indexes the icon array by the same position, so the array must be at least as long as the list.
 */
package tw.com.peltanor.app.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.Log;
import android.view.ViewGroup;

import java.util.List;

import tw.com.peltanor.app.util.Logger;

public class PhotoPagerAdapter extends FragmentPagerAdapter implements com.viewpagerindicator.IconPagerAdapter {
    private List<Fragment> fragments;
    private int[] iconResIds;

    public PhotoPagerAdapter(FragmentManager supportFragmentManager, List<Fragment> fragments, int[] iconResIds) {
        super(supportFragmentManager);
        this.fragments = fragments;
        this.iconResIds = iconResIds;
    }

    public Fragment getItem(int position) {
        return this.fragments.get(position);
    }

    /**
     * Only logs the position; the superclass implementation is not called, so pages are not
     * detached here.
     */
    public void destroyItem(ViewGroup container, int position, Object object) {
        Logger.log("destroyItem", position);
    }

    public int getCount() {
        return this.fragments.size();
    }

    public int getIconResId(int position) {
        Log.d("debug", "getIconResId"+ position);
        return this.iconResIds[position];
    }
}
