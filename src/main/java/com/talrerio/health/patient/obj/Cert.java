/*
 * Describes a certificate image by id, type and URL, and converts it to and from JSON. The type is
 * written as its enum name so that fromJSONObject can read it back.
 */
package com.talrerio.health.patient.obj;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Cert {
	public enum CertType {
		ID_CARD_FRONT, ID_CARD_BACK, PHOTO, QUA, OTHER
	}

	private String id;
	private CertType certType;
	private String url;

	public static Cert fromJSONObject(JSONObject json) {
		Cert cert = new Cert();
		cert.setId(json.optString("id", ""));
		String certTypeString = json.optString("type");
		// A missing or blank type becomes OTHER; any other text must match an enum name exactly,
		// including case, or valueOf throws IllegalArgumentException.
		if (null == certTypeString || 0 == certTypeString.trim().length()) {
			cert.setCertType(CertType.OTHER);
		} else {
			cert.setCertType(CertType.valueOf(certTypeString));
		}
		cert.setUrl(json.optString("url", ""));
		return cert;
	}

	public static List<Cert> fromJSONObjects(JSONArray array) {
		List<Cert> certs = new ArrayList<>();
		// Starting at -1 makes a null array skip the loop and return an empty list.
		int length = -1;
		if (null != array) {
			length = array.length();
		}
		for (int i = 0; i < length; i++) {
			Cert cert = fromJSONObject(array.optJSONObject(i));
			certs.add(cert);
		}
		return certs;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public CertType getCertType() {
		return certType;
	}

	public void setCertType(CertType certType) {
		this.certType = certType;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public JSONObject toJSONObject() {
		JSONObject json = new JSONObject();
		try {
			json.put("id", this.id);
			// A null type is left out, and org.json also drops the id or url key when its value is
			// null.
			if (null != this.certType) {
				json.put("type", this.certType.toString());
			}
			json.put("url", this.url);
		} catch (JSONException e) {
		}
		return json;
	}
}
