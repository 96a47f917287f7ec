/*
 * Builds an in-memory cache of licence plates from the passport table and pushes it to the
 * plate-recognition cameras on each pass channel. The cache has one blacklist bucket and one
 * bucket per whitelist passport type. loadPlateCache rebuilds the whole map under a lock and
 * publishes it through the volatile field. The two newXxxFromCache getters load the map on first
 * use and copy per-channel views out of it. doRun reads the carpark and channel strategies and
 * hands the collections to each camera action, while one forwarding monitor relays progress to
 * every registered monitor and tracks the camera now downloading.
 */
package com.brasavo.carpark.internel;

import com.brasavo.carpark.BlackWhiteListCache;
import com.brasavo.carpark.BlackWhiteListTaskMonitor;
import com.brasavo.carpark.Constants;
import com.brasavo.carpark.PassChannel;
import com.brasavo.carpark.dto.CarparkPassport;
import com.brasavo.carpark.dto.CarparkPassportType;
import com.brasavo.carpark.equipment.Equipment;
import com.brasavo.carpark.equipment.action.PlateRegCameraAction;
import com.brasavo.carpark.vo.PlateEntry;
import com.brasavo.framework.JobTask;
import com.brasavo.framework.dao.CommonDaoService;
import com.brasavo.framework.dao.DbTableTrigger;
import com.brasavo.framework.dao.SearchParam;

import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.TimeUnit;

/**
 * 黑白名单数据下载缓存
 */
public class DefaultBlackWhiteListCache extends JobTask implements DbTableTrigger, BlackWhiteListCache {

	/**
	 * 黑白名单缓存
	 *  key = 档次编号(黑名单为BLACKLISTKEY) ,value = Map<register_plate,PlateEntry>
	 */
	private volatile Map<String,Map<String,PlateEntry>> cacheMap;
	/**
	 * Guards loadPlateCache and the first-load check in both getters, so only one rebuild runs at
	 * a time.
	 */
	private final Object lock = new Object();
	/**
	 * Reserved key of the blacklist bucket; it shares the cache map with passport type numbers,
	 * and the getters tell the blacklist apart from whitelist buckets only by this key.
	 */
	private final String BLACKLISTKEY = "blacklist";
	/**
	 * Copy-on-write, so the forwarding monitor can iterate while monitors are added or removed
	 * from other threads.
	 */
	private final CopyOnWriteArraySet<BlackWhiteListTaskMonitor> monitorList = new CopyOnWriteArraySet<BlackWhiteListTaskMonitor>();
	/**
	 * Set by onStartDownlod and cleared on finish or exception; lets a monitor added mid-download
	 * learn which camera is busy.
	 */
	private volatile String downloadingEqNo;
	
