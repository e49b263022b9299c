/*
 * Runs on the main looper and, for a message whose what is 1, passes the c object it carries to
 * PushActivity.showMessage; any other what value is ignored.
 */
package cn.jpush.android.ui;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import cn.jpush.android.data.c;

class PushHandler extends Handler {
    private final PushActivity activity;

    PushHandler(PushActivity activity) {
        super(Looper.getMainLooper());
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what == 1) {
            PushActivity.showMessage(activity, (c) msg.obj);
        }
    }
}
