// Stand-in for com.sherlock.navigationdrawer.compat.SherlockActionBarDrawerToggle (a navigation-drawer
// toggle for ActionBarSherlock): listens to the drawer, keeps its open state, shows the drawer image on
// the home item and opens or closes the drawer when the home item is selected.
package com.sherlock.navigationdrawer.compat;

import android.app.ActionBar;
import android.app.Activity;
import android.content.res.Configuration;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;

import com.actionbarsherlock.view.MenuItem;

public class SherlockActionBarDrawerToggle implements DrawerLayout.DrawerListener {

	private final Activity activity;
	private final DrawerLayout drawerLayout;
	private final int drawerImageRes;
	private final int openDescRes;
	private final int closeDescRes;
	private boolean drawerOpen;

	public SherlockActionBarDrawerToggle(Activity activity, DrawerLayout drawerLayout, int drawerImageRes, int openDescRes, int closeDescRes) {
		this.activity = activity;
		this.drawerLayout = drawerLayout;
		this.drawerImageRes = drawerImageRes;
		this.openDescRes = openDescRes;
		this.closeDescRes = closeDescRes;
	}

	/** Reads the drawer's state again and shows the drawer image with the matching description. */
	public void syncState() {
		drawerOpen = drawerLayout.isDrawerOpen(GravityCompat.START);
		ActionBar actionBar = activity.getActionBar();
		if (actionBar != null) {
			actionBar.setHomeAsUpIndicator(drawerImageRes);
		}
		updateDescription();
	}

	public void onConfigurationChanged(Configuration newConfig) {
		syncState();
	}

	/** Toggles the drawer for the home item and returns true then; false for any other item. */
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item == null || item.getItemId() != android.R.id.home) {
			return false;
		}
		if (drawerLayout.isDrawerVisible(GravityCompat.START)) {
			drawerLayout.closeDrawer(GravityCompat.START);
		} else {
			drawerLayout.openDrawer(GravityCompat.START);
		}
		return true;
	}

	@Override
	public void onDrawerSlide(View drawerView, float slideOffset) {
	}

	@Override
	public void onDrawerOpened(View drawerView) {
		drawerOpen = true;
		updateDescription();
	}

	@Override
	public void onDrawerClosed(View drawerView) {
		drawerOpen = false;
		updateDescription();
	}

	@Override
	public void onDrawerStateChanged(int newState) {
	}

	/** The home item describes what a tap does: close when open, open when closed. */
	private void updateDescription() {
		ActionBar actionBar = activity.getActionBar();
		if (actionBar != null) {
			actionBar.setHomeActionContentDescription(drawerOpen ? closeDescRes : openDescRes);
		}
	}
}
