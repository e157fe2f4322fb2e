/*
 * Pager adapter that remembers the fragment currently instantiated at each position, so callers
 * can reach live pages by index.
 */
package cn.galbelor.genpai.ui;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

public abstract class CachingFragmentPagerAdapter extends FragmentPagerAdapter {

    private SparseArray<Fragment> fragmentCache = new SparseArray<>();

    public CachingFragmentPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The superclass may return a fragment the FragmentManager already holds, so the cache
        // records whichever fragment is actually in use.
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        fragmentCache.put(position, fragment);
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        super.destroyItem(container, position, object);
        fragmentCache.remove(position);
    }

    /**
     * Returns null for positions never instantiated or already destroyed.
     */
    public Fragment getCachedFragment(int position) {
        return fragmentCache.get(position);
    }

}
