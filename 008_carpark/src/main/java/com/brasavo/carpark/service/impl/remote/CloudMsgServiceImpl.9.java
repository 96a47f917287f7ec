package com.brasavo.carpark.service.impl.remote;

import com.google.gson.Gson;
import com.brasavo.carpark.DispatchDataTaskUtil;
import com.brasavo.carpark.KeyLockManager;
import com.brasavo.carpark.StrategyDefine;
import com.brasavo.carpark.cloud.CloudResultResponse;
import com.brasavo.carpark.dto.CarparkDiscountRecord;
import com.brasavo.carpark.dto.CarparkDispatchTask;
import com.brasavo.carpark.dto.CarparkPassDiscount;
import com.brasavo.carpark.dto.CarparkPresenceRecord;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.carpark.service.ApplicationService;
import com.brasavo.carpark.service.RecordSaveService;
import com.brasavo.carpark.service.remote.CloudMsgService;
import com.brasavo.framework.GsonBuilder;
import com.brasavo.framework.JavaBeanMap;
import com.brasavo.framework.Service;
import com.brasavo.framework.dao.CommonDaoService;
import com.brasavo.framework.dao.SearchParam;
import java.net.ServerSocket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.ibatis.session.SqlSession;

/**
 * Handles requests relayed from the cloud; each public method takes string parameters from
 * paramMap and answers with a CloudResultResponse, using code "403" for bad input instead of
 * throwing.
 */
@Service("cloudMsgService")
public class CloudMsgServiceImpl implements CloudMsgService {

	// 直接在消息模型中操作数据库的按键锁管理器
	private static KeyLockManager keyLockManager = new KeyLockManager();

	/**
	 * Caches a table's column names in the per-call context under "<table>.ColumnNames", so
	 * repeated lookups within one context hit the DAO only once.
	 */
	private Set<String> getTableColumns(CommonDaoService commonDaoService, String tableName, Map<String, Object> context) {
		String key = new StringBuilder(String.valueOf(tableName)).append(".ColumnNames").toString();
		Set<String> set = (Set)context.get(key);
		if (set == null) {
			String[] names = commonDaoService.getColumnNames(tableName);
			set = new HashSet<String>();
			for (String s : names) {
				set.add(s);
			}
			context.put(key, set);
		}
		return set;
	}
	
	@Override
	public Map<String, Object> obtainServerIpv4(Map<String, Object> paramMap, Map<String, Object> context) throws Exception {
		Set<String> serverIpv4set = ServiceUtil.getServiceContext().getLocalIpv4(false);
		CloudResultResponse response = CloudResultResponse.createSuccessResponse();
		if (serverIpv4set != null && !serverIpv4set.isEmpty()) {
			response.put("serverIpv4List", new ArrayList<String>(serverIpv4set));
		}
		return response;
	}

	@Override
	public Map<String, Object> checkLocalPort(Map<String, Object> paramMap, Map<String, Object> context) throws Exception {
		String checkPort = (String)paramMap.get("checkPort");
		if (checkPort == null || checkPort.length() == 0) {
			return CloudResultResponse.createResponse("403", "checkPort is null or empty");
		}
		int port;
		try {
			port = Integer.parseInt(checkPort);
		} catch (Exception ex) {
			return CloudResultResponse.createResponse("403", "checkPort must be a int value! but is: " + checkPort);
		}
		// 如果端口非法
		if (port <= 1 || port >= 65535) {
			CloudResultResponse re = CloudResultResponse.createSuccessResponse();
			re.put("canUse", "false");
			return re;
		}
		// The port counts as free only if a ServerSocket can bind to it; any failure, including
		// the sleeps being interrupted, yields canUse=false.
		try {
			@SuppressWarnings("resource")
			ServerSocket sockt = new ServerSocket(port);
			try {
				// The socket is held briefly and closed in finally so the probe never leaves the
				// port bound; the later 300 ms pause gives the released port time to settle before
				// the caller tries to use it.
				Thread.sleep(200);
			} finally {
				sockt.close();
			}
			Thread.sleep(300);
		} catch (Throwable ex) {
			CloudResultResponse re = CloudResultResponse.createSuccessResponse();
			re.put("canUse", "false");
			return re;
		}
		CloudResultResponse re = CloudResultResponse.createSuccessResponse();
		re.put("canUse", "true");
		return re;
	}

