/*
 * Shows a paged online leaderboard. On creation it adds up every int in the "score" preferences
 * into one total, and a background thread may post that total and the player name to the server
 * before fetching a page of rankings as XML. Each fetch runs loadData on its own thread:
 * RssKeywordParser parses the page, the rows, page count and own rank are stored in fields, and
 * MSG_REFRESH_UI always goes to mHandler. On the main thread mHandler marks the player's row,
 * rebuilds the list through initUI and closes the progress dialog. The page buttons change
 * iCurPage, rebuild sURL_get and start the same fetch.
 */
package cn.solrelin.game.plumber2;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class RankingActivity extends Activity{
	
	/**
	 * Public, and handled in mHandler, which the change-name button passes to app.alertDialog;
	 * handling it starts changeName on a new thread.
	 */
	public static final int MSG_CHANGE_NAME = 1001;
	
	/**
	 * Rows per page: sent as the display parameter, used to work out the page count, and used by
	 * RssKeywordParser to number rows (page 3 starts at rank 201).
	 */
	public static final int PAGE_DISPLAY = 100;
	
	private final int DLG_FLAG_LOADING = 0;
	private final int DLG_FLAG_SUBMIT = 1;
	
	private final int MSG_REFRESH_UI = 1000;
	
	/**
	 * Caps iTotalPage whatever the server total is, so with 100 rows a page only ranks 1 to 500
	 * can be browsed.
	 */
	private final int MAXPAGE = 5;
	
	private Plumber2App app;
	
	private String sURL_get;
	
	/**
	 * Sum of all stored scores, or -1 when that sum is zero; it is sent as the top parameter and
	 * shown next to the rank.
	 */
	private int iScore;
	
	/**
	 * Own rank from the server's index element; while it stays 0, initUI shows the new-player
	 * text.
	 */
	private int ranking;
	
	/**
	 * True only when the last loadData parsed without a checked exception; it decides what initUI
	 * shows.
	 */
	private boolean bConnection;
	
	/**
	 * Read from the intent with a default of true; it decides whether submit also sends the name.
	 */
	private boolean bChangeName;
	
	/**
	 * One-based page number; after each load it is replaced by the server's startIndex.
	 */
	private int iCurPage;
	
	private int iTotalPage;
	
	/**
	 * Rows of the last loaded page; each load assigns a new list instead of changing this one.
	 */
	private ArrayList<RankingItem> tempArr;
	
	private ProgressDialog dialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		setContentView(R.layout.ranking);
		
		app = (Plumber2App) getApplicationContext();
		
		SharedPreferences spQueryData = getSharedPreferences("score", Context.MODE_PRIVATE);
		Map<String, ?> data = spQueryData.getAll();
		// Every entry is added, so two entries holding 120 and 80 give 200.
		for (String k : data.keySet()) {
			iScore += spQueryData.getInt(k, 0);
		}
		if (iScore == 0)
			iScore = -1;
		
		// A button's tag is its index here, and mClick and mLongClick switch on these four values;
		// only the two page buttons (indexes 2 and 3) get the long-click listener.
		int[] btnId = {R.id.btnChangeName, R.id.btnRefresh, R.id.btn_lastpage, R.id.btn_nextpage};
		Button btn;
		for (int i=0; i<btnId.length; i++) {
			btn = (Button) findViewById(btnId[i]);
			btn.setTag(i);
			btn.setOnClickListener(mClick);
			if (i > 1)
				btn.setOnLongClickListener(mLongClick);
		}
		
		bChangeName = getIntent().getBooleanExtra(Plumber2App.INTENT_CHANGE_NAME, true);
		
		iCurPage = 1;
		tempArr = new ArrayList<RankingItem>();
		
		dialog = new ProgressDialog(this);		
		// The network requests run off the UI thread; submit starts the first page load itself, so
		// the dialog shown below covers both steps.
		Thread submitThread = new Thread(){
			public void run(){
				submit();
			}
		};
		submitThread.start();
		if (dialog != null && !dialog.isShowing())
			displayLoadingDlg(DLG_FLAG_LOADING);
	}
	
	private void submit() {
		try {			
			// The flag is cleared and saved only on HTTP 200, so a failed post leaves it set for a
			// later attempt.
			if (app.gNeedSubmit) {
				// The url_set string is followed directly by gPhoneID; the name is UTF-8 encoded
				// so spaces and non-ASCII characters survive in the query.
				String sURL_setScore = getString(R.string.url_set) + 
						app.gPhoneID +
						"&name=" + URLEncoder.encode(app.gGameName, "utf-8") +
						"&top=" + iScore;
				
				URL aURL_setScore = new URL(sURL_setScore);
				HttpURLConnection conn_setScore=(HttpURLConnection)aURL_setScore.openConnection();
				conn_setScore.connect();
				
				Log.v("car", sURL_setScore);
				
				if (conn_setScore.getResponseCode() == HttpURLConnection.HTTP_OK){
					Log.v("car", "submit");
					app.gNeedSubmit = false;
					app.saveNeedSubmit();
				}
				conn_setScore.disconnect();
			}
			
			if (bChangeName) {
				// send the current player name to the server
				String sURL_changeName = getString(R.string.url_changename) + 
						app.gPhoneID +
						"&name=" + URLEncoder.encode(app.gGameName, "utf-8");
				
				URL aURL_changeName = new URL(sURL_changeName);
				HttpURLConnection conn_changeName = (HttpURLConnection)aURL_changeName.openConnection();
				conn_changeName.connect();			
				// the request is sent when its answer is read
				conn_changeName.getResponseCode();
				conn_changeName.disconnect();
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// The page fetch is started in finally, so the list still loads when the submit or
			// name request fails or throws.
			sURL_get = getString(R.string.url_get) + 
					app.gPhoneID + 
					"&page=" + iCurPage +
					"&display=" + PAGE_DISPLAY;
			Thread getInfoThread = new Thread(){
				public void run(){
					loadData(sURL_get);
				}
			};
			getInfoThread.start();
		}
	}
	
	/**
	 * Downloads and parses one ranking page, then stores the current page, page count, rows and
	 * own rank in fields. Whether it succeeds or not, the finally block posts MSG_REFRESH_UI so
	 * the main thread redraws and the dialog closes.
	 */
	private void loadData(String sURL) {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setNamespaceAware(true);
		try {
			SAXParser parser = factory.newSAXParser();
			XMLReader xmlReader = parser.getXMLReader();
			// do not resolve external entities from the downloaded document
			try {
				xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
				xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (SAXException ignored) {
			}
			RssKeywordParser handler = new RssKeywordParser();  
            xmlReader.setContentHandler(handler);
            // The parser reads straight from the URL stream, and the handler collects the results.
            xmlReader.parse(new InputSource(new URL(sURL).openStream()));
            
            iCurPage = handler.getCurPage();
            
            // Ceiling division: 250 results give 2 full pages plus a remainder of 50, so 3 pages;
            // 300 results give exactly 3.
            int iTotalResult = Integer.parseInt(handler.getTotalResult());
            if (iTotalResult % PAGE_DISPLAY == 0)
            	iTotalPage = iTotalResult / PAGE_DISPLAY;
            else
            	iTotalPage = iTotalResult / PAGE_DISPLAY + 1;
            if (iTotalPage > MAXPAGE)
            	iTotalPage = MAXPAGE;
            
            // The new rows go into a new list, so the adapter on screen keeps its rows until
            // initUI gives the list a new adapter.
            tempArr = new ArrayList<RankingItem>(handler.getData());
            
            String selfRanking = handler.getSelfRanking();
            // A blank or missing index leaves ranking at its previous value.
            if (selfRanking != null && !selfRanking.trim().equals(""))
            	ranking = Integer.parseInt(selfRanking);
            bConnection = true;
		} catch (ParserConfigurationException e) {
			bConnection = false;
			e.printStackTrace();
		} catch (SAXException e) {
			bConnection = false;
			e.printStackTrace();
		} catch (IOException e) {
			bConnection = false;
			e.printStackTrace();
		} finally {
			mHandler.sendEmptyMessage(MSG_REFRESH_UI);
		}
	}
	
	private Handler mHandler = new Handler() {
		// Created during field initialisation on the thread that builds the activity, so
		// handleMessage runs there and can touch views.
		public void handleMessage(Message msg) {
			if (msg.what == MSG_REFRESH_UI) {
				if (tempArr != null){
					// highlight the player's own row when it is on the current page
					if (bConnection && ranking < iCurPage*PAGE_DISPLAY+1 && ranking > (iCurPage-1)*PAGE_DISPLAY
							&& ranking-(iCurPage-1)*PAGE_DISPLAY <= tempArr.size()){
						// Example: ranking 245 on page 3 gives an offset of 200; 245 lies in
						// 201..300 and 45 is within the row count, so list index 44 is flagged.
						tempArr.get(ranking-(iCurPage-1)*PAGE_DISPLAY-1).setFlag(true);
					}
					
					initUI();
				}
				// The dialog is cancelled even when no list was built, so a failed load still
				// clears the wait screen.
				if (dialog != null)
					dialog.cancel();
			} else if (msg.what == MSG_CHANGE_NAME) {
				Thread changeNameThread = new Thread(){
					public void run(){
						changeName();
					}
				};
				changeNameThread.start();
				
				if (dialog != null && !dialog.isShowing())
					displayLoadingDlg(DLG_FLAG_SUBMIT);
			}
		}
	};
	
	private void displayLoadingDlg(int iFlag) {
		if (iFlag == DLG_FLAG_LOADING)
			dialog.setMessage("Please wait while loading...");
		else if (iFlag == DLG_FLAG_SUBMIT)
			dialog.setMessage("Please wait while submitting...");
		dialog.setIndeterminate(true);
		// Cancelable, so the user can dismiss the wait message with the back key.
		dialog.setCancelable(true);
		dialog.show();
	}
	
	private View.OnClickListener mClick = new View.OnClickListener() {
		public void onClick(View v) {
			// Tag 0 opens the change-name dialog, 1 reloads the current sURL_get, 2 goes back a
			// page and 3 goes forward a page.
			int iTag = (Integer) v.getTag();
			if (iTag == 0)
				app.alertDialog(RankingActivity.this, Plumber2App.CK_FLAG_SHOWTIP, mHandler);
			else if (iTag == 1) {
				if (dialog != null && !dialog.isShowing())
					displayLoadingDlg(DLG_FLAG_LOADING);
				
				Thread getInfoThread = new Thread(){
					public void run(){
						loadData(sURL_get);
					}
				};
				getInfoThread.start();		
			} else if (iTag == 2) {
				if (iCurPage > 1) {
					iCurPage--;
					// The field is rebuilt before the thread starts because the thread reads
					// sURL_get when it runs.
					sURL_get = getString(R.string.url_get) + 
							app.gPhoneID + 
							"&page=" + iCurPage +
							"&display=" + PAGE_DISPLAY;
					Thread getInfoThread = new Thread(){
						public void run(){
							loadData(sURL_get);
						}
					};
					getInfoThread.start();
					
					if (dialog != null && !dialog.isShowing())
						displayLoadingDlg(DLG_FLAG_LOADING);
				}
			} else if (iTag == 3) {
				// iTotalPage is 0 until the first load succeeds, so forward paging does nothing
				// before then.
				if (iCurPage < iTotalPage) {
					iCurPage++;
					sURL_get = getString(R.string.url_get) + 
							app.gPhoneID + 
							"&page=" + iCurPage +
							"&display=" + PAGE_DISPLAY;
					Thread getInfoThread = new Thread(){
						public void run(){
							loadData(sURL_get);
						}
					};
					getInfoThread.start();
					
					if (dialog != null && !dialog.isShowing())
						displayLoadingDlg(DLG_FLAG_LOADING);
				}
			}
		}
	};
	
	private View.OnLongClickListener mLongClick = new View.OnLongClickListener() {
		public boolean onLongClick(View v) {
			int iTag = (Integer) v.getTag();
			if (iTag == 2) {
				// Long press on a page button jumps to the first page (tag 2) or the last page
				// (tag 3), and only when that changes the page.
				if (iCurPage != 1) {
					iCurPage = 1;
					sURL_get = getString(R.string.url_get) + 
							app.gPhoneID + 
							"&page=" + iCurPage +
							"&display=" + PAGE_DISPLAY;
					Thread getInfoThread = new Thread(){
						public void run(){
							loadData(sURL_get);
						}
					};
					getInfoThread.start();
					
					if (dialog != null && !dialog.isShowing())
						displayLoadingDlg(DLG_FLAG_LOADING);
				}
			} else if (iTag == 3) {
				// The iTotalPage > 0 check keeps a long press before any successful load from
				// setting the page to 0.
				if (iTotalPage > 0 && iCurPage < iTotalPage) {
					iCurPage = iTotalPage;
					sURL_get = getString(R.string.url_get) + 
							app.gPhoneID + 
							"&page=" + iCurPage +
							"&display=" + PAGE_DISPLAY;
					Thread getInfoThread = new Thread(){
						public void run(){
							loadData(sURL_get);
						}
					};
					getInfoThread.start();
					
					if (dialog != null && !dialog.isShowing())
						displayLoadingDlg(DLG_FLAG_LOADING);
				}
			}
			return false;
		}
	};
	
	/**
	 * Builds a new adapter from tempArr on every refresh and sets the info texts; when the
	 * connection failed, the page counter keeps its old text.
	 */
	private void initUI() {
		ListView lv = (ListView) findViewById(R.id.lvRanking);
		RankingAdapter adapter = new RankingAdapter(RankingActivity.this, R.layout.rankingrow, tempArr);
		lv.setAdapter(adapter);
		
		TextView tvSelfInfo = (TextView) findViewById(R.id.tvSelfInfo);
		TextView tvPage = (TextView) findViewById(R.id.tv_pageinfo);
		if (bConnection){		
			if (ranking == 0)
				tvSelfInfo.setText(R.string.newplayer);
			else
				tvSelfInfo.setText(getString(R.string.getscore) + iScore + "  " + 
					getString(R.string.ranking) + ranking);
			tvPage.setText(iCurPage + "/" + iTotalPage);
		}
		else{
			tvSelfInfo.setText(R.string.connerror);
		}
	}
	
	/**
	 * Sends the same name request as submit, logs the HTTP result, and in finally always reloads
	 * the current page, whatever the request's outcome.
	 */
	private void changeName() {
		try {
			// send the current player name to the server
			String sURL_changeName = getString(R.string.url_changename) + 
					app.gPhoneID +
					"&name=" + URLEncoder.encode(app.gGameName, "utf-8");
			
			URL aURL_changeName = new URL(sURL_changeName);
			HttpURLConnection conn_changeName = (HttpURLConnection)aURL_changeName.openConnection();
			conn_changeName.connect();
			
			Log.v("car", sURL_changeName);
			
			if (conn_changeName.getResponseCode() == HttpURLConnection.HTTP_OK){
				Log.v("car", "submit");				
			}
			else {
				Log.v("car", "error");				
			}
			conn_changeName.disconnect();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			Thread getInfoThread = new Thread(){
				public void run(){
					loadData(sURL_get);
				}
			};
			getInfoThread.start();
		}
	}
}
