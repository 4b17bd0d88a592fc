/*
 * Shows a banner ad in a WebView and refreshes it from a remote XML feed. The constructor reads
 * the appKey and debug values from the app's manifest metadata, builds a device UUID and a URL
 * path, and lays a FrontButton over the view. A Timer fetches the ad at once and then every 30 s.
 * loadData parses the feed with RssKeywordParser and posts the HTML to the WebView on the UI
 * thread. A tap runs a click lookup on a new thread through the same synchronized loadData, and
 * doClick then opens a link or the dialer.
 */
package cn.solrelin.adsystem;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import cn.solrelin.checkversion.FrontButton;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class SolrelinAdSystem extends WebView {	
	private View.OnClickListener mClick = new View.OnClickListener() { 
		public void onClick(View v) {
			getClickInfo();
		} 
	}; 
	
	private static final String SDK_VERSION = "1.0";
	/**
	 * Ten slots filled in order: debug segment, device, appKey, version code, encoded model, IMSI,
	 * country, SDK version, OS release, language. The debug segment begins with "/", so the result
	 * starts with "/" or "/debug/".
	 */
	private static final String URL_PARAM = "%s%s/%s/%d/Android/%s/%s/%s/%s/%s/%s";
	/**
	 * The first slot takes sUrlParam, the second takes the network label.
	 */
	private static final String URL_LOAD = "https://ads.example/adver%s/%s";
	private static final String URL_CLICK = "https://ads.example/click%s%s/%s/%s/Android/%s/%s";
	
	/**
	 * Passed to RssKeywordParser to choose which tags it collects, and used by loadData to choose
	 * which results to copy.
	 */
	public static final int FLAG_LOAD_AD = 0;
	public static final int FLAG_GET_CLICKINFO = 1;
	
	private static final int TIMER_PERIOD = 30 * 1000;
	private static final int ANIM_DURATION = 300;
	/**
	 * Height in dp, multiplied by the density to get pixels: 50 at density 2.0 gives 100 px.
	 */
	private static final int MEASURE_HEIGHT = 50;
	
	private Context mContext;
	private String device;
	private String sAppKey;
	private String sUrlParam;
	private String sAdData;
	/**
	 * Text of the last ad's "guid", sent back in the click URL.
	 */
	private String sCode;
	/**
	 * Action code from the click feed that picks the branch in doClick. 0 means do nothing.
	 */
	private int iClickFlag;
	private String sLink;
	private String sDebug;
	private String sNetwork;
	private String sLanguage;
	private FrontButton btnFront;
	private Timer timer;
	private float fDensity;
	/**
	 * True until the first fetch, so that fetch runs even when the window has no focus.
	 */
	private boolean bFlag;
	
	public SolrelinAdSystem(Context context) {
		super(context);
		mContext = context;
		try {
			ApplicationInfo adInfo = context.getPackageManager().getApplicationInfo(
					context.getPackageName(), PackageManager.GET_META_DATA);
			Bundle bundle = adInfo.metaData;
			sAppKey = bundle.getString("appKey");
			// getBoolean returns false when the key is missing, giving "/".
			if(bundle.getBoolean("debug")) {
				sDebug = "/debug/";
			}
			else {
				sDebug = "/";
			}
		} catch (NameNotFoundException e1) {
			// If the lookup fails, sAppKey and sDebug stay null, and String.format later writes
			// them as "null".
			e1.printStackTrace();
		}
		bFlag = true;
		iClickFlag = 0;
		setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		WebSettings webSettings = getSettings();		
		webSettings.setJavaScriptEnabled(true);
		webSettings.setSupportZoom(false);				
		DisplayMetrics dm = new DisplayMetrics();
		((Activity) mContext).getWindowManager().getDefaultDisplay().getMetrics(dm);
		fDensity = dm.density;			
		btnFront = new FrontButton(mContext);
		btnFront.setOnClickListener(mClick);
		// Full width and MEASURE_HEIGHT dp high, so the button covers the ad area and takes its
		// taps.
		RelativeLayout.LayoutParams frontParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int)(MEASURE_HEIGHT * fDensity));			
		addView(btnFront, frontParams);
		
        final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        final String tmDevice, tmSerial, androidId;
        // Prefixing "" turns a null result into the text "null", so hashCode below never sees
        // null.
        tmDevice = "" + tm.getDeviceId();
        tmSerial = "" + tm.getSimSerialNumber();
        androidId = "" + Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // The most significant 64 bits come from the Android ID hash, and the least significant
        // from the device ID hash shifted left 32 and ORed with the SIM serial hash.
        UUID deviceUuid = new UUID(androidId.hashCode(), ((long)tmDevice.hashCode() << 32) | tmSerial.hashCode());
        device = deviceUuid.toString();
        
        String model = Build.MODEL;
        String imsi = tm.getSubscriberId();
        String country = tm.getSimCountryIso();
        // An empty ISO code becomes null, which String.format writes as "null", so the path
        // segment is not empty.
        if (country != null && country.equals("")) {
            country = null;
        }
        
        int version = 0;
        try {
			PackageInfo paInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			version = paInfo.versionCode;
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
        
        String os = android.os.Build.VERSION.RELEASE;
        sLanguage = Locale.getDefault().getLanguage();   
        try {
			// Only the model is URL-encoded, since it may contain spaces. The other values go in
			// as they are.
			sUrlParam = String.format(URL_PARAM, sDebug, device, sAppKey, version,
					URLEncoder.encode(model, "utf-8"), imsi, country, SDK_VERSION, os, sLanguage);
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		
		setWebViewClient(new WebViewClient() { 
			// After each page load, unless the Activity is finishing, plays one of six 300 ms
			// entry animations chosen at random.
			public void onPageFinished(WebView webView, String url) {
				if(!((Activity)mContext).isFinishing()) {
					int iAnim = new Random().nextInt(6);
					if(iAnim == 0) {
						AnimationSet animationSet = new AnimationSet(true); 
						// Grows from nothing to 1.4 times as wide and 0.6 times as tall about the
						// centre, while rotating from -45 degrees to 0, with acceleration.
						ScaleAnimation scaleAnimation = new ScaleAnimation(0.0f, 1.4f, 0.0f, 0.6f, Animation.RELATIVE_TO_SELF,  
								0.5f, Animation.RELATIVE_TO_SELF, 0.5f);   
						scaleAnimation.setDuration(ANIM_DURATION);    
						scaleAnimation.setFillAfter(false);  							
						RotateAnimation ra = new RotateAnimation(-45,0,Animation.RELATIVE_TO_SELF,0.5f,Animation.RELATIVE_TO_SELF,0.5f);  									
						ra.setDuration(ANIM_DURATION);    
						ra.setFillAfter(false);
						animationSet.setInterpolator(new AccelerateInterpolator());				
						animationSet.addAnimation(scaleAnimation);   
						animationSet.addAnimation(ra); 
						startAnimation(animationSet);
					}
					else if(iAnim == 1) {
						// Widens from zero about the horizontal centre.
						ScaleAnimation scaleAnimation = new ScaleAnimation(0, 1, 1, 1, Animation.RELATIVE_TO_SELF,  
								0.5f, Animation.RELATIVE_TO_SELF, 0.5f);   
						scaleAnimation.setDuration(ANIM_DURATION);  
						startAnimation(scaleAnimation);  								
					}
					else if(iAnim == 2) {
						// Grows in height from zero about the vertical centre.
						ScaleAnimation scaleAnimation = new ScaleAnimation(1, 1, 0, 1, Animation.RELATIVE_TO_SELF,  
								0.5f, Animation.RELATIVE_TO_SELF, 0.5f);   
						scaleAnimation.setDuration(ANIM_DURATION);  
						startAnimation(scaleAnimation);  								
					}
					else if(iAnim == 3) {
						AlphaAnimation alphaAnimation = new AlphaAnimation(0, 1);    
						alphaAnimation.setDuration(ANIM_DURATION);   
						startAnimation(alphaAnimation);
					}
					else if(iAnim == 4) {
						// Pivot X 0 makes the view widen from its left edge. The next case uses
						// pivot 1 to widen from the right edge.
						ScaleAnimation scaleAnimation = new ScaleAnimation(0, 1, 1, 1, Animation.RELATIVE_TO_SELF,  
								0, Animation.RELATIVE_TO_SELF, 0.5f);   
						scaleAnimation.setDuration(ANIM_DURATION);   
						startAnimation(scaleAnimation);  								
					}
					else if(iAnim == 5) {
						ScaleAnimation scaleAnimation = new ScaleAnimation(0, 1, 1, 1, Animation.RELATIVE_TO_SELF,  
								1, Animation.RELATIVE_TO_SELF, 0.5f);   
						scaleAnimation.setDuration(ANIM_DURATION);  
						startAnimation(scaleAnimation);  								
					}
				}
			}	
		});	
		
		timer = new Timer();
		// Runs on the Timer's own thread, first with no delay and then every TIMER_PERIOD ms.
		timer.scheduleAtFixedRate(new TimerTask() {			
			public void run() {
				if(((Activity) mContext).isFinishing() && timer != null) {
					timer.cancel();
				}
				else {
					ConnectivityManager connManager = (ConnectivityManager) 
											mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
			        NetworkInfo info = connManager.getActiveNetworkInfo();
			        if (info != null && info.isConnected()) {
			        	// Type 0 (mobile) is sent as "3G" and type 1 as "wifi". Other types keep
			        	// the previous sNetwork, which is null before any match.
			        	if(info.getType() == 0) {
			        		sNetwork = "3G";
			        	}
			        	else if(info.getType() == 1) {
			        		sNetwork = "wifi";
			        	}
			        	// After the first fetch, refreshes happen only while the Activity window
			        	// has focus.
			        	if(bFlag) {
				        	loadData(String.format(URL_LOAD, sUrlParam, sNetwork), FLAG_LOAD_AD);
				        	bFlag = false;
			        	}
			        	else {
			        		if(((Activity) mContext).hasWindowFocus()) {
			        			loadData(String.format(URL_LOAD, sUrlParam, sNetwork), FLAG_LOAD_AD);
			        		}
			        	}
			        }
				}
			}
          }, 0, TIMER_PERIOD);   
	}
	
	public SolrelinAdSystem(Context context, AttributeSet attrs) {
		this(context);
	}
	
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Caps the height at MEASURE_HEIGHT dp with AT_MOST, whatever height the parent offers.
		int newHeightMeasureSpec = MeasureSpec.makeMeasureSpec( 
	            (int) (MEASURE_HEIGHT * fDensity),  
	            MeasureSpec.AT_MOST);  
		super.onMeasure(widthMeasureSpec, newHeightMeasureSpec);
	}
	
	private void getClickInfo() {
		// Runs the network fetch off the UI thread that delivered the tap.
		Thread mThread = new Thread() {  
		    public void run() {  
		    	loadData(String.format(URL_CLICK, sDebug, device, sAppKey, sCode, sLanguage, sNetwork), FLAG_GET_CLICKINFO);
		    }  
		};  
		mThread.start(); 
	}
	
	/**
	 * Synchronized because the timer thread and click threads both write sAdData, sCode,
	 * iClickFlag and sLink.
	 */
	private synchronized void loadData(String sURL, int iFlag) {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		// Needed so RssKeywordParser receives a local name to match tags against.
		factory.setNamespaceAware(true);
		SAXParser parser;
		if(iFlag == FLAG_GET_CLICKINFO) {
			// Reset first, so a failed lookup leaves 0 and doClick does nothing.
			iClickFlag = 0;
		}
		try {
			parser = factory.newSAXParser();
			XMLReader xmlReader = parser.getXMLReader();
			// keep the remote feed from pulling in external entities
			try {
				xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
				xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (SAXException e) {
				// parser does not support these features
			}
			RssKeywordParser keywordParser = new RssKeywordParser(iFlag);
			xmlReader.setContentHandler(keywordParser);
			// try-with-resources closes the stream even if parsing throws.
			try (InputStream in = new URL(sURL).openStream()) {
				xmlReader.parse(new InputSource(in));
			}
			
			// Copies only the fields the chosen mode collected. A feed with no description yields
			// "", which loads an empty page.
			if(iFlag == FLAG_LOAD_AD) {
				sAdData = keywordParser.getAdData();
				sCode = keywordParser.getCode();
			}
			else {
				iClickFlag = keywordParser.getClick();
				sLink = keywordParser.getLink();				
			}

		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		finally {
			// The finally block runs after failures too. In ad mode it reloads whatever sAdData
			// holds, which is the previous ad or nothing while it is still null. The page load is
			// posted because WebView calls belong on the UI thread.
			if(iFlag == FLAG_LOAD_AD) {
				if(sAdData != null) {
					final String sData = sAdData;
					post(new Runnable() {
						public void run() {
							loadDataWithBaseURL("", sData, "text/html", "utf-8", "");
						}
					});
				}
			}
			else {
				// Runs on the click thread, after iClickFlag and sLink are set or, on failure,
				// after iClickFlag has been reset to 0.
				doClick();
			}
		}
	}
	
	private void doClick() {
		// Codes 1 and 2 open sLink with ACTION_VIEW, and code 3 dials "tel:" plus sLink. Any other
		// positive value does nothing.
		if(iClickFlag > 0) {
			switch(iClickFlag) {
				case 1:
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(sLink));					
					mContext.startActivity(intent);
					break;
				case 2:
					intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(sLink));					
					mContext.startActivity(intent);
					break;
				case 3:
					intent = new Intent(Intent.ACTION_DIAL);
					intent.setData(Uri.parse("tel:" + sLink));
					mContext.startActivity(intent);
					break;
			}
		}
	}
}
