/*
 * Starts AlleSpieleActivity on tournaments stored in SharedPreferences and checks the rows its
 * adapter builds, the flag drawn from a stored logo and the hidden rank table. The Turniere
 * helpers store the data and pick the current tournament before the screen starts, because the
 * activity reads them while it is created.
 */
package com.zenriza.turnierplan6;

import static com.zenriza.turnierplan6.Turniere.*;
import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AlleSpieleActivityTest {

	/** A 2 x 3 red PNG. */
	private static final String LOGO = "iVBORw0KGgoAAAANSUhEUgAAAAIAAAADCAIAAAA2iEnWAAAAEElEQVR4nGP4z8AARAwoFABE0AX7pM/egAAAAABJRU5ErkJggg==";

	@Test
	public void showsEveryGroupAndFinalMatchWithFlagsAndNoTable() throws Exception {
		speichern("Sommercup", "1001");
		// Stored under logo_fc_nord; the size check below shows that row 0's first flag is decoded
		// from this logo.
		turnierData().edit().putString("logo_fc_nord", LOGO).commit();
		auswaehlen("Sommercup", "GroupsWithKO", "[\"1001\"]");
		AlleSpieleActivity activity = starten(AlleSpieleActivity.class, 0);

		ListView spiele = liste(activity, R.id.lv_singlematchgroup);
		// All group matches and the final together make five rows, in one list with no group
		// split.
		assertEquals(5, spiele.getAdapter().getCount());
		assertEquals("TSV Ost", zelle(spiele, 1, R.id.spiele_m1));
		assertEquals("Platz 2", zelle(spiele, 1, R.id.spiel_ort));
		// Row 4 is the final, whose second team is still named by where it comes from.
		assertEquals("13.06.26 11:30  |  Finale", zelle(spiele, 4, R.id.betView_text_t2));
		assertEquals("Sieger Gruppe B", zelle(spiele, 4, R.id.spiele_m2));

		View zeile = spiele.getAdapter().getView(0, null, spiele);
		Bitmap flagge = ((BitmapDrawable) ((ImageView) zeile.findViewById(R.id.flagge1)).getDrawable()).getBitmap();
		assertEquals(2, flagge.getWidth());
		assertEquals(3, flagge.getHeight());
		// This screen never shows a rank table, whatever the modus.
		assertEquals(View.GONE, activity.findViewById(R.id.tableLayout1).getVisibility());
	}

	@Test
	public void aFinalStageWithoutGroupTablesListsItsMatches() throws Exception {
		speichern("Sommercup Finalrunde", "1002");
		// A tournament with no group tables still lists its single match.
		auswaehlen("Sommercup Finalrunde", "leer", "[\"1002\"]");
		ListView spiele = liste(starten(AlleSpieleActivity.class, 0), R.id.lv_singlematchgroup);
		assertEquals(1, spiele.getAdapter().getCount());
		assertEquals("TSV Ost", zelle(spiele, 0, R.id.spiele_m2));
	}
}