	/**
	 * 从数据库加载黑名单及白名单档次的车牌到缓存
	 */
	private Map<String,Map<String,PlateEntry>> loadPlateCache(){
		// A fresh map is filled and only assigned to cacheMap at the end, so readers of the
		// volatile field see either the old map or the complete new one.
		synchronized (lock){
			Map<String,Map<String,PlateEntry>> cacheMap0 = new HashMap<String,Map<String,PlateEntry>>();
			List<String> backListPassportTypeNo = null,whiltListPassportTypeNo = null;
			Map<String,CarparkPassportType> passportTypeMap = ServiceUtil.getServiceContext()
					.getDBConfigCache().getPassportTypeMap();
			if (passportTypeMap!=null && !passportTypeMap.isEmpty()){
				for(CarparkPassportType t: passportTypeMap.values()){
					// Types whose name starts with the blacklist prefix go to the blacklist list
					// and skip the whitelist test, so no type lands in both lists.
					if (t.getPassport_type_name()!=null && t.getPassport_type_name().startsWith("黑名单")){
						if (backListPassportTypeNo == null){
							backListPassportTypeNo = new LinkedList<String>();
						}
						backListPassportTypeNo.add(t.getPassport_type_no());
						continue;
					}
					// Any other type counts as whitelist when pass_type is 4 or 2; a null
					// pass_type would throw here on unboxing.
					if (t.getPass_type().intValue() == 4
							|| t.getPass_type().intValue() == 2){
						if (whiltListPassportTypeNo == null){
							whiltListPassportTypeNo = new LinkedList<String>();
						}
						whiltListPassportTypeNo.add(t.getPassport_type_no());
					}
				}	
			}
			// Dates are kept as yyyy-MM-dd strings because in this format string order equals date
			// order, which the start/end comparison further down relies on.
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
			CommonDaoService daoService = (CommonDaoService)ServiceUtil
					.getServiceContext().getService(CommonDaoService.class);
			// End dates later than this are clamped to it, and passports without an end date get
			// it; minDate is the default start.
			String maxDate = "2035-01-01";
			Date maxDatex;
			try {
				// Parsed once so stop dates and deadlines can be compared with after().
				maxDatex = df.parse(maxDate);
			} catch (Exception ex) {
				throw new RuntimeException(ex);
			}
			String minDate = "2000-01-01";
			//1)状态为1或属于黑名单档次的车牌都放入黑名单
			SearchParam sp1 = new SearchParam(daoService.getTableName(CarparkPassport.class))
				.setQueryFields(new String[]{"passport_number","register_plate"})
				.setOrerbySql("passport_number");
			// Blacklist rows are those in state 1 or of a blacklist type; with types A and B the
			// clause reads " passport_state = 1 OR passport_type_no IN ('A','B') ".
			StringBuilder spw = new StringBuilder(128);
			spw.append(" passport_state = ").append(1);
			if (backListPassportTypeNo != null && !backListPassportTypeNo.isEmpty()){
				if (backListPassportTypeNo.size() != 1){
					spw.append(" OR passport_type_no IN (");
					int index = 0;
					for(String s: backListPassportTypeNo){
						if (index > 0){
							spw.append(',');
						}
						// escapeSql doubles quotes, so a type number containing an apostrophe
						// stays one SQL literal.
						spw.append("'").append(escapeSql(s)).append("'");
						index++;
					}
					spw.append(") ");
					sp1.addINList("passport_type_no",backListPassportTypeNo);
				}else{
					// A single blacklist type uses equality instead of an IN list.
					spw.append(" OR passport_type_no = '").append(escapeSql(backListPassportTypeNo.get(0))).append("'");
				}
			}
			sp1.setWhereString(spw.toString());
			List<CarparkPassport> list1 = daoService.selectList(
					sp1, CarparkPassport.class, null);
			if (list1 != null && !list1.isEmpty()){
				for(CarparkPassport p: list1){
					// Only plates of 7 or 8 characters are cached; null or other lengths are
					// dropped without notice.
					if (p.getRegister_plate() != null && (p.getRegister_plate().length() == 7
							|| p.getRegister_plate().length() == 8)){
						// The bucket is created only when a row qualifies, so with no blacklisted
						// plates the key is absent and newBlackListMapFromCache returns an empty
						// map.
						Map<String,PlateEntry> blackListMap = cacheMap0.get(BLACKLISTKEY);
						if (blackListMap == null){
							blackListMap = new LinkedHashMap<String,PlateEntry>();
							cacheMap0.put(BLACKLISTKEY, blackListMap);
						}
						// Blacklist entries always span minDate to maxDate; a repeated plate
						// overwrites its entry but keeps its first position in passport_number
						// order.
						blackListMap.put(p.getRegister_plate(), new PlateEntry(p.getRegister_plate(),
								minDate,maxDate));
					}
				}
			}
			
			//2)加载白名单档次的车辆
			if (whiltListPassportTypeNo != null && !whiltListPassportTypeNo.isEmpty()){
				// State 1 rows are excluded because they were already loaded into the blacklist
				// above.
				SearchParam sp = new SearchParam(daoService.getTableName(CarparkPassport.class))
					.setQueryFields(new String[]{"passport_number","register_plate",
					"deadline","start_date","stop_date","valid_date","passport_state","passport_type_no"})
					.addNotEQ("passport_state", 1)
					.setOrerbySql("passport_number");
				// One whitelist type uses equality, several use an IN list.
				if (whiltListPassportTypeNo.size() == 1){
					sp.addEQ("passport_type_no",whiltListPassportTypeNo.get(0));
				}else{
					sp.addINList("passport_type_no",whiltListPassportTypeNo);
				}
				List<CarparkPassport> list = daoService.selectList(sp, CarparkPassport.class, null);
				if (list != null && !list.isEmpty()){
					for(CarparkPassport p: list){
						if (p.getRegister_plate() == null
							|| !(p.getRegister_plate().length() == 7 || p.getRegister_plate().length() == 8)){
							continue;
						}
						String startDate,endDate;
						// A missing start date falls back to minDate.
						if (p.getStart_date()!=null){
							startDate = df.format(p.getStart_date());
						}else{
							startDate = minDate;
						}
						// End date: a state-2 passport with a stop date ends on that date,
						// otherwise on its deadline, otherwise maxDate; e.g. a deadline of
						// 2040-06-30 is after 2035-01-01 and becomes "2035-01-01". A null state
						// would throw on unboxing.
						if (p.getPassport_state().intValue() == 2
								&& p.getStop_date() != null){
							if (p.getStop_date().after(maxDatex)){
								endDate = maxDate;
							}else{
								endDate = df.format(p.getStop_date());
							}
						}else if (p.getDeadline() !=null){
							if (p.getDeadline().after(maxDatex)){
								endDate = maxDate;
							}else{
								endDate = df.format(p.getDeadline());
							}
						}else{
							endDate = maxDate;
						}
						// Each whitelist plate goes into the bucket of its own passport type.
						Map<String,PlateEntry> whiteListMap = cacheMap0.get(p.getPassport_type_no());
						if (whiteListMap == null){
							whiteListMap = new LinkedHashMap<String,PlateEntry>();
							cacheMap0.put(p.getPassport_type_no(), whiteListMap);
						}
						// Plain string comparison; start "2024-05-01" against end "2024-03-01"
						// compares greater, so the entry becomes 2000-01-01 to 2024-03-01.
						if (startDate.compareTo(endDate) > 0){
							startDate = minDate;//如果开始时间大于停止时间,这时将开始时间 置为2000-01-01
						}
						// A later row for the same plate and type replaces the earlier one; the
						// same plate under different types stays in separate buckets until the
						// whitelist getter merges them.
						whiteListMap.put(p.getRegister_plate(), new PlateEntry(p.getRegister_plate(),
								startDate,endDate));
					}
				}
			}
			// Publishing the finished map is the last step, after every bucket is filled.
			cacheMap = cacheMap0;
			return cacheMap0;
		}//end synchronized
	}  

