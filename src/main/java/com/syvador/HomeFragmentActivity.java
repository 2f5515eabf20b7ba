/*
 * Runs the home screen: a ViewPager of home fragments under a sliding tab strip, with notification
 * and message badges in the action bar. `index` holds the page last selected and is set only by
 * the page-change listener. goToDetailPhoto reaches any page as a GenericHomeFragment. The
 * profile, gallery, like, list and share actions act only when `index` is not 0, and cast that
 * page to HomeFragment. setCount stores both badge counts and rebuilds the options menu, so
 * onCreateOptionsMenu redraws the badges from them. The inherited `lock` flag, flipped by the home
 * button, stops badge clicks from opening other screens.
 */
package com.syvador;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.astuetz.PagerSlidingTabStrip;
import com.syvador.adapter.TabsPagerAdapter;
import com.syvador.fragment.GenericHomeFragment;
import com.syvador.fragment.HomeFragment;
import com.syvador.util.Constants;
import com.syvador.util.LogUtil;
import com.syvador.util.ShareUtil;
import com.kopfgeldjaeger.ratememaybe.RateMeMaybe;

/**
 * The TabListener callbacks only move the pager to the chosen tab's position; the tab strip itself
 * is wired to the pager in onCreate.
 */
@SuppressLint("HandlerLeak")
public class HomeFragmentActivity extends BaseActivity implements ActionBar.TabListener {

    private static final String TAG = HomeFragmentActivity.class.getName();

    private ViewPager viewPager;
    private TabsPagerAdapter mAdapter;
    private PagerSlidingTabStrip tabs;
    /* Page index used by onPageChangeListener */
    public int index;

