/*
 * Writes the message id and the code as one debug line under the tag PushReport, which
 * PushActivityTest reads back to find reports.
 */
package cn.jpush.android.helpers;

import android.content.Context;

import cn.jpush.android.util.Logger;

/**
 * Reports a message's status. This app has no push server connection:
 * the report goes to the log.
 */
public class StatusReporter {

    public static void report(String msgId, int code, Context context) {
        Logger.d("PushReport", "msgId=" + msgId + " code=" + code);
    }
}