	@Override
	public Map<String, Object> getStrategyDefineNames(Map<String, Object> paramMap, Map<String, Object> context) throws Exception {
		// Builds a comma-separated list of simple class names, e.g. "A,B,C"; an empty or null
		// register gives an empty string rather than an error.
		StringBuilder sbr = new StringBuilder(128);
		Collection<StrategyDefine> cls = ServiceUtil.getServiceContext().getStrategyDefineRegister().getStrategyDefines();
		if (cls != null && !cls.isEmpty()) {
			for (StrategyDefine d : cls) {
				if (sbr.length() > 0) {
					sbr.append(',');
				}
				sbr.append(d.getClass().getSimpleName());
			}
		}
		CloudResultResponse response = CloudResultResponse.createSuccessResponse();
		response.put("strategyDefineNames", sbr.toString());
		return response;
	}
	
	@Override
	public Map<String, Object> submitChargeTestV(Map<String, Object> paramMap, Map<String, Object> context) throws Exception {
		//WEB模块在类路径下
		@SuppressWarnings("unchecked")
		Class<Object> classx = (Class<Object>)Class.forName("com.brasavo.carpark.web.action.manage.CarparkChargeRuleSetingAction");
		// The target method is static, so the Class object passed as the receiver is ignored by
		// invoke; the web action must be on the classpath or Class.forName throws.
		String resultJson = (String)classx.getMethod("submitChargeTestV", Map.class).invoke(classx, paramMap);
		CloudResultResponse re = CloudResultResponse.createSuccessResponse();
		re.put("resultJson", resultJson);
		return re;
	}
	
	/**
	 * 强制通知边缘服务执行数据插入
	 */
	@Override
	public Map<String, Object> insertDatax9(Map<String, Object> paramMap, Map<String, Object> context) throws Exception {
		String pojoJson = (String)paramMap.get("pojoJson");
		String tableName = (String)paramMap.get("tableName");
		String uidName = (String)paramMap.get("uidName");
		if (pojoJson == null || pojoJson.length() == 0) {
			return CloudResultResponse.createResponse("403", "缺少参数pojoJson");
		}
		if (tableName == null || tableName.length() == 0) {
			return CloudResultResponse.createResponse("403", "缺少参数tableName");
		}
		if (uidName == null || uidName.length() == 0) {
			return CloudResultResponse.createResponse("403", "缺少参数uidName");
		}
		CommonDaoService commonDaoService = (CommonDaoService)ServiceUtil.getServiceContext().getService(CommonDaoService.class);
		//注意要先获取pojo类型再转pojojson
		Class<?> poClass = commonDaoService.getPoClass(tableName);
		if (poClass == null) {
			return CloudResultResponse.createResponse("403", "未知tableName:" + tableName);
		}
		Set<String> tableColumns = getTableColumns(commonDaoService, tableName, context);
		// uidName must be a real column of the table; this stops an arbitrary field name from
		// reaching the query.
		if (!tableColumns.contains(uidName)) {
			return CloudResultResponse.createResponse("403", "未知uidName:" + uidName);
		}
		Object po;
		try {
			po = GsonBuilder.create().fromJson(pojoJson, poClass);
		} catch (Exception ex) {
			return CloudResultResponse.createResponse("403", "pojoJson 不是json串");
		}
		JavaBeanMap map = new JavaBeanMap(po);
		
		// project_id and carpark_id are always overwritten with this service's own values,
		// whatever the JSON carried; this happens before uidValue is read, so either can serve as
		// the uid.
		map.put("project_id", ServiceUtil.getServiceContext().getProjectId());
		map.put("carpark_id", ServiceUtil.getServiceContext().getCarparkId());
		
		Object uidValue = map.get(uidName);
		if (uidValue == null) {
			return CloudResultResponse.createResponse("403", uidName + "值为null");
		}
		if (uidValue instanceof String && ((String)uidValue).length() == 0) {
			return CloudResultResponse.createResponse("403", uidName + "值为空");
		}
		
		// The lock key combines the table and the uid value, so only inserts of the same record
		// are serialized; the check-then-insert below depends on it to avoid duplicate rows.
		Object lock = keyLockManager.getLock("insertDatax9_" + tableName + ".uidName=" + uidValue);
		try {
			synchronized (lock) {
				SearchParam sw = new SearchParam(tableName).addEQ(uidName, uidValue);
				String indexfileds = (String)paramMap.get("indexfileds");
				// Extra match fields come from a comma-separated list; blank names, unknown
				// columns and null values are skipped, so the duplicate check can only grow
				// narrower, never fail.
				if (indexfileds != null && indexfileds.length() > 0) {
					for (String nam : indexfileds.split(",")) {
						nam = nam.trim();
						if (nam.length() > 0 && tableColumns.contains(nam)) {
							Object av = (Object)map.get(nam);
							if (av != null) {
								sw.addEQ(nam, av);
							}
						}
					}
				}
				long count = commonDaoService.selectCount(sw);
				// Inserts only when no matching row exists; a duplicate is silently ignored and
				// still reported as success.
				if (count == 0) {
					String localIdSeq = (String)paramMap.get("localIdSeq");
					if (localIdSeq != null && localIdSeq.length() > 0) {
						ApplicationService appService = (ApplicationService)ServiceUtil.getServiceContext().getService(ApplicationService.class);
						// When localIdSeq is given, the id from the JSON is replaced with a fresh
						// value from that local sequence.
						map.put("id", appService.createLocalRecordSeq(localIdSeq));
					}
					commonDaoService.insert(po, tableName);
				}
			}
		} finally {
			keyLockManager.releaseLock(lock);
		}
		return CloudResultResponse.createSuccessResponse();
	}

