package tw.com.peltanor.app.adapter;

import android.support.v4.a.i;
import android.support.v4.a.n;
import android.support.v4.a.s;
import android.util.Log;
import android.view.ViewGroup;

import java.util.List;

import tw.com.peltanor.app.util.Logger;

public class PhotoPagerAdapter extends s implements com.viewpagerindicator.a_2 {
    private List<i> fragments;
    private int[] iconResIds;

    public PhotoPagerAdapter(n supportFragmentManager, List<i> fragments, int[] iconResIds) {
        super(supportFragmentManager);
        this.fragments = fragments;
        this.iconResIds = iconResIds;
    }

    public i a(int position) {
        return this.fragments.get(position);
    }

    public void a(ViewGroup container, int position, Object object) {
        Logger.log("destroyItem", position);
    }

    public int b() {
        return this.fragments.size();
    }

    public int b(int position) {
        Log.d("debug", "getIconResId"+ position);
        return this.iconResIds[position];
    }
}