	private static String escapeSql(String s){
		// Doubles single quotes for inclusion in a quoted SQL literal; null passes through
		// unchanged.
		return s == null ? null : s.replace("'", "''");
	}

	@Override
	public int getInterestedOps() {
		return 7;
	}

	@Override
	public String[] getInterestedTableNames() {
		CommonDaoService daoService = (CommonDaoService)ServiceUtil
				.getServiceContext().getService(CommonDaoService.class);
		// Only the passport table is watched, so only its changes reach onUpdate.
		return new String[]{daoService.getTableName(CarparkPassport.class)};
	}

	@Override
	public void onUpdate(int op, String physicalTableName,
			Object paramData, int updateCount) throws Exception {
		// Changes before the first load are ignored; the first getter call loads current data
		// anyway.
		if (this.cacheMap == null){//cacheMap还未初始化
			return;
		}
		// Each change schedules its own task, which rebuilds the cache and then runs the camera
		// sync three seconds later, so several quick changes give several reloads.
		ServiceUtil.getServiceContext().delay(
				new JobTask(){
					@Override
					protected void doRun() throws Exception {
						DefaultBlackWhiteListCache.this.loadPlateCache();
						DefaultBlackWhiteListCache.this.run();
					}
				},3L,TimeUnit.SECONDS);
	}

	/**
	 * 获取白名单
	 * @param channelNo 指定通道中的白名单
	 * @return Map<register_plate,PlateEntry>
	 */
	public Map<String,PlateEntry> newWhiteListMapFromCache(String channelNo){
		// Lazy first load: the volatile field is read once, the lock is taken only when it is
		// null, and it is read again under the lock so a concurrent loader's result is reused.
		Map<String,Map<String,PlateEntry>> cacheMap0 = cacheMap;
		if (cacheMap0 == null){
			synchronized (lock) {
				cacheMap0 = cacheMap;
				if (cacheMap0 == null){
					cacheMap0 = loadPlateCache();
				}
			}
		}
		// A new map on every call, so callers can change it without touching the cache; the
		// PlateEntry objects themselves are shared.
		Map<String,PlateEntry> xmap = new LinkedHashMap<String,PlateEntry>();
		for(Map.Entry<String,Map<String,PlateEntry>> entry: cacheMap0.entrySet()){
			if (BLACKLISTKEY.equals(entry.getKey())){
				continue;
			}
			//通道对此档次的白名单策略为否时跳过
			String v1 = ServiceUtil.getServiceContext().getDBConfigCache().getChannelPassportTypeStrategyValue(
					channelNo, entry.getKey(),"CHANNEL_PASSTYPE_WHITELIST"); 
			if (v1 != null && v1.equals(Constants.NO_STR)){
				continue;
			}
			if (entry.getValue() != null){
				// When a plate is in two type buckets, the bucket iterated later wins, and HashMap
				// iteration order is unspecified.
				xmap.putAll(entry.getValue());
			}
		}
		return xmap;
	}
	
