/*
 * Shows a received push message as a full-screen web page, then returns the user to the host app
 * when the page closes. onCreate reads a serializable entity and a self-launch flag from the
 * launching intent. Entities whose type field o is 0 are posted to the handler after 500 ms; any
 * other type is broadcast and the activity finishes. showMessage sets the layout, loads either a
 * cached local file or the remote URL into the web view, and reports status 1000 unless the
 * activity was self-launched. Resource names, extra keys and log text all come from the string
 * table built once when the class loads.
 */
package cn.jpush.android.ui;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import cn.jpush.android.data.m;
import cn.jpush.android.helpers.StatusReporter;
import cn.jpush.android.util.Logger;

import java.io.File;

public class PushActivity extends Activity {

    /**
     * Filled once by the static initializer with 20 entries, and read only by position; for
     * example, entry 1 is the first argument of every two-argument log call.
     */
    static final String[] strings;
    /**
     * Set from the entity in onCreate and passed to each StatusReporter.report call.
     */
    String msgId;
    /**
     * Read from the intent extra named by entry 10. When true, showMessage ignores the cached file
     * and skips the 1000 report.
     */
    boolean isSelfLaunched = false;
    /**
     * Stays null unless showMessage finds p_2 set on the message, so every method that uses it
     * checks for null first.
     */
    FullScreenView fullScreen = null;

    /**
     * PushHandler is given this activity. onCreate posts messages with what 1 to it, and onDestroy
     * clears pending messages with what 2.
     */
    private Handler handler = new PushHandler(this);

    /**
     * Casts the entity to m, and only displays it when H is 0; any other H leaves the activity
     * open with no content set.
     */
    static void showMessage(PushActivity activity, cn.jpush.android.data.c entity) {
        Logger.c();
        if (entity == null) {
            Logger.d(strings[1], strings[6]);
            activity.finish();
        }
        m message = (m) entity;
        if (message.H == 0) {
            // The layout is looked up at runtime by the names in entries 5 and 3, so the host app
            // must ship that resource. A result of 0 means it was not found.
            int layoutId = activity.getResources().getIdentifier(strings[5], strings[3], activity.getPackageName());
            if (layoutId == 0) {
                Logger.e(strings[1], strings[7]);
                activity.finish();
            } else {
                activity.setContentView(layoutId);
                String url = message.a;
                // An invalid URL is passed to MessageBroadcaster with 0, and the page closes
                // without showing anything.
                if (!cn.jpush.android.helpers.UrlHelper.isValidUrl(url)) {
                    cn.jpush.android.api.MessageBroadcaster.send(activity, entity, 0);
                    activity.finish();
                } else {
                    String localPath = message.L;
                    // The web view is looked up and loaded only when p_2 is set. Otherwise the
                    // bare layout stays on screen, but the report below still runs.
                    if (message.p_2) {
                        // Resolved the same way as the layout, and the result must be a
                        // FullScreenView, or the cast below fails.
                        int viewId = activity.getResources().getIdentifier(strings[4], strings[8], activity.getPackageName());
                        if (viewId == 0) {
                            Logger.e(strings[1], strings[0]);
                            activity.finish();
                            return;
                        }
                        activity.fullScreen = (FullScreenView) activity.findViewById(viewId);
                        // initModule binds the view to this activity and entity, and runs before
                        // either loadUrl call.
                        activity.fullScreen.initModule(activity, entity);
                        // Prefer the locally cached page when it exists
                        if (!TextUtils.isEmpty(localPath) && new File(localPath.replace(strings[2], "")).exists() && !activity.isSelfLaunched) {
                            activity.fullScreen.loadUrl(localPath);
                        } else {
                            activity.fullScreen.loadUrl(url);
                        }
                    }
                    // Status 1000 is sent once per display, and never for a self-launched
                    // activity.
                    if (!activity.isSelfLaunched) {
                        StatusReporter.report(activity.msgId, 1000, activity);
                    }
                }
            }
        }
    }

