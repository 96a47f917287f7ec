/*
 * Backs the manage screen for paying parking fees: it lists parked vehicles with their discounts
 * and earlier payments, quotes a fee for one presence record, and records that payment.
 * payParkingFee dispatches on the "op" parameter. doCharge works out the card type, vehicle type,
 * optional discount and charge through ApplicationService. It then serializes a self-pay row, a
 * transaction and an optional discount to JSON, encrypts them with the "KEY_NAME_DB" key and hands
 * them to the page. doPayment decrypts those same strings and checks them against the record and a
 * 10-minute age limit. It then writes every row in one SqlSession and afterwards starts dispatch,
 * self-pay handling and ticket printing, so a quote from doCharge must come before each payment.
 */
package com.brasavo.carpark.web.action.manage;

import com.brasavo.carpark.Constants;
import com.brasavo.carpark.DispatchDataTaskUtil;
import com.brasavo.carpark.JsonListType;
import com.brasavo.carpark.PassChannel;
import com.brasavo.carpark.charge.Cost;
import com.brasavo.carpark.dto.CarparkArea;
import com.brasavo.carpark.dto.CarparkCarOwner;
import com.brasavo.carpark.dto.CarparkCarType;
import com.brasavo.carpark.dto.CarparkDiscountProject;
import com.brasavo.carpark.dto.CarparkDiscountRecord;
import com.brasavo.carpark.dto.CarparkDispatchTask;
import com.brasavo.carpark.dto.CarparkHost;
import com.brasavo.carpark.dto.CarparkPassDiscount;
import com.brasavo.carpark.dto.CarparkPassRecord;
import com.brasavo.carpark.dto.CarparkPassSelfPay;
import com.brasavo.carpark.dto.CarparkPassport;
import com.brasavo.carpark.dto.CarparkPassportType;
import com.brasavo.carpark.dto.CarparkPresenceRecord;
import com.brasavo.carpark.dto.CarparkTransaction;
import com.brasavo.carpark.dto.CarparkUser;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.carpark.language.L;
import com.brasavo.carpark.service.ApplicationService;
import com.brasavo.carpark.service.RecordSaveService;
import com.brasavo.carpark.service.impl.remote.CommonRemoteServiceImpl;
import com.brasavo.carpark.vo.ClientHost;
import com.brasavo.carpark.web.LeftMenu;
import com.brasavo.carpark.web.Permission;
import com.brasavo.carpark.web.WebUtil;
import com.brasavo.carpark.web.intercepter.WebCenterPayDisplayIntercepter;
import com.brasavo.framework.CryptoUtil;
import com.brasavo.framework.GsonBuilder;
import com.brasavo.framework.JavaBeanMap;
import com.brasavo.framework.JavaBeanTool;
import com.brasavo.framework.KeyValueEntry;
import com.brasavo.framework.LogUtil;
import com.brasavo.framework.dao.CommonDaoService;
import com.brasavo.framework.dao.Pagination;
import com.brasavo.framework.dao.SearchParam;
import com.brasavo.framework.web.Action;
import com.brasavo.framework.web.Path;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.ibatis.session.SqlSession;

/**
 * Action mounted under /manage; its only state is the static reflective handle to the optional
 * ticket printer, shared by all requests.
 */
@Action("/manage")
public class CarparkParkingPaymentAction {
	
	/**
	 * Class and method handles stay null until isSupportTicketPinte has looked them up, and stay
	 * null for good if the lookup fails.
	 */
	private static Class<?> TicketPinterPassFilterClass = null;
	private static java.lang.reflect.Method printCenterCostTicketMethod = null;
	/**
	 * Set true after the first attempt whether or not it succeeded, so the class lookup runs at
	 * most once per load of this class.
	 */
	private static boolean loadCostTicketClass = false;
	
	
	/**
	 * Double-checked lookup under the class lock; the first caller loads the printer class, later
	 * callers only read the cached handle, and the result is true only when the method was found.
	 */
	public static boolean isSupportTicketPinte() {		
		if(!loadCostTicketClass) {
			synchronized(CarparkParkingPaymentAction.class){
				if(!loadCostTicketClass) {
					try {
						// Loaded by name so this action runs without that module present; a
						// missing class or method throws and is swallowed by the catch below.
						TicketPinterPassFilterClass = Class.forName("com.evrovex.carparking.fragment.ticketprinter.TicketPinterPassFilter");
						if(TicketPinterPassFilterClass != null) {
							// The looked-up method takes one CarparkTransaction argument, which is
							// what printCenterCostTicket passes.
							printCenterCostTicketMethod = TicketPinterPassFilterClass.getMethod("printCenterCostTicket", CarparkTransaction.class);
						}
					}catch(Throwable e) {}
					// Marked as loaded even after a failure, so a missing printer module does not
					// trigger a new lookup on every payment.
					loadCostTicketClass = true;
				}
			}
		}
		
		if(printCenterCostTicketMethod != null) {
			return true;
		}
		return false;
	}
	
	
	/**
	 * Does nothing when no printer method is available; otherwise the print runs on the shared
	 * work thread pool, so the payment response is not held up by printing and print errors are
	 * only logged.
	 */
	public static void printCenterCostTicket(final CarparkTransaction trans) {
		if(isSupportTicketPinte()) {
			ServiceUtil.getServiceContext().getWorkThreadPool().submit(new Runnable(
					) {
				@Override
				public void run() {
					try {
						printCenterCostTicketMethod.invoke(TicketPinterPassFilterClass,trans);
					}catch(Exception ex) {
						LogUtil.getLog().error(ex.getMessage(), ex);
					}
				}
				
			});
		}
	}

	
	
	/**
	 * Single entry point for the fee screen, dispatched on "op": no op renders the page, queryList
	 * returns the table rows, openChargeDialog and reCharge quote a fee, and payment stores one;
	 * any other op writes no response.
	 */
	@Permission("[{menuWebBusinessManagement}] - ({menuPayParkingFee})")
	@LeftMenu(name="{menuPayParkingFee}", parent_name = "{menuWebBusinessManagement}", iconCssClass = "fa fa-money", order = 22)
	@Path("/payParkingFee.action")
	public void payParkingFee(HttpServletRequest request, HttpServletResponse response) throws Exception {
		
		String op = request.getParameter("op");
		
		// With no op the main page is rendered, carrying the passport-type and car-type maps for
		// its filter dropdowns when the cache has them.
		if(op == null) {
			request.setAttribute("select2Language", WebUtil.getSelect2Language());
			request.setAttribute("dataTableLanguage", WebUtil.getDataTableLanguage());
			
			Map<String,CarparkPassportType> passportTypeMap = ServiceUtil.getServiceContext().getDBConfigCache().getPassportTypeMap();
			if(passportTypeMap != null) {
				request.setAttribute("passportTypeMap", passportTypeMap);
			}
			
			Map<String,CarparkCarType> carTypeMap = ServiceUtil.getServiceContext().getDBConfigCache().getCarTypeMap();
			if(carTypeMap != null) {
				request.setAttribute("carTypeMap", carTypeMap);
			}
			
			
			WebUtil.showMainContentWithHead(L.get("menuPayParkingFee"), "carparkParkingPayment", request, response);
		}else if("queryList".equals(op)) {
			
			this.showQueryParkingFeeRecords(request, response);
			
		}else if("openChargeDialog".equals(op)) {
			// Dialog form: HTML errors and a template page, plus the car-type and discount choices
			// (json=false, openDialog=true).
			this.doCharge(request, response, false, true);
		}else if("reCharge".equals(op)) {
			// Recalculation form: JSON output with no dialog extras (json=true, openDialog=false),
			// used when the operator changes inputs.
			this.doCharge(request, response, true,false);
		}else if("payment".equals(op)) {
			// One payment at a time, so a quote sent twice at once (a double click) finds the
			// self-pay row that the first one stored.
			synchronized(CarparkParkingPaymentAction.class) {
				this.doPayment(request, response);
			}
			
		}
		
		
		
		
	}
	
