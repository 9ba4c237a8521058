/*
 * UpgradePage.bindAdapter sets this as the group click listener; returning true marks each header
 * click handled, so header clicks never collapse the groups.
 */
package cn.brivovia.gamemanager.system.page;

import android.view.View;
import android.widget.ExpandableListView;

/**
 * Simply do nothing to ignore group clicks globally.
 */
class GroupClickBlocker implements ExpandableListView.OnGroupClickListener {
	final UpgradePage page;

	GroupClickBlocker(UpgradePage page) {
		this.page = page;
	}

	@Override
	public boolean onGroupClick(ExpandableListView parent, View v,
			int groupPosition, long id) {
		return true;
	}
}
