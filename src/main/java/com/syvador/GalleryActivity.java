/*
 * Shows a paged list of Night items, either for the Local passed in the "place" extra or for all
 * nights narrowed by search text, category or date. A full reload runs through DownloadSerateTask,
 * which may show a cached first page and then chain a RefreshTask for fresh data. Pull-to-refresh
 * runs RefreshTask alone. Further pages load on a plain Thread running run(), keyed by
 * lastNightid, and a trailing null in serate marks the loading row. The flags requestExecuted,
 * reload and allItemsRetrieved, together with lastNightid, are shared between the UI thread and
 * these background paths.
 */
package com.syvador;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.syvador.adapter.GalleryAdapter;
import com.syvador.bean.Local;
import com.syvador.bean.Night;
import com.syvador.util.ConnectionUtil;
import com.syvador.util.Constants;
import com.syvador.util.DatePickerDialogFragment;
import com.syvador.util.MyAsyncTask;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

@SuppressLint("HandlerLeak")
public class GalleryActivity extends BaseActivity implements AdapterView.OnItemClickListener, Runnable, DatePickerDialog.OnDateSetListener{
	
	/**
	 * Backing list of the adapter: real items plus, while more pages remain, one trailing null for
	 * the loading row.
	 */
	private List<Night> serate;
	/**
	 * Id of the last real item shown, used as the paging cursor. -1 asks for the first page, and
	 * each full reload resets it so that page results still in flight are dropped.
	 */
	private long lastNightid;
	/**
	 * Set once a page returns fewer than 20 items or none. It stops further page requests until a
	 * reload clears it.
	 */
	private boolean allItemsRetrieved=false;;
	/**
	 * True while categories are being fetched, so a second tap on the category button starts no
	 * second fetch.
	 */
	private boolean open;
	private GalleryAdapter adapter;
	private EditText searchText;
	private InputMethodManager imm;
	/**
	 * Selected category name, where null means no category filter. The ALL label is turned back
	 * into null when a request reads it.
	 */
	private String categoria = null;
	private ProgressBar pBar;
	/**
	 * Guards against overlapping page loads: it is set before a page thread starts and cleared
	 * through handler once that thread ends.
	 */
	private boolean requestExecuted;
	private List<String> categorie;
	/**
	 * Checked index in the category dialog. 0 is the ALL entry that getCategoriesTask inserts
	 * first.
	 */
	private int lastFilter;
	private Timer timer;
	/**
	 * Search text of the current list. Each task's constructor sets it, storing empty text as
	 * null.
	 */
	private String galleryFilter;
	/**
	 * Set before the search box is cleared from code, so the text watcher keeps the new filters
	 * and its timer skips the search, because a DownloadSerateTask has already been started.
	 */
	private boolean reload = false;
	private String oldText = "";
	private View noGallery;
	private Local local;
	
	/**
	 * Date filter as dd/MM/yyyy text, or null for no date filter.
	 */
	private String date;
	private Calendar dateSelected;
	private ListView list;
	private static final String TAG = GalleryActivity.class.getName();
	
	/**
	 * Label of the all-categories entry, read from resources in onCreate.
	 */
	private static String ALL = "";

	   @Override
	   public boolean onCreateOptionsMenu(Menu menu) {
		   if(local==null){
			   menu.add(0, MENU.DATE_FILTER, 0, R.string.hint_date).setIcon(date==null? R.drawable.btn_calendar : R.drawable.btn_calendar_r).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			   menu.add(0, MENU.CATEGORIES_FILTER, 0, R.string.filter_category).setIcon(R.drawable.btn_menu).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		   } else {
			   menu.add(0, MENU.TO_LOCAL, 0, R.string.lbl_local).setIcon(R.drawable.btn_luoghi_2).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			   menu.add(0, MENU.ADD_PHOTO, 0, getString(R.string.add_photo)).setIcon(R.drawable.btn_add_photo).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		   }
		   return super.onCreateOptionsMenu(menu);
	   }

