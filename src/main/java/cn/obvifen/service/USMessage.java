/*
 * Shows a small numbered badge over a host view and keeps it in step with a counter fetched from a
 * server. setServiceParams creates the single shared badge, wraps the target so the badge overlays
 * it, builds signed request parameters from USUserInfo.m_params, and starts a repeating runnable.
 * Unless the web view is active, each run requests the status on a background thread, parses the
 * status and timing fields into static fields, and messages a handler on the thread that called
 * setServiceParams. That handler notifies desFunc and shows or hides the badge. onDestroy stops
 * the rescheduling by clearing isAlive.
 */
package cn.obvifen.service;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

public class USMessage extends TextView{
	private static String TAG = USMessage.class.getSimpleName();
	private static USMessage instance = null;
	/**
	 * The runnable reposts itself only while this is true. onDestroy clears it, and
	 * setServiceParams sets it again.
	 */
	private static boolean isAlive = true;
	private static String url = "http://sdk.support.vendor.example/api/check_support.php?ac=";
	private static USAbstract desFunc = null;
	/**
	 * Stored before the badge is built, because the constructor reads them for its margins.
	 * dipValue is the margin size, and offsetDirection picks which two sides get it.
	 */
	private static int dipValue = 0;
	private static int offsetDirection = 0;
	private static final int DEFAULT_LR_PADDING_DIP = 5;
	
	private static String ret = null;
	private static int status = 0;
	/**
	 * Delays in milliseconds, so 600000 is ten minutes. interval is the repost delay, and next
	 * replaces it only on the first reply after each setServiceParams call.
	 */
	private static int next = 600000;
	private static int interval = 600000;
	private static Handler handler = null;
	private static Runnable runnable = null;
	private static Animation fadeIn;
	private static Animation fadeOut;
	private static Map<String,String>msgParams = null;
	
    private View target;
    private Context context;
    private boolean isInterval;
    
    /**
     * Must be set before the first server reply, because the handler calls desFunc without
     * checking for null.
     */
    public static void setCallFunc(USAbstract resFunc){
    	desFunc = resFunc;
    }
    
    public static void onDestroy(){
    	isAlive = false;
    	instance = null;
    }
    
    public static int getStatus()
    {
    	return status;
    }
    
