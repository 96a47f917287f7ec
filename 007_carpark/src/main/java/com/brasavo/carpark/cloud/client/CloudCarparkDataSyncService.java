/*
 * Keeps the local carpark database in step with the cloud platform and pulls pending cloud
 * messages. A table sync pass gathers the local tables whose names end in "_sync" and loads each
 * table's last applied log id from CarparkDdlSyncTableLog rows. It asks the server which tables
 * need a full or incremental sync, then runs one Task per table, which streams newline-separated
 * change records and applies them. One-off downloads of presence, self-pay, discount, escape-order
 * and pass records then page through fetch commands. Each marks itself finished with "1" in
 * cloudSync.conf, and pictures missing locally are queued in cloudPicSync.conf for a background
 * worker. Progress goes through DataSyncHandleCallback, which this class implements and relays to
 * the listener held in callbackProxy during a locked pass.
 */
package com.brasavo.carpark.cloud.client;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.brasavo.carpark.Constants;
import com.brasavo.carpark.JsonListType;
import com.brasavo.carpark.PathFinder;
import com.brasavo.carpark.WanNetHostSelector;
import com.brasavo.carpark.cloud.CarparkCloudConnection;
import com.brasavo.carpark.cloud.CarparkCloudTransferCrypto;
import com.brasavo.carpark.cloud.CloudConnectTransferCrypto;
import com.brasavo.carpark.cloud.CloudDataProtocol;
import com.brasavo.carpark.cloud.CloudReceiveClassManager;
import com.brasavo.carpark.cloud.CloudResultResponse;
import com.brasavo.carpark.cloud.CloudServiceAction;
import com.brasavo.carpark.cloud.ParseException;
import com.brasavo.carpark.dto.Carpark;
import com.brasavo.carpark.dto.CarparkDdlSyncTableLog;
import com.brasavo.carpark.dto.CarparkEscapeOrder;
import com.brasavo.carpark.dto.CarparkLocalConfig;
import com.brasavo.carpark.dto.CarparkPassDiscount;
import com.brasavo.carpark.dto.CarparkPassRecord;
import com.brasavo.carpark.dto.CarparkPassSelfPay;
import com.brasavo.carpark.dto.CarparkPresenceRecord;
import com.brasavo.carpark.dto.CarparkTranConfig;
import com.brasavo.carpark.internel.ServiceLog;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.framework.BytesTool;
import com.brasavo.framework.CryptoUtil;
import com.brasavo.framework.GsonBuilder;
import com.brasavo.framework.HardWareInfo;
import com.brasavo.framework.HardWareUtils;
import com.brasavo.framework.JavaBeanMap;
import com.brasavo.framework.JavaBeanUtil;
import com.brasavo.framework.JobTask;
import com.brasavo.framework.KeyValueEntry;
import com.brasavo.framework.RandomStringGenerator;
import com.brasavo.framework.Service;
import com.brasavo.framework.dao.CommonDaoService;
import com.brasavo.framework.dao.CommonParam;
import com.brasavo.framework.dao.SearchParam;
import com.brasavo.framework.http.HttpResponse;
import com.brasavo.framework.http.HttpResponseDataCallback;
import com.brasavo.framework.http.HttpUtil;
import com.brasavo.framework.transfer.IOResponse;
import com.brasavo.framework.transfer.MessageResult;
import com.brasavo.framework.transfer.TransferCrypto;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Proxy;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.imageio.ImageIO;

/**
 * Registered as a service and run as a JobTask: each run does the table sync, the record downloads
 * and the picture scheduling, then pulls cloud messages. It is its own DataSyncHandleCallback, so
 * Task instances report back here and the relay methods pass each event on to callbackProxy.
 */
@Service("cloudCarparkDataSyncService")
public class CloudCarparkDataSyncService extends JobTask implements DbDataSyncService, DataSyncHandleCallback{
	

	/**
	 * Static, so it is shared by every instance: only one table sync pass runs at a time, and
	 * callbackProxy is written only while this lock is held.
	 */
	private static final Object syncLock = new Object();
	/**
	 * External listener for the pass in progress. It is null outside a locked pass, so events
	 * raised then are only logged.
	 */
	protected DataSyncHandleCallback callbackProxy;
	/**
	 * Lazily loaded cache of cloudSync.conf. A table name maps to "1" once its one-off download
	 * has finished; for pass records it can instead hold the yyyyMMddHHmmss end time of an
	 * unfinished run.
	 */
	private Properties syncRecordTables;
	/**
	 * Used as both the file name and the key when reading or storing runtime data under "cloud".
	 */
	private final static String cloudSyncProFile = "cloudSync.conf";
	private final static String cloudSyncPicFile = "cloudPicSync.conf";
	/**
	 * True while a background picture download is queued or running; compareAndSet on it keeps a
	 * second job from starting.
	 */
	private AtomicBoolean synConfigPic = new AtomicBoolean(false);
	/**
	 * Lazily loaded cache of cloudPicSync.conf. Keys are compressed picture paths, and a value
	 * equal to Constants.NO_STR marks a picture still waiting to be downloaded.
	 */
	private Properties syncCloudPicConfig;
	
	/**
	 * Reads the file only on the first call and then returns the same Properties object. Every
	 * download method mutates that one shared object and persists it with storeSyncCloudPicConfig.
	 */
	private Properties getSyncCloudPicConfig(){
		if(syncCloudPicConfig==null){
			syncCloudPicConfig=ServiceUtil.getServiceContext().readLocalRuntimeData("cloud", cloudSyncPicFile, cloudSyncPicFile);
		}
		return syncCloudPicConfig;
	}
	/**
	 * A null argument is ignored, so nothing is written.
	 */
	private void storeSyncCloudPicConfig(Properties conf){
		if(conf!=null){
			ServiceUtil.getServiceContext().storeRuntimeDataToFile("cloud", cloudSyncPicFile, cloudSyncPicFile,conf);
		}
	}
	


	/**
	 * Runs the table sync under syncLock, with the callback published as callbackProxy. The record
	 * downloads run afterwards, outside the lock, and the picture download is scheduled last.
	 */
	@Override
	public void doSyncAndCheckDownloadData(SyncServerHost syncServerHost, DataSyncHandleCallback callback){
		synchronized (syncLock){
			try{
				// If the callback were this service, each relay method would call itself through
				// callbackProxy without end. Replacing it with null also means the download calls
				// below receive no callback.
				if(callback!=null&&callback==this){
					callback=null;
				}
				callbackProxy=callback;
				doSyncRemoteData0(syncServerHost);
			}finally{
				callbackProxy=null;
			}
		}

		// Presence records must be downloaded first: the self-pay, discount and pass-record
		// downloads check its "1" flag and refuse to run until it is set.
		checkAndDownloadCarparkPresenceRecord(syncServerHost, callback);//下载在场车辆记录
		checkAndDownloadCarparkPassSelfPay(syncServerHost, callback);//下载停车自助支付记录
		checkAndDownloadPresenceDiscounts(syncServerHost, callback);//下载在场车辆已打折记录
		checkAndDownloadCarparkEscapOrder(syncServerHost, callback);
		checkAndDownloadPassRecords(syncServerHost, callback);//下载已离场车辆记录
		// Starts a background download of the pictures queued by the presence and escape-order
		// downloads above.
		checkDownloadPic();
	}

	/**
	 * Runs only the table sync, with the same lock and listener handling as
	 * doSyncAndCheckDownloadData but without the record downloads.
	 */
	@Override
	public void doSyncRemoteData(SyncServerHost syncServerHost, DataSyncHandleCallback callback){
		synchronized (syncLock){
			try{
				if(callback!=null&&callback==this){
					callback=null;
				}
				callbackProxy=callback;
				doSyncRemoteData0(syncServerHost);
			}finally{
				callbackProxy=null;
			}
		}
	}

	public SyncServerHost queryRemoteSyncDataHost(CarparkLocalConfig config) {
		return queryRemoteSyncDataHostX(config);
	}

	/**
	 * Builds a SyncServerHost by requesting a sync token over plain HTTP instead of using the live
	 * cloud connection. The obtainSyncToken request carries hostNo, hardware serials and the
	 * version, and is signed with the host sign key. The reply must echo the same id and name,
	 * carry responseCode "0" and include both token and connKey. Any failure is logged and gives
	 * null.
	 */
	public static SyncServerHost queryRemoteSyncDataHostX(CarparkLocalConfig config) {
		
		try{
			final String connName="caraprkhost";
	
			String connId=config.getCloud_host_id();
			// Without a configured cloud host id no request is made.
			if(connId==null || connId.length()==0){
				return null;
			}
	
			HardWareInfo hardWarInfo =HardWareUtils.getHardWareInfo();
			Map<String, String> hostInfoMap=new LinkedHashMap<String, String>();
			// Missing serials are sent as "" so the server always receives all four keys.
			hostInfoMap.put("motherboardSn", hardWarInfo.getMotherboardSn()==null?"":hardWarInfo.getMotherboardSn());
			hostInfoMap.put("hardDiskSn", hardWarInfo.getHardDiskSn()==null?"":hardWarInfo.getHardDiskSn());
			hostInfoMap.put("mac", hardWarInfo.getMac()==null?"":hardWarInfo.getMac());
			hostInfoMap.put("cpuSn", hardWarInfo.getCpuSn()==null?"":hardWarInfo.getCpuSn());
			hostInfoMap.put("osName", System.getProperty("os.name"));
			Map<String,Object> requestMap =new LinkedHashMap<String, Object>();
			requestMap.put("hostNo", config.getHost_no());
			requestMap.put("hostInfo", hostInfoMap);
			requestMap.put("ver", ServiceUtil.getServiceContext().getVersion());
						

						
						CloudDataProtocol requestProtocol=new CloudDataProtocol();
						
						requestProtocol.setId(connId);
						requestProtocol.setName(connName);
						requestProtocol.setCmd("obtainSyncToken");
						String msgId="syncToken-"+ServiceUtil.getServiceContext().createLongSeq();
						requestProtocol.setMsgId(msgId);
						requestProtocol.setData(requestMap);
						requestProtocol.setNonce(RandomStringGenerator.getDefaultInstance().getNewString(16));
						
						// The request is encoded with CloudConnectTransferCrypto. Sync traffic
						// later uses a CarparkCloudTransferCrypto built from the connKey in the
						// reply.
						CloudConnectTransferCrypto crypto=new CloudConnectTransferCrypto();
						String signKey=CarparkHostCloudConnection.getSignKey(config);
						String sendStr=requestProtocol.toSendString(signKey, crypto);

						String hostDomain;
						String result;
						try{
							hostDomain=ServiceUtil.getCloudConnectDomain();
							String url="http://"+hostDomain+"/core/common/carpark/obtainHostSyncDataToken.do";

							Map<String,String> postMap=new HashMap<>();
							postMap.put("p", sendStr);
							Proxy proxy=(WanNetHostSelector.getWanProxyHost(hostDomain)).getProxy();

							result=HttpUtil.doRequest(url,null, postMap, 6000, 8000, proxy);
						}catch(Exception ex){
							// Transport failures are only logged and give null; callers fall back
							// to nothing.
							ServiceLog.getLog().warn("获取服务器同步主机失败！"+ex.getMessage());
							return null;
						}

						CloudDataProtocol responseProtocol;
						try {
							responseProtocol=CloudDataProtocol.parse(result, signKey, crypto, null);
						} catch (ParseException e) {
							ServiceLog.getLog().warn("服务器发送无法解析的数据！"+e.getMessage());
							return null;
						}


					// The reply must carry the same connection id and name that were sent;
					// otherwise it is rejected.
					if(!connId.equals(responseProtocol.getId())){
						ServiceLog.getLog().warn("服务器返回数据的id错误！服务器返回id："+responseProtocol.getId());
						return null;
					}
					if(!connName.equals(responseProtocol.getName())){
						ServiceLog.getLog().warn("服务器返回数据的name错误！服务器返回name："+responseProtocol.getName());
						return null;
					}
					
					// If data is not a map, the cast throws, and the outer catch logs it and
					// returns null.
					Map<?,?> connectMap=(Map<?, ?>) responseProtocol.getData();
					String responseCode=(String) connectMap.get("responseCode");
					if(responseCode==null || responseCode.length()==0){
						ServiceLog.getLog().warn("连接结果缺少数据");
						return null;
					}
					// responseCode is a string, and only "0" counts as success.
					if(!"0".equals(responseCode)){
						ServiceLog.getLog().warn("连接失败！错误："+responseCode+", "+connectMap.get("responseMsg"));
						return null;
					}
					String token=(String) connectMap.get("token");
					String connKey=(String) connectMap.get("connKey");
					if(token==null || token.length()==0 || connKey==null || connKey.length()==0){
						ServiceLog.getLog().warn("连接结果缺少数据");
						return null;
					}
					// If the server names no syncHost, sync requests go to the same domain the
					// token came from.
					String domain=(String) connectMap.get("syncHost");
					if(domain==null || domain.length()==0){
						domain=hostDomain;
					}
					String uploadPicDomains=(String) connectMap.get("uploadPicDomains");
					// uploadPicDomains may be a comma list; getDomain picks one entry, or falls
					// back to the sync domain.
					String picDomain=getDomain(uploadPicDomains,domain);
							
					// connKey arrives compressed; BytesTool.unCompress turns it into the key
					// material for the sync crypto.
					TransferCrypto syncCrypto=new CarparkCloudTransferCrypto(BytesTool.unCompress(connKey));
					
					return new CloudSyncServerHost(token, syncCrypto, signKey, connName, connId, domain, config.getCarpark_id(),config.getProject_id(),picDomain);
		}catch(Exception ex){
			ServiceLog.getLog().warn("",ex);
		}
		
		return null;
	}
	