	/**
	 * Records a discount once per (discount_no, discount_time); a repeat call only copies the
	 * existing id onto po and changes nothing.
	 */
	private Map<String, Object> presenceCarDiscount_0(CarparkDiscountRecord po) {
		if (po.getDiscount_no() == null || po.getDiscount_no().length() == 0) {
			return CloudResultResponse.createResponse("403", "缺少 discount_no");
		}
		if (po.getDiscount_time() == null || po.getDiscount_method() == null || po.getDiscount_value() == null) {
			return CloudResultResponse.createResponse("403", "time,method,value不能为null");
		}
		List<CarparkDispatchTask> dispatchTaskList = null;
		ApplicationService appService = (ApplicationService)ServiceUtil.getServiceContext().getService(ApplicationService.class);
		// The lock is keyed by discount_no alone, so calls for different times of the same
		// discount also wait on each other.
		Object lock = keyLockManager.getLock("presenceCarDiscount_" + CarparkDiscountRecord.class.getSimpleName() + ".uidName=" + po.getDiscount_no());
		try {
			synchronized (lock) {
				CommonDaoService commonDaoService = (CommonDaoService)ServiceUtil.getServiceContext().getService(CommonDaoService.class);
				//判断数据是否已经存在
				
				SearchParam sw = new SearchParam(commonDaoService.getTableName(CarparkDiscountRecord.class))
						.setQueryFields(new String[]{"id"})
						.addEQ("discount_no", po.getDiscount_no())
						.addEQ("discount_time", po.getDiscount_time())
						;

				Map<String, Object> discountRMap = commonDaoService.selectOne(sw);
				if (discountRMap != null && discountRMap.get("id") != null) {
					po.setId((Long)discountRMap.get("id"));
				} else {
					long rdId = appService.createLocalRecordSeq("ck_carpark_discount_record_seq");//生成新的id
					po.setId(rdId);
					po.setCarpark_id(ServiceUtil.getServiceContext().getCarparkId());
					po.setProject_id(ServiceUtil.getServiceContext().getProjectId());
					// 生成数据指派记录
					dispatchTaskList = new LinkedList<CarparkDispatchTask>();
					// Dispatch tasks are built for both tables under the same id, targeting all
					// hosts, so every host receives the discount and its pass link.
					dispatchTaskList.addAll(DispatchDataTaskUtil.createDispatchRecordByIdTaskList(commonDaoService.getTableName(CarparkDiscountRecord.class), po.getId().toString(), "ALL_HOSTS"));
					dispatchTaskList.addAll(DispatchDataTaskUtil.createDispatchRecordByIdTaskList(commonDaoService.getTableName(CarparkPassDiscount.class), po.getId().toString(), "ALL_HOSTS"));
					
					// Both inserts and their dispatch tasks share one session, so either all are
					// committed or all are rolled back.
					SqlSession sqlsession = commonDaoService.openSqlSession();
					try {
						commonDaoService.insert(sqlsession, po, commonDaoService.getTableName(CarparkDiscountRecord.class));
						commonDaoService.insert(sqlsession, po, commonDaoService.getTableName(CarparkPassDiscount.class));
						
						if (dispatchTaskList != null && !dispatchTaskList.isEmpty()) {
							for (CarparkDispatchTask t : dispatchTaskList) {
								commonDaoService.insert(sqlsession, t);
							}
						}
						sqlsession.commit();
					} catch (Exception ex) {
						sqlsession.rollback();
						throw ex;
					} finally {
						sqlsession.close();
					}
				}
			}
		} finally {
			keyLockManager.releaseLock(lock);
		}
		
		// Dispatch runs only after the lock is released and the commit has succeeded; it stays
		// null on the duplicate path, so nothing is dispatched twice.
		if (dispatchTaskList != null && !dispatchTaskList.isEmpty()) {
			appService.asynTryRunDispatchTask(dispatchTaskList);//这是走数据插入流程
		}
		return CloudResultResponse.createSuccessResponse();
	}
	
