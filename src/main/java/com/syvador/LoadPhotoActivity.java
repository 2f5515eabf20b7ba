/*
 * Runs the photo upload screen. The user picks an image from the gallery or takes one with the
 * camera, edits it in FeatherActivity, adds a place, a date, tagged friends and text, then
 * publishes it. Each result comes back through onActivityResult: a picked or taken image goes to
 * launchPhotoEffect, and the editor's output goes to loadImage, which decodes it into the static
 * bitmap and shows the preview layout. checkAndEnable turns on publishing, and LoadPhotoTask
 * uploads off the UI thread before finishActivity decides where to go next. isLoading, set while
 * an outside screen or the upload is open, makes the pick, place, date, tag, text and preview taps
 * do nothing.
 */
package com.syvador;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.Images.Thumbnails;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.aviary.android.feather.sdk.FeatherActivity;
import com.syvador.bean.Local;
import com.syvador.bean.Night;
import com.syvador.positionservice.GPSTracker;
import com.syvador.positionservice.PickPlaceActivity;
import com.syvador.util.ConnectionUtil;
import com.syvador.util.DatePickerDialogFragment;
import com.syvador.util.FileSystemUtil;
import com.syvador.util.LogUtil;
import com.syvador.util.MyAsyncTask;
import com.syvador.util.TextViewPlus;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * The date patterns below are built with SimpleDateFormat(String), which uses the device's default
 * locale.
 */
@SuppressLint("SimpleDateFormat")
public class LoadPhotoActivity extends BaseActivity implements OnDateSetListener {

	private static final String TAG = LoadPhotoActivity.class.getName();

	private TextViewPlus pubBtn;
	/**
	 * The field is static, so the decoded image outlives this instance and is shared by any later
	 * one. After clearBitmap it can still point to a recycled bitmap, which is why every check
	 * tests isRecycled as well as null.
	 */
	private static Bitmap bitmap;

	private GPSTracker gps;
	private String date;
	private String currentDate;
	/**
	 * This is the night passed in by the caller; it is null when the extra is missing or blank.
	 * When it is set, the date and place come from the extras and cannot be changed here.
	 */
	private String id_serata;
	/**
	 * This is element 1 of the upload result. finishActivity parses it as a long to open the night
	 * the upload created.
	 */
	private String id_serataNew;
	private Local place;
	/**
	 * Both friend fields stay empty strings until the friends picker returns, and the upload sends
	 * them as they are.
	 */
	private String friends_id = "";
	private String friends_name = "";
	/**
	 * The date dialog creates this field on first use. onDateSet writes into it, so it relies on
	 * the dialog having been opened through onCreateDateFragment.
	 */
	private Calendar dateSelected;

	private EditText locationText;
	private EditText dateText;
	private EditText friendsText;
	private EditText postText;
	private View cancelBtn;

	private ImageView imgV;
	private View loading;
	private View firstLayout, secondLayout;

	/**
	 * These values only need to differ from one another, because onActivityResult chooses its
	 * branch by them.
	 */
	private static final int REQUEST_CODE_GALLERY = 0x1;
	private static final int REQUEST_CODE_MAKE_PHOTO = 0x2;
	private static final int REQUEST_CODE_PHOTO_EFFECTS = 0x3;
	private static final int REQUEST_CODE_PLACE = 0x4;
	private static final int REQUEST_CODE_FRIENDS = 0x5;
	public static final int REQUEST_CODE_POSITION = 0x6;

	private Uri imageFromGallery;
	/**
	 * This is the image handed to the editor. It is reloaded when the editor returns without
	 * changes.
	 */
	private Uri selectedImageBeforeEffect;
	/**
	 * The camera capture and the editor output both use this one target. launchPhotoEffect
	 * overwrites it, so after editing it names the editor's file and no longer the camera's.
	 */
	private Uri mOutputFilePath;
	/**
	 * This is the image loaded last. Tapping the preview reopens the editor on it.
	 */
	private Uri selectedImage;

