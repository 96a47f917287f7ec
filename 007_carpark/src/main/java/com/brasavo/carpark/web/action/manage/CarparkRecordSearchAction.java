package com.brasavo.carpark.web.action.manage;

import com.brasavo.carpark.ChannelArea;
import com.brasavo.carpark.PassChannel;
import com.brasavo.carpark.dto.CarparkArea;
import com.brasavo.carpark.dto.CarparkCarType;
import com.brasavo.carpark.dto.CarparkChannel;
import com.brasavo.carpark.dto.CarparkPassDiscount;
import com.brasavo.carpark.dto.CarparkPassSelfPay;
import com.brasavo.carpark.dto.CarparkPassportType;
import com.brasavo.carpark.dto.CarparkPresenceRecord;
import com.brasavo.carpark.dto.CarparkUser;
import com.brasavo.carpark.gui.SwingUtil;
import com.brasavo.carpark.gui.util.CarparkGuiSkinUtil;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.carpark.service.ApplicationService;
import com.brasavo.carpark.service.ExportService;
import com.brasavo.carpark.service.RecordSaveService;
import com.brasavo.carpark.vo.ClientHost;
import com.brasavo.carpark.web.LeftMenu;
import com.brasavo.carpark.web.Permission;
import com.brasavo.carpark.web.WebUtil;
import com.brasavo.framework.BytesTool;
import com.brasavo.framework.GsonBuilder;
import com.brasavo.framework.JavaBeanUtil;
import com.brasavo.framework.dao.CommonDaoService;
import com.brasavo.framework.dao.Pagination;
import com.brasavo.framework.dao.SearchParam;
import com.brasavo.framework.web.Action;
import com.brasavo.framework.web.Path;

import java.awt.image.BufferedImage;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;

@Action("/manage")
public class CarparkRecordSearchAction{
	
	@Path("/obtainRecordPic.action")
	public void obtainRecordPic(HttpServletRequest request, HttpServletResponse response) throws Exception{
		BufferedImage  image = null;
		try{
			String picPath = request.getParameter("p");//本地路径
			if(picPath!=null && picPath.length() > 0 && !"nopic".equals(picPath)) {
				picPath = new String(BytesTool.unCompress(picPath), "UTF-8");
				if("nopic".equals(picPath)){
					
				}else{
					ApplicationService apps = ServiceUtil.getServiceContext().getService(ApplicationService.class);
					
					image = apps.loadLocalPic(picPath);
					
					if(image==null){
						String host = request.getParameter("t");
						if(host!=null && host.length() > 0) {
							host = new String(BytesTool.unCompress(host ), "UTF-8");
							if(!host.equals(ServiceUtil.getServiceContext().getLocalHostNo())){
								 Future<?> future = apps.asynLoadRemotePic(host, picPath);
								 @SuppressWarnings({"unchecked", "rawtypes"})
								 Map<String, BufferedImage>  map = (Map) future.get(5, TimeUnit.SECONDS);
								 if(map!=null){
									 image = map.get(picPath);
								 }
							}
						}
					}
				}
			}
		}catch(Exception e){
		}
		
		if(image==null){
			image = CarparkGuiSkinUtil.getCarparkGuiSkin().newBufferedImage("no_pic");
		}
		String w = request.getParameter("w");//宽度
		String h = request.getParameter("h");//高度
		if(w!=null && w.length() > 0 && h!=null && h.length() > 0) {
			try{
				int width = Integer.parseInt(w);
				int height = Integer.parseInt(h);
				if(width >0 && height>0){
					image = SwingUtil.resizeImage(image, width, height);
				}
			}catch(Exception e){}
		}
		
		response.setContentType("image/jpeg");
		OutputStream out = response.getOutputStream();
		ImageIO.write(image, "JPEG", out);
		out.close();
	}
	

