/*
 * Runs the refresh button of both match screens against a local TurnierServer serving the JSON
 * files in stubs/turniere, then checks the stored data, the list, the toasts and that the progress
 * dialog and spinner are gone. AsyncTasks run at once on the calling thread and the main looper is
 * idled after the click, so every check sees the finished refresh.
 */
package com.zenriza.turnierplan6;

import static com.zenriza.turnierplan6.Turniere.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Paths;
import java.util.List;

import turnierserver.TurnierServer;

/** Refresh against the stand-in service from stubs/. */
@RunWith(RobolectricTestRunner.class)
public class RefreshTest {

	private HttpServer server;

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system pick a free port, so runs never collide on a fixed one.
		server = TurnierServer.start(0, Paths.get("stubs/turniere"));
		// The app appends the tournament id to json_url, so the URL ends in "id=" and points at
		// the local server's port.
		appData().edit().putString("json_url", "http://127.0.0.1:" + server.getAddress().getPort() + "/json/json.php?id=").commit();
		// Runs each AsyncTask inside execute, so the download is over before the click returns.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@After
	public void stopServer() {
		// Stopping with delay 0 frees the port at once; a test that already stopped the server
		// stops it again here.
		server.stop(0);
	}

	private static void aktualisieren(Activity activity) {
		activity.findViewById(R.id.btn_aktualisieren).performClick();
		// Idling runs the work the refresh posted to the main thread, such as the toast and the
		// new list.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Stores Sommercup with its first match not yet played, so the download shows in the list. */
	private static void altenStandSpeichern() throws Exception {
		// The first match's score1 is emptied so the stored data differs from the download, and
		// the extra "Alt" entry shows whether a refresh replaced all of turnierData.
		turnierData().edit().putString("Sommercup", json("1001").replace("\"score1\": \"2\"", "\"score1\": \"\""))
				.putString("Alt", "{}").commit();
		// Two ids, so a refresh downloads both 1001 and 1002.
		auswaehlen("Sommercup", "GroupsWithKO", "[\"1001\",\"1002\"]");
	}

	@Test
	public void refreshStoresAndShowsTheDownloadOnBothScreens() throws Exception {
		// Each screen gets the same fresh old data, so neither run depends on the other.
		for (Class<? extends Activity> screen : List.of(SingleMatchgroupActivity.class, AlleSpieleActivity.class)) {
			ShadowToast.reset();
			altenStandSpeichern();
			Activity activity = starten(screen, 0);
			ListView spiele = liste(activity, R.id.lv_singlematchgroup);
			assertEquals("", zelle(spiele, 0, R.id.spiele_t1));
			aktualisieren(activity);

			// After the refresh each download is stored under its tournament name, and 1002 also
			// under its id; "Alt" is gone, so old entries are removed.
			assertEquals(json("1001"), turnierData().getString("Sommercup", ""));
			assertEquals(json("1002"), turnierData().getString("Sommercup Finalrunde", ""));
			assertEquals(json("1002"), turnierData().getString("1002", ""));
			assertFalse(turnierData().contains("Alt"));
			assertEquals("[\"Sommercup\",\"Sommercup Finalrunde\"]", appData().getString("turnier_list", ""));
			// The same adapter now shows the downloaded score without restarting the screen.
			assertEquals("2", zelle(spiele, 0, R.id.spiele_t1));
			assertEquals("Spieldaten aktualisiert", ShadowToast.getTextOfLatestToast());
		}
	}

	/** The dialog and the action bar's spinner are gone after a refresh. */
	private static void assertRefreshEnded(Activity activity) {
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// A null action view on the refresh item means the spinner was taken off again.
		assertNull(shadowOf(activity).getOptionsMenu().findItem(R.id.menu_refresh).getActionView());
	}

	@Test
	public void aFailedDownloadEndsTheRefreshAndKeepsTheStoredData() throws Exception {
		List<Class<? extends Activity>> screens = List.of(SingleMatchgroupActivity.class, AlleSpieleActivity.class);
		for (Class<? extends Activity> screen : screens) {
			altenStandSpeichern();
			// the service knows no 4711: the last download stores nothing
			appData().edit().putString("id_list", "[\"1001\",\"4711\"]").commit();
			Activity activity = starten(screen, 0);
			aktualisieren(activity);
			assertEquals("2", zelle(liste(activity, R.id.lv_singlematchgroup), 0, R.id.spiele_t1));
			assertRefreshEnded(activity);
		}
		// With the server down every download fails, and the old empty score and the "Alt" entry
		// stay.
		server.stop(0); // every download fails
		for (Class<? extends Activity> screen : screens) {
			altenStandSpeichern();
			Activity activity = starten(screen, 0);
			aktualisieren(activity);
			assertTrue(turnierData().contains("Alt"));
			assertEquals("", zelle(liste(activity, R.id.lv_singlematchgroup), 0, R.id.spiele_t1));
			assertRefreshEnded(activity);
		}
	}

	@Test
	public void withoutAConnectionTheStoredDataStays() throws Exception {
		altenStandSpeichern();
		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// No active network makes ConnectionDetector answer false, so the refresh only shows a
		// toast and stores nothing.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		for (Class<? extends Activity> screen : List.of(SingleMatchgroupActivity.class, AlleSpieleActivity.class)) {
			ShadowToast.reset();
			aktualisieren(starten(screen, 0));
			assertEquals("Keine Internetverbindung", ShadowToast.getTextOfLatestToast());
			assertTrue(turnierData().contains("Alt"));
		}
	}

	@Test
	public void aFinalRoundShowsItsMatchesAndTableAlsoAfterARefresh() throws Exception {
		speichern("Sommercup", "1001");
		auswaehlen("Sommercup", "GroupsWithKO", "[\"1001\"]");
		// Group index 2 is the final round; the loop runs the checks once before and once after a
		// refresh, which must keep both lists.
		SingleMatchgroupActivity activity = starten(SingleMatchgroupActivity.class, 2);
		for (int lauf = 0; lauf < 2; lauf++) {
			ListView spiele = liste(activity, R.id.lv_singlematchgroup);
			assertEquals(1, spiele.getAdapter().getCount());
			assertEquals("Sieger Gruppe A", zelle(spiele, 0, R.id.spiele_m1));
			ListView tabelle = liste(activity, R.id.listview_grouptable);
			assertEquals(2, tabelle.getAdapter().getCount());
			assertEquals("Sieger Gruppe B", zelle(tabelle, 1, R.id.gt_team));
			aktualisieren(activity);
		}
	}

	@Test
	public void predecessorWarningOnlyWhenThePredecessorIsMissing() throws Exception {
		speichern("Sommercup Finalrunde", "1002");
		// Id 1001 is listed but not stored, so opening the final round warns; the refresh
		// downloads 1001, and the warning is not shown again.
		auswaehlen("Sommercup Finalrunde", "leer", "[\"1001\",\"1002\"]");
		SingleMatchgroupActivity activity = starten(SingleMatchgroupActivity.class, 0);
		assertEquals("Vorgängerturnier nicht gefunden", ShadowToast.getTextOfLatestToast());
		assertEquals("FC Nord", zelle(liste(activity, R.id.lv_singlematchgroup), 0, R.id.spiele_m1));

		ShadowToast.reset();
		aktualisieren(activity);
		assertFalse(ShadowToast.showedToast("Vorgängerturnier nicht gefunden"));
		assertEquals("Spieldaten aktualisiert", ShadowToast.getTextOfLatestToast());
	}
}
