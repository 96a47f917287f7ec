/*
 * Serves the record-query pages of the manage web area: presence records, entry and exit pass
 * records, manual gate openings and quick releases, discount records, plate-recognition logs and
 * operation logs, plus a record-picture endpoint and edit and delete actions for presence records.
 * Most handlers branch on the op request parameter: null renders the page with option lists, query
 * builds a SearchParam from the filters and prints one page of rows as table JSON, showDetail
 * loads one row into a template, and export writes a file. The export* and remove actions set a
 * request attribute and re-enter the matching query handler, so one block of filter code builds
 * the SearchParam for listing, exporting and bulk removal. Services, caches and the locale are
 * fetched from ServiceUtil.getServiceContext() on each call, so the class keeps no fields of its
 * own. setMutiSelect turns comma lists into filters, and getPicUri turns stored picture paths into
 * URIs.
 */
package com.brasavo.carpark.web.action.manage;

import com.brasavo.carpark.gui.SwingUtil;
import com.brasavo.carpark.gui.util.CarparkGuiSkinUtil;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.carpark.service.ApplicationService;
import com.brasavo.framework.BytesTool;
import com.brasavo.framework.web.Action;
import com.brasavo.framework.web.Path;

import java.awt.image.BufferedImage;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import com.brasavo.carpark.ChannelArea;
import com.brasavo.carpark.dto.CarparkArea;
import com.brasavo.carpark.dto.CarparkCarType;
import com.brasavo.carpark.dto.CarparkChannel;
import com.brasavo.carpark.dto.CarparkPassDiscount;
import com.brasavo.carpark.dto.CarparkPassSelfPay;
import com.brasavo.carpark.dto.CarparkPassportType;
import com.brasavo.carpark.dto.CarparkPresenceRecord;
import com.brasavo.carpark.dto.CarparkUser;
import com.brasavo.carpark.language.L;
import com.brasavo.carpark.service.ExportService;
import com.brasavo.carpark.service.RecordSaveService;
import com.brasavo.carpark.vo.ClientHost;
import com.brasavo.carpark.web.LeftMenu;
import com.brasavo.carpark.web.Permission;
import com.brasavo.carpark.web.WebUtil;
import com.brasavo.framework.dao.CommonDaoService;
import com.brasavo.framework.dao.Pagination;
import com.brasavo.framework.dao.SearchParam;
import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import com.brasavo.carpark.web.WritePermission;
import com.brasavo.carpark.dto.CarparkPassRecord;
import java.io.PrintWriter;
import java.util.Calendar;
import com.brasavo.carpark.Constants;
import com.brasavo.carpark.dto.CarparkCancelPassRecord;
import com.brasavo.carpark.dto.CarparkDiscountProject;
import com.brasavo.carpark.dto.CarparkHost;
import com.brasavo.carpark.dto.CarparkMerchant;
import com.brasavo.carpark.dto.CarparkMerchantCouponProj;
import com.brasavo.framework.JavaBeanMap;
import com.brasavo.framework.KeyValueEntry;
import java.util.HashMap;
import java.util.LinkedList;
import com.brasavo.carpark.dto.CarparkDiscountRecord;
import com.brasavo.carpark.dto.CarparkTransaction;
import com.brasavo.carpark.dto.CarparkAttribute;
import com.brasavo.carpark.dto.CarparkIllegalPassRecord;
import com.brasavo.carpark.dto.CarparkMerchantUser;
import com.brasavo.carpark.dto.CarparkRegplateRecord;
import com.brasavo.carpark.vo.ChannelEquipmentVo;
import com.brasavo.carpark.dto.CarparkOperationLog;

/**
 * Actions under /manage for editing, removing and exporting parking presence records; each write
 * records the operator and the current time.
 *
 * Serves the plate-recognition log page. The "op" request parameter picks the mode: missing shows
 * the query page, "query" returns one page of rows as table JSON, and "showDetail" renders a
 * single record. Any other value writes no response.
 */
@Action("/manage")
public class CarparkRecordSearchAction {

	// Returns a record's picture as a JPEG, loading it locally or from a
	// remote host and optionally resizing it.
	@SuppressWarnings("unchecked")
	@Path("/obtainRecordPic.action")
	public void obtainRecordPic(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		// 尝试装载记录图片
		BufferedImage image = null;
		// Any exception raised while decoding the parameters or loading the picture is swallowed
		// by the empty catch below, including a timeout from the remote wait. The request
		// therefore still ends with the placeholder image rather than an error.
		try {
			// The p parameter carries the picture path in compressed form. The literal nopic,
			// whether seen before or after decoding, skips both local and remote loading.
			String picPath = request.getParameter("p");
			// 如果图片路径存在
			if (picPath != null && picPath.length() > 0 && !"nopic".equals(picPath)) {
				// BytesTool.unCompress turns the parameter back into bytes, which are read as
				// UTF-8 to give the stored path. The same path is the key looked up in the remote
				// result map further down.
				picPath = new String(BytesTool.unCompress(picPath), "UTF-8");
				// 如果图片路径依然有效
				if (!"nopic".equals(picPath)) {
					ApplicationService apps = (ApplicationService) ServiceUtil
							.getServiceContext().getService(
									ApplicationService.class);
					// 装载本地图片，如果失败就说明有可能应该是远程图片
					image = apps.loadLocalPic(picPath);
					// A null from loadLocalPic sends the request on to the remote path. The t
					// parameter, decoded the same way as p, gives the host number to ask.
					if (image == null) {
						String host = request.getParameter("t");
						if (host != null && host.length() > 0) {
							host = new String(BytesTool.unCompress(host),
									"UTF-8");
							// The remote fetch is skipped when the decoded host number equals this
							// server's own number, because the local load above has already failed
							// for it. In that case image stays null and the placeholder is used.
							if (!host.equals(ServiceUtil.getServiceContext()
									.getLocalHostNo())) {
								// asynLoadRemotePic returns a future, and get blocks this request
								// thread for at most five seconds. A TimeoutException lands in the
								// outer catch, so a slow host yields the placeholder instead of a
								// hung response.
								Map<String, BufferedImage> map = (Map<String, BufferedImage>) apps
										.asynLoadRemotePic(host, picPath)
										.get(5L, TimeUnit.SECONDS);
								if (map != null) {
									image = map.get(picPath);
								}
							}
						}
					}
				}
			}
		} catch (Exception e) {
		}
		// Falls back to the skin image named no_pic when no record picture was obtained for any of
		// the reasons above.
		if (image == null) {
			image = CarparkGuiSkinUtil.getCarparkGuiSkin().newBufferedImage(
					"no_pic");
		}
		// 尝试调整图片大小
		String w = request.getParameter("w");
		String h = request.getParameter("h");
		// Resizing needs both w and h present and both parsed values above zero. For w=160 and
		// h=120 the picture is scaled to 160 by 120; w=0, or any non-numeric value, leaves the
		// original size because the catch ignores parse errors.
		if (w != null && w.length() > 0 && h != null && h.length() > 0) {
			try {
				int width = Integer.parseInt(w);
				int height = Integer.parseInt(h);
				if (width > 0 && height > 0) {
					image = SwingUtil.resizeImage(image, width, height);
				}
			} catch (Exception e) {
			}
		}
		// The output is JPEG whatever the source format, so the content type is fixed to
		// image/jpeg. Closing the stream after the write ends the response body.
		response.setContentType("image/jpeg");
		OutputStream out = response.getOutputStream();
		ImageIO.write(image, "JPEG", out);
		out.close();
	}

