/*
 * Runs one pipe-rotation level on an 8-column, 40-cell grid. initLevelImages turns a
 * comma-separated level string into drawable ids in levelImages. Each tap rotates a tile by
 * rewriting its id. check then runs a depth-first search from every start cell to iEnd, using
 * findPath, canMoveTo and canMoveTo2, which share stack. A Timer task lowers iScore by 10 every
 * 100 ms and posts EAT messages to mHandler, which moves the countdown image; below zero the task
 * sends OVER instead. Once every start connects, check stops the timer, plays a per-scene closing
 * animation and ends in SUCCESS, which saves the score and opens MyDialog.
 */
package cn.solrelin.game.plumber2;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.Stack;
import java.util.Timer;
import java.util.TimerTask;

public class GameActivity extends Activity {
	/**
	 * Message codes for mHandler: OVER and SUCCESS both end the level and open MyDialog, with
	 * bIsSuccess choosing its content.
	 */
	private static final int SUCCESS = 2;
	private static final int OVER = 1;
	private static final String APP_PACKEGE = "cn.solrelin.game.plumber2";
	private static final String URL = "http://apps.example";
	/**
	 * iScore counts down from MAX_SCORE. A final score of at least XING_ER earns two stars and at
	 * least XING_SAN earns three; any score above 0 but below XING_ER earns one.
	 */
	private static final int MAX_SCORE = 10000;
	private static final int XING_ER = 3330;
	private static final int XING_SAN = 6770;

	/**
	 * SOUND is only the button class of the sound toggle. The others are keys into soundPoolMap
	 * and are also passed as the load priority.
	 */
	private static final int SOUND = 1;
	private static final int SOUND_EAT = 2;
	private static final int SOUND_SUCCESS = 3;
	private static final int SOUND_XING = 4;
	private static final int SOUND_ITEM = 5;
	private static final int SOUND_OVER = 6;
	private static final int SOUND_BUTTON = 7;

	/**
	 * EAT, ADEAT_STOP, DENG, REMOVE_PENSHUI, FIRST_CHECK and HELP are mHandler codes, while the
	 * DIALOG_* values, REFRESH, MENU and OPTION are button classes. The two sets overlap
	 * (DIALOG_NEXT and FIRST_CHECK are both 3, MENU and DENG both 8), which works only because
	 * they feed different switches.
	 */
	private static final int EAT = 4;
	protected static final int ADEAT_STOP = 5;
	protected static final int DENG = 8;
	protected static final int REMOVE_PENSHUI = 7;
	private static final int DIALOG_NEXT = 3;
	private static final int DIALOG_AGAIN = 4;
	private static final int DIALOG_DOOR = 6;

	private static final int FIRST_CHECK = 3;
	private static final int HELP = 6;
	private static final int REFRESH = 7;
	private static final int MENU = 8;
	private static final int OPTION = 9;
	/**
	 * Levels per scene: global level = level within the scene + iScene * SCENE_ITEM_COUNT.
	 */
	private static final int SCENE_ITEM_COUNT = 32;

	private ImageButton btnPlaySound;
	private ImageButton btnOption;
	private ImageButton btnRefresh;
	private int iDialogPaddingLeft;
	private int iDialogPaddingRight;
	private boolean bIsSuccess;
	private boolean bPlaySound = true;
	/**
	 * Pixels the countdown image shifts per timer tick.
	 */
	private float fPgStep;
	private GridView gridview;
	private ImageView ivEat;
	private ImageView ivPgx1, ivPgx2, ivPgx3, ivZheZhao;
	private Button btnLevel;
	private int iNowLevel = 1;
	private AnimationDrawable adEat;
	private TranslateAnimation taEat;
	private Timer tUpdateEat;
	private MyTimerTask ttUpdateEatTask;
	private RelativeLayout rlGame;
	private MediaPlayer mpBg;
	private SoundPool mSoundPool;
	private HashMap<Integer, Integer> soundPoolMap;
	private MyGridViewAdapter myGridViewAdapter;
	private DisplayMetrics dm;
	/**
	 * Cell the tutorial currently accepts taps on; 0 means any cell may be tapped.
	 */
	private int iHelp = 0;
	private ImageView ivHelp;
	/**
	 * Cells holding start tiles, rebuilt by initLevelImages; iEnd is the single end cell.
	 */
	private List<Integer> iStart;
	private int iEnd;
	/**
	 * Path of the current search as {direction, cell} pairs; check seeds it with the start cell,
	 * and findPath and canMoveTo push and pop along the way.
	 */
	private Stack<int[]> stack = new Stack<int[]>();
	/**
	 * 10010 so that the first tick, which runs with no delay, brings the score to exactly
	 * MAX_SCORE, the value EAT uses to start the countdown animation.
	 */
	private int iScore = 10010;
	private MyDialog myDialog;
	/**
	 * Drawable id per cell, indexed row * 8 + column. The entry name with its first two characters
	 * removed (the "a" and the scene digit) is the tile code that the touch and search code switch
	 * on.
	 */
	private int[] levelImages = new int[40];
	private int iScene;
	private ImageView ivFengshan;

