/*
 * Handles the write operations on one vehicle from the car owner page by turning each request into
 * a name/value change keyed by the vehicle's registered plate. Every write starts in getPassport,
 * which parses the id, reads the row within the current carpark, requires a non-empty
 * register_plate and can require a pass type. On any failure it writes a code-1 JSON reply itself
 * and returns null, so callers just stop. modify then builds the parameter map and calls
 * ThirdInvokeService, which writes its JSON answer into a StringWriter. printAnswer reads that
 * answer back and sends the page's own reply.
 */
package com.brasavo.carpark.web.action.manage;

import com.brasavo.carpark.Constants;
import com.brasavo.carpark.dto.CarparkPassport;
import com.brasavo.carpark.dto.CarparkPassportType;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.carpark.language.L;
import com.brasavo.carpark.service.ThirdInvokeService;
import com.brasavo.carpark.web.Permission;
import com.brasavo.carpark.web.WebUtil;
import com.brasavo.carpark.web.WritePermission;
import com.brasavo.framework.GsonBuilder;
import com.brasavo.framework.dao.CommonDaoService;
import com.brasavo.framework.dao.SearchParam;
import com.brasavo.framework.web.Action;
import com.brasavo.framework.web.Path;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 车主页每辆车的操作(CarparkCarOwnerAction op=loadBindPlates 的 actionList): 车辆按 id 取出, 按其登记车牌交给
 * ThirdInvokeService 修改或删除登记车牌的规则(状态转换, 有效期, 余额, 操作日志)
 */
@Action(value="/manage")
public class CarparkPlateManageAction {
	
	/**
	 * 查看车辆(有 /manage/updateCarparkPassport.action 权限时可修改): 车主页对每辆车都列出此项, 故须有车主页的查询权限
	 */
	@Path(value="/showPlateManage.action")
	public void showPlateManage(HttpServletRequest request,HttpServletResponse response) throws Exception{
		// This method has no @Permission annotation, so access is checked here against the car
		// owner page's query permission.
		if(!WebUtil.hasPermission(request, "/manage/showCarOwnerManage.action")){
			response.sendError(HttpServletResponse.SC_FORBIDDEN);
			return;
		}
		// Only op=showPassportDetail is served here; any other op gets the 404 page, so this path
		// cannot reach the car owner page's other ops.
		if(!"showPassportDetail".equals(request.getParameter("op"))){
			WebUtil.printFinshHtml(response,"404notfound");
			return;
		}
		// The flag only tells the page whether to offer editing; the write itself is still guarded
		// by updateCarparkPassport's own annotations.
		request.setAttribute("hasUpdatePermission", WebUtil.hasPermission(request, "/manage/updateCarparkPassport.action"));
		new CarparkCarOwnerAction().showCarOwnerManage(request, response);
	}
	
	@WritePermission
	@Permission("[{menuWebBusinessManagement}] - [{menuWebVehicleManagement}] - [{menuCarOwnerManagement}] - ({menuVehicleRegOp2})")
	@Path(value="/updateCarparkPassport.action")
	public void updateCarparkPassport(HttpServletRequest request,HttpServletResponse response) throws Exception{
		// modify drops pairs whose value is null, so a request that sends only car_type_no leaves
		// passport_type_no unchanged.
		modify(request, response, "car_type_no", request.getParameter("car_type_no"), "passport_type_no", request.getParameter("passport_type_no"));
	}
	
	/**
	 * xp=1 sets passport_state to 1 (black list); any other value, including a missing xp, sets it
	 * to 0.
	 */
	@WritePermission
	@Permission("[{menuWebBusinessManagement}] - [{menuWebVehicleManagement}] - [{menuCarOwnerManagement}] - ({menuVehicleRegOp3})")
	@Path(value="/updatePassportPlateBlackList.action")
	public void updatePassportPlateBlackList(HttpServletRequest request,HttpServletResponse response) throws Exception{
		//加入黑名单|移除黑名单
		modify(request, response, "passport_state", "1".equals(request.getParameter("xp")) ? "1" : "0");
	}
	