	/**
	 * Downloads one picture by posting the token as "t" and the compressed path as "p" to
	 * obtainCarparkImage.do. It uses the host's picture domain, or the sync domain when none is
	 * set. It returns null when no host can be found, the path is empty, the body is empty or any
	 * exception occurs.
	 */
	public static byte[] getRemotePic(String path,SyncServerHost syncServerHost){
		if(syncServerHost==null){
			syncServerHost=getDefaultSyncServerHost();
		}
		if(syncServerHost==null){
			return null;
		}
		if(path==null || path.length()==0 ){
			return null;
		}

		try{
			String hostDomain=syncServerHost.getPicDomain();
			if(hostDomain==null||hostDomain.length()==0){
				hostDomain=syncServerHost.getDomain();
			}
			String url="http://"+hostDomain+"/core/common/carpark/obtainCarparkImage.do";

			Map<String,String> postMap=new HashMap<>();
			postMap.put("t", syncServerHost.getToken());
			postMap.put("p", BytesTool.compressBytes(path.getBytes()));
			Proxy proxy=(WanNetHostSelector.getWanProxyHost(hostDomain)).getProxy();

			// The callback buffers the streamed body and returns it as a byte array from
			// onComplete.
			return (byte[])HttpUtil.doRequest(url,null, postMap,null,null, new HttpResponseDataCallback<byte[]>(){
				ByteArrayOutputStream out=null;
				@Override
				public byte[] onComplete() {
					// out stays null when onHeaders never accepted the response.
					if(out==null){
						return null;
					}
					byte[] b=out.toByteArray();
					if(b.length==0){
						return null;
					}
					return b;
				}

				@Override
				public void onException(Throwable ex) {
					// Dropping the buffer makes onComplete return null after a failed transfer.
					out=null;
				}

				@Override
				public boolean onHeaders(HttpResponse response) {
					if(out==null){
						// Only responses whose content type contains "image/" are accepted; any
						// other type is rejected by throwing.
						if(response.getContentType()==null || response.getContentType().indexOf("image/")==-1 ){
							throw new RuntimeException("响应返回错误的ContentType:"+response.getContentType());
						}

						// The content length only sizes the buffer. A length of zero or less,
						// which includes an unknown length, uses the default growing buffer.
						int len=(int) response.getContentLength();
						if(len<=0){
							out=new ByteArrayOutputStream();
						}else{
							out=new ByteArrayOutputStream(len);
						}
					}
					return true;
				}

				@Override
				public boolean callback(byte[] data, int offset, int length) {
					// Relies on onHeaders having created out before any body chunk arrives.
					out.write(data,offset,length);
					return true;
				}
			}, 6000, 8000, proxy);
		}catch(Exception ex){
			ServiceLog.getLog().warn("下载云端图片:"+path+"失败！"+ex);
		}

		return null;
	}
	
	/**
	 * Builds a SyncServerHost from the live cloud connection, which is the fallback everywhere a
	 * caller passes null. It accepts only a connected CarparkHostCloudConnection whose token,
	 * crypto, sign key, name, id and domain are all present, plus a carpark id above 0. projectId
	 * is not checked and may be null.
	 */
	public static SyncServerHost getDefaultSyncServerHost(){
		CarparkLocalConfig config=ServiceUtil.getServiceContext().getCarparkLocalConfig();
		if(config==null){
			return null;
		}
		if(ServiceUtil.getServiceContext().getCloudContext()==null){
			return null;
		}
		
		CarparkCloudConnection connection=ServiceUtil.getServiceContext().getCloudContext().getCarparkCloudConnection();
		if(connection==null){
			return null;
		}
		if(!connection.isConnected()){
			return null;
		}
		if(!(connection instanceof CarparkHostCloudConnection)){
			return null;
		}
		
		String token=connection.getValidAccessToken();
		TransferCrypto crypto=connection.getTransferCrypto();
		String signKey=connection.getSignKey();
		String connName=connection.getName();
		String connId=connection.getId();
		String domain=connection.getConnectCloudDomin();
		Integer carparkId=config.getCarpark_id();
		Integer projectId=config.getProject_id();
		
		if(token==null || token.length()==0 || crypto==null || //
				signKey==null || signKey.length()==0 ||//
					connName==null || connName.length()==0 || //
					connId==null || connId.length()==0 || //
					domain==null || domain.length()==0 || //
					carparkId==null || carparkId<=0){
			return null;
		}
		
		return new CloudSyncServerHost(token, crypto, signKey, connName, connId, domain, carparkId,projectId,connection.getUploadPicDomain());
	}
	

	/**
	 * Picks one host from a comma-separated list at random. Null or empty gives defaultDomain, and
	 * a list without a comma is returned whole. Example: "a,,c" splits into three parts; if index
	 * 1 is drawn the entry is empty, so "a" is returned. Trailing empty entries disappear, because
	 * String.split drops them.
	 */
	protected static String getDomain(String domains,String defaultDomain){
		if(domains==null||domains.length()==0){
			return defaultDomain;
		}
		if(domains.indexOf(',')==-1){
			return domains;
		}
		
		String[] parts=domains.split(",");
		
		int index=Math.abs(new Random().nextInt())%parts.length;
		String host=parts[index];
		if(host.length()==0){
			return parts[0];
		}else{
			return host;
		}
	}
	
	
	/**
	 * Returns only the tables eligible for incremental sync, with no progress map.
	 */
	public Set<String> getSyncTableSet() {
		final CommonDaoService daoService=ServiceUtil.getServiceContext().getService(CommonDaoService.class);
		Set<String> tableSet=new HashSet<>();
		setSyncTableSet(daoService,null,tableSet);
		
		return tableSet;
	}

	@Override
	public Collection<String> getAllNeedSyncTables() {
		final CommonDaoService daoService=ServiceUtil.getServiceContext().getService(CommonDaoService.class);
		Set<String> tableSet=new HashSet<>();
		setSyncTableSet(daoService,null,tableSet);
		tableSet.add(daoService.getTableName(CarparkPresenceRecord.class));
		tableSet.add(daoService.getTableName(CarparkPassSelfPay.class));
		tableSet.add(daoService.getTableName(CarparkPassDiscount.class));
		tableSet.add(daoService.getTableName(CarparkPassRecord.class));
		return tableSet;
	}
	
	/**
	 * Walks every table name the DAO knows. It keeps names ending in "_sync" that map to a PO
	 * class other than CarparkTranConfig or Carpark. Each kept table gets progress 0 in tMap and
	 * is added to tableSet, and either argument may be null.
	 */
	private void setSyncTableSet(final CommonDaoService daoService,Map<String,Long> tMap,Set<String> tableSet){
		Enumeration<String> enumeration=daoService.getAllTableNames();
		final String _sync="_sync";
		Long zero=0L;
		
		while(enumeration.hasMoreElements()){
			String tableName=enumeration.nextElement();
			if(!tableName.endsWith(_sync)){
				continue;
			}
			Class<?> poClass=daoService.getPoClass(tableName);
			if(poClass==null || poClass.equals(CarparkTranConfig.class) || poClass.equals(Carpark.class)){
				continue;
			}
			if(tMap!=null){
				tMap.put(tableName, zero);
			}
			if(tableSet!=null){
				tableSet.add(tableName);
			}
		}
	}
	
	/**
	 * Resolves a host and collects eligible tables with their stored progress. It creates log rows
	 * for tables never synced and asks the server for an operation per table, then runs the tables
	 * that need work. Anything thrown is logged and reported through onSynException with a null
	 * table name.
	 */
	private void doSyncRemoteData0(SyncServerHost syncServerHost){
		try {
			if(syncServerHost==null){
				syncServerHost=getDefaultSyncServerHost();
			}
			if(syncServerHost==null){
				// Without a host there is nothing to sync; the failure is reported only when a
				// listener is present.
				if(callbackProxy!=null){
					onSynException(null, new Exception("无法连接平台服务器"));
				}
				return;
			}

			final TransferCrypto crypto=syncServerHost.getCrypto();
			final String token=syncServerHost.getToken();
			final String connectDomain=syncServerHost.getDomain();
			final String carparkSignKey=syncServerHost.getSignKey();
			final String cloud_conn_id=syncServerHost.getConnectId();
			final String cloud_conn_name=syncServerHost.getConnectName();
			final Integer carpark_id=syncServerHost.getCarparkId();
			final Integer project_id=syncServerHost.getProjectId();
			
			final CommonDaoService daoService=ServiceUtil.getServiceContext().getService(CommonDaoService.class);
			Map<String,Long> tMap=new HashMap<>();
			Set<String> tableSet=new HashSet<>();
			setSyncTableSet(daoService,tMap,tableSet);
			
			// The listener sees every eligible table before the set is trimmed below.
			onCheckSyncTables(tableSet);
			
			// Log rows for this carpark and project replace the default 0 in tMap and are removed
			// from tableSet, leaving only tables that were never synced. Example: tMap {a_sync:0,
			// b_sync:0} with a row a_sync=120 becomes {a_sync:120, b_sync:0}, and tableSet becomes
			// {b_sync}.
			List<CarparkDdlSyncTableLog> syncLogs=daoService.selectList(new SearchParam().addEQ("carpark_id", carpark_id).addEQ("project_id", project_id), CarparkDdlSyncTableLog.class, null);
			if(syncLogs!=null && !syncLogs.isEmpty()){
				for(CarparkDdlSyncTableLog log:syncLogs){
					tableSet.remove(log.getTable_name());
					// Log rows for tables that are no longer eligible are not added to tMap, so
					// their progress is never sent.
					if(tMap.containsKey(log.getTable_name())){
						Long v1=log.getLatest_sync_log_id();
						if(v1!=null){
							tMap.put(log.getTable_name(), v1);
						}
					}
				}
			}
			// Each new table gets a log row with id 0 and the fixed timestamp built below.
			// Task.syncData later only updates rows, so the row must exist before records arrive.
			if(!tableSet.isEmpty()){//新增的需要同步表
				java.util.Calendar calendar=Calendar.getInstance();
				calendar.set(Calendar.YEAR, 2010);
				calendar.set(Calendar.MONTH, 0);
				calendar.set(Calendar.DAY_OF_MONTH, 1);
				calendar.set(Calendar.MILLISECOND, 0);
				calendar.set(Calendar.HOUR_OF_DAY, 0);
				calendar.set(Calendar.MINUTE, 0);
				calendar.set(Calendar.SECOND, 0);
				Date date=calendar.getTime();
				for(String tableName:tableSet){
					CarparkDdlSyncTableLog log=new CarparkDdlSyncTableLog();
					// Ids for the log rows come from the shared ck_common_seq sequence.
					log.setId(daoService.getSequece("ck_common_seq"));
					log.setCarpark_id(carpark_id);
					log.setLatest_sync_log_id(0L);
					log.setLatest_sync_log_time(date);
					log.setProject_id(project_id);
					log.setTable_name(tableName);
					
					daoService.insert(log);
				}
			}
			
			// The request body is tMap, which maps each table name to the last log id applied
			// locally.
			KeyValueEntry<String,Object> kv=checkDataVersions(crypto, carparkSignKey, token, cloud_conn_id, cloud_conn_name, connectDomain, tMap);
			
			// Only the key "op" means success; any other key carries an error message as its
			// value.
			if(!"op".equals(kv.getKey())){
				onSynException(null, new Exception((String)kv.getValue()));
				return;
			}
			
			List<Map<String, String>> tableOpList=( List) kv.getValue();
			
			if(tableOpList==null || tableOpList.isEmpty()){
				onSynException(null, new Exception("查询同步版本错误！返回空集合"));
				return;
			}
			
			LinkedList<SyncTable> syncTablesList=new LinkedList<>();
			// Each entry names a table and an opMethod: syncAllData becomes op type 1 (full),
			// syncLogData becomes 0 (incremental), and the remaining values queue nothing. The
			// finally block reports every entry to the listener, including entries skipped by
			// continue.
			for(Map<String,String> tableOp:tableOpList){
				String opMethod=tableOp.get("opMethod");
				String tableName=tableOp.get("tableName");
				if(tableName==null || tableName.length()==0){
					ServiceLog.getLog().warn("服务器返回缺少同步操作的tableName");
					continue;
				}
				
				try{
					Class<?> poClass=daoService.getPoClass(tableName);
					if(poClass==null){
						ServiceLog.getLog().warn("服务器返回缺少同步操作的表: "+tableName+", po无法找到!");
						continue;
					}
					
					// Tables this host did not send are ignored, so the server cannot add tables
					// to the run.
					Long latest_sync_log_id=tMap.get(tableName);
					if(latest_sync_log_id==null){
						ServiceLog.getLog().warn("服务器返回缺少同步操作的表: "+tableName+", 不在集合范围内!");
						continue;
					}
					if("syncAllData".equals(opMethod)){
						ServiceLog.getLog().info(tableName+" 需要全表同步");
						SyncTable t=new SyncTable(tableName,poClass,(byte) 1,latest_sync_log_id);
						syncTablesList.add(t);
					}else if("syncLogData".equals(opMethod)){
						ServiceLog.getLog().info(tableName+" 需要增量同步");
						SyncTable t=new SyncTable(tableName,poClass,(byte) 0,latest_sync_log_id);
						syncTablesList.add(t);
					}else if("allSynchronized".equals(opMethod)){
						// 已同步，无需处理
					}else if("NOT_SUPPORT".equals(opMethod)){
						ServiceLog.getLog().info("服务不支持表: "+tableName+", 的同步！！！！！！！");
					}else{
						ServiceLog.getLog().info("服务返回未知的同步操作方式: "+opMethod+", 表："+tableName);
					}
				}finally{
					onSyncCheckResult(tableName, opMethod);
				}
			}
			
			if(syncTablesList==null || syncTablesList.isEmpty()){
				return;
			}
			// Tables run one after another, in the order the server listed them.
			doSyncTables(syncTablesList, syncServerHost);
		} catch (Throwable ex) {
			ServiceLog.getLog().warn(ex.getMessage(),ex);
			onSynException(null, ex);
		}
	}
	


