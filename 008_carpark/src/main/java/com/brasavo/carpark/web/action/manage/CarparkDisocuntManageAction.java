/*
 * Serves the admin screens for a carpark's discount projects, which list, add, modify and delete
 * CarparkDiscountProject rows scoped to the project and carpark held by the service context. The
 * add and modify handlers turn the submitted value into one integer whose form depends on the
 * discount method: cents, a raw number, a percentage clamped to 0–100, or a packed
 * hour/minute/second. The listing handler reverses that encoding into strings for the template.
 * Write handlers answer through WebUtil.printFinshJson, with code 0 for success and code 1 plus a
 * localized message for rejected input.
 */
package com.brasavo.carpark.web.action.manage;

import com.brasavo.carpark.dto.CarparkDiscountProject;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.carpark.language.L;
import com.brasavo.carpark.service.ApplicationService;
import com.brasavo.carpark.web.LeftMenu;
import com.brasavo.carpark.web.Permission;
import com.brasavo.carpark.web.WebUtil;
import com.brasavo.carpark.web.WritePermission;
import com.brasavo.framework.dao.CommonDaoService;
import com.brasavo.framework.dao.SearchParam;
import com.brasavo.framework.web.Action;
import com.brasavo.framework.web.Path;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 停车场折扣管理的ACTION
 * 
 */
@Action("/manage")
public class CarparkDisocuntManageAction {
	
	/**
	 * Works in two stages. A request without op renders the page shell around the carparkDiscount
	 * template. A request with op=showSearch loads the rows and dispatches only the template. Any
	 * other op value falls through and writes no response.
	 */
	@Permission("[{menuWebSystemSettings}] - [{menuWebBusinessSettings}] - [{menuDiscountSettings}] - ({permissionQuery})")
	@LeftMenu(name="{menuDiscountSettings}",parent_name="{menuWebBusinessSettings}", order = 128)
	@Path("/showCarparkDiscountSetting.action")
	public void showCarparkDiscountSetting(
			HttpServletRequest request, 
			HttpServletResponse response)
			throws Exception
	{
		
		String op = request.getParameter("op");
		if(op == null) {
			WebUtil.showMainContentWithHead(L.get("menuDiscountSettings"), "carparkDiscount", request, response);
			return;
		}
		
		if("showSearch".equals(op)) {
			//查询优惠项目
			String useType = request.getParameter("useType");
			CommonDaoService daoService =((CommonDaoService)ServiceUtil.getServiceContext().getService(CommonDaoService.class));
			Integer project_id = ServiceUtil.getServiceContext().getProjectId();
			Integer carpark_id = ServiceUtil.getServiceContext().getCarparkId();
			
			// Only rows of the current carpark and project are listed, in id order.
			SearchParam searchParm = new SearchParam(daoService.getTableName(CarparkDiscountProject.class))
			.addEQ("carpark_id", carpark_id)
			.addEQ("project_id", project_id)
			.setOrerbySql("id");
			
			
			// useType 1 matches use_type 1 or 3, and useType 2 matches 2 or 3, so rows with
			// use_type 3 appear under both filters. A missing or other useType applies no use_type
			// filter.
			if("1".equals(useType)) {
				searchParm.addIN("use_type", 1);
				searchParm.addIN("use_type", 3);
			}else if("2".equals(useType)) {
				searchParm.addIN("use_type", 2);
				searchParm.addIN("use_type", 3);
			}
			
			List<Map<String,Object>> dataList = daoService.selectList(searchParm, null);
			// The dataList attribute is set only when rows were found, so for an empty result the
			// template sees it absent.
			if(dataList != null) {
				if(!dataList.isEmpty()) {
					ApplicationService appService = ((ApplicationService)ServiceUtil.getServiceContext().getService(ApplicationService.class));
					String discount_value0;
					String discount_value_des;
					String discount_des;
					for(Map<String,Object> m : dataList) {
						// The meaning of the stored value depends on discount_method. The branches
						// below turn it back into the form the edit form submits
						// (discount_value0), plus readable text.
						int discountMethod = (Integer)m.get("discount_method");
						int discountValue = (Integer)m.get("discount_value");
						if(discountMethod == 3) {
							//免时
							int hour = discountValue << 8 >>> 24;
							int mins = discountValue << 16 >>> 24;
							int secs = discountValue << 24 >>> 24;
							// Each field is zero-padded to two digits, so 73221 is shown as
							// 01:30:05, the HH:mm:ss form the add and modify handlers parse.
							StringBuilder sbr = new StringBuilder(16);
							if(hour < 10) {
								sbr.append('0');
							}
							sbr.append(hour).append(':');
							if(mins < 10) {
								sbr.append('0');
							}
							sbr.append(mins).append(':');
							if(secs < 10) {
								sbr.append('0');
							}
							sbr.append(secs);
							discount_value0 = sbr.toString();
							
							discount_value_des = L.get("labelDefaultTime")+": "+discount_value0;
							
							discount_des = L.get("labelDiscountFreeTimeTip");
						}else {
							
							discount_des = appService.getDiscountValueDes(discountMethod, discountValue);
							
							if(discountMethod == 1) {
								discount_value_des = appService.getTimeLenDes(discountValue);
								discount_value0 = String.valueOf(discountValue);
							}else if(discountMethod == 0) {
								// Method 0 stores cents, so 1234 becomes 12.34, kept at two
								// decimals and formatted as money by ServiceUtil.getMoneyStr.
								BigDecimal d = new BigDecimal(discountValue / 100.d).setScale(2, BigDecimal.ROUND_HALF_UP);
								discount_value0 = d.toString();
								discount_value_des = ServiceUtil.getMoneyStr(d);
							}else if(discountMethod == 2) {
								discount_value0 = String.valueOf(discountValue);
								// Method 2 stores a whole percentage, which is clamped to 0–100
								// when saved.
								discount_value_des = discount_value0+"%";
							}else {
								// Any other method still gets discount_des from the service, but
								// its value strings are empty.
								discount_value0="";
								discount_value_des="";
							}
						}
						m.put("discount_value0", discount_value0);//参考折扣值
						m.put("discount_value_des", discount_value_des);//参考折扣值说明
						m.put("discount_des", discount_des);//折扣说明
					}
					request.setAttribute("dataList", dataList);
				}
			}
			WebUtil.dispathTemplatePage("carparkDiscount", request, response);
		}
		
	}
	