	@WritePermission
	@Permission("[{menuWebBusinessManagement}] - [{menuWebVehicleManagement}] - [{menuCarOwnerManagement}] - ({menuVehicleRegOp4})")
	@Path(value="/updatePassportPlateStop.action")
	public void updatePassportPlateStop(HttpServletRequest request,HttpServletResponse response) throws Exception{
		//停用|激活: 未到开始日期的车辆激活即从今天开始
		CarparkPassport passport = getPassport(request, response, null);
		if(passport==null){
			return;
		}
		// xp=1 stops the vehicle with state 2; if stop_date is absent, modify drops that pair and
		// only the state is sent.
		if("1".equals(request.getParameter("xp"))){
			modify(passport, response, "passport_state", "2", "stop_date", request.getParameter("stop_date"));
		}else if(passport.getPassport_state()==0){
			String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
			// Formatting and then parsing today's date gives today at 00:00, so the start date is
			// compared with the start of today.
			if(passport.getStart_date()!=null && passport.getStart_date().after(new SimpleDateFormat("yyyy-MM-dd").parse(today))){
				modify(passport, response, "start_date", today);
			}else{
				WebUtil.printFinshJson(1, L.get("webCommonError400"), response);
			}
		}else{
			// Any state other than 0 is set back to 0, whether it was 1, 2 or another value.
			modify(passport, response, "passport_state", "0");
		}
	}
	
	@WritePermission
	@Permission("[{menuWebBusinessManagement}] - [{menuWebVehicleManagement}] - [{menuCarOwnerManagement}] - ({menuVehicleRegOp5})")
	@Path(value="/updatePassportPlateValidDate.action")
	public void updatePassportPlateValidDate(HttpServletRequest request,HttpServletResponse response) throws Exception{
		// When noDeadline returns true, it has already written the error reply.
		if(!noDeadline(request, response)){
			modify(request, response, "deadline", request.getParameter("deadline"));
		}
	}
	
	@WritePermission
	@Permission("[{menuWebBusinessManagement}] - [{menuWebVehicleManagement}] - [{menuCarOwnerManagement}] - ({menuVehicleRegOp7})")
	@Path(value="/updatePassportRechageDate.action")
	public void updatePassportRechageDate(HttpServletRequest request,HttpServletResponse response) throws Exception{
		//月票续费: 新的有效期
		CarparkPassport passport = getPassport(request, response, 2);
		// Pass type 2 limits this to monthly passports. When getPassport returns null it has
		// already replied, and noDeadline is not run.
		if(passport!=null && !noDeadline(request, response)){
			modify(passport, response, "deadline", request.getParameter("deadline"));
		}
	}
	
	@WritePermission
	@Permission("[{menuWebBusinessManagement}] - [{menuWebVehicleManagement}] - [{menuCarOwnerManagement}] - ({menuVehicleRegOp8})")
	@Path(value="/updatePassportRechageFee.action")
	public void updatePassportRechageFee(HttpServletRequest request,HttpServletResponse response) throws Exception{
		//储值票充值: 余额加上充值金额
		CarparkPassport passport = getPassport(request, response, 1);
		if(passport==null){
			return;
		}
		BigDecimal amount;
		// A missing amount makes the BigDecimal constructor throw, as does non-numeric text; both
		// end as null.
		try{
			amount = new BigDecimal(request.getParameter("amount"));
		}catch(Exception ex){
			amount = null;
		}
		// Zero and negative amounts get the same reply as a missing one.
		if(amount==null || amount.signum()<=0){
			WebUtil.printFinshJson(1, L.get("pleaseEnter", L.get("labelRechargeAmount")), response);
			return;
		}
		// A null balance counts as zero. For example, 20.00 plus 5 is sent as the string "25.00".
		BigDecimal balance = passport.getBalance()==null ? Constants.MONEY_ZERO : passport.getBalance();
		modify(passport, response, "balance", balance.add(amount).toString());
	}
	
	@WritePermission
	@Permission("[{menuWebBusinessManagement}] - [{menuWebVehicleManagement}] - [{menuCarOwnerManagement}] - ({menuVehicleRegOp6})")
	@Path(value="/delCarparkPassport.action")
	public void delCarparkPassport(HttpServletRequest request,HttpServletResponse response) throws Exception{
		//解除绑定
		CarparkPassport passport = getPassport(request, response, null);
		if(passport!=null){
			// The service needs only the plate to unbind, and its own answer decides success or
			// failure.
			StringWriter out = new StringWriter();
			Map<String,String> paramMap = new HashMap<String,String>();
			paramMap.put("register_plate", passport.getRegister_plate());
			ServiceUtil.getServiceContext().getService(ThirdInvokeService.class).delRegisterPlate(paramMap, new PrintWriter(out));
			printAnswer(out, response);
		}
	}
	