	/**
	 * 获取黑名单
	 */
	public Map<String,PlateEntry> newBlackListMapFromCache(String channelNo){
		Map<String,Map<String,PlateEntry>> cacheMap0 = cacheMap;
		if (cacheMap0 == null){
			synchronized (lock) {
				cacheMap0 = cacheMap;
				if (cacheMap0 == null){
					cacheMap0 = loadPlateCache();
				}
			}
		}
		//这里的黑名单暂时先不考虑时间因素
		Map<String,PlateEntry> xmap = new LinkedHashMap<String,PlateEntry>();
		// The same blacklist bucket is copied for every channel; an absent bucket yields an empty
		// map.
		Map<String,PlateEntry> x1 = cacheMap0.get(BLACKLISTKEY);
		if (x1 != null && !x1.isEmpty()){
			xmap.putAll(x1);
		}
		return xmap;
	}
	
	/**
	 * 按车场及通道策略,将黑白名单同步到各通道的车牌识别相机
	 */
	@Override
	protected void doRun() throws Exception {
		// One forwarding monitor per run; camera actions report through it to every registered
		// monitor.
		BlackWhiteListTaskMonitor moniter = newBlackWhiteListTaskMonitor();
		moniter.onStartTask();
		try{
			String v = ServiceUtil.getServiceContext().getDBConfigCache().getCarparkStrategyValue(
					"CARPARK_BLACKWHITELIST_FUN");
			// Only the exact value "1" enables the feature; null or anything else ends the run.
			boolean enableBlackWhiteList = (v != null && "1".equals(v));
			if (!enableBlackWhiteList){
				// Messages are only built when someone is listening.
				if (!monitorList.isEmpty()){
					moniter.onMessage("【车场策略】未开启黑白名单下载功能! 不再自动同步黑白名单数据。");
				}
				return;
			}
			// No channels only adds a message; the loop below then has nothing to do.
			if (ServiceUtil.getServiceContext().getPassChannelManager().getChannelSize()==0
					&& !monitorList.isEmpty()){
				moniter.onMessage("本机没配置管理通道! 不再自动同步黑白名单数据");
			}
			Enumeration<PassChannel> ens = ServiceUtil.getServiceContext().getPassChannelManager().getChannels();
			if (ens != null){
				while(ens.hasMoreElements()){
					PassChannel channelP = ens.nextElement();
					//通道策略: 未配置或1为下载, 2为清空相机中的黑白名单
					String whiv = ServiceUtil.getServiceContext()
					.getDBConfigCache().getChannelStrategyValue(channelP.getChannelNo(), 
							"CHANNEL_BLACKWHITELIST_CAMERA");
					// Null, "1" and "2" go on to the cameras; any other value skips the channel.
					boolean isDownloadBlackWhiteList = (whiv == null || "1".equals(whiv)
							|| "2".equals(whiv));
					if (!isDownloadBlackWhiteList){
						if (!monitorList.isEmpty()){
							moniter.onMessage(new StringBuilder("通道：").append(channelP.getChannel().getChannel_name())
									.append(" 在【通道策略】中关闭了自动同步功能，不再同步该通道下的黑白名单到相机!\n").toString());
						}
						continue;
					}
					if ("2".equals(whiv)){
						if (!monitorList.isEmpty()){
							moniter.onMessage(new StringBuilder("通道：").append(channelP.getChannel().getChannel_name())
									.append(" 在【通道策略】中启用了清空黑白名单功能，这将检测相机是否存在黑白名单，如果存在将清除")
									.toString());
						}
					}else{
						if (!monitorList.isEmpty()){
							moniter.onMessage(new StringBuilder("通道：").append(channelP.getChannel().getChannel_name())
									.append(" 准备检测是否有黑白名单需要同步").toString());
						}
					}
					List<Equipment> list = channelP.getPlateRegCameras();
					if (list != null && !list.isEmpty()){
						// Built once per channel, at the first camera that supports whitelists,
						// and reused for the channel's other cameras.
						Map<String,PlateEntry> whiteList = null,blackList = null;
						for(Equipment eq : list){
							PlateRegCameraAction action = (PlateRegCameraAction)eq.getEquipmentAction();
							// Cameras without whitelist support are skipped before any list is
							// loaded for them.
							if (!action.isSupportWhiteList()){
								moniter.onMessage(new StringBuilder("通道：").append(channelP.getChannel().getChannel_name())
										.append(" 车牌识别相机(").append(eq.getIp()).append(")不支持白名单下载，忽略此相机").toString());
								continue;
							}
							if (whiteList == null || blackList == null){
								// Mode 2 gives the camera action empty collections in place of
								// cached data.
								if (whiv!=null && "2".equals(whiv)){
									whiteList = new HashMap<String,PlateEntry>();
									blackList = new HashMap<String,PlateEntry>();
								}else{
									// If loading fails, this camera is skipped and the lists stay
									// unset, so the next camera on the channel tries again.
									try{		
										//whiteList 可能为空
										whiteList = newWhiteListMapFromCache(channelP.getChannelNo());
									}catch(Exception ex){
										ServiceLog.getLog().warn(new StringBuilder(String.valueOf(action.getEquipment().getIp()))
												.append(": 获取数据库白名单异常: ").append(ex.getMessage()).toString(),ex);
										// Through the forwarding monitor this also clears
										// downloadingEqNo.
										moniter.onDownlodException(eq.getEquipmentNo(),ex);
										continue;
									}
									try{
										//blackList 可能为空
										blackList = newBlackListMapFromCache(channelP.getChannelNo());	
									}catch(Exception ex){
										ServiceLog.getLog().warn(new StringBuilder(String.valueOf(action.getEquipment().getIp()))
												.append(": 获取数据库黑名单异常: ").append(ex.getMessage()).toString(),ex);
										moniter.onDownlodException(eq.getEquipmentNo(),ex);
										continue;
									}
								}
							}
							try {
								//需要判断该相机是否支持黑名单下载
								Collection<PlateEntry> blackList0 = blackList.values();
								// A camera without blacklist support still gets the whitelist; its
								// blacklist is replaced by an empty collection and the dropped
								// count is reported.
								if (blackList!=null && !blackList.isEmpty()
										&& !action.isSupportBlackList()){
									moniter.onMessage(new StringBuilder("(").append(eq.getIp())
											.append(") 警告: 该相机不支持黑名单下载，忽略黑名单总数: ")
											.append(blackList.size()).toString());
									blackList0 = Collections.emptyList();
								}
								// The action reports progress through moniter; failures here are
								// logged and the loop moves to the next camera.
								action.downlodAllWhiteBlackList(whiteList.values(),blackList0,moniter);
							} catch (Exception ex) {
								ServiceLog.getLog().warn(new StringBuilder(String.valueOf(action.getEquipment().getIp()))
										.append(": 下载黑白名单异常: ").append(ex.getMessage()).toString());
							}
						}//end for(list)
					}else{
						if (!monitorList.isEmpty()){
							moniter.onMessage(new StringBuilder("通道：").append(channelP.getChannel().getChannel_name())
								.append(" 未配置任何车牌识别相机，不再同步该通道下的黑白名单到相机!").toString());
						}
					}
				}//end while
			}
		}finally{
			// Runs on every exit, including the early returns, so monitors always see the task
			// end.
			moniter.onEndTask();
		}
	}

