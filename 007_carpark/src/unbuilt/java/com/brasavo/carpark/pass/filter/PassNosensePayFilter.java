/*
 * Tries to collect a leaving vehicle's fee automatically at a first-level exit area: first by a
 * deduction through a roadside unit on the channel, then by a cloud senseless payment for the
 * contract types the plate qualifies for. doFilter passes a series of gates on session attributes
 * (pass_cost, channelArea, PASS_EXIT_AREA, areaPresenceRecordMap) and returns early on any
 * mismatch. doEtcDeduct and the cloud path both rebuild pass_cost from the new payment, so later
 * filters see the remaining cash. PASS_NOSENSE_PLAYING marks a payment in flight and makes a
 * re-entrant call return at once. When nothing remains to pay, checkIsConfirmSession finishes,
 * under a lock, a session already waiting in a dialog or payment state.
 */
package com.brasavo.carpark.pass.filter;

import com.brasavo.carpark.ChannelArea;
import com.brasavo.carpark.ConfirmPassDialogCallback;
import com.brasavo.carpark.Constants;
import com.brasavo.carpark.DispatchDataTaskUtil;
import com.brasavo.carpark.JsonListType;
import com.brasavo.carpark.KeyLockManager;
import com.brasavo.carpark.PassSession;
import com.brasavo.carpark.charge.Cost;
import com.brasavo.carpark.dto.CarparkArea;
import com.brasavo.carpark.dto.CarparkDiscountRecord;
import com.brasavo.carpark.dto.CarparkDispatchTask;
import com.brasavo.carpark.dto.CarparkEscapeOrder;
import com.brasavo.carpark.dto.CarparkHost;
import com.brasavo.carpark.dto.CarparkLocalConfig;
import com.brasavo.carpark.dto.CarparkPassDiscount;
import com.brasavo.carpark.dto.CarparkPassSelfPay;
import com.brasavo.carpark.dto.CarparkPassportType;
import com.brasavo.carpark.dto.CarparkPresenceRecord;
import com.brasavo.carpark.dto.CarparkSenselessPay;
import com.brasavo.carpark.dto.CarparkTransaction;
import com.brasavo.carpark.equipment.Equipment;
import com.brasavo.carpark.equipment.action.RsuAction;
import com.brasavo.carpark.event.app.InformationEvent;
import com.brasavo.carpark.event.app.PlateRecognizedEvent;
import com.brasavo.carpark.internel.ServiceLog;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.carpark.service.ApplicationService;
import com.brasavo.carpark.service.DisplayVoiceService;
import com.brasavo.framework.GsonBuilder;
import com.brasavo.framework.KeyValueEntry;
import com.brasavo.framework.dao.CommonDaoService;
import com.brasavo.framework.dao.SearchParam;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;

import org.apache.ibatis.session.SqlSession;

/**
 * 无感支付过滤器
 */
public class PassNosensePayFilter implements PassFilter{

