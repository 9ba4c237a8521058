/*
 * Pager adapter over the activity's guidePages list. Pages are the prebuilt views themselves,
 * added to the pager when it needs them and removed when it lets them go; nothing is inflated
 * here.
 */
package cn.brivovia.gamemanager.activity;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

/**
 * The guide pages of the launch screen's pager.
 */
class GuidePagerAdapter extends PagerAdapter {
    final UserGuideActivity activity;

    GuidePagerAdapter(UserGuideActivity activity) {
        this.activity = activity;
    }

    @Override
    public int getCount() {
        // Reads the live list, so the count follows whatever guidePages holds, including zero
        // after GuideFinishTask clears it.
        return activity.guidePages.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself as its key, so identity decides the match.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View page = activity.guidePages.get(position);
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
