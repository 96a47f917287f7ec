package com.brasavo.carpark.web.action.manage;
import com.brasavo.carpark.dto.CarparkDiscountProject;
import com.brasavo.carpark.dto.CarparkDiscountRecord;
import com.brasavo.carpark.dto.CarparkMerchantCouponProj;
import com.brasavo.carpark.dto.CarparkMerchantUser;
import com.brasavo.carpark.dto.CarparkUser;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.carpark.language.L;
import com.brasavo.carpark.service.ExportService;
import com.brasavo.carpark.web.LeftMenu;
import com.brasavo.carpark.web.Permission;
import com.brasavo.carpark.web.WebUtil;
import com.brasavo.framework.KeyValueEntry;
import com.brasavo.framework.dao.CommonDaoService;
import com.brasavo.framework.dao.Pagination;
import com.brasavo.framework.dao.SearchParam;
import com.brasavo.framework.web.Action;
import com.brasavo.framework.web.Path;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@Action("/manage")
public class CarparkRecordSearchAction {

	@Permission("[{menuWebQueryAndStatistics}] - [{menuWebRecordQuery}] - [{meunuDiscountRecord}] - ({permissionQuery})")
	@LeftMenu(name = "{meunuDiscountRecord}", parent_name = "{menuWebRecordQuery}", order = 316)
	@Path("/queryCarDiscountRecord.action")
	public void queryCarDiscountRecord(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		String op = request.getParameter("op");
		if (op == null) {
			request.setAttribute("select2Language", WebUtil.getSelect2Language());
			request.setAttribute("dataTableLanguage",
					WebUtil.getDataTableLanguage());
			// The default search range runs from midnight today up to the current time.
			Calendar cl = Calendar.getInstance();
			// This format is the same one the query branch parses, so the default start and end
			// values round-trip.
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			request.setAttribute("endTime", df.format(cl.getTime()));
			cl.set(Calendar.SECOND, 0);
			cl.set(Calendar.MINUTE, 0);
			cl.set(Calendar.HOUR_OF_DAY, 0);
			cl.set(Calendar.MILLISECOND, 0);
			request.setAttribute("startTime", df.format(cl.getTime()));

			Integer project_id = ServiceUtil.getServiceContext().getProjectId();
			Integer carpark_id = ServiceUtil.getServiceContext().getCarparkId();
			CommonDaoService commonDaoService = (CommonDaoService) ServiceUtil
					.getServiceContext().getService(CommonDaoService.class);
			List<CarparkUser> userList = commonDaoService.selectList(
					new SearchParam().addEQ("project_id", project_id)
					.addEQ("carpark_id", carpark_id)
							.setOrerbySql("role_no DESC,user_code"),
					CarparkUser.class, null);
			request.setAttribute("userList", userList);

			List<KeyValueEntry<String, String>> proList = new LinkedList<KeyValueEntry<String, String>>();
			Map<String, CarparkDiscountProject> dmap = ServiceUtil
					.getServiceContext().getDBConfigCache()
					.getDiscountProjectMap();
			// The discount project list comes from the config cache. A null or empty map simply
			// yields an empty list.
			if (dmap != null && !dmap.isEmpty()) {
				for (CarparkDiscountProject p : dmap.values()) {

					proList.add(new KeyValueEntry<String, String>(p
							.getDiscount_project_no(), p
							.getDiscount_project_name()));
				}
			}
			request.setAttribute("discountPojList", proList);
			WebUtil.showMainContentWithHead(L.get("meunuDiscountRecord"),
					"report/discountRecord", request, response);
		} else if ("obtianProUsers".equals(op)) {
			String discount_merchant_no = request
					.getParameter("discount_merchant_no");
			if (discount_merchant_no == null
					|| discount_merchant_no.length() == 0) {
				// A missing or empty merchant number ends the request without writing any body, so
				// the caller gets an empty response, not a JSON error.
				return;
			}
			CommonDaoService commonDaoService = (CommonDaoService) ServiceUtil
					.getServiceContext().getService(CommonDaoService.class);
			List<KeyValueEntry<String, String>> proList = new LinkedList<KeyValueEntry<String, String>>();
			List<KeyValueEntry<String, String>> userList = new LinkedList<KeyValueEntry<String, String>>();
			// The merchant number "0" selects the car-park's own discount projects and users
			// rather than one merchant's. That list also gets the extra "certificates_free" entry.
			if ("0".equals(discount_merchant_no)) {

				Map<String, CarparkDiscountProject> dmap = ServiceUtil
						.getServiceContext().getDBConfigCache()
						.getDiscountProjectMap();
				if (dmap != null && !dmap.isEmpty()) {
					for (CarparkDiscountProject p : dmap.values()) {

						proList.add(new KeyValueEntry<String, String>(p
								.getDiscount_project_no(), p
								.getDiscount_project_name()));
					}
				}
				proList
						.add(new KeyValueEntry<String, String>(
								"certificates_free", "Free ID capture"));

				// Unlike the initial page load, this user query has no project_id or carpark_id
				// filter, so it lists every CarparkUser row.
				List<CarparkUser> carparkUsers = commonDaoService.selectList(
						new SearchParam().setOrerbySql("role_no DESC,user_code"),
						CarparkUser.class, null);
				if (carparkUsers != null && !carparkUsers.isEmpty()) {
					for (CarparkUser u : carparkUsers) {
						userList.add(new KeyValueEntry<String, String>(u
								.getUser_code(), u.getUser_name()));
					}
				}
			} else {
				List<CarparkMerchantUser> merchantUsers = commonDaoService
						.selectList(new SearchParam().addEQ("merchant_no", discount_merchant_no),
								CarparkMerchantUser.class, null);
				if (merchantUsers != null && !merchantUsers.isEmpty()) {
					for (CarparkMerchantUser u : merchantUsers) {
						userList.add(new KeyValueEntry<String, String>(u
								.getUser_no(), u.getUser_name()));
					}
				}
				List<CarparkMerchantCouponProj> merchantProjects = commonDaoService
						.selectList(new SearchParam().addEQ("merchant_no", discount_merchant_no),
								CarparkMerchantCouponProj.class, null);

				if (merchantProjects != null && !merchantProjects.isEmpty()) {
					for (CarparkMerchantCouponProj p : merchantProjects) {

						proList.add(new KeyValueEntry<String, String>(p
								.getCoupon_proj_no(), p.getCoupon_proj_name()));
					}
				}

			}

			Map<String, Object> dataMap = new HashMap<String, Object>();
			dataMap.put("proList", proList);
			dataMap.put("userList", userList);
			WebUtil.printFinshJson(0,"Success", dataMap, response);
		} else if ("query".equals(op) || request.getAttribute("export") != null) {
			String discount_project_no = request
					.getParameter("discount_project_no");
			String operation_user_code = request
					.getParameter("operation_user_code");
			String discount_source = request.getParameter("discount_source");

			String palte_number = request.getParameter("palte_number");
			String start_discount_time = request
					.getParameter("start_discount_time");
			String end_discount_time = request
					.getParameter("end_discount_time");
			String discount_merchant_name = request
					.getParameter("discount_merchant_name");

			CommonDaoService commonDaoService = (CommonDaoService) ServiceUtil
					.getServiceContext().getService(CommonDaoService.class);
			SearchParam sp = new SearchParam(commonDaoService.getTableName(CarparkDiscountRecord.class));

			// Plate text is trimmed and upper-cased, then every ASCII and full-width space is
			// removed before the like match. For example, " ab 123 " becomes "AB123". If nothing
			// is left after stripping, no plate filter is added.
			if (palte_number != null && (palte_number = palte_number.trim()).length() > 0) {
				String plateKey = palte_number.toUpperCase();
				// 空格
				plateKey = plateKey.replaceAll(" ", "");
				plateKey = plateKey.replaceAll("　", "");
				if (plateKey.length() > 0) {
					sp.addLike("palte_number", plateKey);
				}
			}
			// Both time bounds must be "yyyy-MM-dd HH:mm:ss". Any other form makes parse throw
			// ParseException out of the action. The bounds are inclusive (GTE and LTE).
			if (start_discount_time != null&&start_discount_time.length()>0) {
				sp.addGTE("discount_time", new SimpleDateFormat(
						"yyyy-MM-dd HH:mm:ss").parse(start_discount_time));
			}

			if (end_discount_time != null&&end_discount_time.length()>0) {
				sp.addLTE("discount_time", new SimpleDateFormat(
						"yyyy-MM-dd HH:mm:ss").parse(end_discount_time));
			}
			if (discount_project_no != null
					&& (discount_project_no = discount_project_no.trim())
							.length() > 0) {
				sp.addEQ("discount_project_no", discount_project_no);
			}
			if (operation_user_code != null
					&& (operation_user_code = operation_user_code.trim())
							.length() > 0) {
				sp.addEQ("operation_user_code", operation_user_code);
			}

			if (discount_merchant_name != null
					&& (discount_merchant_name = discount_merchant_name.trim())
							.length() > 0) {
				sp.addLike("discount_merchant_name", discount_merchant_name);
			}
			if (discount_source != null
					&& (discount_source = discount_source.trim()).length() > 0) {
				// discount_source must be an integer string. A non-numeric value throws
				// NumberFormatException.
				sp.addEQ("discount_source", Integer.valueOf(discount_source));
			}
			// Both branches share the same filter set in sp. Only the query branch adds ordering
			// and paging, so the export passes sp to the export service without a Pagination.
			if ("query".equals(op)) {
				String defualtOrderBy = "discount_time desc";
				String sortBy = WebUtil.getOrderBy(request, defualtOrderBy);
				sp.setOrder_by(sortBy);
				Pagination p = WebUtil.getPagination(request);

				List<Map<String, Object>> dataList = commonDaoService
						.selectList(sp, p);

				// The list is sized to the result count up front. A null result from the DAO is
				// treated as an empty page.
				List<Map<String, Object>> resultList = new ArrayList<Map<String, Object>>(
						dataList == null ? 0 : dataList.size());
				if (dataList != null && !dataList.isEmpty()) {
					DateFormat dfx = DateFormat.getDateTimeInstance(
							DateFormat.MEDIUM, DateFormat.MEDIUM, ServiceUtil
									.getServiceContext().getDateLocale());
					Date discount_time;
					Date enter_time;
					Date exit_time;
					// Date columns are replaced in place with locale-formatted strings, so each
					// row map changes from Date to String values before being sent as JSON. Null
					// dates stay null.
					for (Map<String, Object> data : dataList) {
						discount_time = (Date) data.get("discount_time");
						if (discount_time != null) {
							data.put("discount_time", dfx.format(discount_time));
						}

						enter_time = (Date) data.get("enter_time");
						if (enter_time != null) {
							data.put("enter_time", dfx.format(enter_time));
						}

						exit_time = (Date) data.get("exit_time");
						if (exit_time != null) {
							data.put("exit_time", dfx.format(exit_time));
						}
						resultList.add(data);

					}

				}

				WebUtil.printTableListJson(request, response,
						resultList, p.getRecordsCount());
			} else {

				// A LinkedHashMap is used so that insertion order fixes the CSV column order. The
				// keys are record field names and the values are localized header labels.
				Map<String, String> headAtrrMap = new LinkedHashMap<String, String>();
				headAtrrMap.put("discount_time", L.get("labelDiscountTime"));
				headAtrrMap.put("palte_number", L.get("plateNumber"));
				headAtrrMap.put("passport_type_name", L.get("labelCardType"));
				headAtrrMap.put("discount_project_name",
						L.get("labelDiscountName"));
				headAtrrMap.put("discount_value_des",
						L.get("labelDicountDesc"));
				headAtrrMap.put("enter_time", L.get("labelEntryTime"));
				headAtrrMap.put("discount_merchant_name",
						L.get("labelMerchant"));
				// The duration header gets the unit in brackets, for example "Duration[Minutes]"
				// with the localized words.
				headAtrrMap.put(
						"discount_duration",
						new StringBuilder(String.valueOf(L.get("labelDiscountDuration")))
								.append("[").append(L.get("labelMinutes"))
								.append("]").toString());
				headAtrrMap.put("discount_amount", L.get("labelDiscountAmount"));
				headAtrrMap.put("exit_time", L.get("labelExittime"));
				headAtrrMap.put("operation_user_name", L.get("labelOperator"));

				ExportService exportService = (ExportService) ServiceUtil
						.getServiceContext().getService(ExportService.class);

				// 开始导出
				response.setContentType(new StringBuilder(
						"text/plain; charset=").append(
						ServiceUtil.getServiceContext()
								.getLocaleCharacterEncoding()).toString());
				response.setCharacterEncoding(ServiceUtil.getServiceContext()
						.getLocaleCharacterEncoding());
				SimpleDateFormat fileTimeFormat = new SimpleDateFormat(
						"yyyyMMddHHmmss");
				// The file name carries a second-resolution timestamp, for example
				// discount_20240101093000.csv.
				response.addHeader("Content-Disposition",
						new StringBuilder("attachment;filename=discount_")
								.append(fileTimeFormat.format(new Date()))
								.append(".csv").toString());

				// These headers stop the browser and proxies from caching the download.
				response.setHeader("Pragma", "No-cache");
				response.setHeader("Cache-Control", "no-cache");
				response.setDateHeader("Expires", 0);
				PrintWriter out = response.getWriter();
				try {

					exportService.exportDiscountRecordCsv(sp, headAtrrMap, out);

				} finally {

					// The writer is closed even if the export throws, which ends the response.
					out.close();
				}

			}
		}

	}

	@Permission("[{menuWebQueryAndStatistics}] - [{menuWebRecordQuery}] - [{meunuDiscountRecord}] - ({permissionExport})")
	@Path("/exportCarDiscountRecord.action")
	public void exportCarDiscountRecord(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		// Sets the flag that makes queryCarDiscountRecord take its CSV export branch even without
		// an op parameter. It must be set before the call, because a null op would otherwise
		// render the page instead of exporting.
		request.setAttribute("export", Boolean.TRUE);
		// 导出
		queryCarDiscountRecord(request, response);

	}

}