	/**
	 * 车辆在出口区域离场时尝试ETC扣费，<br>
	 * 如果车辆可以ETC扣费支付，则不用再调用无感支付。
	 * @param session 放行会话
	 */
	private boolean doEtcDeduct(PassSession session){
		// The plate comes from the recognition event attached to the passport read, falling back
		// to the session's own recognition event; without either there is no plate to charge, so
		// no deduction is tried.
		PlateRecognizedEvent plateRecognizedEvent = session.getReadPassportNumberEvent().getPlateRecognizedEvent();
		if(plateRecognizedEvent == null)
			plateRecognizedEvent = session.getPlateRecognizedEvent();
		if(plateRecognizedEvent == null) return false;
		// Earlier filters must have stored the exit areas and the presence records as session
		// attributes. Missing exit data, an exit area that is not first-level, or no presence
		// record for that area all return false, so doFilter moves on to the cloud path.
		List<CarparkArea> exitAreaList = (List<CarparkArea>) session.getAttribute("PASS_EXIT_AREA_LIST");
		if(exitAreaList == null || exitAreaList.isEmpty()) return false;
		CarparkArea outArea = (CarparkArea) session.getAttribute("PASS_EXIT_AREA");
		if(outArea == null) return false;
		if(outArea.getArea_level().intValue() != 1) return false;//出场区域不是一级区域时，不进行ETC扣费。
		Map<String, CarparkPresenceRecord> areaPresenceRecordMap = (Map<String, CarparkPresenceRecord>) session.getAttribute("areaPresenceRecordMap");
		Date passTime = (Date) session.getAttribute("passTime");
		// The presence record keyed by the exit area number supplies the entry time and entry
		// record number; both are passed to the device and copied into the payment records.
		CarparkPresenceRecord enterRecord = areaPresenceRecordMap.get(outArea.getArea_no());
		if(enterRecord == null) return false;
		// Devices are tried in list order, and only those whose use flag is 1 and whose action
		// reports both working order and deduction support. A result other than SUCCESS falls
		// through to the next device, and false is returned when none succeeds.
		List<Equipment> rsus = session.getPassChannel().getEquipmentList(34);
		if(rsus==null || rsus.isEmpty())
			return false;
		// The cost computed before payment; its cash amount is the sum the device is asked to
		// deduct.
		Cost costBeforePay = (Cost) session.getAttribute("pass_cost");
		for(Equipment eq : rsus){
			if(eq.getUse() != 1)
				continue;
			RsuAction action = (RsuAction)eq.getEquipmentAction();
			if(action == null || !action.isWorkingProperly() || !action.isSupportDeduct()) continue;
			// 尝试进行ETC扣费支付操作
			Map<String, Object> deductContext = new HashMap<String, Object>();
			deductContext.put("passSession", session);
			deductContext.put("enterRecord", enterRecord);
			// Set just before the device call and cleared in the finally block, so a doFilter call
			// arriving while the deduction is pending returns at once instead of charging again.
			session.setAttribute("PASS_NOSENSE_PLAYING", Boolean.TRUE);
			try{
				long deductMills = ServiceUtil.getServiceContext().currentTimeMillis();
				// A SUCCESS key means the value is a map carrying orderNo, plateNumber, tranMoney
				// and tranTime, plus optional obuId, cardTypeDes and payTypeDes.
				KeyValueEntry<String, Object> kv = action.deduct(plateRecognizedEvent.getPlateNumber(), plateRecognizedEvent.getPlateColor(),costBeforePay.getCash(),enterRecord.getEnter_time(),passTime,enterRecord.getEnter_record_no(),deductContext);
				// The elapsed device time is used only in the success log line.
				long deductCostMills = ServiceUtil.getServiceContext().currentTimeMillis() - deductMills;
				if("SUCCESS".equals(kv.getKey())){
					// Set before any record is written, so if building or saving the records
					// throws, doFilter still sees the deduction and does not start a cloud payment
					// on top of it.
					session.setAttribute("PASS_ETC_DEDUCTED", Boolean.TRUE);
					@SuppressWarnings("unchecked")
					Map<String, Object> deductMap = (Map<String, Object>) kv.getValue();
					String orderNo = deductMap.get("orderNo").toString();
					String plateNumber = deductMap.get("plateNumber").toString();
					BigDecimal tranMoney = (BigDecimal) deductMap.get("tranMoney");
					Date tranTime = (Date) deductMap.get("tranTime");
					// The remark joins the optional OBU id, card type and pay type texts with
					// commas. For example, obuId A and payTypeDes B with no card type give
					// "OBUID:A,B". An empty remark makes the transaction description fall back to
					// the fixed ETC text.
					String remark = ""; 
					if(deductMap.get("obuId")!=null){
						remark = new StringBuilder("OBUID:").append(deductMap.get("obuId")).toString();
					}
					if(deductMap.get("cardTypeDes")!=null){
						if(remark.length()>0) remark += ",";
						remark += deductMap.get("cardTypeDes");
					}
					if(deductMap.get("payTypeDes")!=null){
						if(remark.length()>0) remark += ",";
						remark += deductMap.get("payTypeDes");
					}
					//生成缴费记录和交易记录
					ApplicationService applicationService = (ApplicationService) ServiceUtil.getServiceContext().getService(ApplicationService.class);
					// Both record ids come from local sequences through ApplicationService: one
					// for the self-pay record and one for the transaction.
					long selfPayId = applicationService.createLocalRecordSeq("ck_carpark_query_fee_seq");

					CarparkPassSelfPay sefPay = new CarparkPassSelfPay();
					// The cast keeps only the low 32 bits and sign-extends them back into the
					// long. For example, 4294967297 becomes 1, and values with bit 31 set become
					// negative.
					if(ServiceUtil.getServiceContext().getCarparkLocalConfig().getCarpark_deploy_type()==1){
						//部署类型为1时，序号截断为int范围
						selfPayId = (int) selfPayId;
					}
					// A fixed duty number and operator identity are used for these unattended
					// payment records.
					final String dutyNo = "0";
					final String dutyUserCode = "USER_SELF";
					final String dutyUserName = "自助缴费";
					sefPay.setId(selfPayId);
					sefPay.setPaid_amount(tranMoney);
					sefPay.setPaid_method(6);
					sefPay.setPay_scene(5);
					sefPay.setCharge_org(0);
					sefPay.setPay_entry(0);
					sefPay.setPaid_time(tranTime);
					Calendar calendar = Calendar.getInstance();
					calendar.setTime(tranTime);
					// The planned leave time is the transaction time plus 15 minutes; for example,
					// a payment at 10:00 gives 10:15.
					calendar.add(Calendar.MINUTE, 15);
					sefPay.setPlan_leave_time(calendar.getTime());
					sefPay.setPassport_number(session.getReadPassportNumberEvent().getPassportNumber());
					sefPay.setMedium_type(session.getReadPassportNumberEvent().getPassportMediumType());
					sefPay.setEnter_time(enterRecord.getEnter_time());
					// The charge start falls back to the entry time when the pre-payment cost has
					// none.
					sefPay.setCharge_start_time(costBeforePay.getCharge_start_time() == null?enterRecord.getEnter_time():costBeforePay.getCharge_start_time());
					sefPay.setPlate_number(plateNumber);
					sefPay.setEnter_record_no(enterRecord.getEnter_record_no());
					// The fee breakdown (should charge, discount, already paid, period fields,
					// charge minutes) is copied from the pre-payment cost, so the record shows
					// what this payment settled.
					sefPay.setShould_charge(costBeforePay.getShouldCharged());
					sefPay.setDiscount_money(costBeforePay.getDiscountMoney());
					sefPay.setAlready_paid(costBeforePay.getAlready_paid());
					sefPay.setPeriod_multi_free(costBeforePay.getPeriod_multi_free());
					sefPay.setPeriod_multi_received(costBeforePay.getPeriod_multi_received());
					sefPay.setPeriod_multi_start(costBeforePay.getPeriod_multi_start());
					sefPay.setNext_period_multi_cur(costBeforePay.getNext_period_multi_cur());
					sefPay.setNext_period_multi_start(costBeforePay.getNext_period_multi_start());
					sefPay.setCharge_time_length(costBeforePay.getChargeTimeMinutes());
					sefPay.setCloud_order_no(orderNo);
					sefPay.setCreated_time(ServiceUtil.getNow());
					sefPay.setCarpark_id(ServiceUtil.getServiceContext().getCarparkId());
					sefPay.setProject_id(ServiceUtil.getServiceContext().getProjectId());
					sefPay.setDuty_no(dutyNo);
					final CarparkTransaction tran = new CarparkTransaction();
					long tranId = applicationService.createLocalRecordSeq("ck_carpark_transaction_seq");
					tran.setId(tranId);
					// The transaction number is the id with a C prefix, so id 123 gives C123. It
					// is also stored on the self-pay record as its charge record number, which
					// links the two.
					tran.setTansaction_no("C"+tran.getId().toString());
					tran.setTran_type(0);
					tran.setService_type(0);
					tran.setPlate_number(sefPay.getPlate_number());
					tran.setPassport_number(sefPay.getPassport_number());
					tran.setMedium_type(sefPay.getMedium_type());
					// Passport, passport type and car type are dereferenced without null checks,
					// so the session must already hold them when a deduction succeeds.
					tran.setPassport_no(session.getPassport().getPassport_no());
					tran.setPass_type(session.getPassportType().getPass_type());
					tran.setPassport_type_no(session.getPassportType().getPassport_type_no());
					tran.setPassport_type_name(session.getPassportType().getPassport_type_name());
					tran.setCar_type_no(session.getCarType().getCar_type_no());
					tran.setCar_type_name(session.getCarType().getCar_type_name());
					tran.setOrder_no(sefPay.getCloud_order_no());
					tran.setTran_money(sefPay.getPaid_amount());
					tran.setTran_time(sefPay.getPaid_time());
					tran.setPay_method(sefPay.getPaid_method());
					tran.setPay_scene(sefPay.getPay_scene());
					tran.setCharge_org(sefPay.getCharge_org());
					tran.setPay_entry(sefPay.getPay_entry());
					tran.setTran_area_no(outArea.getArea_no());
					tran.setTran_area_name(outArea.getArea_name());
					tran.setTran_channel_no(session.getPassChannel().getChannelNo());
					tran.setTran_channel_name(session.getPassChannel().getChannel().getChannel_name());
					// The user fields stay empty for vehicles with no car owner on the session.
					if (session.getCarOwner()!=null){
						tran.setTran_user_no(session.getCarOwner().getCar_owner_no());
						tran.setTran_user_name(session.getCarOwner().getCar_owner_name());
					}
					tran.setDuty_no(sefPay.getDuty_no());
					tran.setEnter_record_no(sefPay.getEnter_record_no());
					tran.setEnter_time(sefPay.getEnter_time());
					tran.setOperate_user_code(dutyUserCode);
					tran.setOperate_user_name(dutyUserName);
					if (remark != null && remark.length()!=0){
						tran.setTran_des(ServiceUtil.getString(remark,200));
					}else{
						tran.setTran_des("ETC扣费");
					}
					tran.setShould_charge(sefPay.getShould_charge());
					tran.setDiscount_money(sefPay.getDiscount_money());
					tran.setAlready_paid(sefPay.getAlready_paid());
					tran.setPeriod_multi_free(sefPay.getPeriod_multi_free());
					tran.setHost_no(ServiceUtil.getServiceContext().getLocalHostNo());
					CarparkHost localHost =  ServiceUtil.getServiceContext().getLocalHost();
					if (localHost != null){
						tran.setHost_name(localHost.getHost_name());
					}
					tran.setCreated_time(sefPay.getCreated_time());
					tran.setCarpark_id(sefPay.getCarpark_id());
					tran.setProject_id(sefPay.getProject_id());
					tran.setExit_time(passTime);
					// This is set after the transaction number exists and before the insert, so
					// the saved self-pay carries the link.
					sefPay.setCharge_record_no(tran.getTansaction_no());
					CommonDaoService daoService = (CommonDaoService) ServiceUtil.getServiceContext().getService(CommonDaoService.class);
					//向所有主机派发交易记录数据
					List<CarparkDispatchTask> dispatchTaskList = new LinkedList<CarparkDispatchTask>();
					// The dispatch list targets ALL_HOSTS and covers only the transaction row; the
					// self-pay row gets no dispatch task here.
					dispatchTaskList.addAll(DispatchDataTaskUtil.createDispatchRecordByIdTaskList(daoService.getTableName(CarparkTransaction.class),tran.getId().toString(),"ALL_HOSTS"));
					// The self-pay record, the transaction and every dispatch task are inserted in
					// one SQL session. They commit together or all roll back. The exception is
					// rethrown, so doFilter logs it and skips the cloud path.
					SqlSession daoSession = daoService.openSqlSession();
					try {
						daoService.insert(daoSession, sefPay);
						daoService.insert(daoSession, tran);
						if(dispatchTaskList!=null && !dispatchTaskList.isEmpty()){
							for(CarparkDispatchTask task : dispatchTaskList)
								daoService.insert(daoSession, task);
						}
						daoSession.commit();
					} catch (Exception e1) {
						daoSession.rollback();
						throw e1;
					}finally{
						daoSession.close();
					}
					//重新计算剩余应缴费用
					List<CarparkPassSelfPay> selfPayList = new ArrayList<CarparkPassSelfPay>();
					List<CarparkPassSelfPay> alreadyPaidList  = costBeforePay.getAlreadyPaidList();
					if(alreadyPaidList != null && !alreadyPaidList.isEmpty()){
						selfPayList.addAll(alreadyPaidList);
					}
					selfPayList.add(sefPay);
					int lastIndex = selfPayList.size() - 1;
					CarparkPassSelfPay selfPay = selfPayList.get(lastIndex).clone();
					BigDecimal paidTotal = Constants.MONEY_ZERO;
					// For example, earlier payments of 5 and 3 with a new payment of 10 whose
					// already-paid is null give paidTotal 8. Already-paid becomes 8, and the
					// cost's already-paid below becomes 10 + 8 = 18.
					for(int i = 0;i < lastIndex;i++){
						CarparkPassSelfPay p = selfPayList.get(i);
						if(p.getPaid_amount() != null){
							paidTotal = paidTotal.add(p.getPaid_amount());
						}
					}
					if(selfPay.getAlready_paid() == null || selfPay.getAlready_paid().doubleValue() < paidTotal.doubleValue()) selfPay.setAlready_paid(paidTotal);
					// A fresh Cost replaces the pre-payment one, so nothing from the old cost
					// survives except the fields copied through the self-pay record and the
					// discount list.
					Cost cost = new Cost();
					cost.setShouldCharged(selfPay.getShould_charge());
					cost.setPeriod_multi_start(selfPay.getPeriod_multi_start());
					cost.setPeriod_multi_received(selfPay.getPeriod_multi_received());
					cost.setPeriod_multi_free(selfPay.getPeriod_multi_free());
					cost.setNext_period_multi_start(selfPay.getNext_period_multi_start());
					cost.setNext_period_multi_cur(selfPay.getNext_period_multi_cur());
					cost.setDiscountMoney(selfPay.getDiscount_money());
					cost.setCharge_start_time(selfPay.getCharge_start_time());
					cost.setChargeTimeMinutes(selfPay.getCharge_time_length());
					cost.setChargeDetail(new HashMap<String, Object>());
					BigDecimal money = selfPay.getPaid_amount();
					if(selfPay.getAlready_paid()!=null && selfPay.getAlready_paid().doubleValue()>0){
						money = money.add(selfPay.getAlready_paid());
					}
					cost.setAlready_paid(money);
					cost.setAlready_paid_method(selfPay.getPaid_method());
					cost.setAlready_paid_scene(selfPay.getPay_scene());
					cost.setAlready_paid_time(selfPay.getPaid_time());
					cost.setAlready_paid_charge_org(selfPay.getCharge_org());
					cost.setAlreadyPaidList(selfPayList);
					// Cash is taken from getActualCharge only after the paid list and already-paid
					// total are in place; the block below then splits it between balance and cash.
					cost.setCash(cost.getActualCharge());
					// Discounts are carried over unchanged from the pre-payment cost, whereas the
					// cloud path rebuilds them from the payment result.
					cost.setDiscountList(costBeforePay.getDiscountList());
					{//计算计费金额
						BigDecimal actualCharge = cost.getActualCharge();
						//通行证类型为1时，余额足够则从余额扣除
						if(session.getPassportType().getPass_type()==1){
							if(session.getPassport().getBalance() != null && session.getPassport().getBalance().doubleValue() >= actualCharge.doubleValue()){ 
								cost.setDeduct_money(actualCharge);
								cost.setCash(Cost.ZERO);
							}else{
								//付现金
								cost.setCash(actualCharge);
								cost.setDeduct_money(Cost.ZERO);
							}
						}else{
							cost.setCash(actualCharge);
							cost.setDeduct_money(Cost.ZERO);
						}
					}
					// Later filters and checkIsConfirmSession read pass_cost; a remaining cash of
					// zero or less is what lets the session complete.
					session.setAttribute("pass_cost", cost);
					StringBuilder sbr = new StringBuilder();
					sbr.append("ETC支付成功");
					if(sefPay.getPaid_amount()!=null)sbr.append("，支付金额：").append(sefPay.getPaid_amount()).append("元");
					if(sefPay.getPaid_time()!=null)sbr.append("，支付时间：").append(new SimpleDateFormat("yy年MM月dd日 HH:mm:ss").format(sefPay.getPaid_time()));
					// The plate is added to the notice only when it is longer than 4 characters.
					if(sefPay.getPlate_number()!=null && sefPay.getPlate_number().length()>4)sbr.append("，支付车牌：").append(sefPay.getPlate_number());
					ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(new InformationEvent(session,sbr.toString(),1,10000));
					// The dispatch tasks are started only after the commit succeeded, because an
					// insert or commit failure rethrows before this point.
					if(dispatchTaskList!=null && !dispatchTaskList.isEmpty()){
						applicationService.asynTryRunDispatchTask(dispatchTaskList);
					}
					// A logging failure is swallowed so it cannot turn a completed deduction into
					// an exception.
					try{
						ServiceLog.getLog().info(new StringBuilder().append("ETC支付成功，订单号:").append(sefPay.getCloud_order_no()).append(", 车牌: ").append(sefPay.getPlate_number()==null?"":sefPay.getPlate_number()).append(", 扣费耗时: ").append(deductCostMills).append("毫秒").toString());
					}catch(Exception e2){}
					// This returns true even when some cash remains, so once any deduction
					// succeeds doFilter does not try a cloud payment.
					checkIsConfirmSession(session, cost, sefPay);
					return true;
				}
			}finally{
				// Cleared whether the deduction succeeded, failed or threw.
				session.removeAttribute("PASS_NOSENSE_PLAYING");
			}
		}
		return false;
	}