	/**
	 * Runs one Task per table against the gateway URL built from the token, using a full or
	 * incremental sync depending on op type. A failure in one table is reported and the loop moves
	 * on. onFinishATable fires for every table, whether it succeeded or failed.
	 */
	private void doSyncTables(LinkedList<SyncTable> syncTablesList, final SyncServerHost syncServerHost){
		if(syncTablesList==null||syncTablesList.isEmpty()){return;}
		if(syncServerHost==null){return;}

		final CommonDaoService daoService=ServiceUtil.getServiceContext().getService(CommonDaoService.class);
		final String synlogTableName=daoService.getTableName(CarparkDdlSyncTableLog.class);
		String url;
		Task task;
		for(SyncTable syncTable:syncTablesList){
			try {
				final TransferCrypto crypto=syncServerHost.getCrypto();
				final String token=syncServerHost.getToken();
				final String connectDomain=syncServerHost.getDomain();
				final String carparkSignKey=syncServerHost.getSignKey();
				final String cloud_conn_id=syncServerHost.getConnectId();
				final String cloud_conn_name=syncServerHost.getConnectName();
				final Integer carpark_id=syncServerHost.getCarparkId();
				final Integer project_id=syncServerHost.getProjectId();
				
				final StringBuilder urlBuilder=new StringBuilder(128);
				urlBuilder.append(getRequestProtocl()).append(connectDomain).append("/core/remote/gateway/rpc/transfer/invoke/").append(token);
				url=urlBuilder.toString();
				// The Task reports back to this service, and its events are relayed to
				// callbackProxy. The value 10000 becomes the Task's connect timeout.
				task=new Task(url,10000,syncTable,this, synlogTableName,daoService, cloud_conn_id, cloud_conn_name, carparkSignKey, crypto,carpark_id,project_id);
				
				if(syncTable.getOp_type()==1){
					task.syncAllData();
				}else{
					task.syncLogData();
				}
				
			} catch (Throwable ex) {
				ServiceLog.getLog().warn("同步表"+syncTable.getTableName()+" 出现异常! :"+ex.getMessage());
				this.onSynException(syncTable.getTableName(), ex);
			}finally{
				this.onFinishATable(syncTable.getTableName());
			}
		}
	}

	/**
	 * Sends the table progress map as a signed carparkSyncDbDataService.checkDataVersions request.
	 * On "op" the value is parsed as a JSON list of string maps and returned under "op". Otherwise
	 * the error entry is returned as is: REQUEST_ERROR for transport failures, RESPONSE_ERROR for
	 * unreadable replies, or OP_ERROR_<code> from the server.
	 */
	protected KeyValueEntry<String,Object> checkDataVersions(TransferCrypto crypto,String signKey,String token,String cloud_conn_id,  String cloud_conn_name, String hostIpPort , Map<String,Long> requestMap){

		final StringBuilder urlBuilder=new StringBuilder(128);
		urlBuilder.append(getRequestProtocl()).append(hostIpPort).append("/core/remote/gateway/rpc/transfer/invoke/").append(token);
		String requestUrl=urlBuilder.toString();

		CloudDataProtocol requestProtocol=new CloudDataProtocol();
		requestProtocol.setId(cloud_conn_id);
		requestProtocol.setName(cloud_conn_name);
		requestProtocol.setCmd("carparkSyncDbDataService.checkDataVersions");

		String msgId="chV-"+ServiceUtil.getServiceContext().createLongSeq();
		requestProtocol.setMsgId(msgId);
		requestProtocol.setData(requestMap);
		requestProtocol.setNonce(RandomStringGenerator.getDefaultInstance().getNewString(16));

		String sendString=requestProtocol.toSendString(signKey, crypto);

		String result;
		try {
			Proxy proxy=(WanNetHostSelector.getWanProxyHost(hostIpPort)).getProxy();
			result=HttpUtil.doJsonRquest(requestUrl, null, sendString,proxy);
		} catch (Exception ex) {
			ServiceLog.getLog().warn("请求平台业务"+requestProtocol.getCmd()+" 错误! ,"+ex.getMessage());
			return new KeyValueEntry<String, Object>("REQUEST_ERROR", "请求错误");
		}
		KeyValueEntry<String,Object> kv=parseLine(crypto, signKey, requestProtocol.getCmd(), result);

		if("op".equals(kv.getKey())){
			List<Map<String, String>> plist;
			try{
				// The "op" value must be a JSON array of objects with string values; anything else
				// becomes RESPONSE_ERROR.
				plist=(List)GsonBuilder.create().fromJson(kv.getValue().toString(), new TypeToken<List<Map<String, String>>>() {}.getType());
			}catch(Exception ex){
				ServiceLog.getLog().warn("请求平台业务carparkSyncDbDataService.checkDataVersions 错误! 返回不是List json对象: "+kv.getValue());
				return new KeyValueEntry<String, Object>("RESPONSE_ERROR", "响应错误，返回错误的数据内容");
			}

			return new KeyValueEntry<String, Object>(kv.getKey(), plist);
		}
		return kv;
	}
	
	/**
	 * Decrypts a gateway reply and accepts two shapes. A JSON object is always an error reply,
	 * mapped to key "OP_ERROR_"+data.responseCode. Any other text must be "hh:value,sign": the
	 * sign must equal the MD5 of everything up to and including the last comma, followed by
	 * signKey. Example: "op:[1,2],X" splits into msg "op:[1,2]," and sign "X", and is accepted as
	 * ("op", "[1,2]") only when MD5("op:[1,2],"+signKey) equals "X".
	 */
	protected static KeyValueEntry<String,Object> parseLine(TransferCrypto crypto,String signKey,String cmd, String result){
		if(result==null || result.length()==0){
			ServiceLog.getLog().warn("请求平台业务"+cmd+" 错误! 返回空数据");
			return new KeyValueEntry<String, Object>("RESPONSE_ERROR", "响应错误，服务器返回空数据");
		}

		String plain;
		try {
			plain = crypto.decrypt(result);
		} catch (Exception ex) {
			ServiceLog.getLog().warn("请求平台业务"+cmd+" 错误! 返回无法解密的数据: "+result);
			return new KeyValueEntry<String, Object>("RESPONSE_ERROR", "响应错误，返回错误的数据内容");
		}
		// At least three characters are needed for a two-character head and the colon.
		if(plain.length()<3){
			ServiceLog.getLog().warn("请求平台业务"+cmd+" 错误! 返回无法解析的数据: "+plain);
			return new KeyValueEntry<String, Object>("RESPONSE_ERROR", "响应错误，返回无法解析的数据");
		}
		if(plain.startsWith("{") && plain.endsWith("}")){//请求错误返回
			try{
				Map<?,?> map=(Map<?,?>)GsonBuilder.create().fromJson(plain, HashMap.class);
				Object data=map.get("data");
				if(data==null || !(data instanceof Map<?,?>)){
					ServiceLog.getLog().warn("请求平台业务"+cmd+" 错误! 返回无法识别的数据: "+plain);
					return new KeyValueEntry<String, Object>("RESPONSE_ERROR", "响应错误，返回无法识别的数据");
				}
				
				Map<?,?> dataMap=(Map<?,?>)data;
				String responseCode=(String)dataMap.get("responseCode");
				String responseMsg=(String)dataMap.get("responseMsg");
				if(responseCode==null || responseCode.length()==0){
					ServiceLog.getLog().warn("请求平台业务"+cmd+" 错误! 返回无法识别的数据缺少responseCode: "+plain);
					return new KeyValueEntry<String, Object>("RESPONSE_ERROR", "响应错误，返回无法识别的数据");
				}
				if(responseMsg==null){
					// A missing message falls back to a text built from the error code, so the
					// caller always gets something to show.
					responseMsg="错误代码: "+responseCode;
				}
				ServiceLog.getLog().warn("请求平台业务"+cmd+" 错误! 返回错误 "+plain);
				return new KeyValueEntry<String, Object>("OP_ERROR_"+responseCode, "请求失败！"+responseMsg);
			}catch(Exception ex){
				ServiceLog.getLog().warn("请求平台业务"+cmd+" 错误! 返回无法解析的数据: "+plain);
				return new KeyValueEntry<String, Object>("RESPONSE_ERROR", "响应错误，返回无法解析的数据");
			}
		}
		
		// The head is always exactly two characters, so the colon must sit at index 2.
		if(plain.charAt(2)!=':'){
			ServiceLog.getLog().warn("请求平台业务"+cmd+" 错误! 返回无法解析的数据: "+plain);
			return new KeyValueEntry<String, Object>("RESPONSE_ERROR", "响应错误，返回无法解析的数据");
		}

		// The last comma is used so that the value itself may contain commas, as JSON lists do.
		int lastComma=plain.lastIndexOf(',');
		if(lastComma==-1){
			ServiceLog.getLog().warn("请求平台业务"+cmd+" 错误! 返回无法解析的数据: "+plain);
			return new KeyValueEntry<String, Object>("RESPONSE_ERROR", "响应错误，返回无法解析的数据");
		}
		String msg=plain.substring(0,lastComma+1);
		String sign=plain.substring(lastComma+1);
		String checkSign=CryptoUtil.MD5Encode(msg+signKey);
		if(!sign.equals(checkSign)){
			ServiceLog.getLog().warn("请求平台业务"+cmd+" 错误! 服务器响应的数据签名错误: "+plain);
			return new KeyValueEntry<String, Object>("RESPONSE_ERROR", "响应错误，服务器响应的数据签名错误");
		}
		String head=msg.substring(0, 2);
		String value=msg.substring(3, lastComma);
		return new KeyValueEntry<String, Object>(head, value);
	}
	
	/**
	 * Scheme prefix used for every gateway URL built in this class; subclasses may override it.
	 */
	public String getRequestProtocl(){
		return "http://";
	}
	
	@Override
	public void onFinishARecord(String tableName) {
		DataSyncHandleCallback callback=callbackProxy;
		if(callback!=null){
			try {
				callback.onFinishARecord(tableName);
			} catch (Exception ex) {
				ServiceLog.getLog().warn(ex.getMessage(),ex);
			}
		}
	}
	
	@Override
	public void onCheckSyncTables(Collection<String> tableNames) {
		DataSyncHandleCallback callback=callbackProxy;
		if(callback!=null){
			try {
				callback.onCheckSyncTables(tableNames);
			} catch (Exception ex) {
				ServiceLog.getLog().warn(ex.getMessage(),ex);
			}
		}
	}
	@Override
	public void onSyncCheckResult(String tableName,String opMethod) {
		DataSyncHandleCallback callback=callbackProxy;
		if(callback!=null){
			try {
				callback.onSyncCheckResult(tableName, opMethod);
			} catch (Exception ex) {
				ServiceLog.getLog().warn(ex.getMessage(),ex);
			}
		}
	}

	@Override
	public void onFinishARecord(String tableName, String recordId, String op) {
		try{
			String opText;
			if("I".equals(op)){
				opText="插入";
			}else if("U".equals(op)){
				opText="更新";
			}else if("D".equals(op)){
				opText="删除";
			}else{
				opText="未知操作";
			}
			ServiceLog.getLog().info(opText+"一笔记录完成！表："+tableName+", id:"+recordId);

			DataSyncHandleCallback callback=callbackProxy;
			if(callback!=null){
				try {
					callback.onFinishARecord(tableName, recordId, op);
				} catch (Exception ex) {
					ServiceLog.getLog().warn(ex.getMessage(),ex);
				}
			}
		}finally{
			onFinishARecord(tableName);
		}
	}

	@Override
	public void onFinishATable(String tableName) {
		ServiceLog.getLog().info("同步完成表："+tableName);
		
		DataSyncHandleCallback callback=callbackProxy;
		if(callback!=null){
			try {
				callback.onFinishATable(tableName);
			} catch (Exception ex) {
				ServiceLog.getLog().warn(ex.getMessage(),ex);
			}
		}
	}
	@Override
	public void onSynException(String tableName, Throwable exception) {
		DataSyncHandleCallback callback=callbackProxy;
		if(callback!=null){
			try {
				callback.onSynException(tableName, exception);
			} catch (Exception ex) {
				ServiceLog.getLog().warn(ex.getMessage(),ex);
			}
		}
	}

	/**
	 * Carries everything needed to sync one table over a fixed gateway URL: the protocol identity,
	 * sign key and crypto, the DAO with the log table name, and the carpark and project ids that
	 * select the log row. callback receives progress and errors.
	 */
	static final class Task {
		SyncTable table;
		private String url;
		DataSyncHandleCallback callback;
		private int connectTimeoutMills;
		String synlogTableName;
		CommonDaoService commonDaoService;
		private String cloud_conn_id;
		private String cloud_conn_name;
		String signKey;
		TransferCrypto crypto;
		Integer carpark_id;
		Integer project_id;
		
		public Task(String url,int connectTimeoutMills,SyncTable table, DataSyncHandleCallback callback,String synlogTableName,CommonDaoService commonDaoService, String cloud_conn_id , String cloud_conn_name, String signKey , TransferCrypto crypto,Integer carpark_id,Integer project_id){
			this.table = table;
			this.url = url;
			this.callback=callback;
			this.connectTimeoutMills=connectTimeoutMills;
			this.synlogTableName=synlogTableName;
			this.commonDaoService=commonDaoService;
			this.cloud_conn_id=cloud_conn_id;
			this.cloud_conn_name=cloud_conn_name;
			this.signKey=signKey;
			this.crypto=crypto;
			this.carpark_id=carpark_id;
			this.project_id=project_id;
		}

