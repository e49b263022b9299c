/*
 * Collects a user's real name and ID card number for a real-name check, then routes the SDK's
 * login or payment flow by the result. The intent's "cer_from" picks the path. 23 and 24 come from
 * login and first show a server message; 25 comes from payment and first queries the server. Three
 * AsyncTasks post a token-signed JSON body and hand the reply, on the UI thread, to state
 * handlers. These set cer_type and show a note dialog, and check() or doCancel() then picks the
 * next step. The fields from, cer_type and dialog are shared across these steps.
 */
package com.rallator.sdk.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rallator.sdk.XDSdk;
import com.rallator.sdk.bean.MyJSONObject;
import com.rallator.sdk.bean.PaymentInfo;
import com.rallator.sdk.bean.XdUser;
import com.rallator.sdk.tools.DesTool;
import com.rallator.sdk.tools.Helper;
import com.rallator.sdk.tools.InterTool;
import com.rallator.sdk.tools.LogUtils;
import com.rallator.sdk.tools.NetTool;
import com.rallator.sdk.tools.ToastTool;
import com.rallator.sdk.tools.Tool;

import org.json.JSONException;
import org.json.JSONObject;

public class CertificateActivity extends Activity implements View.OnClickListener, TextWatcher {
	private LinearLayout lin;
	private Button confirm_btn,cancel_btn,name_clear,num_clear;
	private EditText edit_name,edit_num;
	private SharedPreferences sharedPreferences;
	/**
	 * cer_from is sent to the server as "type" and is "login" or "pay". name and num hold the
	 * confirmed input, so the background thread reads them rather than the EditTexts.
	 */
	private String  cer_from,name,num,cer_msg;
	/**
	 * from never changes after initView. cer_type comes from the intent on the login paths and is
	 * set by the check handlers on the pay path; both cancel and the note's OK button switch on
	 * it.
	 */
	private int from,cer_type;
	/**
	 * Holds whichever loading dialog the latest task opened. Tasks run one after another, so each
	 * handler cancels its own.
	 */
	private Dialog dialog;
	private CerTask cerTask;
	private XdUser user;
	private PayCheckCerTask payCheckCerTask;
	private PayCheckLimitTask payCheckLimitTask;
	private PaymentInfo payInfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(Helper.getLayoutId(this, "xdsy_activity_certification"));
		// The same preference file that the tasks read "token" from and that CerTask writes
		// "is_cer_user" to.
		sharedPreferences=getSharedPreferences("xdsdk_info", Activity.MODE_PRIVATE);
		initView();	
	}
	private void initView() {
		Tool.setScreenOrientation(this, sharedPreferences);
		lin=(LinearLayout) findViewById(Helper.getResId(this,"xdsy_cer_line"));
		// Width of the input area in pixels: 85% of the display width when preference "sreen" is
		// 5, else 48%. For example, a 1080-pixel display gives 918, or 518 (518.4 truncated).
		int lineWidth;
		// 按屏幕设置决定输入区宽度
		WindowManager windowManager = this.getWindowManager();
		Display display = windowManager.getDefaultDisplay();
		if(sharedPreferences.getInt("sreen", 4)==5){
			lineWidth=(int)(display.getWidth()*0.85);
		}else{
			lineWidth=(int)(display.getWidth()*0.48);
		}
		ViewGroup.LayoutParams linParams =lin.getLayoutParams();
		linParams.width =lineWidth;
		lin.setLayoutParams(linParams);
		confirm_btn=(Button) findViewById(Helper.getResId(this,"xdsy_cer_confirm"));
		cancel_btn=(Button) findViewById(Helper.getResId(this,"xdsy_cer_cancel"));
		name_clear=(Button) findViewById(Helper.getResId(this,"xdsy_cer_name_clear"));
		num_clear=(Button) findViewById(Helper.getResId(this,"xdsy_cer_num_clear"));
		edit_name=(EditText) findViewById(Helper.getResId(this,"xdsy_cer_name"));
		edit_num=(EditText) findViewById(Helper.getResId(this,"xdsy_cer_num"));
		confirm_btn.setOnClickListener(this);
		cancel_btn.setOnClickListener(this);
		name_clear.setOnClickListener(this);
		num_clear.setOnClickListener(this);
		edit_name.addTextChangedListener(this);
		edit_num.addTextChangedListener(this);
		// Values other than 23, 24 and 25 set up neither path and leave cer_from null.
		from=this.getIntent().getExtras().getInt("cer_from");
		if(from==23||from==24){
			cer_from="login";
			cer_type=this.getIntent().getExtras().getInt("cer_type");
			cer_msg=this.getIntent().getExtras().getString("cer_msg");
			user=(XdUser)getIntent().getSerializableExtra("user");
			// The note appears at once. Its OK button passes cer_type to check(), which reveals
			// the input area for 27 to 30.
			showNote(cer_msg,cer_type);
		}
		if(from==25){
			cer_from="pay";
			payInfo=(PaymentInfo)getIntent().getSerializableExtra("payment_info");
			// On the pay path the input area stays hidden until a check asks the user to identify.
			lin.setVisibility(View.GONE);
			isCerUser();
		}
	}
	/**
	 * Skips the identity query when an earlier CerTask success stored "is_cer_user", going
	 * straight to the spending-limit query.
	 */
	private void isCerUser() {
		if(!sharedPreferences.getBoolean("is_cer_user", false)){
			payCheckCerTask=new PayCheckCerTask();
			payCheckCerTask.execute("");
		}else{
			payCheckLimitTask=new PayCheckLimitTask();
			payCheckLimitTask.execute("");
		}
	}
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		if(edit_name.getText().length()>0){
			name_clear.setVisibility(View.VISIBLE);
		}if(edit_name.getText().length()==0){
			name_clear.setVisibility(View.INVISIBLE);
		}
		if(edit_num.getText().length()>0){
			num_clear.setVisibility(View.VISIBLE);
		}if(edit_num.getText().length()==0){
			num_clear.setVisibility(View.INVISIBLE);
		}
	}
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		
	}
	@Override
	public void afterTextChanged(Editable s) {
		
	}
	@Override
	public void onClick(View v) {
		if(v.getId()==Helper.getResId(this, "xdsy_cer_confirm")){
			doConfirm();
		}else if(v.getId()==Helper.getResId(this, "xdsy_cer_cancel")){
			doCancel();
		}else if(v.getId()==Helper.getResId(this, "xdsy_cer_name_clear")){
			edit_name.setText("");
		}else if(v.getId()==Helper.getResId(this, "xdsy_cer_num_clear")){
			edit_num.setText("");
		}
	}
	/**
	 * Shows a non-cancelable note with msg. The only way out is OK, which dismisses it and runs
	 * check(tag), so tag decides the next step.
	 */
	public void showNote(String msg,int tag){
		final Dialog sDialog2 = new AlertDialog.Builder(this).create();
		final int t=tag;
		sDialog2.show();
        WindowManager m = (WindowManager)getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        Display d = m.getDefaultDisplay();
        int width=d.getWidth();
		// Only when "sreen" is 5 is the dialog set to three quarters of the display width;
		// otherwise it keeps its default size.
		if(sharedPreferences.getInt("sreen", 4)==5){
			sDialog2.getWindow().setLayout(width*3/4, ViewGroup.LayoutParams.WRAP_CONTENT);
		}
        sDialog2.setCancelable(false);
        sDialog2.setCanceledOnTouchOutside(false);
        // The layout is set after show() because an AlertDialog installs its own content when
        // first shown and would replace a layout set earlier.
        sDialog2.setContentView(Helper.getLayoutId(CertificateActivity.this, "xdsy_cer_dialog_view"));
        Button ok = (Button)sDialog2.findViewById(Helper.getResId(CertificateActivity.this, "xdsy_cer_note_ok"));
        TextView title=(TextView)sDialog2.findViewById(Helper.getResId(CertificateActivity.this, "xdsy_cer_note_mes"));
        title.setText(msg);
        ok.setText("确定");
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sDialog2.dismiss();
                check(t);
            }
        });
	}
	/**
	 * 确认按钮
	 */
	private void doConfirm() {
		// Both fields must be non-empty. The text is copied into name and num before CerTask
		// starts, and no format check is done here.
		if(!TextUtils.isEmpty(edit_name.getText().toString())&&!TextUtils.isEmpty(edit_num.getText().toString())){
			name=edit_name.getText().toString();
			num=edit_num.getText().toString();
			cerTask=new CerTask();
			cerTask.execute("");
		}else{
			ToastTool.showToast(this, "姓名,身份证号码不能为空！", 2500);
		}
	}
	/**
	 * 验证成功
	 */
	public void doCerSuccess(){
		// Called after CerTask succeeds. Login entries continue into the game or go to the bind
		// screen. The pay entry hides the form and moves on to the spending-limit query.
		switch (from) {
			case 23:
				toGameSuccess();
				break;
			case 24:
				toBind();
				break;
			case 25:
				lin.setVisibility(View.GONE);
				payCheckLimitTask=new PayCheckLimitTask();
				payCheckLimitTask.execute("");
				break;
		}
	}
	/**
	 * A failed spending-limit query does not block payment: after cancelling the loading dialog,
	 * it still opens the payment screen.
	 */
	public void loadErroCheckLimit(String msg) {	
		LogUtils.i(21, "loadErroCheckLimit>>>"+msg);
		dialog.cancel();
		toPayActivity();
	}
	/**
	 * A failed identity query is likewise ignored, and the flow continues to the spending-limit
	 * query.
	 */
	public void loadErroCheckCer(String msg) {	
		LogUtils.i(21, "loadErroCheckCer>>>"+msg);
		dialog.cancel();
		//忽略错误进行支付环节
		payCheckLimitTask=new PayCheckLimitTask();
		payCheckLimitTask.execute("");
	}
	public void checkLimitState(int status,String msg){		
		// Status 1 pays at once. Status 2 sets cer_type 32 and status 3 sets 31, so the note's OK
		// later either opens payment or fails it through check(). Other statuses do nothing
		// further.
		switch (status) {
		case 1:
			//正常，继续调用支付
			toPayActivity();
			break;
		case 2:
			cer_type=32;
			showNote(msg,cer_type);
			break;
		case 3:
			cer_type=31;
			showNote(msg,cer_type);
			break;
		}
	}
	public void checkCerState(int status,String msg){
		// Status 1 goes on to the limit query. Statuses 2 and 3 set cer_type 29 or 30 and show the
		// note, whose OK reveals the input form; cancelling then continues for 29 or fails payment
		// for 30.
		switch (status) {
		case 1:
			//正常，继续进行支付环节
			payCheckLimitTask=new PayCheckLimitTask();
			payCheckLimitTask.execute("");
			break;
		case 2:
			cer_type=29;
			showNote(msg,cer_type);
			break;
		case 3:
			cer_type=30;
			showNote(msg,cer_type);
			break;
		}
	}
	/**
	 * 跳转至绑定成功
	 */
	private void toBind() {
		// Opens InfoActivity with 2 and closes this screen.
		InfoActivity.show(this, 2);
		finish();
	}
	/**
	 * 跳转至游戏成功界面
	 */
	private void toGameSuccess() {
		//通知游戏层继续游戏，finish()验证界面
		if(XDSdk.userListener!=null){
			// Reports the intent user's uid, timestamp and sign to the game, closes this screen,
			// then requests floating-icon parameters. Without a listener the screen stays open and
			// shows an error toast.
			XDSdk.userListener.onLoginSuccess(user.getUid(), user.getTstamp(), user.getSign());
			finish();
			//获取浮标初始信息
			InterTool.getInstance(this).getFloatParams(this);
		}else{
			ToastTool.showToast(this, "程序发生未知错误，请退出游戏重新登录！", 2500);
		}
	}
	/**
	 * 实名认证失败，通知游戏登录失败
	 */
	private void toGameFail() {
		//通知游戏层登录失败，finish()验证界面
		if(XDSdk.userListener!=null){		
			// Clears XDSdk.isLogin before reporting the failure, so the SDK no longer treats the
			// user as logged in.
			XDSdk.isLogin = false;
			ToastTool.showToast(this, "实名认证失败，无法登录游戏！", 5000);
			XDSdk.userListener.onLoginFailed("实名认证失败，无法登录游戏!");
			finish();
		}else{
			ToastTool.showToast(this, "程序发生未知错误，请退出游戏重新登录！", 2500);
		}
	}
	/**
	 * 跳至支付界面,or check_limit获取的错误
	 */
	public void toPayActivity() {
		// Forwards the same PaymentInfo to PayActivity and finishes this screen, so back does not
		// return here.
		Intent intent=new Intent();
		Bundle bundle=new Bundle();
		bundle.putSerializable("payment_info", payInfo);
        intent.putExtras(bundle);
		intent.setClass(this, com.rallator.sdk.activity.PayActivity.class);
		startActivity(intent);
		finish();
	}
	/**
	 * 支付失败，通知支付回调
	 */	
	public void toPayFail(){
		// Releases XDSdk.isPayLock before reporting code 15 to the payment listener, then closes.
		XDSdk.isPayLock=false;
		XDSdk.payListener.callback(15, null);
		finish();
	}
	/**
	 * 跳转
	 */
	protected void check(int tag) {
		// Maps a note tag to its action: 27 to 30 show the input form, 31 fails payment and 32
		// proceeds to payment. Other tags do nothing.
		switch(tag){
		case 27:
		case 28:
		case 29:
		case 30:
			lin.setVisibility(View.VISIBLE);
			break;
		case 31:
			 toPayFail();
			break;
		case 32:	
			toPayActivity();
			break;
		}	
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = false;
		// Back is always consumed and routed to doCancel, so the key never closes the screen by
		// itself; only a doCancel branch that finishes does.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			doCancel();
			flag = true;
		} else {
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}
	/**
	 * 退出
	 * 通过from执行不同的退出流程
	 * from:(23,24,25)
	 */
	private void doCancel() {
		// Cancel depends first on the entry path and then on cer_type. Combinations with no
		// matching case leave the screen open.
		switch (from) {
		case 23:
			closeFromLoginCommon();
			break;	
		case 24:
			closeFromLoginToBind();
			break;
		case 25:
			closeFromPay();
			break;	
		}	
	}
	/**
	 * Pay退出
	 * 根据CER_TYPE(29,30)执行不同的退出流程
	 */
	private void closeFromPay() {
		// With 29 the user may skip identification, and the limit check still runs. With 30
		// identification is required, so cancelling fails the payment.
		switch (cer_type) {
		case 29:
			//隐藏实名输入区
			lin.setVisibility(View.INVISIBLE);
			payCheckLimitTask=new PayCheckLimitTask();
			payCheckLimitTask.execute("");
			break;
		case 30:
			ToastTool.showToast(this, "实名认证失败，无法支付！", 2500);
			toPayFail();
			break;
		}
	}
	/**
	 * 根据CER_TYPE(27,28)执行不同的退出流程
	 *
	 *         CER_TYPE(28),继续进入游戏
	 *         CER_TYPE(27),登录失败
	 */
	private void closeFromLoginCommon() {
		// With 28 the user may skip identification and still enter the game. With 27 it is
		// required, so cancelling fails the login.
		switch (cer_type) {
		case 28:
			toGameSuccess();
			break;
		case 27:
			toGameFail();
			break;	
		}
	}
	/**
	 * 根据CER_TYPE(27,28)执行不同的退出流程
	 *
	 *         CER_TYPE(28),跳转至绑定成功界面
	 *         CER_TYPE(27),登录失败
	 */
	private void closeFromLoginToBind() {
		// Same rule as the common login path, except that a skipped identification leads to the
		// bind screen instead of the game.
		switch (cer_type) {
		case 28:
			toBind();
			break;
		case 27:
			toGameFail();
			break;	
		}
	}

	/**
	 * Submits the entered name and ID number with the token. On errno 1 it records the user as
	 * identified and calls doCerSuccess; otherwise it toasts the server's msg and keeps the form
	 * open for another try.
	 */
	private class CerTask extends AsyncTask<String, Integer, String> {
		/**
		 * Written in doInBackground and read in onPostExecute. It stays null when building the
		 * JSON fails or no response arrives, and that case is reported as a network error.
		 */
		String body;
		@Override
		protected void onPostExecute(String result) {
			if (body != null) {
				LogUtils.i(22, "实名认证back>>>>>>>>>>" + body);
				try {
					JSONObject jobj = new JSONObject(body);
					int login_state = jobj.getInt("errno");
					String msg = jobj.getString("msg");
					if (login_state == 1) {
						// 写入已实名标识
						SharedPreferences.Editor editor = sharedPreferences.edit();
						// Stored so that later payments skip the identity query in isCerUser.
						editor.putBoolean("is_cer_user", true);
						editor.commit();
						// The loading dialog is cancelled on every branch before any navigation or
						// toast.
						dialog.cancel();
						doCerSuccess();
					} else {
						dialog.cancel();
						ToastTool.showToast(CertificateActivity.this, msg,
								2500);
					}
				} catch (JSONException e) {
					dialog.cancel();
					ToastTool.showToast(CertificateActivity.this, "服务器数据错误1！",
							2500);
					e.printStackTrace();
				}  catch (Exception e) {
					dialog.cancel();
					ToastTool.showToast(CertificateActivity.this, "服务器数据错误2！",
							2500);
					e.printStackTrace();
				}
			} else {
				dialog.cancel();
				ToastTool.showToast(CertificateActivity.this, "网络异常,请稍后再试！",
						2500);
			}
		}
	
		@Override
		protected void onPreExecute() {
			dialog=Helper.loadingDialog(CertificateActivity.this, "正在申请认证....");
		}
	
		@Override
		protected String doInBackground(String... params) {
			try {
				MyJSONObject js=new MyJSONObject();
				js.put("token", sharedPreferences.getString("token", ""));
				js.put("true_name", name);
				js.put("id_card", num);
				js.put("type", cer_from); // 用户是进行【登录】操作触发的防沉迷验证,还是进行【支付】操作触发的防沉迷验证
				// The sign is computed from the exact JSON text that is posted and is passed as a
				// query parameter.
				String sign=DesTool.getSign(CertificateActivity.this,js.toString(), sharedPreferences);
				body=NetTool.postURL("https://api.sdk.example/v3/user/setidcard?sign="+sign, js);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return body;
		}
	}
	/**
	 * 
	 *支付前防沉迷检测实名认证
	 */
	private class PayCheckCerTask extends AsyncTask<String, Integer, String>{
		String body;
		@Override
		protected void onPostExecute(String result) {
			if(body!=null){
				LogUtils.i(22, "支付前实名认证检测back>>>>>>>>>>"+body);
					try {
						JSONObject jobj = new JSONObject(body);
						int login_state = jobj.getInt("errno");
						String msg = jobj.getString("msg");
						if (login_state == 1) { 
							dialog.cancel();
							// The dialog is cancelled here because checkCerState does not cancel
							// it, unlike the error handler.
							checkCerState(jobj.getJSONObject("data").getInt("identify_ask"),jobj.getJSONObject("data").getString("identify_msg"));
						} else{
							loadErroCheckCer(msg);
						}	
					}catch (JSONException e) {
						loadErroCheckCer("服务器数据错误1！");
					}catch (Exception e) {
						loadErroCheckCer("服务器数据错误2！");	
					}				
			}else{
				loadErroCheckCer("网络异常,请稍后再试！");
			}
		}	
		@Override
		protected void onPreExecute() {
			dialog=Helper.loadingDialog2("正在连接服务器....",CertificateActivity.this);
		}
		@Override
		protected String doInBackground(String... params) {
			try {	
				MyJSONObject js=new MyJSONObject();
				js.put("token", sharedPreferences.getString("token", ""));
				String sign=DesTool.getSign(CertificateActivity.this,js.toString(), sharedPreferences);
				body=NetTool.postURL("https://api.sdk.example/v3/pay/fcm/identify?sign="+sign, js);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return body;
		}	
	}
	/**
	 * 
	 *支付前防沉迷检测充值限额
	 */
	private class PayCheckLimitTask extends AsyncTask<String, Integer, String>{
		String body;
		@Override
		protected void onPostExecute(String result) {
			if(body!=null){
				LogUtils.i(22, "支付前防沉迷检测back>>>>>>>>>>"+body);
					try {
						JSONObject jobj = new JSONObject(body);
						int login_state = jobj.getInt("errno");
						String msg = jobj.getString("msg");
						if (login_state == 1) { 
							dialog.cancel();
							checkLimitState(jobj.getJSONObject("data").getInt("money_ask"),jobj.getJSONObject("data").getString("money_msg"));
						} else{
							loadErroCheckLimit(msg);
						}	
					}catch (JSONException e) {
						loadErroCheckLimit("服务器数据错误1！");	
					}catch (Exception e) {
						loadErroCheckLimit("服务器数据错误2！");	
					}				
			}else{
				loadErroCheckLimit("网络异常,请稍后再试！");
			}
		}	
		@Override
		protected void onPreExecute() {
			// Each query opens a new loading dialog and stores it in the shared field, replacing
			// the previous reference.
			dialog=Helper.loadingDialog2("正在连接服务器....",CertificateActivity.this);
		}
		@Override
		protected String doInBackground(String... params) {
			try {	
				MyJSONObject js=new MyJSONObject();
				js.put("token", sharedPreferences.getString("token", ""));
				String sign=DesTool.getSign(CertificateActivity.this,js.toString(), sharedPreferences);
				body=NetTool.postURL("https://api.sdk.example/v3/pay/fcm/money?sign="+sign, js);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return body;
		}	
	}
}
