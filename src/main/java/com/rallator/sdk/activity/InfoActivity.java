/*
 * show packs the type into the info_type extra and starts the screen; onCreate reads it back. The
 * layout, the views and the text are all resolved by name at runtime, so renaming any of these
 * resources breaks the screen with no compile error.
 */
package com.rallator.sdk.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.rallator.sdk.tools.Helper;

/** Shows the message for its type (string xdsy_info_TYPE) and an OK button that closes it. */
public class InfoActivity extends Activity {

	public static void show(Context context, int type) {
		Intent intent = new Intent(context, InfoActivity.class);
		intent.putExtra("info_type", type);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(Helper.getLayoutId(this, "xdsy_activity_info"));
		// A missing extra gives type 0, so the string looked up is then xdsy_info_0.
		int type = getIntent().getIntExtra("info_type", 0);
		// The name is built at runtime, so type 3 resolves the string xdsy_info_3; getIdentifier
		// returns 0 when that string is absent.
		int msgId = getResources().getIdentifier("xdsy_info_" + type, "string", getPackageName());
		((TextView) findViewById(Helper.getResId(this, "xdsy_info_mes"))).setText(msgId);
		findViewById(Helper.getResId(this, "xdsy_info_ok")).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// OK only finishes this screen, and nothing is reported back to whoever called
				// show.
				finish();
			}
		});
	}
}
