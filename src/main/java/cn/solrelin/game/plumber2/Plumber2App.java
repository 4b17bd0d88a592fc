/*
 * Keeps the player name, a generated device id and two flags as public fields loaded from a
 * preferences file at process start; each save method writes one field back. alertDialog opens a
 * rename dialog and stores its context, flag and handler in fields that the shared mClick listener
 * reads later. That flag decides the follow-up: CK_FLAG_SHOWTIP notifies the caller's handler of a
 * rename, and CK_FLAG_NOTIP opens RankingActivity.
 */
package cn.solrelin.game.plumber2;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.util.UUID;

public class Plumber2App extends Application {
    private final String PREFER_FILE = "plumber2.scr";
    private final String GAME_NAME = "name";
    private final String GAME_SHOW_TIP = "tip";
    private final String GAME_NEED_SUBMIT = "submit";
    private final String PHONE_ID = "phoneid";

    public static final int CK_FLAG_SHOWTIP = 0;
    public static final int CK_FLAG_NOTIP = 1;

    public static final String INTENT_CHANGE_NAME = "changename";

    public String gGameName;             // the name defined in game
    public String gPhoneID;              // the id of phone
    public boolean gShowTip;             // for first run the game, show tip
    public boolean gNeedSubmit;          // whether the score still needs to be submitted

    private EditText etName;
    private int iCkFlag;
    private Context context;
    private Handler handler;
    private Dialog dialog;


    @Override
    public void onCreate() {
        super.onCreate();

        SharedPreferences pref = getApplicationContext()
                .getSharedPreferences(PREFER_FILE, 0);
        gGameName = pref.getString(GAME_NAME, getString(R.string.gamename));
        gPhoneID = pref.getString(PHONE_ID, PHONE_ID);
        gShowTip = pref.getBoolean(GAME_SHOW_TIP, true);
        gNeedSubmit = pref.getBoolean(GAME_NEED_SUBMIT, true);
        // PHONE_ID doubles as the read default, so a value equal to the key name means no id has
        // been generated yet.
        if (gPhoneID.equals(PHONE_ID)) {
            final TelephonyManager tm = (TelephonyManager) getBaseContext()
                    .getSystemService(Context.TELEPHONY_SERVICE);
            final String tmDevice, tmSerial, androidId;
            // Concatenating with "" turns a null result into the text "null", so the hashCode
            // calls below always have a string.
            tmDevice = "" + tm.getDeviceId();
            tmSerial = "" + tm.getSimSerialNumber();
            androidId = ""
                    + Settings.Secure.getString(
                    getContentResolver(),
                    Settings.Secure.ANDROID_ID);

            // The ANDROID_ID hash forms the high half. The low half puts the device id hash in the
            // upper 32 bits, OR'd with the SIM serial hash.
            UUID deviceUuid = new UUID(androidId.hashCode(),
                    ((long) tmDevice.hashCode() << 32) | tmSerial.hashCode());
            gPhoneID = deviceUuid.toString();

            // The first-run name is the gamename string followed by the device id, saved together
            // with the new id.
            gGameName = getString(R.string.gamename) + tmDevice;

            SharedPreferences.Editor edit = pref.edit();
            edit.putString(PHONE_ID, gPhoneID);
            edit.putString(GAME_NAME, gGameName);
            edit.commit();
        }
    }

    public void saveName() {
        SharedPreferences pref = getApplicationContext()
                .getSharedPreferences(PREFER_FILE, 0);
        SharedPreferences.Editor edit = pref.edit();
        edit.putString(GAME_NAME, gGameName);
        edit.commit();
    }

    public void saveShowTip() {
        SharedPreferences pref = getApplicationContext()
                .getSharedPreferences(PREFER_FILE, 0);
        SharedPreferences.Editor edit = pref.edit();
        edit.putBoolean(GAME_SHOW_TIP, gShowTip);
        edit.commit();
    }

    public void saveNeedSubmit() {
        SharedPreferences pref = getApplicationContext()
                .getSharedPreferences(PREFER_FILE, 0);
        SharedPreferences.Editor edit = pref.edit();
        edit.putBoolean(GAME_NEED_SUBMIT, gNeedSubmit);
        edit.commit();
    }

    // create dialog box, ask player to input his name
    public void alertDialog(Context context, int iCkFlag, Handler handler) {

        // Each call overwrites these fields, so mClick acts on the most recent dialog's context,
        // flag and handler.
        this.context = context;
        this.iCkFlag = iCkFlag;
        this.handler = handler;
        dialog = new Dialog(context, R.style.dialogRename);
        dialog.setContentView(R.layout.dialog);

        etName = (EditText) dialog.findViewById(R.id.dlg_et_name);
        etName.setText(gGameName);

        // Showing the dialog once clears the first-run tip and saves that at once, whether or not
        // the player confirms.
        if (gShowTip) {
            gShowTip = false;
            saveShowTip();
        }

        Button btnPositive = (Button) dialog.findViewById(R.id.btnPositive);
        // Tags 0 and 1 let the single mClick listener tell confirm from cancel.
        btnPositive.setTag(0);
        btnPositive.setOnClickListener(mClick);
        Button btnNegative = (Button) dialog.findViewById(R.id.btnNegative);
        btnNegative.setTag(1);
        btnNegative.setOnClickListener(mClick);
        dialog.show();
    }// end of alertDialog()

    private View.OnClickListener mClick = new View.OnClickListener() {
        public void onClick(View v) {
            int iTag = (Integer) v.getTag();
            if (iTag == 0) {
                String sNewName = etName.getText().toString();
                boolean bChangeName = false;

                // The name is saved only when the text differs, so bChangeName marks a real edit.
                if (!sNewName.equals(gGameName)) {
                    bChangeName = true;
                    gGameName = sNewName;
                    saveName();
                }

                // With CK_FLAG_SHOWTIP, the handler receives MSG_CHANGE_NAME and must be non-null
                // whenever the name changed. CK_FLAG_NOTIP uses no handler (MainActivity passes
                // null) and opens RankingActivity even when the name is unchanged.
                if (iCkFlag == CK_FLAG_SHOWTIP) {
                    // notify the caller when the name has changed
                    if (bChangeName) {
                        handler.sendEmptyMessage(RankingActivity.MSG_CHANGE_NAME);
                    }
                } else if (iCkFlag == CK_FLAG_NOTIP) {
                    // from mainActivity, ready to go ranking activity
                    Intent intent = new Intent(context,
                            RankingActivity.class);
                    intent.putExtra(INTENT_CHANGE_NAME, bChangeName);
                    context.startActivity(intent);
                }

                // Both buttons close the dialog; cancel leaves the stored name untouched.
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
            } else if (iTag == 1) {
                // cancel change name
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        }
    };
}