	/**
	 * Validates and inserts one discount project. Every rejection returns JSON code 1 before
	 * anything is written.
	 */
	@WritePermission
	@Permission("[{menuWebSystemSettings}] - [{menuWebBusinessSettings}] - [{menuDiscountSettings}] - ({permissionAdd})")
	@Path("/addCarparkDiscountSetting.action")
	public void addCarparkDiscountSetting(
			HttpServletRequest request, 
			HttpServletResponse response)
			throws Exception
	{
		
		String discount_project_name = request.getParameter("discount_project_name");
		String _discount_method = request.getParameter("discount_method");
		String discount_value0 = request.getParameter("discount_value0");
		String _use_type = request.getParameter("use_type");
		if(discount_project_name!=null && discount_project_name.length() > 0) {
			// Double and single quotes are stripped before trimming, so a name made only of quotes
			// and spaces is rejected as empty below.
			discount_project_name = discount_project_name.replaceAll("\"", "").replaceAll("'", "");
		}
		if(discount_project_name == null || (discount_project_name=discount_project_name.trim()).length() == 0) {
			WebUtil.printFinshJson(1, L.get("pleaseEnter", L.get("labelDiscountName")), response);
			return;
		}
		if(discount_value0 == null || (discount_value0=discount_value0.trim()).length() == 0) {
			WebUtil.printFinshJson(1, L.get("pleaseEnter", L.get("labelDiscountValue")), response);
			return;
		}
		// discount_method and use_type are parsed without a guard, so a missing or non-numeric
		// value throws out of the handler instead of producing a JSON error. The same holds for
		// the value in methods 1 and 2.
		int discount_method = Integer.parseInt(_discount_method);
		Integer use_type = Integer.valueOf(_use_type);
		int discount_value;
		
		// Method 0 turns a money amount into cents. For 12.345, × 100 gives 1234.500, and intValue
		// drops the fraction, storing 1234.
		if(discount_method == 0){
			//金额折扣
			discount_value = new BigDecimal(discount_value0).multiply(new BigDecimal("100")).setScale(2, BigDecimal.ROUND_HALF_UP).intValue();
		}else if(discount_method == 1){
			//时间折扣
			discount_value = Integer.parseInt(discount_value0);
		}else if(discount_method == 2){
			//百分比折扣
			discount_value = Integer.parseInt(discount_value0);
			// Percentages outside 0–100 are clamped rather than rejected, so 150 is stored as 100
			// and -5 as 0.
			if(discount_value < 0) {
				discount_value = 0;
			}else if(discount_value > 100){
				discount_value = 100;
			}
		}else if(discount_method == 3){
			//免时
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			try {
				// The time is parsed after a fixed day prefix, so only the HH:mm:ss part matters.
				// Because SimpleDateFormat is lenient by default, out-of-range fields roll over:
				// 25:00:00 reads as hour 1. Any parse error becomes a JSON error.
				Date d = sdf.parse("2018-01-01 "+discount_value0);
				Calendar cl = Calendar.getInstance();
				cl.setTime(d);
				int hour = cl.get(Calendar.HOUR_OF_DAY);
				int mins = cl.get(Calendar.MINUTE);
				int secs = cl.get(Calendar.SECOND);
				
				// Packs the time in the layout the listing handler decodes, so 01:30:05 gives
				// 65536 + 7680 + 5 = 73221.
				int h = hour <<16;
				h |= mins << 8;
				h |= secs;
				discount_value = h;
			}catch(Exception ex) {
				WebUtil.printFinshJson(1, L.get("tipTimeFormatError")+"! "+discount_value0, response);
				return;
			}
			
		}else{
			WebUtil.printFinshJson(1, "Unknown discount method", response);
			return;
		}
		
		// The limit is 100 UTF-8 bytes, not characters, so a name of 34 three-byte characters (102
		// bytes) is rejected.
		if(discount_project_name.getBytes("UTF-8").length > 100){
			WebUtil.printFinshJson(1, L.get("characterTooLong",L.get("labelDiscountName")), response);
			return;//"折扣项目名字符太长"
		}

		CommonDaoService daoService =((CommonDaoService)ServiceUtil.getServiceContext().getService(CommonDaoService.class));
		Integer project_id = ServiceUtil.getServiceContext().getProjectId();
		Integer carpark_id = ServiceUtil.getServiceContext().getCarparkId();
		
		// Names must be unique per project and carpark. The check and the insert are separate
		// calls.
		long count = daoService.selectCount(new SearchParam(daoService.getTableName(CarparkDiscountProject.class))
				.addEQ("discount_project_name", discount_project_name)
				.addEQ("project_id", project_id).addEQ("carpark_id", carpark_id));
		
		if(count > 0){
			//"{0}对象{1}已经存在"
			WebUtil.printFinshJson(1, L.get("entryAlreadyExists",discount_project_name), response);
			return;
		}
		
		Date now = ServiceUtil.getNow();
		CarparkDiscountProject c = new CarparkDiscountProject();
		// The id comes from the ck_common_seq sequence, and the project number is derived from it,
		// so id 57 gives C57.
		c.setId(daoService.getSequece("ck_common_seq"));
		c.setCarpark_id(carpark_id);
		c.setCreated_time(now);
		c.setDiscount_method(discount_method);
		c.setDiscount_project_name(discount_project_name);
		c.setDiscount_project_no("C"+c.getId());
		c.setDiscount_value(discount_value);
		c.setLast_updated_time(now);
		c.setProject_id(project_id);
		c.setUse_type(use_type);
		daoService.insert(c);
		
		WebUtil.printFinshJson(0, "Success", response);
		
		
	}
	
	
	
