/*
 * Serves the management screens for unpaid carpark orders. One endpoint either renders the search
 * page or returns filtered, paged order rows as JSON. The other closes one order through the
 * record save service. The query path builds a SearchParam from request parameters (exit-time
 * range, plate, order state) and runs it through the common DAO. It then enriches each row map in
 * place with a pay-method description, a picture URI and a parking-duration text before printing
 * it. The two endpoints share no state.
 */
package com.brasavo.carpark.web.action.manage;

import com.brasavo.carpark.dto.CarparkEscapeOrder;
import com.brasavo.carpark.dto.CarparkUser;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.carpark.service.ApplicationService;
import com.brasavo.carpark.service.RecordSaveService;
import com.brasavo.carpark.vo.ClientHost;
import com.brasavo.carpark.web.LeftMenu;
import com.brasavo.carpark.web.Permission;
import com.brasavo.carpark.web.WebUtil;
import com.brasavo.carpark.web.WritePermission;
import com.brasavo.framework.dao.CommonDaoService;
import com.brasavo.framework.dao.Pagination;
import com.brasavo.framework.dao.SearchParam;
import com.brasavo.framework.web.Action;
import com.brasavo.framework.web.Path;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@Action("/manage")
public class CarparkEscapeOrderSearchAction
{
	@Permission("查询与统计-记录查询-取消未支付订单")
	@LeftMenu(name = "取消未支付订单", parent_name = "{menuWebRecordQuery}", order = 331)
	@Path("/queryCancelArrearageOrder.action")
	public void queryPresenceRecord(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		// With no op the method only renders the page with a default time range; an op other than
		// the two recognised values leaves the method without writing any response.
		String op = request.getParameter("op");
		if (op == null)
		{
			Calendar cl = Calendar.getInstance();
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			request.setAttribute("endTime", df.format(cl.getTime()));
			// The default start is six months before now, truncated to midnight, while endTime
			// keeps the current seconds; a request at 14:35:20 gets a start of 00:00:00 on the
			// same day six months earlier.
			cl.add(Calendar.MONTH, -6);
			cl.set(Calendar.MILLISECOND, 0);
			cl.set(Calendar.SECOND, 0);
			cl.set(Calendar.MINUTE, 0);
			cl.set(Calendar.HOUR_OF_DAY, 0);
			request.setAttribute("startTime", df.format(cl.getTime()));
			WebUtil.showMainContentWithHead("取消未支付订单", "report/carparkEscapeOrderSearch",
					request, response);
		}
		else if ("showUnPayOrder".equals(op) || "showCloedOrder".equals(op))
		{
			String start_exit_time = request.getParameter("start_exit_time");
			String end_exit_time = request.getParameter("end_exit_time");
			String pass_plate = request.getParameter("pass_plate");
			String order_state = request.getParameter("order_state");
			// The plate is trimmed and uppercased before the LIKE filter; a plate of only spaces
			// becomes empty and is skipped by the check at the filter step.
			if (pass_plate != null && (pass_plate = pass_plate.trim()).length() > 0)
			{
				pass_plate = pass_plate.toUpperCase();
			}
			Date startTime = null;
			Date endTime = null;
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			// Empty strings are skipped before parsing, so only a present value in the wrong
			// format reaches the catch.
			if (start_exit_time != null && start_exit_time.length() > 0)
			{
				try
				{
					startTime = df.parse(start_exit_time);
				}
				catch (Exception e)
				{
					// unparsable time: no lower bound
				}
			}
			if (end_exit_time != null && end_exit_time.length() > 0)
			{
				try
				{
					endTime = df.parse(end_exit_time);
				}
				catch (Exception e)
				{
					// unparsable time: no upper bound
				}
			}
			CommonDaoService commonDaoService = (CommonDaoService) ServiceUtil.getServiceContext().getService(
					"commonDaoService");
			SearchParam sp = new SearchParam(commonDaoService.getTableName(CarparkEscapeOrder.class));
			if (startTime != null)
			{
				sp.addGTE("exit_time", startTime);
			}
			if (endTime != null)
			{
				sp.addLTE("exit_time", endTime);
			}
			if (pass_plate != null && pass_plate.length() > 0)
			{
				sp.addLike("pass_plate", pass_plate);
			}
			Integer orderState = null;
			// showUnPayOrder forces state 0 and ignores order_state; showCloedOrder uses the given
			// state, so " 2 " trims to 2 and filters on 2, while a missing or non-integer value
			// such as "x" filters on every state greater than 0.
			if ("showUnPayOrder".equals(op))
			{
				orderState = 0;
				sp.addEQ("order_state", orderState);
			}
			else
			{
				if (order_state != null && (order_state = order_state.trim()).length() > 0)
				{
					try
					{
						orderState = Integer.valueOf(order_state);
					}
					catch (Exception e)
					{
						// invalid state: fall back to all closed states
					}
				}
				if (orderState != null)
				{
					sp.addEQ("order_state", orderState);
				}
				else
				{
					sp.addGT("order_state", 0);
				}
			}
			String defualtOrderBy = "exit_time desc";
			// Rows default to the newest exit first unless the request supplies another order.
			String sortBy = WebUtil.getOrderBy(request, defualtOrderBy);
			sp.setOrder_by(sortBy);
			// The same Pagination object is read again for the total record count when the JSON is
			// printed.
			Pagination pagination = WebUtil.getPagination(request);
			List<Map<String, Object>> queryList = commonDaoService.selectList(sp, pagination);
			if (queryList != null && !queryList.isEmpty())
			{
				Map<Integer, String> payMethodMap = ServiceUtil.getServiceContext().getDBConfigCache()
						.getPayMethodMap();
				ApplicationService applicationService = (ApplicationService) ServiceUtil.getServiceContext()
						.getService(ApplicationService.class);
				for (Map<String, Object> dataMap : queryList)
				{
					Integer order_pay_method = (Integer) dataMap.get("order_pay_method");
					// The description key is added only when both the cache map and a matching
					// entry exist, so unknown pay methods leave no order_pay_method_des in the
					// row.
					if (order_pay_method != null && payMethodMap != null)
					{
						String order_pay_method_des = payMethodMap.get(order_pay_method);
						if (order_pay_method_des != null)
						{
							dataMap.put("order_pay_method_des", order_pay_method_des);
						}
					}
					String exit_plate_pic = (String) dataMap.get("exit_plate_pic");
					String exit_host_no = (String) dataMap.get("exit_host_no");
					// The stored picture value is replaced in the row by a URI built from the
					// context path, that value and the exit host number.
					dataMap.put("exit_plate_pic", WebUtil.getPicUri(request.getContextPath(), exit_plate_pic,
							exit_host_no, true));
					Date enterTime = (Date) dataMap.get("enter_time");
					Date exitTime = (Date) dataMap.get("exit_time");
					if (enterTime != null && exitTime != null)
					{
						// Duration is exit minus enter in whole seconds, cast to int; enter
						// 10:00:00 and exit 11:30:15 give 5415000 ms, so 5415 is passed for
						// formatting.
						String des = applicationService.getTimeLenSecDes((int) TimeUnit.MILLISECONDS
								.toSeconds(exitTime.getTime() - enterTime.getTime()));
						dataMap.put("parkingTimeDes", des);
					}
				}
			}
			// Printed even when the list is null or empty, so the client always gets a table
			// response with the count.
			WebUtil.printTableListJson(request, response, queryList, pagination.getRecordsCount());
		}
	}

