package com.brasavo.carpark.cloud;

import java.security.Key;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import com.brasavo.carpark.AuthInfo;
import com.brasavo.carpark.dto.Carpark;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.carpark.language.L;
import com.brasavo.framework.CryptoUtil;
import com.brasavo.framework.GsonBuilder;
import com.brasavo.framework.HardWareInfo;
import com.brasavo.framework.HardWareUtils;
import com.brasavo.framework.KeyValueEntry;
import com.brasavo.framework.RandomStringGenerator;
import com.brasavo.framework.http.HttpUtil;

/**
 * 
 * @ClassName: CarparkCloudConnectionManager
 * @Description: 车场云连接管理器: binds the car park to a cloud car park id and checks a cloud id
 *               and API key against the cloud, each with one signed request of the cloud link
 *               ({@link CloudDataProtocol}) posted to the cloud's connect domain. Results are a
 *               code and a message for the web site: 0 done, 1 failed (the message says why),
 *               10000 the cloud has no binding for the id (the message is the binding data's
 *               JSON).
 *
 */
public class CarparkCloudConnectionManager implements CloudConnectionManager {

	private static final String CONN_NAME = "carpark";

	private static final String ERROR_UNBOUND = "ERROR:UNBOUND,";

	private final CloudContext cloudContext;

	public CarparkCloudConnectionManager(CloudContext cloudContext) {
		this.cloudContext = cloudContext;
	}

	/**
	 * No class of this bundle is a {@link CloudConnection}; the live link is the context's
	 * {@link CarparkCloudConnection}.
	 * 
	 * @return null
	 */
	@Override
	public CloudConnection getCloudConnection() {
		return null;
	}

	/**
	 * 
	 * @Title: bindCloudCarpark
	 * @Description: 绑定车场到云
	 * @param localCarparkId
	 *            not used
	 * @param cloudCarparkId
	 *            云停车场ID
	 * @param signKey
	 *            云API秘钥 (32 characters, plain)
	 * @param t
	 *            the bind token that the cloud's page handed to the browser
	 * @return
	 */
	@Override
	public KeyValueEntry<Integer, String> bindCloudCarpark(String localCarparkId, String cloudCarparkId,
			String signKey, String t) {
		if (t == null || t.length() == 0) {
			return new KeyValueEntry<Integer, String>(1, "Illegal request");
		}
		KeyValueEntry<Integer, String> error = checkBoundId(cloudCarparkId);
		if (error != null) {
			return error;
		}
		if (signKey == null || signKey.length() != 32) {
			return new KeyValueEntry<Integer, String>(1, "Cloud API key is wrong, set it again");
		}
		if (!ServiceUtil.isZvalid()) {
			return new KeyValueEntry<Integer, String>(1, L.get("softwareExpiredTip"));
		}
		Map<String, String> postMap = new HashMap<String, String>();
		postMap.put("t", t);
		String result;
		try {
			result = request("bindParkId", "/core/common/carpark/bindCloudCarparkId.do", cloudCarparkId, signKey,
					postMap);
		} catch (Exception ex) {
			return new KeyValueEntry<Integer, String>(1,
					"Cannot connect to the cloud server, check that the internet is available!");
		}
		if (result != null && result.startsWith("ERROR:")) {
			return new KeyValueEntry<Integer, String>(1, result);
		}
		return readResponse(result, "bindParkId", cloudCarparkId, signKey, "Bound successfully");
	}