	/**
	 * Updates one discount project using the same input rules as the add handler. The row is
	 * looked up by id together with the current project and carpark, so an id from another carpark
	 * is reported as not existing.
	 */
	@WritePermission
	@Permission("[{menuWebSystemSettings}] - [{menuWebBusinessSettings}] - [{menuDiscountSettings}] - ({permissionModify})")
	@Path("/modifyCarparkDiscountSetting.action")
	public void modifyCarparkDiscountSetting(
			HttpServletRequest request, 
			HttpServletResponse response)
					throws Exception
	{
		
		Long id = Long.valueOf(request.getParameter("id"));
		String discount_project_name = request.getParameter("discount_project_name");
		String _discount_method = request.getParameter("discount_method");
		String discount_value0 = request.getParameter("discount_value0");
		String _use_type = request.getParameter("use_type");
		if(discount_project_name!=null && discount_project_name.length() > 0) {
			discount_project_name = discount_project_name.replaceAll("\"", "").replaceAll("'", "");
		}
		if(discount_project_name == null || (discount_project_name=discount_project_name.trim()).length() == 0) {
			WebUtil.printFinshJson(1, L.get("pleaseEnter", L.get("labelDiscountName")), response);
			return;
		}
		if(discount_value0 == null || (discount_value0=discount_value0.trim()).length() == 0) {
			WebUtil.printFinshJson(1, L.get("pleaseEnter", L.get("labelDiscountValue")), response);
			return;
		}
		int discount_method = Integer.parseInt(_discount_method);
		Integer use_type = Integer.valueOf(_use_type);
		
		int discount_value;
		if(discount_method == 0){
			//金额折扣
			discount_value = new BigDecimal(discount_value0).multiply(new BigDecimal("100")).setScale(2, BigDecimal.ROUND_HALF_UP).intValue();
		}else if(discount_method == 1){
			//时间折扣
			discount_value = Integer.parseInt(discount_value0);
		}else if(discount_method == 2){
			//百分比折扣
			discount_value = Integer.parseInt(discount_value0);
			if(discount_value < 0) {
				discount_value = 0;
			}else if(discount_value > 100){
				discount_value = 100;
			}
		}else if(discount_method == 3){
			//免时
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			try {
				Date d = sdf.parse("2018-01-01 "+discount_value0);
				Calendar cl = Calendar.getInstance();
				cl.setTime(d);
				int hour = cl.get(Calendar.HOUR_OF_DAY);
				int mins = cl.get(Calendar.MINUTE);
				int secs = cl.get(Calendar.SECOND);
				
				int h = hour <<16;
				h |= mins << 8;
				h |= secs;
				discount_value = h;
			}catch(Exception ex) {
				WebUtil.printFinshJson(1, L.get("tipTimeFormatError")+"! "+discount_value0, response);
				return;
			}
			
		}else{
			WebUtil.printFinshJson(1, "Unknown discount method", response);
			return;
		}
		
		if(discount_project_name.getBytes("UTF-8").length > 100){
			WebUtil.printFinshJson(1, L.get("characterTooLong",L.get("labelDiscountName")), response);
			return;//"折扣项目名字符太长"
		}
		
		
		CommonDaoService daoService =((CommonDaoService)ServiceUtil.getServiceContext().getService(CommonDaoService.class));
		Integer project_id = ServiceUtil.getServiceContext().getProjectId();
		Integer carpark_id = ServiceUtil.getServiceContext().getCarparkId();
		
		CarparkDiscountProject p = daoService.selectOne(new SearchParam().addEQ("id", id)
				.addEQ("project_id", project_id).addEQ("carpark_id", carpark_id), CarparkDiscountProject.class);
		if(p == null){
			WebUtil.printFinshJson(1, L.get("entryNotExist",L.get("labelData")), response);
			return;
		}
		// The duplicate-name check runs only when the name changed, and it excludes the row's own
		// id.
		if(!discount_project_name.equals(p.getDiscount_project_name())){
			long count = daoService.selectCount(new SearchParam(daoService.getTableName(CarparkDiscountProject.class))
					.addNotEQ("id", id)
					.addEQ("discount_project_name", discount_project_name)
					.addEQ("project_id", project_id).addEQ("carpark_id", carpark_id));
			
			if(count > 0){
				//"{0}对象{1}已经存在"
				WebUtil.printFinshJson(1, L.get("entryAlreadyExists",discount_project_name), response);
				return;
			}
		}
		
		p.setDiscount_method(discount_method);
		p.setDiscount_project_name(discount_project_name);
		p.setDiscount_value(discount_value);
		p.setLast_updated_time(WebUtil.getNow());
		p.setUse_type(use_type);
		// Only the fields set above are changed; created_time and the project number keep their
		// stored values.
		daoService.updateIfChangedByPrimeryKey(p, new String[]{"last_updated_time"});

		WebUtil.printFinshJson(0, "Success", response);
		
	}
	
