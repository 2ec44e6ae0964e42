package com.quavebex.bagai;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

import java.util.HashMap;
import java.util.Map;

/**
 * Base of the app's screens: the subclass supplies its layout through setContentView(), and this
 * class sets the toolbar up as the action bar and reports the toolbar's colors.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();

		Toolbar toolbar = findViewById(R.id.toolbar);
		if (toolbar != null && isToolbarEnabled()) {
			setSupportActionBar(toolbar);
			ActionBar actionBar = getSupportActionBar();
			if (actionBar != null) {
				actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
			}
		}
	}

	/**
	 * The swatch is reported once the subclass's onCreate() has built its views.
	 */
	@Override protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		if (isToolbarEnabled() && findViewById(R.id.toolbar) != null) {
			// -1 as the edge color lets the subclass take it from the toolbar theme.
			onToolbarSwatchReady(ThemeUtils.getAttributeColor(this, R.attr.colorPrimaryDark), -1);
		}
	}

	protected void setToolbarTitle(int resId) {
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle(resId);
		}
		else {
			setTitle(resId);
		}
	}

	/**
	 * Called once the toolbar is set up, with its status bar color and the color for its edges and
	 * controls (-1 for the theme's).
	 */
	protected void onToolbarSwatchReady(int statusBarColor, int toolbarEdgeColor) {
	}

	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean inflated) {
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Called when a delayed ad may be loaded; AppUtils has no ad service, so nothing calls it yet.
	 */
	public void onDelayedAdLoad() {
	}

	protected abstract void setContentView();

	protected abstract boolean isParentReachable();

	public abstract String[] getParentClassNamesArray();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isToolbarEnabled();

	protected abstract boolean getHandleCustomWindowColor();

	/**
	 * Whether a screen can go up to a parent: one of its parent class names, other than its own,
	 * is a class of this app. The answer is kept per key.
	 */
	public static class ParentReachability {
		private final Map<String, Boolean> answers = new HashMap<>();

		public boolean isReachable(AndromoActivity activity, String key) {
			Boolean answer = answers.get(key);
			if (answer == null) {
				answer = false;
				String prefix = activity.getPackageName() + ".";
				for (String name : activity.getParentClassNamesArray()) {
					if (!activity.getClass().getName().equals(prefix + name)) {
						try {
							Class.forName(prefix + name);
							answer = true;
							break;
						}
						catch (ClassNotFoundException e) {
							// Not a screen of this app.
						}
					}
				}
				answers.put(key, answer);
			}
			return answer;
		}
	}
}
