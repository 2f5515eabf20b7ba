package com.syvador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AbsListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.syvador.adapter.TabsPagerAdapter;
import com.syvador.bean.Photo;
import com.syvador.fragment.GenericHomeFragment;

import stubserver.Store;

/** J08: the Home tabs (grid of all photos, feeds All / Following / Followers). */
public class HomeTest extends AppTest {

	static GenericHomeFragment tab(HomeFragmentActivity home, int tab) {
		ViewPager pager = (ViewPager) home.findViewById(R.id.pager);
		return (GenericHomeFragment) ((FragmentPagerAdapter) pager.getAdapter()).getItem(tab);
	}

	/** Swipes Home to the tab and returns its grid (tab 0) or list. */
	static AbsListView feed(HomeFragmentActivity home, int tab) {
		((ViewPager) home.findViewById(R.id.pager)).setCurrentItem(tab);
		settle();
		return (AbsListView) tab(home, tab).getView().findViewById(tab == 0 ? R.id.grid1 : R.id.list1);
	}

	/** Ids of the photos the feed shows, in order (grid placeholders and the loading row left out). */
	static List<String> ids(AbsListView list) {
		List<String> ids = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Photo p = (Photo) list.getAdapter().getItem(i);
			if (p != null && !p.getIdFoto().equals("-4"))
				ids.add(p.getIdFoto());
		}
		return ids;
	}

	/** Where the feed shows the photo. */
	static int position(AbsListView list, long idFoto) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Photo p = (Photo) list.getAdapter().getItem(i);
			if (p != null && p.getIdFoto().equals(String.valueOf(idFoto)))
				return i;
		}
		throw new AssertionError("no photo " + idFoto + " in " + ids(list));
	}

	/** The feed row of a photo, bound as the list binds it. */
	static View photoRow(AbsListView list, long idFoto) {
		return list.getAdapter().getView(position(list, idFoto), null, list);
	}

	/** The user scrolls to the last row and lets go. */
	static void scrollToEnd(AbsListView list) {
		reachEnd(list);
		settle();
	}

	/** The list comes to rest on its last row; what that asks for is left to come. */
	static void reachEnd(AbsListView list) {
		int n = list.getAdapter().getCount();
		AbsListView.OnScrollListener l = shadowOf(list).getOnScrollListener();
		l.onScroll(list, n - 1, 1, n);
		l.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	/** Photos by Luca Verdi at Bar Magenta, 14/06/2025. */
	static void addPhotos(long from, long to) {
		synchronized (store()) {
			for (long id = from; id <= to; id++)
				store().photos.add(new Store.Photo(id, 501, "100000000000012", "501/" + id + "s.jpg", "Foto " + id, "14/06/2025", "23:59:00"));
		}
	}

	@Test
	public void browseTheHomeFeeds() throws Exception {
		HomeFragmentActivity home = facebook();
		String s = screen(home);
		assertTrue(s, s.contains("All photos\nAll\nFollowing\nFollowers"));
		assertEquals(Arrays.asList("6", "5", "4", "3", "2", "1"), ids(feed(home, 0)));
		AbsListView all = feed(home, 1);
		assertEquals(Arrays.asList("6", "5", "4", "3", "2", "1"), ids(all));
		View row = photoRow(all, 6);
		assertEquals("Anna Admin", text(row, R.id.name));
		assertEquals("Buona estate a tutti", text(row, R.id.post));
		assertEquals("Navigli Lounge", text(row, R.id.local));
		assertEquals("28/06/2025", text(row, R.id.date));
		assertEquals("2", text(photoRow(all, 2), R.id.likes));
		assertEquals("1", text(photoRow(all, 2), R.id.numComments));
		// Marco follows Giulia (photos 5, 1); Giulia and Luca follow Marco (photos 5, 3, 1)
		assertEquals(Arrays.asList("5", "1"), ids(feed(home, 2)));
		assertEquals(Arrays.asList("5", "3", "1"), ids(feed(home, 3)));
	}

	@Test
	public void feedsPageByLastPhotoIdAndRefresh() throws Exception {
		addPhotos(7, 26);
		HomeFragmentActivity home = facebook();
		AbsListView grid = feed(home, 0);
		assertEquals(20, ids(grid).size());
		row(grid, grid.getAdapter().getCount() - 1); // the loading cell opens nothing
		assertNull(started(home));
		scrollToEnd(grid);
		assertEquals(26, ids(grid).size());
		assertEquals("1", ids(grid).get(25));

		AbsListView all = feed(home, 1);
		assertEquals(10, ids(all).size());
		assertEquals("26", ids(all).get(0));
		scrollToEnd(all);
		assertEquals(20, ids(all).size());
		assertEquals("7", ids(all).get(19));
		// back on the tab: the first page is the same as the cached one, the list is kept
		feed(home, 2);
		feed(home, 1);
		assertEquals(20, ids(all).size());

		addPhotos(27, 27);
		MenuBuilder menu = new MenuBuilder(home);
		home.onCreateOptionsMenu(menu);
		home.onOptionsItemSelected(menu.findItem(R.id.menu_refresh));
		settle();
		assertEquals(10, ids(all).size());
		assertEquals("27", ids(all).get(0));
	}

	@Test
	public void aTabJumpedToKeepsItsOwnFragment() throws Exception {
		HomeFragmentActivity home = facebook();
		TabsPagerAdapter tabs = new TabsPagerAdapter(home.getSupportFragmentManager(), home, false);
		tabs.getItem(0);
		tabs.getItem(1);
		Fragment last = tabs.getItem(3); // the user jumps straight to the last tab
		assertNotSame(last, tabs.getItem(2));
		assertEquals(2, tabs.getItem(2).getArguments().getInt("index"));
		assertSame(last, tabs.getItem(3));
	}

	@Test
	public void emptyFeedShowsNoNews() throws Exception {
		synchronized (store()) {
			store().userFollows.removeIf(f -> f.follower().equals("100000000000010"));
		}
		HomeFragmentActivity home = facebook();
		assertTrue(ids(feed(home, 2)).isEmpty());
		View noNews = tab(home, 2).getView().findViewById(R.id.noNews);
		assertEquals(View.VISIBLE, noNews.getVisibility());
		assertTrue(screen(home), screen(home).contains(home.getString(R.string.no_news)));
	}
}