	@Override
	public void addBlackWhiteListTaskMonitor(BlackWhiteListTaskMonitor monitor) {
		if (monitor != null){
			// The current download is replayed to the newcomer before it joins the set.
			String ad = this.downloadingEqNo;
			if (ad!=null){
				monitor.onStartDownlod(ad);
			}
			monitorList.add(monitor);
		}
	}

	@Override
	public void removeBlackWhiteListTaskMonitor(BlackWhiteListTaskMonitor monitor) {
		if (monitor != null){
			monitorList.remove(monitor);
		}
	}

	@Override
	public void tryStartDownload() {
		// Same entry point as the delayed task in onUpdate, but without reloading the cache first.
		this.run();
	}
	
	private BlackWhiteListTaskMonitor newBlackWhiteListTaskMonitor(){
		// Every callback loops over monitorList and catches and logs each listener's exception, so
		// one failing listener stops neither the others nor the download.
		return new BlackWhiteListTaskMonitor(){
			public void onCheck(String cameraNo, boolean reCheck) {
				for(BlackWhiteListTaskMonitor m: monitorList){
					try{
						// Skipping itself prevents endless recursion if this forwarder were ever
						// registered.
						if (m!=this){
							m.onCheck(cameraNo,reCheck);
						}
					}catch(Exception ex){
						ServiceLog.getLog().warn(ex.getMessage(),ex);
					}
				}
			}
			@Override
			public void onQueryAll(String cameraNo) {
				for(BlackWhiteListTaskMonitor m: monitorList){
					try{
						if (m!=this){
							m.onQueryAll(cameraNo);
						}
					}catch(Exception ex){
						ServiceLog.getLog().warn(ex.getMessage(),ex);
					}
				}
			}
			@Override
			public void onQueryAllFinish(String cameraNo, int cameraWhiteCount,
					int cameraBlackCount, int chanalWhiteCount, int channelWhiteCout) {
				for(BlackWhiteListTaskMonitor m: monitorList){
					try{
						if (m!=this){
							m.onQueryAllFinish(cameraNo, cameraWhiteCount, cameraBlackCount, 
									chanalWhiteCount,channelWhiteCout);
						}
					}catch(Exception ex){
						ServiceLog.getLog().warn(ex.getMessage(),ex);
					}
				}
			}
			@Override
			public void onCheckReusult(String cameraNo, int iWCount, int uWCount,
					int dWcount, int sWcount, int iBCount, int uBCount,
					int dBcount, int sBCount, boolean reCheck) {
				for(BlackWhiteListTaskMonitor m: monitorList){
					try{
						if (m!=this){
							m.onCheckReusult(cameraNo, iWCount, uWCount, dWcount, sWcount, 
									iBCount, uBCount, dBcount, sBCount,reCheck);
						}
					}catch(Exception ex){
						ServiceLog.getLog().warn(ex.getMessage(),ex);
					}
				}
			}
			@Override
			public void onStartDownlod(String cameraNo) {
				// Records the busy camera for monitors that register later.
				downloadingEqNo = cameraNo;
				for(BlackWhiteListTaskMonitor m: monitorList){
					try{
						if (m!=this){
							m.onStartDownlod(cameraNo);
						}
					}catch(Exception ex){
						ServiceLog.getLog().warn(ex.getMessage(),ex);
					}
				}
			}

			@Override
			public void onFinishDownlod(String cameraNo,
					Collection<PlateEntry> whiteTotal,
					Collection<PlateEntry> blackTotal,
					Collection<PlateEntry> whiteSuccess,
					Collection<PlateEntry> whiteFaild,
					Collection<PlateEntry> blackSuccess,
					Collection<PlateEntry> blackFaild) {
				// The download finished, so no camera is busy any more.
				downloadingEqNo = null;
				for(BlackWhiteListTaskMonitor m: monitorList){
					try{
						if (m!=this){
							m.onFinishDownlod(cameraNo, whiteTotal,
								blackTotal, whiteSuccess, whiteFaild, blackSuccess, blackFaild);
						}
					}catch(Exception ex){
						ServiceLog.getLog().warn(ex.getMessage(),ex);
					}
				}
			}

			@Override
			public void onDownlodException(String cameraNo, Exception ex1) {
				// A failed download also clears the busy camera.
				downloadingEqNo = null;
				for(BlackWhiteListTaskMonitor m: monitorList){
					try{
						if (m!=this){
							m.onDownlodException(cameraNo, ex1);
						}
					}catch(Exception ex){
						ServiceLog.getLog().warn(ex.getMessage(),ex);
					}
				}
			}

			@Override
			public void onStartTask() {
				for(BlackWhiteListTaskMonitor m: monitorList){
					try{
						if (m!=this){
							m.onStartTask();
						}
					}catch(Exception ex){
						ServiceLog.getLog().warn(ex.getMessage(),ex);
					}
				}
			}

			@Override
			public void onEndTask() {
				for(BlackWhiteListTaskMonitor m: monitorList){
					try{
						if (m!=this){
							m.onEndTask();
						}
					}catch(Exception ex){
						ServiceLog.getLog().warn(ex.getMessage(),ex);
					}
				}
			}
			@Override
			public void onMessage(String msg) {
				for(BlackWhiteListTaskMonitor m: monitorList){
					try{
						if (m!=this){
							m.onMessage(msg);
						}
					}catch(Exception ex){
						ServiceLog.getLog().warn(ex.getMessage(),ex);
					}
				}
			}
		};
	}
}
