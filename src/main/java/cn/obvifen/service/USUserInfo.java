/*
 * Gathers app and device details into the shared m_params map, which USMessage reads to build its
 * requests. setContext must run first. It stores the context, reads the app id and key from
 * manifest metadata, and records the model, OS version, IMEI and MAC address. It also seeds the
 * remaining keys with empty strings, which setInfo or newInfo fill in later.
 */
package cn.obvifen.service;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.net.NetworkInterface;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class USUserInfo {
	private static Context m_context = null;
	private static USUserInfo instance = new USUserInfo();
	private static String TAG = USUserInfo.class.getSimpleName();
	/**
	 * Shared for the whole process. setContext seeds it, and later puts overwrite earlier values.
	 */
	public static Map<String,String>m_params = new HashMap<String,String>();
	public static USUserInfo setContext(Context context) {
		
		m_context = context;

		String gameid = "1";
		String gamekey = "";
		String gamename = "test";

		try {
			PackageManager packageManager = m_context.getApplicationContext().getPackageManager(); 
			ApplicationInfo appInfo = packageManager.getApplicationInfo(m_context.getPackageName(),PackageManager.GET_META_DATA);
			if (appInfo.metaData != null) {
				// If metaData exists but lacks QD_US_APPID, Bundle.getInt returns 0, so gameid
				// becomes "0" rather than the default "1".
				gameid = String.valueOf(appInfo.metaData.getInt("QD_US_APPID"));
				gamekey = appInfo.metaData.getString("QD_US_APPKEY");
			}
			gamename = packageManager.getApplicationLabel(appInfo).toString();		
		}catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			Log.e(TAG, "QdUserService fatal error: fail reading metaData from manifest");
		}

		m_params.put("gameid", gameid);
		m_params.put("key", gamekey);
		m_params.put("gamename", gamename);
		
		m_params.put("device", getDevType());
		m_params.put("systemver", getSystemVersion());
    	m_params.put("imei", getIMEI());
    	m_params.put("mac", getLocalMacAddress());
    	// Empty placeholders, so that USMessage finds every key it reads; callers put in the real
    	// values.
    	m_params.put("pid","");
    	m_params.put("serverid", "");
    	m_params.put("roleid","");
    	m_params.put("uid","");
    	m_params.put("ditchid","");
    	m_params.put("sdkver","");
    	m_params.put("charge","");
    	m_params.put("vip","");
    	m_params.put("username","");
    	m_params.put("level","");
    	m_params.put("","");

		   
		return instance;
	}
	
	/**
	 * Same effect as newInfo, but returns the singleton so calls can be chained.
	 */
	public USUserInfo setInfo(String key, String value) {
		m_params.put(key, value);
		return instance;
	}
	
	public static void newInfo(String key, String value) {
		m_params.put(key, value);
	}
	
	public static String getDevType() {
		if(Build.MODEL != null && !Build.MODEL.equals("")){
			return Build.MODEL;
		}
		else{
			return "default";
		}
	}

	private static String getSystemVersion() {
		if(Build.VERSION.RELEASE != null && !Build.VERSION.RELEASE.equals("")){
			return Build.VERSION.RELEASE;
		}
		else{
			return "default";
		}
	}

	private static String getIMEI() {
		TelephonyManager telephonyManager= 
                 (TelephonyManager)m_context.getSystemService(Context.TELEPHONY_SERVICE);  
		String IMEI = null;
		try {
			IMEI = telephonyManager.getDeviceId();
		} catch (SecurityException e) {
			e.printStackTrace();
		}
		// A null or empty ID, or a SecurityException when the permission is missing, gives
		// "default".
		if(IMEI == null || IMEI.equals("")){IMEI = "default";}
		return IMEI;
    }
	
	private static String getLocalMacAddress() {
		String Mac = "default";
		WifiManager wifi = (WifiManager) m_context.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wifi.getConnectionInfo();
		// Tries the Wi-Fi MAC first, and scans the network interfaces only when it is null or
		// empty. If both fail, the result stays "default".
		if(info.getMacAddress() != null && !info.getMacAddress().equals("")){
			Mac = info.getMacAddress(); 
		}
		else{
			if(getMACAddress() != null && !getMACAddress().equals("")){
				Mac = getMACAddress();
			}
		}
		return Mac; 
	}
	
	private static String getMACAddress() {
		String macaddress = "default";
		try {
			List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
			// Stops at the first interface whose address formats to a non-empty string. An
			// interface with an empty byte array yields "", and the scan continues.
			for (NetworkInterface intf : interfaces) {
			    byte[] mac = intf.getHardwareAddress();
			    if ( mac != null ){
			        StringBuilder buf = new StringBuilder();
			        for (int idx=0; idx<mac.length; idx++){
			        	// Example: bytes 0x0A and 0x1B build "0A:1B:", and the trailing colon is
			        	// then removed.
			        	buf.append(String.format("%02X:",mac[idx]));
			        }
			        if (buf.length()>0){
			            buf.deleteCharAt(buf.length()-1); 
			        }
			        macaddress = buf.toString();
			        if(!macaddress.equals("")){
			        	break;
			        }
			    }
			}
		} catch (Exception e) {
			Log.e(TAG, "QdUserService fatal error: fail requiring device mac address");
		}
		return macaddress;
	}	
}
