package br.com.allavio.oscontrol.frag;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

/**
 * Both tab fragments are created once and kept. The getters therefore return the very instances
 * the pager shows.
 */
public class PagerAdapter extends FragmentStatePagerAdapter {
    private int mNumOfTabs;
    private TabHomeActionsFrag homeActions;
    private TabHomeMessagesFrag homeMessages;

    public PagerAdapter(FragmentManager fm, int numOfTabs) {
        super(fm);
        this.mNumOfTabs = numOfTabs;
        homeActions = new TabHomeActionsFrag();
        homeMessages = new TabHomeMessagesFrag();
        // After a recreation the pager shows the tabs the fragment manager restored, so those are kept.
        for (Fragment fragment : fm.getFragments()) {
            if (fragment instanceof TabHomeActionsFrag) homeActions = (TabHomeActionsFrag) fragment;
            if (fragment instanceof TabHomeMessagesFrag) homeMessages = (TabHomeMessagesFrag) fragment;
        }
    }

    public TabHomeActionsFrag getHomeActions() {
        return homeActions;
    }

    public TabHomeMessagesFrag getHomeMessages() {
        return homeMessages;
    }

    @Override
    public Fragment getItem(int position) {

        // Position 0 is messages and 1 is actions. Only these two return a fragment, so numOfTabs
        // should not exceed 2.
        switch (position) {
            case 0:
                return homeMessages;
            case 1:
                return homeActions;
            default:
                return null;
        }
    }

    @Override
    public int getCount() {
        return mNumOfTabs;
    }
}
