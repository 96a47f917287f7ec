package com.brasavo.carpark.web.action.manage;

import com.brasavo.carpark.ChannelArea;
import com.brasavo.carpark.Constants;
import com.brasavo.carpark.dto.CarparkArea;
import com.brasavo.carpark.dto.CarparkCancelPassRecord;
import com.brasavo.carpark.dto.CarparkCarType;
import com.brasavo.carpark.dto.CarparkChannel;
import com.brasavo.carpark.dto.CarparkDiscountProject;
import com.brasavo.carpark.dto.CarparkHost;
import com.brasavo.carpark.dto.CarparkMerchant;
import com.brasavo.carpark.dto.CarparkMerchantCouponProj;
import com.brasavo.carpark.dto.CarparkPassRecord;
import com.brasavo.carpark.dto.CarparkPassportType;
import com.brasavo.carpark.dto.CarparkUser;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.carpark.service.ExportService;
import com.brasavo.carpark.web.LeftMenu;
import com.brasavo.carpark.web.Permission;
import com.brasavo.carpark.web.WebUtil;
import com.brasavo.framework.GsonBuilder;
import com.brasavo.framework.JavaBeanMap;
import com.brasavo.framework.JavaBeanUtil;
import com.brasavo.framework.KeyValueEntry;
import com.brasavo.framework.dao.CommonDaoService;
import com.brasavo.framework.dao.Pagination;
import com.brasavo.framework.dao.SearchParam;
import com.brasavo.framework.web.Action;
import com.brasavo.framework.web.Path;
import java.io.PrintWriter;
import java.math.BigDecimal;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@Action(value = "/manage")
public class CarparkRecordSearchAction {

	/**
	 * 车辆入场记录导出
	 */
	@Permission(value = "查询与统计-记录查询-车辆入场记录导出")
	@Path("/exportEnterPassRecord.action")
	public void exportEnterPassRecord(HttpServletRequest request, HttpServletResponse response) throws Exception {
	  // The flag is a request attribute, not a parameter, so only server-side code can set it; the
	  // query code reads it to write a CSV file instead of a JSON page.
	  request.setAttribute("export", Boolean.TRUE);
	  queryEnterPassRecord(request, response);
	}


