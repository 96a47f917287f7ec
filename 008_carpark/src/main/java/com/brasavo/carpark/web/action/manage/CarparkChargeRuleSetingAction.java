/*
 * Serves the charge-rule settings pages under "/manage" and the endpoints that edit them. Show
 * methods read lookup lists from the DB config cache and BasicSettingService, fill request
 * attributes and render the "carparkChargeRule" template. Write methods validate request
 * parameters, change rows scoped by the project and carpark ids from the service context, and
 * reply with status 0 for success or 1 with a message. submitChargeTestV turns form fields into an
 * outer pass record plus optional nested inner records, checks that the inner visits nest
 * properly, and passes them to the carpark charge calculation to build an HTML summary. Charge
 * rules are replaced as a whole: the old rule for an area, car type and passport type is deleted,
 * and the new rule, its segments and its time-length ranges are inserted in one SQL session.
 */
package com.brasavo.carpark.web.action.manage;

import com.brasavo.carpark.ChannelArea;
import com.brasavo.carpark.Constants;
import com.brasavo.carpark.charge.CarparkChargeFactory;
import com.brasavo.carpark.charge.ChargeAlgorithm;
import com.brasavo.carpark.charge.ChargeContext;
import com.brasavo.carpark.charge.ChargePassRecord;
import com.brasavo.carpark.charge.Cost;
import com.brasavo.carpark.charge.DefaultChargeContext;
import com.brasavo.carpark.charge.Discount;
import com.brasavo.carpark.charge.PeriodMultiPassCost;
import com.brasavo.carpark.dto.CarparkArea;
import com.brasavo.carpark.dto.CarparkCarType;
import com.brasavo.carpark.dto.CarparkChannel;
import com.brasavo.carpark.dto.CarparkChargeRule;
import com.brasavo.carpark.dto.CarparkChargeSegmentRule;
import com.brasavo.carpark.dto.CarparkChargeTimeLenRange;
import com.brasavo.carpark.dto.CarparkDiscountProject;
import com.brasavo.carpark.dto.CarparkOperationLog;
import com.brasavo.carpark.dto.CarparkPassportType;
import com.brasavo.carpark.dto.CarparkRechargeRule;
import com.brasavo.carpark.dto.CarparkSpecialDate;
import com.brasavo.carpark.dto.CarparkUser;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.carpark.language.L;
import com.brasavo.carpark.service.ApplicationService;
import com.brasavo.carpark.service.BasicSettingService;
import com.brasavo.carpark.web.LeftMenu;
import com.brasavo.carpark.web.Permission;
import com.brasavo.carpark.web.WebUtil;
import com.brasavo.carpark.web.WritePermission;
import com.brasavo.framework.GsonBuilder;
import com.brasavo.framework.KeyValueEntry;
import com.brasavo.framework.LogUtil;
import com.brasavo.framework.dao.CommonDaoService;
import com.brasavo.framework.dao.SearchParam;
import com.brasavo.framework.web.Action;
import com.brasavo.framework.web.Path;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.ibatis.session.SqlSession;

/**
 * 收费规则页面
 */
@Action("/manage")
public class CarparkChargeRuleSetingAction {
	
	/**
	 * Entry point for the settings page. Without an "op" parameter it renders the whole page with
	 * its head. With one of the five known op values it hands over to the matching private
	 * handler, and any other value returns with nothing written to the response.
	 */
	@Permission("[{menuWebSystemSettings}] - [{menuWebBusinessSettings}] - [{menuChargeRulesSettings}] - ({permissionQuery})")
	@LeftMenu(name = "{menuChargeRulesSettings}", parent_name = "{menuWebBusinessSettings}", order = 126)
	@Path("/showCarparkChargeRule.action")
	public void showCarparkChargeRule(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		String op = request.getParameter("op");
		if (op == null) { 
			WebUtil.showMainContentWithHead(L.get("menuChargeRulesSettings"), "carparkChargeRule", request, response);
			return; 
		}
		if ("rechargeRule".equals(op)) {
			showRechargeRule(request, response);
		} else if ("tempChargeRule".equals(op)) {
			showTempChargeRule(request, response);
		} else if ("holidayWorkday".equals(op)) {
			showHolidayWorkday(request, response);
		} else if ("tempChargeTest".equals(op)) {
			showTempleChargeTest(request, response);
		} else if ("submitChargeTest".equals(op)) {
			submitChargeTest(request, response);
		}
		
	}
	