	@WritePermission
	@Permission("查询与统计-记录查询-关闭取消未支付订单")
	@Path("/closeCancelArrearageOrder.action")
	public void closeCancelArrearageOrder(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		Date opTime = WebUtil.getNow();
		ClientHost clientHost = WebUtil.getLoginClientHost(request);
		String userCode;
		String userName;
		// The operator comes from the logged-in client host when there is one, otherwise from the
		// logged-in manage user.
		if (clientHost != null)
		{
			userCode = clientHost.getUserCode();
			userName = clientHost.getUserName();
		}
		else
		{
			CarparkUser user = WebUtil.getLoginManageUser(request);
			userCode = user.getUser_code();
			userName = user.getUser_name();
		}
		String passport_number = request.getParameter("passport_number");
		String medium_type = request.getParameter("medium_type");
		String exit_time = request.getParameter("exit_time");
		String exit_record_no = request.getParameter("exit_record_no");
		RecordSaveService recordSaveService = (RecordSaveService) ServiceUtil.getServiceContext().getService(
				RecordSaveService.class);
		// The four request strings are passed through unparsed; success code 0 is printed only
		// after this call returns, since any exception propagates out of the method.
		recordSaveService.closeCarparkEscapeOrder(passport_number, medium_type, exit_time, exit_record_no, userCode,
				userName, opTime, true);
		WebUtil.printFinshJson(0, "操作成功", response);
	}
}
