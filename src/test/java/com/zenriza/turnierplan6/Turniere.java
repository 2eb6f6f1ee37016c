/*
 * Helpers shared by the screen tests: they write tournament JSON from stubs/turniere into the two
 * SharedPreferences files, pick the current tournament, start a screen with its extras and read
 * cell texts from a list's adapter. Data must be stored and selected before starten, because the
 * screens read it while they are created.
 */
package com.zenriza.turnierplan6;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/** Test helpers: the tournaments of stubs/turniere stored as the start screen would, and the screens started. */
final class Turniere {

	static SharedPreferences appData() {
		// Mode 0 is Context.MODE_PRIVATE; these are the preference files that the screens read.
		return RuntimeEnvironment.getApplication().getSharedPreferences("appData", 0);
	}

	static SharedPreferences turnierData() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("turnierData", 0);
	}

	static String json(String id) throws IOException {
		// The path is relative to the working directory, so tests must run from the project root.
		return new String(Files.readAllBytes(Paths.get("stubs/turniere", id + ".json")), StandardCharsets.UTF_8);
	}

	/** Stores tournament id under key in turnierData. */
	static void speichern(String key, String id) throws IOException {
		turnierData().edit().putString(key, json(id)).commit();
	}

	/** Makes current the current tournament, with the modus and the ids a refresh downloads. */
	static void auswaehlen(String current, String modus, String ids) {
		// id_list is the JSON array of ids that a refresh downloads.
		appData().edit().putString("current_turnier", current).putString("modus", modus).putString("id_list", ids).commit();
	}

	static <T extends Activity> T starten(Class<T> screen, int spielgruppe) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen)
				.putExtra("Titel", "Turnier").putExtra("spielgruppe", spielgruppe);
		// setup runs create, start and resume, and idling the looper then runs everything the
		// screen posted while starting.
		T activity = Robolectric.buildActivity(screen, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	static ListView liste(Activity activity, int id) {
		return (ListView) activity.findViewById(id);
	}

	/** The text of view id in the row at position, as the list's adapter makes it. */
	static String zelle(ListView list, int position, int id) {
		// A fresh row is built for each call with a null convertView, so the text does not depend
		// on which rows are on screen.
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
	}
}
