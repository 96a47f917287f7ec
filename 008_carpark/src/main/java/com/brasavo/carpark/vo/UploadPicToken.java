/*
 * Builds and checks an encrypted string token that carries a host number, a save path and its
 * creation time. createUploadPicToken fills those fields and stores an MD5 of toString as sign. It
 * then turns the object into JSON with Gson and encrypts that with the key named KEY_NAME_COMMOM.
 * parseToken reverses these steps and returns the token only if the recomputed MD5 matches sign
 * and both host and path are non-empty.
 */
package com.brasavo.carpark.vo;

import com.brasavo.carpark.internel.ServiceLog;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.framework.CryptoUtil;
import com.brasavo.framework.GsonBuilder;

import java.security.Key;

public class UploadPicToken {
	private String hostNo;
	private String savePath;
	private long timeMills;
	private String sign;

	public UploadPicToken() {

	}

	public String getHostNo() {
		return hostNo;
	}

	public void setHostNo(String hostNo) {
		this.hostNo = hostNo;
	}

	public String getSavePath() {
		return savePath;
	}

	public void setSavePath(String savePath) {
		this.savePath = savePath;
	}

	public long getTimeMills() {
		return timeMills;
	}

	public void setTimeMills(long timeMills) {
		this.timeMills = timeMills;
	}

	public String getSign() {
		return sign;
	}

	public void setSign(String sign) {
		this.sign = sign;
	}

	public static String createUploadPicToken(String savePath) {
		try {
			UploadPicToken t = new UploadPicToken();
			t.hostNo = ServiceUtil.getServiceContext().getLocalHostNo();
			t.timeMills = System.currentTimeMillis();
			t.savePath = savePath;
			// Hashes toString, which leaves sign out. Changing toString's format makes every token
			// issued before the change fail parseToken's check.
			String sign = CryptoUtil.MD5Encode(t.toString());
			t.sign = sign;
			String jsonStr = GsonBuilder.create().toJson(t);
			Key key = ServiceUtil.getServiceContext().getKeyManager()
					.getKey("KEY_NAME_COMMOM");
			return CryptoUtil.encrypt(jsonStr, "UTF-8", key,
					key.getAlgorithm());
		} catch (Exception ex) {
			// Any exception while building or encrypting the token is logged, and the method
			// returns null.
			ServiceLog.getLog().warn("", ex);
		}
		return null;
	}

	public static UploadPicToken parseToken(String token) {
		if (token == null || token.length() == 0)
			return null;
		try {
			Key key = ServiceUtil.getServiceContext().getKeyManager()
					.getKey("KEY_NAME_COMMOM");
			String value = CryptoUtil.decrypt(token, "UTF-8", key,
					key.getAlgorithm());
			UploadPicToken t = GsonBuilder.create().fromJson(value,
					UploadPicToken.class);
			// Recomputes the hash the same way createUploadPicToken did; a token whose fields do
			// not reproduce the stored sign yields null.
			String x = CryptoUtil.MD5Encode(t.toString());
			if (!x.equals(t.sign))
				return null;
			if (t.getHostNo() == null || t.getHostNo().length() == 0)
				return null;
			if (t.getSavePath() == null || t.getSavePath().length() == 0)
				return null;
			return t;
		} catch (Exception ex) {
			return null;
		}

	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("UploadPicToken [hostNo=");
		builder.append(hostNo);
		builder.append(", savePath=");
		builder.append(savePath);
		builder.append(", timeMills=");
		builder.append(timeMills);
		builder.append("]");
		return builder.toString();
	}

}
