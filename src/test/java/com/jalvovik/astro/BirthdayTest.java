/*
 * Drives the Facebook birthday screens end to end under Robolectric: a stored session opens the
 * friend list, the list's rows come from network fetches and group under date headers, and a row
 * opens the forecast screen. Each test first clears the static listener lists and fields that
 * activities leave behind, then reaches the list through openList, which stores a session before
 * building the activity. Failures and slow replies are staged by pointing the http.proxyPort
 * system property at a port that refuses connections or at a socket that never answers. Expected
 * forecast texts are read from the stubs/data files, keyed by the sign that signOf derives from a
 * date.
 */
package com.jalvovik.astro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import com.facebook.android.Facebook;
import com.facebook.android.SessionEvents;
import com.facebook.android.SessionStore;
import com.jalvovik.adapter.FbBdayListAdapter;
import com.jalvovik.database.DataHelper;
import com.jalvovik.util.FacebookUtil;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class BirthdayTest extends StubServerTest {

	/**
	 * Zodiac order from Aries, so index 4 is Leo and index 7 is Scorpio, matching the position
	 * extras used across the tests.
	 */
	private static final String[] SIGNS = { "Aries", "Taurus", "Gemini", "Cancer", "Leo", "Virgo", "Libra",
			"Scorpio", "Sagittarius", "Capricorn", "Aquarius", "Pisces" };
	/**
	 * LIMITS[m] is the last day of month m+1 (January at index 0) that still belongs to the sign
	 * before the one starting in that month; signOf uses it to choose between the two.
	 */
	private static final int[] LIMITS = { 19, 18, 20, 19, 20, 20, 22, 22, 22, 22, 21, 21 };

	/**
	 * Leo, daily type, position 4; every screen built here gets these extras, and
	 * loginOpensTheList checks that the sign is passed on.
	 */
	private final Intent mExtras = new Intent().putExtra("Zodiac", "Leo").putExtra("ZType", "DAILY").putExtra("position", 4);

	@Before
	public void resetStatics() throws Exception {
		// These static lists outlive each test; clearing them by reflection keeps listeners from
		// earlier tests out of this one, and lets the login test check that the auth list ends
		// empty.
		for (String name : new String[] { "mAuthListeners", "mLogoutListeners" }) {
			Field f = SessionEvents.class.getDeclaredField(name);
			f.setAccessible(true);
			((List<?>) f.get(null)).clear();
		}
		// The session, the held list and the connection are static as well; nulling them keeps one
		// test's values from carrying into the next.
		FacebookUtil.FacebookSession = null;
		BdayListActivity.holdList = null;
		DataHelper.CONNECTION = null;
	}

	/**
	 * Kept so that a test can destroy the first list screen after it opens a second one.
	 */
	private ActivityController<BdayListActivity> mListController;
	private BdayListActivity mList;

	/** Stores a Facebook session, or none when token is null. */
	private static void storeSession(String token) {
		Context app = RuntimeEnvironment.getApplication();
		Facebook fb = new Facebook(BdayListActivity.APP_ID);
		fb.setAccessToken(token);
		SessionStore.save(fb, app);
	}

	/** The list screen with a stored session, once its first ten rows are in. */
	private FbBdayListAdapter openList() {
		storeSession("token");
		// setup() takes the activity through create, start and resume, but the rows arrive later,
		// so the wait below polls until the adapter holds the first page of ten.
		mListController = Robolectric.buildActivity(BdayListActivity.class, mExtras).setup();
		mList = mListController.get();
		ListView list = mList.findViewById(R.id.playlists);
		// The reply's last friend has no birthday; the twelve others are stored.
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 10);
		return (FbBdayListAdapter) list.getAdapter();
	}

	/**
	 * Builds a fresh view for the first row whose name matches; if no row has that name, the test
	 * fails with the name as the message.
	 */
	private static View row(FbBdayListAdapter adapter, String name) {
		for (int i = 0; i < adapter.getCount(); i++)
			if (adapter.getItem(i).getSName().equals(name))
				return adapter.getView(i, null, null);
		throw new AssertionError(name);
	}

	/**
	 * Runs the step with the proxy pointed at a server that takes connections and answers none,
	 * then, once the step's own fetch has reached it, drops them; fails when the step waited for
	 * that server (it gives up after 10 s).
	 */
	private static void whileTheServerWaits(Runnable step) throws Exception {
		String port = System.getProperty("http.proxyPort");
		List<Socket> held = new CopyOnWriteArrayList<>();
		// Port 0 lets the system choose a free port, and the proxy setting is then pointed at it.
		ServerSocket silent = new ServerSocket(0);
		// Accepts every connection and keeps it open without reading or writing, so a fetch
		// through the proxy blocks waiting for a reply; closing the server makes accept throw,
		// which ends the loop.
		Thread holder = new Thread(() -> {
			try {
				while (true)
					held.add(silent.accept());
			} catch (IOException e) {
				// closed
			}
		});
		holder.start();
		// Backstop: if the step blocks on the silent server, closing everything after 10 s lets
		// the step return, and the 5 s assertion then fails instead of the test hanging. The
		// thread is a daemon, so it never keeps the JVM alive.
		Thread giveUp = new Thread(() -> {
			try {
				Thread.sleep(10000);
				silent.close();
				for (Socket s : held)
					s.close();
			} catch (Exception e) {
				// done
			}
		});
		giveUp.setDaemon(true);
		giveUp.start();
		try {
			System.setProperty("http.proxyPort", Integer.toString(silent.getLocalPort()));
			long start = System.nanoTime();
			// The server never answers, so a step that waits for its fetch on the calling thread
			// cannot return within the 5 s limit.
			step.run();
			assertTrue("the main thread waited for the server", System.nanoTime() - start < 5_000_000_000L);
			// A fetch thread that starts late would otherwise find the proxy setting put back.
			waitFor(() -> !held.isEmpty());
		} finally {
			// Closing the server ends the holder thread, and closing the held sockets makes the
			// pending fetches fail, so the step's failure path runs after this method returns; the
			// original port is restored last.
			silent.close();
			holder.join();
			for (Socket s : held)
				s.close();
			System.setProperty("http.proxyPort", port);
		}
	}

	private static String data(String file, String key, int field) throws IOException {
		for (String line : Files.readAllLines(Paths.get("stubs/data", file)))
			if (line.startsWith(key + "|"))
				return line.split("\\|")[field];
		throw new AssertionError(key);
	}

	/**
	 * Maps a date to its sign; a day past its month's limit moves one sign on. 5 August: month 8,
	 * 5 <= LIMITS[7] = 22, so (8+8) % 12 = 4, Leo. 25 January: 25 > 19, so (1+9) % 12 = 10,
	 * Aquarius.
	 */
	private static String signOf(Calendar c) {
		int month = c.get(Calendar.MONTH) + 1, day = c.get(Calendar.DAY_OF_MONTH);
		return SIGNS[(month + (day <= LIMITS[month - 1] ? 8 : 9)) % 12];
	}

	@Test
	public void loginOpensTheList() {
		BdayHomeActivity home = Robolectric.buildActivity(BdayHomeActivity.class, mExtras).setup().get();
		// Clicking login must store a session and start the list screen with the sign extra passed
		// on.
		home.findViewById(R.id.fblogin).performClick();
		Intent next = shadowOf(home).getNextStartedActivity();
		assertEquals(BdayListActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("Leo", next.getStringExtra("Zodiac"));
		// The session can be restored afterwards, which shows that the click saved one.
		assertTrue(SessionStore.restore(new Facebook(BdayHomeActivity.APP_ID), home));
	}

	@Test
	public void listShowsFriendsFromTodayUnderHeadersWithThumbnails() {
		FbBdayListAdapter adapter = openList();
		// Groups as "Title:name;name;" (a friend sharing today's date may join Asha).
		List<String> groups = new ArrayList<>();
		// A row with a title starts a new group, and every row's name is added to the last group,
		// so the first row must carry a title or set(-1, ...) throws.
		for (int i = 0; i < adapter.getCount(); i++) {
			if (adapter.getItem(i).getTitle() != null)
				groups.add(adapter.getItem(i).getTitle() + ":");
			groups.set(groups.size() - 1, groups.get(groups.size() - 1) + adapter.getItem(i).getSName() + ";");
		}
		Calendar today = Calendar.getInstance(), tomorrow = Calendar.getInstance();
		// On a month's last day, tomorrow's group is "Next Month", or "January" when today is in
		// December; on any other day it is "Tomorrow".
		tomorrow.add(Calendar.DAY_OF_MONTH, 1);
		// A birthday tomorrow in another month falls in the next month's group.
		String tomorrowTitle = tomorrow.get(Calendar.MONTH) == today.get(Calendar.MONTH) ? "Tomorrow"
				: today.get(Calendar.MONTH) < Calendar.DECEMBER ? "Next Month" : "January";
		assertTrue(groups.toString(), groups.get(0).startsWith("Today:") && groups.get(0).contains("Asha Verma;"));
		assertTrue(groups.toString(), groups.get(1).startsWith(tomorrowTitle + ":Rahul Mehta;"));

		// The thumbnail arrives from the picture server in place of the default icon.
		waitFor(() -> shadowOf(((ImageView) row(adapter, "Asha Verma").findViewById(R.id.imgt1)).getDrawable())
				.getCreatedFromResId() != R.drawable.icon2);

		// Scrolled to the end of the first ten rows, the list grows to every stored friend.
		ListView list = mList.findViewById(R.id.playlists);
		// The wait lets the list lay out until row 9 is the last one visible; the scroll-idle
		// callback is then called directly, and it must fetch the remaining rows, bringing the
		// count to all twelve stored friends.
		list.setSelection(9);
		waitFor(() -> list.getLastVisiblePosition() == 9);
		mList.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		waitFor(() -> adapter.getCount() == 12);
	}

	@Test
	public void friendsAreFetchedOffTheMainThreadAndAFailedFetchIsShown() throws Exception {
		// With a session stored, the screen goes straight to fetching friends, and that fetch
		// meets the silent server.
		storeSession("token");
		whileTheServerWaits(() -> Robolectric.buildActivity(BdayListActivity.class, mExtras).setup());
		// Once the held connection is dropped, the fetch fails; this must end in the no-data toast
		// with the loading dialog closed.
		waitFor(() -> "No data. Please check Internet Connectivity".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void loginOnTheListScreenShowsEachFriendOnceAndLeavesNoDialogNorListener() throws Exception {
		// The first screen fetches and stores the friends. The second, with a null token, must log
		// in and show those stored rows: ten of them, not a second copy of each.
		openList();
		// Within the hour of that fetch, with no session: the screen logs in and shows the stored friends.
		storeSession(null);
		ActivityController<BdayListActivity> again = Robolectric.buildActivity(BdayListActivity.class, mExtras).setup();
		ListView list = again.get().findViewById(R.id.playlists);
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
		assertEquals(10, list.getAdapter().getCount());
		for (Dialog d : ShadowDialog.getShownDialogs())
			assertFalse(d.isShowing());
		// Destroying both screens must remove every auth listener they added, leaving the static
		// list empty.
		mListController.destroy();
		again.destroy();
		Field f = SessionEvents.class.getDeclaredField("mAuthListeners");
		f.setAccessible(true);
		assertTrue(((List<?>) f.get(null)).isEmpty());
	}

	@Test
	public void forecastScreenOpensWhileThePictureLoads() throws Exception {
		// Clicking Asha's row gives the intent that the forecast screen receives; building that
		// screen while the server stays silent shows that its picture fetch does not block the
		// main thread.
		FbBdayListAdapter adapter = openList();
		row(adapter, "Asha Verma").findViewById(R.id.mtable1).performClick();
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		whileTheServerWaits(() -> Robolectric.buildActivity(BdayPredictionActivity.class, intent).setup());
	}

	@Test
	public void rowOpensBirthdayForecastWithYearAndDailyForecastWithout() throws IOException {
		// Asha's birthday is today, so her text is the entry for today's sign in signs.txt;
		// Rahul's is tomorrow, so his is the daily text for tomorrow's sign in forecasts.txt.
		FbBdayListAdapter adapter = openList();
		Calendar tomorrow = Calendar.getInstance();
		tomorrow.add(Calendar.DAY_OF_MONTH, 1);
		assertEquals(data("signs.txt", signOf(Calendar.getInstance()), 2), forecastOf(adapter, "Asha Verma", "100001"));
		assertEquals(data("forecasts.txt", signOf(tomorrow) + "|DAILY", 2), forecastOf(adapter, "Rahul Mehta", "100002"));
	}

	/**
	 * Clicks the named row and checks that the started intent targets the forecast screen with the
	 * friend's id. It then builds that screen, waits for its text, checks that the name and a
	 * picture are shown, and returns the text trimmed.
	 */
	private String forecastOf(FbBdayListAdapter adapter, String name, String id) {
		View r = row(adapter, name);
		r.findViewById(R.id.mtable1).performClick();
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(BdayPredictionActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(id, intent.getStringExtra("fbFriendId"));
		BdayPredictionActivity p = Robolectric.buildActivity(BdayPredictionActivity.class, intent).setup().get();
		TextView desc = p.findViewById(R.id.desc1);
		waitFor(() -> desc.getText().length() > 0);
		assertEquals(name, ((TextView) p.findViewById(R.id.team1)).getText().toString());
		assertNotNull(((ImageView) p.findViewById(R.id.imgt1)).getDrawable());
		return desc.getText().toString().trim();
	}

	@Test
	public void secondVisitWithinTheHourReusesTheStoredListAndItsThumbnails() throws IOException {
		// The real thumbnail must be in place before its width is recorded for comparison with the
		// second visit.
		FbBdayListAdapter first = openList();
		waitFor(() -> shadowOf(((ImageView) row(first, "Asha Verma").findViewById(R.id.imgt1)).getDrawable())
				.getCreatedFromResId() != R.drawable.icon2);
		int width = thumbnailWidth(first);
		// The socket is closed on leaving the block, so its port refuses connections and every
		// fetch on the second visit fails; the list and thumbnail must come from what the first
		// visit stored.
		try (ServerSocket closed = new ServerSocket(0)) {
			System.setProperty("http.proxyPort", Integer.toString(closed.getLocalPort()));
		}
		FbBdayListAdapter again = openList();
		assertEquals("Today", again.getItem(0).getTitle());
		assertEquals(width, thumbnailWidth(again));
	}

	/**
	 * Width of Asha's thumbnail bitmap; equal widths on both visits are taken to mean the stored
	 * thumbnail is shown again.
	 */
	private static int thumbnailWidth(FbBdayListAdapter adapter) {
		ImageView thumb = row(adapter, "Asha Verma").findViewById(R.id.imgt1);
		return ((BitmapDrawable) thumb.getDrawable()).getBitmap().getWidth();
	}
}
