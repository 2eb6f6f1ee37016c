/*
 * Starts SingleMatchgroupActivity with stored tournaments and one modus per test, and checks the
 * match rows and the rank table its adapters build. Other cases cover a missing tournament, byes,
 * a team without a name, loading teams by id and the calendar entry a tapped match offers. Data is
 * stored and selected through the Turniere helpers before each start, since the activity reads it
 * while it is created.
 */
package com.zenriza.turnierplan6;

import static com.zenriza.turnierplan6.Turniere.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;

@RunWith(RobolectricTestRunner.class)
public class SingleMatchgroupActivityTest {

	@Test
	public void showsTheMatchesAndRankTableOfGroupZero() throws Exception {
		speichern("Sommercup", "1001");
		auswaehlen("Sommercup", "GroupsWithKO", "[\"1001\"]");
		// spielgruppe 0 selects the first group, which holds two matches and two teams.
		SingleMatchgroupActivity activity = starten(SingleMatchgroupActivity.class, 0);

		ListView spiele = liste(activity, R.id.lv_singlematchgroup);
		assertEquals(2, spiele.getAdapter().getCount());
		// Date and match label are joined by "  |  " in one cell.
		assertEquals("13.06.26 10:00  |  Spiel 1", zelle(spiele, 0, R.id.betView_text_t2));
		assertEquals("Platz 1", zelle(spiele, 0, R.id.spiel_ort));
		assertEquals("FC Nord", zelle(spiele, 0, R.id.spiele_m1));
		assertEquals("SV Süd", zelle(spiele, 0, R.id.spiele_m2));
		assertEquals("2", zelle(spiele, 0, R.id.spiele_t1));
		assertEquals("1", zelle(spiele, 0, R.id.spiele_t2));
		// "-" stands for a missing tip, while row 1 shows a given tip of 2.
		assertEquals("-", zelle(spiele, 0, R.id.tipp_m1));
		assertEquals("2", zelle(spiele, 1, R.id.tipp_m2));

		ListView tabelle = liste(activity, R.id.listview_grouptable);
		assertEquals(2, tabelle.getAdapter().getCount());
		assertEquals("FC Nord", zelle(tabelle, 0, R.id.gt_team));
		// FC Nord won 2:1, which gives 3 points and the goal ratio "2:1".
		assertEquals("3", zelle(tabelle, 0, R.id.gt_pkt));
		assertEquals("2:1", zelle(tabelle, 0, R.id.gt_t));
		assertEquals("SV Süd", zelle(tabelle, 1, R.id.gt_team));
	}