	/**
	 * Presence-record page. Besides the op values, the filter branch is also entered when
	 * removePresenceRecord or exportPresenceRecord has set the removeByQuery or export request
	 * attribute. Because op==null is tested first, those callers reach the filter branch only when
	 * the request also carries some op value. Inside that branch, query wins over removeByQuery,
	 * and export is whatever remains.
	 */
	@Permission("[{menuWebQueryAndStatistics}] - [{menuWebRecordQuery}] - [{menuParkingRecord}] - ({permissionQuery})")
	@LeftMenu(name = "{menuParkingRecord}", parent_name = "{menuWebRecordQuery}", order = 311)
	@Path("/queryPresenceRecord.action")
	public void queryPresenceRecord(HttpServletRequest request, HttpServletResponse response) throws Exception {
		String op = request.getParameter("op");
		if (op == null) {
			request.setAttribute("select2Language", WebUtil.getSelect2Language());
			request.setAttribute("dataTableLanguage", WebUtil.getDataTableLanguage());

			// Cached configuration maps are put on the request only when present, so the page
			// template must cope with areaMap, passportTypeMap and carTypeMap being absent.
			Map<String, CarparkArea> areaMap = ServiceUtil.getServiceContext().getDBConfigCache().getAreasMap();
			if (areaMap != null)request.setAttribute("areaMap", areaMap);
			Map<String, ChannelArea> channalAreaMap = ServiceUtil.getServiceContext().getDBConfigCache().getChannelAreas();
			Map<String, CarparkChannel> channelMap = ServiceUtil.getServiceContext().getDBConfigCache().getChannelsMap();
			List<CarparkChannel> channelList = new ArrayList<CarparkChannel>();
			// Lane options are narrowed to channels whose ChannelArea lists at least one enter
			// area. A channel with no ChannelArea entry, or with an empty enter-area list, is left
			// out of the filter.
			if (channelMap != null && !channelMap.isEmpty()) {
				ChannelArea cha;
				for (CarparkChannel ch : channelMap.values()) {
					cha = channalAreaMap.get(ch.getChannel_no());
					if (cha != null && cha.getEnterAreas() != null && !cha.getEnterAreas().isEmpty()) {
						channelList.add(ch);
					}
				}
			}
			request.setAttribute("channelList", channelList);
			Map<String, CarparkPassportType> passportTypeMap = ServiceUtil.getServiceContext().getDBConfigCache()
					.getPassportTypeMap();
			if (passportTypeMap != null)request.setAttribute("passportTypeMap", passportTypeMap);
			Map<String, CarparkCarType> carTypeMap = ServiceUtil.getServiceContext().getDBConfigCache().getCarTypeMap();
			if (carTypeMap != null)request.setAttribute("carTypeMap", carTypeMap);

			WebUtil.showMainContentWithHead(L.get("menuParkingRecord"), "report/presenceRecord", request,
					response);
		} else if (("query".equals(op) || request.getAttribute("export")!=null || request.getAttribute("removeByQuery")!=null)) {
			// The SearchParam built here drives the paged query, the removal loop and the Excel
			// export alike. Any filter added below therefore applies to all three.
			CommonDaoService commonDaoService = (CommonDaoService) ServiceUtil.getServiceContext().getService(CommonDaoService.class);
			SearchParam sp = new SearchParam(commonDaoService.getTableName(CarparkPresenceRecord.class));

			String queryAttr1 = request.getParameter("queryAttr1");// 查询属性1
			String queryValue1 = request.getParameter("queryAttr1_value");// 查询属性1的值
			String start_enter_time = request.getParameter("start_enter_time");
			String end_enter_time = request.getParameter("end_enter_time");

			// Both bounds are inclusive and need the exact pattern yyyy-MM-dd HH:mm:ss. Text in
			// another format makes parse throw ParseException, which propagates out of the handler
			// rather than being ignored.
			if (start_enter_time != null && start_enter_time.length() > 0) {
				sp.addGTE("enter_time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(start_enter_time));
			}
			if (end_enter_time != null && end_enter_time.length() > 0) {
				sp.addLTE("enter_time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(end_enter_time));
			}
			// Each of these four filters takes a comma-separated value from a multi-select. See
			// setMutiSelect for how a single value and several values are treated differently.
			this.setMutiSelect(sp, "area_no", request.getParameter("area_no"), String.class);
			this.setMutiSelect(sp, "enter_channel_no", request.getParameter("enter_channel_no"), String.class);

			this.setMutiSelect(sp, "passport_type_no", request.getParameter("passport_type_no"), String.class);
			this.setMutiSelect(sp, "enter_car_type_no", request.getParameter("enter_car_type_no"), String.class);
			// The free-text attribute name is used as a column name, so it must look like an
			// identifier: a letter or underscore first, then letters, digits or underscores. The
			// value is trimmed and loses double quotes, single quotes and ASCII spaces before a
			// like filter is added.
			if (queryAttr1 != null && (queryAttr1 = queryAttr1.trim()).length() > 0
					&& queryAttr1.matches("[A-Za-z_][A-Za-z0-9_]*")) {
				if (queryValue1!=null&&(queryValue1=queryValue1.trim()).length()>0) {
					queryValue1 = queryValue1.replaceAll("\"", "").replaceAll("'", "").replaceAll(" ", "");
					String v1 = null;
					// Plate searches are uppercased and also lose ideographic spaces (U+3000) and
					// six-per-em spaces (U+2006), so the input "ab 12" becomes AB12. If nothing is
					// left after stripping, no plate filter is added at all.
					if ("enter_plate".equals(queryAttr1)) {
						v1 = queryValue1.toUpperCase();
						v1 = v1.replaceAll("\u3000", "");
						v1 = v1.replaceAll(" ", "");
						v1 = v1.replaceAll("\u2006", "");
						if (v1.length() > 0)
							sp.addLike(queryAttr1, v1);
					}else {
						sp.addLike(queryAttr1, queryValue1);
					}
				}
			}
			// Ordering comes from the request's table sort through WebUtil.getOrderBy, with
			// enter_time DESC as the fallback. The Pagination taken from the request is passed to
			// selectList, and its record count is reported as the total.
			if ("query".equals(op)) {
				sp.setOrerbySql(WebUtil.getOrderBy(request, "enter_time DESC"));
				Pagination p = WebUtil.getPagination(request);
				List<Map<String, Object>> dataList = commonDaoService.selectList(sp, p);
				// The rows are the same map objects that selectList returned, edited in place and
				// then collected. The list capacity matches the page size.
				List<Map<String, Object>> resultList = new ArrayList<>(dataList == null ? 0 : dataList.size());
				if (dataList != null && !dataList.isEmpty()) {
					DateFormat dfx = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM,
							ServiceUtil.getServiceContext().getDateLocale());
					long currentMills = System.currentTimeMillis();
					ApplicationService appService = (ApplicationService) ServiceUtil.getServiceContext().getService(ApplicationService.class);
					long parkingTimeLen;
					for (Map<String, Object> data : dataList) {
						String enter_plate_pic = (String) data.get("enter_plate_pic");
						String hostNo = (String) data.get("enter_host_no");
						// enter_plate_pic was read into a local before being replaced. The URI
						// calls below and the check for enter_plate_pic0 therefore see the stored
						// path, not the generated URI.
						data.put("enter_plate_pic", getPicUri(request.getContextPath(), enter_plate_pic, hostNo, true));
						String enter_car_pic = (String) data.get("enter_car_pic");
						data.put("enter_car_pic", getPicUri(request.getContextPath(), enter_car_pic, hostNo,true));
						// The extra enter_plate_pic0 entry, built with fake set to false, is added
						// only when the record has both a car picture and a plate picture.
						if (enter_car_pic != null && enter_car_pic.length() > 0 && enter_plate_pic != null
								&& enter_plate_pic.length() > 0) {
							data.put("enter_plate_pic0", getPicUri(request.getContextPath(), enter_plate_pic, hostNo,false));
						}

						String v = (String) data.get("enter_plate");
						// A null plate is sent as an empty string. v keeps the original value, so
						// a null or empty plate also leaves pass_desx empty below.
						if(v==null)data.put("enter_plate", "");

						Integer enter_plate_source = (Integer) data.get("enter_plate_source");
						String v1 = null;
						// enter_plate_source codes 0 to 4 map to the keys labelRecognition,
						// buttonPlateNumberPass and labelManualModify, the literal ETC, and
						// labelFuzzyMatch. Any other code, a null code or an empty plate gives an
						// empty pass_desx.
						if(enter_plate_source!=null && v!=null && v.length()>0){
							if(enter_plate_source==0){
								v1 = L.get("labelRecognition");//识别
							} else if(enter_plate_source==1){
								v1 = L.get("buttonPlateNumberPass");//车牌放行
							} else if(enter_plate_source==2){
								v1 = L.get("labelManualModify");//修改
							} else if(enter_plate_source==3){
								v1 = "ETC";
							} else if(enter_plate_source==4){
								v1 = L.get("labelFuzzyMatch");
							}
						}
						if(v1==null){
							v1 = "";
						}
						data.put("pass_desx",v1);
						Date enter_time = (Date) data.get("enter_time");
						
						// Minutes parked are measured against the request's current time, since
						// these records have no exit yet, and an enter_time later than now is
						// clamped to zero. Example: entry at 09:15 and a request at 11:00 give
						// 6,300,000 ms, which toMinutes turns into 105.
						parkingTimeLen = currentMills - enter_time.getTime();
						if (parkingTimeLen < 0L) {
							parkingTimeLen = 0L;
						}
						parkingTimeLen = TimeUnit.MILLISECONDS.toMinutes(parkingTimeLen);
						// The duration is sent both as a plain minute count and as the text
						// getTimeLenDes builds from it.
						data.put("parkingTimeLen", String.valueOf(parkingTimeLen));
						data.put("parkingTimeDes", appService.getTimeLenDes((int) parkingTimeLen));
						// enter_time is overwritten with formatted text only after its Date has
						// been used for the duration, so these steps must stay in this order.
						data.put("enter_time", dfx.format(enter_time));
						resultList.add(data);
					}
				}
				WebUtil.printTableListJson(request, response, resultList, p.getRecordsCount());
			}else if (request.getAttribute("removeByQuery")!=null) {
				Date opTime = WebUtil.getNow();
				ClientHost clientHost = WebUtil.getLoginClientHost(request);
				String userCode, userName;
				if (clientHost != null) {
					userCode = clientHost.getUserCode();
					userName = clientHost.getUserName();
				} else {
					CarparkUser user = WebUtil.getLoginManageUser(request);
					userCode = user.getUser_code();
					userName = user.getUser_name();
				}
				
				RecordSaveService recordSaveService = (RecordSaveService)ServiceUtil.getServiceContext().getService(
						RecordSaveService.class);
				// Only the id column is fetched, ordered by id, and no Pagination is passed,
				// unlike the query branch. Each returned id is then removed on its own through
				// RecordSaveService, with true as the final argument.
				sp.setOrder_by("id");
				sp.setQueryFields(new String[] {"id"});
				List<Map<String, Object>> dataList = commonDaoService.selectList(sp, null);
				Long id;
				if (dataList != null && !dataList.isEmpty()) {
					for (Map<String, Object> obj : dataList) {
						id = (Long) obj.get("id");
						if (id != null) {
							recordSaveService.removeCarparkPresenceRecord(id, userCode, userName, opTime, true);
						}
					}
				}
				// The count in the message is the number of rows selected. It also includes any
				// row whose id came back null and was therefore skipped.
				WebUtil.printFinshJson(0, L.get("tipSuccessDeleteRecords", String.valueOf(dataList == null ? 0 : dataList.size())), response);
			}else {
				// The export orders rows by enter_time only. The LinkedHashMap keeps insertion
				// order, which fixes the column order of the sheet; keys are column names and
				// values are the L.get header strings.
				sp.setOrder_by("enter_time");
				Map<String, String> headAtrrMap = new LinkedHashMap<>();
				headAtrrMap.put("enter_time", L.get("labelEntryTime"));
				headAtrrMap.put("enter_plate", L.get("plateNumber"));
				headAtrrMap.put("enter_plate_source", L.get("labelDescription"));
				headAtrrMap.put("area_name", L.get("labelParkingArea"));
				headAtrrMap.put("enter_channel_name", L.get("labelEntryLane"));
				headAtrrMap.put("passport_type_name", L.get("labelCardType"));
				headAtrrMap.put("enter_car_type_name", L.get("labelVehicle"));
				headAtrrMap.put("car_owner_name", L.get("carOwnerName"));
				headAtrrMap.put("car_owner_addr", L.get("carOwnerAddress"));
				headAtrrMap.put("enter_valid_date", L.get("expiryDate"));
				headAtrrMap.put("enter_balance", L.get("balance"));
				headAtrrMap.put("enter_host_name", L.get("labelHost"));
				headAtrrMap.put("enter_duty_user_name", L.get("labelOperator"));

				ExportService exportService = (ExportService) ServiceUtil.getServiceContext().getService(
						ExportService.class);
				// The file is named Export_ followed by a 14-digit yyyyMMddHHmmss stamp and .xls.
				// The three no-cache headers stop the browser from reusing an earlier download.
				response.setContentType("application/vnd.ms-excel");
				SimpleDateFormat df1 = new SimpleDateFormat("yyyyMMddHHmmss");
				response.addHeader("Content-Disposition", new StringBuilder().append("attachment;filename=Export_")
						.append(df1.format(new Date())).append(".xls").toString());
				//禁止浏览器缓存行为
				response.setHeader("Pragma", "No-cache");
				response.setHeader("Cache-Control", "no-cache");
				response.setDateHeader("Expires", 0);

				OutputStream out = response.getOutputStream();
				// The finally block closes the response stream even when exportPresenceRecordExcel
				// throws. The exception still propagates to the caller.
				try {
					exportService.exportPresenceRecordExcel(sp, headAtrrMap, out);
				} finally {
					out.close();
				}

			}
		} else if ("showDetail".equals(op)) {
			// A missing or non-numeric id makes Long.valueOf throw NumberFormatException before
			// any lookup is made.
			Long id = Long.valueOf(request.getParameter("id"));

			CommonDaoService commonDaoService = (CommonDaoService) ServiceUtil.getServiceContext().getService(CommonDaoService.class);
			SearchParam sp = new SearchParam(commonDaoService.getTableName(CarparkPresenceRecord.class));
			sp.addEQ("id", id);
			Map<String, Object> dataMap = commonDaoService.selectOne(sp);
			// A deleted or unknown id is answered with the 404notfound page instead of the
			// template.
			if (dataMap == null) {
				WebUtil.printFinshHtml(response, "404notfound");
				return;
			}
			// Raw values are taken before the map is rewritten. enter_time must stay a Date in the
			// map until the end, because the discount and self-pay searches below match on that
			// Date.
			Date enter_time = (Date) dataMap.get("enter_time");
			String enter_car_pic = (String) dataMap.get("enter_car_pic");
			String enter_plate_pic = (String) dataMap.get("enter_plate_pic");

			String hostNo = (String) dataMap.get("enter_host_no");
			// The car picture is converted even when it is empty. The plate picture is converted,
			// with fake set to false, only when a path exists.
			dataMap.put("enter_car_pic", getPicUri(request.getContextPath(), enter_car_pic, hostNo,true));
			if (enter_plate_pic!=null && enter_plate_pic.length()>0)
				dataMap.put("enter_plate_pic", getPicUri(request.getContextPath(), enter_plate_pic, hostNo,false));

			DateFormat df1 = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT,		ServiceUtil.getServiceContext().getDateLocale());
			DateFormat df = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM,		ServiceUtil.getServiceContext().getDateLocale());

			// v becomes the bracketed source tag that replaces enter_plate_source, and v2 the text
			// about which plate was read. For code 2, the tag names the modifying user when known;
			// v2 prefers the recognised plate, then the ETC OBU plate, then the
			// buttonPlateNumberPass string. Code 4 fills v2 the same way but has no final
			// fallback.
			Integer enter_plate_source = (Integer) dataMap.get("enter_plate_source");
			String v = null,v2=null;
			String z = ", ";
			if(enter_plate_source!=null){
				if(enter_plate_source==0){
					v = new StringBuilder(" [").append(L.get("labelRecognition")).append("]").toString();
				} else if(enter_plate_source==1){
					v = new StringBuilder(" [").append(L.get("labelManualInput")).append("]").toString();
				} else if(enter_plate_source==2){
					String enter_plate_modify_user_name = (String) dataMap.get("enter_plate_modify_user_name");
					if(enter_plate_modify_user_name!=null && enter_plate_modify_user_name.length()>0){
						v = new StringBuilder("[").append(enter_plate_modify_user_name).append(" ").append(L.get("labelModified")).append("]").toString();
					}else{
						v = new StringBuilder(" [").append(L.get("labelManualModify")).append("]").toString();
					}
					String enter_reg_plate = (String) dataMap.get("enter_reg_plate");
					if(enter_reg_plate!=null && enter_reg_plate.length()>0){
						v2 = new StringBuilder(String.valueOf(L.get("labelRecognition"))).append(" :").append(enter_reg_plate).toString();
					}else{
						//车牌
						String enter_obu_plate = (String) dataMap.get("enter_obu_plate");
						if(enter_obu_plate!=null && enter_obu_plate.length()>0){
							v2 = new StringBuilder("ETC\uff1a").append(enter_obu_plate).toString();
						}
					}
					if(v2==null || v2.length()==0){
						v2 = L.get("buttonPlateNumberPass");//车牌放行
					}
				} else if(enter_plate_source==3){
					v = "[ETC]";
				} else if(enter_plate_source==4){
					v = new StringBuilder("[").append(L.get("labelFuzzyMatch")).append("]").toString();
					String enter_reg_plate = (String) dataMap.get("enter_reg_plate");
					if(enter_reg_plate!=null && enter_reg_plate.length()>0){
						v2 = new StringBuilder(String.valueOf(L.get("labelRecognition"))).append(": ").append(enter_reg_plate).toString();
					}else{
						//车牌
						String enter_obu_plate = (String) dataMap.get("enter_obu_plate");
						if(enter_obu_plate!=null && enter_obu_plate.length()>0){
							v2 = new StringBuilder("ETC\uff1a").append(enter_obu_plate).toString();
						}
					}
				}
			}
			// For codes outside 0 to 4, or a null code, v stays null and enter_plate_source keeps
			// its raw value.
			if (v!=null) {
				dataMap.put("enter_plate_source", v);
			}

			// line2 is a ", "-joined summary: plate origin, pass state, repeat entry and lane
			// fault, followed by host and duty operator. Example: a code 2 record with recognised
			// plate AB12 and pass_state_value 6 gives the labelRecognition string, " :AB12", the
			// blacklistCar string, then host and operator.
			StringBuilder sbr = new StringBuilder(128);
			if (v2 != null && v2.length() > 0) {
				if (sbr.length() > 0) sbr.append(z);
				sbr.append(v2);
			}

			// Only pass_state_value 6, 7, 8, 4 and 1 add text, through the keys blacklistCar,
			// notEnabled, disabled, monthlyPassExpired and noPermissionToEntry. Zero, negative
			// values, null and any other code add nothing.
			v = "";
			Integer pass_state_value = (Integer) dataMap.get("pass_state_value");// PassState
			if (pass_state_value!=null && pass_state_value > 0) {
					 if (pass_state_value == 6) {
							v = L.get("blacklistCar");//黑名单车辆
					}  else if (pass_state_value == 7) {
							v = L.get("notEnabled");//未启用
					}else if (pass_state_value == 8) {
						v = L.get("disabled");//已禁用
					} else if (pass_state_value == 4) {
							v = L.get("monthlyPassExpired");//月票过期
					}else if (pass_state_value == 1) {
							v = L.get("noPermissionToEntry");//进场禁止放行
					}
			}
			if(v!=null && v.length()>0){
				if (sbr.length() > 0) sbr.append(z);
				sbr.append(v);
			}
		
			Integer record_state = (Integer) dataMap.get("record_state");
			if (record_state!=null) {
				if (record_state == 5) {
					if (sbr.length() > 0) sbr.append(z);
					sbr.append(L.get("repeatEntryParkingArea"));//重复入场
				}
			}
			
			// Lane state 1 is reported only when no plate was recognised, so a camera fault that
			// did not stop recognition is not shown. States 2 and 3 are reported whenever they are
			// set.
			Integer lanState = (Integer) dataMap.get("enter_lan_state");
			if (lanState != null) {
				if (lanState == 1) {//相机断开
					String enter_reg_plate = (String) dataMap.get("enter_reg_plate");
					if (enter_reg_plate == null || enter_reg_plate.length() == 0) {
						if (sbr.length() > 0) sbr.append(z);
						sbr.append(L.get("errorCameraDisconnected"));
					}
				} else if (lanState == 2) {
					if (sbr.length() > 0) sbr.append(z);
					sbr.append(L.get("errorServerDisconnected"));// 服务器未连接
				} else if (lanState == 3) {
					if (sbr.length() > 0) sbr.append(z);
					sbr.append(L.get("errorHostDisconnected"));// 本机未连接
				}
			}
			// Host and duty user are appended in both branches. Map values are appended as
			// objects, so a missing host or user name shows as null.
			if (sbr.length() == 0) {
				sbr.append(dataMap.get("enter_host_name")).append(z).append(	dataMap.get("enter_duty_user_name"));// 进口主机，操作员
			} else {
				sbr.append(", ").append(dataMap.get("enter_host_name")).append(z).append(	dataMap.get("enter_duty_user_name"));// 进口主机，操作员
			}
			dataMap.put("line2", sbr.toString());
			
			
			// line3 is built only for records tied to a car owner. It holds the owner name, then
			// the expiry date for pass_type 2 or the balance for pass_type 1, then the address,
			// each part ", "-joined.
			String car_owner_no = (String) dataMap.get("car_owner_no");
			if (car_owner_no!=null && car_owner_no.length()>0) {
				sbr = new StringBuilder(128);
				sbr.append(dataMap.get("car_owner_name"));
				Integer pass_type = (Integer) dataMap.get("pass_type");// PassType
				if (pass_type != null) {
					if (pass_type == 2) {
						Date enter_valid_date = (Date) dataMap.get("enter_valid_date");
						if (enter_valid_date != null) {
							if (sbr.length() > 0) sbr.append(z);
							sbr.append(L.get("expiryDate")).append(": ").append(df1.format(enter_valid_date)); // 到 期日:
						}
					} else if (pass_type == 1) {
						BigDecimal enter_balance = (BigDecimal) dataMap.get("enter_balance");
						if (enter_balance!=null) {
							if (sbr.length() > 0) sbr.append(z);
							sbr.append(L.get("balance")).append(": ").append(enter_balance); // 余额
						}
					}
				}
				
				String car_owner_addr = (String) dataMap.get("car_owner_addr");
				if (car_owner_addr!=null && car_owner_addr.length() > 0) {
					if (sbr.length() > 0) sbr.append(z);
					sbr.append(car_owner_addr);
				}
				dataMap.put("line3", sbr.toString());
			}
			request.setAttribute("record", dataMap);
			
			
			ApplicationService appService = (ApplicationService) ServiceUtil.getServiceContext().getService(
					ApplicationService.class);
			// The discounts of this stay are found by the same passport_number, medium_type and
			// raw enter_time Date, ordered by discount_time. This SearchParam carries no table
			// name; the entity class is passed to selectList instead.
			SearchParam sk = new SearchParam().addEQ("passport_number", dataMap.get("passport_number")).addEQ(
					"medium_type", dataMap.get("medium_type")).addEQ("enter_time",dataMap.get("enter_time"));
			sk.setOrder_by("discount_time");
			List<CarparkPassDiscount> discountList = commonDaoService.selectList(sk, CarparkPassDiscount.class,
					null);
			StringBuilder discountInfo = new StringBuilder();
			String v1;
			if (discountList != null && !discountList.isEmpty()) {

				// Each discount becomes "name [value description], short time", and entries are
				// separated by "; ".
				for (CarparkPassDiscount m : discountList) {
					if (discountInfo.length() > 0) {
						discountInfo.append("; ");
					}
					discountInfo.append(m.getDiscount_project_name());
					v1 = m.getDiscount_value_des();
					// When a discount has no stored description but has a method and a value, the
					// text is built by getDiscountValueDes. It is set on the in-memory object so
					// the same string is used right below.
					if ((v1==null || v1.length()==0) && m.getDiscount_method() != null && m.getDiscount_value()!=null) {
						v1 = appService.getDiscountValueDes(m.getDiscount_method(), m.getDiscount_value());
						m.setDiscount_value_des(v1);
					}
					if (v1!=null && v1.length() > 0) {
						discountInfo.append(' ').append('[').append(v1).append(']');
					}
					if (m.getDiscount_time() != null) {
						discountInfo.append(',').append(' ').append(df1.format(m.getDiscount_time()));
					}
				}
			}

			if (discountInfo!=null && discountInfo.length()>0) {
				dataMap.put("line4", discountInfo.toString());
			}

			// Self-pay rows use the same three keys and are ordered by paid_time ascending. Each
			// becomes "method: amount, time", joined by "; "; when getPayMethodMap has no name for
			// the paid method, only the amount is written.
			SearchParam param1 = new SearchParam().addEQ("passport_number", dataMap.get("passport_number")).addEQ(
					"medium_type", dataMap.get("medium_type")).addEQ("enter_time",dataMap.get("enter_time"));
			param1.setOrder_by("paid_time ASC");
			List<CarparkPassSelfPay> selfPayList = commonDaoService.selectList(param1, CarparkPassSelfPay.class,
					null);
			StringBuilder selfPayInfo = new StringBuilder();
			if (selfPayList != null && !selfPayList.isEmpty()) {
				String paMdes;
				for (CarparkPassSelfPay p1 : selfPayList) {
					if (selfPayInfo.length() > 0) {
						selfPayInfo.append("; ");
					}
					paMdes = (String) ServiceUtil.getServiceContext().getDBConfigCache().getPayMethodMap().get(p1.getPaid_method());
					if (paMdes != null)					selfPayInfo.append(paMdes).append(": ");// 付款方式

					selfPayInfo.append(ServiceUtil.getMoneyStr(p1.getPaid_amount()));// 付费金额
					if (p1.getPaid_time() != null) {
						selfPayInfo.append(", ").append(df1.format(p1.getPaid_time()));
					}
				}
			}
			
			if (selfPayInfo!=null && selfPayInfo.length()>0) {
				dataMap.put("line5", selfPayInfo.toString());
			}
			// Formatting enter_time last keeps the discount and self-pay searches matching on the
			// Date. The template then receives text.
			if (enter_time != null) {
				dataMap.put("enter_time", df.format(enter_time));
			}
			
			WebUtil.dispathTemplatePage("report/presenceRecord", request, response);
		}
		else if ("downloadImportExcel".equals(op)) {
		}
	}

    /**
     * Delegates unchanged to WebUtil.getPicUri. Every caller in this class passes the record's
     * host number as card_no.
     */
    private static String getPicUri(String contexPath,String pictureUrl,String card_no,boolean fake) throws Exception{
        return WebUtil.getPicUri(contexPath, pictureUrl, card_no, fake);
    }

    /**
     * 修改车牌
     */
    @WritePermission
    @Permission("[{menuWebQueryAndStatistics}] - [{menuWebRecordQuery}] - [{menuParkingRecord}] - ({menuParkingRecordOp1})")
    @Path("/modifyPresenceRecordPlate.action")
    public void modifyPresenceRecordPlate(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // A missing id throws NumberFormatException. Single and double quotes are stripped from
        // the new plate, and oldPlate is forwarded unchanged. The Success JSON is sent whenever
        // modifyEnterPlate returns without throwing.
        long id = Long.parseLong(request.getParameter("id"));
        String newPlate = request.getParameter("newPlate");
        String oldPlate = request.getParameter("oldPlate");
        newPlate = newPlate.replaceAll("'", "").replaceAll("\"", "");
        
        Date opTime = WebUtil.getNow();
        
        String user_code;
        String user_name;
        // The change is recorded against the client host's user when the request comes from a
        // logged-in client host, and otherwise against the logged-in manage user.
        ClientHost clientHost = WebUtil.getLoginClientHost(request);
        if(clientHost != null){
            user_code = clientHost.getUserCode();
            user_name = clientHost.getUserName();
        }else{
            CarparkUser user = WebUtil.getLoginManageUser(request);
            user_code = user.getUser_code();
            user_name = user.getUser_name();
        }
        
        ApplicationService as = (ApplicationService) ServiceUtil.getServiceContext().getService(ApplicationService.class);
        as.modifyEnterPlate(id, oldPlate, newPlate, opTime,user_code, user_name);
        
        WebUtil.printFinshJson(0, "Success", response);
    }

    /**
     * 修改车型
     */
    @WritePermission
    @Permission("[{menuWebQueryAndStatistics}] - [{menuWebRecordQuery}] - [{menuParkingRecord}] - ({menuParkingRecordOp3})")
    @Path("/modifyPresenceRecordCartype.action")
    public void modifyPresenceRecordCartype(HttpServletRequest request, HttpServletResponse response) throws Exception {
        long id = Long.parseLong(request.getParameter("id"));
        Date opTime = WebUtil.getNow();
        
        String newCarTypeNo = request.getParameter("modifyCarTypeNo");
        // The oldCarTypeNo parameter is passed to modifyPresenceCarType in the argument slot this
        // code calls remark, together with the new car type number and the operator.
        String remark = request.getParameter("oldCarTypeNo");
        
        String user_code;
        String user_name;
        ClientHost clientHost = WebUtil.getLoginClientHost(request);
        if(clientHost != null){
            user_code = clientHost.getUserCode();
            user_name = clientHost.getUserName();
        }else{
            CarparkUser user = WebUtil.getLoginManageUser(request);
            user_code = user.getUser_code();
            user_name = user.getUser_name();
        }
        RecordSaveService recordSaveService = (RecordSaveService) 
                ServiceUtil.getServiceContext().getService(RecordSaveService.class);
        
        String msg = recordSaveService.modifyPresenceCarType(id, remark, newCarTypeNo, user_code, user_name, opTime,true);
        // Only the exact string SUCCESS counts as success and gives code 0. Any other return
        // value, null included, is sent back as the message with code 1.
        if("SUCCESS".equals(msg)){
            WebUtil.printFinshJson(0, "Success", response);
        }else{
            WebUtil.printFinshJson(1, msg, response);
        }
        
        
    }

    /**
     * The single removal passes the id, the operator, one opTime and true to
     * removeCarparkPresenceRecord, the same call the bulk path makes for each matched row. The
     * bulk path reuses queryPresenceRecord, which reaches its removal code only when op is
     * non-null.
     */
    @WritePermission
    @Permission("[{menuWebQueryAndStatistics}] - [{menuWebRecordQuery}] - [{menuParkingRecord}] - ({menuParkingRecordOp2})")
    @Path("/removePresenceRecord.action")
    public void removePresenceRecord(HttpServletRequest request, HttpServletResponse response) throws Exception {
        String deleteByQuery = request.getParameter("deleteByQuery");
        // deleteByQuery=1 removes every record matched by the current query
        if(deleteByQuery != null && "1".equals(deleteByQuery)){
            request.setAttribute("removeByQuery", Boolean.TRUE);
            queryPresenceRecord(request, response);
        }else{
            long id = Long.parseLong(request.getParameter("id"));
            Date opTime = WebUtil.getNow();

            String user_code;
            String user_name;
            ClientHost clientHost = WebUtil.getLoginClientHost(request);
            if(clientHost != null){
                user_code = clientHost.getUserCode();
                user_name = clientHost.getUserName();
            }else{
                CarparkUser user = WebUtil.getLoginManageUser(request);
                user_code = user.getUser_code();
                user_name = user.getUser_name();
            }

            RecordSaveService recordSaveService = (RecordSaveService) 
                    ServiceUtil.getServiceContext().getService(RecordSaveService.class);
            recordSaveService.removeCarparkPresenceRecord(id, user_code, user_name, opTime, true);

            WebUtil.printFinshJson(0, "Success", response);
        }
    }

    /**
     * 导出数据
     */
    @Permission("[{menuWebQueryAndStatistics}] - [{menuWebRecordQuery}] - [{menuParkingRecord}] - ({permissionExport})")
    @Path("/exportPresenceRecord.action")
    public void exportPresenceRecord(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Marks the request for export and reuses queryPresenceRecord, which writes the Excel file
        // from the same filters. As there, op must be non-null for the filter branch to run.
        request.setAttribute("export", Boolean.TRUE);
        this.queryPresenceRecord(request, response);
    }

	/**
	 * Entry-record page, listing pass records that have an entry time and no exit time. The flow
	 * matches queryPresenceRecord: op null renders the page, query prints JSON, export writes CSV
	 * and showDetail renders one record. Here, however, export is tested in the same condition as
	 * query and returns early.
	 */
	@Permission("[{menuWebQueryAndStatistics}] - [{menuWebRecordQuery}] - [{menuVehicleEntryRecord}] - ({permissionQuery})")
	@LeftMenu(name = "{menuVehicleEntryRecord}", parent_name = "{menuWebRecordQuery}", order = 312)
	@Path(value = "/queryEnterPassRecord.action")
	public void queryEnterPassRecord(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		
		String op = request.getParameter("op");
		
		if(op == null) {
			request.setAttribute("select2Language", WebUtil.getSelect2Language());
			request.setAttribute("dataTableLanguage", WebUtil.getDataTableLanguage());
			
			Map<String, CarparkArea> areaMap = ServiceUtil.getServiceContext().getDBConfigCache().getAreasMap(); 
			if(areaMap != null) {
				request.setAttribute("areaMap", areaMap);
			}
			
			Map<String, ChannelArea> channalAreaMap = ServiceUtil.getServiceContext().getDBConfigCache().getChannelAreas();
			Map<String, CarparkChannel> channelMap = ServiceUtil.getServiceContext().getDBConfigCache().getChannelsMap();
			List<CarparkChannel> channelList = new ArrayList<CarparkChannel>();
			if(channelMap != null && !channelMap.isEmpty()) {
				ChannelArea cha;
				for(CarparkChannel ch : channelMap.values()) {
					cha = channalAreaMap.get(ch.getChannel_no());
					if(cha != null && cha.getEnterAreas() != null && !cha.getEnterAreas().isEmpty()) {
						channelList.add(ch);
					}
				}
			}
			request.setAttribute("channelList", channelList);
			
			Map<String, CarparkPassportType> passportTypeMap = ServiceUtil.getServiceContext().getDBConfigCache().getPassportTypeMap();
			if(passportTypeMap != null) {
				request.setAttribute("passportTypeMap", passportTypeMap);
			}
			
			Map<String, CarparkCarType> carTypeMap = ServiceUtil.getServiceContext().getDBConfigCache().getCarTypeMap();
			if(carTypeMap != null) {
				request.setAttribute("carTypeMap", carTypeMap);
			}
			
			// endTime is formatted from the current time first. The same Calendar is then
			// truncated to midnight for startTime, so a page opened at 14:37:05 gets a default
			// range from 00:00:00 to 14:37:05 of the same day.
			Calendar calendar = Calendar.getInstance();
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			request.setAttribute("endTime", formatter.format(calendar.getTime()));
			
			calendar.set(Calendar.SECOND, 0);
			calendar.set(Calendar.MINUTE, 0);
			calendar.set(Calendar.HOUR_OF_DAY, 0);
			calendar.set(Calendar.MILLISECOND, 0);
			request.setAttribute("startTime", formatter.format(calendar.getTime()));

			WebUtil.showMainContentWithHead(L.get("menuVehicleEntryRecord"), "report/enterPassRecord", request, response);
		} else if("query".equals(op) || request.getAttribute("export") != null) {
			CommonDaoService commonDaoService = (CommonDaoService)ServiceUtil.getServiceContext().getService(CommonDaoService.class);
			
			SearchParam sp = new SearchParam(commonDaoService.getTableName(CarparkPassRecord.class));
					
			String queryAttr1 = request.getParameter("queryAttr1");
			String queryValue1 = request.getParameter("queryAttr1_value");
			String start_enter_time = request.getParameter("start_enter_time");
			String end_enter_time = request.getParameter("end_enter_time");
			String _record_des = request.getParameter("record_des");

			if(start_enter_time != null && start_enter_time.length() > 0) {
				// The start_enter_time and end_enter_time parameters bound pass_time, not
				// enter_time. They use the same inclusive bounds and date pattern as the other
				// pages.
				sp.addGTE("pass_time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(start_enter_time));
			}
			
			if(end_enter_time != null && end_enter_time.length() > 0) {
				sp.addLTE("pass_time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(end_enter_time));
			}
			
			//只查入场未出场的记录
			sp.addEQ("exit_time", null);
			// Combined with the exit_time IS NULL test above, this keeps only rows that have
			// entered and not yet exited.
			sp.addNotEQ("enter_time", null);
						
			setMutiSelect(sp, "area_no", request.getParameter("area_no"), String.class);
			setMutiSelect(sp, "enter_channel_no", request.getParameter("enter_channel_no"), String.class);
			setMutiSelect(sp, "passport_type_no", request.getParameter("passport_type_no"), String.class);
			setMutiSelect(sp, "enter_car_type_no", request.getParameter("enter_car_type_no"), String.class);
			
			if (queryAttr1 != null && (queryAttr1 = queryAttr1.trim()).length() > 0 
					&& queryAttr1.matches("[A-Za-z_][A-Za-z0-9_]*")
					&& queryValue1 != null && (queryValue1 = queryValue1.trim()).length() > 0) {
				queryValue1 = queryValue1.replaceAll("\"", "").replaceAll("'", "").replaceAll(" ", "");
				if("enter_plate".equals(queryAttr1)) {
					String plateValue = queryValue1.toUpperCase();
					plateValue = plateValue.replaceAll("\u3000", ""); //全角空格
					plateValue = plateValue.replaceAll(" ", ""); //半角空格
					plateValue = plateValue.replaceAll("\u2006", ""); //空格
					
					if(plateValue.length() > 0) {
						sp.addLike(queryAttr1, plateValue);
					}
				} else {
					sp.addLike(queryAttr1, queryValue1);
				}
			}
			
			// record_des selects one extra filter: 100 means record_state 5, 101 means the record
			// has a remove_op_time, and any other number is matched against enter_plate_source.
			// Non-numeric text throws NumberFormatException.
			if(_record_des != null && (_record_des = _record_des.trim()).length() > 0) {
				int recordDesType = Integer.parseInt(_record_des);
				if(recordDesType == 100) {
					sp.addEQ("record_state", 5);
				} else if(recordDesType == 101) {
					sp.addNotEQ("remove_op_time", null);
				} else {
					sp.addEQ("enter_plate_source", recordDesType);
				}
			}
			
			// Any non-query request that reaches this point is the export. It writes the CSV and
			// returns before the paging code.
			if(!"query".equals(op)) {
				Map<String, String> headAtrrMap = new LinkedHashMap<String, String>();
				headAtrrMap.put("enter_time", L.get("labelEntryTime"));
				headAtrrMap.put("enter_plate", L.get("plateNumber"));
				headAtrrMap.put("enter_plate_source", L.get("labelDescription"));
				headAtrrMap.put("area_name", L.get("labelParkingArea"));
				headAtrrMap.put("enter_channel_name", L.get("labelEntryLane"));
				headAtrrMap.put("passport_type_name", L.get("labelCardType"));
				headAtrrMap.put("enter_car_type_name", L.get("labelVehicle"));
				
				headAtrrMap.put("car_owner_name", L.get("carOwnerName"));
				headAtrrMap.put("car_owner_addr", L.get("carOwnerAddress"));
				headAtrrMap.put("enter_valid_date", L.get("expiryDate"));
				headAtrrMap.put("enter_balance", L.get("balance"));
				
				headAtrrMap.put("enter_host_name", L.get("labelHost"));
				headAtrrMap.put("enter_duty_user_name", L.get("labelOperator"));
				
				ExportService exportService = (ExportService)ServiceUtil.getServiceContext().getService(ExportService.class);
				// Content type and response encoding are both set to the locale's character
				// encoding, so the PrintWriter from getWriter encodes the CSV with it. The file is
				// named EntryRecord_ plus a yyyyMMddHHmmss stamp.
				response.setContentType("text/plain; charset="+ServiceUtil.getServiceContext().getLocaleCharacterEncoding());
				response.setCharacterEncoding(ServiceUtil.getServiceContext().getLocaleCharacterEncoding());
				
				SimpleDateFormat fileTimeFormat = new SimpleDateFormat("yyyyMMddHHmmss");
				response.addHeader("Content-Disposition", "attachment;filename=EntryRecord_" + fileTimeFormat.format(new Date()) + ".csv");
		        response.setHeader("Pragma", "No-cache");
		        response.setHeader("Cache-Control", "no-cache");
		        response.setDateHeader("Expires", 0);
				
				PrintWriter out = response.getWriter();	
				try {
					exportService.exportEnterRecordCsv(sp, headAtrrMap , out);
					
				} finally {
					out.close();
				}
				return;
			}
			
			// The default sort is pass_time DESC, and the page's total comes from
			// p.getRecordsCount() when the JSON is printed.
			sp.setOrerbySql(WebUtil.getOrderBy(request, "pass_time DESC"));
			Pagination p = WebUtil.getPagination(request);
			List<Map<String, Object>> dataList = commonDaoService.selectList(sp, p);
			
			List<Map<String, Object>> resultList = new ArrayList<Map<String, Object>>(dataList == null ? 0 : dataList.size());
			if(dataList != null && !dataList.isEmpty()) {
				DateFormat timeFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, ServiceUtil.getServiceContext().getDateLocale());
				
				for(Map<String, Object> data : dataList) {
					String enter_plate_pic = (String)data.get("enter_plate_pic");
					String hostNo = (String)data.get("enter_host_no");
					data.put("enter_plate_pic", getPicUri(request.getContextPath(), enter_plate_pic, hostNo, true));
					String enterPlate = (String)data.get("enter_plate");
					
					String sourceLabel = null;
					Integer enter_plate_source = (Integer)data.get("enter_plate_source");
					// Unlike the presence page, the source label here needs only a non-null plate,
					// so an empty plate with a source code still gets a label.
					if(enter_plate_source != null && enterPlate != null) {
						if(enter_plate_source.intValue() == 0) {
							sourceLabel = L.get("labelRecognition");//识别
						} else if(enter_plate_source.intValue() == 1) {
							sourceLabel = L.get("buttonPlateNumberPass");//抬杆
						} else if(enter_plate_source.intValue() == 2) {
							sourceLabel = L.get("labelManualModify");
						}  else if(enter_plate_source.intValue() == 3) {
							sourceLabel = "ETC";
						}  else if(enter_plate_source.intValue() == 4) {
							sourceLabel = L.get("labelFuzzyMatch");//模糊匹配
						}
					}
					
					if(sourceLabel == null)
						sourceLabel = "";
					
					data.put("pass_desx", sourceLabel);
					
					// record_des joins the repeat-entry string and, when remove_op_time is set,
					// the labelManuallyDeleteParkingRecord string. The two are separated by <br>,
					// so the table cell shows them on two lines.
					String recordDesc = "";
					
					Integer record_state = (Integer)data.get("record_state");
					if(record_state != null && record_state == 5) {
						if(recordDesc.length() > 0) {
							recordDesc += ", ";
						}
						recordDesc += L.get("repeatEntryParkingArea");
					}
					
					if(data.get("remove_op_time") != null) {
						if(recordDesc.length() > 0) {
							recordDesc += "<br>";
						}
						recordDesc += L.get("labelManuallyDeleteParkingRecord");
					}
					
					data.put("record_des", recordDesc);
					
					Date enter_time = (Date)data.get("enter_time");
					data.put("enter_time", timeFormat.format(enter_time));
					resultList.add(data);
				}
			}
			
			WebUtil.printTableListJson(request, response, resultList, p.getRecordsCount());
			
		} else if("showDetail".equals(op)) {
			// Detail view for one pass record. It builds line2 and line3 the way the presence
			// detail does, and adds line4 when the record was removed by hand.
			Long id = Long.valueOf(request.getParameter("id"));
			
			CommonDaoService commonDaoService = (CommonDaoService)ServiceUtil.getServiceContext().getService(CommonDaoService.class);
			
			SearchParam sp = new SearchParam(commonDaoService.getTableName(CarparkPassRecord.class));
			sp.addEQ("id", id);
			
			Map<String, Object> dataMap = commonDaoService.selectOne(sp);
			if(dataMap == null) {
				WebUtil.printFinshHtml(response, "404notfound");//该通行记录已经被删除
				return;
			}
			
			Date enter_time = (Date)dataMap.get("enter_time");
			Date pass_time = (Date)dataMap.get("pass_time");
			
			String enter_car_pic = (String)dataMap.get("enter_car_pic");
			String enter_plate_pic = (String)dataMap.get("enter_plate_pic");
			String hostNo = (String)dataMap.get("enter_host_no");
			
			dataMap.put("enter_car_pic", getPicUri(request.getContextPath(), enter_car_pic, hostNo, true));
			if(enter_plate_pic != null && enter_plate_pic.length() > 0) {
				dataMap.put("enter_plate_pic", getPicUri(request.getContextPath(), enter_plate_pic, hostNo, false));
			}
			
			Integer enter_plate_source = (Integer)dataMap.get("enter_plate_source");
			
			
			String sourceText = null;
			String plateText = null;
			
			String separator = ", ";
			
			// The source mapping is the same as in the presence detail: sourceText is the
			// bracketed tag and plateText describes the plate actually read. The
			// buttonPlateNumberPass fallback applies only to code 2.
			if(enter_plate_source != null) {
				if(enter_plate_source.intValue() == 0) {
					//识别
					sourceText = new StringBuilder(" [").append(L.get("labelRecognition")).append("]").toString();
				} else if(enter_plate_source.intValue() == 1) {
					// 手工输入
					sourceText = new StringBuilder(" [").append(L.get("labelManualInput")).append("]").toString();
				} else if(enter_plate_source.intValue() == 2) {
					//手工修改
					String enter_plate_modify_user_name =(String)dataMap.get("enter_plate_modify_user_name"); 
					if(enter_plate_modify_user_name != null && enter_plate_modify_user_name.length() > 0) {
						sourceText = new StringBuilder("[").append(enter_plate_modify_user_name).append(" ").append(L.get("labelModified")).append("]").toString();
					} else {
						sourceText = new StringBuilder(" [").append(L.get("labelManualModify")).append("]").toString();
					}
					
					String enter_reg_plate = (String)dataMap.get("enter_reg_plate");
					if(enter_reg_plate != null && enter_reg_plate.length() > 0) {
						plateText = new StringBuilder(String.valueOf(L.get("labelRecognition"))).append(" :").append(enter_reg_plate).toString(); //识别：
					} else {
						String enter_obu_plate = (String)dataMap.get("enter_obu_plate");
						if(enter_obu_plate != null && enter_obu_plate.length() > 0) {
							plateText = new StringBuilder("ETC：").append(enter_obu_plate).toString();
						}
					}
					
					if(plateText == null || plateText.length() == 0) {
						plateText = L.get("buttonPlateNumberPass");
					}
				} else if(enter_plate_source.intValue() == 3) {
					//ETC
					sourceText = "[ETC]"; 
				} else if(enter_plate_source.intValue() == 4) {
					//模糊匹配
					sourceText = new StringBuilder("[").append(L.get("labelFuzzyMatch")).append("]").toString();//模糊匹配
					String enter_reg_plate = (String)dataMap.get("enter_reg_plate");
					if(enter_reg_plate != null && enter_reg_plate.length() > 0) {
						plateText = new StringBuilder(String.valueOf(L.get("labelRecognition"))).append(": ").append(enter_reg_plate).toString(); 
					} else {
						String enter_obu_plate = (String)dataMap.get("enter_obu_plate");
						if(enter_obu_plate != null && enter_obu_plate.length() > 0) {
							plateText = new StringBuilder("ETC：").append(enter_obu_plate).toString();
						}
					}
				}
			}
			
			if(sourceText != null)
				dataMap.put("enter_plate_source", sourceText);
			
			StringBuilder sbr = new StringBuilder(128);
			
			if(plateText != null && plateText.length() > 0) {
				if(sbr.length() > 0) {
					sbr.append(separator);
				}
				sbr.append(plateText);
			}
			
			sourceText = "";
			Integer pass_state_value = (Integer)dataMap.get("pass_state_value");
			if(pass_state_value != null && pass_state_value >0) {
				if(pass_state_value == 6) {
					sourceText = L.get("blacklistCar");
				} else if(pass_state_value == 7) {
					sourceText = L.get("notEnabled");//"车夹卡未启用";
				} else if(pass_state_value == 8) {
					sourceText = L.get("disabled");//"车夹卡已失效";
				} else if(pass_state_value == 4) {
					sourceText = L.get("monthlyPassExpired");//"车夹卡已过期";
				} else if(pass_state_value == 1) {
					sourceText = L.get("noPermissionToEntry");//"车夹卡无权限进入停车场";
				} 
			}
			
			if(sourceText != null && sourceText.length() > 0) {
				if(sbr.length() > 0) {
					sbr.append(separator);
				}
				sbr.append(sourceText);
			}
			
			Integer record_state = (Integer)dataMap.get("record_state");
			if(record_state != null && record_state==5) {
				if(sbr.length() > 0) {
					sbr.append(separator);
				}
				sbr.append(L.get("repeatEntryParkingArea"));//"重复入同一停车区域";
			}
			
			Integer lanState = (Integer)dataMap.get("enter_lan_state");
			// Lane state 0 adds nothing. State 1 is shown only when no plate was recognised;
			// states 2 and 3 are shown whenever set.
			if(lanState != null && lanState != 0) {
				if(lanState == 1) {
					String enter_reg_plate = (String)dataMap.get("enter_reg_plate");
					if(enter_reg_plate == null || enter_reg_plate.length() == 0) {
						if(sbr.length() > 0) {
							sbr.append(separator);
						}
						
						sbr.append(L.get("errorCameraDisconnected"));//"摄像头(车牌识别器)断开";
					}
				} else if(lanState == 2) {
					if(sbr.length() > 0) {
						sbr.append(separator);
					}
					sbr.append(L.get("errorServerDisconnected"));//"后台服务断开";
				} else if(lanState == 3) {
					if(sbr.length() > 0) {
						sbr.append(separator);
					}
					sbr.append(L.get("errorHostDisconnected"));//"主机断开";
				}
			}
		
			if(sbr.length() == 0) {
				sbr.append(dataMap.get("enter_host_name"))
				.append(separator)
				.append(dataMap.get("enter_duty_user_name"));
			} else {
				sbr.append(", ").append(dataMap.get("enter_host_name"))
				.append(separator)
				.append(dataMap.get("enter_duty_user_name"));
			}
			
			dataMap.put("line2", sbr.toString());
			
			// SHORT style is used inside the text lines and MEDIUM for the enter_time and
			// pass_time fields, both in the service context's date locale.
			DateFormat shortFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, ServiceUtil.getServiceContext().getDateLocale());
			DateFormat mediumFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, ServiceUtil.getServiceContext().getDateLocale());
			
			String car_owner_no = (String)dataMap.get("car_owner_no");
			if(car_owner_no != null && car_owner_no.length() > 0) {
				sbr = new StringBuilder(128);
				sbr.append(dataMap.get("car_owner_name"));
				
				Integer pass_type = (Integer)dataMap.get("pass_type");
				if(pass_type != null) {
					if(pass_type == 2) {
						Date enter_valid_date = (Date)dataMap.get("enter_valid_date");
						if(enter_valid_date != null) {
							if(sbr.length() > 0) {
								sbr.append(separator);
							}
							
							sbr.append(L.get("expiryDate") + ": ").append(shortFormat.format(enter_valid_date));
						}
						
					} else if(pass_type == 1) {
						BigDecimal enter_balance = (BigDecimal)dataMap.get("enter_balance");
						if(enter_balance != null) {
							if(sbr.length() > 0) {
								sbr.append(separator);
							}
							sbr.append(L.get("balance") + ": ").append(enter_balance);
						}
					}
				}
				
				String car_owner_addr = (String)dataMap.get("car_owner_addr");
				if(car_owner_addr != null && car_owner_addr.length() > 0) {
					if(sbr.length() > 0) {
						sbr.append(separator);
					}
					sbr.append(car_owner_addr);
				}
				
				dataMap.put("line3", sbr.toString());
			}
			
			// A set remove_op_time yields line4 from tipDeleteParkingRecord5, filled with the
			// remover's name and the short-format removal time. A null name is replaced by a
			// single space, so the first placeholder still gets a value.
			Date remove_op_time = (Date)dataMap.get("remove_op_time");
			if(remove_op_time != null) {
				sbr = new StringBuilder(128);
				String opName = (String)dataMap.get("remove_user_name");
				if(opName == null) {
					opName = " ";
				}
				String opTime = shortFormat.format(remove_op_time);
				//用户{0}于{1}手工删除了停车记录
				dataMap.put("line4", L.get("tipDeleteParkingRecord5", opName, opTime));
			}
			
			// The Date fields are replaced with text only here, after line3 and line4 have been
			// built from the raw values.
			if(enter_time != null) {
				dataMap.put("enter_time", mediumFormat.format(enter_time));
			}
			
			if(pass_time != null) {
				dataMap.put("pass_time", mediumFormat.format(pass_time));
			}
			
			request.setAttribute("record", dataMap);
			WebUtil.dispathTemplatePage("report/enterPassRecord", request, response);
		}
	}

	@Permission("[{menuWebQueryAndStatistics}] - [{menuWebRecordQuery}] - [{menuVehicleEntryRecord}] - ({permissionExport})")
	@Path(value = "/exportEnterPassRecord.action")
	public void exportEnterPassRecord(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		
		// Sets the export attribute and reuses queryEnterPassRecord, which writes the CSV only
		// when the request carries a non-null op.
		request.setAttribute("export", Boolean.TRUE);
		queryEnterPassRecord(request, response);
	}

	/**
	 * Exit-record page, listing pass records with an exit time, optionally from the
	 * cancelled-record table. Its op values are null (page with lane, merchant, host and operator
	 * lists), query, queryTotalMoney (column sums as JSON), obtianPros (a merchant's discount
	 * projects as JSON) and showDetail. Export is triggered through the request attribute.
	 */
	@Permission(value="[{menuWebQueryAndStatistics}] - [{menuWebRecordQuery}] - [{menuVehicleDepartureRecord}] - ({permissionQuery})")
	@LeftMenu(name="{menuVehicleDepartureRecord}", parent_name="{menuWebRecordQuery}", order=313)
	@Path(value="/queryExitPassRecord.action")
	public void queryExitPassRecord(HttpServletRequest request, HttpServletResponse response) throws Exception {
		String op = request.getParameter("op");
		if (op == null) {
			request.setAttribute("select2Language", WebUtil.getSelect2Language());
			request.setAttribute("dataTableLanguage", WebUtil.getDataTableLanguage());
			
			Map<String, CarparkArea> areaMap = ServiceUtil.getServiceContext().getDBConfigCache().getAreasMap();
			if(areaMap != null)
				request.setAttribute("areaMap", areaMap);
			
			Map<String, ChannelArea> channalAreaMap = ServiceUtil.getServiceContext()
					.getDBConfigCache().getChannelAreas();
			Map<String, CarparkChannel> channelMap = ServiceUtil.getServiceContext().getDBConfigCache().getChannelsMap();
			List<CarparkChannel> channelList = new ArrayList<CarparkChannel>();
			if(channelMap != null && !channelMap.isEmpty()) {
				for(CarparkChannel ch : channelMap.values()) {
					ChannelArea cha = channalAreaMap.get(ch.getChannel_no());
					// Lane options keep only channels whose ChannelArea lists exit areas,
					// mirroring the entry pages' filter.
					if(cha!= null && cha.getExitAreas() != null && !cha.getExitAreas().isEmpty())
						channelList.add(ch);
				}
			}
			request.setAttribute("channelList", channelList);
			
			Map<String, CarparkPassportType> passportTypeMap = ServiceUtil.getServiceContext()
					.getDBConfigCache().getPassportTypeMap();
			
			if(passportTypeMap != null)
				request.setAttribute("passportTypeMap", passportTypeMap);
			
			Map<String, CarparkCarType> carTypeMap = ServiceUtil.getServiceContext()
					.getDBConfigCache().getCarTypeMap();
			if(carTypeMap != null)
				request.setAttribute("carTypeMap", carTypeMap);
			
			Calendar cl = Calendar.getInstance();
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			request.setAttribute("endTime", df.format(cl.getTime()));
			cl.set(Calendar.SECOND, 0);
			cl.set(Calendar.MINUTE, 0);
			cl.set(Calendar.HOUR_OF_DAY, 0);
			cl.set(Calendar.MILLISECOND, 0);
			request.setAttribute("startTime", df.format(cl.getTime()));
			
			//折扣商家
			CommonDaoService commonDaoService = (CommonDaoService)ServiceUtil.getServiceContext().getService(CommonDaoService.class);
			// The list starts with an entry keyed "0" that carries
			// Constants.getCarparkDisocuntMerchantName(), followed by the merchants with
			// merchant_type 0. counta sizes the list as one plus the merchant count. obtianPros
			// treats the key "0" as the carpark's own discount projects.
			List<CarparkMerchant> merchantList = commonDaoService.selectList(new SearchParam().addEQ("merchant_type", 0), CarparkMerchant.class, null);
			int counta = 1;
			if(merchantList != null && !merchantList.isEmpty())
				counta += merchantList.size();
			List<KeyValueEntry<String,String>> discountMerchantList = new ArrayList<KeyValueEntry<String,String>>(counta);
			discountMerchantList.add(new KeyValueEntry<String, String>("0", Constants.getCarparkDisocuntMerchantName()));
			if(merchantList != null && !merchantList.isEmpty())
			{
				for(CarparkMerchant t : merchantList)
					discountMerchantList.add(new KeyValueEntry<String, String>(t.getMerchant_no(), t.getMerchant_name()));
			}
			request.setAttribute("discountMerchantList", discountMerchantList);
			
			Map<String, CarparkHost> hosMap = ServiceUtil.getServiceContext().getDBConfigCache().getHostsMap();
			request.setAttribute("hosMap", hosMap);
			
			//获取操作员
			Integer project_id = ServiceUtil.getServiceContext().getProjectId();
			Integer carpark_id = ServiceUtil.getServiceContext().getCarparkId();
			// Operator choices are the users with role_no 1 or 2 in this project and carpark,
			// ordered by role_no descending and then by user_code.
			List<CarparkUser> userList = commonDaoService.selectList(
					new SearchParam().addINList("role_no", new String[] {"1", "2"})
					.addEQ("project_id", project_id)
					.addEQ("carpark_id", carpark_id)
					.setOrerbySql("role_no DESC,user_code"), CarparkUser.class, null);
			request.setAttribute("userList", userList);
			
			WebUtil.showMainContentWithHead(L.get("menuVehicleDepartureRecord"), "report/exitPassRecord", request, response);
			return;
		}
		
		
		// query, queryTotalMoney and export share all of the filter code below. A filter added
		// here changes the list, the totals and the CSV together.
		if("query".equals(op) || request.getAttribute("export") != null || "queryTotalMoney".equals(op)) {
			String record_des = request.getParameter("record_des");
			String discount_merchant_no = request.getParameter("discount_merchant_no");
			String discount_project_no = request.getParameter("discount_project_no");
			String start_exit_time = request.getParameter("start_exit_time");
			String end_exit_time = request.getParameter("end_exit_time");
			
			CommonDaoService commonDaoService = (CommonDaoService)ServiceUtil.getServiceContext().getService(CommonDaoService.class);
			String tableName = commonDaoService.getTableName(CarparkPassRecord.class);
			
			// The SearchParam starts without a table because record_des code 11 may switch to the
			// cancelled-record table. The table is set once all filters are in place.
			SearchParam sp = new SearchParam();
			if(start_exit_time != null && start_exit_time.length() > 0)
				sp.addGTE("pass_time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(start_exit_time));
			if(end_exit_time != null && end_exit_time.length() > 0)
				sp.addLTE("pass_time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(end_exit_time));
			sp.addNotEQ("exit_time", null);
			
			String queryAttr1 = request.getParameter("queryAttr1");
			String queryValue1 = request.getParameter("queryAttr1_value");
			if(queryAttr1 != null && ((queryAttr1 = queryAttr1.trim()).length() > 0)
					&& queryAttr1.matches("[A-Za-z_][A-Za-z0-9_]*")
					&& queryValue1 != null && (queryValue1 = queryValue1.trim()).length() > 0) {
				queryValue1 = queryValue1.replaceAll("\"", "").replaceAll("'", "").replaceAll(" ", "");
				
				// Only exit_plate gets the plate normalisation: uppercase, with U+3000, ASCII
				// spaces and U+2006 removed. Other attributes use the quote-and-space-stripped
				// value as it is.
				if("exit_plate".equals(queryAttr1)) {
					String plateKey = queryValue1.toUpperCase();
					plateKey = plateKey.replaceAll("\u3000", "");
					plateKey = plateKey.replaceAll(" ", "");
					plateKey = plateKey.replaceAll("\u2006", "");
					if(plateKey.length() > 0)
						sp.addLike(queryAttr1, plateKey);
				}else
					sp.addLike(queryAttr1, queryValue1);
			}
			
			String queryAttr2 = request.getParameter("queryAttr2");
			String start_money = request.getParameter("start_money");
			String end_money = request.getParameter("end_money");
			// queryAttr2 names the money column for the range and is checked with the same
			// identifier pattern. Each bound is rounded half-up to two decimals, so 12.345 becomes
			// 12.35. A bound that is not a number is dropped silently while the other bound still
			// applies.
			if(queryAttr2 != null && ((queryAttr2 = queryAttr2.trim()).length() > 0)
					&& queryAttr2.matches("[A-Za-z_][A-Za-z0-9_]*")) {
				queryAttr2 = queryAttr2.replaceAll("\"", "").replaceAll("'", "").replaceAll(" ", "");
				
				if(start_money != null && (start_money=start_money.trim()).length() > 0) {
					try{
						BigDecimal d1 = new BigDecimal(start_money).setScale(2, BigDecimal.ROUND_HALF_UP);
						sp.addGTE(queryAttr2, d1);
					}catch(Exception ex) {}
				}
				
				if(end_money != null && (end_money=end_money.trim()).length() > 0) {
					try{
						BigDecimal d2 = new BigDecimal(end_money).setScale(2, BigDecimal.ROUND_HALF_UP);
						sp.addLTE(queryAttr2, d2);
					}catch(Exception ex) {}
				}
			}
			
			setMutiSelect(sp, "area_no", request.getParameter("area_no"), String.class);
			setMutiSelect(sp, "exit_channel_no", request.getParameter("exit_channel_no"), String.class);
			setMutiSelect(sp, "passport_type_no", request.getParameter("passport_type_no"), String.class);
			setMutiSelect(sp, "exit_car_type_no", request.getParameter("exit_car_type_no"), String.class);
			// The host and duty-user filters use the same comma-list handling as the area and lane
			// filters.
			setMutiSelect(sp, "exit_host_no", request.getParameter("exit_host_no"), String.class);
			setMutiSelect(sp, "exit_duty_user_code", request.getParameter("exit_duty_user_code"), String.class);
			
			if(discount_merchant_no != null && ((discount_merchant_no=discount_merchant_no.trim()).length() > 0))
				sp.addEQ("discount_merchant_no", discount_merchant_no);
			if(discount_project_no != null && ((discount_project_no=discount_project_no.trim()).length() > 0))
				sp.addEQ("discount_project_no", discount_project_no);
			
			boolean isCancelRecord = false;
			// record_des codes: 1 no entry time; 2 record_state 2; 3 to 5 enter_plate_source 1, 2
			// and 4; 6 to 8 exit_plate_source 1, 2 and 4; 9 has certificate_pic; 10 has
			// remove_enter_time; 11 cancelled-record table; 12 enter_plate_source 5. Other numbers
			// add nothing, and non-numeric text throws NumberFormatException.
			if(record_des != null && (record_des=record_des.trim()).length() > 0) {
				Integer recordDesType = Integer.valueOf(record_des);
				if(recordDesType != null) {
					if(recordDesType.intValue() == 1)
						sp.addEQ("enter_time", null);
					else if(recordDesType.intValue() == 2)
						sp.addEQ("record_state", 2);
					else if(recordDesType.intValue() == 3)
						sp.addEQ("enter_plate_source", 1);
					else if(recordDesType.intValue() == 4)
						sp.addEQ("enter_plate_source", 2);
					else if(recordDesType.intValue() == 5)
						sp.addEQ("enter_plate_source", 4);
					else if(recordDesType.intValue() == 6)
						sp.addEQ("exit_plate_source", 1);
					else if(recordDesType.intValue() == 7)
						sp.addEQ("exit_plate_source", 2);
					else if(recordDesType.intValue() == 8)
						sp.addEQ("exit_plate_source", 4);
					else if(recordDesType.intValue() == 9)
						sp.addNotEQ("certificate_pic", null);
					else if(recordDesType.intValue() == 10)
						sp.addNotEQ("remove_enter_time", null);
					else if(recordDesType.intValue() == 11) {
						tableName = commonDaoService.getTableName(CarparkCancelPassRecord.class);
						isCancelRecord = true;
					}else if(recordDesType.intValue() == 12)
						sp.addEQ("enter_plate_source", 5);
				}
			}
			
			// The table is fixed here, after the code 11 switch has had its chance to change
			// tableName.
			sp.setTableName(tableName);
			
	
			if(!"query".equals(op)) {
				// The totals query replaces the selected fields with six SUM expressions over the
				// same filters. A null result map or a null sum becomes Constants.MONEY_ZERO, and
				// each of the six sums is sent as the string from ServiceUtil.getMoneyStr.
				if("queryTotalMoney".equals(op)) {
					//查询总金额
					sp.setQueryFields(new String[] {
							"SUM(exit_should_charge) AS exit_should_charge_total",
							"SUM(period_multi_free) AS period_multi_free_total",
							"SUM(discount_money) AS discount_money_total",
							"SUM(already_paid) AS already_paid_total",
							"SUM(cash_pay) AS cash_pay_total",
							"SUM(deduct_money) AS deduct_money_total"
					});
					Map<String, Object> totalMoneyMap = commonDaoService.selectOne(sp);
					if(totalMoneyMap == null)
						totalMoneyMap = new HashMap<String, Object>();
					//总收费
					for(String s : new String[]{"exit_should_charge_total", "period_multi_free_total", 
							"discount_money_total","already_paid_total", "cash_pay_total", "deduct_money_total"}) {
						BigDecimal d = (BigDecimal)totalMoneyMap.get(s);
						if(d == null)
							d = Constants.MONEY_ZERO;
						totalMoneyMap.put(s, ServiceUtil.getMoneyStr(d));
					}
					WebUtil.printFinshJson(0, "success", totalMoneyMap, response);
					return;
				}
				
				// The header map fixes the CSV column order: entry-side columns, exit-side
				// columns, then area, card, vehicle, owner, duration and money columns.
				Map<String,String> headAtrrMap = new LinkedHashMap<String,String>();
				headAtrrMap.put("enter_time", L.get("labelEntryTime"));
				headAtrrMap.put("enter_plate", L.get("entryPlateNumber"));
				headAtrrMap.put("enter_channel_name", L.get("labelEntryLane"));
				headAtrrMap.put("enter_host_name", L.get("entryHost"));
				headAtrrMap.put("enter_duty_user_name", L.get("entryOperator"));
				
				headAtrrMap.put("exit_time", L.get("labelExittime"));
				headAtrrMap.put("exit_plate", L.get("exitPlateNumber"));
				headAtrrMap.put("exit_plate_source", L.get("labelReleaseMethod"));
				headAtrrMap.put("exit_channel_name", L.get("labelExitLane"));
				headAtrrMap.put("exit_host_name", L.get("exitHost"));
				headAtrrMap.put("exit_duty_user_name", L.get("exitOperator"));
				headAtrrMap.put("exit_remark", L.get("labelRemark"));
				
				headAtrrMap.put("area_name", L.get("labelParkingArea"));
				headAtrrMap.put("passport_type_name", L.get("labelCardType"));
				headAtrrMap.put("exit_car_type_name", L.get("labelVehicle"));
				headAtrrMap.put("car_owner_name", L.get("carOwnerName"));
				headAtrrMap.put("car_owner_addr", L.get("carOwnerAddress"));
				headAtrrMap.put("exit_valid_date", L.get("expiryDate"));
				headAtrrMap.put("exit_balance", L.get("balance"));
				headAtrrMap.put("parkTimeLen", L.get("labelParkingDuration"));
				headAtrrMap.put("exit_fee_time_length", L.get("chargeTime"));
				headAtrrMap.put("exit_should_charge", L.get("labelChargeAmount"));
				headAtrrMap.put("period_multi_free", L.get("labelPeriodDiscount"));
				headAtrrMap.put("discount_money", L.get("labelDiscountAmount"));
				headAtrrMap.put("already_paid", L.get("labelAmountPaid"));
				headAtrrMap.put("cash_pay", L.get("labelExitCash"));
				headAtrrMap.put("deduct_money", L.get("labelExitDeduction"));
				
				
				ExportService exportService = (ExportService)ServiceUtil.getServiceContext()
							.getService(ExportService.class);
				
				response.setContentType("text/plain; charset="+ServiceUtil.getServiceContext().getLocaleCharacterEncoding());
				response.setCharacterEncoding(ServiceUtil.getServiceContext().getLocaleCharacterEncoding());
				SimpleDateFormat df1 = new SimpleDateFormat("yyyyMMddHHmmss");
				// The file-name prefix separates cancelled-record exports (cancelRecord_) from
				// normal ones (departureRecord_).
				String f = isCancelRecord ? "cancelRecord_" : "departureRecord_";
				response.addHeader("Content-Disposition", 
						new StringBuilder("attachment;filename=")
						.append(f)
						.append(df1.format(new Date())).append(".csv").toString());
				
				//防止ajax处理请求返回缓存了该页的cache
				response.setHeader("Pragma","No-cache");
		        response.setHeader("Cache-Control","no-cache");
		        response.setDateHeader("Expires", 0);
		        
				PrintWriter out = response.getWriter();
				try {
					exportService.exportExitRecordCsv(sp, headAtrrMap, out);
				}finally {
					out.close();
				}
				return;
			}
			
			String sortBy = WebUtil.getOrderBy(request, "pass_time DESC");	
			sp.setOrder_by(sortBy);
			Pagination p = WebUtil.getPagination(request);
			
			List<Map<String,Object>> dataList = commonDaoService.selectList(sp, p);
			List<Map<String, Object>> resultList = new ArrayList<Map<String, Object>> (dataList == null ? 0 : dataList.size());
			if(dataList != null && !dataList.isEmpty()) {
				ApplicationService appService = (ApplicationService)ServiceUtil.getServiceContext()
						.getService(ApplicationService.class);
				for(Map<String,Object> data : dataList) {
					// Duration is exit time minus entry time in whole minutes, clamped at zero.
					// Example: entry at 10:15:00 and exit at 12:45:30 give 150 minutes for
					// getTimeLenDes, while a 40-second stay gives 0 and the less1Mins string. Rows
					// missing either time get an empty string.
					Date enter_time = (Date)data.get("enter_time");
					Date exit_time = (Date)data.get("exit_time");
					if(exit_time != null && enter_time != null) {
						long parkingTimeLen = exit_time.getTime() - enter_time.getTime();
						if(parkingTimeLen < 0)
							parkingTimeLen = 0;
						parkingTimeLen = TimeUnit.MILLISECONDS.toMinutes(parkingTimeLen);
						if(parkingTimeLen < 1)
							data.put("parkingTimeDes", L.get("less1Mins"));
						else
							data.put("parkingTimeDes", appService.getTimeLenDes((int)parkingTimeLen));
					}else
						data.put("parkingTimeDes", "");
					
					String exit_plate_pic = (String)data.get("exit_plate_pic");
					String hostNo = (String)data.get("exit_host_no");
					data.put("exit_plate_pic", getPicUri(request.getContextPath(), exit_plate_pic, hostNo, true));
					
					//出车牌号来源
					Integer exit_plate_source = (Integer)data.get("exit_plate_source");
					String exitPlate = (String)data.get("exit_plate");
					String passDesx = null;
					if(exit_plate_source != null && exitPlate != null && exitPlate.length() > 0)
					{
						if(exit_plate_source.intValue() == 0)
							passDesx = L.get("labelExitRecognition");
						else if(exit_plate_source.intValue() == 1)
							passDesx = L.get("exitManualPass");
						else if(exit_plate_source.intValue() == 2)
							passDesx = L.get("modifyExitPlateNumber");
						else if(exit_plate_source.intValue() == 3)
							passDesx = "Exit ETC";
						else if(exit_plate_source.intValue() == 4)
							passDesx = L.get("exitFuzzyMatch");
						else if(exit_plate_source.intValue() == 5)
							passDesx = "";
					}
					if(passDesx == null)
						passDesx = "";
					data.put("pass_desx", passDesx);
					
					//出场记录说明
					String recordDes = null;
					if(isCancelRecord)
						recordDes = L.get("labelCancelled");
					else {
						if(data.get("remove_enter_time") != null)
							recordDes = L.get("labelManuallyDeleteParkingRecord");
						else if(data.get("enter_time") == null)
							recordDes = L.get("noEntryRecord");
						else {
							Integer record_state = (Integer)data.get("record_state");
							if(record_state != null && record_state.intValue() == 2) {
								recordDes = L.get("inconPlateNumber");
								
								Integer enter_plate_source = (Integer)data.get("enter_plate_source");
								if(enter_plate_source != null) {
									if(enter_plate_source.intValue() == 1)
										recordDes = new StringBuilder(String.valueOf(recordDes)).append("<br>").append(L.get("entryManualPass")).toString();
									else if(enter_plate_source.intValue() == 2)
										recordDes = new StringBuilder(String.valueOf(recordDes)).append("<br>").append(L.get("modifyEntryPlateNumber")).toString();
									else if(enter_plate_source.intValue() == 4)
										recordDes = new StringBuilder(String.valueOf(recordDes)).append("<br>").append(L.get("entryFuzzyMatch")).toString();
									else if(enter_plate_source.intValue() == 5)
										recordDes = "";
									else if(enter_plate_source.intValue() == 3)
										recordDes = new StringBuilder(String.valueOf(recordDes)).append("<br>Entry ETC").toString();
									else if(enter_plate_source.intValue() == 0)
										recordDes = new StringBuilder(String.valueOf(recordDes)).append("<br>").append(L.get("labelEntryRecognition")).toString();
								}
							}else {
								String certificate_pic = (String)data.get("certificate_pic");
								if(certificate_pic == null || certificate_pic.length() <= 0) {
									Integer enter_plate_source = (Integer)data.get("enter_plate_source");
									if(enter_plate_source != null) {
										if(enter_plate_source.intValue() == 1)
											recordDes = L.get("entryManualPass");
										else if(enter_plate_source.intValue() == 2)
											recordDes = L.get("modifyEntryPlateNumber");
										else if(enter_plate_source.intValue() == 4)
											recordDes = L.get("entryFuzzyMatch");
										else if(enter_plate_source.intValue() == 5)
											recordDes = "";
										else if(enter_plate_source.intValue() == 3)
											recordDes = "Entry ETC";
										else if(enter_plate_source.intValue() == 0)
											recordDes = L.get("labelEntryRecognition");
									}
								}
							}
						}
						if(recordDes == null)
							recordDes = "";
					}
					
					data.put("record_des", recordDes);
					
					// A new formatter is created for each row. enter_time and exit_time come from
					// the locals read before the map was changed.
					DateFormat df1 = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM,
							ServiceUtil.getServiceContext().getDateLocale());
					if(enter_time != null)
						data.put("enter_time", df1.format(enter_time));
					Date pass_time = (Date)data.get("pass_time");
					if(pass_time != null)
						data.put("pass_time", df1.format(pass_time));
					if(exit_time != null)
						data.put("exit_time", df1.format(exit_time));
					
					resultList.add(data);
				}
			}
				
			WebUtil.printTableListJson(request, response, resultList, p.getRecordsCount());
			return;
		}
		
			
		// Returns the discount projects of one merchant as proList JSON. Merchant "0" gives the
		// cached carpark discount projects plus a fixed certificates_free entry, and any other
		// number gives that merchant's coupon projects. A missing merchant number returns with
		// nothing written.
		if("obtianPros".equals(op)) {
			String discount_merchant_no = request.getParameter("discount_merchant_no");
			if(discount_merchant_no == null || discount_merchant_no.length() == 0)
				return;
			
			CommonDaoService commonDaoService = (CommonDaoService)ServiceUtil.getServiceContext().getService(CommonDaoService.class);
			List<KeyValueEntry<String, String>> proList = new LinkedList<KeyValueEntry<String, String>>();
			if("0".equals(discount_merchant_no)) {
				Map<String, CarparkDiscountProject> dmap = ServiceUtil
						.getServiceContext().getDBConfigCache().getDiscountProjectMap();
				if(dmap != null && !dmap.isEmpty()) {
					for(CarparkDiscountProject p : dmap.values()) {
						proList.add(new KeyValueEntry<String, String>(p.getDiscount_project_no(), p.getDiscount_project_name()));
					}
				}
				// The certificates_free entry is added after the cached projects, so it ends up
				// last in the list.
				proList.add(new KeyValueEntry<String, String>("certificates_free", "Free ID capture"));
			}else{
				List<CarparkMerchantCouponProj> proList0 = commonDaoService.selectList(new SearchParam().addEQ("merchant_no", discount_merchant_no), 
						CarparkMerchantCouponProj.class, null);
				if(proList0 != null && !proList0.isEmpty()) {
					for(CarparkMerchantCouponProj p : proList0) {
						proList.add(new KeyValueEntry<String, String>(p.getCoupon_proj_no(), p.getCoupon_proj_name()));
					}
				}
			}
			
			Map<String,Object> dataMap = new HashMap<String, Object>();
			dataMap.put("proList", proList);
			WebUtil.printFinshJson(0, "Success", dataMap, response);
			return;
		}
			
		
			
		// Detail view. cancelRecord=1 reads the cancelled-record table instead, and line6 later
		// marks the record as cancelled.
		if("showDetail".equals(op)) {
			Long id = Long.valueOf(request.getParameter("id"));
			CommonDaoService commonDaoService = (CommonDaoService)ServiceUtil.getServiceContext().getService(CommonDaoService.class);
			String tableName = commonDaoService.getTableName(CarparkPassRecord.class);
			
			boolean canceled = "1".equals(request.getParameter("cancelRecord"));
			if(canceled)
				tableName = commonDaoService.getTableName(CarparkCancelPassRecord.class);
			SearchParam sp = new SearchParam(tableName);
			sp.addEQ("id", id);
			Map<String,Object> record = commonDaoService.selectOne(sp);
			if(record == null) {
				WebUtil.printFinshHtml(response, "404notfound");
				return;
			}
			
			String enter_car_pic = (String)record.get("enter_car_pic");
			String enter_plate_pic = (String)record.get("enter_plate_pic");
			String hostNo = (String)record.get("enter_host_no");
			record.put("enter_car_pic", getPicUri(request.getContextPath(), enter_car_pic, hostNo, true));
			if(enter_plate_pic != null && enter_plate_pic.length() > 0)
				record.put("enter_plate_pic", getPicUri(request.getContextPath(), enter_plate_pic, hostNo, false));
			
			String exit_car_pic = (String)record.get("exit_car_pic");
			String exit_plate_pic = (String)record.get("exit_plate_pic");
			// hostNo is switched to the exit host, so the exit pictures and the certificate
			// picture are addressed on the exit host.
			hostNo = (String)record.get("exit_host_no");
			record.put("exit_car_pic", getPicUri(request.getContextPath(), exit_car_pic, hostNo, true));
			if(exit_plate_pic != null && exit_plate_pic.length() > 0)
				record.put("exit_plate_pic", getPicUri(request.getContextPath(), exit_plate_pic, hostNo, false));
			
			String certificate_pic = (String)record.get("certificate_pic");
			if(certificate_pic != null && certificate_pic.length() > 0)
				record.put("certificate_pic", getPicUri(request.getContextPath(), certificate_pic, hostNo, true));
			
			// The map is copied into a CarparkPassRecord after the picture fields were replaced,
			// so picture getters on passRecord return the generated URIs rather than stored paths.
			JavaBeanMap jbm = new JavaBeanMap(record);
			CarparkPassRecord passRecord = (CarparkPassRecord)jbm.toJavaBean(CarparkPassRecord.class);
			// The one-element arrays let getEnterPassInfo and getExitPassInfo append a marker to
			// the plate text. The result is written back only when the record has that plate.
			String[] enterPlateLabel = new String[] {passRecord.getEnter_plate()};
			record.put("enter_pass_info", getEnterPassInfo(passRecord, enterPlateLabel));
			if(passRecord.getEnter_plate() != null)
				record.put("enter_plate", enterPlateLabel[0]);
			
			String[] exitPlateLabel = new String[] {passRecord.getExit_plate()};
			record.put("exit_pass_info", getExitPassInfo(passRecord, exitPlateLabel));
			if(passRecord.getExit_plate() != null)
				record.put("exit_plate", exitPlateLabel[0]);
			
			// parkingTimeLen, exceptionInfo and carInfo are computed for every area level; the
			// money lines that follow apply only to area_level 1.
			record.put("parkingTimeLen", getParkingTimeLen(passRecord));//在场时长
			record.put("exceptionInfo", getExceptionInfo(passRecord));
			record.put("carInfo", getCarInfo(passRecord));
			
			if(passRecord.getArea_level() != null && passRecord.getArea_level().intValue() == 1) {
				String[] lineTip = new String[1];
				String line1 = getChageInfo(passRecord, lineTip);
				if(line1 != null && line1.length() > 0)
					record.put("line1", line1);
				if(lineTip[0] != null && lineTip[0].length() > 0)
					record.put("lineTip1", lineTip[0]);
				
				if(passRecord.getPeriod_multi_start() != null
						&& passRecord.getNext_period_multi_cur() != null)
					record.put("line2", getPeriodChageInfo(passRecord));
				
				//优惠信息
				if(passRecord.getDiscount_times() != null && passRecord.getDiscount_times() > 0) {
					if(passRecord.getDiscount_times().intValue() == 1)
						record.put("line3", getDicountInfo(passRecord));
					else {
						String line3 = getDiscountListDes(getDiscoutList(passRecord));
						if(line3 != null && line3.length() > 0)
							record.put("line3", line3);
					}
				}
				
				//已缴费信息
				if(passRecord.getAlready_paid() != null && passRecord.getAlready_paid().doubleValue() > 0.0) {
					if(passRecord.getAlready_paid_times() != null && passRecord.getAlready_paid_times().intValue() == 1)
						record.put("line4", getSelfPayInfo(passRecord));
					else {
						String line4 = getSelfPayListDes(getTranscaList(passRecord));
						if(line4 != null && line4.length() > 0)
							record.put("line4", line4);
					}
				}
			}
			
			// For an exit with no entry whose entry was removed by hand, line5 reports who removed
			// it, the pass plate if any, the removed entry time and the removal time.
			if(passRecord.getEnter_time() == null && passRecord.getRemove_enter_time() != null) {
				//停车记录已被手工删除
				DateFormat df1 = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT,
						ServiceUtil.getServiceContext().getDateLocale());
				StringBuilder sbr = new StringBuilder(128);
				sbr.append(L.get("logDeleteParkingRecord", passRecord.getRemove_user_name())).append("! ");
				if(passRecord.getPass_plate() != null && passRecord.getPass_plate().length() > 0)
					sbr.append(L.get("entryPlateNumber")).append(": ").append(passRecord.getPass_plate()).append(", ");
				sbr.append(new StringBuilder(String.valueOf(L.get("labelEntryTime"))).append(": ").toString())
					.append(df1.format(passRecord.getRemove_enter_time()));
				if(passRecord.getRemove_op_time() != null)
					sbr.append(new StringBuilder(", ").append(L.get("labelDeleteTime")).append(": ").toString())
						.append(df1.format(passRecord.getRemove_op_time()));
				record.put("line5", sbr.toString());
			}
			
			if(canceled)//作废记录
				record.put("line6", L.get("tipRecordInvalidCauseCancel"));
			
			request.setAttribute("record", record);
			WebUtil.dispathTemplatePage("report/exitPassRecord", request, response);
			return;
		}
	}

	/**
	 * Builds the payment detail line from transactions, each formatted as "[method: amount, scene,
	 * time]", separated by <br> and prefixed by the labelPaymentDetails string. Transactions with
	 * pay_scene 0 and pay_method 0 or 1 are skipped. A null or empty list returns null, while a
	 * list whose entries are all skipped returns the prefix with nothing after it.
	 */
	private String getSelfPayListDes(List<CarparkTransaction> transactionList)
	{
		if(transactionList==null || transactionList.isEmpty()) return null;
		StringBuilder sbr = new StringBuilder(128);
		String separator = ", ";
		String lineBreak = "<br>";
		DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, ServiceUtil.getServiceContext().getDateLocale());	
		for(CarparkTransaction t : transactionList)
		{
			if(t.getPay_method()==0 && t.getPay_scene()==0) continue;
			if(t.getPay_method()==1 && t.getPay_scene()==0) continue;
			if(sbr.length()>0) sbr.append(lineBreak);
			sbr.append('[');
			String payMethod = ServiceUtil.getServiceContext().getDBConfigCache().getPayMethodMap().get(t.getPay_method());
			String payScene = ServiceUtil.getServiceContext().getDBConfigCache().getPaySceneMap().get(t.getPay_scene());
			sbr.append(payMethod).append(": ").append(t.getTran_money());
			if(payScene!=null && payScene.length() > 0)
			{
				 sbr.append(separator).append(payScene);
			}
			if(t.getTran_time()!=null)
			{
				sbr.append(separator);
				sbr.append(dateFormat.format(t.getTran_time()));
			}
			sbr.append(']');
		}
		String detail = sbr.toString();
		String text = new StringBuilder(String.valueOf(L.get("labelPaymentDetails"))).append(": ").append(detail).toString();
		return text;
	}

	/**
	 * Reads the transactions of this stay: same passport_number, same medium_type when the record
	 * has one, same enter_time, this project and carpark, and service_type 0, ordered by
	 * tran_time.
	 */
	private List<CarparkTransaction> getTranscaList(CarparkPassRecord record)
	{
		CommonDaoService daoService = ServiceUtil.getServiceContext().getService(CommonDaoService.class);	
		Integer projectId = ServiceUtil.getServiceContext().getProjectId();
		Integer carparkId = ServiceUtil.getServiceContext().getCarparkId();			
		List<CarparkTransaction> transactionList0 = null;
		SearchParam sp = new SearchParam();
		sp.addEQ("passport_number", record.getPassport_number());
		if(record.getMedium_type()!=null)
		{
			sp.addEQ("medium_type", record.getMedium_type());
		}
		sp.addEQ("enter_time", record.getEnter_time()).addEQ("project_id", projectId).addEQ("carpark_id", carparkId);
		sp.addEQ("service_type", 0);
		sp.setOrerbySql("tran_time");
		transactionList0 = daoService.selectList(sp, CarparkTransaction.class, null);
		return transactionList0;
	}

	/**
	 * Single-payment text built from the record: the method name and amount, or the paymentAmount
	 * string when no method name is cached. Scene and short-format time follow when present, all
	 * in brackets after the labelPaymentDetails prefix.
	 */
	private String getSelfPayInfo(CarparkPassRecord record)
	{
		DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, ServiceUtil.getServiceContext().getDateLocale());			
		StringBuilder sbr = new StringBuilder(128);
		String separator = ", ";	
		sbr.append(new StringBuilder(String.valueOf(L.get("labelPaymentDetails"))).append(": ").toString());
		sbr.append('[');
		String payMethod = ServiceUtil.getServiceContext().getDBConfigCache().getPayMethodMap().get(record.getAlready_paid_method());
		String payScene = ServiceUtil.getServiceContext().getDBConfigCache().getPaySceneMap().get(record.getAlready_paid_scene());
		if(payMethod!=null && payMethod.length()>0)
		{
			sbr.append(payMethod).append(": ").append(record.getAlready_paid());
		}
		else
		{
			sbr.append(L.get("paymentAmount")).append(": ").append(record.getAlready_paid());
		}
		if(payScene!=null && payScene.length() > 0)
		{
			 sbr.append(separator).append(payScene);
		}
		if(record.getAlready_paid_time()!=null)
		{
			sbr.append(separator).append(dateFormat.format(record.getAlready_paid_time()));
		}
		sbr.append(']');	
		return sbr.toString();
	}	

	/**
	 * Formats each discount as "[project name (value description), suffix]", joined by <br> after
	 * the labelDiscountDetails prefix. The suffix is normally the discount time. For the carpark's
	 * own merchant ("0" with the carpark merchant name), a null discount_source prints the carpark
	 * merchant name instead and source 0 prints nothing. A null or empty list returns null.
	 */
	private String getDiscountListDes(List<CarparkDiscountRecord> discountList)
	{
		if(discountList==null || discountList.isEmpty()) return null;
		
		StringBuilder sbr = new StringBuilder(128);
		String separator = ", ";
		String lineBreak = "<br>";
		DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, ServiceUtil.getServiceContext().getDateLocale());
	
		for(CarparkDiscountRecord d : discountList)
		{
			if(sbr.length()>0) sbr.append(lineBreak);
			sbr.append('[');
			sbr.append(d.getDiscount_project_name());
			if(d.getDiscount_method()!=null && d.getDiscount_value()!=null)
			{
				ApplicationService appService = ServiceUtil.getServiceContext().getService(ApplicationService.class);
				sbr.append(" ").append('(').append(appService.getDiscountValueDes(d.getDiscount_method(), d.getDiscount_value())).append(')');
			}
			if(d.getDiscount_merchant_no()!=null && d.getDiscount_merchant_no().length() > 0)
			{				
				if("0".equals(d.getDiscount_merchant_no()) && Constants.getCarparkDisocuntMerchantName().equals(d.getDiscount_merchant_name()))
				{
					// Source 1 and any other non-zero source both print the time, so within the
					// carpark-merchant case only source 0 suppresses the suffix.
					if(d.getDiscount_source()!=null)
					{	
						if(d.getDiscount_source()==1)
						{
							if(d.getDiscount_time()!=null)
							{
								sbr.append(separator);
								sbr.append(dateFormat.format(d.getDiscount_time()));
							}
						}
						else if(d.getDiscount_source()!=0)
						{
							if(d.getDiscount_time()!=null)
							{
								sbr.append(separator);
								sbr.append(dateFormat.format(d.getDiscount_time()));
							}
						}
					}
					else
					{
						sbr.append(separator);
						sbr.append(Constants.getCarparkDisocuntMerchantName());					
					}			
				}
				else 
				{		
					if(d.getDiscount_time()!=null)
					{
						sbr.append(separator);
						sbr.append(dateFormat.format(d.getDiscount_time()));
					}
				}				
			}
			sbr.append(']');			
		}
		
		String detail = sbr.toString();
		String text = new StringBuilder(String.valueOf(L.get("labelDiscountDetails"))).append(": ").append(detail).toString();
		return text;
	}

	/**
	 * Combines two queries. The first finds discounts from earlier stays with discount_method 3
	 * whose discount_value exceeds this stay's entry time, expressed in minutes after a fixed
	 * calendar instant. The second finds discounts recorded for this exact stay. Earlier-stay rows
	 * come first, and each group is ordered by discount_time.
	 */
	private List<CarparkDiscountRecord> getDiscoutList(CarparkPassRecord record)
	{
		List<CarparkDiscountRecord> discountList = null;	
		CommonDaoService daoService = ServiceUtil.getServiceContext().getService(CommonDaoService.class);	
		Integer projectId = ServiceUtil.getServiceContext().getProjectId();
		Integer carparkId = ServiceUtil.getServiceContext().getCarparkId();			
		Calendar calendar = Calendar.getInstance();
		// The reference instant is built in the default time zone, and minute holds the whole
		// minutes from it to the entry time. An entry 1,000 minutes after that instant keeps only
		// method-3 discounts with a value above 1000.
		calendar.set(2018, 0, 1, 0, 0, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		int minute = (int)TimeUnit.MILLISECONDS.toMinutes(record.getEnter_time().getTime() - calendar.getTimeInMillis());
			
		SearchParam sp = new SearchParam().addEQ("project_id", projectId).addEQ("carpark_id", carparkId);
		sp.addEQ("passport_number", record.getPassport_number());
		sp.addLT("enter_time", record.getEnter_time());
		sp.addEQ("discount_method", 3).addGT("discount_value", minute);
		sp.setOrerbySql("discount_time");
		if(record.getMedium_type()!=null)
		{
			sp.addEQ("medium_type", record.getMedium_type());
		}
		discountList = daoService.selectList(sp, CarparkDiscountRecord.class, null);
			
		sp = new SearchParam();		
		sp.addEQ("passport_number", record.getPassport_number());
		if(record.getMedium_type()!=null)
		{
			sp.addEQ("medium_type", record.getMedium_type());
		}
		sp.addEQ("enter_time", record.getEnter_time()).addEQ("project_id", projectId).addEQ("carpark_id", carparkId);
		sp.setOrerbySql("discount_time");
		List<CarparkDiscountRecord> l = daoService.selectList(sp, CarparkDiscountRecord.class, null);		
		// l is appended to the first list when that list has rows, and otherwise returned on its
		// own. Either list may come back null from selectList, in which case the method can return
		// null.
		if(l!=null && !l.isEmpty())
		{
			if(discountList!=null && !discountList.isEmpty())
			{
				discountList.addAll(l);
			}
			else
			{
				discountList = l;
			}
		}

		return discountList;
	}	

	/**
	 * Same layout as one getDiscountListDes entry, built from the discount fields stored on the
	 * pass record and prefixed with the labelDiscountDetails string.
	 */
	private String getDicountInfo(CarparkPassRecord record)
	{
		DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, ServiceUtil.getServiceContext().getDateLocale());		
		StringBuilder sbr = new StringBuilder(128);
		String separator = ", ";
		
		sbr.append(new StringBuilder(String.valueOf(L.get("labelDiscountDetails"))).append(": ").toString());
		sbr.append('[');
		sbr.append(record.getDiscount_project_name());
		if(record.getDiscount_method()!=null && record.getDiscount_value()!=null)
		{
			ApplicationService appService = ServiceUtil.getServiceContext().getService(ApplicationService.class);
			sbr.append(' ').append('(').append(appService.getDiscountValueDes(record.getDiscount_method(), record.getDiscount_value())).append(')');
		}
		if(record.getDiscount_merchant_no()!=null && record.getDiscount_merchant_no().length() > 0)
		{				
			if("0".equals(record.getDiscount_merchant_no()) && Constants.getCarparkDisocuntMerchantName().equals(record.getDiscount_merchant_name()))
			{
				if(record.getDiscount_source()!=null)
				{	
					if(record.getDiscount_source()==1)
					{
						if(record.getDiscount_time()!=null)
						{
							sbr.append(separator);
							sbr.append(dateFormat.format(record.getDiscount_time()));
						}
					}
					else if(record.getDiscount_source()!=0)
					{
						if(record.getDiscount_time()!=null)
						{
							sbr.append(separator);
							sbr.append(dateFormat.format(record.getDiscount_time()));
						}
					}
				}
				else
				{
					sbr.append(separator);
					sbr.append(Constants.getCarparkDisocuntMerchantName());					
				}			
			}
			else 
			{		
				if(record.getDiscount_time()!=null)
				{
					sbr.append(separator);
					sbr.append(dateFormat.format(record.getDiscount_time()));
				}
			}				
		}
		sbr.append(']');	
		return sbr.toString();
	}

	/**
	 * Returns null unless both period start dates exist. All amounts print as MONEY_ZERO when
	 * null.
	 */
	private String getPeriodChageInfo(CarparkPassRecord record)
	{
		if(record.getPeriod_multi_start()==null || record.getNext_period_multi_start()==null)	return null;
		StringBuilder sbr = new StringBuilder(128);
		String separator = ", ";
		
		DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, ServiceUtil.getServiceContext().getDateLocale());		
		sbr.append(L.get("labelPeriodStart")).append(": ").append(df.format(record.getPeriod_multi_start()));
		
		
		sbr.append(separator).append(L.get("labelReceivedBefore")).append(": ").append(ServiceUtil.getMoneyStr(record.getPeriod_multi_received()==null?Constants.MONEY_ZERO:record.getPeriod_multi_received()));
		// Equal start times mean no new period began, so the received amount is followed by the
		// cumulative amount and then this stay's offer. Different start times show the offer, the
		// new start and the new accumulation instead.
		if(record.getPeriod_multi_start().getTime()!=record.getNext_period_multi_start().getTime())
		{
			sbr.append(separator).append(L.get("labelThisParkingOffer")).append(": ").append(ServiceUtil.getMoneyStr(record.getPeriod_multi_free()==null?Constants.MONEY_ZERO:record.getPeriod_multi_free()));		
			sbr.append(separator).append(L.get("labelNewPeriodBegin")).append(": ").append(df.format(record.getNext_period_multi_start()));
		
			sbr.append(separator).append(L.get("labelNewPeriodAccumulation")).append(": ").append(ServiceUtil.getMoneyStr(record.getNext_period_multi_cur()==null?Constants.MONEY_ZERO:record.getNext_period_multi_cur()));
		}
		else
		{
			sbr.append(separator).append(L.get("labelThisTimeCumulative")).append(": ").append(ServiceUtil.getMoneyStr(record.getNext_period_multi_cur()==null?Constants.MONEY_ZERO:record.getNext_period_multi_cur()));
			sbr.append(separator).append(L.get("labelThisParkingOffer")).append(": ").append(ServiceUtil.getMoneyStr(record.getPeriod_multi_free()==null?Constants.MONEY_ZERO:record.getPeriod_multi_free()));	
		}
		String text = sbr.toString();
		return text;
	}	

	/**
	 * Builds line1. It starts with the charge, then adds the period discount, discount, toll-house
	 * payment, exit cash and deduction whenever each is above zero. If none of the last three is
	 * positive, a zero payment is shown. With an entry time, it adds the charge duration and, when
	 * charging started at a different time than entry, the charge start and take_plate_number.
	 */
	private String getChageInfo(CarparkPassRecord record, String[] lineTip)
	{		
		StringBuilder sbr = new StringBuilder(128);
		String separator = ", ";
		sbr.append(L.get("parkingCharge")).append(": ");
		BigDecimal should = record.getExit_should_charge();
		if(should==null) should = Constants.MONEY_ZERO;
		sbr.append(ServiceUtil.getMoneyStr(should));

		BigDecimal periodFree = record.getPeriod_multi_free();
		if(periodFree!=null && periodFree.doubleValue() > 0) 
		{
			sbr.append(separator).append(L.get("labelPeriodDiscount")).append(": ");
			sbr.append(ServiceUtil.getMoneyStr(periodFree));
		}
		if(record.getDiscount_money()!=null && record.getDiscount_money().doubleValue() > 0)
		{
			sbr.append(separator).append(L.get("labelDiscount")).append(": ").append(ServiceUtil.getMoneyStr(record.getDiscount_money()));
		}
		boolean hasPaid = false;
		if(record.getAlready_paid()!=null && record.getAlready_paid().doubleValue() > 0)
		{
			sbr.append(separator).append(L.get("tollHousePayment")).append(": ").append(ServiceUtil.getMoneyStr(record.getAlready_paid()));
			hasPaid = true;
		}
		if(record.getCash_pay()!=null && record.getCash_pay().doubleValue() > 0)
		{
			sbr.append(separator).append(L.get("labelExitCash")).append(": ").append(ServiceUtil.getMoneyStr(record.getCash_pay()));
			hasPaid = true;
		}
		if(record.getDeduct_money()!=null && record.getDeduct_money().doubleValue() > 0)
		{
			sbr.append(separator).append(L.get("labelExitDeduction")).append(": ").append(ServiceUtil.getMoneyStr(record.getDeduct_money()));
			hasPaid = true;
		}
		if(!hasPaid)
		{
			sbr.append(separator).append(L.get("labelPayment")).append(": ").append(ServiceUtil.getMoneyStr(Constants.MONEY_ZERO));
		}
		if(record.getEnter_time()!=null)
		{
			if(record.getExit_fee_time_length()!=null)
			{
				ApplicationService appService = ServiceUtil.getServiceContext().getService(ApplicationService.class);
				sbr.append("; ").append(L.get("chargeTime")).append(": ");
				sbr.append(appService.getTimeLenDes(record.getExit_fee_time_length()));
				if(record.getExit_fee_start_time()!=null && record.getExit_fee_start_time().getTime()!=record.getEnter_time().getTime())
				{
					DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, ServiceUtil.getServiceContext().getDateLocale());
					sbr.append(separator).append(L.get("chargeStart")).append(": ").append(df.format(record.getExit_fee_start_time()));
					if(record.getTake_plate_number()!=null && record.getTake_plate_number().length() > 0)
					{
						sbr.append(" (").append(record.getTake_plate_number()).append(")");
					}
				}
			}
			// The temporary-space tip goes out through lineTip[0] when take_plate_number and
			// take_enter_time are both present. The caller passes a fresh one-element array for
			// this.
			if(record.getTake_plate_number()!=null && record.getTake_plate_number().length() > 0 && record.getTake_enter_time() != null)
			{
				DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, ServiceUtil.getServiceContext().getDateLocale());
				String tipText = L.get("temporarySpacesCharged", df.format(record.getTake_enter_time()), record.getTake_plate_number());
				lineTip[0] = tipText;
			}			
		}
		return sbr.toString();
	}

	/**
	 * Builds the vehicle summary: passport type, car type, plate colour, expiry date, balance for
	 * pass_type 1, pass-state text, owner with address in brackets, car colour, logo and exit
	 * remark. Pass state 1 uses forbitExit here instead of the entry pages' key.
	 */
	private String getCarInfo(CarparkPassRecord record)
	{
		StringBuilder sbr = new StringBuilder(128);
		String separator = ", ";
		sbr.append(record.getPassport_type_name());
		if(record.getExit_car_type_name()!=null && record.getExit_car_type_name().length() > 0)
		{
			sbr.append(separator).append(record.getExit_car_type_name());
		}		
		if(record.getPlate_color()!=null && record.getPlate_color().length() > 0)
		{
			sbr.append(separator).append(record.getPlate_color());
		}
		if(record.getExit_valid_date()!=null)
		{
			sbr.append(separator);
			DateFormat df2 = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, ServiceUtil.getServiceContext().getDateLocale());
			sbr.append(new StringBuilder(String.valueOf(L.get("expiryDate"))).append(": ").toString()).append(df2.format(record.getExit_valid_date()));
		}
		if(record.getPass_type()!=null && record.getPass_type()==1 && record.getExit_balance()!=null)
		{
			sbr.append(separator);
			sbr.append(new StringBuilder(String.valueOf(L.get("balance"))).append(": ").toString()).append(record.getExit_balance());
		}
		String text = "";
		Integer pass_state_value = record.getPass_state_value();
		if(pass_state_value != null && pass_state_value > 0)
		{
			if(pass_state_value == 6)
			{
				text = L.get("blacklistCar");
			}
			else if(pass_state_value == 7)
			{
				text = L.get("notEnabled");		
			}
			else if(pass_state_value == 8)
			{
				text = L.get("disabled");					
			}
			else if(pass_state_value == 4)
			{
				text = L.get("monthlyPassExpired");		
			}
			else if(pass_state_value == 1)
			{
				text = L.get("forbitExit");		
			}
		}	
		if(text!=null && text.length() > 0)
		{
			sbr.append(separator).append(text);
		}
		if(record.getCar_owner_name()!=null && record.getCar_owner_name().length() > 0)
		{
			sbr.append(separator);
			sbr.append(L.get("carOwner")).append(": ").append(record.getCar_owner_name());
			if(record.getCar_owner_addr()!=null && record.getCar_owner_addr().length() > 0)
			{
				sbr.append(' ');
				sbr.append('[').append(record.getCar_owner_addr()).append(']');
			}
		}
		if(record.getCar_color()!=null && record.getCar_color().length() > 0)
		{
			sbr.append(separator);
			sbr.append(record.getCar_color());
		}
		if(record.getCar_logo()!=null && record.getCar_logo().length() > 0)
		{
			// The separator before the logo is written only when there is no car colour, so a
			// colour and a logo appear next to each other with nothing between them.
			if(record.getCar_color()==null || record.getCar_color().length() == 0) sbr.append(separator);
			sbr.append(record.getCar_logo());
		}
		if(record.getExit_time()!=null && record.getExit_remark()!=null && record.getExit_remark().length()> 0)
		{
			sbr.append(separator).append(record.getExit_remark());
		}
		return sbr.toString();
	}

	/**
	 * Returns one exception text, checking in this order: exit lane state 1 to 3; exit recognised
	 * plate (or OBU plate) differing from the exit plate; no entry time; entry and exit plates
	 * differing; entry recognised plate differing from the entry plate; entry lane state 1 to 3.
	 * If none applies, exitDetialLabel1 is returned. Example: entry AB12 and exit AB13, with the
	 * exit matching its recognised plate and no lane faults, gives exitDetialLabel5.
	 */
	private String getExceptionInfo(CarparkPassRecord record)
	{
		Integer lanState = record.getExit_lan_state();
		
		if(lanState != null)
		{
			if(lanState == 1)
			{
				return L.get("exitDetialLabel7");
			}
			else if(lanState == 2)
			{
				return L.get("exitDetialLabel8");				
			}
			else if(lanState == 3)
			{
				return L.get("exitDetialLabel9");				
			}
		}	
		String exitEqplate = record.getExit_reg_plate();
		if(exitEqplate == null || exitEqplate.length() == 0)
		{
			exitEqplate = record.getExit_obu_plate();
		}		
		String exitPlate = record.getExit_plate();
		if(exitPlate == null) exitPlate = "";
		if(exitEqplate!=null && exitEqplate.length() > 0 && !exitEqplate.equals(exitPlate))
		{
			return L.get("exitDetialLabel10");
		}
		if(record.getEnter_time() == null)
		{
			return L.get("exitDetialLabel6");			
		}
		String enterPlate = record.getEnter_plate();
		if(enterPlate == null) enterPlate = "";
		if(!enterPlate.equals(exitPlate))
		{
			return L.get("exitDetialLabel5");							
		}
		String enterEqplate = record.getEnter_reg_plate();
		if(enterEqplate == null || enterEqplate.length() == 0)
		{
			enterEqplate = record.getEnter_obu_plate();
		}		
		if(enterEqplate!=null && enterEqplate.length() > 0 && !enterEqplate.equals(enterPlate))
		{
			return L.get("exitDetialLabel11");							
		}		
		
		lanState = record.getEnter_lan_state();
		if(lanState != null)
		{
			if(lanState == 1)
			{
				return L.get("exitDetialLabel4");				
			}
			else if(lanState == 2)
			{
				return L.get("exitDetialLabel3");				
			}
			else if(lanState == 3)
			{
				return L.get("exitDetialLabel2");				
			}
		}
		return L.get("exitDetialLabel1");				
	}

	/**
	 * Stay length for the detail page: noEntryRecord when there is no entry, an empty string when
	 * there is no exit, and otherwise getTimeLenDes of the whole minutes. Unlike the list view,
	 * there is no clamp at zero and no under-one-minute text.
	 */
	private String getParkingTimeLen(CarparkPassRecord cpr) {
		if(cpr.getEnter_time() == null)
			return L.get("noEntryRecord");
		if(cpr.getExit_time() == null) 
			return "";
		
		ApplicationService appService = (ApplicationService) ServiceUtil.getServiceContext().getService(ApplicationService.class);
		int time_len = (int) TimeUnit.MILLISECONDS.toMinutes(cpr.getExit_time().getTime() - cpr.getEnter_time().getTime());
		return appService.getTimeLenDes(time_len);
	}

	/**
	 * Exit source text. It is null when the vehicle has not exited, and the cardNo string with the
	 * passport number when the exit has no plate; otherwise it follows exit_plate_source. Codes 2
	 * and 4 append [labelModified] or [labelFuzzyMatch] to plate_label[0] and report the
	 * recognised or OBU plate. Code 2 falls back to exitManualPass, while code 4 and unknown codes
	 * return null.
	 */
	private String getExitPassInfo(CarparkPassRecord cpr, String[] plate_label) {
		
		if(cpr.getExit_time() == null) 
			return null;	
		if(cpr.getExit_plate() == null || cpr.getExit_plate().length() == 0) {
			return L.get("cardNo") + ": "+ cpr.getPassport_number();
		}
		
		Integer exit_plate_source = cpr.getExit_plate_source();
		if(exit_plate_source == null)
			return null;
		
		if(exit_plate_source == 0) 
			return L.get("labelExitRecognition");
		if(exit_plate_source == 1) 
			return L.get("exitManualPass");
		if(exit_plate_source == 3)
			return "ETC";
		if(exit_plate_source == 2) {
			plate_label[0] = plate_label[0] + " [" +  L.get("labelModified") + "]";
			String exit_reg_plate = cpr.getExit_reg_plate();
			if(exit_reg_plate != null && exit_reg_plate.length() > 0) {
				return L.get("labelRecognition") + ": " + exit_reg_plate;
			} 
			String exit_obu_plate = cpr.getExit_obu_plate();
			if(exit_obu_plate != null && exit_obu_plate.length() > 0) {
				return "ETC: " + exit_obu_plate;
			}
			return L.get("exitManualPass");
		}
		if(exit_plate_source == 4) {
			plate_label[0] = plate_label[0] + " [" +  L.get("labelFuzzyMatch") + "]";
			String exit_reg_plate = cpr.getExit_reg_plate();
			if(exit_reg_plate != null && exit_reg_plate.length() > 0) {
				return L.get("labelRecognition") + ": " + exit_reg_plate;
			} 
			String exit_obu_plate = cpr.getExit_obu_plate();
			if(exit_obu_plate != null && exit_obu_plate.length() > 0) {
				return "ETC: " + exit_obu_plate;
			}
		}
			
		return null;
	}

	/**
	 * Entry counterpart: noEntryRecord without an entry time, an empty string without a plate, and
	 * null for a null source. Code 2 appends the modifying user's name, or the labelManualModify
	 * string, to the plate label; code 4 appends the fuzzy-match tag. Both then report the
	 * recognised or OBU plate, and only code 2 falls back to entryManualPass.
	 */
	private String getEnterPassInfo(CarparkPassRecord cpr, String[] plate_label) {
		if(cpr.getEnter_time() == null) 
			return L.get("noEntryRecord");	
		if(cpr.getEnter_plate() ==null || cpr.getEnter_plate().length() == 0) {
			return "";
		}
		
		Integer enter_plate_source = cpr.getEnter_plate_source();
		if(enter_plate_source == null)
			return null;
		
		if(enter_plate_source == 0) 
			return L.get("labelEntryRecognition");
		if(enter_plate_source == 1) 
			return L.get("entryManualPass");
		if(enter_plate_source == 3)
			return "ETC";
		if(enter_plate_source == 2) {
			String label = plate_label[0];
			if(cpr.getEnter_plate_modify_user_name() != null &&  cpr.getEnter_plate_modify_user_name().length() > 0) {
				label = label + "["+cpr.getEnter_plate_modify_user_name() + " "+L.get("labelModified")+"]";
			} else {
				label = label + "["+L.get("labelManualModify")+"]";
			}
			plate_label[0] = label;
			String enter_reg_plate = cpr.getEnter_reg_plate();
			if(enter_reg_plate != null && enter_reg_plate.length() > 0) {
				return L.get("labelRecognition") + ": " + enter_reg_plate;
			}
			String enter_obu_plate = cpr.getEnter_obu_plate();
			if(enter_obu_plate != null && enter_obu_plate.length() > 0) {
				return "ETC: " + enter_obu_plate;
			}
			return L.get("entryManualPass");
		}
		if(enter_plate_source == 4) {
			plate_label[0] = plate_label[0] + " [" +  L.get("labelFuzzyMatch") + "]";
			String enter_reg_plate = cpr.getEnter_reg_plate();
			if(enter_reg_plate != null && enter_reg_plate.length() > 0) {
				return L.get("labelRecognition") + ": " + enter_reg_plate;
			} 
			String enter_obu_plate = cpr.getEnter_obu_plate();
			if(enter_obu_plate != null && enter_obu_plate.length() > 0) {
				return "ETC: " + enter_obu_plate;
			}
		}
		return null;
	}

	@Permission(value = "[{menuWebQueryAndStatistics}] - [{menuWebRecordQuery}] - [{menuVehicleDepartureRecord}] - "
			+ "({permissionExport})")
	@Path(value = "/exportExitPassRecord.action")
	public void exportExitPassRecord(HttpServletRequest request,
			HttpServletResponse response) throws Exception { 	 	
		// Sets export and reuses queryExitPassRecord. For the CSV to be written there, op must be
		// non-null and neither query nor queryTotalMoney.
		request.setAttribute("export", Boolean.TRUE);
		queryExitPassRecord(request, response);
	}

	@LeftMenu(order=314, name="{menuManualOpenGateRecord}", parent_name="{menuWebRecordQuery}")
	@Permission(value = "[{menuWebQueryAndStatistics}] - [{menuWebRecordQuery}] - [{menuManualOpenGateRecord}] - "
			+ "({permissionQuery})")
	@Path(value = "/queryManualOpenPoleRecord.action")
	public void queryManualOpenPoleRecord(HttpServletRequest request,
			HttpServletResponse response) throws Exception { 	 	
		// The query and export paths, titles and reason list are request attributes read by the
		// shared report/illegalPassRecord template. hasExportPermission is checked against the
		// export path. Reason codes 0 and 1 carry the two opening-method strings, and record_type
		// 0 selects this page's records.
		request.setAttribute("queryPath", "/manage/queryManualOpenPoleRecord.action");
		request.setAttribute("exportPath", "/manage/exportManualOpenPoleRecord.action");
		request.setAttribute("reasonTitle", L.get("operationMode"));
		request.setAttribute("reasonSelectAll", L.get("allOperationModes"));		
		request.setAttribute("hasExportPermission", 
				WebUtil.hasPermission(request,(String) request.getAttribute("exportPath") ));
		
		List<KeyValueEntry<String, String>> list = new LinkedList<>();
	
		list.add(new KeyValueEntry<String, String>("0", L.get("softwareButtonOpenGate")));
		list.add(new KeyValueEntry<String, String>("1", L.get("remoteControlOpenGate")));	
		
		request.setAttribute("reasonsList", list);
		hadleIllagePassRecord(0,request, response);
	}

	@Permission(value = "[{menuWebQueryAndStatistics}] - [{menuWebRecordQuery}] - [{menuManualOpenGateRecord}] - "
			+ "({permissionExport})")
	@Path(value = "/exportManualOpenPoleRecord.action")
	public void exportManualOpenPoleRecord(HttpServletRequest request, HttpServletResponse response) throws Exception { 	 	
		request.setAttribute("export", Boolean.TRUE);
		hadleIllagePassRecord(0, request, response);
	}

	@LeftMenu(order=315, name="{menuQuickReleaseRecord}", parent_name="{menuWebRecordQuery}")
	@Permission(value = "[{menuWebQueryAndStatistics}] - [{menuWebRecordQuery}] - [{menuQuickReleaseRecord}] - "
			+ "({permissionQuery})")
	@Path(value = "/querySpecialCarPassRecord.action")
	public void querySpecialCarPassRecord(HttpServletRequest request,
			HttpServletResponse response) throws Exception { 	 	
		// Uses the same template as the manual-opening page but with record_type 1. The reason
		// options are the cached attributes of type 4, keyed by attribute_key.
		request.setAttribute("queryPath", "/manage/querySpecialCarPassRecord.action");
		request.setAttribute("exportPath", "/manage/exportSpecialCarPassRecord.action");
		request.setAttribute("reasonTitle", L.get("labelType"));
		request.setAttribute("reasonSelectAll", L.get("allTypes"));
		
		request.setAttribute("hasExportPermission", 
				WebUtil.hasPermission(request,(String) request.getAttribute("exportPath") ));
		
		List<KeyValueEntry<String, String>> list = new LinkedList<>();
	
		Map<Integer, Map<String, CarparkAttribute>> attrTypeMap = ServiceUtil.getServiceContext().getDBConfigCache().getAttributeTypeMap();
		if(attrTypeMap != null) {
			// attribute type 4 holds the quick release types
			Map<String, CarparkAttribute> attrMap  = attrTypeMap.get(4);
			if(attrMap!=null) {
				for(CarparkAttribute attr : attrMap.values()) {
					list.add(new KeyValueEntry<String, String>(attr.getAttribute_key(), attr.getAttribute_value()));
				}
			}
		}
		
		request.setAttribute("reasonsList", list);
		hadleIllagePassRecord(1,request, response);
	}

	@Permission(value = "[{menuWebQueryAndStatistics}] - [{menuWebRecordQuery}] - [{menuQuickReleaseRecord}] - "
			+ "({permissionExport})")
	@Path(value = "/exportSpecialCarPassRecord.action")
	public void exportSpecialCarPassRecord(HttpServletRequest request, HttpServletResponse response) throws Exception { 	 	
		request.setAttribute("export", Boolean.TRUE);
		hadleIllagePassRecord(1, request, response);
	}

	/**
	 * Shared handler for the two illegal-pass pages. record_type is added as an equality filter to
	 * every query and export, and it also picks the page title: 1 gives titleQuickReleaseRecord,
	 * and anything else gives titleManualOpenGateRecord. As in the other handlers, export needs a
	 * non-null op.
	 */
	private void hadleIllagePassRecord(int record_type,HttpServletRequest request,
			HttpServletResponse response) throws Exception{
		String op = request.getParameter("op");
		if(op == null) {
			request.setAttribute("select2Language", WebUtil.getSelect2Language());
			request.setAttribute("dataTableLanguage", WebUtil.getDataTableLanguage());
			
			Map<String, CarparkHost> hosMap = ServiceUtil.getServiceContext().getDBConfigCache().getHostsMap();
			request.setAttribute("hosMap", hosMap);
			
			Integer project_id = ServiceUtil.getServiceContext().getProjectId();
			Integer carpark_id = ServiceUtil.getServiceContext().getCarparkId();
			CommonDaoService commonDaoService = (CommonDaoService) ServiceUtil.getServiceContext().getService(CommonDaoService.class);
			List<CarparkUser> userList = commonDaoService.selectList(new SearchParam()
					.addINList("role_no", new String[] {"1", "2"})
					.addEQ("project_id", project_id)
					.addEQ("carpark_id", carpark_id)
					.setOrerbySql("role_no DESC,user_code"),
					CarparkUser.class,null);
			request.setAttribute("userList", userList);
			Calendar calendar = Calendar.getInstance();
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			request.setAttribute("endTime", dateFormat.format(calendar.getTime()));
			calendar.set(Calendar.SECOND,0);
			calendar.set(Calendar.MINUTE,0);
			calendar.set(Calendar.HOUR_OF_DAY,0);
			calendar.set(Calendar.MILLISECOND,0);
			
			request.setAttribute("startTime", dateFormat.format(calendar.getTime()));
			
			Map<String, CarparkChannel> channelMap = ServiceUtil.getServiceContext().getDBConfigCache().getChannelsMap();
			if(channelMap != null) {
				request.setAttribute("channelMap", channelMap);
			}
			
			Map<String, CarparkArea> areaMap = ServiceUtil.getServiceContext().getDBConfigCache().getAreasMap();
			if(areaMap != null) {
				request.setAttribute("areaMap", areaMap);
			}
			
			
			WebUtil.showMainContentWithHead(record_type == 1?L.get("titleQuickReleaseRecord"):L.get("titleManualOpenGateRecord"),
					"report/illegalPassRecord", request, response);	
			return;
		}
		// Filters are an inclusive pass_time range, comma-list filters on area, lane, host, reason
		// and operator, and the fixed record_type.
		if("query".equals(op) || request.getAttribute("export") != null) {
			CommonDaoService commonDaoService = (CommonDaoService) ServiceUtil.getServiceContext().getService(CommonDaoService.class);
			SearchParam sp = new SearchParam(commonDaoService.getTableName(CarparkIllegalPassRecord.class));
			
			String start_pass_time = request.getParameter("start_pass_time");
			String end_pass_time   = request.getParameter("end_pass_time");
			if(start_pass_time != null && start_pass_time.length() > 0)
				sp.addGTE("pass_time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(start_pass_time));
			
			if(end_pass_time != null && end_pass_time.length() > 0)
				sp.addLTE("pass_time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(end_pass_time));
			
			setMutiSelect(sp,"area_no", request.getParameter("area_no"),String.class);
			setMutiSelect(sp,"channel_no", request.getParameter("channel_no"),String.class);
			setMutiSelect(sp,"host_no", request.getParameter("host_no"),String.class);
			setMutiSelect(sp,"reason_code", request.getParameter("reason_code"),String.class);
			setMutiSelect(sp,"op_user_code", request.getParameter("op_user_code"),String.class);
			sp.addEQ("record_type",record_type);
			
			if("query".equals(op)) {
				String defualtOrderBy = "pass_time desc";
				String sortBy = WebUtil.getOrderBy(request, defualtOrderBy);
				sp.setOrder_by(sortBy);
				Pagination pagination = WebUtil.getPagination(request);
				List<Map<String, Object>> dataList = commonDaoService.selectList(sp, pagination);
				
				List<Map<String, Object>> resultList = new ArrayList<Map<String, Object>>(dataList == null ? 0:dataList.size()); 
				if(dataList != null && !dataList.isEmpty()) {
					DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM,
							ServiceUtil.getServiceContext().getDateLocale());
					for(Map<String, Object> data : dataList) {
	
						String pic_path = (String) data.get("pic_path");
						String hostNo = (String) data.get("host_no");
						data.put("pic_path", getPicUri(request.getContextPath(), pic_path, hostNo, true));
						
						Date pass_time = (Date) data.get("pass_time");
						if(pass_time != null) {
							data.put("pass_time", dateFormat.format(pass_time));
						}
						String pass_plate = (String) data.get("pass_plate");
						if(pass_plate != null && pass_plate.length() > 0 ) {
							// The stored placeholder plate ManualPlateNumber and a null plate are
							// both sent as an empty string.
							if("ManualPlateNumber".equals(pass_plate)) {
								pass_plate = null;
							}
						}
						if(pass_plate == null)
							pass_plate = "";
						data.put("pass_plate", pass_plate);
						resultList.add(data);
					}
				}
				WebUtil.printTableListJson(request, response, resultList, pagination.getRecordsCount());
			} else {
				Map<String, String> headAtrrMap = new LinkedHashMap<>();
				headAtrrMap.put("pass_time", L.get("operationTime"));
				headAtrrMap.put("channel_name", L.get("labelLane"));
				headAtrrMap.put("area_name", L.get("labelParkingArea"));
				// The header of the description column follows record_type: labelType for type 1,
				// operationMode otherwise.
				headAtrrMap.put("description", record_type == 1 ? L.get("labelType") : L.get("operationMode"));
				headAtrrMap.put("host_name", L.get("operationHost"));
				headAtrrMap.put("op_user_name", L.get("labelOperator"));
				
				ExportService exportService = (ExportService) ServiceUtil.getServiceContext().getService(ExportService.class);	
				response.setContentType("text/plain; charset="+ServiceUtil.getServiceContext().getLocaleCharacterEncoding());
				response.setCharacterEncoding(ServiceUtil.getServiceContext().getLocaleCharacterEncoding());
				SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
				response.addHeader("Content-Disposition","attachment;filename=record_"+ df.format(new Date()) + ".csv");
				response.setHeader("Pragma", "No-cache");
				response.setHeader("Cache-Control", "no-cache");
			    response.setDateHeader("Expires", 0);
			    
				PrintWriter out = response.getWriter();
				try{
					exportService.exportIllegalRecordCsv(sp, headAtrrMap, out);
				} finally {
					out.close();
				}
			}
		} else if("showDetail".equals(op)) {
			// The detail view needs a numeric id. An unknown id gets 404notfound; otherwise
			// pic_path is converted into a URI on the record's host.
			Long id = Long.valueOf(request.getParameter("id"));
			CommonDaoService commonDaoService = (CommonDaoService) ServiceUtil.getServiceContext().getService(CommonDaoService.class);
			SearchParam sp = new SearchParam(commonDaoService.getTableName(CarparkIllegalPassRecord.class));
			sp.addEQ("id", id);
			Map<String, Object> record = commonDaoService.selectOne(sp);
			if(record == null) { //记录不存在
				WebUtil.printFinshHtml(response, "404notfound");
				return;
			}
			
			String pic_path = (String) record.get("pic_path");
			String hostNo = (String) record.get("host_no");
			record.put("pic_path", getPicUri(request.getContextPath(), pic_path, hostNo, true));

			request.setAttribute("record", record);
			WebUtil.dispathTemplatePage("report/illegalPassRecord", request, response);
		}
	}	

	@Permission("[{menuWebQueryAndStatistics}] - [{menuWebRecordQuery}] - [{meunuDiscountRecord}] - ({permissionQuery})")
	@LeftMenu(name = "{meunuDiscountRecord}", parent_name = "{menuWebRecordQuery}", order = 316)
	@Path("/queryCarDiscountRecord.action")
	public void queryCarDiscountRecord(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		// Discount-record page. op null renders the page with today's range, the users of this
		// project and carpark and the cached discount projects. obtianProUsers returns project and
		// user choices for one merchant, query prints a page, and export writes CSV.
		String op = request.getParameter("op");
		if (op == null) {
			request.setAttribute("select2Language", WebUtil.getSelect2Language());
			request.setAttribute("dataTableLanguage",
					WebUtil.getDataTableLanguage());
			Calendar cl = Calendar.getInstance();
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
			// Unlike on the exit page, operators here are not limited by role_no.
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
				return;
			}
			CommonDaoService commonDaoService = (CommonDaoService) ServiceUtil
					.getServiceContext().getService(CommonDaoService.class);
			List<KeyValueEntry<String, String>> proList = new LinkedList<KeyValueEntry<String, String>>();
			List<KeyValueEntry<String, String>> userList = new LinkedList<KeyValueEntry<String, String>>();
			// Merchant "0" stands for the carpark itself: the cached discount projects plus the
			// fixed certificates_free entry, and the CarparkUser rows selected with no project or
			// carpark filter. Any other merchant number gives that merchant's own users and coupon
			// projects.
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

			// palte_number is the column and parameter name as stored. The search text is
			// uppercased with ASCII and full-width spaces removed, and it is dropped when nothing
			// is left.
			if (palte_number != null && (palte_number = palte_number.trim()).length() > 0) {
				String plateKey = palte_number.toUpperCase();
				// 空格
				plateKey = plateKey.replaceAll(" ", "");
				plateKey = plateKey.replaceAll("　", "");
				if (plateKey.length() > 0) {
					sp.addLike("palte_number", plateKey);
				}
			}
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
				// The merchant name is matched with like, while project, operator and
				// discount_source are exact. discount_source must be numeric, or Integer.valueOf
				// throws.
				sp.addLike("discount_merchant_name", discount_merchant_name);
			}
			if (discount_source != null
					&& (discount_source = discount_source.trim()).length() > 0) {
				sp.addEQ("discount_source", Integer.valueOf(discount_source));
			}
			if ("query".equals(op)) {
				String defualtOrderBy = "discount_time desc";
				String sortBy = WebUtil.getOrderBy(request, defualtOrderBy);
				sp.setOrder_by(sortBy);
				Pagination p = WebUtil.getPagination(request);

				List<Map<String, Object>> dataList = commonDaoService
						.selectList(sp, p);

				List<Map<String, Object>> resultList = new ArrayList<Map<String, Object>>(
						dataList == null ? 0 : dataList.size());
				// Only discount_time, enter_time and exit_time are rewritten, and each only when
				// it is not null.
				if (dataList != null && !dataList.isEmpty()) {
					DateFormat dfx = DateFormat.getDateTimeInstance(
							DateFormat.MEDIUM, DateFormat.MEDIUM, ServiceUtil
									.getServiceContext().getDateLocale());
					Date discount_time;
					Date enter_time;
					Date exit_time;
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
				// The duration header appends the labelMinutes string in brackets to name its
				// unit.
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
				response.addHeader("Content-Disposition",
						new StringBuilder("attachment;filename=discount_")
								.append(fileTimeFormat.format(new Date()))
								.append(".csv").toString());

				response.setHeader("Pragma", "No-cache");
				response.setHeader("Cache-Control", "no-cache");
				response.setDateHeader("Expires", 0);
				PrintWriter out = response.getWriter();
				try {

					// The CSV uses the locale encoding set above and is named discount_ plus a
					// 14-digit stamp.
					exportService.exportDiscountRecordCsv(sp, headAtrrMap, out);

				} finally {

					out.close();
				}

			}
		}

	}

	@Permission("[{menuWebQueryAndStatistics}] - [{menuWebRecordQuery}] - [{meunuDiscountRecord}] - ({permissionExport})")
	@Path("/exportCarDiscountRecord.action")
	public void exportCarDiscountRecord(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		request.setAttribute("export", Boolean.TRUE);
		// 导出
		queryCarDiscountRecord(request, response);

	}

	@Permission("[{menuWebQueryAndStatistics}] - [{menuWebRecordQuery}] - [{menuLicensePlateRecognitionLog}] - ({permissionQuery})")
	@LeftMenu(name = "{menuLicensePlateRecognitionLog}", parent_name = "{menuWebRecordQuery}", order = 317)
	@Path(value = "/queryCarPlateRegLog.action")
	public void queryCarPlateRegLog(HttpServletRequest request, HttpServletResponse response) throws Exception {
		String op = request.getParameter("op");
		if (op == null) { // show query page
			request.setAttribute("select2Language", WebUtil.getSelect2Language());
			request.setAttribute("dataTableLanguage", WebUtil.getDataTableLanguage());
			Calendar cl = Calendar.getInstance();
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			request.setAttribute("endTime", df.format(cl.getTime())); // now
			cl.set(Calendar.SECOND, 0);  // second 0
			cl.set(Calendar.MINUTE , 0); // minute 0
			cl.set(Calendar.HOUR_OF_DAY , 0); // hour 0
			cl.set(Calendar.MILLISECOND , 0); // millisecond 0
			request.setAttribute("startTime", df.format(cl.getTime())); // today 00:00:00
			
			Map<String , CarparkHost> hosMap =  ServiceUtil.getServiceContext().getDBConfigCache().getHostsMap();
			request.setAttribute("hosMap", hosMap);
			
			Map<String , CarparkChannel> channelMap =  ServiceUtil.getServiceContext().getDBConfigCache().getChannelsMap();
			if(channelMap != null){
				request.setAttribute("channelMap", channelMap);
			}

			// Camera options come from the equipment lists of all channels, keeping the entries
			// whose equipment_type is 33. Null lists are skipped.
			Map<String,  List<ChannelEquipmentVo>> channelEqMap = ServiceUtil.getServiceContext().getDBConfigCache().getChannelEquipmentVoListMap();
			List<ChannelEquipmentVo> eqList = new LinkedList<ChannelEquipmentVo>();
			if(channelEqMap != null && !channelEqMap.isEmpty()){
				for(List<ChannelEquipmentVo> l : channelEqMap.values()){
					if(l != null){
						for(ChannelEquipmentVo v : l){
							// only camera equipment
							if(v.getEquipment_type().intValue() == 33){
								eqList.add(v);
							}
						}
					}
				}
			}
			request.setAttribute("eqList", eqList);
			WebUtil.showMainContentWithHead(L.get("titleLicensePlateRecognitionLog"), "report/carplateRegRecord", request, response);
		} else if("query".equals(op)){ 	// query log
			String plate_number = request.getParameter("plate_number");
			String start_reg_time = request.getParameter("start_reg_time");
			String end_reg_time = request.getParameter("end_reg_time");
			String host_no = request.getParameter("host_no");
			String channel_no = request.getParameter("channel_no");
			String camera_no = request.getParameter("camera_no");

			CommonDaoService commonDaoService = (CommonDaoService) ServiceUtil.getServiceContext().getService(CommonDaoService.class);
			SearchParam sp = new SearchParam(commonDaoService.getTableName(CarparkRegplateRecord.class));
			// The plate filter is uppercased with full-width and ASCII spaces removed; U+2006 is
			// not stripped on this page. An empty result adds no filter.
			if (plate_number != null&& (plate_number = plate_number.trim()).length() > 0) {
				String v2 = plate_number.toUpperCase();
				v2 = v2.replaceAll("　", "");
				v2 = v2.replaceAll(" ", "");
				if(v2.length() > 0){
					sp.addLike("plate_number", v2);
				}
			}
			if (start_reg_time != null && start_reg_time.length() > 0) {
				sp.addGTE("reg_time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(start_reg_time));
			}
			if (end_reg_time != null && end_reg_time.length() > 0) {
				sp.addLTE("reg_time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(end_reg_time));
			}
			// Host, lane and camera are exact single-value filters, not comma lists.
			if (host_no != null && (host_no = host_no.trim()).length() > 0) {
				sp.addEQ("host_no", host_no);
			}
			if (channel_no != null && (channel_no = channel_no.trim()).length() > 0) {
				sp.addEQ("channel_no", channel_no);
			}
			if (camera_no != null && (camera_no = camera_no.trim()).length() > 0) {
				sp.addEQ("camera_no", camera_no);
			}
			String defualtOrderBy = "reg_time desc";
			String sortBy = WebUtil.getOrderBy(request, defualtOrderBy);
			sp.setOrder_by(sortBy);
			
			Pagination p = WebUtil.getPagination(request);
			List<Map<String, Object>> dataList = commonDaoService.selectList(sp, p);
			
			List<Map<String, Object>> resultList = new ArrayList<Map<String, Object>>(dataList == null ? 0 : dataList.size());
			if(dataList != null && !dataList.isEmpty()){
				// Lookup maps are built once per page rather than once per row. eqMap flattens the
				// equipment of all channels by equipment number, so a number listed under two
				// channels keeps the entry seen last.
				Map<String , CarparkHost> hosMap =  ServiceUtil.getServiceContext().getDBConfigCache().getHostsMap();
				Map<String , CarparkChannel> channelMap =  ServiceUtil.getServiceContext().getDBConfigCache().getChannelsMap();
				Map<String,  List<ChannelEquipmentVo>> channelEqMap = ServiceUtil.getServiceContext().getDBConfigCache().getChannelEquipmentVoListMap();
				Map<String, ChannelEquipmentVo> eqMap = new HashMap<String, ChannelEquipmentVo>();
				if(channelEqMap != null && !channelEqMap.isEmpty()){
					for(List<ChannelEquipmentVo> l : channelEqMap.values()){
						for(ChannelEquipmentVo v : l){
							eqMap.put(v.getEquipment_no(), v);
						}
					}
				}
				DateFormat dfx = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, ServiceUtil.getServiceContext().getDateLocale());
				for(Map<String, Object> data : dataList){
					String small_pic_path = (String)data.get("small_pic_path");
					String hostNo = (String)data.get("host_no");
					
					data.put("small_pic_path", getPicUri(request.getContextPath(), small_pic_path, hostNo, true));
					// Channel and host names come from cached maps keyed by the row's numbers. A
					// missing entry gives an empty string.
					CarparkChannel channel = channelMap.get(data.get("channel_no"));
					String channel_name;
					if(channel != null){
						channel_name = channel.getChannel_name();
					}else{
						channel_name = "";
					}
					data.put("channel_name", channel_name);
					
					Date reg_time = (Date)data.get("reg_time");
					if(reg_time != null){
						data.put("reg_time", dfx.format(reg_time));
					}
					
					// camera_ip shows "[ip] name" when both exist, the IP alone when there is no
					// name, the name alone when there is no IP, and an empty string for an unknown
					// camera.
					ChannelEquipmentVo eq = eqMap.get(data.get("camera_no"));
					String camera_ip;
					if(eq != null){
						if(eq.getEquipment_ip() != null && eq.getEquipment_ip().length() > 0){
							String eqName = eq.getEquipment_name();
							if(eqName != null && eqName.length() > 0){
								camera_ip = new StringBuilder("[").append(eq.getEquipment_ip()).append("] ").append(eqName).toString();
							}else{
								camera_ip = eq.getEquipment_ip();
							}
						}else{
							camera_ip = eq.getEquipment_name();
						}
					}else{
						camera_ip = "";
					}
					data.put("camera_ip", camera_ip);
					
					CarparkHost host = hosMap.get(hostNo);
					String host_name;
					if(host != null){
						host_name = host.getHost_name();
					}else{
						host_name = "";
					}
					data.put("host_name", host_name);
					String plateNumber = (String)data.get("plate_number");
					if(plateNumber != null && plateNumber.length() > 0){
						String plate_color = (String)data.get("plate_color");
						if(plate_color != null && plate_color.length() > 0){
							// When a colour is stored, the plate becomes "PLATE [colour]"; for
							// example, AB12 with blue gives "AB12 [blue]".
							plateNumber = new StringBuilder(plateNumber).append(" [").append(plate_color).append("]").toString();
							data.put("plate_number", plateNumber);
						}
					}
					// reg_info joins the non-empty recognition fields with ", " in a fixed order:
					// plate type, judgement, confidence, car colour, logo, direction, type and
					// speed. Confidence and speed get the labelConfidence and labelSpeed prefixes.
					StringBuilder sbr = new StringBuilder();
					// information
					String plate_type = (String)data.get("plate_type");
					String plate_judge = (String)data.get("plate_judge");
					String plate_confi = (String)data.get("plate_confi");
					
					String car_color = (String)data.get("car_color");
					String car_logo = (String)data.get("car_logo");
					String car_dir = (String)data.get("car_dir");
					String car_type = (String)data.get("car_type");
					String car_speed = (String)data.get("car_speed");
					// plate info
					if(plate_type != null && plate_type.length() > 0){
						if(sbr.length() > 0){
							sbr.append(", ");
						}
						sbr.append(plate_type);
					}
					if(plate_judge != null && plate_judge.length() > 0){
						if(sbr.length() > 0){
							sbr.append(", ");
						}
						sbr.append(plate_judge);
					}
					if(plate_confi != null && plate_confi.length() > 0){
						if(sbr.length() > 0){
							sbr.append(", ");
						}
						sbr.append(L.get("labelConfidence")).append(": ").append(plate_confi);
					}
					// vehicle info
					if(car_color != null && car_color.length() > 0){
						if(sbr.length() > 0){
							sbr.append(", ");
						}
						sbr.append(car_color);
					}
					if(car_logo != null && car_logo.length() > 0){
						if(sbr.length() > 0){
							sbr.append(", ");
						}
						sbr.append(car_logo);
					}
					if(car_dir != null && car_dir.length() > 0){
						if(sbr.length() > 0){
							sbr.append(", ");
						}
						sbr.append(car_dir);
					}
					
					if(car_type != null && car_type.length() > 0){
						if(sbr.length() > 0){
							sbr.append(", ");
						}
						sbr.append(car_type);
					}
					if(car_speed != null && car_speed.length() > 0){
						if(sbr.length() > 0){
							sbr.append(", ");
						}
						sbr.append(L.get("labelSpeed")).append(": ").append(car_speed);
					}
					data.put("reg_info", sbr.toString());
					
					// trigger_method codes 1 to 4 map to the manual, software, video and
					// sense-coil trigger strings. Null and any other code use
					// labelRecognizerTrigger.
					Integer trigger_method = (Integer)data.get("trigger_method");
					if(trigger_method != null){
						if(trigger_method.intValue() == 1){
							data.put("trigger_method", L.get("labelManualTrigger"));
						}else if(trigger_method.intValue() == 2){
							data.put("trigger_method", L.get("labelSoftwareTrigger"));
						}else if(trigger_method.intValue() == 3){
							data.put("trigger_method", L.get("labelVideoTrigger"));
						}else if(trigger_method.intValue() == 4){
							data.put("trigger_method", L.get("labelSenseCoilTrigger"));
						}else{
							data.put("trigger_method", L.get("labelRecognizerTrigger"));
						}
					}else{
						data.put("trigger_method", L.get("labelRecognizerTrigger"));
					}
					resultList.add(data);
				}
			}
			WebUtil.printTableListJson(request, response, resultList, p.getRecordsCount());
		}else if("showDetail".equals(op)){ // show detail info
			// The detail view repeats the list-row enrichment for one record, with two
			// differences. It keeps the camera IP and name in separate camera_ip and camera_name
			// keys, and converts the small picture with fake set to false.
			Long id = Long.valueOf(request.getParameter("id"));
			
			CommonDaoService commonDaoService = (CommonDaoService) ServiceUtil.getServiceContext().getService(CommonDaoService.class);
			SearchParam sp = new SearchParam(commonDaoService.getTableName(CarparkRegplateRecord.class))
											.addEQ("id", id);
			Map<String, Object> dataMap = commonDaoService.selectOne(sp);
			if(dataMap == null){
				// not found
				WebUtil.printFinshHtml(response, "404notfound");
				return;
			}
			String big_pic_path = (String)dataMap.get("big_pic_path");
			String small_pic_path = (String)dataMap.get("small_pic_path");
			String hostNo = (String)dataMap.get("host_no");
			
			dataMap.put("big_pic_path", getPicUri(request.getContextPath(), big_pic_path, hostNo, true));
			if(small_pic_path != null && small_pic_path.length() > 0){
				dataMap.put("small_pic_path", getPicUri(request.getContextPath(), small_pic_path, hostNo, false));
			}
			Map<String , CarparkHost> hosMap =  ServiceUtil.getServiceContext().getDBConfigCache().getHostsMap();
			Map<String , CarparkChannel> channelMap =  ServiceUtil.getServiceContext().getDBConfigCache().getChannelsMap();
			Map<String,  List<ChannelEquipmentVo>> channelEqMap = ServiceUtil.getServiceContext().getDBConfigCache().getChannelEquipmentVoListMap();
			Map<String, ChannelEquipmentVo> eqMap = new HashMap<String, ChannelEquipmentVo>();
			if(channelEqMap != null && !channelEqMap.isEmpty()){
				for(List<ChannelEquipmentVo> l : channelEqMap.values()){
					for(ChannelEquipmentVo v : l){
						eqMap.put(v.getEquipment_no(), v);
					}
				}
			}
			// data is just another name for dataMap, so every change below edits the map handed to
			// the template.
			Map<String, Object> data = dataMap;
			CarparkChannel channel = channelMap.get(data.get("channel_no"));
			String channel_name;
			if(channel != null){
				channel_name = channel.getChannel_name();
			}else{
				channel_name = "";
			}
			data.put("channel_name", channel_name);
			ChannelEquipmentVo eq = eqMap.get(data.get("camera_no"));
			if(eq != null){
				if(eq.getEquipment_ip() != null && eq.getEquipment_ip().length() > 0){
					data.put("camera_ip", eq.getEquipment_ip());
				}
				if(eq.getEquipment_name() != null && eq.getEquipment_name().length() > 0){
					data.put("camera_name", eq.getEquipment_name());
				}
			}
			Date reg_time = (Date)data.get("reg_time");
			if(reg_time != null){
				DateFormat dfx = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, ServiceUtil.getServiceContext().getDateLocale());
				data.put("reg_time", dfx.format(reg_time));
			}
			CarparkHost host = hosMap.get(hostNo);
			String host_name;
			if(host != null){
				host_name = host.getHost_name();
			}else{
				host_name = "";
			}
			data.put("host_name", host_name);
			String plateNumber = (String)data.get("plate_number");
			if(plateNumber != null && plateNumber.length() > 0){
				String plate_color = (String)data.get("plate_color");
				if(plate_color != null && plate_color.length() > 0){
					plateNumber = new StringBuilder(plateNumber).append(" [").append(plate_color).append("]").toString();
					data.put("plate_number", plateNumber);
				}
			}
			StringBuilder sbr = new StringBuilder();
			// information 
			String plate_type = (String)data.get("plate_type");
			String plate_judge = (String)data.get("plate_judge");
			String plate_confi = (String)data.get("plate_confi");
			
			String car_color = (String)data.get("car_color");
			String car_logo = (String)data.get("car_logo");
			String car_dir = (String)data.get("car_dir");
			String car_type = (String)data.get("car_type");
			String car_speed = (String)data.get("car_speed");
			// plate info
			if(plate_type != null && plate_type.length() > 0){
				if(sbr.length() > 0){
					sbr.append(", ");
				}
				sbr.append(plate_type);
			}
			if(plate_judge != null && plate_judge.length() > 0){
				if(sbr.length() > 0){
					sbr.append(", ");
				}
				sbr.append(plate_judge);
			}
			if(plate_confi != null && plate_confi.length() > 0){
				if(sbr.length() > 0){
					sbr.append(", ");
				}
				sbr.append(L.get("labelConfidence")).append(": ").append(plate_confi);
			}
			// vehicle info
			if(car_color != null && car_color.length() > 0){
				if(sbr.length() > 0){
					sbr.append(", ");
				}
				sbr.append(car_color);
			}
			if(car_logo != null && car_logo.length() > 0){
				if(sbr.length() > 0){
					sbr.append(", ");
				}
				sbr.append(car_logo);
			}
			if(car_dir != null && car_dir.length() > 0){
				if(sbr.length() > 0){
					sbr.append(", ");
				}
				sbr.append(car_dir);
			}
			
			if(car_type != null && car_type.length() > 0){
				if(sbr.length() > 0){
					sbr.append(", ");
				}
				sbr.append(car_type);
			}
			if(car_speed != null && car_speed.length() > 0){
				if(sbr.length() > 0){
					sbr.append(", ");
				}
				sbr.append(L.get("labelSpeed")).append(": ").append(car_speed);
			}
			data.put("reg_info", sbr.toString());
			Integer trigger_method = (Integer)data.get("trigger_method");
			if(trigger_method != null){
				if(trigger_method.intValue() == 1){
					data.put("trigger_method", L.get("labelManualTrigger"));
				}else if(trigger_method.intValue() == 2){
					data.put("trigger_method", L.get("labelSoftwareTrigger"));
				}else if(trigger_method.intValue() == 3){
					data.put("trigger_method", L.get("labelVideoTrigger"));
				}else if(trigger_method.intValue() == 4){
					data.put("trigger_method", L.get("labelSenseCoilTrigger"));
				}else{
					data.put("trigger_method", L.get("labelRecognizerTrigger"));
				}
			}else{
				data.put("trigger_method", L.get("labelRecognizerTrigger"));
			}
			
			request.setAttribute("record", data);
			
			WebUtil.dispathTemplatePage("report/carplateRegRecord", request, response);
		}
	}

    @Permission("[{menuWebQueryAndStatistics}] - [{menuWebRecordQuery}] - [{menuOperationLogQuery}] - ({permissionQuery})")
    @LeftMenu(name = "{menuOperationLogQuery}", parent_name = "{menuWebRecordQuery}", order = 318)
    @Path("/queryServiceOpLog.action")
    public void queryServiceOpLog(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Operation-log page. op null renders the page with today's range, the op category map and
        // this carpark's users, and query prints one page of rows. Any other op value writes
        // nothing.
        String op =  request.getParameter("op");
        if(op == null) {
            request.setAttribute("select2Language", WebUtil.getSelect2Language());
            request.setAttribute("dataTableLanguage", WebUtil.getDataTableLanguage());
            Calendar cl = Calendar.getInstance();
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            request.setAttribute("endTime", df.format(cl.getTime()));
            cl.set(Calendar.SECOND, 0);
            cl.set(Calendar.MINUTE, 0);
            cl.set(Calendar.HOUR_OF_DAY, 0);
            cl.set(Calendar.MILLISECOND, 0);
            request.setAttribute("startTime", df.format(cl.getTime()));
            request.setAttribute("opCatMap", Constants.getOpLogMap());
            Integer project_id = ServiceUtil.getServiceContext().getProjectId();
            Integer carpark_id = ServiceUtil.getServiceContext().getCarparkId();
            CommonDaoService commonDaoService =
                    (CommonDaoService) ServiceUtil.getServiceContext().getService(CommonDaoService.class);
            List<CarparkUser> userList = commonDaoService.selectList(
                    new SearchParam().addEQ("project_id", project_id)
                            .addEQ("carpark_id", carpark_id).setOrerbySql("role_no DESC,user_code"),CarparkUser.class, null);
            request.setAttribute("userList", userList);
            WebUtil.showMainContentWithHead(L.get("menuOperationLogQuery"), "report/operationLogRecord", request, response);
            return;
        }
        if("query".equals(op)){
            String op_des =  request.getParameter("op_des");
            String start_op_time =  request.getParameter("start_op_time");
            String end_op_time = request.getParameter("end_op_time");
            String op_cat = request.getParameter("op_cat");
            String op_user_code =  request.getParameter("op_user_code");
            CommonDaoService commonDaoService =
                    (CommonDaoService) ServiceUtil.getServiceContext().getService(CommonDaoService.class);
            SearchParam sp = new SearchParam(commonDaoService.getTableName(CarparkOperationLog.class));
            // op_des is a like match on the trimmed text. The time bounds are inclusive and use
            // the same yyyy-MM-dd HH:mm:ss pattern.
            if(op_des != null && (op_des = op_des.trim()).length()>0) {
                sp.addLike("op_des", op_des);
            }
            if(start_op_time != null && start_op_time.length() > 0) {
                sp.addGTE("op_time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(start_op_time));
            }
            if(end_op_time != null && end_op_time.length() > 0) {
                sp.addLTE("op_time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(end_op_time));
            }
            if(op_user_code!=null && (op_user_code=op_user_code.trim()).length()>0){
                sp.addEQ("op_user_code",op_user_code);
            }
            if(op_cat!=null && (op_cat=op_cat.trim()).length()>0)
            {
                // "cat,type" filters on both category and type
                int l=op_cat.indexOf(',');
                // For the text "3, 7", l is 1, so after trimming both op_cat 3 and op_type 7 are
                // matched. "3" alone filters on op_cat only, and a comma at index 0 falls to the
                // single-value branch.
                if(l>0)
                {
                    Integer p1=Integer.valueOf(op_cat.substring(0,l).trim());
                    Integer p2=Integer.valueOf(op_cat.substring(l+1).trim());
                    sp.addEQ("op_cat",p1);
                    sp.addEQ("op_type",p2);
                }else
                {
                    sp.addEQ("op_cat",Integer.valueOf(op_cat));
                }
            }
            String defualtOrderBy="op_time desc";
            String sortBy = WebUtil.getOrderBy(request, defualtOrderBy);
            sp.setOrder_by(sortBy);
            Pagination p = WebUtil.getPagination(request);
            List<Map<String, Object>> dataList = commonDaoService.selectList(sp,p);
            List<Map<String,Object>> resultList=new ArrayList<>(dataList==null?0:dataList.size());
            if(dataList!=null){
                DateFormat dfx= DateFormat.getDateTimeInstance(DateFormat.MEDIUM,DateFormat.MEDIUM,  ServiceUtil.getServiceContext().getDateLocale());
                for(Map<String, Object> data : dataList)
                {
                    Integer _op_cat=(Integer)data.get("op_cat");
                    Integer _op_type=(Integer)data.get("op_type");
                    // The numeric op_cat is replaced by the key of its Constants.getOpLogMap()
                    // entry, and op_type by the value of the matching sub-entry. Unknown codes
                    // keep their numbers.
                    KeyValueEntry<String,List<KeyValueEntry<Integer,String>>> lo= Constants.getOpLogMap().get(_op_cat);
                    if(lo!=null){
                        data.put("op_cat",lo.getKey());
                        for(KeyValueEntry<Integer,String> l:lo.getValue()){
                            if(l.getKey().intValue()==_op_type.intValue()){
                                data.put("op_type",l.getValue());
                                break;
                            }
                        }
                    }
                    Date op1=(Date)data.get("op_time");
                    if(op1!=null){
                        // The formatted time goes into a separate op1 key, and op_time stays a
                        // Date.
                        data.put("op1",dfx.format(op1));
                    }
                    resultList.add(data);
                }
            }
            WebUtil.printTableListJson(request, response,resultList,p.getRecordsCount());
            return;
        }
    }

    /**
     * Adds filters from a comma-separated multi-select value; a null cls means String, and every
     * caller here passes String.class. Text containing a comma is split, each part is trimmed and
     * empty parts are skipped. String parts go through addIN, and numeric types get one addEQ per
     * part. Without a comma, a single addEQ is added. Example: "A01, A02," gives addIN(key, A01)
     * and addIN(key, A02), while "A01" gives addEQ(key, A01).
     */
    private void setMutiSelect(SearchParam sp, String key, String values, Class<?> cls) {
        if(cls==null) cls=String.class;
        if(key != null && key.length()>0 && values != null && (values = values.trim()).length() > 0) {
            int h1=values.indexOf(',');
            if(h1!=-1)
            {
                String[] as=values.split(",");
                for(String s : as)
                {
                    s=s.trim();
                    if(s.length()==0){
                        continue;
                    }
                    if(Integer.class.equals(cls) || int.class.equals(cls))
                    {
                        sp.addEQ(key, Integer.valueOf(s));
                    }else if(Long.class.equals(cls) || long.class.equals(cls))
                    {
                        sp.addEQ(key, Long.valueOf(s));
                    }else {
                        sp.addIN(key,s);
                    }
                }
                // Returning here keeps the split parts from also being added as one whole-string
                // filter by the single-value branch.
                return;
            }else {
                if (Integer.class.equals(cls) || int.class.equals(cls)) {
                    sp.addEQ(key, Integer.valueOf(values));
                } else if (Long.class.equals(cls) || long.class.equals(cls)) {
                    sp.addEQ(key, Long.valueOf(values));
                } else {
                    sp.addEQ(key, values);
                }
            }
        }
    }
}
