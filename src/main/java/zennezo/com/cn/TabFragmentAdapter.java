/*
 * Serves a fixed array of fragments to a pager; getItem wraps the position with a modulo, so an
 * index past the end reuses an earlier fragment.
 */
package zennezo.com.cn;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

public class TabFragmentAdapter extends FragmentPagerAdapter {

    private Fragment[] fragments;

    public TabFragmentAdapter(FragmentManager fm, Fragment[] fragments) {
        super(fm);
        this.fragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        return fragments[position % fragments.length];
    }

    @Override
    public int getCount() {
        return fragments.length;
    }

    /**
     * Overriding without calling super skips the base class's detach, so pages that leave the
     * window stay attached.
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
    }
}
