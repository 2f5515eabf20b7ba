/*
 * Shows a swipeable pager of user photos, starting at the "index" extra, with the current user's
 * name, city and a follow heart. Each page change starts a DownloadUserTask for that page's user.
 * A null entry at the end of `users` means more users can be fetched; selecting it starts
 * DownloadListUserTask, which appends the next batch and then downloads the selected user. The
 * `loading` flag, set by both download tasks, keeps the texts from reappearing when a swipe
 * settles and blocks follow clicks and profile navigation. `hasFollowClicked` lets only one
 * SetFollowerTask run at a time.
 */
package com.syvador;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvador.adapter.UserPhotoPagerAdapter;
import com.syvador.bean.User;
import com.syvador.bean.UsersList;
import com.syvador.util.ConnectionUtil;
import com.syvador.util.MyAsyncTask;
import com.syvador.util.SquareViewPager;

import java.util.ArrayList;
import java.util.List;

public class ImageTransparentActivity extends TransparentActivity implements ViewPager.OnPageChangeListener {

    private ViewPager pager;
    private UserPhotoPagerAdapter pagerAdapter;
    /**
     * May end with one null entry that stands for more users to fetch. The activity appends and
     * removes entries here and calls notifyDataSetChanged after each change.
     */
    private List<User> users;
    private boolean fromProfile;
    /**
     * The page shown, kept in step by onPageSelected; each task holds its own copy, fixed when it
     * is created.
     */
    private int position;
    /**
     * Read only when a user list is passed. Together with userFilter, it chooses which server list
     * the next batch comes from.
     */
    private boolean fromMyCity = false;
    private String userFilter;

    private View followBtn;
    private ImageView follow;
    private TextView name;
    private TextView city;
    private View arrow_left;
    private View arrow_right;