	/**
	 * Runs a trial exit charge from form values and returns the reply string instead of writing
	 * it, so it needs only a map of String values. The first failed check returns status 1 with
	 * its message, and success returns status 0 with an HTML summary. The cache lookups of
	 * passport type, car type and outer channels are used without null checks, so an unknown
	 * number there, or a time not in yyyy-MM-dd HH:mm:ss, ends in an exception rather than a
	 * status 1 reply.
	 */
	public static String submitChargeTestV(Map<?, ?> requestMap  ) throws ParseException{
		String test_passporttypeno = (String) requestMap.get("test_passporttypeno");
		String test_cartypeno = (String) requestMap.get("test_cartypeno");
		String test_outenter_channelno = (String) requestMap.get("test_outenter_channelno");
		String test_outenter_time = (String) requestMap.get("test_outenter_time");
		String test_outexit_channelno = (String) requestMap.get("test_outexit_channelno");
		String test_outexit_time = (String) requestMap.get("test_outexit_time");
		String test_dispro = (String) requestMap.get("test_dispro");
		String test_deadline  = (String) requestMap.get("test_deadline");
		String test_period_starttime = (String) requestMap.get("test_period_starttime");
		String test_period_already_cost = (String) requestMap.get("test_period_already_cost");
		String inerRowcount  = (String) requestMap.get("inerRowcount");
		
		// One formatter serves every timestamp in the test: outer and inner times, the period
		// start, and the times echoed in messages. SimpleDateFormat keeps parse state, so it is
		// created per call instead of shared.
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		
		CarparkPassportType passPortType =  ServiceUtil.getServiceContext().getDBConfigCache().getPassportTypeMap().get(test_passporttypeno);
		CarparkCarType carType = ServiceUtil.getServiceContext().getDBConfigCache().getCarTypeMap().get(test_cartypeno);
		
		
		CarparkChannel outEnterChannel = ServiceUtil.getServiceContext().getDBConfigCache().getChannelsMap().get(test_outenter_channelno);
		Date outEnterTime = df.parse(test_outenter_time);
		
		CarparkChannel outExitChannel = ServiceUtil.getServiceContext().getDBConfigCache().getChannelsMap().get(test_outexit_channelno);
		Date outExitTime = df.parse(test_outexit_time);
		
		// Equal times fail as well: the exit must be strictly later than the entry.
		if(!outExitTime.after(outEnterTime)) {
			return WebUtil.getPrintFinshJsonString(1,L.get("tipChargeTestError1"));
		}
		
		// deadLine stays null for every pass type except 2. For that type an expiry date in
		// yyyy-MM-dd is required and is handed to exitCharge.
		Date deadLine = null ;
		if(passPortType.getPass_type() == 2) {
			//时效卡
			if(test_deadline == null || test_deadline.length() == 0) {
				return WebUtil.getPrintFinshJsonString(1, L.get("pleaseEnter", L.get("expiryDate")));
			}
			deadLine = new SimpleDateFormat("yyyy-MM-dd").parse(test_deadline);
		}
		
		// Each ChannelArea lists the areas a channel leads into (enter areas) and out of (exit
		// areas), and these lists decide which area the outer visit belongs to.
		ChannelArea outEnterPassChannelArea = ServiceUtil.getServiceContext().getDBConfigCache().getChannelAreas().get(outEnterChannel.getChannel_no());
		ChannelArea outExitPassChannelArea = ServiceUtil.getServiceContext().getDBConfigCache().getChannelAreas().get(outExitChannel.getChannel_no());
		
		// Picks the first level-1 area that the entry channel enters and the exit channel also
		// exits, keeping the exit-side object. Example: the entry channel enters [A level 1, B
		// level 2] and the exit channel exits [B, A]; A is the only level-1 candidate and it
		// matches, so outArea is A. Areas of other levels on the entry side are skipped.
		CarparkArea outArea = null;
		for(CarparkArea  area : outEnterPassChannelArea.getEnterAreas()) {
			if(area.getArea_level() != 1) {
				continue;
			}
			for(CarparkArea exitArea : outExitPassChannelArea.getExitAreas()) {
				if(area.getArea_no().equals(exitArea.getArea_no())) {
					outArea = exitArea;
					break;
				}
			}
			if(outArea != null) {
				break;
			}
		}
		
		// No shared level-1 area means the two channels do not bound one outer visit, and the
		// message names both channels.
		if(outArea == null) {
			return WebUtil.getPrintFinshJsonString(1, L.get("tipChargeTestError2", outEnterChannel.getChannel_name(),outExitChannel.getChannel_name()));
		}
		// The same fixed plate number is passed to exitCharge for every test run.
		String plateNo = "XX12345";
		Discount discount = null;
		// The discount project is optional. A number not found in the cache is ignored, and the
		// test then runs with an empty discount list.
		if(test_dispro != null && test_dispro.length() > 0) {
			CarparkDiscountProject selectDiscount = ServiceUtil.getServiceContext().getDBConfigCache().getDiscountProjectMap().get(test_dispro);
			if(selectDiscount != null) {
				discount = new Discount();
				discount.setDiscount_method(selectDiscount.getDiscount_method());
				discount.setDiscount_no(selectDiscount.getDiscount_project_no());
				discount.setDiscount_value(selectDiscount.getDiscount_value());
			}
		}
		
		Integer projectId =	ServiceUtil.getServiceContext().getProjectId();
		Integer carparkId = ServiceUtil.getServiceContext().getCarparkId();
		
		
		ChargeAlgorithm chargeAlgorithm = CarparkChargeFactory.getChargeAlgorithm();
	
		// Period data are built only when both the already-paid amount and the period start are
		// given; either one alone is ignored. A negative amount is clamped, so "-5" becomes 0.00,
		// while non-numeric text throws NumberFormatException.
		final PeriodMultiPassCost periodMultiPassCost;
		if(test_period_already_cost !=null && test_period_already_cost.length() > 0 
				&& test_period_starttime != null && test_period_starttime.length() > 0 ) {
			periodMultiPassCost = new PeriodMultiPassCost();
			periodMultiPassCost.setAlreadyCost(new BigDecimal(test_period_already_cost));
			if(periodMultiPassCost.getAlreadyCost().doubleValue() < 0) {
				periodMultiPassCost.setAlreadyCost(new BigDecimal("0.00"));
			}
			periodMultiPassCost.setPeriodStartDate(df.parse(test_period_starttime));
		} else {
			periodMultiPassCost = null;
		}
		
		List<Discount> discounts = new LinkedList<Discount>();
		if(discount != null) {
			discounts.add(discount);
		}
		// Overrides only the period lookup, so the charge calculation receives the form-built
		// period object (or null) whatever project, carpark, plate or dates it asks with.
		// Everything else comes from DefaultChargeContext.
		final ChargeContext context = new DefaultChargeContext(){
			
			@Override
			public PeriodMultiPassCost getPeriodMultiPassCost(int projectId,
					int carparkId, String plateNo, Date passBeginDate,
					Date passEndDate) {
				return periodMultiPassCost;
			}
			
		};
		
		// The outer record is numbered "1", and inner records get "2", "3" and so on in the order
		// rows are accepted, so skipped empty rows use no number.
		int recordNo = 1;
		ChargePassRecord chargePassRecord = new ChargePassRecord();
	
		chargePassRecord.setRecordNo(String.valueOf(recordNo++));
		chargePassRecord.setAreaNo(outArea.getArea_no());
		chargePassRecord.setAreaLevel(outArea.getArea_level());
		chargePassRecord.setParentAreaNo(outArea.getParent_area_no());
		chargePassRecord.setEnterTime(outEnterTime);
		chargePassRecord.setExitTime(outExitTime);
		
		// A missing or empty count means no inner rows. A negative count is treated as 0, and
		// non-numeric text throws NumberFormatException.
		int subRowCount = 0;
		if(inerRowcount != null && inerRowcount.length() > 0) {
			subRowCount = Integer.parseInt(inerRowcount);
			if(subRowCount < 0) {
				subRowCount = 0;
			}
		}
		
		List<ChargePassRecord> subrecordsList = new ArrayList<ChargePassRecord>(subRowCount);
		if(subRowCount > 0) {
			for(int i=0; i < subRowCount; i++) {
				// Each inner row "inerRow_i" is read as
				// "enterChannelNo,enterTime,exitChannelNo,exitTime". Empty rows are skipped, a row
				// with fewer than four cells throws, and extra cells are ignored.
				String inrow = (String) requestMap.get("inerRow_"+i);
				if(inrow != null && inrow.length() > 0) {
					String[] cells = inrow.split(",");
					String inEnterChannelNo = cells[0];
					Date inEnterChannelTime = df.parse(cells[1]);
					
					String inExitChannelNo = cells[2];
					Date inExitChannelTime = df.parse(cells[3]);
					
					// The four checks keep the inner visit inside the outer one: inner entry
					// before inner exit, inner entry not before outer entry, inner entry before
					// outer exit, and inner exit not after outer exit. Example: outer 08:00-10:00
					// with inner 09:00-10:30 passes the first three and fails the last. Messages
					// start with the 1-based row number.
					if(!inExitChannelTime.after(inEnterChannelTime)) {
						return WebUtil.getPrintFinshJsonString(1, 
								L.get("tipChargeTestError3", String.valueOf(i+1)) +": "+L.get("tipChargeTestError4"));
					}
					if(inEnterChannelTime.before(outEnterTime)){
						return WebUtil.getPrintFinshJsonString(1, 
								L.get("tipChargeTestError3", String.valueOf(i+1)) +": "+L.get("tipChargeTestError5") + ": " + test_outenter_time);
					}
					if(!inEnterChannelTime.before(outExitTime)){
						return WebUtil.getPrintFinshJsonString(1, 
								L.get("tipChargeTestError3", String.valueOf(i+1)) +": "+L.get("tipChargeTestError6") + ": " + test_outexit_time);
					}
					if(inExitChannelTime.after(outExitTime)){
						return WebUtil.getPrintFinshJsonString(1, 
								L.get("tipChargeTestError3", String.valueOf(i+1)) +": "+L.get("tipChargeTestError7") + ": " + test_outexit_time);
					}
					
					// Unlike the outer channels, unknown inner channel numbers are reported as
					// status 1 errors.
					ChannelArea inEnterPassChannelArea = ServiceUtil.getServiceContext().getDBConfigCache().getChannelAreas().get(inEnterChannelNo);
					if(inEnterPassChannelArea == null) {
						return WebUtil.getPrintFinshJsonString(1, 
								L.get("tipChargeTestError3", String.valueOf(i+1)) +": "+L.get("tipChargeTestError8"));
					}
					ChannelArea inExitPassChannelArea = ServiceUtil.getServiceContext().getDBConfigCache().getChannelAreas().get(inExitChannelNo);
					if(inExitPassChannelArea == null) {
						return WebUtil.getPrintFinshJsonString(1, 
								L.get("tipChargeTestError3", String.valueOf(i+1)) +": "+L.get("tipChargeTestError9"));
					}
					
					// Uses the same matching as for the outer area, but over areas deeper than
					// level 1: it takes the first such area entered by the inner entry channel and
					// exited by the inner exit channel.
					CarparkArea inArea = null;
					for(CarparkArea  area : inEnterPassChannelArea.getEnterAreas()) {
						if(area.getArea_level() <= 1) {
							continue;
						}
						for(CarparkArea exitArea : inExitPassChannelArea.getExitAreas()) {
							if(area.getArea_no().equals(exitArea.getArea_no())) {
								inArea = exitArea;
								break;
							}
						}
						if(inArea != null) {
							break;
						}
					}
					
					if(inArea == null) {
						return WebUtil.getPrintFinshJsonString(1, 
								L.get("tipChargeTestError3", String.valueOf(i+1)) +": "+L.get("tipChargeTestError10"));
					}
					
					ChargePassRecord subRecord = new ChargePassRecord();
					
					subRecord.setRecordNo(String.valueOf(recordNo++));
					subRecord.setAreaNo(inArea.getArea_no());
					subRecord.setAreaLevel(inArea.getArea_level());
					subRecord.setParentAreaNo(inArea.getParent_area_no());
					subRecord.setEnterTime(inEnterChannelTime);
					subRecord.setExitTime(inExitChannelTime);
					
					subrecordsList.add(subRecord);
				}
			}
		}
		
		// No inner rows leaves the list null. Exactly one row is used as is, with no ordering or
		// parent checks. Two or more rows go through the sorting and nesting validation below.
		List<ChargePassRecord> subChargePassRecordList = null;
		if(subrecordsList == null || subrecordsList.isEmpty()) {
			subChargePassRecordList = null;
		} else {
			if(subrecordsList.size() > 1) {
				// Collects every conflict found, joined by "<br>", so one reply lists all of them.
				// The comparator below writes to it as well.
				final StringBuilder errSbr = new StringBuilder();
				// Orders inner records by entry time, then by area level, so on equal entry times
				// the lower level comes first. When both keys tie, compare records the conflict in
				// errSbr as a side effect and still returns 0.
				PriorityQueue<ChargePassRecord> passRecordsOrder = new PriorityQueue<>(subrecordsList.size(), new Comparator<ChargePassRecord>() {
					@Override
					public int compare(ChargePassRecord o1, ChargePassRecord o2) {
						Date d1 = o1.getEnterTime();
						Date d2 = o2.getEnterTime();
						int order = d1.compareTo(d2);
						if(order == 0) {
							order = Integer.valueOf(o1.getAreaLevel()).compareTo(Integer.valueOf(o2.getAreaLevel()));
							if(order == 0) {
								if(errSbr.length() > 0) {
									errSbr.append("<br>");
								}
								errSbr.append(L.get("tipChargeTestError11", df.format(d1), df.format(d2))).append("! ");
							}
						}
						return order;
					}
				});
				// Adding all records runs the comparator, and any tie recorded there stops the
				// test before the nesting checks.
				passRecordsOrder.addAll(subrecordsList);
				if(errSbr.length() > 0) {
					return WebUtil.getPrintFinshJsonString(1, errSbr.toString());
				}
				
				// A PriorityQueue's iterator has no order, so records are polled one by one.
				// passRecords ends up as the outer record followed by the inner ones in ascending
				// entry order.
				LinkedList<ChargePassRecord> passRecords = new LinkedList<>();
				passRecords.offer(chargePassRecord);
				ChargePassRecord passRecord;
				while((passRecord = passRecordsOrder.poll()) != null) {
					passRecords.offer(passRecord);
				}
				
				// areaStack holds the visits still open, innermost first. Each record must either
				// be a child of the top visit and lie within its times, or start at or after the
				// top visit's exit; in the second case the top is popped and the record is checked
				// again against the next one. Example: outer A level 1 08:00-12:00, B child of A
				// 09:00-10:00, C child of A 10:30-11:00. A is pushed, B is pushed as A's child,
				// and C is not B's child but starts after 10:00, so B is popped and C is pushed as
				// A's child.
				LinkedList<ChargePassRecord> areaStack = new LinkedList<>();
				for(Iterator<ChargePassRecord> it = passRecords.iterator(); it.hasNext();) {
					final ChargePassRecord m1 = it.next();
					boolean settled = false;
					while(!settled) {
						settled = true;
						CarparkArea area = ServiceUtil.getServiceContext().getDBConfigCache().getAreasMap().get(m1.getAreaNo());
						// Only the outer record may open an empty stack, and any other record met
						// here is reported and dropped.
						if(areaStack.isEmpty()) {
							if(!m1.getAreaNo().equals(chargePassRecord.getAreaNo())) {
								if(errSbr.length() > 0) {
									errSbr.append("<br>");
								}
								errSbr.append(L.get("tipChargeTestError11", 
										area.getArea_name() + ": "  + df.format(m1.getEnterTime()),
										test_outenter_time));
								// Removing through the iterator drops the bad record from
								// passRecords. continue then ends the while loop because settled
								// is still true.
								it.remove();
								continue;
							} else {
								areaStack.addFirst(m1);
								continue;
							}
						}
						//areaStack 不为空    m1 可以是同一区域--->入场重合 ,它的子层  ---东进东出    ，父层
						ChargePassRecord p = areaStack.peekFirst();
						CarparkArea pa = ServiceUtil.getServiceContext().getDBConfigCache().getAreasMap().get(p.getAreaNo());
						
						// A child of the current top may not start before its parent or leave
						// after it.
						if(area.getParent_area_no().equals(pa.getArea_no())) {
							//父子区域
							Date de1 = p.getEnterTime();
							Date de2 = m1.getEnterTime();
							Date do1 = p.getExitTime();
							Date do2 = m1.getExitTime();
							
							if(de2.before(de1)) {
								if(errSbr.length() > 0) {
									errSbr.append("<br>");
								}
								errSbr.append(L.get("tipChargeTestError11", 
										area.getArea_name() + ": "  + df.format(de2),
										pa.getArea_name() + ": " + df.format(de1)));
								it.remove();
								continue;
							} 
							if(do2.after(do1)) {
								if(errSbr.length() > 0) {
									errSbr.append("<br>");
								}
								errSbr.append(L.get("tipChargeTestError11", 
										area.getArea_name()+": " + df.format(do2),
										pa.getArea_name() + ": " + df.format(do1)));
								it.remove();
								continue;
							} 
							areaStack.addFirst(m1);
							continue;
						} else {
							if(area.getArea_level() > pa.getArea_level()) {
								if(errSbr.length() > 0) {
									errSbr.append("<br>");
								}
								errSbr.append(L.get("tipChargeTestError11", 
										area.getArea_name()+": " + df.format(m1.getEnterTime()),
										pa.getArea_name() + ": "  + df.format(p.getEnterTime())));
								it.remove();
								continue;
							}
							//级别小于
							Date do1 = p.getExitTime();
							Date de2 = m1.getEnterTime();
							if(de2.before(do1)) {
								if(errSbr.length() > 0) {
									errSbr.append("<br>");
								}
								errSbr.append(L.get("tipChargeTestError11", 
										area.getArea_name()+": " + df.format(de2),
										pa.getArea_name() + ": " + df.format(do1)));
								it.remove();
								continue;
							} 
							// 东进东出  去除层
							areaStack.removeFirst();
							settled = false;
							continue;
						}
					}
				}
				// Any nesting error returns all messages together before any charge is computed.
				if(errSbr.length() > 0) {
					return WebUtil.getPrintFinshJsonString(1, errSbr.toString());
				}
				// With no errors the outer record is still at the head. It is taken off so the
				// remaining sorted inner records become the sub-record list.
				if(passRecords.size() > 1 && passRecords.peek() == chargePassRecord) {
					passRecords.poll();
					subChargePassRecordList = passRecords;
				}
			} else {
				subChargePassRecordList = subrecordsList;
			}
			
		}
		
		// The outer record, the inner records (or null), the discount list and the context built
		// above go to the charge calculation together with the passport type, car type and
		// deadline.
		Cost cost = CarparkChargeFactory.getCarparkCharge().exitCharge(projectId, carparkId, 
				passPortType.getPassport_type_no(), carType.getCar_type_no(), 
				null, deadLine, chargePassRecord, subChargePassRecordList, plateNo, discounts, context, chargeAlgorithm);
		
		// When the calculation leaves no charge start time, the outer entry time is used.
		if(cost.getCharge_start_time() == null) {
			cost.setCharge_start_time(chargePassRecord.getEnterTime());
		}
		cost.getActualCharge();
		
		BigDecimal ac = cost.getActualCharge();
		
		// The whole actual charge is shown either as a deduction (pass type 1) or as cash (every
		// other type). The other field is set to Cost.ZERO, and the branch at the end of the
		// summary reads these values.
		if(passPortType.getPass_type() == 1) {
			//储值卡
			cost.setDeduct_money(ac);
			cost.setCash(Cost.ZERO);
		} else{
			cost.setCash(ac);
			cost.setDeduct_money(Cost.ZERO);
		}
		
		// The summary is an HTML fragment: charge, then discount prefixed with "-", an optional
		// period line, and either deduction or payment, with period details appended last.
		StringBuilder result = new StringBuilder(256);
		
		result.append(L.get("labelCharge"))
		.append(": ").append(cost.getShouldCharged().toString()).append("<br>");
		
		result.append(L.get("labelDiscount")).append(": ").append("-"+cost.getDiscountMoney())
		.append("<br>");
		
		StringBuilder toolTipBuilder  = new StringBuilder(128);
		
		if(cost.getPeriod_multi_start() != null) {
			
			BigDecimal freeValue = cost.getPeriod_multi_free();
			
			// A free amount with no fraction prints as an integer: 5.00 gives "-5", while 2.50
			// gives "-2.50".
			String freeText = "-";
			if(freeValue.doubleValue() == freeValue.intValue()) {
				freeText += freeValue.intValue();
			} else{
				freeText += freeValue;
			}
			result.append(L.get("labelPeriodCycleStartTime")).append(": ")
				.append( freeText).append("<br>");
			
			toolTipBuilder.append(L.get("labelPeriodStartTime")).append(": ").append(df.format(cost.getPeriod_multi_start()));
			toolTipBuilder.append("<br>").append(L.get("labelPeriodReceivedAmout")).append(": ").append(cost.getPeriod_multi_received());
			// Cross-period lines are added only when the next period start differs from the
			// current one and the amount carried into the new period is above zero.
			if(cost.getNext_period_multi_start() != null
					&& cost.getNext_period_multi_start().getTime() != cost.getPeriod_multi_start().getTime()) {
				if(cost.getNext_period_multi_cur() != null && cost.getNext_period_multi_cur().doubleValue() > 0) {
					toolTipBuilder.append("<br>").append(L.get("labelParkingCrossPeriod"));
					toolTipBuilder.append("<br>").append(L.get("labelNewPeriodStartTime")).append(": ").append(df.format(cost.getNext_period_multi_start()));
					toolTipBuilder.append("<br>").append(L.get("labelNewCycleAccumulation")).append(": ").append(cost.getNext_period_multi_cur());
				}
			}
			
		}
		// A positive deduction prints the deduction line. Otherwise the cash line is printed,
		// which also covers a zero charge on pass type 1.
		if(cost.getDeduct_money().doubleValue() > 0) {
			result.append(L.get("labelDeduction")).append(": ");
			
			result.append(cost.getDeduct_money().toString());
			result.append("<br>");
		} else {
			result.append(L.get("labelPayment")).append(": ");
			result.append(cost.getCash().toString());
			result.append("<br>");
		}
		
		if(toolTipBuilder.length() > 0) {
			result.append("<p class=='test-primary'>").append(toolTipBuilder).append("<p>");
		}
		
		
		return WebUtil.getPrintFinshJsonString(0, result.toString());
	}
	/**
	 * Copies each parameter's first value (what getParameter returns) into an ordered map, runs
	 * the charge test on it and writes the reply string.
	 */
	private void submitChargeTest(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		Map<String, String> paramMap = new LinkedHashMap<>();
		Enumeration<String> names = request.getParameterNames();
		while(names.hasMoreElements()) {
			String name = names.nextElement();
			paramMap.put(name, request.getParameter(name));
		}
		String json = submitChargeTestV(paramMap);
		WebUtil.printFinshJson(response, json);
	}
	//测试收费
	private void showTempleChargeTest(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		
		// Prepares the charge test form: passport and car type lists, discount choices and the
		// four channel lists. Passport and car type lists are set only when non-empty, so the
		// template finds no attribute for an empty list. The other lists are always set, possibly
		// empty.
		BasicSettingService basicSettingService = ServiceUtil.getServiceContext().getService(BasicSettingService.class);
		
		List<CarparkPassportType> passportTypeList = basicSettingService.getPassportTypeListFromCache();
		if(passportTypeList != null && !passportTypeList.isEmpty()) {
			request.setAttribute("passportTypeList", passportTypeList);
		}
		List<CarparkCarType> carTypeList = basicSettingService.getCarTypeListFromCache();
		if(carTypeList != null && !carTypeList.isEmpty()) {
			request.setAttribute("carTypeList", carTypeList);
		}
		
		
		// Each choice pairs the discount project number with its name, followed by the description
		// from ApplicationService in brackets. Projects whose discount value is 3 are left out.
		List<KeyValueEntry<String, String>> discoutList = new ArrayList<>();
		Map<String, CarparkDiscountProject> dmap = ServiceUtil.getServiceContext().getDBConfigCache().getDiscountProjectMap();
		if(dmap != null && !dmap.isEmpty()) {
			ApplicationService appService = ServiceUtil.getServiceContext().getService(ApplicationService.class);
			for(CarparkDiscountProject dp : dmap.values()) {
				if(dp.getDiscount_value() == 3) {
					continue;
				}
				discoutList.add(new KeyValueEntry<String, String>(dp.getDiscount_project_no(), dp.getDiscount_project_name()+"["
				+appService.getDiscountValueDes(dp.getDiscount_method(), dp.getDiscount_value())+"]"));
			}
		}
		request.setAttribute("discoutList", discoutList);
		
		
		// Channels are classified by the level of their first enter area and their last exit area.
		// Example: enter areas [A level 1, B level 2] put the channel in both the outer and inner
		// entry lists, while enter areas starting at level 2 put it in the inner list only. Exit
		// areas are read the other way round: a last exit area of level 1 means outer exit, and a
		// deeper first exit area also makes it an inner exit. Channels without a ChannelArea entry
		// appear in no list.
		List<CarparkChannel> outEnterChanelList = new ArrayList<>();
		List<CarparkChannel> outExitChanelList = new ArrayList<>();
		List<CarparkChannel> inEnterChanelList = new ArrayList<>();
		List<CarparkChannel> inExitChanelList = new ArrayList<>();
		Map<String, CarparkChannel> channelMap = ServiceUtil.getServiceContext().getDBConfigCache().getChannelsMap();
		Map<String,ChannelArea> channelAreaMap =  ServiceUtil.getServiceContext().getDBConfigCache().getChannelAreas();
		if(channelMap != null && !channelMap.isEmpty() && channelAreaMap != null) {
			for(CarparkChannel channel : channelMap.values()) {
				ChannelArea chanelArea = channelAreaMap.get(channel.getChannel_no());
				if(chanelArea != null) {
					if(chanelArea.getEnterAreas() != null && !chanelArea.getEnterAreas().isEmpty()) {
						CarparkArea firstArea = chanelArea.getEnterAreas().get(0);
						if(firstArea.getArea_level() == 1) {//场外通道
							outEnterChanelList.add(channel);
							if(chanelArea.getEnterAreas().size() > 1) {
								CarparkArea lastArea = chanelArea.getEnterAreas().get(chanelArea.getEnterAreas().size() - 1);
								if(lastArea.getArea_level() > 1) {
									//场内
									inEnterChanelList.add(channel);
								}
							}
						} else { //场内通道
							inEnterChanelList.add(channel);
						}
					}
					
					if(chanelArea.getExitAreas() != null && !chanelArea.getExitAreas().isEmpty()) {
						CarparkArea lastArea = chanelArea.getExitAreas().get(chanelArea.getExitAreas().size() - 1);
						if(lastArea.getArea_level() == 1) {//场外通道
							outExitChanelList.add(channel);
							if(chanelArea.getExitAreas().size() > 1) {
								CarparkArea firstArea = chanelArea.getExitAreas().get(0);
								if(firstArea.getArea_level() > 1) {
									//场内
									inExitChanelList.add(channel);
								}
							}
						} else { //场内通道
							inExitChanelList.add(channel);
						}
					}
				}
			}//for end
		}
		request.setAttribute("outEnterChanelList", outEnterChanelList);
		request.setAttribute("outExitChanelList", outExitChanelList);
		request.setAttribute("inEnterChanelList", inEnterChanelList);
		request.setAttribute("inExitChanelList", inExitChanelList);
		// "existin" is set only when both inner lists are non-empty.
		if(inExitChanelList != null && !inExitChanelList.isEmpty()) {
			if(inEnterChanelList != null && !inEnterChanelList.isEmpty()) {
				request.setAttribute("existin", true);
			}
		}
		
		WebUtil.dispathTemplatePage("carparkChargeRule", request, response);
	}
	//节假日
	private void showHolidayWorkday(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		// Lists the special dates of one year. Only the previous, current and next year are
		// offered. A year parameter outside them, or one that is not a number, falls back to the
		// current year without an error.
		CommonDaoService daoService = ServiceUtil.getServiceContext().getService(CommonDaoService.class);
		Calendar calendar = Calendar.getInstance();
		int currentYear = calendar.get(Calendar.YEAR);
		List<Integer> yearList = new ArrayList<>(3);
		
		yearList.add(currentYear - 1);
		yearList.add(currentYear);
		yearList.add(currentYear + 1);
		
		request.setAttribute("yearList", yearList);
		
		String selectYear = request.getParameter("year");
		int year = currentYear;
		if(selectYear != null && selectYear.length() > 0) {
			try {
				Integer yearValue = Integer.valueOf(selectYear);
				if(yearList.contains(yearValue)) {
					year = yearValue;
				}
			} catch (Exception e) {}
		}
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
		request.setAttribute("selectedYear", year);
		
		// Calendar.set with year to second leaves milliseconds untouched, so they are cleared
		// first to make both bounds fall exactly on midnight. Months are 0-based: 0 is January and
		// 11 is December.
		calendar.set(Calendar.MILLISECOND, 0);//去掉毫秒部分
		
		calendar.set(year, 0, 1, 0, 0, 0);
		java.sql.Date beginDate = new java.sql.Date(calendar.getTimeInMillis());
		request.setAttribute("beginDate", df.format(beginDate));
		
		calendar.set(year, 11, 31, 0, 0, 0);
		java.sql.Date endDate = new java.sql.Date(calendar.getTimeInMillis());
		request.setAttribute("endDate", df.format(endDate));
		
		Integer carpark_id = ServiceUtil.getServiceContext().getCarparkId();
		Integer projectId = ServiceUtil.getServiceContext().getProjectId();
		
		// The range is inclusive on both ends (GTE and LTE), and results come ordered by date. An
		// empty result leaves "specialDateList" unset.
		List<CarparkSpecialDate> list = daoService.selectList(new SearchParam().addGTE("special_date", beginDate)
				.addLTE("special_date", endDate).setOrerbySql("special_date")
				.addEQ("project_id", projectId).addEQ("carpark_id", carpark_id), 
				CarparkSpecialDate.class, null);
		if(list != null && !list.isEmpty()) {
			request.setAttribute("specialDateList", list);
		}
		
		WebUtil.dispathTemplatePage("carparkChargeRule", request, response);
	}

