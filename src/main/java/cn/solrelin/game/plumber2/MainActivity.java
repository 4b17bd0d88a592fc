/*
 * Sets up the full-screen start menu and routes its three image buttons. One listener class is
 * created per button with a fixed code, and its onClick switches on that code to open the scenes
 * screen, view an external web page, or reach the ranking screen. On first use the ranking path
 * goes through the application object's name dialog. A version check is started once the buttons
 * are wired.
 */
package cn.solrelin.game.plumber2;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;

import cn.solrelin.checkversion.CheckVersion;

public class MainActivity extends Activity {
    ImageButton playButton;
    ImageButton moreButton;
    ImageButton topButton;
    SharedPreferences queryData ;
    Intent intent;
    Dialog moreDialog;

    private static final String URL = "http://app.publisher.example";
    private static final int PLAY = 0;
    private static final int MORE = 1;
    private static final int TOP = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // 设置全屏
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Window features must be requested before content is set, so the title and fullscreen
        // flags come ahead of super.onCreate and setContentView.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.main);
        playButton = (ImageButton) findViewById(R.id.play);
        moreButton = (ImageButton) findViewById(R.id.more);
        topButton = (ImageButton) findViewById(R.id.top);
        topButton.setOnClickListener(new OnButtonClickListenrer(TOP));
        playButton.setOnClickListener(new OnButtonClickListenrer(PLAY));
        moreButton.setOnClickListener(new OnButtonClickListenrer(MORE));

        // 版本更新
        CheckVersion cv = new CheckVersion(this);
        cv.Check();
    }

    // 继承OnClickListener接口，实现其onClick方法，来控制三个按钮的响应动作.
    class OnButtonClickListenrer implements View.OnClickListener {
        /**
         * Fixed at construction to PLAY, MORE or TOP; any other value falls to the default branch,
         * and the click does nothing.
         */
        int iButtonClass;

        public OnButtonClickListenrer(int iButtonClass) {
            super();
            this.iButtonClass = iButtonClass;
        }

        public void onClick(View v) {
            switch (iButtonClass) {
                case PLAY:
                    intent = new Intent(MainActivity.this, ScenesActivity.class);
                    MainActivity.this.startActivity(intent);
                    break;

                case MORE:
                    // ACTION_VIEW hands the URL to whatever installed app handles it.
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse(URL));
                    MainActivity.this.startActivity(intent);
                    break;

                case TOP:
                    // 检查排名之前先检查名字
                    Plumber2App app = (Plumber2App) getApplication();
                    // gShowTip stays true until the name dialog has been shown once. With
                    // CK_FLAG_NOTIP the dialog itself opens RankingActivity after the player
                    // confirms, so this branch starts nothing directly.
                    if (app.gShowTip) {
                        app.alertDialog(MainActivity.this, Plumber2App.CK_FLAG_NOTIP, null);
                    } else {
                        // This local Intent shadows the shared intent field. The false extra tells
                        // the ranking screen that the name was not changed here.
                        Intent intent = new Intent(MainActivity.this, RankingActivity.class);
                        intent.putExtra(Plumber2App.INTENT_CHANGE_NAME, false);
                        MainActivity.this.startActivity(intent);
                    }
                    break;

                default:
                    break;
            }

        }
    }
}
