/*
 * Supplies the home screen's pager tabs: two tabs, or four when no_fb is false, with titles read
 * from string resources in the constructor. getItem builds each tab's fragment at most once, a
 * GridHomeFragment at index 0 and a HomeFragment at indexes 1 to 3. It caches each fragment in
 * list and hands the index to it in a Bundle.
 */
package com.syvador.adapter;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.syvador.R;
import com.syvador.fragment.GenericHomeFragment;
import com.syvador.fragment.GridHomeFragment;
import com.syvador.fragment.HomeFragment;

import java.util.ArrayList;
import java.util.List;

public class TabsPagerAdapter extends FragmentPagerAdapter {
	/**
	 * Either 2 or 4; the pager asks only for indexes below it.
	 */
	private int size;
	private String filterGridALL="";
	private String filterALL="";
	private String filterFollowers="";
	private String filterFollowing="";
	private List<GenericHomeFragment> list;

	public TabsPagerAdapter(FragmentManager fm,Context context, boolean no_fb) {
		super(fm);
		filterGridALL = context.getString(R.string.home_all_photo);
        filterALL = context.getString(R.string.home_all);
        filterFollowers = context.getString(R.string.home_followers);
        filterFollowing = context.getString(R.string.home_following);
        
        
        list = new ArrayList<GenericHomeFragment>();
        if(no_fb)size=2;//no FB ALL E ALL
        else // tutti
        size=4;
        // One slot per tab, so a tab's fragment sits at the tab's index whatever the order of requests.
        for (int i = 0; i < size; i++) list.add(null);
	}

	@Override
	public Fragment getItem(int index) {
		
		
		
        GenericHomeFragment ghf=null;
        // A cached fragment is returned as it is. Arguments are set only on a newly created
        // fragment, just before it is returned.
        if(list!=null && list.size()>index){
            ghf=list.get(index);

        }

		switch (index) {
        case 0:
            // VIEW ALL
			if(ghf==null){
            ghf = new GridHomeFragment();
            // Only the grid tab is flagged as first time.
            ghf.setFirstTime(true);
            list.set(index, ghf);
			}else return ghf;
            break;
        // Indexes 1 to 3 share one branch and differ only in the "index" argument they receive.
        case 1:
            // ALL
        case 2:
            // FOLLOWING
        case 3:
            //FOLLOWERS
			if(ghf==null){
	            ghf=new HomeFragment();
	            list.set(index, ghf);
			}else return ghf;
	            break;
    }


		
        Bundle b = new Bundle();
        b.putInt("index", index);
        
        ghf.setArguments(b);
        return ghf;
	}

	@Override
	public int getCount() {
		return size;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		CharSequence title = null;
		switch (position) {
		case 0:
			title = filterGridALL;
			break;
		case 1:
			title = filterALL;
			break;
		// Index 2 titles the following tab and index 3 the followers tab; any other index gives
		// null.
		case 2:
			title = filterFollowing;
			break;
		case 3:
			title = filterFollowers;
			break;
		default:
			title = null;
			break;
		}
		return title;
	}

}
