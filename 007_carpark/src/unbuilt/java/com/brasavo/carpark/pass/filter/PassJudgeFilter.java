/*
 * Sets the final release mode for a pass session: true lets the chain continue, and false stops it
 * by cancelling, waiting for self-payment or opening a confirmation dialog through a
 * ConfirmPassEvent. After early exits, a channel and passport-type strategy gives "1", "2" or "3".
 * When no strategy is set, the value comes from the exit area level and the pass type. Cloud or
 * other-host channels never open a dialog for a fee and instead wait for online self-payment or
 * cancel. Later steps can drop the dialog for paid free-period cars or turn confirm exceptions
 * into forbids for user scans. Protected hooks let subclasses change voice playback, dialog
 * dispatch, the re-check filter and forced confirmation.
 */
package com.brasavo.carpark.pass.filter;

import com.brasavo.carpark.ChannelArea;
import com.brasavo.carpark.Constants;
import com.brasavo.carpark.PassSession;
import com.brasavo.carpark.charge.Cost;
import com.brasavo.carpark.dto.CarparkArea;
import com.brasavo.carpark.dto.CarparkChannel;
import com.brasavo.carpark.dto.CarparkPassSelfPay;
import com.brasavo.carpark.dto.CarparkPassportType;
import com.brasavo.carpark.event.app.ConfirmPassEvent;
import com.brasavo.carpark.event.app.InformationEvent;
import com.brasavo.carpark.internel.ServiceLog;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.carpark.service.DisplayVoiceService;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * ：控制车辆应该进行什么样方式的放行；1允许放行，2确认放行，3禁止通行 ；如果控制策略没有设置，无人值守通道允许放行，有人值守通道按出口区域和通行证类型决定
 *
 */
public class PassJudgeFilter implements PassFilter {

