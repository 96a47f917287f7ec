/*
 * Serves the management pages and write endpoints for carpark charge settings: temporary-parking
 * charge rules, recharge rules, holiday and workday special dates, and a charge simulation. The
 * routed entry showCarparkChargeRule reads the "op" parameter and hands off to private view
 * builders. Those builders fill request attributes and render the shared "carparkChargeRule"
 * template. The simulation copies request parameters into a map and checks the outer and inner
 * pass records against the cached channel-area configuration. It then sorts and nests the inner
 * records, runs the charge factory and returns the resulting Cost as HTML text inside a JSON
 * reply. The write endpoints take project and carpark ids from the service context and call
 * CommonDaoService; replacing or deleting a charge rule runs in one SqlSession that is committed
 * or rolled back as a whole.
 */
package com.brasavo.carpark.web.action.manage;

import com.brasavo.carpark.ChannelArea;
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
import com.brasavo.carpark.dto.CarparkPassportType;
import com.brasavo.carpark.dto.CarparkRechargeRule;
import com.brasavo.carpark.dto.CarparkSpecialDate;
import com.brasavo.carpark.internel.ServiceUtil;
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
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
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
 * The class has no fields, so handlers share no state with each other; each one reads everything
 * from the request, the service context and the configuration cache.
 */
@Action("/manage")
public class CarparkChargeRuleSetingAction {
	 
	/**
	 * With no "op" the handler renders only the headed main-content shell. Each known op fills in
	 * one panel of the same template. An unrecognised op matches no branch, so nothing is written
	 * to the response.
	 */
	@Permission("系统设置-业务设置-计费规则(查询)")
	@LeftMenu(name="计费规则设置",parent_name="业务设置",order=126)
	@Path("/showCarparkChargeRule.action")
	public void showCarparkChargeRule(HttpServletRequest request,HttpServletResponse response) throws Exception{
		String op = request.getParameter("op");
		if(op == null){
			WebUtil.showMainContentWithHead("计费规则设置", "carparkChargeRule", request, response);
			return ;
		}
		// The recharge branch returns at once; the other ops form an else-if chain, so at most one
		// of them runs per request.
		if("rechargeRule".equals(op)){
			showRechargeRule(request, response);
			return ;
		}
		if("tempChargeRule".equals(op)){
			showTempChargeRule(request, response);
		}else if("holidayWorkday".equals(op)){
			showHolidayWorkday(request, response);
		}else if("tempChargeTest".equals(op)){
			showTempleChargeTest(request, response);
		}else if("submitChargeTest".equals(op)){
			submitChargeTest(request, response);
		}
	}
	
	
	