		/**
		 * Requests a full dump of the table. The body must be text/plain, and it is buffered whole
		 * in memory before any line is applied. onComplete then hands each non-empty trimmed line
		 * to syncData in order. The value 60000 is passed as the second timeout.
		 */
		private void syncAllData() throws Exception {
			
			CloudDataProtocol requestProtocol=new CloudDataProtocol();
			requestProtocol.setId(cloud_conn_id);
			requestProtocol.setName(cloud_conn_name);
			final String cmd="carparkSyncDbDataService.syncAllData";
			requestProtocol.setCmd(cmd);

			String msgId="dataSyncClient-"+ServiceUtil.getServiceContext().createLongSeq();
			requestProtocol.setMsgId(msgId);
			requestProtocol.setNonce(RandomStringGenerator.getDefaultInstance().getNewString(16));
			Map<String,String> data=new LinkedHashMap<>();
			data.put("tableName", table.getTableName());
			
			requestProtocol.setData(data);
			String sendString=requestProtocol.toSendString(this.signKey, this.crypto);

			Proxy proxy=(WanNetHostSelector.getWanProxyHost(url)).getProxy();
			HttpUtil.doRequest(url,null, null, null, sendString,new HttpResponseDataCallback<Object>() {
				private ByteArrayOutputStream out=null;

				@Override
				public Object onComplete() {
					if(out==null){
						return null;
					}
					String text=new String(out.toByteArray(),StandardCharsets.UTF_8).trim();
					ServiceLog.getLog().info("全表同步表"+table.getTableName()+"...");
					if(text.length()==0){
						return null;
					}
					
					Gson gson=GsonBuilder.create();
					
					// nlIndex0 marks the start of the current line. Example: "L1\nL2" applies L1
					// inside the loop and L2 through the tail check after it.
					int nlIndex=0,nlIndex0=0;
					String line;

					// 每行一笔同步记录
					while(true){
						nlIndex=text.indexOf('\n', nlIndex0);
						if(nlIndex==-1){
							break;
						}
						
						line=text.substring(nlIndex0, nlIndex).trim();
						nlIndex0=nlIndex+1;
						if(line.length()>0){
							syncData(line,gson);
						}
					}
					// Catches a final line that has no trailing newline.
					if(nlIndex0<text.length()){
						line=text.substring(nlIndex0).trim();
						if(line.length()>0){
							syncData(line,gson);
						}
					}
					return null;
				}

				@Override
				public boolean onHeaders(HttpResponse response) {
					// A wrong content type returns false and leaves out null, so onComplete
					// applies nothing.
					if(response.getContentType()==null || response.getContentType().indexOf("text/plain")==-1){
						ServiceLog.getLog().warn("请求平台业务"+cmd+" 错误! 返回错误的ContentType:"+response.getContentType());
						return false;
					}
					out=new ByteArrayOutputStream();
					return true;
				}

				@Override
				public void onException(Throwable ex) {
					ServiceLog.getLog().info("全表同步表"+table.getTableName()+"失败！原因："+ex);
					
					// callback is the owning service, which relays the error to callbackProxy.
					if(callback!=null){
						callback.onSynException(table.getTableName(), ex);
					}
				}
				@Override
				public boolean callback(byte[] data, int offset, int length) {
					// Empty chunks are ignored.
					if(data==null||data.length==0){return true;}
					out.write(data,offset,length);
					return true;
				}
				
			}, connectTimeoutMills,60000, proxy);
			
		}

		/**
		 * Requests the changes after the table's stored latest_sync_log_id. An empty body means
		 * there is nothing new. A body of exactly "syncAllData" means the server wants a full
		 * resync; onComplete returns it unchanged and it triggers syncAllData once this request
		 * has finished.
		 */
		private void syncLogData() throws Exception {
			
			CloudDataProtocol requestProtocol=new CloudDataProtocol();
			requestProtocol.setId(cloud_conn_id);
			requestProtocol.setName(cloud_conn_name);
			final String cmd="carparkSyncDbDataService.syncLogData";
			requestProtocol.setCmd(cmd);

			String msgId="dataSyncClient-"+ServiceUtil.getServiceContext().createLongSeq();
			requestProtocol.setMsgId(msgId);
			requestProtocol.setNonce(RandomStringGenerator.getDefaultInstance().getNewString(16));
			Map<String,String> data=new LinkedHashMap<>();
			data.put("tableName", table.getTableName());
			data.put("latest_sync_log_id", String.valueOf(table.getLatest_sync_log_id()));
			
			requestProtocol.setData(data);
			String sendString=requestProtocol.toSendString(this.signKey, this.crypto);

			Proxy proxy=(WanNetHostSelector.getWanProxyHost(url)).getProxy();
			String returnV=(String)HttpUtil.doRequest(url,null,null, null, sendString,new HttpResponseDataCallback<Object>() {
				private ByteArrayOutputStream out=null;

				@Override
				public Object onComplete() {
					if(out==null){
						return null;
					}
					String text=new String(out.toByteArray(),StandardCharsets.UTF_8).trim();
					// The check runs on the trimmed whole body before any line parsing, so this
					// marker is never applied as a record.
					if("syncAllData".equals(text)){
						return text;
					}
					ServiceLog.getLog().info("增量同步表"+table.getTableName()+"...");
					
					if(text.length()==0){
						ServiceLog.getLog().info("增量数据同步表"+table.getTableName()+"完成！");
						return text;
					}
					
					Gson gson=GsonBuilder.create();
					
					int nlIndex=0,nlIndex0=0;
					String line;

					while(true){
						nlIndex=text.indexOf('\n', nlIndex0);
						if(nlIndex==-1){//没有找到
							break;
						}
						
						line=text.substring(nlIndex0, nlIndex).trim();
						nlIndex0=nlIndex+1;
						if(line.length()>0){
							syncData(line,gson);
						}
					}
					if(nlIndex0<text.length()){
						line=text.substring(nlIndex0).trim();
						if(line.length()>0){
							syncData(line,gson);
						}
					}
					
					return null;
				}

				@Override
				public boolean onHeaders(HttpResponse response) {
					if(response.getContentType()==null || response.getContentType().indexOf("text/plain")==-1){
						ServiceLog.getLog().warn("请求平台业务"+cmd+" 错误! 返回错误的ContentType:"+response.getContentType());
						return false;
					}
					out=new ByteArrayOutputStream();
					return true;
				}

				@Override
				public void onException(Throwable ex) {
					ServiceLog.getLog().info("增量同步表"+table.getTableName()+"失败！原因："+ex);
					
					if(callback!=null){
						callback.onSynException(table.getTableName(), ex);
					}
				}
				@Override
				public boolean callback(byte[] data, int offset, int length) {
					if(data==null||data.length==0){return true;}
					out.write(data,offset,length);
					return true;
				}
			}, connectTimeoutMills,60000, proxy);
			
			// The full sync starts as a second request only after the incremental request has
			// completed, and it reuses this Task.
			if("syncAllData".equals(returnV)){
				syncAllData();
			}
		}


		@SuppressWarnings("unchecked")
		final void syncData(String line, Gson gson){
			CarparkSyncTableLogVo slog=gson.fromJson(line,CarparkSyncTableLogVo.class);

			
			String recordId;
			if("D".equals(slog.getOp_type())){
				Map<?,?> objMap=(Map<String, ?>) gson.fromJson(slog.getRecordJson(),HashMap.class);
				Object idValue0=objMap.get("pk_value");
				Long idValue;
				// Gson turns JSON numbers in an untyped HashMap into Double, so the value is
				// truncated with longValue. Example: 42.0 becomes id 42 and recordId "42". String
				// values go through Long.valueOf.
				if(idValue0 instanceof Number){
					idValue=((Number)idValue0).longValue();
				}else{
					idValue=Long.valueOf(idValue0.toString());
				}

				recordId=idValue.toString();
				SearchParam delParam=new SearchParam(table.getTableName()).addEQ("id", idValue);
				commonDaoService.delete(delParam);
			}else{
				Object obj=gson.fromJson(slog.getRecordJson(),table.getPoClass());
				try{
					recordId=((JavaBeanUtil.GetSetMethod)JavaBeanUtil.getGetSetMethods(table.getPoClass()).get("id")).getGetMethod().invoke(obj, emptyParam).toString();
				}catch(Exception ex){
					recordId="";
				}

				commonDaoService.synDataByPrimeryKey(obj);
			}

			
			
			// Progress is written after the change, so the stored log id only ever names records
			// that were actually applied.
			CommonParam param=new CommonParam(synlogTableName);
			
			param.addUpdate("latest_sync_log_id", slog.getLatest_sync_log_id());
			param.addUpdate("latest_sync_log_time", slog.getLatest_sync_log_time());
			param.addEQ("table_name", table.getTableName());
			param.addEQ("carpark_id", carpark_id);
			param.addEQ("project_id", project_id);
			
			commonDaoService.update(param);
			
			if(callback!=null){
				callback.onFinishARecord(table.getTableName(),recordId,slog.getOp_type());
			}
		}
		
		/**
		 * Shared empty argument array for the reflective no-argument getter call.
		 */
		Object[] emptyParam=new Object[0];

	}
	
	
	// 保存记录表同步状态的配置
	protected void storeSyncRecordTablesConf(Properties conf) {
		// Skips writing when conf is null.
		if (conf != null) {
			ServiceUtil.getServiceContext().storeRuntimeDataToFile("cloud", cloudSyncProFile, cloudSyncProFile,conf);
		}
	}

	// 读取记录表同步状态的配置
	protected Properties getSyncRecordTablesConf() {
		// Loaded once; every download method reads and changes this same object.
		if (syncRecordTables == null) {
			syncRecordTables = ServiceUtil.getServiceContext().readLocalRuntimeData("cloud", cloudSyncProFile, cloudSyncProFile);
		}
		return syncRecordTables;
	}

