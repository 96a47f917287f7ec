/*
 * Decides whether a vehicle may pass a channel using per-channel, per-pass-type strategy values
 * from the config cache, where "3" forbids, "2" asks for confirmation and other values allow.
 * doFilter first applies the channel pass strategy, then handles a VIP pass being used as a
 * temporary pass with exceptions 7 or 8, and then, when CHANNEL_AUTH is "1", applies the
 * permission rules through havePermission. havePermission loads allow/forbid rules for the
 * channel, and isMatchPassRule and findMatchRange test each rule against date-range rows for the
 * current time. doFilter records its outcome in the session's allow, confirm and forbid exception
 * sets, cancels the session on a refusal and restores any passport it swapped in its finally
 * block.
 */
package com.brasavo.carpark.pass.filter;

import com.brasavo.carpark.PassSession;
import com.brasavo.carpark.dto.CarparkChannel;
import com.brasavo.carpark.dto.CarparkDateRange;
import com.brasavo.carpark.dto.CarparkPassPermission;
import com.brasavo.carpark.dto.CarparkPassPermissionChannel;
import com.brasavo.carpark.dto.CarparkPassport;
import com.brasavo.carpark.dto.CarparkPassportType;
import com.brasavo.carpark.event.app.InformationEvent;
import com.brasavo.carpark.internel.ServiceLog;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.carpark.language.L;
import com.brasavo.carpark.service.DisplayVoiceService;
import com.brasavo.carpark.vo.PassPermissionVo;
import com.brasavo.framework.dao.CommonDaoService;
import com.brasavo.framework.dao.Pagination;
import com.brasavo.framework.dao.SearchParam;

