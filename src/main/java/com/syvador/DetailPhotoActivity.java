/*
 * Shows a swipeable, full-screen gallery of photos passed in by intent, loads each photo's details
 * on demand and lets the user like, comment, tag, share, save, report or delete the photo on
 * screen. photoList is the state every part shares: the pager adapter renders it, position points
 * at the page on screen, and a null entry at its end marks that another page can be fetched.
 * Selecting a real page starts PhotoDetailTask, which copies server details into that entry and
 * shows the bars if the user has them on; selecting the null page starts DownloadFotoTask, which
 * appends the next page after lastPhotoId. When isFromNotify is set, the single photo passed in is
 * first located inside its gallery by fetching pages until it appears. Several actions check
 * workInProgress, set during a delete or save, and the static ShareUtil.isCalled flag, set while a
 * share runs, before doing anything.
 */
package com.syvador;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syvador.adapter.DetailPhotoPagerAdapter;
import com.syvador.bean.Local;
import com.syvador.bean.Night;
import com.syvador.bean.Photo;
import com.syvador.bean.PhotoList;
import com.syvador.bean.User;
import com.syvador.util.ConnectionUtil;
import com.syvador.util.Constants;
import com.syvador.util.DateUtil;
import com.syvador.util.DrawableManager;
import com.syvador.util.FileSystemUtil;
import com.syvador.util.HackyViewPager;
import com.syvador.util.MyAsyncTask;
import com.syvador.util.ShareUtil;

import java.util.ArrayList;
import java.util.List;

import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * The pager page, the position field and the index into photoList stay in step: onPageSelected
 * updates position, and every rebuild of the adapter calls setCurrentItem with it. photoList may
 * hold null entries: a trailing null is the page that triggers the next fetch, and a null head
 * appears when the screen opens for a user photo that has no data yet.
 */
public class DetailPhotoActivity extends FirstActivity implements ViewPager.OnPageChangeListener, PhotoViewAttacher.OnPhotoTapListener, View.OnLongClickListener {

    private static final String TAG = DetailPhotoActivity.class.getName();

    /**
     * Ids passed to showAlertDialog; they pick the delete confirmation or the report dialog with a
     * text field.
     */
    private static final int DELETE_DIALOG = 1;

    private static final int SEGNALA_DIALOG = 2;

    public static final int DIALOG_PHOTO = 123;

    /**
     * Request code for the comments, likes and friends screens; a RESULT_OK answer makes
     * onActivityResult reload the current photo's details so its counts refresh.
     */
    public static final int REQUEST_CODE_UPDATE = 1234;

    /**
     * onActivityResult handles this code exactly like REQUEST_CODE_UPDATE.
     */
    private static final int REQUEST_CODE_FRIENDS = 2345;

    private ViewPager pager;
    private DetailPhotoPagerAdapter adapterDetail = null;

    private ImageView userPhoto;
    private TextView title;
    private TextView subtitle;
    private TextView username;
    private TextView data;

    private TextView numComments;
    private TextView numLikes;
    private View share;
    private View commentBtn;
    private ImageView like;
    private TextView numTags;

    private View tagBtn;

    private View linkNight;

    private RelativeLayout headerProfile;
    private View header;
    private View footer;
    private View progress;

    private View contentLike;

    /**
     * Entries are the intent's photos plus pages fetched later; a null element is a placeholder
     * page, not a missing photo.
     */
    private List<Photo> photoList;
    private Night night;
    private Local place;
    public boolean isUserPhoto;
    /**
     * Read from the "user" extra; when no place is set, DownloadFotoTask uses it to fetch either
     * this user's photos or the photos they liked, depending on isUserPhoto.
     */
    private String profileId;
    private int position;
    /**
     * Paging cursor passed to every page fetch: the id of the last real photo in photoList, parsed
     * from its string id. It is -1 for the first fetch when the screen opens on a single photo.
     */
    private long lastPhotoId;
    /**
     * The single detail fetch that is kept so it can be cancelled before a new one starts; each
     * page change, delete or returning screen replaces it.
     */
    private PhotoDetailTask taskDetail;

    /**
     * True only after PhotoDetailTask has filled in the page on screen; it gates showing the bars
     * and the action menu, and is cleared again by each page change.
     */
    private boolean loaded = false;

    /**
     * The user's choice of whether header and footer should be visible, flipped by each tap on the
     * photo; the bars appear only when this and loaded are both true.
     */
    private boolean switchOnOff;

    /**
     * Set while a delete or save runs on the UI; most navigation and menu actions return early
     * while it is true.
     */
    private boolean workInProgress = false;
    /**
     * Total number of photos in the gallery as reported by a photo's getNumPhotos; it feeds the "n
     * of size" subtitle and decides whether a trailing placeholder is added for another page.
     */
    private long size = 0;
    /**
     * Blocks a second like request until the first one has answered.
     */
    private boolean hasLikeClicked = false;

    private DrawableManager drawableManager;

    /**
     * True when the screen must first find the given photo inside its gallery; DownloadFotoTask
     * clears it once the photo is found.
     */
    private boolean isFromNotify = false;
    private boolean isFromGridHome = false;

