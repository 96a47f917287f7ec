/*
 * Web handlers under /manage that let the management console search, show, export and partly edit
 * the car park's records: vehicles now on site, entry and exit passes, manual and special barrier
 * releases, discounts, plate recognition logs, operation logs and electronic invoice orders, plus
 * an endpoint that serves record pictures. Most query handlers branch on the op parameter. No op
 * renders the search form with lookup maps from the configuration cache. op=query builds a
 * SearchParam from request parameters and returns one page as JSON with rows and total.
 * op=showDetail loads one row by id and builds readable summary lines for a template. The small
 * export and remove entry points only set a request attribute and call the matching query handler,
 * so the branch order inside those handlers decides whether JSON, a file or a removal is produced.
 * Private helpers near the end turn one CarparkPassRecord into the text lines of the exit detail
 * page.
 */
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
import com.brasavo.carpark.web.WritePermission;
import com.brasavo.framework.KeyValueEntry;
import java.io.InputStream;
import java.util.Iterator;
import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import com.brasavo.carpark.dto.CarparkCancelPassRecord;
import com.brasavo.carpark.dto.CarparkPassRecord;
import java.io.PrintWriter;
import com.brasavo.carpark.Constants;
import com.brasavo.carpark.dto.CarparkDiscountProject;
import com.brasavo.carpark.dto.CarparkHost;
import com.brasavo.carpark.dto.CarparkMerchant;
import com.brasavo.carpark.dto.CarparkMerchantCouponProj;
import com.brasavo.framework.JavaBeanMap;
import java.text.NumberFormat;
import java.util.LinkedList;
import java.util.Locale;
import com.brasavo.carpark.dto.CarparkDiscountRecord;
import com.brasavo.carpark.dto.CarparkTransaction;
import com.brasavo.carpark.dto.CarparkAttribute;
import com.brasavo.carpark.dto.CarparkIllegalPassRecord;
import com.brasavo.carpark.dto.CarparkMerchantUser;
import com.brasavo.carpark.dto.CarparkRegplateRecord;
import com.brasavo.carpark.vo.ChannelEquipmentVo;
import com.brasavo.carpark.OrderNo;
import com.brasavo.carpark.dto.CarparkInvoiceOrder;
import com.brasavo.carpark.dto.CarparkOperationLog;

/**
 * The class declares no fields, so handlers share nothing but the request itself: state passes
 * between them only through request parameters and attributes, and every service is fetched from
 * ServiceUtil's context on each call.
 */
@Action("/manage")
public class CarparkRecordSearchAction{
	
