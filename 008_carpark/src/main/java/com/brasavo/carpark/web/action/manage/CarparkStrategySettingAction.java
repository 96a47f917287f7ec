/*
 * Serves a management page that lists the carpark's configurable strategy settings and saves edits
 * to them one setting at a time. The display handler picks a scope from the xtabid tab (channel
 * plus passport type, channel only, passport type only, or the whole carpark). It asks
 * StrategyDefine which settings exist in that scope, overlays the values stored as CarparkStrategy
 * rows, and hands the rows to the carparkStrategy template. Each row carries a composite key built
 * by getStrategyId. The update handler parses that key back with toCarparkStrategy, checks it
 * against the current carpark and isDefinedStrategy, then inserts or updates the stored row, so
 * both handlers depend on the same comma-joined key order.
 */
package com.brasavo.carpark.web.action.manage;

import com.brasavo.carpark.StrategyDefine;
import com.brasavo.carpark.dto.CarparkChannel;
import com.brasavo.carpark.dto.CarparkPassportType;
import com.brasavo.carpark.dto.CarparkStrategy;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.carpark.language.L;
import com.brasavo.carpark.service.BasicSettingService;
import com.brasavo.carpark.vo.DesKeyValueEntry;
import com.brasavo.carpark.web.LeftMenu;
import com.brasavo.carpark.web.Permission;
import com.brasavo.carpark.web.WebUtil;
import com.brasavo.carpark.web.WritePermission;
import com.brasavo.framework.KeyValueEntry;
import com.brasavo.framework.dao.CommonDaoService;
import com.brasavo.framework.dao.SearchParam;
import com.brasavo.framework.web.Action;
import com.brasavo.framework.web.Path;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 停车场策略设置
 */
@Action("/manage")
public class CarparkStrategySettingAction {