	// 下载在场车辆记录
	@Override
	public void checkAndDownloadCarparkPresenceRecord(SyncServerHost syncServerHost, DataSyncHandleCallback callback) {

		// Runs a one-off full download of presence records, skipped once its flag is "1". It
		// fetches pages of 50 after cursor gtId, the last id seen, and stops when the server
		// reports fetchSize 0, fewer than 50 records or an empty recordsJson. Any failure returns
		// before the flag is set, so the next run starts again from id 0. The flag and the picture
		// queue are saved only after a complete download.
		Properties conf = getSyncRecordTablesConf();
		CommonDaoService daoService = ServiceUtil.getServiceContext().getService(CommonDaoService.class);

		final String tableName = daoService.getTableName(CarparkPresenceRecord.class);

		// The listener learns about the table before the flag check, so an already synced table
		// still appears with allSynchronized.
		if (callback != null) {
			callback.onCheckSyncTables(Arrays.asList(tableName));
		}

		String syncFlag = conf.getProperty(tableName, "");
		if ("1".equals(syncFlag)) {// 已完成同步
			if (callback != null) {
				callback.onSyncCheckResult(tableName, "allSynchronized");
			}
			return;
		}

		// syncAllData is reported before the host is resolved, so a connection failure reaches the
		// listener as an exception after it.
		if (callback != null) {
			callback.onSyncCheckResult(tableName, "syncAllData");
		}

		if (syncServerHost == null) {
			syncServerHost = getDefaultSyncServerHost();
		}

		if (syncServerHost == null) {
			if (callback != null) {
				callback.onSynException(tableName, new Exception("未能连接平台"));
			}
			return;
		}

		final TransferCrypto crypto = syncServerHost.getCrypto();
		final String token = syncServerHost.getToken();
		final String connectDomain = syncServerHost.getDomain();
		final String signKey = syncServerHost.getSignKey();
		final String cloud_conn_id = syncServerHost.getConnectId();
		final String cloud_conn_name = syncServerHost.getConnectName();
		
		// Pictures missing locally are added to this shared object as records are stored, and it
		// is saved only once all pages succeed.
		Properties downloadPicConf=getSyncCloudPicConfig();

		ServiceLog.getLog().info("发现需要同步在场记录表数据，这将进行同步....");

		long nexId = 0;
		int fetchSize=50;

		final String cmd = "carparkHostSyncRemoteService.fetchAllRecords";
		JsonListType<CarparkPresenceRecord> jsonListType = new JsonListType<CarparkPresenceRecord>(CarparkPresenceRecord.class);
		int updateCount=0;
		long startMillis=ServiceUtil.getServiceContext().currentTimeMillis();
		while (true) {
			CloudDataProtocol requestProtocol = new CloudDataProtocol();
			requestProtocol.setId(cloud_conn_id);
			requestProtocol.setName(cloud_conn_name);
			requestProtocol.setCmd(cmd);

			String msgId = "dataSyncCpr-" + ServiceUtil.getServiceContext().createLongSeq();
			requestProtocol.setMsgId(msgId);
			requestProtocol.setNonce(RandomStringGenerator.getDefaultInstance().getNewString(16));
			Map<String, Object> data = new LinkedHashMap<>();
			data.put("gtId", nexId);
			data.put("tableName", tableName);
			data.put("fetchSize", fetchSize);

			requestProtocol.setData(data);
			String sendString = requestProtocol.toSendString(signKey, crypto);

			final StringBuilder urlBuilder = new StringBuilder(128);
			urlBuilder.append(getRequestProtocl()).append(connectDomain).append("/core/remote/gateway/rpc/transfer/invoke/").append(token);
			String requestUrl = urlBuilder.toString();
			
			try{
				Proxy proxy= WanNetHostSelector.getWanProxyHost(connectDomain).getProxy();
				String resltV=HttpUtil.doJsonRquest(requestUrl, null, sendString, proxy);
				CloudDataProtocol resultP=CloudDataProtocol.parse(resltV, signKey, crypto,null);
				Map<?,?> rmap=(Map<?, ?>) resultP.getData();
				
				// responseCode is compared as the string "0".
				if(!"0".equals(rmap.get("responseCode"))){
					ServiceLog.getLog().warn("下载在场车辆记录失败! 原因:"+rmap);
					if (callback != null) {
						callback.onSynException(tableName, new Exception("下载在场车辆记录失败! 原因:"+rmap.get("responseMsg")));
					}
					return;
				}
				
				Object obj=rmap.get("fetchSize");
				if(obj==null){
					ServiceLog.getLog().warn("下载在场车辆记录失败! 原因缺少抓取数量fetchSize:"+rmap);
					if (callback != null) {
						callback.onSynException(tableName, new Exception("下载在场车辆记录失败! 原因缺少抓取数量fetchSize:"));
					}
					return;
				}
				int cSize;
				// fetchSize may arrive as a Gson number, which is a Double, or as a string.
				if(obj instanceof Number){
					cSize=((Number)obj).intValue();
				}else{
					cSize=Integer.parseInt(obj.toString());
				}
				if(cSize==0){break;}
				
				String recordsJson=(String)rmap.get("recordsJson");
				if(recordsJson==null || recordsJson.length()==0){
					ServiceLog.getLog().warn("下载在场车辆在场记录失败? 原因抓取数量大于0,但是 recordsJson 为空");
					break;
				}
				   
				List<CarparkPresenceRecord> recordList=GsonBuilder.create().fromJson(recordsJson, jsonListType);
				for(CarparkPresenceRecord record:recordList){
					// The cursor advances before the record is handled, so skipped records do not
					// stop paging.
					nexId=record.getId();
					try{
						long recordId=0;
						try{
							// A record number such as "C1048" or "S1048" becomes local id 1048,
							// and the record is upserted under that id. Any other prefix, a
							// non-numeric suffix or a null number leaves recordId 0; the null case
							// throws inside the try and is only logged.
							if(record.getEnter_record_no().startsWith("S") || record.getEnter_record_no().startsWith("C")){
								recordId=Long.parseLong((record.getEnter_record_no().substring(1)));
							}else{
								ServiceLog.getLog().warn("云端的在场车辆记录编号: "+record.getEnter_record_no()+"错误，这将使用新id");
							}
						}catch(Exception ex){
							ServiceLog.getLog().warn("云端的在场车辆记录编号: "+record.getEnter_record_no()+"错误,这将使用新id");
						}
						// Only positive ids take the upsert path; "S0" or "S-5" fall through to
						// the duplicate check.
						if(recordId>0){
							record.setId(recordId);
							setDownloadPassRecordPic(downloadPicConf,record);
							daoService.synDataByPrimeryKey(record);
							updateCount++;
							
							continue;
						}
						
						// Without a usable id, a record whose enter_record_no already exists for
						// the same carpark is skipped, so repeated downloads do not duplicate it.
						long count=daoService.selectCount(new SearchParam(tableName).addEQ("enter_record_no", record.getEnter_record_no()).addEQ("carpark_id", record.getCarpark_id()));
						if(count!=0){
							ServiceLog.getLog().info("在场车辆记录编号: "+record.getEnter_record_no()+" 已存在，不再处理");
							continue;
						}
						// New records get a local id from createLocalRecordSeq on the pass record
						// sequence.
						long recordSeqId=createLocalRecordSeq(daoService, "ck_carpark_pass_record_seq");
						record.setId(recordSeqId);
						setDownloadPassRecordPic(downloadPicConf,record);
						int insertCount=daoService.insert(record);
						// An insert that touches no rows aborts the whole download without setting
						// the flag.
						if(insertCount!=0){
							updateCount++;
						}else{
							ServiceLog.getLog().info("在场车辆记录编号: "+record.getEnter_record_no()+" 插入操作失败！ 返回更新0条数据");
							if (callback != null) {
								callback.onSynException(tableName, new Exception("在场车辆记录编号: "+record.getEnter_record_no()+" 插入操作失败！ 返回更新0条数据"));
							}
							return;
						}
					}finally {
						
						// The finally block reports every record, including skipped ones and the
						// one whose insert failed.
						if (callback != null) {
							callback.onFinishARecord(tableName,record.getId().toString(),"I");
							callback.onFinishARecord(tableName);
						}
					}
				}
				
				// A page shorter than fetchSize is the last one, which saves an extra empty
				// request.
				if(cSize<fetchSize){
					break;
				}
			}catch(Exception e){
				ServiceLog.getLog().warn("下载在场车辆记录异常! 原因: "+e.getMessage());
				if (callback != null) {
					callback.onSynException(tableName, e);
				}
				return;
			}
		}
		
		// Reached only through a break, so the flag is set only when paging finished.
		conf.setProperty(tableName, "1");
		
		storeSyncRecordTablesConf(conf);
		storeSyncCloudPicConfig(downloadPicConf);
		
		long costMillis=ServiceUtil.getServiceContext().currentTimeMillis()-startMillis;
		String usedText;
		// Example: 2345 ms is shown as 2 seconds and 345 milliseconds.
		if(costMillis<1000){
			usedText=costMillis+"毫秒";
		}else{
			usedText=(costMillis/1000)+"秒 "+(costMillis%1000)+"毫秒";
		}
		
		ServiceLog.getLog().info("已全部下载平台在场车辆记录! 更新条数: "+updateCount+",  用时: "+usedText);
		
		if (callback != null) {
			callback.onFinishATable(tableName);
		}
	}

	/**
	 * Builds an id with seq_prefix in the high 32 bits and the sequence in the low 32. Example:
	 * prefix 3 and sequence 17 give (3<<32)|17 = 12884901905. The sequence is expected to stay
	 * below 2^32, so it never reaches the prefix bits.
	 */
	public static long createLocalRecordSeq(final CommonDaoService commonDaoService,final String seqName){
		long id=commonDaoService.getSequece(seqName);
		long idHead=((long)ServiceUtil.getServiceContext().getCarparkLocalConfig().getSeq_prefix().intValue())<< 32;
		return idHead | id;
	}
	
	// 下载停车自助支付记录
	@Override
	public void checkAndDownloadCarparkPassSelfPay(SyncServerHost syncServerHost, DataSyncHandleCallback callback) {

		// Downloads self-pay records once, only after the presence download has set its flag.
		// Paging matches the presence download. Records are upserted under their cloud ids, with
		// no renumbering, duplicate check or picture queueing.
		CommonDaoService daoService = ServiceUtil.getServiceContext().getService(CommonDaoService.class);

		final String tableName = daoService.getTableName(CarparkPassSelfPay.class);
		if (callback != null) {
			callback.onCheckSyncTables(Arrays.asList(tableName));
		}

		Properties conf = getSyncRecordTablesConf();
		
		String carparkPresenceRecordTableName=daoService.getTableName(CarparkPresenceRecord.class);
		String syncFlag = conf.getProperty(carparkPresenceRecordTableName, "");
		// Without the presence flag this table is reported as failed and not attempted.
		if (!"1".equals(syncFlag)) {// 在场记录未能成功同步
			if (callback != null) {
				callback.onSynException(tableName, new Exception("在场记录未能成功同步！请先完成"));
			}
			return;
		}
		
		
		syncFlag = conf.getProperty(tableName, "");
		if ("1".equals(syncFlag)) {// 已完成同步
			if (callback != null) {
				callback.onSyncCheckResult(tableName, "allSynchronized");
			}
			return;
		}

		if (callback != null) {
			callback.onSyncCheckResult(tableName, "syncAllData");
		}

		if (syncServerHost == null) {
			syncServerHost = getDefaultSyncServerHost();
		}

		if (syncServerHost == null) {
			if (callback != null) {
				callback.onSynException(tableName, new Exception("未能连接平台"));
			}
			return;
		}

		final TransferCrypto crypto = syncServerHost.getCrypto();
		final String token = syncServerHost.getToken();
		final String connectDomain = syncServerHost.getDomain();
		final String signKey = syncServerHost.getSignKey();
		final String cloud_conn_id = syncServerHost.getConnectId();
		final String cloud_conn_name = syncServerHost.getConnectName();

		ServiceLog.getLog().info("发现需要同步在场已缴费记录，这将进行同步....");

		long nexId = 0;
		int fetchSize=50;

		final String cmd = "carparkHostSyncRemoteService.fetchAllRecords";
		JsonListType<CarparkPassSelfPay> jsonListType = new JsonListType<CarparkPassSelfPay>(CarparkPassSelfPay.class);
		int updateCount=0;
		long startMillis=ServiceUtil.getServiceContext().currentTimeMillis();
		while (true) {
			CloudDataProtocol requestProtocol = new CloudDataProtocol();
			requestProtocol.setId(cloud_conn_id);
			requestProtocol.setName(cloud_conn_name);
			requestProtocol.setCmd(cmd);

			String msgId = "dataSyncCPX-" + ServiceUtil.getServiceContext().createLongSeq();
			requestProtocol.setMsgId(msgId);
			requestProtocol.setNonce(RandomStringGenerator.getDefaultInstance().getNewString(16));
			Map<String, Object> data = new LinkedHashMap<>();
			data.put("gtId", nexId);
			data.put("tableName", tableName);
			data.put("fetchSize", fetchSize);

			requestProtocol.setData(data);
			String sendString = requestProtocol.toSendString(signKey, crypto);

			final StringBuilder urlBuilder = new StringBuilder(128);
			urlBuilder.append(getRequestProtocl()).append(connectDomain).append("/core/remote/gateway/rpc/transfer/invoke/").append(token);
			String requestUrl = urlBuilder.toString();
			
			try{
				Proxy proxy= WanNetHostSelector.getWanProxyHost(connectDomain).getProxy();
				String resltV=HttpUtil.doJsonRquest(requestUrl, null, sendString, proxy);
				CloudDataProtocol resultP=CloudDataProtocol.parse(resltV, signKey, crypto,null);
				Map<?,?> rmap=(Map<?, ?>) resultP.getData();
				
				if(!"0".equals(rmap.get("responseCode"))){
					ServiceLog.getLog().warn("下载在场车辆已缴费记录失败! 原因:"+rmap);
					if (callback != null) {
						callback.onSynException(tableName, new Exception("下载在场车辆已缴费记录失败! 原因:"+rmap.get("responseMsg")));
					}
					return;
				}
				
				Object obj=rmap.get("fetchSize");
				if(obj==null){
					ServiceLog.getLog().warn("下载在场车辆已缴费记录失败! 原因缺少抓取数量fetchSize:"+rmap);
					if (callback != null) {
						callback.onSynException(tableName, new Exception("下载在场车辆已缴费记录失败! 原因缺少抓取数量fetchSize"));
					}
					return;
				}
				
				int cSize;
				if(obj instanceof Number){
					cSize=((Number)obj).intValue();
				}else{
					cSize=Integer.parseInt(obj.toString());
				}
				if(cSize==0){break;}
				
				String recordsJson=(String)rmap.get("recordsJson");
				if(recordsJson==null || recordsJson.length()==0){
					ServiceLog.getLog().warn("下载在场车辆已缴费记录失败? 原因抓取数量大于0,但是 recordsJson 为空");
					break;
				}
				   
				List<CarparkPassSelfPay> recordList=GsonBuilder.create().fromJson(recordsJson, jsonListType);
				for(CarparkPassSelfPay record:recordList){
					// Cloud ids are stored unchanged, so running the download again overwrites the
					// same rows.
					nexId=record.getId();
					daoService.synDataByPrimeryKey(record);
					updateCount++;
					if (callback != null) {
						callback.onFinishARecord(tableName,record.getId().toString(),"I");
						callback.onFinishARecord(tableName);
					}
				}
				
				if(cSize<fetchSize){
					break;
				}
			}catch(Exception e){
				ServiceLog.getLog().warn("下载记录在场车辆已缴费记录异常! 原因: "+e.getMessage());
				if (callback != null) {
					callback.onSynException(tableName, e);
				}
				return;
			}
		}
		
		conf.setProperty(tableName, "1");
		
		storeSyncRecordTablesConf(conf);
		
		long costMillis=ServiceUtil.getServiceContext().currentTimeMillis()-startMillis;
		String usedText;
		if(costMillis<1000){
			usedText=costMillis+"毫秒";
		}else{
			usedText=(costMillis/1000)+"秒 "+(costMillis%1000)+"毫秒";
		}
		
		ServiceLog.getLog().info("已全部下载平台在场车辆已缴费记录! 更新条数: "+updateCount+",  用时: "+usedText);
		if (callback != null) {
			callback.onFinishATable(tableName);
		}
	}
	
