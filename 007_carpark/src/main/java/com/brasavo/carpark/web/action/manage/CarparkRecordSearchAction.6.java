package com.brasavo.carpark.web.action.manage;

import com.brasavo.carpark.Constants;
import com.brasavo.carpark.dto.CarparkAttribute;
import com.brasavo.carpark.dto.CarparkPassRecord;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.carpark.service.ApplicationService;
import com.brasavo.carpark.web.LeftMenu;
import com.brasavo.carpark.web.Permission;
import com.brasavo.carpark.web.WebUtil;
import com.brasavo.framework.KeyValueEntry;
import com.brasavo.framework.web.Action;
import com.brasavo.framework.web.Path;
import java.text.SimpleDateFormat;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@Action("/manage")
public class CarparkRecordSearchAction {
	/**
	 * Builds a single line joined with '、' from whichever optional fields are present, and skips
	 * empty strings as well as nulls.
	 */
	private String getCarInfo(CarparkPassRecord record) {
		StringBuilder sbr = new StringBuilder(128);
		char separator = '、';
		sbr.append("车辆信息：");
		// The passport number is left out when the medium type is 6, and also when the medium type
		// is null.
		if(record.getMedium_type() != null && record.getMedium_type() != 6) {
			sbr.append(record.getPassport_number()).append(separator);
		}
		sbr.append(record.getPassport_type_name());
		
		if(record.getExit_car_type_name() != null && record.getExit_car_type_name().length() > 0) {
			sbr.append(separator).append(record.getExit_car_type_name());
		}
		if(record.getPlate_color() != null && record.getPlate_color().length() > 0) {
			sbr.append(separator).append(record.getPlate_color()).append("牌车"); 
		}
		
		if(record.getExit_valid_date() != null) {
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
			sbr.append(separator).append("出场有效期：").append(df.format(record.getExit_valid_date()));
		}
		
		// The balance is shown only when the pass type is 1.
		if(record.getPass_type() != null && record.getPass_type() == 1) {
			if(record.getExit_balance() != null) {
				sbr.append(separator).append("出场时余额：").append(record.getExit_balance());
			}
		}
		
		String pass_state = "";
		Integer pass_state_value = record.getPass_state_value();
		// Pass-state codes that are not listed leave pass_state empty, so no segment is appended
		// for them.
		if(pass_state_value != null && pass_state_value.intValue() > 0) {
			if(pass_state_value == 6) {
				pass_state = "黑名单车";
			} else if(pass_state_value == 7) {
				pass_state = "未启用";
			} else if(pass_state_value == 8) {
				pass_state = "已停用";
			} else if(pass_state_value == 4) {
				pass_state = "已过期";
			} else if(pass_state_value == 1) {
				pass_state = "无权限";
			} else if(pass_state_value == 9) {
				pass_state = "匹配上一入场记录";
			}
		}
		
		if(pass_state != null && pass_state.length() > 0) {
			sbr.append(separator);
			sbr.append(pass_state);
		}
		
		String car_owner_name = record.getCar_owner_name();
		String car_owner_addr = record.getCar_owner_addr();
		if(car_owner_name != null && car_owner_name.length() > 0) {
			sbr.append(separator);
			sbr.append("车主：").append(car_owner_name);
			if(car_owner_addr != null && car_owner_addr.length() > 0) {
				sbr.append('[').append(car_owner_addr).append(']');
			}
		}
		
		if(record.getCar_color() != null && record.getCar_color().length() > 0) {
			sbr.append(separator);
			// Appends "色" unless the colour string already ends with it.
			if(!record.getCar_color().endsWith("色")) {
				sbr.append(record.getCar_color() + "色");
			} else {
				sbr.append(record.getCar_color());
			}
		}
		if(record.getCar_logo() != null && record.getCar_logo().length() > 0) {
			// When a colour has been written, the logo follows it with no separator, so "白色" and
			// the logo read as one segment.
			if(record.getCar_color() == null || record.getCar_color().length() == 0) {
				sbr.append(separator);
			}
			sbr.append(record.getCar_logo());
		}
				
		// The exit remark is shown only for records that have an exit time.
		if(record.getExit_time() != null) {
			if(record.getExit_remark() != null && record.getExit_remark().length() > 0) {
				sbr.append(separator).append(record.getExit_remark());
			}
		}
		
		return sbr.toString();
	}
	
