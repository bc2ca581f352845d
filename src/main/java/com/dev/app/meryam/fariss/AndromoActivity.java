/*
 * Base for the app's screens. onCreate lets the subclass set its layout, then either hides the
 * action bar or shows the Up arrow when isParentReachable() is true. onPostCreate gives the
 * theme's colorPrimary to onToolbarSwatchReady and posts onDelayedAdLoad to run later on the main
 * thread. Up in the menu restarts the first named parent, or only finishes a detail screen.
 * ParentChecker offers a reachability test: the first parent must differ from the screen itself
 * and resolve to an activity of the app.
 */
package com.dev.app.meryam.fariss;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base screen: it shows the screen's layout under the toolbar, titles and colours the toolbar,
 * and offers Up navigation to the parent screen when there is one.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	/** Tells whether a screen's parent can be reached with the Up arrow of a navigation style. */
	static class ParentChecker {
		/** The first parent the screen names must be another activity of this app. */
		boolean isReachable(AndromoActivity activity, String style) {
			// Only the first entry of the subclass's list is ever looked at.
			String[] parents = activity.getParentClassNamesArray();
			// The null and empty checks also keep parents[0] from throwing; a screen that names
			// itself as its parent counts as unreachable.
			if (parents == null || parents.length == 0 || parents[0].equals(activity.getClass().getName())) {
				return false;
			}
			Intent intent = new Intent().setComponent(new ComponentName(activity, parents[0]));
			// resolveActivityInfo gives null when no declared activity matches the component, so a
			// class name missing from the manifest yields false.
			return intent.resolveActivityInfo(activity.getPackageManager(), 0) != null;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();

		ActionBar toolbar = getSupportActionBar();
		// getSupportActionBar is null when the theme gives no action bar; nothing is configured
		// then.
		if (toolbar != null) {
			if (isToolbarEnabled()) {
				toolbar.setDisplayHomeAsUpEnabled(isParentReachable());
			}
			else {
				// A screen with the toolbar disabled keeps the action bar object but hides it.
				toolbar.hide();
			}
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// The screen's own views exist now, so the toolbar colours can be handed to them.
		onToolbarSwatchReady(ThemeUtils.getAttrColor(this, R.attr.colorPrimary), -1);
		// Posting to the decor view runs onDelayedAdLoad on a later turn of the main thread's
		// queue, after onPostCreate and the rest of start-up have returned.
		getWindow().getDecorView().post(new Runnable() {
			@Override
			public void run() {
				onDelayedAdLoad();
			}
		});
	}

	/**
	 * The inflater and showCommonItems are ignored; this falls back to the framework's
	 * onCreateOptionsMenu(menu).
	 */
	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showCommonItems) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// android.R.id.home is the id the action bar gives its Up arrow.
		if (item.getItemId() == android.R.id.home) {
			// A detail screen only finishes and falls back to whatever is below it; other screens
			// start their first parent.
			if (!isDetailActivity()) {
				// Precondition: getParentClassNamesArray() has at least one entry here.
				Intent parent = new Intent().setClassName(this, getParentClassNamesArray()[0]);
				// CLEAR_TOP removes the screens above an existing parent instance in the task
				// instead of stacking another copy.
				startActivity(parent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
			}
			// Runs in both branches, so this screen always leaves the stack on Up.
			finish();
			// true marks the Up press as handled, so the framework does nothing more with it.
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/** Ads may load now; the screen loads its own. */
	public void onDelayedAdLoad() {
	}

	protected void setToolbarTitle(int resId) {
		setTitle(resId);
	}

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract boolean getHandleCustomWindowColor();

	/**
	 * Fully qualified class names; only index 0 is used, by ParentChecker and by Up navigation.
	 */
	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isParentReachable();

	protected abstract boolean isToolbarEnabled();

	/** Called with the toolbar colour (-1 for none) and the colour for the controls (-1 for the theme's). */
	protected abstract void onToolbarSwatchReady(int swatch, int defaultColor);

	/** Sets the screen's layout. */
	protected abstract void setContentView();
}