	//离场取消放行未支付订单同步
	public void checkAndDownloadCarparkEscapOrder(SyncServerHost syncServerHost,DataSyncHandleCallback callback){
		// Downloads escape orders once; unlike the other record tables, it does not wait for the
		// presence flag. created_time defaults to exit_time. Records with a null exit_record_no
		// are skipped after the cursor moves. Ids come from an "S" or "C" prefix as with presence
		// records, or else from a duplicate check followed by a new local id. Pictures are queued.
		CommonDaoService daoService = ServiceUtil.getServiceContext().getService(CommonDaoService.class);

		final String tableName = daoService.getTableName(CarparkEscapeOrder.class);
		if (callback != null) {
			callback.onCheckSyncTables(Arrays.asList(tableName));
		}

		Properties conf = getSyncRecordTablesConf();
		String syncFlag;
		syncFlag = conf.getProperty(tableName, "");
		if ("1".equals(syncFlag)) {// 已完成同步
			if (callback != null) {
				callback.onSyncCheckResult(tableName, "allSynchronized");
			}
			return;
		}

		if (callback != null) {
			callback.onSyncCheckResult(tableName, "syncAllData");
		}

		if (syncServerHost == null) {
			syncServerHost = getDefaultSyncServerHost();
		}

		if (syncServerHost == null) {
			if (callback != null) {
				callback.onSynException(tableName, new Exception("未能连接平台"));
			}
			return;
		}
		
		Properties downloadPicConf=getSyncCloudPicConfig();

		final TransferCrypto crypto = syncServerHost.getCrypto();
		final String token = syncServerHost.getToken();
		final String connectDomain = syncServerHost.getDomain();
		final String signKey = syncServerHost.getSignKey();
		final String cloud_conn_id = syncServerHost.getConnectId();
		final String cloud_conn_name = syncServerHost.getConnectName();

		ServiceLog.getLog().info("发现需要同步离场取消放行未支付订单，这将进行同步....");

		long nexId = 0;
		int fetchSize=50;

		final String cmd = "carparkHostSyncRemoteService.fetchAllRecords";
		JsonListType<CarparkEscapeOrder> jsonListType = new JsonListType<CarparkEscapeOrder>(CarparkEscapeOrder.class);
		int updateCount=0;
		long startMillis=ServiceUtil.getServiceContext().currentTimeMillis();
		while (true) {
			CloudDataProtocol requestProtocol = new CloudDataProtocol();
			requestProtocol.setId(cloud_conn_id);
			requestProtocol.setName(cloud_conn_name);
			requestProtocol.setCmd(cmd);

			String msgId = "dataSyncCPD-" + ServiceUtil.getServiceContext().createLongSeq();
			requestProtocol.setMsgId(msgId);
			requestProtocol.setNonce(RandomStringGenerator.getDefaultInstance().getNewString(16));
			Map<String, Object> data = new LinkedHashMap<>();
			data.put("gtId", nexId);
			data.put("tableName", tableName);
			data.put("fetchSize", fetchSize);

			requestProtocol.setData(data);
			String sendString = requestProtocol.toSendString(signKey, crypto);

			final StringBuilder urlBuilder = new StringBuilder(128);
			urlBuilder.append(getRequestProtocl()).append(connectDomain).append("/core/remote/gateway/rpc/transfer/invoke/").append(token);
			String requestUrl = urlBuilder.toString();
			
			try{
				Proxy proxy= WanNetHostSelector.getWanProxyHost(connectDomain).getProxy();
				String resltV=HttpUtil.doJsonRquest(requestUrl, null, sendString, proxy);
				CloudDataProtocol resultP=CloudDataProtocol.parse(resltV, signKey, crypto,null);
				Map<?,?> rmap=(Map<?, ?>) resultP.getData();
				
				if(!"0".equals(rmap.get("responseCode"))){
					ServiceLog.getLog().warn("下载离场取消放行未支付订单失败! 原因:"+rmap);
					if (callback != null) {
						callback.onSynException(tableName, new Exception("下载离场取消放行未支付订单失败! 原因:"+rmap.get("responseMsg")));
					}
					return;
				}
				
				Object obj=rmap.get("fetchSize");
				if(obj==null){
					ServiceLog.getLog().warn("下载离场取消放行未支付订单失败! 原因缺少抓取数量fetchSize:"+rmap);
					if (callback != null) {
						callback.onSynException(tableName, new Exception("下载离场取消放行未支付订单失败! 原因缺少抓取数量"));
					}
					return;
				}
				
				int cSize;
				if(obj instanceof Number){
					cSize=((Number)obj).intValue();
				}else{
					cSize=Integer.parseInt(obj.toString());
				}
				if(cSize==0){break;}
				
				String recordsJson=(String)rmap.get("recordsJson");
				if(recordsJson==null || recordsJson.length()==0){
					ServiceLog.getLog().warn("下载离场取消放行未支付订单失败? 原因抓取数量大于0,但是 recordsJson 为空");
					break;
				}
				   
				List<CarparkEscapeOrder> recordList=GsonBuilder.create().fromJson(recordsJson, jsonListType);
				for(CarparkEscapeOrder record:recordList){
					// The default is filled in before the skip check, but it only matters for
					// records that are stored.
					if(record.getCreated_time()==null){
						record.setCreated_time(record.getExit_time());
					}
					nexId=record.getId();
					if(record.getExit_record_no()==null){continue;}
					long recordId=0;
					try{
						if(record.getExit_record_no().startsWith("S") || record.getExit_record_no().startsWith("C")){
							recordId=Long.parseLong((record.getExit_record_no().substring(1)));
						}
					}catch(Exception ex){
					}
					// Example: "X77" leaves recordId 0. The record is then matched on passport
					// number, exit time, record number and carpark, and skipped if a match exists.
					if(recordId<=0){
						long count=daoService.selectCount(new SearchParam(tableName).addEQ("passport_number", record.getPassport_number()).addEQ("exit_time", record.getExit_time()).addEQ("exit_record_no", record.getExit_record_no()).addEQ("carpark_id", record.getCarpark_id()));
						if(count!=0){
							continue;
						}
						recordId=createLocalRecordSeq(daoService, "ck_carpark_pass_record_seq");
					}
					record.setId(recordId);
					setDownloadPassRecordPic(downloadPicConf,record);
					daoService.synDataByPrimeryKey(record);
					updateCount++;
					if (callback != null) {
						callback.onFinishARecord(tableName,record.getId().toString(),"I");
						callback.onFinishARecord(tableName);
					}
				}
				
				if(cSize<fetchSize){
					break;
				}
			}catch(Exception e){
				ServiceLog.getLog().warn("下载离场取消放行未支付订单异常! 原因: "+e.getMessage());
				if (callback != null) {
					callback.onSynException(tableName, e);
				}
				return;
			}
		}
		
		conf.setProperty(tableName, "1");
		
		storeSyncRecordTablesConf(conf);
		storeSyncCloudPicConfig(downloadPicConf);
		
		long costMillis=ServiceUtil.getServiceContext().currentTimeMillis()-startMillis;
		String usedText;
		if(costMillis<1000){
			usedText=costMillis+"毫秒";
		}else{
			usedText=(costMillis/1000)+"秒 "+(costMillis%1000)+"毫秒";
		}
		
		ServiceLog.getLog().info("已全部下载离场取消放行未支付订单记录! 更新条数: "+updateCount+",  用时: "+usedText);
		
		if (callback != null) {
			callback.onFinishATable(tableName);
		}
	}

	// 下载在场车辆已打折记录
	@Override
	public void checkAndDownloadPresenceDiscounts(SyncServerHost syncServerHost, DataSyncHandleCallback callback) {

		// Downloads discount records once, only after the presence flag is set, and upserts them
		// under their cloud ids, just like the self-pay download.
		CommonDaoService daoService = ServiceUtil.getServiceContext().getService(CommonDaoService.class);

		final String tableName = daoService.getTableName(CarparkPassDiscount.class);
		if (callback != null) {
			callback.onCheckSyncTables(Arrays.asList(tableName));
		}
		
		Properties conf = getSyncRecordTablesConf();
		
		String carparkPresenceRecordTableName=daoService.getTableName(CarparkPresenceRecord.class);
		String syncFlag = conf.getProperty(carparkPresenceRecordTableName, "");
		if (!"1".equals(syncFlag)) {// 在场记录未能成功同步
			if (callback != null) {
				callback.onSynException(tableName, new Exception("在场记录未能成功同步！请先完成"));
			}
			return;
		}
		
		syncFlag = conf.getProperty(tableName, "");
		
		if ("1".equals(syncFlag)) {// 已完成同步
			if (callback != null) {
				callback.onSyncCheckResult(tableName, "allSynchronized");
			}
			return;
		}

		if (callback != null) {
			callback.onSyncCheckResult(tableName, "syncAllData");
		}

		if (syncServerHost == null) {
			syncServerHost = getDefaultSyncServerHost();
		}

		if (syncServerHost == null) {
			if (callback != null) {
				callback.onSynException(tableName, new Exception("未能连接平台"));
			}
			return;
		}

		final TransferCrypto crypto = syncServerHost.getCrypto();
		final String token = syncServerHost.getToken();
		final String connectDomain = syncServerHost.getDomain();
		final String signKey = syncServerHost.getSignKey();
		final String cloud_conn_id = syncServerHost.getConnectId();
		final String cloud_conn_name = syncServerHost.getConnectName();

		ServiceLog.getLog().info("发现需要同步在场已打折记录，这将进行同步....");

		long nexId = 0;
		int fetchSize=50;

		final String cmd = "carparkHostSyncRemoteService.fetchAllRecords";
		JsonListType<CarparkPassDiscount> jsonListType = new JsonListType<CarparkPassDiscount>(CarparkPassDiscount.class);
		int updateCount=0;
		long startMillis=ServiceUtil.getServiceContext().currentTimeMillis();
		while (true) {
			CloudDataProtocol requestProtocol = new CloudDataProtocol();
			requestProtocol.setId(cloud_conn_id);
			requestProtocol.setName(cloud_conn_name);
			requestProtocol.setCmd(cmd);

			String msgId = "dataSyncCPD-" + ServiceUtil.getServiceContext().createLongSeq();
			requestProtocol.setMsgId(msgId);
			requestProtocol.setNonce(RandomStringGenerator.getDefaultInstance().getNewString(16));
			Map<String, Object> data = new LinkedHashMap<>();
			data.put("gtId", nexId);
			data.put("tableName", tableName);
			data.put("fetchSize", fetchSize);

			requestProtocol.setData(data);
			String sendString = requestProtocol.toSendString(signKey, crypto);

			final StringBuilder urlBuilder = new StringBuilder(128);
			urlBuilder.append(getRequestProtocl()).append(connectDomain).append("/core/remote/gateway/rpc/transfer/invoke/").append(token);
			String requestUrl = urlBuilder.toString();
			
			try{
				Proxy proxy= WanNetHostSelector.getWanProxyHost(connectDomain).getProxy();
				String resltV=HttpUtil.doJsonRquest(requestUrl, null, sendString, proxy);
				CloudDataProtocol resultP=CloudDataProtocol.parse(resltV, signKey, crypto,null);
				Map<?,?> rmap=(Map<?, ?>) resultP.getData();
				
				if(!"0".equals(rmap.get("responseCode"))){
					ServiceLog.getLog().warn("下载在场车辆已打折记录失败! 原因:"+rmap);
					if (callback != null) {
						callback.onSynException(tableName, new Exception("下载在场车辆已打折记录失败! 原因:"+rmap.get("responseMsg")));
					}
					return;
				}
				
				Object obj=rmap.get("fetchSize");
				if(obj==null){
					ServiceLog.getLog().warn("下载在场车辆已打折记录失败! 原因缺少抓取数量fetchSize:"+rmap);
					if (callback != null) {
						callback.onSynException(tableName, new Exception("下载在场车辆已打折记录失败! 原因缺少抓取数量"));
					}
					return;
				}
				
				int cSize;
				if(obj instanceof Number){
					cSize=((Number)obj).intValue();
				}else{
					cSize=Integer.parseInt(obj.toString());
				}
				if(cSize==0){break;}
				
				String recordsJson=(String)rmap.get("recordsJson");
				if(recordsJson==null || recordsJson.length()==0){
					ServiceLog.getLog().warn("下载在场车辆已打折记录失败? 原因抓取数量大于0,但是 recordsJson 为空");
					break;
				}
				   
				List<CarparkPassDiscount> recordList=GsonBuilder.create().fromJson(recordsJson, jsonListType);
				for(CarparkPassDiscount record:recordList){
					nexId=record.getId();
					daoService.synDataByPrimeryKey(record);
					updateCount++;
					if (callback != null) {
						callback.onFinishARecord(tableName,record.getId().toString(),"I");
						callback.onFinishARecord(tableName);
					}
				}
				
				if(cSize<fetchSize){
					break;
				}
			}catch(Exception e){
				ServiceLog.getLog().warn("下载在场车辆已打折记录异常! 原因: "+e.getMessage());
				if (callback != null) {
					callback.onSynException(tableName, e);
				}
				return;
			}
		}
		
		conf.setProperty(tableName, "1");
		storeSyncRecordTablesConf(conf);
		
		long costMillis=ServiceUtil.getServiceContext().currentTimeMillis()-startMillis;
		String usedText;
		if(costMillis<1000){
			usedText=costMillis+"毫秒";
		}else{
			usedText=(costMillis/1000)+"秒 "+(costMillis%1000)+"毫秒";
		}
		
		ServiceLog.getLog().info("已全部下载平台在场车辆已打折记录! 更新条数: "+updateCount+",  用时: "+usedText);
		
		if (callback != null) {
			callback.onFinishATable(tableName);
		}
	}