import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PassPermissionFilter implements PassFilter {

	@Override
	public boolean doFilter(PassSession session) throws Exception {
		// A manually triggered read with the passport number "ManualPlateNumber" skips every check
		// in this filter.
		if(session.getReadPassportNumberEvent() != null && session.getReadPassportNumberEvent().isManualTrigger() 
				&& "ManualPlateNumber".equals(session.getReadPassportNumberEvent().getPassportNumber())){
			return true;//指定车放行
		}
		
		//按通道模式(无人值守/有人值守)选择放行策略和无权限放行策略的键
		CarparkChannel channel = session.getPassChannel().getChannel();
		// Channels that belong to another host are treated as unmanned, so they use the "_1"
		// strategy keys.
		boolean unManned = channel.getChannel_mode().intValue() == 1 || session.getPassChannel().isOtherHostChannel();
		String keyName = null, keyName2 = null;
		if(unManned){
			keyName = "CHANNEL_PASSTYPE_PASS_1";
			keyName2 = "CHANNEL_PASSTYPE_NO_PERMISSION_PASS_1";
		}else{
			keyName = "CHANNEL_PASSTYPE_PASS_0";
			keyName2 = "CHANNEL_PASSTYPE_NO_PERMISSION_PASS_0";
		}
		// May be null when no strategy is configured for this channel and pass type; null is
		// treated as not forbidden.
		String value = ServiceUtil.getServiceContext().getDBConfigCache().getChannelPassportTypeStrategyValue(channel.getChannel_no(), session.getPassportType().getPassport_type_no(), keyName);
		
		//过期的VIP卡按临时卡通行时，按VIP卡类的过期策略处理
		CarparkPassport resetPassport = null;
		CarparkPassportType restPassportType = null;
		// Applies only when exception 7 or 8 was already allowed, the database passport and type
		// are loaded, and the database type has pass_type 2 while the current type has pass_type
		// 0.
		if(session.getAllowPassExcetpions() != null && (session.getAllowPassExcetpions().contains(7) || session.getAllowPassExcetpions().contains(8) )
				&& session.getDatabasePassport() != null && session.getDatabasePassportType() != null
				//只处理VIP卡类按临时卡类通行的情况
				&& session.getDatabasePassportType().getPass_type().intValue() == 2 && session.getPassportType().getPass_type().intValue() == 0){
			// The expiry strategy is looked up for the database (VIP) pass type, not for the
			// temporary type currently in use.
			String value1 = PassExpiredFilter.getExpireValue(session, session.getDatabasePassportType().getPassport_type_no());
			if("3".equals(value1)){//过期策略是禁止放行，则取消放行
				// The database passport and type are put back permanently so that the voice output
				// and the event report the VIP type.
				session.setPassport(session.getDatabasePassport());
				session.setPassportType(session.getDatabasePassportType());
				String text;
				// Only one exception moves from allowed to forbidden; when both 7 and 8 are
				// present, 7 wins.
				if(session.getAllowPassExcetpions().contains(7)){
					session.getAllowPassExcetpions().remove(7);
					session.getForbidPassExceptions().add(7);
					text = L.get("notEnabled");
				}else{
					session.getAllowPassExcetpions().remove(8);
					session.getForbidPassExceptions().add(8);
					text = L.get("disabled");
				}
				session.setSessionState(PassSession.SessionState.CANCELED);
				
				DisplayVoiceService displayVoiceService = (DisplayVoiceService)ServiceUtil.getServiceContext().getService(DisplayVoiceService.class);
				try{
					displayVoiceService.dateExpired(session);
				}catch(Exception ex){
					ServiceLog.getLog().warn("Play exception", ex);
				}
				// The event shows the recognised plate when there is one and otherwise the raw
				// passport number.
				ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(new InformationEvent(this, channel.getChannel_name() + ": " + 
						(session.getPassPlate() == null ? session.getReadPassportNumberEvent().getPassportNumber() : session.getPassPlate()) + ", " + text + ", " + 
						session.getPassportType().getPassport_type_name() + ", " + session.getCarType().getCar_type_name(), 4));
				return false;
			}else if("2".equals(value1)){//过期策略是确认，则按确认放行处理，同时调整为VIP卡类设置
				if(session.getAllowPassExcetpions().contains(7)){
					session.getAllowPassExcetpions().remove(7);
					session.getConfirmPassExceptions().add(7);
				}else{
					session.getAllowPassExcetpions().remove(8);
					session.getConfirmPassExceptions().add(8);
				}
				// Replacing value with "2" keeps the "3" check below from firing, and the swapped
				// passport is saved so the finally block can restore the temporary one.
				value = value1;
				resetPassport = session.getPassport();
				restPassportType = session.getPassportType();
				session.setPassport(session.getDatabasePassport());
				session.setPassportType(session.getDatabasePassportType());
			}
		}
		
		//策略为禁止通行且未经确认，则直接禁止通行
		if(value != null && "3".equals(value)){
			// Any of GUI confirmation, manual trigger or the UNPAY_OR_UNCONFIRM_THROUGH attribute
			// turns the forbidding strategy into a confirmation.
			if(!(session.getAttribute("GUI_CONFIRM") != null || session.getReadPassportNumberEvent().isManualTrigger() 
					|| session.getAttribute("UNPAY_OR_UNCONFIRM_THROUGH") != null)){
				session.getForbidPassExceptions().add(1);
	 			session.setSessionState(PassSession.SessionState.CANCELED);
	 			DisplayVoiceService displayVoiceService = (DisplayVoiceService)ServiceUtil.getServiceContext().getService(DisplayVoiceService.class);
				try{
					displayVoiceService.forbidPass(session);
				}catch(Exception ex){
					ServiceLog.getLog().warn("Play exception", ex);
				}
	 			ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(new InformationEvent(this, channel.getChannel_name() + ": " + 
	 					session.getReadPassportNumberEvent().getPassportNumber() + ", " + L.get("processError9") + session.getPassportType().getPassport_type_name() + ", " + 
	 					session.getCarType().getCar_type_name(), 4));
					return false;
			}else{
				// The confirmed case records exception 1 and still goes on to the channel
				// authorisation check.
				session.getConfirmPassExceptions().add(1);
			}
		}
		
		// The finally block restores the temporary passport and type on every exit from here,
		// including the early returns and any thrown exception.
		try{
			String va = ServiceUtil.getServiceContext().getDBConfigCache().getChannelStrategyValue(channel.getChannel_no(), "CHANNEL_AUTH");
			if(va != null && "1".equals(va)){//启用了车道授权服务，则进行后续判断，否则直接返回允许放行
				if(!havePermission(session)){
					// The same three overrides that soften a forbidding strategy also turn a
					// missing permission into a confirmation.
					if(session.getAttribute("GUI_CONFIRM") != null || session.getReadPassportNumberEvent().isManualTrigger() 
							|| session.getAttribute("UNPAY_OR_UNCONFIRM_THROUGH") != null){
						session.getConfirmPassExceptions().add(1);
						return true;
					}
					// Only "2" leads to confirmation; null or any other value of the no-permission
					// strategy falls through to forbidding.
					String value2 = ServiceUtil.getServiceContext().getDBConfigCache().getChannelPassportTypeStrategyValue(channel.getChannel_no(), 
							session.getPassportType().getPassport_type_no(), keyName2);
					if("2".equals(value2)){
						session.getConfirmPassExceptions().add(1);
						return true;
					}
		 			session.getForbidPassExceptions().add(1);
		 			session.setSessionState(PassSession.SessionState.CANCELED);
		 			DisplayVoiceService displayVoiceService = (DisplayVoiceService)ServiceUtil.getServiceContext().getService(DisplayVoiceService.class);
					try{
						displayVoiceService.noPermissionPass(session);
					}catch(Exception ex){
						ServiceLog.getLog().warn("Play exception", ex);
					}
		 			ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(new InformationEvent(this, 
		 					channel.getChannel_name() + ": " + (session.getPassPlate() == null ? session.getReadPassportNumberEvent().getPassportNumber() : session.getPassPlate()) + 
		 					", " + L.get("processError9") + session.getPassportType().getPassport_type_name() + ", " +
		 					session.getCarType().getCar_type_name(), 4));
		 			return false;
				}
			}
		}finally{
			if(resetPassport != null){
				session.setPassport(resetPassport);
			}
			if(restPassportType != null){
				session.setPassportType(restPassportType);
			}
		}
		return true;
	}

	/**
	 * Unlike doFilter, this helper decides manned or unmanned only by channel_mode and ignores
	 * isOtherHostChannel.
	 */
	public static boolean isStrategyForbidPass(CarparkChannel channel, String passportTypeNo){
		boolean unManned = channel.getChannel_mode().intValue() == 1;
		String keyName = null;
		if(unManned){
			keyName = "CHANNEL_PASSTYPE_PASS_1";
		}else{
			keyName = "CHANNEL_PASSTYPE_PASS_0";
		}
		String value = ServiceUtil.getServiceContext().getDBConfigCache().getChannelPassportTypeStrategyValue(channel.getChannel_no(), passportTypeNo, keyName);
		if(value != null && "3".equals(value)){
			return true;
		}else{
			return false;
		}
	}

	/**
	 * Returns true only when the CHANNEL_AUTH strategy is exactly "1"; a missing value counts as
	 * disabled.
	 */
	public static boolean isEnableChannelAuth(String channelNo){
		String va = ServiceUtil.getServiceContext().getDBConfigCache().getChannelStrategyValue(channelNo, "CHANNEL_AUTH");
		if(va != null && "1".equals(va)){
			return true;
		}
		return false;
	}
	
	/**
	 * Returns true (forbid) for every value except "2", including when no strategy is set.
	 */
	public static boolean isNoPermissionForbidPass(CarparkChannel channel, String passportTypeNo){
		boolean unManned = channel.getChannel_mode().intValue() == 1;
		String keyName = null;
		if(unManned){
			keyName = "CHANNEL_PASSTYPE_NO_PERMISSION_PASS_1";
		}else{
			keyName = "CHANNEL_PASSTYPE_NO_PERMISSION_PASS_0";
		}
		String value2 = ServiceUtil.getServiceContext().getDBConfigCache().getChannelPassportTypeStrategyValue(channel.getChannel_no(), passportTypeNo, keyName);
		if("2".equals(value2)){
			return false;
		}
		return true;
		
	}
	
	protected boolean havePermission(PassSession session){
		String passportTypeNo = session.getPassportType().getPassport_type_no();
		String carTypeNo = session.getCarType().getCar_type_no();
		// The passport number comes from the read event rather than the session's passport object.
		String passportNumber = session.getReadPassportNumberEvent().getPassportNumber();
		String channelNo = session.getPassChannel().getChannelNo();
		return havePermission(channelNo, passportTypeNo, carTypeNo, passportNumber);
	}

	/**
	 * Returns true only when no forbid rule matches now and at least one allow rule does; forbid
	 * rules are checked first, so a matching forbid rule always wins.
	 */
	public static boolean havePermission(String channelNo, String passportTypeNo, String carTypeNo, String passportNumber){
		CommonDaoService commonDaoService = (CommonDaoService)ServiceUtil.getServiceContext().getService(CommonDaoService.class);
		// Null and empty values are left out, and equal values collapse into one entry; with no
		// values or no channel the answer is false.
		Set<String> set = new HashSet<>();
		if(passportTypeNo != null && passportTypeNo.length() > 0){
			set.add(passportTypeNo);
		}
		if(carTypeNo != null && carTypeNo.length() > 0){
			set.add(carTypeNo);
		}
		if(passportNumber != null && passportNumber.length() > 0){
			set.add(passportNumber);
		}
		if(set.isEmpty()){
			return false;
		}
		if(channelNo == null || channelNo.length() == 0){
			return false;
		}
		//查询合符passportTypeNo, carTypeNo, passportNumber中的任意一个的限定，需要考虑车道和日期范围
		Integer carpark_id = ServiceUtil.getServiceContext().getCarparkId();
		String dateRangeTableName = commonDaoService.getTableName(CarparkDateRange.class);
		// Joins the permission table with its channel table, so only rules linked to this channel
		// come back.
		String joinTableName = new StringBuilder(String.valueOf(commonDaoService.getTableName(CarparkPassPermission.class))).append(" a JOIN ").
				append(commonDaoService.getTableName(CarparkPassPermissionChannel.class)).append(" b ON a.pass_permission_no=b.pass_permission_no ").toString();
		SearchParam sp = new SearchParam(joinTableName);
		sp.setQueryFields(new String[]{"a.pass_permission_no", "a.auth_type", "a.auth_type_no", "a.date_range_type", "a.date_range_value", "a.auth_value"});
		// One value is matched with equality; several are matched with an IN list.
		if(set.size() == 1){
			sp.addEQ("a.auth_type_no", ServiceUtil.getFirstElement(set));
		}else{
			sp.addINList("a.auth_type_no", set);
		}
		sp.addEQ("b.channel_no", channelNo);
		List<PassPermissionVo> passPermissionVoList = commonDaoService.selectList(sp, PassPermissionVo.class, null);
		if(passPermissionVoList == null || passPermissionVoList.isEmpty()){
			return false;
		}else{
			Map<String, PassPermissionVo> forbidPassRulesMap = null, allowPassRulesMap = null;
			for(PassPermissionVo rule : passPermissionVoList){
				if(rule.getAuth_type() == null || rule.getAuth_type_no() == null){
					continue;
				}
				// The query matched auth_type_no against any of the values, so each rule is
				// checked again against its own kind: for example, a rule with auth_type 1 whose
				// number equals the passport type number is skipped, because type 1 must equal the
				// car type number.
				if(!(
					(rule.getAuth_type().intValue() == 0 && rule.getAuth_type_no().equals(passportTypeNo)) ||//通行类型
					(rule.getAuth_type().intValue() == 1 && rule.getAuth_type_no().equals(carTypeNo)) ||//车类
					(rule.getAuth_type().intValue() == 2 && rule.getAuth_type_no().equals(passportNumber)))//卡号
				){
					continue;
				}
				// auth_value 1 marks an allow rule and 0 a forbid rule; other values are ignored,
				// and rows with the same pass_permission_no are kept only once.
				if(rule != null && rule.getAuth_value() != null){
					if(rule.getAuth_value().intValue() == 1){//允许通行
						if(allowPassRulesMap == null){
							allowPassRulesMap = new LinkedHashMap<>();
						}
						allowPassRulesMap.put(rule.getPass_permission_no(), rule);
					}else if(rule.getAuth_value().intValue() == 0){//禁止通行
						if(forbidPassRulesMap == null){
							forbidPassRulesMap = new LinkedHashMap<>();
						}
						forbidPassRulesMap.put(rule.getPass_permission_no(), rule);
					}
				}	
			}
			// With no allow rule the result is false, even when no forbid rule exists.
			if(allowPassRulesMap == null || allowPassRulesMap.isEmpty()){
				return false;
			}
			Calendar cl = Calendar.getInstance();
			// Milliseconds are cleared so that the captured time and later queries compare in
			// whole seconds.
			cl.set(Calendar.MILLISECOND, 0);
			Date now = cl.getTime();
			//周一--->1, ..., 周日--->7
			int week0 = cl.get(Calendar.DAY_OF_WEEK) - 1;
			if(week0 == 0){
				week0 = 7;
			}
			String week = String.valueOf(week0);
			if(forbidPassRulesMap != null && !forbidPassRulesMap.isEmpty()){//有效禁止规则满足则禁止通行
				for(PassPermissionVo vo : forbidPassRulesMap.values()){
					if(isMatchPassRule(commonDaoService, cl, now, week, vo, dateRangeTableName, carpark_id)){
						return false;
					}
				}
			}
			if(allowPassRulesMap != null && !allowPassRulesMap.isEmpty()){//有效允许规则满足则允许通行
				for(PassPermissionVo vo : allowPassRulesMap.values()){
					if(isMatchPassRule(commonDaoService, cl, now, week, vo, dateRangeTableName, carpark_id)){
						return true;
					}
				}
			}
			return false;
		}
	}
	
	/**
	 * A rule matches when at least one date-range row referencing it covers the relevant moment;
	 * the rule's date_range_type chooses which moment is used.
	 */
	protected static boolean isMatchPassRule(CommonDaoService commonDaoService, Calendar cl, Date now, String nowWeek, 
			PassPermissionVo vo, String dateRangeTableName, Integer carparkId){
		List<String> byTimeRangeSet = null, byDateRangeSet = null;
		Integer date_range_type = vo.getDate_range_type();
		String pass_permission_no = vo.getPass_permission_no();
		// Rules without a range type or permission number never match.
		if(date_range_type == null || pass_permission_no == null || pass_permission_no.length() == 0){
			return false;
		}
		//日期范围内且满足周期规则
		if(date_range_type.intValue() == 1){//时间范围(没有指定具体的日期范围)
			if(byTimeRangeSet == null){
				byTimeRangeSet = new LinkedList<>();
			}
			byTimeRangeSet.add(pass_permission_no);
		}else if(date_range_type.intValue() == 2){//周期
			String date_range_value = vo.getDate_range_value();
			// The weekday test is a substring search; for example, "1,3,5" contains "3", so the
			// rule applies on Wednesday, and the rule is then checked like a type 1 rule.
			if(date_range_value != null && date_range_value.length() > 0 && date_range_value.indexOf(nowWeek) >= 0){
				if(byTimeRangeSet == null){
					byTimeRangeSet = new LinkedList<>();
				}
				byTimeRangeSet.add(pass_permission_no);
			}
		}else if(date_range_type.intValue() == 5){//日期范围(指定了具体的日期范围)
			if(byDateRangeSet == null){
				byDateRangeSet = new LinkedList<>();
			}
			byDateRangeSet.add(pass_permission_no);
		}
		// The year, month and day are moved to 2000-01-01 and the time of day is kept, so a range
		// matches only when it spans that time on that date. This changes the caller's Calendar,
		// but the caller captured now earlier, so type 5 checks are unaffected.
		if(byTimeRangeSet != null && !byTimeRangeSet.isEmpty()){//不指定具体日期范围的时间范围规则/周期规则
			cl.set(Calendar.YEAR, 2000);
			cl.set(Calendar.MONTH, 0);
			cl.set(Calendar.DATE, 1);
			Date qDAte = cl.getTime();
			if(findMatchRange(byTimeRangeSet, qDAte, commonDaoService, carparkId, dateRangeTableName)){
				return true;
			}
		}
		if(byDateRangeSet != null && !byDateRangeSet.isEmpty()){
			//检测指定日期范围的时间范围规则
			if(findMatchRange(byDateRangeSet, now, commonDaoService, carparkId, dateRangeTableName)){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Looks for at least one row of the date-range table for this car park with ref_type 0, a
	 * ref_no in pList and range_begin <= date <= range_end; with no candidates or no date the
	 * result is false.
	 */
	private static boolean findMatchRange(List<String> pList, Date date, CommonDaoService commonDaoService, Integer carparkId, String dateRangeTableName){
		if(pList == null || pList.isEmpty() || date == null){
			return false;
		}
		SearchParam sm = new SearchParam(dateRangeTableName);
		sm.addEQ("carpark_id", carparkId);
		sm.addLTE("range_begin", date);
		sm.addGTE("range_end", date);
		sm.addEQ("ref_type", 0);
		if(pList.size() == 1){
			sm.addEQ("ref_no", pList.get(0));
		}else{
			sm.addINList("ref_no", pList);
		}
		sm.setQueryFields(new String[]{"id"});
		sm.setOrder_by("id");
		// Asks for a single record with no count query, because only existence matters.
		Pagination p = new Pagination();
		p.setNeedQueryCount(false);
		p.setRecordsCount(1L);
		p.setGotoPage(1);
		p.setPageSize(1);
		List<Map<String, Object>> rangeList = commonDaoService.selectList(sm, p);
		Map<String, Object> r = null;
		if(rangeList != null && !rangeList.isEmpty()){
			r = rangeList.get(0);
		}
		// A row without an id is treated the same as no row.
		if(r == null || r.get("id") == null){
			return false;
		}
		return true;
	}
	
}
