/*
 * Robolectric tests of the clip list screen against the local clip server that ServerTestBase
 * provides. Each test reaches the list the way a user does, by tapping the first home category,
 * and reads rows straight from the ClipListAdapter inside the pull-to-refresh list's header
 * wrapper. Load-more is driven by calling the list's refresh listener, and loaded waits for each
 * request before anything is asserted. The tests cover order tabs, paging, search, player choice
 * and failed replies.
 */
package com.welroza.mas.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Typeface;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.lang.reflect.Field;
import java.net.ServerSocket;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ClipListTest extends ServerTestBase {
	/** Opens the first category ("Hài hước", 7 clips, newest first 17, 6, 5, 4, 3 | 2, 1) from home. */
	private ClipListActivity openFirstCategory() {
		MClipActivity home = startHome();
		GridView grid = home.findViewById(R.id.gridView1);
		// getView with no recycled view builds cell 0 together with its click listener, which sets
		// AppConfig and starts the list screen. The shadow records that intent instead of
		// launching it.
		grid.getAdapter().getView(0, null, grid).performClick();
		Intent intent = shadowOf(home).getNextStartedActivity();
		return loaded(Robolectric.buildActivity(ClipListActivity.class, intent).setup().get());
	}

	private static ListView listView(ClipListActivity list) {
		return ((PullToRefreshListView) list.findViewById(R.id.listView1)).getRefreshableView();
	}

	private static ClipListAdapter rows(ClipListActivity list) {
		// The pull-to-refresh header makes the list view wrap the adapter, so unwrapping gives
		// clip positions that start at 0.
		return (ClipListAdapter) ((HeaderViewListAdapter) listView(list).getAdapter()).getWrappedAdapter();
	}

	private static View row(ClipListActivity list, int position) {
		// Each call builds a fresh row, never a recycled one, so each assertion sees only that
		// position's data.
		return rows(list).getView(position, null, listView(list));
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/** What a pull up at the end of the list does: the list's refresh listener runs. */
	@SuppressWarnings("unchecked")
	private static void pull(ClipListActivity list) throws Exception {
		PullToRefreshListView view = list.findViewById(R.id.listView1);
		// The private listener is read by reflection so the test can fire a load without
		// simulating a drag.
		Field listener = PullToRefreshBase.class.getDeclaredField("mOnRefreshListener");
		listener.setAccessible(true);
		((PullToRefreshBase.OnRefreshListener<ListView>) listener.get(view)).onRefresh(view);
	}

	@Test
	public void categoryTapOpensItsNewestClips() {
		ClipListActivity list = openFirstCategory();

		// CategoryAdapter passes the first category's id, 1, as catId, and the header shows the
		// category's name.
		assertEquals(1, list.getIntent().getIntExtra("catId", 0));
		assertEquals("Hài hước", text(list.getWindow().getDecorView(), R.id.txtCatTitle));
		assertEquals("clip-list", AppConfig.clipListType);
		// Only the first page is listed until a pull asks for the next one.
		assertEquals(5, rows(list).getCount());
		assertEquals("Ảo thuật đường phố", text(row(list, 0), R.id.txtOtherClipName));
		assertEquals("Tiểu phẩm Tết vui", text(row(list, 4), R.id.txtOtherClipName));
	}

	@Test
	public void clipRowShowsTitleHitsThumbnailAndShortDuration() {
		ClipListActivity list = openFirstCategory();
		View row = row(list, 1);

		assertEquals("Camera vui giấu kín", text(row, R.id.txtOtherClipName));
		assertEquals("3075", text(row, R.id.txtOtherClipView));
		assertEquals("06:48", text(row, R.id.txtOtherClipTimer));
		// Under an hour the timer shows minutes and seconds; an hour or more adds hours, as in
		// 01:05:12.
		assertEquals("01:05:12", text(row(list, 4), R.id.txtOtherClipTimer));
		ImageView thumbnail = row.findViewById(R.id.imgViewClipImage);
		// The thumbnail arrives through the loader's thread pool and a main-looper post, so the
		// test polls.
		waitFor(() -> thumbnail.getDrawable() != null);
	}

	@Test
	public void orderTabsTurnBoldAndReloadFromPageOne() throws Exception {
		ClipListActivity list = openFirstCategory();
		Button byNew = list.findViewById(R.id.btnOrderByNew);
		Button byView = list.findViewById(R.id.btnOrderByView);
		Button hot = list.findViewById(R.id.btnGetHOT);
		// Moving to page two first lets the counts below prove that a tab starts again from page
		// one: 5 rows, not 7 or more.
		pull(list);
		loaded(list);

		byView.performClick();
		assertTrue(isBold(byView) && !isBold(byNew) && !isBold(hot));
		loaded(list);
		assertEquals(5, rows(list).getCount());
		assertEquals("Tiểu phẩm Tết vui", text(row(list, 0), R.id.txtOtherClipName));

		hot.performClick();
		assertTrue(isBold(hot) && !isBold(byView));
		loaded(list);
		// The hot list has three clips, fewer than a page.
		assertEquals(3, rows(list).getCount());
		assertEquals("Camera vui giấu kín", text(row(list, 0), R.id.txtOtherClipName));

		byNew.performClick();
		assertTrue(isBold(byNew) && !isBold(hot));
		loaded(list);
		assertEquals("Ảo thuật đường phố", text(row(list, 0), R.id.txtOtherClipName));

		// A tap while the previous order still loads lists the last order alone.
		byView.performClick();
		hot.performClick();
		loaded(list);
		assertEquals(3, rows(list).getCount());
		assertEquals("Camera vui giấu kín", text(row(list, 0), R.id.txtOtherClipName));
	}

	private static boolean isBold(Button button) {
		return button.getTypeface() != null && button.getTypeface().getStyle() == Typeface.BOLD;
	}

	@Test
	public void pullingUpAppendsTheNextPageUntilTheLast() throws Exception {
		ClipListActivity list = openFirstCategory();
		pull(list);
		loaded(list);
		assertEquals(7, rows(list).getCount());
		assertEquals("Mèo vui nhảy dây", text(row(list, 6), R.id.txtOtherClipName));

		// All seven clips are shown, so this pull asks for nothing: no progress shows and the
		// count holds.
		pull(list);
		assertEquals(View.GONE, list.findViewById(R.id.prbLoading).getVisibility());
		assertEquals(7, rows(list).getCount());
	}

	@Test
	public void searchListsMatchesHidesTabsAndPagesOn() throws Exception {
		ClipListActivity list = openFirstCategory();
		View search = list.findViewById(R.id.imgSearch);
		EditText field = list.findViewById(R.id.edtSearch);
		assertEquals(View.GONE, field.getVisibility());
		// The first tap only reveals the field; a second tap with text runs the search.
		search.performClick();
		assertEquals(View.VISIBLE, field.getVisibility());

		// Upper-case text still finds titles written in lower case.
		field.setText("VUI");
		search.performClick();
		assertEquals(View.GONE, field.getVisibility());
		// Search mode hides the order tabs along with the field.
		assertEquals(View.GONE, list.findViewById(R.id.lnLayoutTab).getVisibility());
		loaded(list);
		assertEquals(5, rows(list).getCount());
		assertEquals("Camera vui giấu kín", text(row(list, 0), R.id.txtOtherClipName));

		pull(list);
		loaded(list);
		// Search results page by five too: 5 rows, then 6 after a pull.
		assertEquals(6, rows(list).getCount());
		assertEquals("Mèo vui nhảy dây", text(row(list, 5), R.id.txtOtherClipName));
	}

	@Test
	public void searchRunsFromTheKeyboardActionAndNeverOnBlankText() {
		ClipListActivity list = openFirstCategory();
		View search = list.findViewById(R.id.imgSearch);
		EditText field = list.findViewById(R.id.edtSearch);
		search.performClick();

		// Whitespace-only text counts as blank. Neither the button nor the keyboard action
		// searches, the field stays open and the list mode stays clip-list.
		field.setText("   ");
		search.performClick();
		field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertEquals(View.VISIBLE, field.getVisibility());
		assertEquals(View.GONE, list.findViewById(R.id.prbLoading).getVisibility());
		assertEquals("clip-list", AppConfig.clipListType);

		field.setText("mèo");
		// The keyboard's search action runs the same search as the button.
		field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertEquals(View.GONE, field.getVisibility());
		assertEquals(View.GONE, list.findViewById(R.id.lnLayoutTab).getVisibility());
		loaded(list);
		assertEquals(1, rows(list).getCount());
		assertEquals("Mèo vui nhảy dây", text(row(list, 0), R.id.txtOtherClipName));
	}

	@Test
	public void tappingAClipOpensThePlayerForItsLink() {
		ClipListActivity list = openFirstCategory();
		// Position 0 of the list view is the pull-to-refresh header.
		assertPlayer(list, 2, Player2.class, "https://www.youtube.com/embed/hiddencam06", "6");
		assertPlayer(list, 4, Player2.class, "https://youtube.com/embed/laugh00004", "4");
		// Position 1 is row 0, clip 17, whose direct mp4 link goes to Player; embed links, with or
		// without www, go to Player2.
		assertPlayer(list, 1, Player.class, base + "/video/17.mp4", "17");

		MClipActivity home = startHome();
		LinearLayout newest = home.findViewById(R.id.lnLayoutClipNewest);
		// The home screen's newest strip chooses players by the same rule.
		newest.getChildAt(2).findViewById(R.id.imgNewestItem).performClick();
		assertStarted(home, Player2.class, "https://www.youtube.com/embed/lasttrain15", "15");
		newest.getChildAt(1).findViewById(R.id.imgNewestItem).performClick();
		assertStarted(home, Player.class, base + "/video/16.mp4", "16");
	}

	private static void assertPlayer(ClipListActivity list, int position, Class<?> player, String clipUrl, String clipId) {
		// The view may be null here; position doubles as the row id.
		listView(list).performItemClick(null, position, position);
		assertStarted(list, player, clipUrl, clipId);
	}

	private static void assertStarted(android.app.Activity from, Class<?> player, String clipUrl, String clipId) {
		// Each call takes the next recorded start, so every assertion checks a new launch.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(player.getName(), intent.getComponent().getClassName());
		assertEquals(clipUrl, intent.getStringExtra("clipUrl"));
		assertEquals(clipId, intent.getStringExtra("clipId"));
	}

	@Test
	public void backArrowClosesTheList() {
		ClipListActivity list = openFirstCategory();
		list.findViewById(R.id.imageView2).performClick();
		// imageView2 acts as the back arrow and finishes the screen.
		assertTrue(list.isFinishing());
	}

	@Test
	public void badOrFailedListRepliesAddNothingAndHideTheProgress() throws Exception {
		// A pull that fails on the network is asked again by the next pull.
		ClipListActivity list = openFirstCategory();
		String api = AppConfig.apiUrl;
		// A port that is bound and then freed at once has nothing listening, so the pull fails on
		// connect.
		try (ServerSocket freed = new ServerSocket(0)) {
			AppConfig.apiUrl = "http://localhost:" + freed.getLocalPort() + "/api?app=gallery";
		}
		pull(list);
		loaded(list);
		assertEquals(5, rows(list).getCount());
		AppConfig.apiUrl = api;
		// With the api restored, the same pull asks for page two again, because the failed page
		// was not counted.
		pull(list);
		loaded(list);
		assertEquals(7, rows(list).getCount());

		list = openFirstCategory();
		AppConfig.apiUrl = base + "/not-the-api?app=gallery";
		pull(list);
		// The progress shows while the request is pending; the reply that is not a clip list then
		// adds nothing.
		assertEquals(View.VISIBLE, list.findViewById(R.id.prbLoading).getVisibility());
		loaded(list);
		assertEquals(5, rows(list).getCount());

		server.stop(0);
		list.findViewById(R.id.btnOrderByView).performClick();
		loaded(list);
		// A tab clears the rows before it loads, so with the server stopped the list ends empty.
		assertEquals(0, rows(list).getCount());
	}
}