	/**
	 * This is the place name shown. Blank becomes null, and null, together with no night, makes
	 * the place taps restart localization before the picker opens.
	 */
	private String nomeLuogo;

	@SuppressLint("SimpleDateFormat")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.upload_layout);
		lastBtnPressed = LEFT_MENU.PHOTO;
		setDrawerLayout();
		setTitle(R.string.load_photo);

		gps = ((iPlaceApplication) getApplication()).getGps();
		// Localization starts as soon as the screen is created.
		gps.localize(this);

		// The "image_uri" preference is read once and removed, so a later creation does not load
		// the same image again. It is loaded further down, after the views exist.
		String imageFromPreferences = iPlaceApplication.getValueFromPreferences("image_uri");
		if (imageFromPreferences != null) {
			imageFromGallery = Uri.parse(imageFromPreferences);
			if (imageFromGallery != null) {
				iPlaceApplication.removeFromPreferences("image_uri");
			}
		}

		imgV = (ImageView) this.findViewById(R.id.imgPrev);
		firstLayout = this.findViewById(R.id.firstLayout);
		secondLayout = this.findViewById(R.id.secondLayout);
		firstLayout.setVisibility(View.VISIBLE);
		secondLayout.setVisibility(View.GONE);

		dateText = (EditText) this.findViewById(R.id.dateText);
		locationText = (EditText) this.findViewById(R.id.locationText);
		
		friendsText = (EditText) this.findViewById(R.id.friendsText);
		
		postText = (EditText) this.findViewById(R.id.postText);
		postText.clearFocus();

		id_serata = this.getIntent().getStringExtra("night");
		// A blank night id is treated as no night, so from here on a non-null id_serata is a real
		// value.
		if (id_serata != null && id_serata.trim().equals("")) {
			id_serata = null;
		}

		nomeLuogo = "";
		// With a night, the lock overlays dateButtonOff and locateButtonOff are shown, and place
		// stays null because only the name from the extras is known.
		if (id_serata != null) {
			date = this.getIntent().getStringExtra("date");
			nomeLuogo = this.getIntent().getStringExtra("place");
			locationText.setText(nomeLuogo);
			dateText.setText(date);
			this.findViewById(R.id.dateButtonOff).setVisibility(View.VISIBLE);
			this.findViewById(R.id.locateButtonOff).setVisibility(View.VISIBLE);
			place = null;
		}
		else {
			Local luogo = (Local) this.getIntent().getSerializableExtra("place");
			if (luogo != null) {
				place = luogo;
				nomeLuogo = place.getName();
				locationText.setText(nomeLuogo);
				this.findViewById(R.id.locateButtonOff).setVisibility(View.VISIBLE);
			}
			
			// Data di default: quella attuale
			Calendar calInst = Calendar.getInstance();
			// The pattern gives a two-digit day, a two-digit month and a four-digit year separated
			// by slashes. date starts with today's value, so an upload still has a date if the
			// user never opens the picker.
			String date_pattern = "dd/MM/yyyy";
			SimpleDateFormat format = new SimpleDateFormat(date_pattern);
			currentDate = format.format(calInst.getTime());
			dateText.setHint(currentDate);
			date = currentDate;
		}

		// Blank becomes null here so the place taps below only need to check for null.
		if (nomeLuogo != null && nomeLuogo.trim().equals("")) {
			nomeLuogo = null;
		}
		
		View locateButton = this.findViewById(R.id.locateButton);
		locateButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!isLoading) {
					if (id_serata == null && nomeLuogo == null) {
						gps.localize(LoadPhotoActivity.this);
					}
					startPickPlaceActivity();
				}				
			}
		});
		
		locationText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!isLoading) {
					if (id_serata == null && nomeLuogo == null) {
						gps.localize(LoadPhotoActivity.this);
					}
					startPickPlaceActivity();
				}				
			}
		});
		
		View dateButton = this.findViewById(R.id.dateButton);
		dateButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!isLoading) {
					// The date can only be changed when no night was passed in.
					if (id_serata == null) {
						onCreateDateFragment();
					}					
				}				
			}
		});
		
		dateText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!isLoading) {
					if (id_serata == null) {
						onCreateDateFragment();
					}					
				}				
			}
		});

		View tagButton = this.findViewById(R.id.tagButton);
		tagButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!isLoading) {
					startPickFriendsActivity();
				}				
			}
		});
		
		friendsText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!isLoading) {
					startPickFriendsActivity();
				}				
			}
		});
		
		View postButton = this.findViewById(R.id.postButton);
		postButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!isLoading) {
					postText.requestFocus();
					InputMethodManager imgr=(InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					// SHOW_FORCED brings up the keyboard even though focus was moved here from
					// code and not by a touch.
					imgr.showSoftInput(postText, InputMethodManager.SHOW_FORCED);					
				}				
			}
		});

		pubBtn = (TextViewPlus) this.findViewById(R.id.pubButton);
		// Publishing starts disabled. checkAndEnable turns it on once both an image and a place
		// text exist.
		pubBtn.setEnabled(false);
		pubBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (pubBtn.isEnabled()) {
					// Both buttons are disabled before the task starts, so the form cannot be
					// published twice or cancelled while the upload runs. finishActivity, or the
					// failure path in onPostExecute, turns cancel back on.
					pubBtn.setEnabled(false);
					cancelBtn.setEnabled(false);
					new LoadPhotoTask().executeAsyncTask(new Void[0]);
				} else if (bitmap != null) {
					Toast.makeText(getApplicationContext(), getString(R.string.no_place_selected), Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(getApplicationContext(), getString(R.string.no_image_selected), Toast.LENGTH_SHORT).show();
				}
			}
		});

		cancelBtn = this.findViewById(R.id.cancelButton);
		cancelBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The form is reset first. onBackPressed then finds the bitmap already recycled.
				cancelAll();
				LoadPhotoActivity.this.onBackPressed();
			}
		});

		ProgressBar pBar = (ProgressBar) this.findViewById(R.id.pBar);
		// MULTIPLY tints the indeterminate spinner red.
		pBar.getIndeterminateDrawable().setColorFilter(Color.RED, PorterDuff.Mode.MULTIPLY);
		loading = this.findViewById(R.id.loading);

		this.findViewById(R.id.gallery).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				galleryBtn();
			}
		});
		
		this.findViewById(R.id.gallery2).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				galleryBtn();
			}
		});

		this.findViewById(R.id.camera).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				cameraBtn();
			}
		});
		
		this.findViewById(R.id.camera2).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				cameraBtn();
			}
		});

		// The previous instance's image is shown again only when it is still usable and the screen
		// was not opened for a night with a place name. For example, a night and place passed with
		// a live bitmap keep the empty pick layout.
		if ((id_serata != null && nomeLuogo != null) || (bitmap == null || bitmap.isRecycled())) {
			// Non faccio nulla
		}
		else {
			imgV.setImageBitmap(bitmap);
			firstLayout.setVisibility(View.GONE);
			secondLayout.setVisibility(View.VISIBLE);
		}

		if (imageFromGallery != null) {
			// An image handed in through preferences skips the editor and is decoded straight
			// away.
			loadImage(imageFromGallery);
		}

		imgV.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!isLoading) {
					// Tapping the preview before any image has been loaded does nothing.
					if (selectedImage != null) {
						launchPhotoEffect(selectedImage);
					}
				}
			}
		});
	}
	
	private void cameraBtn() {
		if (!isLoading) {
			// isLoading is set before launching, so a second tap cannot start another capture. The
			// result handler or loadImage clears it, or the branch below when no app takes pictures.
			loading.setVisibility(View.VISIBLE);
			isLoading = true;
			// getNextFileName can return null. In that case the loading state is cleared and an
			// alert is shown.
			File file = FileSystemUtil.getNextFileName(LoadPhotoActivity.this);
			if (file != null) {
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				// A null result means no app can take a picture. Only the loading state is reset,
				// and no message is shown.
				if (intent.resolveActivity(getPackageManager()) != null) {
					mOutputFilePath = Uri.fromFile(file);
					intent.putExtra(MediaStore.EXTRA_OUTPUT, mOutputFilePath);
					startActivityForResult(intent, REQUEST_CODE_MAKE_PHOTO);
				}
				else {
					loading.setVisibility(View.GONE);
					isLoading = false;
				}
			}
			else {
				loading.setVisibility(View.GONE);
				isLoading = false;
				new AlertDialog.Builder(LoadPhotoActivity.this)
				.setTitle(android.R.string.dialog_alert_title)
				.setMessage("Failed to create a new File")
				.show();
			}
		}
	}
	
	private void galleryBtn() {
		if (!isLoading) {
			loading.setVisibility(View.VISIBLE);
			isLoading = true;
			// isLoading stays true until onActivityResult runs. The result either leads on to the
			// editor and loadImage, or clears the flag itself.
			Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			startActivityForResult(intent, REQUEST_CODE_GALLERY);
		}
	}
	
	/**
	 * This resets the form for a new photo. With a night, the location and date are kept because
	 * they are fixed.
	 */
	private void cancelAll() {
		clearBitmap(bitmap);
		postText.setText("");
        friendsText.setText("");
        friends_id = "";
        friends_name = "";
        if (id_serata == null) {
        	locationText.setText("");
        	dateText.setText(currentDate);
        	date = currentDate;
        }
        place = null;
        pubBtn.setEnabled(false);
	}
	
	private void launchPhotoEffect(Uri selectedImage) {
		selectedImageBeforeEffect = selectedImage;
		// Without external storage there is nowhere to write the edited file, so the image is
		// loaded without editing.
		if (!FileSystemUtil.isExternalStorageAvailable()) {
			loadImage(selectedImage);
		}
		else {
			File file = FileSystemUtil.getNextFileName(LoadPhotoActivity.this);
			if (file != null) {
				mOutputFilePath = Uri.fromFile(file);
				Intent newIntent = new Intent(LoadPhotoActivity.this, FeatherActivity.class);
				// The editor reads the source from the intent data and writes a JPEG to
				// mOutputFilePath.
				newIntent.setData(selectedImage);
				newIntent.putExtra("output", mOutputFilePath);
				newIntent.putExtra("output-format", Bitmap.CompressFormat.JPEG.name());
				newIntent.putExtra("extra-api-key-secret", getString(R.string.aviarySecret));
				newIntent.putExtra("extra-billing-public-key", getString(R.string.aviaryKey));
				startActivityForResult(newIntent, REQUEST_CODE_PHOTO_EFFECTS);
			}
			else {
				new AlertDialog.Builder(LoadPhotoActivity.this)
				.setTitle(android.R.string.dialog_alert_title)
				.setMessage("Failed to create a new File")
				.show();
			}
		}
    }
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case REQUEST_CODE_GALLERY:
				try {
					Uri pickedImage = data.getData();
					// When a gallery app returns no URI, the image ID of the newest mini thumbnail
					// is used. For example, IMAGE_ID 42 gives the images EXTERNAL_CONTENT_URI with
					// "/42" appended. An empty or null cursor throws, and the catch below then
					// resets the loading state and shows a message.
					if (pickedImage == null) {
						String[] projection = { Thumbnails._ID, Thumbnails.IMAGE_ID,
						Thumbnails.KIND, Thumbnails.DATA };

						String selection = Thumbnails.KIND + "=" +
						Thumbnails.MINI_KIND;
						String sort = Thumbnails._ID + " DESC";

						Cursor myCursor = this.getContentResolver().query(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, projection, selection, null, sort);

						// get Cursor and parse data
						long imageId = 0l;
						try{
							myCursor.moveToFirst();
							imageId = myCursor.getLong(myCursor.getColumnIndexOrThrow(Thumbnails.IMAGE_ID));
						}
						finally {
							myCursor.close();                        
						}
						
						pickedImage = Uri.withAppendedPath(Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(imageId));
					}
					// Registered content observers are told about the picked image before it goes
					// to the editor.
					getContentResolver().notifyChange(pickedImage, null);
					if (pickedImage != null) {
						launchPhotoEffect(pickedImage);
					}
				} catch (Exception e) {
					loading.setVisibility(View.GONE);
					isLoading = false;
					Toast.makeText(this, getString(R.string.no_photo_exception), Toast.LENGTH_SHORT).show();
					LogUtil.e(TAG, e.getMessage(), e);
				}
				break;
			case REQUEST_CODE_MAKE_PHOTO:
				try {
					// The camera's file is registered with the media scanner and then edited. A
					// null mOutputFilePath throws here and is handled by the catch.
					FileSystemUtil.scanPhoto(this, mOutputFilePath.getPath());
					launchPhotoEffect(mOutputFilePath);
				} catch (Exception e) {
					loading.setVisibility(View.GONE);
					isLoading = false;
					Toast.makeText(this, getString(R.string.no_photo_exception), Toast.LENGTH_SHORT).show();
					LogUtil.e(TAG, e.getMessage(), e);
				}
				break;
			case REQUEST_CODE_PHOTO_EFFECTS:
				// A missing data intent, missing extras or a missing "bitmap-changed" flag all
				// count as unchanged.
				boolean changed = false;
				if (data != null) {
					Bundle extra = data.getExtras();
					if (extra != null) {
						changed = extra.getBoolean("bitmap-changed");
					}
				}
				if (!changed) {
					if (mOutputFilePath != null) {
						// The unused output file is deleted, and the image from before editing is
						// decoded.
						FileSystemUtil.deleteFileNoThrow(mOutputFilePath.getPath());
					}
					loadImage(selectedImageBeforeEffect);
				}
				else {
					FileSystemUtil.scanPhoto(this, mOutputFilePath.getPath());
					loadImage(mOutputFilePath);
				}
				break;
				
			case REQUEST_CODE_PLACE:
				// The place name is shown, and checkAndEnable may then turn publishing on if an
				// image is loaded.
				place = null;
				if (data != null) {
					place = (Local) data.getSerializableExtra("place");
				    locationText.setText(place.getName());
				    this.checkAndEnable();
				}
				break;
				
			case REQUEST_CODE_FRIENDS:
				if (data != null) {
					friends_id = data.getStringExtra("friends_id");
					friends_name = data.getStringExtra("friends_name");
					int number = data.getIntExtra("number", 0);
					// Exactly 1 takes the singular label, and any other count, 0 included, takes
					// the plural. For example, 3 gives "3 " followed by tag_friends.
					friendsText.setText(number + " " + (number == 1 ? getString(R.string.tag_friend) : getString(R.string.tag_friends)));
				}
				break;
			}
		}
		else {
			// A cancelled or failed result only needs its pending file removed and the loading
			// state cleared. Place and friends results that are not OK leave the fields as they
			// were.
			switch (requestCode) {
			case REQUEST_CODE_MAKE_PHOTO:
			case REQUEST_CODE_PHOTO_EFFECTS:
				try {
					// A null mOutputFilePath throws here, and the exception is ignored so the
					// loading state below is still cleared.
					FileSystemUtil.deleteFileNoThrow(mOutputFilePath.getPath());					
				} catch (Exception e) {
					// errore ignorabile
				}
				// Non break;
			case REQUEST_CODE_GALLERY:
				loading.setVisibility(View.GONE);
				isLoading = false;
				break;
			}
		}
	}
	
	/**
	 * selectedImage is recorded even when null. The old bitmap is recycled before decoding, so a
	 * failed decode leaves bitmap recycled or null: publishing is then turned off and a message
	 * shown. Every path ends by clearing the loading state.
	 */
	private void loadImage(Uri selectedImage) {
		this.selectedImage = selectedImage;
		if (selectedImage != null) {
			try {
				clearBitmap(bitmap);
				bitmap = FileSystemUtil.readBitmapAndRotate(LoadPhotoActivity.this,selectedImage);
				if (bitmap != null) {
					imgV.setImageBitmap(bitmap);
					firstLayout.setVisibility(View.GONE);
					secondLayout.setVisibility(View.VISIBLE);
				}
			} catch (Exception e) {
				// handled below: no image to publish
			}
			if (bitmap == null || bitmap.isRecycled()) {
				pubBtn.setEnabled(false);
				Toast.makeText(this, getString(R.string.no_photo_exception), Toast.LENGTH_SHORT).show();
			}
		}
		this.checkAndEnable();
		loading.setVisibility(View.GONE);
		isLoading = false;
	}

	public void clearBitmap(Bitmap bm) {
		// The view is detached from the bitmap before recycle, so it does not keep drawing a
		// recycled bitmap. System.gc only asks the runtime to collect.
		if (bm != null && !bm.isRecycled()) {
			if(imgV != null) {
				imgV.setImageBitmap(null);
			}
			bm.recycle();
			System.gc();
		}
	}
	
	/**
	 * Recycled after leaving, so a later instance starts without the previous image. An upload
	 * under way keeps sending it, so then it is only let go, not recycled.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		if (isLoading) bitmap = null;
		else clearBitmap(bitmap);
	}
	
	public void startPickPlaceActivity() {
		Intent intent = new Intent(LoadPhotoActivity.this, PickPlaceActivity.class);
		startActivityForResult(intent, REQUEST_CODE_PLACE);
	}
	
	private void startPickFriendsActivity() {
		Intent intent = new Intent(LoadPhotoActivity.this, UserListActivity2.class);
		// The "from_load" extra is set to true for the user list opened from this screen.
		intent.putExtra("from_load", true);
		startActivityForResult(intent, REQUEST_CODE_FRIENDS);
	}

	private void finishActivity() {
		// With a night, RESULT_OK goes back to the caller and the screen closes.
		if (id_serata != null) {
			setResult(RESULT_OK);
			clearBitmap(bitmap);
			this.finish();
		}
		else {
			Night night = new Night();
			// Otherwise the new night is built from the server id, the place name and the date,
			// and opened in GridPhotoActivity. A non-numeric id throws here, and onPostExecute
			// catches it. The form is then reset so another photo can be added.
			night.setId(Long.parseLong(id_serataNew));
			night.setLocale(place.getName());
			night.setData(date);
			Intent intent = new Intent(LoadPhotoActivity.this, GridPhotoActivity.class);
			intent.putExtra("night",night);
			startActivity(intent);
			cancelAll();
			cancelBtn.setEnabled(true);
			loading.setVisibility(View.GONE);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The deferred upload end is cleared before it runs, so it runs only once even if it leads
		// to another resume.
		if (uploadEnd != null) {
			Runnable end = uploadEnd;
			uploadEnd = null;
			end.run();
		}
		
		// The layout follows the bitmap, because cancelAll or finishActivity may have recycled it
		// while another screen was in front.
		if (bitmap != null && !bitmap.isRecycled()) {
			secondLayout.setVisibility(View.VISIBLE);
			firstLayout.setVisibility(View.GONE);
		}
		else {
			firstLayout.setVisibility(View.VISIBLE);
			secondLayout.setVisibility(View.GONE);
		}
	}
	
	@Override
	protected void selectItem(int position) {
		// Drawer navigation is ignored during a pick or an upload. Otherwise the image is recycled
		// before the screen is left.
		if (!isLoading) {
			clearBitmap(bitmap);
			super.selectItem(position);
		}
    }
	
	/**
	 * This only ever enables. Disabling is done by cancelAll, by the publish click and by a failed
	 * image load.
	 */
	private void checkAndEnable() {
		// Only the image and the place text are required, because the date always has a default.
		if (bitmap != null && !bitmap.isRecycled() && locationText.getText()!=null && !locationText.getText().toString().isEmpty()) {
			pubBtn.setEnabled(true);
		}
	}
	
	private void onCreateDateFragment() {
		if (dateSelected == null) {
			dateSelected = Calendar.getInstance();
		}
		
	    Bundle args = new Bundle();
	    // The dialog opens on the last picked day, or on today the first time. Calendar.MONTH
	    // counts from 0.
	    args.putInt("Year", dateSelected.get(Calendar.YEAR));
	    args.putInt("Month", dateSelected.get(Calendar.MONTH));
	    args.putInt("Day", dateSelected.get(Calendar.DAY_OF_MONTH));
	    
	    DialogFragment newFragment = new DatePickerDialogFragment();
        newFragment.setArguments(args);
        newFragment.show(getSupportFragmentManager(), "fragment_date_picker");
	}
	
	protected OnDateSetListener mDateSetListener = new OnDateSetListener() {
		
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			String date_pattern = "dd/MM/yyyy";
			SimpleDateFormat format = new SimpleDateFormat(date_pattern);
			dateSelected.set(Calendar.YEAR, year);
			dateSelected.set(Calendar.MONTH, monthOfYear);
			dateSelected.set(Calendar.DAY_OF_MONTH, dayOfMonth);
			date = format.format(dateSelected.getTime());
			dateText.setText(date);
		}
	};
	
	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
		String date_pattern = "dd/MM/yyyy";
		SimpleDateFormat format = new SimpleDateFormat(date_pattern);
		// The month index is zero-based, as Calendar expects, so it is stored unchanged. The MM
		// pattern prints index 0 as "01".
		dateSelected.set(Calendar.YEAR, year);
		dateSelected.set(Calendar.MONTH, monthOfYear);
		dateSelected.set(Calendar.DAY_OF_MONTH, dayOfMonth);
		date = format.format(dateSelected.getTime());
		dateText.setText(date);
	}
	
	
	/**
	 * This flag is set before an outside screen or the upload starts. It is cleared by loadImage,
	 * by onActivityResult's failure paths and by the end of the upload.
	 */
	private boolean isLoading = false;
	/** The end of an upload that finished while this screen was stopped; onResume runs it. */
	private Runnable uploadEnd;
	
	private class LoadPhotoTask extends MyAsyncTask<Void, Void, String[]> {

		/** The image this upload sends, kept even when the screen lets its own go. */
		private final Bitmap image = bitmap;

		@Override
		protected void onPreExecute() {
			// The spinner and the flag are only set while isRunning is true.
			if (LoadPhotoActivity.this.isRunning) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						loading.setVisibility(View.VISIBLE);
						isLoading = true;					
					}
				});
			}
		}

		@Override
		protected String[] doInBackground(Void... params) {
			// The form fields are read when the upload runs. The image captured in the field above
			// is sent even if the screen has let go of its own.
			return ConnectionUtil.insertPhoto(iPlaceApplication.getMyUser(), image, id_serata, place , date, friends_id, friends_name, postText.getText().toString());
		}

		@Override
		protected void onPostExecute(final String[] results) {
			if (LoadPhotoActivity.this.isRunning) {
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						// The flag is cleared first so the form works again whatever happens next.
						// A null result or one with fewer than two elements throws, which
						// re-enables cancel and possibly publishing, and shows a message.
						isLoading = false;
						try {
							id_serataNew = results[1];
							finishActivity();
						} catch (Exception e) {
							loading.setVisibility(View.GONE);
							cancelBtn.setEnabled(true);
							checkAndEnable();
							Toast.makeText(LoadPhotoActivity.this, getString(R.string.no_photo_exception), Toast.LENGTH_SHORT).show();
						}
					}
				});
			}
			else {
				// Stopped: the end waits for onResume, so a user who comes back finds it.
				uploadEnd = new Runnable() {
					@Override
					public void run() {
						onPostExecute(results);
					}
				};
			}
		}
	}
}