    /**
     * True while a download task runs; it gates showContent when scrolling stops, follow clicks
     * and goToProfile.
     */
    private boolean loading;
    private boolean hasFollowClicked;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.image_transparent_layout);

        String idProfileFB = getIntent().getStringExtra("user");
        // Without the "user" extra, the activity finishes at once and sets up no views.
        if (idProfileFB == null) {
            finish();
        } else {
            position = getIntent().getIntExtra("index", 0);
            UsersList list = (UsersList) getIntent().getSerializableExtra("users");
            // With no usable list, a one-entry list holding only the given ID is built. That gives
            // a single page with no null marker, so no further batches are fetched.
            if (list == null || list.getUserList() == null || list.getUserList().isEmpty()) {
                users = new ArrayList<User>();
                User user = new User();
                user.setUserID(idProfileFB);
                users.add(user);
            } else {
                users = list.getUserList();
                fromMyCity = getIntent().getBooleanExtra("from_my_city", false);
                userFilter = getIntent().getStringExtra("filter");
            }
            fromProfile = getIntent().getBooleanExtra("from_profile", false);

            // Instantiate page adapter
            pagerAdapter = new UserPhotoPagerAdapter(this, users);

            // Instantiate a ViewPager and a PagerAdapter.
            pager = (SquareViewPager) findViewById(R.id.pager);
            pager.setAdapter(pagerAdapter);
            pager.setCurrentItem(position);
            // The listener is attached after setCurrentItem, so the starting page does not trigger
            // onPageSelected; its download is started explicitly at the end of onCreate.
            pager.setOnPageChangeListener(this);

            followBtn = findViewById(R.id.followBtn);
            arrow_left = findViewById(R.id.arrow_left);
            arrow_right = findViewById(R.id.arrow_right);
            follow = (ImageView) findViewById(R.id.follow);
            name = (TextView) findViewById(R.id.name);
            city = (TextView) findViewById(R.id.city);

            followBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (no_fb) {
                        showCheckNoFbMessage();
                    } else {
                        // Clicks are ignored while a download runs or a follow request is pending.
                        // The task gets the page shown at click time.
                        if (!loading && !hasFollowClicked) {
                            new SetFollowerTask(position).executeAsyncTask();
                        }
                    }
                }
            });

            name.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goToProfile();
                }
            });

            // The arrows are set for the starting page; the first DownloadUserTask hides the texts
            // until its result arrives.
            updateArrow();
            // download the current user
            new DownloadUserTask(position).executeAsyncTask();
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        switch (state) {
            case ViewPager.SCROLL_STATE_DRAGGING:
                hideContent();
                break;
            // Settling does nothing, so the texts hidden at drag start stay hidden until the pager
            // is idle.
            case ViewPager.SCROLL_STATE_SETTLING:
                break;
            case ViewPager.SCROLL_STATE_IDLE:
                // If a download started by the swipe is still running, the texts wait for that
                // task's onPostExecute to call showContent.
                if (!loading) {
                    showContent();
                }
                break;
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        this.position = position;
        updateArrow();

        // An entry is null only when it is the trailing marker for more users.
        User user = users.get(position);
        if (user != null) {
            new DownloadUserTask(position).executeAsyncTask();
        } else {
            // A null entry marks that more users can be loaded
            new DownloadListUserTask(position).executeAsyncTask();
        }
    }

    public void goToProfile() {
        if (loading) {
            return;
        }
        // When opened from a profile, going back returns to it rather than opening another
        // ProfileActivity.
        if (fromProfile) {
            onBackPressed();
        } else {
            Intent intent = new Intent(this, ProfileActivity.class);
            intent.putExtra("user", users.get(position));
            startActivity(intent);
        }
    }

    private void hideContent() {
        name.setVisibility(View.INVISIBLE);
        city.setVisibility(View.INVISIBLE);
        followBtn.setVisibility(View.INVISIBLE);
    }

    private void showContent() {
        // The trailing null entry leaves everything hidden. The follow button is hidden again when
        // the entry is the signed-in user.
        if (users.get(position) != null) {
            name.setVisibility(View.VISIBLE);
            city.setVisibility(View.VISIBLE);
            followBtn.setVisibility(View.VISIBLE);

            if (users.get(position).getUserID().equals(iPlaceApplication.getMyUser().getUserID())) {
                followBtn.setVisibility(View.INVISIBLE);
            }
        }
    }

    private void updateArrow() {
        if (position == 0) {
            arrow_left.setVisibility(View.GONE);
        } else {
            arrow_left.setVisibility(View.VISIBLE);
        }
        // The trailing null counts as a page. With 20 users plus the null, index 19 still shows
        // the right arrow, and only index 20 hides it.
        if (position == users.size() - 1) {
            arrow_right.setVisibility(View.GONE);
        } else {
            arrow_right.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Fetches the next batch of users after the last loaded one, replacing the trailing null
     * marker, and then downloads the user on the selected page.
     */
    private class DownloadListUserTask extends MyAsyncTask<Void, Void, Void> {
        private List<User> usersTmp;
        private int position;

        public DownloadListUserTask(int position) {
            this.position = position;
        }

        @Override
        protected void onPreExecute() {
            if (isRunning) {
                loading = true;
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The entry just before the selected null is the last loaded user, and its numeric ID
            // is the cursor for the next batch. This needs a position of at least 1.
            User user = users.get(position - 1);
            long lastUserId = Long.valueOf(user.getIdUtente());
            if (fromMyCity) {
                usersTmp = ConnectionUtil.getQDNMyCityUserList(iPlaceApplication.getMyUser(),
                        userFilter, lastUserId, true
                );
            } else {
                usersTmp = ConnectionUtil.getQDNUserList(iPlaceApplication.getMyUser(),
                        userFilter, lastUserId, true
                );
            }
            return null;
        }

        @Override
        protected void onPostExecute(final Void results) {
            if (isRunning) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The null is removed by dropping the last entry, which relies on the
                        // marker always being the final element.
                        if (users.contains(null)) {
                            // Rimuovo il riferimento all'elemento nullo
                            users.remove(users.size() - 1);
                        }

                        if (usersTmp != null && !usersTmp.isEmpty()) {
                            // Aggiungo gli utenti presenti alla lista
                            users.addAll(usersTmp);
                            // A full batch of 20 may have more behind it, so a new null marks the
                            // end again; a shorter batch ends the list. Example: with 20 users
                            // plus the null, swiping to index 20 removes the null (size 20),
                            // appends 20 users (size 40) and adds a null (size 41);
                            // DownloadUserTask(20) then fetches the first new user.
                            if (usersTmp.size() == 20) {
                                // Setto un riferimento almeno che ci sei qualcosa dopo
                                users.add(null);
                            }
                            // Notifico l'adapter di settare gli utenti
                            pagerAdapter.notifyDataSetChanged();
                            loading = false;
                            updateArrow();
                            // download the selected user
                            new DownloadUserTask(position).executeAsyncTask();
                        } else {
                            // An empty or null batch appends nothing. The list now ends at the
                            // last loaded user with no marker, and the pager is notified of the
                            // shorter list.
                            position--;
                            pagerAdapter.notifyDataSetChanged();
                            loading = false;
                        }
                    }
                });
            }
        }
    }

    /**
     * Downloads the details of one page's user, writes the name and follow state into `users`, and
     * shows them if that page is still current.
     */
    private class DownloadUserTask extends MyAsyncTask<Void, Void, User> {

        private int position;

        public DownloadUserTask(int position) {
            this.position = position;
        }

        @Override
        protected void onPreExecute() {
            if (isRunning) {
                // Resets the heart to grey and hides the texts, so the previous user's details are
                // not shown while this one loads.
                loading = true;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        follow.setImageResource(R.drawable.heart_g);
                        hideContent();
                    }
                });
            }
        }

        @Override
        protected User doInBackground(Void... params) {
            User user = users.get(position);
            return ConnectionUtil.getUserDetail(iPlaceApplication.getMyUser(), user.getUserID());
        }

        @Override
        protected void onPostExecute(final User results) {
            if (isRunning) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A download for a page swiped away from meanwhile leaves the shown page
                        // and `loading` to that page's own download.
                        if (position != pager.getCurrentItem()) {
                            return;
                        }
                        // A null result leaves the texts hidden, but `loading` is still cleared so
                        // clicks work again.
                        if (results != null) {
                            users.get(position).setName(results.getName());
                            name.setText(results.getName());
                            city.setText(results.getLocation());

                            // With no_fb set, the entry is stored as not followed and the heart
                            // stays grey, whatever the server reported.
                            if (no_fb) {
                                users.get(position).setFollowed(false);
                                follow.setImageResource(R.drawable.heart_g);
                            } else {
                                users.get(position).setFollowed(results.isFollowed());
                                if (results.isFollowed()) {
                                    follow.setImageResource(R.drawable.heart_r);
                                } else {
                                    follow.setImageResource(R.drawable.heart_g);
                                }
                            }
                            showContent();
                        }
                        loading = false;
                    }
                });
            }
        }
    }

    /**
     * Toggles following for one user. The heart is flipped before the request, and the list entry
     * only after it succeeds; a failed request turns the heart back.
     */
    private class SetFollowerTask extends MyAsyncTask<Void, Void, Boolean> {

        /**
         * The entry's follow state before the request; the request asks for the opposite.
         */
        private int position;
        private boolean isFollowed;

        public SetFollowerTask(int position) {
            this.position = position;
        }

        @Override
        protected void onPreExecute() {
            if (isRunning) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Set before the request so further follow clicks are ignored until
                        // onPostExecute clears it.
                        hasFollowClicked = true;
                        isFollowed = users.get(position).isFollowed();
                        if (!isFollowed) {
                            follow.setImageResource(R.drawable.heart_r);
                        } else {
                            follow.setImageResource(R.drawable.heart_g);
                        }
                    }
                });
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            String profileId = users.get(position).getUserID();
            // Example: for an unfollowed user the red heart was shown at once and this sends true;
            // on success the entry becomes followed.
            return ConnectionUtil.setFollowProfile(iPlaceApplication.getMyUser(), profileId, !isFollowed);
        }

        @Override
        protected void onPostExecute(final Boolean result) {
            // When isRunning no longer holds, only the flag is cleared, so a later click can start
            // a new request.
            if (!isRunning) {
                hasFollowClicked = false;
                return;
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Only a successful request changes the list entry; a failed one shows its
                    // unchanged state again. `hasFollowClicked` is cleared in both cases.
                    if (result) {
                        users.get(position).setFollowed(!isFollowed);
                        // The heart is changed only if the pager still shows the same page;
                        // otherwise only the list entry is updated.
                        if (pager != null && position == pager.getCurrentItem()) {
                            if (!isFollowed) {
                                follow.setImageResource(R.drawable.heart_r);
                            } else {
                                follow.setImageResource(R.drawable.heart_g);
                            }
                        }
                    } else if (pager != null && position == pager.getCurrentItem()) {
                        follow.setImageResource(isFollowed ? R.drawable.heart_r : R.drawable.heart_g);
                    }
                    hasFollowClicked = false;
                }
            });
        }
    }
}
