package com.rallator.sdk.bean;

import org.json.JSONObject;

/** The JSON body of a call to the SDK's server. */
public class MyJSONObject extends JSONObject {
}
