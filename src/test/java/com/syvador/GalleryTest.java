/*
 * Exercises the gallery of nights and a night's photo grid, both reached from the drawer as a
 * guest. Tests narrow the night list by typed search, by a date from the menu's date picker and by
 * a category from a list dialog, then follow rows into the grid and from the grid to photo detail
 * and place screens. Others change the store under its lock to remove a night's photos or to add
 * enough nights for paging. Real sleeps pace the steps because a search typed within 500 ms of a
 * filter change is dropped.
 */
package com.syvador;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import com.syvador.bean.Local;
import com.syvador.bean.Night;
import com.syvador.bean.Photo;
import com.syvador.bean.PhotoList;

import stubserver.Store;

/** J18 galleries (nights) and J19 a night's photo grid. */
public class GalleryTest extends AppTest {

	@Test
	public void browseAndFilterGalleries() throws Exception {
		Activity home = guest();
		drawer(home, 2);
		GalleryActivity g = next(home);
		AdapterView<?> list = (AdapterView<?>) g.findViewById(R.id.list1);
		assertEquals("Photo gallery", g.getTitle().toString());
		// Nights are listed newest first, each read as place and date joined by nights().
		assertEquals(asList("Navigli Lounge 28/06/2025", "Café Brera 21/06/2025", "Bar Magenta 14/06/2025"), nights(list));
		assertTrue(screen(g).contains("Café Brera"));

		search(g, "brera");
		assertEquals(asList("Café Brera 21/06/2025"), nights(list));
		// A search with no match leaves the adapter empty and makes the noGallery view visible.
		search(g, "nowhere");
		assertEquals(0, nights(list).size());
		assertEquals(View.VISIBLE, g.findViewById(R.id.noGallery).getVisibility());

		// Menu item 18 opens a date picker; the month is zero-based, so 5 picks 28 June 2025 and
		// leaves only that night, and the pick also clears the search box.
		menu(g, 18);
		((DatePickerDialog) dialog()).updateDate(2025, 5, 28);
		button(DialogInterface.BUTTON_POSITIVE);
		assertEquals(asList("Navigli Lounge 28/06/2025"), nights(list));
		assertEquals("", ((EditText) g.findViewById(R.id.searchText)).getText().toString());
		menu(g, 18);
		// The neutral button of the same dialog drops the date filter, bringing back all three
		// nights.
		button(DialogInterface.BUTTON_NEUTRAL);
		assertEquals(3, nights(list).size());

		Thread.sleep(600); // the reset's search wait ends before the category is picked, as in search()
		menu(g, 2);
		AlertDialog cat = (AlertDialog) dialog();
		// Four entries with All categories first; picking item 2 narrows the list to the single
		// night in that category.
		assertEquals(4, cat.getListView().getCount());
		assertEquals("All categories", cat.getListView().getItemAtPosition(0));
		assertEquals("Caffetteria", cat.getListView().getItemAtPosition(2));
		shadowOf(cat).clickOnItem(2);
		settle();
		assertEquals(asList("Café Brera 21/06/2025"), nights(list));

		// Row 0 of the filtered list opens the grid with the Night as a Serializable extra, here
		// id 502.
		row(list, 0);
		Intent i = started(g);
		assertEquals(GridPhotoActivity.class.getName(), i.getComponent().getClassName());
		assertEquals(Long.valueOf(502), ((Night) i.getSerializableExtra("night")).getId());
	}