    /**
     * Starts the host app's launch activity with NEW_TASK and CLEAR_TOP, so an existing instance
     * is brought forward with the activities above it cleared. An empty package name, or a package
     * with no launch intent, only produces a log entry.
     */
    private void launchApp() {
        PackageManager packagemanager = getPackageManager();
        String packageName = getApplicationContext().getPackageName();
        if (!packageName.isEmpty()) {
            Intent intent = packagemanager.getLaunchIntentForPackage(packageName);
            if (intent == null) {
                Logger.d(strings[1], strings[18]);
            } else {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        } else {
            Logger.d(strings[1], strings[19]);
        }
    }

    /**
     * Forwards to the web view, and does nothing until showMessage has created it.
     */
    public final void showTitleBar() {
        if (fullScreen != null) {
            fullScreen.showTitleBar();
        }
    }

    /**
     * When the most recent task's base and top components match, no other app screen sits under
     * this page, so the app is launched before the page finishes.
     */
    public final void closePage() {
        try {
            ActivityManager activityManager =
                    (ActivityManager) getSystemService(strings[17]);
            ComponentName baseActivity =
                    activityManager.getRunningTasks(1).get(0).baseActivity;
            ComponentName topActivity =
                    activityManager.getRunningTasks(1).get(0).topActivity;
            new StringBuilder(strings[15]).append(baseActivity.toString());
            Logger.b();
            new StringBuilder(strings[16]).append(topActivity.toString());
            Logger.b();
            if ((baseActivity != null) && (topActivity != null) && topActivity.toString().equals(baseActivity.toString())) {
                launchApp();
            }
        } catch (Exception e) {
            launchApp();
        }
        // Runs on every path, after any launch.
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back first walks the web view's history. Only when there is none is status 1006 reported
        // and the page closed.
        if (fullScreen != null && fullScreen.webviewCanGoBack()) {
            fullScreen.webviewGoBack();
        } else {
            StatusReporter.report(msgId, 1006, this);
            closePage();
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        // Each branch below that cannot show a message logs and then calls finish.
        if (getIntent() != null) {
            {
                try {
                    // The extras are named by entries 10 and 11. A wrong type in the entity extra
                    // throws ClassCastException, which the catch below handles.
                    isSelfLaunched = getIntent().getBooleanExtra(strings[10], false);
                    cn.jpush.android.data.c entity =
                            (cn.jpush.android.data.c) getIntent()
                            .getSerializableExtra(strings[11]);

                    if (entity != null) {
                        msgId = entity.c;
                        if (entity != null) {
                            // Type 0 is delivered to the handler after 500 ms as a what=1 message
                            // carrying the entity. Every other type is broadcast with 0, and the
                            // page closes at once.
                            switch (entity.o) {
                                case 0:
                                    Message msg = new Message();
                                    msg.what = 1;
                                    msg.obj = entity;
                                    handler.sendMessageDelayed(msg, 500L);
                                    break;
                                default:
                                    new StringBuilder(strings[14]).append(entity.o);
                                    Logger.d();
                                    cn.jpush.android.api.MessageBroadcaster.send(this, entity, 0);
                                    finish();
                                    break;
                            }
                        } else {
                            Logger.d(strings[1], strings[6]);
                            finish();
                        }
                    } else {
                        Logger.d(strings[1], strings[12]);
                        finish();
                    }
                } catch (Exception exception) {
                    Logger.e(strings[1], strings[9]);
                    exception.printStackTrace();
                    finish();
                }
            }
        } else {
            {
                Logger.d(strings[1], strings[13]);
                finish();
            }
        }
    }

    @Override
    protected void onDestroy() {
        if (fullScreen != null) {
            // Releases the web view before the pending handler messages are cleared.
            fullScreen.destory();
        }
        if (handler.hasMessages(2)) {
            handler.removeMessages(2);
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // pause and resume keep the web view's state in step with the activity lifecycle.
        if (fullScreen != null) {
            fullScreen.pause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (fullScreen != null) {
            fullScreen.resume();
        }
    }

    // Decodes the XOR-obfuscated string table
    static {
        // Each encoded literal becomes one entry. Every char is XORed with a key chosen by its
        // position modulo 5: 76, 14, 110, 9 or 23 for positions 0 to 4, then repeating. The result
        // is interned.
        String[] decoded = new String[20];
        int index = 0;
        String encoded = "\012{\002e7?m\034lr\042.\030`r;.\000fclh\001|y(";
        // state records which literal was just processed. It starts at -1, so the default branch
        // stores the first result in slot 0. Each case then stores into index and moves to the
        // next slot and literal, and case 18 fills slot 19 and leaves the loop, giving 20 entries.
        int state = -1;
        decode:
        while (true) {
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int pos = 0;
            int skip;
            // skip chooses the inner loop's next step: 0 transforms the char at pos, and 1 checks
            // whether every char is done. With two or more chars the check comes first; a one-char
            // literal is transformed straight away.
            if (length <= 1) {
                skip = 0;
            } else {
                skip = 1;
            }
            while (true) {
                if (skip == 0) {
                    int keyIndex = pos;
                    char[] target = chars;
                    while (true) {
                        char current = target[pos];
                        int key;
                        switch (keyIndex % 5) {
                            case 0:
                                key = 76;
                                break;
                            case 1:
                                key = 14;
                                break;
                            case 2:
                                key = 110;
                                break;
                            case 3:
                                key = 9;
                                break;
                            default:
                                key = 23;
                                break;
                        }
                        // Example: the char at position 7 has 7 % 5 = 2, so it is XORed with 110.
                        target[pos] = (char) (key ^ current);
                        // pos moves on by one. length is not 0 for these literals, so the break
                        // runs after each char and control returns to the done check.
                        pos = keyIndex + 1;
                        if (length != 0) {
                            break;
                        }
                        target = chars;
                        keyIndex = pos;
                        pos = length;
                    }
                    skip = 1;
                    continue;
                }
                // Once pos reaches length, each char has been transformed exactly once, and the
                // buffer becomes the entry.
                if (length <= pos) {
                    String value = new String(chars).intern();
                    switch (state) {
                        case 0:
                            decoded[index] = value;
                            index = 2;
                            encoded = "*g\002l-c!";
                            state = 1;
                            continue decode;
                        case 1:
                            decoded[index] = value;
                            index = 3;
                            encoded = " o\027fb8";
                            state = 2;
                            continue decode;
                        case 2:
                            decoded[index] = value;
                            index = 4;
                            encoded = "<{\035aH*{\002eH?m\034lr\042Q\030`r;";
                            state = 3;
                            continue decode;
                        case 3:
                            decoded[index] = value;
                            index = 5;
                            encoded = "<{\035aH-m\032`a%z\027";
                            state = 4;
                            continue decode;
                        case 4:
                            decoded[index] = value;
                            index = 6;
                            encoded = "\001k\035zv+kN`dl`\033e{";
                            state = 5;
                            continue decode;
                        case 5:
                            decoded[index] = value;
                            index = 7;
                            encoded = "\000o\027fb8.\000fclh\001|y(";
                            state = 6;
                            continue decode;
                        case 6:
                            decoded[index] = value;
                            index = 8;
                            encoded = "%j";
                            state = 7;
                            continue decode;
                        case 7:
                            decoded[index] = value;
                            index = 9;
                            encoded = "\012o\007er(.\032f7>k\017m78f\013)z)}\035hp)";
                            state = 8;
                            continue decode;
                        case 8:
                            decoded[index] = value;
                            index = 10;
                            encoded = "?k\002oH o\033gt$k\012";
                            state = 9;
                            continue decode;
                        case 9:
                            decoded[index] = value;
                            index = 11;
                            encoded = "<{\035aH!k\035zv+k";
                            state = 10;
                            continue decode;
                        case 10:
                            decoded[index] = value;
                            index = 12;
                            encoded = "\002aNdr?}\017nrlg\000)c$kN`y8k\000}";
                            state = 11;
                            continue decode;
                        case 11:
                            decoded[index] = value;
                            index = 13;
                            encoded = "\005`\032ly8.\007z7\042{\002e";
                            state = 12;
                            continue decode;
                        case 12:
                            decoded[index] = value;
                            index = 14;
                            encoded = "\031`\035|g<a\034}r(.\003ld?o\011l78w\036l-l";
                            state = 13;
                            continue decode;
                        case 13:
                            decoded[index] = value;
                            index = 15;
                            encoded = ".o\035lV/z\007\177~8wT)";
                            state = 14;
                            continue decode;
                        case 14:
                            decoded[index] = value;
                            index = 16;
                            encoded = "8a\036Ht8g\030`c54N";
                            state = 15;
                            continue decode;
                        case 15:
                            decoded[index] = value;
                            index = 17;
                            encoded = "-m\032`a%z\027";
                            state = 16;
                            continue decode;
                        case 16:
                            decoded[index] = value;
                            index = 18;
                            encoded = "\002aNev9`\015a7%`\032ly8.\010felz\006l7-~\036";
                            state = 17;
                            continue decode;
                        case 17:
                            decoded[index] = value;
                            index = 19;
                            encoded = "\034o\015bv+kNgv!kN`dlk\003yc5";
                            state = 18;
                            continue decode;
                        case 18:
                            decoded[index] = value;
                            break decode;
                        default:
                            decoded[index] = value;
                            index = 1;
                            encoded = "\034{\035aV/z\007\177~8w";
                            state = 0;
                            continue decode;
                    }
                }
                skip = 0;
            }
        }
        // Assigned once, so every use reads the same table.
        strings = decoded;
    }
}
