package com.brasavo.carpark.web.action.manage;

import com.brasavo.carpark.Constants;
import com.brasavo.carpark.dto.CarparkChannelEquipment;
import com.brasavo.carpark.dto.CarparkEquipment;
import com.brasavo.carpark.dto.CarparkEquipmentConfig;
import com.brasavo.carpark.dto.CarparkHost;
import com.brasavo.carpark.equipment.EquipmentDriver;
import com.brasavo.carpark.equipment.EquipmentParameter;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.carpark.service.BasicSettingService;
import com.brasavo.carpark.web.Permission;
import com.brasavo.carpark.web.WebUtil;
import com.brasavo.carpark.web.WritePermission;
import com.brasavo.framework.BytesTool;
import com.brasavo.framework.KeyValueEntry;
import com.brasavo.framework.dao.CommonDaoService;
import com.brasavo.framework.dao.CommonParam;
import com.brasavo.framework.dao.SearchParam;
import com.brasavo.framework.web.Action;
import com.brasavo.framework.web.Path;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.apache.ibatis.session.SqlSession;

/**
 *  интерфейс модульной обработки управления парковками
 *
 */
@Action("/manage")
public class CarparkEquipmentSettingAction {

	/**
	 * Обновить информацию об оборудовании автомобильной стоянки
	 */
	@WritePermission
	@Permission("\u7cfb\u7edf\u8bbe\u7f6e-\u57fa\u7840\u8bbe\u7f6e-\u901a\u9053\u8bbe\u5907\u8bbe\u7f6e-\u4fee\u6539\u8bbe\u5907\u8bbe\u7f6e")
	@Path("/updateCarparkEquipment.action")
	public void updateCarparkEquipment(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		String eqNo = request.getParameter("eqNo");
		if (eqNo == null || (eqNo =eqNo.trim()).length() == 0) {
			WebUtil.printFinshJson(1, "\u7f3a\u5c11\u8bbe\u5907\u7f16\u53f7", response);
			return;
		}
		String equipmentName = request.getParameter("equipment_name");
		if (equipmentName == null || equipmentName.trim().length() == 0) {
			WebUtil.printFinshJson(1, "\u8bf7\u8f93\u5165\u8bbe\u5907\u540d\u79f0", response);
			return;
		}

		String channelNos = request.getParameter("channel_nos");
		if (channelNos == null || (channelNos = channelNos.trim()).length() == 0) {
			WebUtil.printFinshJson(1, "\u8bf7\u9009\u62e9\u901a\u9053", response);
			return;
		}
		// Channel numbers are trimmed and deduplicated, and blanks are dropped. A list made only
		// of commas is refused as if it were empty.
		String [] channelNoArray = channelNos.split(",");
		Set<String>channelNoSet = new HashSet<String>();
		for(String channelNo:channelNoArray) {
			if((channelNo=channelNo.trim()).length() == 0) {
				continue;
			}
			channelNoSet.add(channelNo);
		}
		if(channelNoSet.isEmpty()) {
			WebUtil.printFinshJson(1, "\u8bf7\u9009\u62e9\u901a\u9053", response);
			return;
		}
		
		
		CommonDaoService commonDaoService = (CommonDaoService) ServiceUtil.getServiceContext()
				.getService(CommonDaoService.class);
		Integer carparkId = ServiceUtil.getServiceContext().getCarparkId();
		Integer projectId = ServiceUtil.getServiceContext().getProjectId();
		CarparkEquipment eq = commonDaoService.selectOne(
				new SearchParam().addEQ("equipment_no", eqNo).addEQ("carpark_id", carparkId).addEQ("project_id", projectId),
				CarparkEquipment.class);
		// The lookup is scoped by carpark and project. An equipment number from another carpark
		// reads as missing.
		if (eq == null) {
			WebUtil.printFinshJson(1, "\u8bbe\u5907\u4e0d\u5b58\u5728\uff0c\u53ef\u80fd\u5df2\u88ab\u5220\u9664", response);
			return;
		}
		//Проверьте, повторяется ли имя оборудования
		if (!equipmentName.equals(eq.getEquipment_name())) {
			// The name uniqueness check excludes this equipment's own id and runs only when the
			// name actually changes.
			long count = commonDaoService.selectCount(new SearchParam(commonDaoService.getTableName(CarparkEquipment.class))
					.addEQ("equipment_name", equipmentName).addNotEQ("id", eq.getId()).addEQ("carpark_id", carparkId).addEQ("project_id", projectId));
			if (count > 0) {
				WebUtil.printFinshJson(1, new StringBuilder("\u8bbe\u5907\u540d\u79f0\u3010").append(equipmentName).append("\u3011\u5df2\u7ecf\u5b58\u5728").toString(),
						response);
				return;
			}
		}
		// The driver may be null. Its only use is to find a display name for secret parameters in
		// error messages, with a fixed fallback name.
		EquipmentDriver driver = ServiceUtil.getServiceContext().getEquipmentDriverManager().getByDrivrName(eq.getEquipment_driver());
		
		String useText = request.getParameter("equipment_use");
		int equipmentUse;
		// A missing or non-numeric equipment_use keeps the current value rather than failing the
		// request.
		if (useText != null && useText.length() > 0) {
			try {
				equipmentUse = Integer.parseInt(useText);
			} catch (Exception e) {
				equipmentUse = eq.getEquipment_use();
			}
		} else {
			equipmentUse = eq.getEquipment_use();
		}
		String eqparms = request.getParameter("eqparms");
		Map<String, String> rconfigMap = new HashMap<String, String>();
		BasicSettingService basicSettingService = (BasicSettingService) ServiceUtil.getServiceContext()
				.getService(BasicSettingService.class);
		Map<String, String> eqIpSet = null;
		String secretKeySuffix = "_secret_key";
		if (eqparms != null && eqparms.length() > 0) {
			// Pairs are split on ";__;__;" and key from value on ",__,__,". A pair without both
			// parts or with a blank key is skipped. When a key repeats, the later value wins in
			// the map.
			String[] paramKeyValues = eqparms.split(";__;__;");
			for (int i = 0; i < paramKeyValues.length; i++) {
				String keyvalue = paramKeyValues[i].trim();
				if (keyvalue.length() == 0) {
					continue;
				}
				String[] entry = keyvalue.split(",__,__,");
				if (entry.length < 2) {
					continue;
				}
				String key = entry[0].trim();
				String value = entry[1].trim();
				if (key.length() == 0) {
					continue;
				}
				if (value == null) {
					value = "";
				}
				if (key.equals("ip")) {
					if (value.length() == 0) {
						WebUtil.printFinshJson(1, "\u8bf7\u8f93\u5165IP\u5730\u5740", response);
						return;
					}
					if (eqIpSet == null) {
						eqIpSet = basicSettingService.getAllEquipmentIpSetMap(carparkId, projectId,commonDaoService);
					}
					// The address may already belong to this same equipment number. It is rejected
					// only when another equipment number or a host already uses it. The IP map is
					// loaded once, on the first "ip" key.
					if (eqIpSet.containsKey(value) && !eqNo.equals(eqIpSet.get(value))) {

						String equipmentNo = eqIpSet.get(value);
						String eqName = "\u4e0e\u8bbe\u5907";
						if (equipmentNo != null && equipmentNo.length() > 0) {
							CarparkEquipment eq1 = commonDaoService.selectOne(
									new SearchParam().setQueryFields(new String[] { "equipment_name" })
											.addEQ("carpark_id", carparkId).addEQ("project_id", projectId)
											.addEQ("equipment_no", equipmentNo),
									CarparkEquipment.class);
							if (eq1 != null) {
								eqName = new StringBuilder(eqName).append("[").append(eq1.getEquipment_name()).append("]").toString();
							}
						}
						WebUtil.printFinshJson(1, new StringBuilder(eqName).append("IP\u51b2\u7a81\uff01\u8bf7\u91cd\u65b0\u5206\u914d!").toString(),
								response);
						return;
					}
					List<CarparkHost> hostList = commonDaoService
							.selectList(
									new SearchParam().setQueryFields(new String[] { "host_name" }).addEQ("carpark_id", carparkId).addEQ("project_id", projectId)
											.addEQ("host_ip", value),
									CarparkHost.class, null);
					if (hostList != null && !hostList.isEmpty()) {

						WebUtil.printFinshJson(1,
								new StringBuilder("\u4e0e\u4e3b\u673a\u3010").append(hostList.get(0).getHost_name()).append("\u3011IP\u51b2\u7a81\uff01\u8bf7\u91cd\u65b0\u5206\u914d!")
										.toString(),
								response);
						return;
					}
				}
				// Every value goes through ServiceUtil.getString with limit 255 before it is
				// compared or stored.
				rconfigMap.put(key, ServiceUtil.getString(value, 255));
			}
		}
		boolean paramsChanged = false;
		List<CarparkEquipmentConfig> dbEqConfigList = commonDaoService.selectList(
				new SearchParam().addEQ("equipment_no", eqNo).addEQ("carpark_id", carparkId).addEQ("project_id", projectId), CarparkEquipmentConfig.class,
				null);
		List<Long> delConfigIds = null;
		List<KeyValueEntry<Long, String>> updateConfigList = null;
		List<CarparkEquipmentConfig> addConfigList = null;
		if (dbEqConfigList != null && !dbEqConfigList.isEmpty()) {
			for (CarparkEquipmentConfig config : dbEqConfigList) {
				// Removing each matched key leaves rconfigMap holding only keys with no row yet.
				// Those keys become inserts below. A stored key missing from the request is
				// deleted.
				String value = rconfigMap.remove(config.getConfig_key());
				if (value == null) {
					if (delConfigIds == null) {
						delConfigIds = new LinkedList<Long>();
					}
					delConfigIds.add(config.getId());
					if (!paramsChanged) {
						paramsChanged = true;
					}
					continue;
				}

				// Определите, является ли ключом секретный ключ
				if (config.getConfig_key().endsWith(secretKeySuffix)) {
					String oldv = config.getConfig_value();
					String newV = value;
					if (newV.length() == 0) {
						// An empty submitted secret clears the stored one. It is queued when the
						// old value is null or non-empty, and skipped only when the old value is
						// already empty.
						if (oldv == null || oldv.length() > 0) {
							if (updateConfigList == null) {
								updateConfigList = new LinkedList<KeyValueEntry<Long, String>>();
							}
							updateConfigList.add(new KeyValueEntry<Long, String>(config.getId(), value));
							if (!paramsChanged) {
								paramsChanged = true;
							}
						}
						continue;
					}
					boolean updateV = true;
					if (oldv != null && oldv.length() > 0) {
						try {
							oldv = new String(BytesTool.unCompress(oldv), "UTF-8");
							char fillChar = '*';
							StringBuilder masked = new StringBuilder(oldv.length());
							for (int i = 0; i < oldv.length(); i++) {
								masked.append(fillChar);
							}
							// A secret comes back from the form either as the stored plaintext or
							// as a row of '*' as long as the decoded stored value. Either one
							// means "unchanged", so no update is queued. For example, a stored
							// secret decoding to "abc" and a submitted "***" leaves the row as it
							// is.
							if (newV.equals(masked.toString()) || newV.equals(oldv)) {
								updateV = false;
							}
						} catch (Exception e) {
						}
					}
					if (updateV) {
						// A '*' is refused in a changed secret so that a masked echo can never be
						// stored as the real secret. The same rule applies to new secrets below.
						if (newV.indexOf('*') != -1) {
							String paramName = null;
							if (driver != null) {
								List<EquipmentParameter> paramDefs = driver.getEquipmentDefinition().getParameterDefinition();
								for (EquipmentParameter paramDef : paramDefs) {
									if (config.getConfig_key().equals(paramDef.getParameterName())) {
										paramName = paramDef.getParameterNameDes();
										break;
									}
								}
							}
							if (paramName == null) {
								paramName = "\u79d8\u94a5";
							}
							WebUtil.printFinshJson(1, new StringBuilder(paramName).append("\u5305\u542b\u975e\u6cd5\u5b57\u7b26*").toString(), response);
							return;
						}
						// Secrets are stored compressed. The length check applies to the
						// compressed text, because that is what goes into the column, not to the
						// raw input.
						String v = BytesTool.compressBytes(newV.getBytes("UTF-8"));
						if (v.length() > 255) {
							String paramName = null;
							if (driver != null) {
								List<EquipmentParameter> paramDefs = driver.getEquipmentDefinition().getParameterDefinition();
								for (EquipmentParameter paramDef : paramDefs) {
									if (config.getConfig_key().equals(paramDef.getParameterName())) {
										paramName = paramDef.getParameterNameDes();
										break;
									}
								}
							}
							if (paramName == null) {
								paramName = "\u79d8\u94a5";
							}
							WebUtil.printFinshJson(1, new StringBuilder(paramName).append("\u5b57\u7b26\u5ea6\u8fc7\u957f").toString(), response);
							return;
						}
						if (updateConfigList == null) {
							updateConfigList = new LinkedList<KeyValueEntry<Long, String>>();
						}
						updateConfigList.add(new KeyValueEntry<Long, String>(config.getId(), v));
						if (!paramsChanged) {
							paramsChanged = true;
						}
					}
					continue;
				}
				if (!value.equals(config.getConfig_value())) {
					if (updateConfigList == null) {
						updateConfigList = new LinkedList<KeyValueEntry<Long, String>>();
					}
					updateConfigList.add(new KeyValueEntry<Long, String>(config.getId(), value));
					if (!paramsChanged) {
						paramsChanged = true;
					}
				}
			}
		}
		if (rconfigMap != null && !rconfigMap.isEmpty()) {
			if (addConfigList == null) {
				addConfigList = new LinkedList<CarparkEquipmentConfig>();
			}
			for (Map.Entry<String, String> configEntry : rconfigMap.entrySet()) {
				CarparkEquipmentConfig newConfig = new CarparkEquipmentConfig();
				newConfig.setCarpark_id(carparkId);
				newConfig.setConfig_key(configEntry.getKey());
				// New secret keys are compressed with the same '*' and length rules as updates. An
				// empty value is stored as empty, without compression.
				if (configEntry.getKey().endsWith(secretKeySuffix)) {
					if (configEntry.getValue().length() > 0) {
						if (configEntry.getValue().indexOf('*') != -1) {
							String paramName = null;
							if (driver != null) {
								List<EquipmentParameter> paramDefs = driver.getEquipmentDefinition().getParameterDefinition();
								for (EquipmentParameter paramDef : paramDefs) {
									if (configEntry.getKey().equals(paramDef.getParameterName())) {
										paramName = paramDef.getParameterNameDes();
										break;
									}
								}
							}
							if (paramName == null) {
								paramName = "\u79d8\u94a5";
							}
							WebUtil.printFinshJson(1, new StringBuilder(paramName).append("\u5305\u542b\u975e\u6cd5\u5b57\u7b26*").toString(), response);
							return;
						}
						String v = BytesTool.compressBytes(configEntry.getValue().getBytes("UTF-8"));
						if (v.length() > 255) {
							String paramName = null;
							if (driver != null) {
								List<EquipmentParameter> paramDefs = driver.getEquipmentDefinition().getParameterDefinition();
								for (EquipmentParameter paramDef : paramDefs) {
									if (configEntry.getKey().equals(paramDef.getParameterName())) {
										paramName = paramDef.getParameterNameDes();
										break;
									}
								}
							}
							if (paramName == null) {
								paramName = "\u79d8\u94a5";
							}
							WebUtil.printFinshJson(1, new StringBuilder(paramName).append("\u5b57\u7b26\u5ea6\u8fc7\u957f").toString(), response);
							return;
						}
						newConfig.setConfig_value(v);
					} else {
						newConfig.setConfig_value(configEntry.getValue());
					}
				} else {
					newConfig.setConfig_value(configEntry.getValue());
				}
				newConfig.setEquipment_no(eqNo);
				newConfig.setProject_id(projectId);
				addConfigList.add(newConfig);
				if (!paramsChanged) {
					paramsChanged = true;
				}
			}
		}
		
		// A sub-device must keep at least one channel in common with its parent equipment.
		// Otherwise the whole request is refused before anything is written.
		if (eq.getParent_equipment_no() != null && eq.getParent_equipment_no().length() > 0) {
			boolean found = false;
			List<CarparkChannelEquipment> parentChannelEqList = commonDaoService.selectList(new SearchParam().setQueryFields(new String[]{"channel_no"}).addEQ("equipment_no", eq.getParent_equipment_no()).addEQ("carpark_id", carparkId).addEQ("project_id", projectId).setOrerbySql("channel_no"), CarparkChannelEquipment.class, null);

			if (parentChannelEqList != null && !parentChannelEqList.isEmpty()) {
				for(CarparkChannelEquipment parentChannel:parentChannelEqList) {
					if (channelNoSet.contains(parentChannel.getChannel_no())) {
						found = true;
						break;
					}
				}
			}
			if(!found) {
				WebUtil.printFinshJson(1, "\u4ece\u8bbe\u5907\u7684\u901a\u9053\u5fc5\u987b\u4e0e\u4e3b\u8bbe\u5907\u7684\u901a\u9053\u4fdd\u6301\u4e00\u81f4", response);
				return;
			}
		}
		Set<String> allEqNos = new HashSet<String>();
		allEqNos.add(eqNo);
		
		
		// This session is only used to collect the sub-equipment numbers into allEqNos, which
		// already holds eqNo, starting at depth 0. It is closed before the write session opens.
		SqlSession session = commonDaoService.openSqlSession();
		try {
			addSubEquipmentNos(allEqNos, eqNo, session,carparkId,projectId,commonDaoService,0);
		} finally {
			session.close();
		}
		List<KeyValueEntry<String, String>> delChannelEqNoList = new LinkedList<KeyValueEntry<String, String>>();
		List<CarparkChannelEquipment> addChannelEqNoList = new LinkedList<CarparkChannelEquipment>();

		// The description is built from the old name, before anything is written. Each kind of
		// change adds its own clause.
		StringBuilder opDesc = new StringBuilder(128);
		opDesc.append("\u4fee\u6539\u8bbe\u5907(").append(eq.getEquipment_name()).append(")");
		if (!equipmentName.equals(eq.getEquipment_name())) {
			opDesc.append(",\u540d\u79f0\u53d8\u66f4\u4e3a").append(equipmentName);
		}
		if (equipmentUse != eq.getEquipment_use()) {
			opDesc.append(",\u4fee\u6539\u4e86\u8bbe\u5907\u7528\u9014");
		}
		

		boolean updateChannel =false;
		List<CarparkChannelEquipment> chEqList = commonDaoService.selectList(new SearchParam().setQueryFields(new String[]{"id","channel_no","equipment_no"}).addEQ("equipment_no", eqNo).addEQ("carpark_id", carparkId).addEQ("project_id", projectId), CarparkChannelEquipment.class, null);
		if(chEqList != null && !chEqList.isEmpty()) {
			
			for(CarparkChannelEquipment channelEq:chEqList) {

				// Channels that are already linked are removed from channelNoSet. After this loop
				// the set holds only channels to add.
				if(channelNoSet.contains(channelEq.getChannel_no())) {
					channelNoSet.remove(channelEq.getChannel_no());
					continue;
				}
				// Unlinking a channel removes the link for this equipment and for every number in
				// allEqNos, so the sub-devices follow the parent.
				for(String vls:allEqNos) {
					delChannelEqNoList.add(new KeyValueEntry<String,String>(channelEq.getChannel_no(),vls));
					if(!updateChannel) {
						updateChannel = true;
					}	
				}
				
			}
		}
		
		if(!channelNoSet.isEmpty()) {
			for(String addChannelNo:channelNoSet) {
				for(String vls:allEqNos) {

					// Sub-devices skip a channel they are already linked to. eqNo itself needs no
					// count, because every channel left in channelNoSet was unlinked for it.
					if (!vls.equals(eqNo)) {
						long co = commonDaoService.selectCount(new SearchParam(commonDaoService.getTableName(CarparkChannelEquipment.class)).addEQ("carpark_id", carparkId).addEQ("project_id", projectId).addEQ("equipment_no", vls).addEQ("channel_no", addChannelNo));
						if(co>0) {
							continue;
						}
					}
					CarparkChannelEquipment newE =new CarparkChannelEquipment();
					newE.setCarpark_id(carparkId);
					newE.setChannel_no(addChannelNo);
					newE.setEquipment_no(vls);
					newE.setProject_id(projectId);
					addChannelEqNoList.add(newE);
					if(!updateChannel) {
						updateChannel = true;
					}	
				}
			}
		}
		if(updateChannel) {
			opDesc.append(",\u4fee\u6539\u4e86\u6240\u5c5e\u7ba1\u7406\u901a\u9053");
		}
		
		
		
		if (paramsChanged) {
			opDesc.append(",\u4fee\u6539\u4e86\u914d\u7f6e\u53c2\u6570");
		}
		// All inserts, deletes, updates and the operation log share one session. A failure at any
		// point rolls back everything and rethrows, so no partial change is committed.
		session = commonDaoService.openSqlSession();
		try {

			boolean insertLog = false;

			Date now = ServiceUtil.getNow();
			
			if (addChannelEqNoList != null && !addChannelEqNoList.isEmpty()) {
				for (CarparkChannelEquipment channelEq : addChannelEqNoList) {
					channelEq.setLast_updated_time(now);
					// Every new row takes its id from the "ck_common_seq" sequence before insert.
					channelEq.setId(commonDaoService.getSequece("ck_common_seq"));
					commonDaoService.insert(session,channelEq);
					if (!insertLog) {
						insertLog = true;
					}
				}
			}
			if (delChannelEqNoList != null && !delChannelEqNoList.isEmpty()) {
				for (KeyValueEntry<String, String> channelEq : delChannelEqNoList) {
					commonDaoService.delete(session,new SearchParam(commonDaoService.getTableName(CarparkChannelEquipment.class)).addEQ("channel_no", channelEq.getKey()).addEQ("equipment_no", channelEq.getValue()).addEQ("carpark_id", carparkId).addEQ("project_id", projectId));
					if (!insertLog) {
						insertLog = true;
					}
				}
			}
			if (delConfigIds != null && !delConfigIds.isEmpty()) {
				
				SearchParam deleteConfigParam = new SearchParam(commonDaoService.getTableName(CarparkEquipmentConfig.class));
				// A single id uses an equality match, and several ids use an IN list. Both delete
				// only the rows collected in delConfigIds.
				if(delConfigIds.size()==1) {
					deleteConfigParam.addEQ("id", delConfigIds.get(0));
				}else {
					deleteConfigParam.addINList("id", delConfigIds);
				}
				
				commonDaoService.delete(session,deleteConfigParam);
				if (!insertLog) {
					insertLog = true;
				}
			}
			if (updateConfigList != null && !updateConfigList.isEmpty()) {
				CommonParam updateP = null;
				for (KeyValueEntry<Long, String> updateValue : updateConfigList) {
					updateP = new CommonParam(commonDaoService.getTableName(CarparkEquipmentConfig.class));
					updateP.addEQ("id", updateValue.getKey());
					updateP.addUpdate("config_value", updateValue.getValue());
					updateP.addUpdate("last_updated_time", now);
					commonDaoService.update(session,updateP);
					if (!insertLog) {
						insertLog = true;
					}
				}
			}
			if (addConfigList != null && !addConfigList.isEmpty()) {
				for (CarparkEquipmentConfig newConfig : addConfigList) {
					newConfig.setLast_updated_time(now);
					newConfig.setId(commonDaoService.getSequece("ck_common_seq"));
					commonDaoService.insert(session,newConfig);
					if (!insertLog) {
						insertLog = true;
					}
				}
			}

			// Only changed fields are set on a fresh object with this id. An unchanged name or use
			// is never rewritten.
			boolean updateEq = false;
			CarparkEquipment updateEquipment = new CarparkEquipment();
			if (!equipmentName.equals(eq.getEquipment_name())) {
				updateEq = true;
				updateEquipment.setEquipment_name(equipmentName);
			}
			if (equipmentUse != eq.getEquipment_use()) {
				updateEq = true;
				updateEquipment.setEquipment_use(equipmentUse);
			}
			if (updateEq) {
				updateEquipment.setId(eq.getId());
				updateEquipment.setLast_updated_time(now);
				commonDaoService.updateByPrimeryKey(session,updateEquipment);
				if (!insertLog) {
					insertLog = true;
				}
			}
			
			// The log is written only when at least one row was changed. A request that changes
			// nothing still returns success but leaves no log entry.
			if (insertLog) {
				WebUtil.insertCarparkOperationLog(session, request, Constants.LOG_OP_CAT_6, Constants.LOG_OP_TYPE_CAT_6_2,
						opDesc.toString());
			}		
			
			session.commit();
		} catch (Exception e) {
			session.rollback();
			throw e;
		} finally {
			session.close();
		}
		WebUtil.printFinshJson(0, "\u64cd\u4f5c\u6210\u529f", response);
	}


}