	@Test
	public void viewANightsPhotoGrid() throws Exception {
		Activity home = guest();
		drawer(home, 2);
		GalleryActivity g = next(home);
		AdapterView<?> list = (AdapterView<?>) g.findViewById(R.id.list1);
		// Row 2 is the oldest night; the grid takes its title from the night's place and its
		// subtitle from its date.
		row(list, 2);
		GridPhotoActivity grid = next(g);
		assertEquals("Bar Magenta", grid.getTitle().toString());
		assertEquals("14/06/2025", grid.getSupportActionBar().getSubtitle().toString());
		AdapterView<?> photos = (AdapterView<?>) grid.findViewById(R.id.grid1);
		assertEquals(2, photos.getAdapter().getCount());
		assertEquals("2", ((Photo) photos.getAdapter().getItem(0)).getIdFoto());

		// Tapping photo 1 passes the whole photo list plus the tapped index, so the detail screen
		// gets both photos and starts at the second.
		row(photos, 1);
		Intent detail = started(grid);
		assertEquals(DetailPhotoActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(1, detail.getIntExtra("index", -1));
		assertEquals(2, ((PhotoList) detail.getSerializableExtra("photo")).getPhotoList().size());

		// Menu item 10 starts a screen with the night's place as a Local extra, carrying its
		// Facebook place id and name.
		menu(grid, 10);
		Local place = (Local) started(grid).getSerializableExtra("night_for_place");
		assertEquals(Long.valueOf(200000000000001L), place.getIdLuogoFB());
		assertEquals("Bar Magenta", place.getName());

		// Menu item 5 is refused to a guest with a toast and starts nothing.
		menu(grid, 5);
		assertEquals("Log in with Facebook to use this feature", toast());
		assertNull(started(grid));
	}

	@Test
	public void removedGalleryClosesItsGrid() throws Exception {
		Activity home = guest();
		drawer(home, 2);
		GalleryActivity g = next(home);
		synchronized (store()) {
			// Night 503 is the one at row 0; with its photos gone, the grid toasts and finishes
			// itself.
			store().photos.removeIf(p -> p.night() == 503);
		}
		row((AdapterView<?>) g.findViewById(R.id.list1), 0);
		GridPhotoActivity grid = next(g);
		assertEquals("This gallery is no longer available", toast());
		assertTrue(grid.isFinishing());
	}

	@Test
	public void aPageOfAnEarlierListIsNotAddedToTheNewOne() throws Exception {
		synchronized (store()) { // 25 more nights at Bar Magenta: the list shows 20 and a loading row
			for (long id = 600; id < 625; id++)
				store().nights.add(new Store.Night(id, 200000000000001L, "01/06/2025"));
		}
		Activity home = guest();
		drawer(home, 2);
		GalleryActivity g = next(home);
		ListView list = (ListView) g.findViewById(R.id.list1);
		// With 28 nights the first page holds 20 plus one loading row, so the adapter counts 21.
		assertEquals(21, list.getCount());
		row(list, 20);
		assertNull(started(g)); // the loading row opens nothing
		// While the lock is held the server cannot answer, so the new search and the old list's
		// next-page request are both in flight; once released, the old page must not be appended
		// to the searched list.
		synchronized (store()) {
			((EditText) g.findViewById(R.id.searchText)).setText("magenta");
			Thread.sleep(600); // the search is under way when the end of the old list is reached
			HomeTest.reachEnd(list);
		}
		settle();
		// The searched list holds just one page of 20 nights, ending at night 605, with no rows
		// from the stale page.
		assertEquals(20, nights(list).size());
		assertEquals(Long.valueOf(605), ((Night) list.getItemAtPosition(19)).getId());
	}

	/**
	 * Collects place and date of each row; null items, such as the loading row's, are skipped,
	 * which is why 21 rows give 20 entries.
	 */
	private static List<String> nights(AdapterView<?> list) {
		List<String> l = new ArrayList<String>();
		for (int p = 0; p < list.getAdapter().getCount(); p++) {
			Night n = (Night) list.getAdapter().getItem(p);
			if (n != null)
				l.add(n.getLocale() + " " + n.getData());
		}
		return l;
	}

	/** Types after a pause (a search typed within 500 ms of a filter change is dropped) and waits for it. */
	private static void search(GalleryActivity g, String text) throws Exception {
		// The first sleep puts the typing more than 500 ms after any earlier filter change; the
		// second lets the search's own wait run out before settle() delivers the result.
		Thread.sleep(600);
		((EditText) g.findViewById(R.id.searchText)).setText(text);
		Thread.sleep(600);
		settle();
	}
}
