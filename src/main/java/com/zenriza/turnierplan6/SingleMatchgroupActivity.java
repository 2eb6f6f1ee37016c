/*
 * Shows one match group of the current tournament. onCreate reads the group index from the intent
 * and the tournament mode from the app preferences. getSpieleFromJSON then turns the stored
 * tournament JSON into Spiel rows for the match list and into rank rows for the group table.
 * Tapping a match offers a calendar entry built from that row's texts and the parsed match length.
 * The refresh button and menu item start a background task that downloads each tournament id in
 * id_list, stores each reply that parses with a name in turnierData, and rebuilds both lists. The
 * fields spielgruppe, liga, duration and turnierData are shared by onCreate, the parser and the
 * task, so onCreate must set them before either of the others runs.
 */
package com.zenriza.turnierplan6;

import android.app.ActionBar;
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
import android.widget.AdapterView;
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
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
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
 * The activity is its own click and touch listener: onClick sends btn_aktualisieren to refresh,
 * and onTouch never consumes an event.
 */
public class SingleMatchgroupActivity extends Activity implements View.OnClickListener, View.OnTouchListener {

	/**
	 * Action bar title, taken from the Titel intent extra.
	 */
	private String text;
	private Button btn_aktualisieren;
	private TableRow tableRow1;
	private TextView tv_sp;
	private TextView tv_t;
	private TextView tv_td;
	private TextView tv_pkt;
	private TextView tv_s;
	private TextView tv_u;
	private TextView tv_n;
	private Menu optionsMenu;
	ConnectionDetector cd;
	/**
	 * Last connectivity result. refresh and the flag code in getSpieleFromJSON both overwrite it,
	 * and the final-round team 2 flag reads whatever value was left.
	 */
	Boolean isInternetPresent = false;
	private ProgressDialog pd;
	 public static final String TURNIER_PREFS_NAME = "turnierData";
	 /**
	  * Key in appData, not in turnierData. Its value is the name of the tournament on show, and
	  * that name is in turn the key of the tournament's JSON in turnierData.
	  */
	 private String TURNIER_PREFS_ID = "current_turnier";
	 private String TAG_TIPM1 = "match_team_1_bet";
	 private String TAG_TIPM2 = "match_team_2_bet";
	 public static final String APP_PREFS_NAME = "appData";
	 public static final String APP_PREFS_MODUS = "modus";
	 private String TURNIER_PREFS_MODUS = "modus";
	 /**
	  * Name of the tournament on show. It is read in onCreate and read again after each download.
	  */
	 private String current_turnier;
	 private String modus;
	 private SharedPreferences appData;
	 /**
	  * Holds each downloaded tournament's JSON twice, once under its name and once under its id,
	  * plus any Base64 logos stored under their logoId.
	  */
	 private SharedPreferences turnierData;
	 private SingleMatchgroupGroupGamesAdapter adapter;
	 private ArrayList<String> groupnames;
	 /**
	  * Columns of a separately inflated rank row. getSpieleFromJSON hides them together with the
	  * matching tv_ header columns.
	  */
	 private TextView gt_pkt,gt_s,gt_u,gt_n,gt_sp,gt_t,gt_td;
 	 private ArrayList<String> id_list;
 	 private ArrayList<String> turniername_list;
 	 private Context context;
 	 private ArrayList<HashMap<String, String>> wg;
 	 /**
 	  * Group index from the intent, 0 when missing. -1 means the final round, which KOFinalOnly
 	  * mode forces. -2 means the view that shows only the rank table. When a tournament has both
 	  * group and final rank tables, values from 2 up select final tables.
 	  */
 	 private int spielgruppe;
 	 /**
 	  * Scratch value for the match filter; it holds the groupId or matchDay of the last match
 	  * checked.
 	  */
 	 private int groupId;
 	 /**
 	  * True only in OneGroup_League mode. Matches are then filtered by matchDay, and rankTable
 	  * becomes the whole groupRankTables array.
 	  */
 	 private Boolean liga;
 	
	 /**
	  * Rebuilt on every getSpieleFromJSON call and returned to the caller, which passes it to a
	  * new adapter.
	  */
	 private List<Spiel> soccer_games;
		private HashMap<String, String> mapping;
		/**
		 * Match being built. A new instance is made for each match, so entries already in the list
		 * are not changed.
		 */
		private Spiel spiel;
		private ArrayList<Bitmap> logos;
		
		//listview layout
		private ListView lv;
		private TableLayout tableLayout1;
		private ListView listview_grouptable;
	
		//calendar
		private int duration;	//match length in minutes
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActivityHelper.initialize(this);
		setContentView(R.layout.activity_matchesofgroups);
		
		// Both values come from the starting intent; a missing spielgruppe means group 0.
		text = getIntent().getStringExtra("Titel");
		spielgruppe = getIntent().getIntExtra("spielgruppe", 0);
		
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
		
		LayoutInflater inflater = (LayoutInflater) this.getSystemService( Activity.LAYOUT_INFLATER_SERVICE );
		// Inflated with no parent, so this row is not part of the screen; only its gt_ children
		// are kept.
		View view = inflater.inflate(
		 R.layout.activity_grouptable_item, null);
		
		// Get a pointer to the views within this view.
		gt_pkt = (TextView) view.findViewById(R.id.gt_pkt);
		gt_s = (TextView) view.findViewById(R.id.gt_s);
		gt_u = (TextView) view.findViewById(R.id.gt_u);
		gt_n = (TextView) view.findViewById(R.id.gt_n);
		gt_sp = (TextView) view.findViewById(R.id.gt_sp);
		gt_t = (TextView) view.findViewById(R.id.gt_t);
		gt_td = (TextView) view.findViewById(R.id.gt_td);
		
