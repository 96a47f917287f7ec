package com.brasavo.carpark.web.action.manage;
import com.brasavo.carpark.Constants;
import com.brasavo.carpark.OrderNo;
import com.brasavo.carpark.dto.CarparkInvoiceOrder;
import com.brasavo.carpark.dto.CarparkOperationLog;
import com.brasavo.carpark.dto.CarparkTransaction;
import com.brasavo.carpark.dto.CarparkUser;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.carpark.service.ExportService;
import com.brasavo.carpark.web.LeftMenu;
import com.brasavo.carpark.web.Permission;
import com.brasavo.carpark.web.WebUtil;
import com.brasavo.framework.GsonBuilder;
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
import java.util.List;
import java.util.Locale;
import java.util.Map;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@Action(value = "/manage")
public class CarparkRecordSearchAction {

	@Permission(value = "查询与统计-记录查询-业务操作日志查询")
	@LeftMenu(name = "业务操作日志查询", parent_name = "记录查询", order = 319)
	@Path(value = "/queryServiceOpLog.action")
	public void queryServiceOpLog(HttpServletRequest request, HttpServletResponse response) throws Exception {
		// Without "op" the page shell is rendered with today's range from midnight to now; "query"
		// returns the JSON rows; any other op gets no response.
		String op = request.getParameter("op");
		if (op == null) {
			Calendar calendar = Calendar.getInstance();
			SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			request.setAttribute("endTime", f.format(calendar.getTime()));
			// All of second, minute, hour and millisecond are cleared so the start is exactly
			// 00:00:00.000 today.
			calendar.set(Calendar.SECOND, 0);
			calendar.set(Calendar.MINUTE, 0);
			calendar.set(Calendar.HOUR_OF_DAY, 0);
			calendar.set(Calendar.MILLISECOND, 0);

			request.setAttribute("startTime", f.format(calendar.getTime()));
			request.setAttribute("opCatMap", Constants.getOpLogMap());

			Integer project_id = ServiceUtil.getServiceContext().getProjectId();
			Integer carpark_id = ServiceUtil.getServiceContext().getCarparkId();
			CommonDaoService commonDaoService = ServiceUtil.getServiceContext()
					.getService(CommonDaoService.class);
			// Operators are listed for the current project and car park only, higher roles first.
			List<CarparkUser> userList = commonDaoService.selectList(new SearchParam().addEQ("project_id", project_id).addEQ("carpark_id", carpark_id).setOrerbySql("role_no DESC,user_code"), CarparkUser.class, null);
			request.setAttribute("userList", userList);
			WebUtil.showMainContentWithHead("业务操作日志", "report/operationLogRecord", request, response);
			return;
		} else if ("query".equals(op)) {
			String op_des = request.getParameter("op_des");
			String start_op_time = request.getParameter("start_op_time");
			String end_op_time = request.getParameter("end_op_time");
			String op_cat = request.getParameter("op_cat");
			String op_user_code = request.getParameter("op_user_code");

			CommonDaoService commonDaoService = ServiceUtil.getServiceContext()
					.getService(CommonDaoService.class);
			SearchParam sp = new SearchParam(commonDaoService.getTableName(CarparkOperationLog.class));
			if (op_des != null && (op_des = op_des.trim()).length() > 0) {
				sp.addLike("op_des", op_des);
			}
			if (start_op_time != null && start_op_time.length() > 0) {
				// A time not in "yyyy-MM-dd HH:mm:ss" form makes parse throw, failing the request.
				sp.addGTE("op_time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(start_op_time));
			}
			if (end_op_time != null && end_op_time.length() > 0) {
				sp.addLTE("op_time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(end_op_time));
			}
			// 操作人员编码
			if (op_user_code != null && (op_user_code = op_user_code.trim()).length() > 0) {
				sp.addEQ("op_user_code", op_user_code);
			}
			// "cat,type" filters on both category and type, otherwise on category only
			if (op_cat != null && (op_cat = op_cat.trim()).length() > 0) {
				// The comma must come after at least one character; a leading comma leaves the
				// whole text to Integer.valueOf, which throws, as does any non-numeric part.
				int commaIndex = op_cat.indexOf(',');
				if (commaIndex > 0) {
					Integer p1 = Integer.valueOf(op_cat.substring(0, commaIndex).trim());
					Integer p2 = Integer.valueOf(op_cat.substring(commaIndex + 1).trim());
					sp.addEQ("op_cat", p1);
					sp.addEQ("op_type", p2);
				} else {
					sp.addEQ("op_cat", Integer.valueOf(op_cat));
				}
			}
			String sortOrder = request.getParameter("sortOrder");
			String sortName = request.getParameter("sortName");
			// Sorting is applied only when the column matches the identifier pattern and the
			// direction is asc or desc in any case; anything else falls back to newest first.
			if (sortName != null && (sortName = sortName.trim()).length() > 0 && sortOrder != null
					&& (sortOrder = sortOrder.trim()).length() > 0
					&& sortName.matches("[A-Za-z0-9_.]+") && sortOrder.matches("(?i)asc|desc")) {
				sp.setOrder_by((sortName + " " + sortOrder).replaceAll("'", ""));
			} else {
				sp.setOrder_by("op_time desc");
			}
			Pagination p = WebUtil.getPagination(request);
			List<Map<String, Object>> dataList = commonDaoService.selectList(sp, p);
			List<Map<String, Object>> resultList = new ArrayList<Map<String, Object>>(dataList == null ? 0 : dataList.size());
			if (dataList != null) {
				for (Map<String, Object> data : dataList) {
					Integer _op_cat = (Integer) data.get("op_cat");
					Integer _op_type = (Integer) data.get("op_type");
					KeyValueEntry<String, List<KeyValueEntry<Integer, String>>> lo = Constants.getOpLogMap()
							.get(_op_cat);
					// A category not in the map keeps its numeric codes; a known category with an
					// unknown type shows the category name and the numeric type.
					if (lo != null) {
						data.put("op_cat", lo.getKey());
						for (KeyValueEntry<Integer, String> entry : lo.getValue()) {
							// This unboxes _op_type, so a row with a known category but a null
							// type throws.
							if (entry.getKey() == _op_type.intValue()) {
								data.put("op_type", entry.getValue());
								break;
							}
						}
					}
					resultList.add(JavaBeanUtil.toStringMap(data));
				}
			}
			Map<String, Object> resMap = new HashMap<String, Object>();
			resMap.put("rows", resultList);
			// The total count comes from the pagination after selectList has filled it in.
			resMap.put("total", p.getRecordsCount());
			// 直接返回
			WebUtil.printFinshJson(response, GsonBuilder.create().toJson(resMap));
			return;
		}
	}
	
	@Permission(value = "查询与统计-记录查询-电子发票记录导出")
	@Path(value = "/exportInvoiceOrderRecord.action")
	public void exitInvoiceOrderRecord(HttpServletRequest request, HttpServletResponse response) throws Exception {
		request.setAttribute("export", Boolean.TRUE);
		queryInvoiceOrderRecord(request, response);
	}
	
	@Permission(value = "查询与统计-记录查询-电子发票订单查询")
	@LeftMenu(name = "电子发票订单查询", parent_name = "记录查询", order = 319)
	@Path(value = "/queryInvoiceOrderRecord.action")
	public void queryInvoiceOrderRecord(HttpServletRequest request, HttpServletResponse response) throws Exception {
		String op = request.getParameter("op");
		if (op == null) {
			Calendar calendar = Calendar.getInstance();
			SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			request.setAttribute("endTime", f.format(calendar.getTime()));
			Date startTime = null;
			String invoice_cloud_no = request.getParameter("invoice_cloud_no");
			if(invoice_cloud_no!=null && invoice_cloud_no.length()>0){
				// When an order number is given, the default range starts on the day held in that
				// number so the order falls inside it; if parsing fails, the range starts at
				// today's midnight.
				OrderNo orderNo = OrderNo.parse(invoice_cloud_no);
				if(orderNo!=null){
					startTime = orderNo.getDay();
				}
			}
			if(startTime == null){
				calendar.set(Calendar.SECOND, 0);
				calendar.set(Calendar.MINUTE, 0);
				calendar.set(Calendar.HOUR_OF_DAY, 0);
				calendar.set(Calendar.MILLISECOND, 0);
				startTime = calendar.getTime();
			}
			request.setAttribute("startTime", f.format(startTime));

			WebUtil.showMainContentWithHead("电子发票订单记录", "report/invoiceOrderRecord", request, response);
			return;
		} else if ("query".equals(op) || request.getAttribute("export")!=null || "queryTotalMoney".equals(op)) {
			String queryAttr1 = request.getParameter("queryAttr1");
			String queryAttr1_value = request.getParameter("queryAttr1_value");
			String start_created_time = request.getParameter("start_created_time");
			String end_created_time = request.getParameter("end_created_time");
			CommonDaoService commonDaoService = ServiceUtil.getServiceContext()
					.getService(CommonDaoService.class);
			String tableName = commonDaoService.getTableName(CarparkInvoiceOrder.class);
			SearchParam sp = new SearchParam(tableName);
			// The column name is accepted only if it matches the identifier pattern, because it is
			// placed into the search as a field name rather than bound as a value.
			if (queryAttr1 != null && (queryAttr1 = queryAttr1.trim()).length() > 0 && queryAttr1_value != null
					&& (queryAttr1_value = queryAttr1_value.trim()).length() > 0
					&& queryAttr1.matches("[A-Za-z0-9_.]+")) {
				// Order numbers are matched exactly; every other chosen column is matched with
				// LIKE.
				if ("invoice_cloud_no".equals(queryAttr1) || "invoice_order_no".equals(queryAttr1)) {
					sp.addEQ(queryAttr1, queryAttr1_value);
				} else {
					sp.addLike(queryAttr1, queryAttr1_value);
				}
			}
			if (start_created_time != null && start_created_time.length() > 0) {
				sp.addGTE("invoice_success_time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(start_created_time));
			}
			if (end_created_time != null && end_created_time.length() > 0) {
				sp.addLTE("invoice_success_time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(end_created_time));
			}
			if("queryTotalMoney".equals(op)){
				// The sums replace the selected columns, so selectOne returns a single row of
				// totals for the same filters.
				sp.setQueryFields(new String[]{"SUM(project_amount) AS project_amount_total",
						"SUM(project_rate_money) AS project_rate_money_total",
						"SUM(project_rate_amount) AS project_rate_amount_total",
						"SUM(tran_count) AS tran_count_total"});
				Map<String, Object> totalMoneyMap = commonDaoService.selectOne(sp);
				if(totalMoneyMap == null){
					totalMoneyMap = new HashMap<>();
				}
				String[] totalKeys = {"project_amount_total",
						"project_rate_money_total",
						"project_rate_amount_total",
						"tran_count_total"};
				NumberFormat currencyFormat = NumberFormat.getCurrencyInstance(Locale.CHINA);
				for(String key : totalKeys){
					Object obj = totalMoneyMap.get(key);
					// SUM over no rows yields null, so missing totals are shown as zero money, or
					// 0 for the transaction count.
					if(obj == null){
						if("tran_count_total".equals(key)){
							obj = 0;
						}else{
							obj = Constants.MONEY_ZERO;
						}
					}
					// Money sums are formatted as Chinese currency; the count and any
					// non-BigDecimal value are shown as plain text.
					if(obj instanceof BigDecimal){
						BigDecimal d = (BigDecimal)obj;
						totalMoneyMap.put(key, currencyFormat.format(d));
					}else{
						totalMoneyMap.put(key, obj.toString());    
					}
				}
				request.setAttribute("totalMoneyMap",totalMoneyMap);
				WebUtil.dispathTemplatePage("report/invoiceOrderRecord", request, response);
				return;
			}
			// Only export requests reach this point with an op other than "query", since
			// "queryTotalMoney" has already returned.
			if(!"query".equals(op)){
				// 导出csv
				Map<String,String> headAtrrMap =new LinkedHashMap<>();
				headAtrrMap.put("invoice_cloud_no","业务订单号");
				headAtrrMap.put("invoice_order_no","发票订单号");
				headAtrrMap.put("invoice_success_time","开票时间");
				headAtrrMap.put("buyer_name","购买方名称");
				headAtrrMap.put("buyer_identity_no","购买方纳税人识别号");
				headAtrrMap.put("buyer_phone","购买方手机号");
				headAtrrMap.put("project_count","项目数量");
				headAtrrMap.put("project_name","项目名称");
				headAtrrMap.put("project_amount","价税合计(元)");
				headAtrrMap.put("project_rate","税率");
				headAtrrMap.put("project_rate_money","税金合计(元)");
				headAtrrMap.put("project_rate_amount","税后合计(元)");
				headAtrrMap.put("seller_name","销售方名称");
				headAtrrMap.put("seller_identity_no","销售方纳税人识别号");
				headAtrrMap.put("ticket_code","发票代码");
				headAtrrMap.put("ticket_sn","发票号码");
				headAtrrMap.put("tran_count","交易订单数");
				
				ExportService exportService = ServiceUtil.getServiceContext().getService(ExportService.class);
				// 获取csv
				response.setContentType("text/plain; charset=GBK");
				response.setCharacterEncoding("GBK");
				
				SimpleDateFormat fileDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
				response.addHeader("Content-Disposition", "attachment;filename=invoice_" + fileDateFormat.format(new Date()) + ".csv");
				// 不缓存
				response.setHeader("Pragma", "No-cache");
				response.setHeader("Cache-Control", "no-cache");
				response.setDateHeader("Expires", 0);
				PrintWriter out = response.getWriter();
				// The writer is closed even when the export throws, so the response is always
				// finished.
				try {
					exportService.exportInvoiceRecordCsv(sp, headAtrrMap, out);
				} finally {
					out.close();
				}
				return;
			}
			String sortOrder = request.getParameter("sortOrder");
			String sortName = request.getParameter("sortName");
			// Same rule as the log query: a bad or partial sort falls back to newest created
			// first.
			if (sortName != null && (sortName = sortName.trim()).length() > 0 && sortOrder != null
					&& (sortOrder = sortOrder.trim()).length() > 0
					&& sortName.matches("[A-Za-z0-9_.]+") && sortOrder.matches("(?i)asc|desc")) {
				sp.setOrder_by((sortName + " " + sortOrder).replaceAll("'", ""));
			} else {
				sp.setOrder_by("created_time desc");
			}
			Pagination p = WebUtil.getPagination(request);
			List<Map<String, Object>> dataList = commonDaoService.selectList(sp, p);
			List<Map<String, Object>> resultList = new ArrayList<Map<String, Object>>(dataList == null ? 0 : dataList.size());
			if (dataList != null && !dataList.isEmpty()) {
				for (Map<String, Object> data : dataList) {
					BigDecimal project_rate = (BigDecimal)data.get("project_rate");
					// 税率
					if(project_rate != null){
						// A rate stored as a fraction is shown as a percent, for example 0.13
						// becomes "13%" and 0.065 becomes "6.5%"; the double product can carry
						// rounding noise into the text.
						double percent = project_rate.doubleValue()*100;
						if(percent == (int)percent){
							data.put("project_rate", (int)percent+"%");
						}else{
							data.put("project_rate", percent+"%");
						}
					}
					// 项目数量
					BigDecimal project_count = (BigDecimal)data.get("project_count");
					// A whole-number count such as 2.00 is shown as "2"; a fractional count keeps
					// its BigDecimal form.
					if(project_count != null && project_count.intValue() == project_count.doubleValue()){
						data.put("project_count", project_count.intValue());
					}
					resultList.add(JavaBeanUtil.toStringMap(data));
				}
			}
			Map<String, Object> resMap = new HashMap<String, Object>();
			resMap.put("rows", resultList);
			resMap.put("total", p.getRecordsCount());
			WebUtil.printFinshJson(response, GsonBuilder.create().toJson(resMap));
			return;
		}else if("showTranList".equals(op)){
			String invoice_cloud_no = request.getParameter("invoice_cloud_no");
			// A missing order number and an order with no transactions both get the same not-found
			// page.
			if(invoice_cloud_no == null || invoice_cloud_no.length() == 0){
				WebUtil.printFinshHtml(response, "404notfound");
				return;
			}
			CommonDaoService commonDaoService = ServiceUtil.getServiceContext()
					.getService(CommonDaoService.class);
			SearchParam sp = new SearchParam(commonDaoService.getTableName(CarparkTransaction.class));
			sp.addEQ("invoice_cloud_no", invoice_cloud_no);
			List<Map<String, Object>> dataList = commonDaoService.selectList(sp, null);
			if (dataList == null || dataList.isEmpty()){
				WebUtil.printFinshHtml(response, "404notfound");
				return;
			}
			List<Map<String, Object>> returnList = new ArrayList<>(dataList.size());

			for(Map<String, Object> data : dataList){
				Integer pay_method = (Integer)data.get("pay_method");
				String payMethodStr = ServiceUtil.getServiceContext().getDBConfigCache().getPayMethodMap().get(pay_method);
				// Unknown payment methods are shown as blank rather than "null".
				if(payMethodStr == null){
					payMethodStr = "";
				}
				data.put("pay_method",payMethodStr);
				returnList.add(JavaBeanUtil.toStringMap(data));
			}

			request.setAttribute("returnList", returnList);
			WebUtil.dispathTemplatePage("report/invoiceOrderRecord",request,response);
		}
		return;
	}

}