	/**
	 * 
	 * @Title: checkCarparkCloudConfig
	 * @Description: 检查车场云记录信息
	 * @param localCarparkId
	 *            not used
	 * @param cloudCarparkId
	 *            云停车场ID
	 * @param cloudKey
	 *            云API秘钥, plain or as the car park record stores it
	 * @return
	 */
	@Override
	public KeyValueEntry<Integer, String> checkCarparkCloudConfig(String localCarparkId, String cloudCarparkId,
			String cloudKey) {
		if (cloudCarparkId == null || cloudCarparkId.length() == 0) {
			return new KeyValueEntry<Integer, String>(1, "Cloud car park ID is not set");
		}
		if (cloudKey == null || cloudKey.length() == 0) {
			return new KeyValueEntry<Integer, String>(1, "Cloud API key is not set");
		}
		KeyValueEntry<Integer, String> error = checkBoundId(cloudCarparkId);
		if (error != null) {
			return error;
		}
		String signKey = cloudKey;
		if (signKey.length() != 32) {
			// 通用算法加密 (the stored form)
			try {
				Key key = ServiceUtil.getServiceContext().getKeyManager().getKey("KEY_NAME_COMMOM");
				signKey = CryptoUtil.decrypt(signKey, "UTF-8", key, key.getAlgorithm());
			} catch (Exception ex) {
				return new KeyValueEntry<Integer, String>(1, "Cloud API key is wrong, set it again");
			}
			if (signKey.length() != 32) {
				return new KeyValueEntry<Integer, String>(1, "Cloud API key is wrong, set it again");
			}
		}
		if (!ServiceUtil.isZvalid()) {
			return new KeyValueEntry<Integer, String>(1, L.get("softwareExpiredTip"));
		}
		String result;
		try {
			result = request("connect", "/core/common/carpark/checkConnValid.do", cloudCarparkId, signKey,
					new HashMap<String, String>());
		} catch (Exception ex) {
			return new KeyValueEntry<Integer, String>(1,
					"Cannot connect to the cloud server, check that the internet is available!");
		}
		if (result != null && result.startsWith(ERROR_UNBOUND)) {
			try {
				String json = cloudContext.getCloudConnTransferCrypto()
						.decrypt(result.substring(ERROR_UNBOUND.length()).trim());
				GsonBuilder.create().fromJson(json, HashMap.class);
				return new KeyValueEntry<Integer, String>(10000, json);
			} catch (Exception ex) {
				return new KeyValueEntry<Integer, String>(1, "The cloud server returned bad binding data!");
			}
		}
		if (result != null && result.startsWith("ERROR:")) {
			return new KeyValueEntry<Integer, String>(1, result);
		}
		return readResponse(result, "connect", cloudCarparkId, signKey, "Cloud ID and API key are valid");
	}

	/**
	 * A car park bound to one cloud id may not be bound to, or checked against, another.
	 * 
	 * @return the error, or null
	 */
	private KeyValueEntry<Integer, String> checkBoundId(String cloudCarparkId) {
		Carpark carpark = ServiceUtil.getServiceContext().getCarpark();
		if (carpark.getBind_cloud() != null && carpark.getBind_cloud().intValue() == 1
				&& carpark.getCloud_carpark_id() != null && carpark.getCloud_carpark_id().length() > 0
				&& !carpark.getCloud_carpark_id().equals(cloudCarparkId)) {
			return new KeyValueEntry<Integer, String>(1, "Already bound to cloud ID: "
					+ carpark.getCloud_carpark_id() + ", another ID cannot be used!");
		}
		return null;
	}