	// 下载已离场车辆记录
	@Override
	public void checkAndDownloadPassRecords(SyncServerHost syncServerHost, DataSyncHandleCallback callback) {

		// Downloads departed pass records for a time window. Its flag is "" before the first run,
		// "1" when done, or otherwise the yyyyMMddHHmmss end time saved by an unfinished run. The
		// window covers the five days before that end time. Paging follows the server's
		// nextRecordId until recordsJson or nextRecordId comes back empty.
		CommonDaoService daoService = ServiceUtil.getServiceContext().getService(CommonDaoService.class);

		final String tableName = daoService.getTableName(CarparkPassRecord.class);
		
		Properties conf = getSyncRecordTablesConf();
		
		if (callback != null) {
			callback.onCheckSyncTables(Arrays.asList(tableName));
		}
		
		String carparkPresenceRecordTableName=daoService.getTableName(CarparkPresenceRecord.class);
		String syncFlag = conf.getProperty(carparkPresenceRecordTableName, "");
		if (!"1".equals(syncFlag)) {// 在场记录未能成功同步
			if (callback != null) {
				callback.onSynException(tableName, new Exception("在场记录未能成功同步！请先完成"));
			}
			return;
		}

		syncFlag = conf.getProperty(tableName, "");
		if ("1".equals(syncFlag)) {// 已完成同步
			if (callback != null) {
				callback.onSyncCheckResult(tableName, "allSynchronized");
			}
			return;
		}

		if (callback != null) {
			callback.onSyncCheckResult(tableName, "syncAllData");
		}

		if (syncServerHost == null) {
			syncServerHost = getDefaultSyncServerHost();
		}

		if (syncServerHost == null) {
			if (callback != null) {
				callback.onSynException(tableName, new Exception("未能连接平台"));
			}
			return;
		}

		final TransferCrypto crypto = syncServerHost.getCrypto();
		final String token = syncServerHost.getToken();
		final String connectDomain = syncServerHost.getDomain();
		final String signKey = syncServerHost.getSignKey();
		final String cloud_conn_id = syncServerHost.getConnectId();
		final String cloud_conn_name = syncServerHost.getConnectName();
		
		SimpleDateFormat df1 = new SimpleDateFormat("yyyyMMddHHmmss");
		
		// 未完成时配置中保存的是本轮下载的截止时间
		Date endDate = null;
		try {
			if(syncFlag.length() > 0) {
				// An unparseable saved value leaves endDate null, which starts a new window ending
				// now.
				endDate = df1.parse(syncFlag);
			}
		} catch (Exception ex) {}
		
		java.util.Calendar calendar = java.util.Calendar.getInstance();
		calendar.set(java.util.Calendar.MILLISECOND, 0);
		
		// The end time is saved before downloading starts, so a retry after a failure covers the
		// same window instead of drifting forward.
		if(endDate==null){
			endDate=calendar.getTime();
			conf.setProperty(tableName, df1.format(endDate));
			storeSyncRecordTablesConf(conf);
		}
		
		calendar.setTime(endDate);
		// Calendar.add carries across a year boundary, so the window is always five days long.
		calendar.add(java.util.Calendar.DAY_OF_YEAR,-5);
		Date beginDate=calendar.getTime();
		
		ServiceLog.getLog().info("发现需要下载已离场车辆记录...!");

		
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String beginTime=df.format(beginDate);
		String endTime=df.format(endDate);
		
		String nexId = "";
		String fetchSize="20";

		final String cmd = "carparkHostSyncRemoteService.fetchPassRecords";
		JsonListType<CarparkPassRecord> jsonListType = new JsonListType<CarparkPassRecord>(CarparkPassRecord.class);
		int updateCount=0;
		long startMillis=ServiceUtil.getServiceContext().currentTimeMillis();
		while (true) {
			CloudDataProtocol requestProtocol = new CloudDataProtocol();
			requestProtocol.setId(cloud_conn_id);
			requestProtocol.setName(cloud_conn_name);
			requestProtocol.setCmd(cmd);

			String msgId = "dataSyncPrc-" + ServiceUtil.getServiceContext().createLongSeq();
			requestProtocol.setMsgId(msgId);
			requestProtocol.setNonce(RandomStringGenerator.getDefaultInstance().getNewString(16));
			Map<String, String> data = new LinkedHashMap<>();
			data.put("nextId", nexId);//上次响应返回的nextRecordId，首次为空
			data.put("fetchSize", fetchSize);
			data.put("beginTime", beginTime);//开始时间, 格式：yyyy-MM-dd HH:mm:ss
			data.put("endTime", endTime);//结束时间, 格式：yyyy-MM-dd HH:mm:ss
			data.put("rType", "1");
			// rType and pass_types are sent exactly as the server expects them.
			data.put("pass_types", "0,5,1");
			requestProtocol.setData(data);
			
			String sendString = requestProtocol.toSendString(signKey, crypto);

			final StringBuilder urlBuilder = new StringBuilder(128);
			urlBuilder.append(getRequestProtocl()).append(connectDomain).append("/core/remote/gateway/rpc/transfer/invoke/").append(token);
			String requestUrl = urlBuilder.toString();
			
			try{
				Proxy proxy= WanNetHostSelector.getWanProxyHost(connectDomain).getProxy();
				String resltV=HttpUtil.doJsonRquest(requestUrl, null, sendString, proxy);
				CloudDataProtocol resultP=CloudDataProtocol.parse(resltV, signKey, crypto,null);
				Map<?,?> rmap=(Map<?, ?>) resultP.getData();
				
				if(!"0".equals(rmap.get("responseCode"))){
					ServiceLog.getLog().warn("下载已离场车辆记录失败! 原因:"+rmap);
					if (callback != null) {
						callback.onSynException(tableName, new Exception("下载已离场车辆记录失败! 原因:"+rmap.get("responseMsg")));
					}
					return;
				}
				
				String recordsJson=(String)rmap.get("recordsJson");
				if(recordsJson==null || recordsJson.length()==0){
					break;
				}
				// The next cursor is read before the page is applied, and an empty value ends the
				// loop after this page.
				nexId=(String)rmap.get("nextRecordId");
				   
				List<CarparkPassRecord> recordList=GsonBuilder.create().fromJson(recordsJson, jsonListType);
				for(CarparkPassRecord record:recordList){
					long recordId=0;
					try{
						// Only "S" or "C" record numbers with a numeric suffix are kept, with the
						// suffix as the local id. Others, including a null number that throws, are
						// discarded.
						if(record.getExit_record_no().startsWith("S") || record.getExit_record_no().startsWith("C")){
							recordId=Long.parseLong((record.getExit_record_no().substring(1)));
						}else{
							ServiceLog.getLog().warn("云端的离场记录编号: "+record.getExit_record_no()+"错误，这将丢弃这笔数据");
							continue;
						}
					}catch(Exception ex){
						ServiceLog.getLog().warn("云端的离场记录编号: "+record.getExit_record_no()+"错误,这将丢弃这笔数据");
						continue;
					}
					record.setId(recordId);
					daoService.synDataByPrimeryKey(record);
					updateCount++;
					if (callback != null) {
						callback.onFinishARecord(tableName,String.valueOf(recordId),"I");
						callback.onFinishARecord(tableName);
					}
				}
				
				if(nexId==null || nexId.length()==0){
					break;
				}
			}catch(Exception e){
				ServiceLog.getLog().warn("下载已离场车辆记录异常! 原因: "+e.getMessage());
				if (callback != null) {
					callback.onSynException(tableName, e);
				}
				return;
			}
		}
		
		conf.setProperty(tableName, "1");
		storeSyncRecordTablesConf(conf);
		
		long costMillis=ServiceUtil.getServiceContext().currentTimeMillis()-startMillis;
		String usedText;
		if(costMillis<1000){
			usedText=costMillis+"毫秒";
		}else{
			usedText=(costMillis/1000)+"秒 "+(costMillis%1000)+"毫秒";
		}
		
		ServiceLog.getLog().info("已全部下载平台临停离场车辆记录! 更新条数: "+updateCount+",  用时: "+usedText);
		
		if (callback != null) {
			callback.onFinishATable(tableName);
		}
	}
	
	/**
	 * Normalises the seven picture properties of a record to paths of the form <yyyyMMdd>/..., or
	 * sets them to null, through JavaBeanMap. It then queues each normalised path whose file is
	 * missing in the local picture directory. The queue key is the compressed UTF-8 path and the
	 * value is Constants.NO_STR. Errors are logged and never stop the record from being stored.
	 */
	private static void setDownloadPassRecordPic(Properties downloadPicConf,Object recordx){
		try{
			if(downloadPicConf==null){
				return;
			}
			if(recordx==null){
				return;
			}
			String[] picNames={"enter_car_pic","enter_plate_pic","enter_face_pic","certificate_pic","exit_car_pic","exit_plate_pic","exit_face_pic"};
			JavaBeanMap map=new JavaBeanMap(recordx);
			SimpleDateFormat df=new SimpleDateFormat("yyyyMMdd");
			final String ossPrefix="oss://";
			
			for(String picName:picNames){
				String dbPicPath=(String) map.get(picName);
				if(dbPicPath ==null || dbPicPath.length()<=0){
					continue;				
				}
				if(dbPicPath.startsWith(ossPrefix)){
					// 去掉前缀目录，直到以yyyyMMdd日期目录开头
					dbPicPath=dbPicPath.substring(ossPrefix.length());
					boolean success=false;
					// At most ten segments are examined; a deeper path counts as a failure.
					for(int i=0; i<10; i++){
						int sIndex=dbPicPath.indexOf('/');
						if(sIndex<0){
							break;
						}
						// Empty segments left by repeated slashes are skipped without using the
						// parsed date check.
						if(sIndex==0){
							dbPicPath=dbPicPath.substring(1);
							continue;
						}

						String dateStr=dbPicPath.substring(0, sIndex);

						if(dateStr.length()!=8){
							dbPicPath=dbPicPath.substring(sIndex+1);
							continue;
						}

						try{
							// SimpleDateFormat is lenient by default, so any 8 digits parse; text
							// that is not a number fails.
							Date parsedDate=df.parse(dateStr);
							if(parsedDate!=null){
								success=true;
								break;
							}
						}catch(Exception ex){
						}
						dbPicPath=dbPicPath.substring(sIndex+1);
					}


					if(!success){
						map.put(picName, null);
						ServiceLog.getLog().warn("图片"+picName+", 路径错误: "+map.get(picName));
					}else{
						map.put(picName, dbPicPath);
					}
					continue;
				}
				// A plain path may carry one leading slash, and its first segment must already be
				// the 8-character date folder.
				if(dbPicPath.startsWith("/")){
					dbPicPath=dbPicPath.substring(1);
				}

				int sIndex=dbPicPath.indexOf('/');
				if(sIndex==-1){
					map.put(picName, null);
					ServiceLog.getLog().warn("图片"+picName+", 路径错误: "+map.get(picName));
					continue;
				}

				String dateStr=dbPicPath.substring(0, sIndex);

				if(dateStr.length()!=8){
					map.put(picName, null);
					ServiceLog.getLog().warn("图片"+picName+", 路径错误: "+map.get(picName));
					continue;
				}
				try{
					df.parse(dateStr);
				}catch(Exception ex){
					map.put(picName, null);
					ServiceLog.getLog().warn("图片"+picName+", 路径错误: "+map.get(picName));
					continue;
				}
				map.put(picName, dbPicPath);
			}
			
			// The second pass queues only paths that resolve inside the local picture directory
			// and have no existing file.
			for(String picName:picNames){
				String dbPicPath=(String)map.get(picName);
				if(dbPicPath==null || dbPicPath.length()<=0){
					continue;
				}
				try{
					File file=new File(PathFinder.findLocalPicDir(),dbPicPath);
					if(!isInLocalPicDir(file)){
						ServiceLog.getLog().warn("图片"+picName+", 路径错误: "+dbPicPath);
						continue;
					}
					if(file.exists() && file.isFile()){
						continue;
					}
					
					// NO_STR marks the entry as pending; doDownloadConfigPic only acts on keys
					// with that value.
					downloadPicConf.setProperty(BytesTool.compressBytes(dbPicPath.getBytes("UTF-8")), Constants.NO_STR);
				}catch(Exception ex){
					ServiceLog.getLog().warn("从云端下载图片:"+dbPicPath+" 异常！原因："+ex.getMessage());
				}
			}
		}catch(Exception ex){
			ServiceLog.getLog().warn("设置延迟下载云端图片异常! "+ex.getMessage());
		}
	}
	
	/**
	 * Compares canonical paths, so ".." segments are resolved first. The trailing separator stops
	 * a sibling such as "picX" from matching a base "pic". Example: base "/d/pic/" and
	 * "/d/pic/../x", which becomes "/d/x", gives false.
	 */
	private static boolean isInLocalPicDir(File file) throws Exception {
		String base=new File(PathFinder.findLocalPicDir(),".").getCanonicalPath();
		if(!base.endsWith(File.separator)){
			base=base+File.separator;
		}
		return file.getCanonicalPath().startsWith(base);
	}
	
	/**
	 * Normalises the record's picture paths the same way as setDownloadPassRecordPic, then
	 * downloads missing files right away instead of queueing them. Each picture is fetched with
	 * getRemotePic, passed to ImageIO.read and written under the local picture directory, creating
	 * parent folders as needed. Per-picture failures are logged and the loop continues.
	 */
	public static void downloadPassRecordPic(SyncServerHost syncServerHost,CarparkPassRecord record){
		if(record==null){
			return;
		}
		try{
			String[] picNames={"enter_car_pic","enter_plate_pic","enter_face_pic","certificate_pic","exit_car_pic","exit_plate_pic","exit_face_pic"};
			JavaBeanMap map=new JavaBeanMap(record);
			SimpleDateFormat df=new SimpleDateFormat("yyyyMMdd");
			final String ossPrefix="oss://";
			
			for(String picName:picNames){
				String dbPicPath=(String) map.get(picName);
				if(dbPicPath ==null || dbPicPath.length()<=0){
					continue;				
				}
				if(dbPicPath.startsWith(ossPrefix)){
					dbPicPath=dbPicPath.substring(ossPrefix.length());
					boolean success=false;
					for(int i=0; i<10; i++){
						int sIndex=dbPicPath.indexOf('/');
						if(sIndex<0){
							break;
						}
						if(sIndex==0){
							dbPicPath=dbPicPath.substring(1);
							continue;
						}
						
						String dateStr=dbPicPath.substring(0, sIndex);
						
						if(dateStr.length()!=8){
							dbPicPath=dbPicPath.substring(sIndex+1);
							continue;
						}
						
						try{
							Date parsedDate=df.parse(dateStr);
							if(parsedDate!=null){
								success=true;
								break;
							}
						}catch(Exception ex){
						}
						dbPicPath=dbPicPath.substring(sIndex+1);
					}
					
					
					if(!success){
						map.put(picName, null);
						ServiceLog.getLog().warn("图片"+picName+", 路径错误: "+map.get(picName));
					}else{
						map.put(picName, dbPicPath);
					}
					continue;
				}
				if(dbPicPath.startsWith("/")){
					dbPicPath=dbPicPath.substring(1);
				}
				
				int sIndex=dbPicPath.indexOf('/');
				if(sIndex==-1){
					map.put(picName, null);
					ServiceLog.getLog().warn("图片"+picName+", 路径错误: "+map.get(picName));
					continue;
				}
				
				String dateStr=dbPicPath.substring(0, sIndex);
				
				if(dateStr.length()!=8){
					map.put(picName, null);
					ServiceLog.getLog().warn("图片"+picName+", 路径错误: "+map.get(picName));
					continue;
				}
				try{
					df.parse(dateStr);
				}catch(Exception ex){
					map.put(picName, null);
					ServiceLog.getLog().warn("图片"+picName+", 路径错误: "+map.get(picName));
					continue;
				}
				map.put(picName, dbPicPath);
			}

			// The host is resolved only after normalisation, so records without pictures need no
			// connection.
			if(syncServerHost==null){
				syncServerHost=getDefaultSyncServerHost();
			}
			if(syncServerHost==null){
				return;
			}
			
			for(String picName:picNames){
				String dbPicPath=(String)map.get(picName);
				if(dbPicPath==null || dbPicPath.length()<=0){
					continue;
				}
				try{
					File file=new File(PathFinder.findLocalPicDir(),dbPicPath);
					if(!isInLocalPicDir(file)){
						ServiceLog.getLog().warn("图片"+picName+", 路径错误: "+dbPicPath);
						continue;
					}
					if(file.exists() && file.isFile()){
						continue;
					}
					byte[] data=getRemotePic(dbPicPath,syncServerHost);
					if(data!=null && data.length>0){
						ByteArrayInputStream imageStream=new ByteArrayInputStream(data);
						// An exception from ImageIO.read leaves the file unwritten.
						ImageIO.read(imageStream);
						if(!file.getParentFile().exists()){
							file.getParentFile().mkdirs();
						}
						
						FileOutputStream fileOut=new FileOutputStream(file);
						try{
							fileOut.write(data);
						}finally{
							fileOut.close();
						}
					}
				}catch(Exception ex){
					ServiceLog.getLog().warn("从云端下载图片:"+dbPicPath+" 异常！原因："+ex.getMessage());
				}
			}
		}catch(Exception ex){
			ServiceLog.getLog().warn(ex.getMessage());
		}
	}
	

