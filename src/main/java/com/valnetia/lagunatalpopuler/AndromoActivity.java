package com.valnetia.lagunatalpopuler;

import android.app.Activity;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: the screen's layout (setContentView()), the action bar as its toolbar
 * with the title and an up button where a parent screen is reachable, the toolbar's colours handed
 * to the screen, and an ad load retried once the screen has settled.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	private static final long AD_LOAD_DELAY_MILLISECS = 1000;

	private final Handler handler = new Handler();
	private final Runnable delayedAdLoad = new Runnable() {
		@Override
		public void run() {
			onDelayedAdLoad();
		}
	};

	/** Tells whether a screen can go up to one of its parent screens. */
	static class ParentChecker {

		/** True when a parent class of the screen is an activity of this app other than the screen. */
		boolean isReachable(Activity activity, String design) {
			if(!(activity instanceof AndromoActivity)) {
				return false;
			}
			for(String parent : ((AndromoActivity)activity).getParentClassNamesArray()) {
				if(!parent.equals(activity.getClass().getName())) {
					try {
						activity.getPackageManager().getActivityInfo(new ComponentName(activity, parent), 0);
						return true;
					}
					catch(PackageManager.NameNotFoundException exception) {
					}
				}
			}
			return false;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
		ActionBar toolbar = getSupportActionBar();
		if(toolbar != null) {
			if(!isToolbarEnabled()) {
				toolbar.hide();
			}
			toolbar.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
		}
		if(getHandleCustomWindowColor()) {
			getWindow().setStatusBarColor(ThemeUtils.themeColor(this, R.attr.colorPrimaryDark));
		}
		handler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MILLISECS);
	}

	/** Once the screen has built its views, it gets the toolbar's background and text colours. */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		int toolbarTheme = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
		onToolbarSwatchReady(ThemeUtils.themeColor(this, R.attr.colorPrimary),
				toolbarTheme != 0 ? ThemeUtils.colorOf(ThemeUtils.themeFor(this, toolbarTheme)) : -1);
	}

	@Override
	protected void onDestroy() {
		handler.removeCallbacks(delayedAdLoad);
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	protected void setToolbarTitle(int titleId) {
		setTitle(titleId);
	}

	/** Ends a screen's onCreateOptionsMenu; the base adds no items of its own to the inflated menu. */
	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addOwnItems) {
		return super.onCreateOptionsMenu(menu);
	}

	/** Runs once, a second after the screen is created, for an ad that could not load at once. */
	public void onDelayedAdLoad() {
	}

	/** Sets the screen's layout. */
	protected abstract void setContentView();

	protected abstract boolean isParentReachable();

	protected abstract boolean getHandleCustomWindowColor();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isToolbarEnabled();

	/** The toolbar's background and text colours; -1 where there is none. */
	protected abstract void onToolbarSwatchReady(int backgroundColor, int foregroundColor);

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	/** Class names of the screens this one may go up to. */
	public abstract String[] getParentClassNamesArray();
}