	/**
	 * The method is static and takes a plain map, so the simulation can run without servlet
	 * objects. Every value is cast to String, so the map must hold strings, as submitChargeTest
	 * builds it. The result is always a JSON string: code 1 with a message on the first failed
	 * check, or code 0 with the formatted charge breakdown. Date fields must match "yyyy-MM-dd
	 * HH:mm:ss", except the deadline, which is date-only; text that does not parse raises
	 * ParseException out of the method.
	 */
	public static String submitChargeTestV(Map<?,?> requestMap)  throws ParseException{
		String test_passporttypeno = (String) requestMap.get("test_passporttypeno");
		String test_cartypeno = (String) requestMap.get("test_cartypeno");
		String test_outenter_channelno = (String) requestMap.get("test_outenter_channelno");
		String test_outenter_time = (String) requestMap.get("test_outenter_time");
		String test_outexit_channelno = (String) requestMap.get("test_outexit_channelno");
		String test_outexit_time = (String) requestMap.get("test_outexit_time");
		String test_dispro = (String) requestMap.get("test_dispro");
		String test_deadline = (String) requestMap.get("test_deadline");
		String test_period_starttime = (String) requestMap.get("test_period_starttime");
		String test_period_already_cost = (String) requestMap.get("test_period_already_cost");
		String inerRowcount = (String) requestMap.get("inerRowcount");
		// This formatter parses every datetime field. The comparator and the error messages below
		// also capture it, so all times in the output share this pattern.
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		CarparkPassportType passPortType = ServiceUtil.getServiceContext().getDBConfigCache().getPassportTypeMap().get(test_passporttypeno);
		CarparkCarType carType = ServiceUtil.getServiceContext().getDBConfigCache().getCarTypeMap().get(test_cartypeno);
		CarparkChannel outEnterChannel = ServiceUtil.getServiceContext().getDBConfigCache().getChannelsMap().get(test_outenter_channelno);
		Date outEnterTime = df.parse(test_outenter_time);
		CarparkChannel outExitChannel = ServiceUtil.getServiceContext().getDBConfigCache().getChannelsMap().get(test_outexit_channelno);
		Date outExitTime = df.parse(test_outexit_time);
		// Exit must be strictly later than entry, so equal outer times are rejected as well as
		// reversed ones.
		if(!outExitTime.after(outEnterTime)){
			return WebUtil.getPrintFinshJsonString(1, "外场离场时间必须大于外场入场时间");
		}
		Date deadLine = null;
		// A deadline is required and parsed only for pass_type 2. For every other pass type
		// deadLine stays null when it is passed to exitCharge.
		if(passPortType.getPass_type() == 2){
			if(test_deadline==null || test_deadline.length() == 0){
				return WebUtil.getPrintFinshJsonString(1, "请输入车牌有效期");
			}
			deadLine = new SimpleDateFormat("yyyy-MM-dd").parse(test_deadline);
		}
		// Each ChannelArea lists the areas a channel leads into and out of. The outer area is the
		// first level-1 area that the enter channel enters and that the exit channel also leaves.
		// Example: the enter channel enters [A(level 1), B(level 2)] and the exit channel exits
		// [B, A]; A is the first level-1 candidate, it matches in the exit list, and outArea
		// becomes that exit-list A.
		ChannelArea outEnterPassChannelArea = ServiceUtil.getServiceContext().getDBConfigCache().getChannelAreas().get(outEnterChannel.getChannel_no());
		ChannelArea outExitPassChannelArea = ServiceUtil.getServiceContext().getDBConfigCache().getChannelAreas().get(outExitChannel.getChannel_no());
		CarparkArea outArea = null;
		for(CarparkArea area : outEnterPassChannelArea.getEnterAreas()){
			if(area.getArea_level() == 1){
				for(CarparkArea exitArea : outExitPassChannelArea.getExitAreas()){
					if(area.getArea_no().equals(exitArea.getArea_no())){
						outArea = exitArea;
						break;
					}
				}
				// The inner break leaves only the exit-area loop; this second break stops the scan
				// over enter areas once a match is found.
				if(outArea != null){
					break;
				}
			}
		}
		if(outArea == null){
			return WebUtil.getPrintFinshJsonString(1, new StringBuilder("外场入场通道: ")
					.append(outEnterChannel.getChannel_name()).append("， 与出场通道：")
					.append(outExitChannel.getChannel_name()).append(" 不在同一个场区").toString());
		}
		// A fixed plate number, used only as the plateNo argument to exitCharge and the context
		// hooks below.
		String plateNo = "粤B12345";
		Discount discount = null;
		// The discount is optional. A project number that is not in the cache is ignored without
		// an error, and the charge is then computed with an empty discount list.
		if(test_dispro!= null && test_dispro.length() > 0){
			CarparkDiscountProject selectDiscount = ServiceUtil.getServiceContext().getDBConfigCache().getDiscountProjectMap().get(test_dispro);
			if(selectDiscount != null){
				discount = new Discount();
				discount.setDiscount_method(selectDiscount.getDiscount_method());
				discount.setDiscount_no(selectDiscount.getDiscount_project_no());
				discount.setDiscount_value(selectDiscount.getDiscount_value());
			}
		}
		
		Integer projectId = ServiceUtil.getServiceContext().getProjectId();
		Integer carparkId = ServiceUtil.getServiceContext().getCarparkId();
		ChargeAlgorithm chargeAlgorithm = CarparkChargeFactory.getChargeAlgorithm();
		
		final PeriodMultiPassCost periodMultiPassCost;
		
		// A period cost is built only when both the start time and the already-paid amount are
		// given. A negative amount is clamped to zero; for example, "-5" becomes 0.00. If either
		// field is blank, periodMultiPassCost is null.
		if(test_period_already_cost != null && 
				test_period_already_cost.length() > 0 && 
				test_period_starttime != null &&
				test_period_starttime.length() > 0){
			periodMultiPassCost = new PeriodMultiPassCost();
			periodMultiPassCost.setAlreadyCost(new BigDecimal(test_period_already_cost));
			if(periodMultiPassCost.getAlreadyCost().doubleValue() < 0.0){
				periodMultiPassCost.setAlreadyCost(new BigDecimal("0.00"));
			}
			periodMultiPassCost.setPeriodStartDate(df.parse(test_period_starttime));
		}else{
			periodMultiPassCost = null; 
		}
		
		final List<Discount> discounts = new LinkedList<Discount>();
		if(discount != null)
		  discounts.add(discount);
		
		final StringBuilder errSbr = new StringBuilder();
		// The anonymous context overrides both period lookups so that the charge algorithm sees
		// the test's period values and not stored history. Both overrides ignore every argument.
		// The list form always returns one element, which is null when no period was entered.
		ChargeContext context = new DefaultChargeContext(){

			@Override
			public PeriodMultiPassCost getPeriodMultiPassCost(
					int projectId, int carparkId, String plateNo,
					Date passBeginDate, Date passEndDate) {
				return periodMultiPassCost;
			}

			@Override
			public List<PeriodMultiPassCost> getPeriodMultiPassCostList(int projectId,
					int carparkId, String plateNo, Date enterTime,
					int periodMins, BigDecimal periodMaxMoney,String areaNo) {
				List<PeriodMultiPassCost> clist = new LinkedList<PeriodMultiPassCost>();
				clist.add(periodMultiPassCost);
				return clist;
			}
			
		};
		
		// Record numbers follow input order: the outer record gets "1", and each inner row that is
		// accepted takes the next number before any sorting.
		int recordNo = 1;
		
		//外场收费记录
		ChargePassRecord chargePassRecord = new ChargePassRecord();;
		chargePassRecord.setRecordNo(String.valueOf(recordNo++));
		chargePassRecord.setAreaNo(outArea.getArea_no());
		chargePassRecord.setAreaLevel(outArea.getArea_level());
		chargePassRecord.setParentAreaNo(outArea.getParent_area_no());
		chargePassRecord.setEnterTime(outEnterTime);
		chargePassRecord.setExitTime(outExitTime);
		
		// inerRowcount sets the upper bound for the row indexes. A negative value becomes 0, and
		// non-numeric text makes parseInt throw NumberFormatException out of the method.
		int inerRowcount0 = 0;
		if(inerRowcount != null && inerRowcount.length() > 0){
			inerRowcount0 = Integer.parseInt(inerRowcount);
			if(inerRowcount0 < 0){
				inerRowcount0 = 0;
			}
		}
		// The indexes come from the keys actually present, so gaps are allowed; with a count of 3
		// and only rows 0 and 2 sent, the loop visits 0 then 2.
		List<Integer> inerRowIndexes = getInerRowIndexes(requestMap, inerRowcount0);
		//内场收费记录
		List<ChargePassRecord> subrecordsList = new ArrayList<ChargePassRecord>(inerRowIndexes.size());
		// Each row needs at least four comma-separated cells in the order shown. Empty or missing
		// rows are skipped, and error messages give the index plus one, so index 0 is reported as
		// row 1.
		if(inerRowcount0 > 0){
			for(int i : inerRowIndexes){
				//每行格式: 入场通道编号,入场时间,出场通道编号,出场时间
				String inrow = (String)requestMap.get("inerRow_" + i);
				if(inrow != null && inrow.length() > 0){
					String cells[] = inrow.split(",");
					String inEnterChannelNo = cells[0];
					Date inEnterChannelTime = df.parse(cells[1]);
					String inExitChannelNo = cells[2];
					Date inExitChannelTime =  df.parse(cells[3]);
					
					// These four checks keep an inner stay within the outer stay: it must exit
					// after it enters, enter no earlier than the outer entry and strictly before
					// the outer exit, and exit no later than the outer exit.
					if(! inExitChannelTime.after(inEnterChannelTime)){
						return WebUtil.getPrintFinshJsonString(1, new StringBuilder("内场记录 第")
						.append(i + 1).append("行 出入时间错误,离场时间必须大于入场时间").toString());
					}
					
					if(inEnterChannelTime.before(outEnterTime)){
						return WebUtil.getPrintFinshJsonString(1, new StringBuilder("内场记录 第")
						.append(i + 1).append("行 入场时间错误, 内场入场时间 不能小于外场的入场时间 ").append(test_outenter_time).toString());
					}
					
					if(! inEnterChannelTime.before(outExitTime)){
						return WebUtil.getPrintFinshJsonString(1, new StringBuilder("内场记录 第")
						.append(i + 1).append("行 入场时间错误, 内场入场时间 必须小于外场的离场时间 ").append(test_outexit_time).toString());
					}
					
					if(inExitChannelTime.after(outExitTime)){
						return WebUtil.getPrintFinshJsonString(1, new StringBuilder("内场记录 第")
						.append(i + 1).append("行 离场时间错误, 内场离场时间 不能大于外场的离场时间 ").append(test_outexit_time).toString());
					}
					
					// Both inner channel numbers must appear in the channel-area map; an unknown
					// channel stops the simulation with a row-specific error.
					ChannelArea inEnterPassChannelArea = ServiceUtil.getServiceContext().getDBConfigCache().getChannelAreas().get(inEnterChannelNo);
					if(inEnterPassChannelArea == null){
						return WebUtil.getPrintFinshJsonString(1, new StringBuilder("内场记录 第")
						.append(i + 1).append("行 内场入场通道选择错误").toString());
					}
					
					ChannelArea inExitPassChannelArea = ServiceUtil.getServiceContext().getDBConfigCache().getChannelAreas().get(inExitChannelNo);
					if(inExitPassChannelArea == null){
						return WebUtil.getPrintFinshJsonString(1, new StringBuilder("内场记录 第")
						.append(i + 1).append("行 内场出场通道选择错误").toString());
					}
					
					// This mirrors the outer-area search but accepts only areas with level above
					// 1. It takes the first such area entered by the row's enter channel that the
					// exit channel also leaves.
					CarparkArea inArea = null;
					for(CarparkArea area : inEnterPassChannelArea.getEnterAreas()){
						if(area.getArea_level() > 1){
							for(CarparkArea exitArea : inExitPassChannelArea.getExitAreas()){
								if(area.getArea_no().equals(exitArea.getArea_no())){
									inArea = exitArea;
									break;
								}
							}
							if(inArea != null){
								break;
							}
						}
					}
					if(inArea == null){
						return WebUtil.getPrintFinshJsonString(1, new StringBuilder("内场记录 第")
						.append(i + 1).append("行 出入通道不在同一个内场区，请重新选择").toString());
					}
					
					ChargePassRecord c =  new ChargePassRecord();
					c.setRecordNo(String.valueOf(recordNo++));
					c.setAreaNo(inArea.getArea_no());
					c.setAreaLevel(inArea.getArea_level());
					c.setParentAreaNo(inArea.getParent_area_no());
					c.setEnterTime(inEnterChannelTime);
					c.setExitTime(inExitChannelTime);
					
					subrecordsList.add(c);
				}
			}
		}
		// A null list tells exitCharge there are no inner records. A single inner record is passed
		// through unchanged and skips the ordering and nesting checks below.
		List<ChargePassRecord> subChargePassRecordList = null;
		if(subrecordsList == null || subrecordsList.isEmpty()){
			subChargePassRecordList = null;
		}else{
			if(subrecordsList.size() > 1){
				// The queue orders inner records by entry time and, when times tie, by area level,
				// so a parent at a lower level comes before its child. If both the time and the
				// level are equal, the comparator writes a conflict message into errSbr as a side
				// effect and returns 0.
				PriorityQueue<ChargePassRecord> passRecordsOrder = new PriorityQueue<ChargePassRecord>
				(subrecordsList.size(), new Comparator<ChargePassRecord>(){
					@Override
					public int compare(ChargePassRecord o1, ChargePassRecord o2) {
						Date d1  = o1.getEnterTime();
						Date d2  = o2.getEnterTime();
						
						int h = d1.compareTo(d2);
						if(h == 0){
							h = Integer.valueOf(o1.getAreaLevel()).compareTo(o2.getAreaLevel());
							if(h == 0){
								if(errSbr.length() > 0){
									errSbr.append("<br>");
								}
								errSbr.append("入场时间").append(df.format(d1));
								errSbr.append("， 与  ").append(df.format(d2)).append(" 冲突!");
							}
						}
						return h;
					}
				});
				
				// Adding the records to the heap is what runs the comparator, so any tie conflicts
				// are already in errSbr when it is checked just below.
				passRecordsOrder.addAll(subrecordsList);
				
				if(errSbr.length() > 0){
					return WebUtil.getPrintFinshJsonString(1, errSbr.toString());
				}
				
				// The outer record goes first, and then the inner records are polled one by one.
				// Polling, unlike iterating the heap, yields them in full comparator order.
				LinkedList<ChargePassRecord> passRecords = new LinkedList<ChargePassRecord>();
				passRecords.offer(chargePassRecord);
				ChargePassRecord zmap = null;
				while((zmap = passRecordsOrder.poll()) != null){
					passRecords.offer(zmap);
				}
				
				//以下验证 出入内场时间
				LinkedList<ChargePassRecord> areaStack = new LinkedList<ChargePassRecord>();
				Iterator<ChargePassRecord> it = passRecords.iterator();
				while(it.hasNext()){
					ChargePassRecord m1 = it.next();
					boolean xnext = false;
					// Inside this loop, continue goes back to the condition check. The same record
					// is therefore tested again only when xnext was set back to false after a pop;
					// otherwise the loop moves on to the next record.
					while(! xnext){
						xnext = true;
						
						CarparkArea area = ServiceUtil.getServiceContext().getDBConfigCache().getAreasMap().get(m1.getAreaNo());
						
						// The stack is empty only for the first record, which must be the outer
						// record itself; any other area here is reported and removed.
						if(areaStack.isEmpty()){
							if (!m1.getAreaNo().equals(chargePassRecord.getAreaNo())) {
								if (errSbr.length() > 0) {
									errSbr.append("<br>");
								}
								errSbr.append("错误的区域与入场时间!");
								errSbr.append("区域:").append(area.getArea_name())
										.append(" 的入场时间")
										.append(df.format(m1.getEnterTime()));
								errSbr.append("， 与收费区域 的入场时间")
										.append(test_outenter_time)
										.append(" 冲突!");
								it.remove();
							} else {
								areaStack.addFirst(m1);
							}
							continue;
						}
						
						ChargePassRecord p = areaStack.peekFirst();
						
						CarparkArea pa = ServiceUtil.getServiceContext().getDBConfigCache().getAreasMap().get(p.getAreaNo());
						// Worked example: outer A is 08:00-12:00, B (child of A) is 09:00-10:00
						// and C (child of A) is 10:30-11:00. After B, the stack is [B, A]. C's
						// parent is not B, and its level is not deeper, so it is a sibling: 10:30
						// is at or after 10:00, B is popped, and C is tested again against A and
						// pushed.
						if(! area.getParent_area_no().equals(pa.getArea_no())){
							if(area.getArea_level() > pa.getArea_level()){
								if(errSbr.length() > 0){
									errSbr.append("<br>");
								}
								errSbr.append("错误的嵌套区域与入场时间!");
								errSbr.append("嵌套区域: ").append(area.getArea_name()).append(", 入场时间: ").append(df.format(m1.getEnterTime()));
								errSbr.append("与区域: ").append(pa.getArea_name()).append(", 入场时间: ").append(df.format(p.getEnterTime()));
								errSbr.append("入场顺序错误！ 不应该跨过其父区域先入场!");
								
								it.remove();
							}else{
                            //出场
								Date do1 = p.getExitTime();
								Date de2 = m1.getEnterTime();
								if(de2.before(do1)){
									if(errSbr.length() > 0){
										errSbr.append("<br>");
									}
									errSbr.append("区域的出入时间冲突!");
									errSbr.append("区域：").append(area.getArea_name()).append(" 的入场时间: ").append(df.format(de2));
									errSbr.append(" 应该大于或者等于 区域: ").append(pa.getArea_name()).append(" 的出场时间: ").append(df.format(do1));
									it.remove();
								}else{
									areaStack.removeFirst(); 
									xnext = false;
								}
							}
							continue;
						}
						
						// The record is a direct child of the top area, so its entry must be at or
						// after the parent's entry and its exit at or before the parent's exit;
						// equal times pass.
						Date de1 = p.getEnterTime();
						Date de2 = m1.getEnterTime();
						
						Date do1 = p.getExitTime();
						Date do2 = m1.getExitTime();
						
						if(de2.before(de1)){
							if(errSbr.length() > 0){
								errSbr.append("<br>");
							}
							errSbr.append("嵌套区域的出入时间冲突!");
							errSbr.append("区域：").append(area.getArea_name()).append(" 的入场时间: ").append(df.format(de2));
							errSbr.append(" 应该大于或者等于区域: ").append(pa.getArea_name()).append(" 的入场时间: ").append(df.format(de1));
							it.remove();
						}else if(do2.after(do1)){
							if(errSbr.length() > 0){
								errSbr.append("<br>");
							}
							errSbr.append("嵌套区域的出入时间冲突!");
							errSbr.append("区域：").append(area.getArea_name()).append(" 的出场时间: ").append(df.format(do2));
							errSbr.append(" 应该小于或者等于区域: ").append(pa.getArea_name()).append(" 的出场时间: ").append(df.format(do1));
							it.remove();
						}else{
							areaStack.addFirst(m1); 
						}
					}
				}
				
				// Errors from every nesting failure are reported together, separated by "<br>". No
				// charge is computed if any record failed.
				if(errSbr.length() > 0){
					return WebUtil.getPrintFinshJsonString(1, errSbr.toString());
				}
				 // This drops the outer record from the head, so the list given to exitCharge
				 // holds only the sorted inner records.
				 if(passRecords.size() > 1 && passRecords.peek() == chargePassRecord){
					 passRecords.poll();
					 subChargePassRecordList = passRecords;
				 }
			}else{
				subChargePassRecordList = subrecordsList;
			}
		} 

		// The outer record and the inner list go to the charge engine together with the test
		// context and the algorithm from the factory; the returned Cost supplies every figure
		// shown below.
		Cost cost = CarparkChargeFactory.getCarparkCharge().exitCharge(
				projectId, carparkId, passPortType.getPassport_type_no(),
				carType.getCar_type_no(), deadLine, chargePassRecord, 
				subChargePassRecordList, plateNo,discounts, context, chargeAlgorithm);
		
		// If the engine sets no charge start time, the outer entry time is used instead.
		if(cost.getCharge_start_time() == null){
			cost.setCharge_start_time(chargePassRecord.getEnterTime());
		}
		cost.getActualCharge();
		BigDecimal ac = cost.getActualCharge();
		if(passPortType.getPass_type() == 1){
			cost.setDeduct_money(ac);
			cost.setCash(Cost.ZERO);
		}else{
			cost.setCash(ac);
			cost.setDeduct_money(Cost.ZERO);
		}
		
		StringBuilder result = new StringBuilder(256);
		result.append("应收金额：").append(cost.getShouldCharged().toString()).append("<br>");
		result.append("折扣金额：").append(new StringBuilder("-").append(cost.getDiscountMoney()).toString()).append("<br>");
		StringBuilder toolTipBuilder = new StringBuilder(128);
		// The period discount is shown as a negative figure. Whole values drop their decimals:
		// 5.00 prints as "-5", while 2.50 prints as "-2.50".
		if(cost.getPeriod_multi_start() != null){
			BigDecimal v = cost.getPeriod_multi_free();
			String x = "-";
			if(v.doubleValue() == v.intValue()){
				x = new StringBuilder(String.valueOf(x)).append(v.intValue()).toString();
			}else{
				x = new StringBuilder(String.valueOf(x)).append(v).toString();
			}
			result.append("周期优惠：").append(x).append("<br>");

			toolTipBuilder.append("周期开始:").append(df.format(cost.getPeriod_multi_start()));
			toolTipBuilder.append("<br>").append("周期已收:").append(cost.getPeriod_multi_received());

			// The cross-period note appears only when a next period start exists, differs from the
			// current start, and has a positive running total.
			if(cost.getNext_period_multi_start() != null &&
					cost.getNext_period_multi_start().getTime() != cost.getPeriod_multi_start().getTime() &&
					cost.getNext_period_multi_cur() != null &&
					cost.getNext_period_multi_cur().doubleValue() > 0.0){
				toolTipBuilder.append("<br>").append("本次停车跨周期");
				toolTipBuilder.append("<br>").append("新周期开始:").append(df.format(cost.getNext_period_multi_start()));
				toolTipBuilder.append("<br>").append("本次缴费后新周期累计").append(cost.getNext_period_multi_cur());
			}
		}else{
			result.append("周期优惠：").append("-0.00").append("<br>");
		}
		
		// Only one of the two amount lines is printed: the deduction when it is above zero,
		// otherwise the cash amount.
		if(cost.getDeduct_money().doubleValue() > 0.0){
			result.append("扣费金额：");
			result.append(cost.getDeduct_money().toString());
			result.append("<br>");
		}else{
			result.append("实收金额：");
			result.append(cost.getCash().toString());
			result.append("<br>");
		}
		
		if(toolTipBuilder.length() > 0){
			result.append("<p class=='test-primary'>").append(toolTipBuilder).append("<p>");
		}
		
		return WebUtil.getPrintFinshJsonString(0,result.toString());
	}
	
	
	/**
	 * Collects every index i whose key is exactly "inerRow_" followed by i, with 0 <= i <
	 * rowCount. The equality check drops keys that parse to a number but are not written that way;
	 * for example, "inerRow_03" parses to 3 but is not "inerRow_3". Keys that do not parse are
	 * ignored. The result is sorted ascending, because map key order is not fixed.
	 */
	private static List<Integer> getInerRowIndexes(Map<?,?> requestMap, int rowCount){
		List<Integer> indexes = new ArrayList<Integer>();
		for(Object key : requestMap.keySet()){
			if(key instanceof String && ((String)key).startsWith("inerRow_")){
				try{
					int i = Integer.parseInt(((String)key).substring("inerRow_".length()));
					if(i >= 0 && i < rowCount && key.equals("inerRow_" + i)){
						indexes.add(i);
					}
				}catch(NumberFormatException ex){}
			}
		}
		Collections.sort(indexes);
		return indexes;
	}
	