		//SharedPreferences von der StartActivity holen
	 	appData = getSharedPreferences(APP_PREFS_NAME, Context.MODE_PRIVATE);
	 	
	 	//Liste aller id's holen
	 	String id_list_string;
		id_list_string = appData.getString("id_list", "leer");
		// id_list drives the download loop in the refresh task, with one request per id.
		id_list = new Gson().fromJson(id_list_string,new TypeToken<ArrayList<String>>() {}.getType());
		
		// Starts false and only the mode switch below can set it.
		liga = false;
		
		ActionBar bar = this.getActionBar();
		bar.setTitle(text);
		
		lv = (ListView) findViewById(R.id.lv_singlematchgroup);
		listview_grouptable = (ListView) findViewById(R.id.listview_grouptable);
		tableLayout1 = (TableLayout) findViewById(R.id.tableLayout1);
		
		// The -2 view shows only the rank table, so the match list is hidden.
		if(spielgruppe == -2){
			lv.setVisibility(View.GONE);
		}
		
		// Kept for the listeners, the adapters and the task, which all need an Activity context
		// after onCreate returns.
		context = this;
		
		// Builds the calendar entry only from the texts shown in the tapped row, so it must match
		// how getSpieleFromJSON fills those views.
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            	//Bei Klick den Kalendereintrag öffnen 
            	
            	String kalender_spielort = ((TextView) view.findViewById(R.id.spiel_ort)).getText().toString();
            	// The first 14 characters are the "dd.MM.yy HH:mm" date that fixDateAndTimeString
            	// puts at the start of the date text. Text like "14.06.15 18:30  |  Spiel 7"
            	// yields "14.06.15 18:30". This length must stay in step with that method and with
            	// the pattern in the dialog below.
            	String kalender_spielzeit = ((TextView) view.findViewById(R.id.betView_text_t2)).getText().toString().substring(0,14);
            	
            	String kalender_team1 = ((TextView) view.findViewById(R.id.spiele_m1)).getText().toString();
            	String kalender_team2 = ((TextView) view.findViewById(R.id.spiele_m2)).getText().toString();
            	
