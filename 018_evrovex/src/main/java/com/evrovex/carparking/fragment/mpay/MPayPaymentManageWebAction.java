/*
 * Serves the admin page for MPAY payment settings and accepts its form post. The show action reads
 * carpark-level values, plus one per-lane switch for each configured channel, from the config
 * cache. It fills request attributes and renders the page. The save action normalises the posted
 * fields, validates the project key, and passes the carpark-level values and then each lane's
 * value to the payment service singleton. The project key never leaves the server in plain form:
 * it is sent as a row of asterisks, and save keeps the stored key when that row comes back
 * unchanged. This works only if both actions build the mask the same way.
 */
package com.evrovex.carparking.fragment.mpay;

import com.brasavo.carpark.Constants;
import com.brasavo.carpark.dto.CarparkChannel;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.carpark.web.LeftMenu;
import com.brasavo.carpark.web.Permission;
import com.brasavo.carpark.web.WebUtil;
import com.brasavo.framework.CryptoUtil;
import com.brasavo.framework.web.Action;
import com.brasavo.framework.web.Path;

import java.security.Key;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@Action(value="/manage/payment/mpay")
public class MPayPaymentManageWebAction {

	
	@Permission("[{menuWebSystemSettings}] - [{menuWebPaymentSettings}] - [MPAY] - ({permissionQuery})")
	@LeftMenu(name        = "MPAY",
			parent_name = "{menuWebPaymentSettings}",
			order       = 101)
	@Path("/showConfig.action")
	public void showMpayConfig(HttpServletRequest request, HttpServletResponse response) throws Exception {
		
		// Missing values are turned into empty strings, so the page shows blank inputs rather than
		// the text null.
		String basicUrl = ServiceUtil.getServiceContext().getDBConfigCache().getCarparkStrategyValue(MPayConfig.CONFIG_KEY_BASE_URL);
		request.setAttribute(MPayConfig.CONFIG_KEY_BASE_URL, basicUrl == null?"":basicUrl);
		
		String tid = ServiceUtil.getServiceContext().getDBConfigCache().getCarparkStrategyValue(MPayConfig.CONFIG_KEY_TID);
		request.setAttribute(MPayConfig.CONFIG_KEY_TID, tid == null?"":tid);
		
		String uuid = ServiceUtil.getServiceContext().getDBConfigCache().getCarparkStrategyValue(MPayConfig.CONFIG_KEY_UUID);
		request.setAttribute(MPayConfig.CONFIG_KEY_UUID, uuid == null?"":uuid);
		
		
		// the project key is shown only as a mask of its encrypted length
		String projectKey = ServiceUtil.getServiceContext().getDBConfigCache().getCarparkStrategyValue(MPayConfig.CONFIG_KEY_PROJECT_KEY);
		if(projectKey != null && !projectKey.isEmpty()){
			Key key = ServiceUtil.getServiceContext().getKeyManager().getKey("KEY_NAME_COMMOM");
			// The number of asterisks equals the length of the encrypted, compressed form, not of
			// the key itself. Save rebuilds this exact mask with the same key name to detect an
			// untouched field.
			projectKey = CryptoUtil.encryptCompress(projectKey, key);
	        StringBuilder sbr = new StringBuilder(projectKey.length());
	        char maskChar = '*';
	        for(int i=0; i<projectKey.length(); i++){
	            sbr.append(maskChar);
	        }
	        projectKey = sbr.toString();
		}
		request.setAttribute(MPayConfig.CONFIG_KEY_PROJECT_KEY, projectKey == null?"":projectKey);
		
		String enableCPC = ServiceUtil.getServiceContext().getDBConfigCache().getCarparkStrategyValue(MPayConfig.CONFIG_KEY_CPC_ENABLE);
		// An unset switch is shown as NO_STR, which is the same default that save applies to a
		// blank post.
		request.setAttribute(MPayConfig.CONFIG_KEY_CPC_ENABLE, enableCPC == null?Constants.NO_STR:enableCPC);
		
		String enableMPC = ServiceUtil.getServiceContext().getDBConfigCache().getCarparkStrategyValue(MPayConfig.CONFIG_KEY_MPC_ENABLE);
		request.setAttribute(MPayConfig.CONFIG_KEY_MPC_ENABLE, enableMPC == null?Constants.NO_STR:enableMPC);
		
		
		Map<String, CarparkChannel> channels = ServiceUtil.getServiceContext().getDBConfigCache().getChannelsMap();
		List<Map<String, String>> channelMapList = new LinkedList<>();
		if(channels != null){
			// Each row carries channelNo, channelName and configValue. The last is read from that
			// lane's MPC strategy key and defaults to NO_STR when it is null or empty.
			for(CarparkChannel cc : channels.values()){
				Map<String, String> tMap = new HashMap<>();
				tMap.put("channelNo", cc.getChannel_no());
				tMap.put("channelName", cc.getChannel_name());
				
				String value = ServiceUtil.getServiceContext().getDBConfigCache().getChannelStrategyValue(cc.getChannel_no(), MPayConfig.CONFIG_CHANNEL_KEY_MPC);
				tMap.put("configValue", (value == null || value.isEmpty()) ? Constants.NO_STR : value);
				
				channelMapList.add(tMap);
			}
		}
		
		request.setAttribute("channelMapList", channelMapList);
		
		WebUtil.showMainContentWithHead("MPAY Configuration", "mpayPaymentConfig", request, response);
	}	
	
	
	
	
	@Permission("[{menuWebSystemSettings}] - [{menuWebPaymentSettings}] - [MPAY] - ({permissionModify})")
	@Path("/saveConfig.action")
	public void saveMPayConfig(HttpServletRequest request, HttpServletResponse response) throws Exception {
		String basicUrl = request.getParameter(MPayConfig.CONFIG_KEY_BASE_URL);
		String tid = request.getParameter(MPayConfig.CONFIG_KEY_TID);
		String uuid = request.getParameter(MPayConfig.CONFIG_KEY_UUID);
		String projectKey = request.getParameter(MPayConfig.CONFIG_KEY_PROJECT_KEY);
		String enableCPC = request.getParameter(MPayConfig.CONFIG_KEY_CPC_ENABLE);
		String enableMPC = request.getParameter(MPayConfig.CONFIG_KEY_MPC_ENABLE);
		
		
		// A blank or missing value collapses to an empty string, which is still saved and so
		// clears the setting.
		if(basicUrl == null || (basicUrl = basicUrl.trim()).length() == 0){
			basicUrl = "";
		}
		if(basicUrl.endsWith("/")) {
			basicUrl = basicUrl.substring(0, basicUrl.length() - 1);
		}
		
		
		
		if(tid == null || (tid = tid.trim()).length() == 0){
			tid = "";
		}
		
		if(uuid == null || (uuid = uuid.trim()).length() == 0){
			uuid = "";
		}
		
		if(enableCPC == null || (enableCPC = enableCPC.trim()).isEmpty()){
			enableCPC = Constants.NO_STR;
		}
		
		if(enableMPC == null || (enableMPC = enableMPC.trim()).isEmpty()){
			enableMPC = Constants.NO_STR;
		}
		
		if(projectKey == null || (projectKey = projectKey.trim()).length() == 0){
			projectKey = "";
		}else {
			// an unchanged mask means the stored key is kept
			String oldProjectKey = ServiceUtil.getServiceContext().getDBConfigCache().getCarparkStrategyValue(MPayConfig.CONFIG_KEY_PROJECT_KEY);
			// With no stored key there is no mask to match, so a posted row of asterisks falls
			// through to the rejection below.
			if(oldProjectKey != null && !oldProjectKey.isEmpty()) {
				Key key = ServiceUtil.getServiceContext().getKeyManager().getKey("KEY_NAME_COMMOM");
				String showProjectKey = CryptoUtil.encryptCompress(oldProjectKey, key);
		        StringBuilder sbr = new StringBuilder(showProjectKey.length());
		        char maskChar = '*';
		        for(int i=0; i<showProjectKey.length(); i++){
		            sbr.append(maskChar);
		        }
		        showProjectKey = sbr.toString();
		        
		        if(showProjectKey.equals(projectKey)) {
		        	projectKey = oldProjectKey;
		        }
			}
			
			
			
			// This check runs after the mask is swapped for the stored key, so a restored key is
			// accepted. A mask that was edited or has the wrong length still contains asterisks
			// and is refused with code 1 before anything is saved.
			if(projectKey.indexOf('*') != -1){
				WebUtil.printFinshJson(1, "Project Key contains invalid characters.", response);
				return;
			}
			// The limit also applies to a restored stored key, so a stored key over 255 characters
			// blocks saving until it is replaced.
			if(projectKey.length() > 255){
				WebUtil.printFinshJson(1, "Project Key is too long.", response);
				return;
			}
			
		}
		
		
		
		Map<String, String> valueMap = new HashMap<>();
		valueMap.put(MPayConfig.CONFIG_KEY_BASE_URL, basicUrl);
		valueMap.put(MPayConfig.CONFIG_KEY_TID, tid);
		valueMap.put(MPayConfig.CONFIG_KEY_UUID, uuid);
		valueMap.put(MPayConfig.CONFIG_KEY_PROJECT_KEY, projectKey);
		valueMap.put(MPayConfig.CONFIG_KEY_MPC_ENABLE, enableMPC);
		valueMap.put(MPayConfig.CONFIG_KEY_CPC_ENABLE, enableCPC);
		
		// Saved with an empty channel number, unlike the per-lane values below; all six keys are
		// written, empty ones included.
		MPayPaymentService.getInstance().save("", valueMap);
		
		
		Map<String, CarparkChannel> channels = ServiceUtil.getServiceContext().getDBConfigCache().getChannelsMap();
		if(channels != null && !channels.isEmpty()) {
			for(String channelNo : channels.keySet()) {
				// The posted field name is the lane prefix plus the channel number, such as
				// "mpc_lane_3". Its value is saved under the single per-lane MPC key of channel 3,
				// and a missing field saves an empty string.
				String value = request.getParameter(MPayConfig.CONFIG_MPC_LANE_PREIFX + channelNo);
				if(value == null)
					value = "";
				
				// The map is cleared and refilled so each lane's save call receives only that
				// lane's MPC value.
				valueMap.clear();
				valueMap.put(MPayConfig.CONFIG_CHANNEL_KEY_MPC, value);
				MPayPaymentService.getInstance().save(channelNo, valueMap);
			}
		}
		
		
		WebUtil.printFinshJson(0, "Success", response);
	}
	

}