	/**
	 * Nothing happens unless the recalculated cash is zero or less. In that case the success flag
	 * and the payment record are stored for later filters, and a session already in a confirm
	 * dialog or waiting for payment is completed from here.
	 */
	private static void checkIsConfirmSession(PassSession session,Cost cost, CarparkPassSelfPay sefPay) {
		{//已支付完成且会话处于开闸对话框或等待支付状态时，主动完成放行并关闭对话框。
			if(cost.getCash().doubleValue() <= 0){
				session.setAttribute("SELF_PAY_SUCCESS_PASS", Boolean.TRUE);
				session.setAttribute("SELF_SLEF_PAY_RESULT", sefPay);
				// A session still in PROCESSING is not advanced here; it carries on with the
				// updated cost after doFilter returns.
				if(session.getSessionState() == PassSession.SessionState.OPEN_DIALOG || session.getSessionState() == PassSession.SessionState.WAIT_PAY){
					session.removeAttribute("PASS_NOSENSE_PLAYING");
					{//加锁后再次检查会话状态
						KeyLockManager keyLockManager = null;
						Object lock = null;
						// A session waiting for payment is guarded by its own filter-execution
						// lock. A dialog session uses a per-channel, per-session lock from
						// KeyLockManager, and only that lock is released in the finally block.
						if(session.getSessionState() == PassSession.SessionState.WAIT_PAY){ 
							lock = session.getExeFilterLock();
						}else{
							keyLockManager = (KeyLockManager) ServiceUtil.getServiceContext().getKeyLockManager();
							lock = ServiceUtil.getConfirmDialogHandelrLock(keyLockManager,session.getPassChannel().getChannelNo(),session.getSessionId());
						}
						try{
							synchronized (lock) {
								// The state is checked again inside the lock, because another
								// thread may have confirmed, cancelled or advanced the session
								// between the first check and acquiring the lock.
								if(session.getSessionState() == PassSession.SessionState.OPEN_DIALOG || session.getSessionState() == PassSession.SessionState.WAIT_PAY){
									String v1 = ServiceUtil.getServiceContext().getDBConfigCache().getCarparkStrategyValue("FREESECT_PAYMENT_CONFIRM");
									// When the FREESECT_PAYMENT_CONFIRM strategy is "1" and a
									// dialog is open, the success is only announced and the dialog
									// stays open for manual confirmation. Otherwise the filters
									// behind the confirm-pass filter run directly.
									if(v1 != null && v1.equals("1") && session.getSessionState() == PassSession.SessionState.OPEN_DIALOG){
										DisplayVoiceService displayVoiceService = (DisplayVoiceService) ServiceUtil.getServiceContext().getService(DisplayVoiceService.class);
										try{
											session.setAttribute("PASS_CONFIRM_MESSAGE", "ETC扣费"+sefPay.getPaid_amount()+"成功，正在等待人工确认放行");
											displayVoiceService.playConfirmPass(session);
											// The message attribute exists only for the duration
											// of the announcement; announcement errors are
											// ignored.
											session.removeAttribute("PASS_CONFIRM_MESSAGE");
										}catch(Exception e1){
										}
									}else{
										try{
											ServiceUtil.getServiceContext().getPassFilterChain().excecuteBehindPassFilters(session,session.getConfirmPassFilter());
										}catch(Exception e0){
											ServiceLog.getLog().warn("保存放行数据异常！",e0);
											// A failure while saving the pass cancels the session,
											// marks it as cancelled by the GUI and by a system
											// error, and raises an information event at level 4.
											session.setAttribute("GUI_CANCEL", Boolean.TRUE);
											session.setAttribute("SYS_EXCEPTION_CANCEL", Boolean.TRUE);
											//放行取消
											session.setSessionState(PassSession.SessionState.CANCELED);
											String message = session.getPassChannel().getChannel().getChannel_name() + "放行异常！内部错误！";
											ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(new InformationEvent(session,message,4));
										}finally{
											// In the direct-completion branch the dialog is closed
											// in every outcome, provided a callback is registered.
											ConfirmPassDialogCallback callback = (ConfirmPassDialogCallback)ServiceUtil.getServiceContext().getConfirmPassDialogCallback();
											if (callback !=null){
												callback.doClosePassDialog(session);
											}
										}
									}
								}
							}
						}finally{
							if(keyLockManager != null)
								keyLockManager.releaseLock(lock);
						}
					}
				}
			}
		}
	}
	
