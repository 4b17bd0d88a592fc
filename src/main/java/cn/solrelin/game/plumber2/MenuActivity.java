/*
 * Shows one scene's levels as pages of a four-column grid inside a ScrollLayout, with one dot per
 * page marking the visible page. onCreate reads the scene index from the launching intent, counts
 * the level resources and scales the sizes. onStart rebuilds the pages and dots from saved scores,
 * then jumps to a page, so it needs both already built. Tapping an unlocked cell starts
 * GameActivity, page changes move the highlighted dot, and Back returns to ScenesActivity.
 */
package cn.solrelin.game.plumber2;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

@SuppressWarnings("deprecation")
public class MenuActivity extends Activity {
    // 常量
    private static final String TAG = "ScrollLayoutTest";
    private static final String APP_PACKEGE = "cn.solrelin.game.plumber2";// 根据实际情况修改
    /**
     * Levels per scene: scene n covers global levels n*32+1 to (n+1)*32. Each page holds
     * APP_PAGE_SIZE cells, so a full scene fills two pages.
     */
    private static final int SCENE_ITEM_COUNT = 32;
    private static final int APP_PAGE_SIZE = 16;
    /**
     * Score thresholds for the cell icon: a score of 1 up to XING_ER gives one star, from XING_ER
     * below XING_SAN gives two, and from XING_SAN up gives three. A score of zero or less gives
     * none.
     */
    private static final int XING_ER = 3330;
    private static final int XING_SAN = 6770;

    private ScrollLayout mScrollLayout;
    private int iMaxLevel = 0; // 总的关卡数
    private int iOkLevel = 0;	 // 已通关的关卡数
    private int iScene;
    private DisplayMetrics dm;
    private int iPaddingLeft;
    private int iPaddingTop;

    private int iCurPosition;		//当前页的位置
    private LinearLayout llMenuDian;	//放小圆点的布局