	@Override
	public Map<String, Object> presenceCarDiscount(Map<String, Object> paramMap, Map<String, Object> context) throws Exception {
		String discountRecordJson = (String)paramMap.get("discountRecordJson");
		if (discountRecordJson == null || discountRecordJson.length() == 0) {
			return CloudResultResponse.createResponse("403", "缺少参数discountRecordJson");
		}
		Gson gson = GsonBuilder.create();
		CarparkDiscountRecord po;
		try {
			po = gson.fromJson(discountRecordJson, CarparkDiscountRecord.class);
		} catch (Exception ex) {
			return CloudResultResponse.createResponse("403", "pojoJson 不是json串");
		}
		return presenceCarDiscount_0(po);
	}
	
	/**
	 * 移除在场记录
	 */
	@Override
	public Map<String, Object> removePresenceRecord(Map<String, Object> paramMap, Map<String, Object> context) throws Exception {
		String enterRecordNo = (String)paramMap.get("enterRecordNo");
		String opUserCode = (String)paramMap.get("opUserCode");
		String opUserName = (String)paramMap.get("opUserName");
		String opTimeStr = (String)paramMap.get("opTime");
		if (enterRecordNo == null || enterRecordNo.length() == 0) {
			return CloudResultResponse.createResponse("403", "缺少参数enterRecordNo");
		}
		if (opUserCode == null || opUserCode.length() == 0) {
			return CloudResultResponse.createResponse("403", "缺少参数opUserCode");
		}
		if (opUserName == null || opUserName.length() == 0) {
			return CloudResultResponse.createResponse("403", "缺少参数opUserName");
		}
		if (opTimeStr == null || opTimeStr.length() == 0) {
			return CloudResultResponse.createResponse("403", "缺少参数opTime");
		}
		
		Date opTime;
		try {
			opTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(opTimeStr);
		} catch (Exception ex) {
			return CloudResultResponse.createResponse("403", "opTime格式应该为yyyy-MM-dd HH:mm:ss");
		}
		
		CommonDaoService commonDaoService = (CommonDaoService)ServiceUtil.getServiceContext().getService(CommonDaoService.class);
		SearchParam sp = new SearchParam()
				.setQueryFields(new String[]{"id"})
				.addEQ("enter_record_no", enterRecordNo);
		CarparkPresenceRecord record = (CarparkPresenceRecord)commonDaoService.selectOne(sp, CarparkPresenceRecord.class);
		// A missing presence record counts as already removed and returns success, so repeating
		// the call is harmless.
		if (record == null || record.getId() == null) {
			return CloudResultResponse.createSuccessResponse();
		}

		RecordSaveService recordSaveService = (RecordSaveService)ServiceUtil.getServiceContext().getService(RecordSaveService.class);
		recordSaveService.removeCarparkPresenceRecord(record.getId(), opUserCode, opUserName, opTime, true);

		return CloudResultResponse.createSuccessResponse();
	}
	
