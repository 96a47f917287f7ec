/*
 * Frame for the transfer layer, used as both request and response. toSendString serializes data to
 * JSON, optionally encrypts it, and signs the result together with the header fields. parse works
 * in the reverse order: it verifies the signature and time window over the still-encrypted data
 * string, then decrypts it and converts it to the class registered for the command. The signature
 * covers exactly the transmitted strings, so both sides need the same key and crypto.
 */
package com.brasavo.framework.transfer;

import com.brasavo.framework.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 数据传输协议帧。发送格式为JSON对象：
 * {"cmd":命令字,"msgId":消息id,"timeMills":时间戳,"nonce":随机串,"data":数据域JSON文本(有加密器时为其密文),"sign":签名}，
 * 签名为 MD5(cmd&msgId&timeMills&nonce&data&signKey) 的十六进制小写，无签名秘钥时不签名。
 * 解析时数据域按{@link ReceiveClassManager}中为命令字登记的类型还原，未登记时为Map等通用类型。
 * context只在本地使用，不参与传输。
 */
public class DataProtocol implements DataRequest, DataResponse {

	/** 校验时间戳时允许的最大偏差(毫秒) */
	private static final long MAX_TIME_DIFF_MILLS = 5 * 60 * 1000L;

	private String cmd;

	private String msgId;

	/**
	 * Kept as text. parse reads it as epoch milliseconds only when a sign key is given and
	 * checkTime is true.
	 */
	private String timeMills;

	private String nonce;

	private Object data;

	/**
	 * Local-only state: toSendString never writes it and parse never fills it.
	 */
	private transient Map<String, Object> context;

	@Override
	public String getCmd() {
		return cmd;
	}

	public void setCmd(String cmd) {
		this.cmd = cmd;
	}

	@Override
	public String getMsgId() {
		return msgId;
	}

	public void setMsgId(String msgId) {
		this.msgId = msgId;
	}

	public String getTimeMills() {
		return timeMills;
	}

	public void setTimeMills(String timeMills) {
		this.timeMills = timeMills;
	}

	public String getNonce() {
		return nonce;
	}

	public void setNonce(String nonce) {
		this.nonce = nonce;
	}

	@Override
	public Object getData() {
		return data;
	}

	public void setData(Object data) {
		this.data = data;
	}

	public Map<String, Object> getContext() {
		// Created on first use.
		if (context == null) {
			context = new HashMap<String, Object>();
		}
		return context;
	}

	/**
	 * @param signKey 签名秘钥，为null时不签名
	 * @param crypto 数据域加密器，为null时数据域为明文
	 */
	public String toSendString(String signKey, TransferCrypto crypto) {
		// Null data stays null and is sent as JSON null. Other data is turned into JSON text by
		// the framework's Gson builder.
		String dataString = data == null ? null : GsonBuilder.create().toJson(data);
		if (dataString != null && crypto != null) {
			// The JSON text is what gets encrypted, and the signature below covers this
			// ciphertext.
			dataString = crypto.encrypt(dataString);
		}
		JsonObject o = new JsonObject();
		o.addProperty("cmd", cmd);
		o.addProperty("msgId", msgId);
		o.addProperty("timeMills", timeMills);
		o.addProperty("nonce", nonce);
		o.addProperty("data", dataString);
		// The sign string follows the same field order as parse. A null field is appended as the
		// text null; for example, cmd ping with no data signs
		// "ping&<msgId>&<time>&<nonce>&null&<key>".
		if (signKey != null) {
			o.addProperty("sign", sign(cmd, msgId, timeMills, nonce, dataString, signKey));
		}
		return o.toString();
	}

	public static DataProtocol parse(String json, String signKey, TransferCrypto crypto) {
		return parse(json, signKey, crypto, true);
	}

	/**
	 * @param signKey 签名秘钥，不为null时校验签名
	 * @param crypto 数据域解密器，为null时数据域为明文
	 * @param checkTime 有签名秘钥时是否校验时间戳，转发的请求跳过校验
	 * @throws IllegalArgumentException 不是有效的协议帧，或校验失败
	 */
	public static DataProtocol parse(String json, String signKey, TransferCrypto crypto, boolean checkTime) {
		// Empty input fails here. Malformed or non-object JSON throws from Gson instead of
		// IllegalArgumentException.
		if (json == null || json.length() == 0) {
			throw new IllegalArgumentException("empty data protocol!");
		}
		JsonObject o = JsonParser.parseString(json).getAsJsonObject();
		DataProtocol p = new DataProtocol();
		p.cmd = getString(o, "cmd");
		p.msgId = getString(o, "msgId");
		p.timeMills = getString(o, "timeMills");
		p.nonce = getString(o, "nonce");
		String dataString = getString(o, "data");
		// Without a key, neither the signature nor the timestamp is checked.
		if (signKey != null) {
			String sign = getString(o, "sign");
			// The signature is recomputed over the received, still-encrypted data string, so it is
			// checked before any decryption.
			if (sign == null || !sign.equals(sign(p.cmd, p.msgId, p.timeMills, p.nonce, dataString, signKey))) {
				throw new IllegalArgumentException("sign error! cmd: " + p.cmd);
			}
			if (checkTime) {
				long t;
				try {
					t = Long.parseLong(p.timeMills);
				} catch (Exception ex) {
					throw new IllegalArgumentException("error timeMills: " + p.timeMills);
				}
				// Allows five minutes either side of the local clock. For example, at now =
				// 1,000,000 it accepts 700,000 through 1,300,000.
				if (Math.abs(System.currentTimeMillis() - t) > MAX_TIME_DIFF_MILLS) {
					throw new IllegalArgumentException("timeMills expired: " + p.timeMills);
				}
			}
		}
		if (dataString != null) {
			if (crypto != null) {
				dataString = crypto.decrypt(dataString);
			}
			// A class registered for the command wins. Otherwise text starting with "{" becomes a
			// LinkedHashMap, keeping key order, and anything else is parsed as Object.
			Class<?> dataClass = ReceiveClassManager.getInstance().getDataClass(p.cmd);
			if (dataClass == null) {
				dataClass = dataString.trim().startsWith("{") ? LinkedHashMap.class : Object.class;
			}
			p.data = GsonBuilder.create().fromJson(dataString, dataClass);
		}
		return p;
	}

	private static String getString(JsonObject o, String name) {
		// Missing fields and JSON-null fields both read as null; numbers come back in their string
		// form.
		return o.has(name) && !o.get(name).isJsonNull() ? o.get(name).getAsString() : null;
	}

	private static String sign(String cmd, String msgId, String timeMills, String nonce, String data, String signKey) {
		StringBuilder s = new StringBuilder(256);
		s.append(cmd).append('&').append(msgId).append('&').append(timeMills).append('&').append(nonce)
				.append('&').append(data).append('&').append(signKey);
		try {
			// MD5 over the UTF-8 bytes, written as 32 lowercase hex digits, high nibble first for
			// each byte.
			byte[] d = MessageDigest.getInstance("MD5").digest(s.toString().getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder(32);
			for (byte b : d) {
				hex.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
			}
			return hex.toString();
		} catch (Exception ex) {
			// Checked digest failures are rethrown unchecked.
			throw new RuntimeException(ex.getMessage(), ex);
		}
	}

}
