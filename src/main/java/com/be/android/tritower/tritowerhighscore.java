/*
 * Shows a highscore table in landscape, loaded either from a local SQLite table (top N rows by
 * score) or from a remote server as a JSON array, and can post a finished game's score to that
 * server. Both loaders write row texts into five parallel String arrays, put one placeholder
 * object per row into listItems, and install a fresh ListItemsAdapter that reads the arrays by row
 * position. Network work runs on short-lived threads that leave their outcome in fields (result,
 * check_user_position, urlNotAvailable) and then post a Runnable to mHandler, which updates
 * dialogs and views on the main thread. globalHighscoreBoolean, together with the enabled state,
 * typeface and background of the two buttons, records which list is showing. GetPreferences must
 * run before the first openDB, since it sets the local row limit and the server base URL.
 */
package com.be.android.tritower;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.math.BigInteger;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class tritowerhighscore extends Activity {

	/**
	 * Database file opened by every database helper in this class.
	 */
	static final String MY_DB_NAME = "triplestackDb";
	/**
	 * Table with columns _id, timestamp, username, level and score, as created by
	 * createDBAndDBTable.
	 */
	static final String MY_DB_TABLE = "triplestack";

	// Variables
	View highscorelayout;
	View lvwData;
	/**
	 * True while the server list is shown; menu item 0 only reloads the local list when this is
	 * set.
	 */
	boolean globalHighscoreBoolean;
	/**
	 * Set once the server has answered a submission, so onResume does not offer the same score
	 * again after the activity is recreated.
	 */
	boolean submitDialogBoolean;
	/**
	 * Written by the submit worker thread and read afterwards by showUpdatesubmitScore on the main
	 * thread.
	 */
	boolean urlNotAvailable;
	/**
	 * Holds the result of the last checkInternetConnection call; callers read it right after
	 * calling.
	 */
	boolean internet_connection;
	boolean showSubmitScoreDialog;
	/**
	 * LIMIT for the local query, taken from preferences with a default of 20.
	 */
	int highscorePositions;
	int background;
	/**
	 * Score handed over in the intent; 0, also the default when the extra is missing, means there
	 * is nothing to submit.
	 */
	int submitScore;
	int submitLevel;
	int submitSpeedLevel;
	/**
	 * Row count of the local table, filled by highscoreItems().
	 */
	int highscoreItems;
	/**
	 * Set to 1 for the first three server choices and 2 for the last three.
	 */
	int highscorelist;
	/**
	 * Offset of the first shown server row; getDataFinish numbers rows from startPos + 1.
	 */
	int startPos;
	int endPos;
	/**
	 * Last line of the server's reply to a submission, parsed as "code,rank" by submitScoreCheck.
	 */
	String check_user_position;
	String submitUsername;
	String submitDateTime;	
	/**
	 * Server base URL; script names are appended directly, so it must end with a separator, as the
	 * default does.
	 */
	String highscoreUrl;
	Button btnLocalHighscore;
	Button btnGlobalHighscore;
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.highscore);
		
		// Created here on the main thread, so the Runnables the worker threads post to it run on
		// the main thread and may touch views.
		mHandler = new Handler();
		
		// Make activity run in landscape mode.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		
		// Widgets
		highscorelayout = findViewById(R.id.highscorelayout);
		lvwData = findViewById(R.id.lvwData);
		btnLocalHighscore = (Button)findViewById(R.id.btnLocalHighscore);
		btnGlobalHighscore = (Button)findViewById(R.id.btnGlobalHighscore);
		// The local list is loaded first, so the local button starts out drawn as pressed.
		btnLocalHighscore.setBackgroundResource(R.drawable.btn_local_pressed);
		btnGlobalHighscore.setBackgroundResource(R.drawable.btn_local);
				
		// Runs after highscorelayout and lvwData are found, because it sets their backgrounds, and
		// before openDB, whose LIMIT uses highscorePositions.
		GetPreferences();		
		highscoreItems();
		openDB();
		
		ListView lvw = (ListView)findViewById(R.id.lvwData);
		lvw.setTextFilterEnabled(true);
		
		// Reloads the local table and switches the buttons to the local state; the local button is
		// disabled so it cannot be chosen again while that list is shown.
		btnLocalHighscore.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View v) {
    			try
    			{
		    		openDB();
		    		globalHighscoreBoolean = false;
		    		btnLocalHighscore.setEnabled(false);
		    		btnGlobalHighscore.setEnabled(true);
		    		Typeface tf = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL );
		    		btnGlobalHighscore.setTypeface(tf);
		    		tf = Typeface.create(Typeface.DEFAULT, Typeface.BOLD );
		    		btnLocalHighscore.setTypeface(tf);
		    		btnLocalHighscore.setBackgroundResource(R.drawable.btn_local_pressed);
		    		btnGlobalHighscore.setBackgroundResource(R.drawable.btn_local);
    			}
    			catch (Exception e) {
    			}
    		}
    	});
		
		// Opens the list chooser only when a network is up; otherwise checkInternetConnection has
		// already shown an alert.
		btnGlobalHighscore.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View v) {
    			try 
    			{
	    			checkInternetConnection();
	    			if (internet_connection) 
	    			{
	           			openGlobalHighscoreView();
	    			}
    			} 
    			catch (Exception e) {}
	    		}
    	});
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Keeps the submit flag and the server range across recreation, such as a configuration
		// change.
		savedInstanceState.putBoolean("si_submitDialogBoolean", submitDialogBoolean);
		savedInstanceState.putBoolean("si_globalHighscoreBoolean", globalHighscoreBoolean);	
		savedInstanceState.putInt("si_startPos", startPos);
		savedInstanceState.putInt("si_endPos", endPos);
		
		super.onSaveInstanceState(savedInstanceState);
	}
	
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Restored after onCreate and before onResume, so onResume's check already sees whether
		// this score was submitted.
		submitDialogBoolean = savedInstanceState.getBoolean("si_submitDialogBoolean");
		globalHighscoreBoolean = savedInstanceState.getBoolean("si_globalHighscoreBoolean");
		
		startPos = savedInstanceState.getInt("si_startPos");
		endPos = savedInstanceState.getInt("si_endPos");
	}
	
	public void onPause() {
		 super.onPause();
	}
	
	public void onStop() {
		 super.onStop();
	}
	
	/**
	 * Runs on every resume: offers the submit dialog when needed, then always returns to the local
	 * list.
	 */
	public void onResume() {
		 super.onResume();
		 try
		 {
			 // Extras are read from the starting intent, so each resume sees the same values;
			 // missing int extras become 0.
			 submitUsername = getIntent().getStringExtra("submitUsername");
			 submitDateTime = getIntent().getStringExtra("submitDateTime");
			 submitScore = getIntent().getIntExtra("submitScore", 0);	
			 submitLevel = getIntent().getIntExtra("submitLevel", 0);	
			 submitSpeedLevel = getIntent().getIntExtra("submitSpeedLevel", 0);
			 // Dialog submitScore
			 if (submitScore > 0 && showSubmitScoreDialog && !submitDialogBoolean)
			 {
				submitScoreDialog();
			 }
			 // Every resume resets the view to the local list, including after the server list was
			 // shown.
			 globalHighscoreBoolean = false;
	    	 btnLocalHighscore.setEnabled(false);
	    	 btnGlobalHighscore.setEnabled(true);
	    	 Typeface tf = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL );
	    	 btnGlobalHighscore.setTypeface(tf);
	    	 tf = Typeface.create(Typeface.DEFAULT, Typeface.BOLD );
	    	 btnLocalHighscore.setTypeface(tf);
	    	 btnLocalHighscore.setBackgroundResource(R.drawable.btn_local_pressed);
	    	 btnGlobalHighscore.setBackgroundResource(R.drawable.btn_local);
	    	 openDB();
		 }
		 catch (Exception e) {}
	}
	
	// Preferences
	private void GetPreferences()
	{
		try 
		{
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( getBaseContext() );
	
			// List preferences are stored as strings and parsed here; a non-numeric value throws,
			// and the catch skips the rest, leaving showSubmitScoreDialog false and highscoreUrl
			// null.
			highscorePositions = Integer.parseInt(prefs.getString("highscore_positions", "20"));
			
			showSubmitScoreDialog = prefs.getBoolean("submit_dialog", true);
			highscoreUrl = prefs.getString("highscore_url", "http://www.highscore.example/triple-stack/");
			
			// Values 1–13 pick an image with a transparent list, 14–17 a solid colour for both
			// layout and list; any other value keeps the layout's own background.
			background = Integer.parseInt(prefs.getString("background", "7"));
			if (background == 1) {highscorelayout.setBackgroundResource(R.drawable.background1); lvwData.setBackgroundColor(Color.TRANSPARENT);}
			else if (background == 2) {highscorelayout.setBackgroundResource(R.drawable.background2); lvwData.setBackgroundColor(Color.TRANSPARENT);}
			else if (background == 3) {highscorelayout.setBackgroundResource(R.drawable.background3); lvwData.setBackgroundColor(Color.TRANSPARENT);}
			else if (background == 4) {highscorelayout.setBackgroundResource(R.drawable.background4); lvwData.setBackgroundColor(Color.TRANSPARENT);}
			else if (background == 5) {highscorelayout.setBackgroundResource(R.drawable.background5); lvwData.setBackgroundColor(Color.TRANSPARENT);}
			else if (background == 6) {highscorelayout.setBackgroundResource(R.drawable.background6); lvwData.setBackgroundColor(Color.TRANSPARENT);}
			else if (background == 7) {highscorelayout.setBackgroundResource(R.drawable.background7); lvwData.setBackgroundColor(Color.TRANSPARENT);}
			else if (background == 8) {highscorelayout.setBackgroundResource(R.drawable.background8); lvwData.setBackgroundColor(Color.TRANSPARENT);}
			else if (background == 9) {highscorelayout.setBackgroundResource(R.drawable.background9); lvwData.setBackgroundColor(Color.TRANSPARENT);}
			else if (background == 10) {highscorelayout.setBackgroundResource(R.drawable.background10); lvwData.setBackgroundColor(Color.TRANSPARENT);}
			else if (background == 11) {highscorelayout.setBackgroundResource(R.drawable.background11); lvwData.setBackgroundColor(Color.TRANSPARENT);}
			else if (background == 12) {highscorelayout.setBackgroundResource(R.drawable.background12); lvwData.setBackgroundColor(Color.TRANSPARENT);}
			else if (background == 13) {highscorelayout.setBackgroundResource(R.drawable.background13); lvwData.setBackgroundColor(Color.TRANSPARENT);}
			else if (background == 14) {highscorelayout.setBackgroundColor(Color.BLACK); lvwData.setBackgroundColor(Color.BLACK);}
			else if (background == 15) {highscorelayout.setBackgroundColor(Color.rgb(62, 93, 147)); lvwData.setBackgroundColor(Color.rgb(62, 93, 147));}
			else if (background == 16) {highscorelayout.setBackgroundColor(Color.rgb(188, 20, 46)); lvwData.setBackgroundColor(Color.rgb(188, 20, 46));}
			else if (background == 17) {highscorelayout.setBackgroundColor(Color.rgb(30, 180, 25)); lvwData.setBackgroundColor(Color.rgb(30, 180, 25));}
		}
		catch (Exception e) {} 
	}	
	
	/**
	 * Maps the six choices to (list, start, end); for example item 4 gives list 2, positions 0 to
	 * 100.
	 */
	public void openGlobalHighscoreView() {
		final CharSequence[] items = { getText(R.string.top10week), getText(R.string.top100week), getText(R.string.top500week), getText(R.string.top10year), getText(R.string.top100year), getText(R.string.top500year) };

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setTitle(getText(R.string.globalHighscorePositions) + ""  );
    	builder.setItems(items, new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int item) {
		    	// The fields are assigned after the worker starts; this works because
		    	// getDataFinish, which reads startPos, runs later on this same main thread via
		    	// mHandler.
		    	if (item == 0) {getDataProgressDialog(1, 0 , 10); highscorelist = 1; startPos = 0; endPos = 10;}
		    	if (item == 1) {getDataProgressDialog(1, 0 , 100); highscorelist = 1; startPos = 0; endPos = 100;}
		    	if (item == 2) {getDataProgressDialog(1, 0 , 500); highscorelist = 1; startPos = 0; endPos = 500;}
		    	if (item == 3) {getDataProgressDialog(2, 0 , 10); highscorelist = 2; startPos = 0; endPos = 10;}
		    	if (item == 4) {getDataProgressDialog(2, 0 , 100); highscorelist = 2; startPos = 0; endPos = 100;}
		    	if (item == 5) {getDataProgressDialog(2, 0 , 500); highscorelist = 2; startPos = 0; endPos = 500;}		    
	    	}
		});
    	AlertDialog alert = builder.create();
    	alert.show();		
	}	
	
	// CHECK INTERNET CONNECTION
	protected boolean isOnline() {
    	ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
    	NetworkInfo netInfo = cm.getActiveNetworkInfo();
    	if (netInfo != null && netInfo.isConnected()){
    		return true;
    	}
    	return false;
    }
	
	/**
	 * Stores the result in internet_connection instead of returning it and alerts the user when no
	 * connected network exists.
	 */
	public void checkInternetConnection()
	{
		ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		if (networkInfo != null && networkInfo.isConnected()) 
		{
			internet_connection = true;
	    }
		else 
		{
			internet_connection = false;
			AlertDialog("" , "" + getText(R.string.noInternetConnection));
		}
	}
	
	// CHECK IF URL IS AVAILABLE
	public static boolean existsURL(String urlString) {
	    InputStream is =null;
	    try {
	        URL url = new URL(urlString);
	        URLConnection con = url.openConnection();
	        is = con.getInputStream();        
	    } catch (Exception e) {
	        return false;
	    } finally {
	        // Closes the stream on both success and failure; a close error is ignored.
	        if (is != null) try {is.close();}catch (IOException e) {}
	    }
	    return true;
	}
	
	// SUBMIT SCORE DIALOG
	public void submitScoreDialog() {
		try 
		{
			LayoutInflater factory = LayoutInflater.from(this);
	    	final View submitScoreView = factory.inflate(R.layout.customdialog, null);
	    	final View submitScoreTitleView = factory.inflate(R.layout.customdialogtitle, null);
	    	String title = "" + getText(R.string.submitScore);
	    	String note = getText(R.string.username) + ": " +  submitUsername + "\n" + getText(R.string.score) + ": " + submitScore + "\n" + getText(R.string.level) + ": " + submitLevel;
			AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
			alertbox.setView(submitScoreView);
			alertbox.setCustomTitle(submitScoreTitleView);
			TextView txtSubmitScoreDialogTitle = (TextView)submitScoreTitleView.findViewById(R.id.txtCustomDialogTitle);
			TextView txtSubmitScoreDialogInfo = (TextView)submitScoreView.findViewById(R.id.txtCustomDialogInfo);
			txtSubmitScoreDialogTitle.setText(title);
			txtSubmitScoreDialogInfo.setText(note);
			alertbox.setPositiveButton(getText(R.string.submit), new DialogInterface.OnClickListener() {
	    		public void onClick(DialogInterface dia, int arg1) {
	    			checkInternetConnection();
	    			if (internet_connection) {submitScoreProgressDialog();}
					else { dia.cancel(); }
	    		}
			});	
			alertbox.setNegativeButton(getText(R.string.cancel), new DialogInterface.OnClickListener() {
	    		public void onClick(DialogInterface dia, int arg1) {
	    			dia.cancel();
	    		}
			});	 	
			alertbox.show();
		}
		catch (Exception e) {}
	}
	
	// SUBMIT SCORE PROGRESS DIALOG
	public void submitScoreProgressDialog() {
		String info = "" + getText(R.string.thisProcessMight);
		myProgressDialog = ProgressDialog.show(tritowerhighscore.this, getText(R.string.pleaseWait), info , true);
		new Thread(){
			public void run() {
				try {
					String urlString = highscoreUrl + "androidsubmitscore.php";
					// Reset before each attempt so a failure from an earlier submission is not
					// reported again.
					urlNotAvailable = false;
					// submitScore may itself set urlNotAvailable when the upload fails after the
					// URL check passed.
					if (existsURL(urlString)) { submitScore(); } else { urlNotAvailable = true; }
					mHandler.post(showUpdatesubmitScore);
				}
				catch (Exception e) {}
				// Placed after the try, so the progress dialog is dismissed even when an exception
				// was caught.
				myProgressDialog.dismiss();
			}
		}.start();
	}
	
	// SUBMIT SCORE
	public void submitScore() {
		OutputStreamWriter wr = null;
		BufferedReader rd = null;
		try 
		{
			// For speed 2, level 5, score 1200, time "T" and user "Ann" this gives "251200TAnn";
			// the joined value becomes "Ann,T,1200,5,2,<md5>".
			String checkString = submitSpeedLevel + "" + submitLevel + "" + submitScore + "" + submitDateTime + "" + submitUsername;
			String checkmd5String = md5(checkString);
			String c = submitUsername + "," + submitDateTime + "," + submitScore + "," + submitLevel + "," + submitSpeedLevel + "," + checkmd5String;
			// Commas in the value are URL-encoded as %2C, giving a body of the form
			// nm=Ann%2CT%2C1200....
			String data = URLEncoder.encode("nm", "UTF-8") + "=" + URLEncoder.encode(c, "UTF-8");
			
			String urlAddress = highscoreUrl + "androidsubmitscore.php";
			URL url = new URL(urlAddress);
			URLConnection conn = url.openConnection();
			// Enabling output makes URLConnection send the written body as a POST request.
			conn.setDoOutput(true);
			wr = new OutputStreamWriter(conn.getOutputStream());
			wr.write(data);
			wr.flush();
			rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
			String line;
			// Each line overwrites the previous one, so only the last reply line is kept; any line
			// at all marks the score as submitted.
			while ((line = rd.readLine()) != null) 
			{
				check_user_position = line;
				submitDialogBoolean = true;
			 }
		}
		catch (Exception e) { urlNotAvailable = true; }
		finally {
			try { if (rd != null) rd.close(); } catch (IOException e) {}
			try { if (wr != null) wr.close(); } catch (IOException e) {}
		}
	} 
	
	// CHECK SCORE ONLINE
	public void submitScoreCheck() {
		try 
		{
			String[] data = TextUtils.split(check_user_position, ",");
	    	int check_int = Integer.parseInt(data[0]);
	    	int rankingInt =Integer.parseInt(data[1]);
	    	if (check_int == 1) { customAlertDialog("" + getText(R.string.entryAlreadyExists), "" + getText(R.string.username) + ": " + submitUsername + "\n" + getText(R.string.score) + ": " + submitScore + "\n" + getText(R.string.level) + ": " + submitLevel); }
	    	else if (check_int == 2) { customAlertDialog("" + getText(R.string.globalHighscore), "" + getText(R.string.youAreNotInTheTop) + " " + rankingInt); }
	    	else if (check_int == 3) { customAlertDialog("" + getText(R.string.error), "" + getText(R.string.errorText)); }
	    	else if (check_int == 4) { customAlertDialog("" + getText(R.string.error), "" + getText(R.string.maintenanceWork)); }
	    	else if (check_int == 5) { customAlertDialog("" + getText(R.string.error), "" + getText(R.string.update)); }
	    	else { customAlertDialog("" + getText(R.string.globalHighscore), "" + getText(R.string.position) + ": " + rankingInt + " " + getText(R.string.thisweek) + "\n" + getText(R.string.username) + ": " + submitUsername + "\n" + getText(R.string.score) + ": " + submitScore + "\n" + getText(R.string.level) + ": " + submitLevel); }	    	
		}
		catch (Exception e) {}
	}
	
	// MANAGE CURSOR
	public void startManagingCursor(Cursor c) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			super.startManagingCursor(c);
		}
	}
	
	// openDB HIGHSCORETABLE
	public void openDB()
	{
		SQLiteDatabase myDB= null;
		try
		{
			int a = 0;
			myDB = openOrCreateDatabase(MY_DB_NAME, MODE_PRIVATE, null); 			
			// Ties keep insertion order: scores 500 (_id 3), 500 (_id 1) and 300 come out as _id
			// 1, _id 3, then 300.
			Cursor c = myDB.rawQuery("SELECT _id, timestamp, username, level, score FROM " + MY_DB_TABLE + " ORDER BY score DESC, _id ASC LIMIT " + highscorePositions, null);
			startManagingCursor(c);
			
			while (c.moveToNext())
			{
				String timestamp = c.getString(c.getColumnIndex("timestamp"));
				String username = c.getString(c.getColumnIndex("username"));
				int level = c.getInt(c.getColumnIndex("level"));
				int score = c.getInt(c.getColumnIndex("score"));
						
				placeColumn[a] = (a + 1) + ".";
				usernameColumn[a] = username;
				dateTimeColumn[a] = timestamp; 
				levelColumn[a] = "" + level;
				scoreColumn[a] = "" + score;
				
				a++;	
			}
			
			// Cleared so the adapter's count equals exactly the rows just read; array slots left
			// over from a longer list are never read.
			listItems.clear();

			for (int i = 0; i < a; i++) 
			{
				listItems.add(new Object());
			}
		 
			ListView list = (ListView) findViewById(R.id.lvwData);
			// A new adapter is installed on every load instead of notifying the old one.
			adapter = new ListItemsAdapter(listItems);
			list.setAdapter(adapter);
			
			c.close();	
		}
		finally
		{
			if (myDB != null)
				myDB.close();
		}
	}
	
	// highscoreItems
	public void highscoreItems()
	{
		SQLiteDatabase myDB= null;
		try
		{
			myDB = openOrCreateDatabase(MY_DB_NAME, MODE_PRIVATE, null); 			
			Cursor c = myDB.rawQuery("SELECT _id FROM " + MY_DB_TABLE + " ORDER BY _id DESC", null);
			highscoreItems = c.getCount();
			c.close();	
		}
		finally
		{
			if (myDB != null)
				myDB.close();
		}
	}
	
	// CREATE DATABASE AND TABLE
	public void createDBAndDBTable()
	{
		SQLiteDatabase myDB= null;
		try
		{
			myDB = openOrCreateDatabase(MY_DB_NAME, MODE_PRIVATE, null);
			myDB.execSQL("CREATE TABLE IF NOT EXISTS " + MY_DB_TABLE + 
			" (_id integer primary key autoincrement, timestamp varchar(20), username varchar(20), level int(10), score int(10));");
		}
		finally
		{
			if (myDB != null)
				myDB.close();
		}
	}
     
    // DIALOG DROP DATABASE
    public void dropDatabaseDialog() {
    	globalHighscoreBoolean = false;
    	btnLocalHighscore.setEnabled(false);
    	btnGlobalHighscore.setEnabled(true);
    	LayoutInflater factory = LayoutInflater.from(this);
    	final View dropDatabaseDialogView = factory.inflate(R.layout.customdialog, null);
    	final View dropDatabaseDialogTitleView = factory.inflate(R.layout.customdialogtitle, null);
    	String title = "" + getText(R.string.clearHighscore);
    	String note = getText(R.string.clearLocalHighscore) + "\n" + getText(R.string.areyousure);
		AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
		alertbox.setView(dropDatabaseDialogView);
		alertbox.setCustomTitle(dropDatabaseDialogTitleView);
		TextView txtDropDatabaseDialogTitle = (TextView)dropDatabaseDialogTitleView.findViewById(R.id.txtCustomDialogTitle);
		TextView txtDropDatabaseDialogInfo = (TextView)dropDatabaseDialogView.findViewById(R.id.txtCustomDialogInfo);
		txtDropDatabaseDialogTitle.setText(title);
		txtDropDatabaseDialogInfo.setText(note);
		alertbox.setPositiveButton(getText(R.string.Yes), new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface arg0, int arg1) {
    			dropDatabase();
    		}
		});	
		alertbox.setNegativeButton(getText(R.string.No), new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface arg0, int arg1) {}
		});	 	
		alertbox.show();
    }
    
    // DROP DATABASE
    public void dropDatabase()
    {
    	SQLiteDatabase myDB= null;
		try
		{
    		myDB = openOrCreateDatabase(MY_DB_NAME, MODE_PRIVATE, null);
    		myDB.execSQL("DROP TABLE IF EXISTS " + MY_DB_TABLE + ";");
    		listItems.clear();
			ListView list = (ListView) findViewById(R.id.lvwData);
			adapter = new ListItemsAdapter(listItems);
			list.setAdapter(adapter);
			globalHighscoreBoolean = false;
	    	btnLocalHighscore.setEnabled(false);
	    	btnGlobalHighscore.setEnabled(true);
	    	Typeface tf = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL );
	    	btnGlobalHighscore.setTypeface(tf);
	    	tf = Typeface.create(Typeface.DEFAULT, Typeface.BOLD );
	    	btnLocalHighscore.setTypeface(tf);  	
	    	btnLocalHighscore.setBackgroundResource(R.drawable.btn_local_pressed);
	    	btnGlobalHighscore.setBackgroundResource(R.drawable.btn_local);
		}
		finally
		{
			if (myDB != null)
				myDB.close();
			// Recreates an empty table in the finally, so later queries in openDB and
			// highscoreItems find it.
			createDBAndDBTable();
		}
    }
    
    // GET DATA PROGRESS DIALOG
  	public void getDataProgressDialog(final int highscorelist, final int startPos, final int endPos) {
  		String info = "" + getText(R.string.thisProcessMight);
  		myProgressDialog = ProgressDialog.show(tritowerhighscore.this, getText(R.string.pleaseWait), info , true);	
  		new Thread(){
  			public void run() {
  				try {
  					getData(highscorelist, startPos, endPos);
  					mHandler.post(showUpdategetData);
  				}
  				catch (Exception e) {}
  				myProgressDialog.dismiss();
  			}
  		}.start();
  	}
  	
    /**
     * Response stream of the current getData call, shared between its two try blocks.
     */
    InputStream is;
  	JSONObject json_data;
  	/**
  	 * Picks one of six fixed script URLs from the list number and endPos; for example list 2 with
  	 * endPos 100 requests ...androidimportscore.php?list=2&nm1=0&nm2=100, with an empty form body.
  	 */
  	public void getData(int highscorelist, int startPos, int endPos) {
  		ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
  		is = null;
  		result = "";
  		HttpClient httpclient = new DefaultHttpClient();
  		try {
  			HttpPost httppost = null;
  			if (highscorelist == 1 && endPos == 10) httppost = new HttpPost(highscoreUrl + "androidimportscore.php?list=1&nm1=0&nm2=10");
  			else if (highscorelist == 1 && endPos == 100) httppost = new HttpPost(highscoreUrl + "androidimportscore.php?list=1&nm1=0&nm2=100");
  			else if (highscorelist == 1 && endPos == 500) httppost = new HttpPost(highscoreUrl + "androidimportscore.php?list=1&nm1=0&nm2=500");
  			else if (highscorelist == 2 && endPos == 10) httppost = new HttpPost(highscoreUrl + "androidimportscore.php?list=2&nm1=0&nm2=10");
  			else if (highscorelist == 2 && endPos == 100) httppost = new HttpPost(highscoreUrl + "androidimportscore.php?list=2&nm1=0&nm2=100");
  			else if (highscorelist == 2 && endPos == 500) httppost = new HttpPost(highscoreUrl + "androidimportscore.php?list=2&nm1=0&nm2=500");
  			// If no combination matched, httppost is null and this throws; the catch leaves is
  			// null.
  			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
  			HttpResponse response = httpclient.execute(httppost);
  			HttpEntity entity = response.getEntity();
  			is = entity.getContent();  			
  		}
  		catch (Exception e) {}
  		// With a null stream the reader throws, the catch skips it, and result stays "", which
  		// later makes getDataFinish report the server as unavailable.
  		try {
  			// Decodes the body as ISO-8859-1 and joins its lines with "\n".
  			BufferedReader reader = new BufferedReader(new InputStreamReader(is, "iso-8859-1"), 8);
  			StringBuilder sb = new StringBuilder();
  			String line = null;
  			while ((line = reader.readLine()) != null) {
  				sb.append(line + "\n");
  			}
  			result = sb.toString();
  		}
  		catch (Exception e) {}
  		finally {
  			try { if (is != null) is.close(); } catch (IOException e) {}
  			// A new client is created on every call, so its connection manager is shut down each
  			// time.
  			httpclient.getConnectionManager().shutdown();
  		}
  	}
  	
  	/**
  	 * Written by the worker thread in getData and read on the main thread by getDataFinish.
  	 */
  	String result = "";
  	/**
  	 * Expects a JSON array of objects with username, datetime, level and score; it fills the
  	 * column arrays, rebuilds the list, and switches the buttons to the global state.
  	 */
  	public void getDataFinish() {
  		try 
  		{
  			JSONArray jArray = new JSONArray(result);
 
  			int a = 0;
  			// b is the displayed rank and a the array index, so with startPos 0 the first row is
  			// shown as "1.".
  			int b = startPos;
  			int i;
  			for (i =0; i < jArray.length(); i++) {
  				json_data = jArray.getJSONObject(i);
  				placeColumn[a] = (b + 1) + ".";
  				usernameColumn[a] = "" + json_data.get("username");
  				dateTimeColumn[a] = "" + json_data.get("datetime");
  				levelColumn[a] = "" + json_data.get("level");
  				scoreColumn[a] = "" + json_data.get("score");
  				
  				a++;
  				b++;
  			}
  			
  			listItems.clear();

			for (i = 0; i < a; i++) 
			{
				listItems.add(new Object());
			}
		 
			ListView list = (ListView) findViewById(R.id.lvwData);
			adapter = new ListItemsAdapter(listItems);
			list.setAdapter(adapter);
			// Marks the global list as showing and enables the local button so the user can switch
			// back.
			globalHighscoreBoolean = true;
    		btnLocalHighscore.setEnabled(true);
    		Typeface tf = Typeface.create(Typeface.DEFAULT, Typeface.BOLD );
    		btnGlobalHighscore.setTypeface(tf);
    		tf = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL );
    		btnLocalHighscore.setTypeface(tf);  	
    		btnLocalHighscore.setBackgroundResource(R.drawable.btn_local);
	    	btnGlobalHighscore.setBackgroundResource(R.drawable.btn_local_pressed);
  		}  		
  		catch (JSONException e) { AlertDialog("" + getText(R.string.error), "" + getText(R.string.serverNotAvailable)); }
  	}
  	
  	// CUSTOM ALERT DIALOG
  	public void customAlertDialog(String title, String note) {
		LayoutInflater factory = LayoutInflater.from(this);
    	final View customAlertDialogView = factory.inflate(R.layout.customdialog, null);
    	final View customAlertDialogTitleView = factory.inflate(R.layout.customdialogtitle, null);
		AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
		alertbox.setView(customAlertDialogView);
		alertbox.setCustomTitle(customAlertDialogTitleView);
		TextView txtCustomAlertDialogTitle = (TextView)customAlertDialogTitleView.findViewById(R.id.txtCustomDialogTitle);
		TextView txtCustomAlertDialogInfo = (TextView)customAlertDialogView.findViewById(R.id.txtCustomDialogInfo);
		txtCustomAlertDialogTitle.setText(title);
		txtCustomAlertDialogInfo.setText(note);
		alertbox.setPositiveButton("OK", null);
		alertbox.show();
    }
  	
  	// MD5 HASH
  	public static String md5(String input) {
	    String md5 = null;
	    try
	    {
		    MessageDigest md = MessageDigest.getInstance("MD5");
		    // getBytes without an argument uses the platform default charset, so non-ASCII input
		    // hashes according to that charset.
		    byte[] messageDigest = md.digest(input.getBytes());
		    // Signum 1 keeps the number positive; toString(16) drops leading zeros, so a digest
		    // whose first byte is 0x0a yields 31 digits and is padded below.
		    BigInteger number = new BigInteger(1, messageDigest);
		    md5 = number.toString(16);
		    while (md5.length() < 32) md5 = "0" + md5;
		    return md5;
	    }
	    catch (NoSuchAlgorithmException e) { return md5; }
	}
	
  	// ALERT DIALOG
	public void AlertDialog(String title, String note) {
		AlertDialog.Builder ad = new AlertDialog.Builder(this);
		ad.setTitle(title);
		ad.setMessage(note);
		ad.setPositiveButton("OK", null);
		ad.show();
	}
	
	// TOAST
	public void toast(String note) {
		Toast.makeText(this, note, Toast.LENGTH_SHORT).show();
	}
	
	// OPTIONS MENU
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(0, 0, 0, "Local Highscore").setIcon(R.drawable.ic_menu_highscore);
		menu.add(0, 1, 1, "Global Highscore").setIcon(R.drawable.ic_menu_highscore);
		menu.add(0, 2, 2, getText(R.string.clear)).setIcon(R.drawable.ic_menu_delete);
		menu.add(0, 3, 3, getText(R.string.close)).setIcon(R.drawable.ic_menu_close_clear_cancel);
		return true;
	}
	
	// MENU CLICK
	public boolean onOptionsItemSelected(MenuItem item)	{	
		switch (item.getItemId()) 	
		{
    		case 0:
    			if (globalHighscoreBoolean) { 
    				openDB();
    				globalHighscoreBoolean = false;
    				btnLocalHighscore.setEnabled(false);
    				btnGlobalHighscore.setEnabled(true);
    			}
    			break;
    			
    		// Marks the global state as soon as the chooser opens, before any data has loaded.
    		case 1:
    			checkInternetConnection();
    			if (internet_connection) 
    			{
    				openGlobalHighscoreView();
    				globalHighscoreBoolean = true;
    				btnLocalHighscore.setEnabled(true);
    			}
    			break;
    			
    		// Counts the rows first so that an empty table only gets a notice; openDB runs while
    		// the confirmation dialog is still open, because the dialog does not block.
    		case 2:
				highscoreItems();
				if (highscoreItems > 0)
				{
					dropDatabaseDialog();
					openDB();
				}
				else 
				{
					AlertDialog("" , "" + getText(R.string.noHighscore));
				}
				break;
    		case 3:
    			finish();
    			break;
    		case 4:
    			test();
    			break;
    	}
    		return false;
	}
	
	/**
	 * Overwrites the submission fields with fixed sample values and shows the success dialog text
	 * built from them.
	 */
	public void test() 
	{
		check_user_position = "99863";
    	submitUsername = "SamplePlayer";
    	submitScore = 39434;
    	submitLevel = 18;
    	customAlertDialog("" + getText(R.string.globalHighscore), "" + getText(R.string.position) + ": " + check_user_position + " " + getText(R.string.thisweek) + "\n" + getText(R.string.username) + ": " + submitUsername + "\n" + getText(R.string.score) + ": " + submitScore + "\n" + getText(R.string.level) + ": " + submitLevel); 
	}
	
	// One placeholder per list row; the row texts are kept in placeColumn..scoreColumn.
	private List<Object> listItems = new ArrayList<Object>();

	// ListView adapter
	private ListItemsAdapter adapter = null;
	
	/**
	 * Parallel column arrays indexed by list row, shared by the local and server loaders; they
	 * hold at most 1100 rows.
	 */
	String[] placeColumn = new String[1100];
	String[] usernameColumn = new String[1100];
	String[] dateTimeColumn = new String[1100];
	String[] levelColumn = new String[1100];
	String[] scoreColumn = new String[1100];
	ArrayList<String> results = new ArrayList<String>();
	/**
	 * Shared by both progress methods; each new progress dialog replaces the reference.
	 */
	ProgressDialog myProgressDialog = null;
	
	// highscorelist view adapter
	private class ListItemsAdapter extends ArrayAdapter<Object> 
	{
	
		/**
		 * The built-in layout passed here is replaced by getView; only the item count comes from
		 * items.
		 */
		public ListItemsAdapter(List<Object> items) 
		{
			super(tritowerhighscore.this, android.R.layout.simple_list_item_1, items);
		}
		
		/**
		 * Groups the five column TextViews of a row; it is attached as the row's tag.
		 */
		private class ViewHolder 
		{
			TextView text1;
			TextView text2;
			TextView text3;
			TextView text4;
			TextView text5;
		}
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) 
		{
			// Inflates a new row on every call without reusing convertView, then copies the texts
			// for this position from the column arrays.
			View view = getLayoutInflater().inflate(R.layout.list_items, null);
			ViewHolder holder = new ViewHolder();
			holder.text1 = (TextView) view.findViewById(R.id.text1);
			holder.text2 = (TextView) view.findViewById(R.id.text2);
			holder.text3 = (TextView) view.findViewById(R.id.text3);
			holder.text4 = (TextView) view.findViewById(R.id.text4);
			holder.text5 = (TextView) view.findViewById(R.id.text5);
			view.setTag(holder);
			holder.text1.setText(placeColumn[position]);
			holder.text2.setText(usernameColumn[position]);
			holder.text3.setText(dateTimeColumn[position]);
			holder.text4.setText(levelColumn[position]);
			holder.text5.setText(scoreColumn[position]);
			return view;
		}
	}
	
	/**
	 * Set in onCreate; worker threads use it to run their result handlers on the main thread.
	 */
	private Handler mHandler;
	
	// updateSubmitScore Handler
	private Runnable showUpdatesubmitScore = new Runnable() {
	    // Runs on the main thread after a submission: it shows the server error when the URL check
	    // or upload failed, and otherwise interprets the reply.
	    public void run() {
	    	if (urlNotAvailable)
	    	{
	    		AlertDialog("" + getText(R.string.error), "" + getText(R.string.serverNotAvailable));
	    	}
	    	else
	    	{
	    		submitScoreCheck();
	    	}
	    }
	};
	
	// updategetData Handler
	private Runnable showUpdategetData = new Runnable() {
	    // Posted after getData, so the JSON is parsed and the views are updated on the main
	    // thread.
	    public void run() {
	    	getDataFinish();
	    }
	};
}