	/**
	 * Pulls cloud messages in pages of 20 after cursor gtId, and runs each one through its
	 * registered CloudServiceAction. Ids handled in one page ride along on the next request as
	 * delMsgIds, so the server can drop them. Because the loop only stops on an empty page or an
	 * error, the last page's acknowledgements are still sent with the request that returns empty.
	 */
	@Override
	public void pullAndHandleMsessage(SyncServerHost syncServerHost) {
	
		if(syncServerHost==null){
			syncServerHost=getDefaultSyncServerHost();
		}
		if(syncServerHost==null){
			return;
		}
		
		final TransferCrypto crypto = syncServerHost.getCrypto();
		final String token = syncServerHost.getToken();
		final String connectDomain = syncServerHost.getDomain();
		final String signKey = syncServerHost.getSignKey();
		final String cloud_conn_id = syncServerHost.getConnectId();
		final String cloud_conn_name = syncServerHost.getConnectName();

		// One list is reused across pages; it holds the ids to acknowledge on the next request.
		List<Long> deleteMessageId=new LinkedList<>();
		// One request object is reused; its fields are reset before each send.
		CarparkHostMsgRequest request=new CarparkHostMsgRequest();

		long nexId = 0;
		int fetchSize=20;

		
		final String cmd = "carparkHostSyncRemoteService.fetchMessage";

		while (true) {
			CloudDataProtocol requestProtocol = new CloudDataProtocol();
			requestProtocol.setId(cloud_conn_id);
			requestProtocol.setName(cloud_conn_name);
			requestProtocol.setCmd(cmd);

			String msgId = "dataSyncMsg-" + ServiceUtil.getServiceContext().createLongSeq();
			requestProtocol.setMsgId(msgId);
			requestProtocol.setNonce(RandomStringGenerator.getDefaultInstance().getNewString(16));
			request.setDelMsgIds(deleteMessageId);
			request.setFetchSize(fetchSize);
			request.setGtId(nexId);
			
			requestProtocol.setData(request);
			String sendString = requestProtocol.toSendString(signKey, crypto);

			final StringBuilder urlBuilder = new StringBuilder(128);
			urlBuilder.append(getRequestProtocl()).append(connectDomain).append("/core/remote/gateway/rpc/transfer/invoke/").append(token);
			String requestUrl = urlBuilder.toString();
			
			try{
				Proxy proxy= WanNetHostSelector.getWanProxyHost(connectDomain).getProxy();
				
				String resltV=HttpUtil.doJsonRquest(requestUrl, null, sendString, proxy);
				
				// Cleared once the request carrying these ids has been sent, so each id is
				// acknowledged once.
				deleteMessageId.clear();
				CloudReceiveClassManager classManager=ServiceUtil.getServiceContext().getCloudContext().getCloudReceiveClassManager();
				// Registers the response class under cmd plus the response end flag, so parse
				// returns a CarparkHostMsgResponse rather than a plain map.
				if(classManager.getDataClass(cmd+ServiceUtil.getServiceContext().getCloudContext().getResponseEndFlag())==null){
					classManager.addDataClass(cmd+ServiceUtil.getServiceContext().getCloudContext().getResponseEndFlag(),CarparkHostMsgResponse.class);
				}
				
				CloudDataProtocol resultP;
				try{
					resultP=CloudDataProtocol.parse(resltV, signKey, crypto,classManager);
				}catch(Exception ex){
					ServiceLog.getLog().warn("解析云端返回的消息列表失败:"+ex.getMessage());
					return;
				}
				CarparkHostMsgResponse response=(CarparkHostMsgResponse)resultP.getData();
				
				if(!response.isSuccess()){
					ServiceLog.getLog().warn("获取云端消息失败! 原因:"+response.getResponseMsg());
					return;
				}
				
				if(response.getMessages()==null || response.getMessages().isEmpty()){
					return;
				}
				   
				for(CarparkHostMsgResponse.Message message:response.getMessages()){
					// The cursor advances for every message, so messages that stay unacknowledged
					// are not fetched again in this run.
					nexId=message.getId();
					final CloudServiceAction action=ServiceUtil.getServiceContext().getCloudContext().getCloudServiceActionManager().getServiceAction(message.getHead());
					// A message with no registered action is acknowledged and dropped.
					if(action==null){
						deleteMessageId.add(message.getId());
						ServiceLog.getLog().warn("无法处理的消息! 消息id:"+message.getId()+", cmd:"+message.getHead()+" 原因:未注册此接口方法, 这将丢弃此消息");
						continue;
					}
					
					Object obj=null;
					try{
						if(message.getBody()!=null && message.getBody().length()>0){
							Class<?> messageClass=classManager.getDataClass(message.getHead());
							if(messageClass==null){
								// Bodies for heads without a registered class are parsed as
								// LinkedHashMap.
								messageClass=LinkedHashMap.class;
							}
							obj=GsonBuilder.create().fromJson(message.getBody(), messageClass);
						}
					}catch(Exception ex){
						// A body that is not valid JSON is acknowledged and dropped.
						deleteMessageId.add(message.getId());
						ServiceLog.getLog().warn("无法处理的消息! 消息id:"+message.getId()+", cmd:"+message.getHead()+",这将丢弃这条消息! 原因:消息体不是json！无法处理: "+message.getBody());
						continue;
					}
					
					CloudDataProtocol protocol=new CloudDataProtocol();
					protocol.setId(cloud_conn_id);
					protocol.setName(cloud_conn_name);
					protocol.setCmd(message.getHead());
					protocol.setMsgId(message.getId().toString());
					// The message id also serves as the nonce, since this protocol object is only
					// dispatched locally.
					protocol.setNonce(protocol.getMsgId());
					protocol.setData(obj);
					try{
						// A one-element array lets the anonymous IOResponse hand its data back to
						// this method.
						final Object[] resultObj=new Object[1];
						IOResponse ioResponse=new IOResponse() {
							@Override
							public void doResponse(String cmd, Object data) throws IOException {
								resultObj[0]=data;
							}
						};
						action.execute(protocol, ioResponse);
						// A missing result is still acknowledged, as is any result that is neither
						// a Map nor a MessageResult.
						if(resultObj[0]==null){
							deleteMessageId.add(message.getId());
							ServiceLog.getLog().warn("处理消息id:"+message.getId()+", cmd:"+message.getHead()+", 未返回结果！可能是异步处理！这将当成功处理！不应该的情况");
							continue;
						}
						// A plain Map result is copied into a CloudResultResponse so it can be
						// read as a MessageResult.
						if(resultObj[0] instanceof Map  && !(resultObj[0] instanceof MessageResult)){
							CloudResultResponse rsp=new CloudResultResponse();
							rsp.putAll((Map) resultObj[0]);
							resultObj[0]=rsp;
						}

						if(!(resultObj[0] instanceof MessageResult)){
							deleteMessageId.add(message.getId());
							ServiceLog.getLog().warn("处理消息id:"+message.getId()+", cmd:"+message.getHead()+", 返回不是MessageResult 或Map实例！这将当成功处理！不应该的情况");
							continue;
						}

						MessageResult resultResponse=(MessageResult)resultObj[0];
						if(!resultResponse.isSuccess()){
							// Code "403" failures are acknowledged and dropped; other failures
							// stay unacknowledged and may be delivered again later.
							if("403".equals(resultResponse.getResponseCode())){
								deleteMessageId.add(message.getId());
								ServiceLog.getLog().warn("处理消息id:"+message.getId()+", cmd:"+message.getHead()+", 返回缺少参数错误！"+resultResponse.getResponseMsg()+" 这将丢弃此消息！消息体: "+message.getBody());
							}else{
								ServiceLog.getLog().warn("处理消息id:"+message.getId()+", cmd:"+message.getHead()+"失败, 返回错误！"+resultResponse.getResponseMsg()+", 请检查处理");
							}
							continue;
						}

						deleteMessageId.add(message.getId());
					}catch (Exception ex){
						// An exception from the action leaves the message unacknowledged.
						ServiceLog.getLog().warn("处理消息异常! 消息id:"+message.getId()+", cmd:"+message.getHead()+", 请检查!",ex);
					}
				}

			}catch(Exception e){
				ServiceLog.getLog().warn("下载记录在场车辆已缴费记录异常! 原因: "+e.getMessage());
				return;
			}
		}
	}
	
	/**
	 * Job body: the table sync and record downloads with no listener, then the message pull.
	 */
	protected void doRun() throws Exception {
		doSyncAndCheckDownloadData(null, null);
		pullAndHandleMsessage(null);
	}
	 
	@Override
	public void trySyncDataAndMessage() {
		// Delegates to JobTask.run, which ends in doRun above.
		this.run();
	}
	
	/**
	 * Starts at most one background picture job. The get call returns cheaply while a job is
	 * active, and compareAndSet closes the race between two callers. The flag is reset when the
	 * job ends, or at once if the pool rejects the submission.
	 */
	protected void checkDownloadPic(){
		if(synConfigPic.get()){
			return;
		}
		Properties conf=getSyncCloudPicConfig();
		if(conf==null || conf.isEmpty()){
			return;
		}
		if(synConfigPic.compareAndSet(false,true)){
			try{
				ServiceUtil.getServiceContext().getWorkThreadPool().submit(new Runnable() {
					@Override
					public void run() {
						try{
							doDownloadConfigPic(getSyncCloudPicConfig());
						}finally{
							synConfigPic.set(false);
						}
					}
				});
			}catch(Exception ex){
				synConfigPic.set(false);
			}
		}
	}
	
	/**
	 * Downloads every queued picture and removes its key whether or not the attempt succeeds, so
	 * failed pictures are not retried. If the host disappears partway through, the remaining
	 * entries are saved and left for a later run. The file is rewritten once the loop ends.
	 */
	private void doDownloadConfigPic(Properties conf) {
		if(conf==null || conf.isEmpty()){
			return;
		}
		SyncServerHost host=getDefaultSyncServerHost();
		if(host==null){
			return;
		}
		// Keys are copied first because conf is changed while the loop runs.
		List<String> picKeys=new ArrayList<>(conf.size());
		Iterator<?> it=conf.keySet().iterator();
		String picKey;
		String dbPicPath;
		while(it.hasNext()){
			picKeys.add(it.next().toString());
		}
		for(String key:picKeys) {
			picKey=key;
			
			dbPicPath=null;
			try{
				String v=conf.getProperty(key);
				// Only values equal to NO_STR are decoded; any other key leaves dbPicPath null and
				// is removed.
				if(v!=null && Constants.NO_STR.equals(v)){
					dbPicPath=new String(BytesTool.unCompress(key),"UTF-8");
				}
			}catch(Exception ex){
			}
			
			if(dbPicPath==null || dbPicPath.length()==0) {
				conf.remove(picKey);
			}
			try{
				File file;
				
				file=new File(PathFinder.findLocalPicDir(),dbPicPath);
				// Paths that resolve outside the local picture directory are removed without a
				// download.
				if(!isInLocalPicDir(file)){
					conf.remove(picKey);
					ServiceLog.getLog().warn("图片路径错误: "+dbPicPath);
					continue;
				}
				if(file.exists() && file.isFile()){
					conf.remove(picKey);
					continue;
				}
				// The host is looked up again before each picture, so a lost connection stops the
				// job before any more requests are made.
				host =getDefaultSyncServerHost();
				if(host==null) {
					storeSyncCloudPicConfig(conf);
					return;
				}
				byte[] data=getRemotePic(dbPicPath,host);
				if(data!=null && data.length>0){
					ByteArrayInputStream imageStream=new ByteArrayInputStream(data);
					ImageIO.read(imageStream);
					if(!file.getParentFile().exists()){
						file.getParentFile().mkdirs();
					}

					FileOutputStream fileOut=new FileOutputStream(file);
					try{
						fileOut.write(data);
					}finally{
						fileOut.close();
					}
				}
				// Removed even when getRemotePic returned nothing, so an empty response is not
				// retried.
				conf.remove(picKey);
			}catch(Exception ex){
				conf.remove(picKey);
				ServiceLog.getLog().warn("从云端下载图片:"+dbPicPath+" 异常！原因："+ex.getMessage());
			}
		}
		
		storeSyncCloudPicConfig(conf);
	}

}