	/**
	 * Only the first value of each parameter is kept. The ordered map is filled in the container's
	 * enumeration order before it is handed to the static simulation.
	 */
	private void submitChargeTest(HttpServletRequest request,HttpServletResponse response) throws Exception{
		Map<String ,String> smsm = new LinkedHashMap<String ,String>();
		for(Enumeration<String> enx = request.getParameterNames(); enx.hasMoreElements();){
			String name = enx.nextElement();
			smsm.put(name, request.getParameter(name));
		}
		String json = submitChargeTestV(smsm);
		
		WebUtil.printFinshJson(response, json); 
	}
	
	/**
	 * Builds the choice lists for the simulation form. Passport and car type lists are set only
	 * when they are non-empty. Discount projects with discount_value 3 are left out, and each
	 * remaining one is labelled "name[description]" using ApplicationService.
	 */
	private void showTempleChargeTest(HttpServletRequest request,HttpServletResponse response) throws Exception{
		
		BasicSettingService basicSettingService = ServiceUtil.getServiceContext().getService(BasicSettingService.class);
		List<CarparkPassportType> passportTypeList = basicSettingService.getPassportTypeListFromCache();;
		if(passportTypeList != null && !passportTypeList.isEmpty()){
			request.setAttribute("passportTypeList", passportTypeList);
		}
		List<CarparkCarType> carTypeList = basicSettingService.getCarTypeListFromCache();
		if(carTypeList != null && !carTypeList.isEmpty()){
			request.setAttribute("carTypeList", carTypeList);
		}
		
		List<KeyValueEntry<String, String>> discoutList = new ArrayList<KeyValueEntry<String, String>>();
		Map<String,CarparkDiscountProject> dmap = ServiceUtil.getServiceContext().getDBConfigCache().getDiscountProjectMap();
		if(dmap != null && !dmap.isEmpty()){
			ApplicationService appService = ServiceUtil.getServiceContext().getService(ApplicationService.class);
			for(CarparkDiscountProject dp : dmap.values()){
				if(dp.getDiscount_value() == 3){
					continue;
				}
				discoutList.add(new KeyValueEntry<String, String>(dp.getDiscount_project_no(),
						new StringBuilder(String.valueOf(dp.getDiscount_project_name())
							).append("[").append(appService.getDiscountValueDes(dp.getDiscount_method(),
									dp.getDiscount_value())).append("]").toString()));
			}
		}
		request.setAttribute("discoutList",discoutList);
		
		
		// Sorts channels into outer and inner entry and exit lists. The code treats the first
		// entry area and the last exit area as the outermost. A channel whose outermost area is
		// level 1 is outer, and it is also listed as inner when the area at the other end of its
		// list is deeper. A channel can therefore appear in both an outer and an inner list.
		List<CarparkChannel> outEnterChanelList = new ArrayList<CarparkChannel>();
		List<CarparkChannel> outExitChanelList = new ArrayList<CarparkChannel>();
		List<CarparkChannel> inEnterChanelList = new ArrayList<CarparkChannel>();
		List<CarparkChannel> inExitChanelList = new ArrayList<CarparkChannel>();
		
		Map<String,CarparkChannel> channelMap = ServiceUtil.getServiceContext().getDBConfigCache().getChannelsMap();
		Map<String,ChannelArea> channelAreaMap = ServiceUtil.getServiceContext().getDBConfigCache().getChannelAreas();
		if(channelMap != null && !channelMap.isEmpty() && channelAreaMap != null){
			for(CarparkChannel channel : channelMap.values()){
				ChannelArea chanelArea = channelAreaMap.get(channel.getChannel_no());
				if(chanelArea != null){
					if(chanelArea.getEnterAreas() != null && !chanelArea.getEnterAreas().isEmpty()){
						CarparkArea o = chanelArea.getEnterAreas().get(0);
						if(o.getArea_level() == 1){
							outEnterChanelList.add(channel);
							if(chanelArea.getEnterAreas().size() > 1){
								CarparkArea o1 = chanelArea.getEnterAreas().get(chanelArea.getEnterAreas().size() - 1);
								if(o1.getArea_level() > 1){
									inEnterChanelList.add(channel);
								}
							}
						}else{
							inEnterChanelList.add(channel);
						}
					}
					if(chanelArea.getExitAreas() != null && !chanelArea.getExitAreas().isEmpty()){
						CarparkArea o = chanelArea.getExitAreas().get(chanelArea.getExitAreas().size() - 1);
						if(o.getArea_level() == 1){
							outExitChanelList.add(channel);
							if(chanelArea.getExitAreas().size() > 1){
								CarparkArea o1 = chanelArea.getExitAreas().get(0);
								if(o1.getArea_level() > 1){
									inExitChanelList.add(channel);
								}
							}
						}else{
							inExitChanelList.add(channel);
						}
					}
				}
			}
		}
		request.setAttribute("outEnterChanelList",outEnterChanelList);
		request.setAttribute("outExitChanelList",outExitChanelList);
		request.setAttribute("inEnterChanelList",inEnterChanelList);
		request.setAttribute("inExitChanelList",inExitChanelList);
		
		// existin is set only when both an inner entry list and an inner exit list are non-empty.
		if(inExitChanelList != null && !inExitChanelList.isEmpty() && 
		   inEnterChanelList != null && !inEnterChanelList.isEmpty()){
			request.setAttribute("existin", Boolean.TRUE);
		}
		
		WebUtil.dispathTemplatePage("carparkChargeRule", request, response);
	}
	