	//临时收费规则
	private void showTempChargeRule(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		
		// Shows the temporary charge rule for one passport type, car type and area. The tip texts
		// are set before any check, so the template has them even when a list is empty.
		request.setAttribute("tipAddFirstParkingArea", L.get("tipAddFirst", L.get("parkingArea")));
		request.setAttribute("tipAddFirstVehicleType", L.get("tipAddFirst", L.get("labelVehicle")));
		request.setAttribute("tipAddFirstCardType", L.get("tipAddFirst", L.get("labelCardType")));
		request.setAttribute("tipNoParkingChargeRules4", 
				L.get("tipNoParkingChargeRules4", "["+L.get("menuSystemPolicySettings")+" - "+ L.get("labelCardPolicy")+"]"));
		
		String car_type_no = request.getParameter("car_type_no");
		String passport_type_no = request.getParameter("passport_type_no");
		
		String area_no = request.getParameter("area_no");//不同地区的收费规则可能不同
		
		BasicSettingService basicSettingService = ServiceUtil.getServiceContext().getService(BasicSettingService.class);
		
		
		// All three cached lists must be non-empty; otherwise the template is rendered with none
		// of the selection attributes. Each selection defaults to the first list item, and a
		// request value replaces it only when it matches an item.
		List<CarparkPassportType>  passportTypeList = basicSettingService.getPassportTypeListFromCache();
		List<CarparkCarType>  carTypeList = basicSettingService.getCarTypeListFromCache();
		List<CarparkArea> areaList = basicSettingService.getAreaListFromCache();
		if(passportTypeList != null && !passportTypeList.isEmpty() && 
				carTypeList != null && !carTypeList.isEmpty() && areaList != null && !areaList.isEmpty()) {
			CarparkPassportType selectPassportType = passportTypeList.get(0);
			CarparkCarType selectCarType = carTypeList.get(0);
			CarparkArea selectArea = areaList.get(0);
			
			if(passport_type_no != null && passport_type_no.length() > 0) {
				for(CarparkPassportType t :passportTypeList) {
					if(passport_type_no.equals(t.getPassport_type_no())) {
						selectPassportType = t;
						break;
					}
				}
			}
			if(car_type_no != null && car_type_no.length() > 0) {
				for(CarparkCarType t :carTypeList) {
					if(car_type_no.equals(t.getCar_type_no())) {
						selectCarType = t;
						break;
					}
				}
			}
			if(area_no != null && area_no.length() > 0) {
				for(CarparkArea t : areaList) {
					if(area_no.equals(t.getArea_no())) {
						selectArea = t;
						break;
					}
				}
			}
			
			request.setAttribute("selectPassportType", selectPassportType);
			request.setAttribute("selectCarType", selectCarType);
			request.setAttribute("selectArea", selectArea);
			request.setAttribute("carTypeList", carTypeList);
			request.setAttribute("passportTypeList", passportTypeList);
			request.setAttribute("areaList", areaList);
			
			Integer project_id = ServiceUtil.getServiceContext().getProjectId();
			Integer carpark_id = ServiceUtil.getServiceContext().getCarparkId();
			
			CommonDaoService commonDaoService = ServiceUtil.getServiceContext().getService(CommonDaoService.class);
			
			// Filters also by carpark and project, with id descending so the row with the highest
			// id comes first when several match.
			CarparkChargeRule chargeRule = commonDaoService.selectOne(new SearchParam()
			.addEQ("passport_type_no", selectPassportType.getPassport_type_no())
			.addEQ("car_type_no", selectCarType.getCar_type_no())
			.addEQ("area_no", selectArea.getArea_no())
			.addEQ("carpark_id", carpark_id).addEQ("project_id", project_id)
			.setOrerbySql("id DESC"), CarparkChargeRule.class);
			
			if(chargeRule != null) {
				// Segments are split by work_mode_type into everyday (0), workday (1) and holiday
				// (2), and other values go into no list. The map keyed by segment number lets
				// time-length ranges be attached below.
				List<CarparkChargeSegmentRule> segmentRuleList = commonDaoService.selectList(new SearchParam()
				.addEQ("charge_rule_no", chargeRule.getCharge_rule_no())
				.addEQ("carpark_id", carpark_id).addEQ("project_id", project_id)
				.setOrerbySql("id")
				, CarparkChargeSegmentRule.class, null);
				
				List<CarparkChargeSegmentRule> workdaySegmentRuleList = new LinkedList<>();
				List<CarparkChargeSegmentRule> holidaySegmentRuleList = new LinkedList<>();
				List<CarparkChargeSegmentRule> everydaySegmentRuleList = new LinkedList<>();
				
				if(segmentRuleList != null && !segmentRuleList.isEmpty()) {
					Map<String, CarparkChargeSegmentRule> sementRuleMap = new LinkedHashMap<>();
					for(CarparkChargeSegmentRule r : segmentRuleList) {
						sementRuleMap.put(r.getCharge_segment_rule_no(), r);
						if(r.getWork_mode_type() == 0) { //按天收费
							everydaySegmentRuleList.add(r);
						} else if(r.getWork_mode_type() == 1) {
							workdaySegmentRuleList.add(r);
						} else if(r.getWork_mode_type() == 2) {
							holidaySegmentRuleList.add(r);
						}
					}
					// All ranges for the loaded segments come in one query, using equality for a
					// single key and an IN list otherwise, ordered by time_len so each segment's
					// list is ascending. Ranges are appended to any list the segment already
					// carries, and ranges for unknown segment numbers are dropped.
					SearchParam tlPam = new SearchParam().addEQ("carpark_id", carpark_id).addEQ("project_id", project_id)
					.setOrerbySql("time_len");
					if(sementRuleMap.size() == 1) {
						tlPam.addEQ("charge_segment_rule_no", ServiceUtil.getFirstElement(sementRuleMap.keySet()));
					} else {
						tlPam.addINList("charge_segment_rule_no", sementRuleMap.keySet());
					}
					List<CarparkChargeTimeLenRange> timeLenRange = commonDaoService.selectList(tlPam, CarparkChargeTimeLenRange.class, null);
					if(timeLenRange != null && !timeLenRange.isEmpty()) {
						for(CarparkChargeTimeLenRange r : timeLenRange) {
							CarparkChargeSegmentRule sr = sementRuleMap.get(r.getCharge_segment_rule_no());
							if(sr != null) {
								List<CarparkChargeTimeLenRange> rangeList = sr.getTimeLenRangeList();
								if(rangeList == null) {
									rangeList = new LinkedList<>();
									sr.setTimeLenRangeList(rangeList);
								}
								rangeList.add(r);
							}
						}
					}
				}
				
				// Attribute names carry the work mode and multi-segment flag.
				// "segmentRuleList_0_1" holds all everyday segments and "segmentRule_0_0" only the
				// first everyday segment, while the workday and holiday lists use "_1_1" and
				// "_2_1". With a work_mode other than 0, everyday segments are not exposed.
				if(chargeRule.getWork_mode() == 0) {
					//不区分
					if(chargeRule.getMuti_segment_charge() == 1) {
						if(everydaySegmentRuleList != null && !everydaySegmentRuleList.isEmpty()) {
							request.setAttribute("segmentRuleList_0_1", everydaySegmentRuleList);
						}
					} else if(everydaySegmentRuleList != null && !everydaySegmentRuleList.isEmpty()) {
						request.setAttribute("segmentRule_0_0", everydaySegmentRuleList.get(0));
					}
				} else {
					//工作日
					if(workdaySegmentRuleList != null && !workdaySegmentRuleList.isEmpty()) {
						request.setAttribute("segmentRuleList_1_1", workdaySegmentRuleList);
					}
					//法定假日
					if(holidaySegmentRuleList != null && !holidaySegmentRuleList.isEmpty()) {
						request.setAttribute("segmentRuleList_2_1", holidaySegmentRuleList);
					}
					
				}
				
				
				request.setAttribute("chargeRule", chargeRule);
			} else {
				// Without a rule, the default-rule tip is set only for a level-1 area with pass
				// type 0 or 5, a non-zero passport_type_number and a strategy value that is
				// missing or not "0".
				if(selectPassportType != null && selectArea != null 
						&& selectArea.getArea_level() == 1 
						&&( selectPassportType.getPass_type() == 0
						|| selectPassportType.getPass_type() == 5
						)) {
					 if(selectPassportType.getPassport_type_number() != 0) {
						 //限制数量
						 String value = ServiceUtil.getServiceContext().getDBConfigCache().getPassportTypeStrategyValue(selectPassportType.getPassport_type_no(), 
								 "DEFALUT_CHARGE_PASSPORT_TYPE");
						 if(value == null || !value.equals("0")) {
							 request.setAttribute("defaultTempRuleTip", Boolean.TRUE);
						 }
					 }
				}
			}
			
			WebUtil.dispathTemplatePage("carparkChargeRule", request, response);
		} else {
			WebUtil.dispathTemplatePage("carparkChargeRule", request, response);
		}
	}
	