	//出场记录查询
	@Permission(value = "查询与统计-记录查询-车辆离场记录查询")
	@LeftMenu(name = "车辆离场记录查询", parent_name = "记录查询", order = 313)
	@Path("/queryExitPassRecord.action")
	public void queryExitPassRecord(HttpServletRequest request, HttpServletResponse response) throws Exception {
		String op = request.getParameter("op");
		if (op == null) {//首次展示查询页面
			// The first visit with no op fills the filter choices, then renders the page.
			Map<String, CarparkArea> areaMap = ServiceUtil.getServiceContext().getDBConfigCache().getAreasMap();
			if (areaMap != null) request.setAttribute("areaMap", areaMap);
			Map<String, ChannelArea> channalAreaMap = ServiceUtil.getServiceContext().getDBConfigCache().getChannelAreas();
			Map<String, CarparkChannel> channelMap = ServiceUtil.getServiceContext().getDBConfigCache().getChannelsMap();
			List<CarparkChannel> channelList = new ArrayList<CarparkChannel>();
			// Only channels that have at least one exit area are offered for exit filtering. When
			// the channel map is non-empty, the channel-area map must not be null.
			if (channelMap != null && !channelMap.isEmpty()) {
				for (CarparkChannel ch : channelMap.values()) {
					ChannelArea cha = channalAreaMap.get(ch.getChannel_no());
					if (cha == null || cha.getExitAreas() == null || cha.getExitAreas().isEmpty()) {
						continue;
					}
					channelList.add(ch);
				}
			}
			request.setAttribute("channelList", channelList);
			Map<String, CarparkPassportType> passportTypeMap = ServiceUtil.getServiceContext().getDBConfigCache().getPassportTypeMap();
			if (passportTypeMap != null) request.setAttribute("passportTypeMap", passportTypeMap);
			Map<String, CarparkCarType> carTypeMap = ServiceUtil.getServiceContext().getDBConfigCache().getCarTypeMap();
			if (carTypeMap != null) request.setAttribute("carTypeMap", carTypeMap);
			// The default range runs from midnight today to the current time.
			Calendar cl = Calendar.getInstance();
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			request.setAttribute("endTime", df.format(cl.getTime()));
			cl.set(Calendar.SECOND, 0);
			cl.set(Calendar.MINUTE, 0);
			cl.set(Calendar.HOUR_OF_DAY, 0);
			cl.set(Calendar.MILLISECOND, 0);
			request.setAttribute("startTime", df.format(cl.getTime()));
			CommonDaoService commonDaoService = (CommonDaoService) ServiceUtil.getServiceContext().getService(CommonDaoService.class);
			List<CarparkMerchant> merchantList = commonDaoService.selectList(
					new SearchParam().addEQ("merchant_type", Integer.valueOf(0)),
					CarparkMerchant.class, null);
			// The capacity is the fixed "0" carpark-management entry plus one entry per merchant
			// of type 0.
			int counta = 1;
			if (merchantList != null && !merchantList.isEmpty()) {
				counta += merchantList.size();
			}
			List<KeyValueEntry<String,String>> discountMerchantList = new ArrayList<>(counta);
			discountMerchantList.add(new KeyValueEntry<>("0", "车场管理"));
			if (merchantList != null && !merchantList.isEmpty()) {
				for (CarparkMerchant t : merchantList) {
					discountMerchantList.add(new KeyValueEntry<>(t.getMerchant_no(), t.getMerchant_name()));
				}
			}
			request.setAttribute("discountMerchantList", discountMerchantList);

			Map<String, CarparkHost> hosMap = ServiceUtil.getServiceContext().getDBConfigCache().getHostsMap();
			request.setAttribute("hosMap", hosMap);

			//获取用户
			Integer project_id = ServiceUtil.getServiceContext().getProjectId();
			Integer carpark_id = ServiceUtil.getServiceContext().getCarparkId();
			// Only users with role 1 or 2 in the current project and carpark are listed, role 2
			// first, then by user code.
			List<CarparkUser> userList = commonDaoService.selectList(new SearchParam().addINList("role_no", new String[]{"1","2"})
					.addEQ("project_id", project_id).addEQ("carpark_id", carpark_id).setOrerbySql("role_no DESC,user_code"),
					CarparkUser.class,null);
			request.setAttribute("userList", userList);

			List<KeyValueEntry<String, String>> discountProjList = new ArrayList<KeyValueEntry<String,String>>();
			Map<String,CarparkDiscountProject> dmap = ServiceUtil.getServiceContext().getDBConfigCache().getDiscountProjectMap();
			if (dmap != null && !dmap.isEmpty()) {
				for (CarparkDiscountProject dp : dmap.values()) {
					discountProjList.add(new KeyValueEntry<>(dp.getDiscount_project_no(), dp.getDiscount_project_name()));
				}
			}
			request.setAttribute("discountProjList", discountProjList);

			WebUtil.showMainContentWithHead("车辆离场记录", "report/exitPassRecord", request, response);
		} else if ("query".equals(op) || request.getAttribute("export") != null || "queryTotalMoney".equals(op)) {
			String area_no = request.getParameter("area_no");
			String exit_channel_no = request.getParameter("exit_channel_no");
			String passport_type_no = request.getParameter("passport_type_no");
			String exit_car_type_no = request.getParameter("exit_car_type_no");
			String record_des = request.getParameter("record_des");
			String exit_host_no = request.getParameter("exit_host_no");
			String exit_duty_user_code = request.getParameter("exit_duty_user_code");	//岗亭对应的值班人
			String queryAttr2 = request.getParameter("queryAttr2");//金额相关过滤范围
			String start_money = request.getParameter("start_money");
			String end_money = request.getParameter("end_money");

			String discount_merchant_no = request.getParameter("discount_merchant_no");
			String discount_project_no = request.getParameter("discount_project_no");
			String queryAttr1 = request.getParameter("queryAttr1");
			String queryAttr1_value = request.getParameter("queryAttr1_value");
			String start_exit_time = request.getParameter("start_exit_time");
			String end_exit_time = request.getParameter("end_exit_time");
			CommonDaoService commonDaoService = (CommonDaoService) ServiceUtil.getServiceContext().getService(CommonDaoService.class);
			String tableName = commonDaoService.getTableName(CarparkPassRecord.class);
			SearchParam sp = new SearchParam();
			// The column name comes from the client and is used as a column name in the LIKE
			// filter, so it must be letters, digits, '_' or '.' only. Blank names or blank values
			// add no filter.
			if (queryAttr1 != null && (queryAttr1 = queryAttr1.trim()).length()>0 && queryAttr1.matches("[A-Za-z0-9_.]+")
					&& queryAttr1_value != null && (queryAttr1_value = queryAttr1_value.trim()).length()>0) {
				if ("exit_plate".equals(queryAttr1)) {//对于出场车牌要小写转大写
					String v2 = queryAttr1_value.toUpperCase();
					v2 = v2.replaceAll("\u3000", ""); //去除空格
					v2 = v2.replaceAll(" ", "");
					v2 = v2.replaceAll("I", "1");//将可能误输入的字母转数字
					v2 = v2.replaceAll("O", "0");
					if (v2.length() > 0) {
						sp.addLike(queryAttr1, v2);
					}
				} else {
					sp.addLike(queryAttr1, queryAttr1_value);
				}
			}

			//仅能查询出，已经记录出场时间的记录
			sp.addNotEQ("exit_time", null);
			if (area_no != null && (area_no = area_no.trim()).length()>0) sp.addEQ("area_no", area_no);
			if (exit_channel_no != null && (exit_channel_no = exit_channel_no.trim()).length()>0) sp.addEQ("exit_channel_no", exit_channel_no);
			if (passport_type_no != null && (passport_type_no = passport_type_no.trim()).length()>0) sp.addEQ("passport_type_no", passport_type_no);
			if (exit_car_type_no != null && (exit_car_type_no = exit_car_type_no.trim()).length()>0) sp.addEQ("exit_car_type_no", exit_car_type_no);
			if (exit_host_no != null && (exit_host_no = exit_host_no.trim()).length()>0) sp.addEQ("exit_host_no", exit_host_no);
			if (exit_duty_user_code != null && (exit_duty_user_code = exit_duty_user_code.trim()).length()>0) sp.addEQ("exit_duty_user_code", exit_duty_user_code);
			if (discount_merchant_no != null && (discount_merchant_no = discount_merchant_no.trim()).length()>0) sp.addEQ("discount_merchant_no", discount_merchant_no);
			// "ALL" means every discount project, so it adds no filter.
			if (discount_project_no != null && (discount_project_no = discount_project_no.trim()).length()>0 && !"ALL".equals(discount_project_no)) sp.addEQ("discount_project_no", discount_project_no);
			// Both exit-time bounds filter on pass_time and include the bound itself. A value not
			// in yyyy-MM-dd HH:mm:ss format throws ParseException and aborts the request.
			if (start_exit_time != null && start_exit_time.length()>0) sp.addGTE("pass_time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(start_exit_time));
			if (end_exit_time != null && end_exit_time.length()>0) sp.addLTE("pass_time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(end_exit_time));
			// The money column name is checked with the same pattern as queryAttr1. Without a
			// valid column, start_money and end_money are ignored.
			if (queryAttr2 != null && (queryAttr2 = queryAttr2.trim()).length()>0 && queryAttr2.matches("[A-Za-z0-9_.]+")) {
				if (start_money != null && (start_money = start_money.trim()).length()>0) {
					try {
						BigDecimal d1 = new BigDecimal(start_money);
						// Bounds are rounded half-up to cents, so 12.345 becomes 12.35. A bound
						// that is not a number is dropped without error.
						d1 = d1.setScale(2, BigDecimal.ROUND_HALF_UP); //保留两位小数
						sp.addGTE(queryAttr2, d1);
					} catch (Exception ex) {
					}
				}
				if (end_money != null && (end_money = end_money.trim()).length()>0) {
					try {
						BigDecimal d2 = new BigDecimal(end_money);
						d2 = d2.setScale(2, BigDecimal.ROUND_HALF_UP); //保留两位小数
						sp.addLTE(queryAttr2, d2);
					} catch (Exception ex) {
					}
				}
			}
			//查询取消放行记录
			boolean isCancelRecord = false;
			if (record_des != null && (record_des = record_des.trim()).length()>0) {
				// A non-numeric record_des throws NumberFormatException. Codes outside 1 to 11 add
				// no filter.
				Integer v = Integer.valueOf(record_des);
				if (v != null) {
					if (v.intValue() == 1) { //有出场无入场
						sp.addEQ("enter_time", null);
					} else if (v.intValue() == 2) { //车牌不一致
						sp.addEQ("record_state", 2); //出入场字符不相等
					} else if (v.intValue() == 3) { //入场人工放行
						sp.addEQ("enter_plate_source", 1);
					} else if (v.intValue() == 4) { //入场人工修改车牌
						sp.addEQ("enter_plate_source", 2);
					} else if (v.intValue() == 5) { //入场图模糊匹配
						sp.addEQ("enter_plate_source", 4);
					} else if (v.intValue() == 6) { //出场人工放行
						sp.addEQ("exit_plate_source", 1);
					} else if (v.intValue() == 7) { //出场人工修改车牌
						sp.addEQ("exit_plate_source", 2);
					} else if (v.intValue() == 8) { //出场图模糊匹配
						sp.addEQ("exit_plate_source", 4);
					} else if (v.intValue() == 9) { //证件抓拍
						sp.addNotEQ("certificate_pic", null);
					} else if (v.intValue() == 10) { //在场车辆被移除
						sp.addNotEQ("remove_enter_time", null);
					} else if (v.intValue() == 11) { //取消放行
						// Code 11 switches the search to the cancelled-pass table, and all filters
						// built above are kept for that table.
						tableName = commonDaoService.getTableName(CarparkCancelPassRecord.class);
						isCancelRecord = true;
					}
				}
			}

			// The table is set only here because record_des code 11 may have replaced it above.
			sp.setTableName(tableName);
			if ("query".equals(op)) { //非导出模式，查询数据并显示列表
				String sortOrder = request.getParameter("sortOrder");
				String sortName = request.getParameter("sortName");
				//排序字段只允许字段名，排序方向只允许asc/desc
				if (sortName != null && (sortName = sortName.trim()).length()>0 && sortOrder != null && (sortOrder = sortOrder.trim()).length()>0
						&& sortName.matches("[A-Za-z0-9_.]+") && ("asc".equalsIgnoreCase(sortOrder) || "desc".equalsIgnoreCase(sortOrder))) {
					sp.setOrder_by((sortName+" "+sortOrder).replaceAll("'", ""));
				} else {
					sp.setOrder_by("pass_time desc");
				}

				Pagination p = WebUtil.getPagination(request);
				List<Map<String,Object>> dataList = commonDaoService.selectList(sp, p);
				List<Map<String,Object>> resultList = new ArrayList<Map<String,Object>>(dataList == null ? 0 : dataList.size());
				if (dataList != null && !dataList.isEmpty()) {
					for (Map<String,Object> data : dataList) {
						String exit_plate_pic = (String)data.get("exit_plate_pic");
						String hostNo = (String)data.get("exit_host_no");
						// Every row's exit plate picture is rewritten to a URI through the exit
						// host number, even when the stored value is empty.
						data.put("exit_plate_pic", getPicUri(
								request.getContextPath(), exit_plate_pic, hostNo, true));
						// The description is chosen by a fixed priority: cancelled, removed, no
						// entry, plate mismatch, certificate photo, then exit source, then entry
						// source.
						String v = null;
						if (isCancelRecord) {
							v = "取消放行";
						} else {
							//记录描述(从某种程度说明出入场匹配过程是否可靠)
							if (data.get("remove_enter_time") != null) {
								v = "在场车辆被移除";
							} else if (data.get("enter_time") == null) {
								v = "无场内记录";
							} else {
								Integer record_state = (Integer)data.get("record_state");
								if (record_state != null && record_state.intValue() == 2) {
									v = "出入车牌不一致";
								} else {
									String certificate_pic = (String)data.get("certificate_pic");
									if (certificate_pic != null && certificate_pic.length() > 0) {
										v = "证件抓拍";
									} else {
										Integer exit_plate_source = (Integer)data.get("exit_plate_source");
										Integer enter_plate_source = (Integer)data.get("enter_plate_source");
										if (exit_plate_source != null) {
											if (exit_plate_source.intValue() == 1) {
												v = "出场人工放行";
											} else if (exit_plate_source.intValue() == 2) {
												v = "出场人工修改车牌";
											} else if (exit_plate_source.intValue() == 4) {
												v = "出场模糊匹配";
											} else {
												// Exit source 0 or 3 gives a default label. A manual
												// or fuzzy entry source replaces that label, because
												// the entry side explains more about how the vehicle
												// got out.
												if (exit_plate_source.intValue() == 0) {
													v = "车牌识别";
												} else if (exit_plate_source.intValue() == 3) {
													v = "ETC";
												}
												if (enter_plate_source != null) {
													if (enter_plate_source.intValue() == 1) {
														v = "入场人工放行";
													} else if (enter_plate_source.intValue() == 2) {
														v = "人工修改入场车牌";
													} else if (enter_plate_source.intValue() == 4) {
														v = "入场模糊匹配";
													}
												}
											}
										}
									}
								}
							}
							// Any combination not covered above shows an empty description instead
							// of null.
							if (v == null) v = "";
						}
						data.put("record_des", v);
						//根据指定的设置，隐藏敏感信息
						String car_owner_name = ServiceUtil.getServiceContext().getHideSensitiveInfo().getWebSensitiveValue("car_owner_name", (String)data.get("car_owner_name"), request);
						String car_owner_addr = ServiceUtil.getServiceContext().getHideSensitiveInfo().getWebSensitiveValue("address", (String)data.get("car_owner_addr"), request);
						// The masked value replaces the stored one only when it is non-empty.
						// Otherwise the row keeps its original owner name or address.
						if (car_owner_name != null && car_owner_name.length() > 0) {
							data.put("car_owner_name", car_owner_name);
						}
						if (car_owner_addr != null && car_owner_addr.length() > 0) {
							data.put("car_owner_addr", car_owner_addr);
						}
						// Rows are turned into string maps before Gson serialises them.
						resultList.add(JavaBeanUtil.toStringMap(data));
					}
				}
				Map<String,Object> resMap = new HashMap<String,Object>();
				resMap.put("rows", resultList);
				// total is the full match count from the pagination, not the size of this page.
				resMap.put("total", p.getRecordsCount());
				WebUtil.printFinshJson(response, GsonBuilder.create().toJson(resMap));
			} else if ("queryTotalMoney".equals(op)) { //计算金额合计
				// Each alias must match a key in s1 below. deduct_money keeps the column's own
				// name as its alias.
				sp.setQueryFields(new String[] {
						"SUM(exit_should_charge) AS exit_should_charge_total",
						"SUM(period_multi_free) AS period_multi_free_total",
						"SUM(discount_money) AS discount_money_total",
						"SUM(already_paid) AS already_paid_total",
						"SUM(cash_pay) AS cash_pay_total",
						"SUM(deduct_money) AS deduct_money"
						});

				Map<String,Object> totalMoneyMap = commonDaoService.selectOne(sp);
				// A missing aggregate row, or a SUM that is null over zero rows, is shown as zero.
				if (totalMoneyMap == null) totalMoneyMap = new HashMap<String,Object>();
				String[] s1 = new String[] {
						"exit_should_charge_total", "period_multi_free_total", "discount_money_total",
						"already_paid_total", "cash_pay_total", "deduct_money"
				};
				// Sums are formatted as Chinese currency, so 1234.5 shows as "¥1,234.50".
				NumberFormat sf = NumberFormat.getCurrencyInstance(Locale.CHINA);
				for (String s : s1) {
					BigDecimal d = (BigDecimal)totalMoneyMap.get(s);
					if (d == null) d = Constants.MONEY_ZERO;
					totalMoneyMap.put(s, sf.format(d));
				}
				request.setAttribute("totalMoneyMap", totalMoneyMap);
				WebUtil.dispathTemplatePage("report/exitPassRecord", request, response);
			} else { //导出方式
				// The order in which columns are inserted here is the order of the CSV columns,
				// and the values are the header texts.
				Map<String,String> headAtrrMap = new LinkedHashMap<String,String>();
				headAtrrMap.put("enter_time", "入场时间");
				headAtrrMap.put("enter_plate", "入场车牌");
				headAtrrMap.put("enter_plate_source", "入场方式");
				headAtrrMap.put("enter_channel_name", "入场通道");
				headAtrrMap.put("enter_host_name", "入场岗亭主机");
				headAtrrMap.put("enter_duty_user_name", "入场值班员");
				headAtrrMap.put("exit_time", "出场时间");
				headAtrrMap.put("exit_plate", "出场车牌");
				headAtrrMap.put("exit_plate_source", "出场方式");
				headAtrrMap.put("exit_channel_name", "出场通道");
				headAtrrMap.put("exit_host_name", "出场岗亭主机");
				headAtrrMap.put("exit_duty_user_name", "出场值班员");
				headAtrrMap.put("exit_remark", "出场备注");
				headAtrrMap.put("area_name", "出场区域");
				headAtrrMap.put("passport_type_name", "车牌类型");
				headAtrrMap.put("exit_car_type_name", "车辆类型");
				headAtrrMap.put("car_owner_name", "车主姓名");
				headAtrrMap.put("car_owner_addr", "车主住址");

				headAtrrMap.put("enter_valid_date", "入场时有效期");
				headAtrrMap.put("enter_balance", "入场时余额");
				headAtrrMap.put("exit_valid_date", "出场时有效期");
				headAtrrMap.put("exit_balance", "出场时余额");
				headAtrrMap.put("discount_times", "打折次数");
				headAtrrMap.put("discount_project_name", "折扣名称/项目");
				headAtrrMap.put("discount_merchant_name", "打折商户");
				headAtrrMap.put("discount_des", "折扣描述");
				headAtrrMap.put("discount_source", "打折场景");
				headAtrrMap.put("discount_time", "打折时间");
				headAtrrMap.put("parkTimeLen", "停车时长");
				headAtrrMap.put("exit_fee_time_length", "计费时长");
				headAtrrMap.put("exit_should_charge", "应收金额");
				headAtrrMap.put("period_multi_free", "周期优惠金额");
				headAtrrMap.put("discount_money", "折扣优惠金额");
				headAtrrMap.put("already_paid", "场内支付/自助缴费/扫码支付");
				headAtrrMap.put("cash_pay", "出口现金");
				headAtrrMap.put("deduct_money", "出口扣费(储值车)");

				ExportService exportService = (ExportService)ServiceUtil.getServiceContext().getService(ExportService.class);
				// The CSV is written in GBK so that the Chinese headers display correctly in
				// common spreadsheet tools.
				response.setContentType("text/plain; charset=GBK");
				response.setCharacterEncoding("GBK");
				SimpleDateFormat df11 = new SimpleDateFormat("yyyyMMddHHmmss");
				String f;
				if (isCancelRecord) {
					f = "cancelRecord_";
				} else {
					f = "exitRecord_";
				}
				// The file name is a prefix plus the current time as yyyyMMddHHmmss, with the
				// prefix depending on whether cancelled records are exported.
				response.addHeader("Content-Disposition", new StringBuilder().append("attachment;filename=").append(f).append(df11.format(new Date())).append(".csv").toString());
				response.setHeader("Pragma", "No-cache");
				response.setHeader("Cache-Control", "no-cache");
				response.setDateHeader("Expires", 0);
				PrintWriter out = response.getWriter();
				try {
					exportService.exportExitRecordCsv(sp, headAtrrMap, out);
				} finally {
					// The writer is closed even when the export fails, so the response is always
					// ended.
					out.close();
				}
			}
		} else if ("obtianPros".equals(op)) { //获取相应商户的商户优惠项目
			String discount_merchant_no = request.getParameter("discount_merchant_no");
			// With no merchant number the request ends without writing anything.
			if (discount_merchant_no == null || discount_merchant_no.length() == 0) return;
			CommonDaoService commonDaoService = (CommonDaoService) ServiceUtil.getServiceContext().getService(CommonDaoService.class);
			List<KeyValueEntry<String, String>> proList = new LinkedList<KeyValueEntry<String, String>>();
			// "0" is the carpark-management entry added to discountMerchantList in the first
			// branch. It lists the carpark discount projects plus the fixed certificate-free item,
			// not merchant coupon projects.
			if ("0".equals(discount_merchant_no)) {
				Map<String,CarparkDiscountProject> dmap = ServiceUtil.getServiceContext().getDBConfigCache().getDiscountProjectMap();
				if (dmap != null && !dmap.isEmpty()) {
					for (CarparkDiscountProject p : dmap.values()) {
						proList.add(new KeyValueEntry<String,String>(p.getDiscount_project_no(), p.getDiscount_project_name()));
					}
				}
				//额外增加证件抓拍免费
				proList.add(new KeyValueEntry<String,String>("certificates_free", "证件抓拍免费"));
			} else {
				List<CarparkMerchantCouponProj> proList0 = commonDaoService.selectList(new SearchParam().addEQ("merchant_no", discount_merchant_no),
						CarparkMerchantCouponProj.class, null);
				if (proList0 != null && !proList0.isEmpty()) {
					for (CarparkMerchantCouponProj p : proList0) {
						proList.add(new KeyValueEntry<String,String>(p.getCoupon_proj_no(), p.getCoupon_proj_name()));
					}
				}
			}
			Map<String,Object> dataMap = new HashMap<String,Object>();
			dataMap.put("proList", proList);
			WebUtil.printFinshJson(0, "操作成功", dataMap, response);

		} else if ("showDetail".equals(op)) {
			// A missing or non-numeric id throws NumberFormatException.
			Long id = Long.valueOf(request.getParameter("id"));
			CommonDaoService commonDaoService = (CommonDaoService)ServiceUtil.getServiceContext().getService(CommonDaoService.class);
			String tableName = commonDaoService.getTableName(CarparkPassRecord.class);
			// cancelRecord=1 reads the cancelled-pass table, which matches the list that code 11
			// produces.
			boolean canceled = "1".equals(request.getParameter("cancelRecord"));
			if (canceled) {
				tableName = commonDaoService.getTableName(CarparkCancelPassRecord.class);
			}
			SearchParam sp = new SearchParam(tableName);
			sp.addEQ("id", id);
			Map<String,Object> record = commonDaoService.selectOne(sp);
			if (record == null) {
				WebUtil.printFinshHtml(response, "404notfound");
				return;
			}
			//隐藏车主敏感信息
			String car_owner_name = ServiceUtil.getServiceContext().getHideSensitiveInfo().getWebSensitiveValue("car_owner_name", (String)record.get("car_owner_name"), request);
			String car_owner_addr = ServiceUtil.getServiceContext().getHideSensitiveInfo().getWebSensitiveValue("address", (String)record.get("car_owner_addr"), request);
			if (car_owner_name != null && car_owner_name.length() > 0) {
				record.put("car_owner_name", car_owner_name);
			}
			if (car_owner_addr != null && car_owner_addr.length() > 0) {
				record.put("car_owner_addr", car_owner_addr);
			}

			String enter_car_pic = (String)record.get("enter_car_pic");
			String enter_plate_pic = (String)record.get("enter_plate_pic");
			String hostNo = (String)record.get("enter_host_no");
			// The car pictures are always rewritten. Plate pictures are rewritten only when
			// present, and use false for the last getPicUri argument.
			record.put("enter_car_pic", getPicUri(request.getContextPath(), enter_car_pic, hostNo, true));
			if (enter_plate_pic != null && enter_plate_pic.length() > 0) {
				record.put("enter_plate_pic", getPicUri(request.getContextPath(), enter_plate_pic, hostNo, false));
			}

			String exit_car_pic = (String)record.get("exit_car_pic");
			String exit_plate_pic = (String)record.get("exit_plate_pic");
			// hostNo now holds the exit host, so the exit pictures and the certificate picture
			// below are resolved through the exit host.
			hostNo = (String)record.get("exit_host_no");
			record.put("exit_car_pic", getPicUri(request.getContextPath(), exit_car_pic, hostNo, true));
			if (exit_plate_pic != null && exit_plate_pic.length() > 0) {
				record.put("exit_plate_pic", getPicUri(request.getContextPath(), exit_plate_pic, hostNo, false));
			}
			String certificate_pic = (String)record.get("certificate_pic");
			if (certificate_pic != null && certificate_pic.length() > 0) {
				record.put("certificate_pic", getPicUri(request.getContextPath(), certificate_pic, hostNo, true));
			}
			CarparkPassRecord passRecord = (CarparkPassRecord)new JavaBeanMap(record).toJavaBean(CarparkPassRecord.class);
			//入场放行方式
			String[] enterPlateLabel = new String[] {passRecord.getEnter_plate()};
			record.put("enter_pass_info", getEnterPassInfo(passRecord, enterPlateLabel));
			if (passRecord.getEnter_plate() != null) {
				record.put("enter_plate", enterPlateLabel[0]);
			}
			//出场放行方式
			String[] exitPlateLabel = new String[] {passRecord.getExit_plate()};
			record.put("exit_pass_info", getExitPassInfo(passRecord, exitPlateLabel));
			if (passRecord.getExit_plate() != null) {
				record.put("exit_plate", exitPlateLabel[0]);
			}
			//停车时长
			record.put("parkingTimeLen", getParkingTimeLen(passRecord));
			//异常情况
			record.put("exceptionInfo", getExceptionInfo(passRecord));
			//车辆信息
			record.put("carInfo", getCarInfo(passRecord));
			//计费详情
			if (passRecord.getArea_level() != null && passRecord.getArea_level() == 1) {
				//分段收费详情
				String[] lineTip1 = new String[1];
				String line1 = getChageInfo(passRecord, lineTip1);
				if (line1 != null && line1.length() > 0) {
					record.put("line1", line1);
				}
				if (lineTip1[0] != null && lineTip1[0].length() > 0) {
					record.put("lineTip1", lineTip1[0]);
				}
				//周期多段收费
				if (passRecord.getPeriod_multi_start() != null && passRecord.getNext_period_multi_cur() != null) {
					record.put("line2", getPeriodChageInfo(passRecord));
				}
				//打折优惠(打折次数一次和多次的区别)
				if (passRecord.getDiscount_times() != null && passRecord.getDiscount_times() > 0) {
					if (passRecord.getDiscount_times() == 1) { //打折单次
						record.put("line3", getDicountInfo(passRecord));
					} else { //打折多次
						String line3 = getDiscountListDes(getDiscoutList(passRecord));
						if (line3 != null && line3.length() > 0) {
							record.put("line3", line3);
						}
					}
				}
				//场内支付(一次和多次区别)
				if (passRecord.getAlready_paid() != null && passRecord.getAlready_paid().doubleValue() > 0) {
					// A payment count of exactly 1 is described from the record itself. Any other
					// count, including null, is described from the transaction list.
					if (passRecord.getAlready_paid_times() != null && passRecord.getAlready_paid_times() == 1) {
						record.put("line4", getSelfPayInfo(passRecord));
					} else {
						String line4 = getSelfPayListDes(getTranscaList(passRecord));
						if (line4 != null && line4.length() > 0) {
							record.put("line4", line4);
						}
					}
				}
			}
			// With no entry time but a removal entry time, the vehicle's in-park record was
			// deleted by a user. The note names that user and gives both times in yy/MM/dd
			// HH:mm:ss format.
			if (passRecord.getEnter_time() == null && passRecord.getRemove_enter_time() != null) { //入场记录被移除
				StringBuilder sbr = new StringBuilder(128);
				sbr.append("可能由【").append(passRecord.getRemove_user_name()).append("】删除在场车辆 ");
				sbr.append(passRecord.getPass_plate()).append("导致！");
				sbr.append("入场时间：").append(new SimpleDateFormat("yy/MM/dd HH:mm:ss").format(passRecord.getRemove_enter_time()));
				if (passRecord.getRemove_op_time() != null) {
					sbr.append("，删除时间：").append(new SimpleDateFormat("yy/MM/dd HH:mm:ss").format(passRecord.getRemove_op_time()));
				}
				record.put("line5", sbr.toString());
			}
			if (canceled) {
				// A cancelled record is marked as never having taken effect.
				record.put("line6", "记录未生效，原因：操作员在弹框收费的时候取消放行！");
			}
			request.setAttribute("record", record);

			WebUtil.dispathTemplatePage("report/exitPassRecord", request, response);
		}
	}
}
