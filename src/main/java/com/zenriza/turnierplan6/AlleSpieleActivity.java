/*
 * Shows the matches and a rank table for one part of the current tournament, built from tournament
 * JSON kept in SharedPreferences. At start the activity takes a title and a selector from the
 * Intent, looks up the current tournament's stored JSON and hands it to getSpieleFromJSON. That
 * method returns the match list for one ListView and, as a side effect, fills the rank table
 * ListView and hides columns the data lacks. A refresh, from the button or the action bar item,
 * checks connectivity first. A background task then downloads the JSON for every stored tournament
 * id, rewrites turnierData and the name list in appData, and renders the current tournament again
 * on the UI thread. The appData key current_turnier names the turnierData entry that every render
 * reads, which ties the download step to the display step.
 */
package com.zenriza.turnierplan6;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as its own click listener for the refresh button; its touch callback returns false, so
 * touches go on to the views' normal handling.
 */
public class AlleSpieleActivity extends Activity implements
		View.OnClickListener, View.OnTouchListener {

	private ArrayList<String> groupnames;

	/**
	 * Null until onCreateOptionsMenu runs, which setRefreshActionButtonState checks before
	 * touching the refresh item.
	 */
	private Menu optionsMenu;

	private Context context;
	private ArrayList<Bitmap> logos;
	private String turnier_id;
	private ArrayList<HashMap<String, String>> wg;

	private String text;

	private HashMap<String, String> mapping;

	/**
	 * appData holds the id list, the current tournament name, the optional download URL prefix and
	 * the downloaded name list.
	 */
	public static final String APP_PREFS_NAME = "appData";
	private SharedPreferences appData;
	/**
	 * turnierData holds each tournament's raw JSON, keyed by name and by id, and base64 logo
	 * strings keyed by logoId.
	 */
	private SharedPreferences turnierData;
	public static final String TURNIER_PREFS_NAME = "turnierData";
	ConnectionDetector cd;

	private Button btn_aktualisieren;
	private ListView lv;
	private ListView listview_grouptable;
	private TableRow tableRow1;
	private TextView tv_n;
	/**
	 * tv_ views are the rank table headers in the activity layout; each is hidden together with
	 * its gt_ counterpart.
	 */
	private TextView tv_pkt, tv_s, tv_u;
	private TextView tv_td;
	private TextView tv_sp, tv_t;
	private TextView gt_n;
	private TextView gt_pkt, gt_s, gt_u;
	private TextView gt_td;
	private TextView gt_sp, gt_t;

	/**
	 * Keys of the bet values in a match object; when a key is missing the bet shows as "-".
	 */
	private String TAG_TIPM1 = "match_team_1_bet";
	private String TAG_TIPM2 = "match_team_2_bet";

	/**
	 * appData key whose value is the tournament name used as the key into turnierData.
	 */
	private String TURNIER_PREFS_ID = "current_turnier";
	private String TURNIER_PREFS_MODUS = "modus";

	private String modus;
	/**
	 * Scratch object that getSpieleFromJSON overwrites for each match before adding it to
	 * soccer_games.
	 */
	private Spiel spiel;
	private SingleMatchgroupGroupGamesAdapter adapter;
	private TableLayout tableLayout1;
	private Boolean liga;

	/**
	 * spielgruppe selects what is shown: -1 reads the final standings, -2 hides the match list and
	 * shows the first inner rank table, and 0 or more picks a rank table by index.
	 */
	private int spielgruppe, groupId;

	private List<Spiel> soccer_games;

	Boolean isInternetPresent = false;
	private ArrayList<String> id_list;
	private ProgressDialog pd;

	public static final String APP_PREFS_MODUS = "modus";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ActivityHelper.initialize(this);

		setContentView(R.layout.activity_matchesofgroups);

		Intent intent = this.getIntent();

		text = intent.getStringExtra("Titel");
		// With no extra the selector is 0, the first group.
		spielgruppe = intent.getIntExtra("spielgruppe", 0);

		btn_aktualisieren = (Button) findViewById(R.id.btn_aktualisieren);
		
		tableRow1 = (TableRow) findViewById(R.id.tableRow1);
		
        tv_sp = (TextView) findViewById(R.id.tv_sp);
        tv_t = (TextView) findViewById(R.id.tv_t);
        tv_td = (TextView) findViewById(R.id.tv_td);
        
        tv_pkt = (TextView) findViewById(R.id.tv13);
        tv_s = (TextView) findViewById(R.id.tv14);
        tv_u = (TextView) findViewById(R.id.tv15);
        tv_n = (TextView) findViewById(R.id.tv16);

		btn_aktualisieren.setOnClickListener(this);
		
		// gruppentabelle
		LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The row is inflated without a parent and kept only for its gt_ views; the rows the
        // SimpleAdapter shows are separate inflations of the same layout.
        View v = vi.inflate(R.layout.activity_grouptable_item, null);
        
        gt_pkt = (TextView) v.findViewById(R.id.gt_pkt);
        gt_s = (TextView) v.findViewById(R.id.gt_s);
        gt_u = (TextView) v.findViewById(R.id.gt_u);
        gt_n = (TextView) v.findViewById(R.id.gt_n);
        gt_sp = (TextView) v.findViewById(R.id.gt_sp);
        gt_t = (TextView) v.findViewById(R.id.gt_t);
        gt_td = (TextView) v.findViewById(R.id.gt_td);		
		
		liga = false;
		
		getActionBar().setTitle(text);

		lv = (ListView) findViewById(R.id.lv_singlematchgroup);
		listview_grouptable = (ListView) findViewById(R.id.listview_grouptable);
		tableLayout1 = (TableLayout) findViewById(R.id.tableLayout1);
		
		// Selector -2 shows only the rank table, so the match list is hidden from the start.
		if(spielgruppe == -2){
			lv.setVisibility(View.GONE);
		}

		context = this;

		cd = new ConnectionDetector(getApplicationContext());

		appData = getSharedPreferences(APP_PREFS_NAME, Context.MODE_PRIVATE);

		String json_ids = appData.getString("id_list", "leer");
		modus = appData.getString(TURNIER_PREFS_MODUS, "leer");

		// The id list is stored as a JSON array of strings; the refresh task downloads one
		// tournament per entry.
		id_list = new Gson().fromJson(json_ids,
				new TypeToken<ArrayList<String>>() {
				}.getType());

		turnierData = getSharedPreferences(TURNIER_PREFS_NAME, Context.MODE_PRIVATE);

		tableLayout1.setVisibility(View.GONE);
		
		// The current tournament's name is the key under which its JSON sits in turnierData.
		current_turnier = appData.getString(TURNIER_PREFS_ID, "leer");
		String json = turnierData.getString(current_turnier, "leer");

		// "leer" is the default for a tournament with no stored data, for example one that the
		// last refresh did not download.
		if (json.equals("leer")) {
			Toast.makeText(context, "Bitte App neu starten", Toast.LENGTH_SHORT)
					.show();
		} else {
			showOfflineData(json);
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Kept so setRefreshActionButtonState can later find the refresh item.
		optionsMenu = menu;

		getMenuInflater().inflate(R.menu.menu_refresh, menu);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == R.id.menu_refresh) {
			// Consumes the event so the superclass does not handle the refresh item as well.
			refresh();
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * While refreshing, the refresh item shows an indeterminate progress layout in place of its
	 * icon; passing false puts the icon back.
	 */
	public void setRefreshActionButtonState(final boolean refreshing) {
		if (optionsMenu != null) {
			final MenuItem refreshItem = optionsMenu
					.findItem(R.id.menu_refresh);
			if (refreshItem != null) {
				if (refreshing) {
					refreshItem
							.setActionView(R.layout.actionbar_indeterminate_progress);
				} else {
					refreshItem.setActionView(null);
				}
			}
		}
	}

	@Override
	public void onClick(View view) {

		if (view.getId() == R.id.btn_aktualisieren) {
			// The button and the menu item both go through refresh, so both share the connectivity
			// check.
			refresh();
		}
	}

	// Korrigiert das Datumsformat für Europa (TT.MM.JJ)
	public String fixDateAndTimeString(String date_time) {
		// Expects the form yyyy-MM-dd HH:mm:ss; a string shorter than 13 characters makes
		// substring throw StringIndexOutOfBoundsException.
		String withoutSeconds = date_time.substring(0, date_time.length() - 3);

		// Trace: "yyyy-MM-dd HH:mm:ss" loses ":ss", then takes dd (chars 8–9), MM (5–6), yy (2–3)
		// and the rest from index 10, " HH:mm", giving "dd.MM.yy HH:mm".
		StringBuilder output = new StringBuilder().append(withoutSeconds.substring(8, 10))
				.append(".").append(withoutSeconds.substring(5, 7)).append(".")
				.append(withoutSeconds.substring(2, 4)).append(withoutSeconds.substring(10));

		return output.toString();
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return false;
	}
	
	public void refresh(){
		// Without a connection nothing starts and the shown data stays as it is.
		isInternetPresent = cd.isConnectingToInternet();

		if (isInternetPresent) {

			// The progress state set here is cleared again in onPostExecute.
			setRefreshActionButtonState(true);

			new MyAsyncTask_alleTurniereLaden().execute();
		} else {
			Toast.makeText(context, "Keine Internetverbindung",
					Toast.LENGTH_SHORT).show();
		}
	}
	/**
	 * Name of the current tournament, read again from appData after each refresh.
	 */
	private String current_turnier;
	public void showOfflineData(String json){
		// getSpieleFromJSON also replaces the rank table adapter, so this one call refreshes both
		// lists.
		adapter = new SingleMatchgroupGroupGamesAdapter(context, getSpieleFromJSON(json));
		lv.setAdapter(adapter);
		adapter.notifyDataSetChanged();
	}
	
	private class MyAsyncTask_alleTurniereLaden extends
			AsyncTask<String, String, Void> {

		/**
		 * This dialog is replaced in onPreExecute by one with the dark device theme before it is
		 * ever shown.
		 */
		private ProgressDialog progressDialog = new ProgressDialog(
				AlleSpieleActivity.this.context);

		/**
		 * Both fields belong to the task and are reused for every id in the loop.
		 */
		InputStream inputStream = null;
		String result = "";

		/**
		 * Names of the tournaments stored during this run; its size also tells the loop when the
		 * first one is stored.
		 */
		private ArrayList<String> turniername_list = new ArrayList<String>();

		protected void onPreExecute() {

			progressDialog = new ProgressDialog(AlleSpieleActivity.this.context,
					AlertDialog.THEME_DEVICE_DEFAULT_DARK);
			progressDialog.setMessage("Lade Turniere...");

			progressDialog.setIndeterminate(true);
			progressDialog.show();

			// Cancelling the dialog cancels the task; AsyncTask then calls onCancelled in place of
			// onPostExecute.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					// actual cancelling of the AsyncTask
					MyAsyncTask_alleTurniereLaden.this.cancel(true);
				}

			});

		}

		/**
		 * Runs off the UI thread, so it only downloads and writes preferences; views are touched
		 * only in onPostExecute.
		 */
		protected Void doInBackground(String... arg0) {

			
			for (String turn_id : id_list) {
				// Resetting result for each id keeps one tournament's response from being stored
				// under the next id when that download fails.
				result = "";
				
				// The stored "json_url" prefix, or the built-in default when none is stored, with
				// the tournament id appended.
				String url = appData.getString("json_url", "https://www.meinturnierplan.de/json/json.php?id=") + turn_id;
				
				ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

				try {
					HttpClient httpclient = new DefaultHttpClient();
					HttpPost httppost = new HttpPost(url);
					// The POST carries an empty form body; the tournament is selected only by the
					// id in the URL.
					httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
					HttpResponse response = httpclient.execute(httppost);
					HttpEntity entity = response.getEntity();
					inputStream = entity.getContent();
					// json is UTF-8 by default
				} catch (UnsupportedEncodingException e) {
					Log.e("UnsupportedEncodingExc", e.toString());
					e.printStackTrace();
				} catch (ClientProtocolException e) {
					Log.e("ClientProtocolException", e.toString());
					e.printStackTrace();
				} catch (IllegalStateException e) {
					Log.e("IllegalStateException", e.toString());
					e.printStackTrace();
				} catch (IOException e) {
					Log.e("IOException", e.toString());
					e.printStackTrace();
				}
				try {
					// Any failure here, including a stream left over from a failed request, is
					// logged and leaves result empty, so that id is skipped below.
					BufferedReader reader = new BufferedReader(
							new InputStreamReader(inputStream, "utf-8"), 8);
					StringBuilder sb = new StringBuilder();
					String line = null;
					while ((line = reader.readLine()) != null)
						sb.append(line + "\n");
					inputStream.close();
					result = sb.toString();
				} catch (Exception e) {
					Log.e("StriBuild&BuffRea",
							"Error converting result " + e.toString());
				}

				// Only a substring check; a body that contains "name" but is not a JSON object
				// with a name field throws JSONException and is skipped.
				if (result.contains("name")) {
					JSONObject json;
					try {
						json = new JSONObject(result);
						String resultName = json.getString("name");
						// HTML entities in the name are decoded first, so the stored key and the
						// name list hold plain text.
						resultName = StringEscapeUtils.unescapeHtml4(resultName);
						
						turniername_list.add(resultName);

						SharedPreferences.Editor editDataList = turnierData
								.edit();
						// The first tournament stored wipes every stored tournament and every
						// cached logo, since both live in this preferences file. A download that
						// stores nothing leaves them as they are.
						if (turniername_list.size() == 1) {
							editDataList.clear();
						}
						// Tournaments are keyed by their unescaped name, which current_turnier
						// holds, and by id, which the predecessor lookups use. Two tournaments
						// with the same name overwrite each other's name entry here.
						editDataList.putString(resultName,
								result);
						editDataList.putString(turn_id, result);
						// Committed once per tournament, so tournaments stored before a later
						// failure stay stored.
						editDataList.commit();

					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			} //<- hier endet die FOR-SCLEIFE
			return null;
		}

		/**
		 * Runs on the UI thread after every download has been tried, whether any succeeded or not.
		 */
		protected void onPostExecute(Void v) {

			// When no tournament was stored, the name list, the stored data and the shown lists
			// all stay as they were.
			if (!turniername_list.isEmpty()) {

				Gson gson = new Gson();
				// The names are saved as a JSON array of strings under "turnier_list", in download
				// order.
				String json_list = gson.toJson(turniername_list);
				SharedPreferences.Editor editDataList = appData.edit();
				editDataList.putString("turnier_list", json_list);
				editDataList.commit();

				current_turnier = appData.getString(TURNIER_PREFS_ID, "leer");
				turnierData = getSharedPreferences(TURNIER_PREFS_NAME, Context.MODE_PRIVATE);
				// If the current tournament was not among those just stored, the clear above
				// removed its entry, so json is "leer", parsing fails inside getSpieleFromJSON and
				// the match list becomes empty.
				String json = turnierData.getString(current_turnier, "leer");
				modus = appData.getString(TURNIER_PREFS_MODUS, "leer");

				adapter = new SingleMatchgroupGroupGamesAdapter(context, getSpieleFromJSON(json));
				lv.setAdapter(adapter);
				adapter.notifyDataSetChanged();

				Toast.makeText(context, "Spieldaten aktualisiert", Toast.LENGTH_SHORT).show();
			}
			// Reached in both outcomes, so the progress icon and the dialog always go away.
			setRefreshActionButtonState(false);
			
			progressDialog.dismiss();
		}
	}
	
	/**
	 * Builds the match list from one tournament's JSON and, as side effects, rebuilds the rank
	 * table adapter and hides header and row columns; it touches views, so it must run on the UI
	 * thread, as it does from onCreate and onPostExecute.
	 */
	public List<Spiel> getSpieleFromJSON(String result){
		//gamelist aufbauen
		
		soccer_games = new ArrayList<Spiel>();
		// A final stage lowers this copy below; the caller's choice in the field stays.
		int spielgruppe = this.spielgruppe;
		
		JSONObject json;
		try {
			json = new JSONObject(result);

			// Missing match and rank arrays default to empty, so a tournament without them just
			// yields fewer rows.
			JSONArray groupGames = new JSONArray("[]"); // standard definieren, falls sich nicht im JSONObject befindet
			if(json.has("groupMatches")) {
				groupGames = json.getJSONArray("groupMatches");
			}
			
			JSONArray finalGames = new JSONArray("[]");
			if(json.has("finalMatches")) {
				finalGames = json.getJSONArray("finalMatches");
			}
			
			// teams and fields are required; without them JSONException ends the method with an
			// empty list and the rank table unchanged.
			JSONArray teams = json.getJSONArray("teams");
			JSONArray fields = json.getJSONArray("fields");
			JSONArray rankTable = new JSONArray("[]");
			
			JSONArray groupRankTables = new JSONArray("[]");
			if(json.has("groupRankTables")){
				groupRankTables = json.getJSONArray("groupRankTables");
				
			}
			JSONArray finalRankTables = new JSONArray("[]");
			if(json.has("finalRankTables")){
				finalRankTables = json.getJSONArray("finalRankTables");
			}
			
			boolean finalStage = false;
			// Selector -1 reads the single "finalRankTable" array, which is separate from the
			// plural finalRankTables.
			if(spielgruppe != -1){
				if(json.has("finalRankTables") && json.has("groupRankTables")){
					if(spielgruppe > 1){
						// This turns the selector into an index into finalRankTables: 2 reads
						// entry 0 and 3 reads entry 1.
						spielgruppe = spielgruppe - 2;
							// An index past the end makes getJSONArray throw JSONException, which
							// ends the method with no games listed.
							rankTable = finalRankTables.getJSONArray(spielgruppe);
							finalStage = true;
					}else{
						rankTable = groupRankTables.getJSONArray(spielgruppe);
					}
					
					
				}else{
					if(liga){
						//liga
						rankTable = json.getJSONArray("groupRankTables");
					}else if(spielgruppe < groupRankTables.length()){
						rankTable = groupRankTables.getJSONArray(spielgruppe);
					}				
				}
			}else{
				//endstand
				rankTable = json.getJSONArray("finalRankTable");
			}
			

			ArrayList<String> teamNames = new ArrayList<String>();
			logos = new ArrayList<Bitmap>();
			ArrayList<String> fieldNames = new ArrayList<String>();

			// Platzhalter für Teams ohne Logo
			Bitmap bmp = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
		
				
			for (int i = 0; i < teams.length(); i++) {
				// Names are converted from HTML to plain text; a team's position in this list is
				// its teamId, and likewise fieldId indexes fieldNames.
				teamNames.add(Html.fromHtml(teams.getJSONObject(i).getString("name")).toString());
			}
			for (int i = 0; i < fields.length(); i++) {
				fieldNames.add(Html.fromHtml(fields.getJSONObject(i).getString("name")).toString());
			}

			// In the final stage this loop runs over final matches, otherwise over group matches;
			// the loop further down then appends every final match.
			for (int i = 0; i < (finalStage ? finalGames : groupGames).length(); i++) {
				
				JSONObject spieleRunde = null; 
				if(finalStage){
					spieleRunde = finalGames.getJSONObject(i);
				}else{
					spieleRunde = groupGames.getJSONObject(i);
				}
				
				if(spieleRunde.has("groupId")){
					groupId = spieleRunde.getInt("groupId");
					if(groupId == spielgruppe){
					}
				}
				
				if(spieleRunde.has("matchDay")){
					groupId = spieleRunde.getInt("matchDay");
					if(groupId == spielgruppe){
					}
				}

//				spiel erstellen und mit Inhalten füllen

				spiel = new Spiel();
				spiel.setId(spieleRunde.getInt("displayId"));
				spiel.setSpielDatum(fixDateAndTimeString(spieleRunde.getString("dateAndTime")) + "  |  Spiel " + spieleRunde.getString("displayId"));
				// fieldId is a position in the fields array, so it must be below fields.length().
				spiel.setAustragungsOrt(fieldNames.get(spieleRunde.getInt("fieldId")));
				spiel.setGruppe("");
				// Team 1's name is settled in three steps, later ones winning: an id past the team
				// list gives "spielfrei", sourceTeam1 overrides that, and a valid id overrides
				// both; with 4 teams, id 5 plus sourceTeam1 shows sourceTeam1, and id 2 shows
				// teamNames[2].
				if(spieleRunde.has("team1Id")){
					if(spieleRunde.getInt("team1Id") >= teamNames.size()){
						spiel.setMannschaftName1("spielfrei");
					}	
				}
				if(spieleRunde.has("sourceTeam1")){
					spiel.setMannschaftName1(spieleRunde.getString("sourceTeam1"));
				}
				if (spieleRunde.has("team1Id") && spieleRunde.getInt("team1Id") < teamNames.size()){
					spiel.setMannschaftName1(teamNames.get(spieleRunde.getInt("team1Id")));
				}	
				// optString yields an empty string when the match has no score yet.
				spiel.setToreM1(spieleRunde.optString("score1"));
				
				if(spieleRunde.has("team2Id")){
					if (spieleRunde.getInt("team2Id") >= teamNames.size()){
						spiel.setMannschaftName2("spielfrei");						
					}
				}
				if(spieleRunde.has("sourceTeam2")){
					spiel.setMannschaftName2(spieleRunde.getString("sourceTeam2"));
				}
				if (spieleRunde.has("team2Id") && spieleRunde.getInt("team2Id") < teamNames.size()){
					spiel.setMannschaftName2(teamNames.get(spieleRunde.getInt("team2Id")));
				}
				spiel.setToreM2(spieleRunde.optString("score2"));
				spiel.setPlayerTippMannschaft1(spieleRunde.optString(TAG_TIPM1, "-"));
				spiel.setPlayerTippMannschaft2(spieleRunde.optString(TAG_TIPM2, "-"));
				spiel.setPoints("");
				
				if(spieleRunde.has("team1Id")){
					if(spieleRunde.getInt("team1Id") < teamNames.size()){
						JSONObject team = teams.getJSONObject(spieleRunde.getInt("team1Id"));
						// A logoId with no cached base64 string leaves flag 1 unset; only a team
						// with no logoId gets the placeholder.
						if(team.has("logoId")){
							String b64Flags= turnierData.getString(team.getString("logoId"), "");
							
							if(!b64Flags.equalsIgnoreCase("")){
								byte[] decodedString = Base64.decode(b64Flags, Base64.DEFAULT);
								Bitmap flagge = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
								spiel.setFlagge1(flagge);
							}
						}else{
							spiel.setFlagge1(bmp);	
						}
					}
				}
				
				if(spieleRunde.has("team2Id")){
					if(spieleRunde.getInt("team2Id") < teamNames.size()){
						JSONObject team = teams.getJSONObject(spieleRunde.getInt("team2Id"));
						
						// Team 2's logo also needs a connection at this moment; offline it gets
						// the placeholder even when the logo is cached.
						isInternetPresent = cd.isConnectingToInternet();
						
						if(team.has("logoId") && isInternetPresent){
							String b64Flags= turnierData.getString(team.getString("logoId"), "");
							
							if(!b64Flags.equalsIgnoreCase("")){
								byte[] decodedString = Base64.decode(b64Flags, Base64.DEFAULT);
								Bitmap flagge = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
								spiel.setFlagge2(flagge);
							}
						}else{
							spiel.setFlagge2(bmp);	
						}
					}
				}
//				spiel abschließen und in Listview eintragen
				soccer_games.add(spiel);
				
			}
			
		
			// Appends every final match after the first loop's matches, labelled by "title" when
			// present and by displayId otherwise.
			for (int i = 0; i < finalGames.length(); i++) {

				JSONObject spieleRunde = finalGames.getJSONObject(i);
				
//				spiel erstellen und mit Inhalten füllen

				spiel = new Spiel();
				spiel.setId(spieleRunde.getInt("displayId"));
				
				if(spieleRunde.has("title")){
					spiel.setSpielDatum(fixDateAndTimeString(spieleRunde.getString("dateAndTime")) + "  |  " + spieleRunde.getString("title"));
				}else{
					spiel.setSpielDatum(fixDateAndTimeString(spieleRunde.getString("dateAndTime")) + "  |  Spiel " + spieleRunde.getString("displayId"));
				}

				spiel.setAustragungsOrt(fieldNames.get(spieleRunde.getInt("fieldId")));

				if(spieleRunde.has("team1Id")){
					// team1Id is not range-checked here; without it, sourceTeam1 must be present
					// or getString throws JSONException.
					spiel.setMannschaftName1(StringEscapeUtils.unescapeHtml4(teamNames.get(spieleRunde.getInt("team1Id"))));
				}else{
					spiel.setMannschaftName1(StringEscapeUtils.unescapeHtml4(spieleRunde.getString("sourceTeam1")));
				}
				spiel.setToreM1(spieleRunde.optString("score1"));
				
				if(spieleRunde.has("team2Id")){
					spiel.setMannschaftName2(StringEscapeUtils.unescapeHtml4(teamNames.get(spieleRunde.getInt("team2Id"))));						
				}else{
					spiel.setMannschaftName2(StringEscapeUtils.unescapeHtml4(spieleRunde.getString("sourceTeam2")));
				}
				spiel.setToreM2(spieleRunde.optString("score2"));
				
				spiel.setPlayerTippMannschaft1(spieleRunde.optString(TAG_TIPM1, "-"));
				spiel.setPlayerTippMannschaft2(spieleRunde.optString(TAG_TIPM2, "-"));
				
				spiel.setPoints("");
				if(spieleRunde.has("team1Id")){
					JSONObject team = teams.getJSONObject(spieleRunde.getInt("team1Id"));

					
					// Team 2 below reuses this result without checking again; when a match has no
					// team1Id it reuses whatever value an earlier check left.
					isInternetPresent = cd.isConnectingToInternet();
					if(team.has("logoId") && isInternetPresent){
						String b64Flags= turnierData.getString(team.getString("logoId"), "");
						
						if(!b64Flags.equalsIgnoreCase("")){
							byte[] decodedString = Base64.decode(b64Flags, Base64.DEFAULT);
							Bitmap flagge = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
							spiel.setFlagge1(flagge);
						}
					}else{
						spiel.setFlagge1(bmp);	
					}
				}
				
				if(spieleRunde.has("team2Id")){
					JSONObject team = teams.getJSONObject(spieleRunde.getInt("team2Id"));
					if(team.has("logoId") && isInternetPresent){
						String b64Flags= turnierData.getString(team.getString("logoId"), "");
						
						if(!b64Flags.equalsIgnoreCase("")){
							byte[] decodedString = Base64.decode(b64Flags, Base64.DEFAULT);
							Bitmap flagge = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
							spiel.setFlagge2(flagge);
						}
					}else{
						spiel.setFlagge2(bmp);	
					}
				}
//				spiel abschließen und in Listview eintragen
				soccer_games.add(spiel);
				
				
					
			}
			
//	gruppentabelle
			
			ArrayList<HashMap<String, String>> placinglist = new ArrayList<HashMap<String, String>>();
			
			// Final standings hide every stat column, so only rank and team show even where points
			// or wins were stored.
			if(spielgruppe == -1){

				JSONArray endplacings = json.getJSONArray("finalRankTable");
				
				for(int i = 0; i < endplacings.length(); i++){
					
					JSONObject position = endplacings.getJSONObject(i);
					
					HashMap<String, String> trowData = new HashMap<String, String>();				
	                
					if(position.has("rank"))
	                trowData.put("rank", position.getString("rank"));
					
					if(position.has("teamId"))
	                trowData.put("team", StringEscapeUtils.unescapeHtml4(teamNames.get(position.getInt("teamId"))));
					
					if(position.has("points"))
	                trowData.put("ps", position.getString("points"));
					
					if(position.has("numLosts"))
	                trowData.put("ls", position.getString("numLosts"));
					
					if(position.has("numDraws"))
	                trowData.put("ds", position.getString("numDraws"));
					
	                if(position.has("numWins"))
	                trowData.put("ws", position.getString("numWins"));
					
	                tv_pkt.setVisibility(View.GONE);
	                gt_pkt.setVisibility(View.GONE);
	                tv_s.setVisibility(View.GONE);
	                gt_s.setVisibility(View.GONE);
	                tv_u.setVisibility(View.GONE);
	                gt_u.setVisibility(View.GONE);
	                tv_n.setVisibility(View.GONE);
	                gt_n.setVisibility(View.GONE);
	                tv_sp.setVisibility(View.GONE);
	                gt_sp.setVisibility(View.GONE);
	                tv_t.setVisibility(View.GONE);
	                gt_t.setVisibility(View.GONE);
	                tv_td.setVisibility(View.GONE);
	                gt_td.setVisibility(View.GONE);
	                
	                
	                
	                // i always equals the list size here, so this is an append.
	                placinglist.add(i, trowData);
	                

				}

			}
			//normale gruppen ohne subgruppen					
			else if (spielgruppe >= 0 && !liga ) {

				for (int i = 0; i < rankTable.length(); i++) {
					
					JSONObject position = rankTable.getJSONObject(i);
					
					HashMap<String, String> trowData = new HashMap<String, String>();				
	                
					if(position.has("rank"))
	                trowData.put("rank", position.getString("rank"));
					
					if(position.has("teamId"))
	                trowData.put("team", StringEscapeUtils.unescapeHtml4(teamNames.get(position.getInt("teamId"))));
					
					// sourceStr names a team only when the row has no teamId; a teamId row keeps
					// the name from the team list.
					if(position.has("sourceStr")){
						if(!position.has("teamId")){
							trowData.put("team", StringEscapeUtils.unescapeHtml4(position.getString("sourceStr")));
						}
					}
					
	                if(position.has("points"))
	                	trowData.put("ps", position.getString("points"));
	                else{
	                	tv_pkt.setVisibility(View.GONE);
		                gt_pkt.setVisibility(View.GONE);
	                }
					
					if(position.has("numLosts"))
	                trowData.put("ls", position.getString("numLosts"));
					else{
						tv_n.setVisibility(View.GONE);
		                gt_n.setVisibility(View.GONE);
					}
					
					if(position.has("numDraws"))
	                trowData.put("ds", position.getString("numDraws"));
					else{
						tv_u.setVisibility(View.GONE);
		                gt_u.setVisibility(View.GONE);
					}
					
	                if(position.has("numWins"))
	                trowData.put("ws", position.getString("numWins"));
	                else{
	                	tv_s.setVisibility(View.GONE);
		                gt_s.setVisibility(View.GONE);
	                }
	                
	                if(position.has("numMatches"))
	                trowData.put("sp", position.getString("numMatches"));
	                else{
	                	tv_sp.setVisibility(View.GONE);
		                gt_sp.setVisibility(View.GONE);
	                }
	                
	                // Goals are shown as own:other, so ownGoals 7 and otherGoals 3 give "7:3"; if
	                // either is missing the column is hidden.
	                if(position.has("ownGoals") && position.has("otherGoals"))
	                trowData.put("t", position.getString("ownGoals") + ":" + position.getString("otherGoals"));
	                else{
	                	tv_t.setVisibility(View.GONE);
		                gt_t.setVisibility(View.GONE);
	                }
	                
	                if(position.has("goalDiff"))
	                trowData.put("td", position.getString("goalDiff"));
	                else{
	                	tv_td.setVisibility(View.GONE);
		                gt_td.setVisibility(View.GONE);
	                }
	                
	                placinglist.add(i, trowData);
				}
			//gruppen mit subgruppen
			}else if(spielgruppe == -2){
				
				for (int i = 0; i < rankTable.getJSONArray(0).length(); i++) {
					
					JSONObject position = rankTable.getJSONArray(0).getJSONObject(i);
					
					HashMap<String, String> trowData = new HashMap<String, String>();
	                
					if(position.has("rank"))
	                trowData.put("rank", position.getString("rank"));
					
					if(position.has("teamId"))
	                trowData.put("team", StringEscapeUtils.unescapeHtml4(teamNames.get(position.getInt("teamId"))));
					
					if(position.has("sourceStr")){
						if(!position.has("teamId")){
							trowData.put("team", StringEscapeUtils.unescapeHtml4(position.getString("sourceStr")));
						}
					}
					
	                if(position.has("points"))
	                	trowData.put("ps", position.getString("points"));
	                else{
	                	tv_pkt.setVisibility(View.GONE);
		                gt_pkt.setVisibility(View.GONE);
	                }
					
					if(position.has("numLosts"))
	                trowData.put("ls", position.getString("numLosts"));
					else{
						tv_n.setVisibility(View.GONE);
		                gt_n.setVisibility(View.GONE);
					}
					
					if(position.has("numDraws"))
	                trowData.put("ds", position.getString("numDraws"));
					else{
						tv_u.setVisibility(View.GONE);
		                gt_u.setVisibility(View.GONE);
					}
					
	                if(position.has("numWins"))
	                trowData.put("ws", position.getString("numWins"));
	                else{
	                	tv_s.setVisibility(View.GONE);
		                gt_s.setVisibility(View.GONE);
	                }
	                
	                if(position.has("numMatches"))
	                trowData.put("sp", position.getString("numMatches"));
	                else{
	                	tv_sp.setVisibility(View.GONE);
		                gt_sp.setVisibility(View.GONE);
	                }
	                
	                if(position.has("ownGoals") && position.has("otherGoals"))
	                trowData.put("t", position.getString("ownGoals") + ":" + position.getString("otherGoals"));
	                else{
	                	tv_t.setVisibility(View.GONE);
		                gt_t.setVisibility(View.GONE);
	                }
	                
	                if(position.has("goalDiff"))
	                trowData.put("td", position.getString("goalDiff"));
	                else{
	                	tv_td.setVisibility(View.GONE);
		                gt_td.setVisibility(View.GONE);
	                }
	                
	                placinglist.add(i, trowData);
				}
				
			}
			

            // Each key fills the view id at the same position; a key missing from a row's map
            // shows as empty text. This local adapter shadows the field of the same name, which
            // holds the match list adapter.
            SimpleAdapter adapter = new SimpleAdapter(context, placinglist,
                    R.layout.activity_grouptable_item, new String[] { "rank", "team", "sp", "t", "td", "ps", "ws", "ds", "ls" }, new int[] {
                    R.id.gt_rank, R.id.gt_team, R.id.gt_sp, R.id.gt_t, R.id.gt_td, R.id.gt_pkt, R.id.gt_s, R.id.gt_u, R.id.gt_n});

            
            listview_grouptable.setAdapter(adapter);

            adapter.notifyDataSetChanged();
	
			
		} catch (JSONException e) {
			// After a JSON error the rank table keeps its previous adapter and the caller gets the
			// matches built so far.
			e.printStackTrace();
		}
		// The same list is also kept in soccer_games, which each call replaces with a new list.
		return soccer_games;		
	}
	
}