	@Override
	public boolean doFilter(final PassSession session) throws Exception{
		// Every return in this method yields true, so the result never stops the chain; the filter
		// only updates pass_cost and session attributes. Exceptions from unguarded steps propagate
		// to the caller.
		if(session.isTempSession()) return true;
		// Sessions already confirmed in the GUI, or allowed through unpaid or unconfirmed, are
		// left alone.
		if(session.getAttribute("GUI_CONFIRM") != null
			|| session.getAttribute("UNPAY_OR_UNCONFIRM_THROUGH") != null){
			return true;
		}
		if(session.getReadPassportNumberEvent()!= null && session.getReadPassportNumberEvent().isManualTrigger()
			&& "请输入车牌".equals(session.getReadPassportNumberEvent().getPassportNumber())){
			//手动触发且尚未输入车牌时，跳过该过滤器。
			return true;
		}
		// If a payment is already in flight on this session, the call returns at once, which
		// prevents a second charge from a re-entrant call.
		if(session.getAttribute("PASS_NOSENSE_PLAYING") != null){
			return true;
		}
		// Normally the filter acts only while the session is PROCESSING. After an earlier
		// PROCESSING run deferred it (see below), it acts only once the session reaches
		// OPEN_DIALOG, and it removes the marker so the deferred run happens once.
		if(session.getAttribute("AFTER_CONFIRM_DO_NOSENSE_PAY_FILTER") != null){
			if(session.getSessionState() != PassSession.SessionState.OPEN_DIALOG){
				return true;
			}
			session.removeAttribute("AFTER_CONFIRM_DO_NOSENSE_PAY_FILTER");
		}else{
			if(session.getSessionState() != PassSession.SessionState.PROCESSING){
				return true;
			} 
		}
		// channelArea must be present. Payment is skipped when there are no exit areas, no exit
		// area, an exit area that is not first-level, or no cash due (null cost, null cash, or
		// cash of zero or less).
		ChannelArea channelArea = (ChannelArea) session.getAttribute("channelArea");
		if(channelArea.getExitAreas() == null || channelArea.getExitAreas().isEmpty()) return true;
		CarparkArea exitArea = (CarparkArea) session.getAttribute("PASS_EXIT_AREA");
		if(exitArea == null) return true;
		if(exitArea.getArea_level() != 1) return true;//出场区域不是一级区域时，跳过该过滤器。
		Cost cost = (Cost)session.getAttribute("pass_cost");
		// 放行金额为0，则通过该过滤器。
		if(cost == null || cost.getCash() == null || cost.getCash().doubleValue() <= 0) return true;
		// The session plate must be 7 or 8 characters long and equal to the recognition event's
		// plate number.
		String plate = session.getPassPlate();
		// 车牌长度须为7或8位
		if(plate == null || (plate.length() != 7 && plate.length() != 8)){
			return true;
		}
		// 判断车牌识别是否有车牌
		if(session.getPlateRecognizedEvent() == null){
			return true;
		}
		// 判断车牌是否与车辆识别读到的车牌不一致
		if(!plate.equals(session.getPlateRecognizedEvent().getPlateNumber())){
			return true;
		}
		// Historic arrears or a stored escape order skip both the device deduction and the cloud
		// payment.
		if(cost.getArrears()!=null && cost.getArrears().doubleValue()>0d){//如果有历史欠费，不运行无感支付。
			return true;
		}
		CarparkEscapeOrder escapeOrder = (CarparkEscapeOrder)session.getAttribute("ESCAPE_ORDER");
		if(escapeOrder!=null){//如果有逃费记录，不运行无感支付。
			return true;
		}
		CarparkLocalConfig config = ServiceUtil.getServiceContext().getCarparkLocalConfig();
		// Under the listed deploy type, network mode and host-use settings, a channel managed by a
		// different host whose own host-use and network mode match these values is skipped here.
		if(config!=null && config.getCarpark_deploy_type().intValue() == 1 && config.getNet_mode() == 2 &&  config.getHost_use()== 1){//通道由其他车道主机托管时，不运行无感支付。
			String slaveHostNo = session.getPassChannel().getChannel().getSlave_managed_host_no(); 
			if(slaveHostNo!=null && slaveHostNo.length()>0 && !slaveHostNo.equals(ServiceUtil.getServiceContext().getLocalHostNo())){
				CarparkHost host = (CarparkHost)ServiceUtil.getServiceContext().getDBConfigCache().getHostsMap().get(slaveHostNo);
				if(host!=null && host.getHost_use()==1 && host.getNet_mode()==2){//运行车道主机状态下不运行无感支付。
					return true;
				}
			}
		}
		// When the FREESECT_PAYMENT_ACTION strategy is "1", a PROCESSING run only records the
		// deferral marker and returns. Payment is then attempted on the later OPEN_DIALOG run
		// handled above.
		if(session.getSessionState() == PassSession.SessionState.PROCESSING){
			String strategyValue = ServiceUtil.getServiceContext().getDBConfigCache().getCarparkStrategyValue("FREESECT_PAYMENT_ACTION");
			if(strategyValue != null && "1".equals(strategyValue)){
				session.setAttribute("AFTER_CONFIRM_DO_NOSENSE_PAY_FILTER", this);
				return true;
			}
		}
		{//执行etc扣费支付，如果支付成功，则直接返回。否则继续往下执行。
			// ETC is tried before the cloud check, so it runs even offline. Its exceptions are
			// logged and fall through to senseless payment unless the device already deducted.
			try{
				// A successful deduction returns immediately; false means no device deducted, so
				// the cloud checks follow.
				if(doEtcDeduct(session)){
					return true;
				} 
			}catch(Exception e1){
				ServiceLog.getLog().warn("尝试ETC扣费异常",e1);
				// An exception thrown after a device reported success still counts as paid.
				if(session.getAttribute("PASS_ETC_DEDUCTED") != null){
					return true;
				}
			}
		}
		// The cloud path also needs a cloud connection, a presence record for the exit area whose
		// entry plate matches, and a forbid-pass set that does not contain 1.
		if(!ServiceUtil.getServiceContext().isConnectedCloud()){//未连接云服务器时，不进行无感支付
			return true;
		}
		//检查车辆在场记录和通道放行策略
		Map<String, CarparkPresenceRecord> areaPresenceRecordMap = (Map<String, CarparkPresenceRecord>) session.getAttribute("areaPresenceRecordMap");
		if(areaPresenceRecordMap == null){
			return true;
		}
		CarparkPresenceRecord record = areaPresenceRecordMap.get(exitArea.getArea_no());
		if(record==null) return true;
		if(!plate.equals(record.getEnter_plate())) return true;
		if(session.getForbidPassExceptions()!=null && session.getForbidPassExceptions().contains(1)){//已禁止该类放行异常时，直接返回。
			return true;
		}
		// A channel counts as unattended when its mode is 1 or it belongs to another host. This
		// choice decides which of the two strategy keys is read for this channel and passport
		// type.
		boolean unManned = session.getPassChannel().getChannel().getChannel_mode() == 1 || session.getPassChannel().isOtherHostChannel();
		//读取通道通行证类型放行策略
		CarparkPassportType passportType = session.getPassportType();
		String keyName;
		if(unManned){
			keyName = "CHANNEL_PASSTYPE_PASS_1";
		}else{
			keyName = "CHANNEL_PASSTYPE_PASS_0";
		}
		String value = ServiceUtil.getServiceContext().getDBConfigCache().getChannelPassportTypeStrategyValue(session.getPassChannel().getChannelNo(), passportType.getPassport_type_no(), keyName);
		// Defaults when no strategy is configured: unattended channels, and channels whose last
		// exit area is above level 1, get "1". At level 1, pass type 0 gets "1" with multi-car use
		// and "2" without, and every other pass type gets "1".
		if(value == null || value.length() == 0){
			//未配置策略时使用默认值
			if(unManned){
				value = "1";
			}else{
				if(channelArea.getExitAreas() != null && !channelArea.getExitAreas().isEmpty()){
					CarparkArea outArea = channelArea.getExitAreas().get(channelArea.getExitAreas().size() - 1);
					if(outArea.getArea_level() > 1){
						value = "1";
					}else{
						if(passportType.getPass_type() == 0){
							if(passportType.getUse_muti_car() == 1){
								value = "1";
							}else{
								value = "2";
							}
						}else{
							value = "1";
						}
					}
				}else{
					value = "1";
				}
			}
		}
		// Only "3" skips payment; any other value, including both defaults, continues.
		if("3".equals(value)){
			return true;
		}
		// Senseless payment must also be supported by the service context. Methods are keyed by an
		// integer contract type with a settings map, and entries with a null key or empty settings
		// are dropped.
		if(!ServiceUtil.getServiceContext().isSupportSenselessPay()){
			return true;
		}
		//检查车牌是否可以进行无感支付
		Map<Integer, Map<String, String>> noSenseConfigMap = ServiceUtil.getServiceContext().getAllSenselessConfig();
		if(noSenseConfigMap != null && !noSenseConfigMap.isEmpty()){
			PriorityQueue<Map.Entry<Integer, Map<String, String>>> queue = 
					new PriorityQueue<Map.Entry<Integer, Map<String, String>>>(10,new Comparator<Map.Entry<Integer, Map<String, String>>>(){
				// A higher WL_PRI comes first, and equal priorities fall back to ascending key; a
				// missing or unparsable priority counts as 0. For example, keys 1 and 3 at
				// priority 5 and key 9 at priority 10 poll as 9, 1, 3.
				@Override
				public int compare(Map.Entry<Integer, Map<String, String>> o1, Map.Entry<Integer, Map<String, String>> o2) {
					String a = o1.getValue().get("WL_PRI");
					String b = o2.getValue().get("WL_PRI");
					int x = 0,y = 0;
					try{
						if(a!=null && a.length()>0) x = Integer.parseInt(a);
					}catch(Exception e1){
					}
					try{
						if(b!=null && b.length()>0) y = Integer.parseInt(b);
					}catch(Exception e1){
					}
					int x1 = Integer.compare(x, y);
					if(x1 == 0){//如果优先级相同，需要使用key进行再排序
						return Integer.compare(o1.getKey(),o2.getKey());
					}else{//优先级倒序排序
						return 0 - x1;
					}
				}
			});
			
			for(Map.Entry<Integer, Map<String, String>> entry : noSenseConfigMap.entrySet()){
				if(entry.getKey()!=null && entry.getValue() != null && !entry.getValue().isEmpty())
					queue.offer(entry);
			}//按优先级的列表
			Set<Integer> supportContractTypes = new LinkedHashSet<Integer>();
			Set<Integer> notSupportContractTypes = new LinkedHashSet<Integer>();
			Map.Entry<Integer, Map<String, String>> entry;
			// allMap keeps the polled order, so the contract type list sent to the cloud is in
			// priority order, e.g. "9,1,3".
			Map<Integer, Map<String, String>> allMap = new LinkedHashMap<Integer, Map<String,String>>(); 
			while((entry = queue.poll()) != null){
				allMap.put(entry.getKey(), entry.getValue());
				// Methods with WL_SCA or WL_CCA equal to YES_STR need a contract signed for the
				// plate; all others are kept without that check.
				String a = entry.getValue().get("WL_SCA");
				if(a!=null && Constants.YES_STR.equals(a)){
					supportContractTypes.add(entry.getKey());
				}else{
					a = entry.getValue().get("WL_CCA");
					if(a!=null && Constants.YES_STR.equals(a)){
						supportContractTypes.add(entry.getKey());
					}else{
						notSupportContractTypes.add(entry.getKey());
					}
				}
			}
			if(allMap.isEmpty()){
				return true;
			}
			boolean hasSupportContractTypes = false;
			// Contract types the plate has signed are removed from the required set and set
			// hasSupportContractTypes. Any required type left unsigned is then dropped from
			// allMap. For example, required {1, 9} with only 9 signed removes 1 and sets the flag.
			if(supportContractTypes != null && !supportContractTypes.isEmpty()){
				//去掉该车牌未签约的签约类支付方式
				final String contractTypeKey = "contract_type";
				CommonDaoService daoService = (CommonDaoService)ServiceUtil.getServiceContext().getService(CommonDaoService.class);
				List<Map<String, Object>> list = daoService.selectList(new SearchParam(daoService.getTableName(CarparkSenselessPay.class)).setQueryFields(new String[]{"DISTINCT "+contractTypeKey}).addEQ("plate_number", plate),null);
				if(list!=null && !list.isEmpty()){
					for(Map<String, Object> map : list){
						Integer contractType =  (Integer)map.get(contractTypeKey);
						if(contractType !=null && supportContractTypes.contains(contractType)){
							hasSupportContractTypes = true;
							supportContractTypes.remove(contractType);
						}
					}
				}
				if(!supportContractTypes.isEmpty()){
					for(Integer a: supportContractTypes)
						allMap.remove(a);
				}
			}
			// If no method survives the contract check, the filter ends here.
			if(allMap.isEmpty()){
				return true;
			}
			//仅有一种支付方式时取其名称
			Iterator<Map.Entry<Integer, Map<String, String>>> iterator = allMap.entrySet().iterator();
			String payName = "";
			if(allMap.size()==1 && iterator.hasNext()){
				entry = iterator.next();
				Map<String, String> payConfig = entry.getValue();
				String a = payConfig.get("WL_NAM");
				if(a!=null && a.length()>0)
					payName = a;
			}
			StringBuilder contractTypes = new StringBuilder(64);
			for(Integer v : allMap.keySet()){
				if(contractTypes.length()>0) contractTypes.append(',');
				contractTypes.append(v.toString());
			}
			if(contractTypes.length() == 0){
				return true;
			}
			//尝试进行无感支付操作
			ApplicationService applicationService = (ApplicationService) ServiceUtil.getServiceContext().getService(ApplicationService.class);
			Map<String, Object> resultMap = null;
			try{
				// The paying notice is shown only on a PROCESSING run. It uses the method name
				// alone if that name already contains the word for payment, and otherwise adds the
				// senseless-pay suffix. It ends with an in-progress suffix when a signed contract
				// exists and a checking suffix when not. Display errors are ignored.
				if(session.getSessionState() == PassSession.SessionState.PROCESSING){
					try{
						DisplayVoiceService displayVoiceService = (DisplayVoiceService) ServiceUtil.getServiceContext().getService(DisplayVoiceService.class);
						String txt;
						if(payName.length()>0 && payName.indexOf("支付") != -1){
							txt = payName;
						}else{
							txt = payName+"无感支付";
						}
						displayVoiceService.displaySenselessPaying(session.getPassChannel(),plate, hasSupportContractTypes?txt+"中...":txt+"检测中...");
					}catch(Exception e1){
					}
				}
				// This guards against re-entry while the cloud call runs; the finally block clears
				// it on every exit.
				session.setAttribute("PASS_NOSENSE_PLAYING", Boolean.TRUE);
				long bxMills = ServiceUtil.getServiceContext().currentTimeMillis();
				resultMap = applicationService.doSenselessPay(plate, contractTypes.toString(), session);
				long deductCostMills = ServiceUtil.getServiceContext().currentTimeMillis() - bxMills;
				// Only a RETURN_CODE of SUCCESS counts as paid. In that case RETURN_VALUE holds
				// the payment record as JSON; otherwise it holds the failure reason.
				String RETURN_CODE = (String)resultMap.get("RETURN_CODE");
				String RETURN_VALUE =  (String)resultMap.get("RETURN_VALUE");
				if("SUCCESS".equals(RETURN_CODE)){
					CarparkPassSelfPay sefPay = GsonBuilder.create().fromJson(RETURN_VALUE, CarparkPassSelfPay.class);
					// This follows the same recalculation as the ETC path: earlier payments plus
					// this one, already-paid raised to at least the sum of the earlier amounts,
					// and the cost's already-paid set to this payment plus that total.
					List<CarparkPassSelfPay> selfPayList = new ArrayList<CarparkPassSelfPay>();
					List<CarparkPassSelfPay> alreadyPaidList  = cost.getAlreadyPaidList();
					if(alreadyPaidList != null && !alreadyPaidList.isEmpty()){
						selfPayList.addAll(alreadyPaidList);
					}
					selfPayList.add(sefPay);
					int lastIndex = selfPayList.size() - 1;
					CarparkPassSelfPay selfPay = selfPayList.get(lastIndex).clone();
					BigDecimal paidTotal = Constants.MONEY_ZERO;
					for(int i = 0;i < lastIndex;i++){
						CarparkPassSelfPay p = selfPayList.get(i);
						if(p.getPaid_amount() != null){
							paidTotal = paidTotal.add(p.getPaid_amount());
						}
					}
					if(selfPay.getAlready_paid() == null || selfPay.getAlready_paid().doubleValue() < paidTotal.doubleValue()) selfPay.setAlready_paid(paidTotal);
					cost = new Cost();
					cost.setShouldCharged(selfPay.getShould_charge());
					cost.setPeriod_multi_start(selfPay.getPeriod_multi_start());
					cost.setPeriod_multi_received(selfPay.getPeriod_multi_received());
					cost.setPeriod_multi_free(selfPay.getPeriod_multi_free());
					cost.setNext_period_multi_start(selfPay.getNext_period_multi_start());
					cost.setNext_period_multi_cur(selfPay.getNext_period_multi_cur());
					cost.setDiscountMoney(selfPay.getDiscount_money());
					cost.setCharge_start_time(selfPay.getCharge_start_time());
					cost.setChargeTimeMinutes(selfPay.getCharge_time_length());
					cost.setChargeDetail(new HashMap<String, Object>());
					BigDecimal money = selfPay.getPaid_amount();
					if(selfPay.getAlready_paid()!=null && selfPay.getAlready_paid().doubleValue()>0){
						money = money.add(selfPay.getAlready_paid());
					}
					cost.setAlready_paid(money);
					cost.setAlready_paid_method(selfPay.getPaid_method());
					cost.setAlready_paid_scene(selfPay.getPay_scene());
					cost.setAlready_paid_time(selfPay.getPaid_time());
					cost.setAlready_paid_charge_org(selfPay.getCharge_org());
					cost.setAlreadyPaidList(selfPayList);
					cost.setCash(cost.getActualCharge());
					{//根据支付结果中的优惠信息查询优惠记录
						List<CarparkPassDiscount> discountList  = new LinkedList<CarparkPassDiscount>();
						try{
							// Discount records are looked up only when the result carries discount
							// JSON and a positive discount money. Entries without an id are
							// ignored, and each discount number maps to its JSON amount, with a
							// null amount read as zero.
							if(selfPay.getDiscounts_json() != null && selfPay.getDiscounts_json().length()>0 && cost.getDiscountMoney() != null && cost.getDiscountMoney().doubleValue()>0){
								//解析优惠信息
								JsonListType<CarparkPassDiscount> jsonListType = new JsonListType<CarparkPassDiscount>(CarparkPassDiscount.class); 
								List<CarparkPassDiscount> discountListOrder = GsonBuilder.create().fromJson(selfPay.getDiscounts_json(), jsonListType);
								if(discountListOrder !=null && !discountListOrder.isEmpty()){//发起优惠信息查询
									Map<String, BigDecimal> disNosMap = null;
									for(CarparkPassDiscount d : discountListOrder){
										if(d.getId() != null){
											if(disNosMap == null)
												disNosMap = new HashMap<String, BigDecimal>();
											disNosMap.put(d.getDiscount_no(), d.getDiscount_amount() == null?Cost.ZERO:d.getDiscount_amount());
										}
									}
									if(disNosMap != null && !disNosMap.isEmpty()){
										List<CarparkDiscountRecord> discountRecordList = null;
										SearchParam sp = new SearchParam();
										// A single discount number uses an equality condition and
										// several use an IN list. Matches are further limited to
										// the payment's entry time, passport number and medium
										// type.
										if(disNosMap.size() == 1){
											sp.addEQ("discount_no", ServiceUtil.getFirstElement(disNosMap.keySet()));
										}else{
											sp.addINList("discount_no", disNosMap.keySet());
										}
										sp.addEQ("enter_time", sefPay.getEnter_time()).addEQ("passport_number", sefPay.getPassport_number()).addEQ("medium_type", sefPay.getMedium_type());
										CommonDaoService commonDaoService = (CommonDaoService)ServiceUtil.getServiceContext().getService(CommonDaoService.class);
										discountRecordList = commonDaoService.selectList(sp, CarparkDiscountRecord.class, null);
										if(discountRecordList  != null && !discountRecordList.isEmpty()){
											// Each record found takes the JSON amount for its
											// number, or zero when there is none. Any error in
											// this block is logged, and the discount list is kept
											// as collected so far, which may be empty.
											for(CarparkDiscountRecord d : discountRecordList){
												d.setDiscount_amount(Cost.ZERO);
												BigDecimal discountAmount = disNosMap.get(d.getDiscount_no());
												if(discountAmount !=null){
													d.setDiscount_amount(discountAmount);
												}
												discountList.add(d);
											}
										}
									}
								}
							}
						}catch(Exception e2){
							ServiceLog.getLog().error(e2.getMessage(),e2);
						}
						cost.setDiscountList(discountList);
					}
					{//计算计费金额
						// The split between balance and cash works as in the ETC path, using the
						// passport type read earlier in this method.
						BigDecimal actualCharge = cost.getActualCharge();
						//通行证类型为1时，余额足够则从余额扣除
						if(passportType.getPass_type()==1){
							if(session.getPassport().getBalance() != null && session.getPassport().getBalance().doubleValue() >= actualCharge.doubleValue()){ 
								cost.setDeduct_money(actualCharge);
								cost.setCash(Cost.ZERO);
							}else{
								//付现金
								cost.setCash(actualCharge);
								cost.setDeduct_money(Cost.ZERO);
							}
						}else{
							cost.setCash(actualCharge);
							cost.setDeduct_money(Cost.ZERO);
						}
					}
					session.setAttribute("pass_cost", cost);
					StringBuilder sbr = new StringBuilder();
					Map<String, String> noSensePayConfig = null;
					// The notice name comes from the allMap entry for the payment's charge org,
					// where orgs 9 and 1 both prefer entry 9 and then entry 1. Failing that it
					// comes from the charge-org map, then the pay-method map, and is otherwise
					// empty.
					if(sefPay.getCharge_org()!=null){
						if(sefPay.getCharge_org() == 9 || sefPay.getCharge_org() == 1){
							noSensePayConfig = allMap.get(9);
							if(noSensePayConfig == null){
								noSensePayConfig = allMap.get(1);
							}
						}else{
							noSensePayConfig = allMap.get(sefPay.getCharge_org());
						}
					}
					String payMethodName = null;
					if(noSensePayConfig!=null)
						payMethodName = noSensePayConfig.get("WL_NAM");
					if(payMethodName == null || payMethodName.length() == 0){
						payMethodName = (String)ServiceUtil.getServiceContext().getDBConfigCache().getChargeOrgMap().get(sefPay.getCharge_org());
						if(payMethodName == null || payMethodName.length() == 0){
							payMethodName = (String)ServiceUtil.getServiceContext().getDBConfigCache().getPayMethodMap().get(sefPay.getPaid_method());
						}
					}
					if(payMethodName==null) payMethodName = "";
					sbr.append(payMethodName);
					// The senseless-pay suffix is added only when the name lacks the word for
					// payment.
					if(payMethodName.indexOf("支付") == -1) sbr.append("无感支付");
					sbr.append("成功");
					if(sefPay.getPaid_amount()!=null)sbr.append("，支付金额：").append(sefPay.getPaid_amount()).append("元");
					if(sefPay.getPaid_time()!=null)sbr.append("，支付时间：").append(new SimpleDateFormat("yy年MM月dd日 HH:mm:ss").format(sefPay.getPaid_time()));
					if(sefPay.getPlate_number()!=null && sefPay.getPlate_number().length()>4)sbr.append("，支付车牌：").append(sefPay.getPlate_number());
					ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(new InformationEvent(session,sbr.toString(),1,10000));
					try{
						ServiceLog.getLog().info(new StringBuilder().append("无感支付成功，订单号:").append(sefPay.getCloud_order_no()).append(", 车牌: ").append(sefPay.getPlate_number()==null?"":sefPay.getPlate_number()).append(", 扣费耗时: ").append(deductCostMills).append("毫秒").toString());
					}catch(Exception e2){}
					// This completes a waiting session when nothing remains to pay, and returns
					// true whether or not cash remains.
					checkIsConfirmSession(session, cost, sefPay);
					return true;
				}else{
					// A failure is shown as a level-4 information event only when the plate has a
					// signed contract; for unsigned plates the failure is only logged.
					if(hasSupportContractTypes){
						StringBuilder sbr = new StringBuilder();
						sbr.append(new StringBuilder().append("车牌: ").append(plate).append("无感支付失败！原因: ").append(RETURN_VALUE).toString());
						ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(new InformationEvent(session,sbr.toString(),4,10000));
					}
					ServiceLog.getLog().info(new StringBuilder().append("车牌: ").append(plate).append("无感支付失败！原因: ").append(RETURN_VALUE).toString());
				}
			}catch(Exception e1){
				// Exceptions during the cloud call or its recalculation are logged with the plate,
				// and the filter skips further payment.
				ServiceLog.getLog().warn(new StringBuilder().append("车牌: ").append(plate).append(" 进行无感支付异常!  ").append(e1.getMessage()).toString());
				return true;
			}finally{
				session.removeAttribute("PASS_NOSENSE_PLAYING");
			}
		}
		// Reached after a failed cloud result; the session continues with pass_cost unchanged.
		return true;
	}

}