	/**
	 * Shows recharge rules for one passport and car type. Only pass types 1 and 2 can be chosen.
	 * With none of them, or with no car types, the template is rendered without a selection. The
	 * cached passport list is iterated without a null check.
	 */
	private void showRechargeRule(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		
		String car_type_no = request.getParameter("car_type_no");
		String passport_type_no = request.getParameter("passport_type_no");
		
		BasicSettingService basicSettingService = ServiceUtil.getServiceContext().getService(BasicSettingService.class);
		
		List<CarparkPassportType> list0 = basicSettingService.getPassportTypeListFromCache();
		List<CarparkPassportType> rechagePassportList = new LinkedList<>();
		for(CarparkPassportType t : list0) {
			if(t.getPass_type() == 1 || t.getPass_type() == 2) {
				rechagePassportList.add(t);
			}
		}
		
		List<CarparkCarType> carTypeList = basicSettingService.getCarTypeListFromCache();
		
		if(rechagePassportList != null && !rechagePassportList.isEmpty() && carTypeList != null && !carTypeList.isEmpty() ) {
			CarparkPassportType selectPassportType = rechagePassportList.get(0);
			CarparkCarType selectCarType = carTypeList.get(0);
			
			if(passport_type_no != null && passport_type_no.length() > 0) {
				for(CarparkPassportType t :rechagePassportList) {
					if(passport_type_no.equals(t.getPassport_type_no())) {
						selectPassportType = t;
						break;
					}
				}
			}
			if(car_type_no != null && car_type_no.length() > 0) {
				for(CarparkCarType t :carTypeList) {
					if(car_type_no.equals(t.getCar_type_no())) {
						selectCarType = t;
						break;
					}
				}
			}
			
			request.setAttribute("selectPassportType", selectPassportType);
			request.setAttribute("selectCarType", selectCarType);
			request.setAttribute("carTypeList", carTypeList);
			request.setAttribute("passportTypeList", rechagePassportList);
			
			Integer project_id = ServiceUtil.getServiceContext().getProjectId();
			
			CommonDaoService commonDaoService = ServiceUtil.getServiceContext().getService(CommonDaoService.class);
			
			// Rows come back as column maps, filtered by passport type, car type and project and
			// ordered by unit, then quantity.
			List<Map<String,Object>> rechargeList = commonDaoService.selectList(
					new SearchParam(commonDaoService.getTableName(CarparkRechargeRule.class))
					.addEQ("passport_type_no", selectPassportType.getPassport_type_no())
					.addEQ("car_type_no", selectCarType.getCar_type_no())
					.addEQ("project_id", project_id).setOrerbySql("recharge_unit,recharge_quantity"), null);
			
			if(rechargeList != null && !rechargeList.isEmpty()) {
				for(Map<String,Object> dataMap : rechargeList) {
					// Unit 0 stores the quantity in hundredths and shows it as an amount, so 1050
					// becomes 10.50. Units 1, 2 and 3 keep the quantity and get a day, month or
					// year label in "unit_des". Every row gets "charge_amount_desc", with a null
					// amount shown as Constants.MONEY_ZERO.
					Integer recharge_unit = (Integer) dataMap.get("recharge_unit");
					if(recharge_unit == 0) {
						int recharge_quantity = (Integer) dataMap.get("recharge_quantity");
						BigDecimal amount = new BigDecimal(recharge_quantity).divide(new BigDecimal(100))
								.setScale(2, BigDecimal.ROUND_HALF_UP);
						dataMap.put("recharge_quantity", amount);
					} else if(recharge_unit == 1) {
						dataMap.put("unit_des", L.get("labelDay")); //天
					} else if(recharge_unit == 2) {
						dataMap.put("unit_des", L.get("labelMonth")); //月
					} else if(recharge_unit == 3) {
						dataMap.put("unit_des", L.get("labelYear")); //年
					}
					BigDecimal charge_amount = (BigDecimal) dataMap.get("charge_amount");
					dataMap.put("charge_amount_desc", ServiceUtil.getMoneyStr(charge_amount == null ? Constants.MONEY_ZERO : charge_amount));
					
				}
				request.setAttribute("rechargeList", rechargeList);
			}
			WebUtil.dispathTemplatePage("carparkChargeRule", request, response);
		} else {
			WebUtil.dispathTemplatePage("carparkChargeRule", request, response);
		}
	}
	//按卡类型和车型显示充值规则
	@Path("/showRechareRuleJson.action")
	public void showRechareRuleJson(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		// Returns recharge rules for one passport and car type as JSON, also filtered by carpark,
		// and both parameters are required. With currencyFormat "1" the reply is a map holding the
		// rule list and a table from amount strings to formatted money text; otherwise it is the
		// plain list.
		String passport_type_no = request.getParameter("passport_type_no");
		String car_type_no = request.getParameter("car_type_no");
		if(passport_type_no==null || passport_type_no.length() ==0 
				|| car_type_no == null ||car_type_no.length() == 0 ){
			WebUtil.printFinshJson(1, L.get("webCommonError400"), response);
			return;
		}
		Integer project_id = ServiceUtil.getServiceContext().getProjectId();
		Integer carpark_id = ServiceUtil.getServiceContext().getCarparkId();
		CommonDaoService commonDaoService = ServiceUtil.getServiceContext().getService(CommonDaoService.class);
		
		List<Map<String,Object>> rechargeList = commonDaoService.selectList(
				new SearchParam(commonDaoService.getTableName(CarparkRechargeRule.class))
				.setQueryFields(new String[]{"recharge_rule_no","recharge_quantity","recharge_unit","charge_amount"})
				.addEQ("passport_type_no", passport_type_no)
				.addEQ("car_type_no", car_type_no)
				.addEQ("project_id", project_id)
				.addEQ("carpark_id", carpark_id)
				.setOrerbySql("recharge_unit,recharge_quantity"), null);
		if(rechargeList == null) {
			rechargeList = new LinkedList<>();
		}
		String currencyFormat = request.getParameter("currencyFormat");
		if("1".equals(currencyFormat)) {
			Map<String, Object> resultMap = new HashMap<>();
			Map<String, String> amountFormatMap = new HashMap<>();
			resultMap.put("rechargeRulesList", rechargeList);
			
			if(rechargeList != null && !rechargeList.isEmpty()) {
				BigDecimal aMonthAmount = null;
				// Each row's charge_amount is replaced by its string, which is also the key into
				// the format table, so a client can look up the display text for any listed
				// amount.
				for(Map<String,Object> rechargeMap : rechargeList) {
					BigDecimal  charge_amount = (BigDecimal) rechargeMap.get("charge_amount");
					if(charge_amount == null) {
						charge_amount = Constants.MONEY_ZERO;
					}
					charge_amount.setScale(2, BigDecimal.ROUND_HALF_UP);
					String amountStr = charge_amount.toString();
					rechargeMap.put("charge_amount", amountStr);
					amountFormatMap.put(amountStr, ServiceUtil.getMoneyStr(charge_amount));
					Integer recharge_quantity =(Integer) rechargeMap.get("recharge_quantity");
					// A rule with quantity 1 and unit 2 supplies the one-month price. When several
					// exist, the last in order wins.
					if(recharge_quantity == 1) {
						Integer recharge_unit =(Integer) rechargeMap.get("recharge_unit");
						if(recharge_unit == 2) {
							aMonthAmount = charge_amount;
						}
					}
				}
				// Pre-formats multiples of the one-month price: 2 to 36 months and 1 to 3 years.
				// Example: 100.00 per month adds "200.00" through "3600.00"; the year values
				// 1200.00, 2400.00 and 3600.00 equal 12, 24 and 36 months, so containsKey skips
				// them. Products are computed in double and rounded half-up to 2 places, so 33.33
				// times 3 gives "99.99".
				if(aMonthAmount != null) {
					double monthAmountValue = aMonthAmount.doubleValue();
					for(int i = 2 ; i <= 36 ; i++) {
						BigDecimal  amount = new BigDecimal(monthAmountValue * i).setScale(2, BigDecimal.ROUND_HALF_UP);
						String amountKey = amount.toString();
						if(!amountFormatMap.containsKey(amountKey)) {
							amountFormatMap.put(amountKey, ServiceUtil.getMoneyStr(amount));
						}
					}
					for(int i = 1 ; i <= 3 ; i++) {
						BigDecimal  amount = new BigDecimal(monthAmountValue * i * 12).setScale(2, BigDecimal.ROUND_HALF_UP);
						String amountKey = amount.toString();
						if(!amountFormatMap.containsKey(amountKey)) {
							amountFormatMap.put(amountKey, ServiceUtil.getMoneyStr(amount));
						}
					}
				}
			}
			resultMap.put("currencyFormatMap", amountFormatMap);
			
			WebUtil.printFinshJson(0, "Success", resultMap, response);
		} else {
			WebUtil.printFinshJson(0, "Success", rechargeList, response);
		}
	}
	