	/**
	 * The year choice is the current year Y together with Y-1 and Y+1. A requested year is
	 * accepted only if it parses and is in that list; otherwise, for example Y+2 or non-numeric
	 * text, the page stays on Y.
	 */
	private void showHolidayWorkday(HttpServletRequest request,HttpServletResponse response) throws Exception{
	
		CommonDaoService daoService = ServiceUtil.getServiceContext().getService(CommonDaoService.class);
		Calendar cl = Calendar.getInstance();
		int currentYear = cl.get(Calendar.YEAR);
		List<Integer> yearList = new ArrayList<Integer>(3);
		yearList.add(currentYear - 1);
		yearList.add(currentYear);
		yearList.add(currentYear + 1);
		request.setAttribute("yearList", yearList);
		String selectYear  = request.getParameter("year");
		int year = currentYear;
		if(selectYear!=null && selectYear.length() > 0){
			try{
				Integer l = Integer.valueOf(selectYear);
				if(yearList.contains(l)){
					year = l;
				}
			}catch(Exception ex){}
		}
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
		request.setAttribute("selectedYear", year);
		// Milliseconds are cleared first because set(year, month, day, h, m, s) leaves them as
		// they were. Calendar months start at 0, so 0 and 11 give 1 January and 31 December at
		// midnight, and the query below covers the whole year inclusively.
		cl.set(Calendar.MILLISECOND, 0);
		cl.set(year, 0, 1, 0, 0, 0);
		java.sql.Date beginDate = new java.sql.Date(cl.getTimeInMillis());
		request.setAttribute("beginDate", df.format(beginDate));
		cl.set(year,11,31, 0, 0, 0);
		java.sql.Date endDate =  new java.sql.Date(cl.getTimeInMillis());
		request.setAttribute("endDate", df.format(endDate));
		
		Integer carpark_id = ServiceUtil.getServiceContext().getCarparkId();
		Integer projectId = ServiceUtil.getServiceContext().getProjectId();
		List<CarparkSpecialDate> list = daoService.selectList(new SearchParam()
		.addGTE("special_date", beginDate)
		.addLTE("special_date", endDate)
		.setOrerbySql("special_date")
		.addEQ("project_id", projectId)
		.addEQ("carpark_id", carpark_id), CarparkSpecialDate.class, null);
		
		if(list != null && !list.isEmpty()){
			request.setAttribute("specialDateList", list);
		}
		
		WebUtil.dispathTemplatePage("carparkChargeRule", request, response);
	}
	