	/**
	 * Deletes by id within the current project and carpark. An id that is absent or belongs
	 * elsewhere still answers success, so repeating a delete gives the same answer.
	 */
	@WritePermission
	@Permission("[{menuWebSystemSettings}] - [{menuWebBusinessSettings}] - [{menuDiscountSettings}] - ({permissionDelete})")
	@Path("/delCarparkDiscountSetting.action")
	public void delCarparkDiscountSetting(
			HttpServletRequest request, 
			HttpServletResponse response)
					throws Exception
	{
		Long id = Long.valueOf(request.getParameter("id"));
		CommonDaoService daoService =((CommonDaoService)ServiceUtil.getServiceContext().getService(CommonDaoService.class));
		Integer project_id = ServiceUtil.getServiceContext().getProjectId();
		Integer carpark_id = ServiceUtil.getServiceContext().getCarparkId();
		
		CarparkDiscountProject p = daoService.selectOne(new SearchParam().addEQ("id", id)
				.addEQ("project_id", project_id).addEQ("carpark_id", carpark_id), CarparkDiscountProject.class);
		if(p == null){
			WebUtil.printFinshJson(0, "Success", response);
			return;
		}
		
		// The delete repeats the project and carpark conditions, so it matches no row outside the
		// current scope.
		daoService.delete(new SearchParam(daoService.getTableName(CarparkDiscountProject.class)).addEQ("id", id)
				.addEQ("project_id", project_id).addEQ("carpark_id", carpark_id));
		WebUtil.printFinshJson(0, "Success", response);
		
	}
	
	
}