	@WritePermission
	@Permission("[{menuWebSystemSettings}] - [{menuWebBusinessSettings}] - [{menuChargeRulesSettings}] - ({permissionAdd})")
	@Path("/addRechargeRule.action")
	public void addRechargeRule(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		
		// Parameters are parsed without checks, so a missing or non-numeric quantity, unit, amount
		// or pass type throws. pass_type only chooses the wording of the duplicate message.
		String passport_type_no = request.getParameter("passport_type_no");
		String car_type_no = request.getParameter("car_type_no");
		Integer recharge_quantity = Integer.valueOf(request.getParameter("recharge_quantity"));
		Integer recharge_unit = Integer.valueOf(request.getParameter("recharge_unit"));
		BigDecimal charge_amount = new BigDecimal(request.getParameter("charge_amount"));
		int pass_type = Integer.parseInt(request.getParameter("pass_type"));
		
		Integer project_id = ServiceUtil.getServiceContext().getProjectId();
		Integer carpark_id = ServiceUtil.getServiceContext().getCarparkId();
		
		CommonDaoService commonDaoService = ServiceUtil.getServiceContext().getService(CommonDaoService.class);
		
		// A rule counts as a duplicate when project, passport type, car type, quantity and unit
		// all match. Carpark is not part of the check.
		long count = commonDaoService.selectCount(
				new SearchParam(commonDaoService.getTableName(CarparkRechargeRule.class))
				.addEQ("project_id", project_id)
				.addEQ("passport_type_no",passport_type_no)
				.addEQ("car_type_no", car_type_no)
				.addEQ("recharge_quantity", recharge_quantity)
				.addEQ("recharge_unit", recharge_unit)
				);
		if(count > 0) {
			WebUtil.printFinshJson(1, pass_type == 1 ? L.get("tipDuplicateDefinition",  L.get("labelRechargeAmount")) : L.get("tipDuplicateDefinition",  L.get("labelDuration")), response);
			return;
		}
		
		Date now = ServiceUtil.getNow();
		CarparkRechargeRule add = new CarparkRechargeRule();
		
		// The id comes from the "ck_common_seq" sequence, and the rule number is "C" followed by
		// that id.
		add.setId(commonDaoService.getSequece("ck_common_seq"));
		add.setRecharge_rule_no("C"+ add.getId());
		add.setCar_type_no(car_type_no);
		add.setCarpark_id(carpark_id);
		add.setCharge_amount(charge_amount);
		add.setCreated_time(now);
		add.setLast_updated_time(now);
		add.setPassport_type_no(passport_type_no);
		add.setProject_id(project_id);
		add.setRecharge_quantity(recharge_quantity);
		add.setRecharge_unit(recharge_unit);
		
		commonDaoService.insert(add);
		
		WebUtil.printFinshJson(0, "Success", response);
		
	}
	
