package com.brasavo.carpark.web.action.manage;
import com.brasavo.carpark.dto.CarparkEquipmentConfig;
import com.brasavo.carpark.dto.CarparkHost;
import com.brasavo.carpark.equipment.EquipmentDefinition;
import com.brasavo.carpark.equipment.EquipmentParameter;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.carpark.service.BasicSettingService;
import com.brasavo.framework.KeyValueEntry;
import com.brasavo.framework.dao.CommonDaoService;
import com.brasavo.framework.dao.SearchParam;
import com.brasavo.framework.web.Action;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.servlet.http.HttpServletRequest;

@Action("/manage")
public class CarparkEquipmentSettingAction {

	private void setEqParamToPage(HttpServletRequest request,
			EquipmentDefinition definition, CommonDaoService commonDaoService,
			Integer carpark_id, Integer project_id) {
		Map<Integer, String> useMap = definition.getUseMap();
		int defaultUse = definition.getDefaultUse();
		// The use selector is exposed only when there is more than one use; with a single use only
		// defaultUse reaches the page.
		if (useMap != null && !useMap.isEmpty() && useMap.size() > 1) {
			request.setAttribute("useMap", useMap);
		}
		request.setAttribute("defaultUse", defaultUse);
		List<EquipmentParameter> paramList = definition
				.getParameterDefinition();
		// Filled while the loop runs and already placed on the request, so the page sees every
		// group even though the map is populated afterwards; LinkedHashMap keeps groups in
		// first-seen use order.
		Map<Integer, List<Map<String, Object>>> useParamListMap = new LinkedHashMap<Integer, List<Map<String, Object>>>();
		request.setAttribute("useParamListMap", useParamListMap);
		if (paramList != null && !paramList.isEmpty()) {
			Integer display_count = null;
			Set<String> allIpset = null;
			Set<String> showhideDivByValueIds = null;
			// Keyed by parameter name so a later child parameter can find its parent's map; a
			// parent must come before its children in the list or the link is skipped.
			Map<String, Map<String, Object>> configKeyValue = new LinkedHashMap<String, Map<String, Object>>();
			for (EquipmentParameter param : paramList) {
				if (param.getParameterName() == null
						|| param.getParameterName().length() == 0
						|| param.getParameterNameDes() == null
						|| param.getParameterNameDes().length() == 0) {
					continue;
				}
				Map<String, Object> paramMap = new HashMap<String, Object>();
				configKeyValue.put(param.getParameterName(), paramMap);
				paramMap.put("inputType",
						String.valueOf(param.getInputType()));
				paramMap.put("paramKey", param.getParameterName());
				paramMap.put("paramName", param.getParameterNameDes());

				if (param.getInputType() == 1) {
					// 选择列表
					List<KeyValueEntry<String, String>> selectList = param
							.getParameterSelectValues();
					if (selectList == null) {
						selectList = new LinkedList<KeyValueEntry<String, String>>();
					}
					paramMap.put("selectList", selectList);
				}

				paramMap.put("paramValueDes",
						param.getParameterValueDes() == null ? ""
								: param.getParameterValueDes());

				if ("ip".equals(param.getParameterName())) {
					// ip需要设置不重复的值
					String basicIp = ((CarparkHost) ServiceUtil.getServiceContext()
							.getDBConfigCache().getHostsMap()
							.get(ServiceUtil.getServiceContext().getLocalHostNo()))
							.getHost_ip();
					// The set of taken IPs is loaded once per call from saved configs, host IPs
					// and the local host IP, then reused for every later "ip" parameter.
					if (allIpset == null) {
						allIpset = new HashSet<String>();
						List<CarparkEquipmentConfig> list = commonDaoService
								.selectList(
										new SearchParam()
												.setQueryFields(new String[]{"config_value"})
												.addEQ("config_key", "ip")
												.addEQ("carpark_id", carpark_id)
												.addEQ("project_id", project_id),
										CarparkEquipmentConfig.class, null);
						if (list != null && !list.isEmpty()) {
							for (CarparkEquipmentConfig config : list) {
								if (config.getConfig_value() != null
										&& config.getConfig_value().length() > 0) {
									allIpset.add(config.getConfig_value());
								}
							}
						}
						List<CarparkHost> hostList = commonDaoService
								.selectList(
										new SearchParam()
												.setQueryFields(new String[]{"host_ip"})
												.addEQ("carpark_id",carpark_id)
												.addEQ(
														"project_id",project_id),
										CarparkHost.class, null);
						if (hostList != null && !hostList.isEmpty()) {
							for (CarparkHost host : hostList) {
								if (host.getHost_ip() != null
										&& host.getHost_ip().length() > 0) {
									allIpset.add(host.getHost_ip());
								}
							}
						}
						allIpset.add(basicIp);
					}
					BasicSettingService basicSettingService = (BasicSettingService) ServiceUtil
							.getServiceContext().getService(
									BasicSettingService.class);
					String ip = basicSettingService.getAvailableIp(allIpset,
							basicIp);
					// Each IP handed out is added to the set, so two "ip" parameters on one page
					// never get the same default; a null result becomes an empty default and
					// reserves nothing.
					if (ip == null) {
						ip = "";
					} else {
						allIpset.add(ip);
					}
					paramMap.put("defaultValue", ip);
				} else {
					paramMap.put("defaultValue",
							param.getParameterDefaultValue() == null ? ""
									: param.getParameterDefaultValue());
				}

				// display_position_ parameters are only wrapped if they come after display_count
				// in the list, since display_count is still null before it.
				if ("display_count".equals(param.getParameterName())) {
					// 屏幕数参数处理
					List<KeyValueEntry<String, String>> selectList = param
							.getParameterSelectValues();
					if (selectList != null && !selectList.isEmpty()) {
						// 先算出屏幕数是多少
						int maxIndex = -1;
						for (KeyValueEntry<String, String> option : selectList) {
							try {
								int num = Integer.parseInt(option.getKey());
								if (num > maxIndex) {
									maxIndex = num;
								}
							} catch (Exception e) {
							}
						}
						if (maxIndex >= 0) {
							display_count = maxIndex;
							paramMap.put("onchange",
									"showhideDivByValueCount('display_position_','"
											+ param.getParameterName() + "');");
						}
					}
				} else if (display_count != null
						&& param.getParameterName().startsWith(
								"display_position_")) {
					// 屏位置参数处理
					String className = null;
					// The first index whose prefix matches wins, so "display_position_10x" with a
					// count of 10 takes class display_position_1, not display_position_10.
					for (int i = 0; i <= display_count; i++) {
						String prefix = "display_position_" + i;
						if (param.getParameterName().startsWith(prefix)) {
							className = prefix;
							break;
						}
					}
					if (className != null) {
						paramMap.put(
								"addBefore",
								"<div class='" + className
										+ "' style='width: 100%'>");
						paramMap.put("addEnd", "</div>");
					}
				}

				if (param.getParentParameterKey() != null
						&& param.getParentParameterKey().length() > 0) {
					Map<String, Object> parentMap = configKeyValue.get(param
							.getParentParameterKey());
					if (parentMap != null) {
						@SuppressWarnings("unchecked")
						List<KeyValueEntry<String, String>> selectList = (List<KeyValueEntry<String, String>>) parentMap
								.get("selectList");
						String clsName = null;
						if (selectList != null && !selectList.isEmpty()) {
							for (KeyValueEntry<String, String> entry : selectList) {
								// The child's class is the parent key plus the first option key
								// that prefixes the child name, for example parent "mode" with
								// option "2" gives class "mode2" for "mode2_speed".
								if (param.getParameterName().startsWith(
										param.getParentParameterKey()
												+ entry.getKey())) {
									clsName = param.getParentParameterKey()
											+ entry.getKey();
									break;
								}
							}
						}
						if (clsName != null) {
							String divClassName = (String) paramMap
									.get("divClassName");
							if (divClassName == null) {
								divClassName = clsName;
							} else {
								divClassName += " " + clsName;
							}
							paramMap.put("divClassName", divClassName);
						}

						String onchange = (String) parentMap.get("onchange");
						String parentOnchange = "showhideDivByValue('"
								+ param.getParentParameterKey() + "');";
						if (onchange == null) {
							onchange = parentOnchange;
						} else {
							// The parent's handler is appended only once however many children it
							// has, and is kept after any display_count handler already set.
							if (onchange.indexOf(parentOnchange) == -1) {
								onchange = onchange + parentOnchange;
							}
						}
						parentMap.put("onchange", onchange);

						if (showhideDivByValueIds == null) {
							showhideDivByValueIds = new HashSet<String>();
						}
						showhideDivByValueIds
								.add(param.getParentParameterKey());
					}
				}

				// A parameter with a null use is grouped under the null key.
				List<Map<String, Object>> uselist = useParamListMap
						.get(param.getUse());
				if (uselist == null) {
					uselist = new LinkedList<Map<String, Object>>();
					useParamListMap.put(param.getUse(), uselist);
				}
				uselist.add(paramMap);
			}
			// Set order is not defined, so the comma-joined parent ids may come out in any order.
			if (showhideDivByValueIds != null && !showhideDivByValueIds.isEmpty()) {
				StringBuilder joined = new StringBuilder();
				for (String divId : showhideDivByValueIds) {
					if (joined.length() > 0) {
						joined.append(',');
					}
					joined.append(divId);
				}
				request.setAttribute("showhideDivByValueStr", joined.toString());
			}
		}

	}

}