	/**
	 * The order of the checks sets priority, because only the first problem found is reported:
	 * exit network state, then the exit-recognised plate, then the missing entry, then the
	 * entry/exit plate mismatch, then the entry-recognised plate, then the entry network state.
	 */
	private String getExceptionInfo(CarparkPassRecord record) {
		Integer lanState = record.getExit_lan_state();
		if(lanState != null) {
			if(lanState == 1) {
				return "出场异常：车牌识别相机断线";
			} else if(lanState == 2) {
				return "出场异常：与服务器断开连接";
			} else if(lanState == 3) {
				return "出场异常：存在离线岗亭主机";
			}
		}
		// The camera-recognised plate takes precedence, and the OBU plate is used only when the
		// recognised plate is null or empty.
		String exitEqplate = record.getExit_reg_plate();
		if(exitEqplate == null || exitEqplate.length() == 0) {
			exitEqplate = record.getExit_obu_plate();
		}
		String exitPlate = record.getExit_plate();
		if(exitPlate == null) {
			exitPlate = "";
		}
		if(exitEqplate != null && exitEqplate.length() > 0) {
			if(!exitEqplate.equals(exitPlate)) {
				return "出口识别：" + exitEqplate + ",与出场车牌不一致";
			}
		}
		
		// This check has to stay after the exit-plate comparison, so that an exit mismatch is
		// still reported for a record that has no entry.
		if(record.getEnter_time() == null) {
			return "记录异常：无入场记录";
		}
		
		// Null plates are turned into "" so that two missing plates count as equal rather than as
		// a mismatch.
		String enterPlate = record.getEnter_plate();
		if(enterPlate == null) {
			enterPlate = "";
		}
		if(!enterPlate.equals(exitPlate)) {
			return "记录异常：出入车牌不一致";
		}
		
		String enterEqplate = record.getEnter_reg_plate();
		if(enterEqplate == null || enterEqplate.length() == 0) {
			enterEqplate = record.getEnter_obu_plate();
		}
		if(enterEqplate != null && enterEqplate.length() > 0) {
			if(!enterEqplate.equals(enterPlate)) {
				return "入口识别：" + enterEqplate + ",与入场车牌不一致";
			}
		}
		
		lanState = record.getEnter_lan_state();
		if(lanState != null) {
			if(lanState == 1) {
				return "入场异常：车牌识别相机断线";
			} else if(lanState == 2) {
				return "入场异常：与服务器断开连接";
			} else if(lanState == 3) {
				return "入场异常：存在离线岗亭主机";
			}
		}
		
		return "出入网络：正常";
	}
	
	/**
	 * Returns "无入场记录" when there is no entry time and an empty string while the car has not left;
	 * the duration is exit time minus entry time, truncated to whole seconds.
	 */
	private String getParkingTimeLen(CarparkPassRecord record) {
		if(record.getEnter_time() == null) {
			return "无入场记录";
		}
		if(record.getExit_time() == null) {
			return "";
		}
		
		ApplicationService appService = (ApplicationService) ServiceUtil.getServiceContext().getService(ApplicationService.class);
		// The int cast limits the span to about 68 years; a one-hour stay gives 3600000 ms and
		// therefore 3600 seconds. An exit time earlier than the entry time yields a negative
		// count.
		int sec = (int) TimeUnit.MILLISECONDS.toSeconds(record.getExit_time().getTime() - record.getEnter_time().getTime());
		return appService.getTimeLenSecDes(sec);
	}
	