	@WritePermission
	@Permission("[{menuWebSystemSettings}] - [{menuWebBusinessSettings}] - [{menuChargeRulesSettings}] - ({permissionModify})")
	@Path("/updateRechargeRule.action")
	public void updateRechargeRule(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		// Only the amount of an existing rule can change. The rule is found by number within the
		// project. A missing number, an empty amount or an unknown rule returns status 1.
		String recharge_rule_no = request.getParameter("recharge_rule_no");
		if(recharge_rule_no == null || recharge_rule_no.length() == 0) {
			WebUtil.printFinshJson(1, L.get("webCommonError400"), response);
			return;
		}
		String charge_amount_str = request.getParameter("charge_amount");
		if(charge_amount_str == null || charge_amount_str.length() == 0) {
			WebUtil.printFinshJson(1, L.get("pleaseEnter", L.get("labelPaymentAmount")), response);
			return;
		}
		BigDecimal charge_amount = new BigDecimal(charge_amount_str);
		
		Integer project_id = ServiceUtil.getServiceContext().getProjectId();
		
		CommonDaoService commonDaoService = ServiceUtil.getServiceContext().getService(CommonDaoService.class);
		
		CarparkRechargeRule r = commonDaoService.selectOne(new SearchParam()
		.addEQ("project_id", project_id).addEQ("recharge_rule_no", recharge_rule_no), 
		CarparkRechargeRule.class);
		
		if(r == null) {
			WebUtil.printFinshJson(1, L.get("entryNotExist", L.get("labelRechargeRule")), response);
			return;
		}
		// Amounts are compared as doubles, so 10.0 and 10.00 count as equal and no write happens.
		// The update object carries only the id, amount and update time.
		if(r.getCharge_amount().doubleValue() != charge_amount.doubleValue()) {
			CarparkRechargeRule u = new CarparkRechargeRule();
			u.setId(r.getId());
			u.setCharge_amount(charge_amount);
			u.setLast_updated_time(ServiceUtil.getNow());
			commonDaoService.updateByPrimeryKey(u);
		}
		
		WebUtil.printFinshJson(0, "Success", response);

	}
	@WritePermission
	@Permission("[{menuWebSystemSettings}] - [{menuWebBusinessSettings}] - [{menuChargeRulesSettings}] - ({permissionDelete})")
	@Path("/delRechargeRule.action")
	public void delRechargeRule(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		// Deletes a recharge rule by number within the project. The count query only guards the
		// delete, and success is returned even when no row matched.
		String recharge_rule_no = request.getParameter("recharge_rule_no");
		if(recharge_rule_no == null || recharge_rule_no.length() == 0) {
			WebUtil.printFinshJson(1, L.get("webCommonError400"), response);
			return;
		}
		Integer project_id = ServiceUtil.getServiceContext().getProjectId();
		CommonDaoService commonDaoService = ServiceUtil.getServiceContext().getService(CommonDaoService.class);
		long count = commonDaoService.selectCount(
				new SearchParam(commonDaoService.getTableName(CarparkRechargeRule.class))
				.addEQ("project_id", project_id)
				.addEQ("recharge_rule_no", recharge_rule_no)
				);
		if(count > 0) {
			commonDaoService.delete(
					new SearchParam(commonDaoService.getTableName(CarparkRechargeRule.class))
					.addEQ("project_id", project_id)
					.addEQ("recharge_rule_no", recharge_rule_no)
					);
		}
		WebUtil.printFinshJson(0, "Success", response);
	}
	/**
	 * Replaces the charge rule of one area, car type and passport type with the JSON in
	 * "saveData", read by Gson together with its segment rules and their time-length ranges. It
	 * requires the add permission of the recharge rule path. Malformed JSON is logged and answered
	 * with status 1.
	 */
	@WritePermission
	@Path("/addChargeRule.action")
	public void addChargeRule(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		if(!WebUtil.hasPermission(request, "/manage/addRechargeRule.action")) {
			WebUtil.printFinshJson(1, L.get("permissionDenied"), response);
			return;
		}
		String saveData = request.getParameter("saveData");
		if(saveData == null || saveData.length() == 0) {
			WebUtil.printFinshJson(1, "Missing data", response);
			return;
		}
		
		CarparkChargeRule rule = null;
		try {
			rule = GsonBuilder.create().fromJson(saveData, CarparkChargeRule.class);
		} catch (Exception ex) {
			LogUtil.getLog().warn("Data format error："+ saveData, ex);
			WebUtil.printFinshJson(1, "Data format error", response);
			return;
		}
		
		if(rule.getArea_no() == null || rule.getArea_no().length() == 0 
				|| rule.getCar_type_no() == null || rule.getCar_type_no().length() == 0 
				|| rule.getPassport_type_no() == null || rule.getPassport_type_no().length() == 0) {
			WebUtil.printFinshJson(1, "Missing data", response);
			return;
		}
		
		Integer project_id = ServiceUtil.getServiceContext().getProjectId();
		Integer carpark_id = ServiceUtil.getServiceContext().getCarparkId();
		
		CarparkArea area = ServiceUtil.getServiceContext().getDBConfigCache().getAreasMap().get(rule.getArea_no());
		CarparkPassportType passportType = ServiceUtil.getServiceContext().getDBConfigCache().getPassportTypeMap().get(rule.getPassport_type_no());
		CarparkCarType carType = ServiceUtil.getServiceContext().getDBConfigCache().getCarTypeMap().get(rule.getCar_type_no());

		CarparkUser opuser = WebUtil.getLoginManageUser(request);
		
		// The log text names whichever of area, passport type and car type the cache knows, and it
		// is cut to 500 characters before storing.
		StringBuilder op_des = new StringBuilder(128);
		op_des.append("Modify charging rules");
		if(area != null) {
			op_des.append(", " + area.getArea_name());
		}
		if(passportType != null) {
			op_des.append(", " + passportType.getPassport_type_name());
		}
		if(carType != null) {
			op_des.append(", " + carType.getCar_type_name());
		}
		
		
		CarparkOperationLog opLog = new CarparkOperationLog();
		opLog.setOp_cat(Constants.LOG_OP_CAT_2);
		opLog.setOp_type(Constants.LOG_OP_TYPE_CAT_2_6);
		opLog.setOp_time(ServiceUtil.getNow());
		opLog.setOp_des(ServiceUtil.getString(op_des.toString(), 500));
		opLog.setOp_user_code(opuser.getUser_code());
		opLog.setOp_user_name(opuser.getUser_name());
		opLog.setCarpark_id(carpark_id);
		opLog.setProject_id(project_id);
		
		ApplicationService appService = ServiceUtil.getServiceContext().getService(ApplicationService.class);
		
		opLog.setId(appService.createLocalRecordSeq("ck_carpark_operation_log_seq"));
		
		BasicSettingService basicSettingService = ServiceUtil.getServiceContext().getService(BasicSettingService.class);
		
		CommonDaoService commonDaoService = ServiceUtil.getServiceContext().getService(CommonDaoService.class);
		
		// The delete and all inserts share one session: the old rule goes first, then the rule,
		// segments, ranges and log entry, and only then the commit. Any exception, including one
		// from a payload with no segment list, rolls everything back and is rethrown, so the old
		// rule survives a failed save.
		SqlSession session = commonDaoService.openSqlSession();
		try {
			basicSettingService.deleteChargeRule(rule.getArea_no(),
					rule.getCar_type_no(), rule.getPassport_type_no(),
					carpark_id, project_id, commonDaoService, session);
			
			Date now = ServiceUtil.getNow();
			// Numbers link the levels: each segment gets the new rule's "C"+id as its
			// charge_rule_no, and each range gets its segment's number. These numbers must be set
			// before the child rows are inserted.
			rule.setId(commonDaoService.getSequece("ck_common_seq"));
			rule.setCharge_rule_no("C" + rule.getId());
			rule.setCreated_time(now);
			rule.setLast_updated_time(now);
			rule.setCarpark_id(carpark_id);
			rule.setProject_id(project_id);
			commonDaoService.insert(session, rule);
			
			for(CarparkChargeSegmentRule segrule : rule.getSegmentRuleList()) {
				segrule.setId(commonDaoService.getSequece("ck_common_seq"));
				segrule.setCharge_segment_rule_no("C" + segrule.getId());
				segrule.setCharge_rule_no(rule.getCharge_rule_no());
				segrule.setCreated_time(now);
				segrule.setLast_updated_time(now);
				segrule.setCarpark_id(carpark_id);
				segrule.setProject_id(project_id);
				commonDaoService.insert(session, segrule);
				
				if(segrule.getTimeLenRangeList() != null && !segrule.getTimeLenRangeList().isEmpty()) {
					for(CarparkChargeTimeLenRange r : segrule.getTimeLenRangeList()) {
						r.setId(commonDaoService.getSequece("ck_common_seq"));
						r.setCharge_time_len_range_no("C"+r.getId());
						r.setCharge_segment_rule_no(segrule.getCharge_segment_rule_no());
						r.setCreated_time(now);
						r.setLast_updated_time(now);
						r.setCarpark_id(carpark_id);
						r.setProject_id(project_id);
						commonDaoService.insert(session, r);
					}
				}
			}
			
			commonDaoService.insert(session, opLog);
			
			session.commit();
		} catch (Exception ex) {
			session.rollback();
			throw ex;
		} finally {
			session.close();
		}
		
		WebUtil.printFinshJson(0, "Success", response);
		
	}
	