	/**
	 * A false return alone does not tell why the session stopped. Where a state is set, CANCELED,
	 * WAIT_PAY or OPEN_DIALOG tells which case applied, but the temp-session and GUI-confirm exits
	 * change nothing.
	 */
	@Override
	public boolean doFilter(PassSession session) throws Exception {
		// This runs before every early return, so each session leaving this filter carries the
		// re-check filter.
		session.setConfirmPassFilter(getThrowConfirmEventFilter());//开闸检测弹窗后,调用PassJudgeFilter再复查一遍
		// The through attribute outranks every other check, including temp sessions.
		if(session.getAttribute("UNPAY_OR_UNCONFIRM_THROUGH")!=null){
			return true;
		}
		// Temp sessions and GUI-confirmed sessions stop here without any state change, voice or
		// event.
		if(session.isTempSession()){
			return false;
		}
		if(session.getAttribute("GUI_CONFIRM")!=null){//界面确认
			return false;
		}
		
		//手动放行
		if(session.getReadPassportNumberEvent()!= null && session.getReadPassportNumberEvent().isManualTrigger() && "\u8bf7\u8f93\u5165\u8f66\u724c".equals(session.getReadPassportNumberEvent().getPassportNumber())){
			// The expiry filter lets this same literal through, but here it always opens the
			// confirmation dialog.
			throwConfirmEvent(session);
			return false;
		}
		
		// isNeedDialogInput asks for a dialog. isMustDialogInput marks a dialog demanded by
		// strategy "2" or the forced-confirm window, which shields it from the user-scan forbid
		// step further down.
		boolean isNeedDialogInput = false;
		boolean isMustDialogInput = false;
		//开关开闸策略，分为云端（或其他主机通道）和本地的
		CarparkChannel channel = session.getPassChannel().getChannel();
		CarparkPassportType passportType = session.getPassportType();
				
		// Only automatic reads go through the strategy. Manual triggers go to the else branch and
		// always open the dialog.
		if(!session.getReadPassportNumberEvent().isManualTrigger()){
			boolean isCloudOrOtherChannel = channel.getChannel_mode()==1 
					|| session.getPassChannel().isOtherHostChannel();
			
			
			String key = isCloudOrOtherChannel?
					"CHANNEL_PASSTYPE_PASS_1":
					"CHANNEL_PASSTYPE_PASS_0";
			String passAction = ServiceUtil.getServiceContext().getDBConfigCache().
					getChannelPassportTypeStrategyValue(channel.getChannel_no(), 
							passportType.getPassport_type_no(), key);
			
			
			// An empty strategy defaults to "1" on cloud channels. On local channels, an inner
			// exit area gives "1". An outermost area gives "2" only for pass type 0 without
			// multi-car sharing and "1" for everything else.
			if(passAction==null || passAction.length()==0){
				if(isCloudOrOtherChannel){
					passAction = "1";
				}else{
					ChannelArea channelArea = (ChannelArea)session.getAttribute("channelArea");
					boolean isCurrentAreaOutNear = false;
					if(channelArea.getExitAreas()!=null && !channelArea.getExitAreas().isEmpty()){
						// Only the last exit area in the list is examined. A level above 1 counts
						// as not outermost, so for example level 2 gives "1".
						CarparkArea outArea = channelArea.getExitAreas().get(channelArea.getExitAreas().size() -1);
						if(outArea.getArea_level()>1){
							isCurrentAreaOutNear = true;
						}
					}
					
					if(isCurrentAreaOutNear){//不是车场最外层，默认为允许通行
						passAction = "1";
					}else{//已经是车场最外层
						if(passportType.getPass_type() == 0){//临时车
							if(passportType.getUse_muti_car()==1){//1多车共享
								passAction = "1";
							}else{
								passAction = "2";
							}
						}else{
							passAction = "1";
						}
					}
				}
			}
			
			//特殊处理：数据库中为固定日期车，但当前被判断为临时车时，禁止通行改为确认放行
			if ("3".equals(passAction) && !isCloudOrOtherChannel && session.getAllowPassExcetpions() != null) {
				
				// A "3" on a local channel becomes "2" when confirm exceptions include 7 or 8, the
				// stored passport type has pass type 2 and the current type has pass type 0.
				if ((session.getConfirmPassExceptions().contains(7) || session.getConfirmPassExceptions().contains(8))
						 && session.getDatabasePassport() != null && session.getDatabasePassportType() != null
						 && session.getDatabasePassportType().getPass_type() == 2//数据库中为固定日期车
						 && session.getPassportType().getPass_type() == 0) {//当前判断为临时车
					passAction = "2";
				}
			}
		
			
			if("3".equals(passAction)){//禁止
				// The contains check keeps code 1 from being added twice when earlier filters
				// already added it.
				if(!session.getForbidPassExceptions().contains(1)){
					session.getForbidPassExceptions().add(1);
				}
				// The session is cancelled before voice and event, matching the expiry filter's
				// forbid path.
				session.setSessionState(PassSession.SessionState.CANCELED);
				
				DisplayVoiceService displayVoiceService = (DisplayVoiceService)ServiceUtil.getServiceContext().getService(DisplayVoiceService.class);
				try{
					displayVoiceService.forbidPass(session);//禁止入场
				}catch(Exception e){
					ServiceLog.getLog().warn("\u64ad\u62a5\u5f02\u5e38", e);
				}
				ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(new InformationEvent(this, channel.getChannel_name()+"\uff1a"+(session.getPassPlate()==null?session.getReadPassportNumberEvent().getPassportNumber():session.getPassPlate())+"\uff0c\u65e0\u6743\u9650\u901a\u884c\uff01"+session.getPassportType().getPassport_type_name()+"\u3001"+session.getCarType().getCar_type_name(), 4));
				return false;
			}else{
				//确认放行策略
				if(!isCloudOrOtherChannel){
					// Only local channels can be forced into a dialog, by "2" or by a current
					// forced-confirm time window.
					if("2".equals(passAction) || isForceConfirm(session)){
						isNeedDialogInput = true;
						isMustDialogInput = true;
					}
				}
				
				//确定费用
				if(!isNeedDialogInput){
					// On cloud channels any positive cash plus arrears ends the filter with false.
					// It waits for payment only when self online pay is supported and the cloud is
					// connected, and cancels otherwise.
					if(isCloudOrOtherChannel){
						Cost cost = (Cost)session.getAttribute("pass_cost");
						if(cost!=null && cost.getCashAndArrears()!=null && cost.getCashAndArrears().doubleValue()>0){
							if(ServiceUtil.getServiceContext().getDBConfigCache().isSupportSelfOnlinePay()){
								
								if(ServiceUtil.getServiceContext().isConnectedCloud()){
									session.setSessionState(PassSession.SessionState.WAIT_PAY);
									// The wait is 15 minutes, or 900000 ms, which fits the int
									// cast.
									session.resetSessionTimeoutMills((int)TimeUnit.MINUTES.toMillis(15));
									//等待车主自助缴费
									DisplayVoiceService displayVoiceService = (DisplayVoiceService)ServiceUtil.getServiceContext().getService(DisplayVoiceService.class);
									try{
										displayVoiceService.playSefPayMoney(session);//播放当前需要支付金额
									}catch(Exception e){
										ServiceLog.getLog().warn("\u64ad\u62a5\u5f02\u5e38", e);
									}
									ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(new InformationEvent(this, channel.getChannel_name()+"\uff1a"+(session.getPassPlate()==null?session.getReadPassportNumberEvent().getPassportNumber():session.getPassPlate())+"\uff0c\u6b63\u5728\u7b49\u5f85\u8f66\u4e3b\u81ea\u52a9\u7f34\u8d39\uff1a"+cost.getCash()+"\u5143\uff0c"+session.getPassportType().getPassport_type_name()+"\u3001"+session.getCarType().getCar_type_name(), 1));
								}else{
									//未连接云端，无法自助缴费
									session.setSessionState(PassSession.SessionState.CANCELED);
									DisplayVoiceService displayVoiceService = (DisplayVoiceService)ServiceUtil.getServiceContext().getService(DisplayVoiceService.class);
									try{
										displayVoiceService.playOherChanelPassPayDisCloud(session);//提示无法自助缴费
									}catch(Exception e){
										ServiceLog.getLog().warn("\u64ad\u62a5\u5f02\u5e38", e);
									}
									ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(new InformationEvent(this, channel.getChannel_name()+"\uff1a"+(session.getPassPlate()==null?session.getReadPassportNumberEvent().getPassportNumber():session.getPassPlate())+"\uff0c\u65e0\u6cd5\u8fde\u63a5\u4e91\u7aef\u670d\u52a1\uff0c\u65e0\u6cd5\u8fdb\u884c\u52a9\u7f34\u8d39\uff1a"+cost.getCash()+"\uff0c\u5df2\u63d0\u793a\u8f66\u4e3b\u8d70\u4eba\u5de5\u6536\u8d39\u901a\u9053\u6216\u6765\u7ba1\u7406\u5904\u7f34\u8d39\u3002"+session.getPassportType().getPassport_type_name()+"\u3001"+session.getCarType().getCar_type_name(), 4));
								}
								
							}else{
								session.setSessionState(PassSession.SessionState.CANCELED);
								//无人值守通道，不允许收费的车！
								DisplayVoiceService displayVoiceService = (DisplayVoiceService)ServiceUtil.getServiceContext().getService(DisplayVoiceService.class);
								try{
									displayVoiceService.playOherChanelPassPay(session);//提示通道不支持自助缴费
								}catch(Exception e){
									ServiceLog.getLog().warn("\u64ad\u62a5\u5f02\u5e38", e);
								}
								// The trailing 10000 is passed to InformationEvent only on this
								// branch.
								ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(new InformationEvent(this, channel.getChannel_name()+"\uff1a"+(session.getPassPlate()==null?session.getReadPassportNumberEvent().getPassportNumber():session.getPassPlate())+"\uff0c\u672a\u7f34\u8d39\uff1a"+cost.getCash()+"\uff0c\u5df2\u63d0\u793a\u8f66\u4e3b\u8d70\u4eba\u5de5\u6536\u8d39\u901a\u9053\u6216\u6765\u7ba1\u7406\u5904\u7f34\u8d39\u3002\u65e0\u4eba\u503c\u5b88\u901a\u9053\u5efa\u8bae\u5f00\u901a\u5fae\u4fe1\uff0f\u652f\u4ed8\u5b9d\u7b49\u81ea\u52a9\u7f34\u8d39\u529f\u80fd\u3002"+session.getPassportType().getPassport_type_name()+"\u3001"+session.getCarType().getCar_type_name(), 4, 10000));
							}
							return false;
						}
						// A cloud channel with no fee opens a dialog only when confirm exceptions
						// are present.
						if(session.getConfirmPassExceptions()!=null && !session.getConfirmPassExceptions().isEmpty()){
							isNeedDialogInput = true;
						}
					}else{//本地验证
						// A local channel opens a dialog for any confirm exception or, failing
						// that, for a positive cash plus arrears.
						if(session.getConfirmPassExceptions()!=null && !session.getConfirmPassExceptions().isEmpty()){
							isNeedDialogInput = true;
						}else{
							Cost cost = (Cost)session.getAttribute("pass_cost");
							if(cost!=null && cost.getCashAndArrears()!=null && cost.getCashAndArrears().doubleValue()>0){
								isNeedDialogInput = true;
							}
						}
					}
				}
			} 
		}else{//手动放行
			throwConfirmEvent(session);//手动放行调用会走这里
			return false;
		}
		
		
		//已在免费进出时间内支付过且当前无需再付费的车，不弹出人工确认窗口
		if(isNeedDialogInput && PassSession.SessionState.PROCESSING == session.getSessionState()){
			Cost cost = (Cost)session.getAttribute("pass_cost");
			if(cost!=null && cost.getArrears().doubleValue()>0){
				isNeedDialogInput = true;
				
			}else if(cost!=null && cost.getCash()!=null && cost.getCash().doubleValue()==0 //没有金额要支付
					&& cost.getAlready_paid().doubleValue()>0 //已经支付过了
					&& cost.getAlreadyPaidList()!=null && !cost.getAlreadyPaidList().isEmpty()){ //已经有支付流水
				
				//免费付款时间内是自由进出的
				boolean isPayedFreeIn = false;
				// The first matching payment record is enough, so the loop breaks.
				for (CarparkPassSelfPay p : cost.getAlreadyPaidList()) {
					//支付场景为免费进出且有实付金额
					if(p != null && p.getPay_scene()!=null 
								&& p.getPay_scene().intValue()==5
								&& p.getPaid_amount()!=null && p.getPaid_amount().doubleValue()>0) {
						isPayedFreeIn = true;
						break;
					}
				}
				
				if(isPayedFreeIn) {
					//自由进场，在免费出入时间内，不进行界面确认
					String pa= ServiceUtil.getServiceContext().getDBConfigCache().getCarparkStrategyValue("FREESECT_PAYMENT_CONFIRM");
		        	if(pa==null || !pa.equals("1")) {
		        		isNeedDialogInput = false;//可以开闸
		            }
				}
			}
		}
		
		
		
		/** 用户扫码自助取卡的车辆：
		 * 普通临时车、无费用、未被策略强制弹窗时，存在确认异常则直接禁止通行并播报，不弹出确认界面。
		 * **/
		if(isNeedDialogInput && session.getReadPassportNumberEvent().isUserScan() && !isMustDialogInput) {
			Cost cost = (Cost)session.getAttribute("pass_cost");
			// The negated comparison treats a null cost, null amount, zero or negative amount as
			// no fee.
			if((cost==null || cost.getCashAndArrears()==null|| !(cost.getCashAndArrears().doubleValue()>0))){//是否有费用
				if(passportType.getPass_type()==0 && passportType.getUse_muti_car()==0 && (passportType.getPassport_type_number()!=null && passportType.getPassport_type_number()==0)){
					if(session.getConfirmPassExceptions() != null && !session.getConfirmPassExceptions().isEmpty()){
						
						if(session.getConfirmPassExceptions().contains(1)){
							//无权限通行
							if(session.getForbidPassExceptions() != null){
								session.getForbidPassExceptions().add(1);	
							}
							session.setSessionState(PassSession.SessionState.CANCELED);
							
							DisplayVoiceService displayVoiceService = (DisplayVoiceService)ServiceUtil.getServiceContext().getService(DisplayVoiceService.class);
							try{
								displayVoiceService.forbidPass(session);//禁止入场
							}catch(Exception e){
								ServiceLog.getLog().warn("\u64ad\u62a5\u5f02\u5e38", e);
							}
							// Unlike the strategy forbid path, these exits raise no
							// InformationEvent.
							return false;
						}else if(session.getConfirmPassExceptions().contains(2)){
							//重复入场
							if(session.getForbidPassExceptions() != null){
								session.getForbidPassExceptions().add(2);	
							}
							session.setSessionState(PassSession.SessionState.CANCELED);
							
							DisplayVoiceService displayVoiceService = (DisplayVoiceService)ServiceUtil.getServiceContext().getService(DisplayVoiceService.class);
							try{
								displayVoiceService.repeatEnter(session);//重复入场
							}catch(Exception e){
								ServiceLog.getLog().warn("\u64ad\u62a5\u5f02\u5e38", e);
							}
							return false;
						}else if(session.getConfirmPassExceptions().contains(3)){
							//入场记录找不到
							if(session.getForbidPassExceptions() != null){
								session.getForbidPassExceptions().add(3);	
							}
							session.setSessionState(PassSession.SessionState.CANCELED);
							
							DisplayVoiceService displayVoiceService = (DisplayVoiceService)ServiceUtil.getServiceContext().getService(DisplayVoiceService.class);
							try{
								displayVoiceService.enterRecordNotFount(session);//入场记录找不到
							}catch(Exception e){
								ServiceLog.getLog().warn("\u64ad\u62a5\u5f02\u5e38", e);
							}
							return false;
						}else if(session.getConfirmPassExceptions().contains(5)){
							//车位已满
							if(session.getForbidPassExceptions() != null){
								session.getForbidPassExceptions().add(5);	
							}
							session.setSessionState(PassSession.SessionState.CANCELED);
							
							DisplayVoiceService displayVoiceService = (DisplayVoiceService)ServiceUtil.getServiceContext().getService(DisplayVoiceService.class);
							try{
								displayVoiceService.parkingFull(session);//车位已满
							}catch(Exception e){
								ServiceLog.getLog().warn("\u64ad\u62a5\u5f02\u5e38", e);
							}
							return false;
						}else if(session.getConfirmPassExceptions().contains(6)){
							//黑名单
							if(session.getForbidPassExceptions() != null){
								session.getForbidPassExceptions().add(6);	
							}
							session.setSessionState(PassSession.SessionState.CANCELED);
							
							DisplayVoiceService displayVoiceService = (DisplayVoiceService)ServiceUtil.getServiceContext().getService(DisplayVoiceService.class);
							try{
								displayVoiceService.blacklistCar(session);//黑名单
							}catch(Exception e){
								ServiceLog.getLog().warn("\u64ad\u62a5\u5f02\u5e38", e);
							}
							return false;
						}else if(session.getConfirmPassExceptions().contains(4)){
							//过期
							if(session.getForbidPassExceptions() != null){
								session.getForbidPassExceptions().add(4);	
							}
							session.setSessionState(PassSession.SessionState.CANCELED);
							
							DisplayVoiceService displayVoiceService = (DisplayVoiceService)ServiceUtil.getServiceContext().getService(DisplayVoiceService.class);
							try{
								displayVoiceService.dateExpired(session);//过期
							}catch(Exception e){
								ServiceLog.getLog().warn("\u64ad\u62a5\u5f02\u5e38", e);
							}
							return false;
						}
					}
				}
			}
		}
		// The dialog is dispatched first. Voice follows only when playConfirmVoice returns false,
		// which the base class always does.
		if(isNeedDialogInput){
			throwConfirmEvent(session);
			if(!playConfirmVoice(session)){
				Cost cost = (Cost)session.getAttribute("pass_cost");
				if(cost!=null && cost.getCash()!=null && cost.getCash().doubleValue()>0){
					DisplayVoiceService displayVoiceService = (DisplayVoiceService)ServiceUtil.getServiceContext().getService(DisplayVoiceService.class);
					// With cash due, the amount is played by default. Strategy "1" switches to the
					// confirm-pass voice, a failed lookup is ignored and keeps the amount, and
					// ESCAPE_ORDER forces the amount back on.
					boolean palyMoney = true;
					try{
						String feeVoice = ServiceUtil.getServiceContext().getDBConfigCache()
								.getChannelPassportTypeStrategyValue(session.getPassChannel().getChannelNo(), 
										session.getPassportType().getPassport_type_no(), "CHANNEL_PASSTYPE_FEE_PLAY_VOICE");
						if(feeVoice!=null && "1".equals(feeVoice)){
							palyMoney = false;
						}
					}catch(Exception e){}
					
					//逃费订单追缴时始终播报金额
					if(session.getAttribute("ESCAPE_ORDER")!=null){
						palyMoney = true;
					}
					
					try{
						if(palyMoney)
							displayVoiceService.playMoney(session);//播放当前需要支付金额
						else//播报确认放行
							displayVoiceService.playConfirmPass(session);
					}catch(Exception e){
						ServiceLog.getLog().warn("\u64ad\u62a5\u5f02\u5e38", e);
					}
				}else{
					//播报确认放行
					DisplayVoiceService displayVoiceService = (DisplayVoiceService)ServiceUtil.getServiceContext().getService(DisplayVoiceService.class);
					try{
						displayVoiceService.playConfirmPass(session);
					}catch(Exception e){
						ServiceLog.getLog().warn("\u64ad\u62a5\u5f02\u5e38", e);
					}
				}
			}
			// The filter returns false after opening the dialog, leaving the session in
			// OPEN_DIALOG until it is confirmed or the timeout runs out.
			return false;
		}
		
		// Reaching this point means no forbid, no wait and no dialog, so the car passes.
		return true;
	}
	
