package com.brasavo.carpark.service.impl.remote;
import com.brasavo.carpark.ChannelArea;
import com.brasavo.carpark.Constants;
import com.brasavo.carpark.JsonListType;
import com.brasavo.carpark.PassChannel;
import com.brasavo.carpark.RpcReomtecServiceFactory;
import com.brasavo.carpark.charge.Cost;
import com.brasavo.carpark.cloud.CloudResultResponse;
import com.brasavo.carpark.dto.CarparkArea;
import com.brasavo.carpark.dto.CarparkCarOwner;
import com.brasavo.carpark.dto.CarparkCarType;
import com.brasavo.carpark.dto.CarparkChannel;
import com.brasavo.carpark.dto.CarparkPassDiscount;
import com.brasavo.carpark.dto.CarparkPassRecord;
import com.brasavo.carpark.dto.CarparkPassport;
import com.brasavo.carpark.dto.CarparkPassportType;
import com.brasavo.carpark.dto.CarparkPresenceRecord;
import com.brasavo.carpark.dto.CarparkQueryFee;
import com.brasavo.carpark.internel.ServiceLog;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.carpark.language.L;
import com.brasavo.carpark.service.ApplicationService;
import com.brasavo.carpark.service.remote.CloudMsgService;
import com.brasavo.carpark.service.remote.CommonRemoteService;
import com.brasavo.framework.GsonBuilder;
import com.brasavo.framework.Service;
import com.brasavo.framework.dao.CommonDaoService;
import com.brasavo.framework.dao.SearchParam;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@Service("cloudMsgService")
public class CloudMsgServiceImpl implements CloudMsgService{