	/**
	 * Deletes the charge rule of one area, car type and passport type through BasicSettingService
	 * in its own session. It requires the delete permission of the recharge rule path and all
	 * three keys.
	 */
	@WritePermission
	@Path("/delChargeRule.action")
	public void delChargeRule(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		if(!WebUtil.hasPermission(request, "/manage/delRechargeRule.action")) {
			WebUtil.printFinshJson(1, L.get("permissionDenied"), response);
			return;
		}
		
		String passport_type_no = request.getParameter("passport_type_no");
		String car_type_no = request.getParameter("car_type_no");
		String area_no = request.getParameter("area_no");
		
		if(passport_type_no == null || passport_type_no.length() == 0
				|| car_type_no == null || car_type_no.length() == 0
				|| area_no == null || area_no.length() == 0) {
			WebUtil.printFinshJson(1, L.get("webCommonError400"), response);
			return;
		}
		
		BasicSettingService basicSettingService = ServiceUtil.getServiceContext().getService(BasicSettingService.class);
		Integer project_id = ServiceUtil.getServiceContext().getProjectId();
		Integer carpark_id = ServiceUtil.getServiceContext().getCarparkId();
		CommonDaoService commonDaoService = ServiceUtil.getServiceContext().getService(CommonDaoService.class);
		SqlSession session = commonDaoService.openSqlSession();
		try {
			basicSettingService.deleteChargeRule(area_no, car_type_no, passport_type_no,
					carpark_id, project_id, commonDaoService, session);
			session.commit();
		} catch (Exception ex) {
			session.rollback();
			throw ex;
		} finally {
			session.close();
		}
		
		WebUtil.printFinshJson(0, "Success", response);
	}
	/**
	 * Adds a holiday or workday entry. It needs the add permission of the recharge rule path, a
	 * date in yyyy-MM-dd and a date_type of 1 or 2; a missing date_type throws
	 * NumberFormatException. SimpleDateFormat is lenient by default, so an out-of-range day rolls
	 * over into the next month instead of failing.
	 */
	@WritePermission
	@Path("/addHolidayWorkday.action")
	public void addHolidayWorkday(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		if(!WebUtil.hasPermission(request, "/manage/addRechargeRule.action")) {
			WebUtil.printFinshJson(1, L.get("permissionDenied"), response);
			return;
		}
		
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
		
		String defineDate = request.getParameter("defineDate");
		if(defineDate == null || defineDate.length() == 0) {
			WebUtil.printFinshJson(1, L.get("tipSelectDate"), response);
			return;
		}
		Date parsedDate;
		try {
			parsedDate = df.parse(defineDate);
		} catch (Exception ex) {
			WebUtil.printFinshJson(1, "Date format error! require: yyyy-MM-dd", response);
			return;
		}
		Integer date_type = Integer.valueOf(request.getParameter("date_type"));
		if(date_type != 1 && date_type != 2) {
			WebUtil.printFinshJson(1, "Wrong date type", response);
			return;
		}
		
		String remark = request.getParameter("remark");
		if(remark == null) {
			remark = "";
		}
		remark = remark.trim();
		java.sql.Date special_date = new java.sql.Date(parsedDate.getTime());
		
		
		Integer carpark_id = ServiceUtil.getServiceContext().getCarparkId();
		Integer project_id = ServiceUtil.getServiceContext().getProjectId();
		
		CommonDaoService commonDaoService = ServiceUtil.getServiceContext().getService(CommonDaoService.class);
		
		// Allows only one entry per date within a carpark and project, and a second one returns
		// status 1.
		long count = commonDaoService.selectCount(
				new SearchParam(commonDaoService.getTableName(CarparkSpecialDate.class))
				.addEQ("special_date", special_date).addEQ("carpark_id", carpark_id).addEQ("project_id", project_id));
		
		if(count > 0) {
			WebUtil.printFinshJson(1, L.get("entryAlreadyExists", defineDate), response);
			return;
		}
		
		Date now = ServiceUtil.getNow();
		
		CarparkSpecialDate cdate = new CarparkSpecialDate();
		
		cdate.setId(commonDaoService.getSequece("ck_common_seq"));
		cdate.setCarpark_id(carpark_id);
		cdate.setCreated_time(now);
		cdate.setDate_type(date_type);
		cdate.setProject_id(project_id);
		// The trimmed remark is cut to 45 characters before storing.
		cdate.setRemark(ServiceUtil.getString(remark, 45));
		cdate.setSpecial_date(special_date);
		cdate.setLast_updated_time(now);
		
		commonDaoService.insert(cdate);
		WebUtil.printFinshJson(0, "Success", response);
	}
	/**
	 * Changes the date type or remark of an entry found by id within the current carpark and
	 * project. It needs the update permission of the recharge rule path. A non-numeric id or a
	 * missing date_type throws NumberFormatException.
	 */
	@WritePermission
	@Path("/updateHolidayWorkday.action")
	public void updateHolidayWorkday(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		if(!WebUtil.hasPermission(request, "/manage/updateRechargeRule.action")) {
			WebUtil.printFinshJson(1, L.get("permissionDenied"), response);
			return;
		}
		
		String _id = request.getParameter("id");
		if(_id == null || (_id = _id.trim()).length() == 0) {
			WebUtil.printFinshJson(1, L.get("webCommonError400"), response);
			return;
		}
		Long id = Long.valueOf(_id);
		
		Integer carpark_id = ServiceUtil.getServiceContext().getCarparkId();
		Integer project_id = ServiceUtil.getServiceContext().getProjectId();
		CommonDaoService commonDaoService = ServiceUtil.getServiceContext().getService(CommonDaoService.class);
		CarparkSpecialDate date = commonDaoService.selectOne(new SearchParam().addEQ("id", id)
				.addEQ("carpark_id", carpark_id).addEQ("project_id", project_id), CarparkSpecialDate.class);
		if(date == null) {
			WebUtil.printFinshJson(1, L.get("entryNotExist", L.get("labelDate")), response);
			return;
		}
		
		Integer date_type = Integer.valueOf(request.getParameter("date_type"));
		String remark = request.getParameter("remark");
		
		if(remark == null) {
			remark = "";
		}
		
		// Writes only when something changed, and then only the changed fields plus the update
		// time. A null remark is compared as the empty string.
		if((date.getDate_type().intValue() != date_type.intValue()) || !remark.equals(date.getRemark())) {
			//有变化才更新
			CarparkSpecialDate udpateDate = new CarparkSpecialDate();
			udpateDate.setId(id);
			if(date.getDate_type().intValue() != date_type.intValue()) {
				udpateDate.setDate_type(date_type);
			}
			if(!remark.equals(date.getRemark())) {
				udpateDate.setRemark(remark);
			}
			udpateDate.setLast_updated_time(ServiceUtil.getNow());
			commonDaoService.updateByPrimeryKey(udpateDate);
		}
		
		WebUtil.printFinshJson(0, "Success", response);
	}
	/**
	 * Deletes an entry by id within the current carpark and project, so an id belonging to another
	 * carpark is left alone. Success is returned even when nothing matched. It needs the delete
	 * permission of the recharge rule path.
	 */
	@WritePermission
	@Path("/delHolidayWorkday.action")
	public void delHolidayWorkday(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		if(!WebUtil.hasPermission(request, "/manage/delRechargeRule.action")) {
			WebUtil.printFinshJson(1, L.get("permissionDenied"), response);
			return;
		}
		
		String _id = request.getParameter("id");
		if(_id == null || (_id = _id.trim()).length() == 0) {
			WebUtil.printFinshJson(1, L.get("webCommonError400"), response);
			return;
		}
		Long id = Long.valueOf(_id);
		Integer carpark_id = ServiceUtil.getServiceContext().getCarparkId();
		Integer project_id = ServiceUtil.getServiceContext().getProjectId();
		CommonDaoService commonDaoService = ServiceUtil.getServiceContext().getService(CommonDaoService.class);
		CarparkSpecialDate date = commonDaoService.selectOne(new SearchParam().addEQ("id", id)
				.addEQ("carpark_id", carpark_id).addEQ("project_id", project_id), CarparkSpecialDate.class);
		if(date != null) {
			commonDaoService.delete(new SearchParam(commonDaoService.getTableName(CarparkSpecialDate.class))
			.addEQ("id", id).addEQ("carpark_id", carpark_id).addEQ("project_id", project_id));
		}
		
		WebUtil.printFinshJson(0, "Success", response);
	}
}