	// plateLabel[0] is extended with a marker when the plate was modified or fuzzily matched
	private String getExitPassInfo(CarparkPassRecord record, String[] plateLabel) {
		if(record.getExit_time() == null) {
			return null;
		}
		
		if(record.getExit_plate() == null || record.getExit_plate().length() == 0) {
			return "出场放行：非车牌放行";
		}
		
		Integer exit_plate_source = record.getExit_plate_source();
		if(exit_plate_source != null) {
			if(exit_plate_source == 0) {
				return "出场放行：车牌识别";
			} else if(exit_plate_source == 1) {
				return "出场放行：人工放行";
			} else if(exit_plate_source == 2) {
				// The caller's array is updated in place, so plateLabel must have at least one
				// element, and that element is shown with the marker appended.
				String label = plateLabel[0];
				label += "[人工修改]";
				plateLabel[0] = label;
				String exit_reg_plate = record.getExit_reg_plate();
				if(exit_reg_plate != null && exit_reg_plate.length() > 0) {
					return "出场车牌识别：" + exit_reg_plate;
				}
				String exit_obu_plate = record.getExit_obu_plate();
				if(exit_obu_plate != null && exit_obu_plate.length() > 0) {
					return "出场ETC识别：" + exit_obu_plate;
				}
				return "出场放行：人工放行";
			} else if(exit_plate_source == 3) {
				return "出场放行：ETC识别";
			} else if(exit_plate_source == 4) {
				String label = plateLabel[0];
				label += "[模糊匹配]";
				plateLabel[0] = label;
				String exit_reg_plate = record.getExit_reg_plate();
				if(exit_reg_plate != null && exit_reg_plate.length() > 0) {
					return "出场车牌识别：" + exit_reg_plate;
				}
				String exit_obu_plate = record.getExit_obu_plate();
				if(exit_obu_plate != null && exit_obu_plate.length() > 0) {
					return "出场ETC识别：" + exit_obu_plate;
				}
			}
		}
		return null;
	}
	
	// plateLabel[0] is extended with a marker when the plate was modified or fuzzily matched
	private String getEnterPassInfo(CarparkPassRecord record, String[] plateLabel) {
		if(record.getEnter_time() == null) {
			return "入场放行：车未入场";
		}
		if(record.getEnter_plate() == null || record.getEnter_plate().length() == 0) {
			return "入场放行：非车牌放行";
		}
		
		Integer enter_plate_source = record.getEnter_plate_source();
		if(enter_plate_source != null) {
			if(enter_plate_source == 0) {
				return "入场放行：车牌识别";
			} else if(enter_plate_source == 1) {
				return "入场放行：人工放行";
			} else if(enter_plate_source == 5) {
				return "入场放行：" + Constants.getScanName(record.getPassport_number()) + "扫一扫";
			} else if(enter_plate_source == 2) {
				String label = plateLabel[0];
				// The name of the user who made the change is used when it is present; otherwise
				// the generic manual-change marker is appended.
				if(record.getEnter_plate_modify_user_name() != null && record.getEnter_plate_modify_user_name().length() > 0) {
					label += "[" + record.getEnter_plate_modify_user_name() + "修改]";
				} else {
					label += "[人工修改]";
				}
				plateLabel[0] = label;
				String enter_reg_plate = record.getEnter_reg_plate();
				if(enter_reg_plate != null && enter_reg_plate.length() > 0) {
					return "入场车牌识别：" + enter_reg_plate;
				}
				String enter_obu_plate = record.getEnter_obu_plate();
				if(enter_obu_plate != null && enter_obu_plate.length() > 0) {
					return "入场ETC识别：" + enter_obu_plate;
				}
				return "入场放行：人工放行";
			} else if(enter_plate_source == 3) {
				return "入场放行：ETC识别";
			} else if(enter_plate_source == 4) {
				String label = plateLabel[0];
				label += "[模糊匹配]";
				plateLabel[0] = label;
				String enter_reg_plate = record.getEnter_reg_plate();
				if(enter_reg_plate != null && enter_reg_plate.length() > 0) {
					return "入场车牌识别：" + enter_reg_plate;
				}
				String enter_obu_plate = record.getEnter_obu_plate();
				if(enter_obu_plate != null && enter_obu_plate.length() > 0) {
					return "入场ETC识别：" + enter_obu_plate;
				}
			}
		}
		
		return null;
	}

