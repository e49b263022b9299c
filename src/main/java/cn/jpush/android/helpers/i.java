package cn.jpush.android.helpers;

import android.content.Context;

import cn.jpush.android.util.ac;

/**
 * Reports a message's status. This app has no push server connection:
 * the report goes to the log.
 */
public class i {

    public static void a(String msgId, int code, Context context) {
        ac.d("PushReport", "msgId=" + msgId + " code=" + code);
    }
}
