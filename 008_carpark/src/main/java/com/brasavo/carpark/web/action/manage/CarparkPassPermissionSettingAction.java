/*
 * Serves the vehicle pass-permission screens under /manage, listing, adding and deleting
 * permissions for the current project and carpark taken from the service context. The listing
 * action filters by passport type (auth_type 0) or car type (auth_type 1) and hands the filter to
 * handleDataList. handleDataList loads the matching permissions, fetches their channel links and
 * date ranges in two batched queries, and turns each permission into a display map. The add action
 * writes one permission per requested type number, each with its own channel and date-range rows,
 * in one SQL session that is committed together. The delete action removes a permission and its
 * child rows the same way, all scoped by project_id and carpark_id.
 */
package com.brasavo.carpark.web.action.manage;

import com.brasavo.carpark.dto.CarparkCarType;
import com.brasavo.carpark.dto.CarparkChannel;
import com.brasavo.carpark.dto.CarparkDateRange;
import com.brasavo.carpark.dto.CarparkPassPermission;
import com.brasavo.carpark.dto.CarparkPassPermissionChannel;
import com.brasavo.carpark.dto.CarparkPassportType;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.carpark.language.L;
import com.brasavo.carpark.service.BasicSettingService;
import com.brasavo.carpark.web.LeftMenu;
import com.brasavo.carpark.web.Permission;
import com.brasavo.carpark.web.WebUtil;
import com.brasavo.carpark.web.WritePermission;
import com.brasavo.framework.JavaBeanMap;
import com.brasavo.framework.dao.CommonDaoService;
import com.brasavo.framework.dao.SearchParam;
import com.brasavo.framework.web.Action;
import com.brasavo.framework.web.Path;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.ibatis.session.SqlSession;

@Action("/manage")
public class CarparkPassPermissionSettingAction {

	@Permission("[{menuWebSystemSettings}] - [{menuWebBusinessSettings}] - [{menuVehiclePermissionSettings}] - ({permissionQuery})")
	@LeftMenu(name = "{menuVehiclePermissionSettings}", parent_name = "{menuWebBusinessSettings}", order = 125)
	@Path("/showCarparkPassPermission.action")
	public void showCarparkPassPermission(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		// Without op, only the page shell with its title and data-table language strings is
		// rendered and no permission rows are loaded.
		String op = request.getParameter("op");
		if (op == null) {
			request.setAttribute("dataTableLanguage",
					WebUtil.getDataTableLanguage());
			WebUtil.showMainContentWithHead(
					L.get("menuVehiclePermissionSettings"),
					"carparkPassPermission", request, response);
			return;
		}
		
		if ("showPassportTypePermission".equals(op)) {
			BasicSettingService basicSettingService = (BasicSettingService) ServiceUtil
					.getServiceContext().getService(BasicSettingService.class);
			// Only channels whose CHANNEL_AUTH strategy is "1" are offered; the attribute stays
			// unset when there are none.
			List<CarparkChannel> channelList = getNeedAuthChannels();
			if (channelList != null && !channelList.isEmpty()) {
				request.setAttribute("channelList", channelList);
			}
			List<CarparkPassportType> passportTypeList = basicSettingService
					.getPassportTypeListFromCache();
			if (passportTypeList != null) {
				request.setAttribute("passportTypeList", passportTypeList);
			}
			// A missing or empty passport_type_no lists every passport-type permission; auth_type
			// 0 marks passport-type rows.
			SearchParam sarchParm = new SearchParam();
			String passport_type_no = request.getParameter("passport_type_no");
			if (passport_type_no != null && passport_type_no.length() > 0) {
				sarchParm.addEQ("auth_type_no", passport_type_no);
			}
			sarchParm.addEQ("auth_type", 0);
			handleDataList(request, sarchParm);
			WebUtil.dispathTemplatePage("carparkPassPermission", request,
					response);
			return;
		} else if ("showCarTypePermission".equals(op)) {
			BasicSettingService basicSettingService = (BasicSettingService) ServiceUtil
					.getServiceContext().getService(BasicSettingService.class);
			List<CarparkChannel> channelList = getNeedAuthChannels();
			if (channelList != null && !channelList.isEmpty()) {
				request.setAttribute("channelList", channelList);
			}
			List<CarparkCarType> carTypeList = basicSettingService
					.getCarTypeListFromCache();
			if (carTypeList != null) {
				request.setAttribute("carTypeList", carTypeList);
			}
		
			SearchParam sarchParm = new SearchParam();
			String car_type_no = request.getParameter("car_type_no");
			if(car_type_no!=null && car_type_no.length()>0)
				sarchParm.addEQ("auth_type_no", car_type_no);
			sarchParm.addEQ("auth_type", 1);
			handleDataList(request,sarchParm);
			WebUtil.dispathTemplatePage("carparkPassPermission", request,
					response);
		}
	}

