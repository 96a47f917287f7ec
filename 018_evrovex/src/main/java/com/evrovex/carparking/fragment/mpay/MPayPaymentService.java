/*
 * Registers the MPay payment channel with the carpark payment service and keeps its state for pass
 * sessions. init runs once: it registers the payment, resumes status checks for open orders,
 * schedules a purge of old order and fee-query rows, registers the web action and, for host_use 2
 * or 3, seeds default strategy rows. After that, PlayCostEvent handling and direct calls go
 * through displayMpayMPCQrCode, which reuses the newest QR code cached on the session or asks
 * MPayPayment for a new one. The QR codes are kept in a per-session list, and every method that
 * reads or changes that list locks on the list.
 */
package com.evrovex.carparking.fragment.mpay;

import com.brasavo.carpark.ChannelArea;
import com.brasavo.carpark.Constants;
import com.brasavo.carpark.DBConfigCache;
import com.brasavo.carpark.PassSession;
import com.brasavo.carpark.charge.Cost;
import com.brasavo.carpark.dto.CarparkAppPayOrder;
import com.brasavo.carpark.dto.CarparkChannel;
import com.brasavo.carpark.dto.CarparkPassportType;
import com.brasavo.carpark.dto.CarparkQueryFee;
import com.brasavo.carpark.dto.CarparkStrategy;
import com.brasavo.carpark.equipment.Equipment;
import com.brasavo.carpark.equipment.EquipmentAction;
import com.brasavo.carpark.equipment.driver.WlykLaneDisplayAction;
import com.brasavo.carpark.event.CarparkEvent;
import com.brasavo.carpark.event.CarparkEventListener;
import com.brasavo.carpark.event.app.PlayCostEvent;
import com.brasavo.carpark.http.AsyncHttpClient;
import com.brasavo.carpark.http.OKHttpSharedManager;
import com.brasavo.carpark.http.OKHttpUtil;
import com.brasavo.carpark.http.OkHttpAsyncHttpClient;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.carpark.payment.CarparkPayment;
import com.brasavo.carpark.payment.PaymentConfig;
import com.brasavo.carpark.service.CarparkPaymentService;
import com.brasavo.carpark.service.ServiceContext;
import com.brasavo.framework.JobTask;
import com.brasavo.framework.KeyValueEntry;
import com.brasavo.framework.dao.CommonDaoService;
import com.brasavo.framework.dao.CommonParam;
import com.brasavo.framework.dao.SearchParam;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class MPayPaymentService implements CarparkEventListener{
	
	/**
	 * Set by init, so getInstance returns null until init has run on some instance.
	 */
	private static MPayPaymentService instance;
	public static MPayPaymentService getInstance(){
		return instance;
	}
	
	public MPayPaymentService(){
		
	}
	
	/**
	 * Only the first call does anything: the inited flag is checked, then checked again under the
	 * lock, so racing callers return early. Everything below runs once per instance, in order.
	 */
	public void init(ServiceContext ctx) {
		if(inited) return;
		synchronized (this) {
			if(inited) return;
			inited = true;
		}
		// Assigned after inited is set, so getInstance still returns null while the first init is
		// running.
		instance = this;
		CarparkPaymentService carparkPaymentService = ctx.getService(CarparkPaymentService.class);
		MPayPayment mpayPayment = new MPayPayment();
		// Puts the payment into the shared map under its own channel type, so any earlier entry
		// with the same key is replaced.
		carparkPaymentService.getCarparkPaymentMap().put(mpayPayment.getPayChannelType(), mpayPayment);
		
		ctx.getCarparkEventListenerManager().registerParkingEventListener(this);
		{
			CommonDaoService commonDaoService = ServiceUtil.getServiceContext().getService(CommonDaoService.class);
			// Reloads orders created within the last 24 days (TimeUnit.DAYS, not hours) with
			// pay_channel_type 151 and order_state at most 1, so status polling resumes after a
			// restart.
			List<CarparkAppPayOrder> orderList = commonDaoService.selectList(new SearchParam()
					.addGTE("created_time", new Date(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(24)))
					.addEQ("pay_channel_type", 151)
					.addLTE("order_state", 1), CarparkAppPayOrder.class, null);
			if(orderList != null && !orderList.isEmpty()){
				for(CarparkAppPayOrder order : orderList){
					// Each order goes to the lazily created status executor; the null and 10000L
					// arguments are passed through unchanged.
					getMPayOrderStatusExecutor().submit(order, null, 10000L);
				}
			}
		}
		// Runs 10 seconds after init, off the init path. It deletes app pay orders and fee queries
		// older than 90 days, judged by created_time and query_time respectively.
		ctx.delay(new JobTask() {
			@Override
			protected void doRun() throws Exception {
				CommonDaoService commonDaoService = ServiceUtil.getServiceContext().getService(CommonDaoService.class);
				commonDaoService.delete(new SearchParam(commonDaoService.getTableName(CarparkAppPayOrder.class))
						.addLT("created_time", new Date(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(90))));
				commonDaoService.delete(new SearchParam(commonDaoService.getTableName(CarparkQueryFee.class))
						.addLT("query_time", new Date(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(90))));
			}
		}, 10, TimeUnit.SECONDS);
		
		ctx.getWebContext().getRequestActionManager().registerAction(MPayPaymentManageWebAction.class);
		
		// Strategy seeding below runs only when the local config host_use is 2 or 3.
		if(ServiceUtil.getServiceContext().getCarparkLocalConfig().getHost_use() == 3
				|| ServiceUtil.getServiceContext().getCarparkLocalConfig().getHost_use() == 2){
			
			{
			// Exit channels are those whose ChannelArea has a non-empty exit area list. The list
			// stays null when no channel qualifies, and the whole seeding block is then skipped.
			List<String> exitChannelNos = null;
			Map<String, CarparkChannel> channelMap = ctx.getDBConfigCache().getChannelsMap();
			if(channelMap != null){
				for(String channelNo : channelMap.keySet()){
					ChannelArea cha = ctx.getDBConfigCache().getChannelAreas().get(channelNo);
					if(cha != null && cha.getExitAreas() != null && !cha.getExitAreas().isEmpty()){
						if(exitChannelNos == null){
							exitChannelNos = new LinkedList<String>();
						}
						exitChannelNos.add(channelNo);
					}
				}
			}
			if(exitChannelNos != null && !exitChannelNos.isEmpty()){
				CommonDaoService commonDaoService = ServiceUtil.getServiceContext().getService(CommonDaoService.class);
				
				SearchParam sp;
				
				Set<String> hSet;
				List<CarparkStrategy> sList;
				
				
				sp = new SearchParam();
				sp.addEQ("strategy_name", "CHANNEL_OLD_CONFIRM_HANDLE_WHEN_NEWCAR");
				sp.addEQ("carpark_id", ctx.getCarparkId());
				// A single channel uses an equality filter and several channels use an IN list.
				// The same pattern is repeated for the second query below.
				if(exitChannelNos.size() == 1){
					sp.addEQ("channel_no", exitChannelNos.get(0));
				}else{
					sp.addINList("channel_no", exitChannelNos);
				}
				// hSet starts as all exit channels, and channels that already have a row are
				// removed from it. For example, with exits A, B and C and an existing row for B,
				// rows are inserted only for A and C, so existing values are never overwritten.
				hSet = new HashSet<String>(exitChannelNos);
				
				sList = commonDaoService.selectList(sp, CarparkStrategy.class, null);
				if(sList != null && !sList.isEmpty()){
					for(CarparkStrategy s : sList){
						hSet.remove(s.getChannel_no());
					}
				}
				if(!hSet.isEmpty()){
					for(String channelNo : hSet){
						CarparkStrategy s = new CarparkStrategy();
						s.setCreated_time(ServiceUtil.getNow());
						s.setId(commonDaoService.getSequece("ck_common_seq"));
						s.setLast_updated_time(s.getCreated_time());
						s.setProject_id(ServiceUtil.getServiceContext().getProjectId());
						s.setStrategy_value(Constants.YES_STR);
						s.setCarpark_id(ServiceUtil.getServiceContext().getCarparkId());
						s.setStrategy_name("CHANNEL_OLD_CONFIRM_HANDLE_WHEN_NEWCAR");
						
						s.setArea_no("");
						
						s.setChannel_no(channelNo);
						s.setPassport_type_no("");
						s.setCar_type_no("");
						
						commonDaoService.insert(s);
					}
				}
				
				// Picks the first passport type whose number, pass type and multi-car flag are all
				// 0. With several matches, the map's iteration order decides which one is used;
				// with none, the second strategy is not seeded.
				CarparkPassportType tempType = null;
				Map<String, CarparkPassportType> typeMap = ctx.getDBConfigCache().getPassportTypeMap();
				if(typeMap != null && !typeMap.isEmpty()){
					for(CarparkPassportType t : typeMap.values()){
						if(t.getPassport_type_number() != null && t.getPass_type() != null && t.getUse_muti_car() != null 
								&& t.getPassport_type_number().intValue() == 0 && t.getPass_type().intValue() == 0 && t.getUse_muti_car().intValue() ==0){
							tempType = t;
							break;
						}
					}
				}
				if(tempType != null){
					// The same set is reused: it is refilled with all exit channels before the
					// second existence check.
					hSet.clear();
					hSet.addAll(exitChannelNos);
					
					sp = new SearchParam();
					sp.addEQ("strategy_name", "CHANNEL_PASSTYPE_PASS_0");
					sp.addEQ("carpark_id", ctx.getCarparkId());
					sp.addEQ("passport_type_no", tempType.getPassport_type_no());
					if(exitChannelNos.size() == 1){
						sp.addEQ("channel_no", exitChannelNos.get(0));
					}else{
						sp.addINList("channel_no", exitChannelNos);
					}
					sList = commonDaoService.selectList(sp, CarparkStrategy.class, null);
					if(sList != null && !sList.isEmpty()){
						for(CarparkStrategy s : sList){
							hSet.remove(s.getChannel_no());
						}
					}
					if(!hSet.isEmpty()){
						for(String channelNo : hSet){
							CarparkStrategy s = new CarparkStrategy();
							s.setCreated_time(ServiceUtil.getNow());
							s.setId(commonDaoService.getSequece("ck_common_seq"));
							s.setLast_updated_time(s.getCreated_time());
							s.setProject_id(ServiceUtil.getServiceContext().getProjectId());
							// Unlike the first strategy, which stores Constants.YES_STR, this one
							// stores the literal "1".
							s.setStrategy_value("1");
							s.setCarpark_id(ServiceUtil.getServiceContext().getCarparkId());
							s.setStrategy_name("CHANNEL_PASSTYPE_PASS_0");
							
							s.setArea_no("");
							
							s.setChannel_no(channelNo);
							s.setPassport_type_no(tempType.getPassport_type_no());
							s.setCar_type_no("");
							
							commonDaoService.insert(s);
						}
					}
				}
			}
		}
			
			{
				CommonDaoService commonDaoService = ServiceUtil.getServiceContext().getService(CommonDaoService.class);
				
				CarparkStrategy s;
				
				// Carpark-wide defaults are inserted only when no row with that name exists for
				// the carpark. An existing value, even one edited later, is left untouched.
				s = commonDaoService.selectOne(new SearchParam().addEQ("strategy_name", "SYSTEM_CURRENCY_FORMAT")
						.addEQ("carpark_id", ctx.getCarparkId()), CarparkStrategy.class);
				if(s == null){
					s = new CarparkStrategy();
					s.setCreated_time(ServiceUtil.getNow());
					s.setId(commonDaoService.getSequece("ck_common_seq"));
					s.setLast_updated_time(s.getCreated_time());
					s.setProject_id(ServiceUtil.getServiceContext().getProjectId());
					s.setStrategy_value("MYR");
					s.setCarpark_id(ServiceUtil.getServiceContext().getCarparkId());
					s.setStrategy_name("SYSTEM_CURRENCY_FORMAT");
					
					s.setArea_no("");
					
					s.setChannel_no("");
					s.setPassport_type_no("");
					s.setCar_type_no("");
					
					commonDaoService.insert(s);
				}
				
				s = commonDaoService.selectOne(new SearchParam().addEQ("strategy_name", "ONESPACE_MUTICARS")
						.addEQ("carpark_id", ctx.getCarparkId()), CarparkStrategy.class);
				if(s == null){
					s = new CarparkStrategy();
					s.setCreated_time(ServiceUtil.getNow());
					s.setId(commonDaoService.getSequece("ck_common_seq"));
					s.setLast_updated_time(s.getCreated_time());
					s.setProject_id(ServiceUtil.getServiceContext().getProjectId());
					s.setStrategy_value("2");
					s.setCarpark_id(ServiceUtil.getServiceContext().getCarparkId());
					s.setStrategy_name("ONESPACE_MUTICARS");
					
					s.setArea_no("");
					
					s.setChannel_no("");
					s.setPassport_type_no("");
					s.setCar_type_no("");
					
					commonDaoService.insert(s);
				}
			}
		}
	}
	
	/**
	 * Upserts channel-scoped strategy rows, that is, rows whose area, passport type and car type
	 * columns are all empty strings. A null or empty map does nothing.
	 */
	public void save(String channeNo, Map<String, String> valueMap){
		if(valueMap == null || valueMap.isEmpty()){
			return;
		}
		CommonDaoService commonDaoService = ServiceUtil.getServiceContext().getService(CommonDaoService.class);
		Integer carpark_id = ServiceUtil.getServiceContext().getCarparkId();
		SearchParam sp = new SearchParam().addEQ("area_no", "").addEQ("channel_no", channeNo)
				.addEQ("passport_type_no", "").addEQ("car_type_no", "")
				.addEQ("carpark_id", carpark_id);
		if(valueMap.size() == 1){
			// With one key, equality on that name is used; otherwise the query takes the whole key
			// set as an IN list.
			sp.addEQ("strategy_name", ServiceUtil.getFirstElement(valueMap.keySet()));
		}else{
			sp.addINList("strategy_name", valueMap.keySet());
		}
		List<CarparkStrategy> slist = commonDaoService.selectList(sp, CarparkStrategy.class, null);
		// Keyed by strategy name. If several stored rows share a name, the last one returned wins
		// and is the only one updated.
		Map<String, CarparkStrategy> listMap = new HashMap<String, CarparkStrategy>();
		if(slist != null && !slist.isEmpty()){
			for(CarparkStrategy s : slist){
				listMap.put(s.getStrategy_name(), s);
			}
		}
		for(Map.Entry<String, String> entry : valueMap.entrySet()){
			String value = entry.getValue();
			// Null values are stored as empty strings. They are also compared as empty strings, so
			// a null value leaves an existing empty row unchanged.
			if(value == null){
				value = "";
			}
			CarparkStrategy s = listMap.get(entry.getKey());
			if(s == null){
				s = new CarparkStrategy();
				s.setCreated_time(ServiceUtil.getNow());
				s.setId(commonDaoService.getSequece("ck_common_seq"));
				s.setLast_updated_time(s.getCreated_time());
				s.setProject_id(ServiceUtil.getServiceContext().getProjectId());
				s.setStrategy_value(value);
				s.setCarpark_id(ServiceUtil.getServiceContext().getCarparkId());
				s.setStrategy_name(entry.getKey());
				
				s.setArea_no("");
				
				s.setChannel_no(channeNo);
				s.setPassport_type_no("");
				s.setCar_type_no("");
				
				commonDaoService.insert(s);
			}else{
				// Writes only on change, and sets last_updated_time with it. For example, with
				// {a:"1", b:null}, where a already holds "1" and b has no row, a is skipped and b
				// is inserted with "".
				if(!value.equals(s.getStrategy_value())){
					CommonParam c = new CommonParam(commonDaoService.getTableName(CarparkStrategy.class));
					c.addEQ("id", s.getId());
					c.addUpdate("strategy_value", value);
					c.addUpdate("last_updated_time", ServiceUtil.getNow());
				
					commonDaoService.update(c);
				}
			}
		}
	}
	
	/**
	 * Builds MPayConfig from the cached strategy values. Connection fields default to "" and the
	 * two enable flags default to Constants.NO_STR.
	 */
	public MPayConfig findMPayConfig(){
		Map<String, String> configMap = new HashMap<String, String>();
		DBConfigCache dbCache = ServiceUtil.getServiceContext().getDBConfigCache();
		String v = dbCache.getCarparkStrategyValue("mpay_paypment_baseurl");
		configMap.put("mpay_paypment_baseurl", v == null ? "" :v);
		v = dbCache.getCarparkStrategyValue("mpay_paypment_tid");
		configMap.put("mpay_paypment_tid", v == null ? "" :v);
		v = dbCache.getCarparkStrategyValue("mpay_paypment_UUID");
		configMap.put("mpay_paypment_UUID", v == null ? "" :v);
		v = dbCache.getCarparkStrategyValue("mpay_paypment_project_key");
		configMap.put("mpay_paypment_project_key", v == null ? "" :v);
		
		v = dbCache.getCarparkStrategyValue("mpay_paypment_cpc_pay_code_enable");
		configMap.put("mpay_paypment_cpc_pay_code_enable", v == null ? Constants.NO_STR :v);
		
		v = dbCache.getCarparkStrategyValue("mpay_paypment_mpc_dyn_qr_enable");
		configMap.put("mpay_paypment_mpc_dyn_qr_enable", v == null ? Constants.NO_STR :v);
		
		// v still holds the dynamic-QR flag read just above, so moving the reads would change this
		// test. Only when that flag is "2" are per-lane entries added: each channel whose
		// mpay_paypment_mpc_qr_lane equals YES_STR gets the key "mpc_lane_" plus the channel
		// number.
		if("2".equals(v)){
			Map<String, CarparkChannel> channelMap = dbCache.getChannelsMap();
			if(channelMap != null){
				for(String channelNo : channelMap.keySet()){
					String enable = dbCache.getChannelStrategyValue(channelNo, "mpay_paypment_mpc_qr_lane");
					if(Constants.YES_STR.equals(enable)){
						configMap.put("mpc_lane_" + channelNo, enable);
					}
				}
			}
		}
		
		return new MPayConfig(configMap);
	}
	
	private volatile boolean inited = false;
	private AsyncHttpClient asyncHttpClient;
	private MPayOrderStatusExecutor mpayOrderStatusExecutor;
	
	@Override
	public int[] getIntestEventId() {
		// Subscribes to event id 9212. handleEvent still ignores any event that is not a
		// PlayCostEvent.
		return new int[]{9212};
	}

	@Override
	public void handleEvent(CarparkEvent<?> event) throws Exception {
		if(event instanceof PlayCostEvent){
			PlayCostEvent playCostEvent = (PlayCostEvent)event;
			// The event path requests asynchronous QR ordering and does not report failure when
			// getting the QR fails.
			displayMpayMPCQrCode(playCostEvent.getPassSession(), true, false);
		}
	}
	
	/**
	 * Shows a pending QR code on the session's lane displays. It acts only while the session is
	 * OPEN_DIALOG or WAIT_PAY and is still the channel's current handled session, so a stale
	 * session never draws over a newer vehicle.
	 */
	public void displayQrCode(PassSession session, MPayMPCQrCode qrCode){
		try{
			if(qrCode == null || qrCode.getStatus() != MPayMPCQrCode.STATUS_PENDING || qrCode.getQr_code() == null || qrCode.getQr_code().isEmpty()){
				return;
			}
			
			if(session.getSessionState() != PassSession.SessionState.OPEN_DIALOG && session.getSessionState() != PassSession.SessionState.WAIT_PAY){
				return;
			}
			
			if(session.getPassChannel().getCurrentHandleSession() != session){
				return;
			}
			
			List<Equipment> list = session.getPassChannel().getEquipmentList(10);
			if(list == null || list.isEmpty() ){
				return;
			}
			
			// The first display line is "RM" followed by the amount's string form, for example
			// "RM5.00" for an amount of 5.00.
			String line1 = "RM" + qrCode.getPayAmount();
			
			// Every equipment of type 10 whose action is a WlykLaneDisplayAction receives the
			// code, keyed by the session id, with 300 passed as the display argument. Any
			// Throwable is caught here and does not reach the caller.
			for(Equipment eq : list){
				EquipmentAction eAction = eq.getEquipmentAction();
				if(!(eAction instanceof WlykLaneDisplayAction)){
					continue;
				}
				((WlykLaneDisplayAction) eAction).displayDuitNowQrCode(String.valueOf(session.getSessionId()), 300, qrCode.getQr_code(),
						line1, session.getPassPlate(), qrCode.getBank_logo_data());
			}
		}catch(Throwable e){
			
		}
		
	}
	/**
	 * Decides whether a new QR order is needed. It returns early unless the session has a positive
	 * cash cost and a pass time, is open or waiting for payment, has no car-left event, and has
	 * passport, car type and passport type set. The channel's dynamic-QR payment must also be an
	 * MPayPayment with an MPayConfig, and no scan-code or no-sense playback flag may be set.
	 */
	public void displayMpayMPCQrCode(PassSession session, boolean async, boolean showFailWhenGetQrError){
		if(session == null){
			return;
		}
		Cost cost = (Cost) session.getAttribute("pass_cost");
		if(cost == null){
			return;
		}
		Date passTime = (Date) session.getAttribute("passTime");
		if(passTime == null){
			return;
		}
		BigDecimal money = cost.getCash();
		if(money == null || money.doubleValue() <= 0){
			return;
		}
		if (session.getSessionState() != PassSession.SessionState.OPEN_DIALOG && session.getSessionState() != PassSession.SessionState.WAIT_PAY) {
			return;
		}
		if(session.getCarLeftEvent() != null){
			return;
		}
		if(session.getPassport() == null){
			return;
		}
		if(session.getCarType() == null){
			return;
		}
		if(session.getPassportType() == null){
			return;
		}
		CarparkPaymentService carparkPaymentService = ServiceUtil.getServiceContext().getService(CarparkPaymentService.class);
		KeyValueEntry<CarparkPayment, PaymentConfig> kv = carparkPaymentService.findMPCDynQRPayment(session.getPassChannel().getChannelNo());
		if(kv == null || kv.getKey() == null || kv.getValue() == null){
			return;
		}
		if(!(kv.getKey() instanceof MPayPayment)){
			return;
		}
		if(!(kv.getValue() instanceof  MPayConfig)){
			return;
		}
		if(session.getAttribute("SCANCODE_PLAYING") != null
				|| session.getAttribute("PASS_NOSENSE_PLAYING") != null
				|| session.getAttribute("PASS_SCANCODE_PLAYING") != null
				|| session.getAttribute("PASS_SCANCODE_TASK") != null ){
			return;
		}
		
		{//判断屏是否正常
			// At least one WlykLaneDisplayAction on the type-10 equipment must report
			// isWorkingProperly; otherwise no QR is ordered at all.
			boolean eqWorkNormal = false;
			List<Equipment> list = session.getPassChannel().getEquipmentList(10);
			if(list != null && !list.isEmpty() ){
				for(Equipment eq : list){
					EquipmentAction eAction = eq.getEquipmentAction();
					if(!(eAction instanceof WlykLaneDisplayAction)){
						continue;
					}
					if(eAction.isWorkingProperly()){
						eqWorkNormal = true;
						break;
					}
				}
			}
			
			if(!eqWorkNormal){
				return;
			}
		}
		
		MPayMPCQrCode mpayMPCQrCode = findMPayMPCQrCode(session);
		if(mpayMPCQrCode != null){
			// The newest cached code is reused only if passport number, pass time, amount,
			// passport type and car type all match the session. Amounts are compared as doubles,
			// so 5.0 and 5.00 match even though BigDecimal.equals would treat them as different.
			if(mpayMPCQrCode.getPassTime() != null && mpayMPCQrCode.getPayAmount() != null && mpayMPCQrCode.getPassportNumber() != null && mpayMPCQrCode.getPassportTypeNo() != null && mpayMPCQrCode.getCarTypeNo() != null
					&& mpayMPCQrCode.getPassportNumber().equals(session.getPassport().getPassport_number())
					&& mpayMPCQrCode.getPassTime().getTime() == passTime.getTime()
					&& money.doubleValue() == mpayMPCQrCode.getPayAmount().doubleValue()
					&& mpayMPCQrCode.getPassportTypeNo().equals(session.getPassportType().getPassport_type_no())
					&& mpayMPCQrCode.getCarTypeNo().equals(session.getCarType().getCar_type_no())){
				// A matching code still being ordered, already paid, or pending with a non-empty
				// QR string stops here. A pending code with an empty QR string, any other status,
				// or any mismatch falls through to a new order.
				if(mpayMPCQrCode.getStatus() == MPayMPCQrCode.STATUS_ORDERING){//已经在请求支付二维码了
					return;
				}
				if(mpayMPCQrCode.getStatus() == MPayMPCQrCode.STATUS_PENDING){//支付二维码已经获取到了
					if(mpayMPCQrCode.getQr_code() != null && !mpayMPCQrCode.getQr_code().isEmpty()){
						displayQrCode(session, mpayMPCQrCode);
						return;
					}
				}
				if(mpayMPCQrCode.getStatus() == MPayMPCQrCode.STATUS_SUCCESS){//支付已经成功了
					return;
				}
			}
		}
		//走到这里说明需要重新去获取二维码
		((MPayPayment)kv.getKey()).doMPayMPCQrCodeOrder(session, (MPayConfig)kv.getValue(), async, showFailWhenGetQrError);
		
	}
	
	/**
	 * Lazily builds one client on first use, with a lock and a second check. It is derived from
	 * the shared OKHttpUtil client with a 10 s connect timeout and 15 s write and read timeouts,
	 * plus a pool and dispatcher from OKHttpSharedManager built with the arguments (1, 1 minute)
	 * and (5, 5).
	 */
	public AsyncHttpClient getAsyncHttpClient(){
		if(asyncHttpClient == null){
			synchronized (this) {
				if(asyncHttpClient == null){
					okhttp3.OkHttpClient.Builder okhttpBuidler = OKHttpUtil.getHttpClient().newBuilder()
							.connectTimeout(10000L, TimeUnit.MILLISECONDS)
							.writeTimeout(15000L, TimeUnit.MILLISECONDS)
							.readTimeout(15000L , TimeUnit.MILLISECONDS)
							.connectionPool(OKHttpSharedManager.createConnectionPool(1, 1L , TimeUnit.MINUTES))
							.dispatcher(OKHttpSharedManager.createDispatcher(5, 5));
					
					okhttp3.OkHttpClient okHttpClient = okhttpBuidler.build();
					asyncHttpClient = OkHttpAsyncHttpClient.newOkHttpAsyncHttpClient(okHttpClient);
				}
			}
		}
		return asyncHttpClient;
	}

	/**
	 * Lazily creates a single executor, with the same lock and second check as getAsyncHttpClient.
	 * init relies on it for resubmitting open orders.
	 */
	public MPayOrderStatusExecutor getMPayOrderStatusExecutor() {
		if(mpayOrderStatusExecutor == null){
			synchronized (this) {
				if(mpayOrderStatusExecutor == null){
					mpayOrderStatusExecutor = new MPayOrderStatusExecutor();
				}
			}
		}
		return mpayOrderStatusExecutor;
	}
	
	/**
	 * Session attribute under which the per-session QR code list is stored.
	 */
	private static final String ATTR_MPayMPCQrCodeList = "MPayMPCQrCodeList";
	
	/**
	 * Returns the most recently added code, the tail of the list, or null when no list exists or
	 * it is empty. It never creates the list.
	 */
	public MPayMPCQrCode findMPayMPCQrCode(PassSession session){
		if(session == null ){
			return null;
		}
		List<MPayMPCQrCode> list = getMPayMPCQrCode(session, false);
		if(list == null){
			return null;
		}
		synchronized (list) {
			if(list.isEmpty()){
				return null;
			}
			return list.get(list.size() - 1);
		}
	}
	
	/**
	 * With create set, the list is made under the session lock and the attribute is read again
	 * inside it, so concurrent callers end up with the same list. Without create, null is returned
	 * when absent.
	 */
	@SuppressWarnings("unchecked")
	private List<MPayMPCQrCode> getMPayMPCQrCode(PassSession session, boolean create){
		List<MPayMPCQrCode> list = (List<MPayMPCQrCode>)session.getAttribute(ATTR_MPayMPCQrCodeList);
		if(list == null && create){
			synchronized (session) {
				list = (List<MPayMPCQrCode>)session.getAttribute(ATTR_MPayMPCQrCodeList);
				if(list == null){
					list = new LinkedList<MPayMPCQrCode>();
					session.setAttribute(ATTR_MPayMPCQrCodeList, list);
				}
			}
		}
		return list;
	}
	
	/**
	 * Linear search under the list lock. The first code with an equal merchant transaction id
	 * wins; a null or empty id returns null.
	 */
	public MPayMPCQrCode findMPayMPCQrCodeByTransactionId(PassSession session,
			String merchant_transaction_id) {
		if(session == null || merchant_transaction_id == null || merchant_transaction_id.isEmpty()){
			return null;
		}
		List<MPayMPCQrCode> list = getMPayMPCQrCode(session, false);
		if(list == null){
			return null;
		}
		synchronized (list) {
			for(MPayMPCQrCode c : list){
				if(merchant_transaction_id.equals(c.getMerchant_transaction_id())){
					return c;
				}
			}
			return null;
		}
	}
	
	/**
	 * Creates the list if needed. It appends only if no element is equal to the code, so adding
	 * the same code twice keeps one entry, and the new code becomes what findMPayMPCQrCode
	 * returns.
	 */
	public void addMPayMPCQrCodeToSession(PassSession session, MPayMPCQrCode code){
		if(session == null || code == null){
			return;
		}
		List<MPayMPCQrCode> list = getMPayMPCQrCode(session, true);
		synchronized (list) {
			if(!list.contains(code)){
				list.add(code);
			}
		}
	}
	
	/**
	 * Removes the first element equal to the code. It does nothing when the session has no list
	 * yet.
	 */
	public void removeMPayMPCQrCodeFromSession(PassSession session, MPayMPCQrCode code){
		if(session == null || code == null){
			return;
		}
		List<MPayMPCQrCode> list = getMPayMPCQrCode(session, false);
		if(list == null){
			return;
		}
		synchronized (list) {
			list.remove(code);
		}
	}
	
	/**
	 * Removes only the first code whose transaction id matches, through the iterator so the list
	 * is not modified while a loop is walking it.
	 */
	public void removeMPayMPCQrCodeFromSession(PassSession session, String  merchant_transaction_id){
		if(session == null || merchant_transaction_id == null || merchant_transaction_id.isEmpty() ){
			return;
		}
		List<MPayMPCQrCode> list = getMPayMPCQrCode(session, false);
		if(list == null){
			return;
		}
		synchronized (list) {
			for(Iterator<MPayMPCQrCode> its = list.iterator(); its.hasNext();){
				MPayMPCQrCode c = its.next();
				if(merchant_transaction_id.equals(c.getMerchant_transaction_id())){
					its.remove();
					break;
				}
			}
		}
	}
	
	/**
	 * Empties the list but keeps the attribute, so later adds reuse the same list object.
	 */
	public void clearAllMPayMPCQrCodes(PassSession session){
		if(session == null){
			return;
		}
		List<MPayMPCQrCode> list = getMPayMPCQrCode(session, false);
		if(list == null){
			return;
		}
		synchronized (list) {
			if(!list.isEmpty()){
				list.clear();
			}
		}
	}
}
