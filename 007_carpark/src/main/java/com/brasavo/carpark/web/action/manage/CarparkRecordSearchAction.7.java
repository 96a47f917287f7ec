package com.brasavo.carpark.web.action.manage;
import com.brasavo.carpark.Constants;
import com.brasavo.carpark.dto.CarparkArea;
import com.brasavo.carpark.dto.CarparkChannel;
import com.brasavo.carpark.dto.CarparkDiscountProject;
import com.brasavo.carpark.dto.CarparkDiscountRecord;
import com.brasavo.carpark.dto.CarparkHost;
import com.brasavo.carpark.dto.CarparkIllegalPassRecord;
import com.brasavo.carpark.dto.CarparkMerchantCouponProj;
import com.brasavo.carpark.dto.CarparkMerchantUser;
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
	/**
	 * Serves three op modes: no op renders the search page, query or export runs the filtered
	 * search, and showDetail loads one record by id. record_type 1 selects the special-vehicle
	 * labels, any other value the manual-gate labels.
	 */
	private void hadleIllagePassRecord(int record_type, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		 String op = request.getParameter("op");
		 if(op == null){
			Map<String, CarparkHost> hosMap = ServiceUtil.getServiceContext().getDBConfigCache().getHostsMap();
			request.setAttribute("hosMap", hosMap);

			Integer project_id = ServiceUtil.getServiceContext().getProjectId();
			Integer carpark_id = ServiceUtil.getServiceContext().getCarparkId();
				
			CommonDaoService commonDaoService =  (CommonDaoService)ServiceUtil.getServiceContext().getService(CommonDaoService.class);
			// Only users with role 1 or 2 in the current project and carpark are offered as
			// operator choices.
			List<CarparkUser> userList = commonDaoService.selectList(new SearchParam().addINList("role_no", new String[]{"1","2"}).addEQ("project_id", project_id).addEQ("carpark_id", carpark_id).setOrerbySql("role_no DESC,user_code"), CarparkUser.class,null);
			request.setAttribute("userList", userList);			
			
			 // Default range is from today's midnight to now, e.g. at 14:05:30 it gives 00:00:00
			 // to 14:05:30 of the same day.
			 Calendar cl = Calendar.getInstance();
		     SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");  
		     request.setAttribute("endTime", df.format(cl.getTime()));
		     cl.set(Calendar.SECOND, 0);
		     cl.set(Calendar.MINUTE, 0);
		     cl.set(Calendar.HOUR_OF_DAY, 0);
		     cl.set(Calendar.MILLISECOND, 0);
		     request.setAttribute("startTime", df.format(cl.getTime()));
		     
		     Map<String,CarparkChannel> channelMap = ServiceUtil.getServiceContext().getDBConfigCache().getChannelsMap();
		     // The page attributes are set only when the cache returns a map, so the template must
		     // handle their absence.
		     if(channelMap!=null)
		    	 request.setAttribute("channelMap", channelMap);
		     
		     Map<String,CarparkArea> areaMap = ServiceUtil.getServiceContext().getDBConfigCache().getAreasMap();
		     if(areaMap!=null)
		    	 request.setAttribute("areaMap", areaMap);
		     
		     WebUtil.showMainContentWithHead(record_type==1?"特殊车辆放行记录":"人工开闸放行记录", "report/illegalPassRecord", request, response);
		 }else if("query".equals(op) || request.getAttribute("export") != null){
				CommonDaoService commonDaoService =  (CommonDaoService)ServiceUtil.getServiceContext().getService(CommonDaoService.class);
				SearchParam sp = new SearchParam(commonDaoService.getTableName(CarparkIllegalPassRecord.class));
				
				String area_no = request.getParameter("area_no");
				String channel_no = request.getParameter("channel_no");
				String host_no = request.getParameter("host_no");
				String op_user_code = request.getParameter("op_user_code");
				String reason_code = request.getParameter("reason_code");
				String start_pass_time = request.getParameter("start_pass_time");
				String end_pass_time = request.getParameter("end_pass_time");
				
				// Both bounds are inclusive and must be in yyyy-MM-dd HH:mm:ss form; a value in
				// another form throws a ParseException out of the action.
				if(start_pass_time !=null && start_pass_time.length()>0){
					sp.addGTE("pass_time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(start_pass_time));
				}
				if(end_pass_time !=null && end_pass_time.length()>0){
					sp.addLTE("pass_time",  new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(end_pass_time));
				}			
				
				if(area_no!=null && (area_no=area_no.trim()).length()>0){
					sp.addEQ("area_no", area_no);
				}	
				if(channel_no!=null && (channel_no=channel_no.trim()).length()>0){
					sp.addEQ("channel_no", channel_no);
				}			
				if(host_no!=null && (host_no=host_no.trim()).length()>0){
					sp.addEQ("host_no", host_no);
				}				
				if(op_user_code!=null && (op_user_code=op_user_code.trim()).length()>0){
					sp.addEQ("op_user_code", op_user_code);
				}			
				if(reason_code!=null && (reason_code=reason_code.trim()).length()>0){
					sp.addEQ("reason_code", reason_code);
				}		
				// Always filters by the type passed in, so the same table serves both
				// special-vehicle and manual-gate records.
				sp.addEQ("record_type", record_type);
				if("query".equals(op)){
					String sortOrder = request.getParameter("sortOrder");
					String sortName = request.getParameter("sortName");
					//排序字段直接拼入SQL，只接受列名和asc/desc
					if(sortName!=null && (sortName=sortName.trim()).length()>0 && sortOrder!=null && (sortOrder=sortOrder.trim()).length()>0
							&& sortName.matches("[A-Za-z0-9_.]+") && ("asc".equalsIgnoreCase(sortOrder) || "desc".equalsIgnoreCase(sortOrder))){
						// The name has already passed the column-name pattern and the order is
						// only asc or desc, so stripping quotes leaves the text unchanged; the
						// pair becomes the ORDER BY clause as is.
						sp.setOrder_by((sortName+" "+sortOrder).replaceAll("'",""));
					}else{
						sp.setOrder_by("pass_time desc");
					}
					Pagination p = WebUtil.getPagination(request);
					List<Map<String,Object>> dataList = commonDaoService.selectList(sp, p);
					// Rows are turned into string maps so the JSON holds text values; the total
					// comes from the pagination object that the select call fills.
					List<Map<String,Object>> resultList = new ArrayList<>(dataList==null?0:dataList.size());
					if(dataList !=null && !dataList.isEmpty()){
						for(Map<String,Object> data:dataList){
							resultList.add(JavaBeanUtil.toStringMap(data));
						}
					}
					Map<String,Object> resMap = new HashMap<String,Object>();
					resMap.put("rows", resultList);
					resMap.put("total", p.getRecordsCount());
					WebUtil.printFinshJson(response, GsonBuilder.create().toJson(resMap));
				}else {//导出
					Map<String,String> headAtrrMap = new LinkedHashMap<>();
					
					headAtrrMap.put("pass_time", "放行时间");
					headAtrrMap.put("channel_name", "放行通道");
					headAtrrMap.put("area_name", "放行场区");
					// The map keeps one entry per key, so this later put replaces the label set
					// just above while the column keeps its first position among the export
					// headers.
					headAtrrMap.put("area_name", "入场区域");

					headAtrrMap.put("description", record_type==1?"放行原因":"开闸方式");
					headAtrrMap.put("host_name", "操作主机");
					headAtrrMap.put("op_user_name", "操作员");
					
					ExportService exportService = (ExportService)ServiceUtil.getServiceContext().getService(ExportService.class);
					// The CSV is written as GBK so the Chinese headers read correctly; the
					// timestamped file name and no-cache headers make each download fresh.
					response.setContentType("text/plain; charset=GBK");
					response.setCharacterEncoding("GBK");
					SimpleDateFormat fileNameFormat = new SimpleDateFormat("yyyyMMddHHmmss");
					response.addHeader("Content-Disposition",new StringBuilder("attachment;filename=record_").append(fileNameFormat.format(new Date())).append(".csv").toString());
					response.setHeader("Pragma", "No-cache");
					response.setHeader("Cache-Control", "no-cache");
					response.setDateHeader("Expires", 0); 
					PrintWriter out = response.getWriter();
					try {
						exportService.exportIllegalRecordCsv(sp, headAtrrMap, out);
					}finally {
						out.close();
					}
				}
			}else if("showDetail".equals(op)){
				   // A missing or non-numeric id throws here; an unknown id gets the 404notfound
				   // page.
				   Long id =Long.valueOf(request.getParameter("id"));
				   CommonDaoService commonDaoService =  (CommonDaoService)ServiceUtil.getServiceContext().getService(CommonDaoService.class);
				   SearchParam sp = new SearchParam(commonDaoService.getTableName(CarparkIllegalPassRecord.class));
				   sp.addEQ("id", id);
				   Map<String,Object> record = commonDaoService.selectOne(sp);
				   if(record==null){
					   WebUtil.printFinshHtml(response,"404notfound");
					   return;
				   }
				   String pic_path = (String)record.get("pic_path");
				   String hostNo = (String)record.get("host_no");
				   // The stored picture path is turned into a URI under this context path, using
				   // the record's host number.
				   record.put("pic_path", getPicUri(request.getContextPath(),pic_path,hostNo,true));
				   request.setAttribute("record", record);
				   WebUtil.dispathTemplatePage("report/illegalPassRecord",request,response);
		}
       }

	@Permission("查询与统计-记录查询-车辆折扣记录查询")
	@LeftMenu(name="车辆折扣记录查询", parent_name="记录查询", order=317)
	@Path(value="/queryCarDiscountRecord.action")
	public void queryCarDiscountRecord(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		String op = request.getParameter("op");
		if(op==null){
		     // Default range is today's midnight up to the current second.
		     Calendar cl = Calendar.getInstance();
		     SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");  
		     request.setAttribute("endTime", df.format(cl.getTime()));
		     cl.set(Calendar.SECOND, 0);
		     cl.set(Calendar.MINUTE, 0);
		     cl.set(Calendar.HOUR_OF_DAY, 0);
		     cl.set(Calendar.MILLISECOND, 0);
		     request.setAttribute("startTime", df.format(cl.getTime()));
			 
			 Map<Integer,String> dicountSenceMap = Constants.getDisocuntSourceMap();
			 request.setAttribute("dicountSenceMap", dicountSenceMap);
		     WebUtil.showMainContentWithHead("车辆折扣记录查询", "report/discountRecord", request, response);
		}else if("obtianProUsers".equals(op)){
			String discount_merchant_no = request.getParameter("discount_merchant_no");
		    if(discount_merchant_no==null || discount_merchant_no.length()==0){
		    	return;
		    }
		    
		    CommonDaoService commonDaoService =  (CommonDaoService)ServiceUtil.getServiceContext().getService(CommonDaoService.class);
		    List<KeyValueEntry<String, String>> proList = new LinkedList<KeyValueEntry<String, String>>();
		    List<KeyValueEntry<String, String>> userList = new LinkedList<KeyValueEntry<String, String>>();
		    // Merchant "0" means a direct discount: projects come from the cached config plus the
		    // fixed certificates_free entry, and operators are all carpark users.
		    if("0".equals(discount_merchant_no)){//直接折扣
		    	Map<String,CarparkDiscountProject> dmap = ServiceUtil.getServiceContext().getDBConfigCache().getDiscountProjectMap();
		    	if(dmap!=null && !dmap.isEmpty()){
		    		for(CarparkDiscountProject p: dmap.values()){
		    			proList.add(new KeyValueEntry<String, String>(p.getDiscount_project_no(), p.getDiscount_project_name()));
		    		}
		    	}
		    	proList.add(new KeyValueEntry<String, String>("certificates_free", "证件抓拍免费"));
		    	List<CarparkUser> carparkUsers = commonDaoService.selectList(new SearchParam().setOrerbySql("role_no DESC,user_code"), CarparkUser.class,null);
		    	if(carparkUsers!=null && !carparkUsers.isEmpty()){
		    		for(CarparkUser u: carparkUsers){
		    			userList.add(new KeyValueEntry<String, String>(u.getUser_code(), u.getUser_name()));
		    		}
		    	}
		    }else{
		    	// For a real merchant, operators and coupon projects are both looked up by
		    	// merchant_no.
		    	List<CarparkMerchantUser> merchantUsers = commonDaoService.selectList(new SearchParam().addEQ("merchant_no", discount_merchant_no),CarparkMerchantUser.class,null);
		    	if(merchantUsers!=null && !merchantUsers.isEmpty()){
		    		for(CarparkMerchantUser u: merchantUsers){
		    			userList.add(new KeyValueEntry<String, String>(u.getUser_no(), u.getUser_name()));
		    		}
		    	}
		    	List<CarparkMerchantCouponProj> couponProjs = commonDaoService.selectList(new SearchParam().addEQ("merchant_no",discount_merchant_no),CarparkMerchantCouponProj.class,null);
		    	if(couponProjs!=null && !couponProjs.isEmpty()){
		    		for(CarparkMerchantCouponProj p: couponProjs){
		    			proList.add(new KeyValueEntry<String, String>(p.getCoupon_proj_no(), p.getCoupon_proj_name()));
		    		}
		    	}
		    }
			Map<String,Object> dataMap = new HashMap<String,Object>();
			dataMap.put("proList", proList);
			dataMap.put("userList", userList);
		    WebUtil.printFinshJson(0, "操作成功", dataMap, response);
		}else if("query".equals(op) || request.getAttribute("export") != null){
				String discount_source = request.getParameter("discount_source");
				String start_discount_time = request.getParameter("start_discount_time");
				String end_discount_time = request.getParameter("end_discount_time");
				String discount_merchant_name = request.getParameter("discount_merchant_name");
				CommonDaoService commonDaoService =  (CommonDaoService)ServiceUtil.getServiceContext().getService(CommonDaoService.class);
				SearchParam sp = new SearchParam(commonDaoService.getTableName(CarparkDiscountRecord.class));
				String queryAttr1 = request.getParameter("queryAttr1");
				String queryValue1 = request.getParameter("queryAttr1_value");
				// The attribute name is used as a column name, so it must match the column-name
				// pattern; a blank name or blank value skips this filter.
				if(queryAttr1 != null && (queryAttr1=queryAttr1.trim()).length()>0 && queryAttr1.matches("[A-Za-z0-9_.]+") && queryValue1!=null && (queryValue1=queryValue1.trim()).length()>0){
					// Quotes and spaces are removed from every value before matching, so a value
					// made only of those characters still adds a LIKE condition on an empty
					// string.
					queryValue1 = queryValue1.replaceAll("\"", "").replaceAll("'", "").replaceAll(" ","");
					//车牌号较特殊，可能有中英文混淆情况处理
					if("palte_number".equals(queryAttr1)){
						String plateValue = queryValue1.toUpperCase();
						plateValue = plateValue.replaceAll("\u3000", "");
						plateValue = plateValue.replaceAll(" ", "");
						plateValue = plateValue.replaceAll("\u2006", "");
						plateValue = plateValue.replaceAll("I", "1");
						if(plateValue.length()>0)
							sp.addLike(queryAttr1, plateValue);
					}else{
						sp.addLike(queryAttr1, queryValue1);
					}
				}
				// Inclusive time bounds in yyyy-MM-dd HH:mm:ss; other formats throw out of the
				// action.
				if(start_discount_time !=null && start_discount_time.length()>0){
					sp.addGTE("discount_time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(start_discount_time));
				}
				if(end_discount_time !=null && end_discount_time.length()>0){
					sp.addLTE("discount_time",  new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(end_discount_time));
				}			
				
				if(discount_merchant_name!=null && (discount_merchant_name=discount_merchant_name.trim()).length()>0){
					sp.addLike("discount_merchant_name", discount_merchant_name);
				}
				if(discount_source!=null && (discount_source=discount_source.trim()).length()>0){
					// A non-numeric source throws NumberFormatException instead of being ignored.
					sp.addEQ("discount_source", Integer.valueOf(discount_source));
				}
				if("query".equals(op)){
					String sortOrder = request.getParameter("sortOrder");
					String sortName = request.getParameter("sortName");
					//排序字段直接拼入SQL，只接受列名和asc/desc
					if(sortName!=null && (sortName=sortName.trim()).length()>0 && sortOrder!=null && (sortOrder=sortOrder.trim()).length()>0
							&& sortName.matches("[A-Za-z0-9_.]+") && ("asc".equalsIgnoreCase(sortOrder) || "desc".equalsIgnoreCase(sortOrder))){
						// Same rule as the other listing: only a column-like name plus asc or desc
						// reaches the ORDER BY text; anything else falls back to newest discount
						// first.
						sp.setOrder_by((sortName+" "+sortOrder).replaceAll("'",""));
					}else{
						sp.setOrder_by("discount_time desc");
					}
					Pagination p = WebUtil.getPagination(request);
					List<Map<String,Object>> dataList = commonDaoService.selectList(sp, p);
					List<Map<String,Object>> resultList = new ArrayList<>(dataList==null?0:dataList.size());
					if(dataList !=null && !dataList.isEmpty()){
						for(Map<String,Object> data:dataList){
							// The numeric source is replaced by its display name when the map has
							// one; unknown codes stay numeric.
							Integer _discount_source = (Integer)data.get("discount_source");
							if(_discount_source !=null ){
								  String sourceName = Constants.getDisocuntSourceMap().get(_discount_source);
								  if(sourceName !=null )
									  data.put("discount_source", sourceName);
							}		
							resultList.add(JavaBeanUtil.toStringMap(data));						
						}
					}
					Map<String,Object> resMap = new HashMap<String,Object>();
					resMap.put("rows", resultList);
					resMap.put("total", p.getRecordsCount());
					WebUtil.printFinshJson(response, GsonBuilder.create().toJson(resMap));
				}else {//导出
					Map<String,String> headAtrrMap = new LinkedHashMap<>();
					
					headAtrrMap.put("discount_time", "打折时间");
					headAtrrMap.put("discount_merchant_name", "打折商户");
					headAtrrMap.put("discount_project_name", "折扣名称");
					headAtrrMap.put("discount_value_des", "折扣内容");
					
					headAtrrMap.put("palte_number", "打折车牌");
					headAtrrMap.put("enter_time", "入场时间");
					headAtrrMap.put("discount_source", "打折方式");
					headAtrrMap.put("operation_user_name", "操作员");

					headAtrrMap.put("coupon_no", "优惠券编号");
					headAtrrMap.put("coupon_order_no", "优惠券订单编号");
					headAtrrMap.put("exit_time", "离场时间");
					headAtrrMap.put("discount_amount", "优惠金额");
					
					ExportService exportService = (ExportService)ServiceUtil.getServiceContext().getService(ExportService.class);
					response.setContentType("text/plain; charset=GBK");
					response.setCharacterEncoding("GBK");
					SimpleDateFormat fileNameFormat = new SimpleDateFormat("yyyyMMddHHmmss");
					response.addHeader("Content-Disposition",new StringBuilder("attachment;filename=discount_").append(fileNameFormat.format(new Date())).append(".csv").toString());
					response.setHeader("Pragma", "No-cache");
					response.setHeader("Cache-Control", "no-cache");
					response.setDateHeader("Expires", 0); 
					PrintWriter out = response.getWriter();
					try {
						exportService.exportDiscountRecordCsv(sp, headAtrrMap, out);
					}finally {
						out.close();
					}
				}
			}
	}
}
