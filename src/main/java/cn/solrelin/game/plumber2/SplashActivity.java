package cn.solrelin.game.plumber2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;

public class SplashActivity extends Activity
{
	private boolean isTouch = false;

	private static final int MSG_ID_CLOSE_SPLASH = 1;
	private static final int DELAY_TIME_MILLT_SEC = 1500;

	/**
	 * When the delayed close message arrives, it is ignored if a touch has already closed the
	 * splash, so MainActivity is not started twice, or if the player has left with back.
	 */
	Handler handler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			if (MSG_ID_CLOSE_SPLASH == msg.what)
			{
				if (isTouch == false && !isFinishing())
				{
					closeSplashWindow();
				}
			}
			super.handleMessage(msg);
		}

	};

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// This must run before setContentView or the window feature request fails.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.splash_page);
		handler.sendEmptyMessageDelayed(MSG_ID_CLOSE_SPLASH,
				DELAY_TIME_MILLT_SEC);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// Set before closing so the pending delayed message and the touch's later events do
		// nothing.
		if (isTouch == false)
		{
			isTouch = true;
			closeSplashWindow();
		}
		return true;
	}

	private void closeSplashWindow()
	{
		Intent intent = new Intent(this, MainActivity.class);
		startActivity(intent);
		finish();
	}

}
