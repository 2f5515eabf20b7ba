/*
 * Builds the shared shell for the app's screens: the subclass layout is wrapped inside a base
 * layout that adds a navigation drawer, a Google +1 footer and an optional pull-to-refresh view.
 * setDrawerLayout builds the drawer's section and item list, highlighting the entry that equals
 * lastBtnPressed. Drawer taps go through DrawerItemClickListener to selectItem, which starts the
 * matching activity or closes the drawer. When no_fb is false, NotifyNumberTask fetches the unread
 * notification and message counts on every resume and refresh, and setCount writes them onto the
 * drawer rows. Subclasses call setContentView before setDrawerLayout, and setDrawerLayout before
 * the first onResume.
 */
package com.syvador;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.plus.PlusOneButton;
import com.syvador.adapter.NavDrawerAdapter;
import com.syvador.drawer.NavDrawerItem;
import com.syvador.drawer.NavMenuItem;
import com.syvador.drawer.NavMenuSection;
import com.syvador.util.ConnectionUtil;
import com.syvador.util.MyAsyncTask;
import com.sherlock.navigationdrawer.compat.SherlockActionBarDrawerToggle;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseActivity extends FirstActivity implements SwipeRefreshLayout.OnRefreshListener, GooglePlayServicesClient.ConnectionCallbacks, GooglePlayServicesClient.OnConnectionFailedListener {

    /**
     * Request code passed to the +1 button; onActivityResult matches it to hide the footer for
     * good.
     */
    private static final int PLUS_ONE_REQUEST_CODE = 321;

    private static final String URL = "https://market.android.com/details?id=com.syvador";

    private static final String TAG = BaseActivity.class.getName();

    protected Button home, locals, photo, myPhoto, people, gallery;

    protected final int[] menuValues =
            {R.string.home, R.string.gallery, R.string.photo, R.string.locals, R.string.people, R.string.messages, R.string.notifications, R.string.profile, R.string.logout};

    /**
     * Id of the drawer entry for the current screen; onCreate resets it to -1, and it picks both
     * the highlighted icon and which tap only closes the drawer.
     */
    protected int lastBtnPressed;

    protected DrawerLayout mDrawerLayout;
    protected ListView mDrawerList;
    protected SherlockActionBarDrawerToggle mDrawerToggle;
    protected SwipeRefreshLayout mSwipeLayout;
    private PlusOneButton mPlusOne;
    /**
     * True while the drawer is open and false once it closes, as set by the toggle callbacks.
     */
    protected boolean lock;
    /**
     * Drawer rows by position: 0 section, 1 to 5 home to people, 6 section, 7 messages, 8
     * notifications, 9 logout; setCount relies on these indexes.
     */
    private List<NavDrawerItem> menu;
    private String[] icons;

    protected void setDrawerLayout() {
        // Icons are chosen from lastBtnPressed at call time, so it must be set first; e.g. with
        // GALLERY the second icon is "photogallery_r" and the rest keep their plain names.
        icons =
                new String[]{
                        lastBtnPressed == LEFT_MENU.HOME ? "home_p" : "home",
                        lastBtnPressed == LEFT_MENU.GALLERY ? "photogallery_r" : "photogallery",
                        lastBtnPressed == LEFT_MENU.PHOTO ? "upload_p" : "upload",
                        lastBtnPressed == LEFT_MENU.PLACES ? "serate_p" : "serate",
                        lastBtnPressed == LEFT_MENU.PEOPLE ? "people_r" : "people_g",
                        lastBtnPressed == LEFT_MENU.MESSAGES ? "send_nav_r" : "send_nav",
                        lastBtnPressed == LEFT_MENU.NOTIFY ? "feed_nav_r" : "feed_nav",
                        lastBtnPressed == LEFT_MENU.PROFILE ? "user_r" : "user"};
        menu = new ArrayList<NavDrawerItem>();
        menu.add(NavMenuSection.create(getString(R.string.display)));
        menu.add(NavMenuItem.create(LEFT_MENU.HOME, menuValues[0], icons[0], this));
        menu.add(NavMenuItem.create(LEFT_MENU.GALLERY, menuValues[1], icons[1], this));
        menu.add(NavMenuItem.create(LEFT_MENU.PHOTO, menuValues[2], icons[2], this, no_fb));
        menu.add(NavMenuItem.create(LEFT_MENU.PLACES, menuValues[3], icons[3], this));
        menu.add(NavMenuItem.create(LEFT_MENU.PEOPLE, menuValues[4], icons[4], this));
        menu.add(NavMenuSection.create(getString(R.string.account)));
        menu.add(NavMenuItem.create(LEFT_MENU.MESSAGES, menuValues[5], icons[5], this, no_fb));
        menu.add(NavMenuItem.create(LEFT_MENU.NOTIFY, menuValues[6], icons[6], this, no_fb));
        menu.add(NavMenuItem.create(LEFT_MENU.PROFILE, menuValues[7], icons[7], this, no_fb));
        // The last row is the same LOGOUT entry in both modes; only its label switches to login
        // when no_fb is true.
        menu.add(NavMenuItem.create(LEFT_MENU.LOGOUT, no_fb ? R.string.login : menuValues[8], "btn_exit", this));

        // These views come from the wrapped base layout, so setContentView must already have run.
        mDrawerList = (ListView) findViewById(R.id.left_drawer);
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        // set a custom shadow that overlays the main content when the drawer
        // opens
        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);
        // set up the drawer's list view with items and click listener

        mDrawerList.setAdapter(new NavDrawerAdapter(this, R.layout.drawer_list_item, menu));
        mDrawerList.setOnItemClickListener(new DrawerItemClickListener());

        // ActionBarDrawerToggle ties together the the proper interactions
        // between the sliding drawer and the action bar app icon
        mDrawerToggle = new SherlockActionBarDrawerToggle(this, mDrawerLayout, R.drawable.ic_drawer, R.string.show, R.string.exit) {

            @Override
            public void onDrawerClosed(View view) {
                lock = false;
                supportInvalidateOptionsMenu(); // creates call to
                // onPrepareOptionsMenu()
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                lock = true;
                supportInvalidateOptionsMenu(); // creates call to
                // onPrepareOptionsMenu()
            }
        };

        // The toggle both animates the action bar icon and keeps lock in step with the drawer's
        // state.
        mDrawerLayout.setDrawerListener(mDrawerToggle);
        // onResume initializes this button, so this method must run before the first onResume.
        mPlusOne = (PlusOneButton) findViewById(R.id.plus_one_standard_ann_button);

        // The footer shows only until the preference is stored by onActivityResult after a +1
        // result.
        if (!iPlaceApplication.getBooleanFromPreferences("gplus_showed")) {
            findViewById(R.id.footerLayout).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Routes drawer taps: tapping the entry for the current screen only closes the drawer instead
     * of restarting the screen.
     */
    protected class DrawerItemClickListener implements ListView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (menu.get(position).getId() != lastBtnPressed) {
                selectItem(position);
            } else {
                mDrawerLayout.closeDrawer(mDrawerList);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // -1 until a subclass sets it, so the check in DrawerItemClickListener only closes the
        // drawer for a row whose id equals the value currently stored.
        lastBtnPressed = -1;
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        setTitle(R.string.app_name);
        // The home screen gets a blank title made of spaces and its own action bar background.
        if (this instanceof HomeFragmentActivity) {
            setTitle("                     ");
            getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.navbar2));

        }
    }

    /**
     * Inflates base_layout and puts the subclass layout inside its base_content_layout frame, so
     * every screen carries the drawer and footer views that setDrawerLayout looks up.
     */
    @Override
    public void setContentView(int layoutResID) {
        LayoutInflater inflater = getLayoutInflater();
        View baseLayout = inflater.inflate(R.layout.base_layout, null);
        FrameLayout contentLayout = (FrameLayout) baseLayout.findViewById(R.id.base_content_layout);
        View content = inflater.inflate(layoutResID, null);
        contentLayout.addView(content);
        super.setContentView(baseLayout);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Counts are fetched only for users with no_fb false, the same rule selectItem applies to
        // photo, messages, notifications and profile.
        if (!no_fb) {
            new NotifyNumberTask().executeAsyncTask();
        }
        // Runs while the footer is visible, so the button is set up again on each resume until the
        // +1 result arrives.
        if (!iPlaceApplication.getBooleanFromPreferences("gplus_showed")) {
            mPlusOne.initialize(URL, PLUS_ONE_REQUEST_CODE);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        if (mDrawerToggle != null) {
            mDrawerToggle.syncState();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Pass any configuration change to the drawer toggle
        if (mDrawerToggle != null) mDrawerToggle.onConfigurationChanged(newConfig);
    }

    /**
     * Maps the tapped row's id to a target activity. Items that need a no_fb-false user show a
     * message and return early, leaving the drawer open. LOGOUT and unknown ids leave intent null,
     * so the drawer just closes.
     */
    protected void selectItem(int position) {

        Intent intent = null;
        switch (menu.get(position).getId()) {
            case LEFT_MENU.HOME: {
                intent = new Intent(this, HomeFragmentActivity.class);
                // CLEAR_TOP brings back an existing home instance and removes the screens stacked
                // above it.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                break;
            }
            case LEFT_MENU.GALLERY:
                intent = new Intent(this, GalleryActivity.class);
                break;
            case LEFT_MENU.PHOTO:
                if (no_fb) {
                    showCheckNoFbMessage();
                    return;
                }
                intent = new Intent(this, LoadPhotoActivity.class);
                break;
            case LEFT_MENU.PLACES:
                intent = new Intent(this, LocalsActivity.class);
                break;
            case LEFT_MENU.MESSAGES:
                if (no_fb) {
                    showCheckNoFbMessage();
                    return;
                }
                intent = new Intent(this, MessageListActivity.class);
                break;
            case LEFT_MENU.NOTIFY:
                if (no_fb) {
                    showCheckNoFbMessage();
                    return;
                }
                intent = new Intent(this, NotificationActivity.class);
                break;
            case LEFT_MENU.PEOPLE:
                intent = new Intent(this, UserListActivity2.class);
                break;
            case LEFT_MENU.PROFILE:
                if (no_fb) {
                    showCheckNoFbMessage();
                    return;
                }
                intent = new Intent(this, ProfileActivity.class);
                break;
            case LEFT_MENU.LOGOUT:
                exitAlert();
                break;
            default:
                break;
        }
        if (intent != null) {
            intent.putExtra("first_activity", true);
            startActivity(intent);
            // Every screen except home finishes when it leaves through the drawer, so the back
            // stack holds home plus at most the current screen.
            if (!(this instanceof HomeFragmentActivity)) finish();
        } else {
            mDrawerLayout.closeDrawer(mDrawerList);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean res;
        // The toggle consumes the action bar home tap to open or close the drawer; other items,
        // refresh included, then still go to super.
        if (mDrawerLayout != null && mDrawerToggle.onOptionsItemSelected(item)) {
            res = true;
        } else {
            switch (item.getItemId()) {
                case R.id.menu_refresh:
                    refreshTask();
                    break;
                default:
                    break;
            }
            res = super.onOptionsItemSelected(item);
        }
        return res;
    }

    @Override
    public void onRefresh() {
        refreshTask();
    }

    /**
     * Pull-to-refresh and the refresh menu item both land here; subclasses may override it, and
     * the base version only reloads the unread counts.
     */
    protected void refreshTask() {
        if (!no_fb) {
            new NotifyNumberTask().executeAsyncTask();
        }

    }

    /**
     * The view passed in must be a SwipeRefreshLayout, since it is cast without a check.
     */
    public void addPullToRefreshWithLayout(View view) {
        mSwipeLayout = (SwipeRefreshLayout) view;
        mSwipeLayout.setOnRefreshListener(this);
        mSwipeLayout.setColorSchemeColors(getResources().getColor(R.color.red_bar));
    }

    public void setRefresh(boolean refresh) {
        if (mSwipeLayout != null) mSwipeLayout.setRefreshing(refresh);
    }

    public void notifyPullToRefresh() {
        setRefresh(false);
    }

    @Override
    protected void onStop() {
        // The spinner is stopped on each stop so it does not stay on when the screen comes back.
        notifyPullToRefresh();
        super.onStop();
    }

    /*
     * START INTERNAL CLASS
     */

    private class NotifyNumberTask extends MyAsyncTask<Void, Void, Void> {

        private int notification_number;
        private int messages_number;

        @Override
        protected Void doInBackground(Void... params) {
            // The reply gives the notification count first and the message count second; a null
            // reply leaves both at 0, so the drawer badges are reset.
            String[] split = ConnectionUtil.getNumNotify(iPlaceApplication.getMyUser());
            if (split != null) {
                notification_number = Integer.parseInt(split[0]);
                messages_number = Integer.parseInt(split[1]);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Counts are applied on the UI thread, and only while isRunning holds.
            if (isRunning) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setCount(notification_number, messages_number);
                    }
                });
            }
        }
    }

    /*
     * END INTERNAL CLASS
     */

    protected void setCount(int mNotifCount, int mMessageCount) {
        // menu is null until setDrawerLayout runs, so counts for a screen without a drawer are
        // dropped; e.g. setCount(2, 5) puts 5 on row 7 (messages) and 2 on row 8 (notifications),
        // then sets a new adapter over the same list so the rows redraw.
        if (menu != null) {
            ((NavMenuItem) menu.get(7)).setNotifyCount(mMessageCount);
            ((NavMenuItem) menu.get(8)).setNotifyCount(mNotifCount);
            mDrawerList.setAdapter(new NavDrawerAdapter(this, R.layout.drawer_list_item, menu));
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
    }

    @Override
    public void onConnected(Bundle connectionHint) {
    }

    @Override
    public void onDisconnected() {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The footer is hidden and the flag stored whatever the resultCode, so the +1 prompt is
        // offered only until the first result.
        if (requestCode == PLUS_ONE_REQUEST_CODE) {
            findViewById(R.id.footerLayout).setVisibility(View.GONE);
            iPlaceApplication.addBooleanInPreferences("gplus_showed",true);
        }
    }
}