	  @Override
	  public boolean onOptionsItemSelected(MenuItem item) {
		  // The home button toggles lock, and while lock is set the actions below are skipped.
		  if(item.getItemId()==android.R.id.home) lock = !lock;
		  if(!lock){
			  switch (item.getItemId()) {
	      		case MENU.CATEGORIES_FILTER:
	      			// Skipped while a categories fetch is running. The keyboard is hidden so it
	      			// does not cover the dialog.
	      			if(!open){
	      				imm.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
	      				new getCategoriesTask().executeAsyncTask();
	      			}
	      			break;
	      		case MENU.ADD_PHOTO:
	      			if(no_fb){
	      				showCheckNoFbMessage();
	      			} else 
	      				goToUploadPhoto();
                    
	                break;
	            case MENU.TO_LOCAL:
	            	finish();
	            	overridePendingTransition(R.anim.fadein, R.anim.fadeout);
	            	break;
				case MENU.DATE_FILTER:
					onCreateDateFragment();
					break;
	      		default:
	      			break;
	      		}
		  }
		  return super.onOptionsItemSelected(item);
	  }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gallery_layout);
		lastBtnPressed = LEFT_MENU.GALLERY;
		setDrawerLayout();
		noGallery = findViewById(R.id.noGallery);
		ALL = getString(R.string.all_categories);
		// A non-null place switches the requests and the menu to that place's nights.
		local = (Local) getIntent().getSerializableExtra("place");
		setTitle(R.string.photogallery);
		date = null;
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		timer = new Timer();
		searchText = (EditText) findViewById(R.id.searchText);
		searchText.addTextChangedListener(new SearchTextWatcher());
		searchText.clearFocus();
		pBar = (ProgressBar) findViewById(R.id.pB1);
		pBar.getIndeterminateDrawable().setColorFilter(Color.RED, PorterDuff.Mode.MULTIPLY);
		list = (ListView) findViewById(R.id.list1);
		list.setOnItemClickListener(this);
		serate = new ArrayList<Night>();
		adapter = new GalleryAdapter(this, R.layout.gallery_item, serate);
		list.setAdapter(adapter);
		// Pages load when a scroll state change finds the last row on screen. onScroll only
		// records the positions that check needs.
		list.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			private int currentVisibleItemCount;
			private int currentFirstVisibleItem;
			private int totalViewItem;
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				currentFirstVisibleItem = firstVisibleItem;
				currentVisibleItemCount = visibleItemCount;
				totalViewItem = totalItemCount;
			}
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Example: first visible 10 plus 8 visible equals 18 total rows, so the end is
				// shown. A page thread then starts unless one is already running or all items are
				// in.
				if(currentFirstVisibleItem + currentVisibleItemCount == totalViewItem && !requestExecuted && !allItemsRetrieved){
					requestExecuted = true;
					Thread thread = new Thread(GalleryActivity.this);
					thread.start();
				}
			}
		});
		addPullToRefreshWithLayout(findViewById(R.id.ptr_layout));
		// Initial load with empty search text, so with no date filter it asks for the cached copy.
		new DownloadSerateTask("").executeAsyncTask();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Night selectedItem = adapter.getItem(position);
		// The null loading row at the end opens nothing.
		if(selectedItem==null) return;
		Intent intent = new Intent(this, GridPhotoActivity.class);
		intent.putExtra("night", selectedItem);
		startActivity(intent);
	}
		
		/**
		 * Cancels any pending delayed search so only the latest keystroke's timer fires. The timer
		 * is discarded because a cancelled Timer cannot schedule again.
		 */
		private void clearTimerTask(){
		if(timer!=null){
			timer.cancel();
			timer.purge();
			timer = null;
		}
		}
	
	/**
	 * Appends a page to the list; a null page only refreshes the view. The trailing loading row is
	 * removed before appending and added back when the page was full. Example: a page of 20 keeps
	 * paging open and ends the list with null, while a page of 12 sets allItemsRetrieved and
	 * leaves no loading row.
	 */
	private void updateGrid(List<Night> serateTmp){
		if(serateTmp==null){
			adapter.notifyDataSetChanged();
		} else {
			if(serateTmp.size() < 20) 
				allItemsRetrieved = true;
			if(!serate.isEmpty() && serate.get(serate.size()-1)==null)
				serate.remove(serate.size()-1);
			serate.addAll(serateTmp);
			// lastNightid becomes the last real item's id, the cursor for the next page. An empty
			// list falls back to -1.
			if(serate.size()>0) 
				lastNightid = serate.get(serate.size()-1).getId();
			else 
				lastNightid = -1;
			if(!allItemsRetrieved){
				// a null entry stands for the loading row at the end of the list
				serate.add(null);
			}
			adapter.notifyDataSetChanged();
			// After layout, the loading row may already be visible, as when a short list fits the
			// screen. No scroll will come in that case, so the row is removed and the next page
			// starts at once.
			list.post(new Runnable() {
				
				@Override
				public void run() {
					int lastVisiblePosition = list.getLastVisiblePosition();
					if (serate != null && lastVisiblePosition > 0 && lastVisiblePosition < serate.size() && serate.get(lastVisiblePosition) == null && !requestExecuted) {
						serate.remove(lastVisiblePosition);
			            adapter.notifyDataSetChanged();
			            requestExecuted = true;
						Thread thread = new Thread(GalleryActivity.this);
						thread.start();
			        }
				}
			});
		}
	}

	@Override
	public void run() {
		// The page follows the list as it ends now. A search, filter or refresh started meanwhile
		// resets and moves lastNightid, and then the page no longer belongs to the list shown.
		final long fromNightid = lastNightid;
		List<Night> serateTmp = null;
		// Each branch mirrors the query that built the list, so the page continues it. The ALL
		// label clears the category just as in the tasks.
		if (local!=null) serateTmp = ConnectionUtil.getNightsFromLocal(local.getName(), String.valueOf(local.getIdLuogoFB()), fromNightid);
		else if(categoria != null) {
			if(categoria.equalsIgnoreCase(ALL)){
				categoria = null;
				serateTmp = ConnectionUtil.getNights(fromNightid, galleryFilter, date, false);
			} else
				serateTmp = ConnectionUtil.getNightsFromCategory(fromNightid, categoria);
		}
		else {
			serateTmp = ConnectionUtil.getNights(fromNightid, galleryFilter, date, false);
		}
		// A null result adds nothing. Otherwise the page is copied and applied on the UI thread,
		// but only if lastNightid still matches, which is checked again there.
		if(serateTmp!=null && fromNightid==lastNightid){
			// An empty page marks the end of the list.
			if(serateTmp.isEmpty()) allItemsRetrieved = true;
			final List<Night> serateTmp2 = new ArrayList<Night>();
			serateTmp2.addAll(serateTmp);
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if(fromNightid==lastNightid) updateGrid(serateTmp2);
				}
			});
		}
	    // Sent on every path, including stale or null results, so requestExecuted is cleared and
	    // paging can resume.
	    handler.sendEmptyMessage(0);
	      
	}
	
	/**
	 * Builds the category picker with lastFilter pre-checked. A choice clears the search and date,
	 * keeps the category and reloads the list from the start.
	 */
	public Dialog onCreateDialogSingleChoice(final List<String> list) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
        CharSequence[] array = list.toArray(new CharSequence[list.size()]);
        builder.setTitle(getString(R.string.filter_category)).setSingleChoiceItems(array, lastFilter, new DialogInterface.OnClickListener() {
        	   @Override
			public void onClick(DialogInterface dialog, int which) {
        		   dialog.dismiss();
        		   int selectedPosition = ((AlertDialog)dialog).getListView().getCheckedItemPosition();
				   lastFilter = selectedPosition;
				   categoria = list.get(selectedPosition);
				   // Keeps the text watcher from dropping the just-chosen category when the search
				   // box is cleared.
				   reload = true;
				   searchText.setText("");
				   date = null;
				   dateSelected = null;
				   new DownloadSerateTask("").executeAsyncTask();
        	   }
		});
        return builder.create();
    }

	/**
	 * Created with the activity, so it handles its message on the main thread.
	 */
	private Handler handler = new Handler(){

	      @Override
	      public void handleMessage(Message msg) {
	         requestExecuted = false;
	      }
	     
	   };
   
	/**
	 * Full reload: fetches the first page for the current place, category, search and date, then
	 * replaces the list. The list stays hidden behind the progress bar meanwhile.
	 */
	private class DownloadSerateTask extends MyAsyncTask<Object, Void, Void>{
		
		private int number;
		private List<Night> serateTmp;
		private boolean callingCacheCopy;

		/**
		 * Writes the search text into the shared galleryFilter, turning empty text into null, so
		 * later page loads and refreshes use it.
		 */
		public DownloadSerateTask(String filter) {
			galleryFilter = filter;
			if(galleryFilter == null || galleryFilter.equals("")) galleryFilter = null;
			callingCacheCopy = false;
		}
		
		@Override
		protected void onPreExecute() {
			if(isRunning){
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						// The number taken here is checked through isMyTurn in onPostExecute,
						// which decides whether this reload's result is applied.
						number = takeANumber();
			    		noConnectionLayout.setVisibility(View.GONE);
			    		list.setVisibility(View.GONE);
			    		pBar.setVisibility(View.VISIBLE);
			    		noGallery.setVisibility(View.GONE);
			    		supportInvalidateOptionsMenu();
					}
				});
			}
		}

		@Override
		protected Void doInBackground(Object... params) {
			// Resetting the cursor makes any page thread still running drop its result, because
			// its saved cursor no longer matches.
			lastNightid = -1;
			if (local!=null) serateTmp = ConnectionUtil.getNightsFromLocal(local.getName(), String.valueOf(local.getIdLuogoFB()), lastNightid);
			else if (categoria != null) {
				if(categoria.equalsIgnoreCase(ALL)){
					categoria = null;
					// With no date and no search text, the first request asks for the cached copy
					// through the last argument of getNights.
					if(date == null && galleryFilter == null) callingCacheCopy = true;
					serateTmp = ConnectionUtil.getNights(lastNightid, galleryFilter, date, callingCacheCopy);
				}
				else serateTmp = ConnectionUtil.getNightsFromCategory(lastNightid, categoria);
			}
			else {
				if(date == null && galleryFilter == null) callingCacheCopy = true;
				serateTmp = ConnectionUtil.getNights(lastNightid, galleryFilter, date, callingCacheCopy);
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			if(isRunning && isMyTurn(number)){
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						serate.clear();
						allItemsRetrieved = false;
		    			list.setVisibility(View.VISIBLE);
		    			pBar.setVisibility(View.GONE);
		    			
		    			// A cached page is shown at once, then a RefreshTask replaces it with
		    			// fresh data while the refresh indicator runs. On this path a null result
		    			// hides the empty message instead of showing the no-connection layout.
		    			if(callingCacheCopy){
		    				if(serateTmp==null) noGallery.setVisibility(View.GONE);
		    				else if(serateTmp.isEmpty()) noGallery.setVisibility(View.VISIBLE);
		    				updateGrid(serateTmp);
		    				list.setSelectionAfterHeaderView();
		    				setRefresh(true);
		    				new RefreshTask(galleryFilter).executeAsyncTask();
		    			}
		    			else {
		    				// Without the cache, a null result shows the no-connection layout. The
		    				// empty message appears only when the list is empty and that layout
		    				// stays hidden.
		    				if(serateTmp==null) noConnectionLayout.setVisibility(View.VISIBLE);
		    				updateGrid(serateTmp);
		    				list.setSelectionAfterHeaderView();
		    				if(serate.isEmpty()){
		    					if(noConnectionLayout.getVisibility()==View.GONE){
		    						noGallery.setVisibility(View.VISIBLE);
		    					} else noGallery.setVisibility(View.GONE);
		    				} else noGallery.setVisibility(View.GONE);
		    			}
					}
				});
			}
	    }
		
	}
	
	/**
	 * Fetches the first page again without hiding the current list. It runs after a cached load
	 * and for pull-to-refresh.
	 */
	private class RefreshTask extends MyAsyncTask<Void, Void, Void> {
		
		private int number;
		private List<Night> serateTmp;

		public RefreshTask(String filter) {
			galleryFilter = filter;
			if(galleryFilter == null || galleryFilter.equals("")) galleryFilter = null;
		}

	    
	    @Override
	    protected void onPreExecute() {
	    	runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					number = takeANumber();
	    			noConnectionLayout.setVisibility(View.GONE);
				}
			});
	    }
	    
	    @Override
	    protected Void doInBackground(Void... params) {
	    	lastNightid = -1;
	    	if (local!=null) serateTmp = ConnectionUtil.getNightsFromLocal(local.getName(), String.valueOf(local.getIdLuogoFB()), lastNightid);
			else if (categoria != null) {
				if(categoria.equalsIgnoreCase(ALL)){
					categoria = null;
					serateTmp = ConnectionUtil.getNights(lastNightid, galleryFilter, date, false);
				}
				else serateTmp = ConnectionUtil.getNightsFromCategory(lastNightid, categoria);
			}
			else {
	    		serateTmp = ConnectionUtil.getNights(lastNightid, galleryFilter, date, false);
			}
	    	return null;
	    }
	    
	    @Override
	    protected void onPostExecute(Void result) {
	    	if(isRunning && isMyTurn(number)){
	    		runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						allItemsRetrieved = false;
			    		// On a null result the old rows stay in place and only the no-connection
			    		// layout is shown.
			    		if(serateTmp!=null) serate.clear();
			    		else noConnectionLayout.setVisibility(View.VISIBLE);
			    		updateGrid(serateTmp);
	    				list.setSelectionAfterHeaderView();
		    			if(serate.isEmpty()){
		    				if(noConnectionLayout.getVisibility()==View.GONE){
		    					noGallery.setVisibility(View.VISIBLE);
		    				} else noGallery.setVisibility(View.GONE);
		    			} else noGallery.setVisibility(View.GONE);
		    			pBar.setVisibility(View.GONE);
		    			list.setVisibility(View.VISIBLE);
			    		notifyPullToRefresh();
					}
				});
	    	} else {
	    		// The refresh indicator is ended even when the result is not applied.
	    		notifyPullToRefresh();
	    	}
	    }
	
	}
	
	private class SearchTextWatcher implements TextWatcher{

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			if(!reload){
				categoria = null;
				lastFilter = 0;
				date = null;
				dateSelected = null;
				supportInvalidateOptionsMenu();
			}
			String text = searchText.getText().toString().trim();
			clearTimerTask();
			oldText = text;
			timer = new Timer();
			// search only after the user stops typing for a moment
			timer.schedule(new TimerTask() {
				
				@Override
				public void run() {
					// reload is cleared here, when the delayed run sees it, not in
					// afterTextChanged.
					if(!reload){
						new DownloadSerateTask(oldText).executeAsyncTask();
					} else reload = false;
				}
			}, Constants.MILLISECONDS_TO_START_SEARCH);
			
		}
		
	}
	
	/**
	 * Fetches the category names off the UI thread, then opens the picker with ALL prepended.
	 */
	private class getCategoriesTask extends MyAsyncTask<Object, Void, Void>{
		
		@Override
		protected void onPreExecute() {
			if(isRunning){
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						pBar.setVisibility(View.VISIBLE);
						open = true;
					}
				});
			}
		}

		@Override
		protected Void doInBackground(Object... params) {
			categorie = ConnectionUtil.getCategories();
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			if(isRunning){
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						// ALL goes in at index 0, so dialog positions line up with lastFilter,
						// where 0 means no category.
						if(categorie!=null) categorie.add(0, ALL);
						pBar.setVisibility(View.GONE);
						if(categorie!=null){
							Dialog dialog = onCreateDialogSingleChoice(categorie);
							dialog.show();
						}
						open = false;
					}
				});
			}
		}
		
	}

	@Override
	protected void refreshTask() {
		super.refreshTask();
        new RefreshTask(galleryFilter).executeAsyncTask();
    }
    
    /**
     * Opens the date picker preset to the chosen date or to today, with a neutral reset button.
     * dateSelected is left non-null for onDateSet.
     */
    private void onCreateDateFragment(){
    	if(dateSelected==null) dateSelected = Calendar.getInstance();
    	Bundle b = new Bundle();
		b.putInt("Year", dateSelected.get(Calendar.YEAR));
		b.putInt("Month", dateSelected.get(Calendar.MONTH));
		b.putInt("Day", dateSelected.get(Calendar.DAY_OF_MONTH));
		b.putBoolean("neutral", true);
		b.putString("neutral_message", getString(R.string.reset));
   	    DialogFragment picker = new DatePickerDialogFragment();
   	    picker.setArguments(b);
        picker.show(getSupportFragmentManager(), "fragment_date_picker");
        
    }
    
    private void goToUploadPhoto(){
		Intent intent = new Intent(this, LoadPhotoActivity.class);
		intent.putExtra("place", local);
		startActivity(intent);
    }

	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
		// all -1 means the neutral (reset) button was pressed
		if(year==-1 && monthOfYear==-1 && dayOfMonth==-1){
			reset();
		} else {
			// dateSelected was set in onCreateDateFragment. The month is zero-based in both
			// DatePicker and Calendar, so it passes through unchanged.
			dateSelected.set(Calendar.YEAR, year);
			dateSelected.set(Calendar.MONTH, monthOfYear);
			dateSelected.set(Calendar.DAY_OF_MONTH, dayOfMonth);
			String date_pattern = "dd/MM/yyyy";
			SimpleDateFormat format = new SimpleDateFormat(date_pattern);
			// The pattern pads day and month to two digits, so the fifth day of the third month
			// gives 05/03.
			date = format.format(dateSelected.getTime());
			// Choosing a date clears the search text and category and reloads the list from the
			// start.
			reload = true;
			searchText.setText("");
			imm.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
			categoria = null;
			lastFilter = 0;
			new DownloadSerateTask("").executeAsyncTask();
		}
	}
	
	/**
	 * Clears the search, category and date filters and reloads the full list. reload keeps the
	 * cleared search box from starting a second search.
	 */
	public void reset(){
		dateSelected = null;
		reload = true;
		searchText.setText("");
		imm.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
		categoria = null;
		lastFilter = 0;
		date = null;
		new DownloadSerateTask("").executeAsyncTask();
	}
	
}
