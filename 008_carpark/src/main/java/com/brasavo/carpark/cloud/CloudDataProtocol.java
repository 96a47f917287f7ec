package com.brasavo.carpark.cloud;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import com.brasavo.framework.GsonBuilder;
import com.brasavo.framework.transfer.TransferCrypto;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * A frame of the link between the car park and the cloud: the connection's id and name, the
 * command, the message id, a nonce and the data. As text it is a JSON object whose data field
 * is the data's JSON, encrypted with the link's crypto when it has one, and whose sign is the MD5
 * of "id&amp;name&amp;cmd&amp;msgId&amp;nonce&amp;data&amp;signKey". The context is local to one
 * side and is not sent.
 */
public class CloudDataProtocol {

	private String id;
	private String name;
	private String cmd;
	private String msgId;
	private String nonce;
	private Object data;
	private Map<String, Object> context;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCmd() {
		return cmd;
	}

	public void setCmd(String cmd) {
		this.cmd = cmd;
	}

	public String getMsgId() {
		return msgId;
	}

	public void setMsgId(String msgId) {
		this.msgId = msgId;
	}

	public String getNonce() {
		return nonce;
	}

	public void setNonce(String nonce) {
		this.nonce = nonce;
	}

	public Object getData() {
		return data;
	}

	public void setData(Object data) {
		this.data = data;
	}

	public Map<String, Object> getContext() {
		if (context == null)
			context = new HashMap<String, Object>();
		return context;
	}

	/**
	 * @param signKey
	 *            签名秘钥, null for no sign
	 * @param crypto
	 *            数据加密器, null for plain data
	 */
	public String toSendString(String signKey, TransferCrypto crypto) {
		String dataString = data == null ? null : GsonBuilder.create().toJson(data);
		if (dataString != null && crypto != null)
			dataString = crypto.encrypt(dataString);
		JsonObject o = new JsonObject();
		o.addProperty("id", id);
		o.addProperty("name", name);
		o.addProperty("cmd", cmd);
		o.addProperty("msgId", msgId);
		o.addProperty("nonce", nonce);
		o.addProperty("data", dataString);
		if (signKey != null)
			o.addProperty("sign", sign(id, name, cmd, msgId, nonce, dataString, signKey));
		return o.toString();
	}

	/**
	 * @param signKey
	 *            签名秘钥, when not null the sign is checked
	 * @param crypto
	 *            数据解密器, null for plain data
	 * @param classManager
	 *            the class of the data of each command, may be null; data of an unknown
	 *            command is read as a map (a JSON object) or as plain JSON values
	 * @throws ParseException
	 *             the frame is no JSON object, lacks cmd or msgId, has a wrong sign, or its data
	 *             cannot be decrypted or read
	 */
	public static CloudDataProtocol parse(String frame, String signKey, TransferCrypto crypto,
			CloudReceiveClassManager classManager) throws ParseException {
		return parse(GsonBuilder.create(), frame, signKey, crypto, classManager);
	}

	/**
	 * As {@link #parse(String, String, TransferCrypto, CloudReceiveClassManager)}, reading the
	 * data with the given Gson.
	 */
	public static CloudDataProtocol parse(Gson gson, String frame, String signKey, TransferCrypto crypto,
			CloudReceiveClassManager classManager) throws ParseException {
		JsonObject o;
		try {
			JsonElement e = JsonParser.parseString(frame);
			if (!e.isJsonObject())
				throw new IllegalArgumentException("not a json object");
			o = e.getAsJsonObject();
		} catch (Exception ex) {
			throw new ParseException(null, null, null, null, ParseException.ERRCODE_FRAME_JSON_ERROR, ex.getMessage(),
					frame, ex);
		}
		CloudDataProtocol p = new CloudDataProtocol();
		String dataString;
		String sign;
		try {
			p.id = getString(o, "id");
			p.name = getString(o, "name");
			p.cmd = getString(o, "cmd");
			p.msgId = getString(o, "msgId");
			p.nonce = getString(o, "nonce");
			dataString = getString(o, "data");
			sign = getString(o, "sign");
		} catch (Exception ex) {
			throw new ParseException(null, null, null, null, ParseException.ERRCODE_FIELD_ERROR, ex.getMessage(),
					frame, ex);
		}
		if (p.cmd == null || p.cmd.length() == 0)
			throw new ParseException(p.id, p.name, p.cmd, p.msgId, ParseException.ERRCODE_CMD_EMPTY_ERROR,
					"missing cmd", frame);
		if (p.msgId == null || p.msgId.length() == 0)
			throw new ParseException(p.id, p.name, p.cmd, p.msgId, ParseException.ERRCODE_MSGID_EMPTY_ERROR,
					"missing msgId", frame);
		if (signKey != null
				&& (sign == null || !sign.equals(sign(p.id, p.name, p.cmd, p.msgId, p.nonce, dataString, signKey))))
			throw new ParseException(p.id, p.name, p.cmd, p.msgId, ParseException.ERRCODE_SIGN_ERROR, "wrong sign",
					frame);
		if (dataString != null) {
			if (crypto != null) {
				try {
					dataString = crypto.decrypt(dataString);
				} catch (Exception ex) {
					throw new ParseException(p.id, p.name, p.cmd, p.msgId, ParseException.ERRCODE_DECRYPT_ERROR,
							ex.getMessage(), frame, ex);
				}
			}
			try {
				Class<?> dataClass = classManager == null ? null : classManager.getDataClass(p.cmd);
				if (dataClass == null)
					dataClass = dataString.trim().startsWith("{") ? LinkedHashMap.class : Object.class;
				p.data = gson.fromJson(dataString, dataClass);
			} catch (Exception ex) {
				throw new ParseException(p.id, p.name, p.cmd, p.msgId, ParseException.ERRCODE_FIELD_ERROR,
						ex.getMessage(), dataString, ex);
			}
		}
		return p;
	}

	private static String getString(JsonObject o, String name) {
		return o.has(name) && !o.get(name).isJsonNull() ? o.get(name).getAsString() : null;
	}

	private static String sign(String id, String name, String cmd, String msgId, String nonce, String data,
			String signKey) {
		StringBuilder s = new StringBuilder(256);
		s.append(id).append('&').append(name).append('&').append(cmd).append('&').append(msgId).append('&')
				.append(nonce).append('&').append(data).append('&').append(signKey);
		try {
			byte[] d = MessageDigest.getInstance("MD5").digest(s.toString().getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder(32);
			for (byte b : d)
				hex.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
			return hex.toString();
		} catch (Exception ex) {
			throw new RuntimeException(ex.getMessage(), ex);
		}
	}
}