	/**
	 * Builds one search over presence records of this carpark with area_level 1, adds the optional
	 * time, plate and type filters, pages it, then decorates each row with picture URIs, a
	 * formatted entry time and HTML lists of discounts and self-payments before writing table
	 * JSON.
	 */
	private void showQueryParkingFeeRecords(HttpServletRequest request, HttpServletResponse response) throws Exception {
		
		// A new SimpleDateFormat per call, since that class keeps parsing state and cannot be
		// shared between request threads.
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						
		String enterPlate = request.getParameter("enterPlate");
		String enter_time_start = request.getParameter("enter_time_start");
		String enter_time_end = request.getParameter("enter_time_end");
		
		CommonDaoService commonDaoService = (CommonDaoService) ServiceUtil.getServiceContext().getService(CommonDaoService.class);
		// Sort order comes from the request with "enter_time DESC" as the fallback, and only the
		// listed columns are read.
		SearchParam searchP = new SearchParam(commonDaoService.getTableName(CarparkPresenceRecord.class))
				.addEQ("carpark_id", ServiceUtil.getServiceContext().getCarparkId())
				.setOrerbySql(WebUtil.getOrderBy(request, "enter_time DESC"))
				.addEQ("area_level", 1)
				
				.setQueryFields(new String[]{"id","enter_record_no","enter_plate_pic","passport_number","medium_type"
						,"passport_type_no","passport_type_name","enter_time","enter_car_type_no","enter_car_type_name"
						,"enter_plate","enter_plate_source","enter_car_pic","enter_channel_name","enter_host_no"
						});
		
		
		// An unparseable time bound is silently dropped, so bad input widens the query instead of
		// failing it; the start bound is inclusive (GTE).
		if(enter_time_start != null && (enter_time_start = enter_time_start.trim()).length() > 0) {
			try {
				 searchP.addGTE("enter_time", df.parse(enter_time_start));
			}catch(Exception e) {
				
			}
		}
		// End bound is inclusive (LTE); for example "2020-01-01 10:00:00" keeps a vehicle that
		// entered exactly at 10:00:00.
		if(enter_time_end != null && (enter_time_end = enter_time_end.trim()).length() > 0) {
			try {
				 searchP.addLTE("enter_time", df.parse(enter_time_end));
			}catch(Exception e) {
				
			}
		}
		
		// The plate is matched with addLike as sent, without the trimming the other parameters
		// get.
		if (enterPlate != null && enterPlate.length() > 0) {
			searchP.addLike("enter_plate", enterPlate);
		}
		
		
		String passport_type_no = request.getParameter("passport_type_no");
		String enter_car_type_no = request.getParameter("enter_car_type_no");
		
		// Type filters are exact matches after trimming; blank values add no condition.
		if(passport_type_no != null && (passport_type_no = passport_type_no.trim()).length() > 0) {
			searchP.addEQ("passport_type_no", passport_type_no);
		}
		if(enter_car_type_no != null && (enter_car_type_no = enter_car_type_no.trim()).length() > 0) {
			searchP.addEQ("enter_car_type_no", enter_car_type_no);
		}
		
		
		
		// Pagination comes from the request and its records count is returned with the rows.
		Pagination pagination = WebUtil.getPagination(request);
		List<Map<String, Object>> queryList = commonDaoService.selectList(searchP,pagination);

		DateFormat dfx = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT,ServiceUtil.getServiceContext().getDateLocale());
		DateFormat dfx1 = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT,ServiceUtil.getServiceContext().getDateLocale());
		
		if (queryList != null && !queryList.isEmpty()) {
			ApplicationService applicationService = (ApplicationService) ServiceUtil.getServiceContext().getService(ApplicationService.class);
			for (Map<String, Object> dataMap : queryList) {
				String enter_plate_pic = (String) dataMap.get("enter_plate_pic");
				String hostNo = (String) dataMap.get("enter_host_no");
				// Picture paths are replaced in place by URIs; enter_plate_pic1 is set from the
				// raw stored path, so it marks whether a plate picture was recorded regardless of
				// what getPicUri returns.
				dataMap.put("enter_plate_pic", WebUtil.getPicUri(request.getContextPath(), enter_plate_pic, hostNo,true));
				if(enter_plate_pic != null && enter_plate_pic.length() > 0) {
					dataMap.put("enter_plate_pic1","1");
				}
				String enter_car_pic = (String) dataMap.get("enter_car_pic");
				dataMap.put("enter_car_pic", WebUtil.getPicUri(request.getContextPath(), enter_car_pic, hostNo,true));
				
				String passportNumber = (String)dataMap.get("passport_number");
				Integer mediumType = (Integer)dataMap.get("medium_type");
				Date enterTime = (Date)dataMap.get("enter_time");
				dataMap.put("enter_time_format", dfx.format(enterTime));
				
				// Self-payments and discounts are both keyed by passport number, medium type and
				// entry time, i.e. one parking stay.
				KeyValueEntry<CarparkPassSelfPay,List<CarparkPassSelfPay>> entry = applicationService.getCarparkPassSelfPay(passportNumber, mediumType, enterTime);
				// Discounts are rendered as an ordered list of "[time] project name (value
				// description)" items, or the noDiscount text when none.
				List<CarparkPassDiscount> discountList = applicationService.getPassDiscountList(passportNumber, mediumType, enterTime,null);
				
				
				StringBuilder discountSbr = new StringBuilder();
				if(discountList != null && !discountList.isEmpty()){
					for(CarparkPassDiscount d : discountList) {
						
						discountSbr.append("<li>[").append(dfx1.format(d.getDiscount_time())).append(']').append(' ').append(d.getDiscount_project_name()).append("<br>").append('('+d.getDiscount_value_des()+')').append("</li>");
					}
				}
				
				if(discountSbr.length() > 0) {
					dataMap.put("discountDes", new StringBuilder("<ol>").append(discountSbr.toString()).append("</ol>").toString());
				}else {
					dataMap.put("discountDes", L.get("noDiscount"));
				}
				
				
				StringBuilder passSelfPay = new StringBuilder(128);
				// With no self-payment list the cell shows the unpaid label.
				if(entry == null || entry.getValue() == null || entry.getValue().isEmpty()) {
					//do nothing
				}else {
					// Headline total is paid_amount plus already_paid when the latter is positive;
					// for example paid_amount 5.00 and already_paid 3.00 show 8.00.
					BigDecimal money = entry.getKey().getPaid_amount();
					if(entry.getKey().getAlready_paid() != null 
							&& entry.getKey().getAlready_paid().doubleValue() > 0) {
						money = money.add(entry.getKey().getAlready_paid());
					}
					
					passSelfPay.append("<div><mark>");
					passSelfPay.append(ServiceUtil.getMoneyStr(money));
					passSelfPay.append("</mark></div>");
					// Each earlier payment becomes one list item "[time] pay method name: amount",
					// with the method name taken from the pay-method map by its code.
					for(CarparkPassSelfPay c : entry.getValue()) {
						passSelfPay.append("<li>[").append(dfx1.format(c.getPaid_time())).append("] ");
						passSelfPay.append(ServiceUtil.getServiceContext().getDBConfigCache().getPayMethodMap().get(c.getPaid_method())).append(':').append(' ');
						passSelfPay.append( ServiceUtil.getMoneyStr(c.getPaid_amount())).append("</li>");
					}
				}
				
				
				if(passSelfPay.length() > 0) {
					dataMap.put("passSelfPayDes", new StringBuilder("<ol>").append(passSelfPay.toString()).append("</ol>").toString());
				}else {
					dataMap.put("passSelfPayDes", L.get("labelUnpaid"));
				}
				
			}
		}
		
		
		// Writes the decorated rows and the total count as the table JSON.
		WebUtil.printTableListJson(request, response, queryList, pagination.getRecordsCount());
		
	}
	
	/**
	 * Quotes the fee for one presence record. It resolves the card and its type (falling back to a
	 * temporary type), the vehicle type, the optional manual discount and the charge, then fills
	 * responseMap with display text and encrypted payment payloads. The json flag picks JSON
	 * replies and JSON errors over an HTML page and HTML errors; openDialog adds the car-type and
	 * discount choices.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void doCharge(HttpServletRequest request, HttpServletResponse response,boolean json,boolean openDialog) throws Exception {
		String record_id = request.getParameter("record_id");
		// Every parameter error returns the same message: code 1 in JSON mode, HTTP 400 in page
		// mode.
		if (record_id == null || record_id.length() == 0) {
			if(json) {
				WebUtil.printFinshJson(1, L.get("webCommonError400") , response);
			}else {
				response.sendError(400, "Request parameter error!");
			}
			return ;
		}
		
		String record_no = request.getParameter("record_no");
		if (record_no == null || record_no.length() == 0) {
			if(json) {
				WebUtil.printFinshJson(1, L.get("webCommonError400") , response);
			}else {
				response.sendError(400, "Request parameter error!");
			}
			return ;
		}
		
		
		Long id = null;
		try {
			id = Long.parseLong(record_id);
		}catch(Exception ex) {
			if(json) {
				WebUtil.printFinshJson(1, L.get("webCommonError400") , response);
			}else {
				response.sendError(400, "Request parameter error!");
			}
			
			return ;
		}
		
		
		Integer carpark_id = ServiceUtil.getServiceContext().getCarparkId();
		CommonDaoService commonDaoService = (CommonDaoService) ServiceUtil.getServiceContext().getService(CommonDaoService.class);
		
		// Id, entry record number and carpark must all match, so an id paired with another
		// record's number finds nothing.
		CarparkPresenceRecord outRecord = (CarparkPresenceRecord)commonDaoService
				.selectOne(new SearchParam().addEQ("id", id)
						.addEQ("enter_record_no", record_no).addEQ("carpark_id",carpark_id), CarparkPresenceRecord.class);
		
		
		
		if(outRecord == null) {
			if(json) {
				WebUtil.printFinshJson(1, L.get("tipVehicleParkingRecordNotFound") , response);
			}else {
				WebUtil.printFinshHtml(response, new StringBuilder("ERROR:").append(L.get("tipRecordNotFound1")).toString());
			}
			return ;
		}
		
		
		
		
		Date now = ServiceUtil.getNow();
		Date passTime = null;
		
		// Optional chargeEndTime sets the billed exit time; a value before entry is clamped to
		// entry, and an unparseable or missing value falls back to now. Example: entry 10:00,
		// chargeEndTime 09:30, billed to 10:00.
		String planExitTime = request.getParameter("chargeEndTime");
		if(planExitTime != null && (planExitTime=planExitTime.trim()).length() > 0) {
			try {
				passTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(planExitTime);
				if(passTime.getTime() < outRecord.getEnter_time().getTime()) {
					passTime = outRecord.getEnter_time();
				}						
			}catch(Exception e) {
				
			}
		}
		if(passTime == null) {
			passTime = now;
		}
		
		
		
		
		String exitAreaNo = outRecord.getArea_no();
		// The area comes from the presence record's own area_no; an area missing from the config
		// cache stops the quote.
		CarparkArea outArea = ServiceUtil.getServiceContext().getDBConfigCache().getAreasMap()
				.get(exitAreaNo);
		if (outArea == null) {
			if(json) {
				WebUtil.printFinshJson(1, "Unknown parking area" , response);
			}else {
				WebUtil.printFinshHtml(response, new StringBuilder("ERROR:Unknown parking area").toString());
			}
			return ;
		}
		
		List<CarparkPresenceRecord> existMutiCarEnterRecords = new LinkedList<CarparkPresenceRecord>();
		CarparkPresenceRecord takeRecord = null;
		
		// Latest card for the record's passport number and medium type, newest created_time first.
		CarparkPassport passport = (CarparkPassport)		
				commonDaoService.selectOne(new SearchParam()
						.addEQ("carpark_id", carpark_id)
						.addEQ("passport_number", outRecord.getPassport_number())
						.addEQ("medium_type", outRecord.getMedium_type())
						.setOrerbySql("created_time DESC"),
						CarparkPassport.class);
		CarparkPassport databasePassport = null;
		CarparkPassportType databasePassportType = null;
		CarparkPassportType passportType = null;
	
		// A clone is kept as databasePassport because passport may get a temporary type number
		// written into it below, and the status text must still show the stored type; a card whose
		// type is not in the cache is dropped and handled as a temporary card.
		if(passport != null) {
			passportType = ServiceUtil.getServiceContext().getDBConfigCache().getPassportTypeMap().get(passport.getPassport_type_no());
			if(passportType != null) {
				databasePassport = passport.clone();
				databasePassportType = passportType;
			}else {
				passport = null;
			}
		}
		
		boolean isNotStart = false;
    	boolean isStop = false;
		if(passport != null && passportType != null) {
			
			
			//校验并处理 计时和月票 停用和未启用
            if(passportType.getPass_type() == 2){
                // For pass type 2 the card is not started when its start date is after the billed
                // time, and stopped when its state is 2 and its stop date is before it; either
                // case bills it under the temporary dynamic type by rewriting passport_type_no on
                // the loaded object. Example: start date tomorrow gives isNotStart true.
                isNotStart = passport.getStart_date() != null && passport.getStart_date().after(passTime);
                isStop = passport.getPassport_state() == 2 && passport.getStop_date() != null && passport.getStop_date().before(passTime);
                
                if(isNotStart || isStop) {
                	passportType = PassChannel.getTimepDynPassportType();
                    if(passportType == null){
                    	if(json) {
            				WebUtil.printFinshJson(1, "Cannot find temporary card type" , response);
            			}else {
            				WebUtil.printFinshHtml(response, new StringBuilder("ERROR:Cannot find temporary card type").toString());
            			}
            			return ;
                    }
                    passport.setPassport_type_no(passportType.getPassport_type_no());
                }

            }else if(passportType.getPass_type() == 1
                    || passportType.getPass_type() == 4){

                // Pass types 1 and 4 are only checked for being stopped, with the same state-2 and
                // stop-date rule.
                isStop = passport.getPassport_state() == 2  && passport.getStop_date() != null && passport.getStop_date().before(passTime);

                if(isStop){
                	 passportType = PassChannel.getTimepDynPassportType();
                     if(passportType == null){
                    	 if(json) {
             				WebUtil.printFinshJson(1, "Cannot find temporary card type" , response);
             			}else {
             				WebUtil.printFinshHtml(response, new StringBuilder("ERROR:Cannot find temporary card type").toString());
             			}
             			return ;
                     }
                     passport.setPassport_type_no(passportType.getPassport_type_no());
                }
            }
		}
		
		
		
		// With no usable card, PassChannel builds one from the presence record and its type is
		// taken from the cache; an unknown type ends the quote.
		if (passport == null || passportType == null) {
			
			passport = PassChannel.createByCarparkPresenceRecord(outRecord);
			passportType = ServiceUtil.getServiceContext().getDBConfigCache()
					.getPassportTypeMap().get(passport.getPassport_type_no());
		}
		if(passportType == null) {
			if(json) {
				WebUtil.printFinshJson(1, "Card type error" , response);
			}else {
				WebUtil.printFinshHtml(response, new StringBuilder("ERROR:Card type error").toString());
			}
			return ;
		}
		
		

		
		CarparkCarOwner carOwner = null;
		// Car owner is only looked up when the card names one.
		if(passport.getCar_owner_no() != null && passport.getCar_owner_no().length() > 0) {
			carOwner = (CarparkCarOwner) commonDaoService.selectOne(new SearchParam()
					.addEQ("carpark_id", carpark_id)
					.addEQ("car_owner_no", passport.getCar_owner_no())
					, CarparkCarOwner.class);
		}
		
		ApplicationService applicationService = (ApplicationService) ServiceUtil.getServiceContext()
				.getService(ApplicationService.class);
		
		// For a card with an owner, getPassportAndTypeByMutiCar may swap in another card and type,
		// which replace the current ones only when both are non-null, and it may place a record in
		// enterDateSetter that becomes takeRecord.
		if (carOwner != null) {
			
			AtomicReference<CarparkPresenceRecord> enterDateSetter = new AtomicReference<CarparkPresenceRecord>();
			KeyValueEntry<CarparkPassportType, CarparkPassport> newPassport = applicationService.getPassportAndTypeByMutiCar(passport, passportType,
					1,outArea, enterDateSetter,existMutiCarEnterRecords);

			if (newPassport != null && newPassport.getKey() != null && newPassport.getValue() != null) {
				passport = newPassport.getValue();
				passportType = newPassport.getKey();
			}
			
			takeRecord = enterDateSetter.get();
		}
		
		
		// Vehicle type order: the request's selectCarTypeNo, then the record's entry type; if that
		// is not in the cache, the card's car type, then the temporary dynamic type, and an error
		// when all are missing.
		String selectCarTypeNo = request.getParameter("selectCarTypeNo");
		if(selectCarTypeNo == null || (selectCarTypeNo = selectCarTypeNo.trim()).length() == 0) {
			selectCarTypeNo = outRecord.getEnter_car_type_no();
		}
		CarparkCarType carType = ServiceUtil.getServiceContext().getDBConfigCache().getCarTypeMap().get(selectCarTypeNo);
		if(carType == null){
			carType = ServiceUtil.getServiceContext().getDBConfigCache().getCarTypeMap().get(passport.getCar_type_no());
			if(carType == null) {
				carType = PassChannel.getTimepDynCarType();
				if(carType == null) {
					if(json) {
	    				WebUtil.printFinshJson(1, "Vehicle type error" , response);
	    			}else {
	    				WebUtil.printFinshHtml(response, new StringBuilder("ERROR:Vehicle type error").toString());
	    			}
	    			return ;
				}
			}
		}
		
		
		
		CarparkPassRecord passRreaRecord = null;
		CarparkPresenceRecord enterRecord = outRecord;
		
		boolean useTakeRecord = false;

		// The taken record is billed instead of the presence record only when it is in the same
		// area, has entered and not exited, carries a passport number and medium type, and entered
		// before the billed time; useTakeRecord later drives the temporary-space message.
		if (takeRecord != null 
				&& outArea.getArea_no().equals(takeRecord.getArea_no())
				&&  takeRecord.getEnter_time() != null
                && takeRecord.getExit_time() == null 
                && takeRecord.getPassport_number() != null
                && takeRecord.getMedium_type() != null 
                && takeRecord.getEnter_time().before(passTime)) {
            passRreaRecord = takeRecord;
            useTakeRecord = true;
		}else {
			passRreaRecord = enterRecord;
		}
		
		
		Date expirDate = null;
        Date startDate = null;
        BigDecimal balace = null;

        // Pass type 2 passes its start and deadline dates to charge; pass type 1 supplies its
        // balance, which is shown and drives the balance-payment choice.
        if(passportType.getPass_type() == 2){
            expirDate = passport.getDeadline();
            startDate = passport.getStart_date();
        }else if(passportType.getPass_type() == 1){
            balace = passport.getBalance();
        }
		
        

        /*计费*/
        String carTypeNo = carType.getCar_type_no();
        String plateNo = outRecord.getEnter_plate();
        
		// Operator identity comes from the logged-in client host, then falls back to the manage
		// user; the duty number falls back to "0" and the host to the local host.
		String userCode = null;
		String userName = null;
		String dutyNo = null;
		String hostNo = null;

		ClientHost clientHost = WebUtil.getLoginClientHost(request);
		if (clientHost != null) {
			userCode = clientHost.getUserCode();
			userName = clientHost.getUserName();
			dutyNo = clientHost.getDutyNo();
			hostNo = clientHost.getHostNo();
		} 

		if (userCode == null || userCode.length() == 0) {
			CarparkUser user = WebUtil.getLoginManageUser(request);
			userCode = user.getUser_code();
			userName = user.getUser_name();
		}

		if (dutyNo == null || dutyNo.length() == 0) {
			dutyNo = "0"; // 默认
		}
		
		if (hostNo == null || hostNo.length() == 0) {
			hostNo = ServiceUtil.getServiceContext().getLocalHostNo();
		}
		// A host missing from the config cache gets an empty name on the transaction.
		CarparkHost host = ServiceUtil.getServiceContext().getDBConfigCache().getHostsMap().get(hostNo);
		String hostName;
		if(host != null){
			hostName= host.getHost_name();
		}else{
			hostName="";
		}        
        
        CarparkPassDiscount passDiscount = null;
        // Request parameter is named "dicountNo"; the "noDiscount" value, also the first entry of
        // the dialog list, means no discount.
        String discountNo = request.getParameter("dicountNo");
		if (discountNo != null && (discountNo= discountNo.trim() ).length() > 0 && !"noDiscount".equals(discountNo)) {
			CarparkDiscountProject disocuntProj = ServiceUtil.getServiceContext().getDBConfigCache().getDiscountProjectMap()
					.get(discountNo);

			// Projects with method 3 or use type 2 cannot be applied from this screen.
			if(disocuntProj != null && (disocuntProj.getDiscount_method() != 3 && disocuntProj.getUse_type() != 2)) {
				// The discount is built unsaved (id null, discount number "0", merchant "0" of
				// type 0, source 0) and stamped with now; doPayment gives it real ids only when it
				// is paid.
				passDiscount = new CarparkPassDiscount();
				passDiscount.setCarpark_id(carpark_id);
				passDiscount.setCoupon_no(null);
				passDiscount.setCoupon_order_no(null);
				passDiscount.setCreated_time(now);
				passDiscount.setDiscount_time(now);
				passDiscount.setDiscount_merchant_name(Constants.getCarparkDisocuntMerchantName());
				passDiscount.setDiscount_merchant_no("0");
				passDiscount.setDiscount_merchant_type(0);
				passDiscount.setDiscount_method(disocuntProj.getDiscount_method());
				passDiscount.setDiscount_no("0");
				passDiscount.setDiscount_project_name(disocuntProj.getDiscount_project_name());
				passDiscount.setDiscount_project_no(disocuntProj.getDiscount_project_no());
				passDiscount.setDiscount_source(0);
				passDiscount.setDiscount_value(disocuntProj.getDiscount_value());
				passDiscount.setDiscount_value_des(ServiceUtil.getString(applicationService.getDiscountValueDes( disocuntProj.getDiscount_method(), disocuntProj.getDiscount_value()),100));
				passDiscount.setEnter_record_no(enterRecord.getEnter_record_no());
				passDiscount.setEnter_time(enterRecord.getEnter_time());
				passDiscount.setId(null);
				passDiscount.setMedium_type(passport.getMedium_type());
				passDiscount.setOperation_user_code(userCode);
				passDiscount.setOperation_user_name(userName);
				passDiscount.setPalte_number(plateNo);
				passDiscount.setPassport_number(passport.getPassport_number());
				passDiscount.setProject_id(ServiceUtil.getServiceContext().getProjectId());
			}
		}
		
		
		

		// A chosen vehicle type different from the entry type counts as a change; it affects the
		// ignore flag, the need for a payload and the stored presence record.
		boolean changedCarType = !carType.getCar_type_no().equals(outRecord.getEnter_car_type_no());
		Cost cost;
		
		// With a manual discount the fee is charged twice, without and with it, and the discount's
		// own amount is the rise in discount money, floored at zero. Example: 2.00 discount from
		// entry-time discounts alone, 5.00 with the new one, stored amount 3.00.
		if (passDiscount != null) {
			Cost cost1 = applicationService.charge(passRreaRecord, passTime, passportType.getPassport_type_no(), carTypeNo, startDate,
					expirDate, plateNo,
					passport.getPassport_number(), passport.getMedium_type(), enterRecord.getEnter_time(), null, null
					,null, null,true,null);

            cost = applicationService.charge(passRreaRecord, passTime, passportType.getPassport_type_no(), carTypeNo, startDate, expirDate,
            		plateNo, passport.getPassport_number(),
                    passport.getMedium_type(), enterRecord.getEnter_time(), passDiscount, null
                    ,null, null,true, null);
            
            cost.getActualCharge();
			
			cost1.getActualCharge();
			
			BigDecimal d = cost.getDiscountMoney().subtract(cost1.getDiscountMoney());
			
             if(d.doubleValue() < 0) {
            	 d = Cost.ZERO;
             }
             
             passDiscount.setDiscount_amount(d);
            
		} else {
			// Without a manual discount, the flag passed to charge in the position where the
			// discount branch passes true is true when the car type changed, or when the latest
			// self-payment of this stay planned to leave at or before the billed time. Example:
			// plan leave 11:15, billed at 11:20, flag true.
			boolean ignorex = changedCarType;
			if(!ignorex) {
				Integer projectId = ServiceUtil.getServiceContext().getProjectId();
		        Integer carparkId = ServiceUtil.getServiceContext().getCarparkId();
		        
		        SearchParam param1 = new SearchParam()
		                .addEQ("passport_number", outRecord.getPassport_number())
		                .addEQ("medium_type", outRecord.getMedium_type())
		                .addEQ("enter_time", outRecord.getEnter_time())
		                .addEQ("project_id", projectId)
		                .addEQ("carpark_id", carparkId);
		        
		        param1.setOrder_by("paid_time DESC");
		        // One-row page with no count query, so selectOne reads just the newest payment by
		        // paid_time.
		        Pagination p = new Pagination();
		        p.setRecordsCount(1L);
		        p.setNeedQueryCount(false);
		        p.setPageSize(1);
		        p.setGotoPage(1);
		        
		        CarparkPassSelfPay selfPay = (CarparkPassSelfPay)commonDaoService.selectOne(param1, CarparkPassSelfPay.class,p);
		        if(selfPay != null  && selfPay.getPlan_leave_time() != null) {
		        	if(passTime.getTime() >= selfPay.getPlan_leave_time().getTime()) {
		        		ignorex = true;
		        	}
		        }
			}
			
            cost = applicationService.charge(passRreaRecord, passTime, passportType.getPassport_type_no(), carTypeNo, startDate,
                    expirDate, plateNo, passport.getPassport_number(),
                    passport.getMedium_type(), enterRecord.getEnter_time(),passDiscount ,null
                   ,null, null,ignorex, null);
        }
	
		
		// A pass-type-1 card pays from balance only when the balance covers the whole amount;
		// there is no partial split. Example: balance 4.00 and charge 6.00 give cash 6.00 and
		// deduction 0.
		BigDecimal ac = cost.getActualCharge();

		if (passportType.getPass_type() == 1) {
			if (passport.getBalance() != null && passport.getBalance().doubleValue() >= ac.doubleValue()) {
				cost.setDeduct_money(ac); // 扣款金额
				cost.setCash(Cost.ZERO);
			}else {
				cost.setCash(ac); // 现金金额
				cost.setDeduct_money(Cost.ZERO);
			}
		} else {
			cost.setCash(ac); // 现金金额
			cost.setDeduct_money(Cost.ZERO);
		}
		
		
		// dfx1 is used for entry and charge-start times and dfx2 for short dates; a Chinese date
		// locale gets a fixed "yyyy-MM-dd HH:mm:ss" pattern for dfx1.
		Locale dateLocale = ServiceUtil.getServiceContext().getDateLocale() ;
		DateFormat dfx1 = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT,dateLocale);
		DateFormat dfx2 = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT,dateLocale);
		if("zh".equals(dateLocale.getLanguage())) {
			dfx1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		}
		String enterTimeFormat = dfx1.format(enterRecord.getEnter_time());
		
		Map<String,Object> responseMap = new HashMap<String,Object>();
		
		responseMap.put("plateNumber", enterRecord.getEnter_plate()==null?"":enterRecord.getEnter_plate());
		responseMap.put("enterTimeFormat", enterTimeFormat);
		// Card number is returned only when the medium type is set and is not 6.
		if(enterRecord.getMedium_type() != null && enterRecord.getMedium_type().intValue() != 6) {
			responseMap.put("cardNo", enterRecord.getPassport_number());
		}
		
		// Charged minutes from the cost are turned into readable text by ApplicationService.
		int chargeLenMinus = cost.getChargeTimeMinutes();
		
		responseMap.put("chargeLenDes", applicationService.getTimeLenDes(chargeLenMinus));
		
		// Dialog extras: all cached car types as choices, the discount choice list or a fixed
		// discount label, and a description of discounts already recorded.
		if(openDialog) {
			
			Map<String,CarparkCarType> carTypeMap = ServiceUtil.getServiceContext().getDBConfigCache().getCarTypeMap();
			List<KeyValueEntry<String,String>> carTypeList = new ArrayList<KeyValueEntry<String,String>>(carTypeMap.size());
			for(CarparkCarType type : carTypeMap.values()){
				carTypeList.add(new KeyValueEntry<String, String>(type.getCar_type_no(), type.getCar_type_name()));
			}
			responseMap.put("carTypeList", carTypeList);
			
			
			List<CarparkPassDiscount> enterDicountList = null;
	        CarparkPassDiscount selectDiscount = null;
				
			// Discounts in the cost with no id are the one chosen in this request; those with an
			// id were stored earlier for this stay.
			List<CarparkPassDiscount> discountList = cost.getDiscountList();
			if(discountList != null && !discountList.isEmpty()){
				for(CarparkPassDiscount d : discountList){
					if(d.getId() == null){
						selectDiscount = d;
					}else{
						if(enterDicountList == null){
							enterDicountList = new LinkedList<CarparkPassDiscount>();
						}
						enterDicountList.add(d);
					}
				}
			}
			
			boolean canSelectDiscount = true;
	        if(selectDiscount == null && enterDicountList != null && !enterDicountList.isEmpty()){
	            //已经有进场优惠，看是不是大于可用的交易次数
	            String value = ServiceUtil.getServiceContext().getDBConfigCache()
	                    .getCarparkStrategyValue("CARPARK_DISCOUT_T_ACARAPARK");

	            // Limit on stored discounts per stay, from strategy CARPARK_DISCOUT_T_ACARAPARK,
	            // default 1 and capped at 10; zero, negative or unparsable values keep 1. Example:
	            // "25" gives 10, "0" gives 1.
	            int detaultTimes = 1;
	            try{
	                if(value != null && (value=value.trim()).length() > 0){
	                    int a =Integer.parseInt(value);
	                    if(a > 0){
	                        if(a > 10){
	                            a = 10;
	                        }
	                        detaultTimes = a;
	                    }
	                }
	            }catch (Exception e){
	                // Nothing to do
	            }

	            // Once the stored discounts reach the limit no new one may be chosen; with the
	            // default limit of 1, a single stored discount locks the choice.
	            if(enterDicountList.size() >= detaultTimes){
	            	canSelectDiscount = false;
	            }
	        }
	        String discountLabel = null;
	        // Choice list starts with the noDiscount sentinel; the selected entry is the project
	        // chosen in this request, else noDiscount.
	        if(canSelectDiscount) {
	        	 List<KeyValueEntry<String,String>> projectSelectList = new LinkedList<KeyValueEntry<String,String>>();
	        	 String selectedDiscountNo = null;
	        	 
	        	 projectSelectList.add(new KeyValueEntry<String,String>("noDiscount", L.get("noDiscount") ));
	        	 Map<String,CarparkDiscountProject> dmap = ServiceUtil.getServiceContext().getDBConfigCache().getDiscountProjectMap();
	        	 if(dmap != null && !dmap.isEmpty()) {
	        		 for(CarparkDiscountProject dp : dmap.values()) {
	        			 // The dialog list leaves out method 3 and use type 2, the same filter
	        			 // used when applying a discount.
	        			 if(dp.getDiscount_method() == 3 || dp.getUse_type() == 2) {
	        				 continue;
	        			 }
	        			 projectSelectList.add(new KeyValueEntry<String,String>(dp.getDiscount_project_no(), dp.getDiscount_project_name() ));
	        			 
	        			 if(selectDiscount != null && selectDiscount.getDiscount_project_no() != null 
	        					 && selectDiscount.getDiscount_project_no().equals(dp.getDiscount_project_no())) {
	        				 selectedDiscountNo = dp.getDiscount_project_no();
	        			 }
	        		 }
	        	 }
	        	 
	        	 if(selectedDiscountNo == null || selectedDiscountNo.length() == 0) {
	        		 selectedDiscountNo = "noDiscount";
	        	 }
	        	 
	        	 responseMap.put("discountSelectList", projectSelectList);
	        	 responseMap.put("selectedDiscountNo", selectedDiscountNo);
	        }else {
	        	// When no choice is allowed, the label shows the first stored discount's project
	        	// and value description, computing the description when it is empty, and ends with
	        	// " ..." when there are more.
	        	if(enterDicountList != null && !enterDicountList.isEmpty()) {
	        		CarparkPassDiscount discount = enterDicountList.get(0);
	        		discountLabel = discount.getDiscount_project_name() + ": ";
	                if(discount.getDiscount_value_des() != null &&discount.getDiscount_value_des().length() > 0){
	                	discountLabel += discount.getDiscount_value_des();
	                }else{
	                	discountLabel += applicationService.getDiscountValueDes(discount
			                        .getDiscount_method(), discount.getDiscount_value());
	                }
	                if(enterDicountList.size() > 1) {
	                	discountLabel += " ...";
	                }
	        	}else {
	        		//不再可选，也没有优惠
	        		List<KeyValueEntry<String,String>> projectSelectList = new LinkedList<KeyValueEntry<String,String>>();
	        		projectSelectList.add(new KeyValueEntry<String,String>("noDiscount", L.get("noDiscount")));
	        		responseMap.put("discountSelectList", projectSelectList);
		        	responseMap.put("selectedDiscountNo", "noDiscount");
	        	}
	        }
	        
	        // Stored discounts are listed as "name(value)", joined by "<br>" and numbered only
	        // when there is more than one.
	        if(enterDicountList != null && !enterDicountList.isEmpty()) {
	        	StringBuilder sbr = new StringBuilder();
	        	int index = 1;
	        	for(CarparkPassDiscount d : enterDicountList) {
	        		if(sbr.length() > 0) {
	        			sbr.append("<br>");
	        		}
	        		if(enterDicountList.size() > 1) {
	        			sbr.append(index).append(". ");
	        		}
	        		
	        		sbr.append(d.getDiscount_project_name()).append("(");
	        		if(d.getDiscount_value_des() != null &&d.getDiscount_value_des().length() > 0){
	                	sbr.append(d.getDiscount_value_des());
	                }else{
	                	sbr.append(applicationService.getDiscountValueDes(d.getDiscount_method(), d.getDiscount_value()));
	                }
	        		
	        		sbr.append(")");
	        		
	        		index++;
	        	}
	        	
	        	responseMap.put("discountListDesc", sbr.toString());
	        }
	        
	        if(discountLabel != null && discountLabel.length() > 0) {
	        	responseMap.put("discountLabel", discountLabel);
	        }
	      
	        
		}
		// These fields are returned in both modes so the page can show the resolved types and
		// whether the vehicle type changed.
		responseMap.put("selectCarTypeNo", carType.getCar_type_no());
		responseMap.put("cardTypeName", passportType.getPassport_type_name());
		responseMap.put("carTypeName",carType.getCar_type_name());
		responseMap.put("carTypeChanged", changedCarType?"1":"0");
		
		List<CarparkPassSelfPay> selPaidList = cost.getAlreadyPaidList();
		
		
		boolean hasPaidPeriodMulti = selPaidList != null && !selPaidList.isEmpty();
		
		// Periodic-cap text shows the period start and the amount already received in it; the
		// new-period part is added only when the next period starts at a different time and has a
		// positive accumulated amount.
		if(cost.getPeriod_multi_start() != null) {
			StringBuilder sbr = new StringBuilder();
			sbr.append(L.get("labelPeriodStart")).append(": ").append(dfx2.format(cost.getPeriod_multi_start()));
			sbr.append(", ").append(L.get("labelReceivedBefore")).append(": ").append(ServiceUtil.getMoneyStr(cost.getPeriod_multi_received()));
						
			if(cost.getNext_period_multi_start() != null
					&& cost.getNext_period_multi_start().getTime() != cost.getPeriod_multi_start().getTime() 
					&& cost.getNext_period_multi_cur() != null 
					&& cost.getNext_period_multi_cur().doubleValue() > 0) {
				sbr.append(", ").append(L.get("labelNewPeriodBegin")).append(dfx2.format(cost.getNext_period_multi_start()));
				sbr.append(", ").append(L.get("labelNewPeriodAccumulation")).append(ServiceUtil.getMoneyStr(cost.getNext_period_multi_cur()));
			}
			
			responseMap.put("mutiParkingDes",sbr.toString());
		}
		
		
		
		// Billing starts at the cost's charge start, else at the billed record's entry; the line
		// is shown only when that differs from the presence record's entry time.
		Date chargeStartTime = cost.getCharge_start_time() == null
				? passRreaRecord.getEnter_time()
		        : cost.getCharge_start_time();
		String chargeStartTimeDes = null;
		if(chargeStartTime.getTime() != enterRecord.getEnter_time().getTime()) {
			chargeStartTimeDes = new StringBuilder(String.valueOf(L.get("labelBillingStartTime"))).append(": ").append(dfx1.format(chargeStartTime)).toString();
		}
		
		
		String basicInfo = null;
		// When a taken record with a different plate is billed, the temporary-space message takes
		// the charge start text and clears it, so it is not repeated in basicInfo.
		if(useTakeRecord
				&& takeRecord.getEnter_plate() != null
				&& !takeRecord.getEnter_plate().equals(outRecord.getEnter_plate())) {
			String x1 =  L.get("temporarySpacesCharged", dfx2.format(takeRecord.getTake_enter_time()), takeRecord.getTake_plate_number());
			
			if(chargeStartTimeDes != null) {
				x1 = new StringBuilder().append(chargeStartTimeDes).append(", ").append(x1).toString();
			}
			
			responseMap.put("takeTemporarySpacesChargedDes", x1);
			chargeStartTimeDes = null;
		}
		
		
		// Deductions are formatted with a leading "-" so the page can list them under the amount
		// due.
		responseMap.put("chargeAmount_format", ServiceUtil.getMoneyStr(cost.getShouldCharged()));
		
		if(cost.getPeriod_multi_start() != null) {
			responseMap.put("period_multi_free_format", new StringBuilder("-").append(ServiceUtil.getMoneyStr(cost.getPeriod_multi_free())).toString());
		}
		
		responseMap.put("discountAmount_format", new StringBuilder("-").append(ServiceUtil.getMoneyStr(cost.getDiscountMoney())).toString());
		responseMap.put("paidAmount_format", new StringBuilder("-").append(ServiceUtil.getMoneyStr(cost.getAlready_paid())).toString());
		
		
		
		// paidAmountM is the plain decimal string of the already-paid amount, unlike the formatted
		// display values.
		responseMap.put("paidAmountM", cost.getAlready_paid().toString());
		responseMap.put("payment_amount", ServiceUtil.getMoneyStr(ac));
		
		// basicInfo shows the card status: not yet started, stopped, or the expiry date with a red
		// expired prefix when it is before the billed time; the balance and the charge start text
		// are then added to it.
		if(isNotStart) {
			basicInfo =new StringBuilder("<span class='text-danger'>") .append(L.get("notEnabled")).toString();
			if(databasePassportType != null) {
				basicInfo = new StringBuilder(basicInfo).append(": ").append(databasePassportType.getPassport_type_name()).toString();
			}
			basicInfo = new StringBuilder(basicInfo).append("</span>").toString();
			if(databasePassport != null && databasePassport.getStart_date() != null) {
				basicInfo = new StringBuilder(basicInfo).append(", ").append(L.get("startDate")).append(": ").append(dfx2.format(databasePassport.getStart_date())).toString();
			}
		}else if(isStop) {
			basicInfo =new StringBuilder("<span class='text-danger'>").append(L.get("disabled")).toString();
			if(databasePassportType != null) {
				basicInfo = new StringBuilder(basicInfo).append(": ").append(databasePassportType.getPassport_type_name()).toString();
			}
			basicInfo = new StringBuilder(basicInfo).append("</span>").toString();
			if(databasePassport != null && databasePassport.getStop_date() != null) {
				basicInfo = new StringBuilder(basicInfo).append(", ").append(L.get("disabledDate")).append(": ").append(dfx2.format(databasePassport.getStop_date())).toString();
			}
		}else if(expirDate != null) {
			if(expirDate.before(passTime)) {
				basicInfo = new StringBuilder("<span class='text-danger'>").append(L.get("monthlyPassExpired")).toString();
				if(databasePassportType != null) {
					basicInfo = new StringBuilder(basicInfo).append(": ").append(databasePassportType.getPassport_type_name()).toString();
				}
				basicInfo = new StringBuilder(basicInfo).append("</span>, ").toString();
			}
			
			if(basicInfo == null) {
				basicInfo = "";
			}
			
			basicInfo = new StringBuilder(basicInfo).append(L.get("expiryDate")).append(": ").append(dfx2.format(expirDate)).toString();
		}
		
		
		// The balance is appended after any status text with ", ", or stands alone.
		if(balace != null) {
			if(basicInfo != null) {
				basicInfo = new StringBuilder(basicInfo).append(", ").toString();
			}else {
				basicInfo = "";
			}
			
			basicInfo = new StringBuilder(basicInfo).append(L.get("balance")).append(": ").append(balace).toString();
		}
	
		
		// The charge start text always goes first, ahead of the status text.
		if(basicInfo == null) {
			if(chargeStartTimeDes != null) {
				basicInfo = chargeStartTimeDes;
			}
		}else if(chargeStartTimeDes != null) {
			basicInfo = new StringBuilder(chargeStartTimeDes).append(", ").append(basicInfo).toString();
		}
		
		if(basicInfo != null && basicInfo.length() > 0) {
			responseMap.put("basicInfo", basicInfo);
		}
		
		
		// Grace minutes after paying, from strategy MAXSTAY_TIME_LENGTH; missing, unparsable, zero
		// or negative values give 15.
		String sv = ServiceUtil.getServiceContext().getDBConfigCache().getCarparkStrategyValue("MAXSTAY_TIME_LENGTH");
		int maxAllowMinus = 15; 
		try {
			if(sv != null && sv.length()>0) {
				maxAllowMinus = Integer.parseInt(sv);
			}
		}catch(Exception e) {
			
		}
		if(maxAllowMinus <= 0) {
			maxAllowMinus = 15;
		}
		
		
		CarparkPassSelfPay sefPay = null;
		CarparkTransaction t = null;
		// A payment payload is produced only when something is owed or the vehicle type changed;
		// otherwise the payload fields are empty and the page has nothing to submit.
		if(cost.getShouldCharged().doubleValue() > 0 || !carType.getCar_type_no().equals(outRecord.getEnter_car_type_no())) {
		
			sefPay = new CarparkPassSelfPay();
			sefPay.setPaid_amount(ac);
			sefPay.setPay_scene(1);
			sefPay.setCharge_org(0);
			sefPay.setPay_entry(1);
			// Paid time is the quote time; doPayment uses it for the 10-minute age limit and to
			// spot a quote sent twice.
			sefPay.setPaid_time(ServiceUtil.getNow());
			
			// Planned leave time is the later of now plus the grace minutes and the billed time.
			// Example: now 10:00 with 15 minutes, billed 10:05, leave by 10:15; billed 11:00,
			// leave by 11:00.
			Calendar cl = Calendar.getInstance();
			cl.setTime(now);
			cl.add(Calendar.MINUTE, maxAllowMinus);
			if(cl.getTimeInMillis() > passTime.getTime()) {
				sefPay.setPlan_leave_time(cl.getTime());
			}else {
				sefPay.setPlan_leave_time(passTime);
			}
			
			sefPay.setPassport_number(outRecord.getPassport_number());
			sefPay.setMedium_type(outRecord.getMedium_type());
			sefPay.setEnter_time(outRecord.getEnter_time());
			sefPay.setCharge_start_time(cost.getCharge_start_time() == null
					? passRreaRecord.getEnter_time()
			        : cost.getCharge_start_time());
			sefPay.setPlate_number(outRecord.getEnter_plate());
			sefPay.setEnter_record_no(outRecord.getEnter_record_no());
			sefPay.setShould_charge(cost.getShouldCharged());
			sefPay.setDiscount_money(cost.getDiscountMoney());
			sefPay.setAlready_paid(cost.getAlready_paid());
			 sefPay.setPeriod_multi_free(cost.getPeriod_multi_free());
			sefPay.setPeriod_multi_received(cost.getPeriod_multi_received());
			sefPay.setPeriod_multi_start(cost.getPeriod_multi_start());
			sefPay.setNext_period_multi_cur(cost.getNext_period_multi_cur());
			sefPay.setNext_period_multi_start(cost.getNext_period_multi_start());
			// When the cost reports no charged minutes, the length is taken from charge start to
			// billed time, or 0 if that is not positive. Example: start 09:00, billed 10:30, 90
			// minutes.
			if(cost.getChargeTimeMinutes() <= 0) {
				if(passTime.getTime() > sefPay.getCharge_start_time().getTime()) {
					sefPay.setCharge_time_length((int)TimeUnit.MILLISECONDS.toMinutes(passTime.getTime() - sefPay.getCharge_start_time().getTime()));
				}else {
					sefPay.setCharge_time_length(0);	
				}
			}else {
				sefPay.setCharge_time_length(cost.getChargeTimeMinutes());
			}
			sefPay.setCreated_time(now);
			sefPay.setCarpark_id(carpark_id);
			sefPay.setProject_id(ServiceUtil.getServiceContext().getProjectId());
			sefPay.setDuty_no(dutyNo);
			
			// Discounts from the cost go into the payload as JSON; doPayment may append the manual
			// discount to this list.
			sefPay.setDiscounts_json(CommonRemoteServiceImpl.getFeeDicountJson(cost,true));
			
			

			// The transaction mirrors the self-pay row for amount, time, record and charge
			// figures; the pay method is set on both by doPayment from the submitted choice.
			t = new CarparkTransaction();
			t.setTran_type(0);

            t.setService_type(0);

            t.setPlate_number(sefPay.getPlate_number());
			t.setPassport_number(sefPay.getPassport_number());
			t.setMedium_type(sefPay.getMedium_type());
			t.setPassport_no(passport.getPassport_no());
			t.setPass_type(passportType.getPass_type());
			t.setPassport_type_no(passportType.getPassport_type_no());
			t.setPassport_type_name(passportType.getPassport_type_name());
			t.setCar_type_no(carType.getCar_type_no());
			t.setCar_type_name(carType.getCar_type_name());
			t.setOrder_no(sefPay.getCloud_order_no());
			t.setTran_money(sefPay.getPaid_amount());
			t.setTran_time(sefPay.getPaid_time());
			t.setPay_method(sefPay.getPaid_method());
			t.setPay_scene(sefPay.getPay_scene());
			t.setCharge_org(sefPay.getCharge_org());
			t.setPay_entry(sefPay.getPay_entry());
			
			t.setTran_area_no(outRecord.getArea_no());
			t.setTran_area_name(outRecord.getArea_name());
			t.setTran_channel_no(null);
			t.setTran_channel_name(null);
			if(carOwner != null) {
				t.setTran_user_no(carOwner.getCar_owner_no());
				t.setTran_user_name(carOwner.getCar_owner_name());
			}
			t.setDuty_no(sefPay.getDuty_no());
			t.setEnter_record_no(sefPay.getEnter_record_no());
			t.setEnter_time(sefPay.getEnter_time());
			t.setOperate_user_code(userCode);
			t.setOperate_user_name(userName);
			t.setTran_des("");
			t.setShould_charge(sefPay.getShould_charge());
			t.setDiscount_money(sefPay.getDiscount_money());
			t.setAlready_paid(sefPay.getAlready_paid());
			t.setPeriod_multi_free(sefPay.getPeriod_multi_free());
			t.setHost_no(hostNo);
			t.setHost_name(hostName);
			t.setCreated_time(sefPay.getCreated_time());
			t.setCarpark_id(sefPay.getCarpark_id());
			t.setProject_id(sefPay.getProject_id());
			t.setExit_time(null);
			
			
	
			// Both rows go to JSON with GsonBuilder and are compressed and encrypted with the
			// "KEY_NAME_DB" key; doPayment reverses this with the same key, so a field added to
			// these rows must survive a Gson round trip.
			String payOrderJson = GsonBuilder.create().toJson(sefPay);
			String tanJson = GsonBuilder.create().toJson(t);

			Key key = ServiceUtil.getServiceContext().getKeyManager().getKey("KEY_NAME_DB");

			String payOrder = CryptoUtil.encryptCompress(payOrderJson.getBytes(StandardCharsets.UTF_8), key);
			String tranOrder = CryptoUtil.encryptCompress(tanJson.getBytes(StandardCharsets.UTF_8), key);
			
			responseMap.put("payOrder", payOrder);
			responseMap.put("tranOrder", tranOrder);
			
			// The discount payload travels the same way; discountM is its amount as a plain
			// string, "0.00" when there is none.
			if(passDiscount != null) {
				byte[] dv = GsonBuilder.create().toJson(passDiscount).getBytes(StandardCharsets.UTF_8);
				responseMap.put("discountOrder", CryptoUtil.encryptCompress(dv,key));
				responseMap.put("discountM", passDiscount.getDiscount_amount() == null?"0.00":passDiscount.getDiscount_amount().toString());
			}else {
				responseMap.put("discountOrder", "");
				responseMap.put("discountM", "0.00");
			}
			
		}else {
			responseMap.put("discountOrder", "");
			responseMap.put("payOrder", "");
			responseMap.put("tranOrder", "");
			responseMap.put("discountM","0.00");
		}
		
		
		// Page mode adds the entry pictures, the pay-method list and the earliest allowed planned
		// leave time.
		if(!json) {
			
			
			String enterHostNo = enterRecord.getEnter_host_no();
			
			//enter car path
			String enter_car_pic = enterRecord.getEnter_car_pic();
			responseMap.put("enter_car_pic", WebUtil.getPicUri(request.getContextPath(), enter_car_pic, enterHostNo,true));
			
			String enter_plate_pic = enterRecord.getEnter_plate_pic();
			if(enter_plate_pic != null && enter_plate_pic.length() > 0) {
				responseMap.put("enter_plate_pic", WebUtil.getPicUri(request.getContextPath(), enter_plate_pic, enterHostNo,true));
			}
			
			
			responseMap.put("canComit", "1");
			Date minPlanLeaveTime = now;
			// When nothing is owed, earlier payments exist and their planned leave time is still
			// ahead of now, the page is told no payment is needed before that time and submission
			// is blocked.
			if(ac.doubleValue() <= 0 && cost.getAlreadyPaidList() != null 
					&& !cost.getAlreadyPaidList().isEmpty() && cost.getPlan_leave_time() != null) {
				
				if(now.before(cost.getPlan_leave_time())) {
					minPlanLeaveTime = cost.getPlan_leave_time(); 
					responseMap.put("tipMsg", L.get("tipNoNeedToPayBefore", dfx2.format(cost.getPlan_leave_time())));
					responseMap.put("canComit", "0");
				}
			}
			
			
			// minPlanLeaveTime is now, or the earlier payment's planned leave time when the block
			// above applies.
			responseMap.put("minPlanLeaveTime", new  SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(minPlanLeaveTime));
			
			Map<Integer,String> payMap = ServiceUtil.getServiceContext()
					.getDBConfigCache().getPayMethodMap();
			List<KeyValueEntry<String,String>> payMethodsList = new ArrayList<KeyValueEntry<String,String>>();
			for(Map.Entry<Integer, String> en : payMap.entrySet()) {
				
				//余额支付只在车卡余额大于0时提供
				if(en.getKey().intValue() == 1 && (balace == null || balace.doubleValue() <= 0)) {
					continue;
				}
				
				
				payMethodsList.add(new KeyValueEntry<String,String>(en.getKey().toString(), en.getValue()));
			}
			responseMap.put("payMethodsList",payMethodsList);
			
		}else {
			// JSON mode applies the same no-payment block but compares the planned leave time with
			// the billed time rather than now.
			responseMap.put("canComit", "1");
			if(ac.doubleValue() <= 0 && cost.getAlreadyPaidList() != null 
					&& !cost.getAlreadyPaidList().isEmpty() && cost.getPlan_leave_time() != null ) {
				if(passTime.before(cost.getPlan_leave_time())) {
					responseMap.put("tipMsg", L.get("tipNoNeedToPayBefore", dfx2.format(cost.getPlan_leave_time())));
					responseMap.put("canComit", "0");
				}
			}
			
		}
        
		
        // Preselects method 1, the balance method in doPayment, when the balance covers the
        // charge; otherwise 0.
        if(cost.getDeduct_money().doubleValue() > 0) {
        	responseMap.put("selectPayMehod", String.valueOf(1));
        }else {
        	responseMap.put("selectPayMehod", String.valueOf(0));
        }
      
        // payment is the plain amount due as a decimal string.
        responseMap.put("payment", ac.toString());
        
       
        
		if (json) {
			WebUtil.printFinshJson(0, "Success", responseMap, response);
		} else {
			// webDisplayV is "1" when a CentralFeeDisplay connection exists, "0" otherwise;
			// costMap is set on the request in both cases.
			if(WebCenterPayDisplayIntercepter.hasConnection("CentralFeeDisplay")) {
				responseMap.put("webDisplayV","1");
			}else {
				request.setAttribute("costMap", responseMap);
				responseMap.put("webDisplayV","0");
			}
			
			 request.setAttribute("costMap", responseMap);
			 
			 
			WebUtil.dispathTemplatePage("carparkParkingPayment", request, response);
		}

	}
	
	
	/**
	 * Stores a payment quoted by doCharge. It checks the parameters, decrypts the payloads,
	 * matches them to the record, and enforces the 10-minute age limit and single use, plus the
	 * balance rules for method 1. It then applies any vehicle type change, builds discount,
	 * transaction, self-pay and dispatch rows and inserts them in one transaction. Error code 100
	 * marks parameter, record and expired errors; code 1 marks payload, amount and balance errors.
	 */
	private void doPayment(HttpServletRequest request, HttpServletResponse response) throws Exception {
		
		String record_id = request.getParameter("record_id");
		if (record_id == null || record_id.length() == 0) {
			WebUtil.printFinshJson(100, L.get("webCommonError400") , response );
			return ;
		}
		
		String record_no = request.getParameter("record_no");

		if (record_no == null || record_no.length() == 0) {
			WebUtil.printFinshJson(100, L.get("webCommonError400"), response);
			return ;
		}
		
		Long id = null;
		try {
			id = Long.parseLong(record_id);
		}catch(Exception ex) {
			WebUtil.printFinshJson(100, L.get("webCommonError400") , response );
			return ;
		}
		
		String payOrderStr = request.getParameter("payOrder");
		if (payOrderStr == null || payOrderStr.length() == 0) {
			WebUtil.printFinshJson(100, L.get("webCommonError400"), response);
			return ;
		}
		
		String tranOrderStr = request.getParameter("tranOrder");
		if (tranOrderStr == null || tranOrderStr.length() == 0) {
			WebUtil.printFinshJson(100, L.get("webCommonError400"), response);
			return ;
		}
		
		
		String dicountOrder = request.getParameter("discountOrder");
		
		CarparkPassDiscount passDiscount = null;
		
		CarparkPassSelfPay sefPay;
		CarparkTransaction t;
		try {
			Key key = ServiceUtil.getServiceContext().getKeyManager().getKey("KEY_NAME_DB");
			
			
			// Any decryption or JSON failure, including a payload made with another key, is
			// reported as a bad request.
			String payOrderJon = CryptoUtil.decryptCompress(payOrderStr, key);
			String payTranJon = CryptoUtil.decryptCompress(tranOrderStr, key);
			
			sefPay = GsonBuilder.create().fromJson(payOrderJon, CarparkPassSelfPay.class);
			t = GsonBuilder.create().fromJson(payTranJon, CarparkTransaction.class);
			
			if(dicountOrder != null && dicountOrder.length() > 0) {
				passDiscount = GsonBuilder.create().fromJson(CryptoUtil.decryptCompress(dicountOrder, key), CarparkPassDiscount.class);
			}
			
		}catch(Exception ex) {
			WebUtil.printFinshJson(1, L.get("webCommonError400"), response);
			return ;
		}
		
		Integer carpark_id = ServiceUtil.getServiceContext().getCarparkId();
		CommonDaoService commonDaoService = (CommonDaoService) ServiceUtil.getServiceContext().getService(CommonDaoService.class);
		
		
		// The record must still exist with the same id, record number and carpark.
		CarparkPresenceRecord outRecord = (CarparkPresenceRecord)commonDaoService
				.selectOne(new SearchParam().addEQ("id", id).addEQ("enter_record_no", record_no).addEQ("carpark_id",carpark_id), CarparkPresenceRecord.class);
		
		if(outRecord == null) {
			WebUtil.printFinshJson(100, L.get("tipVehicleParkingRecordNotFound") , response);
			return ;
		}
		
		
		
		int paymentMethod;
		try {
			// A missing or non-numeric paymentMethod is rejected before any check on the payloads.
			paymentMethod = Integer.parseInt(request.getParameter("paymentMethod"));
		}catch(Exception ex) {
			WebUtil.printFinshJson(100, L.get("webCommonError400") , response);
			return ;
		}
		
		
        // A payload without a quote time cannot be aged, so it is treated as expired.
        if(sefPay.getPaid_time() == null){
        	
        	WebUtil.printFinshJson(100, L.get("tipErrorOrderExpired") , response);
        	return ;
        }
        
        
        // Both payloads must name the requested record, so a quote made for one record cannot be
        // paid against another.
        if(!record_no.equals(sefPay.getEnter_record_no())) {
        	WebUtil.printFinshJson(100, L.get("tipErrorOrderExpired") , response);
			return ;
        }
        if(!record_no.equals(t.getEnter_record_no())) {
        	WebUtil.printFinshJson(100, L.get("tipErrorOrderExpired") , response);
			return ;
        }
        
        
        // Zero is allowed (a vehicle type change with nothing owed); missing or negative amounts
        // are refused.
        if(t.getTran_money() == null || t.getTran_money().doubleValue() < 0 
        		|| sefPay.getPaid_amount() == null || sefPay.getPaid_amount().doubleValue() < 0){
        	WebUtil.printFinshJson(1, L.get("tipNoCost") , response);
        	return ;
        }
        
        // Both payloads must carry the same amount, compared as doubles.
        if(t.getTran_money().doubleValue() != sefPay.getPaid_amount().doubleValue()){
        	WebUtil.printFinshJson(1, "Inconsistent order amount" , response);
        	return ;
        }
        
        // Quotes stay valid for 10 minutes from their quote time. Example: quoted 10:00:00,
        // accepted at 10:09:59, refused at 10:10:00.
        Calendar cl = Calendar.getInstance();
        long currentMills = cl.getTimeInMillis();
        cl.setTime(sefPay.getPaid_time());
        cl.add(Calendar.MINUTE,10);
        if(cl.getTimeInMillis() <= currentMills){
        	//预离场支付超时，请重新收费
        	WebUtil.printFinshJson(100, L.get("tipErrorOrderExpired") , response);
        	return ;
        }
        // A quote is paid once: a self-pay row of its entry record and quote time means the form
        // was sent again (a double click or a retry), answered as expired.
        if(commonDaoService.selectOne(new SearchParam().addEQ("enter_record_no", record_no).addEQ("paid_time", sefPay.getPaid_time())
        		.addEQ("carpark_id", carpark_id), CarparkPassSelfPay.class) != null) {
        	WebUtil.printFinshJson(100, L.get("tipErrorOrderExpired") , response);
        	return ;
        }
        
        
        
        // A pay method not in the configured map is recorded as 8.
        if(!ServiceUtil.getServiceContext().getDBConfigCache().getPayMethodMap().containsKey(paymentMethod)) {
        	paymentMethod = 8;
        }
        
        // Balance payment needs the newest card to be pass type 1 with a balance of at least the
        // amount, and not stopped at the quote time; the balance is checked again after deduction
        // inside the transaction.
        if(paymentMethod == 1) {
        	CarparkPassport passport = (CarparkPassport)
        			commonDaoService.selectOne(new SearchParam()
        					.addEQ("carpark_id", carpark_id)
        					.addEQ("passport_number", t.getPassport_number())
        					.addEQ("medium_type", t.getMedium_type()).setOrerbySql("created_time DESC"),
        					CarparkPassport.class); 
        	
        	if(passport == null) {
        		WebUtil.printFinshJson(1, L.get("labelInsufficientBalance") , response);
        		return ;
        	}
        	CarparkPassportType passPortType = ServiceUtil.getServiceContext().getDBConfigCache().getPassportTypeMap().get(passport.getPassport_type_no());
        	if(passPortType == null || passPortType.getPass_type() != 1
        			|| passport.getBalance() == null || passport.getBalance().doubleValue() < t.getTran_money().doubleValue()) {
        		WebUtil.printFinshJson(1, L.get("labelInsufficientBalance") , response);
        		return ;
        	}
        	
        	
        	boolean isStop = passport.getPassport_state() == 2  && passport.getStop_date() != null && passport.getStop_date().before(t.getTran_time());
            if(isStop){
            	WebUtil.printFinshJson(1, L.get("disabled") + ": "+passPortType.getPassport_type_name() , response);
        		return ;
            }
        	
        }
        
        

        // The vehicle type change is written to the presence record through RecordSaveService
        // before, and outside, the session used below.
        boolean modifyCarType = !t.getCar_type_no().equals(outRecord.getEnter_car_type_no());
        
        ApplicationService appService = (ApplicationService) ServiceUtil.getServiceContext().getService(ApplicationService.class);
        if(modifyCarType){
        	RecordSaveService recordSaveService = (RecordSaveService) ServiceUtil.getServiceContext().getService(RecordSaveService.class);
            recordSaveService.modifyPresenceCarType(id,
                    outRecord.getEnter_car_type_no(), t.getCar_type_no(),t.getOperate_user_code()
                    , t.getOperate_user_name(), t.getTran_time(),true);
        }
        
        CarparkPassDiscount savePassDiscount = null;
        CarparkDiscountRecord saveCarparkDiscountRecord = null;
        
        List<CarparkDispatchTask> dispatchTaskList = new LinkedList<CarparkDispatchTask>();
        // The manual discount is saved only when its amount is positive, as a copy recorded as a
        // direct reduction.
        if(passDiscount != null  && passDiscount.getDiscount_amount().doubleValue() > 0) {
        	savePassDiscount = new CarparkPassDiscount();
        	JavaBeanTool.copyTo(passDiscount, savePassDiscount);
			savePassDiscount.setDiscount_method(0); //直接减免
			// The amount is stored in hundredths, e.g. a 3.50 discount is saved as 350; any
			// fraction below a hundredth is truncated.
			savePassDiscount.setDiscount_value(passDiscount.getDiscount_amount().multiply(new BigDecimal(100)).intValue());
			
			// The discount record is built by copying the saved discount through a bean map; both
			// share one id from the discount record sequence and the number "C" plus that id, e.g.
			// id 57 gives "C57".
			saveCarparkDiscountRecord = (CarparkDiscountRecord)new JavaBeanMap(new JavaBeanMap(savePassDiscount).toMap()).toJavaBean(CarparkDiscountRecord.class);
			saveCarparkDiscountRecord.setPassport_type_no(t.getPassport_type_no());
			saveCarparkDiscountRecord.setPassport_type_name(t.getPassport_type_name());
			long rdId = appService.createLocalRecordSeq("ck_carpark_discount_record_seq");
        	saveCarparkDiscountRecord.setId(rdId);
        	saveCarparkDiscountRecord.setDiscount_no(new StringBuilder("C").append(rdId).toString());
        
        	savePassDiscount.setId(saveCarparkDiscountRecord.getId());
        	savePassDiscount.setDiscount_no(saveCarparkDiscountRecord.getDiscount_no());
        	
        	// Dispatch tasks for both discount tables target "ALL_HOSTS" and are inserted in the
        	// same session.
        	dispatchTaskList.addAll(DispatchDataTaskUtil.createDispatchRecordByIdTaskList(commonDaoService.getTableName(CarparkDiscountRecord.class), saveCarparkDiscountRecord.getId().toString(),
                    "ALL_HOSTS"));
            dispatchTaskList.addAll(DispatchDataTaskUtil.createDispatchRecordByIdTaskList(commonDaoService.getTableName(CarparkPassDiscount.class), savePassDiscount.getId().toString(),
                    "ALL_HOSTS"));
            
            List<CarparkPassDiscount> nList ;
        
            // Discounts from the quote are parsed back; a parse failure leaves the list empty, and
            // a summary of the new discount is appended before the list is written back.
            if(sefPay.getDiscounts_json() != null && sefPay.getDiscounts_json().length() > 0){
            	nList = new LinkedList<CarparkPassDiscount>();
            	try {
			    	@SuppressWarnings({ "unchecked", "rawtypes" })
					JsonListType<CarparkPassDiscount> jsonListType = new JsonListType(CarparkPassDiscount.class);
			        @SuppressWarnings("unchecked")
					List<CarparkPassDiscount> discountListOrder =(List<CarparkPassDiscount>) GsonBuilder.create().fromJson(sefPay.getDiscounts_json(),jsonListType);
			        nList.addAll(discountListOrder);
            	}catch(Exception e) {
            				
            	}
			}else{
			    nList = new ArrayList<CarparkPassDiscount>(1);
			}
            
            CarparkPassDiscount c1 = new CarparkPassDiscount();
            c1.setId(savePassDiscount.getId());
            c1.setDiscount_no(savePassDiscount.getDiscount_no());
            c1.setDiscount_amount(savePassDiscount.getDiscount_amount());
            c1.setDiscount_duration(savePassDiscount.getDiscount_duration());
            c1.setDiscount_time(savePassDiscount.getDiscount_time());
            c1.setDiscount_method(savePassDiscount.getDiscount_method());
            c1.setDiscount_value(savePassDiscount.getDiscount_value());
            nList.add(c1);
            sefPay.setDiscounts_json(GsonBuilder.create().toJson(nList));
        }
        
        // Ids come from local sequences; the transaction number is "C" plus its id and is also
        // stored as the self-pay row's charge record number, linking the two rows.
        sefPay.setId(appService.createLocalRecordSeq("ck_carpark_query_fee_seq"));
        sefPay.setPaid_method(paymentMethod);
        t.setPay_method(paymentMethod);
        t.setTran_type(0);

        t.setService_type(0);
        // The description is set to the toll-house payment scene text, and one creation time is
        // shared by both rows.
        t.setTran_des(L.get("paymentSceneTollHouse"));
        t.setCreated_time(ServiceUtil.getNow());
        sefPay.setCreated_time(t.getCreated_time());

        long tranId = appService.createLocalRecordSeq("ck_carpark_transaction_seq");
        t.setId(tranId);
        t.setTansaction_no(new StringBuilder("C").append(t.getId().toString()).toString());
        sefPay.setCharge_record_no(t.getTansaction_no());

        
       
        RecordSaveService recordSaveService = (RecordSaveService) ServiceUtil.getServiceContext().getService(RecordSaveService.class);

        // Dispatch tasks for the self-pay and transaction rows join the same list, so all of them
        // are inserted or none.
        dispatchTaskList.addAll(DispatchDataTaskUtil.createDispatchRecordByIdTaskList(commonDaoService.getTableName(CarparkPassSelfPay.class), sefPay.getId().toString(),
                "ALL_HOSTS"));
        dispatchTaskList.addAll(DispatchDataTaskUtil.createDispatchRecordByIdTaskList(commonDaoService.getTableName(CarparkTransaction.class), t.getId().toString(),
                "ALL_HOSTS"));
        
        // One session holds the balance deduction, all inserts and the dispatch tasks; any
        // Throwable rolls back and is rethrown, and the session is closed in every case.
        SqlSession sqlsession = commonDaoService.openSqlSession();
        
        try {
            if (paymentMethod == 1) {               
                // A zero amount skips deduction; deductMoney leaves the new balance on the
                // transaction, and a missing or negative result rolls everything back.
                if(t.getTran_money().doubleValue() > 0) {
                	recordSaveService.deductMoney(sqlsession, t);
                	if (t.getBalance() == null || t.getBalance().doubleValue() < 0) {
                		sqlsession.rollback();
                		WebUtil.printFinshJson(1, L.get("labelInsufficientBalance"), response);
                		return ;
                    }
                }
                
            }
            
            if(savePassDiscount != null) {
            	commonDaoService.insert(sqlsession, savePassDiscount);
            }
            
            if(saveCarparkDiscountRecord != null) {
            	commonDaoService.insert(sqlsession, saveCarparkDiscountRecord);
            }
            
            commonDaoService.insert(sqlsession, t);
            commonDaoService.insert(sqlsession,sefPay);

            for(CarparkDispatchTask tx: dispatchTaskList){
                commonDaoService.insert(sqlsession,tx);
            }

            sqlsession.commit();
        }catch(Throwable e){
            sqlsession.rollback();
            throw e;
        }finally {
        	sqlsession.close();
        }
        
        // Dispatch and self-pay handling start only after commit and run asynchronously, so a
        // failure there does not undo the stored payment.
        if(dispatchTaskList != null && !dispatchTaskList.isEmpty()){
            appService.asynTryRunDispatchTask(dispatchTaskList);
        }
        
        if(sefPay != null){
            appService.asynHandleSelfPay(sefPay);
        }
        

        // For a positive balance payment the message is the raw amount followed by ",balance",
        // e.g. "6.00,14.00"; otherwise it is the money-formatted amount.
        String succesMsg = "";
        if(paymentMethod == 1 && t.getTran_money().doubleValue() > 0) {
        	succesMsg = t.getTran_money().toString();
        }else {
        	succesMsg = ServiceUtil.getMoneyStr(t.getTran_money());
        }
        
        if(paymentMethod == 1 && t.getTran_money().doubleValue() > 0 && t.getBalance() != null) {
        	succesMsg += "," + t.getBalance();
        }
        
        // A ticket is printed, in the background, only when there was a discount or a positive
        // amount.
        if((t.getDiscount_money() != null && t.getDiscount_money().doubleValue() > 0) || (t.getTran_money() != null && t.getTran_money().doubleValue() > 0 )) {
        	printCenterCostTicket(t);
        }
        
        WebUtil.printFinshJson(0,succesMsg, response);
		
	}

}