    /**
     * Badge counts read by onCreateOptionsMenu; both start at zero, so the badges stay hidden
     * until setCount supplies values.
     */
    private int mNotifCount = 0;
    private int mMessageCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.home_tab_layout);
        lastBtnPressed = LEFT_MENU.HOME;
        setDrawerLayout();

        Intent intent = getIntent();
        String intentAction = intent.getAction();
        // Launched from the launcher while not the task root: finish instead of opening a second copy
        if (!isTaskRoot()
                && intent.hasCategory(Intent.CATEGORY_LAUNCHER)
                && intentAction != null
                && intentAction.equals(Intent.ACTION_MAIN)) {
            LogUtil.d(TAG, "HomeFragmentActivity is not the root.  Finishing HomeFragmentActivity instead of launching.");
            finish();
            // Returning here skips all view setup, so the tab strip, pager and adapter stay null
            // in this instance.
            return;
        }

        tabs = (PagerSlidingTabStrip) findViewById(R.id.tabs);
        tabs.setShouldExpand(true);
        viewPager = (ViewPager) findViewById(R.id.pager);
        mAdapter = new TabsPagerAdapter(getSupportFragmentManager(), this, no_fb);
        viewPager.setAdapter(mAdapter);
        // An offscreen limit equal to the page count means the pager keeps every page alive while
        // swiping, instead of destroying the ones away from the current page.
        viewPager.setOffscreenPageLimit(mAdapter.getCount());

        // Set custom UI for  Indicator
        tabs.setViewPager(viewPager);
        tabs.setIndicatorColor(getResources().getColor(R.color.red_bar));
        tabs.setIndicatorHeight(5);
        tabs.setBackgroundColor(Color.parseColor("#ffffff"));
        // attaching tab listener
        tabs.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // `index` is updated before the refresh so the forwarding methods below target the
                // page now shown. Until the first page change it keeps its default 0, which
                // matches the pager's first page. Swiping passes false to refresh, while
                // refreshTask passes true.
                index = position;
                ((GenericHomeFragment) mAdapter.getItem(index)).refresh(false);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }
        });

        // Controlla se bisogna mostrare il pulsante "vota l'app"
        boolean isShowed = iPlaceApplication.getBooleanFromPreferences("rate_showed");
        // The flag is written right after run(), whatever the library decided to show, so this
        // block runs only while the preference is unset; every later creation skips it.
        if (!isShowed) {
            RateMeMaybe rmm = new RateMeMaybe(this);
            rmm.setPromptMinimums(2, 0, 0, 0); //Set this to the minimum you want to have
            rmm.setRunWithoutPlayStore(true); //Allow running the library outside the Google Play store
            rmm.setDialogMessage(getString(R.string.rate_desc));
            rmm.setDialogTitle(getString(R.string.rate_title));
            rmm.setPositiveBtn(getString(R.string.rate_ok));
            rmm.setNeutralBtn(getString(R.string.rate_neutral));
            rmm.setNegativeBtn(getString(R.string.rate_ko));
            rmm.run(); //This puts the code into action

            iPlaceApplication.addBooleanInPreferences("rate_showed", true);
        }

    }

    @Override
    public void refreshTask() {
        super.refreshTask();
        // Reads the pager's current item rather than `index`, so it targets the visible page even
        // before any page change has been reported.
        int position = viewPager.getCurrentItem();
        ((GenericHomeFragment) mAdapter.getItem(position)).refresh(true);
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        // Toggle the lock when the home button is pressed
        if (item.getItemId() == android.R.id.home) {
            // While `lock` is true the badge click handlers below open nothing; with no_fb set
            // they show the message instead, regardless of `lock`.
            lock = !lock;
        }
        return super.onMenuItemSelected(featureId, item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // This runs again after each supportInvalidateOptionsMenu call from setCount, so the badge
        // views are rebuilt from the current counts every time.
        getSupportMenuInflater().inflate(R.menu.menu, menu);

        final View notifyView = menu.findItem(R.id.badge_notification).getActionView();
        TextView notifyTxt = (TextView) notifyView.findViewById(R.id.notifyTxt);
        View notifyBall = notifyView.findViewById(R.id.notifyBall);

        String txtNotif = String.valueOf(mNotifCount);
        notifyBall.setVisibility(View.VISIBLE);

        // Example: a count of 4 shows "4" and 12 shows "9+". A count of 0 or below hides the ball,
        // because GONE is applied after the text and overrides the VISIBLE set above.
        if (mNotifCount > 9) {
            txtNotif = "9+";
        }
        notifyTxt.setText(txtNotif);
        if (mNotifCount <= 0) {
            notifyBall.setVisibility(View.GONE);
        }

        notifyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no_fb set, a click only shows the message; otherwise it opens
                // NotificationActivity unless `lock` is on.
                if (no_fb) {
                    showCheckNoFbMessage();
                } else {
                    if (!lock) {
                        Intent intent = new Intent(HomeFragmentActivity.this, NotificationActivity.class);
                        startActivity(intent);
                    }
                }
            }
        });

        notifyView.setOnLongClickListener(new View.OnLongClickListener() {

            // Returning true consumes the long press, so no click is delivered after it.
            @Override
            public boolean onLongClick(View v) {
                //Return false to display toast
                return true;
            }
        });

        final View messageView = menu.findItem(R.id.badge_message).getActionView();
        TextView messageTxt = (TextView) messageView.findViewById(R.id.messageTxt);
        View messageBall = messageView.findViewById(R.id.messageBall);

        String txtMessage = String.valueOf(mMessageCount);
        messageBall.setVisibility(View.VISIBLE);

        // Same rule as the notification badge: 10 or more shows "9+", and zero or less hides the
        // ball.
        if (mMessageCount > 9) {
            txtMessage = "9+";
        }
        messageTxt.setText(txtMessage);
        if (mMessageCount <= 0) {
            messageBall.setVisibility(View.GONE);
        }

        messageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same gating as the notification badge, opening MessageListActivity instead.
                if (no_fb) {
                    showCheckNoFbMessage();
                } else {
                    if (!lock) {
                        Intent intent = new Intent(HomeFragmentActivity.this, MessageListActivity.class);
                        startActivity(intent);
                    }
                }
            }
        });

        messageView.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                //Return false to display toast
                return true;
            }
        });

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void setCount(int count, int message) {
        // The counts are stored before invalidating, because the rebuilt menu reads mNotifCount
        // and mMessageCount.
        super.setCount(count, message);
        mNotifCount = count;
        mMessageCount = message;
        supportInvalidateOptionsMenu();
    }

    /**
     * Moves the pager to the chosen tab. When the item actually changes, the pager's listener then
     * updates `index` and refreshes that page.
     */
    @Override
    public void onTabSelected(ActionBar.Tab tab,
                              FragmentTransaction ft) {
        // on tab selected
        // show respected fragment view
        viewPager.setCurrentItem(tab.getPosition());
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab,
                                FragmentTransaction ft) {
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab,
                                FragmentTransaction ft) {
    }

    /**
     * Casts to GenericHomeFragment, so unlike the methods below it forwards for every page, the
     * first one included.
     */
    public void goToDetailPhoto(int position) {
        ((GenericHomeFragment) mAdapter.getItem(index)).goToDetailPhoto(position);
    }

    /**
     * Forwards only when the selected page is not the first; on page 0 the call does nothing here.
     * The same guard and HomeFragment cast recur in each forwarding method below.
     */
    public void goToProfile(int position) {
        if (index == 0) {
            // HomeTabTows
        } else {
            ((HomeFragment) mAdapter.getItem(index)).goToProfile(position);
        }
    }

    public void goToGallery(int position) {
        if (index == 0) {
            // HomeTabTows
        } else {
            ((HomeFragment) mAdapter.getItem(index)).goToGallery(position);
        }
    }

    public void goToLocalDetail(int position) {
        if (index == 0) {
            // HomeTabTows
        } else {
            ((HomeFragment) mAdapter.getItem(index)).goToLocalDetail(position);
        }
    }

    public void setLike(int position, View likeBtn, View likeBar) {
        // The no_fb check comes first: with it set, only the message is shown and no page receives
        // the like.
        if (no_fb) {
            showCheckNoFbMessage();
        } else {
            if (index == 0) {
                // HomeTabTows
            } else {
                ((HomeFragment) mAdapter.getItem(index)).setLike(position, likeBtn, likeBar);
            }
        }
    }

    public void goToLikes(int position) {
        if (index == 0) {
            // HomeTabTows
        } else {
            ((HomeFragment) mAdapter.getItem(index)).goToLikes(position);
        }
    }

    public void goToComments(int position) {
        if (index == 0) {
            // HomeTabTows
        } else {
            ((HomeFragment) mAdapter.getItem(index)).goToComments(position);
        }
    }

    public void goToTags(int position) {
        if (index == 0) {
            // HomeTabTows
        } else {
            ((HomeFragment) mAdapter.getItem(index)).goToTags(position);
        }
    }

    /**
     * `position` is the item inside the current page. It is captured by the click handler and
     * passed unchanged to whichever share method the user picks.
     */
    public void showShareDialog(final int position) {
        // The dialog reports the tapped row's array index, and the switch below maps that index to
        // a share method. The array entries and the switch cases must therefore stay in the same
        // order.
        final Constants.Item[] items = {
                new Constants.Item(0, getString(R.string.instagram), R.drawable.instagram_circle),
                new Constants.Item(1, getString(R.string.google), R.drawable.google_plus_circle),
                new Constants.Item(2, getString(R.string.facebook), R.drawable.facebook_circle),
                new Constants.Item(3, getString(R.string.twitter), R.drawable.twitter_circle),
        };
        ListAdapter adapter = new ArrayAdapter<Constants.Item>(
                this,
                android.R.layout.select_dialog_item,
                android.R.id.text1,
                items) {
            // Here `position` is the dialog row, shadowing the outer item position; it selects the
            // icon from `items`.
            public View getView(int position, View convertView, ViewGroup parent) {
                //User super class to create the View
                View v = super.getView(position, convertView, parent);
                TextView tv = (TextView) v.findViewById(android.R.id.text1);
                //Put the image on the TextView
                tv.setCompoundDrawablesWithIntrinsicBounds(items[position].icon, 0, 0, 0);
                //Add margin between image and text (support various screen densities)
                int dp5 = (int) (5 * getResources().getDisplayMetrics().density + 0.5f);
                // dp5 converts 5 dp to pixels with rounding. Density 2.0 gives 5*2+0.5=10.5, cast
                // to 10 px; density 1.5 gives 8.0, which becomes 8 px.
                tv.setCompoundDrawablePadding(dp5);

                return v;
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.share))
                .setAdapter(adapter, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        // Dismisses first; a row outside 0 to 3 would match no case and would only
                        // close the dialog.
                        dialog.dismiss();
                        switch (item) {
                            case 0:
                                shareInstagram(position);
                                break;
                            case 1:
                                shareGoogle(position);
                                break;
                            case 2:
                                shareFB(position);
                                break;
                            case 3:
                                shareTwitter(position);
                                break;
                        }
                    }

                }).show();
    }

    /**
     * Also called from onActivityResult after a successful result for request code 64206, with the
     * position the current HomeFragment saved.
     */
    public void shareFB(int position) {
        if (index == 0) {
            // HomeTabTows
        } else {
            ((HomeFragment) mAdapter.getItem(index)).shareFB(position);
        }
    }

    public void shareGoogle(int position) {
        if (index == 0) {
            // HomeTabTows
        } else {
            ((HomeFragment) mAdapter.getItem(index)).shareGoogle(position);
        }
    }

    public void shareTwitter(int position) {
        if (index == 0) {
            // HomeTabTows
        } else {
            ((HomeFragment) mAdapter.getItem(index)).shareTwitter(position);
        }
    }

    public void shareInstagram(int position) {
        if (index == 0) {
            // HomeTabTows
        } else {
            ((HomeFragment) mAdapter.getItem(index)).shareInstagram(position);
        }
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Result of the Facebook share request
		if (requestCode == 64206) {
			// For this request the progress is hidden and ShareUtil.isCalled is cleared whatever
			// the result code. Only RESULT_OK retries shareFB, using positionToShare from the
			// HomeFragment at `index`.
			if (shareUtil != null) {
				shareUtil.hideProgressBar();
			}
			ShareUtil.isCalled = false;
			if (resultCode == RESULT_OK) {
				shareFB(((HomeFragment) mAdapter.getItem(index)).positionToShare);
			}
		}
		// Counts handed back by the comments (2), likes (3) and tags (4) screens
		if (requestCode >= REQUEST_CODE.COMMENTS && requestCode <= REQUEST_CODE.TAGS && resultCode == RESULT_OK && data != null) {
			((HomeFragment) mAdapter.getItem(index)).setCount(requestCode, data);
		}
	}

}