	@Permission("查询与统计-记录查询-在场车辆记录查询")
	@LeftMenu(name = "在场车辆记录查询", parent_name = "记录查询", order = 311)
	@Path("/queryPresenceRecord.action")
	public void queryPresenceRecord(HttpServletRequest request, HttpServletResponse response)throws Exception{
		String op = request.getParameter("op");
		if(op == null){
				Map<String, CarparkArea>  areaMap = ServiceUtil.getServiceContext().getDBConfigCache().getAreasMap();
				if(areaMap != null){
					request.setAttribute("areaMap", areaMap);
				}
				//通道
				Map<String, ChannelArea> channalAreaMap = ServiceUtil.getServiceContext().getDBConfigCache().getChannelAreas();
				Map<String, CarparkChannel> channelMap = ServiceUtil.getServiceContext().getDBConfigCache().getChannelsMap();
				List<CarparkChannel> channelList = new ArrayList<CarparkChannel>();
				if(channelMap!=null && !channelMap.isEmpty()){
					for(CarparkChannel ch : channelMap.values()){
						ChannelArea cha = channalAreaMap.get(ch.getChannel_no());
						if(cha!=null)
							if(cha.getEnterAreas()!=null && !cha.getEnterAreas().isEmpty())
								channelList.add(ch);
					}			
				}
				request.setAttribute("channelList", channelList);
				//车票类型
				Map<String, CarparkPassportType> passportTypeMap = ServiceUtil.getServiceContext().getDBConfigCache().getPassportTypeMap();
				if(passportTypeMap !=null){
					request.setAttribute("passportTypeMap", passportTypeMap);
				}
				
				//车辆类型
				Map<String, CarparkCarType> carTypeMap = ServiceUtil.getServiceContext().getDBConfigCache().getCarTypeMap();
				if(carTypeMap !=null){
					request.setAttribute("carTypeMap", carTypeMap);
				}			
				WebUtil.showMainContentWithHead("在场车辆记录", "report/presenceRecord", request, response);
			}else if("query".equals(op) || request.getAttribute("export")!=null || request.getAttribute("removeByQuery")!=null){
				@SuppressWarnings("unchecked")
				CommonDaoService commonDaoService = ServiceUtil.getServiceContext().getService(CommonDaoService.class);
				SearchParam sp = new SearchParam(commonDaoService.getTableName(CarparkPresenceRecord.class));
				String queryAttr1 = request.getParameter("queryAttr1");
				String queryValue1 = request.getParameter("queryValue1");
				String start_enter_time = request.getParameter("start_enter_time");//yyyy-MM-dd HH:mm:ss
				String end_enter_time = request.getParameter("end_enter_time");//yyyy-MM-dd HH:mm:ss
				String area_no = request.getParameter("area_no");
				String enter_channel_no = request.getParameter("enter_channel_no");
				String passport_type_no = request.getParameter("passport_type_no");
				String enter_car_type_no = request.getParameter("enter_car_type_no");
				
				if(queryAttr1!=null && (queryAttr1=queryAttr1.trim()).length()>0
						&& queryValue1!=null && (queryValue1 = queryValue1.trim()).length()>0){
					if("enter_plate".equals(queryAttr1)) {
						String v2 = queryValue1.toUpperCase();
						v2 = v2.replaceAll("　", "");
						v2 = v2.replaceAll(" ", "");
						v2 = v2.replaceAll("I", "1");
						if(v2.length() > 0) {
							sp.addLike(queryAttr1, v2);
						}
					}else {
						sp.addLike(queryAttr1, queryValue1);
					}
				}
				if(start_enter_time!=null && start_enter_time.length()>0){
					sp.addGTE("enter_time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(start_enter_time));
				}
				if(end_enter_time!=null && end_enter_time.length()>0){
					sp.addLTE("enter_time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(end_enter_time));
				}
				if(area_no!=null && (area_no=area_no.trim()).length()>0){
					sp.addEQ("area_no", area_no);
				}
				if(enter_channel_no!=null && (enter_channel_no=enter_channel_no.trim()).length() > 0){
					sp.addEQ("enter_channel_no", enter_channel_no);
				}
				if(passport_type_no!=null && (passport_type_no=passport_type_no.trim()).length() > 0){
					sp.addEQ("passport_type_no", passport_type_no);
				}
				if(enter_car_type_no!=null && (enter_car_type_no=enter_car_type_no.trim()).length() > 0){
					sp.addEQ("enter_car_type_no", enter_car_type_no);
				}
				
				if("query".equals(op)){
					String sortOrder = request.getParameter("sortOrder");
					String sortName = request.getParameter("sortName");
					//排序只接受列名与asc/desc
					if(sortName!=null && (sortName=sortName.trim()).matches("[A-Za-z0-9_.]+")
							&& sortOrder!=null && ((sortOrder=sortOrder.trim()).equalsIgnoreCase("asc") || sortOrder.equalsIgnoreCase("desc"))){
						sp.setOrder_by((sortName+" "+sortOrder).replaceAll("'",""));
					}else{
						sp.setOrder_by("enter_time desc");
					}
					Pagination p = WebUtil.getPagination(request);
					List<Map<String, Object>> dataList = commonDaoService.selectList(sp, p);					
					List<Map<String, Object>> resultList = new ArrayList<Map<String, Object>>(dataList==null?0:dataList.size());
					if(dataList!=null && !dataList.isEmpty()){
						long currentMills = System.currentTimeMillis();
						ApplicationService appService = ServiceUtil.getServiceContext().getService(ApplicationService.class);
						for(Map<String,Object> data : dataList){
							
							
							String enter_plate_pic = (String)data.get("enter_plate_pic");
							String hostNo = (String)data.get("enter_host_no");
							data.put("enter_plate_pic", getPicUri(request.getContextPath(), enter_plate_pic, hostNo, true));
							
							
							String enter_car_pic = (String)data.get("enter_car_pic");
							data.put("enter_car_pic", getPicUri(request.getContextPath(), enter_car_pic, hostNo, true));
							
							if(enter_car_pic!=null && enter_car_pic.length()>0 && enter_plate_pic!=null && enter_plate_pic.length() > 0) {
								data.put("enter_plate_pic0", getPicUri(request.getContextPath(), enter_plate_pic, hostNo, false));
							}
							
							String car_owner_name = ServiceUtil.getServiceContext().getHideSensitiveInfo().getWebSensitiveValue("car_owner_name", (String)data.get("car_owner_name"), request);
							String car_owner_addr = ServiceUtil.getServiceContext().getHideSensitiveInfo().getWebSensitiveValue("address", (String)data.get("car_owner_addr"), request);
							if(car_owner_name!=null && car_owner_name.length() > 0) {
								data.put("car_owner_name", car_owner_name);
							}
							if(car_owner_addr!=null && car_owner_addr.length() > 0) {
								data.put("car_owner_addr", car_owner_addr);
							}
							String v = (String)data.get("enter_plate");
							if(v==null) {
								data.put("enter_plate", "");
							}
							
							Integer enter_plate_source = (Integer)data.get("enter_plate_source");
							String v1 = null;
							if(enter_plate_source!=null && v!=null && v.length() > 0) {
								if(enter_plate_source.intValue() == 0) {
									v1 = "车牌识别";
								}else if(enter_plate_source.intValue() == 1) {
									v1 = "人工放行";
								}else if(enter_plate_source.intValue() == 2){
									v1 = "人工修改车牌";
								}else if(enter_plate_source.intValue() == 3){
									v1 = "ETC放行";
								}else if(enter_plate_source.intValue() == 4){
									v1 = "模糊匹配";
								}else if(enter_plate_source.intValue() == 5){
									v1 = "车主扫码";
								}
							}
							if(v1==null){
								v1 = "";
							}
							data.put("pass_desx", v1);
							//停车时长(秒)
							Date enter_time = (Date)data.get("enter_time");
							long parkingTimeLen = currentMills - enter_time.getTime();
							if(parkingTimeLen<0) parkingTimeLen=0;
							long parkingTimeLenSec = parkingTimeLen/1000;
							parkingTimeLen = ServiceUtil.getMins(parkingTimeLenSec);
							data.put("parkingTimeLen", String.valueOf(parkingTimeLen));
							data.put("parkingTimeDes", appService.getTimeLenSecDes((int)parkingTimeLenSec));
							
							
							resultList.add(JavaBeanUtil.toStringMap(data));
						}
					}
					
					Map<String,Object> resMap = new HashMap<>();
					resMap.put("rows", resultList);
					resMap.put("total", p.getRecordsCount());
					WebUtil.printFinshJson(response, GsonBuilder.create().toJson(resMap));
				}else{
					if(request.getAttribute("removeByQuery")==null){//非删除
						sp.setOrder_by("enter_time");
						Map<String, String> headAtrrMap = new LinkedHashMap<String, String>();
						
						headAtrrMap.put("enter_time", "入场时间");
						headAtrrMap.put("enter_plate", "入场车牌");
						headAtrrMap.put("enter_plate_source", "放行方式");
						headAtrrMap.put("area_name", "入场区域");
						headAtrrMap.put("enter_channel_name", "入场通道");
						headAtrrMap.put("passport_type_name", "车牌类型");
						headAtrrMap.put("enter_car_type_name", "车辆类型");
						headAtrrMap.put("car_owner_name", "车主姓名");
						headAtrrMap.put("car_owner_addr", "车主住址");
						headAtrrMap.put("enter_valid_date", "入场时有效期");
						headAtrrMap.put("enter_balance", "入场时余额");
						headAtrrMap.put("enter_host_name", "岗亭/主机");
						headAtrrMap.put("enter_duty_user_name", "值班员");
						headAtrrMap.put("enter_remark", "记录描述");
						
						ExportService exportService = ServiceUtil.getServiceContext().getService(ExportService.class);
						response.setContentType("application/vnd.ms-excel") ;
						SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
						response.addHeader("Content-Disposition", new StringBuilder("attachment;filename=Export_")
									.append(df.format(new Date())).append(".xls").toString());
						response.setHeader("Pragma","No-cache");
						response.setHeader("Cache-Control","no-cache"); 
						response.setDateHeader("Expires", 0);
						OutputStream out = response.getOutputStream();
						try{
							exportService.exportPresenceRecordExcel(sp, headAtrrMap, out);
						}finally{
							out.close();
						}
					}else{
						
						Date opTime = WebUtil.getNow();
						ClientHost clientHost = WebUtil.getLoginClientHost(request);
						String userCode;
						String userName;
						if(clientHost != null){
							userCode = clientHost.getUserCode();
							userName = clientHost.getUserName();
						}else{
							CarparkUser user = WebUtil.getLoginManageUser(request);
							userCode = user.getUser_code();
							userName = user.getUser_name();
						}
						
						
						if("1".equals(request.getAttribute("removeByQuery"))){
							long count = commonDaoService.selectCount(sp);
							WebUtil.printFinshJson(0, String.valueOf(count), response);
						}else{
							sp.setQueryFields(new String[]{"id"});
							sp.setOrder_by("id");
							List<Map<String, Object>> dataList = commonDaoService.selectList(sp, null);
							
							RecordSaveService recordSaveService = ServiceUtil.getServiceContext().getService(RecordSaveService.class);
							if(dataList!=null && !dataList.isEmpty()){
								Long id;
								for(Map<String, Object> obj : dataList){
									id = (Long)obj.get("id");
									if(id != null){
										recordSaveService.removeCarparkPresenceRecord(id, userCode, userName, opTime, true);
									}
								}
							}
							WebUtil.printFinshJson(0, "已成功删除"+String.valueOf(dataList==null?0:dataList.size())+"条记录", response);
						}
						
					}					
				}
			}else if("showDetail".equals(op)){
				Long id = Long.valueOf(request.getParameter("id"));
				@SuppressWarnings("unchecked")
				CommonDaoService commonDaoService = ServiceUtil.getServiceContext().getService(CommonDaoService.class);
				SearchParam sp = new SearchParam(commonDaoService.getTableName(CarparkPresenceRecord.class));
				sp.addEQ("id", id);
				Map<String, Object>  dataMap = commonDaoService.selectOne(sp);
				if(dataMap==null){
					WebUtil.printFinshHtml(response, "404notfound");
					return;
				}
				String car_owner_name = ServiceUtil.getServiceContext().getHideSensitiveInfo().getWebSensitiveValue("car_owner_name", (String)dataMap.get("car_owner_name"), request);
				String car_owner_addr = ServiceUtil.getServiceContext().getHideSensitiveInfo().getWebSensitiveValue("address", (String)dataMap.get("car_owner_addr"), request);
				if(car_owner_name!=null && car_owner_name.length() > 0){
					dataMap.put("car_owner_name", car_owner_name);
				}
				if(car_owner_addr!=null && car_owner_addr.length() > 0){
					dataMap.put("car_owner_addr", car_owner_addr);
				}
				
				
				String enter_car_pic = (String)dataMap.get("enter_car_pic");
				
				String enter_plate_pic = (String)dataMap.get("enter_plate_pic");
				String hostNo = (String)dataMap.get("enter_host_no");
				dataMap.put("enter_car_pic", getPicUri(request.getContextPath(), enter_car_pic, hostNo, true));
				if(enter_plate_pic != null && enter_plate_pic.length() > 0) {
					dataMap.put("enter_plate_pic", getPicUri(request.getContextPath(), enter_plate_pic, hostNo, false));
				}
				
				
				
				Integer enter_plate_source = (Integer)dataMap.get("enter_plate_source");
				String v = null;
				String v2 = null;
				final char z = '\u3001';
				if(enter_plate_source!=null) {
					if(enter_plate_source.intValue() == 0) {
						v = "[车牌识别]";
					}else if(enter_plate_source.intValue() == 1) {
						v = "[人工放行]";
					}else if(enter_plate_source.intValue() == 2){
						String enter_plate_modify_user_name = (String)dataMap.get("enter_plate_modify_user_name");
						if(enter_plate_modify_user_name!=null && enter_plate_modify_user_name.length() > 0) {
							v = new StringBuilder("[").append(enter_plate_modify_user_name).append("修改]").toString();
						}else {
							v = "人工修改";
						}
						String enter_reg_plate = (String)dataMap.get("enter_reg_plate");
						if(enter_reg_plate!=null && enter_reg_plate.length() > 0) {
							v2 = new StringBuilder("车牌识别：").append(enter_reg_plate).toString();
						}else {
							String enter_obu_plate = (String)dataMap.get("enter_obu_plate");
							if(enter_obu_plate!=null && enter_obu_plate.length() > 0) {
								v2 = new StringBuilder("ETC：").append(enter_obu_plate).toString();
							}
						}
						if(v2== null || v2.length()==0) {
							v2 = "人工放行";
						}
					}else if(enter_plate_source.intValue() == 3){
						v = "[ETC]";
					}else if(enter_plate_source.intValue() == 4){
						v = "[模糊匹配]";
						String enter_reg_plate = (String)dataMap.get("enter_reg_plate");
						if(enter_reg_plate!=null && enter_reg_plate.length() > 0) {
							v2 = new StringBuilder("车牌识别：").append(enter_reg_plate).toString();
						}else {
							String enter_obu_plate = (String)dataMap.get("enter_obu_plate");
							if(enter_obu_plate!=null && enter_obu_plate.length() > 0) {
								v2 = new StringBuilder("ETC：").append(enter_obu_plate).toString();
							}
						}
					}else if(enter_plate_source.intValue() == 5){
						v = "[车主扫码]";
					}
				}
				if(v!=null){
					dataMap.put("enter_plate_source", v);
				}
				
				StringBuilder sbr = new StringBuilder(128);
				if(v2!=null && v2.length()>0) {
					if(sbr.length()>0)
						sbr.append(z);
					sbr.append(v2);
				}
				
				v = "";
				Integer pass_state_value = (Integer)dataMap.get("pass_state_value");
				if(pass_state_value!=null && pass_state_value > 0) {
					if(pass_state_value.intValue() == 6) {
						v = "黑名单车";
					}else if(pass_state_value.intValue() == 7) {
						v = "未启用";
					}else if(pass_state_value.intValue() == 8) {
						v = "已停用";
					}else if(pass_state_value.intValue() == 4) {
						v = "已过期";
					}else if(pass_state_value.intValue() == 1) {
						v = "无权限";
					}
				}
				if(v!=null && v.length()>0){
					if(sbr.length()>0)
						sbr.append(z);
					sbr.append(v);
				}
				
				Integer record_state = (Integer)dataMap.get("record_state");
				if(record_state!=null && record_state.intValue()==5){
					if(sbr.length()>0)
						sbr.append(z);
					sbr.append("重复入场");
					
				}
				
				Integer lanState = (Integer)dataMap.get("enter_lan_state");
				if(lanState!=null){
					if(lanState==1){//识别相机断线
						String enter_reg_plate = (String)dataMap.get("enter_reg_plate");
						if(enter_reg_plate==null || enter_reg_plate.length()==0){
							if(sbr.length()>0)
								sbr.append(z);
							sbr.append("识别相机断线");
						}						
					}else if(lanState==2){//服务器断线
						if(sbr.length()>0)
							sbr.append(z);
						sbr.append("服务器断线");
					}else if(lanState==3){//存在离线主机
						if(sbr.length()>0)
							sbr.append(z);
						sbr.append("存在离线主机");
					}
				}
				if(sbr.length()==0){
					sbr.append(dataMap.get("enter_host_name")).append(z).append(dataMap.get("enter_duty_user_name"));
				}else{
					String v1 = new StringBuilder(String.valueOf(z)).append((String)dataMap.get("enter_host_name")).append(z)
							.append((String)dataMap.get("enter_duty_user_name")).toString();
					dataMap.put("addLine0", v1);
				}
				
				dataMap.put("line2", sbr.toString());
				
				String car_owner_no = (String)dataMap.get("car_owner_no");
				if(car_owner_no!=null && car_owner_no.length() > 0){
					sbr = new StringBuilder(128);
					sbr.append(dataMap.get("car_owner_name"));
					Integer pass_type = (Integer)dataMap.get("pass_type");
					if(pass_type!=null){
						if(pass_type.intValue() == 2){//时段
							Date enter_valid_date = (Date)dataMap.get("enter_valid_date");
							if(enter_valid_date!=null){
								if(sbr.length()>0)
									sbr.append(z);
								sbr.append("有效期：").append(new SimpleDateFormat("yy年MM月dd日").format(enter_valid_date));
							}
						}else if(pass_type.intValue() == 1){//储值
							BigDecimal enter_balance = (BigDecimal)dataMap.get("enter_balance");
							if(enter_balance!=null){
								if(sbr.length()>0)
									sbr.append(z);
								sbr.append("余额：").append(enter_balance);
							}
						}						
					}
					if(car_owner_addr!=null && car_owner_addr.length() > 0){
						if(sbr.length()>0)
							sbr.append(z);
						sbr.append(car_owner_addr);
					}
					dataMap.put("line3", sbr.toString());
				}
				
				request.setAttribute("record", dataMap);
				
				
				ApplicationService appService = ServiceUtil.getServiceContext().getService(ApplicationService.class);
				SearchParam sk = new SearchParam().addEQ("passport_number", dataMap.get("passport_number")).addEQ("medium_type", dataMap.get("medium_type"))
						.addEQ("enter_time", dataMap.get("enter_time"));
				sk.setOrder_by("discount_time");
				List<CarparkPassDiscount> discountList = commonDaoService.selectList(sk, CarparkPassDiscount.class, null);
				StringBuilder discountInfo = new StringBuilder();//减免优惠
				if(discountList!=null && !discountList.isEmpty()){
					SimpleDateFormat df1 = new SimpleDateFormat("yy/MM/dd HH:mm:ss");
					
					for(CarparkPassDiscount m : discountList){
						if(discountInfo.length()>0){discountInfo.append('、');}
						
						discountInfo.append(m.getDiscount_project_name());
						
						String v1 = m.getDiscount_value_des();
						if((v1== null || v1.length()==0) && m.getDiscount_method()!=null && m.getDiscount_value()!=null) {
							v1 = appService.getDiscountValueDes(m.getDiscount_method(),m.getDiscount_value());
							m.setDiscount_value_des(v1);
						}
						
						if(v1 != null && v1.length()>0)
							discountInfo.append('[').append(v1).append(']');
						
						if(m.getDiscount_time()!=null)
							discountInfo.append(',').append(df1.format(m.getDiscount_time()));//操作时间
					}										
				}
				if(discountInfo != null && discountInfo.length()>0){
					dataMap.put("line4", discountInfo.toString());
				}
				
				
				SearchParam param1 = new SearchParam().addEQ("passport_number", dataMap.get("passport_number")).addEQ("medium_type", dataMap.get("medium_type"))
						.addEQ("enter_time", dataMap.get("enter_time"));
				param1.setOrder_by("paid_time ASC");
				List<CarparkPassSelfPay> selfPayList = commonDaoService.selectList(param1, CarparkPassSelfPay.class, null);
				StringBuilder selfPayInfo = new StringBuilder();
				if(selfPayList!=null && !selfPayList.isEmpty()){
					SimpleDateFormat df1 = new SimpleDateFormat("yy/MM/dd HH:mm:ss");
					
					for(CarparkPassSelfPay p1 : selfPayList){
						if(selfPayInfo.length()>0){selfPayInfo.append('、');}
						String paMdes = (String)ServiceUtil.getServiceContext().getDBConfigCache().getPayMethodMap().get(p1.getPaid_method());
						if(paMdes!=null){
							if(p1.getPaid_method() == 0 && p1.getPay_scene()!=null && p1.getPay_scene()==1){
								selfPayInfo.append("管理处已收现金:");
							}else{
								selfPayInfo.append(paMdes).append("已支付:");
							}
								
						}
						selfPayInfo.append(p1.getPaid_amount());
						if(p1.getPaid_time()!=null)
							selfPayInfo.append(',').append(df1.format(p1.getPaid_time()));//操作时间
					}										
				}
				if(selfPayInfo != null && selfPayInfo.length()>0){
					dataMap.put("line5", selfPayInfo.toString());
				}
				
				Date occupy_end_time = (Date)dataMap.get("occupy_end_time");
				String occupy_plate = (String)dataMap.get("occupy_plate");
				String occupy_passport_type_no = (String)dataMap.get("occupy_passport_type_no");
				Date enter_time = (Date)dataMap.get("enter_time");
				if(occupy_end_time!=null
						&& enter_time!=null
						&& occupy_plate!=null && occupy_plate.length() > 0
						&& occupy_passport_type_no!=null && occupy_passport_type_no.length()>0
						&& !occupy_passport_type_no.equals(dataMap.get("passport_type_no"))){
					StringBuilder b1 = new StringBuilder(128);
					if(!occupy_plate.equals(dataMap.get("pass_plate"))){
						b1.append("本车入场时, ").append(occupy_plate).append("已经占用车位: ").append(dataMap.get("passport_type_name")).append(", ");
					}
					CarparkPassportType passportType = ((CarparkPassportType)ServiceUtil.getServiceContext().getDBConfigCache().getPassportTypeMap().get(occupy_passport_type_no));
					int tpSec = (int)TimeUnit.MILLISECONDS.toSeconds(occupy_end_time.getTime() - enter_time.getTime());
					String dsc = appService.getTimeLenSecDes(tpSec);
					if(passportType!=null){
						if(passportType.getPass_type() == 0){
							b1.append(new StringBuilder("本车占用临停(").append(passportType.getPassport_type_name())
									.append(")车位时长：").toString()).append(dsc);
						}else{
							b1.append(new StringBuilder("本车为(")
								.append(passportType.getPassport_type_name())
								.append(")车位时长：").toString()).append(dsc);
						}
					}else{
						b1.append("本车占用车位时长：").append(dsc);
					}
					b1.append(", 截止时间：").append(new SimpleDateFormat("yy/MM/dd HH:mm:ss").format(enter_time));
					dataMap.put("line6", b1.toString());
				}
				
				WebUtil.dispathTemplatePage("report/presenceRecord", request, response);
		
			}else if("downloadImportExcel".equals(op)){
				response.setContentType("application/vnd.ms-excel") ;
				SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
				response.addHeader("Content-Disposition", new StringBuilder("attachment;filename=ImportTemplate_").append(df.format(new Date())).append(".xls").toString());
				response.setHeader("Pragma","No-cache");
				response.setHeader("Cache-Control","no-cache"); 
				response.setDateHeader("Expires", 0);
				OutputStream out = response.getOutputStream();
				try{
					HSSFWorkbook workbook = new HSSFWorkbook();
					try{
						HSSFSheet sheet = workbook.createSheet("在场车辆导入模板");
						HSSFRow headRow;
						int rowIndex = 0;
						int cellIndex = 0;
						List<Object[]> dataList = new ArrayList<Object[]>();
						dataList.add(new Object[]{"车牌号码","入场时间","入场通道","车辆类型"});
						
						
						String carTypeName;
						CarparkCarType t = PassChannel.getTimepDynCarType();
						if(t != null){
							carTypeName = t.getCar_type_name();
						}else{
							carTypeName = "小型车";
						}
						
						CarparkChannel chanl = null;
						Map<String, CarparkChannel> chmap = ServiceUtil.getServiceContext().getDBConfigCache().getChannelsMap();
						Map<String, ChannelArea> channelAreaMap = ServiceUtil.getServiceContext().getDBConfigCache().getChannelAreas();
						if(chmap!=null && !chmap.isEmpty() && channelAreaMap!=null && !channelAreaMap.isEmpty()){
							
							for(CarparkChannel ch : chmap.values()){
								ChannelArea channelArea = channelAreaMap.get(ch.getChannel_no());
								List<CarparkArea> areaList = channelArea != null ? channelArea.getEnterAreas() : null;
								if(channelArea==null || areaList==null || areaList.isEmpty()){
									continue;
								}
								if(chanl == null)
									chanl = ch;
								
								for(CarparkArea ara : areaList){
									if(ara.getArea_level() == 1) {//如果有大门，那么就是大门
										chanl = ch;
										break;
									}
								}
							}
						}
						
						String channelName = null;
						if(chanl!=null)
							channelName = chanl.getChannel_name();
						if(channelName==null || channelName.length() == 0)
							channelName = "大门入口";
						
						
						//		Calendar日历类初始化为当前日期
						Calendar cl = Calendar.getInstance();
						cl.set(Calendar.MILLISECOND, 0);
						cl.add(Calendar.HOUR_OF_DAY, -1);
						dataList.add(new Object[]{"粤ACA001",new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(cl.getTime()),channelName,carTypeName});
						cl.add(Calendar.MINUTE, 10);
						dataList.add(new Object[]{"鄂ACA9518",new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(cl.getTime()),channelName,""});
						cl.add(Calendar.MINUTE, 6);
						dataList.add(new Object[]{"赣BCA98学",new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(cl.getTime()),channelName,carTypeName});
						cl.add(Calendar.MINUTE, 30);
						dataList.add(new Object[]{"浙A0787H",new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(cl.getTime()),channelName,carTypeName});
							
						dataList.add(new Object[]{"本行与下面一行为说明，实际导入不需要，在场车辆导入一般用于更换停车场软件使用，主要是不影响临停车计费","","",""});
						dataList.add(new Object[]{"必须","必须，excel日期格式或者yyyy-MM-dd HH:mm:ss,或者yyyy/MM/dd HH:mm:ss字符串格式","必须,通道管理中定义的通道名称",new StringBuilder("不是必须，默认").append(carTypeName).toString()});
						
						for(Object[] s : dataList){
							headRow = sheet.createRow(rowIndex++);
							cellIndex = 0;
							for(Object obj : s){
								headRow.createCell(cellIndex++).setCellValue(obj.toString());
							}
						}
						
						workbook.write(out);
					}finally{
						workbook.close();
					}
				}finally{
					out.close();
				}
				
			}
	}
	

	
}
