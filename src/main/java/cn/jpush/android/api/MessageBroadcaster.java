/*
 * Hands a message and a result code to receivers inside the same app by broadcasting an Intent
 * with the MESSAGE action.
 */
package cn.jpush.android.api;

import android.content.Context;
import android.content.Intent;

import cn.jpush.android.data.c;

public class MessageBroadcaster {

    public static final String ACTION_MESSAGE = "cn.jpush.android.intent.MESSAGE";

    public static void send(Context context, c message, int code) {
        Intent intent = new Intent(ACTION_MESSAGE);
        // setPackage limits delivery to this app's own receivers; PushActivityTest checks that the
        // handed-on intent names the app's package.
        intent.setPackage(context.getPackageName());
        intent.putExtra("message", message);
        intent.putExtra("code", code);
        context.sendBroadcast(intent);
    }
}