	/**
	 * Narrows the given filter to the current project and carpark and sets the "dataList"
	 * attribute only when at least one permission matches; with no match the attribute is left
	 * absent.
	 */
	private void handleDataList(HttpServletRequest request,SearchParam sarchParm){
		Integer project_id = ServiceUtil.getServiceContext().getProjectId();
		Integer carpark_id = ServiceUtil.getServiceContext().getCarparkId();
		CommonDaoService commonDaoService = (CommonDaoService) ServiceUtil
				.getServiceContext().getService(CommonDaoService.class);
		// 按 auth_type_no、id 排序
		sarchParm.setOrerbySql("auth_type_no,id");
		sarchParm.addEQ("project_id", project_id);
		sarchParm.addEQ("carpark_id", carpark_id);

		List<CarparkPassPermission> pList = commonDaoService.selectList(
				sarchParm, CarparkPassPermission.class, null);

		if (pList != null && !pList.isEmpty()) {
			List<Map<String, Object>> dataList = new ArrayList<Map<String, Object>>(
					pList.size());
			// Collects the permission numbers so channels and date ranges are fetched in one query
			// each rather than once per permission.
			List<String> nos = new ArrayList<String>(pList.size());
			for (CarparkPassPermission p : pList) {
				dataList.add(new JavaBeanMap(p).toMap());
				nos.add(p.getPass_permission_no());
			}

			SearchParam p1 = new SearchParam().setQueryFields(new String[] {
					"pass_permission_no", "channel_no" });
			p1.addEQ("project_id", project_id);
			p1.addEQ("carpark_id", carpark_id);
			// A single number uses an equality filter; two or more use an IN list.
			if (nos.size() == 1) {
				p1.addEQ("pass_permission_no", nos.get(0));
			} else {
				p1.addINList("pass_permission_no", nos);
			}
			// Date ranges link to permissions through ref_no with ref_type 0, matching how the add
			// and delete actions write and remove them; ordering by id keeps them in insertion
			// order.
			SearchParam p2 = new SearchParam().setQueryFields(new String[] {
					"id", "range_begin", "range_end", "ref_no" });
			p2.addEQ("project_id", project_id);
			p2.addEQ("carpark_id", carpark_id);
			p2.setOrerbySql("id");
			if (nos.size() == 1) {
				p2.addEQ("ref_no", nos.get(0));
			} else {
				p2.addINList("ref_no", nos);
			}
			p2.addEQ("ref_type", 0);
			List<CarparkPassPermissionChannel> channellist = commonDaoService
					.selectList(p1, CarparkPassPermissionChannel.class, null);
			List<CarparkDateRange> rangeList = commonDaoService.selectList(p2,
					CarparkDateRange.class, null);

			// Both maps are keyed by pass_permission_no: one holds the joined channel names, the
			// other the permission's date ranges.
			Map<String, StringBuilder> xchannelMap = new HashMap<String, StringBuilder>();
			Map<String, List<CarparkDateRange>> xrangeMap = new HashMap<String, List<CarparkDateRange>>();
			if (channellist != null && !channellist.isEmpty()) {
				Map<String, CarparkChannel> channelMap = ServiceUtil
						.getServiceContext().getDBConfigCache()
						.getChannelsMap();
				for (CarparkPassPermissionChannel c : channellist) {
					StringBuilder sbr = xchannelMap.get(c
							.getPass_permission_no());
					if (sbr == null) {
						sbr = new StringBuilder();
						xchannelMap.put(c.getPass_permission_no(), sbr);
					}
					// Channel numbers missing from the channel cache are skipped, but the map
					// entry already exists, so such a permission shows an empty channel string.
					CarparkChannel ch = channelMap.get(c.getChannel_no());
					if (ch != null) {
						if (sbr.length() > 0) {
							sbr.append(", ");
						}
						// Channels whose CHANNEL_AUTH is not "1" are wrapped in a text-danger
						// span, e.g. "East, <span class='text-danger'>West</span>", so the page
						// can mark them.
						boolean enableCh = "1"
								.equals(ServiceUtil
										.getServiceContext()
										.getDBConfigCache()
										.getChannelStrategyValue(
												c.getChannel_no(),
												"CHANNEL_AUTH"));
						if (!enableCh) {
							sbr.append("<span class='text-danger'>")
									.append(ch.getChannel_name()).append("</span>");
						} else {
							sbr.append(ch.getChannel_name());
						}
					}
				}
			}
			if (rangeList != null && !rangeList.isEmpty()) {
				for (CarparkDateRange r : rangeList) {
					List<CarparkDateRange> lv = xrangeMap.get(r.getRef_no());
					if (lv == null) {
						lv = new LinkedList<CarparkDateRange>();
						xrangeMap.put(r.getRef_no(), lv);
					}
					lv.add(r);
				}
			}
			Map<String, CarparkPassportType> passportTypeMap = ServiceUtil
					.getServiceContext().getDBConfigCache()
					.getPassportTypeMap();
			Map<String, CarparkCarType> carTypeMap = ServiceUtil
					.getServiceContext().getDBConfigCache().getCarTypeMap();
			for (Map<String, Object> dataMap : dataList) {
				String pass_permission_no = (String) dataMap
						.get("pass_permission_no");
				// These casts rely on JavaBeanMap exposing each bean property under its own name
				// with its declared type.
				Integer auth_type = (Integer) dataMap.get("auth_type");
				String auth_type_no = (String) dataMap.get("auth_type_no");

				Integer date_range_type = (Integer) dataMap
						.get("date_range_type");
				String date_range_value = (String) dataMap
						.get("date_range_value");
				String auth_obj_name;
				// Type 0 shows the passport type name and type 1 the car type name, either empty
				// when the cache lacks the number; any other type shows the raw auth_type_no.
				if (auth_type.intValue() == 0) {
					CarparkPassportType t = passportTypeMap.get(auth_type_no);
					if (t != null) {
						auth_obj_name = t.getPassport_type_name();
					} else {
						auth_obj_name = "";
					}
				} else if (auth_type.intValue() == 1) {
					CarparkCarType t = carTypeMap.get(auth_type_no);
					if (t != null) {
						auth_obj_name = t.getCar_type_name();
					} else {
						auth_obj_name = "";
					}
				} else {
					auth_obj_name = auth_type_no;
				}
				dataMap.put("auth_obj_name", auth_obj_name);
				StringBuilder channelNames = xchannelMap
						.get(pass_permission_no);
				if (channelNames != null) {
					dataMap.put("auth_channelNames", channelNames.toString());
				} else {
					dataMap.put("auth_channelNames", "");
				}
				// Type 1 prefixes the every-day label, type 2 the every-week label with
				// date_range_value in brackets, and type 5 no prefix; any other type leaves df
				// null, so its ranges are omitted and the description is empty.
				List<CarparkDateRange> prangeList = xrangeMap
						.get(pass_permission_no);
				StringBuilder sb1 = new StringBuilder();
				SimpleDateFormat df = null;
				if (date_range_type.intValue() == 1) {
					sb1.append(L.get("labelPermissionEveryDay")).append(' ');
					df = new SimpleDateFormat("HH:mm");
				} else if (date_range_type.intValue() == 2) {
					sb1.append(L.get("labelPermissionEveryWeek")).append(" [")
							.append(date_range_value).append("] ");
					df = new SimpleDateFormat("HH:mm");
				} else if (date_range_type.intValue() == 5) {
					df = new SimpleDateFormat("yyyy-MM-dd HH:mm");
				}
				// Example for type 1 with ranges 08:00–12:00 and 14:00–18:00: "<every day> [08:00
				// <to> 12:00], [14:00 <to> 18:00]"; the seconds stored by the add action are not
				// shown.
				if (prangeList != null && !prangeList.isEmpty() && df != null) {
					int indx = 0;
					for (CarparkDateRange r : prangeList) {
						if (indx > 0) {
							sb1.append(", ");
						}
						sb1.append('[').append(df.format(r.getRange_begin()))
								.append(' ').append(L.get("labelTo")).append(' ')
								.append(df.format(r.getRange_end())).append(']');
						indx++;
					}
				}

				dataMap.put("auth_dateRangeDes", sb1.toString());
			}
			request.setAttribute("dataList", dataList);
		}
	}