	/**
	 * Called once the licence check (CheckAuthJob) has passed. Posts the command, signed with the
	 * key, as parameter p (with the other parameters) to the path of the cloud's connect domain.
	 * 
	 * @return the cloud's answer
	 * @throws Exception
	 *             the cloud cannot be reached
	 */
	private String request(String cmd, String path, String cloudCarparkId, String signKey,
			Map<String, String> postMap) throws Exception {
		AuthInfo authInfo = ServiceUtil.getServiceContext().getAuthInfo();
		HardWareInfo hardWarInfo = HardWareUtils.getHardWareInfo();
		Map<String, String> hostInfoMap = new LinkedHashMap<String, String>();
		hostInfoMap.put("motherboardSn", hardWarInfo.getMotherboardSn() == null ? "" : hardWarInfo.getMotherboardSn());
		hostInfoMap.put("hardDiskSn", hardWarInfo.getHardDiskSn() == null ? "" : hardWarInfo.getHardDiskSn());
		hostInfoMap.put("mac", hardWarInfo.getMac() == null ? "" : hardWarInfo.getMac());
		hostInfoMap.put("cpuSn", hardWarInfo.getCpuSn() == null ? "" : hardWarInfo.getCpuSn());
		hostInfoMap.put("osName", System.getProperty("os.name"));
		Map<String, Object> requestMap = new LinkedHashMap<String, Object>();
		requestMap.put("sn", authInfo != null && authInfo.isOfficial() ? authInfo.getSn() : "trial");
		requestMap.put("hostNo", ServiceUtil.getServiceContext().getLocalHost().getHost_no());
		requestMap.put("authMode", authInfo != null ? String.valueOf(authInfo.getAuthMode()) : "");
		requestMap.put("hostInfo", hostInfoMap);
		CloudDataProtocol requestProtocol = new CloudDataProtocol();
		requestProtocol.setId(cloudCarparkId);
		requestProtocol.setName(CONN_NAME);
		requestProtocol.setCmd(cmd);
		requestProtocol.setMsgId(cmd + "-" + ServiceUtil.getServiceContext().createLongSeq());
		requestProtocol.setData(requestMap);
		requestProtocol.setNonce(RandomStringGenerator.getDefaultInstance().getNewString(16));
		postMap.put("p", requestProtocol.toSendString(signKey, cloudContext.getCloudConnTransferCrypto()));
		CarparkCloudConnection conn = cloudContext.getCarparkCloudConnection();
		String domain = conn != null ? conn.getObtainConnectDomain() : ServiceUtil.getCloudConnectDomain();
		return HttpUtil.doRequest("http://" + domain + path, null, postMap);
	}

	/**
	 * Reads the cloud's answer to the command: a frame signed with the key, of the command's
	 * response, the id and name sent, whose data holds responseCode ("0" for done) and
	 * responseMsg.
	 */
	private KeyValueEntry<Integer, String> readResponse(String result, String cmd, String cloudCarparkId,
			String signKey, String okMessage) {
		if (result == null || result.length() == 0) {
			return new KeyValueEntry<Integer, String>(1, "The cloud server returned no data!");
		}
		CloudDataProtocol responseProtocol;
		try {
			responseProtocol = CloudDataProtocol.parse(result, signKey, cloudContext.getCloudConnTransferCrypto(),
					null);
		} catch (Exception ex) {
			return new KeyValueEntry<Integer, String>(1, "The cloud server returned data that cannot be read");
		}
		if (!(cmd + cloudContext.getResponseEndFlag()).equals(responseProtocol.getCmd())) {
			return new KeyValueEntry<Integer, String>(1, "The cloud server answered a wrong command!");
		}
		if (!cloudCarparkId.equals(responseProtocol.getId())) {
			return new KeyValueEntry<Integer, String>(1, "The cloud server answered a wrong id");
		}
		if (!CONN_NAME.equals(responseProtocol.getName())) {
			return new KeyValueEntry<Integer, String>(1, "The cloud server answered a wrong name");
		}
		if (responseProtocol.getData() == null) {
			return new KeyValueEntry<Integer, String>(1, "The cloud server answered no result");
		}
		Map<?, ?> connectMap = (Map<?, ?>) responseProtocol.getData();
		String responseCode = (String) connectMap.get("responseCode");
		if (responseCode == null || responseCode.length() == 0) {
			return new KeyValueEntry<Integer, String>(1, "The cloud server's answer lacks the result code");
		}
		if ("0".equals(responseCode)) {
			return new KeyValueEntry<Integer, String>(0, okMessage);
		}
		return new KeyValueEntry<Integer, String>(1,
				"Error: " + responseCode + ", " + connectMap.get("responseMsg"));
	}
}
