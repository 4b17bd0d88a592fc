/*
 * Builds the scene-selection screen. It counts the levels defined as string resources and finds
 * the highest level number saved as a key in the "score" preferences. From these two numbers it
 * decides how many scene buttons to place, which scenes are unlocked, and which star image each
 * scene shows. Clicking an unlocked scene opens MenuActivity with that scene's index and closes
 * this screen. Two cloud images drift across the screen without end.
 */
package cn.solrelin.game.plumber2;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

public class ScenesActivity extends Activity
{
	private static final String APP_PACKEGE = "cn.solrelin.game.plumber2";
	private int iOkLevel = 1;
	private int iMaxLevel = 0;
	private int iOkScene = 0;
	private int iMaxScene = 0;
	private final static int SCENE_ITEM_COUNT = 32;
	private final static int XING_ER = 3330;
	private final static int XING_SAN = 6770;
	static float fDensity;
	private DisplayMetrics dm;
	private SharedPreferences spQueryData = null;
	private ImageView ivYun1, ivYun2;
	private ImageView ivXunzhang;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
        // Window features must be requested before setContentView, which is why this runs first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
        		WindowManager.LayoutParams.FLAG_FULLSCREEN); 
		super.onCreate(savedInstanceState);
        setContentView(R.layout.scenes);
        spQueryData = this.getSharedPreferences("score", 0);
        dm = getApplicationContext().getResources().getDisplayMetrics();
        fDensity = dm.density;
        ivYun1 = (ImageView) findViewById(R.id.yun1);
        ivYun2 = (ImageView) findViewById(R.id.yun2);
        ivXunzhang = (ImageView) findViewById(R.id.ivxunzhang);
		// Counts the string resources level1, level2, … in order and stops at the first missing
		// one, so a gap in the numbering ends the count.
		while(this.getResources().getIdentifier("level" + (iMaxLevel+1), "string", APP_PACKEGE) != 0)
		{
			iMaxLevel++;
		}

		// Keys in "score" are level numbers stored as strings, and the largest becomes iOkLevel. A
		// key that is not a number makes parseInt throw.
		for(String k : spQueryData.getAll().keySet())
		{
			if(k != null && iOkLevel < Integer.parseInt(k))
			{
				iOkLevel = Integer.parseInt(k);
			}
		}
		
		// This is the index of the last scene. For example, 64 levels gives 64%32 == 0, so 64/32-1
		// = 1, meaning scenes 0 and 1; 65 levels gives 65/32 = 2.
		iMaxScene = (iMaxLevel%SCENE_ITEM_COUNT) == 0 ? (iMaxLevel/SCENE_ITEM_COUNT - 1): (iMaxLevel/SCENE_ITEM_COUNT);
		// Integer division, so iOkLevel 33 gives scene 1, and iOkLevel 32 also gives 32/32 = 1.
		iOkScene = iOkLevel/SCENE_ITEM_COUNT;
		// This is half the screen width minus 40dp, and the scene margins below are offsets from
		// it.
		int iCenter = (int) (dm.widthPixels/2 - 40*dm.density);
		for(int i = 0; i < iMaxScene+1; i++)
		{
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, 
																					LinearLayout.LayoutParams.WRAP_CONTENT);
			ImageButton ib = (ImageButton) findViewById(getResources().getIdentifier("ibscene"+i, "id", APP_PACKEGE)); 
			// Only indices 0 to 2 get explicit margins; any other scene keeps zero margins.
			switch(i)
			{
				case 0:
				{
					layoutParams.setMargins((int) (iCenter - 94*dm.density), (int) (170*dm.density), 0,0);
				}
				break;
				case 1:
				{
					layoutParams.setMargins(iCenter, (int) (64*dm.density), 0,0);
				}
				break;
				case 2:
				{
					layoutParams.setMargins((int) (iCenter + 91*dm.density), (int) (166*dm.density), 0,0);
				}
				break;
			}
			ImageView iv = (ImageView) findViewById(getResources().getIdentifier("ivscene"+i, "id", APP_PACKEGE));
			ib.setTag(i);
			ib.setLayoutParams(layoutParams);
			ib.setOnClickListener(new OnButtonClickListenrer());
			// Scene i covers levels i*32+1 through (i+1)*32, and the last scene is clipped to
			// iMaxLevel. For example, with 70 levels, scene 2 covers levels 65 to 70.
			int iStart = i*SCENE_ITEM_COUNT+1;
			int iEnd = (i+1)*SCENE_ITEM_COUNT>iMaxLevel?iMaxLevel:(i+1)*SCENE_ITEM_COUNT;
			int iSceneScroe = 0;
			for(int j = iStart; j <= iEnd; j++)
			{
				iSceneScroe += spQueryData.getInt(String.valueOf(j), 0);
			}
			// Levels with no saved score count as 0 and pull the average down.
			int iSceneScroeAverage = iSceneScroe/(iEnd-iStart+1);
			// When the saved level reaches the last level, the else branch shows stars on every
			// scene plus the medal. Otherwise only earlier scenes get stars, the current scene is
			// shown unlocked, and later ones use the "0" drawable.
			if(iOkLevel != iMaxLevel)
			{
				if(i < iOkScene)
				{
					ib.setBackgroundResource(getResources().getIdentifier("scene"+i+"1", "drawable", APP_PACKEGE));
					if(iSceneScroeAverage < XING_ER)
					{
						iv.setImageResource(R.drawable.scenexing1);
					}
					else if(iSceneScroeAverage < XING_SAN)
					{
						iv.setImageResource(R.drawable.scenexing2);
					}
					else if(iSceneScroeAverage >= XING_SAN)
					{
						iv.setImageResource(R.drawable.scenexing3);
					}
					iv.setVisibility(View.VISIBLE);
				}
				else if(i == iOkScene)
				{
					ib.setBackgroundResource(getResources().getIdentifier("scene" + i + "1", "drawable",APP_PACKEGE));
				}
				else if(i > iOkScene)
				{
					ib.setBackgroundResource(getResources().getIdentifier("scene" + i + "0", "drawable", APP_PACKEGE));
				}
			}
			else
			{
				if(iSceneScroeAverage < XING_ER)
				{
					iv.setImageResource(R.drawable.scenexing1);
				}
				else if(iSceneScroeAverage < XING_SAN)
				{
					iv.setImageResource(R.drawable.scenexing2);
				}
				else if(iSceneScroeAverage >= XING_SAN)
				{
					iv.setImageResource(R.drawable.scenexing3);
				}
				iv.setVisibility(View.VISIBLE);
				ivXunzhang.setVisibility(View.VISIBLE);
				ib.setBackgroundResource(getResources().getIdentifier("scene"+i+"1", "drawable", APP_PACKEGE));
			}
		}
		bgAnimStart();
	}
	
	class OnButtonClickListenrer implements OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			ScaleAnimation sa = new ScaleAnimation(0, 1.2f, 0, 1.2f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
			v.startAnimation(sa);
			// The tag set above holds the scene index, so a scene past iOkScene only plays the
			// scale animation and does not navigate.
			if(Integer.valueOf(String.valueOf(v.getTag()))<=iOkScene)
			{
				Intent intent = new Intent(ScenesActivity.this, MenuActivity.class);
				intent.putExtra("tag", Integer.valueOf(String.valueOf(v.getTag())));
				startActivity(intent);
				ScenesActivity.this.finish();

			}
		}
	}
	
	private void bgAnimStart()
	{
		// The first cloud slides left to right over 40 seconds, and the second slides right to
		// left over 50 seconds. A repeat count of -1 makes both animations loop forever.
		TranslateAnimation ta = new TranslateAnimation(-dm.widthPixels, dm.widthPixels+100, 0, 0);
		ta.setRepeatCount(-1);
		ta.setDuration(40000);
		ta.setInterpolator(new LinearInterpolator());
		ivYun1.startAnimation(ta);
		
		TranslateAnimation ta2 = new TranslateAnimation(dm.widthPixels + 100, -dm.widthPixels, 0, 0);
		ta2.setRepeatCount(-1);
		ta2.setDuration(50000);
		ta2.setInterpolator(new LinearInterpolator());
		ivYun2.startAnimation(ta2);
	}	
}
