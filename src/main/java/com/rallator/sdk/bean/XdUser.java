/*
 * An immutable, serializable holder of a login's uid, timestamp and sign; HostExample hands one to
 * CertificateActivity as the user extra.
 */
package com.rallator.sdk.bean;

import java.io.Serializable;

public class XdUser implements Serializable {
	private final String uid, tstamp, sign;

	public XdUser(String uid, String tstamp, String sign) {
		this.uid = uid;
		this.tstamp = tstamp;
		this.sign = sign;
	}

	public String getUid() {
		return uid;
	}

	public String getTstamp() {
		return tstamp;
	}

	public String getSign() {
		return sign;
	}
}