	@Permission("查询与统计-记录查询-车辆离场记录导出")
	@Path(value="/exportExitPassRecord.action")
	public void exportExitPassRecord(HttpServletRequest request, HttpServletResponse response) throws Exception {
		// The "export" request attribute sends the shared query handler into export mode instead
		// of rendering the page.
		request.setAttribute("export", true);
		queryExitPassRecord(request, response);
	}
	
	@Permission("查询与统计-记录查询-人工起杆记录查询")
	@LeftMenu(name = "人工起杆记录查询", parent_name = "记录查询", order = 315)
	@Path(value = "/queryManualOpenPoleRecord.action")
	public void queryManualOpenPoleRecord(HttpServletRequest request, HttpServletResponse response) throws Exception {
		// The query page reads these attributes. exportPath is set before the permission check
		// because hasPermission is evaluated against that path.
		request.setAttribute("queryPath", "/manage/queryManualOpenPoleRecord.action");
		request.setAttribute("exportPath", "/manage/exportManualOpenPoleRecord.action");
		request.setAttribute("reasonTitle", "开闸方式");
		request.setAttribute("hasExportPermission", WebUtil.hasPermission(request, (String) request.getAttribute("exportPath")));
		List<KeyValueEntry<String, String>> list = new LinkedList<KeyValueEntry<String, String>>();
		list.add(new KeyValueEntry<String, String>("", "所有方式"));
		list.add(new KeyValueEntry<String, String>("0", "软件界面按键"));
		list.add(new KeyValueEntry<String, String>("1", "道闸遥控器"));
		request.setAttribute("reasonsList", list);
		// Mode 0 selects manual pole-opening records. The reason keys "0" and "1" are the options
		// for the opening method, and "" means no filter.
		hadleIllagePassRecord(0, request, response);
	}
	
	@Permission("查询与统计-记录查询-人工起杆记录导出")
	@Path(value="/exportManualOpenPoleRecord.action")
	public void exportManualOpenPoleRecord(HttpServletRequest request, HttpServletResponse response) throws Exception {
		request.setAttribute("export", true);
		hadleIllagePassRecord(0, request, response);
	}
	
	@Permission("查询与统计-记录查询-特殊车辆放行记录查询")
	@LeftMenu(name = "特殊车辆放行记录", parent_name = "记录查询", order = 316)
	@Path(value = "/querySpecialCarPassRecord.action")
	public void querySpecialCarPassRecord(HttpServletRequest request, HttpServletResponse response) throws Exception {
		request.setAttribute("queryPath", "/manage/querySpecialCarPassRecord.action");
		request.setAttribute("exportPath", "/manage/exportSpecialCarPassRecord.action");
		request.setAttribute("reasonTitle", "放行原因");
		request.setAttribute("hasExportPermission", WebUtil.hasPermission(request, (String) request.getAttribute("exportPath")));
		List<KeyValueEntry<String, String>> list = new LinkedList<KeyValueEntry<String, String>>();
		list.add(new KeyValueEntry<String, String>("", "所有原因"));
		// The release reasons are the cached attributes of type 4. The list contains only the
		// "所有原因" entry when the cache map or the type-4 group is absent.
		Map<Integer, Map<String, CarparkAttribute>> attributeTypeMap = ServiceUtil.getServiceContext().getDBConfigCache().getAttributeTypeMap();
		if(attributeTypeMap != null) {
			Map<String, CarparkAttribute> attributes = attributeTypeMap.get(4);
			if(attributes != null) {
				for(CarparkAttribute attribute : attributes.values()) {
					list.add(new KeyValueEntry<String, String>(attribute.getAttribute_key(), attribute.getAttribute_value()));
				}
			}
		}
		request.setAttribute("reasonsList", list);
		// Mode 1 selects special-vehicle pass records; the export handler below uses the same
		// mode.
		hadleIllagePassRecord(1, request, response);
	}
	
	@Permission("查询与统计-记录查询-殊车辆放行记录导出")
	@Path(value="/exportSpecialCarPassRecord.action")
	public void exportSpecialCarPassRecord(HttpServletRequest request, HttpServletResponse response) throws Exception {
		request.setAttribute("export", true);
		hadleIllagePassRecord(1, request, response);
	}
}