	/**
	 * Returns a new list in cache order, never null but possibly empty, holding only channels
	 * whose CHANNEL_AUTH strategy value is "1".
	 */
	private List<CarparkChannel> getNeedAuthChannels() {
		BasicSettingService basicSettingService = (BasicSettingService) ServiceUtil
				.getServiceContext().getService(BasicSettingService.class);
		List<CarparkChannel> channelList = basicSettingService
				.getChannelListFromCache();
		List<CarparkChannel> needAuthChnanels = new LinkedList<CarparkChannel>();
		if (channelList != null && !channelList.isEmpty()) {
			for (CarparkChannel c : channelList) {
				if ("1".equals(ServiceUtil
						.getServiceContext()
						.getDBConfigCache()
						.getChannelStrategyValue(c.getChannel_no(),
								"CHANNEL_AUTH"))) {
					needAuthChnanels.add(c);
				}
			}
		}
		return needAuthChnanels;
	}

	@WritePermission
	@Permission("[{menuWebSystemSettings}] - [{menuWebBusinessSettings}] - [{menuVehiclePermissionSettings}] - ({permissionDelete})")
	@Path("/delCarparkPassPermission.action")
	public void delCarparkPassPermission(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		// A missing or empty number is answered with JSON code 1 and the 400 message before
		// anything is deleted.
		String pass_permission_no = request
				.getParameter("pass_permission_no");
		if (pass_permission_no == null || pass_permission_no.length() == 0) {
			WebUtil.printFinshJson(1, L.get("webCommonError400"), response);
			return;
		}
		Integer project_id = ServiceUtil.getServiceContext().getProjectId();
		Integer carpark_id = ServiceUtil.getServiceContext().getCarparkId();
		CommonDaoService commonDaoService = (CommonDaoService) ServiceUtil
				.getServiceContext().getService(CommonDaoService.class);
		String op_des = request.getParameter("op_des");
		// All three deletes share one session; any exception rolls them all back and is rethrown,
		// so the success JSON is written only after the commit, and the session is closed in every
		// case.
		SqlSession session = commonDaoService.openSqlSession();
		try {
			SearchParam p1 = new SearchParam(
					commonDaoService.getTableName(CarparkPassPermission.class));
			p1.addEQ("pass_permission_no", pass_permission_no);
			p1.addEQ("carpark_id", carpark_id);
			p1.addEQ("project_id", project_id);

			SearchParam p2 = new SearchParam(
					commonDaoService
							.getTableName(CarparkPassPermissionChannel.class));
			p2.addEQ("pass_permission_no", pass_permission_no);
			p2.addEQ("carpark_id", carpark_id);
			p2.addEQ("project_id", project_id);

			SearchParam p3 = new SearchParam(
					commonDaoService.getTableName(CarparkDateRange.class));
			// Date ranges are matched by ref_no and ref_type 0, the same keys the add action uses
			// when writing them.
			p3.addEQ("ref_no", pass_permission_no);
			p3.addEQ("ref_type", 0);
			p3.addEQ("carpark_id", carpark_id);
			p3.addEQ("project_id", project_id);
			commonDaoService.delete(session, p1);
			commonDaoService.delete(session, p2);
			commonDaoService.delete(session, p3);
			if (op_des != null && op_des.length() > 0) {
			}
			session.commit();
		} catch (Exception ex) {
			session.rollback();
			throw ex;
		} finally {
			session.close();
		}

		WebUtil.printFinshJson(0, "Sucess", response);
	}