            	DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            	    @Override
            	    public void onClick(DialogInterface dialog, int which) {
            	        switch (which){
            	        case DialogInterface.BUTTON_POSITIVE:
            	        	SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yy HH:mm");
            	        	long datemilli;
            				try {
            					// The 14-character text cut from the row is parsed with the same
            					// day-month-two-digit-year layout that fixDateAndTimeString
            					// produces.
            					datemilli = sdf.parse(kalender_spielzeit).getTime();
            					System.out.println("Date in milli :: " + datemilli);
            					Calendar calendar = Calendar.getInstance();
            					
            					Intent calIntent = new Intent(Intent.ACTION_EDIT);
            	            	calIntent.setType("vnd.android.cursor.item/event");
            	            	calIntent.putExtra("beginTime", datemilli);
            	            	calIntent.putExtra("eventLocation", kalender_spielort);
            	            	// duration is the match length in minutes from groupMatchDuration,
            	            	// so 12 minutes puts the end 720000 ms after the start. If the
            	            	// JSON had no duration the field stays 0, and the event starts and
            	            	// ends at the same moment.
            	            	long endDate = datemilli + duration * 60000; 		//DAUER NOCH ANPASSEN
            	            	calIntent.putExtra("endTime", endDate);
            	            	calIntent.putExtra("title", kalender_team1 + " gegen " + kalender_team2);
            	            	// ACTION_EDIT with the event item type passes the entry to a
            	            	// calendar app, where the user confirms it.
            	            	startActivity(calIntent);

            					
            				} catch (ParseException e) {
            					e.printStackTrace();
            				}
            	            
            	            break;

            	        case DialogInterface.BUTTON_NEGATIVE:
            	            break;
            	        }
            	    }
            	};

            	AlertDialog.Builder builder = new AlertDialog.Builder(context);
            	builder.setMessage("Dieses Spiel in deinen Kalender legen?").setPositiveButton("Ja", dialogClickListener)
            	    .setNegativeButton("Abbrechen", dialogClickListener).show();
            	

            }
		});
		
		// Shared by refresh and by the flag decoding in getSpieleFromJSON.
		cd = new ConnectionDetector(getApplicationContext());
		appData = getSharedPreferences(APP_PREFS_NAME, Context.MODE_PRIVATE);
		turnierData = getSharedPreferences(TURNIER_PREFS_NAME, Context.MODE_PRIVATE);
		
		//Modus des Turniers holen (1 Gruppe / Gruppenphase mit KO oder KOFinalOnly)
	 	modus = appData.getString(APP_PREFS_MODUS, "leer");
	 	
	 	// Runs before the data is parsed because both cases change how getSpieleFromJSON picks the
	 	// rank table and the match filter. Any other mode keeps the group index from the intent.
	 	switch (modus) {
			case "KOFinalOnly":
	 			spielgruppe = -1;				//-1 not nice
	 			break;
			case "OneGroup_League":
				liga = true;
				if(spielgruppe != -2){
					// In a league, the header row of the group table is hidden except in the -2
					// table-only view.
					tableLayout1.setVisibility(View.GONE);
				}
				break;
	 	}
		
		
		current_turnier = appData.getString(TURNIER_PREFS_ID,"leer");
		String turnier_data;
		// Looked up by tournament name, which is how the refresh task keys each download.
		turnier_data = turnierData.getString(current_turnier,"leer");
		// The sentinel default means nothing has been downloaded for this tournament yet.
		if(turnier_data.equals("leer"))
		{
			Toast.makeText(context, "Bitte App neu starten",Toast.LENGTH_SHORT).show();
		}
		else
		{
			showOfflineData(turnier_data);		//offline Daten anzeigen
		}
	}

	 @Override
	    public boolean onCreateOptionsMenu(Menu menu) {
	        // Kept so that setRefreshActionButtonState can find the refresh item later; until this
	        // runs, that method does nothing.
	        optionsMenu = menu;
	        // Inflate the menu; this adds items to the action bar if it is present.
	        getMenuInflater().inflate(R.menu.menu_refresh, menu);
	        return super.onCreateOptionsMenu(menu);
	    }

	    @Override
	    public boolean onOptionsItemSelected(MenuItem item) {
	        // Handle item selection
	        switch (item.getItemId()) {
	        case R.id.menu_refresh:	        	
	        refresh();
	            return true;
	        default:
	            return super.onOptionsItemSelected(item);
	        }
	    }
	    
		/**
		 * Replaces the refresh item's view with a progress layout while a download runs, and
		 * clearing the action view brings the icon back. refresh turns it on and onPostExecute
		 * turns it off.
		 */
		public void setRefreshActionButtonState(boolean refreshing) {
		    if (optionsMenu != null) {
		        final MenuItem refreshItem = optionsMenu
		                .findItem(R.id.menu_refresh);
		        if (refreshItem != null) {
		            if (refreshing) {
		                refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
		            } else {
		                refreshItem.setActionView(null);
		            }
		        }
		    }
		}

	@Override
	public void onClick(View v) {
		int viewId = v.getId();
	//hier jedes Element, welches einen Click haben soll
	    switch (viewId) {	    	
	    	case R.id.btn_aktualisieren:
				refresh();
			break; 
	    }
	}
	
	/**
	 * Shared by the button and the menu item. Without a connection nothing starts and only a toast
	 * is shown.
	 */
	public void refresh()
	{
		//Verbindung besteht
				isInternetPresent = cd.isConnectingToInternet();
				if (isInternetPresent) {

					setRefreshActionButtonState(true);
					//Daten wieder neu holen
					new MyAsyncTask_alleTurniereLaden().execute();
					
				} else {
					Toast.makeText(context, "Keine Internetverbindung",
							Toast.LENGTH_SHORT).show();
				}
	}
    
	/**
	 * Shows the JSON stored by an earlier download. getSpieleFromJSON also fills the rank table
	 * while building the match list, so one call updates both lists.
	 */
	public void showOfflineData(String result) {
		//gespeicherte JSON Daten ausgeben
		adapter = new SingleMatchgroupGroupGamesAdapter(context, getSpieleFromJSON(result));
		lv.setAdapter(adapter);
		adapter.notifyDataSetChanged();
	}

	/**
	 * Builds the match list for the current spielgruppe and, as a side effect, sets duration and
	 * fills the rank table list view.
	 */
	public List<Spiel> getSpieleFromJSON(String input) {
		// A final round lowers this copy below; the caller's choice in the field stays.
		int spielgruppe = this.spielgruppe;
		soccer_games = new ArrayList<Spiel>();
		
		// Any JSONException, such as a missing teams or fields array, jumps to the catch below.
		// The method then returns the games gathered so far and leaves the rank table adapter as
		// it was.
		try {
			//JSON Objekte holen
			JSONObject jsonObject = new JSONObject(input);	
			
			JSONArray groupMatches = new JSONArray("[]");
			//Matchlength holen
			if(jsonObject.has("groupMatchDuration")){
				// Set only when the key is present, so a tournament without it keeps the value
				// from the previous call.
				duration = jsonObject.getInt("groupMatchDuration");
			}
			
			
			if(jsonObject.has("groupMatches")){
				groupMatches = jsonObject.getJSONArray("groupMatches");
			}
			
			JSONArray finalMatches = new JSONArray("[]");
			if(jsonObject.has("finalMatches")){
				finalMatches = jsonObject.getJSONArray("finalMatches");
			}
			// teams and fields are required; without them the parse stops before any match is
			// added.
			JSONArray teams = jsonObject.getJSONArray("teams");
			
			//Vorgänger Mannschaften und Spiele holen, falls vorhanden
			if(jsonObject.has("predecessors"))
			{
				
				// Only the first predecessor is looked up, by the tournamentId under which the
				// refresh task stored its JSON.
				JSONArray predecessors = jsonObject.getJSONArray("predecessors");
				JSONObject predecessor = predecessors.getJSONObject(0);
				String vorgaenger_id = predecessor.getString("tournamentId");		//ID vom Vorgänger
				
				String vorgaenger_data;
	 			vorgaenger_data = turnierData.getString(vorgaenger_id,"leer");		//Turnierdaten vom Vorgänger holen
		 			
		 		if(vorgaenger_data.equals("leer"))
		 			Toast.makeText(context, "Vorgängerturnier nicht gefunden",Toast.LENGTH_SHORT).show();
		 		else
		 		{
		 			// A stored value that is not valid JSON throws here and ends the whole parse.
		 			JSONObject vorgaenger_object = new JSONObject(vorgaenger_data);		//JSONObject holen
		 		}
			}
			JSONArray fields = jsonObject.getJSONArray("fields");
			JSONArray groupRankTables = new JSONArray("[]");
			
			if(jsonObject.has("groupRankTables")){
				groupRankTables = jsonObject.getJSONArray("groupRankTables");
			}
			
			JSONArray finalRankTables = new JSONArray("[]");
			if(jsonObject.has("finalRankTables")){
				finalRankTables = jsonObject.getJSONArray("finalRankTables");
			}
			
			JSONArray rankTable;
			
			boolean isFinal = false;
			
			// rankTable is chosen in this order. -1 takes the single finalRankTable. A tournament
			// with both group and final tables takes one inner table by index. A league takes the
			// nested groupRankTables array. A tournament with predecessors takes finalRankTable.
			// Anything else takes group table spielgruppe.
			if(spielgruppe == -1){
				rankTable = jsonObject.getJSONArray("finalRankTable");
				// isFinal stays false for -1, so the first match loop runs over groupMatches and
				// the finals loop adds the final matches.
				isFinal = false;
			}else if(jsonObject.has("finalRankTables") && jsonObject.has("groupRankTables")){
				if(spielgruppe > 1){
					// Indices 0 and 1 select group tables, and 2 and up select final tables, so 3
					// reads finalRankTables[1]. The groupId filter below sees the shifted number.
					spielgruppe -=2;
					rankTable = finalRankTables.getJSONArray(spielgruppe);
					// With isFinal set, the first match loop reads finalMatches and filters them
					// by groupId against the shifted index.
					isFinal = true;
				}else{
					rankTable = groupRankTables.getJSONArray(spielgruppe);
				}
				
			}
			else if(liga){
				// Kept as the nested array; only the -2 branch at the end reads it, through its
				// first element.
				rankTable = jsonObject.getJSONArray("groupRankTables");
			}else if(jsonObject.has("predecessors") && jsonObject.has("finalRankTable")){
				rankTable = jsonObject.getJSONArray("finalRankTable");
			}else {
				rankTable = groupRankTables.getJSONArray(spielgruppe);
			}
			
			
			
			//Teamnamen und Orte in ein ArrayList übertragen
			ArrayList<String> mannschaften = new ArrayList<String>();
			ArrayList<String> ort = new ArrayList<String>();
			logos = new ArrayList<Bitmap>();
			ArrayList<String> source = new ArrayList<String>();
			Bitmap empty = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);

			// source gets one entry per team, empty when the team has none, so mannschaften and
			// source stay aligned by team id. fromHtml turns markup and entities in the names into
			// plain text.
			for (int i = 0; i < teams.length(); ++i){
				JSONObject team = (JSONObject) teams.get(i);
				mannschaften.add(Html.fromHtml(team.getString("name")).toString());
				if(team.has("source"))
					source.add(Html.fromHtml(team.getString("source")).toString());
				else
					source.add("");
			}
		
			// Position in ort is the fieldId that matches refer to.
			for (int i = 0; i < fields.length(); ++i){
				JSONObject field = (JSONObject) fields.get(i);
				ort.add(Html.fromHtml(field.getString("name")).toString());
			}
			
			//Matches ausgeben
			for (int i = 0; i < (isFinal ? finalMatches : groupMatches).length(); ++i) {
				// Walks groupMatches, or finalMatches when a final table was chosen, and keeps
				// only matches that belong to the current group.
				JSONObject match;
				if(isFinal){
					match = (JSONObject) finalMatches.get(i);
				}else{
					match = (JSONObject) groupMatches.get(i);
				}
				// A match with groupId must have groupId equal to the group, and a match with
				// matchDay must have matchDay equal to it. A match with neither is kept. For
				// example, with spielgruppe 1, a match with groupId 1 and matchDay 3 is skipped by
				// the second test.
				if(match.has("groupId")){
					groupId = match.getInt("groupId");
			 		if (groupId != spielgruppe)
			 				continue;
				}
				
				if(match.has("matchDay")){
			 		groupId = match.getInt("matchDay");
			 		if (groupId != spielgruppe)
			 		continue;
				}
				spiel = new Spiel();
				spiel.setId(match.getInt("displayId"));
				// The date text is the 14-character date and time, two spaces, a bar and the match
				// number. The tap listener cuts the first 14 characters back out.
				spiel.setSpielDatum(fixDateAndTimeString(match.getString("dateAndTime"))+"  |  Spiel "+match.getString("displayId"));
				// fieldId is used directly as an index into ort.
				spiel.setAustragungsOrt(ort.get(match.getInt("fieldId")));
				spiel.setGruppe("");
				// Team 1's name is settled by each later step overwriting the earlier one. An id
				// beyond the team list gives spielfrei, sourceTeam1 replaces that, and a valid id
				// replaces both with the team name, or with its source when the name is empty.
				// With 8 teams, team1Id 8 and no sourceTeam1 gives spielfrei.
				if(match.has("team1Id")){
					if(match.getInt("team1Id") >= mannschaften.size()){
						spiel.setMannschaftName1("spielfrei");
					}
				}
				
				if(match.has("sourceTeam1")){
					spiel.setMannschaftName1(match.getString("sourceTeam1"));
				}
								
				//Wenn leerer String, dann nehme sourceTeam1
				if(match.has("team1Id") && match.getInt("team1Id") < mannschaften.size()){
					if(mannschaften.get(match.getInt("team1Id")).equals("")){
						spiel.setMannschaftName1(source.get(match.getInt("team1Id")));
					}else{
						spiel.setMannschaftName1(mannschaften.get(match.getInt("team1Id")));
					}
				}
				
				
				// optString gives an empty string when the match has no score yet.
				spiel.setToreM1(match.optString("score1"));
				
				
				// Team 2 follows the same rules as team 1, using team2Id and sourceTeam2.
				if(match.has("team2Id")){
					if(match.getInt("team2Id") >= mannschaften.size()){
						spiel.setMannschaftName2("spielfrei");
					}	
				}
				
				if(match.has("sourceTeam2")){
					spiel.setMannschaftName2(match.getString("sourceTeam2"));
				}
				
				if(match.has("team2Id") && match.getInt("team2Id") < mannschaften.size()){
					if(mannschaften.get(match.getInt("team2Id")).equals("")){
						spiel.setMannschaftName2(source.get(match.getInt("team2Id")));
					}else{
						spiel.setMannschaftName2(mannschaften.get(match.getInt("team2Id")));
					}
				}
				
				
				spiel.setToreM2(match.optString("score2"));
				// Bets default to "-" when the match carries none.
				spiel.setPlayerTippMannschaft1(match.optString(TAG_TIPM1, "-"));
				spiel.setPlayerTippMannschaft2(match.optString(TAG_TIPM2, "-"));
				spiel.setPoints("");
				
				
				// With a logoId, the Base64 image stored in turnierData under that id is decoded.
				// A logoId with nothing stored means setFlagge1 is not called, and no logoId gives
				// the 1x1 placeholder. decodeByteArray returns null for bytes it cannot decode,
				// and that null becomes the flag.
				if(match.has("team1Id")){
					if(match.getInt("team1Id") < mannschaften.size()){
						JSONObject team = (JSONObject) teams.get(match.getInt("team1Id"));
						
						//Flaggenbild
						if(team.has("logoId"))
						{
							 byte[] decodedString;
							 final String b64Flags = turnierData.getString(team.getString("logoId"),"");
							 
							 if(!b64Flags.equalsIgnoreCase(""))
							 {
								 decodedString = Base64.decode(b64Flags, Base64.DEFAULT);
								 Bitmap flagge1 = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
								 spiel.setFlagge1(flagge1);
							 } 	
						}else
						{
							 spiel.setFlagge1(empty);
						}
					}
				}
		
				
				if(match.has("team2Id")){
					if(match.getInt("team2Id") < mannschaften.size()){
						JSONObject team = (JSONObject) teams.get(match.getInt("team2Id"));
						//Flaggenbild
						isInternetPresent = cd.isConnectingToInternet();
						if(isInternetPresent)
						{
							if(team.has("logoId"))
							{
								 byte[] decodedString;
								 final String b64Flags = turnierData.getString(team.getString("logoId"),"");
								 if(!b64Flags.equalsIgnoreCase(""))
								 {
									 decodedString = Base64.decode(b64Flags, Base64.DEFAULT);
									 Bitmap flagge2 = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
									 spiel.setFlagge2(flagge2);
								 }
							} else
							{
								 spiel.setFlagge2(empty);
							}
						} else
						{
							 spiel.setFlagge2(empty);
						}
						
					}
				}
				

				
				soccer_games.add(spiel);
			}
			
			//Finale ausgeben
			for (int i = 0; i < finalMatches.length(); ++i) {
				//Finale können sich ändern
				JSONObject match = (JSONObject) finalMatches.get(i);
				
				// Finals are added for the final round, for the table-only view and for any
				// tournament with a predecessor. The test uses the shifted local, so a final table
				// index such as 2 reads as 0 here.
				if(spielgruppe == -1 || spielgruppe == -2 || jsonObject.has("predecessors")){
					
					spiel = new Spiel();
					spiel.setId(match.getInt("displayId"));
					
					if(match.has("title")){
						// A title, when present, takes the place of the match number after the
						// date.
						spiel.setSpielDatum(fixDateAndTimeString(match.getString("dateAndTime"))+"  |  "+match.getString("title"));
					}else{
						spiel.setSpielDatum(fixDateAndTimeString(match.getString("dateAndTime"))+"  |  Spiel "+match.getString("displayId"));
					}
					spiel.setAustragungsOrt(ort.get(match.getInt("fieldId")));
					// Here a present team1Id is used directly as an index into the team lists. A
					// match without one must carry sourceTeam1, or getString throws. Names pass
					// through unescapeHtml4 after fromHtml has already decoded them.
					if(match.has("team1Id")){
						if(mannschaften.get(match.getInt("team1Id")).equals("")){
							spiel.setMannschaftName1(StringEscapeUtils.unescapeHtml4(source.get(match.getInt("team1Id"))));
						}else{
							spiel.setMannschaftName1(StringEscapeUtils.unescapeHtml4(mannschaften.get(match.getInt("team1Id"))));
						}
					}else{
						spiel.setMannschaftName1(StringEscapeUtils.unescapeHtml4(match.getString("sourceTeam1")));
					}
					
					
					spiel.setToreM1(match.optString("score1"));
					
					if(match.has("team2Id")){
						if(mannschaften.get(match.getInt("team2Id")).equals("")){
							spiel.setMannschaftName2(StringEscapeUtils.unescapeHtml4(source.get(match.getInt("team2Id"))));
						}else{
							spiel.setMannschaftName2(StringEscapeUtils.unescapeHtml4(mannschaften.get(match.getInt("team2Id"))));
						}
					}else{
						spiel.setMannschaftName2(StringEscapeUtils.unescapeHtml4(match.getString("sourceTeam2")));
					}
					
					
					spiel.setToreM2(match.optString("score2"));
					spiel.setPlayerTippMannschaft1(match.optString(TAG_TIPM1, "-"));
					spiel.setPlayerTippMannschaft2(match.optString(TAG_TIPM2, "-"));
					spiel.setPoints("");
					
					
					// Both final flags need a connection. Team 1 checks it again here, using the
					// same logoId lookup as the group loop.
					if(match.has("team1Id")){
						JSONObject team = (JSONObject) teams.get(match.getInt("team1Id"));
						//Flaggenbild
						isInternetPresent = cd.isConnectingToInternet();
						if(isInternetPresent)
						{
							if(team.has("logoId"))
							{
								 byte[] decodedString;
								 final String b64Flags = turnierData.getString(team.getString("logoId"),"");
								 if(!b64Flags.equalsIgnoreCase(""))
								 {
									 decodedString = Base64.decode(b64Flags, Base64.DEFAULT);
									 Bitmap flagge1 = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
									 spiel.setFlagge1(flagge1);
								 }
							} else
							{
								 spiel.setFlagge1(empty);
							}
						}else
						{
							 spiel.setFlagge1(empty);
						}

					}
					
					// Team 2 reads isInternetPresent as it was last set: by the team 1 check of
					// this match when team1Id exists, or by an earlier check otherwise.
					if(match.has("team2Id")){
						JSONObject team = (JSONObject) teams.get(match.getInt("team2Id"));
						//Flaggenbild
						if(team.has("logoId") && isInternetPresent)
						{
							 byte[] decodedString;
							 final String b64Flags = turnierData.getString(team.getString("logoId"),"");
							 if(!b64Flags.equalsIgnoreCase(""))
							 {
								 decodedString = Base64.decode(b64Flags, Base64.DEFAULT);
								 Bitmap flagge2 = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
								 spiel.setFlagge2(flagge2);
							 }
						}else
						{
							 spiel.setFlagge2(empty);
						}
	
					}
	
					soccer_games.add(spiel);
				}
			}

			// One map per table row, keyed by the names that the SimpleAdapter below binds to row
			// views.
			ArrayList<HashMap<String, String>> rankRows = new ArrayList<HashMap<String, String>>();

			
			// The final table shows only rank and team. Every stat column header is hidden on each
			// row, even though points and the win, draw and loss counts still go into the map.
			if(spielgruppe == -1){
				JSONArray finalRankTable = jsonObject.getJSONArray("finalRankTable");		//Tabelle des Finals ausgeben
				for(int i = 0; i < finalRankTable.length(); ++i)
				{
					JSONObject match = (JSONObject) finalRankTable.get(i);
					HashMap<String, String> map = new HashMap<String, String>();
					if(match.has("rank"))
					{
						map.put("rank", match.getString("rank"));
					}
					if(match.has("teamId"))
					{
						if(mannschaften.get(match.getInt("teamId")).equals("")){
							map.put("team", source.get(match.getInt("teamId")));
						}else{
							map.put("team", mannschaften.get(match.getInt("teamId")));
						}
					}
					if(match.has("points"))
					{
						map.put("ps", match.getString("points"));
					}
					if(match.has("numLosts"))
					{
						map.put("ls", match.getString("numLosts"));
					}
					if(match.has("numDraws"))
					{
						map.put("ds", match.getString("numDraws"));
					}
					if(match.has("numWins"))
					{
						map.put("ws", match.getString("numWins"));
					}
					//Zu nicht benötigten Elementen Visibility auf GONE setzen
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
					
	
					rankRows.add(i, map); 
				}
			}else if(spielgruppe >= 0 && !liga){
				
				//Gruppentabelle ausgeben
				for(int i = 0; i < rankTable.length(); ++i)
				{
					// Each stat missing from a row hides its column. Nothing here makes a column
					// visible again, so a column hidden once stays hidden for later rows and later
					// refreshes of this activity.
					JSONObject match = (JSONObject) rankTable.get(i);
					HashMap<String, String> map = new HashMap<String, String>();
					if(match.has("rank"))
					{
						map.put("rank", match.getString("rank"));
					}
					if(match.has("teamId"))
					{
						if(mannschaften.get(match.getInt("teamId")).equals("")){
							map.put("team", source.get(match.getInt("teamId")));
						}else{
							map.put("team", mannschaften.get(match.getInt("teamId")));
						}
					}
					// sourceStr names the row only when the entry has no teamId.
					if(match.has("sourceStr") && !match.has("teamId")){
						map.put("team", StringEscapeUtils.unescapeHtml4(match.getString("sourceStr")));
					}
					if(match.has("points"))
					{
						map.put("ps", match.getString("points"));
					}
					else
					{
						tv_pkt.setVisibility(View.GONE);
						gt_pkt.setVisibility(View.GONE);
					}
					
					if(match.has("numLosts"))
					{
						map.put("ls", match.getString("numLosts"));
					}
					else
					{
						tv_n.setVisibility(View.GONE);
						gt_n.setVisibility(View.GONE);
					}
					
					if(match.has("numDraws"))
					{
						map.put("ds", match.getString("numDraws"));
					}
					else
					{
						tv_u.setVisibility(View.GONE);
						gt_u.setVisibility(View.GONE);
					}
					
					if(match.has("numWins"))
					{
						map.put("ws", match.getString("numWins"));
					}
					else
					{
						tv_s.setVisibility(View.GONE);
						gt_s.setVisibility(View.GONE);
					}
					
					if(match.has("numMatches"))
					{
						map.put("sp", match.getString("numMatches"));
					}
					else
					{
						tv_sp.setVisibility(View.GONE);
						gt_sp.setVisibility(View.GONE);
					}
					
					if(match.has("ownGoals")&& match.has("otherGoals"))
					{
						// Goals are shown as own:other, so 7 and 3 give "7:3".
						map.put("t", match.getString("ownGoals")+":"+match.getString("otherGoals"));
					}
					else
					{
						tv_t.setVisibility(View.GONE);
						gt_t.setVisibility(View.GONE);
					}
					
					if(match.has("goalDiff"))
					{
						map.put("td", match.getString("goalDiff"));
					}
					else
					{
						tv_td.setVisibility(View.GONE);
						gt_td.setVisibility(View.GONE);
					}
					
	
					// Because i always equals the current size, add(i, map) appends.
					rankRows.add(i, map); 
				}
			}else if(spielgruppe == -2){
				
				//Gruppentabelle ausgeben, die Elemente stehen in [0][i]
				for(int i = 0; i < rankTable.getJSONArray(0).length(); ++i)
				{
					// Reads the first inner table, so rankTable must hold nested arrays, as the
					// league branch gives. Each row follows the same rules as the group branch
					// above.
					JSONObject match = (JSONObject) rankTable.getJSONArray(0).get(i);
					HashMap<String, String> map = new HashMap<String, String>();
					if(match.has("rank"))
					{
						map.put("rank", match.getString("rank"));
					}
					if(match.has("teamId"))
					{
						if(mannschaften.get(match.getInt("teamId")).equals("")){
							map.put("team", source.get(match.getInt("teamId")));
						}else{
							map.put("team", mannschaften.get(match.getInt("teamId")));
						}
					}
					if(match.has("sourceStr") && !match.has("teamId")){
						map.put("team", StringEscapeUtils.unescapeHtml4(match.getString("sourceStr")));
					}
					if(match.has("points"))
					{
						map.put("ps", match.getString("points"));
					}
					else
					{
						tv_pkt.setVisibility(View.GONE);
						gt_pkt.setVisibility(View.GONE);
					}
					
					if(match.has("numLosts"))
					{
						map.put("ls", match.getString("numLosts"));
					}
					else
					{
						tv_n.setVisibility(View.GONE);
						gt_n.setVisibility(View.GONE);
					}
					
					if(match.has("numDraws"))
					{
						map.put("ds", match.getString("numDraws"));
					}
					else
					{
						tv_u.setVisibility(View.GONE);
						gt_u.setVisibility(View.GONE);
					}
					
					if(match.has("numWins"))
					{
						map.put("ws", match.getString("numWins"));
					}
					else
					{
						tv_s.setVisibility(View.GONE);
						gt_s.setVisibility(View.GONE);
					}
					
					if(match.has("numMatches"))
					{
						map.put("sp", match.getString("numMatches"));
					}
					else
					{
						tv_sp.setVisibility(View.GONE);
						gt_sp.setVisibility(View.GONE);
					}
					
					if(match.has("ownGoals")&& match.has("otherGoals"))
					{
						map.put("t", match.getString("ownGoals")+":"+match.getString("otherGoals"));
					}
					else
					{
						tv_t.setVisibility(View.GONE);
						gt_t.setVisibility(View.GONE);
					}
					
					if(match.has("goalDiff"))
					{
						map.put("td", match.getString("goalDiff"));
					}
					else
					{
						tv_td.setVisibility(View.GONE);
						gt_td.setVisibility(View.GONE);
					}
					
	
					rankRows.add(i, map); 
				}
			}
			
			//inhalt der Tabelle in die Liste laden
			SimpleAdapter rankTableAdapter = new SimpleAdapter(
					context, rankRows, R.layout.activity_grouptable_item, new String[] {
							"rank", "team", "sp", "t","td", "ps", "ws","ds","ls" },
							new int[] { R.id.gt_rank, R.id.gt_team, R.id.gt_sp, R.id.gt_t, R.id.gt_td, R.id.gt_pkt, R.id.gt_s, R.id.gt_u, R.id.gt_n });
			// The row layout is the same activity_grouptable_item the gt_ fields came from. Each
			// key fills the view at the same position in the id array, so "ps" goes to gt_pkt and
			// "ls" to gt_n.
			listview_grouptable.setAdapter(rankTableAdapter);
			rankTableAdapter.notifyDataSetChanged();
			
			}
			catch (JSONException e) {
			e.printStackTrace();
			}
			// Returns the same list object that soccer_games now holds.
			return soccer_games;
	
		}
	
	/**
	 * Returns the teams array of the tournament stored under the given id. It returns an empty
	 * array when nothing is stored, when the JSON fails to parse or when it lacks teams; the toast
	 * appears only when nothing is stored.
	 */
	public JSONArray loadTeamsFromPredecessor(String id)
	{
		String turnier_data;
	 	JSONArray teams = new JSONArray();
	 	turnier_data = turnierData.getString(id,"leer");
		if(turnier_data.equals("leer"))
		{
			Toast.makeText(context, "Bitte App neu starten",Toast.LENGTH_SHORT).show();
		}
		else
		{	
			JSONObject jsonObject;
			try {
				jsonObject = new JSONObject(turnier_data);		
				teams = jsonObject.getJSONArray("teams");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return teams;
	}

	/**
	 * Drops the last three characters and reorders the date. For example "2015-06-14 18:30:00"
	 * becomes "2015-06-14 18:30", then "14.06.15" plus " 18:30", giving "14.06.15 18:30", 14
	 * characters. The input must be at least 13 characters long and follow that layout.
	 */
	public String fixDateAndTimeString(String string){
	
		String withoutSeconds = string.substring(0,string.length()-3);
	
		String datum = withoutSeconds.substring(8,10)+"."+withoutSeconds.substring(5,7)+"."+withoutSeconds.substring(2,4);
		return datum+withoutSeconds.substring(10);
	}

	/**
	 * Returning false lets the event pass on to the view's own handling.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return false;
	}
	
	/**
	 * Downloads the tournaments on a worker thread and rebuilds the views on the UI thread.
	 * context must already be set, because the progressDialog initializer runs when the task is
	 * constructed.
	 */
	private class MyAsyncTask_alleTurniereLaden extends AsyncTask<String, String, Void> {
		

		private ProgressDialog progressDialog = new ProgressDialog(context);
		/**
		 * Names of tournaments stored in this run, in id_list order. Its size tells doInBackground
		 * when the first store happens, and onPostExecute saves it as turnier_list.
		 */
		private ArrayList<String> turniername_list = new ArrayList<String>();
		InputStream inputStream = null;
		String result = "";

		 @Override
		     // can use UI thread here
				protected void onPreExecute() {
					progressDialog = new ProgressDialog(context, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
					progressDialog.setMessage("Lade Turniere...");
					progressDialog.setIndeterminate(true);
					progressDialog.show();
					// Cancelling the dialog cancels the task, and AsyncTask then calls onCancelled
					// instead of onPostExecute.
					progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					
			        @Override
			        public void onCancel(DialogInterface arg0) {
			            MyAsyncTask_alleTurniereLaden.this.cancel(true);
			        }
    });
}
		  

		@Override
		protected Void doInBackground(String... aurl) {

			// One request per id. result is cleared first so that a failed request cannot reuse
			// the previous reply.
			for(String id : id_list){
				result = "";
				// The base address comes from json_url in appData when it is set, with the
				// tournament id appended.
				String url = appData.getString("json_url", "https://www.meinturnierplan.de/json/json.php?id=")+id;
				ArrayList<NameValuePair> postParameters = new ArrayList<NameValuePair>();
			
				try {
				// request method is POST
					HttpClient httpclient = new DefaultHttpClient();
					HttpPost httppost = new HttpPost(url);
					httppost.setEntity(new UrlEncodedFormEntity(
					postParameters));
					HttpResponse response = httpclient
					.execute(httppost);
					HttpEntity entity = response
					.getEntity();
					inputStream = entity.getContent();
				} catch (UnsupportedEncodingException e) {
					Log.e("UnsupportedEncodingExc",
					e.toString());
					e.printStackTrace();
				} catch (ClientProtocolException e) {
					Log.e("ClientProtocolException",
					e.toString());
					e.printStackTrace();
				} catch (IllegalStateException e) {
					Log.e("IllegalStateException",
					e.toString());
					e.printStackTrace();
				} catch (IOException e) {
					Log.e("IOException", e.toString());
					e.printStackTrace();
				}
				// If the request above threw, inputStream still holds null or the closed stream
				// from the previous id. Reading it throws, the catch logs the error, and result
				// stays empty, so the check below skips this id.
				try {
					BufferedReader reader = new BufferedReader(
					new InputStreamReader(inputStream,
					"utf-8"), 8);
					StringBuilder sb = new StringBuilder();
					String line = null;
					while ((line = reader.readLine()) != null) {
						sb.append(line + "\n");
					}
					inputStream.close();
					result = sb.toString();
				} catch (Exception e) {
					Log.e("StriBuild&BuffRea",
					"Error converting result " + e.toString());
				}
			
				// A cheap text test before parsing; an empty reply never passes it.
				if(result.contains("name"))
				{
					try {
					
						JSONObject jsonObject = new JSONObject(result);
						// The unescaped name becomes both the list entry and the preference key
						// that current_turnier is compared against.
						String name = StringEscapeUtils.unescapeHtml4(jsonObject.getString("name"));
						turniername_list.add(name);
					
						//Daten abspeichern
						SharedPreferences.Editor editor = turnierData.edit();   // get a reference to the database in SharedPreferences
						//Turnierdaten aus turnierData löschen
						// The first tournament stored clears every entry in turnierData, including
						// the Base64 logos looked up by logoId. A download that stores nothing
						// leaves them as they are.
						if(turniername_list.size() == 1)
							editor.clear();
						// Entries are keyed by the unescaped tournament name, which current_turnier
						// holds, and by id, which the predecessor lookups use.
						editor.putString(name, result);
						editor.putString(id, result);
						// commit blocks until the data is written, and here that wait happens on
						// the worker thread.
						editor.commit();   // Everything is set, so we can commit it to the database.
						
						
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		return null;
	}
	
	 @Override
	 protected void onPostExecute(Void unused) {
		 

		// The list is saved and the view is rebuilt when at least one tournament was stored.
		if(!turniername_list.isEmpty())
		{
		//Liste in SharedPreferences abspeichern
		String turnier_list = new Gson().toJson(turniername_list);
		
		SharedPreferences.Editor editor = appData.edit();   // get a reference to the database in SharedPreferences
		editor.putString("turnier_list", turnier_list);
		editor.commit();   // Everything is set, so we can commit it to the database.
		
		// current_turnier is read again from appData, and its JSON is looked up in the freshly
		// written turnierData.
		current_turnier = appData.getString(TURNIER_PREFS_ID,"leer");

		String turnier_data;
		turnierData = getSharedPreferences(TURNIER_PREFS_NAME, Context.MODE_PRIVATE);
		turnier_data = turnierData.getString(current_turnier,"leer");
		// modus is read again, but the mode switch from onCreate does not run again, so
		// spielgruppe and liga keep their values.
		modus = appData.getString(APP_PREFS_MODUS, "leer");
		
		 // Parsing runs here on the UI thread. If the current name was not among the stored
		 // tournaments, the sentinel fails to parse and the match list becomes empty.
		 adapter = new SingleMatchgroupGroupGamesAdapter(context, getSpieleFromJSON(turnier_data));
		 lv.setAdapter(adapter);
		 adapter.notifyDataSetChanged();
		 
		 Toast.makeText(context, "Spieldaten aktualisiert",Toast.LENGTH_SHORT).show();
		}
		 
		 // Runs whether or not anything was stored, so the refresh item and the dialog are always
		 // reset once the task finishes normally.
		 setRefreshActionButtonState(false);
		 progressDialog.dismiss();
	 }
}
}