	/**
	 * This hook returns true when a subclass has already played its own confirmation voice, which
	 * suppresses the defaults in doFilter.
	 */
	protected boolean playConfirmVoice(PassSession session){
		return false;
	}
	
	/**
	 * The filter, the OPEN_DIALOG state and the 15-minute timeout are all set before the event is
	 * dispatched, with the pass channel as its source.
	 */
	protected void throwConfirmEvent(PassSession session){
		session.setConfirmPassFilter(getThrowConfirmEventFilter());
		session.setSessionState(PassSession.SessionState.OPEN_DIALOG);
		session.resetSessionTimeoutMills((int)TimeUnit.MINUTES.toMillis(15));
		ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(new ConfirmPassEvent(session.getPassChannel(), session));
	}
	
	/**
	 * Subclasses can return another filter to run the re-check after the dialog.
	 */
	protected PassFilter getThrowConfirmEventFilter(){
		return this;
	}
	
	/**
	 * Returns true when the current time falls inside any comma-separated "HH:mm:ss-HH:mm:ss"
	 * range in the strategy. A null, empty or Constants.NO_STR value gives false.
	 */
	protected boolean isForceConfirm(PassSession session){
		String noForceConfirm = ServiceUtil.getServiceContext().getDBConfigCache().
				getChannelPassportTypeStrategyValue(session.getPassChannel().getChannel().getChannel_no(), session.getPassportType().getPassport_type_no(), "CHANNEL_PASSTYPE_NO_FORECE_DIALOG_0");
		
		if(noForceConfirm==null || noForceConfirm.length()==0 || Constants.NO_STR.equals(noForceConfirm))
			return false;
		
		// Each entry is split at its first '-'. For example, "08:00:00-18:00:00" splits at index
		// 8, and at 09:30 it matches.
		String[] s = noForceConfirm.split(",");
		Date now = ServiceUtil.getNow();
		// Times are anchored to today's date, so a range crossing midnight such as
		// "22:00:00-06:00:00" fails the start-before-end check and never matches.
		String dayStr = new SimpleDateFormat("yyyy-MM-dd").format(now);
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		for(String h : s){
			int index = h.indexOf('-');
			if(index == -1){
				continue;
			}
			String start = h.substring(0, index).trim();
			String end = h.substring(index+1).trim();
			
			// Entries whose halves are not exactly 8 characters after trimming are skipped, as are
			// entries that fail to parse.
			if(start.length()!=8 || end.length()!=8){
				continue;
			}
			
			try {
				Date startDate = df.parse(dayStr+" "+start);
				Date endDate = df.parse(dayStr+" "+end);
				//开始必须小于结束时间
				if(startDate.before(endDate)){
					// Both bounds are inclusive.
					if(now.getTime() >= startDate.getTime() && now.getTime()<=endDate.getTime()){
						return true;
					}
				}
			} catch (Exception ex) {
			}
		}
		return false;
	}

}
