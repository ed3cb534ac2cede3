package nz.co.cyvirix.plate.view;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

/**
 * Tags each page's fragment "android:switcher:" + pager id + ":" + position, which is how
 * MainActivity finds its pages again.
 */
public abstract class CustomFragmentPagerAdapter extends FragmentPagerAdapter {

    public CustomFragmentPagerAdapter(FragmentManager fm) {
        super(fm);
    }
}
