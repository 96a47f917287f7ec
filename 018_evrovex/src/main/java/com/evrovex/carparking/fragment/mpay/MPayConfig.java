/*
 * Wraps a key-to-value map of MPAY settings and answers typed questions about it: the gateway
 * address, terminal, project key and UUID, and whether the dynamic QR and pay-code methods are
 * switched on. Every getter reads the map directly, so a missing key yields null. Both validity
 * checks share one rule that needs all four connection values present and an http or https
 * address. The MPC switch can also be narrowed to single lanes through per-lane keys.
 */
package com.evrovex.carparking.fragment.mpay;

import com.brasavo.carpark.Constants;
import com.brasavo.carpark.payment.PaymentConfig;

import java.util.Collections;
import java.util.Map;

public class MPayConfig implements PaymentConfig {
	public static final String CONFIG_KEY_BASE_URL = "mpay_paypment_baseurl";
	public static final String CONFIG_KEY_TID = "mpay_paypment_tid";
	public static final String CONFIG_KEY_UUID = "mpay_paypment_UUID";
	public static final String CONFIG_KEY_PROJECT_KEY = "mpay_paypment_project_key";
	public static final String CONFIG_KEY_MPC_ENABLE = "mpay_paypment_mpc_dyn_qr_enable";
	public static final String CONFIG_KEY_CPC_ENABLE = "mpay_paypment_cpc_pay_code_enable";
	public static final String CONFIG_CHANNEL_KEY_MPC = "mpay_paypment_mpc_qr_lane";
	public static final String CONFIG_MPC_LANE_PREIFX = "mpc_lane_";
	
	
	/**
	 * Carpark-level keys only; the per-lane MPC key and the lane prefix are kept out of this list.
	 */
	public static final String[] CONFIG_Keys = new String[]{
		CONFIG_KEY_BASE_URL,
		CONFIG_KEY_TID,
		CONFIG_KEY_UUID,
		CONFIG_KEY_PROJECT_KEY,
		CONFIG_KEY_MPC_ENABLE,
		CONFIG_KEY_CPC_ENABLE
	};
	
	private Map<String, String> configMap;
	
	
	public MPayConfig(Map<String, String> configMap) {
		// A null map becomes an immutable empty one, so getters return null instead of throwing.
		this.configMap = configMap == null?Collections.<String, String>emptyMap():configMap;
	}


	public String getMpay_tid() {
		return configMap.get(CONFIG_KEY_TID);
	}


	public String getProjectKey() {
		return configMap.get(CONFIG_KEY_PROJECT_KEY);
	}


	public String getUuid() {
		return configMap.get(CONFIG_KEY_UUID);
	}


	public String getBaiscUrl() {
		return configMap.get(CONFIG_KEY_BASE_URL);
	}


	public String getEnableCPC() {
		return configMap.get(CONFIG_KEY_CPC_ENABLE);
	}
	
	public String getEnableMPC(){
		return configMap.get(CONFIG_KEY_MPC_ENABLE);
	}
	
	
	public boolean isEnableMPC_DynQR(String channelNo) {
		String cpu = getEnableMPC();
		if(Constants.YES_STR.equals(cpu)){
			return true;
		}
		// "2": enabled per lane only
		if("2".equals(cpu) && channelNo != null && !channelNo.isEmpty()){
			// Example: with the MPC setting at "2" and lane "3", the answer comes from the value
			// under "mpc_lane_3"; in that mode a null or empty lane number falls through to false.
			return Constants.YES_STR.equals(configMap.get(CONFIG_MPC_LANE_PREIFX + channelNo));
		}
		return false;
	}


	public int getMPC_DynQRPriority() {
		return 0;
	}
	
	
	
	
	@Override
	public boolean isEnableCPC_payCode() {
		return Constants.YES_STR.equals(getEnableCPC());
	}
	
	
	private boolean isConfigValid() {
		String url = getBaiscUrl();
		if(url == null || url.isEmpty())
			return false;
		if(!url.startsWith("https://") && !url.startsWith("http://"))
			return false;
		
		String tid = getMpay_tid();
		if(tid == null || tid.isEmpty())
			return false;
		
		String pk = getProjectKey();
		if(pk == null || pk.isEmpty())
			return false;
		
		String uuid = getUuid();
		if(uuid == null || uuid.isEmpty())
			return false;
		
		return true;
	}


	public boolean isMPC_DynQRConfigValid() {
		return isConfigValid();
	}


	@Override
	public boolean isCPC_payCodeConfigValid() {
		return isConfigValid();
	}


	public int getCPCPriority() {
		return 0;
	}

}