	private void modify(HttpServletRequest request,HttpServletResponse response, String... nameValues) throws Exception{
		CarparkPassport passport = getPassport(request, response, null);
		if(passport!=null){
			modify(passport, response, nameValues);
		}
	}
	
	private void modify(CarparkPassport passport,HttpServletResponse response, String... nameValues) throws Exception{
		Map<String,String> paramMap = new HashMap<String,String>();
		paramMap.put("register_plate", passport.getRegister_plate());
		// nameValues is read as name, value pairs. A trailing name without a value is ignored,
		// null values are skipped rather than sent, and values are trimmed.
		for(int i=0;i+1<nameValues.length;i+=2){
			if(nameValues[i+1]!=null){
				paramMap.put(nameValues[i], nameValues[i+1].trim());
			}
		}
		StringWriter out = new StringWriter();
		// The service writes its answer into out, which printAnswer parses once the call returns.
		ServiceUtil.getServiceContext().getService(ThirdInvokeService.class).modifyRegisterPlate(paramMap, new PrintWriter(out));
		printAnswer(out, response);
	}
	
	/**
	 * 新的有效期为空时答以请输入有效期(如充值金额为空)
	 */
	private static boolean noDeadline(HttpServletRequest request,HttpServletResponse response){
		String deadline = request.getParameter("deadline");
		if(deadline==null || deadline.trim().length()==0){
			WebUtil.printFinshJson(1, L.get("pleaseEnter", L.get("expiryDate")), response);
			return true;
		}
		return false;
	}
	
	/**
	 * 按 id 取车辆(有登记车牌的); passType 不为空时, 车辆的通行证类型须为此通行方式(1 储值, 2 月票)
	 */
	private CarparkPassport getPassport(HttpServletRequest request,HttpServletResponse response, Integer passType) throws Exception{
		Long id;
		try{
			// A missing or non-numeric id throws here and is answered as error 400.
			id = Long.valueOf(request.getParameter("id"));
		}catch(Exception ex){
			WebUtil.printFinshJson(1, L.get("webCommonError400"), response);
			return null;
		}
		CommonDaoService commonDaoService = ServiceUtil.getServiceContext().getService(CommonDaoService.class);
		// The carpark_id condition means an id belonging to another carpark reads as not found.
		CarparkPassport passport = commonDaoService.selectOne(new SearchParam().addEQ("id", id)
				.addEQ("carpark_id", ServiceUtil.getServiceContext().getCarparkId()), CarparkPassport.class);
		// A row without a registered plate counts as not found, because every service call is
		// keyed on the plate.
		if(passport==null || passport.getRegister_plate()==null || passport.getRegister_plate().length()==0){
			WebUtil.printFinshJson(1, L.get("labelDataNotFound"), response);
			return null;
		}
		if(passType!=null){
			// The pass type comes from the cached config by passport_type_no; an unknown type
			// answers 400, just like a mismatched one.
			CarparkPassportType passportType = ServiceUtil.getServiceContext().getDBConfigCache().getPassportTypeMap().get(passport.getPassport_type_no());
			if(passportType==null || !passType.equals(passportType.getPass_type())){
				WebUtil.printFinshJson(1, L.get("webCommonError400"), response);
				return null;
			}
		}
		return passport;
	}
	
	/**
	 * ThirdInvokeService 的回答 {code, msg}: code 为 SUCCESS 即成功
	 */
	private static void printAnswer(StringWriter out, HttpServletResponse response){
		// The answer is parsed as a Map, and code must equal the string SUCCESS; any other code
		// passes the service's msg through to the page.
		Map<?,?> answer = GsonBuilder.create().fromJson(out.toString(), Map.class);
		if("SUCCESS".equals(answer.get("code"))){
			WebUtil.printFinshJson(0, L.get("operationSuccess"), response);
		}else{
			WebUtil.printFinshJson(1, (String) answer.get("msg"), response);
		}
	}
}