	/**
	 * Streams one record picture as JPEG. Parameter p carries the picture path and t the host
	 * number, both passed through BytesTool.unCompress and read as UTF-8 text. The local copy is
	 * tried first; when it is missing and the host differs from this one, the picture is fetched
	 * from that host. Any failure while resolving leaves image null, which falls back to the
	 * skin's no_pic image, so a picture is written even for a bad or missing path.
	 */
	@Path("/obtainRecordPic.action")
	public void obtainRecordPic(HttpServletRequest request, HttpServletResponse response) throws Exception{
		// Stays null through every failed branch of the lookup; the null check after the try turns
		// all those failures into the placeholder.
		BufferedImage  image = null;
		try{
			String picPath = request.getParameter("p");//本地路径
			// The nopic marker is checked both before and after decompression, so either the raw
			// marker or a compressed one skips the lookup and yields the placeholder.
			if(picPath!=null && picPath.length() > 0 && !"nopic".equals(picPath)) {
				picPath = new String(BytesTool.unCompress(picPath), "UTF-8");
				if("nopic".equals(picPath)){
					
				}else{
					ApplicationService apps = ServiceUtil.getServiceContext().getService(ApplicationService.class);
					
					// Local storage is always asked first; a remote fetch is only attempted when
					// this returns null.
					image = apps.loadLocalPic(picPath);
					
					if(image==null){
						String host = request.getParameter("t");
						if(host!=null && host.length() > 0) {
							host = new String(BytesTool.unCompress(host ), "UTF-8");
							// A host equal to the local host number is not asked again, since the
							// local lookup has already failed for it.
							if(!host.equals(ServiceUtil.getServiceContext().getLocalHostNo())){
								 // The remote load runs asynchronously and this thread waits at
								 // most five seconds; a timeout throws TimeoutException, which the
								 // outer catch swallows, so the placeholder is served instead.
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
		
		// Reached whether the lookup succeeded, found nothing or threw, so the resize and write
		// steps always have an image.
		if(image==null){
			image = CarparkGuiSkinUtil.getCarparkGuiSkin().newBufferedImage("no_pic");
		}
		String w = request.getParameter("w");//宽度
		String h = request.getParameter("h");//高度
		// Resizing needs both w and h present and both positive. For example w=120&h=0 keeps the
		// original size, and w=abc makes parseInt throw inside the try, which is ignored and also
		// keeps the original size.
		if(w!=null && w.length() > 0 && h!=null && h.length() > 0) {
			try{
				int width = Integer.parseInt(w);
				int height = Integer.parseInt(h);
				if(width >0 && height>0){
					image = SwingUtil.resizeImage(image, width, height);
				}
			}catch(Exception e){}
		}
		
		// The body is always JPEG whatever the stored file format, because ImageIO re-encodes the
		// decoded image.
		response.setContentType("image/jpeg");
		OutputStream out = response.getOutputStream();
		ImageIO.write(image, "JPEG", out);
		out.close();
	}
	

	/**
	 * Handles the on-site vehicle page. No op fills the search form; op=query, or the export or
	 * removeByQuery request attributes set by exportPresenceRecord and removePresenceRecord, run
	 * the filtered search; op=showDetail builds the detail view of one record;
	 * op=downloadImportExcel streams a template workbook for importPresenceRecord. Inside the
	 * search branch op=query is tested before the attributes, so an explicit op=query returns JSON
	 * even when one of those attributes is set.
	 */
	@Permission("查询与统计-记录查询-在场车辆记录查询")
	@LeftMenu(name = "在场车辆记录查询", parent_name = "记录查询", order = 311)
	@Path("/queryPresenceRecord.action")
	public void queryPresenceRecord(HttpServletRequest request, HttpServletResponse response)throws Exception{
		String op = request.getParameter("op");
		if(op == null){
				// Areas, channels, passport types and car types come from the in-memory
				// configuration cache, not the database, so the form shows whatever the cache
				// holds at that moment.
				Map<String, CarparkArea>  areaMap = ServiceUtil.getServiceContext().getDBConfigCache().getAreasMap();
				if(areaMap != null){
					request.setAttribute("areaMap", areaMap);
				}
				//通道
				Map<String, ChannelArea> channalAreaMap = ServiceUtil.getServiceContext().getDBConfigCache().getChannelAreas();
				Map<String, CarparkChannel> channelMap = ServiceUtil.getServiceContext().getDBConfigCache().getChannelsMap();
				List<CarparkChannel> channelList = new ArrayList<CarparkChannel>();
				// Only channels whose ChannelArea lists at least one entry area are offered,
				// because on-site records are filtered by entry channel; a channel without an
				// entry in the channel-area map is left out.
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
				// Renders report/presenceRecord inside the main page frame with the on-site
				// heading; the attributes set above are what the template reads.
				WebUtil.showMainContentWithHead("在场车辆记录", "report/presenceRecord", request, response);
			}else if("query".equals(op) || request.getAttribute("export")!=null || request.getAttribute("removeByQuery")!=null){
				@SuppressWarnings("unchecked")
				CommonDaoService commonDaoService = ServiceUtil.getServiceContext().getService(CommonDaoService.class);
				// The SearchParam targets the table mapped for CarparkPresenceRecord; each filter
				// below is added only when its parameter is present and non-blank after trimming,
				// so empty form fields mean no restriction.
				SearchParam sp = new SearchParam(commonDaoService.getTableName(CarparkPresenceRecord.class));
				String queryAttr1 = request.getParameter("queryAttr1");
				String queryValue1 = request.getParameter("queryValue1");
				String start_enter_time = request.getParameter("start_enter_time");//yyyy-MM-dd HH:mm:ss
				String end_enter_time = request.getParameter("end_enter_time");//yyyy-MM-dd HH:mm:ss
				String area_no = request.getParameter("area_no");
				String enter_channel_no = request.getParameter("enter_channel_no");
				String passport_type_no = request.getParameter("passport_type_no");
				String enter_car_type_no = request.getParameter("enter_car_type_no");
				
				// queryAttr1 names the column for a free LIKE search. It must match the pattern of
				// letters, digits, underscore and dot, so only an identifier can reach the SQL as
				// a column name, and the trimmed value must be non-empty or no search condition is
				// added.
				if(queryAttr1!=null && (queryAttr1=queryAttr1.trim()).length()>0 && queryAttr1.matches("[A-Za-z0-9_.]+")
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
					// Times must be in yyyy-MM-dd HH:mm:ss form; a malformed value makes parse
					// throw ParseException out of the handler instead of being skipped. Both
					// bounds are inclusive.
					sp.addGTE("enter_time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(start_enter_time));
				}
				if(end_enter_time!=null && end_enter_time.length()>0){
					sp.addLTE("enter_time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(end_enter_time));
				}
				// Area, channel, passport type and car type filters are exact matches on the
				// trimmed value.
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
				
				// Only op=query pages the result and answers with JSON; the export and removal
				// paths below reuse the same filters without paging.
				if("query".equals(op)){
					String sortOrder = request.getParameter("sortOrder");
					String sortName = request.getParameter("sortName");
					//排序只接受列名与asc/desc
					if(sortName!=null && (sortName=sortName.trim()).matches("[A-Za-z0-9_.]+")
							&& sortOrder!=null && ((sortOrder=sortOrder.trim()).equalsIgnoreCase("asc") || sortOrder.equalsIgnoreCase("desc"))){
						// The order clause is column plus direction, both already checked against
						// the identifier pattern and asc or desc, with quotes stripped again.
						// Without a valid pair the list shows the latest entries first.
						sp.setOrder_by((sortName+" "+sortOrder).replaceAll("'",""));
					}else{
						sp.setOrder_by("enter_time desc");
					}
					// The pagination object read from the request limits the query and afterwards
					// holds the total count returned as total.
					Pagination p = WebUtil.getPagination(request);
					List<Map<String, Object>> dataList = commonDaoService.selectList(sp, p);					
					List<Map<String, Object>> resultList = new ArrayList<Map<String, Object>>(dataList==null?0:dataList.size());
					// currentMills is read once so every row's parking time is measured against
					// the same instant.
					if(dataList!=null && !dataList.isEmpty()){
						long currentMills = System.currentTimeMillis();
						ApplicationService appService = ServiceUtil.getServiceContext().getService(ApplicationService.class);
						for(Map<String,Object> data : dataList){
							
							
							String enter_plate_pic = (String)data.get("enter_plate_pic");
							String hostNo = (String)data.get("enter_host_no");
							// Stored picture paths are replaced by URIs for the grid, using the
							// true flag. The raw paths stay in local variables because the second
							// plate URI below is built from the original path, not the replaced
							// value.
							data.put("enter_plate_pic", getPicUri(request.getContextPath(), enter_plate_pic, hostNo, true));
							
							
							String enter_car_pic = (String)data.get("enter_car_pic");
							data.put("enter_car_pic", getPicUri(request.getContextPath(), enter_car_pic, hostNo, true));
							
							// A second plate URI, built with the false flag, is added as
							// enter_plate_pic0 only when both a car picture and a plate picture
							// exist.
							if(enter_car_pic!=null && enter_car_pic.length()>0 && enter_plate_pic!=null && enter_plate_pic.length() > 0) {
								data.put("enter_plate_pic0", getPicUri(request.getContextPath(), enter_plate_pic, hostNo, false));
							}
							
							// Owner name and address are passed through getWebSensitiveValue for
							// this request; the stored value is only replaced when that call
							// returns non-empty text, so a null or empty result leaves the
							// original value in the row.
							String car_owner_name = ServiceUtil.getServiceContext().getHideSensitiveInfo().getWebSensitiveValue("car_owner_name", (String)data.get("car_owner_name"), request);
							String car_owner_addr = ServiceUtil.getServiceContext().getHideSensitiveInfo().getWebSensitiveValue("address", (String)data.get("car_owner_addr"), request);
							if(car_owner_name!=null && car_owner_name.length() > 0) {
								data.put("car_owner_name", car_owner_name);
							}
							if(car_owner_addr!=null && car_owner_addr.length() > 0) {
								data.put("car_owner_addr", car_owner_addr);
							}
							String v = (String)data.get("enter_plate");
							// A null plate is stored as an empty string so the row always has the
							// key; v itself keeps null, so the release-method text below stays
							// empty for such rows.
							if(v==null) {
								data.put("enter_plate", "");
							}
							
							Integer enter_plate_source = (Integer)data.get("enter_plate_source");
							String v1 = null;
							// pass_desx maps enter_plate_source codes 0 to 5 to the labels for
							// recognition, manual release, manual plate edit, ETC, fuzzy match and
							// owner scan. A null code, an empty plate or a code outside 0 to 5
							// gives an empty string.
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
							// Parking time runs from enter_time to the request instant and is
							// clamped to zero when the entry lies in the future. For example an
							// entry 1 h 30 min 30 s ago gives 5,430,000 ms and 5430 s;
							// parkingTimeLen holds ServiceUtil.getMins of those seconds and
							// parkingTimeDes the service's text for the same seconds. enter_time
							// must be set, as it is read without a null check.
							long parkingTimeLen = currentMills - enter_time.getTime();
							if(parkingTimeLen<0) parkingTimeLen=0;
							long parkingTimeLenSec = parkingTimeLen/1000;
							parkingTimeLen = ServiceUtil.getMins(parkingTimeLenSec);
							data.put("parkingTimeLen", String.valueOf(parkingTimeLen));
							data.put("parkingTimeDes", appService.getTimeLenSecDes((int)parkingTimeLenSec));
							
							
							// Rows are converted to string maps before JSON encoding, so dates and
							// numbers reach the client in the form JavaBeanUtil produces.
							resultList.add(JavaBeanUtil.toStringMap(data));
						}
					}
					
					Map<String,Object> resMap = new HashMap<>();
					resMap.put("rows", resultList);
					// total comes from the pagination object filled by selectList, not from the
					// size of this page, so the grid can show the full page count.
					resMap.put("total", p.getRecordsCount());
					WebUtil.printFinshJson(response, GsonBuilder.create().toJson(resMap));
				}else{
					// Without removeByQuery this is the export path reached from
					// exportPresenceRecord.
					if(request.getAttribute("removeByQuery")==null){//非删除
						// Exports are ordered by entry time ascending, oldest first, unlike the
						// list.
						sp.setOrder_by("enter_time");
						// The linked map fixes which columns are exported and in what order; keys
						// are column names and values the header captions written into the file.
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
						// Headers mark an Excel attachment named Export_ plus the current
						// yyyyMMddHHmmss time and turn off caching; they are set before the output
						// stream is taken so they are sent with the body.
						response.setContentType("application/vnd.ms-excel") ;
						SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
						response.addHeader("Content-Disposition", new StringBuilder("attachment;filename=Export_")
									.append(df.format(new Date())).append(".xls").toString());
						response.setHeader("Pragma","No-cache");
						response.setHeader("Cache-Control","no-cache"); 
						response.setDateHeader("Expires", 0);
						OutputStream out = response.getOutputStream();
						try{
							// The export service writes every row matching sp to the stream; the
							// finally closes the stream even when writing fails.
							exportService.exportPresenceRecordExcel(sp, headAtrrMap, out);
						}finally{
							out.close();
						}
					}else{
						
						// One opTime and one operator are used for the whole removal. The operator
						// is the logged-in client host's user when there is one, otherwise the
						// manage user, whose fields are read directly, so a manage user must be
						// logged in when no client host is.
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
						
						
						// removeByQuery 1 is a dry run: it only counts the matching rows and sends
						// the count as the message of a status-0 reply. Value 2 performs the
						// removal.
						if("1".equals(request.getAttribute("removeByQuery"))){
							long count = commonDaoService.selectCount(sp);
							WebUtil.printFinshJson(0, String.valueOf(count), response);
						}else{
							// Only ids are fetched, unpaged and in id order, and each record is
							// removed separately through RecordSaveService with the same operator
							// and opTime.
							sp.setQueryFields(new String[]{"id"});
							sp.setOrder_by("id");
							List<Map<String, Object>> dataList = commonDaoService.selectList(sp, null);
							
							RecordSaveService recordSaveService = ServiceUtil.getServiceContext().getService(RecordSaveService.class);
							if(dataList!=null && !dataList.isEmpty()){
								Long id;
								for(Map<String, Object> obj : dataList){
									id = (Long)obj.get("id");
									// Rows whose id is null are skipped but still counted in the
									// reply, which reports the size of dataList.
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
				// id is required; a missing or non-numeric value makes Long.valueOf throw out of
				// the handler.
				Long id = Long.valueOf(request.getParameter("id"));
				@SuppressWarnings("unchecked")
				CommonDaoService commonDaoService = ServiceUtil.getServiceContext().getService(CommonDaoService.class);
				SearchParam sp = new SearchParam(commonDaoService.getTableName(CarparkPresenceRecord.class));
				sp.addEQ("id", id);
				Map<String, Object>  dataMap = commonDaoService.selectOne(sp);
				// An unknown id answers with the 404notfound HTML instead of the detail template.
				if(dataMap==null){
					WebUtil.printFinshHtml(response, "404notfound");
					return;
				}
				// The filtered address stays in the local car_owner_addr and is reused when line3
				// is built further down.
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
				// On the detail page the car picture uses the true flag and the plate picture the
				// false flag; the plate URI is set only when a plate path exists, otherwise the
				// stored empty value is kept.
				dataMap.put("enter_car_pic", getPicUri(request.getContextPath(), enter_car_pic, hostNo, true));
				if(enter_plate_pic != null && enter_plate_pic.length() > 0) {
					dataMap.put("enter_plate_pic", getPicUri(request.getContextPath(), enter_plate_pic, hostNo, false));
				}
				
				
				
				// v becomes the bracketed release label that replaces enter_plate_source, and v2
				// records where the plate came from. For manual edits (2) v2 is the recognised
				// plate, else the ETC plate, else the manual-release text; for fuzzy matches (4)
				// it is the recognised or ETC plate, or stays null when both are empty.
				Integer enter_plate_source = (Integer)dataMap.get("enter_plate_source");
				String v = null;
				String v2 = null;
				// z is the ideographic comma used as the separator in every summary line built
				// below.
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
				
				// sbr collects line2 from the plate source, the pass state, the duplicate-entry
				// flag and the network state, appending z before a part only when something
				// already precedes it.
				StringBuilder sbr = new StringBuilder(128);
				if(v2!=null && v2.length()>0) {
					if(sbr.length()>0)
						sbr.append(z);
					sbr.append(v2);
				}
				
				// v is reused for the pass-state label; codes 6, 7, 8, 4 and 1 map to blacklisted,
				// not enabled, disabled, expired and no permission, and any other positive code
				// adds nothing.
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
				// record_state 5 marks a repeated entry of a vehicle already on site.
				if(record_state!=null && record_state.intValue()==5){
					if(sbr.length()>0)
						sbr.append(z);
					sbr.append("重复入场");
					
				}
				
				// enter_lan_state 1 adds the camera-offline note only when no recognised plate was
				// stored, since a recognised plate shows the camera did work; states 2 and 3
				// always add the server-offline or offline-host note.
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
				// When nothing was flagged, line2 is just host name and duty user joined by z;
				// otherwise those two go to addLine0 with a leading z. For example a repeated
				// entry on host A by user B gives line2 equal to the repeat label and addLine0
				// equal to z, A, z, B.
				if(sbr.length()==0){
					sbr.append(dataMap.get("enter_host_name")).append(z).append(dataMap.get("enter_duty_user_name"));
				}else{
					String v1 = new StringBuilder(String.valueOf(z)).append((String)dataMap.get("enter_host_name")).append(z)
							.append((String)dataMap.get("enter_duty_user_name")).toString();
					dataMap.put("addLine0", v1);
				}
				
				dataMap.put("line2", sbr.toString());
				
				// line3 is only built for records linked to an owner number: the owner name, then
				// the validity date at entry for pass_type 2 or the balance at entry for pass_type
				// 1, then the filtered address.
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
				// Discounts and self-payments belong to this stay by passport number, medium type
				// and exact enter_time, not by record id, so a changed enter time would detach
				// them.
				SearchParam sk = new SearchParam().addEQ("passport_number", dataMap.get("passport_number")).addEQ("medium_type", dataMap.get("medium_type"))
						.addEQ("enter_time", dataMap.get("enter_time"));
				sk.setOrder_by("discount_time");
				List<CarparkPassDiscount> discountList = commonDaoService.selectList(sk, CarparkPassDiscount.class, null);
				StringBuilder discountInfo = new StringBuilder();//减免优惠
				if(discountList!=null && !discountList.isEmpty()){
					SimpleDateFormat df1 = new SimpleDateFormat("yy/MM/dd HH:mm:ss");
					
					for(CarparkPassDiscount m : discountList){
						// Discount entries are joined with the ideographic comma; each is the
						// project name, the value description in square brackets and, after a
						// comma, the discount time.
						if(discountInfo.length()>0){discountInfo.append('、');}
						
						discountInfo.append(m.getDiscount_project_name());
						
						String v1 = m.getDiscount_value_des();
						// A discount with no stored value description gets one from
						// ApplicationService.getDiscountValueDes built from its method and value,
						// provided both are set.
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
						// Payment labels come from the cached pay-method map. Method 0 in pay
						// scene 1 is written as cash already collected at the management office;
						// an unknown method writes only the amount and time.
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
				
				// line6 describes a parking space occupation only when an occupation end time, an
				// occupying plate and an occupying passport type are all present and that type
				// differs from the record's own passport type.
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
					// The clause naming the occupying plate is added only when that plate is not
					// the pass_plate of this record, i.e. another vehicle held the space.
					if(!occupy_plate.equals(dataMap.get("pass_plate"))){
						b1.append("本车入场时, ").append(occupy_plate).append("已经占用车位: ").append(dataMap.get("passport_type_name")).append(", ");
					}
					CarparkPassportType passportType = ((CarparkPassportType)ServiceUtil.getServiceContext().getDBConfigCache().getPassportTypeMap().get(occupy_passport_type_no));
					// The occupation length is occupy_end_time minus enter_time in whole seconds;
					// for example an end 7,200,000 ms after entry gives 7200 s, described by
					// getTimeLenSecDes. A type with pass_type 0 is worded as a temporary space,
					// any other as the type's own space.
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
					// The cut-off time printed is enter_time in yy/MM/dd HH:mm:ss form.
					b1.append(", 截止时间：").append(new SimpleDateFormat("yy/MM/dd HH:mm:ss").format(enter_time));
					dataMap.put("line6", b1.toString());
				}
				
				// List and detail share report/presenceRecord; here the record attribute carries
				// the detail data the template shows.
				WebUtil.dispathTemplatePage("report/presenceRecord", request, response);
		
			}else if("downloadImportExcel".equals(op)){
				// Template download: headers mark an Excel attachment named ImportTemplate_ plus
				// the current time and turn off caching.
				response.setContentType("application/vnd.ms-excel") ;
				SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
				response.addHeader("Content-Disposition", new StringBuilder("attachment;filename=ImportTemplate_").append(df.format(new Date())).append(".xls").toString());
				response.setHeader("Pragma","No-cache");
				response.setHeader("Cache-Control","no-cache"); 
				response.setDateHeader("Expires", 0);
				OutputStream out = response.getOutputStream();
				try{
					// The workbook is closed in an inner finally and the response stream in an
					// outer one, so both close even when writing fails.
					HSSFWorkbook workbook = new HSSFWorkbook();
					try{
						HSSFSheet sheet = workbook.createSheet("在场车辆导入模板");
						HSSFRow headRow;
						int rowIndex = 0;
						int cellIndex = 0;
						List<Object[]> dataList = new ArrayList<Object[]>();
						// Row 0 is the header: plate, entry time, entry channel and car type, the
						// column order the importer expects.
						dataList.add(new Object[]{"车牌号码","入场时间","入场通道","车辆类型"});
						
						
						String carTypeName;
						// The sample car type is PassChannel's dynamic temporary car type when one
						// is set, otherwise a fixed small-car label.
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
							
							// Picks the sample channel among channels with entry areas: the first
							// one found is kept, and any channel having an area of level 1
							// replaces it. The inner break only ends the area scan, so the last
							// such channel in map order wins.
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
						// A fixed gate-entrance name is used when no channel qualifies or the
						// chosen channel has no name.
						if(channelName==null || channelName.length() == 0)
							channelName = "大门入口";
						
						
						//		Calendar日历类初始化为当前日期
						Calendar cl = Calendar.getInstance();
						// Sample entry times start one hour before now with milliseconds cleared
						// and step forward by 10, 6 and 30 minutes. The fourth row uses slashes to
						// show the alternative accepted format, and the second leaves the car type
						// empty to show it is optional.
						cl.set(Calendar.MILLISECOND, 0);
						cl.add(Calendar.HOUR_OF_DAY, -1);
						dataList.add(new Object[]{"粤ACA001",new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(cl.getTime()),channelName,carTypeName});
						cl.add(Calendar.MINUTE, 10);
						dataList.add(new Object[]{"鄂ACA9518",new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(cl.getTime()),channelName,""});
						cl.add(Calendar.MINUTE, 6);
						dataList.add(new Object[]{"赣BCA98学",new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(cl.getTime()),channelName,carTypeName});
						cl.add(Calendar.MINUTE, 30);
						dataList.add(new Object[]{"浙A0787H",new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(cl.getTime()),channelName,carTypeName});
							
						// The last two rows are explanations, not data: a note that they must not
						// be imported, and a per-column statement of what is required.
						dataList.add(new Object[]{"本行与下面一行为说明，实际导入不需要，在场车辆导入一般用于更换停车场软件使用，主要是不影响临停车计费","","",""});
						dataList.add(new Object[]{"必须","必须，excel日期格式或者yyyy-MM-dd HH:mm:ss,或者yyyy/MM/dd HH:mm:ss字符串格式","必须,通道管理中定义的通道名称",new StringBuilder("不是必须，默认").append(carTypeName).toString()});
						
						// Every value, times included, is written as a text cell through toString.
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
	

	

	/**
	 * Single place where handlers build picture URIs; all arguments, including defaultImg, are
	 * passed unchanged to WebUtil.getPicUri.
	 */
	private static String getPicUri(String context, String picUrl, String hostNo, boolean defaultImg) throws Exception {
		return WebUtil.getPicUri(context, picUrl, hostNo, defaultImg);
	}

	/**
	 * Changes the plate of one on-site record through ApplicationService.modifyEnterPlate. id is
	 * parsed with Long.parseLong, so a missing or bad id throws; old and new plates are passed as
	 * received. Success is replied whenever the service call returns without throwing.
	 */
	@WritePermission
	@Permission(value="查询与统计-记录查询-修改在场车辆车牌")
	@Path(value="/modifyPresenceRecordPlate.action")
	public void modifyPresenceRecordPlate(HttpServletRequest request, HttpServletResponse response) throws Exception {
		long id = Long.parseLong(request.getParameter("id"));
		String newPlate = request.getParameter("newPlate");
		String oldPlate = request.getParameter("oldPlate");
		Date opTime = WebUtil.getNow();
		
		String userCode;
		String userName;
		// Operator identity: the logged-in client host's user if present, else the manage user,
		// the same rule every write handler in this class follows.
		ClientHost clientHost = WebUtil.getLoginClientHost(request);
		if(clientHost != null) {
			userCode = clientHost.getUserCode();
			userName = clientHost.getUserName();
		} else {
			CarparkUser user = WebUtil.getLoginManageUser(request);
			userCode = user.getUser_code();
			userName = user.getUser_name();
		}
		
		ApplicationService appService = (ApplicationService) ServiceUtil.getServiceContext().getService(ApplicationService.class);
		appService.modifyEnterPlate(id, oldPlate, newPlate, opTime, userCode, userName);
		
		WebUtil.printFinshJson(0, "操作成功", response);
	}

	/**
	 * Changes the car type of one on-site record through RecordSaveService. The reply is status 0
	 * when the service returns SUCCESS and otherwise status 1 with the returned text as the
	 * message.
	 */
	@WritePermission
	@Permission(value="查询与统计-记录查询-修改在场车辆类型")
	@Path(value="/modifyPresenceRecordCartype.action")
	public void modifyPresenceRecordCartype(HttpServletRequest request, HttpServletResponse response) throws Exception {
		long id = Long.parseLong(request.getParameter("id"));
		Date opTime = WebUtil.getNow();
		
		String modifyCarTypeNo = request.getParameter("modifyCarTypeNo");
		String oldCarTypeNo = request.getParameter("oldCarTypeNo");
		
		String userCode;
		String userName;
		ClientHost clientHost = WebUtil.getLoginClientHost(request);
		if(clientHost != null) {
			userCode = clientHost.getUserCode();
			userName = clientHost.getUserName();
		} else {
			CarparkUser user = WebUtil.getLoginManageUser(request);
			userCode = user.getUser_code();
			userName = user.getUser_name();
		}
		
		RecordSaveService recordSaveService = (RecordSaveService) ServiceUtil.getServiceContext().getService(RecordSaveService.class);
		// Old and new car type numbers are passed as received, without trimming or checks in this
		// handler; opTime was taken once before the operator lookup.
		String result = recordSaveService.modifyPresenceCarType(id, oldCarTypeNo, modifyCarTypeNo
				, userCode, userName, opTime, true);
		
		if("SUCCESS".equals(result)) {
			WebUtil.printFinshJson(0, "操作成功", response);
		} else {
			WebUtil.printFinshJson(1, result, response);
		}
	}

	/**
	 * Removes on-site records. With deleteByQuery 1 or 2 it hands over to queryPresenceRecord
	 * through the removeByQuery attribute, where 1 counts and 2 removes; otherwise it removes the
	 * single record named by id.
	 */
	@WritePermission
	@Permission(value="查询与统计-记录查询-在场车辆记录移除")
	@Path(value="/removePresenceRecord.action")
	public void removePresenceRecord(HttpServletRequest request, HttpServletResponse response) throws Exception {
		// removal by query is handled by the query handler
		String deleteByQuery = request.getParameter("deleteByQuery");
		// Any other deleteByQuery value, such as 3, falls through to single removal and then
		// requires an id.
		if(deleteByQuery != null && ("1".equals(deleteByQuery) || "2".equals(deleteByQuery))) {
			request.setAttribute("removeByQuery", deleteByQuery);
			queryPresenceRecord(request, response);
			// The return keeps the single-record path from running after the bulk branch has
			// written its reply.
			return;
		}
		
		long id = Long.parseLong(request.getParameter("id"));
		
		Date opTime = WebUtil.getNow();
		
		String userCode;
		String userName;
		ClientHost clientHost = WebUtil.getLoginClientHost(request);
		if(clientHost != null) {
			userCode = clientHost.getUserCode();
			userName = clientHost.getUserName();
		} else {
			CarparkUser user = WebUtil.getLoginManageUser(request);
			userCode = user.getUser_code();
			userName = user.getUser_name();
		}
		
		RecordSaveService recordSaveService = (RecordSaveService) ServiceUtil.getServiceContext().getService(RecordSaveService.class);
		// The same service call the bulk path uses per id, with the same trailing flag.
		recordSaveService.removeCarparkPresenceRecord(id, userCode, userName, opTime, true);
		WebUtil.printFinshJson(0, "操作成功", response);
	}

	/**
	 * Sets the export attribute and reuses queryPresenceRecord, whose search branch then applies
	 * the same filters and, with no removeByQuery, writes the Excel file. Sending op=query to this
	 * path would return JSON instead.
	 */
	@Permission(value="查询与统计-记录查询-在场车辆记录导出")
	@Path(value="/exportPresenceRecord.action")
	public void exportPresenceRecord(HttpServletRequest request, HttpServletResponse response) throws Exception {
		request.setAttribute("export", true);
		queryPresenceRecord(request, response);
	}

	/**
	 * Imports on-site records from an uploaded Excel file. The multipart body is parsed with a
	 * total limit of 1024*1024*40 = 41,943,040 bytes; form fields are skipped and only the first
	 * file part is imported, its result key and value becoming the reply's status and message.
	 */
	@WritePermission
	@Permission(value="查询与统计-记录查询-在场车辆记录导入")
	@Path(value="/importPresenceRecord.action")
	public void importPresenceRecord(HttpServletRequest request, HttpServletResponse response) throws Exception {
		DiskFileItemFactory f = new DiskFileItemFactory();
		ServletFileUpload upload = new ServletFileUpload(f);
		// A larger request makes parseRequest throw, and that exception leaves the handler because
		// parsing sits outside the try below.
		upload.setSizeMax(1024*1024*40);
		@SuppressWarnings("rawtypes")
		List fileList = upload.parseRequest(request);
		KeyValueEntry<Integer, String> result = null;
		// only the first uploaded file is imported
		for (Iterator<?> it = fileList.iterator(); it.hasNext();) {
			FileItem item = (FileItem) it.next();
			if (item.isFormField()) {
				continue;
			}
			
			
			// The file stream is closed in the finally whatever the import returns or throws.
			InputStream in = item.getInputStream();
			try {
				String userCode;
				String userName;
				ClientHost clientHost = WebUtil.getLoginClientHost(request);
				if(clientHost != null) {
					userCode = clientHost.getUserCode();
					userName = clientHost.getUserName();
				} else {
					CarparkUser user = WebUtil.getLoginManageUser(request);
					userCode = user.getUser_code();
					userName = user.getUser_name();
				}
				
				ApplicationService applicationService = (ApplicationService) ServiceUtil.getServiceContext().getService(ApplicationService.class);
				result = applicationService.importPresenceRecordFromExcel(item.getName()
						, in, userCode, userName);
				// A null result from the service is turned into status 1 with a no-response
				// message.
				if(result == null) {
					result = new KeyValueEntry<Integer, String>(1, "无响应");
				}
			} catch (Exception e) {
				// Exceptions from the import become status 1 with the exception message, so the
				// client still receives JSON.
				result = new KeyValueEntry<Integer, String>(1, "异常：" + e.getMessage());
			} finally {
				in.close();
			}
			// Ends the loop after the first file part, so further files in the same request are
			// ignored.
			break;
		}
		// result stays null only when the request held no file part at all.
		if(result == null) {
			WebUtil.printFinshJson(1, "请选择需要导入的Excel文件", response);
		} else {
			WebUtil.printFinshJson(result.getKey(), result.getValue(), response);
		}
	}

    /**
     * Searches entry pass records, i.e. CarparkPassRecord rows still without an exit time, or the
     * cancelled-entry table. No op fills the form with default times from today's midnight to now;
     * op=query or the export attribute runs the search; op=showDetail builds the detail lines of
     * one record.
     */
    @Path("/queryEnterPassRecord.action")
    @Permission("查询与统计-记录查询-车辆入场记录查询")
    @LeftMenu(name = "车辆入场记录查询", parent_name = "记录查询", order = 312)
    public void queryEnterPassRecord(HttpServletRequest request, HttpServletResponse response) throws Exception {

        final String op = request.getParameter("op");
        if (op == null) {
            Map<String, CarparkArea> areaMap = ServiceUtil.getServiceContext().getDBConfigCache().getAreasMap();
            if (areaMap != null)
                request.setAttribute("areaMap", areaMap);

            Map<String, ChannelArea> channalAreaMap = ServiceUtil.getServiceContext().getDBConfigCache()
                    .getChannelAreas();

            Map<String, CarparkChannel> channelMap = ServiceUtil.getServiceContext().getDBConfigCache()
                    .getChannelsMap();

            // only channels that lead into at least one area
            List<CarparkChannel> channelList = new ArrayList<CarparkChannel>();
            if (channelMap != null && !channelMap.isEmpty()) {
                for (CarparkChannel c : channelMap.values()) {
                    ChannelArea channelArea = channalAreaMap.get(c.getChannel_no());
                    if (channelArea != null && channelArea.getEnterAreas() != null
                            && !channelArea.getEnterAreas().isEmpty())
                        channelList.add(c);
                }
            }
            request.setAttribute("channelList", channelList);

            Map<String, CarparkPassportType> passportTypeMap = ServiceUtil.getServiceContext().getDBConfigCache()
                    .getPassportTypeMap();
            if (passportTypeMap != null)
                request.setAttribute("passportTypeMap", passportTypeMap);

            Map<String, CarparkCarType> carTypeMap = ServiceUtil.getServiceContext().getDBConfigCache().getCarTypeMap();
            if (carTypeMap != null)
                request.setAttribute("carTypeMap", carTypeMap);

            // endTime is now and startTime is today at 00:00:00, both in yyyy-MM-dd HH:mm:ss; for
            // example at 14:25:10 the form defaults to today 00:00:00 through today 14:25:10.
            Calendar calendar = Calendar.getInstance();
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            request.setAttribute("endTime", dateFormat.format(calendar.getTime()));

            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            request.setAttribute("startTime", dateFormat.format(calendar.getTime()));

            WebUtil.showMainContentWithHead("车辆入场记录", "report/enterPassRecord", request, response);

        } else if ("query".equals(op) || request.getAttribute("export") != null) {

            final CommonDaoService commonDaoService = (CommonDaoService) ServiceUtil.getServiceContext().getService(
                    CommonDaoService.class);

            SearchParam searchParam = new SearchParam(commonDaoService.getTableName(CarparkPassRecord.class));

            String queryAttr1 = request.getParameter("queryAttr1");
            String queryValue1 = request.getParameter("queryValue1");

            String start_enter_time = request.getParameter("start_enter_time");
            String end_enter_time = request.getParameter("end_enter_time");
            String area_no = request.getParameter("area_no");
            String enter_channel_no = request.getParameter("enter_channel_no");
            String passport_type_no = request.getParameter("passport_type_no");

            String enter_car_type_no = request.getParameter("enter_car_type_no");

            String _record_des = request.getParameter("record_des");

            // Same column-name pattern and LIKE search as the on-site query; both attribute and
            // value are trimmed, so a blank value adds no condition.
            if (queryAttr1 != null) {
                queryAttr1 = queryAttr1.trim();
                if (queryAttr1.length() > 0 && queryAttr1.matches("[A-Za-z0-9_.]+")) {

                    if (queryValue1 != null) {
                        queryValue1 = queryValue1.trim();
                        if (queryValue1.length() > 0) {
                            if ("enter_plate".equals(queryAttr1)) {

                                // normalise plate input: upper case, no spaces, letter I read as digit 1
                                queryValue1 = queryValue1.toUpperCase();

                                queryValue1 = queryValue1.replaceAll("\u3000", "");
                                queryValue1 = queryValue1.replaceAll(" ", "");
                                queryValue1 = queryValue1.replaceAll("I", "1");

                                if (queryValue1.length() > 0)
                                    searchParam.addLike(queryAttr1, queryValue1);
                            } else
                                searchParam.addLike(queryAttr1, queryValue1);
                        }
                    }
                }
            }

            // Only rows whose exit_time is null count as entry records here; this condition stays
            // in force when the table is switched to cancelled records below.
            searchParam.addEQ("exit_time", null);

            // The time bounds apply to the pass_time column and are inclusive; a malformed value
            // throws ParseException.
            if (start_enter_time != null && start_enter_time.length() > 0)
                searchParam
                        .addGTE("pass_time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(start_enter_time));

            if (end_enter_time != null && end_enter_time.length() > 0)
                searchParam.addLTE("pass_time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(end_enter_time));

            if (area_no != null) {
                area_no = area_no.trim();
                if (area_no.length() > 0)
                    searchParam.addEQ("area_no", area_no);
            }

            if (enter_channel_no != null) {
                enter_channel_no = enter_channel_no.trim();
                if (enter_channel_no.length() > 0)
                    searchParam.addEQ("enter_channel_no", enter_channel_no);
            }

            if (passport_type_no != null) {
                passport_type_no = passport_type_no.trim();
                if (passport_type_no.length() > 0)
                    searchParam.addEQ("passport_type_no", passport_type_no);
            }

            if (enter_car_type_no != null) {
                enter_car_type_no = enter_car_type_no.trim();
                if (enter_car_type_no.length() > 0)
                    searchParam.addEQ("enter_car_type_no", enter_car_type_no);
            }

            // record_des is trimmed once here so the cancelled check and the code parsing below
            // see the same value.
            if (_record_des != null)
                _record_des = _record_des.trim();

            // "11" selects the cancelled-record table
            boolean cancelled = _record_des != null && "11".equals(_record_des);

            if (!cancelled) {

                if (_record_des != null && _record_des.length() > 0) {

                    // Any other non-empty code must be an integer, since Integer.parseInt throws
                    // on text. 100 keeps record_state 5, 101 keeps rows with a removal time, and
                    // every other number is used as the enter_plate_source code; for example 3
                    // lists ETC entries.
                    int recordDesCode = Integer.parseInt(_record_des);

                    // 100: duplicate entries, 101: manually removed, otherwise a plate source
                    if (recordDesCode == 100)
                        searchParam.addEQ("record_state", 5);
                    else if (recordDesCode == 101) {
                        searchParam.addNotEQ("remove_op_time", null);
                    }

                    else
                        searchParam.addEQ("enter_plate_source", recordDesCode);
                }

            } else {
                // The cancelled table is searched with the filters added above, including the
                // exit_time condition.
                searchParam.setTableName(commonDaoService.getTableName(CarparkCancelPassRecord.class));
            }

            // Anything other than op=query reaching this branch is an export request.
            if (!"query".equals(op)) {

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

                final ExportService exportService = (ExportService) ServiceUtil.getServiceContext().getService(
                        ExportService.class);

                // Entry exports are CSV written through a GBK writer; the encoding is set before
                // getWriter is called, because the writer takes its encoding from the response at
                // that moment.
                response.setContentType("text/plain; charset=GBK");
                response.setCharacterEncoding("GBK");
                SimpleDateFormat fileDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
                String fileName;
                if (cancelled)
                    fileName = "cancelEnterRecord_";
                else
                    fileName = "EnterRecord_";
                // The file is named cancelEnterRecord_ or EnterRecord_ plus the current
                // yyyyMMddHHmmss time, depending on whether the cancelled table was chosen.
                response.addHeader("Content-Disposition", "attachment;filename=" + fileName
                        + fileDateFormat.format(new Date()) + ".csv");
                response.setHeader("Pragma", "No-cache");
                response.setHeader("Cache-Control", "no-cache");
                response.setDateHeader("Expires", 0);

                PrintWriter out = response.getWriter();
                try {
                    exportService.exportEnterRecordCsv(searchParam, headAtrrMap, out);
                } finally {
                    out.close();
                }
            } else {

                String sortOrder = request.getParameter("sortOrder");
                String sortName = request.getParameter("sortName");

                // Sort rule as in the other lists: an identifier column and asc or desc, otherwise
                // the latest pass_time first.
                if (sortName != null && (sortName = sortName.trim()).length() > 0 && sortOrder != null
                        && (sortOrder = sortOrder.trim()).length() > 0
                        && sortName.matches("[A-Za-z0-9_.]+")
                        && ("asc".equalsIgnoreCase(sortOrder) || "desc".equalsIgnoreCase(sortOrder))) {

                    searchParam.setOrder_by((sortName + " " + sortOrder).replaceAll("'", ""));
                } else {
                    searchParam.setOrder_by("pass_time desc");
                }

                Pagination pagination = WebUtil.getPagination(request);

                List<Map<String, Object>> dataList = commonDaoService.selectList(searchParam, pagination);

                List<Map<String, Object>> resultList = new ArrayList<Map<String, Object>>(dataList == null ? 0
                        : dataList.size());

                if (dataList != null && !dataList.isEmpty())
                    for (Map<String, Object> data : dataList) {

                        String enter_plate_pic = (String) data.get("enter_plate_pic");
                        String hostNo = (String) data.get("enter_host_no");
                        data.put("enter_plate_pic",
                                getPicUri(request.getContextPath(), enter_plate_pic, hostNo, true));

                        String enterPlate = (String) data.get("enter_plate");

                        String recordDesText = null;

                        Integer enter_plate_source = (Integer) data.get("enter_plate_source");

                        // record_des is built from the plate source label, then the repeat-entry
                        // flag after the ideographic comma, then the manual-removal note after an
                        // HTML line break, then the remark after a comma. For example source 0,
                        // record_state 5 and remark R give recognition、repeat entry, R. Codes
                        // outside 0 to 4 give no source label.
                        if (enter_plate_source != null && enterPlate != null) {

                            if (enter_plate_source == 0)
                                recordDesText = "车牌识别";
                            else if (enter_plate_source == 1)
                                recordDesText = "人工放行";
                            else if (enter_plate_source == 2) {
                                recordDesText = "人工修改";
                            } else if (enter_plate_source == 3)
                                recordDesText = "ETC";
                            else if (enter_plate_source == 4)
                                recordDesText = "模糊匹配";
                        }

                        if (recordDesText == null)
                            recordDesText = "";

                        Integer record_state = (Integer) data.get("record_state");

                        if (record_state != null && record_state == 5) {
                            if (recordDesText.length() > 0)
                                recordDesText += "、";
                            recordDesText += "重复入场";
                        }

                        // A removal time means the on-site record was removed by hand; the HTML
                        // break makes the grid show that note on its own line.
                        if (data.get("remove_op_time") != null) {
                            if (recordDesText.length() > 0)
                                recordDesText += "<br>";

                            recordDesText += "人工移除在场记录";

                        }

                        String enter_remark = (String) data.get("enter_remark");

                        if (enter_remark != null && enter_remark.length() > 0) {
                            if (recordDesText.length() > 0)
                                recordDesText += ", ";
                            recordDesText += enter_remark;
                        }

                        data.put("record_des", recordDesText);

                        // Owner fields are replaced by the getWebSensitiveValue result only when
                        // it is non-empty, as in the other lists.
                        String car_owner_name = ServiceUtil
                                .getServiceContext()
                                .getHideSensitiveInfo()
                                .getWebSensitiveValue("car_owner_name", (String) data.get("car_owner_name"), request);
                        String car_owner_addr = ServiceUtil.getServiceContext().getHideSensitiveInfo()
                                .getWebSensitiveValue("address", (String) data.get("car_owner_addr"), request);

                        if (car_owner_name != null && car_owner_name.length() > 0)
                            data.put("car_owner_name", car_owner_name);

                        if (car_owner_addr != null && car_owner_addr.length() > 0)
                            data.put("car_owner_addr", car_owner_addr);

                        resultList.add(JavaBeanUtil.toStringMap(data));
                    }

                Map<String, Object> resMap = new HashMap<String, Object>();
                resMap.put("rows", resultList);
                resMap.put("total", pagination.getRecordsCount());
                WebUtil.printFinshJson(response, GsonBuilder.create().toJson(resMap));
            }
        } else if ("showDetail".equals(op)) {

            // Detail always reads the pass record table by id; a missing or non-numeric id throws.
            Long id = Long.valueOf(request.getParameter("id"));

            final CommonDaoService commonDaoService = (CommonDaoService) ServiceUtil.getServiceContext().getService(
                    CommonDaoService.class);

            SearchParam searchParam = new SearchParam(commonDaoService.getTableName(CarparkPassRecord.class));

            searchParam.addEQ("id", id);

            Map<String, Object> dataMap = commonDaoService.selectOne(searchParam);
            if (dataMap == null) {
                WebUtil.printFinshHtml(response, "404notfound");
                return;
            }

            String car_owner_name = ServiceUtil.getServiceContext().getHideSensitiveInfo()
                    .getWebSensitiveValue("car_owner_name", (String) dataMap.get("car_owner_name"), request);
            String car_owner_addr = ServiceUtil.getServiceContext().getHideSensitiveInfo()
                    .getWebSensitiveValue("address", (String) dataMap.get("car_owner_addr"), request);
            if (car_owner_name != null && car_owner_name.length() > 0)
                dataMap.put("car_owner_name", car_owner_name);

            if (car_owner_addr != null && car_owner_addr.length() > 0)
                dataMap.put("car_owner_addr", car_owner_addr);

            String enter_car_pic = (String) dataMap.get("enter_car_pic");
            String enter_plate_pic = (String) dataMap.get("enter_plate_pic");

            String hostNo = (String) dataMap.get("enter_host_no");
            dataMap.put("enter_car_pic", getPicUri(request.getContextPath(), enter_car_pic, hostNo, true));

            if (enter_plate_pic != null && enter_plate_pic.length() > 0)
                dataMap.put("enter_plate_pic",
                        getPicUri(request.getContextPath(), enter_plate_pic, hostNo, false));

            // Same labelling rules as the on-site detail: text replaces enter_plate_source, and
            // plateText records whether the plate came from recognition, ETC or manual release.
            Integer enter_plate_source = (Integer) dataMap.get("enter_plate_source");
            String text = null;

            String plateText = null;

            // separator is the ideographic comma shared by line2 and line3.
            char separator = '、';

            if (enter_plate_source != null)
                if (enter_plate_source == 0)
                    text = "[车牌识别]";
                else if (enter_plate_source == 1)
                    text = "[人工放行]";
                else if (enter_plate_source == 2) {
                    String enter_plate_modify_user_name = (String) dataMap.get("enter_plate_modify_user_name");
                    if (enter_plate_modify_user_name != null && enter_plate_modify_user_name.length() > 0)
                        text = "[" + enter_plate_modify_user_name + "修改]";
                    else
                        text = "人工修改";

                    String enter_reg_plate = (String) dataMap.get("enter_reg_plate");

                    if (enter_reg_plate != null && enter_reg_plate.length() > 0) {
                        plateText = "车牌识别：" + enter_reg_plate;
                    } else {
                        String enter_obu_plate = (String) dataMap.get("enter_obu_plate");

                        if (enter_obu_plate != null && enter_obu_plate.length() > 0) {
                            plateText = "ETC：" + enter_obu_plate;
                        }
                    }
                    if (plateText == null || plateText.length() == 0) {
                        plateText = "人工放行";
                    }

                } else if (enter_plate_source == 3)
                    text = "[ETC]";
                else if (enter_plate_source == 4) {
                    text = "[模糊匹配]";

                    String enter_reg_plate = (String) dataMap.get("enter_reg_plate");

                    if (enter_reg_plate != null && enter_reg_plate.length() > 0) {
                        plateText = "车牌识别：" + enter_reg_plate;
                    } else {
                        String enter_obu_plate = (String) dataMap.get("enter_obu_plate");

                        if (enter_obu_plate != null && enter_obu_plate.length() > 0) {
                            plateText = "ETC：" + enter_obu_plate;
                        }
                    }
                }

            if (text != null)
                dataMap.put("enter_plate_source", text);

            StringBuilder sbr = new StringBuilder(128);

            if (plateText != null && plateText.length() > 0) {
                if (sbr.length() > 0)
                    sbr.append(separator);

                sbr.append(plateText);
            }

            // text is reset and reused for the pass-state label with the same code mapping as the
            // on-site detail.
            text = "";

            Integer pass_state_value = (Integer) dataMap.get("pass_state_value");

            if (pass_state_value != null && pass_state_value > 0) {

                if (pass_state_value == 6)
                    text = "黑名单车";
                else if (pass_state_value == 7)
                    text = "未启用";
                else if (pass_state_value == 8)
                    text = "已停用";
                else if (pass_state_value == 4)
                    text = "已过期";
                else if (pass_state_value == 1)
                    text = "无权限";
            }

            if (text != null && text.length() > 0) {
                if (sbr.length() > 0)
                    sbr.append(separator);

                sbr.append(text);
            }

            Integer record_state = (Integer) dataMap.get("record_state");

            if (record_state != null && record_state == 5) {
                if (sbr.length() > 0)
                    sbr.append(separator);

                sbr.append("重复入场");
            }

            Integer lanState = (Integer) dataMap.get("enter_lan_state");
            if (lanState != null) {
                if (lanState == 1) {
                    String enter_reg_plate = (String) dataMap.get("enter_reg_plate");
                    if (enter_reg_plate == null || enter_reg_plate.length() == 0) {
                        if (sbr.length() > 0)
                            sbr.append(separator);

                        sbr.append("识别相机断线");
                    }

                } else if (lanState == 2) {
                    if (sbr.length() > 0)
                        sbr.append(separator);

                    sbr.append("服务器断线");
                } else if (lanState == 3) {
                    if (sbr.length() > 0)
                        sbr.append(separator);

                    sbr.append("存在离线主机");
                }
            }

            // Host and duty user form line2 when nothing was flagged; otherwise they move to
            // addLine0 with a leading separator.
            if (sbr.length() == 0)
                sbr.append(dataMap.get("enter_host_name")).append(separator)
                        .append(dataMap.get("enter_duty_user_name"));
            else {
                String addLine0 = separator + (String) dataMap.get("enter_host_name") + separator
                        + (String) dataMap.get("enter_duty_user_name");
                dataMap.put("addLine0", addLine0);
            }

            dataMap.put("line2", sbr.toString());

            String car_owner_no = (String) dataMap.get("car_owner_no");

            // line3 is built only for owner-linked records: owner name, then validity date for
            // pass_type 2 or balance for pass_type 1, then the filtered address.
            if (car_owner_no != null && car_owner_no.length() > 0) {

                sbr = new StringBuilder(128);
                sbr.append(dataMap.get("car_owner_name"));
                Integer pass_type = (Integer) dataMap.get("pass_type");

                if (pass_type != null) {
                    if (pass_type == 2) {

                        Date enter_valid_date = (Date) dataMap.get("enter_valid_date");

                        if (enter_valid_date != null) {
                            if (sbr.length() > 0)
                                sbr.append(separator);

                            sbr.append("有效期：")
                                    .append(new SimpleDateFormat("yy年MM月dd日").format(enter_valid_date));
                        }
                    } else if (pass_type == 1) {

                        BigDecimal enter_balance = (BigDecimal) dataMap.get("enter_balance");

                        if (enter_balance != null) {
                            if (sbr.length() > 0)
                                sbr.append(separator);

                            sbr.append("余额：").append(enter_balance);
                        }
                    }
                }

                if (car_owner_addr != null && car_owner_addr.length() > 0) {

                    if (sbr.length() > 0)
                        sbr.append(separator);

                    sbr.append(car_owner_addr);
                }

                dataMap.put("line3", sbr.toString());
            }

            // line4 states who removed the record from the on-site list and when, then appends the
            // remark after a comma; with only a remark, line4 is the remark alone, and with
            // neither it is not set.
            Date remove_op_time = (Date) dataMap.get("remove_op_time");

            String line4 = null;
            if (remove_op_time != null) {
                sbr = new StringBuilder(128);

                sbr.append(dataMap.get("remove_user_name"));
                sbr.append("在 ")
                        .append(new SimpleDateFormat("yy/MM/dd HH:mm:ss").format(remove_op_time));
                sbr.append(" 将此记录从在场车辆移除。");

                line4 = sbr.toString();
            }

            String enter_remark = (String) dataMap.get("enter_remark");

            if (enter_remark != null && enter_remark.length() > 0) {
                if (line4 == null)
                    line4 = enter_remark;
                else {
                    line4 += (", " + enter_remark);
                }
            }
            if (line4 != null)
                dataMap.put("line4", line4);

            request.setAttribute("record", dataMap);
            WebUtil.dispathTemplatePage("report/enterPassRecord", request, response);
        }
    }

	/**
	 * 车辆入场记录导出
	 */
	@Permission(value = "查询与统计-记录查询-车辆入场记录导出")
	@Path("/exportEnterPassRecord.action")
	public void exportEnterPassRecord(HttpServletRequest request, HttpServletResponse response) throws Exception {
	  // Marks the request as an export and reuses queryEnterPassRecord, whose search branch then
	  // writes the CSV unless op=query is also sent.
	  request.setAttribute("export", Boolean.TRUE);
	  queryEnterPassRecord(request, response);
	}

	//出场记录查询
	@Permission(value = "查询与统计-记录查询-车辆离场记录查询")
	@LeftMenu(name = "车辆离场记录查询", parent_name = "记录查询", order = 313)
	@Path("/queryExitPassRecord.action")
	public void queryExitPassRecord(HttpServletRequest request, HttpServletResponse response) throws Exception {
		// Exit pass records. No op fills the form; op=query lists; op=queryTotalMoney sums the
		// money columns for the template; the export attribute writes CSV; op=obtianPros lists the
		// discount projects of one merchant; op=showDetail builds the detail lines. The list,
		// total and export cases share one set of filters built in the second branch.
		String op = request.getParameter("op");
		if (op == null) {//首次展示查询页面
			Map<String, CarparkArea> areaMap = ServiceUtil.getServiceContext().getDBConfigCache().getAreasMap();
			if (areaMap != null) request.setAttribute("areaMap", areaMap);
			Map<String, ChannelArea> channalAreaMap = ServiceUtil.getServiceContext().getDBConfigCache().getChannelAreas();
			Map<String, CarparkChannel> channelMap = ServiceUtil.getServiceContext().getDBConfigCache().getChannelsMap();
			List<CarparkChannel> channelList = new ArrayList<CarparkChannel>();
			if (channelMap != null && !channelMap.isEmpty()) {
				for (CarparkChannel ch : channelMap.values()) {
					ChannelArea cha = channalAreaMap.get(ch.getChannel_no());
					// Unlike the entry pages, channels qualify here by having at least one exit
					// area.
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
			Calendar cl = Calendar.getInstance();
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			request.setAttribute("endTime", df.format(cl.getTime()));
			cl.set(Calendar.SECOND, 0);
			cl.set(Calendar.MINUTE, 0);
			cl.set(Calendar.HOUR_OF_DAY, 0);
			cl.set(Calendar.MILLISECOND, 0);
			request.setAttribute("startTime", df.format(cl.getTime()));
			CommonDaoService commonDaoService = (CommonDaoService) ServiceUtil.getServiceContext().getService(CommonDaoService.class);
			// The merchant filter starts with key 0 for the car park's own management, followed by
			// merchants of merchant_type 0; counta sizes the list, e.g. three merchants give a
			// capacity of 4.
			List<CarparkMerchant> merchantList = commonDaoService.selectList(
					new SearchParam().addEQ("merchant_type", Integer.valueOf(0)),
					CarparkMerchant.class, null);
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
			// The host map is set even when the cache returns null, so the template must handle a
			// missing map.
			request.setAttribute("hosMap", hosMap);

			//获取用户
			Integer project_id = ServiceUtil.getServiceContext().getProjectId();
			Integer carpark_id = ServiceUtil.getServiceContext().getCarparkId();
			// Duty users are those with role_no 1 or 2 in this project and car park, ordered by
			// role descending and then by user code.
			List<CarparkUser> userList = commonDaoService.selectList(new SearchParam().addINList("role_no", new String[]{"1","2"})
					.addEQ("project_id", project_id).addEQ("carpark_id", carpark_id).setOrerbySql("role_no DESC,user_code"),
					CarparkUser.class,null);
			request.setAttribute("userList", userList);

			List<KeyValueEntry<String, String>> discountProjList = new ArrayList<KeyValueEntry<String,String>>();
			// Discount projects come from the cached map as number and display name pairs.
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
			// Each filter here is an exact match on its trimmed parameter; a discount_project_no
			// of ALL means no project filter.
			if (area_no != null && (area_no = area_no.trim()).length()>0) sp.addEQ("area_no", area_no);
			if (exit_channel_no != null && (exit_channel_no = exit_channel_no.trim()).length()>0) sp.addEQ("exit_channel_no", exit_channel_no);
			if (passport_type_no != null && (passport_type_no = passport_type_no.trim()).length()>0) sp.addEQ("passport_type_no", passport_type_no);
			if (exit_car_type_no != null && (exit_car_type_no = exit_car_type_no.trim()).length()>0) sp.addEQ("exit_car_type_no", exit_car_type_no);
			if (exit_host_no != null && (exit_host_no = exit_host_no.trim()).length()>0) sp.addEQ("exit_host_no", exit_host_no);
			if (exit_duty_user_code != null && (exit_duty_user_code = exit_duty_user_code.trim()).length()>0) sp.addEQ("exit_duty_user_code", exit_duty_user_code);
			if (discount_merchant_no != null && (discount_merchant_no = discount_merchant_no.trim()).length()>0) sp.addEQ("discount_merchant_no", discount_merchant_no);
			if (discount_project_no != null && (discount_project_no = discount_project_no.trim()).length()>0 && !"ALL".equals(discount_project_no)) sp.addEQ("discount_project_no", discount_project_no);
			// Exit time bounds apply to pass_time and are inclusive; a malformed time throws
			// ParseException.
			if (start_exit_time != null && start_exit_time.length()>0) sp.addGTE("pass_time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(start_exit_time));
			if (end_exit_time != null && end_exit_time.length()>0) sp.addLTE("pass_time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(end_exit_time));
			// queryAttr2 names the money column for the range and must pass the identifier
			// pattern. Bounds are rounded half up to two decimals, e.g. 12.345 becomes 12.35; a
			// value that is not a number is dropped silently, so only the valid bound applies.
			if (queryAttr2 != null && (queryAttr2 = queryAttr2.trim()).length()>0 && queryAttr2.matches("[A-Za-z0-9_.]+")) {
				if (start_money != null && (start_money = start_money.trim()).length()>0) {
					try {
						BigDecimal d1 = new BigDecimal(start_money);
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
			// record_des must be an integer, since Integer.valueOf throws on text. Codes 1 to 10
			// each add one condition, 11 switches to the cancelled table, and other numbers add
			// nothing.
			if (record_des != null && (record_des = record_des.trim()).length()>0) {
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
						tableName = commonDaoService.getTableName(CarparkCancelPassRecord.class);
						isCancelRecord = true;
					}
				}
			}

			// The table is set only now because code 11 may have replaced it above.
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
						data.put("exit_plate_pic", getPicUri(
								request.getContextPath(), exit_plate_pic, hostNo, true));
						// For list rows, every cancelled record is labelled as a cancelled
						// release. Otherwise the first matching case wins: removed on-site record,
						// no entry record, plate mismatch, certificate picture, then exit source
						// 1, 2 or 4. For exit source 0 or 3 the exit label is set first, but an
						// entry source of 1, 2 or 4 overrides it; for example exit 0 with entry 1
						// shows the entry manual release.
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
							// Cases with no label, such as a null exit source, end as an empty
							// string so the grid cell is blank.
							if (v == null) v = "";
						}
						data.put("record_des", v);
						//根据指定的设置，隐藏敏感信息
						String car_owner_name = ServiceUtil.getServiceContext().getHideSensitiveInfo().getWebSensitiveValue("car_owner_name", (String)data.get("car_owner_name"), request);
						String car_owner_addr = ServiceUtil.getServiceContext().getHideSensitiveInfo().getWebSensitiveValue("address", (String)data.get("car_owner_addr"), request);
						if (car_owner_name != null && car_owner_name.length() > 0) {
							data.put("car_owner_name", car_owner_name);
						}
						if (car_owner_addr != null && car_owner_addr.length() > 0) {
							data.put("car_owner_addr", car_owner_addr);
						}
						resultList.add(JavaBeanUtil.toStringMap(data));
					}
				}
				Map<String,Object> resMap = new HashMap<String,Object>();
				resMap.put("rows", resultList);
				resMap.put("total", p.getRecordsCount());
				WebUtil.printFinshJson(response, GsonBuilder.create().toJson(resMap));
			} else if ("queryTotalMoney".equals(op)) { //计算金额合计
				// Totals are SQL sums over the same filters; the aliases become the map keys read
				// below, and the deduction sum keeps the plain name deduct_money.
				sp.setQueryFields(new String[] {
						"SUM(exit_should_charge) AS exit_should_charge_total",
						"SUM(period_multi_free) AS period_multi_free_total",
						"SUM(discount_money) AS discount_money_total",
						"SUM(already_paid) AS already_paid_total",
						"SUM(cash_pay) AS cash_pay_total",
						"SUM(deduct_money) AS deduct_money"
						});

				Map<String,Object> totalMoneyMap = commonDaoService.selectOne(sp);
				if (totalMoneyMap == null) totalMoneyMap = new HashMap<String,Object>();
				String[] s1 = new String[] {
						"exit_should_charge_total", "period_multi_free_total", "discount_money_total",
						"already_paid_total", "cash_pay_total", "deduct_money"
				};
				// Each total is formatted as currency text for the China locale; a missing sum,
				// for example when no rows match, becomes Constants.MONEY_ZERO first.
				NumberFormat sf = NumberFormat.getCurrencyInstance(Locale.CHINA);
				for (String s : s1) {
					BigDecimal d = (BigDecimal)totalMoneyMap.get(s);
					if (d == null) d = Constants.MONEY_ZERO;
					totalMoneyMap.put(s, sf.format(d));
				}
				request.setAttribute("totalMoneyMap", totalMoneyMap);
				WebUtil.dispathTemplatePage("report/exitPassRecord", request, response);
			} else { //导出方式
				// The linked map fixes the CSV columns and captions in order: entry side, exit
				// side, area and types, owner, validity and balance, discount fields, durations
				// and money columns.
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
				response.setContentType("text/plain; charset=GBK");
				response.setCharacterEncoding("GBK");
				SimpleDateFormat df11 = new SimpleDateFormat("yyyyMMddHHmmss");
				String f;
				// The file is named cancelRecord_ or exitRecord_ plus the current time, depending
				// on whether record_des 11 chose the cancelled table.
				if (isCancelRecord) {
					f = "cancelRecord_";
				} else {
					f = "exitRecord_";
				}
				response.addHeader("Content-Disposition", new StringBuilder().append("attachment;filename=").append(f).append(df11.format(new Date())).append(".csv").toString());
				response.setHeader("Pragma", "No-cache");
				response.setHeader("Cache-Control", "no-cache");
				response.setDateHeader("Expires", 0);
				PrintWriter out = response.getWriter();
				try {
					exportService.exportExitRecordCsv(sp, headAtrrMap, out);
				} finally {
					out.close();
				}
			}
		} else if ("obtianPros".equals(op)) { //获取相应商户的商户优惠项目
			// Without a merchant number the handler returns without writing anything, so the
			// caller gets an empty response.
			String discount_merchant_no = request.getParameter("discount_merchant_no");
			if (discount_merchant_no == null || discount_merchant_no.length() == 0) return;
			CommonDaoService commonDaoService = (CommonDaoService) ServiceUtil.getServiceContext().getService(CommonDaoService.class);
			List<KeyValueEntry<String, String>> proList = new LinkedList<KeyValueEntry<String, String>>();
			// Merchant 0 lists the cached discount projects plus the extra certificates_free
			// entry; any other merchant lists its coupon projects from the database.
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
			Long id = Long.valueOf(request.getParameter("id"));
			CommonDaoService commonDaoService = (CommonDaoService)ServiceUtil.getServiceContext().getService(CommonDaoService.class);
			String tableName = commonDaoService.getTableName(CarparkPassRecord.class);
			// cancelRecord=1 reads the cancelled table instead and adds the not-in-effect note as
			// line6.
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
			record.put("enter_car_pic", getPicUri(request.getContextPath(), enter_car_pic, hostNo, true));
			if (enter_plate_pic != null && enter_plate_pic.length() > 0) {
				record.put("enter_plate_pic", getPicUri(request.getContextPath(), enter_plate_pic, hostNo, false));
			}

			String exit_car_pic = (String)record.get("exit_car_pic");
			String exit_plate_pic = (String)record.get("exit_plate_pic");
			// hostNo switches to the exit host for the exit pictures, and the certificate picture
			// is resolved with that exit host too.
			hostNo = (String)record.get("exit_host_no");
			record.put("exit_car_pic", getPicUri(request.getContextPath(), exit_car_pic, hostNo, true));
			if (exit_plate_pic != null && exit_plate_pic.length() > 0) {
				record.put("exit_plate_pic", getPicUri(request.getContextPath(), exit_plate_pic, hostNo, false));
			}
			String certificate_pic = (String)record.get("certificate_pic");
			if (certificate_pic != null && certificate_pic.length() > 0) {
				record.put("certificate_pic", getPicUri(request.getContextPath(), certificate_pic, hostNo, true));
			}
			// The row is copied into a CarparkPassRecord after the owner fields were replaced, so
			// the helpers below, getCarInfo included, read the filtered owner name and address.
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
				// Charge lines are built only for records whose area_level is 1. getChageInfo
				// returns the money summary and may put an occupation or taken-plate note into
				// lineTip1.
				String line1 = getChageInfo(passRecord, lineTip1);
				if (line1 != null && line1.length() > 0) {
					record.put("line1", line1);
				}
				if (lineTip1[0] != null && lineTip1[0].length() > 0) {
					record.put("lineTip1", lineTip1[0]);
				}
				//周期多段收费
				if (passRecord.getPeriod_multi_start() != null && passRecord.getNext_period_multi_cur() != null) {
					// The period line is added when a period start and a next-period amount exist;
					// getPeriodChageInfo returns null when the next period start is missing, and
					// that null is stored as line2.
					record.put("line2", getPeriodChageInfo(passRecord));
				}
				//打折优惠(打折次数一次和多次的区别)
				if (passRecord.getDiscount_times() != null && passRecord.getDiscount_times() > 0) {
					// One discount is described from the record's own discount fields; more than
					// one are loaded by getDiscoutList and listed by getDiscountListDes.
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
					// A payment count of exactly 1 uses the record's already_paid fields; a null
					// or larger count loads the stay's transactions and lists them.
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
			// A record with no entry time but a removal entry time is explained as caused by
			// removing the on-site vehicle, naming the remover, the plate, the former entry time
			// and, when known, the removal time.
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
				record.put("line6", "记录未生效，原因：操作员在弹框收费的时候取消放行！");
			}
			request.setAttribute("record", record);

			WebUtil.dispathTemplatePage("report/exitPassRecord", request, response);
		}
	}

	/**
	 * Formats transactions as the in-site payment detail: each kept one becomes
	 * [method：amount，scene，organisation，time], joined by the ideographic comma and prefixed with
	 * the detail label. Transactions with pay method 0 or 1 in pay scene 0 are skipped. Null or
	 * empty input gives null; if every transaction is skipped, only the prefix remains.
	 */
	private String getSelfPayListDes(List<CarparkTransaction> transactionList) {
		if (transactionList != null && !transactionList.isEmpty()) {
			StringBuilder sbr = new StringBuilder(128);
			char z = '，';
			char x = '、';
			for (CarparkTransaction t : transactionList) {
				if (t.getPay_method() == 0 && t.getPay_scene() == 0) {
					continue;
				} else if (t.getPay_method() == 1 && t.getPay_scene() == 0) {
					continue;
				}
				if (sbr.length() > 0) {
					sbr.append(x);
				}
				sbr.append('[');
				// Labels come from the cached pay-method, pay-scene and charge-organisation maps;
				// an unknown method is appended as the text null, while an unknown scene or
				// organisation is left out.
				String payMethod = ServiceUtil.getServiceContext()
						.getDBConfigCache().getPayMethodMap()
						.get(t.getPay_method());
				String payScene = ServiceUtil.getServiceContext()
						.getDBConfigCache().getPaySceneMap()
						.get(t.getPay_scene());
				String payOrg = ServiceUtil.getServiceContext()
						.getDBConfigCache().getChargeOrgMap()
						.get(t.getCharge_org());

				sbr.append(payMethod).append('：').append(t.getTran_money());
				if (payScene != null && payScene.length() > 0) {
					sbr.append(z).append(payScene);
				}
				if (payOrg != null && payOrg.length() > 0) {
					sbr.append(z).append(payOrg);
				}
				if (t.getTran_time() != null) {
					sbr.append(z).append(
							new SimpleDateFormat("yy/MM/dd HH:mm:ss")
									.format(t.getTran_time()));
				}
				sbr.append(']');
			}
			String v = sbr.toString();
			return "场内已支付明细：" + v;
		}
		return null;
	}

	/**
	 * Loads the transactions of one stay: same passport number, medium type when set, exact enter
	 * time, this project and car park, and service_type 0, ordered by transaction time.
	 */
	private List<CarparkTransaction> getTranscaList(CarparkPassRecord record) {
		CommonDaoService daoService = (CommonDaoService) ServiceUtil
				.getServiceContext().getService(CommonDaoService.class);
		Integer projectId = ServiceUtil.getServiceContext().getProjectId();
		Integer carparkId = ServiceUtil.getServiceContext().getCarparkId();

		List<CarparkTransaction> transactionList0 = null;
		SearchParam sp = new SearchParam();
		sp.addEQ("passport_number", record.getPassport_number());
		if (record.getMedium_type() != null) {
			sp.addEQ("medium_type", record.getMedium_type());
		}
		sp.addEQ("enter_time", record.getEnter_time())
				.addEQ("project_id", projectId)
				.addEQ("carpark_id", carparkId);
		sp.addEQ("service_type", 0);
		sp.setOrerbySql("tran_time");
		transactionList0 = daoService.selectList(sp,
				CarparkTransaction.class, null);

		return transactionList0;
	}

	/**
	 * Single-payment form of the detail, built from the record's already_paid method, scene,
	 * organisation, amount and time in the same bracket layout as getSelfPayListDes.
	 */
	private String getSelfPayInfo(CarparkPassRecord record) {
		StringBuilder sbr = new StringBuilder(128);
		char z = '，';
		sbr.append("场内已支付明细：").append('[');
		String payMethod = ServiceUtil.getServiceContext().getDBConfigCache()
				.getPayMethodMap().get(record.getAlready_paid_method());
		String payScene = ServiceUtil.getServiceContext().getDBConfigCache()
				.getPaySceneMap().get(record.getAlready_paid_scene());
		String payOrg = ServiceUtil.getServiceContext().getDBConfigCache()
				.getChargeOrgMap().get(record.getAlready_paid_charge_org());

		sbr.append(payMethod).append('：').append(record.getAlready_paid());
		if (payScene != null && payScene.length() > 0) {
			sbr.append(z).append(payScene);
		}
		if (payOrg != null && payOrg.length() > 0) {
			sbr.append(z).append(payOrg);
		}
		if (record.getAlready_paid_time() != null) {
			sbr.append(z).append(
					new SimpleDateFormat("yy/MM/dd HH:mm:ss")
							.format(record.getAlready_paid_time()));
		}
		sbr.append(']');
		return sbr.toString();
	}

	/**
	 * Lists discounts as [project(value)，source，time] joined by the ideographic comma, prefixed
	 * with the discount detail label; null for empty input. For merchant 0 with the management
	 * name, source 1 is an office discount with time, 0 an exit-booth discount without time, other
	 * values a cloud discount with time, and null only the management name. Other merchants show
	 * their name with the discount word and time.
	 */
	private String getDiscountListDes(List<CarparkDiscountRecord> discountList) {
		if (discountList != null && !discountList.isEmpty()) {
			StringBuilder sbr = new StringBuilder(128);
			char z = '，';
			String x = "、";
			for (CarparkDiscountRecord d : discountList) {
				if (sbr.length() > 0) {
					sbr.append(x);
				}
				sbr.append('[');
				sbr.append(d.getDiscount_project_name());
				if (d.getDiscount_method() != null
						&& d.getDiscount_value() != null) {
					// The value text in parentheses is ApplicationService.getDiscountValueDes of
					// the method and value, added only when both are set.
					ApplicationService appService = (ApplicationService) ServiceUtil
							.getServiceContext().getService(
									ApplicationService.class);
					sbr.append('(')
							.append(appService.getDiscountValueDes(
									d.getDiscount_method(),
									d.getDiscount_value())).append(')');
				}

				if (d.getDiscount_merchant_no() != null
						&& d.getDiscount_merchant_no().length() > 0) {
					if ("0".equals(d.getDiscount_merchant_no())
							&& "车场管理".equals(d.getDiscount_merchant_name())) {
						if (d.getDiscount_source() != null) {
							if (d.getDiscount_source() == 1) {
								sbr.append(z).append("管理处打折");
								if (d.getDiscount_time() != null) {
									sbr.append(z).append(
											new SimpleDateFormat(
													"yy/MM/dd HH:mm:ss")
													.format(d
															.getDiscount_time()));
								}
							} else if (d.getDiscount_source() == 0) {
								sbr.append(z).append("离场岗亭处打折");
							} else {
								sbr.append(z).append("管理员云端打折");
								if (d.getDiscount_time() != null) {
									sbr.append(z).append(
											new SimpleDateFormat(
													"yy/MM/dd HH:mm:ss")
													.format(d
															.getDiscount_time()));
								}
							}
						} else {
							sbr.append(z).append("车场管理");
						}
					} else {
						sbr.append(z).append(d.getDiscount_merchant_name())
								.append("打折");
						if (d.getDiscount_time() != null) {
							sbr.append(z).append(
									new SimpleDateFormat("yy/MM/dd HH:mm:ss")
											.format(d.getDiscount_time()));
						}
					}
				}
				sbr.append(']');

			}
			String v = sbr.toString();
			return "折扣明细：" + v;
		}
		return null;
	}

	/**
	 * Collects discounts for the detail page with two queries. The first finds discounts of this
	 * passport from stays that entered earlier, with discount_method 3 and a discount_value
	 * greater than the minute count computed below; the second finds discounts of this exact stay.
	 * The first list comes first, followed by the second.
	 */
	private List<CarparkDiscountRecord> getDiscoutList(CarparkPassRecord record) {
		List<CarparkDiscountRecord> discouList0 = null;
		CommonDaoService daoService = (CommonDaoService) ServiceUtil
				.getServiceContext().getService(CommonDaoService.class);
		Integer projectId = ServiceUtil.getServiceContext().getProjectId();
		Integer carparkId = ServiceUtil.getServiceContext().getCarparkId();

		Calendar cl = Calendar.getInstance();
		// minute is the whole minutes from the fixed reference instant set here to this record's
		// enter time, which must be non-null; for example an entry 1,440 minutes after the
		// reference gives 1440, and only method-3 discounts with a value above 1440 are kept from
		// earlier stays.
		cl.set(2018, 0, 1, 0, 0, 0);
		cl.set(Calendar.MILLISECOND, 0);// 基准时间
		int minute = (int) (TimeUnit.MILLISECONDS.toMinutes(record
				.getEnter_time().getTime() - cl.getTimeInMillis()));

		SearchParam sp = new SearchParam()
				.addEQ("project_id", projectId)
				.addEQ("carpark_id", carparkId)
				.addEQ("passport_number", record.getPassport_number())
				.addLT("enter_time", record.getEnter_time())
				.addEQ("discount_method", 3)
				.addGT("discount_value", minute);
		sp.setOrerbySql("discount_time");
		if (record.getMedium_type() != null) {
			sp.addEQ("medium_type", record.getMedium_type());
		}

		discouList0 = daoService.selectList(sp, CarparkDiscountRecord.class,
				null);

		sp = new SearchParam();
		sp.addEQ("passport_number", record.getPassport_number());
		if (record.getMedium_type() != null) {
			sp.addEQ("medium_type", record.getMedium_type());
		}
		sp.addEQ("enter_time", record.getEnter_time())
				.addEQ("project_id", projectId)
				.addEQ("carpark_id", carparkId);

		sp.setOrerbySql("discount_time");

		List<CarparkDiscountRecord> l = daoService.selectList(sp,
				CarparkDiscountRecord.class, null);
		if (l != null && !l.isEmpty()) {
			// addAll appends to the first query's list, so the result is earlier-stay discounts
			// then this stay's, each group ordered by discount time.
			if (discouList0 != null && !discouList0.isEmpty()) {
				discouList0.addAll(l);
			} else {
				discouList0 = l;
			}
		}
		return discouList0;
	}

	/**
	 * Single-discount form with the same layout as getDiscountListDes; a null merchant name is
	 * written as empty text before the discount word.
	 */
	private String getDicountInfo(CarparkPassRecord record) {
		StringBuilder sbr = new StringBuilder(128);
		char z = '，';
		sbr.append("折扣明细：").append('[');
		sbr.append(record.getDiscount_project_name());
		if (record.getDiscount_method() != null
				&& record.getDiscount_value() != null) {
			ApplicationService appService = (ApplicationService) ServiceUtil
					.getServiceContext().getService(ApplicationService.class);
			sbr.append('(')
					.append(appService.getDiscountValueDes(
							record.getDiscount_method(),
							record.getDiscount_value())).append(')');
		}
		if (record.getDiscount_merchant_no() != null
				&& record.getDiscount_merchant_no().length() > 0) {
			if ("0".equals(record.getDiscount_merchant_no())
					&& "车场管理".equals(record.getDiscount_merchant_name())) {
				if (record.getDiscount_source() != null) {
					if (record.getDiscount_source() == 1) {
						sbr.append(z).append("管理处打折");
						if (record.getDiscount_time() != null) {
							sbr.append(z).append(
									new SimpleDateFormat("yy/MM/dd HH:mm:ss")
											.format(record.getDiscount_time()));
						}
					} else if (record.getDiscount_source() == 0) {
						sbr.append(z).append("离场岗亭处打折");
					} else {
						sbr.append(z).append("管理员云端打折");
						if (record.getDiscount_time() != null) {
							sbr.append(z).append(
									new SimpleDateFormat("yy/MM/dd HH:mm:ss")
											.format(record.getDiscount_time()));
						}
					}
				} else {
					sbr.append(z).append("车场管理");
				}
			} else {
				String vd = record.getDiscount_merchant_name();
				if (vd == null) {
					vd = "";
				}
				sbr.append(z).append(vd).append("打折");
				if (record.getDiscount_time() != null) {
					sbr.append(z).append(
							new SimpleDateFormat("yy/MM/dd HH:mm:ss")
									.format(record.getDiscount_time()));
				}
			}
		}
		sbr.append(']');
		return sbr.toString();
	}

	/**
	 * Describes the multi-period charge: period start and amount already received. When the next
	 * period start differs, it adds this discount, the new period start and the new period total;
	 * otherwise this total and then this discount. Missing amounts print as Constants.MONEY_ZERO.
	 */
	private String getPeriodChageInfo(CarparkPassRecord record) {
		if (record.getPeriod_multi_start() == null
				|| record.getNext_period_multi_start() == null) {
			return null;
		}

		StringBuilder sbr = new StringBuilder(128);
		char z = '、';
		SimpleDateFormat df = new SimpleDateFormat("yy/MM/dd HH:mm:ss");
		sbr.append("周期开始：").append(df.format(record.getPeriod_multi_start()));
		sbr.append(z)
				.append("之前已收：")
				.append(record.getPeriod_multi_received() == null ? Constants.MONEY_ZERO
						: record.getPeriod_multi_received());
		// Equal start times mean the stay did not roll into a new period, which selects the
		// shorter wording.
		if (record.getPeriod_multi_start().getTime() != record
				.getNext_period_multi_start().getTime()) {
			sbr.append(z)
					.append("本次优惠：")
					.append(record.getPeriod_multi_free() == null ? Constants.MONEY_ZERO
							: record.getPeriod_multi_free());
			sbr.append(z)
					.append("新周期开始：")
					.append(df.format(record.getNext_period_multi_start()));
			sbr.append(z)
					.append("新周期累计：")
					.append(record.getNext_period_multi_cur() == null ? Constants.MONEY_ZERO
							: record.getNext_period_multi_cur());
		} else {
			sbr.append(z)
					.append("本次累计：")
					.append(record.getNext_period_multi_cur() == null ? Constants.MONEY_ZERO
							: record.getNext_period_multi_cur());
			sbr.append(z)
					.append("本次优惠：")
					.append(record.getPeriod_multi_free() == null ? Constants.MONEY_ZERO
							: record.getPeriod_multi_free());
		}
		String v = sbr.toString();
		return v;
	}

	/**
	 * Builds the money line: amount due at exit, period discount, discount reduction, amounts paid
	 * inside, exit cash and exit deduction, joined by the ideographic comma; then, after a
	 * full-width semicolon, the charged duration and a charge start that differs from entry.
	 * lineTip[0] receives a separate note and is left untouched when none applies.
	 */
	private String getChageInfo(CarparkPassRecord record,String[] lineTip) {
		StringBuilder sbr = new StringBuilder(128);
		char z = '、';
		sbr.append("出场应收：");
		BigDecimal should = record.getExit_should_charge();
		if (should == null) {
			should = Constants.MONEY_ZERO;
		}
		sbr.append(should);
		BigDecimal f = record.getPeriod_multi_free();
		// The period discount prints when positive, or as 0.00 when a period was in effect;
		// otherwise it is left out.
		if (f != null && f.doubleValue() > 0) {
			sbr.append(z).append("周期优惠：").append(f);
		} else if (record.getPeriod_multi_start() != null
				&& record.getNext_period_multi_cur() != null) {
			sbr.append(z).append("周期优惠：").append("0.00");
		}
		if (record.getDiscount_money() != null
				&& record.getDiscount_money().doubleValue() > 0) {
			sbr.append(z).append("折扣减免：").append(record.getDiscount_money());
		}

		// ax notes whether any payment was listed; without one the line ends with an amount
		// received of 0.00. For example due 10.00, paid inside 4.00 and cash 6.00 list all three
		// and add no zero item.
		boolean ax = false;
		if (record.getAlready_paid() != null
				&& record.getAlready_paid().doubleValue() > 0) {
			sbr.append(z).append("场内已付：").append(record.getAlready_paid());
			ax = true;
		}
		if (record.getCash_pay() != null
				&& record.getCash_pay().doubleValue() > 0) {
			sbr.append(z).append("出口现金：").append(record.getCash_pay());
			ax = true;
		}
		if (record.getDeduct_money() != null
				&& record.getDeduct_money().doubleValue() > 0) {
			sbr.append(z).append("出口扣费：").append(record.getDeduct_money());
			ax = true;
		}
		if (!ax) {
			sbr.append(z).append("实收金额：0.00");
		}
		if (record.getEnter_time() != null) {
			if (record.getExit_fee_time_length() != null) {
				ApplicationService appService = (ApplicationService) ServiceUtil
						.getServiceContext().getService(
								ApplicationService.class);
				sbr.append("；").append("计费时长：");
				sbr.append(appService.getTimeLenDes(record
						.getExit_fee_time_length()));
				// The charge start is shown only when it differs from the entry time, with the
				// taken plate in parentheses when there is one.
				if (record.getExit_fee_start_time() != null
						&& record.getExit_fee_start_time().getTime() != record
								.getEnter_time().getTime()) {
					sbr.append(z)
							.append("计费开始：")
							.append(new SimpleDateFormat("yy/MM/dd HH:mm:ss")
									.format(record.getExit_fee_start_time()));

					if (record.getTake_plate_number() != null
							&& record.getTake_plate_number().length() > 0) {
						sbr.append("(").append(record.getTake_plate_number())
								.append(")");
					}
				}

			}
			// A taken plate with its entry time produces the tip first; otherwise the occupation
			// tip follows the same conditions and wording pattern as line6 of the on-site detail,
			// except that a non-temporary type is described by duration only.
			if (record.getTake_plate_number() != null
					&& record.getTake_plate_number().length() > 0
					&& record.getTake_enter_time() != null) {
				StringBuilder b1 = new StringBuilder(128);
				b1.append("从车牌【").append(record.getTake_plate_number());
				b1.append("】的入场时间【").append(
						new SimpleDateFormat("yy/MM/dd HH:mm:ss").format(record
								.getTake_enter_time()));
				b1.append("】开始占用临停车位，并开始计费。");
				lineTip[0] = b1.toString();
			} else if (record.getOccupy_end_time() != null
					&& record.getOccupy_plate() != null
					&& record.getOccupy_plate().length() > 0
					&& record.getOccupy_passport_type_no() != null
					&& record.getOccupy_passport_type_no().length() > 0
					&& !record.getOccupy_passport_type_no().equals(
							record.getPassport_type_no())) {
				ApplicationService appService = (ApplicationService) ServiceUtil
						.getServiceContext().getService(
								ApplicationService.class);
				StringBuilder b1 = new StringBuilder(128);
				
				if (!record.getOccupy_plate().equals(record.getPass_plate())) {
					b1.append("本车入场时, ").append(record.getOccupy_plate())
							.append("已经占用车位: ")
							.append(record.getPassport_type_name()).append(", ");
				}

				CarparkPassportType passportType = ServiceUtil
						.getServiceContext()
						.getDBConfigCache()
						.getPassportTypeMap()
						.get(record.getOccupy_passport_type_no());
				// Occupation length in seconds is occupy_end_time minus enter_time; for example
				// 5,400,000 ms gives 5400 s, which getTimeLenSecDes describes.
				int tpsec = (int) TimeUnit.MILLISECONDS.toSeconds(record
								.getOccupy_end_time().getTime()
								- record.getEnter_time().getTime());
				String dsc = appService.getTimeLenSecDes(tpsec);
				if (passportType != null) {
					if (passportType.getPass_type() == 0) {
						b1.append(
								new StringBuilder("本车占用临停(")
										.append(passportType
												.getPassport_type_name())
										.append(")车位时长：").toString())
								.append(dsc);
					} else {
						b1.append(
								new StringBuilder("本车为(")
										.append(passportType
												.getPassport_type_name())
										.append(")时长：").toString())
								.append(dsc);
					}
				} else {
					b1.append("本车占用车位时长：").append(dsc);
				}
				b1.append(", 截止时间：").append(
									new SimpleDateFormat("yy/MM/dd HH:mm:ss")
											.format(record
													.getEnter_time()));
				
				lineTip[0] = b1.toString();
			}
		}
		return sbr.toString();
	}

	/**
	 * Builds the vehicle line: passport number, passport type, car type, plate colour, exit
	 * validity date, exit balance for pass_type 1, pass state, owner with address, car colour and
	 * logo, and the exit remark, each joined by the ideographic comma when present.
	 */
	private String getCarInfo(CarparkPassRecord record) {
		StringBuilder sbr = new StringBuilder(128);
		char separator = '、';
		sbr.append("车辆信息：");
		// The passport number is shown only for a non-null medium type other than 6; a null medium
		// type also omits it.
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
		
		if(record.getPass_type() != null && record.getPass_type() == 1) {
			if(record.getExit_balance() != null) {
				sbr.append(separator).append("出场时余额：").append(record.getExit_balance());
			}
		}
		
		String pass_state = "";
		Integer pass_state_value = record.getPass_state_value();
		// Pass-state codes match the other detail views, plus code 9 for a record matched to a
		// previous entry.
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
			// The colour character is appended once when the value does not already end with it,
			// so stored values with or without the suffix display alike.
			if(!record.getCar_color().endsWith("色")) {
				sbr.append(record.getCar_color() + "色");
			} else {
				sbr.append(record.getCar_color());
			}
		}
		// The logo follows the colour directly with no separator, and gets its own separator only
		// when there is no colour.
		if(record.getCar_logo() != null && record.getCar_logo().length() > 0) {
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
	 * Returns only the first anomaly found, checked in this order: exit network state, exit
	 * recognised or ETC plate against exit plate, missing entry, entry plate against exit plate,
	 * entry recognised or ETC plate against entry plate, entry network state. With none it reports
	 * the network as normal.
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
		// The recognised plate is preferred and the ETC plate used only when recognition is empty;
		// a null exit plate compares as empty text, so any recognised plate then counts as a
		// mismatch.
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
		
		if(record.getEnter_time() == null) {
			return "记录异常：无入场记录";
		}
		
		String enterPlate = record.getEnter_plate();
		if(enterPlate == null) {
			enterPlate = "";
		}
		// Entry and exit plates must be exactly equal; for example AB123 against AB128 is reported
		// as a mismatch.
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
	 * No entry gives the no-entry text and no exit an empty string; otherwise the seconds between
	 * exit and entry are described by ApplicationService.
	 */
	private String getParkingTimeLen(CarparkPassRecord record) {
		if(record.getEnter_time() == null) {
			return "无入场记录";
		}
		if(record.getExit_time() == null) {
			return "";
		}
		
		ApplicationService appService = (ApplicationService) ServiceUtil.getServiceContext().getService(ApplicationService.class);
		// For example an exit 3,725,000 ms after entry gives 3725 s; the int cast holds up to
		// 2,147,483,647 seconds.
		int sec = (int) TimeUnit.MILLISECONDS.toSeconds(record.getExit_time().getTime() - record.getEnter_time().getTime());
		return appService.getTimeLenSecDes(sec);
	}

	// plateLabel[0] is extended with a marker when the plate was modified or fuzzily matched
	private String getExitPassInfo(CarparkPassRecord record, String[] plateLabel) {
		// Returns null when the vehicle has not exited, for a null or unknown source code, and for
		// a fuzzy match with neither a recognised nor an ETC plate.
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
				// A modified exit plate gets a manual-edit marker, e.g. AB123 becomes AB123
				// followed by the bracketed marker; the returned text names the recognised plate,
				// else the ETC plate, else manual release.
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
				// A fuzzy match gets its own marker and returns the recognised or ETC plate, or
				// falls through to null.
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
		// Entry counterpart of getExitPassInfo: a missing entry time and an empty plate give fixed
		// texts, and null is returned for unknown codes or a fuzzy match with no recognised or ETC
		// plate.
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
				// Code 5 names the scan channel through Constants.getScanName of the passport
				// number.
				return "入场放行：" + Constants.getScanName(record.getPassport_number()) + "扫一扫";
			} else if(enter_plate_source == 2) {
				// The manual-edit marker names the editor when the record stores one, otherwise it
				// uses the generic marker.
				String label = plateLabel[0];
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
		// Export attribute, then queryExitPassRecord; its shared branch chooses export only when
		// op is neither query nor queryTotalMoney.
		request.setAttribute("export", true);
		queryExitPassRecord(request, response);
	}

	@Permission("查询与统计-记录查询-人工起杆记录查询")
	@LeftMenu(name = "人工起杆记录查询", parent_name = "记录查询", order = 315)
	@Path(value = "/queryManualOpenPoleRecord.action")
	public void queryManualOpenPoleRecord(HttpServletRequest request, HttpServletResponse response) throws Exception {
		// Manual barrier openings share the illegal-pass page with special releases: paths, reason
		// title and reason choices are set as attributes, and record_type 0 is passed to the
		// shared handler. The empty reason key means all reasons.
		request.setAttribute("queryPath", "/manage/queryManualOpenPoleRecord.action");
		request.setAttribute("exportPath", "/manage/exportManualOpenPoleRecord.action");
		request.setAttribute("reasonTitle", "开闸方式");
		// hasExportPermission is checked against the export path so the page can offer or hide the
		// export button.
		request.setAttribute("hasExportPermission", WebUtil.hasPermission(request, (String) request.getAttribute("exportPath")));
		List<KeyValueEntry<String, String>> list = new LinkedList<KeyValueEntry<String, String>>();
		list.add(new KeyValueEntry<String, String>("", "所有方式"));
		list.add(new KeyValueEntry<String, String>("0", "软件界面按键"));
		list.add(new KeyValueEntry<String, String>("1", "道闸遥控器"));
		request.setAttribute("reasonsList", list);
		hadleIllagePassRecord(0, request, response);
	}

	@Permission("查询与统计-记录查询-人工起杆记录导出")
	@Path(value="/exportManualOpenPoleRecord.action")
	public void exportManualOpenPoleRecord(HttpServletRequest request, HttpServletResponse response) throws Exception {
		// Same shared handler with record_type 0 and the export attribute.
		request.setAttribute("export", true);
		hadleIllagePassRecord(0, request, response);
	}

	@Permission("查询与统计-记录查询-特殊车辆放行记录查询")
	@LeftMenu(name = "特殊车辆放行记录", parent_name = "记录查询", order = 316)
	@Path(value = "/querySpecialCarPassRecord.action")
	public void querySpecialCarPassRecord(HttpServletRequest request, HttpServletResponse response) throws Exception {
		// Special releases use record_type 1; their reasons are the entries of attribute type 4 in
		// the cache, listed after the all-reasons entry.
		request.setAttribute("queryPath", "/manage/querySpecialCarPassRecord.action");
		request.setAttribute("exportPath", "/manage/exportSpecialCarPassRecord.action");
		request.setAttribute("reasonTitle", "放行原因");
		request.setAttribute("hasExportPermission", WebUtil.hasPermission(request, (String) request.getAttribute("exportPath")));
		List<KeyValueEntry<String, String>> list = new LinkedList<KeyValueEntry<String, String>>();
		list.add(new KeyValueEntry<String, String>("", "所有原因"));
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
		hadleIllagePassRecord(1, request, response);
	}

	@Permission("查询与统计-记录查询-殊车辆放行记录导出")
	@Path(value="/exportSpecialCarPassRecord.action")
	public void exportSpecialCarPassRecord(HttpServletRequest request, HttpServletResponse response) throws Exception {
		// Same shared handler with record_type 1 and the export attribute.
		request.setAttribute("export", true);
		hadleIllagePassRecord(1, request, response);
	}

	/**
	 * Shared handler for both release kinds, told apart only by record_type. No op renders the
	 * form with hosts, duty users, channels, areas and default times; op=query or the export
	 * attribute searches CarparkIllegalPassRecord; op=showDetail shows one record with its
	 * picture.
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
			List<CarparkUser> userList = commonDaoService.selectList(new SearchParam().addINList("role_no", new String[]{"1","2"}).addEQ("project_id", project_id).addEQ("carpark_id", carpark_id).setOrerbySql("role_no DESC,user_code"), CarparkUser.class,null);
			request.setAttribute("userList", userList);			
			
			 Calendar cl = Calendar.getInstance();
		     SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");  
		     request.setAttribute("endTime", df.format(cl.getTime()));
		     cl.set(Calendar.SECOND, 0);
		     cl.set(Calendar.MINUTE, 0);
		     cl.set(Calendar.HOUR_OF_DAY, 0);
		     cl.set(Calendar.MILLISECOND, 0);
		     request.setAttribute("startTime", df.format(cl.getTime()));
		     
		     Map<String,CarparkChannel> channelMap = ServiceUtil.getServiceContext().getDBConfigCache().getChannelsMap();
		     if(channelMap!=null)
		    	 request.setAttribute("channelMap", channelMap);
		     
		     Map<String,CarparkArea> areaMap = ServiceUtil.getServiceContext().getDBConfigCache().getAreasMap();
		     if(areaMap!=null)
		    	 request.setAttribute("areaMap", areaMap);
		     
		     // The page title follows record_type: 1 for special releases, any other value for
		     // manual openings.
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
				// record_type is always added, so each page lists only its own kind of release.
				sp.addEQ("record_type", record_type);
				if("query".equals(op)){
					String sortOrder = request.getParameter("sortOrder");
					String sortName = request.getParameter("sortName");
					//排序字段直接拼入SQL，只接受列名和asc/desc
					if(sortName!=null && (sortName=sortName.trim()).length()>0 && sortOrder!=null && (sortOrder=sortOrder.trim()).length()>0
							&& sortName.matches("[A-Za-z0-9_.]+") && ("asc".equalsIgnoreCase(sortOrder) || "desc".equalsIgnoreCase(sortOrder))){
						sp.setOrder_by((sortName+" "+sortOrder).replaceAll("'",""));
					}else{
						sp.setOrder_by("pass_time desc");
					}
					Pagination p = WebUtil.getPagination(request);
					List<Map<String,Object>> dataList = commonDaoService.selectList(sp, p);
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
					// Export columns in file order; the caption of the description column depends
					// on record_type.
					Map<String,String> headAtrrMap = new LinkedHashMap<>();
					
					headAtrrMap.put("pass_time", "放行时间");
					headAtrrMap.put("channel_name", "放行通道");
					headAtrrMap.put("area_name", "放行场区");
					headAtrrMap.put("area_name", "入场区域");

					headAtrrMap.put("description", record_type==1?"放行原因":"开闸方式");
					headAtrrMap.put("host_name", "操作主机");
					headAtrrMap.put("op_user_name", "操作员");
					
					ExportService exportService = (ExportService)ServiceUtil.getServiceContext().getService(ExportService.class);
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
				   // Detail loads by id and turns pic_path into a URI using the record's host
				   // number.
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
		// Discount records. No op renders the form with default times and the discount-source
		// names; op=obtianProUsers returns the projects and users of one merchant; op=query or the
		// export attribute searches CarparkDiscountRecord.
		String op = request.getParameter("op");
		if(op==null){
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
		    // Merchant 0 lists the cached projects plus certificates_free and every CarparkUser
		    // ordered by role; any other merchant lists its own merchant users and coupon
		    // projects.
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
				if(queryAttr1 != null && (queryAttr1=queryAttr1.trim()).length()>0 && queryAttr1.matches("[A-Za-z0-9_.]+") && queryValue1!=null && (queryValue1=queryValue1.trim()).length()>0){
					// Double quotes, single quotes and spaces are stripped from the search value
					// before any further use.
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
				if(start_discount_time !=null && start_discount_time.length()>0){
					sp.addGTE("discount_time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(start_discount_time));
				}
				if(end_discount_time !=null && end_discount_time.length()>0){
					sp.addLTE("discount_time",  new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(end_discount_time));
				}			
				
				if(discount_merchant_name!=null && (discount_merchant_name=discount_merchant_name.trim()).length()>0){
					sp.addLike("discount_merchant_name", discount_merchant_name);
				}
				// The merchant name is a LIKE match; the source must be an integer, since
				// Integer.valueOf throws on text.
				if(discount_source!=null && (discount_source=discount_source.trim()).length()>0){
					sp.addEQ("discount_source", Integer.valueOf(discount_source));
				}
				if("query".equals(op)){
					String sortOrder = request.getParameter("sortOrder");
					String sortName = request.getParameter("sortName");
					//排序字段直接拼入SQL，只接受列名和asc/desc
					if(sortName!=null && (sortName=sortName.trim()).length()>0 && sortOrder!=null && (sortOrder=sortOrder.trim()).length()>0
							&& sortName.matches("[A-Za-z0-9_.]+") && ("asc".equalsIgnoreCase(sortOrder) || "desc".equalsIgnoreCase(sortOrder))){
						sp.setOrder_by((sortName+" "+sortOrder).replaceAll("'",""));
					}else{
						sp.setOrder_by("discount_time desc");
					}
					Pagination p = WebUtil.getPagination(request);
					List<Map<String,Object>> dataList = commonDaoService.selectList(sp, p);
					List<Map<String,Object>> resultList = new ArrayList<>(dataList==null?0:dataList.size());
					if(dataList !=null && !dataList.isEmpty()){
						for(Map<String,Object> data:dataList){
							// discount_source codes are replaced by names from
							// Constants.getDisocuntSourceMap when known; otherwise the number
							// stays.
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
					// Export columns in file order, from discount time and merchant through plate,
					// entry and operator to coupon numbers, exit time and amount.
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

	@Permission("查询与统计-记录查询-车辆折扣记录导出")
	@Path("/exportCarDiscountRecord.action")
	public void exportCarDiscountRecord(HttpServletRequest req, HttpServletResponse resp)throws Exception {
		// Marks the request as an export and reuses queryCarDiscountRecord's search branch.
		req.setAttribute("export", Boolean.TRUE);
		queryCarDiscountRecord(req, resp);
	}

	/**
	 * Plate recognition log. No op renders the form with hosts, channels and cameras; op=query
	 * returns paged JSON; op=showDetail shows one entry. This handler has no export path.
	 */
	@Permission("查询与统计-记录查询-车牌识别日志查询")
	@LeftMenu(name = "车牌识别日志查询", parent_name = "记录查询", order = 318)
	@Path("/queryCarPlateRegLog.action")
	public void
	queryCarPlateRegLog(HttpServletRequest req, HttpServletResponse resp)throws Exception {
		String op = req.getParameter("op");
		if (op == null) {
			Calendar calendar = Calendar.getInstance();
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			req.setAttribute("endTime", formatter.format(calendar.getTime()));
			calendar.set(Calendar.SECOND, 0);
			calendar.set(Calendar.MINUTE, 0);
			calendar.set(Calendar.HOUR_OF_DAY, 0);
			calendar.set(Calendar.MILLISECOND, 0);
			req.setAttribute("startTime", formatter.format(calendar.getTime()));
			Map<String, CarparkHost> hosMap = ServiceUtil.getServiceContext().getDBConfigCache().getHostsMap();
			req.setAttribute("hosMap", hosMap);
			Map<String, CarparkChannel> channelMap = ServiceUtil.getServiceContext().getDBConfigCache().getChannelsMap();
			if (channelMap != null) {
				req.setAttribute("channelMap", channelMap);
			}
			Map<String,List<ChannelEquipmentVo>> channelEqMap = ServiceUtil.getServiceContext().getDBConfigCache().getChannelEquipmentVoListMap();
			// Only equipment of types 33 and 38 is offered in the camera filter; a null equipment
			// type would fail the unboxing.
			List<ChannelEquipmentVo> eqList = new LinkedList<ChannelEquipmentVo>();
			if (channelEqMap != null && ! channelEqMap.isEmpty()) {
				for (List<ChannelEquipmentVo> eqs : channelEqMap.values()) {
					if (eqs != null) {
						for (ChannelEquipmentVo eqVo : eqs) {
							if (eqVo.getEquipment_type().intValue() == 33) {
								eqList.add(eqVo);
							} else if (eqVo.getEquipment_type().intValue() == 38) {
								eqList.add(eqVo);
							}
						}
					}
				}
			}
			req.setAttribute("eqList", eqList);
			WebUtil.showMainContentWithHead("车牌识别日志", "report/carplateRegRecord", req, resp);
		} else if ("query".equals(op)) {
			// 查询条件
			String plate_number = req.getParameter("plate_number");
			String start_reg_time = req.getParameter("start_reg_time");
			String end_reg_time = req.getParameter("end_reg_time");
			String host_no = req.getParameter("host_no");
			String channel_no = req.getParameter("channel_no");
			String camera_no = req.getParameter("camera_no");
			
			CommonDaoService commonDaoService = 
					(CommonDaoService)ServiceUtil.getServiceContext().getService(CommonDaoService.class);
			
			SearchParam sp = 
				new SearchParam(commonDaoService.getTableName(CarparkRegplateRecord.class));
		
			// The plate is normalised like on the entry pages, without the O to 0 step.
			if (plate_number != null && (plate_number = plate_number.trim()).length() > 0) {
				plate_number = plate_number.toUpperCase();
				plate_number = plate_number.replaceAll("　", "");
				plate_number = plate_number.replaceAll(" ", "");
				plate_number = plate_number.replaceAll("I", "1");
				if (plate_number.length() > 0) {
					sp.addLike("plate_number", plate_number);
				}
			}
			
			if (start_reg_time != null && start_reg_time.length() > 0) {
				sp.addGTE("reg_time", 
						(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")).parse(start_reg_time));
			}
			
			if (end_reg_time != null && end_reg_time.length() > 0) {
				sp.addLTE("reg_time", 
						(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")).parse(end_reg_time));
			}
			
			if (host_no != null && (host_no = host_no.trim()).length() > 0) {
				sp.addEQ("host_no", host_no);
			}
			
			if (channel_no != null && (channel_no = channel_no.trim()).length() > 0) {
				sp.addEQ("channel_no", channel_no);
			}
			
			if (camera_no != null && (camera_no = camera_no.trim()).length() > 0) {
				sp.addEQ("camera_no", camera_no);
			}
			
			String sortOrder = req.getParameter("sortOrder");
			String sortName = req.getParameter("sortName");
			
			// 排序字段只允许列名，排序方向只允许 asc/desc
			if (sortName != null && (sortName = sortName.trim()).length() > 0 
					&& sortOrder != null && (sortOrder = sortOrder.trim()).length() > 0
					&& sortName.matches("[A-Za-z0-9_.]+") && sortOrder.matches("(?i)asc|desc")) {
				// matches needs the whole string to match, so the case-insensitive pattern accepts
				// exactly asc or desc in any letter case.
				sp.setOrder_by((sortName + " " + sortOrder).replaceAll("'", ""));
			} else {
				sp.setOrder_by("reg_time desc");
			}
			
			Pagination p = WebUtil.getPagination(req);
			
			List<Map<String,Object>> dataList = 
					commonDaoService.selectList(sp, p);
			
			List<Map<String,Object>> resultList = new ArrayList<Map<String,Object>>(dataList == null ? 0 : dataList.size());
			if (dataList != null && ! dataList.isEmpty()) {
				Map<String, CarparkHost> hosMap = ServiceUtil.getServiceContext().getDBConfigCache().getHostsMap();
				Map<String, CarparkChannel> channelMap = ServiceUtil.getServiceContext().getDBConfigCache().getChannelsMap();
				Map<String,List<ChannelEquipmentVo>> channelEqMap = ServiceUtil.getServiceContext().getDBConfigCache().getChannelEquipmentVoListMap();
				// Equipment of all channels is flattened into one map keyed by equipment number; a
				// number present twice keeps the last one seen.
				Map<String, ChannelEquipmentVo> eqMap = new HashMap<String, ChannelEquipmentVo>();
				
				if (channelEqMap != null && ! channelEqMap.isEmpty()) {
					for (List<ChannelEquipmentVo> eqs : channelEqMap.values()) {
						for (ChannelEquipmentVo eqVo : eqs) {
							eqMap.put(eqVo.getEquipment_no(), eqVo);
						}
					}
				}
				
				String small_pic_path, hostNo, channel_name, camera_ip, host_name;
				CarparkChannel channel;
				ChannelEquipmentVo eq;
				CarparkHost host;
				for (Map<String, Object> data : dataList) {
					small_pic_path = (String)data.get("small_pic_path");
					hostNo = (String)data.get("host_no");
					data.put("small_pic_path", getPicUri(req.getContextPath(), small_pic_path, hostNo, true));
					// 车道名称
					channel = channelMap.get(data.get("channel_no"));
					// Channel, camera and host names are resolved per row from the cache and
					// default to empty text when not found.
					if (channel != null) {
						channel_name = channel.getChannel_name();
					} else {
						channel_name = "";
					}
					data.put("channel_name", channel_name);
					// 抓拍摄像机ip
					eq = eqMap.get(data.get("camera_no"));
					// camera_ip shows the equipment IP, or the equipment name when the IP is
					// empty.
					if (eq != null) {
						if (eq.getEquipment_ip() == null || eq.getEquipment_ip().length() == 0) {
							camera_ip = eq.getEquipment_name();
						} else {
							camera_ip = eq.getEquipment_ip();
						}
					} else {
						camera_ip = "";
					}
					data.put("camera_ip", camera_ip);
					// 主控名称
					host = hosMap.get(hostNo);
					if (host != null) {
						host_name = host.getHost_name();
					} else {
						host_name = "";
					}
					data.put("host_name", host_name);
					// 车牌号码、车牌颜色
					String plateNumber = (String)data.get("plate_number");
					// A plate colour is appended in brackets after a space, e.g. AB123 becomes
					// AB123 followed by the bracketed colour.
					if (plateNumber != null && plateNumber.length() > 0) {
						String plate_color = (String)data.get("plate_color");
						if (plate_color != null && plate_color.length() > 0) {
							plateNumber = plateNumber + " [" + plate_color + "]";
							data.put("plate_number", plateNumber);
						}
				}
					
					// reg_info joins plate type, judgement, confidence, car colour, logo,
					// direction, type and speed with the ideographic comma; features follow after
					// a full-width semicolon.
					StringBuilder sbr = new StringBuilder();
					
					String plate_type = (String)data.get("plate_type");
					String plate_judge = (String)data.get("plate_judge");
					String plate_confi = (String)data.get("plate_confi");
					String car_color = (String)data.get("car_color");
					String car_logo = (String)data.get("car_logo");
					String car_dir = (String)data.get("car_dir");
					String car_type = (String)data.get("car_type");
					String car_speed = (String)data.get("car_speed");
					String features = (String)data.get("features");
					
					if (plate_type != null && plate_type.length() > 0) {
						if (sbr.length() > 0) {
							sbr.append('、');
						}
						sbr.append(plate_type);
					}
					
					if (plate_judge != null && plate_judge.length() > 0) {
						if (sbr.length() > 0) {
							sbr.append('、');
						}
						sbr.append(plate_judge);
					}
					
					if (plate_confi != null && plate_confi.length() > 0) {
						if (sbr.length() > 0) {
							sbr.append('、');
						}
						sbr.append("可信度：").append(plate_confi);
					}
					
					if (car_color != null && car_color.length() > 0) {
						if (sbr.length() > 0) {
							sbr.append('、');
						}
						sbr.append(car_color);
					}
					
					if (car_logo != null && car_logo.length() > 0) {
						if (sbr.length() > 0) {
							sbr.append('、');
						}
						sbr.append(car_logo);
					}
					
					if (car_dir != null && car_dir.length() > 0) {
						if (sbr.length() > 0) {
							sbr.append('、');
						}
						sbr.append(car_dir);
					}
					
					if (car_type != null && car_type.length() > 0) {
						if (sbr.length() > 0) {
							sbr.append('、');
						}
						sbr.append(car_type);
					}
					
					if (car_speed != null && car_speed.length() > 0) {
						if (sbr.length() > 0) {
							sbr.append('、');
						}
						sbr.append("车速：").append(car_speed);
					}
					
					if (features != null && features.length() > 0) {
						if (sbr.length() > 0) {
							sbr.append('；');
						}
						sbr.append(features);
					}
					
					data.put("reg_info", sbr.toString());
					
					// trigger_method 1 is a manual trigger, 10 a vehicle-type detector, 2 a ground
					// loop, and any other value including null is shown as camera recognition.
					Integer trigger_method = (Integer)data.get("trigger_method");
					if (trigger_method != null && trigger_method.intValue() == 1) {
						data.put("trigger_method", "人工触发");
					} else if (trigger_method != null && trigger_method.intValue() == 10) {
						data.put("trigger_method", "车型识别器");
					} else if (trigger_method != null && trigger_method.intValue() == 2) {
						data.put("trigger_method", "地感线圈");
					} else {
						data.put("trigger_method", "相机识别");
					}
					
					resultList.add(JavaBeanUtil.toStringMap(data));
				}
			}
			
			Map<String,Object> resMap = new HashMap<String,Object>();
			resMap.put("rows", resultList);
			resMap.put("total", p.getRecordsCount());
			
			WebUtil.printFinshJson(resp, GsonBuilder.create().toJson(resMap));
			
		} else if ("showDetail".equals(op)) {
			Long id = Long.valueOf(req.getParameter("id"));
			
			CommonDaoService commonDaoService = 
					(CommonDaoService)ServiceUtil.getServiceContext().getService(CommonDaoService.class);
			
			SearchParam sp = 
					new SearchParam(commonDaoService.getTableName(CarparkRegplateRecord.class)).addEQ("id", id);
			
			Map<String,Object> dataMap = commonDaoService.selectOne(sp);
			
			if (dataMap == null) {
				WebUtil.printFinshHtml(resp, "404notfound");
				return;
			}
			
			String big_pic_path = (String)dataMap.get("big_pic_path");
			String small_pic_path = (String)dataMap.get("small_pic_path");
			String hostNo = (String)dataMap.get("host_no");
			
			// Detail uses the true flag for the large picture and the false flag for the small
			// one, which is set only when a path exists.
			dataMap.put("big_pic_path", getPicUri(req.getContextPath(), big_pic_path, hostNo, true));
			if (small_pic_path != null && small_pic_path.length() > 0) {
				dataMap.put("small_pic_path", getPicUri(req.getContextPath(), small_pic_path, hostNo, false));
			}
			
			Map<String, CarparkHost> hosMap = ServiceUtil.getServiceContext().getDBConfigCache().getHostsMap();
			Map<String, CarparkChannel> channelMap = ServiceUtil.getServiceContext().getDBConfigCache().getChannelsMap();
			Map<String,List<ChannelEquipmentVo>> channelEqMap = ServiceUtil.getServiceContext().getDBConfigCache().getChannelEquipmentVoListMap();
			// Same flattened equipment map as the list branch, rebuilt for this one record.
			Map<String, ChannelEquipmentVo> eqMap = new HashMap<String, ChannelEquipmentVo>();
			if (channelEqMap != null && ! channelEqMap.isEmpty()) {
				for (List<ChannelEquipmentVo> eqs : channelEqMap.values()) {
					for (ChannelEquipmentVo eqVo : eqs) {
						eqMap.put(eqVo.getEquipment_no(), eqVo);
					}
				}
			}
			
			Map<String, Object> data = dataMap;
			String channel_name, host_name;
			// 车道名称
			CarparkChannel channel = channelMap.get(data.get("channel_no"));
			if (channel != null) {
				channel_name = channel.getChannel_name();
			} else {
				channel_name = "";
			}
			data.put("channel_name", channel_name);
			// 抓拍摄像机ip
			ChannelEquipmentVo eq = eqMap.get(data.get("camera_no"));
			// Detail keeps IP and name as separate fields, each set only when non-empty.
			if (eq != null) {
				if (eq.getEquipment_ip() != null && eq.getEquipment_ip().length() > 0) {
					data.put("camera_ip", eq.getEquipment_ip());
				}
				if (eq.getEquipment_name() != null && eq.getEquipment_name().length() > 0) {
					data.put("camera_name", eq.getEquipment_name());
				}
			}
			// 主控名称
			CarparkHost host = hosMap.get(hostNo);
			if (host != null) {
				host_name = host.getHost_name();
			} else {
				host_name = "";
			}
			data.put("host_name", host_name);
			
			// 车牌号码、车牌颜色
			String plateNumber = (String)data.get("plate_number");
			if (plateNumber != null && plateNumber.length() > 0) {
				String plate_color = (String)data.get("plate_color");
				if (plate_color != null && plate_color.length() > 0) {
					plateNumber = plateNumber + " [" + plate_color + "]";
					data.put("plate_number", plateNumber);
				}
			}
			
			// Detail reg_info uses the same fields as the list except features.
			StringBuilder sbr = new StringBuilder();
			
			String plate_type = (String)data.get("plate_type");
			String plate_judge = (String)data.get("plate_judge");
			String plate_confi = (String)data.get("plate_confi");
			String car_color = (String)data.get("car_color");
			String car_logo = (String)data.get("car_logo");
			String car_dir = (String)data.get("car_dir");
			String car_type = (String)data.get("car_type");
			String car_speed = (String)data.get("car_speed");
			
			if (plate_type != null && plate_type.length() > 0) {
				if (sbr.length() > 0) {
					sbr.append('、');
				}
				sbr.append(plate_type);
			}
			
			if (plate_judge != null && plate_judge.length() > 0) {
				if (sbr.length() > 0) {
					sbr.append('、');
				}
				sbr.append(plate_judge);
			}
			
			if (plate_confi != null && plate_confi.length() > 0) {
				if (sbr.length() > 0) {
					sbr.append('、');
				}
				sbr.append("可信度：").append(plate_confi);
			}
			
			if (car_color != null && car_color.length() > 0) {
				if (sbr.length() > 0) {
					sbr.append('、');
				}
				sbr.append(car_color);
			}
			
			if (car_logo != null && car_logo.length() > 0) {
				if (sbr.length() > 0) {
					sbr.append('、');
				}
				sbr.append(car_logo);
			}
			
			if (car_dir != null && car_dir.length() > 0) {
				if (sbr.length() > 0) {
					sbr.append('、');
				}
				sbr.append(car_dir);
			}
			
			if (car_type != null && car_type.length() > 0) {
				if (sbr.length() > 0) {
					sbr.append('、');
				}
				sbr.append(car_type);
			}
			
			if (car_speed != null && car_speed.length() > 0) {
				if (sbr.length() > 0) {
					sbr.append('、');
				}
				sbr.append("车速：").append(car_speed);
			}
			
			data.put("reg_info", sbr.toString());
			
			// Detail maps codes 1 and 10; every other value, 2 included, shows camera recognition.
			Integer trigger_method = (Integer)data.get("trigger_method");
			if (trigger_method != null && trigger_method.intValue() == 1) {
				data.put("trigger_method", "人工触发");
			} else if (trigger_method != null && trigger_method.intValue() == 10) {
				data.put("trigger_method", "车型识别器");
			} else {
				data.put("trigger_method", "相机识别");
			}
			
			req.setAttribute("record", data);
			WebUtil.dispathTemplatePage("report/carplateRegRecord", req, resp);
		}
	}

	@Permission(value = "查询与统计-记录查询-业务操作日志查询")
	@LeftMenu(name = "业务操作日志查询", parent_name = "记录查询", order = 319)
	@Path(value = "/queryServiceOpLog.action")
	public void queryServiceOpLog(HttpServletRequest request, HttpServletResponse response) throws Exception {
		// Operation log. No op renders the form with default times, the categories from
		// Constants.getOpLogMap and the users of this project and car park; op=query returns paged
		// JSON with category and type codes replaced by names.
		String op = request.getParameter("op");
		if (op == null) {
			Calendar calendar = Calendar.getInstance();
			SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			request.setAttribute("endTime", f.format(calendar.getTime()));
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
				// For example 3,2 gives commaIndex 1 and filters op_cat 3 and op_type 2. A leading
				// comma as in ,2 gives index 0, so the whole text goes to Integer.valueOf, which
				// throws.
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
					// The category entry's key is the category name and its value the list of type
					// code and name pairs; the type is replaced at the first matching code.
					// _op_type must be set for a known category because it is unboxed in the
					// comparison.
					KeyValueEntry<String, List<KeyValueEntry<Integer, String>>> lo = Constants.getOpLogMap()
							.get(_op_cat);
					if (lo != null) {
						data.put("op_cat", lo.getKey());
						for (KeyValueEntry<Integer, String> entry : lo.getValue()) {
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
			resMap.put("total", p.getRecordsCount());
			// 直接返回
			WebUtil.printFinshJson(response, GsonBuilder.create().toJson(resMap));
			return;
		}
	}

	@Permission(value = "查询与统计-记录查询-电子发票记录导出")
	@Path(value = "/exportInvoiceOrderRecord.action")
	public void exitInvoiceOrderRecord(HttpServletRequest request, HttpServletResponse response) throws Exception {
		// Marks the request as an export and reuses queryInvoiceOrderRecord.
		request.setAttribute("export", Boolean.TRUE);
		queryInvoiceOrderRecord(request, response);
	}

	@Permission(value = "查询与统计-记录查询-电子发票订单查询")
	@LeftMenu(name = "电子发票订单查询", parent_name = "记录查询", order = 319)
	@Path(value = "/queryInvoiceOrderRecord.action")
	public void queryInvoiceOrderRecord(HttpServletRequest request, HttpServletResponse response) throws Exception {
		// Electronic invoice orders: no op renders the form, op=query lists, op=queryTotalMoney
		// sums amounts, the export attribute writes CSV, and op=showTranList shows the
		// transactions of one invoice.
		String op = request.getParameter("op");
		if (op == null) {
			Calendar calendar = Calendar.getInstance();
			SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			request.setAttribute("endTime", f.format(calendar.getTime()));
			Date startTime = null;
			// When invoice_cloud_no is given and OrderNo.parse recognises it, the default start is
			// that order's day instead of today's midnight.
			String invoice_cloud_no = request.getParameter("invoice_cloud_no");
			if(invoice_cloud_no!=null && invoice_cloud_no.length()>0){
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
			if (queryAttr1 != null && (queryAttr1 = queryAttr1.trim()).length() > 0 && queryAttr1_value != null
					&& (queryAttr1_value = queryAttr1_value.trim()).length() > 0
					&& queryAttr1.matches("[A-Za-z0-9_.]+")) {
				// The two order-number columns are exact matches; any other column is a LIKE
				// search.
				if ("invoice_cloud_no".equals(queryAttr1) || "invoice_order_no".equals(queryAttr1)) {
					sp.addEQ(queryAttr1, queryAttr1_value);
				} else {
					sp.addLike(queryAttr1, queryAttr1_value);
				}
			}
			if (start_created_time != null && start_created_time.length() > 0) {
				// The created-time parameters filter invoice_success_time, inclusive at both ends.
				sp.addGTE("invoice_success_time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(start_created_time));
			}
			if (end_created_time != null && end_created_time.length() > 0) {
				sp.addLTE("invoice_success_time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(end_created_time));
			}
			// Totals return early through the template. tran_count_total is a count, defaulting to
			// 0 and printed as plain text, while the other sums default to Constants.MONEY_ZERO
			// and print as currency.
			if("queryTotalMoney".equals(op)){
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
					if(obj == null){
						if("tran_count_total".equals(key)){
							obj = 0;
						}else{
							obj = Constants.MONEY_ZERO;
						}
					}
					// Only BigDecimal values are formatted as currency; a total of any other type
					// is written with toString.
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
			// Any request here other than op=query is the export case.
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
				try {
					exportService.exportInvoiceRecordCsv(sp, headAtrrMap, out);
				} finally {
					out.close();
				}
				return;
			}
			String sortOrder = request.getParameter("sortOrder");
			String sortName = request.getParameter("sortName");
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
						// Rate to percent: 0.5 gives 50.0, equal to its int, so 50%; 0.125 gives
						// 12.5, so 12.5%.
						double percent = project_rate.doubleValue()*100;
						if(percent == (int)percent){
							data.put("project_rate", (int)percent+"%");
						}else{
							data.put("project_rate", percent+"%");
						}
					}
					// 项目数量
					BigDecimal project_count = (BigDecimal)data.get("project_count");
					// Whole project counts are shown as integers, e.g. 3.00 becomes 3; fractional
					// counts are left as stored.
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
			// showTranList answers 404notfound when the number is missing or no transaction
			// carries it.
			String invoice_cloud_no = request.getParameter("invoice_cloud_no");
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
				// Pay method codes are replaced by cached labels, or empty text when the code is
				// unknown.
				Integer pay_method = (Integer)data.get("pay_method");
				String payMethodStr = ServiceUtil.getServiceContext().getDBConfigCache().getPayMethodMap().get(pay_method);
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