	@Permission("[{menuWebSystemSettings}] - [{menuWebBusinessSettings}] - [{menuSystemPolicySettings}] - ({permissionQuery})")
	@LeftMenu(name = "{menuSystemPolicySettings}", parent_name = "{menuWebBusinessSettings}", order = 124)
	@Path("/showCarparkStrategy.action")
	public void showCarparkStrategy(HttpServletRequest request, HttpServletResponse response) throws Exception {
		// A missing op renders only the page shell and "showDataList" builds the rows; any other
		// op value matches neither branch, so the method returns without calling anything.
		String op = request.getParameter("op");
		if (op == null) {
			// 显示空页面
			WebUtil.showMainContentWithHead(L.get("menuSystemPolicySettings"), "carparkStrategy", request, response);
			return;
		} else if ("showDataList".equals(op)) {
			StrategyDefine strategyDefine = ServiceUtil.getServiceContext().getStrategyDefineRegister();
			String x = request.getParameter("xtabid");
			List<DesKeyValueEntry<String, String>> defineList;
			// Each tab fills only the scope parts it uses and leaves the rest empty. The same
			// values feed both the database filter and the row keys, so an unused scope part is
			// matched and keyed as an empty string. For example, tab 2 with channel C1 in carpark
			// 5 gives keys like "5,,C1,,,name".
			String channelNo0 = "";
			String passportTypeNo0 = "";
			String carTypeNo0 = "";
			String areaNo0 = "";
			if ("1".equals(x)) {
				// 渠道/客票类型 策略
				String channelNo = request.getParameter("channelNo");
				String passportTypeNo = request.getParameter("passportTypeNo");
				// 获取当前输入输出渠道列表
				BasicSettingService basicSettingService = (BasicSettingService) ServiceUtil.getServiceContext()
						.getService(BasicSettingService.class);
				List<CarparkChannel> channelList = basicSettingService.getChannelListFromCache();
				// With no channels there is nothing to scope by, so the template is shown without
				// a dataList attribute.
				if (channelList == null || channelList.isEmpty()) {
					// 未设置渠道信息
					WebUtil.dispathTemplatePage("carparkStrategy", request, response);
					return;
				}
				// 获取客票类型
				List<CarparkPassportType> passportTypeList = basicSettingService.getPassportTypeListFromCache();
				if (passportTypeList == null || passportTypeList.isEmpty()) {
					// 未设置客票类型信息
					WebUtil.dispathTemplatePage("carparkStrategy", request, response);
					return;
				}
				// The first channel is the default, and the requested channelNo replaces it only
				// if it is in the list. A stale or forged value such as "X9" therefore falls back
				// to the first channel rather than reaching StrategyDefine.
				String selectedChannelNo = channelList.get(0).getChannel_no();
				if (channelNo != null && channelNo.length() > 0) {
					for (CarparkChannel ch : channelList) {
						if (channelNo.equals(ch.getChannel_no())) {
							selectedChannelNo = channelNo;
							break;
						}
					}
				}

				String selectedPassportTypeNo = passportTypeList.get(0).getPassport_type_no();
				if (passportTypeNo != null && passportTypeNo.length() > 0) {
					for (CarparkPassportType t : passportTypeList) {
						if (passportTypeNo.equals(t.getPassport_type_no())) {
							selectedPassportTypeNo = passportTypeNo;
							break;
						}
					}
				}
				// The selector lists and the current selections are exposed so the template can
				// redraw both drop-downs with the chosen entries marked.
				request.setAttribute("selectedPassportTypeNo", selectedPassportTypeNo);
				request.setAttribute("passportTypeList", passportTypeList);

				request.setAttribute("selectedChannelNo", selectedChannelNo);
				request.setAttribute("channelList", channelList);
				defineList = strategyDefine.newChannelPassportTypeStrategyList(selectedChannelNo, selectedPassportTypeNo);
				channelNo0 = selectedChannelNo;
				passportTypeNo0 = selectedPassportTypeNo;
			} else if ("2".equals(x)) {
				// 渠道策略
				String channelNo = request.getParameter("channelNo");
				// 获取当前输入输出渠道列表
				BasicSettingService basicSettingService = (BasicSettingService) ServiceUtil.getServiceContext()
						.getService(BasicSettingService.class);
				List<CarparkChannel> channelList = basicSettingService.getChannelListFromCache();
				if (channelList == null || channelList.isEmpty()) {
					// 未设置渠道信息
					WebUtil.dispathTemplatePage("carparkStrategy", request, response);
					return;
				}
				String selectedChannelNo = channelList.get(0).getChannel_no();
				if (channelNo != null && channelNo.length() > 0) {
					for (CarparkChannel ch : channelList) {
						if (channelNo.equals(ch.getChannel_no())) {
							selectedChannelNo = channelNo;
							break;
						}
					}
				}
				request.setAttribute("selectedChannelNo", selectedChannelNo);
				request.setAttribute("channelList", channelList);
				defineList = strategyDefine.newChannelStrategyList(selectedChannelNo);
				channelNo0 = selectedChannelNo;
			} else if ("3".equals(x)) {
				// 客票类型策略
				String passportTypeNo = request.getParameter("passportTypeNo");
				BasicSettingService basicSettingService = (BasicSettingService) ServiceUtil.getServiceContext()
						.getService(BasicSettingService.class);
				// 获取客票类型
				List<CarparkPassportType> passportTypeList = basicSettingService.getPassportTypeListFromCache();
				if (passportTypeList == null || passportTypeList.isEmpty()) {
					// 未设置客票类型信息
					WebUtil.dispathTemplatePage("carparkStrategy", request, response);
					return;
				}
				// LinkedHashMap keeps the cached passport type order, so the first type that has
				// settings becomes the default. Types with no defined settings are dropped, so the
				// tab offers only types that have something to edit.
				Map<CarparkPassportType, List<DesKeyValueEntry<String, String>>> xmap = new LinkedHashMap<>();
				for (CarparkPassportType t : passportTypeList) {
					List<DesKeyValueEntry<String, String>> v = strategyDefine.newPassportTypeStrategyList(t
							.getPassport_type_no());
					if (v == null || v.isEmpty()) {
						continue;
					}
					xmap.put(t, v);
				}
				if (xmap.isEmpty()) {
					WebUtil.dispathTemplatePage("carparkStrategy", request, response);
					return;
				}
				// The selector list is rebuilt from the kept types, so the page never offers a
				// passport type whose settings list would be empty.
				passportTypeList = new ArrayList<>(xmap.keySet());
				CarparkPassportType selectedPassportType = passportTypeList.get(0);
				if (passportTypeNo != null && passportTypeNo.length() > 0) {
					for (CarparkPassportType t : passportTypeList) {
						if (passportTypeNo.equals(t.getPassport_type_no())) {
							selectedPassportType = t;
							break;
						}
					}
				}

				request.setAttribute("selectedPassportTypeNo", selectedPassportType.getPassport_type_no());
				request.setAttribute("passportTypeList", passportTypeList);

				defineList = xmap.get(selectedPassportType);
				passportTypeNo0 = selectedPassportType.getPassport_type_no();
			} else if ("4".equals(x)) {
				// 停车场策略
				defineList = strategyDefine.newCarparkStrategyList();
				// Only the user with code "admin" sees the extra regVehicleNumLimit setting,
				// defaulting to "-1". isDefinedStrategy applies the same check, so only that user
				// can save it.
				if ("admin".equals(WebUtil.getLoginManageUser(request).getUser_code())) {
					defineList.add(new DesKeyValueEntry<String, String>("regVehicleNumLimit", //
							L.get("prolicyName_regVehicleLimit"), //
							"-1", L.get("prolicyDesc_regVehicleLimit"), null));
				}
			} else {
				WebUtil.dispathTemplatePage("carparkStrategy", request, response);
				return;
			}
			// An unknown tab or a scope with no defined settings renders the template without
			// rows.
			if (defineList == null || defineList.isEmpty()) {
				WebUtil.dispathTemplatePage("carparkStrategy", request, response);
				return;
			}
			//从数据库查询设置的值
			CommonDaoService commonDaoService = (CommonDaoService) ServiceUtil.getServiceContext().getService(
					CommonDaoService.class);
			Integer project_id = ServiceUtil.getServiceContext().getProjectId();
			Integer carpark_id = ServiceUtil.getServiceContext().getCarparkId();
			// The filter pins every scope column, including the empty ones, so rows saved for
			// other channels, passport types or the carpark-wide scope are not mixed into this
			// tab.
			SearchParam searchParam = new SearchParam().addEQ("carpark_id", carpark_id).addEQ("project_id", project_id);
			searchParam.addEQ("channel_no", channelNo0).addEQ("passport_type_no", passportTypeNo0);
			searchParam.addEQ("area_no", areaNo0).addEQ("car_type_no", carTypeNo0);
			// Rows come back in id order, so when several rows share one key the later put below
			// wins and the page shows the most recently created row's value.
			searchParam.setOrerbySql("id");
			List<CarparkStrategy> dbStryegyList = commonDaoService.selectList(searchParam, CarparkStrategy.class, null);
			Map<String, String> vmap = new HashMap<>();
			if (dbStryegyList != null && !dbStryegyList.isEmpty()) {
				for (CarparkStrategy s : dbStryegyList) {
					// Stored empty values are skipped, so such a setting shows its default as if
					// it had never been saved.
					if (s.getStrategy_value() == null || s.getStrategy_value().length() <= 0) {
						continue;
					}
					// The key is rebuilt from the row's own scope columns but with the current
					// carpark id, so it equals the key computed for the matching definition
					// further down.
					vmap.put(//
							getStrategyId(s.getStrategy_name(), //
									carpark_id, s.getArea_no(), //
									s.getChannel_no(), s.getPassport_type_no(), //
									s.getCar_type_no()), //
							s.getStrategy_value());
				}
			}
			//转化成页面显示
			List<Map<String, Object>> defineList0 = new ArrayList<>(defineList.size());
			for (DesKeyValueEntry<String, String> entry : defineList) {
				// Definitions without a name cannot form a key and are left off the page.
				if (entry.getKey() == null || entry.getKey().length() == 0) {
					continue;
				}
				String key = getStrategyId(entry.getKey(), carpark_id, areaNo0, channelNo0, passportTypeNo0, carTypeNo0);
				Map<String, Object> displayMap = new HashMap<>();
				displayMap.put("key", key);
				displayMap.put("keyName", entry.getKeyDes() == null ? "" : entry.getKeyDes());
				displayMap.put("des", entry.getValueDes() == null ? "" : entry.getValueDes());
				List<KeyValueEntry<String, String>> selectList = entry.getSelectList();
				// For settings with options, the stored value is used only if it is one of the
				// options, otherwise the default is used. Example: options "0" and "1", stored
				// "2", default "1" gives value "1" with that option's label as displayValue.
				if (selectList != null && !selectList.isEmpty()) {
					displayMap.put("selectList", selectList);
					KeyValueEntry<String, String> selectEntry = null;
					String dbSetValue = vmap.get(key);
					if (dbSetValue != null) {
						for (KeyValueEntry<String, String> z : selectList) {
							if (dbSetValue.equals(z.getKey())) {
								selectEntry = z;
								break;
							}
						}
					}
					if (selectEntry == null) {
						dbSetValue = entry.getValue();
						if (dbSetValue != null) {
							for (KeyValueEntry<String, String> z : selectList) {
								if (dbSetValue.equals(z.getKey())) {
									selectEntry = z;
									break;
								}
							}
						}
					}
					// When neither the stored value nor the default matches an option, the setting
					// is omitted from the page entirely.
					if (selectEntry == null) {//错误
						continue;
					}
					displayMap.put("value", selectEntry.getKey());
					displayMap.put("displayValue", selectEntry.getValue());
				} else {
					// For free-text settings, a non-empty stored value is shown as both value and
					// display text, otherwise the default or "".
					String dbSetValue = vmap.get(key);
					if (dbSetValue != null && dbSetValue.length() > 0) {
						displayMap.put("value", dbSetValue);
						displayMap.put("displayValue", dbSetValue);
					} else {
						displayMap.put("value", entry.getValue() == null ? "" : entry.getValue());
						displayMap.put("displayValue", entry.getValue() == null ? "" : entry.getValue());
					}
				}
				defineList0.add(displayMap);
			}
			request.setAttribute("dataList", defineList0);
			WebUtil.dispathTemplatePage("carparkStrategy", request, response);
			return;
		}
	}