    /**
     * Does nothing without a badge and a network connection. The request runs on a new thread, and
     * results reach the UI only through the handler.
     */
    public static void updateStatus(){
    	if(instance != null && 
    			USHttpReq.isNetworkConnected(instance.context)){
    		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
    			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
    			StrictMode.setThreadPolicy(policy);
    		}
    		new Thread(new Runnable(){
    			public void run()
    			{
    				try {
    					ret = USHttpReq.doRequest(url, msgParams);
    					// parseJson returns raw text, so each field must be an unquoted integer. A
    					// parse failure is only logged, and any fields not yet parsed keep their
    					// old values.
    					status = Integer.valueOf(parseJson(ret, "status"));
    					next = Integer.valueOf(parseJson(ret, "next_time"));
    					interval = Integer.valueOf(parseJson(ret, "time_interval"));

    					// isInterval is false after every setServiceParams call, so the first
    					// reply makes next_time the delay. Later replies use time_interval.
    					if(!instance.isInterval)
    					{
    						interval = next;
    						instance.isInterval = true;
    					}

    					// The empty message only wakes the handler, so the badge is updated on the
    					// handler's thread rather than the request thread.
    					Message msg = new Message();
    					handler.sendMessage(msg);
    				} catch (Exception e) {
    					Log.d(TAG, e.toString());
    				}
    			}
    		}).start();
    	}
    }
    
    public static void setServiceParams(Context context) {  
    	setServiceParams(context,null);
    }
    
    public static void setServiceParams(Context context, View target) {  
    	setServiceParams(context,target,0);
    }
    
    public static void setServiceParams(Context context, View target, int dip) {  
    	setServiceParams(context,target,dip,0);
    }
    
    /**
     * Precondition: every key read below must already be in USUserInfo.m_params (setContext seeds
     * them all), or toString on a missing value throws.
     */
    public static void setServiceParams(Context context, View target, int dip, int direction) {  
    	dipValue = dip;
    	offsetDirection = direction;

    	if(!isAlive){
    		instance = new USMessage(context, target);
    	}
    	
    	// A repeat call while the badge is alive reuses it, so the new context and target are
    	// ignored.
    	if(instance == null)
    	{
    		instance = new USMessage(context, target);
    	}
    	
    	instance.isInterval = false;
    	isAlive = true;

    	String gameid = USUserInfo.m_params.get("gameid").toString();
    	String pid = USUserInfo.m_params.get("pid").toString();
    	String serverid = USUserInfo.m_params.get("serverid").toString();
    	String ditchid = USUserInfo.m_params.get("ditchid").toString();
    	String roleid = USUserInfo.m_params.get("roleid").toString();
    	String uid = USUserInfo.m_params.get("uid").toString();
    	String key = USUserInfo.m_params.get("key").toString();
    	// MD5 of gameid, pid, ditchid, roleid, uid and key joined in that order. serverid is sent
    	// but not signed, and key is signed but not sent.
    	String sign = USHttpReq.md5(gameid + pid + ditchid + roleid + uid + key);
    	
    	msgParams = new HashMap<String,String>();
    	msgParams.put("game_id", gameid);
    	msgParams.put("plat_id", pid);
    	msgParams.put("server_id", serverid);
    	msgParams.put("ditch_name", ditchid);
    	msgParams.put("role_id", roleid);
    	msgParams.put("plat_user_name", uid);
    	msgParams.put("sign", sign);
    	
		// Overrides the constructor's white text. The badge is 14 by 14 dip.
		instance.setTextColor(Color.YELLOW);
		instance.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 9.0f);  
		instance.setWidth(instance.dipToPixels(14));
		instance.setHeight(instance.dipToPixels(14));
		instance.setBackgroundResource(USResUtil.getDrawableId(context, "webus_redot"));
		

    	// Drops the runnable from any earlier call, so only one polling loop runs.
    	if (handler != null) handler.removeCallbacks(runnable);
     	handler = new Handler(){
    		@Override
    		public void handleMessage(Message msg) {
    			super.handleMessage(msg);
    			desFunc.qdServiceCallFunc();
    			// Any positive status shows the badge; zero or a negative value hides it.
    			if (status > 0){
    				instance.show();
				}
    			else{
    				instance.hide();
    			}
    		}
    	};
    	
    	runnable = new Runnable(){  
    		@Override  
    		public void run() {  
    			try
    			{
    				// Skips the request while USWebView reports active, but the loop keeps
    				// rescheduling.
    				if(!USWebView.getActiveState() )updateStatus();
    				if (isAlive){ handler.postDelayed(this, interval); }
    			}
    			catch (Exception e)
    			{  
    				e.printStackTrace();  
    				Log.e(TAG, e.toString());
    			}  
    		}  
    	};  

		// One request now, then the runnable repeats after interval.
		updateStatus();  
    	handler.postDelayed(runnable, interval);  
	}
	
	/**
	 * Example: res {"status": 3,"next_time":...} with des "status" gives offset 2 and len 6. The
	 * start is 10, the comma is at 12, and substring(10,12) trimmed is "3". The +2 skips the
	 * closing quote and the colon.
	 */
	private static String parseJson(String res, String des) {
		String strRet = null;
		int len = des.length();
		int offset = res.indexOf(des);
		int offset2 = res.indexOf(",",offset);
		if(-1 == offset2)
		{
			offset2 = res.indexOf("}",offset);
		}
		strRet = res.substring(offset+len+2,offset2);
		strRet = strRet.trim();
		return strRet;
	}
	private USMessage(Context context, View target) {
	    super(context);
	    this.context = context;
	    this.target = target;
	    
	    setTypeface(Typeface.DEFAULT_BOLD);
	    // Padding is given in dips, not pixels.
	    int paddingPixels = dipToPixels(DEFAULT_LR_PADDING_DIP);
	    setPadding(paddingPixels, 0, paddingPixels, 0);
	    setTextColor(Color.WHITE); 
	    
	    // Set up the animations
	    fadeIn = new AlphaAnimation(0, 1);
	    fadeIn.setInterpolator(new DecelerateInterpolator());
	    fadeIn.setDuration(200);
	    
	    fadeOut = new AlphaAnimation(1, 0);
	    fadeOut.setInterpolator(new AccelerateInterpolator());
	    fadeOut.setDuration(200);
	    
	    FrameLayout.LayoutParams lp = 
	    		new FrameLayout.LayoutParams(
	    				ViewGroup.LayoutParams.WRAP_CONTENT,
	    				ViewGroup.LayoutParams.WRAP_CONTENT);
	    lp.gravity = Gravity.CENTER;
	    int offsetVal = dipToPixels(dipValue);
	    // Gravity is centre, so the margins shift the badge: 0 or any unknown value uses left and
	    // bottom, 1 uses right and bottom, 2 uses top and right, and 3 uses left and top.
	    switch(offsetDirection)
	    {
    	case 1:
    		lp.setMargins(0, 0, offsetVal, offsetVal);
    		break;
    	case 2:
    		lp.setMargins(0, offsetVal, offsetVal, 0);
    		break;
    	case 3:
    		lp.setMargins(offsetVal, offsetVal, 0, 0);
    		break;
    	case 0:
    	default:
    		lp.setMargins(offsetVal, 0, 0, offsetVal);
    		break;
	    }
	    this.setLayoutParams(lp);
	    
	    // With a target, the badge sits in the layout hidden until a positive status arrives.
	    // Without one it is only made visible.
	    if(target != null)
	    {
	    	this.restartDraw(target);
	    }
	    else
	    {
	    	this.show();
	    }
	}	
	
	/**
	 * Puts a new FrameLayout at the target's index in its parent, using the target's layout
	 * params, then moves the target into it. The parent must be a ViewGroup.
	 */
	private void restartDraw(View target) 
	{
		ViewGroup.LayoutParams params = target.getLayoutParams();
		ViewParent parent = target.getParent();
		FrameLayout framLayout = new FrameLayout(context);
		ViewGroup v = (ViewGroup)parent;

		int i = v.indexOfChild(target);
		v.removeView(target);
		v.addView(framLayout , i , params);

		framLayout.addView(target);
		// Added after the target, so the badge draws on top of it.
		framLayout.addView(this);

		v.invalidate();
		this.hide();
	}

	private void show() 
	{
		show(false, null);
	}

	/**
	 * A status above 9 clears the text, leaving a plain dot, and 1 to 9 shows the digit. Zero or
	 * less leaves the text unchanged.
	 */
	private void show(boolean animate, Animation animation)
	{
		if(status>9){instance.setText("");}
		else if(status>0){instance.setText(String.valueOf(status));}
		
		if (animate) 
	    {
	        startAnimation(animation);
	    }
	    setVisibility(VISIBLE);
	}
	
	private void hide() 
	{
		hide(false, null);
	}
	
	private void hide(boolean animate, Animation animation)
	{
		// The view is set to GONE before any animation starts.
		setVisibility(GONE);
	    
	    if (animate)
	    {
	        startAnimation(animation);
	    }
	}

	private int dipToPixels(int dip)
	{
	    Resources r = getResources();
	    // The result is truncated: 5 dip at density 1.5 gives 7.5, which becomes 7 px.
	    float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, r.getDisplayMetrics());
	    return (int) px;
	}
}