	@Override
	public Map<String, Object> modifyPresencePlate(Map<String, Object> paramMap, Map<String, Object> context) throws Exception {
		String enterRecordNo = (String)paramMap.get("enterRecordNo");
		String opUserCode = (String)paramMap.get("opUserCode");
		String opUserName = (String)paramMap.get("opUserName");
		String opTimeStr = (String)paramMap.get("opTime");
		if (enterRecordNo == null || enterRecordNo.length() == 0) {
			return CloudResultResponse.createResponse("403", "Missing enterRecordNo");
		}
		if (opUserCode == null || opUserCode.length() == 0) {
			return CloudResultResponse.createResponse("403", "Missing opUserCode");
		}
		if (opUserName == null || opUserName.length() == 0) {
			return CloudResultResponse.createResponse("403", "Missing opUserName");
		}
		if (opTimeStr == null || opTimeStr.length() == 0) {
			return CloudResultResponse.createResponse("403", "Missing opTime");
		}
		
		Date opTime;
		try {
			opTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(opTimeStr);
		} catch (Exception ex) {
			return CloudResultResponse.createResponse("403", "Invalid opTime, Correct format: yyyy-MM-dd HH:mm:ss");
		}
		String oldPlate = (String)paramMap.get("oldPlate");
		String newPlate = (String)paramMap.get("newPlate");
		if (oldPlate == null || oldPlate.length() == 0) {
			return CloudResultResponse.createResponse("403", "Missing oldPlate");
		}
		if (newPlate == null || newPlate.length() == 0) {
			return CloudResultResponse.createResponse("403", "Missing newPlate");
		}
		
		CommonDaoService commonDaoService = (CommonDaoService)ServiceUtil.getServiceContext().getService(CommonDaoService.class);
		SearchParam sp = new SearchParam()
				.setQueryFields(new String[]{"id"})
				.addEQ("enter_record_no", enterRecordNo);
		CarparkPresenceRecord record = (CarparkPresenceRecord)commonDaoService.selectOne(sp, CarparkPresenceRecord.class);
		if (record == null || record.getId() == null) {
			return CloudResultResponse.createResponse("403", "Parking record does not exist");
		}
		
		ApplicationService appService = (ApplicationService)ServiceUtil.getServiceContext().getService(ApplicationService.class);
		appService.modifyEnterPlate(record.getId(), oldPlate, newPlate, opTime, opUserCode, opUserName);
		//验证
		sp = new SearchParam().setQueryFields(new String[]{"enter_plate"}).addEQ("id", record.getId());
		record = (CarparkPresenceRecord)commonDaoService.selectOne(sp, CarparkPresenceRecord.class);
		if (record != null) {
			if (record.getEnter_plate() != null && record.getEnter_plate().equals(newPlate)) {
				return CloudResultResponse.createSuccessResponse();
			}
			return CloudResultResponse.createResponse("501", "Update failed");
		}
		
		//按新车牌查找在场记录
		sp = new SearchParam().setQueryFields(new String[]{"id"}).addEQ("enter_plate", newPlate);
		record = (CarparkPresenceRecord)commonDaoService.selectOne(sp, CarparkPresenceRecord.class);
		if (record != null) {
			return CloudResultResponse.createSuccessResponse();
		}
		return CloudResultResponse.createResponse("501", "Update failed");
	}
	
}