	@WritePermission
	@Permission("[{menuWebSystemSettings}] - [{menuWebBusinessSettings}] - [{menuVehiclePermissionSettings}] - ({permissionAdd})")
	@Path("/addCarparkPassPermission.action")
	public void addCarparkPassPermission(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		// auth_type_nos is a comma-separated list, and one permission is created for each
		// non-blank entry; auth_type, auth_value and date_range_type go through Integer.valueOf,
		// so a missing or non-numeric value throws before anything is written.
		String auth_type_nos = request.getParameter("auth_type_nos");
		if (auth_type_nos == null || auth_type_nos.length() == 0) {
			WebUtil.printFinshJson(1, L.get("webCommonError400"), response);
			return;
		}
		Integer auth_type = Integer.valueOf(request.getParameter("auth_type"));

		String auth_channelNos = request.getParameter("auth_channelNos");
		Integer auth_value = Integer.valueOf(request.getParameter("auth_value"));
		Integer date_range_type = Integer.valueOf(request
				.getParameter("date_range_type"));
		String date_range_value = request.getParameter("date_range_value");
		String dateRange = request.getParameter("dateRange");
		List<CarparkPassPermissionChannel> passPermissionChannelList = new LinkedList<CarparkPassPermissionChannel>();
		List<CarparkDateRange> dateRangeList = new LinkedList<CarparkDateRange>();

		// Channel numbers are trimmed and blanks dropped; the same channel objects are reused for
		// every permission, and their id and permission number are reset before each insert.
		String[] auth_channelNosA = auth_channelNos.split(",");
		for (String s : auth_channelNosA) {
			s = s.trim();
			if (s.length() != 0) {
				CarparkPassPermissionChannel channel = new CarparkPassPermissionChannel();
				channel.setChannel_no(s);
				passPermissionChannelList.add(channel);
			}
		}
		Date now = ServiceUtil.getNow();
		SimpleDateFormat df;
		// Type 5 ranges carry a full date and time; every other type carries only a time of day.
		if (date_range_type.intValue() == 5) {
			df = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		} else {
			df = new SimpleDateFormat("HH:mm");
		}
		Calendar cl = Calendar.getInstance();
		// dateRange is read as "begin,end;begin,end"; empty entries and entries with fewer than
		// two parts are skipped, and extra parts are ignored; a parse failure throws before the
		// session is opened.
		String[] sv = dateRange.split(";");
		for (String s : sv) {
			if (s.length() != 0) {
				String[] s1 = s.split(",");
				if (s1.length >= 2) {
					CarparkDateRange r = new CarparkDateRange();
					Date range_begin = df.parse(s1[0].trim());
					Date range_end = df.parse(s1[1].trim());
					// Begin gets second 0 and end gets second 59, so "08:00,12:00" covers 08:00:00
					// through 12:00:59; for types other than 5 the date is pinned to 2000-01-01 so
					// that only the time of day is compared.
					cl.setTime(range_begin);
					cl.set(Calendar.SECOND, 0);
					if (date_range_type.intValue() != 5) {
						cl.set(Calendar.YEAR, 2000);
						cl.set(Calendar.MONTH, Calendar.JANUARY);
						cl.set(Calendar.DAY_OF_MONTH, 1);
					}
					range_begin = cl.getTime();
					r.setRange_begin(range_begin);
					cl.setTime(range_end);
					cl.set(Calendar.SECOND, 59);
					if (date_range_type.intValue() != 5) {
						cl.set(Calendar.YEAR, 2000);
						cl.set(Calendar.MONTH, Calendar.JANUARY);
						cl.set(Calendar.DAY_OF_MONTH, 1);
					}
					range_end = cl.getTime();
					r.setRange_end(range_end);
					dateRangeList.add(r);
				}
			}
		}

		String op_des = request.getParameter("op_des");
		Integer project_id = ServiceUtil.getServiceContext().getProjectId();
		Integer carpark_id = ServiceUtil.getServiceContext().getCarparkId();
		CommonDaoService commonDaoService = (CommonDaoService) ServiceUtil
				.getServiceContext().getService(CommonDaoService.class);
		SqlSession session = commonDaoService.openSqlSession();
		try {
			String[] auth_type_nosA = auth_type_nos.split(",");
			for (String auth_type_no : auth_type_nosA) {
				auth_type_no = auth_type_no.trim();
				if (auth_type_no.length() != 0) {

					CarparkPassPermission p = new CarparkPassPermission();
					// Ids come from ck_common_seq, and the permission number is "C" plus the id,
					// e.g. id 1234 gives "C1234"; each child row draws its own id, and a date
					// range's number is built the same way.
					p.setId(commonDaoService.getSequece("ck_common_seq"));
					p.setAuth_type(auth_type);
					p.setAuth_type_no(auth_type_no);
					p.setAuth_value(auth_value);
					p.setCarpark_id(carpark_id);
					p.setCreated_time(now);
					p.setDate_range_type(date_range_type);
					p.setDate_range_value(date_range_value);
					p.setLast_updated_time(now);
					p.setPass_permission_no("C" + p.getId());
					p.setProject_id(project_id);
					commonDaoService.insert(session, p);
					for (CarparkPassPermissionChannel c : passPermissionChannelList) {
						c.setId(commonDaoService.getSequece("ck_common_seq"));
						c.setPass_permission_no(p.getPass_permission_no());
						c.setLast_updated_time(now);
						c.setCarpark_id(carpark_id);
						c.setProject_id(project_id);
						commonDaoService.insert(session, c);
					}

					// Like the channel rows, each date-range object is re-stamped with a fresh id
					// and the current permission number before every insert.
					for (CarparkDateRange r : dateRangeList) {
						r.setId(commonDaoService.getSequece("ck_common_seq"));
						r.setDate_range_no("C" + r.getId());
						r.setLast_updated_time(now);
						r.setCarpark_id(carpark_id);
						r.setCreated_time(now);
						r.setProject_id(project_id);
						r.setRef_no(p.getPass_permission_no());
						r.setRef_type(0);
						commonDaoService.insert(session, r);
					}
				}
			}
			if (op_des != null && op_des.length() > 0) {
			}
			// The commit covers every permission and child row written in the loop; any exception
			// rolls all of them back and is rethrown, so "Success" is printed only after a commit.
			session.commit();
		} catch (Exception ex) {
			session.rollback();
			throw ex;
		} finally {
			session.close();
		}
		WebUtil.printFinshJson(0, "Success", response);
	}
}