	/**
	 * 根据车牌或通行证查询出口自助缴费时计算的临时车费用
	 */
	@Override
	public  Map<String, Object> queryTempFee(Map<String, String> paramMap, Map<String, Object> context) {
		//传入的参数
		String plateNumber = paramMap.get("plateNumber");
		String passportNumber =  paramMap.get("passportNumber");
		String mediumType = paramMap.get("mediumType");
		String scanPassportNumber = paramMap.get("scanPassportNumber");

		String queryEndTime = paramMap.get("queryEndTime");
		String querySelectDiscountJson = paramMap.get("selectDiscounts");
		String createQueryFeeOrder = paramMap.get("createQueryFeeOrder");//是否保存计费订单
		String _ignoreSelfPayPlanLeaveTime = 
				paramMap.get("ignoreSelfPayPlanLeaveTime");//自缴时忽略预期离场
		boolean ignoreSelfPayPlanLeaveTime = false;
		if(_ignoreSelfPayPlanLeaveTime != null
				&& Constants.YES_STR.equals(_ignoreSelfPayPlanLeaveTime)){
			ignoreSelfPayPlanLeaveTime = true;
		}
		boolean careteQueryFeeRecord = true;
		if(createQueryFeeOrder != null && Constants.NO_STR.equals(createQueryFeeOrder)){
			careteQueryFeeRecord = false;
		}

		//设置帐号和停车所信息
		Integer project_id = ServiceUtil.getServiceContext().getProjectId();
		Integer carpark_id = ServiceUtil.getServiceContext().getCarparkId();

		CommonDaoService commonDaoService = (CommonDaoService) ServiceUtil.getServiceContext().getService(CommonDaoService.class);

		List<CarparkPresenceRecord> presenceRecordList = null;
		//先根据通行卡查找入场记录
		if(scanPassportNumber != null && scanPassportNumber.length() > 0){
			Integer medium_type = 1;
			SearchParam preseceRecordParam = new SearchParam().addEQ("passport_number",scanPassportNumber)
					.addEQ("medium_type", medium_type); 
			preseceRecordParam
			.addEQ("project_id", project_id)
			.addEQ("carpark_id", carpark_id);
			preseceRecordParam.setOrerbySql("enter_time,area_level");
			presenceRecordList = commonDaoService.selectList(preseceRecordParam,
					CarparkPresenceRecord.class, null);
		}
		if(presenceRecordList == null || presenceRecordList.isEmpty()){
			if(passportNumber != null && passportNumber.length() > 0 &&
					mediumType != null && mediumType.length() > 0 ){//有输入证件号码
				Integer medium_type = null;
				try {
					medium_type = Integer.valueOf(mediumType);
				} catch (Exception e) {
					return CloudResultResponse.createResponse("403", "mediumType error");
				}
				SearchParam preseceRecordParam = new SearchParam().addEQ("passport_number",passportNumber)
						.addEQ("medium_type", medium_type); 
				preseceRecordParam
				.addEQ("project_id", project_id)
				.addEQ("carpark_id", carpark_id);
				preseceRecordParam.setOrerbySql("enter_time,area_level");
				presenceRecordList = commonDaoService.selectList(preseceRecordParam,
						CarparkPresenceRecord.class, null);
			}
		}

		if(presenceRecordList == null || presenceRecordList.isEmpty()){//没有找到证件的停车记录,尝试根据车牌号查
			if(plateNumber != null && plateNumber.length() > 0){//有输入车牌号
				SearchParam preseceRecordParam = new SearchParam()
				.addEQ("enter_plate",plateNumber); 
				preseceRecordParam
				.addEQ("project_id", project_id)
				.addEQ("carpark_id", carpark_id);
				preseceRecordParam.setOrerbySql("enter_time,area_level");
				presenceRecordList = commonDaoService.selectList(preseceRecordParam,
						CarparkPresenceRecord.class, null);
			}
		}

		if(presenceRecordList != null && !presenceRecordList.isEmpty()){
			//在园区有入场记录
			Map<String, CarparkPresenceRecord> areaPresenceRecordMap = new 
					LinkedHashMap<String, CarparkPresenceRecord>();
			String exitAreaNo = null;
			//最大区域的入场记录
			CarparkPresenceRecord outRecord = null;
			//level不同的分区会有多条记录，取level为1的为outRecord，其余的在该变量中
			List<CarparkPresenceRecord> subRecordsList = null;

			for(CarparkPresenceRecord r : presenceRecordList){
				if(r.getEnter_time() != null && r.getExit_time() == null){
					//检查当前区域是否存在未出场记录，如果存在，则记录下来。
					areaPresenceRecordMap.put(r.getArea_no(), r);

					if(r.getArea_level() != null && r.getArea_level().intValue() == 1){
						exitAreaNo = r.getArea_no();
						outRecord = r;
					}else{
						if(subRecordsList == null){
							subRecordsList = new LinkedList<CarparkPresenceRecord>();
						}
						subRecordsList.add(r);
					}
				}
			}

			if(exitAreaNo == null || exitAreaNo.length() == 0
					|| outRecord == null || areaPresenceRecordMap.isEmpty()){
				return CloudResultResponse.createResponse("801", L.get("displayParkingRecordNotFound"));
			}else{
				CarparkArea outArea = ServiceUtil.getServiceContext().getDBConfigCache().getAreasMap().get(exitAreaNo) ;
				if(outArea == null){
					return CloudResultResponse.createResponse("801", L.get("displayParkingRecordNotFound"));
				}

				List<CarparkPassDiscount> otherDiscountList = null;
				if(querySelectDiscountJson != null && querySelectDiscountJson.length() > 0){
					JsonListType<CarparkPassDiscount> jsonListType 
					= new JsonListType<CarparkPassDiscount>(CarparkPassDiscount.class);
					otherDiscountList = GsonBuilder.create().fromJson(querySelectDiscountJson, jsonListType);
				}

				boolean quereyChannelOrder = true;
				Date passTime = null;
				if(queryEndTime == null || queryEndTime.length() <= 0){
					passTime = ServiceUtil.getNow();
				}else{
					try{
						passTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(queryEndTime);
						quereyChannelOrder = false;
					}catch(Exception e){
						passTime = ServiceUtil.getNow();
					}	
				}
				if(quereyChannelOrder && otherDiscountList != null && !otherDiscountList.isEmpty()){
					quereyChannelOrder = false;
				}
				if(quereyChannelOrder && ignoreSelfPayPlanLeaveTime){
					//自缴时忽略预期离场时间，则不查询是否有出口处的
					quereyChannelOrder = false;
				}
				if(quereyChannelOrder){
					//设置了不检测出口计费轨迹
					String x = ServiceUtil.getServiceContext().
							getDBConfigCache().getCarparkStrategyValue("CARPARK_QUERY_FEE_TIME");
					if("1".equals(x) == false){
						//未开启出口轨迹计费
						quereyChannelOrder = false;
					}
				}

				if(quereyChannelOrder){//需要查询是否存在出口处订单
					try{
						//检查是否后台配置了通道可出的区域
						Set<String> allHostSet = new HashSet<String>();
						Map<String, List<String>> areaChannelMap = 
								ServiceUtil.getServiceContext().getDBConfigCache().getAreaChannelsMap();
						List<String> channelNos = areaChannelMap.get(outArea.getArea_no());
						if(channelNos != null && !channelNos.isEmpty()){
							for(String channelNo : channelNos){
								ChannelArea channelArea = 
										ServiceUtil.getServiceContext().getDBConfigCache().getChannelAreas().get(channelNo);
								if(channelArea == null || channelArea.getExitAreas() == null
										|| channelArea.getExitAreas().isEmpty()){
									continue;
								}
								CarparkChannel channel = 
										ServiceUtil.getServiceContext().getDBConfigCache().getChannelsMap().get(channelNo);
								if(channel == null){
									continue;
								}
								String hostNo = channel.getManaged_host_no();
								if(hostNo == null || hostNo.length() <= 0 || Constants.NO_STR.equals(hostNo)){
									continue;
								}
								allHostSet.add(hostNo);
							}
						}

						if(!allHostSet.isEmpty()){
							final CountDownLatch latch = new CountDownLatch(allHostSet.size());
							final PriorityQueue<Map<String, Object>> orderQueue = 
									new PriorityQueue<Map<String, Object>>(10, new Comparator<Map<String, Object>>() {
										@Override
										public int compare(Map<String, Object> o1, Map<String, Object> o2) {
											long long1 = 0;
											try{
												String x1 = o1 == null ? null : (String)o1.get("sessionCreatedMills");
												long1 = x1 == null || x1.length() == 0 ? 0 : Long.parseLong(x1);
											}catch(Exception ex){
												long1 = 0;
											}
											long long2 = 0;
											try{
												String x2 = o2 == null ? null : (String)o2.get("sessionCreatedMills");
												long2 = x2 == null || x2.length() == 0 ? 0 : Long.parseLong(x2);
											}catch(Exception ex){
												long2 = 0;
											}
											return 0 - Long.compare(long1, long2);//取离目前更近的
										}
									});

							final String localHostNo = ServiceUtil.getServiceContext().getLocalHostNo();
							boolean localQuery = false;
							final Map<String, Object> queryRemoteOrderParam = new HashMap<String, Object>();
							queryRemoteOrderParam.put("passportNumber", outRecord.getPassport_number());
							if(outRecord.getMedium_type() != null){
								queryRemoteOrderParam.put("mediumType", outRecord.getMedium_type().toString());
							}
							queryRemoteOrderParam.put("areaNo",outArea.getArea_no());
							if(plateNumber != null && plateNumber.length() > 0){
								queryRemoteOrderParam.put("plateNumber",plateNumber);
							}
							for(final String hostNo : allHostSet){
								if(hostNo.equals(localHostNo)){
									//是本地，本地没有需要另行处理
									localQuery = true;
									latch.countDown();
									continue;
								}
								if(ServiceUtil.getServiceContext().isConected(hostNo)){
									try{
										final String remoteHost = hostNo;
										ServiceUtil.getServiceContext().getWorkThreadPool().submit(new Runnable() {
											@Override
											public void run() {
												try{
													RpcReomtecServiceFactory rpc = 
															ServiceUtil.getServiceContext().createRpcReomtecServiceFactory(remoteHost, true);
													if(rpc != null){
														CommonRemoteService rpcService = 
																rpc.crateRemoteService(CommonRemoteService.class);
														Map<String, Object> resultMap = 
																rpcService.queryExitSessionOrder(queryRemoteOrderParam, null);
														if(resultMap != null){
															if("0".equals(resultMap.get("responseCode"))){
																String returnCode = (String)resultMap.get("returnCode");
																if(returnCode != null && ("0".equals(returnCode)
																		|| "1".equals(returnCode))
																		&& resultMap.get("shouldCharge") != null
																		&& resultMap.get("actualCharge") != null){
																	synchronized (orderQueue) {
																		orderQueue.offer(resultMap);
																	}
																}
															}
														}
													}
												}catch(Throwable ex){
													ServiceLog.getLog().error("Abnormal query of remote host lane order, host: " + remoteHost + ex);
												}finally{
													latch.countDown();
												}
											}
										});
									}catch(Throwable ex){
										latch.countDown();
									}
								}
							}// for(String hostNo : allHostSet){

							if(localQuery){//本地查询
								CommonRemoteService commonRemoteService = 
										(CommonRemoteService) ServiceUtil.getServiceContext().
										getService(CommonRemoteService.class);
								Map<String, Object> resultMap = 
										commonRemoteService.queryExitSessionOrder(queryRemoteOrderParam, null);
								if(resultMap != null){
									if("0".equals(resultMap.get("responseCode"))){
										String returnCode = (String)resultMap.get("returnCode");
										if(returnCode != null && ("0".equals(returnCode)
												|| "1".equals(returnCode))
												&& resultMap.get("shouldCharge") != null
												&& resultMap.get("actualCharge") != null){
											synchronized (orderQueue) {
												orderQueue.offer(resultMap);
											}
										}
									}
								}
							}

							latch.await(4000, TimeUnit.MILLISECONDS);

							Map<String, Object> resultMap = null;
							synchronized (orderQueue) {
								if(!orderQueue.isEmpty()){
									resultMap = orderQueue.poll();
								}
							}
							if(resultMap != null){
								//本地拼接好了通道扫车牌的查询结果
								resultMap.remove("returnCode");
								resultMap.remove("returnMsg");
								String carparkQeuryFeeJson = (String)resultMap.remove("carparkQeuryFee");
								if(carparkQeuryFeeJson != null && carparkQeuryFeeJson.length() > 0
										&& careteQueryFeeRecord){
									//保存下来查询记录表
									CarparkQueryFee queryFee =
											GsonBuilder.create().fromJson(carparkQeuryFeeJson, CarparkQueryFee.class);
									ApplicationService applicationService = (ApplicationService) 
											ServiceUtil.getServiceContext().getService(ApplicationService.class);
									queryFee.setId(applicationService.createLocalRecordSeq("ck_carpark_query_fee_seq"));
									resultMap.put("outOrderNo", new StringBuilder(queryFee.getId().toString())
									.append("_").append(new SimpleDateFormat("yyyyMMdd")
											.format(queryFee.getQuery_time())).toString());
									commonDaoService.insert(queryFee);//保存计费记录
								}

								return resultMap;
							}
						} // if(!allHostSet.isEmpty()){
					}catch(Throwable ex){
						ServiceLog.getLog().error("Check if there are any abnormal lane orders", ex);
					}
				}

				CarparkPassport passport = commonDaoService.selectOne(
						new SearchParam().addEQ("project_id", project_id)
						.addEQ("passport_number", outRecord.getPassport_number())
						.addEQ("medium_type", outRecord.getMedium_type())
						.setOrerbySql("created_time DESC"),
						CarparkPassport.class);
				
				CarparkPassport databasePassport = null;//数据库的通行证
				CarparkPassportType databasePassportType = null;
				CarparkPassportType passportType = null;
				if(passport != null){
					passportType = ServiceUtil.getServiceContext().getDBConfigCache().
							getPassportTypeMap().get(passport.getPassport_type_no());
					if(passportType == null){
						passport = null;
					}else{
						databasePassport = passport.clone();
						databasePassportType = passportType;
					}
				}

				boolean isNotStart= false;
				boolean isStop = false;
				if(passport != null && passportType != null
						&& passportType.getPass_type().intValue() == 2){

					isNotStart= passport.getStart_date() != null && passport.getStart_date().after(passTime);
					isStop = passport.getPassport_state().intValue() == 2
							&& passport.getStop_date() != null && passport.getStop_date().before(passTime);
					if(isNotStart || isStop){
						passportType = PassChannel.getTempPassportType(outRecord.getEnter_channel_no(),
								passport.getPassport_number(), passport.getMedium_type());
						if(passportType == null){
							return CloudResultResponse.createResponse("802",
									"\u65e0\u6cd5\u627e\u5230\u4e34\u505c\u8f66\u7c7b\u578b\u9519\u8bef");
						}
						passport.setPassport_type_no(passportType.getPassport_type_no());
					}

				}

				if(passport == null || passportType == null){
					//根据在场记录生成通行证
					passport = createByCarparkPresenceRecord(outRecord);

					passportType = ServiceUtil.getServiceContext().getDBConfigCache().
							getPassportTypeMap().get(passport.getPassport_type_no());
				}

				if(passportType == null){
					return CloudResultResponse.createResponse("802",
							"Wrong license plate/card type");
				}

				CarparkCarOwner carOwner = null;
				if(passport.getCar_owner_no() !=null && passport.getCar_owner_no().length() > 0){
					carOwner =  commonDaoService.selectOne(
							new SearchParam().addEQ("project_id", project_id)
							.addEQ("car_owner_no", passport.getCar_owner_no()),CarparkCarOwner.class);
				}

				ApplicationService applicationService = (ApplicationService) 
						ServiceUtil.getServiceContext().getService(ApplicationService.class);


				CarparkCarType carType = ServiceUtil.getServiceContext().getDBConfigCache().
						getCarTypeMap().get(outRecord.getEnter_car_type_no());
				if(carType == null){
					carType = ServiceUtil.getServiceContext().getDBConfigCache().
							getCarTypeMap().get(passport.getCar_type_no());
					if(carType == null){//返回默认的车辆类型
						carType = PassChannel.getTimepDynCarType();
						if(carType == null){
							return CloudResultResponse.createResponse("802",
									"Wrong vehicle type");
						}
					}
				}

				CarparkPassRecord passRreaRecord = null;
				CarparkPresenceRecord enterRecord = outRecord;
				passRreaRecord = enterRecord;

				Date expirDate = null;
				Date startDate = null;
				if(passportType.getPass_type().intValue() == 2){
					expirDate = passport.getDeadline();
					startDate = passport.getStart_date();
				}

				String carTypeNo = carType.getCar_type_no();
				String plateNo = outRecord.getEnter_plate();

				CarparkPassDiscount passDiscount = null;
				//增加其他折扣
				if(querySelectDiscountJson != null && querySelectDiscountJson.length() > 0){
					//提取其他折扣，构建停车折扣记录
					if(otherDiscountList != null && !otherDiscountList.isEmpty()){
						Iterator<CarparkPassDiscount> it = otherDiscountList.iterator();
						while(it.hasNext()){
							CarparkPassDiscount d = it.next();
							if(d.getDiscount_value() == null || d.getDiscount_method() == null){
								it.remove();
								continue;
							}
							d.setId(null);
							d.setCarpark_id(ServiceUtil.getServiceContext().getCarparkId());
							d.setProject_id(ServiceUtil.getServiceContext().getProjectId());
							d.setDiscount_amount(Constants.MONEY_ZERO);
							d.setDiscount_duration(0);
							d.setCreated_time(ServiceUtil.getNow());
							if(d.getOperation_user_code() == null || d.getOperation_user_code().length() == 0){
								d.setOperation_user_code("USER_SELF");
							}
							if(d.getOperation_user_name() == null || d.getOperation_user_name().length() == 0){
								d.setOperation_user_name(Constants.getUserSelfName());
							}
							if(d.getDiscount_time() == null){
								d.setDiscount_time(d.getCreated_time());
							}
							d.setEnter_record_no(outRecord.getEnter_record_no());
							d.setPalte_number(outRecord.getEnter_plate());
							d.setEnter_time(outRecord.getEnter_time());
							d.setPassport_number(outRecord.getPassport_number());
							d.setMedium_type(outRecord.getMedium_type());
							if(d.getDiscount_merchant_type() == null){
								d.setDiscount_merchant_type(0);
							}
							if(d.getDiscount_source() == null){
								d.setDiscount_source(3);
							}
							if(d.getDiscount_value_des() == null || d.getDiscount_value_des().length() == 0){
								d.setDiscount_value_des(applicationService.getDiscountValueDes(
										d.getDiscount_method(), d.getDiscount_value()));
							}

							long rdId = applicationService.createLocalRecordSeq("ck_carpark_discount_record_seq");
							d.setDiscount_no(new StringBuilder("C").append(rdId).toString());
						}
					}
				}
				if(otherDiscountList != null && !otherDiscountList.isEmpty()){//设置新增的折扣记录
					ignoreSelfPayPlanLeaveTime = true;//让临时车计费不考虑预期离场时间
				}
				Cost cost = applicationService.charge(passRreaRecord, passTime, passportType.getPassport_type_no(),
					carTypeNo, startDate, expirDate, plateNo, passport.getPassport_number(),
					passport.getMedium_type() ,enterRecord.getEnter_time(), passDiscount,
					null, subRecordsList, otherDiscountList, ignoreSelfPayPlanLeaveTime, null);
				
				//计算卡内余额
				BigDecimal ac = cost.getActualCharge();//实际扣费
				if(passportType.getPass_type().intValue() == 1){
					BigDecimal accountDeposit = null;
					if(carOwner != null){
						accountDeposit = passport.getBalance() == null? Constants.MONEY_ZERO : passport.getBalance();
					}else{
						accountDeposit = passport.getBalance() == null? Constants.MONEY_ZERO : passport.getBalance();
					}
					double accountDepositDou = accountDeposit.doubleValue();
					double actualChargeDou = ac.doubleValue();
				}

				cost.setCash(ac);
				cost.setDeduct_money(Cost.ZERO);

				CarparkQueryFee queryFee = null;
				if(careteQueryFeeRecord){//保存计费记录
					double actualCharge = ac.doubleValue();
					if(actualCharge >= 0){
						queryFee = new CarparkQueryFee();


						queryFee.setId(applicationService.createLocalRecordSeq("ck_carpark_query_fee_seq"));
						queryFee.setQuery_time(passTime);
						queryFee.setPassport_number(outRecord.getPassport_number());
						queryFee.setMedium_type(outRecord.getMedium_type());
						queryFee.setEnter_time(outRecord.getEnter_time());
						queryFee.setPlate_number(outRecord.getEnter_plate());
						queryFee.setEnter_record_no(outRecord.getEnter_record_no());
						queryFee.setCharge_start_time(cost.getCharge_start_time() == null ? 
								passRreaRecord.getEnter_time() : cost.getCharge_start_time());
						queryFee.setShould_charge(cost.getShouldCharged());
						queryFee.setActual_charge_amount(ac);
						//折扣以及减免补充内容
						queryFee.setDiscount_money(cost.getDiscountMoney());
						queryFee.setAlready_paid(cost.getAlready_paid());//已付费
						queryFee.setPeriod_multi_start(cost.getPeriod_multi_start());
						queryFee.setPeriod_multi_received(cost.getPeriod_multi_received());
						queryFee.setPeriod_multi_free(cost.getPeriod_multi_free());
						queryFee.setNext_period_multi_start(cost.getNext_period_multi_start());
						queryFee.setNext_period_multi_cur(cost.getNext_period_multi_cur());

						if(cost.getChargeTimeMinutes() <= 0){
							if(passTime.getTime() > queryFee.getCharge_start_time().getTime()){
								queryFee.setCharge_time_length(ServiceUtil.getMins(queryFee.getCharge_start_time(), 
										passTime));
							}else{
								queryFee.setCharge_time_length(0);
							}
						}else{
							queryFee.setCharge_time_length(cost.getChargeTimeMinutes());
						}

						//通用设置
						queryFee.setCarpark_id(carpark_id);
						queryFee.setProject_id(project_id);
						queryFee.setOperate_user_code("USER_SELF");
						queryFee.setOperate_user_name(Constants.getUserSelfName());
						queryFee.setDuty_no("0");
						queryFee.setHost_no(ServiceUtil.getServiceContext().getLocalHostNo());
						queryFee.setHost_name(ServiceUtil.getServiceContext().getLocalHost().getHost_name());
						queryFee.setPassport_no(passport.getPassport_no());
						queryFee.setPass_type(passportType.getPass_type());
						queryFee.setPassport_type_no(passportType.getPassport_type_no());
						queryFee.setPassport_type_name(passportType.getPassport_type_name());
						queryFee.setCar_type_no(carType.getCar_type_no());
						queryFee.setCar_type_name(carType.getCar_type_name());
						queryFee.setTran_area_no(outRecord.getArea_no());
						queryFee.setTran_area_name(outRecord.getArea_name());
						queryFee.setEnter_pay(0);//不在入口支付

						if(carOwner != null){
							queryFee.setTran_user_no(carOwner.getCar_owner_no());
							queryFee.setTran_user_name(carOwner.getCar_owner_name());
						}

						//保存折扣记录
						CommonRemoteServiceImpl.setQueryFeeDicount(cost, queryFee);

						commonDaoService.insert(queryFee);//保存计费记录
					}
				}

				//提供计费数据
				CloudResultResponse returnMap = CloudResultResponse.createSuccessResponse();
				if(queryFee != null){
					returnMap.put("outOrderNo", new StringBuilder(queryFee.getId().toString())
					.append("_").append(new SimpleDateFormat("yyyyMMdd")
							.format(queryFee.getQuery_time())).toString());
				}

				returnMap.put("plateNumber", outRecord.getEnter_plate());
				returnMap.put("passportNumber", outRecord.getPassport_number());
				returnMap.put("mediumType", outRecord.getMedium_type().toString());

				SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				returnMap.put("enterTime", df.format(outRecord.getEnter_time()));
				returnMap.put("enterRecordNo", outRecord.getEnter_record_no());


				returnMap.put("passType", passportType.getPass_type().toString());
				returnMap.put("passTypeNo", passportType.getPassport_type_no());
				returnMap.put("passTypeName", passportType.getPassport_type_name());
				returnMap.put("carTypeNo", carType.getCar_type_no());
				returnMap.put("carTypeName", carType.getCar_type_name());
				returnMap.put("parkName", ServiceUtil.getServiceContext().getCarpark().getCarpark_name());
				returnMap.put("areaNo", outRecord.getArea_no());
				returnMap.put("areaName", outRecord.getArea_name());
				returnMap.put("areaLevel", outRecord.getArea_level().toString());
				returnMap.put("shouldCharge", cost.getShouldCharged().toString());  //应收
				returnMap.put("disountFee", cost.getDiscountMoney().toString());  //折扣
				returnMap.put("periodMultiFree", cost.getPeriod_multi_free().toString());
				returnMap.put("alreadyPaid", cost.getAlready_paid().toString());
				returnMap.put("actualCharge", cost.getActualCharge().toString());//支付

				//增加车牌颜色
				if(outRecord.getPlate_color() != null && outRecord.getPlate_color().length() > 0){
					returnMap.put("plateColor", outRecord.getPlate_color());
				}

				int passState = 0;
				if(isNotStart){
					passState = 7;
					if(databasePassport != null && databasePassport.getStart_date() != null){
						returnMap.put("startDate", new SimpleDateFormat("yyyy-MM-dd").format(databasePassport.getStart_date()));
					}
					if(databasePassportType != null){
						returnMap.put("passType", databasePassportType.getPass_type().toString());
						returnMap.put("passTypeNo", databasePassportType.getPassport_type_no());
						returnMap.put("passTypeName", databasePassportType.getPassport_type_name());
					}
				}else if(isStop){
					passState = 8;
					if(databasePassport != null && databasePassport.getStop_date() != null){
						returnMap.put("stopDate", new SimpleDateFormat("yyyy-MM-dd").format(databasePassport.getStop_date()));
					}
					if(databasePassportType != null){
						returnMap.put("passType", databasePassportType.getPass_type().toString());
						returnMap.put("passTypeNo", databasePassportType.getPassport_type_no());
						returnMap.put("passTypeName", databasePassportType.getPassport_type_name());
					}
				}else{
					if(expirDate != null){
						//过期时状态为4
						if(expirDate.before(passTime)){
							passState = 4;
						}
						returnMap.put("validDate", new SimpleDateFormat("yyyy-MM-dd").format(expirDate));
					}
				}
				returnMap.put("passState", String.valueOf(passState));

				Date chargeStartTime = cost.getCharge_start_time() == null ?
						passRreaRecord.getEnter_time() : cost.getCharge_start_time();
						returnMap.put("chargeStartTime", df.format(chargeStartTime));//计费起止开始时间
						int chargeLenMinus = cost.getChargeTimeMinutes();//计费的时间（分钟）
						returnMap.put("chargeLenMinus", String.valueOf(chargeLenMinus));//计费的时间（分钟）
						returnMap.put("chargeLenDes", applicationService.getTimeLenDes(chargeLenMinus));//计费的时间的描述字符串 （年月日小时分钟）

						returnMap.put("chargeEndTime", df.format(passTime));//计费起止结束时间

						//周期包多字段
						if(cost.getPeriod_multi_start() != null){
							returnMap.put("periodMulti", "Y");
							returnMap.put("periodMultiStart", df.format(cost.getPeriod_multi_start()));
							returnMap.put("periodMultiReceived", cost.getPeriod_multi_received().toString());
							//新增周期多子
							if(cost.getNext_period_multi_start() != null
									&& cost.getNext_period_multi_start().getTime() != cost.getPeriod_multi_start().getTime()
									&& cost.getNext_period_multi_cur() != null
									&& cost.getNext_period_multi_cur().doubleValue() >  0){
								returnMap.put("newPeriodMultiStart", df.format(cost.getNext_period_multi_start()));
								returnMap.put("newPeriodMultiAmount", cost.getNext_period_multi_cur().toString());
							}
						}else{
							returnMap.put("periodMulti", "N");
						}

						//占道信息
						if(enterRecord.getEnter_time() != null && enterRecord.getOccupy_end_time() != null){
							if(enterRecord.getOccupy_passport_type_no() != null
									&& enterRecord.getOccupy_passport_type_no().length() > 0
									&& enterRecord.getOccupy_plate() != null
									&& enterRecord.getOccupy_passport_type_no().equals(enterRecord.getPassport_type_no()) == false){
								CarparkPassportType pt = ServiceUtil.getServiceContext().getDBConfigCache().getPassportTypeMap().get(
										enterRecord.getOccupy_passport_type_no());
								if(pt != null){
									returnMap.put("occupyPassType", pt.getPass_type().toString());
									returnMap.put("occupyPassTypeNo", pt.getPassport_type_no());
									returnMap.put("occupyPassTypeName", pt.getPassport_type_name());
									returnMap.put("occupyPlate", enterRecord.getOccupy_plate());
									returnMap.put("occupyStartTime", df.format(enterRecord.getEnter_time()));
									returnMap.put("occupyEndTime", df.format(enterRecord.getOccupy_end_time()));
								}
							}
						}

						//最后缴费时间
						if(cost.getAlready_paid().doubleValue() > 0 && cost.getAlready_paid_time() != null){
							returnMap.put("lastPaidTime", df.format(cost.getAlready_paid_time()));
						}

						//标准折扣输出
						CommonRemoteServiceImpl.setDicountListToQueryMap(cost, returnMap);

						//最大滞留时间参数
						String sv = ServiceUtil.getServiceContext().
								getDBConfigCache().getCarparkStrategyValue("MAXSTAY_TIME_LENGTH");//允许的最长停留时间
						int maxAllowMinus = 15;
						try{
							if(sv != null && sv.length() > 0){
								maxAllowMinus = Integer.parseInt(sv);
							}
						}catch(Exception ex){

						}
						if(maxAllowMinus <= 0){
							maxAllowMinus = 15;
						}
						returnMap.put("maxAllowMinus", String.valueOf(maxAllowMinus));

						//停放时间信息
						int parkingTimeMins = ServiceUtil.getMins(enterRecord.getEnter_time(), passTime);
						returnMap.put("parkingTimeMins", String.valueOf(parkingTimeMins));
						returnMap.put("parkingTimeDes", applicationService.getTimeLenDes(parkingTimeMins));

						if(ServiceUtil.getServiceContext().getDBConfigCache().getAreasMap().size() > 1
								&& cost.getAreaChargeLenList() != null && !cost.getAreaChargeLenList().isEmpty()){//有多区域
							for(Map<String, String> sx : cost.getAreaChargeLenList()){
								try{
									sx.put("parkLenDes", applicationService.getTimeLenDes(Integer.parseInt(sx.get("parkLen"))));
								}catch(Exception e){

								}
							}
							returnMap.put("aclj", GsonBuilder.create().toJson(cost.getAreaChargeLenList()));
						}

						return returnMap;
			}
		}

		return CloudResultResponse.createResponse("801", L.get("displayParkingRecordNotFound"));//没有停车记录
	}

}