	@Test
	public void withoutStoredDataBothScreensAskForARestart() {
		// "Fehlt" is never stored, so both screens ask for a restart instead of showing a list.
		auswaehlen("Fehlt", "leer", "[]");
		starten(SingleMatchgroupActivity.class, 0);
		assertEquals("Bitte App neu starten", ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
		starten(AlleSpieleActivity.class, 0);
		assertEquals("Bitte App neu starten", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void koFinalOnlyShowsTheFinalMatchesAndTheFinalRanking() throws Exception {
		speichern("Sommercup", "1001");
		// KOFinalOnly lists only the final match, ranks all four teams and hides tv13.
		auswaehlen("Sommercup", "KOFinalOnly", "[\"1001\"]");
		SingleMatchgroupActivity activity = starten(SingleMatchgroupActivity.class, 0);

		ListView spiele = liste(activity, R.id.lv_singlematchgroup);
		assertEquals(1, spiele.getAdapter().getCount());
		assertEquals("13.06.26 11:30  |  Finale", zelle(spiele, 0, R.id.betView_text_t2));
		assertEquals("Sieger Gruppe A", zelle(spiele, 0, R.id.spiele_m1));
		ListView tabelle = liste(activity, R.id.listview_grouptable);
		assertEquals(4, tabelle.getAdapter().getCount());
		assertEquals("TSV Ost", zelle(tabelle, 1, R.id.gt_team));
		assertEquals(View.GONE, activity.findViewById(R.id.tv13).getVisibility());
	}

	@Test
	public void leagueTableOnlyHidesTheMatchList() throws Exception {
		speichern("Stadtliga", "1003");
		auswaehlen("Stadtliga", "OneGroup_League", "[\"1003\"]");
		// spielgruppe -2 with OneGroup_League hides the match list and keeps only the table of
		// three teams.
		SingleMatchgroupActivity activity = starten(SingleMatchgroupActivity.class, -2);

		assertEquals(View.GONE, activity.findViewById(R.id.lv_singlematchgroup).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.tableLayout1).getVisibility());
		ListView tabelle = liste(activity, R.id.listview_grouptable);
		assertEquals(3, tabelle.getAdapter().getCount());
		assertEquals("Grün-Weiß", zelle(tabelle, 2, R.id.gt_team));
		assertEquals("1:1", zelle(tabelle, 0, R.id.gt_t));
	}

	@Test
	public void aByeShowsSpielfreiOnBothScreens() throws Exception {
		speichern("Stadtliga", "1003");
		auswaehlen("Stadtliga", "leer", "[\"1003\"]");
		ListView spiele = liste(starten(SingleMatchgroupActivity.class, 0), R.id.lv_singlematchgroup);
		// Three teams play two matches per round, so one team has a bye, shown as "spielfrei" in
		// place of the missing opponent.
		assertEquals(2, spiele.getAdapter().getCount());
		assertEquals("Grün-Weiß", zelle(spiele, 1, R.id.spiele_m1));
		assertEquals("spielfrei", zelle(spiele, 1, R.id.spiele_m2));
		// Swapping the team ids moves the bye to the first team, which then reads "spielfrei"; the
		// stored data is reset afterwards.
		turnierData().edit().putString("Stadtliga", json("1003").replace("\"team1Id\": 2, \"team2Id\": 3", "\"team1Id\": 3, \"team2Id\": 2")).commit();
		assertEquals("spielfrei", zelle(liste(starten(SingleMatchgroupActivity.class, 0), R.id.lv_singlematchgroup), 1, R.id.spiele_m1));
		speichern("Stadtliga", "1003");

		spiele = liste(starten(AlleSpieleActivity.class, 0), R.id.lv_singlematchgroup);
		// The list of all matches shows both rounds, each with its bye.
		assertEquals(4, spiele.getAdapter().getCount());
		assertEquals("spielfrei", zelle(spiele, 1, R.id.spiele_m2));
		assertEquals("spielfrei", zelle(spiele, 2, R.id.spiele_m1));
		assertEquals("Blau-Weiß", zelle(spiele, 2, R.id.spiele_m2));
	}

	@Test
	public void aTeamWithoutANameShowsItsSource() throws Exception {
		// An empty name makes the row show the team's source text instead.
		turnierData().edit().putString("Finalrunde", json("1002").replace("{\"name\": \"TSV Ost\"}", "{\"name\": \"\", \"source\": \"Zweiter Gruppe B\"}")).commit();
		auswaehlen("Finalrunde", "leer", "[\"1002\"]");
		ListView spiele = liste(starten(SingleMatchgroupActivity.class, 0), R.id.lv_singlematchgroup);
		assertEquals("Zweiter Gruppe B", zelle(spiele, 0, R.id.spiele_m2));
	}

	@Test
	public void loadTeamsFromPredecessorReadsAStoredTournamentById() throws Exception {
		// Stored under the key "1001", so a lookup by id finds it; an id that is not stored gives
		// an empty array, not an error.
		speichern("1001", "1001");
		auswaehlen("1001", "leer", "[\"1001\"]");
		SingleMatchgroupActivity activity = starten(SingleMatchgroupActivity.class, 0);

		assertEquals("TSV Ost", activity.loadTeamsFromPredecessor("1001").getJSONObject(2).getString("name"));
		assertEquals(0, activity.loadTeamsFromPredecessor("4711").length());
	}

	@Test
	public void calendarEntryFromATappedMatch() throws Exception {
		speichern("Stadtliga", "1003");
		auswaehlen("Stadtliga", "leer", "[\"1003\"]");
		SingleMatchgroupActivity activity = starten(SingleMatchgroupActivity.class, 0);
		ListView spiele = liste(activity, R.id.lv_singlematchgroup);

		// Tapping a row asks for confirmation; only the positive button starts the calendar
		// intent.
		spiele.performItemClick(spiele.getChildAt(0), 0, 0);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("Dieses Spiel in deinen Kalender legen?", shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		Intent kalender = shadowOf(activity).getNextStartedActivity();
		// Parsed with the default time zone, so the start time matches the match date shown in the
		// list.
		long beginn = new SimpleDateFormat("dd.MM.yy HH:mm").parse("01.08.26 15:30").getTime();
		assertEquals(Intent.ACTION_EDIT, kalender.getAction());
		assertEquals("vnd.android.cursor.item/event", kalender.getType());
		assertEquals(beginn, kalender.getLongExtra("beginTime", 0));
		// The entry lasts 90 minutes: 90 times 60000 ms adds 5400000 ms to the start.
		assertEquals(beginn + 90 * 60000L, kalender.getLongExtra("endTime", 0));
		assertEquals("Sportpark", kalender.getStringExtra("eventLocation"));
		assertEquals("Blau-Weiß gegen Rot-Gelb", kalender.getStringExtra("title"));

		// The negative button closes the dialog without starting any activity.
		spiele.performItemClick(spiele.getChildAt(1), 1, 1);
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(activity).getNextStartedActivity());
	}
}