	/**
	 * Reverses getStrategyId by splitting on commas into carpark id, area, channel, passport type,
	 * car type and name. String.split drops trailing empty parts, so "5,,C1,,," yields only three
	 * parts and the index error is caught, returning null. A non-numeric carpark id likewise
	 * returns null, and any text after a sixth comma is ignored.
	 */
	private CarparkStrategy toCarparkStrategy(String key) {
		if (key == null) {
			return null;
		}
		if (key.length() == 0) {
			return null;
		}
		try {
			String[] ss = key.split(",");
			CarparkStrategy g = new CarparkStrategy();
			g.setCarpark_id(Integer.valueOf(ss[0]));
			g.setArea_no(ss[1]);
			g.setChannel_no(ss[2]);
			g.setPassport_type_no(ss[3]);
			g.setCar_type_no(ss[4]);
			g.setStrategy_name(ss[5]);
			// Rejects keys whose sixth part is present but empty, e.g. "5,,,,,,x".
			if (g.getStrategy_name().length() == 0) {
				return null;
			}
			return g;
		} catch (Exception ex) {
			return null;
		}
	}

	/**
	 * Chooses the definition list by which of channel and passport type are set, mirroring tabs 1
	 * to 4; area and car type play no part. The name must appear among the definitions, except
	 * regVehicleNumLimit in the carpark-wide scope, which is accepted only for the "admin" user.
	 */
	private boolean isDefinedStrategy(CarparkStrategy g, HttpServletRequest request) throws Exception {
		StrategyDefine strategyDefine = ServiceUtil.getServiceContext().getStrategyDefineRegister();
		String channelNo = g.getChannel_no() == null ? "" : g.getChannel_no();
		String passportTypeNo = g.getPassport_type_no() == null ? "" : g.getPassport_type_no();
		List<DesKeyValueEntry<String, String>> defineList;
		if (channelNo.length() > 0 && passportTypeNo.length() > 0) {
			defineList = strategyDefine.newChannelPassportTypeStrategyList(channelNo, passportTypeNo);
		} else if (channelNo.length() > 0) {
			defineList = strategyDefine.newChannelStrategyList(channelNo);
		} else if (passportTypeNo.length() > 0) {
			defineList = strategyDefine.newPassportTypeStrategyList(passportTypeNo);
		} else {
			defineList = strategyDefine.newCarparkStrategyList();
			if ("regVehicleNumLimit".equals(g.getStrategy_name())
					&& "admin".equals(WebUtil.getLoginManageUser(request).getUser_code())) {
				return true;
			}
		}
		if (defineList == null) {
			return false;
		}
		for (DesKeyValueEntry<String, String> entry : defineList) {
			if (g.getStrategy_name().equals(entry.getKey())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Nulls become 0 or "" so a row with null columns and a definition with empty scope produce
	 * the same key. Example: ("fee", 5, null, "C1", "P2", null) gives "5,,C1,P2,,fee".
	 */
	private String getStrategyId(String key, //
			Integer carparkId, String areaNo, //
			String channelNo, String passportTypeNo, //
			String carTypeNo) {
		StringBuilder sbr = new StringBuilder(128);
		if (carparkId == null) {
			carparkId = 0;
		}
		sbr.append(carparkId);
		if (areaNo == null) {
			areaNo = "";
		}
		sbr.append(',').append(areaNo);
		if (channelNo == null) {
			channelNo = "";
		}
		sbr.append(',').append(channelNo);
		if (passportTypeNo == null) {
			passportTypeNo = "";
		}
		sbr.append(',').append(passportTypeNo);
		if (carTypeNo == null) {
			carTypeNo = "";
		}
		sbr.append(',').append(carTypeNo);
		sbr.append(',').append(key);
		return sbr.toString();
	}

	@WritePermission
	@Permission("[{menuWebSystemSettings}] - [{menuWebBusinessSettings}] - [{menuSystemPolicySettings}] - ({permissionModify})")
	@Path("/updateCarparkStrategy.action")
	public void updateCarparkStrategy(HttpServletRequest request, HttpServletResponse response) throws Exception {
		// Checks run in order: key present, value length, key parseable, key carpark matches the
		// current one, and setting defined. Each failure answers code 1 without touching the
		// database.
		String key = request.getParameter("key");
		if (key == null || key.length() == 0) {
			WebUtil.printFinshJson(1, "Missing key", response);
			return;
		}
		String value = request.getParameter("value");
		if (value == null) {
			value = "";
		} else {
			value = value.trim();
		}
		// Double quotes are stripped after trimming, and the limit is 255 UTF-8 bytes, not
		// characters. For example, 100 Chinese characters take 300 bytes and are rejected.
		value = value.replaceAll("\"", "");
		if (value.getBytes("UTF-8").length > 255) {
			WebUtil.printFinshJson(1, L.get("tipEnteredValueTooLong"), response);
			return;
		}
		CarparkStrategy g = toCarparkStrategy(key);
		if (g == null) {
			WebUtil.printFinshJson(1, "Invalid key", response);
			return;
		}
		CommonDaoService commonDaoService = (CommonDaoService) ServiceUtil.getServiceContext().getService(
				CommonDaoService.class);
		Integer project_id = ServiceUtil.getServiceContext().getProjectId();
		Integer carpark_id = ServiceUtil.getServiceContext().getCarparkId();
		// A key built for another carpark is refused even if it parses, so one carpark's page
		// cannot write another's settings.
		if (g.getCarpark_id().intValue() != carpark_id.intValue()) {
			WebUtil.printFinshJson(1, "Invalid key", response);
			return;
		}
		if (!isDefinedStrategy(g, request)) {
			WebUtil.printFinshJson(1, "Invalid key", response);
			return;
		}
		//从数据库查询设置的值
		SearchParam searchParam = new SearchParam().addEQ("carpark_id", carpark_id).addEQ("project_id", project_id);
		searchParam.addEQ("channel_no", g.getChannel_no()).addEQ("passport_type_no", g.getPassport_type_no());
		searchParam.addEQ("area_no", g.getArea_no()).addEQ("car_type_no", g.getCar_type_no())
				.addEQ("strategy_name", g.getStrategy_name());
		searchParam.setOrerbySql("id");
		List<CarparkStrategy> dbStryegyList = commonDaoService.selectList(searchParam, CarparkStrategy.class, null);
		CarparkStrategy exist = null;
		if (dbStryegyList != null && !dbStryegyList.isEmpty()) {
			// 取最后一条记录
			for (CarparkStrategy l : dbStryegyList) {
				exist = l;
			}
		}
		Date now = ServiceUtil.getNow();
		// A new row reuses the scope fields already parsed into g and takes its id from the named
		// sequence before insertion.
		if (exist == null) {
			g.setCreated_time(now);
			g.setId(commonDaoService.getSequece("ck_common_seq"));
			g.setLast_updated_time(now);
			g.setProject_id(project_id);
			g.setStrategy_value(value);
			commonDaoService.insert(g);
		} else if (!value.equals(exist.getStrategy_value())) {
			CarparkStrategy ud = new CarparkStrategy();
			ud.setId(exist.getId());
			ud.setStrategy_value(value);
			ud.setLast_updated_time(now);
			commonDaoService.updateByPrimeryKey(ud);
		}
		// Success is reported both when a row was written and when the value was already equal.
		WebUtil.printFinshJson(0, "Success", response);
	}

}