	/**
	 * 临停车计费规则
	 * @param request
	 * @param response
	 * @throws Exception
	 */
	private void showTempChargeRule(HttpServletRequest request,HttpServletResponse response) throws Exception{
		// Each selection defaults to the first cached entry and is replaced only when a parameter
		// matches exactly. An unknown number therefore shows the first entry and does not cause an
		// error.
		String car_type_no = request.getParameter("car_type_no");
		String passport_type_no = request.getParameter("passport_type_no");
		String area_no = request.getParameter("area_no");
		
		BasicSettingService basicSettingService = ServiceUtil.getServiceContext().getService(BasicSettingService.class);
		List<CarparkPassportType> passportTypeList = basicSettingService.getPassportTypeListFromCache();
		List<CarparkCarType> carTypeList = basicSettingService.getCarTypeListFromCache();
		List<CarparkArea> areaList = basicSettingService.getAreaListFromCache();
		
		// If any of the three lists is missing or empty, the template is rendered with no rule
		// attributes.
		if(passportTypeList == null || passportTypeList.isEmpty() ||
		  carTypeList == null || carTypeList.isEmpty() ||
		  areaList == null || areaList.isEmpty()){
			WebUtil.dispathTemplatePage("carparkChargeRule", request, response);
			return ;
		}
		
		CarparkPassportType selectPassportType = passportTypeList.get(0);
		CarparkCarType selectCarType = carTypeList.get(0);
		CarparkArea selectArea = areaList.get(0);
		
		if(passport_type_no != null && passport_type_no.length() > 0){
			for(CarparkPassportType t : passportTypeList){
				if(passport_type_no.equals(t.getPassport_type_no())){
					selectPassportType = t;
					break;
				}
			}
		}
		if(car_type_no != null && car_type_no.length() > 0){
			for(CarparkCarType t : carTypeList){
				if(car_type_no.equals(t.getCar_type_no())){
					selectCarType = t;
					break;
				}
			}
		}
		
		if(area_no != null && area_no.length() > 0){
			for(CarparkArea t : areaList){
				if(area_no.equals(t.getArea_no())){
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
		
		// At most one rule is read for this passport type, car type, area, carpark and project.
		// The order is id descending, so when more than one row matches the highest id comes
		// first.
		CarparkChargeRule chargeRule = commonDaoService.selectOne(new SearchParam()
				.addEQ("passport_type_no", selectPassportType.getPassport_type_no())
				.addEQ("car_type_no", selectCarType.getCar_type_no())
				.addEQ("area_no", selectArea.getArea_no())
				.addEQ("carpark_id", carpark_id)
				.addEQ("project_id", project_id)
				.setOrerbySql("id DESC"), CarparkChargeRule.class);
		
		if(chargeRule != null){
			//读取
		    List<CarparkChargeSegmentRule> segmentRuleList = commonDaoService.selectList(new SearchParam()
		    .addEQ("charge_rule_no", chargeRule.getCharge_rule_no())
		    .addEQ("carpark_id", carpark_id)
		    .addEQ("project_id", project_id)
		    .setOrerbySql("id"), CarparkChargeSegmentRule.class, null);
		    
		    List<CarparkChargeSegmentRule> workdaySegmentRuleList = new LinkedList<CarparkChargeSegmentRule>();
			List<CarparkChargeSegmentRule> holidaySegmentRuleList = new LinkedList<CarparkChargeSegmentRule>();
			List<CarparkChargeSegmentRule> everydaySegmentRuleList = new LinkedList<CarparkChargeSegmentRule>();;
		    if(segmentRuleList != null && !segmentRuleList.isEmpty()){
		    	Map<String,CarparkChargeSegmentRule> sementRuleMap = new LinkedHashMap<String,CarparkChargeSegmentRule>();
		    	for(CarparkChargeSegmentRule r : segmentRuleList){
		    		sementRuleMap.put(r.getCharge_segment_rule_no(), r);
		    		if(r.getWork_mode_type() == 0){
						everydaySegmentRuleList.add(r);
					}else if(r.getWork_mode_type() == 1){
						workdaySegmentRuleList.add(r);
					}else if(r.getWork_mode_type() == 2){
						holidaySegmentRuleList.add(r);
					}
		    	}
		    	SearchParam tlPam = new SearchParam().addEQ("carpark_id", carpark_id)
					    .addEQ("project_id", project_id)
					    .setOrerbySql("time_len");
		    	// One segment number uses an equality filter; more than one uses an IN list of all
		    	// collected numbers.
		    	if(sementRuleMap.size() == 1){
		    		tlPam.addEQ("charge_segment_rule_no", ServiceUtil.getFirstElement(sementRuleMap.keySet()));
		    	}else{
		    		tlPam.addINList("charge_segment_rule_no", sementRuleMap.keySet());
		    	}
		    	List<CarparkChargeTimeLenRange> timeLenRange = commonDaoService.selectList(tlPam, CarparkChargeTimeLenRange.class, null);
		    	// Ranges arrive sorted by time_len and are appended to their segment's list in
		    	// that order. Ranges whose segment number is not in the map are dropped.
		    	if(timeLenRange != null && !timeLenRange.isEmpty()){
		    		for(CarparkChargeTimeLenRange r : timeLenRange){
		    			CarparkChargeSegmentRule sr = sementRuleMap.get(r.getCharge_segment_rule_no());
		    			if(sr != null){
		    				List<CarparkChargeTimeLenRange> rlx = sr.getTimeLenRangeList();
		    				if(rlx == null){
		    					rlx = new LinkedList<CarparkChargeTimeLenRange>();
		    					sr.setTimeLenRangeList(rlx);
		    				}
		    				rlx.add(r);
		    			}
		    		}
		    	}
		    }
		    // Attribute names end in _<mode>_<multi>. With work_mode 0, the multi-segment flag 1
		    // exposes the whole everyday list; otherwise only its first segment is exposed. Any
		    // other work_mode exposes the workday and holiday lists separately.
		    if(chargeRule.getWork_mode() == 0){
				if(chargeRule.getMuti_segment_charge()==1){
					if(everydaySegmentRuleList != null && !everydaySegmentRuleList.isEmpty()){
						request.setAttribute("segmentRuleList_0_1", everydaySegmentRuleList);
					}
				}else{
				    if(everydaySegmentRuleList != null && !everydaySegmentRuleList.isEmpty()){
						request.setAttribute("segmentRule_0_0", everydaySegmentRuleList.get(0));
					}
				}
		    }else{
		    	if(workdaySegmentRuleList != null && !workdaySegmentRuleList.isEmpty()){
					request.setAttribute("segmentRuleList_1_1", workdaySegmentRuleList);
				}
				if(holidaySegmentRuleList != null && !holidaySegmentRuleList.isEmpty()){
					request.setAttribute("segmentRuleList_2_1", holidaySegmentRuleList);
				}
		    }
		    
		    request.setAttribute("chargeRule", chargeRule);
		}else if(selectPassportType != null && 
				selectArea != null && 
				selectArea.getArea_level() == 1 &&
				(selectPassportType.getPass_type() == 0 || selectPassportType.getPass_type() == 5) &&
				selectPassportType.getPassport_type_number() != 0){
			String value = ServiceUtil.getServiceContext().getDBConfigCache().getPassportTypeStrategyValue(selectPassportType.getPassport_type_no(), "DEFALUT_CHARGE_PASSPORT_TYPE");
			if(value == null || ! value.equals("0")){
				request.setAttribute("defaultTempRuleTip", Boolean.TRUE);
			}
		}
		
		WebUtil.dispathTemplatePage("carparkChargeRule", request, response);
	}
	
	
	/**
	 * 充值规则
	 * @param request
	 * @param response
	 * @throws Exception
	 */
	private void showRechargeRule(HttpServletRequest request,HttpServletResponse response) throws Exception{
		// Only passport types with pass_type 1 or 2 are offered here. The selection falls back to
		// the first of them and to the first car type, as in the temporary-rule page.
		String car_type_no = request.getParameter("car_type_no");
		String passport_type_no = request.getParameter("passport_type_no");
		
		BasicSettingService basicSettingService = ServiceUtil.getServiceContext().getService(BasicSettingService.class);
		List<CarparkPassportType> list0 = basicSettingService.getPassportTypeListFromCache();
		List<CarparkPassportType> rechagePassportList = new LinkedList<CarparkPassportType>();
		
		for(CarparkPassportType t : list0){
			if(t.getPass_type() == 1 || t.getPass_type() == 2){
				rechagePassportList.add(t);
			}
		}
		
		List<CarparkCarType> carTypeList = basicSettingService.getCarTypeListFromCache();
		
		if(rechagePassportList == null || rechagePassportList.isEmpty() ||
		  carTypeList == null || carTypeList.isEmpty() ){
			WebUtil.dispathTemplatePage("carparkChargeRule", request, response);
			return ;
		}
		
		CarparkPassportType selectPassportType = rechagePassportList.get(0);
		CarparkCarType selectCarType = carTypeList.get(0);
		
		if(passport_type_no != null && passport_type_no.length() > 0){
			for(CarparkPassportType t : rechagePassportList){
				if(passport_type_no.equals(t.getPassport_type_no())){
					selectPassportType = t;
					break;
				}
			}
		}
		if(car_type_no != null && car_type_no.length() > 0){
			for(CarparkCarType t : carTypeList){
				if(car_type_no.equals(t.getCar_type_no())){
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
		// Rows are read as plain maps and filtered by project, passport type and car type, sorted
		// by unit and then quantity.
		List<Map<String,Object>> rechargeList = commonDaoService.selectList(new SearchParam(commonDaoService.getTableName(CarparkRechargeRule.class))
		.addEQ("passport_type_no", selectPassportType.getPassport_type_no())
		.addEQ("car_type_no", selectCarType.getCar_type_no())
		.addEQ("project_id", project_id)
		.setOrerbySql("recharge_unit,recharge_quantity"), null);
		
		// For unit 0 the quantity is stored as an integer in hundredths and shown as an amount
		// with two decimals: 1050 becomes 10.50. Units 1, 2 and 3 keep their number and get a day,
		// month or year label.
		if(rechargeList != null && !rechargeList.isEmpty()){
			for(Map<String,Object> dataMap : rechargeList){
				Integer recharge_unit = (Integer)dataMap.get("recharge_unit");
				if(recharge_unit == 0){//金额
					int recharge_quantity = (Integer)dataMap.get("recharge_quantity");//金额
					BigDecimal d = new BigDecimal(recharge_quantity).divide(new BigDecimal(100)).setScale(2,BigDecimal.ROUND_HALF_UP);
					dataMap.put("recharge_quantity", d);
				}else if(recharge_unit == 1){
					dataMap.put("unit_des", "天");
				}else if(recharge_unit == 2){
					dataMap.put("unit_des", "个月");
				}else if(recharge_unit == 3){
					dataMap.put("unit_des", "年");
				}
			}
			request.setAttribute("rechargeList", rechargeList);
		}
		
		
		WebUtil.dispathTemplatePage("carparkChargeRule", request, response);
	}
	/**
	 * Returns only four columns for the given passport type and car type, filtered by project and
	 * carpark. A null result is replaced by an empty list, so a successful reply always carries an
	 * array.
	 */
	@Path("/showRechareRuleJson.action")
	public void showRechareRuleJson(HttpServletRequest request,HttpServletResponse response) throws Exception{
		String passport_type_no = request.getParameter("passport_type_no");
		String car_type_no = request.getParameter("car_type_no");
		
		if(passport_type_no == null || passport_type_no.length() == 0 ||
		car_type_no == null || car_type_no.length() == 0 ){
			WebUtil.printFinshJson(1, "缺少编号",response);
			return ;
		}
		Integer project_id = ServiceUtil.getServiceContext().getProjectId();
		Integer carpark_id = ServiceUtil.getServiceContext().getCarparkId();
		CommonDaoService commonDaoService = ServiceUtil.getServiceContext().getService(CommonDaoService.class);
		List<Map<String,Object>> rechargeList = commonDaoService.selectList(new SearchParam(commonDaoService.getTableName(CarparkRechargeRule.class))
		.setQueryFields(new String[]{
		"recharge_rule_no",
		"recharge_quantity",
		"recharge_unit",
		"charge_amount"})
		.addEQ("passport_type_no", passport_type_no)
		.addEQ("car_type_no", car_type_no)
		.addEQ("project_id", project_id)
		.addEQ("carpark_id", carpark_id)
		.setOrerbySql("recharge_unit,recharge_quantity"), null);
		
		if(rechargeList == null){
			rechargeList = new LinkedList<Map<String,Object>>();
		}
		WebUtil.printFinshJson(0, "操作成功", rechargeList,response);
	}
	
	/**
	 * The numeric parameters are parsed with no checks, so a missing or non-numeric value throws
	 * before anything is written. A rule with the same project, passport type, car type, quantity
	 * and unit is refused, with the message chosen by pass_type. The new row takes a sequence id
	 * and the number "C" plus that id; for example, id 42 gives "C42".
	 */
	@WritePermission
	@Permission("系统设置-业务设置-计费规则-新增月租/储值规则")
	@Path("/addRechargeRule.action")
	public void addRechargeRule(HttpServletRequest request,HttpServletResponse response) throws Exception{
		String passport_type_no = request.getParameter("passport_type_no");
		String car_type_no = request.getParameter("car_type_no");
		Integer recharge_quantity = Integer.valueOf( request.getParameter("recharge_quantity"));
		Integer recharge_unit = Integer.valueOf( request.getParameter("recharge_unit"));
		
		BigDecimal charge_amount = new BigDecimal( request.getParameter("charge_amount"));
		int pass_type =  Integer.parseInt(request.getParameter("pass_type"));
		
		Integer project_id = ServiceUtil.getServiceContext().getProjectId();
		Integer carpark_id = ServiceUtil.getServiceContext().getCarparkId();
		CommonDaoService commonDaoService = ServiceUtil.getServiceContext().getService(CommonDaoService.class);
		long count = commonDaoService.selectCount(new SearchParam(commonDaoService.getTableName(CarparkRechargeRule.class))
		.addEQ("project_id", project_id)
		.addEQ("passport_type_no", passport_type_no)
		.addEQ("car_type_no", car_type_no)
		.addEQ("recharge_quantity", recharge_quantity)
		.addEQ("recharge_unit", recharge_unit));
				
		if(count > 0){
			WebUtil.printFinshJson(1,pass_type == 1 ? "充值金额定义重复,请重新设置" :"充值周期定义重复,请重新设置",response);
			return ;
		}
		Date now = ServiceUtil.getNow();
		CarparkRechargeRule add = new CarparkRechargeRule();
		add.setId(commonDaoService.getSequece("ck_common_seq"));
		add.setRecharge_rule_no(new StringBuilder("C").append(add.getId()).toString());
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
		WebUtil.printFinshJson(0,"操作成功",response);
	}
	
	//修改计费规则中的充值规则
	@WritePermission
	@Permission("系统设置-业务设置-计费规则-修改月租/储值规则")
	@Path("/updateRechargeRule.action")
	public void updateRechargeRule(HttpServletRequest request,HttpServletResponse response) throws Exception{
	   // Only the charge amount can change. Old and new values are compared as doubles, so 10 and
	   // 10.00 count as equal and no write happens. The update entity carries just the id, the new
	   // amount and the update time.
	   String recharge_rule_no = request.getParameter("recharge_rule_no");
	   if(recharge_rule_no == null || recharge_rule_no.length() == 0){
		   WebUtil.printFinshJson(1, "缺少编号",response);
		   return ;
	   }
	   String charge_amount_str = request.getParameter("charge_amount");
	   if(charge_amount_str == null || charge_amount_str.length() == 0){
		   WebUtil.printFinshJson(1,"请输入收费金额",response);
		   return ;
	   }
	   BigDecimal charge_amount = new BigDecimal( request.getParameter("charge_amount"));
	   
	   Integer project_id = ServiceUtil.getServiceContext().getProjectId();
	   CommonDaoService commonDaoService = ServiceUtil.getServiceContext().getService(CommonDaoService.class);
	   CarparkRechargeRule r = commonDaoService.selectOne(new SearchParam()
	   .addEQ("project_id",project_id)
	   .addEQ("recharge_rule_no", recharge_rule_no), CarparkRechargeRule.class);
	   if(r == null){
		   WebUtil.printFinshJson(1,"该充值规则可能以被删除",response);
		   return ;
	   }
	   if(r.getCharge_amount().doubleValue() != charge_amount.doubleValue()){
		   CarparkRechargeRule u  =new CarparkRechargeRule();
		   u.setId(r.getId());
		   u.setCharge_amount(charge_amount);
		   u.setLast_updated_time(ServiceUtil.getNow());
		   commonDaoService.updateByPrimeryKey(u);
	   }
	   WebUtil.printFinshJson(0,"操作成功",response);
	}
	
	@WritePermission
	@Permission("系统设置-业务设置-计费规则-删除月租/储值规则")
	@Path("/delRechargeRule.action")
	public void delRechargeRule(HttpServletRequest request,HttpServletResponse response) throws Exception{
	  // The rule is deleted only if it exists in the current project. A missing rule still gets a
	  // success reply, so repeated deletes all succeed.
	  String recharge_rule_no = request.getParameter("recharge_rule_no");
	  if(recharge_rule_no == null || recharge_rule_no.length() == 0){
		   WebUtil.printFinshJson(1, "缺少编号",response);
		   return ;
	   }
	   
	   Integer project_id = ServiceUtil.getServiceContext().getProjectId();
	   CommonDaoService commonDaoService = ServiceUtil.getServiceContext().getService(CommonDaoService.class);
	   long count = commonDaoService.selectCount(new SearchParam(commonDaoService.getTableName(CarparkRechargeRule.class))
	   .addEQ("project_id", project_id)
	   .addEQ("recharge_rule_no", recharge_rule_no));
	   if(count > 0){
		   commonDaoService.delete(new SearchParam(commonDaoService.getTableName(CarparkRechargeRule.class))
		   .addEQ("project_id", project_id)
		   .addEQ("recharge_rule_no", recharge_rule_no));
	   }
       WebUtil.printFinshJson(0,"操作成功",response);
	}
	
	//设置计费规则
	@WritePermission
	@Permission("系统设置-业务设置-计费规则-设置临停计费规则")
	@Path("/addChargeRule.action")
	public void addChargeRule(HttpServletRequest request,HttpServletResponse response) throws Exception{
		// Replaces the whole charge rule for one area, car type and passport type. The JSON holds
		// the rule with its nested segments and their time-length ranges. Existing rows are
		// deleted first, and then the rule, each segment and each range are inserted with fresh
		// sequence ids and "C"-prefixed numbers. Each child is linked to its parent's new number.
		// All of this shares one session, so any exception rolls back the delete and the inserts
		// and is rethrown with no success reply.
		String saveData  = request.getParameter("saveData");
		if(saveData == null || saveData.length() == 0){
			WebUtil.printFinshJson(1,"缺少数据",response);
			return ;
		}
		CarparkChargeRule rule;
		try{
			rule = GsonBuilder.create().fromJson(saveData, CarparkChargeRule.class);
		}catch(Exception ex){
			LogUtil.getLog().warn("数据格式错误：" + saveData,ex);
			WebUtil.printFinshJson(1,"数据格式错误",response);
			return ;
		}
		
		// The three keys are checked before any database work, because the delete and the new rule
		// both depend on them.
		if(rule.getArea_no() == null || rule.getArea_no().length() == 0  ||
		   rule.getCar_type_no() == null || rule.getCar_type_no().length() == 0 ||
		   rule.getPassport_type_no() == null || rule.getPassport_type_no().length() == 0){
			WebUtil.printFinshJson(1,"缺少数据",response);
			return ;		
		}
		
		BasicSettingService basicSettingService = ServiceUtil.getServiceContext().getService(BasicSettingService.class);
		Integer project_id = ServiceUtil.getServiceContext().getProjectId();
		Integer carpark_id = ServiceUtil.getServiceContext().getCarparkId();
		CommonDaoService commonDaoService = ServiceUtil.getServiceContext().getService(CommonDaoService.class);
		SqlSession session = commonDaoService.openSqlSession();
		try{
		//先全部删除
			basicSettingService.deleteChargeRule(rule.getArea_no(), rule.getCar_type_no(),
		        rule.getPassport_type_no(), carpark_id, project_id, 
		        commonDaoService, session);
		
			Date now = ServiceUtil.getNow();
			rule.setId(commonDaoService.getSequece("ck_common_seq"));
			rule.setCharge_rule_no(new StringBuilder("C").append(rule.getId()).toString());
			rule.setCreated_time(now);
			rule.setLast_updated_time(now);
			rule.setCarpark_id(carpark_id);
			rule.setProject_id(project_id);
			commonDaoService.insert(session, rule);
			
			for(CarparkChargeSegmentRule segrule: rule.getSegmentRuleList()){
				segrule.setId(commonDaoService.getSequece("ck_common_seq"));
				segrule.setCharge_segment_rule_no(new StringBuilder("C").append(segrule.getId()).toString());
				segrule.setCharge_rule_no(rule.getCharge_rule_no());
				segrule.setCreated_time(now);
				segrule.setLast_updated_time(now);
				segrule.setCarpark_id(carpark_id);
				segrule.setProject_id(project_id);
				
				commonDaoService.insert(session, segrule);
				
				if(segrule.getTimeLenRangeList() != null && !segrule.getTimeLenRangeList().isEmpty()){
					for(CarparkChargeTimeLenRange r : segrule.getTimeLenRangeList()){
						r.setId(commonDaoService.getSequece("ck_common_seq"));
						r.setCharge_time_len_range_no((new StringBuilder("C").append(r.getId())).toString());
						r.setCharge_segment_rule_no(segrule.getCharge_segment_rule_no());
						r.setCreated_time(now);
						r.setLast_updated_time(now);
						r.setCarpark_id(carpark_id);
						r.setProject_id(project_id);
						commonDaoService.insert(session, r);
					}
				}
			}

			session.commit();
		}catch(Exception ex){
			session.rollback();
		    throw ex;
		}finally{
			session.close();
		}
		
		WebUtil.printFinshJson(0,"操作成功",response);
	}
	
	@WritePermission
	@Permission("系统设置-业务设置-计费规则-删除临停计费规则")
	@Path("/delChargeRule.action")
	public void delChargeRule(HttpServletRequest request,HttpServletResponse response) throws Exception{
	     // Runs the same rule delete as addChargeRule in its own session, committing on success
	     // and rolling back and rethrowing on any exception.
	     String passport_type_no = request.getParameter("passport_type_no");
	     String car_type_no = request.getParameter("car_type_no");
	     String area_no = request.getParameter("area_no");
	     
	     if(passport_type_no == null || passport_type_no.length() == 0 ||
	        car_type_no == null || car_type_no.length() == 0 ||
	        area_no == null || area_no.length() == 0){
	    	 WebUtil.printFinshJson(1,"缺少参数！",response);
			 return ;
	     }
	     BasicSettingService basicSettingService = ServiceUtil.getServiceContext().getService(BasicSettingService.class);
			Integer project_id = ServiceUtil.getServiceContext().getProjectId();
			Integer carpark_id = ServiceUtil.getServiceContext().getCarparkId();
			CommonDaoService commonDaoService = ServiceUtil.getServiceContext().getService(CommonDaoService.class);
			SqlSession session = commonDaoService.openSqlSession();
			try{
			//先全部删除
				basicSettingService.deleteChargeRule(area_no, car_type_no,
			        passport_type_no, carpark_id, project_id, 
			        commonDaoService, session);
				session.commit();
			}catch(Exception ex){
				session.rollback();
			    throw ex;
			}finally{
				session.close();
			}
		WebUtil.printFinshJson(0,"操作成功",response);
	}
	
	@WritePermission
	@Permission("系统设置-业务设置-计费规则-新增工作日节假日")
	@Path("/addHolidayWorkday.action")
	public void addHolidayWorkday(HttpServletRequest request,HttpServletResponse response) throws Exception{
		// SimpleDateFormat is lenient by default, so an out-of-range date such as month 13 rolls
		// into the next year and is not rejected; only text that cannot be parsed gives the format
		// error. date_type must be 1 or 2, and a missing value makes Integer.valueOf throw.
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
		String defineDate = request.getParameter("defineDate");
		if(defineDate==null || defineDate.length() == 0){
			WebUtil.printFinshJson(1,"请选择日期",response);
			return ;
		}
		java.util.Date date1;
		try{
			date1 = df.parse(defineDate);
		}catch(Exception ex){
			WebUtil.printFinshJson(1,"日期格式错误，格式为 年-月-日，比如: 2018-08-01",response);
			return ;
		}
		Integer date_type = Integer.valueOf(request.getParameter("date_type"));
		if(date_type != 1 && date_type != 2){
			WebUtil.printFinshJson(1,"日期类型错误",response);
			return ;
		}
		
		// A null remark becomes empty, is trimmed and is passed with the limit 45 to
		// ServiceUtil.getString before it is stored.
		String remark = request.getParameter("remark");
		if(remark == null){
			remark = "";
		}
		remark = remark.trim();
		java.sql.Date special_date = new java.sql.Date(date1.getTime());
		
		Integer carpark_id = ServiceUtil.getServiceContext().getCarparkId();
		Integer project_id = ServiceUtil.getServiceContext().getProjectId();
		
		CommonDaoService commonDaoService = ServiceUtil.getServiceContext().getService(CommonDaoService.class);
		// Only one special date may exist per day for each carpark and project; a second entry for
		// the same day is refused.
		long count = commonDaoService.selectCount(new SearchParam(commonDaoService.getTableName(CarparkSpecialDate.class))
		.addEQ("special_date", special_date)
		.addEQ("carpark_id", carpark_id)
		.addEQ("project_id", project_id));
		if(count > 0){
			WebUtil.printFinshJson(1,new StringBuilder("日期").append(defineDate).append("已经存在").toString(), response);
			return ;
		}
		Date now = ServiceUtil.getNow();
		CarparkSpecialDate cdate = new CarparkSpecialDate();
		cdate.setId(commonDaoService.getSequece("ck_common_seq"));
		cdate.setCarpark_id(carpark_id);
		cdate.setCreated_time(now);
		cdate.setDate_type(date_type);
		cdate.setProject_id(project_id);
		cdate.setRemark(ServiceUtil.getString(remark, 45));
		cdate.setSpecial_date(special_date);
		cdate.setLast_updated_time(now);
		commonDaoService.insert(cdate);
	    WebUtil.printFinshJson(0, "操作成功", response);
	}
	
	//修改工作日节假日
	@WritePermission
	@Permission("系统设置-业务设置-计费规则-修改工作日节假日")
	@Path("/updateHolidayWorkday.action")
	public void updateHolidayWorkday(HttpServletRequest request,HttpServletResponse response) throws Exception{
	   // The record must belong to the current project and carpark. Only the date type and the
	   // remark can change, and only changed fields are set on the update entity. A null remark
	   // counts as empty, so an empty remark is written over a stored null.
	   String _id = request.getParameter("id");
	   if(_id == null || (_id =_id.trim()).length() == 0){
		   WebUtil.printFinshJson(1,"缺少编号",response);
		   return ; 
	   }
	   Long id = Long.valueOf(_id);
	   CommonDaoService commonDaoService = ServiceUtil.getServiceContext().getService(CommonDaoService.class);
	   CarparkSpecialDate date = commonDaoService.selectOne(new SearchParam().addEQ("id", id)
	   .addEQ("project_id", ServiceUtil.getServiceContext().getProjectId())
	   .addEQ("carpark_id", ServiceUtil.getServiceContext().getCarparkId()), CarparkSpecialDate.class);
	   if(date == null){
	     WebUtil.printFinshJson(1,"日期可能已被删除。。。",response);
		 return ; 	
	   }
	   
	   Integer date_type = Integer.valueOf(request.getParameter("date_type"));
	   String remark = request.getParameter("remark");
	   if(remark == null){
		  remark = "";
	   }
	   
	   if(date.getDate_type().intValue() != date_type.intValue() || ! remark.equals(date.getRemark())){
		   CarparkSpecialDate udpateDate = new CarparkSpecialDate();
		   udpateDate.setId(id);
		   if(date.getDate_type().intValue() != date_type.intValue()){
			   udpateDate.setDate_type(date_type);
		   }
		   if(! remark.equals(date.getRemark())){
			   udpateDate.setRemark(remark);
		   }
		   udpateDate.setLast_updated_time(ServiceUtil.getNow());
		   commonDaoService.updateByPrimeryKey(udpateDate);
	   }
	   
	   WebUtil.printFinshJson(0, "操作成功", response);
	}
	
	@WritePermission
	@Permission("系统设置-业务设置-计费规则-删除工作日节假日")
	@Path("/delHolidayWorkday.action")
	public void delHolidayWorkday(HttpServletRequest request,HttpServletResponse response) throws Exception{
		// Ownership is checked by project and carpark before the delete, which then filters by id
		// alone. A missing or foreign id still gets a success reply.
		String _id = request.getParameter("id");
		if(_id == null || (_id = _id.trim()).length() == 0){
			WebUtil.printFinshJson(1,"缺少编号",response);
			return;
		}
		Long id = Long.valueOf(_id);
		CommonDaoService commonDaoService = ServiceUtil.getServiceContext().getService(CommonDaoService.class);
	    CarparkSpecialDate date = commonDaoService.selectOne(new SearchParam().addEQ("id", id)
	    .addEQ("project_id", ServiceUtil.getServiceContext().getProjectId())
	    .addEQ("carpark_id", ServiceUtil.getServiceContext().getCarparkId()), CarparkSpecialDate.class);
	    if(date != null){
	    	commonDaoService.delete(new SearchParam(commonDaoService.getTableName(CarparkSpecialDate.class))
	    	.addEQ("id", id));
	    }
	    WebUtil.printFinshJson(0, "操作成功", response);
	}

}
