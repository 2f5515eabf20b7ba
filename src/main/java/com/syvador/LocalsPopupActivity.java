/*
 * Shows a popup list of places for a profile, filled in pages fetched through ConnectionUtil,
 * either for one action or paged by the id of the last place loaded. GetPlaces loads the first
 * page while a spinner hides the list, and the run() method loads later pages on a plain Thread
 * when the user scrolls to the end. Both paths merge results on the UI thread through updateGrid,
 * which keeps a trailing null entry as the "loading more" row. The requestExecuted flag allows
 * only one paging fetch at a time and is cleared through the handler. Tapping a row opens its
 * detail, and the points button opens a map with every loaded place.
 */
package com.syvador;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.syvador.adapter.GenericLocalAdapter;
import com.syvador.bean.Action;
import com.syvador.bean.Local;
import com.syvador.bean.LocalList;
import com.syvador.positionservice.MapActivity;
import com.syvador.util.ConnectionUtil;
import com.syvador.util.GenericLocalUtil;
import com.syvador.util.MyAsyncTask;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class LocalsPopupActivity extends TransparentActivity implements AdapterView.OnItemClickListener, Runnable {
    	
    private List<Local> locals;
    private ListView list;
    private ProgressBar pBar;    
    private GenericLocalAdapter adapter;
    private String idProfileFB;
    private Long numPlaces;
    private TextView titleText, titleText2;
    private View pointsBtn;
    /**
     * Paging cursor sent with the next followed-places request, taken from the last loaded place's
     * id, or -1 when that id is null or on the first load.
     */
    private long lastId;
    private boolean loading;
    private View row;
    /**
     * Once true, updateGrid appends no placeholder row and the scroll listener starts no more
     * fetches.
     */
    private boolean allItemsRetrieved = false;
    /**
     * Set to true before a paging thread starts and cleared only by the handler, so at most one
     * paging fetch runs at a time.
     */
    private boolean requestExecuted;
    private Action action;
    
    /**
     * Built on the main thread while the activity is created, so handleMessage runs there. run()
     * queues updateGrid with runOnUiThread before sending this message, so the merge runs before
     * the flag is cleared.
     */
    private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			requestExecuted = false;

		};
	};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.locals_popup_layout);
        idProfileFB = getIntent().getStringExtra("user");
        // Defaults to 0 when the extra is missing. In action mode setTitleText replaces it with
        // the action's number.
        numPlaces = getIntent().getLongExtra("place", 0);
        action = (Action) getIntent().getSerializableExtra("actions");
        titleText = (TextView) findViewById(R.id.titleText);
        titleText.setVisibility(View.GONE);
        titleText2 = (TextView) findViewById(R.id.titleText2);
        titleText2.setVisibility(View.GONE);
        pointsBtn = findViewById(R.id.points);
        pointsBtn.setVisibility(View.GONE);
        pointsBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The button is made visible only when action is set and its id is 1, so action is
				// non-null here. In action mode allItemsRetrieved is already true, so locals holds
				// no null placeholder.
				if(!loading && !locals.isEmpty()) {
					LocalList localList = new LocalList(locals);
					Intent i = new Intent(LocalsPopupActivity.this, MapActivity.class);
					i.putExtra("places", localList);
					i.putExtra("actions", action.getDescription());
					i.putExtra("is_my_profile", idProfileFB.equals(iPlaceApplication.getMyUser().getUserID()));
					startActivityForResult(i, 0);
				}
			}
		});
        setTitleText();
        
        row = findViewById(R.id.row1);
        row.setVisibility(View.GONE);
        list = (ListView) findViewById(R.id.followedList);
        pBar = (ProgressBar) findViewById(R.id.pB15);
        pBar.getIndeterminateDrawable().setColorFilter(Color.RED, PorterDuff.Mode.MULTIPLY);
        noTextContent.setText(getString(R.string.no_place_available));
        locals = new ArrayList<Local>();
        adapter = new GenericLocalAdapter(this, R.layout.locals_popup_item, locals);
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);
        list.setOnScrollListener(new AbsListView.OnScrollListener() {

			private int currentFirstVisibleItem;
			private int currentVisibleItemCount;
			private int totalViewItem;

			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				this.currentFirstVisibleItem = firstVisibleItem;
				this.currentVisibleItemCount = visibleItemCount;
				this.totalViewItem = totalItemCount;
			}

			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// The bottom row is visible when first plus visible equals total. For example, 10
				// + 5 == 15 means the last of 15 rows is on screen.
				if (this.currentFirstVisibleItem + this.currentVisibleItemCount == this.totalViewItem) {
					if (!requestExecuted && !allItemsRetrieved) {
						requestExecuted = true;
						Thread thread = new Thread(LocalsPopupActivity.this);
						thread.start();
					}
				}

			}
		});
        new GetPlaces().executeAsyncTask(new Void[0]);
    }
    
    public void setTitleText() {
    	if(action != null) {
    		numPlaces = action.getNumber();
	        // With a count of 1 the singular label is used, and any other count (0, 2, ...) takes
	        // the plural label, for example "3 locals".
	        titleText.setText(numPlaces != 1 ? numPlaces + " " + getString(R.string.locals).toLowerCase(Locale.getDefault()) : numPlaces + " " + getString(R.string.lbl_local).toLowerCase(Locale.getDefault()));
	        titleText2.setText(action.getDescription());
    	} else {
    		// With no action, the weights give all of the row's width to titleText and none to
    		// titleText2.
    		titleText2.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 0));
    		titleText.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
    		titleText.setText(numPlaces != 1 ? numPlaces + " " + getString(R.string.locals_follow) : numPlaces + " " + getString(R.string.local_follow));
    	}
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    	Local local = locals.get(position);
        // The trailing null placeholder row is skipped here, so tapping "loading more" does
        // nothing.
        if (local != null) {
            final Intent intent = new Intent(this, LocalDetailActivity.class);
            intent.putExtra("night_for_place", local);
            startActivity(intent);
        }
    }

    public void setFollow(int position) {
    	GenericLocalUtil.setFollow(this, position, locals, adapter, false);
    }

    public synchronized void setNumPlaces(int position) {
    	// Runs after the follow state has been toggled. For example, 3 becomes 4 if the place is
    	// now followed, and 2 if it was unfollowed. In action mode setTitleText then overwrites
    	// the result with the action's number.
    	numPlaces = locals.get(position).isFollowed() ? numPlaces +1 : numPlaces -1;
    	setTitleText();
    }

    private void updateGrid(List<Local> localsTmp) {
    	if(localsTmp == null) {
    		localsTmp = new ArrayList<Local>();
    	}
    	if(localsTmp.isEmpty()) {
    		// An empty page means the server has nothing more, and action mode always fetches a
    		// single page.
    		allItemsRetrieved = true;
    	}
    	if(action != null) {
    		allItemsRetrieved = true;
    	}
    	// a trailing null entry stands for the "loading more" row
    	if(!locals.isEmpty()) {
    		if(locals.get(locals.size()-1) == null) {
    			locals.remove(locals.size()-1);
    		}
    	}
    	locals.addAll(localsTmp);
    	if(locals.size() > 0) {
	    	// The last real place gives the cursor for the next page, for example id 42 makes the
	    	// next request start after 42.
	    	Long idLuogo = locals.get(locals.size()-1).getIdLuogo();
	    	if(idLuogo == null) {
	    		this.lastId = -1;
	    	} else {
	    		this.lastId = idLuogo;
	    	}
    	}
    	if(!allItemsRetrieved) {
    		// Adds the placeholder that the adapter shows as the "loading more" row, which the
    		// next updateGrid call removes.
    		locals.add(null);
    	}
    	if(locals.isEmpty()) {
    		noContent.setVisibility(View.VISIBLE);
    	} else {
        	noContent.setVisibility(View.GONE);
    	}
    	adapter.notifyDataSetChanged();
    	// if the loading row is already visible, fetch the next page right away
    	list.post(new Runnable() {
    		public void run() {
    			int lastVisiblePosition = list.getLastVisiblePosition();
    			// The bounds check keeps get() from failing if locals shrank before this posted
    			// runnable ran.
    			if (locals != null && lastVisiblePosition > 0 && lastVisiblePosition < locals.size()) {
    				if (locals.get(lastVisiblePosition) == null) {
    					if (!requestExecuted) {
    						// Removing the placeholder here means the next updateGrid call finds
    						// no trailing null to strip.
    						locals.remove(lastVisiblePosition);
    						adapter.notifyDataSetChanged();
    						requestExecuted = true;
    						Thread thread = new Thread(LocalsPopupActivity.this);
    						thread.start();
    					}
    				}
    			}
    		}
    	});
    }
    
    @Override
    public void run() {
       List<Local> localsTmp = null;
       if(action != null) {
           // Action mode always passes -1, because only one page is ever fetched.
           localsTmp = ConnectionUtil.getActionPlaces(iPlaceApplication.getMyUser(), idProfileFB, action.getId(), -1);
       } else {
           localsTmp = ConnectionUtil.getPlaceFollowedByProfile(iPlaceApplication.getMyUser(), idProfileFB, lastId);
       }
       // A null result is treated as a failed fetch: nothing is merged, but the flag is still
       // cleared below so scrolling can retry.
       if(localsTmp != null) {
    	   if (localsTmp.isEmpty()) {
    		   allItemsRetrieved = true;
    	   }
    	   // The copy handed to the UI thread is separate from the list the connection call
    	   // returned.
    	   final List<Local> localsTmp2 = new ArrayList<Local>(localsTmp);
    	   runOnUiThread(new Runnable() {
    		   public void run() {
    			   updateGrid(localsTmp2);
    		   }
    	   });
       }
       handler.sendEmptyMessage(0);
   }
    
    private class GetPlaces extends MyAsyncTask<Void, Void, Void>{
		private List<Local> localsTmp;

		@Override
		protected void onPreExecute() {
			if(isRunning) {
				runOnUiThread(new Runnable() {
					public void run() {
						loading = true;
						pBar.setVisibility(View.VISIBLE);
						list.setVisibility(View.GONE);
					}
				});
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Resets the cursor so the first page starts from the beginning.
			lastId = -1;
			if (action != null) {
				localsTmp = ConnectionUtil.getActionPlaces(iPlaceApplication.getMyUser(), idProfileFB, action.getId(), -1);
			} else {
				localsTmp = ConnectionUtil.getPlaceFollowedByProfile(iPlaceApplication.getMyUser(), idProfileFB, lastId);
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			if(isRunning) {
				runOnUiThread(new Runnable() {
					public void run() {
						if(localsTmp != null) {
							updateGrid(localsTmp);
						}
						titleText.setVisibility(View.VISIBLE);
						titleText2.setVisibility(View.VISIBLE);
						// The map button is offered only for the action whose id is 1.
						if(action != null && action.getId() == 1) {
							pointsBtn.setVisibility(View.VISIBLE);
						}
						row.setVisibility(View.VISIBLE);
						list.setVisibility(View.VISIBLE);
						pBar.setVisibility(View.GONE);
						loading = false;
					}
				});
			}
		}
	}
    
}
