/*
 * Asks a remote service whether an update or a promotion exists for this app and shows the answer
 * on the UI thread. Check() starts a background thread that builds a request URL from a
 * device-derived UUID, the meta-data key, the installed version code and the language. loadData()
 * then parses the XML reply into updateItem and promotionItem and posts MSG_SHOW_DIALOG from its
 * finally block. The handler shows one of three things: an update dialog, a dialog holding a
 * promotion button, or a WebView overlay with an entry animation. The overlay's close button posts
 * MSG_DISMISS_DIALOG, which plays the matching exit animation and clears the overlay. The
 * constructor's context must be an Activity, because it is cast to one in several places.
 */
package cn.solrelin.checkversion;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Locale;
import java.util.UUID;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class CheckVersion
{
	/**
	 * Template filled by String.format in Check(), in this order: the debug path segment ("/" or
	 * "/debug/"), the device UUID, sKey, the version code and the language code.
	 */
	private static final String 	URL_CHECK					= "https://dc.update-service.example/ver%s%s/%s/%d/%s";
	
	/**
	 * Message codes handled by mHandler. The first is posted after every load attempt, the second
	 * by the close button.
	 */
	private static final int 		MSG_SHOW_DIALOG				= 1000;
	private static final int 		MSG_DISMISS_DIALOG			= 1001;
	
	/**
	 * Values of the reply's status element, read through updateItem.getStatus().
	 */
	private static final int 		STATUS_NO_UPDATE			= 0;
	private static final int 		STATUS_UPDATE				= 1;
	private static final int 		STATUS_PROMOTION			= 2;
	

	/**
	 * Values of the reply's display element. PROMOTION_DEFAULT uses a dialog with a button, and
	 * the other listed values use a WebView overlay.
	 */
	private static final int 		PROMOTION_FILL				= 1;
	private static final int 		PROMOTION_DEFAULT			= 2;
	private static final int 		PROMOTION_TOP_DOWN			= 3;
	private static final int 		PROMOTION_BOTTOM_UP			= 4;
	private static final int 		PROMOTION_CHANGE_TOP		= 5;
	private static final int 		PROMOTION_CAHNGE_BOTTOM		= 6;
	private static final int 		PROMOTION_CENTER_TO_BOTTOM	= 7;
	
	
	/**
	 * Shared by every entry and exit animation.
	 */
	private static final int 		ANIM_DURATION				= 500;//ms
	
	/**
	 * Tags set on each button wired to mClick, which reads them to choose between closing the
	 * overlay and opening the promotion link.
	 */
	private static final int 		BTN_TAG_CLOSE				= 0;
	private static final int 		BTN_TAG_AD					= 1;

	/*上下文对象*/
	private Context 			mContext;
	/**
	 * Read from the "appKey" meta-data in the constructor and sent as part of the request URL.
	 */
	private String 				sKey;
	/*升级信息*/
	private UpdateItem 			updateItem;
	/*广告信息*/
	private PromotionItem 		promotionItem;
	/*系统屏幕数据*/
	private float				fDensity;
	/**
	 * Display width in pixels. The bottom-aligned overlay modes use it to center the WebView
	 * horizontally through leftMargin.
	 */
	private int					iScreenWidth;
	/*webView*/
	private WebView				web;
	/*dialog*/
	private AlertDialog 		dialog;
	/*控件布局参数*/
	private LinearLayout.LayoutParams	paramsClose;
	/**
	 * WebView size in pixels. It is reused as the layout params for addContentView.
	 */
	private FrameLayout.LayoutParams	params;
	/*动画*/
	private Animation			anim;
	/**
	 * Built anew on each dismissal to match iPromotion.
	 */
	private Animation			animDismiss;
	/*控件父布局*/
	private RelativeLayout		layoutParent;
	/*当前推广类型*/
	private int					iPromotion;
	/*多语言*/
	private String 				sPositiveText;
	/**
	 * Set on the background thread in Check() before loadData() posts the message that reads them.
	 */
	private String 				sNegativeText;
	
	/**
	 * dialog按钮相应事件
	 */
	private DialogInterface.OnClickListener mDialogClick=new DialogInterface.OnClickListener()
	{
		@Override
		public void onClick(DialogInterface dialog,int which)
		{
			// Attached only to the update dialog's positive button, so it opens the update link.
			Intent marketLaunch = new Intent(Intent.ACTION_VIEW);
			marketLaunch.setData(Uri.parse(updateItem.getLink()));
			mContext.startActivity(marketLaunch);
		}
	};

	/**
	 * 用于处理 更新数据显示与控件消失
	 */
	private Handler mHandler=new Handler()
	{		
		@Override
		public void handleMessage(Message msg)
		{
			// The handler is created with the no-argument constructor, so it runs on the looper of
			// the thread that constructed this object. That thread must be the UI thread, because
			// the handler builds views.
			if(msg.what==MSG_SHOW_DIALOG) {
				// Stays null when loading failed before the assignment, so nothing is shown.
				if(updateItem!=null) 
				{
					int iStatus=updateItem.getStatus();
					switch(iStatus) {
					case STATUS_NO_UPDATE:
						break;
					case STATUS_UPDATE:
						// Skips the dialog when the Activity is already finishing.
						if (!((Activity)mContext).isFinishing()) {
							// 创建dialog
							AlertDialog.Builder updateDialog = new AlertDialog.Builder(mContext);
							// 设置标题和内容
							updateDialog.setMessage(Html.fromHtml(updateItem.getTitle()));
							// A non-blank description replaces the title as the message, so the
							// title is shown only when the description is blank.
							if (updateItem.getDescription()!=null&&!updateItem.getDescription().trim().equals(""))
								updateDialog
										.setMessage(Html.fromHtml(updateItem
												.getDescription()));
							updateDialog.setPositiveButton(sPositiveText,
									mDialogClick);
							updateDialog.setNegativeButton(sNegativeText, null);
							updateDialog.show();
						}
						break;
					case STATUS_PROMOTION:
						/*广告推广*/
						iPromotion=updateItem.getDisplay();
						if(iPromotion==PROMOTION_DEFAULT) {
							// The button carries the ad tag. Tapping it cancels this dialog and
							// opens the promotion link.
							Button btnPromotion=new Button(mContext);
							btnPromotion.setText(promotionItem.getTitle());
							btnPromotion.setTag(BTN_TAG_AD);
							btnPromotion.setOnClickListener(mClick);
							AlertDialog.Builder alert=new AlertDialog.Builder(mContext);
							alert.setTitle(Html.fromHtml(updateItem.getTitle()));
							alert.setView(btnPromotion);
							alert.setNegativeButton(sNegativeText, null);
							dialog=alert.create();
							if (!((Activity)mContext).isFinishing())
								dialog.show();
						} else {
							// Any other display value renders the promotion's HTML description in
							// a WebView. The overlay is attached only once the page has finished
							// loading.
							final String sAdData=promotionItem.getDescription();
							layoutParent=new RelativeLayout(mContext);
							layoutParent.setBackgroundColor(Color.TRANSPARENT);
							web =new WebView(mContext.getApplicationContext());
							web.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
						    final WebSettings webSettings = web.getSettings();			 
						    webSettings.setJavaScriptEnabled(true);
						    webSettings.setSupportZoom(false);						
							// Loads the HTML with JavaScript enabled and an empty base URL.
							web.loadDataWithBaseURL("", sAdData, "text/html", "utf-8","");				
							web.setBackgroundColor(Color.TRANSPARENT);
							// Converts the promotion's dp size to pixels. For example, a width of
							// 300 at density 2.0 gives 600 px.
							params=new FrameLayout.LayoutParams((int)(promotionItem.getWidth()*fDensity), (int)(promotionItem.getHeight()*fDensity));
							paramsClose=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
							// Places the close button at the right edge of its vertical container.
							paramsClose.gravity=Gravity.RIGHT;
							switch(iPromotion) {
							case PROMOTION_FILL:
								params.gravity=Gravity.CENTER;								
								anim=new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f,Animation.RELATIVE_TO_SELF,0.5f,Animation.RELATIVE_TO_SELF, 0.5f);
								anim.setInterpolator(AnimationUtils.loadInterpolator(mContext, android.R.anim.bounce_interpolator));
								break;
							case PROMOTION_TOP_DOWN:
								params.gravity=Gravity.CENTER_HORIZONTAL;
								// Moves the close button down near the bottom of the ad. A height
								// of 100 at density 2.0 gives (100-30)*2 = 140 px.
								paramsClose.topMargin=(int)((promotionItem.getHeight()-30)*fDensity);
								// Starts one full own height above its final position and slides
								// down into place.
								anim=new TranslateAnimation(Animation.RELATIVE_TO_PARENT,0,Animation.RELATIVE_TO_PARENT,0,Animation.RELATIVE_TO_SELF,-1.0f,Animation.RELATIVE_TO_SELF,0);
								break;
							case PROMOTION_BOTTOM_UP:
								params.gravity=Gravity.CENTER_VERTICAL|Gravity.BOTTOM;
								// Centers the WebView horizontally. A screen 1080 px wide with a
								// width of 300 at density 2.0 gives (1080-600)/2 = 240 px.
								params.leftMargin=(int)((iScreenWidth-promotionItem.getWidth()*fDensity)/2) ;
								anim=new TranslateAnimation(Animation.RELATIVE_TO_PARENT,0,Animation.RELATIVE_TO_PARENT,0,Animation.RELATIVE_TO_SELF,1.0f,Animation.RELATIVE_TO_SELF,0);
								break;
							case PROMOTION_CHANGE_TOP:
								params.gravity=Gravity.CENTER_HORIZONTAL;
								paramsClose.topMargin=(int)((promotionItem.getHeight()-30)*fDensity);
								anim=new AlphaAnimation(0.0f, 1.0f);
								break;
							case PROMOTION_CAHNGE_BOTTOM:
								params.gravity=Gravity.CENTER_VERTICAL|Gravity.BOTTOM;
								params.leftMargin=(int)((iScreenWidth-promotionItem.getWidth()*fDensity)/2) ;
								anim=new AlphaAnimation(0.0f, 1.0f);
								break;
							case PROMOTION_CENTER_TO_BOTTOM:
								params.gravity=Gravity.CENTER_VERTICAL|Gravity.BOTTOM;
								params.leftMargin=(int)((iScreenWidth-promotionItem.getWidth()*fDensity)/2) ;
								anim=new AnimationSet(false);
								// Drops from half the parent's height above into place while
								// fading in.
								Animation translate=new TranslateAnimation(Animation.RELATIVE_TO_PARENT,0,Animation.RELATIVE_TO_PARENT,0,Animation.RELATIVE_TO_PARENT,-0.5f,Animation.RELATIVE_TO_SELF,0);
								Animation alpha=new AlphaAnimation(0.0f, 1.0f);
								((AnimationSet)anim).addAnimation(translate);
								((AnimationSet)anim).addAnimation(alpha);
								break;
							}
							// anim is a field, so a display value that matches no case leaves
							// whatever an earlier run set, or null on the first run.
							if(anim!=null) {
								anim.setDuration(ANIM_DURATION);
								// Keeps the final frame after the animation ends.
								anim.setFillAfter(true);
							}
							web.setWebViewClient(new WebViewClient(){
								@Override
								public void onPageFinished(WebView view, String url) {
									// onPageFinished can fire more than once. The parent check
									// attaches layoutParent only the first time.
									if(!((Activity)mContext).isFinishing()&&layoutParent.getParent()==null) {
										// Sized like the WebView and added over it, so a tap on
										// the ad reaches mClick with the ad tag.
										FrontButton btnFront=new FrontButton(mContext);
										btnFront.setTag(BTN_TAG_AD);
										btnFront.setOnClickListener(mClick);
										CloseButton btnClose=new CloseButton(mContext);
										btnClose.setTag(BTN_TAG_CLOSE);
										btnClose.setOnClickListener(mClick);
										RelativeLayout.LayoutParams paramsFront=new RelativeLayout.LayoutParams((int)(promotionItem.getWidth()*fDensity), (int)(promotionItem.getHeight()*fDensity));
										LinearLayout layout=new LinearLayout(mContext);
										layout.setOrientation(LinearLayout.VERTICAL);
										layout.addView(btnClose,paramsClose);
										layoutParent.addView(web,params);
										web.addView(btnFront,paramsFront);
										// The close-button container is layered over the same area
										// as the front button.
										web.addView(layout,paramsFront);
										((Activity)mContext).addContentView(layoutParent,params);
										if(anim!=null)
											layoutParent.startAnimation(anim);
									}
								}
							});
						}
					}
				}
				
			} else if(msg.what==MSG_DISMISS_DIALOG) {
				// Uses the mode of the last shown promotion. PROMOTION_DEFAULT has no case here,
				// because only the overlay has a close button.
				switch(iPromotion){
				case PROMOTION_FILL:
					animDismiss=new ScaleAnimation(1.0f, 0.0f, 1.0f, 0.0f,Animation.RELATIVE_TO_SELF,0.5f,Animation.RELATIVE_TO_SELF, 0.5f);
					break;
				case PROMOTION_TOP_DOWN:
					animDismiss=new TranslateAnimation(Animation.RELATIVE_TO_PARENT,0,Animation.RELATIVE_TO_PARENT,0,Animation.RELATIVE_TO_SELF,0,Animation.RELATIVE_TO_SELF,-1.0f);
					break;
				case PROMOTION_BOTTOM_UP:
					animDismiss=new TranslateAnimation(Animation.RELATIVE_TO_PARENT,0,Animation.RELATIVE_TO_PARENT,0,Animation.RELATIVE_TO_SELF,0,Animation.RELATIVE_TO_SELF,1.0f);
					break;
				case PROMOTION_CHANGE_TOP:
					animDismiss=new AlphaAnimation(1.0f, 0.0f);
					break;
				case PROMOTION_CAHNGE_BOTTOM:
					animDismiss=new AlphaAnimation(1.0f, 0.0f);
					break;
				case PROMOTION_CENTER_TO_BOTTOM:
					animDismiss=new AnimationSet(false);
					Animation translate=new TranslateAnimation(Animation.RELATIVE_TO_PARENT,0,Animation.RELATIVE_TO_PARENT,0,Animation.RELATIVE_TO_SELF,0,Animation.RELATIVE_TO_SELF,1.0f);
					Animation alpha=new AlphaAnimation(1.0f, 0.0f);
					((AnimationSet)animDismiss).addAnimation(translate);
					((AnimationSet)animDismiss).addAnimation(alpha);
					break;
				}
				if(animDismiss!=null) {
					animDismiss.setDuration(ANIM_DURATION);
					animDismiss.setAnimationListener(mAnimListener);
					animDismiss.setFillAfter(true);
					// The listener empties layoutParent once the exit animation finishes.
					layoutParent.startAnimation(animDismiss);
				}
			}
		}		
	};
	
	private Animation.AnimationListener mAnimListener=new Animation.AnimationListener()
	{
		
		@Override
		public void onAnimationStart(Animation animation)
		{
			
		}
		
		@Override
		public void onAnimationRepeat(Animation animation)
		{
			
		}
		
		@Override
		public void onAnimationEnd(Animation animation)
		{
			// Removes the WebView and its buttons, but layoutParent itself stays in the content
			// view.
			layoutParent.removeAllViews();
		}
	};
	
	private View.OnClickListener mClick=new View.OnClickListener()
	{		
		@Override
		public void onClick(View v)
		{
			// Every button wired to this listener has an Integer tag set beforehand.
			int iTag=(Integer)v.getTag();
			if(iTag==BTN_TAG_CLOSE) {
				mHandler.sendEmptyMessage(MSG_DISMISS_DIALOG);
			} else if(iTag==BTN_TAG_AD) {
				// In dialog mode the dialog is closed before the link opens.
				if(iPromotion==PROMOTION_DEFAULT&&dialog!=null)
					dialog.cancel();
				Intent intent=new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(promotionItem.getLink()));
				mContext.startActivity(intent);
			}
		}
	};
	
	/**
	 * 构造器
	 */
	public CheckVersion(Context context) {
		mContext=context;
		try {
			// Fills sKey from the application's meta-data.
			sKey=context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData.getString("appKey");
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		fDensity=context.getResources().getDisplayMetrics().density;
		// Width in pixels of the default display, taken from the Activity's window manager.
		iScreenWidth=((Activity)context).getWindowManager().getDefaultDisplay().getWidth();
	}
	
	/**
	 * 外部调用此接口检测更新
	 */
	public void Check() {
		ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// Without an active connected network nothing happens, and no message is posted.
		if (info != null && info.isConnected()) {
			Thread versionThread = new Thread(){
				@Override
				public void run() {
					/*多语言*/
					String sLanguage=Locale.getDefault().getLanguage();
					// The button labels follow the same language code that is sent in the URL.
					if(sLanguage.equals("zh")) {
						sPositiveText="确定";
						sNegativeText="取消";
					} else if(sLanguage.equals("ja")) {
						sPositiveText="はい";
						sNegativeText="キャンセル";
					} else {
						sPositiveText="Yes";
						sNegativeText="Cancel";
					}
					/*获取设备id*/
					final TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
					final String tmDevice, tmSerial, androidId;
					// Prefixing with an empty string turns a null result into the text "null", so
					// hashCode() below is always callable.
					tmDevice = "" + tm.getDeviceId();
					tmSerial = "" + tm.getSimSerialNumber();
					androidId = "" + Settings.Secure.getString(mContext.getContentResolver(),Settings.Secure.ANDROID_ID);
					// Built only from hash codes, so the same three inputs give the same UUID on
					// every check.
					UUID deviceUuid = new UUID(androidId.hashCode(),
							((long) tmDevice.hashCode() << 32) | tmSerial.hashCode());
					String sPhoneID =deviceUuid.toString();
					
					// Stays 0 if the package lookup fails.
					int iCurVersion=0;
					try {
						iCurVersion=mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode;
					} catch (PackageManager.NameNotFoundException e) {
						e.printStackTrace();
					}
					/*测试模式支持*/
					boolean bDebug=false;
					try
					{
						bDebug=mContext.getPackageManager().getApplicationInfo(mContext.getPackageName(), PackageManager.GET_META_DATA).metaData.getBoolean("debug");
					}
					catch (PackageManager.NameNotFoundException e)
					{
						e.printStackTrace();
					}
					// A true "debug" meta-data flag inserts an extra "/debug/" path segment.
					String sDebug="/";
					if(bDebug) {
						sDebug="/debug/";
					}
					/*相应接口*/
					String sURL=String.format(URL_CHECK, sDebug,sPhoneID,sKey,iCurVersion,sLanguage);
					// Runs on this background thread, so the network read and the parse stay off
					// the UI thread.
					loadData(sURL);					
				}
			};
			versionThread.start();
		}
	}
	
	/**
	 * 加载判断信息
	 * @param sURL 判断接口
	 */
	private void loadData(String sURL) {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		// Namespace awareness fills localName, which RssKeywordParser compares in its element
		// callbacks.
		factory.setNamespaceAware(true);
		try {
			SAXParser parser = factory.newSAXParser();
			XMLReader xmlReader = parser.getXMLReader();
			// 禁止解析外部实体
			try {
				// If the parser rejects either feature, the exception is ignored and parsing
				// continues.
				xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
				xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (SAXException e) {
				// 解析器不支持这些特性
			}
			RssKeywordParser handler = new RssKeywordParser();
			xmlReader.setContentHandler(handler);
			// try-with-resources closes the stream once parsing ends or fails.
			try (InputStream in = new URL(sURL).openStream()) {
				xmlReader.parse(new InputSource(in));
			}
			//解析
			updateItem=handler.getUpdateInfo();
			// Only the first parsed promotion item is used.
			promotionItem=handler.getArrPromotion().get(0);
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Posting in finally means the handler runs whether or not the load succeeded.
			mHandler.sendEmptyMessage(MSG_SHOW_DIALOG);
		}
	}
}