    /**
     * Reads the intent extras, builds the pager and starts the first background fetch. The bars
     * start hidden and stay so until the first detail fetch succeeds.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.detail_layout);

        drawableManager = new DrawableManager(this);
        header = findViewById(R.id.header_photo);
        // Header, profile header and footer are hidden here and shown by showBars only after
        // details have loaded.
        header.setVisibility(View.GONE);

        footer = findViewById(R.id.footer_photo);
        footer.setVisibility(View.GONE);

        headerProfile = (RelativeLayout) findViewById(R.id.header_profile);
        headerProfile.setVisibility(View.GONE);
        username = (TextView) findViewById(R.id.username);
        data = (TextView) findViewById(R.id.data);
        userPhoto = (ImageView) findViewById(R.id.userPhoto);

        progress = findViewById(R.id.progress);
        workInProgress = false;

        PhotoList photoListDTO = (PhotoList) getIntent().getSerializableExtra("photo");
        // Without the PhotoList extra there is nothing to show, so the screen closes before any
        // view is wired.
        if (photoListDTO == null) {
            finish();
            return;
        }
        photoList = photoListDTO.getPhotoList();

        // size comes from the start photo's count; an index past the list leaves it at 0. Example:
        // index 3 in a list of 20 whose photo reports 50 sets size to 50.
        position = getIntent().getIntExtra("index", 0);
        if (position < photoList.size() && photoList.get(position) != null) {
            size = photoList.get(position).getNumPhotos();
        }

        night = (Night) getIntent().getSerializableExtra("night");

        place = (Local) getIntent().getSerializableExtra("place");

        isUserPhoto = getIntent().getBooleanExtra("user_photo", false);

        isFromNotify = getIntent().getBooleanExtra("from_notify", false);

        isFromGridHome = getIntent().getBooleanExtra("from_grid_home", false);

        profileId = getIntent().getStringExtra("user");

        title = (TextView) findViewById(R.id.title);
        title.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                goToLocalDetail();
            }
        });
        subtitle = (TextView) findViewById(R.id.subtitle);
        subtitle.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                goToLocalDetail();
            }
        });

        // The adapter is given the same list object, so later additions and removals in photoList
        // show up after notifyDataSetChanged without building a new adapter.
        adapterDetail = new DetailPhotoPagerAdapter(this, photoList);
        pager = (HackyViewPager) findViewById(R.id.pager);
        pager.setAdapter(adapterDetail);
        pager.setCurrentItem(position);
        pager.setOnPageChangeListener(this);

        createContent();

        // In normal mode the cursor is the last passed photo's id, and a null placeholder is
        // appended when more photos are expected. Example: 20 photos with size 50 gives 20 < 50,
        // so index 20 becomes the placeholder. Any exception here, such as an empty list or a
        // non-numeric id, is swallowed and leaves no placeholder.
        if (!isFromNotify) {
            try {
                lastPhotoId = Long.parseLong(photoList.get(photoList.size() - 1).getIdFoto());
                if (photoList.size() < size || isFromGridHome) {
                    photoList.add(null);
                    adapterDetail.notifyDataSetChanged();
                }
            } catch (Exception e) {}
        } else {
            // A single photo from a notification counts as a gallery of one, and the first page
            // fetch uses -1 as cursor.
            size = 1;
            lastPhotoId = -1;
        }

        // A user-photo screen opened with a null head is handled like a notification: flags and
        // cursor are reset and DownloadFotoTask looks for the photo instead of a detail fetch.
        if (isUserPhoto && photoList.get(0) == null) {
            switchOnOff = true;
            isFromNotify = true;
            lastPhotoId = -1;
            size = 1;
            new DownloadFotoTask().executeAsyncTask();
        } else {
            switchOnOff = true;

            // Otherwise the details of the start photo are fetched right away; switchOnOff is set
            // in both branches so the bars appear once they load.
            taskDetail = new PhotoDetailTask();
            taskDetail.executeAsyncTask();
        }

        // Clears the static share flag so an earlier, unfinished share does not block actions on
        // this screen.
        ShareUtil.isCalled = false;

    }

    /**
     * The hardware menu key opens the same action list as the night link and a long press; all
     * other keys keep the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        boolean res = false;
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            showDialog();
            res = true;
        } else {
            res = super.onKeyDown(keyCode, event);
        }

        return res;

    }

    /**
     * A call with a String argument picks this overload over Activity.setTitle(CharSequence), so
     * the text goes into the header view rather than the window title.
     */
    public void setTitle(final String titleStr) {
        title.setText(titleStr);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // Bars hide while swiping and return on idle only if the page's details are loaded and the
        // user had them on.
        if (state == ViewPager.SCROLL_STATE_DRAGGING) {
            hideBars();
        } else if (state == ViewPager.SCROLL_STATE_IDLE) {
            if (loaded && switchOnOff) {
                showBars();
            }
        }

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    /**
     * Each page change drops the loaded state, so the bars stay hidden and the menu stays closed
     * until the new page's details arrive. A real photo cancels any running detail fetch and
     * starts a new one; the null placeholder instead starts the next page download.
     */
    @Override
    public void onPageSelected(int position) {
        loaded = false;
        this.position = position;
        if (photoList.get(position) != null) {

            if (taskDetail != null && !taskDetail.isCancelled()) {
                taskDetail.cancel(true);

            }
            taskDetail = new PhotoDetailTask();
            taskDetail.executeAsyncTask();

        } else {
            new DownloadFotoTask().executeAsyncTask();
        }

    }

    /**
     * Builds the subtitle from the photo's gallery date, falling back to the previous photo's date
     * when it is null, blank or the text "null", then adds the counter "n of size" except in
     * grid-home and notification modes. Example: position 4, size 30, no date on either photo
     * gives "5 of 30"; with date D it gives "D - 5 of 30". A position past the list's end leaves
     * the subtitle as it was.
     */
    private void setSubtitle(final int position) {

        String pos = (position + 1) + " " + getString(R.string.of) + " " + size;
        if (photoList.size() > position) {
            String subt = photoList.get(position).getDataPhotogallery();
            if (subt == null || subt.trim().equals("") || subt.trim().equals("null")) {
                subt = "";
                if (position > 0) {
                    subt = photoList.get(position - 1).getDataPhotogallery();
                    if (subt == null || subt.trim().equals("") || subt.trim().equals("null")) {
                        subt = "";
                    }
                }
            }

            if (!isFromGridHome && !isFromNotify) {
                if (!subt.equals("")) {
                    subt += " - ";
                }
                subt += pos;
            }

            subtitle.setText(subt);
        }

    }

    /**
     * Looks up the footer views and wires every click handler once; the handlers read position
     * when they run, so they always act on the page shown at that moment.
     */
    private void createContent() {
        numComments = (TextView) findViewById(R.id.numComments);
        numLikes = (TextView) findViewById(R.id.numLikes);
        numTags = (TextView) findViewById(R.id.numTags);

        share = findViewById(R.id.share);
        commentBtn = findViewById(R.id.commentBtn);
        like = (ImageView) findViewById(R.id.likes);
        tagBtn = findViewById(R.id.tagBtn);
        linkNight = findViewById(R.id.linkNight);
        contentLike = findViewById(R.id.contentLike);

        numLikes.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                goToLikesActivity();

            }
        });

        commentBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                goToCommentActivity();

            }
        });

        // When no_fb is set a message is shown instead; otherwise a tap while a like request is
        // pending is ignored, so counts change by at most one per answer.
        contentLike.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (no_fb) {
                    showCheckNoFbMessage();
                } else if (!hasLikeClicked) {
                    new SetLikeTask().executeAsyncTask();
                }
            }
        });

        tagBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                goToFriendsActivity();

            }
        });

        linkNight.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showDialog();
            }
        });

        share.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showShareDialog();

            }
        });

        headerProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToProfile();
            }
        });
    }

    /**
     * Copies the current entry's counts, like state, author and insert time into the bars and
     * reloads the author's picture; a null entry, such as the placeholder page, leaves them
     * unchanged. The time is reformatted from "HH:mm:ss" to "HH:mm" by DateUtil.
     */
    private void updateContent() {
        Photo photo = photoList.get(position);
        if (photo != null) {
            numComments.setText(String.valueOf(photo.getNumCommenti()));
            numLikes.setText(String.valueOf(photo.getNumLikes()));
            numTags.setText(String.valueOf(photo.getNumTags()));
            if (photo.isLike() && !no_fb) {
                like.setImageResource(R.drawable.like_r);
            } else {
                like.setImageResource(R.drawable.like_w);
            }

            username.setText(photo.getUsername());

            String ora = DateUtil.modifyPattern(photo.getOrario(), "HH:mm:ss", "HH:mm");
            data.setText(" " + photo.getDataInsFoto() + " " + getString(R.string.date_at) + " " + ora);
            drawableManager.loadBitmap(photo.getPathPhotoFB(), userPhoto);

            // The pager is notified too, since the adapter renders from the same entries that were
            // just updated.
            adapterDetail.notifyDataSetChanged();
        }

    }

    /**
     * Opens the place screen only when the photo has a place id that is neither blank nor the text
     * "null"; the place name comes from the header title, which PhotoDetailTask fills with the
     * photo's getLocale.
     */
    public void goToLocalDetail() {

        if (!workInProgress && !ShareUtil.isCalled) {
            Photo photo = photoList.get(position);

            if (photo != null && photo.getIdLuogoFB() != null && !photo.getIdLuogoFB().trim().equals("") && !photo.getIdLuogoFB().trim().equalsIgnoreCase("null")) {
                Local local = new Local();
                local.setName(title.getText().toString());
                local.setIdLuogoFB(Long.parseLong(photo.getIdLuogoFB()));
                Intent intent = new Intent(this, LocalDetailActivity.class);
                intent.putExtra("night_for_place", local);
                startActivity(intent);
            }
        }

    }

    /**
     * The static ShareUtil.isCalled flag is set before publishing so a second tap or another share
     * waits; it is cleared in onCreate and in onActivityResult.
     */
    private void shareFacebook() {

        if (!workInProgress && !ShareUtil.isCalled) {
            Photo photo = photoList.get(position);

            if (photo != null && !ShareUtil.isCalled) {
                ShareUtil.isCalled = true;
                shareUtil = new ShareUtil(this, photo, getUiHelper());
                shareUtil.performFBPublish();

            }
        }

    }
    
    public void shareGoogle() {
        if (!workInProgress && !ShareUtil.isCalled) {
            Photo photo = photoList.get(position);
            if (photo != null && !ShareUtil.isCalled) {
                ShareUtil.isCalled = true;
                shareUtil = new ShareUtil(this, photo, getUiHelper());
                shareUtil.performGPlusPublish();
            }
        }
    }

    public void shareTwitter() {
        if (!workInProgress && !ShareUtil.isCalled) {
            Photo photo = photoList.get(position);

            if (photo != null && !ShareUtil.isCalled) {
                ShareUtil.isCalled = true;
                shareUtil = new ShareUtil(this, photo, getUiHelper());
                shareUtil.performTwitterPublish();
            }
        }
    }
    
    /**
     * Unlike the other share actions it does not check workInProgress or a null entry before
     * publishing.
     */
    public void shareInstagram() {
        Photo photo = photoList.get(position);
        if (!ShareUtil.isCalled) {
            ShareUtil.isCalled = true;
            shareUtil = new ShareUtil(this, photo, getUiHelper());
            shareUtil.performInstagramPublish();
        }
    }

    /**
     * Builds a Night from the photo's gallery date, locale and getIdSerata and opens that gallery
     * in GridPhotoActivity.
     */
    private void goToNight() {
        if (!workInProgress && !ShareUtil.isCalled) {
            Photo photo = photoList.get(position);
            if (photo != null) {
                Night night = new Night();
                night.setData(photo.getDataPhotogallery());
                night.setLocale(photo.getLocale());
                night.setId(photo.getIdSerata());
                Intent intent = new Intent(this, GridPhotoActivity.class);
                intent.putExtra("night", night);
                startActivity(intent);
            }
        }

    }

    /**
     * Started for a result so that a RESULT_OK return reloads this photo's details; the comments
     * and likes screens below follow the same rule.
     */
    public void goToFriendsActivity() {

        if (!workInProgress && !ShareUtil.isCalled) {
            Photo photo = photoList.get(position);
            if (photo != null) {
                Intent intent = new Intent(this, FriendsActivity.class);
                intent.putExtra("photo", photo);
                startActivityForResult(intent, REQUEST_CODE_UPDATE);
            }
        }
    }

    /**
     * Opens the author's profile when the photo carries a non-blank author id; unlike the other
     * navigation actions it does not check workInProgress or the share flag.
     */
    private void goToProfile() {
        Photo photo = photoList.get(position);
        if (photo != null) {
            String idUtenteFB = photo.getIdUtenteFB();
            if (idUtenteFB != null && !idUtenteFB.trim().equals("")) {
                User user = new User();
                user.setUserID(idUtenteFB);
                user.setName(photo.getUsername());
                Intent intent = new Intent(this, ProfileActivity.class);
                intent.putExtra("user", user);
                startActivity(intent);
            }
        }
    }

    private void goToCommentActivity() {
        if (!workInProgress && !ShareUtil.isCalled) {
            Photo photo = photoList.get(position);
            if (photo != null) {
                Intent intent = new Intent(this, CommentsActivity.class);
                intent.putExtra("photo", photo);
                startActivityForResult(intent, REQUEST_CODE_UPDATE);
            }
        }
    }

    private void goToLikesActivity() {
        if (!workInProgress && !ShareUtil.isCalled) {
            Photo photo = photoList.get(position);
            if (photo != null) {
                Intent intent = new Intent(this, LikesActivity.class);
                intent.putExtra("photo", photo);
                startActivityForResult(intent, REQUEST_CODE_UPDATE);
            }
        }
    }

    /**
     * Builds the action list for the current photo, shown only after its details have loaded. Each
     * item keeps a fixed action id, separate from its place in the list, because report and delete
     * may be left out.
     */
    public void showDialog() {

        if (!workInProgress && !ShareUtil.isCalled) {

            Photo photo = photoList.get(position);
            if (loaded && photo != null) {

                final ArrayList<Constants.Item> items = new ArrayList<Constants.Item>();
                items.add(new Constants.Item(0, getString(R.string.go_to_gallery), R.drawable.ic_menu_gallery));
                items.add(new Constants.Item(1, getString(R.string.go_to_local), R.drawable.ic_menu_goto));
                items.add(new Constants.Item(2, getString(R.string.save), R.drawable.ic_menu_save));

                // Report is offered only for photos whose author id differs from the current
                // user's id.
                if (photo.getIdUtenteFB() != null && !photo.getIdUtenteFB().equals(iPlaceApplication.getMyUser().getUserID())) {
                    items.add(new Constants.Item(3, getString(R.string.report_photo), R.drawable.ic_menu_report_image));
                }

                // Delete is offered for the user's own photos or when the user's idUtente trims to
                // "2", the case the code names isAdmin.
                String idUtente = iPlaceApplication.getMyUser().getIdUtente();
                boolean isAdmin = idUtente.trim().equals("2");
                if (photo.getIdUtenteFB() != null && (photo.getIdUtenteFB().equals(iPlaceApplication.getMyUser().getUserID()) || isAdmin)) {
                    items.add(new Constants.Item(4, getString(R.string.erase), R.drawable.ic_menu_delete));
                }

                // The default adapter shows each item's text; this override adds its icon on the
                // left.
                ListAdapter alertAdapter = new ArrayAdapter<Constants.Item>(this, android.R.layout.select_dialog_item, android.R.id.text1, items) {

                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        View v = super.getView(position, convertView, parent);
                        TextView tv = (TextView) v.findViewById(android.R.id.text1);
                        tv.setCompoundDrawablesWithIntrinsicBounds(items.get(position).icon, 0, 0, 0);
                        // Converts 5dp to pixels with rounding: density 1.5 gives 7.5 + 0.5 = 8px,
                        // density 2.0 gives 10.5, cut to 10px.
                        int dp5 = (int) (5 * getResources().getDisplayMetrics().density + 0.5f);
                        tv.setCompoundDrawablePadding(dp5);

                        return v;
                    }

                };

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setAdapter(alertAdapter, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int item) {

                        dialog.dismiss();

                        // The switch uses the item's action id, not the clicked index. Example: on
                        // the user's own photo the list is 0, 1, 2, 4, so clicking the fourth row
                        // (index 3) runs action 4, delete, not report.
                        switch (items.get(item).position) {

                            case 0:
                                goToNight();
                                break;

                            case 1:
                                goToLocalDetail();
                                break;

                            case 2:
                                new SavePhotoTask().executeAsyncTask();
                                break;

                            case 3:
                                showAlertDialog(SEGNALA_DIALOG);
                                break;

                            case 4:
                                showAlertDialog(DELETE_DIALOG);
                                break;

                            default:
                                break;

                        }

                    }
                });

                builder.show();
            }
        }

    }

    /**
     * Builds and shows either the delete confirmation, which starts DeletePhotoTask on confirm, or
     * the report dialog, whose typed text becomes the AlertPhotoTask message. Any other id shows
     * nothing.
     */
    public void showAlertDialog(int id) {

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

        switch (id) {

            case DELETE_DIALOG:
                alertDialog.setTitle(getString(R.string.warning));

                // Setting Dialog Message
                alertDialog.setMessage(getString(R.string.delete_photo));

                alertDialog.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        new DeletePhotoTask().executeAsyncTask();
                    }
                });

                alertDialog.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                break;
                
            case SEGNALA_DIALOG:
                // When no_fb is set the report dialog is never built; a message is shown instead.
                if (no_fb) {
                    showCheckNoFbMessage();
                    return;
                }
                final EditText input = new EditText(this);
                alertDialog.setTitle(getString(R.string.report_photo));

                // Setting Dialog Message
                alertDialog.setMessage(getString(R.string.insert_a_message));

                alertDialog.setView(input);

                alertDialog.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String msg = input.getText().toString();
                        new AlertPhotoTask(msg).executeAsyncTask();
                    }
                });

                alertDialog.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                break;

            default:
                alertDialog = null;
                break;
        }

        if (alertDialog != null) {
            // Showing Alert Message
            alertDialog.show();
        }

    }

    /**
     * Offers the four share targets; unlike showDialog, the list is a fixed array, so the clicked
     * index is also the action and the switch can use it directly.
     */
    private void showShareDialog() {

        final Constants.Item[] items = {new Constants.Item(0, getString(R.string.instagram), R.drawable.instagram_circle), new Constants.Item(1, getString(R.string.google), R.drawable.google_plus_circle),
                new Constants.Item(2, getString(R.string.facebook), R.drawable.facebook_circle), new Constants.Item(3, getString(R.string.twitter), R.drawable.twitter_circle)};
        ListAdapter alertAdapter = new ArrayAdapter<Constants.Item>(this, android.R.layout.select_dialog_item, android.R.id.text1, items) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);
                TextView tv = (TextView) v.findViewById(android.R.id.text1);
                tv.setCompoundDrawablesWithIntrinsicBounds(items[position].icon, 0, 0, 0);
                int dp5 = (int) (5 * getResources().getDisplayMetrics().density + 0.5f);
                tv.setCompoundDrawablePadding(dp5);
                return v;
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.share)).setAdapter(alertAdapter, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                dialog.dismiss();
                switch (item) {
                    case 0:
                        shareInstagram();
                        break;
                    case 1:
                        shareGoogle();
                        break;
                    case 2:
                        shareFacebook();
                        break;
                    case 3:
                        shareTwitter();
                        break;
                    default:
                        break;
                }
            }
        }).show();

    }

    /**
     * Fetches the server details of the photo at position and copies them into that list entry,
     * then refreshes the bars, title and subtitle. A missing result is treated as a removed photo
     * and closes the screen.
     */
    private class PhotoDetailTask extends MyAsyncTask<Void, Void, Void> {

        private Photo photo;

        @Override
        protected void onPreExecute() {
            loaded = false;

            // A list that is empty or too short for position, or a position of -1, means the photo
            // to show is gone: the task cancels itself, shows a message only when online, and
            // leaves with RESULT_OK.
            if (photoList == null || photoList.isEmpty() || photoList.size() <= position || position == -1) {
                cancel(true);
                if (ConnectionUtil.isOnline(DetailPhotoActivity.this)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.photo_removed), Toast.LENGTH_SHORT).show();
                }
                setResult(RESULT_OK);
                onBackPressed();
            }

        }

        @Override
        protected Void doInBackground(Void... params) {

            // The placeholder entry has no details to fetch, so photo stays null for it.
            if (photoList.get(position) != null) {
                photo = ConnectionUtil.getDetailPhoto(iPlaceApplication.getMyUser(), photoList.get(position));
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (isRunning) {

                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {

                        // The check is repeated on the UI side because the entry at position may
                        // have become the placeholder while the request ran.
                        if (photoList.get(position) != null) {

                            if (photo == null) {
                                if (ConnectionUtil.isOnline(DetailPhotoActivity.this)) {
                                    Toast.makeText(getApplicationContext(), getString(R.string.photo_removed), Toast.LENGTH_SHORT).show();
                                }
                                setResult(RESULT_OK);
                                onBackPressed();
                            } else {

                                // In notification mode the photo's details are fetched first, then
                                // the gallery search starts from here.
                                if (isFromNotify) {
                                    new DownloadFotoTask().executeAsyncTask();
                                }

                                // Only these twelve fields are overwritten; the entry keeps its
                                // own id, image path and photo count, and stays the same object
                                // the adapter renders.
                                photoList.get(position).setLike(photo.isLike());
                                photoList.get(position).setNumCommenti(photo.getNumCommenti());
                                photoList.get(position).setNumLikes(photo.getNumLikes());
                                photoList.get(position).setNumTags(photo.getNumTags());
                                photoList.get(position).setIdUtenteFB(photo.getIdUtenteFB());
                                photoList.get(position).setIdLuogoFB(photo.getIdLuogoFB());
                                photoList.get(position).setDataInsFoto(photo.getDataInsFoto());
                                photoList.get(position).setOrario(photo.getOrario());
                                photoList.get(position).setUsername(photo.getUsername());
                                photoList.get(position).setLocale(photo.getLocale());
                                photoList.get(position).setPathPhotoFB(photo.getPathPhotoFB());
                                photoList.get(position).setDataPhotogallery(photo.getDataPhotogallery());

                                updateContent();
                                setTitle(photoList.get(position).getLocale());
                                setSubtitle(position);
                                if (switchOnOff) {
                                    showBars();
                                }
                                // loaded is set last, after the bars are drawn, so taps and page
                                // changes see a fully filled page.
                                loaded = true;

                            }
                        }
                    }
                });

            }

        }

    }

    /**
     * Fetches the next page of photos after lastPhotoId and merges it into photoList. In
     * notification mode it searches for the single photo inside the pages; otherwise it replaces
     * the trailing placeholder with the new photos.
     */
    private class DownloadFotoTask extends MyAsyncTask<Object, Void, Void> {

        private List<Photo> fotoTmp;

        @Override
        protected void onPreExecute() {

        };

        @Override
        protected Void doInBackground(Object... params) {

            // The source is chosen in a fixed order: place gallery, then profile photos or liked
            // photos, then the home grid, and finally the night's gallery by its id.
            if (place != null) {
                fotoTmp = ConnectionUtil.getGalleryPlaceAllPhoto(place, lastPhotoId);
            } else if (profileId != null) {
                if (isUserPhoto) {
                    fotoTmp = ConnectionUtil.getUserPhoto(profileId, lastPhotoId);
                } else {
                    fotoTmp = ConnectionUtil.getPhotoLikeUser(profileId, lastPhotoId);
                }
            } else if (isFromGridHome) {
                fotoTmp = ConnectionUtil.getGalleryHome(iPlaceApplication.getMyUser(), lastPhotoId, Constants.HOME_TYPE.GRID, false, true);
            } else {
                fotoTmp = ConnectionUtil.getPhoto(night.getId(), lastPhotoId);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            if (isRunning) {

                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {

                        // The head entry is kept before any change: in notification mode it is the
                        // single photo to look for, or null for a user photo with no data.
                        Photo p = photoList.get(0);

                        if (fotoTmp != null) {

                            // The single photo is taken out and the fetched page put in its place;
                            // cursor and size then come from the page's last photo, and indexOf
                            // looks for the photo by equals among the new entries.
                            if (isFromNotify) {
                                photoList.remove(0);
                                photoList.addAll(fotoTmp);

                                if (!photoList.isEmpty()) {
                                    Photo lastPhoto = photoList.get(photoList.size() - 1);
                                    lastPhotoId = Long.parseLong(lastPhoto.getIdFoto());
                                    size = lastPhoto.getNumPhotos();
                                }

                                position = photoList.indexOf(p);

                                // A null head that is not found in a user-photo gallery lets the
                                // view start at the first fetched photo.
                                if (position == -1 && p == null && isUserPhoto) {
                                    position = 0;
                                }

                                // An empty page ends the gallery without the photo: it stays at
                                // the head, before the photos fetched, and counts in the total.
                                if (position == -1 && fotoTmp.isEmpty()) {
                                    photoList.add(0, p);
                                    size = photoList.size();
                                    position = 0;
                                }

                                // Not found in this page: the entry is put back at the head and
                                // the next page is requested. lastPhotoId has already moved past
                                // this page, so the search walks forward one page at a time until
                                // the photo turns up, a page comes back empty or a fetch returns
                                // null.
                                if (position == -1) {
                                    photoList.add(0, p);
                                    adapterDetail.notifyDataSetChanged();
                                    new DownloadFotoTask().executeAsyncTask();
                                } else {
                                    // Found: the placeholder is added when more photos are
                                    // expected, notification mode ends, and a new adapter over the
                                    // merged list jumps to the photo without animation before its
                                    // details are fetched again.
                                    if (photoList.size() < size || isFromGridHome) {
                                        photoList.add(null);
                                    }
                                    isFromNotify = false;
                                    pager.destroyDrawingCache();
                                    adapterDetail = new DetailPhotoPagerAdapter(DetailPhotoActivity.this, photoList);
                                    pager.setAdapter(adapterDetail);
                                    pager.setCurrentItem(position, false);
                                    if (taskDetail != null && !taskDetail.isCancelled()) {
                                        taskDetail.cancel(true);
                                    }
                                    taskDetail = new PhotoDetailTask();
                                    taskDetail.executeAsyncTask();
                                }
                            } else {

                                // The placeholder is dropped before appending so the new photos
                                // follow the last real one directly.
                                if (!photoList.isEmpty() && photoList.get(photoList.size() - 1) == null) {
                                    photoList.remove(photoList.size() - 1);
                                }

                                // Position is the page the pager shows: normally the old sentinel
                                // index, where the newly fetched photos start. Example: 20 photos
                                // plus sentinel, sentinel removed leaves 20, position 20, and 20
                                // more fill 20..39. With an empty page the pager then moves back
                                // to the last photo and onPageSelected sets position.
                                position = pager.getCurrentItem();

                                photoList.addAll(fotoTmp);

                                // The cursor moves to the last photo now in the list, so the next
                                // fetch continues after this page.
                                lastPhotoId = Long.parseLong(photoList.get(photoList.size() - 1).getIdFoto());

                                // A new placeholder is added only when this page was not empty and
                                // more photos are expected. Example: size 50 and 40 entries after
                                // this page gives 40 < 50, so a placeholder goes at index 40.
                                if (!fotoTmp.isEmpty() && (photoList.size() < size || isFromGridHome)) {
                                    photoList.add(null);
                                }

                                adapterDetail.notifyDataSetChanged();

                                // Details are fetched for whatever photo now sits at position, the
                                // first photo of the new page in the usual case.
                                if (taskDetail != null && !taskDetail.isCancelled()) {
                                    taskDetail.cancel(true);
                                }
                                taskDetail = new PhotoDetailTask();
                                taskDetail.executeAsyncTask();

                            }
                        } else {

                            // A failed fetch removes the placeholder, so the gallery ends at the
                            // last loaded photo and no further fetch is tried from it.
                            if (!photoList.isEmpty() && photoList.get(photoList.size() - 1) == null) {
                                photoList.remove(photoList.size() - 1);
                            }
                            adapterDetail.notifyDataSetChanged();

                        }
                    }
                });
            }

        };

    }

    /**
     * Updates the like state and count on screen before the request and rolls them back if the
     * server answers false. isLike and numLike hold the state from before the tap; the request
     * sends the flipped state.
     */
    private class SetLikeTask extends MyAsyncTask<Void, Void, Object> {

        private boolean isLike;
        private long numLike;
        // The photo tapped; the user may swipe to another one before the answer.
        private Photo photo = photoList.get(position);

        @Override
        protected void onPreExecute() {

            if (isRunning) {
                hasLikeClicked = true;
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // Example: a photo with 7 likes not yet liked shows 8 and liked at once,
                        // and the request sends true.
                        isLike = photoList.get(position).isLike();
                        numLike = photoList.get(position).getNumLikes();

                        if (!isLike) {
                            photoList.get(position).setNumLikes(numLike + 1);
                        } else {
                            photoList.get(position).setNumLikes(numLike - 1);
                        }
                        photoList.get(position).setLike(!isLike);

                        updateContent();

                    }
                });

            }
        };

        @Override
        protected Object doInBackground(Void... params) {

            return ConnectionUtil.setLike(iPlaceApplication.getMyUser(), photo.getIdFoto(), !isLike);

        }

        @Override
        protected void onPostExecute(Object result) {

            if (isRunning) {
                final boolean res = (Boolean) result;
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {

                        // Only a false answer reverts, and the revert goes to the photo that was
                        // tapped, even if another page is now shown; in the example above it
                        // returns to 7 likes, not liked.
                        if (!res) {
                            photo.setLike(isLike);
                            photo.setNumLikes(numLike);

                            updateContent();
                        }

                        // Cleared after either outcome, so the next tap can send a new request.
                        hasLikeClicked = false;

                    }
                });
            }
        }

    }

    /**
     * Deletes the photo at index on the server and, on success, removes it from the list and
     * rebuilds the pager around the page still shown. workInProgress holds the other actions off
     * while it runs.
     */
    private class DeletePhotoTask extends MyAsyncTask<Object, Void, Boolean> {

        // The page the delete was confirmed on; the user may swipe away while it runs.
        private int index = position;

        @Override
        protected void onPreExecute() {
            if (isRunning) {
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        workInProgress = true;
                        progress.setVisibility(View.VISIBLE);
                    }
                });
            }
        }

        @Override
        protected Boolean doInBackground(Object... params) {

            // Uses the saved index rather than position, so a swipe during the request still
            // deletes the photo the user confirmed.
            return ConnectionUtil.deletePhoto(iPlaceApplication.getMyUser(), photoList.get(index).getIdFoto());
        }

        @Override
        protected void onPostExecute(final Boolean result) {

            if (isRunning) {
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        if (result) {
                            photoList.remove(index);
                            // A page after the deleted one moves down one place.
                            if (index < position) {
                                position = position - 1;
                            }
                            // RESULT_OK tells the caller that the gallery changed, and the total
                            // shown in the counter drops by one.
                            setResult(RESULT_OK);
                            size = size - 1;
                            // With no photos left the screen closes; the adapter is not rebuilt on
                            // an empty list.
                            if (photoList.isEmpty()) {
                                onBackPressed();
                                return;
                            }
                            // Deleting the last page moves the view to the new last page. Example:
                            // 5 photos, viewing index 4, delete index 4 leaves 4 photos and
                            // position 4 > 3, so position becomes 3.
                            if (position > photoList.size() - 1) {
                                position = position - 1;
                            }
                            // A new adapter is built instead of notifying the old one, and the
                            // pager jumps to position without animation before the details are
                            // fetched again.
                            isFromNotify = false;
                            pager.destroyDrawingCache();
                            adapterDetail = new DetailPhotoPagerAdapter(DetailPhotoActivity.this, photoList);
                            pager.setAdapter(adapterDetail);
                            pager.setCurrentItem(position, false);
                            if (taskDetail != null && !taskDetail.isCancelled()) {
                                taskDetail.cancel(true);
                            }
                            taskDetail = new PhotoDetailTask();
                            taskDetail.executeAsyncTask();
                        }
                        // Runs after success or failure alike; a failed delete changes nothing but
                        // ends the progress display, with no message.
                        workInProgress = false;
                        progress.setVisibility(View.GONE);

                    }
                });
            }
        }
    }

    /**
     * Sends the user's report text for the photo at position when the background step runs, then
     * shows a message telling whether it was sent.
     */
    private class AlertPhotoTask extends MyAsyncTask<Object, Void, Boolean> {

        private String msg;

        public AlertPhotoTask(String msg) {
            this.msg = msg;
        }

        @Override
        protected Boolean doInBackground(Object... params) {

            Photo photo = photoList.get(position);

            return ConnectionUtil.setAlertPhoto(iPlaceApplication.getMyUser(), this.msg, photo.getIdFoto());
        }

        @Override
        protected void onPostExecute(final Boolean result) {

            String esito;
            if (result) {
                esito = getString(R.string.report_sent);
            } else {
                esito = getString(R.string.report_not_sent);
            }
            Toast.makeText(getApplicationContext(), esito, Toast.LENGTH_SHORT).show();

        }
    }

    /**
     * Downloads the current photo's detail image and saves it under a folder named after the
     * photo's getLocale, with the file named from the insert date with slashes removed plus the
     * photo id. Example: a date text "dd/MM/yy" and id 77 give the name "ddMMyy_77".
     */
    private class SavePhotoTask extends MyAsyncTask<Object, Void, Boolean> {

        private String path;
        private String name;

        @Override
        protected void onPreExecute() {
            if (isRunning) {
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        workInProgress = true;
                        progress.setVisibility(View.VISIBLE);
                    }
                });
            }

        }

        @Override
        protected Boolean doInBackground(Object... params) {

            Photo photo = photoList.get(position);
            String urlImage = photo.getPercorso();

            // The stored getPercorso value is turned into the detail image URL together with the
            // photo's getIdSerata before downloading.
            urlImage = ConnectionUtil.getUrlImageDetail(urlImage, photo.getIdSerata());

            path = photo.getLocale();
            name = photo.getDataInsFoto().replaceAll("/", "") + "_" + photo.getIdFoto();

            return FileSystemUtil.saveImageInSDCard(getApplicationContext(), urlImage, path, name);
        }

        @Override
        protected void onPostExecute(final Boolean result) {

            if (isRunning) {
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {

                        // The message shows the full path: the root returned by
                        // FileSystemUtil.createFolders, then the folder and file name chosen in
                        // the background step.
                        if (result) {

                            Toast.makeText(
                                    getApplicationContext(),
                                    getString(R.string.photo_saved) + ":" + FileSystemUtil.createFolders(getApplicationContext()).getAbsolutePath() + "/" + path + "/" + name,
                                    Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(getApplicationContext(), getString(R.string.photo_not_saved), Toast.LENGTH_SHORT).show();
                        }

                        workInProgress = false;
                        progress.setVisibility(View.GONE);

                    }
                });

            }

        }
    }

    /**
     * Handles both the Facebook authorization return and the comments, likes and friends screens
     * started for a result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        // request code of the Facebook authorization activity
        if (requestCode == 64206) {
            // The share flag and any progress shown by ShareUtil are cleared whatever the result;
            // only RESULT_OK retries the Facebook share, which then sets the flag again.
            if (shareUtil != null) {
                shareUtil.hideProgressBar();
            }
            ShareUtil.isCalled = false;
            if (resultCode == RESULT_OK) {
                shareFacebook();
            }
        } else {
            switch (requestCode) {
                case REQUEST_CODE_UPDATE:
                case REQUEST_CODE_FRIENDS:
                    // A screen that reports a change makes the current photo's details load again,
                    // cancelling any detail fetch still running.
                    if (resultCode == RESULT_OK) {

                        if (taskDetail != null && !taskDetail.isCancelled()) {
                            taskDetail.cancel(true);
                        }
                        taskDetail = new PhotoDetailTask();
                        taskDetail.executeAsyncTask();
                        
                    }
                    break;
                default:
                    break;
            }

        }

    }

    /**
     * Shows header, profile header and footer together; callers decide when, based on loaded and
     * switchOnOff.
     */
    public void showBars() {

        header.setVisibility(View.VISIBLE);
        headerProfile.setVisibility(View.VISIBLE);
        footer.setVisibility(View.VISIBLE);

    }

    public void hideBars() {

        header.setVisibility(View.GONE);
        headerProfile.setVisibility(View.GONE);
        footer.setVisibility(View.GONE);

    }

    /**
     * The bars change only when details are loaded, but the preference flips on every tap.
     * Example: with bars on, a tap during loading sets switchOnOff to false, so the bars stay
     * hidden once the details arrive.
     */
    @Override
    public void onPhotoTap(View view, float x, float y) {

        if (loaded) {
            if (switchOnOff) {
                hideBars();
            } else {
                showBars();
            }
        }

        switchOnOff = !switchOnOff;

    }

    /**
     * Opens the same action list as the menu key; returning false leaves the long press marked as
     * not consumed.
     */
    @Override
    public boolean onLongClick(View v) {
        showDialog();
        return false;
    }

}