	private SharedPreferences queryData;
	private SharedPreferences.Editor saveData;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before any content view is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);
		Random rnd = new Random();

		// nextInt(9) yields 0 to 8, so only 8 picks the game layout, one chance in nine; every
		// other value uses game_jp.
		int iRet = rnd.nextInt(9);
		if (iRet > 7) {
			setContentView(R.layout.game);
		} else {
			setContentView(R.layout.game_jp);
		}
		rlGame = (RelativeLayout) findViewById(R.id.rlGame);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		iStart = new ArrayList<Integer>();

		dm = getApplicationContext().getResources().getDisplayMetrics();
		// A full run of 1000 ticks moves the image 1000 * fPgStep, i.e. 38.3 dp.
		fPgStep = (float) (0.0383 * dm.density);
		// The cast applies before the multiplication, so a density of 1.5 becomes 1 and gives 40
		// and 27 px.
		iDialogPaddingLeft = (int) dm.density * 40;
		iDialogPaddingRight = (int) dm.density * 27;

		SharedPreferences spPlaySound = getSharedPreferences("sound",
				Activity.MODE_PRIVATE);

		bPlaySound = spPlaySound.getBoolean("sound", true);

		btnPlaySound = (ImageButton) findViewById(R.id.butPlaySound);
		if (bPlaySound) {
			btnPlaySound.setImageResource(R.drawable.soundon);
		} else {
			btnPlaySound.setImageResource(R.drawable.soundoff);
		}
		btnPlaySound.setOnClickListener(new OnButtonClickListenrer(SOUND));

		gridview = (GridView) findViewById(R.id.gridview);
		ivHelp = (ImageView) findViewById(R.id.ivHelp);
		ivZheZhao = (ImageView) findViewById(R.id.ivZheZhao);

		// The scene comes from the "tag" extra and the level within the scene from the intent
		// flags; flags of 0 mean global level 1. Example: scene 1 with flags 5 gives iNowLevel 37,
		// and the button shows 37 - 32 = 5.
		iScene = getIntent().getExtras().getInt("tag");
		if (getIntent().getFlags() != 0) {
			iNowLevel = getIntent().getFlags() + iScene * SCENE_ITEM_COUNT;
		} else {
			iNowLevel = 1;
		}

		btnLevel = (Button) findViewById(R.id.level);
		btnLevel.setText(Integer.toString(iNowLevel - iScene
				* SCENE_ITEM_COUNT));
		btnLevel.setOnClickListener(new OnButtonClickListenrer(MENU));

		btnRefresh = (ImageButton) findViewById(R.id.butRefresh);
		btnOption = (ImageButton) findViewById(R.id.butOption);
		btnOption.setOnClickListener(new OnButtonClickListenrer(OPTION));
		btnRefresh.setOnClickListener(new OnButtonClickListenrer(REFRESH));

		// Both objects use the "score" file, where each level's best score is stored under its
		// level number as a string.
		saveData = getSharedPreferences("score", MODE_PRIVATE).edit();
		queryData = getSharedPreferences("score", MODE_PRIVATE);

		initLevelImages(iNowLevel);

		myGridViewAdapter = new MyGridViewAdapter(this, levelImages);
		gridview.setAdapter(myGridViewAdapter);
		gridview.setSelector(new ColorDrawable(0));
		gridview.setOnTouchListener(new ItemTouchListener());
		ivPgx1 = (ImageView) findViewById(R.id.pgx1);
		ivPgx2 = (ImageView) findViewById(R.id.pgx2);
		ivPgx3 = (ImageView) findViewById(R.id.pgx3);

		ivEat = (ImageView) findViewById(R.id.eat);
		ivEat.setImageResource(R.drawable.go);

		// Frame animation of the countdown image: EAT starts it and ADEAT_STOP stops it.
		adEat = (AnimationDrawable) ivEat.getDrawable();
		initSound();
		// Delayed so the grid has laid out its child views, which check reads through getChildAt.
		mHandler.sendEmptyMessageDelayed(FIRST_CHECK, 300);
	}

	@Override
	protected void onPause() {
		// Cancelling the overridden Timer also posts ADEAT_STOP. A cancelled Timer cannot be
		// scheduled again, so startUpdateEat builds a new one on resume.
		if (tUpdateEat != null) {
			tUpdateEat.cancel();
		}
		stopBg();
		super.onPause();

	}

	@Override
	protected void onResume() {
		// The countdown stays stopped while a result dialog is up.
		if (myDialog == null || !myDialog.isShowing()) {
			startUpdateEat();
		}
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (myDialog != null) {
			myDialog.dismiss();
		}
		if (mpBg != null) {
			mpBg.release();
		}
		mSoundPool.release();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back is swallowed while refresh is disabled; otherwise it returns to MenuActivity
			// for the same scene.
			if (!btnRefresh.isEnabled()) {
				return false;
			}
			Intent intent = new Intent(GameActivity.this, MenuActivity.class);
			intent.putExtra("tag", iScene);
			GameActivity.this.startActivity(intent);
			GameActivity.this.finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	public void initSound() {
		// At most 7 streams play at once; each loaded sample id is kept under its SOUND_* key.
		mSoundPool = new SoundPool(7, AudioManager.STREAM_MUSIC, 100);
		soundPoolMap = new HashMap<Integer, Integer>();
		soundPoolMap.put(SOUND_EAT, mSoundPool.load(this, R.raw.eat, SOUND_EAT));
		soundPoolMap.put(SOUND_SUCCESS, mSoundPool.load(this, R.raw.success,
				SOUND_SUCCESS));
		soundPoolMap.put(SOUND_XING, mSoundPool
				.load(this, R.raw.xing, SOUND_XING));
		soundPoolMap.put(SOUND_ITEM, mSoundPool
				.load(this, R.raw.item, SOUND_ITEM));
		soundPoolMap.put(SOUND_OVER, mSoundPool
				.load(this, R.raw.over, SOUND_OVER));
		soundPoolMap.put(SOUND_BUTTON, mSoundPool.load(this, R.raw.button,
				SOUND_BUTTON));

	}

	public void playSound(int sound, int loop) {
		if (bPlaySound) {
			AudioManager amr = (AudioManager) getSystemService(AUDIO_SERVICE);
			float streamVolumeCurrent = amr
					.getStreamVolume(AudioManager.STREAM_MUSIC);
			float streamVolumeMax = amr
					.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			// Volume is the music stream's current level over its maximum, e.g. 7 of 15 gives
			// about 0.47 on both channels. A loop of 0 plays the sample once.
			float volume = streamVolumeCurrent / streamVolumeMax;
			mSoundPool.play(soundPoolMap.get(sound), volume, volume, 1, loop,
					1.0f);
		}
	}

	public void playBg() {
		// The player is created once per activity from raw resource "bg" + iScene and loops. Later
		// calls only resume it if it is paused, and nothing happens while sound is off.
		if (mpBg == null && bPlaySound) {
			AudioManager amr = (AudioManager) getSystemService(AUDIO_SERVICE);
			float streamVolumeCurrent = amr
					.getStreamVolume(AudioManager.STREAM_MUSIC);
			float streamVolumeMax = amr
					.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			float volume = streamVolumeCurrent / streamVolumeMax;
			mpBg = MediaPlayer.create(this, this.getResources().getIdentifier(
					"bg" + iScene, "raw", APP_PACKEGE));
			mpBg.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mpBg.setLooping(true);
			mpBg.start();
			mpBg.setVolume(volume, volume);
		} else if (mpBg != null && !mpBg.isPlaying() && bPlaySound) {
			mpBg.start();
		}
	}

	public void stopBg() {
		if (mpBg != null && mpBg.isPlaying()) {
			mpBg.pause();
		}
	}

	public void btnShow() {
		// Slides the sound button down from one height above its place, then does the same for
		// refresh when the first slide ends. With fillAfter false the final position comes from
		// the layout and the visibility flags.
		TranslateAnimation ta = new TranslateAnimation(0, 0,
				-btnPlaySound.getHeight(), 0);
		ta.setDuration(200);
		ta.setFillAfter(false);

		ta.setAnimationListener(new AnimationListener() {
			public void onAnimationStart(Animation animation) {
				btnPlaySound.setVisibility(View.VISIBLE);
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationEnd(Animation animation) {
				btnRefresh.setVisibility(View.VISIBLE);
				TranslateAnimation ta = new TranslateAnimation(0, 0,
						-btnRefresh.getHeight(), 0);
				ta.setDuration(200);
				ta.setFillAfter(false);
				btnRefresh.startAnimation(ta);
			}
		});
		btnPlaySound.startAnimation(ta);
	}

	public void btnHide() {
		// Reverse of btnShow: refresh slides up first and is hidden when its slide starts, then
		// the sound button follows.
		TranslateAnimation ta = new TranslateAnimation(0, 0, 0,
				-btnRefresh.getHeight());
		ta.setDuration(100);
		ta.setFillAfter(false);

		ta.setAnimationListener(new AnimationListener() {
			public void onAnimationStart(Animation animation) {
				btnRefresh.setVisibility(View.INVISIBLE);
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationEnd(Animation animation) {
				btnPlaySound.setVisibility(View.INVISIBLE);
				TranslateAnimation ta = new TranslateAnimation(0, 0, 0,
						-btnPlaySound.getHeight());
				ta.setDuration(100);
				ta.setFillAfter(false);
				btnPlaySound.startAnimation(ta);
			}
		});
		btnRefresh.startAnimation(ta);
	}

	/**
	 * Rebuilds levelImages, iStart and iEnd and resets the scene decorations. Each entry of the
	 * "level" + level string is a digit: 0 blank, 1 straight, 2 bend, 3 tee, 4 cross, 5 start, 6
	 * end. Shape digits get a random rotation and resolve to drawable "a" + iScene + code.
	 */
	protected void initLevelImages(int level) {
		rlGame.setBackgroundResource(this.getResources().getIdentifier(
				"bg" + iScene + "game", "drawable", APP_PACKEGE));
		// Fades the mask in over 1 s; check fades it out again on success.
		AlphaAnimation aanim = new AlphaAnimation(0, 1);
		aanim.setInterpolator(new AccelerateInterpolator());
		aanim.setFillAfter(true);
		aanim.setDuration(1000);
		ivZheZhao.startAnimation(aanim);
		// Clears the fade that a scene 0 success leaves on the grid through fillAfter.
		gridview.clearAnimation();
		findViewById(R.id.ivGvBg).setVisibility(View.VISIBLE);

		iStart.clear();
		String name = "level" + level;
		String sLevel = this.getString(this.getResources().getIdentifier(name,
				"string", APP_PACKEGE));
		String[] aString = sLevel.split(",");
		int count = aString.length;

		iHelp = 0;
		ivHelp.setVisibility(View.INVISIBLE);
		// The tutorial layout is used only when level 1 has no stored score under key "1".
		if (level == 1
				&& (queryData == null || queryData.getInt(String.valueOf(1), 0) == 0)) {
			levelImages = new int[] { R.drawable.a00, R.drawable.a00,
					R.drawable.a01, R.drawable.a0513, R.drawable.a01,
					R.drawable.a00, R.drawable.a00, R.drawable.a00,

					R.drawable.a00, R.drawable.a01, R.drawable.a01,
					R.drawable.a011, R.drawable.a01, R.drawable.a01,
					R.drawable.a00, R.drawable.a00,

					R.drawable.a01, R.drawable.a0522, R.drawable.a012,
					R.drawable.a060, R.drawable.a012, R.drawable.a0524,
					R.drawable.a01, R.drawable.a00,

					R.drawable.a00, R.drawable.a01, R.drawable.a01,
					R.drawable.a011, R.drawable.a01, R.drawable.a01,
					R.drawable.a00, R.drawable.a00,

					R.drawable.a00, R.drawable.a00, R.drawable.a01,
					R.drawable.a0511, R.drawable.a01, R.drawable.a00,
					R.drawable.a00, R.drawable.a00, };
			// Tutorial path: tapping cell 3 turns 513 into 514, which exits down into cell 11
			// (code 11, vertical), which leads down into the end 60 at cell 19. HELP with arg1 1
			// points at cell 3 first.
			iStart.add(3);
			iStart.add(17);
			iStart.add(21);
			iStart.add(35);
			iEnd = 19;
			Message msg = mHandler.obtainMessage();
			msg.what = HELP;
			msg.arg1 = 1;
			mHandler.sendMessageDelayed(msg, 200);
		} else {
			for (int i = 0; i < count; i++) {
				double random = Math.random();
				int iTemp = 0;
				switch (Integer.parseInt(aString[i])) {
				// 空格
				case 0:
					// Half the blanks use a00 and half use the scene's "a" + iScene + "1"; both
					// codes are below 10, so taps ignore them. The continue skips the shared
					// lookup at the end of the loop.
					if (random < 0.5) {
						iTemp = R.drawable.a00;
					} else {
						iTemp = this.getResources().getIdentifier(
								"a" + iScene + "1", "drawable", APP_PACKEGE);
					}
					levelImages[i] = iTemp;
					continue;

					// 直管
				case 1:
					// Rotations are picked uniformly; for a bend, a random value of 0.6 falls in
					// the third quarter and gives 23.
					if (random < 0.5) {
						iTemp = 11;
					} else {
						iTemp = 12;
					}
					break;
				// 弯管
				case 2:
					if (random < 0.25) {
						iTemp = 21;
					} else if (random < 0.5) {
						iTemp = 22;
					} else if (random < 0.75) {
						iTemp = 23;
					} else {
						iTemp = 24;
					}
					break;
				// 三通
				case 3:
					if (random < 0.25) {
						iTemp = 31;
					} else if (random < 0.5) {
						iTemp = 32;
					} else if (random < 0.75) {
						iTemp = 33;
					} else {
						iTemp = 34;
					}
					break;
				// 四通
				case 4:
					iTemp = 41;
					break;
				// 起点
				case 5:
					// Scene 2 draws starts only from 511 to 514, while other scenes split evenly
					// over the eight codes 511 to 514 and 521 to 524. Each start cell is added to
					// iStart.
					if (iScene == 2) {
						if (random < 0.25) {
							iTemp = 511;
						} else if (random < 0.5) {
							iTemp = 512;
						} else if (random < 0.75) {
							iTemp = 513;
						} else {
							iTemp = 514;
						}
					} else {
						if (random < 0.125) {
							iTemp = 511;
						} else if (random < 0.25) {
							iTemp = 512;
						} else if (random < 0.375) {
							iTemp = 513;
						} else if (random < 0.5) {
							iTemp = 514;
						} else if (random < 0.625) {
							iTemp = 521;
						} else if (random < 0.75) {
							iTemp = 522;
						} else if (random < 0.875) {
							iTemp = 523;
						} else {
							iTemp = 524;
						}
					}
					iStart.add(i);
					break;
				// 终点
				case 6:
					// The end's shape depends on its cell: corners 0, 7, 32 and 39 get a bend,
					// other border cells a tee, and inner cells a cross. Scene 2 uses the ordinary
					// pipe codes here; other scenes use 62x, 63x and 60. iEnd keeps the last end
					// cell seen.
					if (iScene == 2) {
						if (i == 0 || i == 7 || i == 32 || i == 39) {
							if (random < 0.25) {
								iTemp = 22;
							} else if (random < 0.5) {
								iTemp = 21;
							} else if (random < 0.75) {
								iTemp = 23;
							} else {
								iTemp = 24;
							}
						} else if ((i > 0 && i < 8) || (i > 32) || (i % 8 == 0)
								|| (i % 8 == 7)) {
							if (random < 0.25) {
								iTemp = 31;
							} else if (random < 0.5) {
								iTemp = 32;
							} else if (random < 0.75) {
								iTemp = 33;
							} else {
								iTemp = 34;
							}
						} else {
							iTemp = 41;
						}
					} else {
						if (i == 0 || i == 7 || i == 32 || i == 39) {
							if (random < 0.25) {
								iTemp = 622;
							} else if (random < 0.5) {
								iTemp = 621;
							} else if (random < 0.75) {
								iTemp = 623;
							} else {
								iTemp = 624;
							}
						} else if ((i > 0 && i < 8) || (i > 32) || (i % 8 == 0)
								|| (i % 8 == 7)) {
							if (random < 0.25) {
								iTemp = 631;
							} else if (random < 0.5) {
								iTemp = 632;
							} else if (random < 0.75) {
								iTemp = 633;
							} else {
								iTemp = 634;
							}
						} else {
							iTemp = 60;
						}
					}
					iEnd = i;
					break;
				default:
					break;
				}

				// Example: scene 2 with code 513 resolves to "a2513".
				if (iTemp != 0) {
					levelImages[i] = this.getResources().getIdentifier(
							"a" + iScene + String.valueOf(iTemp), "drawable",
							APP_PACKEGE);
				}
			}
		}

		// Scene 0 adds four decoration views tagged 1 to 4 behind everything (index 0) at
		// density-scaled margins, but only once; later calls just reset their images. DENG later
		// finds them by these tags.
		if (iScene == 0) {
			if (rlGame.findViewWithTag(1) == null) {
				LayoutParams lp1 = new LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				lp1.setMargins((int) (67 * dm.density),
						(int) (193 * dm.density), 0, 0);
				ImageView iv1 = new ImageView(this);
				iv1.setTag(1);
				iv1.setImageResource(R.drawable.deng2);

				LayoutParams lp2 = new LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				lp2.setMargins((int) (153 * dm.density),
						(int) (191 * dm.density), 0, 0);
				ImageView iv2 = new ImageView(this);
				iv2.setTag(2);
				iv2.setImageResource(R.drawable.deng2);

				LayoutParams lp3 = new LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				lp3.setMargins((int) (240 * dm.density),
						(int) (190 * dm.density), 0, 0);
				ImageView iv3 = new ImageView(this);
				iv3.setTag(3);
				iv3.setImageResource(R.drawable.deng2);

				LayoutParams lp4 = new LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				lp4.setMargins((int) (333 * dm.density),
						(int) (180 * dm.density), 0, 0);
				ImageView iv4 = new ImageView(this);
				iv4.setTag(4);
				iv4.setImageResource(R.drawable.fang2);
				rlGame.addView(iv1, 0, lp1);
				rlGame.addView(iv2, 0, lp2);
				rlGame.addView(iv3, 0, lp3);
				rlGame.addView(iv4, 0, lp4);
			} else {
				((ImageView) rlGame.findViewWithTag(1))
						.setImageResource(R.drawable.deng2);
				((ImageView) rlGame.findViewWithTag(2))
						.setImageResource(R.drawable.deng2);
				((ImageView) rlGame.findViewWithTag(3))
						.setImageResource(R.drawable.deng2);
				((ImageView) rlGame.findViewWithTag(4))
						.setImageResource(R.drawable.fang2);
			}
		} else if (iScene == 2) {
			// Places ivYuan on the end cell, using grid geometry of 8 cells of 50 dp centred
			// horizontally and 20 dp from the top. Example with width 800 px, density 1.5 and iEnd
			// 19: left = (800 - 600) / 2 + 3 * 75 = 325, top = 30 + 2 * 75 = 180.
			ImageView ivYuan = (ImageView) findViewById(R.id.ivYuan);
			LayoutParams layoutParams1 = new LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			layoutParams1.setMargins(
					(int) ((dm.widthPixels - (50 * 8 * dm.density)) / 2)
							+ (int) ((iEnd % 8) * 50 * dm.density),
					(int) (20 * dm.density + (iEnd / 8) * 50 * dm.density), 0,
					0);
			ivYuan.setLayoutParams(layoutParams1);
			ivYuan.setVisibility(View.VISIBLE);

			ivFengshan = (ImageView) findViewById(R.id.ivFengshan);
			LayoutParams layoutParams2 = new LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			// Aligned to the parent's right edge, so the margin counts from that edge: in the same
			// example 100 + (7 - 3) * 75 = 400 px. The view spins once per 2 s until check speeds
			// it up.
			layoutParams2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			layoutParams2.setMargins(
					0,
					(int) (20 * dm.density + (iEnd / 8) * 50 * dm.density),
					(int) ((dm.widthPixels - (50 * 8 * dm.density)) / 2)
							+ (int) (((7 - iEnd % 8)) * 50 * dm.density), 0);
			ivFengshan.setLayoutParams(layoutParams2);
			ivFengshan.setVisibility(View.VISIBLE);

			RotateAnimation ra = new RotateAnimation(0, 360,
					Animation.RELATIVE_TO_SELF, 0.5f,
					Animation.RELATIVE_TO_SELF, 0.5f);
			ra.setDuration(2000);
			ra.setInterpolator(new LinearInterpolator());
			ra.setRepeatCount(-1);
			ivFengshan.startAnimation(ra);
		}
	}

	/**
	 * Lights the scene 0 decorations one every 300 ms. For iDeng 1 to 4 it sends DENG, whose
	 * handler swaps the image and posts this runnable again. At 5 it resets iDeng and sends
	 * SUCCESS after 500 ms.
	 */
	Runnable dengThread = new Runnable() {
		public void run() {
			Message msg = mHandler.obtainMessage();
			msg.arg1 = iDeng;
			msg.what = DENG;
			if (iDeng > 4) {
				iDeng = 1;
				mHandler.removeCallbacks(dengThread);
				mHandler.sendEmptyMessageDelayed(SUCCESS, 500);
			} else {
				msg.sendToTarget();
				iDeng++;
			}
		}
	};
	int iDeng = 1;
	/**
	 * Runs on the main thread; the timer thread's EAT and OVER messages also land here.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SUCCESS:
				saveScore();
				bIsSuccess = true;
				// The score is saved before the dialog is built, so MyDialog reads the final
				// iScore; nothing is shown if the activity is already finishing.
				myDialog = new MyDialog(GameActivity.this, R.style.dialog);
				if (!isFinishing()) {
					myDialog.show();
				}
				break;
			case OVER:
				bIsSuccess = false;
				// OVER locks the grid, plays the over sound and pauses the music before the
				// dialog.
				gridview.setEnabled(false);
				myDialog = new MyDialog(GameActivity.this, R.style.dialog);
				playSound(SOUND_OVER, 0);
				stopBg();
				myDialog.show();
				break;
			case EAT:
				// arg1 is the score after the tick. MAX_SCORE starts the animation on the first
				// tick, and the isRunning test restarts it after ADEAT_STOP. 6760 and 3320 are one
				// tick below the star cutoffs: at each, one marker is hidden with a sound, and at
				// 0 the last one is hidden.
				if (msg.arg1 == MAX_SCORE) {
					adEat.start();
				}
				if (!adEat.isRunning()) {
					adEat.start();
				}
				if (msg.arg1 == 6760) {
					playSound(SOUND_EAT, 0);
					ivPgx3.setVisibility(View.INVISIBLE);
				}
				if (msg.arg1 == 3320) {
					playSound(SOUND_EAT, 0);
					ivPgx2.setVisibility(View.INVISIBLE);
				}
				if (msg.arg1 == 0) {
					ivPgx1.setVisibility(View.INVISIBLE);
				}
				// A zero-length translation with fillAfter: score s shifts the image (10000 - s)
				// steps left, then one more. At 9000 it goes from -1000 * fPgStep to -1001 *
				// fPgStep.
				taEat = new TranslateAnimation(-(MAX_SCORE - msg.arg1)
						* fPgStep, -(MAX_SCORE - msg.arg1) * fPgStep - fPgStep,
						0, 0);

				taEat.setDuration(0);
				taEat.setFillAfter(true);

				ivEat.startAnimation(taEat);
				break;
			case ADEAT_STOP:
				adEat.stop();
				break;
			case FIRST_CHECK:
				check();
				break;
			case REMOVE_PENSHUI:
				ImageView iv = (ImageView) msg.obj;
				rlGame.removeView(iv);
				break;
			case DENG:
				// Tags 1 to 3 switch to deng1 and tag 4 to fang1; reposting dengThread continues
				// the chain.
				if (msg.arg1 < 4) {
					((ImageView) rlGame.findViewWithTag(msg.arg1))
							.setImageResource(R.drawable.deng1);
				} else {
					((ImageView) rlGame.findViewWithTag(msg.arg1))
							.setImageResource(R.drawable.fang1);
				}
				mHandler.postDelayed(dengThread, 300);
				break;
			case HELP:
				// arg1 is the cell just tapped (1 only for the first hint). Each case moves the
				// hint onto the next tutorial cell and sets iHelp to it, in the order 3, 17, 21,
				// 35. Tapping 35 hides the hint and sets iHelp to 0, so any cell can be tapped
				// again.
				int i = msg.arg1;
				LayoutParams layoutParams = new LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				switch (i) {
				case 1:
					layoutParams.setMargins((int) ((dm.widthPixels - 400)
							/ 2 + 75 * dm.density),
							(int) (12 * dm.density), 0, 0);
					iHelp = 3;
					break;
				case 3:
					layoutParams.setMargins((int) ((dm.widthPixels - 400)
							/ 2 - 25 * dm.density),
							(int) (108 * dm.density), 0, 0);
					iHelp = 17;
					break;
				case 17:
					layoutParams.setMargins((int) ((dm.widthPixels - 400)
							/ 2 + 175 * dm.density),
							(int) (113 * dm.density), 0, 0);
					iHelp = 21;
					break;
				case 21:
					layoutParams.setMargins((int) ((dm.widthPixels - 400)
							/ 2 + 75 * dm.density),
							(int) (212 * dm.density), 0, 0);
					iHelp = 35;
					break;
				case 35:
					ivHelp.setVisibility(View.GONE);
					iHelp = 0;
					return;
				}
				ivHelp.setLayoutParams(layoutParams);
				ivHelp.setVisibility(View.VISIBLE);
				AnimationDrawable adHelp = (AnimationDrawable) ivHelp
						.getDrawable();
				adHelp.start();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Rotates the tapped tile on ACTION_DOWN and reruns check.
	 */
	class ItemTouchListener implements OnTouchListener {

		public boolean onTouch(View v, MotionEvent event) {
			if (btnPlaySound.getVisibility() == View.VISIBLE) {
				btnHide();
			}
			int position = -1;
			// 按下事件
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				// 获取事件发生的横坐标
				int x = (int) event.getX();
				// 获取事件发生的纵坐标
				int y = (int) event.getY();
				// The index of the child hit is used directly as the cell index into levelImages.
				int childCount = gridview.getChildCount();
				for (int i = 0; i < childCount; i++) {
					Rect cellRect = new Rect();
					gridview.getChildAt(i).getHitRect(cellRect);
					if (cellRect.contains(x, y)) {
						position = i;
						break;
					}
				}
				// position can never reach childCount, so this check only rejects a missed touch.
				if (position < 0 || childCount == position) {
					return false;
				}
				// Reads the tile code from the resource name: "a0513" minus its first two
				// characters is 513. Codes below 10 are blanks and can't be tapped.
				String name = GameActivity.this
						.getResources()
						.getResourceName(
								levelImages[position]).split(
								"/")[1];
				name = name.substring(2);
				if (Integer.valueOf(name).intValue() < 10) {
					return false;
				}
				// During the tutorial only the highlighted cell responds, and tapping it moves the
				// hint on.
				if (iHelp != 0 && position != iHelp) {
					return false;
				}
				if (iHelp != 0 && position == iHelp) {
					Message msg = mHandler.obtainMessage();
					msg.what = HELP;
					msg.arg1 = iHelp;
					mHandler.sendMessage(msg);
				}
				ImageView imageView = (ImageView) gridview.getChildAt(position);
				playSound(SOUND_ITEM, 0);
				// Outside scene 1 the view is reset to the id from before the tap and spun 90°
				// with fillAfter, while levelImages moves on to the next code. The next tap
				// reloads the image from that newer id, so the shown tile keeps matching the
				// stored rotation.
				if (iScene != 1) {
					imageView.setImageResource(levelImages[position]);
					RotateAnimation anim = new RotateAnimation(0, 90,
							imageView.getWidth() / 2.0f, imageView.getHeight()
									/ 2.0f);
					anim.setDuration(50);
					anim.setFillAfter(true);
					imageView.startAnimation(anim);
				}
				int iTemp = 0;
				// Each step turns the tile 90° clockwise, matching the openings in findPath: 21
				// (up, right) becomes 22 (down, right), then 23 (left, down), then 24 (left, up),
				// then 21 again. Straights swap between 11 and 12; codes missing here, such as 41
				// and 60, keep their id.
				switch (Integer.valueOf(name)) {
				// 直管
				case 11:
					iTemp = 12;
					break;
				case 12:
					iTemp = 11;
					break;
				// 弯管
				case 21:
					iTemp = 22;
					break;
				case 22:
					iTemp = 23;
					break;
				case 23:
					iTemp = 24;
					break;
				case 24:
					iTemp = 21;
					break;
				// 三通
				case 31:
					iTemp = 32;
					break;
				case 32:
					iTemp = 33;
					break;
				case 33:
					iTemp = 34;
					break;
				case 34:
					iTemp = 31;
					break;
				// 四通 无需翻转
				case 511:
					iTemp = 512;
					break;
				case 512:
					iTemp = 513;
					break;
				case 513:
					iTemp = 514;
					break;
				case 514:
					iTemp = 511;
					break;
				case 521:
					iTemp = 522;
					break;
				case 522:
					iTemp = 523;
					break;
				case 523:
					iTemp = 524;
					break;
				case 524:
					iTemp = 521;
					break;
				case 621:
					iTemp = 622;
					break;
				case 622:
					iTemp = 623;
					break;
				case 623:
					iTemp = 624;
					break;
				case 624:
					iTemp = 621;
					break;
				case 631:
					iTemp = 632;
					break;
				case 632:
					iTemp = 633;
					break;
				case 633:
					iTemp = 634;
					break;
				case 634:
					iTemp = 631;
					break;
				default:
					break;
				}
				if (iTemp != 0) {
					int id = GameActivity.this.getResources().getIdentifier(
							"a" + iScene + String.valueOf(iTemp), "drawable",
							APP_PACKEGE);
					if (iScene == 1) {
						imageView.setImageResource(id);
						// Tapping the end cell in scene 1 starts its frame animation once the new
						// image is set.
						if (position == iEnd) {
							((AnimationDrawable) imageView.getDrawable())
									.start();
						}
					}
					levelImages[position] = id;
				}

				check();
			}
			// Returning true only for moves keeps them from the GridView's own touch handling;
			// down events still reach it.
			return event.getAction() == MotionEvent.ACTION_MOVE;
		}
	}

	/**
	 * Starts the music and a new timer that ticks every 100 ms from now. Its cancel also posts
	 * ADEAT_STOP, so the countdown animation halts whenever the timer stops. Markers are then
	 * shown again for the current score.
	 */
	public void startUpdateEat() {
		playBg();
		tUpdateEat = new Timer() {
			public void cancel() {
				mHandler.sendEmptyMessage(ADEAT_STOP);
				super.cancel();
			}
		};
		ttUpdateEatTask = new MyTimerTask();
		tUpdateEat.schedule(ttUpdateEatTask, 0, 100);
		if (iScore > 0) {
			ivPgx1.setVisibility(View.VISIBLE);
		}
		if (iScore >= XING_SAN) {
			ivPgx2.setVisibility(View.VISIBLE);
		}
		if (iScore >= XING_SAN) {
			ivPgx3.setVisibility(View.VISIBLE);
		}
	}

	class MyTimerTask extends TimerTask {

		/**
		 * Runs on the Timer thread, changes only iScore and sends everything else to mHandler.
		 * Starting from 10010 at 10 per tick, the score hits 0 after 1001 ticks, about 100 s, and
		 * the next tick goes negative.
		 */
		public void run() {
			Message msg = new Message();
			msg.what = EAT;
			iScore -= 10;
			msg.arg1 = iScore;
			if (iScore >= 0) {
				mHandler.sendMessage(msg);
			} else {
				msg.what = OVER;
				// Cancelling through the overridden Timer also queues ADEAT_STOP before OVER is sent.
				// The task is not rescheduled, so OVER is sent once per run.
				tUpdateEat.cancel();
				mHandler.sendMessage(msg);
			}
		}
	}

	class OnButtonClickListenrer implements OnClickListener {
		int iButtonClass;

		public OnButtonClickListenrer(int iButtonClass) {
			this.iButtonClass = iButtonClass;
		}

		public void onClick(View v) {
			playSound(SOUND_BUTTON, 0);
			if (btnRefresh.getVisibility() == View.VISIBLE) {
				btnHide();
			}
			switch (iButtonClass) {
			case REFRESH:
				// Refresh, replay (DIALOG_AGAIN) and the in-place path of DIALOG_NEXT run the same
				// steps: stop the timer, set iScore back to 10010 and re-roll the level. A new
				// adapter is bound over levelImages and the grid re-enabled, then check is
				// scheduled 100 ms later once the children exist, and the countdown restarts.
				if (tUpdateEat != null) {
					tUpdateEat.cancel();
				}
				iScore = 10010;
				initLevelImages(iNowLevel);
				myGridViewAdapter = new MyGridViewAdapter(GameActivity.this,
						levelImages);
				gridview.setAdapter(myGridViewAdapter);
				gridview.setEnabled(true);
				mHandler.sendEmptyMessageDelayed(FIRST_CHECK, 100);
				startUpdateEat();
				break;
			case MENU:
				if (tUpdateEat != null) {
					tUpdateEat.cancel();
				}
				Intent intent = new Intent(GameActivity.this, MenuActivity.class);
				intent.putExtra("tag", iScene);
				GameActivity.this.startActivity(intent);
				GameActivity.this.finish();
				break;
			case OPTION:
				if (btnPlaySound.getVisibility() == View.VISIBLE) {
					btnHide();
				} else {
					btnShow();
				}
				break;
			case SOUND:
				// The choice goes into the "sound" preference that onCreate reads, and music
				// starts or pauses at once.
				bPlaySound = !bPlaySound;
				SharedPreferences.Editor spe = getSharedPreferences("sound",
						MODE_PRIVATE).edit();
				spe.putBoolean("sound", bPlaySound);
				spe.commit();
				if (bPlaySound) {
					btnPlaySound.setImageResource(R.drawable.soundon);
					playBg();
				} else {
					btnPlaySound.setImageResource(R.drawable.soundoff);
					stopBg();
				}
				break;
			case DIALOG_NEXT:
				if (tUpdateEat != null) {
					tUpdateEat.cancel();
				}
				// The last level of a scene (a multiple of 32, e.g. 64) goes to ScenesActivity;
				// any other level loads the next one in place.
				if (iNowLevel % (SCENE_ITEM_COUNT) == 0) {
					Intent intentScene = new Intent(GameActivity.this,
							ScenesActivity.class);
					GameActivity.this.startActivity(intentScene);
					GameActivity.this.finish();
				} else {
					iScore = 10010;
					iNowLevel = iNowLevel + 1;
					btnLevel.setText(Integer.toString(iNowLevel
							- iScene * SCENE_ITEM_COUNT));
					initLevelImages(iNowLevel);
					myGridViewAdapter = new MyGridViewAdapter(GameActivity.this,
							levelImages);
					gridview.setAdapter(myGridViewAdapter);
					gridview.setEnabled(true);
					mHandler.sendEmptyMessageDelayed(FIRST_CHECK, 100);
					startUpdateEat();
				}
				myDialog.dismiss();
				break;
			case DIALOG_AGAIN:
				if (tUpdateEat != null) {
					tUpdateEat.cancel();
				}
				iScore = 10010;
				initLevelImages(iNowLevel);
				myGridViewAdapter = new MyGridViewAdapter(GameActivity.this,
						levelImages);
				gridview.setAdapter(myGridViewAdapter);
				gridview.setEnabled(true);
				mHandler.sendEmptyMessageDelayed(FIRST_CHECK, 100);
				startUpdateEat();
				myDialog.dismiss();
				break;
			case DIALOG_DOOR:
				if (tUpdateEat != null) {
					tUpdateEat.cancel();
				}
				// Stops the countdown, runs a scale animation on btnDoor and opens URL in a
				// viewing activity.
				ScaleAnimation sa = new ScaleAnimation(0, 1.4f, 0, 1.4f,
						Animation.RELATIVE_TO_SELF, 0.5f,
						Animation.RELATIVE_TO_SELF, 0.5f);
				btnDoor.startAnimation(sa);
				Uri uri = Uri.parse(URL);
				Intent viewIntent = new Intent("android.intent.action.VIEW",
						uri);
				GameActivity.this.startActivity(viewIntent);
				break;
			default:
				break;
			}
		}
	}

	ImageButton btnDoor;

	/**
	 * Result dialog for both outcomes, chosen by bIsSuccess when it is created. On success the
	 * stars fill one by one, and when no "level" + (iNowLevel + 1) string exists the door screen
	 * replaces the buttons. On game over the score, stars and next button are hidden.
	 */
	class MyDialog extends Dialog {

		private static final int XING = 1;
		private static final int DOOR = 2;
		ImageButton btnHome, btnNext, btnAgain;
		TextView tvScore, tvTitle;
		ImageView ivXing, ivXing1, ivXing2, ivXing3, ivEnd1, ivEnd3;
		MediaPlayer xingPlayer;
		int iXing = 0;
		/**
		 * XING fills star arg1, plays its sound and posts dialogThread again 700 ms later; DOOR
		 * starts btnDoor's frame animation.
		 */
		Handler dialogHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case XING:
					switch (msg.arg1) {
					case 1:
						ivXing1.setImageResource(R.drawable.xing);
						break;
					case 2:
						ivXing2.setImageResource(R.drawable.xing);
						break;
					case 3:
						ivXing3.setImageResource(R.drawable.xing);
						break;
					default:
						break;
					}
					playSound(SOUND_XING, 0);
					dialogHandler.postDelayed(dialogThread, 700);
					break;
				case DOOR:
					AnimationDrawable animationDrawable = (AnimationDrawable) btnDoor
							.getDrawable();
					animationDrawable.start();
					break;
				default:
					break;
				}
			}
		};
		int iXingIndex = 1;
		/**
		 * Sends XING for iXingIndex 1 up to iXing and stops once the index passes iXing. With
		 * three stars they fill at 300, 1000 and 1700 ms after creation.
		 */
		Runnable dialogThread = new Runnable() {
			public void run() {
				Message msg = dialogHandler.obtainMessage();
				msg.arg1 = iXingIndex;
				msg.what = XING;
				if (iXingIndex > iXing) {
					dialogHandler.removeCallbacks(dialogThread);
				} else {
					msg.sendToTarget();
					iXingIndex++;
				}
			}
		};

		public MyDialog(Context context, int theme) {
			super(context, theme);
		}

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.mydialog);
			if (bIsSuccess) {
				findViewById(R.id.llDialog).setBackgroundResource(
						R.drawable.bgdialogsuccess);
			} else {
				findViewById(R.id.llDialog).setBackgroundResource(
						R.drawable.bgdialogover);
			}
			// Released by the dismiss listener below.
			xingPlayer = MediaPlayer.create(GameActivity.this, R.raw.xing);
			xingPlayer.setLooping(false);
			setOnDismissListener(new DialogInterface.OnDismissListener() {
				public void onDismiss(DialogInterface dialog) {
					xingPlayer.release();
				}
			});
			btnHome = (ImageButton) findViewById(R.id.home);
			btnNext = (ImageButton) findViewById(R.id.next);
			btnAgain = (ImageButton) findViewById(R.id.again);
			btnDoor = (ImageButton) findViewById(R.id.door);
			btnDoor.setImageResource(R.drawable.door);
			tvTitle = (TextView) findViewById(R.id.title);
			tvScore = (TextView) findViewById(R.id.tvScore);
			ivXing = (ImageView) findViewById(R.id.ivXing);
			ivXing1 = (ImageView) findViewById(R.id.ivXing1);
			ivXing2 = (ImageView) findViewById(R.id.ivXing2);
			ivXing3 = (ImageView) findViewById(R.id.ivXing3);
			ivEnd1 = (ImageView) findViewById(R.id.end1);
			ivEnd3 = (ImageView) findViewById(R.id.end3);
			btnHome.setOnClickListener(new OnButtonClickListenrer(MENU));
			btnAgain.setOnClickListener(new OnButtonClickListenrer(
					DIALOG_AGAIN));
			btnNext.setOnClickListener(new OnButtonClickListenrer(DIALOG_NEXT));
			btnDoor.setOnClickListener(new OnButtonClickListenrer(DIALOG_DOOR));

			if (bIsSuccess) {
				// getIdentifier returns 0 when the next level's string is absent, which marks the
				// last level overall.
				if (GameActivity.this.getResources().getIdentifier(
						"level" + (iNowLevel + 1), "string", APP_PACKEGE) == 0) {
					tvTitle.setVisibility(View.GONE);
					btnHome.setVisibility(View.GONE);
					btnAgain.setVisibility(View.GONE);
					btnNext.setVisibility(View.GONE);
					gridview.setAdapter(null);
					btnDoor.setVisibility(View.VISIBLE);
					ivEnd1.setVisibility(View.VISIBLE);
					ivEnd3.setVisibility(View.VISIBLE);
				}
				ivXing.setImageResource(R.drawable.xingbg);
				// Example: 2000 gives one star, 5000 two and 8000 three; a score of exactly 0
				// leaves iXing at 0, so no star fills.
				if (iScore > 0 && iScore < XING_ER) {
					iXing = 1;
				} else if (iScore >= XING_ER && iScore < XING_SAN) {
					iXing = 2;
				} else if (iScore >= XING_SAN) {
					iXing = 3;
				}
				dialogHandler.postDelayed(dialogThread, 300);
				String sScore = GameActivity.this.getResources().getString(
						R.string.score)
						+ ": " + iScore;
				tvScore.setText(sScore);
				tvTitle.setText(R.string.success);
			} else {
				btnHome.setPadding(iDialogPaddingLeft, 0, iDialogPaddingRight,
						0);
				tvTitle.setText(R.string.over);
				tvScore.setVisibility(View.GONE);
				ivXing.setVisibility(View.GONE);
				ivXing1.setVisibility(View.GONE);
				ivXing2.setVisibility(View.GONE);
				ivXing3.setVisibility(View.GONE);
				btnNext.setVisibility(View.GONE);
			}
			// DOOR is sent for both outcomes, 10 ms after creation.
			Message msg = dialogHandler.obtainMessage();
			msg.what = DOOR;
			dialogHandler.sendMessageDelayed(msg, 10);
		}
	}

	public void saveScore() {
		// Stores iScore when it beats the stored value or nothing is stored (0), then sets the
		// application's gNeedSubmit flag and calls saveNeedSubmit. Key "1" is also what
		// initLevelImages reads to decide on the tutorial.
		int iOldScore = queryData.getInt(String.valueOf(iNowLevel), 0);
		if (iScore > iOldScore || iOldScore == 0) {
			saveData.putInt(String.valueOf(iNowLevel), iScore);
			saveData.commit();
			Plumber2App app = (Plumber2App) getApplicationContext();
			app.gNeedSubmit = true;
			app.saveNeedSubmit();
		}
	}

	public void check() {
		// For each start cell, seeds stack with that cell and searches. A connected start runs its
		// drawable animation, and in scene 2 a penshui view also appears over it for 700 ms. A
		// disconnected start is reset to frame 0 and stopped.
		int iCount = 0;
		int iL = iStart.size();
		for (int i = 0; i < iL; i++) {
			int iPosition = iStart.get(i);
			AnimationDrawable ad = (AnimationDrawable) ((ImageView) gridview
					.getChildAt(iPosition)).getDrawable();
			stack.clear();
			int[] step = new int[2];
			step[1] = iPosition;
			stack.addElement(step);
			if (findPath(iPosition)) {
				iCount++;
				if (!ad.isRunning()) {
					ad.start();
					if (iScene == 2) {
						LayoutParams layoutParams1 = new LayoutParams(
								LayoutParams.WRAP_CONTENT,
								LayoutParams.WRAP_CONTENT);
						layoutParams1
								.setMargins(
										(int) ((dm.widthPixels - (50 * 8 * dm.density)) / 2)
												+ (int) ((iPosition % 8) * 50 * dm.density),
										(int) (20 * dm.density + (iPosition / 8) * 50 * dm.density),
										0, 0);
						ImageView ivPenshui = new ImageView(this);
						ivPenshui.setImageResource(R.drawable.penshui);
						ivPenshui.setLayoutParams(layoutParams1);
						rlGame.addView(ivPenshui);
						AnimationDrawable ad2 = (AnimationDrawable) ivPenshui
								.getDrawable();
						ad2.start();
						Message message = mHandler.obtainMessage();
						message.obj = ivPenshui;
						message.what = REMOVE_PENSHUI;
						mHandler.sendMessageDelayed(message, 700);
					}
				}
			} else {
				if (ad.isRunning()) {
					ad.selectDrawable(0);
					ad.stop();
				}
			}
		}
		// iCount == iL means every start reached iEnd; with an empty iStart this holds at once.
		// The grid is locked, and the music and timer are stopped. Scene 0 fades the grid and,
		// after the mask fade, runs dengThread, which ends in SUCCESS. Other scenes send SUCCESS 1
		// s after the mask fade, scene 2 first speeding the fan to one turn per 800 ms.
		if (iCount == iL) {
			gridview.setEnabled(false);
			findViewById(R.id.ivGvBg).setVisibility(View.GONE);
			playSound(SOUND_SUCCESS, 0);
			stopBg();
			tUpdateEat.cancel();
			if (iScene == 0) {
				AnimationDrawable ad = (AnimationDrawable) ((ImageView) gridview
						.getChildAt(iEnd)).getDrawable();
				ad.start();
			}
			AlphaAnimation aanim = new AlphaAnimation(1, 0);

			aanim.setDuration(1000);
			aanim.setInterpolator(new AccelerateInterpolator());
			aanim.setFillAfter(true);

			AlphaAnimation aanim2 = new AlphaAnimation(1, 0);
			aanim2.setAnimationListener(new AnimationListener() {
				public void onAnimationStart(Animation animation) {
				}

				public void onAnimationRepeat(Animation animation) {
				}

				public void onAnimationEnd(Animation animation) {
					if (iScene == 0) {
						mHandler.post(dengThread);
					} else {
						if (iScene == 2) {
							RotateAnimation ra = new RotateAnimation(0, 360,
									Animation.RELATIVE_TO_SELF, 0.5f,
									Animation.RELATIVE_TO_SELF, 0.5f);
							ra.setDuration(800);
							ra.setInterpolator(new LinearInterpolator());
							ra.setRepeatCount(-1);
							ivFengshan.startAnimation(ra);

						}
						mHandler.sendEmptyMessageDelayed(SUCCESS, 1000);
					}
				}
			});

			aanim2.setInterpolator(new AccelerateInterpolator());
			aanim2.setFillAfter(true);
			aanim2.setDuration(1000);
			if (iScene == 0) {
				gridview.startAnimation(aanim);
			}
			ivZheZhao.startAnimation(aanim2);
			return;
		}
	}

	// 从 origin 沿管道出口深度优先搜索终点，路径记录在 stack 中
	public boolean findPath(int origin) {
		// Exits per code: -8 up, 8 down, -1 left, 1 right; start tiles have a single exit. Each
		// exit is tried through canMoveTo. On failure the entry the caller pushed for origin is
		// popped, so after a true result the stack holds exactly the found path. Example: 514 at
		// cell 3 exits 8 to cell 11, whose exit 8 reaches the end at 19.
		int[] dirs = null;
		String name = this.getResources().getResourceName(levelImages[origin])
				.split("/")[1];
		switch (Integer.valueOf(name.substring(2))) {
		case 11:
			dirs = new int[] { -8, 8 };
			break;
		case 12:
			dirs = new int[] { -1, 1 };
			break;
		case 21:
			dirs = new int[] { -8, 1 };
			break;
		case 22:
			dirs = new int[] { 8, 1 };
			break;
		case 23:
			dirs = new int[] { -1, 8 };
			break;
		case 24:
			dirs = new int[] { -1, -8 };
			break;
		case 31:
			dirs = new int[] { -1, -8, 8 };
			break;
		case 32:
			dirs = new int[] { -1, -8, 1 };
			break;
		case 33:
			dirs = new int[] { 1, -8, 8 };
			break;
		case 34:
			dirs = new int[] { -1, 1, 8 };
			break;
		case 41:
			dirs = new int[] { -1, -8, 8, 1 };
			break;
		case 511:
			dirs = new int[] { -1 };
			break;
		case 512:
			dirs = new int[] { -8 };
			break;
		case 513:
			dirs = new int[] { 1 };
			break;
		case 514:
			dirs = new int[] { 8 };
			break;
		case 521:
			dirs = new int[] { -1 };
			break;
		case 522:
			dirs = new int[] { -8 };
			break;
		case 523:
			dirs = new int[] { 1 };
			break;
		case 524:
			dirs = new int[] { 8 };
			break;
		default:
			break;
		}

		boolean result = false;
		int length = dirs.length;
		for (int i = 0; i < length; i++) {
			int direct = dirs[i];
			if (canMoveTo(origin, direct)) {
				result = true;
				break;
			}
		}
		if (!result) {
			stack.pop();
		}
		return result;
	}

	private boolean canMoveTo(int origin, int direct) {
		// The end cell completes the path at once. Any other accepted cell is pushed and searched
		// only if it is not already on the stack, which stops loops through tees and crosses from
		// recursing forever.
		int next = origin + direct;
		if (canMoveTo2(origin, direct)) {

			if (next == iEnd) {
				int[] step = { direct, next };
				stack.addElement(step);
				return true;
			} else if (!inStack(next)) {
				int[] step = { direct, next };
				stack.addElement(step);
				if (findPath(next)) {
					return true;
				}
			}
		}
		return false;
	}

	// 判断相邻格子的管道是否有朝向 origin 的接口
	private boolean canMoveTo2(int origin, int direct) {
		// Accepts the move when the target is on the 40-cell board and a horizontal move doesn't
		// wrap a row edge (left from column 0, right from column 7). The target's code must also
		// open back toward origin: moving left needs a right-hand opening, and so on. Start codes
		// appear in none of the lists, so the search never enters a start cell.
		boolean result = false;
		if (origin + direct >= 0 && origin + direct < 40) {
			int[] dirs = null;
			switch (direct) {
			case -1:
				if (origin % 8 == 0) {
					return false;
				}
				dirs = new int[] { 12, 21, 22, 32, 33, 34, 60, 621, 622, 632,
						633, 634, 41 };
				break;
			case 1:
				if (origin % 8 == 7) {
					return false;
				}
				dirs = new int[] { 12, 24, 23, 32, 31, 34, 60, 624, 623, 632,
						631, 634, 41 };
				break;
			case 8:
				dirs = new int[] { 11, 21, 24, 32, 33, 31, 60, 621, 624, 632,
						633, 631, 41 };
				break;
			case -8:
				dirs = new int[] { 11, 23, 22, 31, 33, 34, 60, 623, 622, 631,
						633, 634, 41 };
				break;
			default:
				break;
			}
			// binarySearch needs sorted input, and the lists above are written unsorted.
			Arrays.sort(dirs);
			String name = GameActivity.this
					.getResources()
					.getResourceName(levelImages[origin + direct]).split(
							"/")[1];
			result = Arrays.binarySearch(dirs,
					Integer.valueOf(name.substring(2))) >= 0;
		}
		return result;
	}

	private boolean inStack(int posi) {
		// Compares only the cell index in element [1]; the direction in [0] is just recorded.
		for (int i = stack.size() - 1; i >= 0; i--) {
			if (posi == stack.elementAt(i)[1]) {
				return true;
			}
		}
		return false;
	}
}