    private SharedPreferences spQueryData;
    private RelativeLayout rlMenu; //当前场景整体的布局

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // 设置全屏
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.menu);

        // 接收menuscheme的场景数信息
        Intent intent = getIntent();
        Bundle bunGetData = intent.getExtras();
        // The caller must supply extras holding a "tag" int. Without extras, getExtras returns
        // null and this line throws.
        iScene = bunGetData.getInt("tag");

        llMenuDian = (LinearLayout) findViewById(R.id.menuDianLayout);
        rlMenu = (RelativeLayout) findViewById(R.id.rlMenu);

        //当前主菜单场景的关卡界面的背景
        rlMenu.setBackgroundResource(getResources().getIdentifier("bgscene"+iScene, "drawable",  APP_PACKEGE)) ;

        //读取关卡的分数
        spQueryData = getSharedPreferences("score", 0);

        // 由字符串资源文件中根据name获取总的关卡数
        while (getResources().getIdentifier("level"+(iMaxLevel + 1), "string",  APP_PACKEGE) != 0) {
            // Counts consecutive string resources level1, level2 and so on, stopping at the first
            // one getIdentifier cannot find (it returns 0). With level1 to level50 defined,
            // iMaxLevel ends at 50.
            iMaxLevel++;
        }

        // 将menu的各个元素根据设备的dpi等比放大放小
        dm = this.getApplicationContext().getResources().getDisplayMetrics();
        // Converts fixed dp sizes to pixels; at density 2.0 the grid padding becomes 136 by 90 px.
        iPaddingLeft = (int) (68 * dm.density);
        iPaddingTop = (int) (45 * dm.density);

        mScrollLayout = (ScrollLayout) findViewById(R.id.ScrollLayoutTest);
        mScrollLayout.setOnItemSelectedListener(mItemSelected);
    }

    @Override
    protected void onStart() {
        // initViews must run before the page choice, because it sets iOkLevel and creates the
        // pages and dots used here. Example: with iOkLevel 50 and iScene 1, 50/32 is 1 in integer
        // division, which matches the scene, so the page is min((50-32)/16, 1) = 1.
        super.onStart();
        // 初始化界面
        initViews();

        // 若已通关的最高关卡在当前场景，则跳到它所在的页，否则显示第一页。
        iCurPosition = (int)Math.ceil(iOkLevel/ SCENE_ITEM_COUNT) == iScene? Math.min((iOkLevel - iScene * SCENE_ITEM_COUNT) / APP_PAGE_SIZE, mScrollLayout.getChildCount() - 1) : 0;
        // 小圆点的显示
        ((ImageView) findViewById(iCurPosition)).setImageResource(R.drawable.dot2);
        mScrollLayout.setCurScreen(iCurPosition);
    }
    /* initViews
     * 作用： 放置小圆点、关卡信息到gridview中
     * 输入：
     *  已通关的关卡数： iOkLevel
     * 输出：
     *	GridView
     */
    public void initViews() {
        // Old pages and dots are cleared because onStart calls this on every visit, which would
        // otherwise append duplicates.
        mScrollLayout.removeAllViews();
        llMenuDian.removeAllViews();
        // Score keys are level numbers stored as strings. iOkLevel becomes the highest key and
        // only rises across calls. A key that is not an integer string makes parseInt throw.
        for (String k : spQueryData.getAll().keySet()){
            if(k != null && Integer.parseInt(k)> iOkLevel){
                iOkLevel = Integer.parseInt(k);
            }
        }

        ArrayList<HashMap<String, Object>> arrlMenu = new ArrayList<HashMap<String, Object>>();
        HashMap<String, Object> map;
        int iSceneEnd;
        int i;

        //判断当前场景结束的关卡值，若到当前场景总的关卡数则by总的关卡数结束，否则按每个场景有32个关卡结束。
        iSceneEnd = ((iScene + 1) * SCENE_ITEM_COUNT) < iMaxLevel ? ((iScene + 1) * SCENE_ITEM_COUNT) : iMaxLevel;
        // iSceneEnd caps the scene at iMaxLevel. For iScene 1 with 50 levels it is min(64, 50) =
        // 50, so cells are built for levels 33 to 50.
        for (i = iScene * SCENE_ITEM_COUNT + 1; i < iSceneEnd + 1; i++) {
            map = new HashMap<String, Object>();

            // 只显示已通关以及未通关的下一关卡所在的以及已通关的场景页所在
            if (i <= iOkLevel + 1) {		//若当前关卡小于已通关的关卡数或未通关关卡若为当前场景的下一关卡，显示关卡图标等数据。
                // Levels up to one past the highest saved key are unlocked. The label is the
                // number within the scene (global level 35 in scene 1 shows "3"), and the click
                // listener reads it back.
                int iScore = spQueryData.getInt(String.valueOf(i), 0);
                //获取分数并且显示不同的场景图标
                if (iScore > 0 && iScore < XING_ER) { // 一星
                    map.put("ivMenuItem", R.drawable.menu1);
                } else if (iScore >= XING_ER && iScore < XING_SAN) {  // 二星
                    map.put("ivMenuItem", R.drawable.menu2);
                } else if (iScore >= XING_SAN) {  //三星
                    map.put("ivMenuItem", R.drawable.menu3);
                } else  {
                    map.put("ivMenuItem", R.drawable.menu0); //0星
                }
                // 用于主界面跳转时取相应的关键字
                map.put("tvMenuItem", String.valueOf(i - iScene * SCENE_ITEM_COUNT));
            } else {
                // Locked cells get an empty label, which the click listener treats as not
                // playable.
                map.put("ivMenuItem", R.drawable.menu4);		//放置未解锁的场景的图标
                map.put("tvMenuItem", "");
            }

            arrlMenu.add(map);
        }

        // With 18 cells, 18/16.0 rounds up to 2 pages. Each page's adapter gets the full list plus
        // its page index.
        int PageCount = (int) Math.ceil(arrlMenu.size()/((double)APP_PAGE_SIZE));
        Log.e(TAG, "size:" + arrlMenu.size() + " page:" + PageCount);

        // 将gridview放入到scrollview进行管理
        for (i = 0; i < PageCount; i++) {
            GridView appPage = new GridView(this);
            appPage.setSelector(new ColorDrawable(Color.TRANSPARENT));
            appPage.setAdapter(new AppAdapter(this, arrlMenu, i));
            appPage.setNumColumns(4);
            appPage.setColumnWidth((int) (60 * dm.density));
            appPage.setPadding( iPaddingLeft, iPaddingTop, 0, 0);
            appPage.setOnItemClickListener(listener);
            appPage.setBackgroundResource(R.drawable.gvbg);

            mScrollLayout.addView(appPage);

            ImageView ivDian = new ImageView(this);
            ivDian.setImageResource(R.drawable.dot1);
            // The dot's view id equals its page index, which is how onStart and mItemSelected find
            // a page's dot.
            ivDian.setId(i);
            ivDian.setPadding(0, 0, 20, 10);
            llMenuDian.addView(ivDian);
        }

    }

    public AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            RelativeLayout rLayout = (RelativeLayout) view;

            ImageView iv =(ImageView) rLayout.getChildAt(0);
            // Grows the tapped icon from nothing to 1.2 times its size around its centre. This
            // plays for locked cells too.
            ScaleAnimation sa = new ScaleAnimation(0.0F, 1.2F, 0.0F, 1.2F, Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
            iv.startAnimation(sa);

            TextView rText = (TextView) rLayout.getChildAt(1);

            if(!"".equals(rText.getText())){
                Intent intent = new Intent(MenuActivity.this, GameActivity.class);
                intent.putExtra("tag", iScene);
                // The level number within the scene travels in the intent's flags value, and the
                // scene index travels in the "tag" extra.
                intent.setFlags(Integer.parseInt(String.valueOf(rText.getText())));
                startActivity(intent);
                MenuActivity.this.finish();
            }
        }
    };

    // 获得当前页的位置
    private OnItemSelectedListener mItemSelected = new OnItemSelectedListener() {
        public void onItemSelected(int position) {
            Log.v("onItemSelected",position + "");
            // Dots are repainted only on a real page change: the old dot goes back to dot1 and the
            // new one gets dot2.
            if (iCurPosition != position) {
                ((ImageView) findViewById(iCurPosition))
                        .setImageResource(R.drawable.dot1);
                iCurPosition = position;
                ((ImageView) findViewById(iCurPosition))
                        .setImageResource(R.drawable.dot2);
            }
        }
    };

    // 自定义响应myKeyDown
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed here to open ScenesActivity and close this menu.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent intent = new Intent(this, ScenesActivity.class);
            startActivity(intent);
            finish();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

}
