/*
 * Loads a host's equipment from the database through ApplicationDao, builds each Equipment with
 * its driver, starts the ones not yet registered and updates the ones already running. Once
 * loading ends, it stops that host's earlier equipment that the query did not return.
 * loadEquipment runs load either on the work thread pool or on the caller's thread.
 * loadServerAllCamreaIfParkingServer runs it for other hosts, limited to type 33, while the two
 * stop methods remove equipment whose channels or owner host are gone. Each of them relies on the
 * "EQ_OWNER_HOST_NO" attribute, and load and both stop loops are static synchronized, so they
 * never run at the same time.
 */
package com.brasavo.carpark;

import com.brasavo.carpark.dao.ApplicationDao;
import com.brasavo.carpark.dto.CarparkHost;
import com.brasavo.carpark.dto.CarparkLocalConfig;
import com.brasavo.carpark.equipment.Equipment;
import com.brasavo.carpark.equipment.EquipmentDriver;
import com.brasavo.carpark.equipment.EquipmentDriverManager;
import com.brasavo.carpark.equipment.EquipmentManager;
import com.brasavo.carpark.equipment.driver.NT371QRCodeScanDriver;
import com.brasavo.carpark.internel.ServiceLog;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.framework.LogUtil;
import com.brasavo.framework.dao.CommonDaoService;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.ibatis.session.ResultContext;
import org.apache.ibatis.session.ResultHandler;
import org.apache.ibatis.session.SqlSession;

public class EquipmentLoader {

	/**
	 * When asyn is true, the call returns at once and any exception is only logged inside the pool
	 * task. When false, load runs on the caller's thread and its exceptions reach the caller. A
	 * null or empty equipmentTypes means no type filter.
	 */
	public static void loadEquipment(final String hostNo,final String hostName,final boolean loadComputerEquipment,boolean asyn,final int[] equipmentTypes){
		if(asyn){
			ServiceUtil.getServiceContext().getWorkThreadPool().submit(new Runnable() {
				
				@Override
				public void run() {
					try{load(hostNo, hostName, loadComputerEquipment, equipmentTypes);}catch (Exception ex) {LogUtil.getLog().error("加载设备异常!", ex);}
				}
			});			
		}else{
			load(hostNo, hostName, loadComputerEquipment, equipmentTypes);
		}
	}
	
	/**
	 * Acts only when the local host's host_use is 2 or 3; with no local host or any other value,
	 * nothing is stopped.
	 */
	public static void unRegisterServerAllCamrea(){
		CarparkHost localhost = ServiceUtil.getServiceContext().getLocalHost();
		if(localhost!=null&&(localhost.getHost_use().intValue()==2||localhost.getHost_use().intValue()==3)){
			unRegisterServerAllCamrea0(localhost.getHost_no());
		}
	}
	
	private static synchronized void unRegisterServerAllCamrea0(String localhostNo){
		Enumeration<Equipment> eneq = ServiceUtil.getServiceContext().getEquipmentManager().getAllEquipments();
		if(eneq!=null){
			while(eneq.hasMoreElements()){
				Equipment existEq = eneq.nextElement();
				// Only type 33 equipment is looked at. Equipment owned by the local host, or with
				// no channel numbers, is always kept.
				if(existEq.getType()!=33){
					continue;
				}
				
				String mhost = (String)existEq.getAttribute("EQ_OWNER_HOST_NO");
				if(!localhostNo.equals(mhost)){
					if(existEq.getChannelNos()==null||existEq.getChannelNos().isEmpty()){
						continue;
					}
					// stop only when none of the equipment's channels is still known
					boolean needRemove = true;
					for(String channelNo : existEq.getChannelNos()){
						PassChannel channel = ServiceUtil.getServiceContext().getPassChannelManager().getPassChannel(channelNo);
						if(channel!=null){
							needRemove = false;
							break;
						}
					}
					if(needRemove){
						try{
							existEq.getDriver().stopEquipment(existEq);
						}catch (Exception ex) {ServiceLog.getLog().warn("停止设备异常："+ existEq.getParentEquipmentNo()+","+existEq.getName(), ex);}			
					}

				}
			}
		}
	}
	
	/**
	 * For a local host_use of 2 or 3, this reloads type 33 equipment for every other host with
	 * host_use 1 and net_mode 1, with loadComputerEquipment false. Each host gets its own
	 * loadEquipment call, so in async mode every host is a separate pool task, and load's lock
	 * runs those tasks one at a time.
	 */
	public static void loadServerAllCamreaIfParkingServer(boolean asyn){
		CarparkHost localhost = ServiceUtil.getServiceContext().getLocalHost();
		if(localhost==null){
			return;
		}
		if(localhost.getHost_use().intValue()==2||localhost.getHost_use().intValue()==3){
			Map<String, CarparkHost> hostMap = ServiceUtil.getServiceContext().getDBConfigCache().getHostsMap();
			if(hostMap!=null){
				int[] tp = new int[1];
				tp[0]=33;
				for(CarparkHost h : hostMap.values()){
					if(!localhost.getHost_no().equals(h.getHost_no())&&h.getHost_use().intValue()==1&&h.getNet_mode().intValue()==1){
						loadEquipment(h.getHost_no(), h.getHost_name(), false, asyn, tp);
					}
				}
			}
		}
	}
	
	/**
	 * Stops every registered equipment whose owner host number is not a key in the cached hosts
	 * map. A stop failure is logged and the loop moves to the next equipment.
	 */
	public static synchronized void destoryNotExsitHostEq(){
		Enumeration<Equipment> eneq = ServiceUtil.getServiceContext().getEquipmentManager().getAllEquipments();
		if(eneq!=null){
			while(eneq.hasMoreElements()){
				Equipment existEq = eneq.nextElement();
			
				String mhost = (String)existEq.getAttribute("EQ_OWNER_HOST_NO");
				if(ServiceUtil.getServiceContext().getDBConfigCache().getHostsMap().get(mhost)==null){
					try{
						existEq.getDriver().stopEquipment(existEq);
					}catch (Exception ex) {ServiceLog.getLog().warn("停止设备异常："+ existEq.getParentEquipmentNo()+","+existEq.getName(), ex);}			
				}
			}
		}
	}
	
	private static synchronized void load(String hostNo,String hostName,boolean loadComputerEquipment,int[] equipmentTypes){
		EquipmentManager equipmentManager = ServiceUtil.getServiceContext().getEquipmentManager();
		EquipmentDriverManager driverManager = ServiceUtil.getServiceContext().getEquipmentDriverManager();
		CommonDaoService daoService = (CommonDaoService) ServiceUtil.getServiceContext().getService(CommonDaoService.class);
		SqlSession sqlSession = daoService.openSqlSession();
		try{
			ApplicationDao applicationDao = sqlSession.getMapper(ApplicationDao.class);
			// True when loading the local host's own equipment. It is stored as each equipment's
			// "localManageEquipment" attribute and decides whether types 31, 35 and 36 are loaded
			// at all.
			boolean localQq = hostNo.equals(ServiceUtil.getServiceContext().getLocalHostNo());
			Map<String,Object> param = new HashMap<>();
			param.put("hostNo", hostNo);
			param.put("carparkId", ServiceUtil.getServiceContext().getCarparkId());
			param.put("projectId", ServiceUtil.getServiceContext().getProjectId());
			// A single type is passed as the scalar "equipment_type", several as the array
			// "equipmentTypes". When no types are given, neither key is set.
			if(equipmentTypes!=null&&equipmentTypes.length>0){
				if(equipmentTypes.length==1){
					param.put("equipment_type", equipmentTypes[0]);
				}else{
					param.put("equipmentTypes", equipmentTypes);
				}
			}
			if(localQq){
				CarparkLocalConfig localConfig = ServiceUtil.getServiceContext().getCarparkLocalConfig();
				// "use_slave" is added only when the local config has host_use 1, net_mode 2 and
				// deploy type 1.
				if(localConfig.getHost_use().intValue()==1&&localConfig.getNet_mode().intValue()==2&&localConfig.getCarpark_deploy_type().intValue()==1){
					param.put("use_slave", "1");
				}
			}
			// Equipment of type 16, type 31 and types 35/36 is collected here for handling after
			// the query has finished.
			List<Equipment> controller = new LinkedList<>();
			LinkedList<Equipment> boxIcSerial = new LinkedList<>();
			LinkedList<Equipment> localEquipments = new LinkedList<>();
			// A one-element array lets the anonymous handler pass out the last equipment it
			// created. No later row flushes the final group, so it is loaded after the query.
			final Equipment[] last = new Equipment[1];
			// equipment already running for this host; whatever is left after loading gets stopped
			Map<String, Equipment> existEquipmentMap = new HashMap<>();
			Enumeration<Equipment> eneq = equipmentManager.getAllEquipments();
			if(eneq!=null){
				while(eneq.hasMoreElements()){
					Equipment existEq = eneq.nextElement();
					String mhost = (String)existEq.getAttribute("EQ_OWNER_HOST_NO");
					// Only equipment owned by hostNo, and of a requested type when types are
					// given, can be stopped. When loadComputerEquipment is false, equipment
					// without channel numbers is left out, so this load never stops it.
					if(hostNo.equals(mhost)){
						if(equipmentTypes==null||equipmentTypes.length==0){
							if(loadComputerEquipment){
								existEquipmentMap.put(existEq.getEquipmentNo(), existEq);
								continue;
							}else{
								if(existEq.getChannelNos()==null||existEq.getChannelNos().isEmpty()){
									continue;
								}
								existEquipmentMap.put(existEq.getEquipmentNo(), existEq);
							}
							
						}else{
							for(int h : equipmentTypes){
								if(h==existEq.getType()){
									if(loadComputerEquipment){
										existEquipmentMap.put(existEq.getEquipmentNo(), existEq);
									}else{
										if(existEq.getChannelNos()==null||existEq.getChannelNos().isEmpty()){
											
										}else{
											existEquipmentMap.put(existEq.getEquipmentNo(), existEq);
										}
									}
									break;
								}
							}
						}
					}
				}
			}
			
			// rows come grouped by equipment number; a new number finishes the previous equipment
			applicationDao.queryEquipmentUseLoad(param, new ResultHandler<Map<String, Object>>() {
				// _eNo holds the current group's equipment number and e the equipment being built.
				// e stays null for a skipped group, so that group's rows add nothing.
				String _eNo = null;
				Equipment e = null;
				@Override
				public void handleResult(ResultContext<? extends Map<String, Object>> resultContext) {
					Map<String, Object> row = resultContext.getResultObject();
					if(row==null){
						return;
					}
					String eqNo = (String)row.get("equipment_no");
					if(eqNo==null){
						return;
					}
					// For rows A, A, B: the first A creates equipment A, and the second A only
					// adds a channel and config. B then passes A to loadEquipment and starts
					// building B. Types 31, 35 and 36 are not flushed here; they wait for the
					// loops after the query.
					if(_eNo==null||!_eNo.equals(eqNo)){
						if(e!=null&&e.getType()!=31&&e.getType()!=36&&e.getType()!=35){
							loadEquipment(hostNo,existEquipmentMap,e,equipmentManager);
						}
						_eNo = eqNo;
						e=null;
						String driverName = (String)row.get("equipment_driver");
						// A missing driver name or an unknown driver leaves e null, so every row
						// of this group is ignored.
						if(driverName==null){
							return;
						}
						EquipmentDriver dr = driverManager.getByDrivrName(driverName);
						if(dr==null){
							return;
						}					
						// skip scanners whose channel is managed by another slave host
						if(dr.getEquipmentType()==39&&(dr instanceof NT371QRCodeScanDriver)){
							String channel_no = (String)row.get("channel_no");
							if(channel_no!=null&&channel_no.length()>0){
								CarparkLocalConfig config = ServiceUtil.getServiceContext().getCarparkLocalConfig();
								if(config!=null&&config.getCarpark_deploy_type().intValue()==1&&config.getNet_mode().intValue()==2&&config.getHost_use().intValue()==1){
									PassChannel passChannel = ServiceUtil.getServiceContext().getPassChannelManager().getPassChannel(channel_no);
									if(passChannel!=null){
										String slaveHostNo = passChannel.getChannel().getSlave_managed_host_no();
										if(slaveHostNo!=null&&slaveHostNo.length()>0&&!slaveHostNo.equals(ServiceUtil.getServiceContext().getLocalHostNo())){
											CarparkHost host = ServiceUtil.getServiceContext().getDBConfigCache().getHostsMap().get(slaveHostNo);
											if(host!=null&&host.getHost_use().intValue()==1&&host.getNet_mode().intValue()==2){
												return;
											}
										}
									}
								}
							}
						}
						// channelNos starts as an empty CopyOnWriteArrayList and config as an
						// empty ordered map; the rows of the group then fill both.
						e = dr.createEquipment(eqNo);
						e.setName((String)row.get("equipment_name"));
						e.setManufacturer((String)row.get("equipment_manufacturer"));
						e.setModel((String)row.get("equipment_model"));
						e.setSerialNo((String)row.get("equipment_serial_number"));
						e.setUse((Integer)row.get("equipment_use"));
						e.setChannelNos(new CopyOnWriteArrayList<String>());
						e.setAttribute("localManageEquipment", localQq);
						e.setAttribute("config", new LinkedHashMap<String, Object>());
						e.setParentEquipmentNo((String)row.get("parent_equipment_no"));
						e.setAttribute("EQ_OWNER_HOST_NO", hostNo);
						last[0] = e;
						if(e.getType()==16){
							controller.add(e);
						}else if(e.getType()==31){
							boxIcSerial.add(e);
						}else if(e.getType()==35||e.getType()==36){
							localEquipments.add(e);
						}
					}
					// Every row of the group, the first included, adds its channel number once and
					// puts its config pair. A later row with the same config_key replaces the
					// earlier value.
					if(e!=null){
						String channel_no = (String)row.get("channel_no");
						if(channel_no!=null&&channel_no.length()>0){
							List<String> channelNos = e.getChannelNos();
							if(channelNos!=null&&!channelNos.contains(channel_no)){
								channelNos.add(channel_no);
							}							
						}
						@SuppressWarnings("unchecked")
						Map<String, Object> config = (Map<String, Object>)e.getAttribute("config");
						if(config!=null){
							String config_key = (String)row.get("config_key");
							String config_value = (String)row.get("config_value");
							if(config_key!=null&&config_value!=null){
								config.put(config_key, config_value);
							}
						}
					}
				}
			});
			
			// Flushes the final group, under the same type exclusions as the in-query flush.
			if(last[0]!=null&&last[0].getType()!=31&&last[0].getType()!=36&&last[0].getType()!=35){
				loadEquipment(hostNo, existEquipmentMap, last[0], equipmentManager);
			}
			// Controllers are flagged only after all rows have been handled, so the flags are set
			// once their channels and config are complete.
			if(!controller.isEmpty()){
				for(Equipment e : controller){
					e.setAttribute("can_check", "true");
					e.setAttribute("loadAllFinish", "true");
				}
			}	
			// Types 35/36 and then type 31 start only for the local host, after all other
			// equipment. For a remote host they are not loaded, so any running ones left in
			// existEquipmentMap are stopped below.
			if(!localEquipments.isEmpty()&&hostNo.equals(ServiceUtil.getServiceContext().getLocalHostNo())){
				for(Equipment e : localEquipments){
					loadEquipment(hostNo, existEquipmentMap, e, equipmentManager);
				}
			}
			if(!boxIcSerial.isEmpty()&&hostNo.equals(ServiceUtil.getServiceContext().getLocalHostNo())){
				for(Equipment e : boxIcSerial){
					loadEquipment(hostNo, existEquipmentMap, e, equipmentManager);
				}
			}
			LogUtil.getLog().info("加载通道下设备完毕!");
			// Whatever loadEquipment did not remove was not returned by this query. Each stop
			// failure is logged and does not halt the loop.
			if(!existEquipmentMap.isEmpty()){
				for(Equipment e : existEquipmentMap.values()){
					try{
						e.getDriver().stopEquipment(e);
					}catch (Exception ex) {ServiceLog.getLog().warn("停止设备异常："+ e.getParentEquipmentNo()+","+e.getName(), ex);}
				}
			}
		}finally{
			// The session is closed even when loading throws, but the screen tool is flagged and
			// started only when load completes without an exception.
			sqlSession.close();
		}
		ServiceUtil.getServiceContext().getEQScreenActionTool().setAllEqLoaded(true);
		ServiceUtil.getServiceContext().getEQScreenActionTool().start();
	}
	
	/**
	 * Equipment not yet registered under its number is started with its config map. A registered
	 * one is updated in place instead: owner host, channels, localManageEquipment, use and config.
	 * In both cases a successful pass removes the number from existEquipmentMap, so load will not
	 * stop it. Exceptions are logged and swallowed, so one failing equipment does not stop the
	 * others.
	 */
	private static void loadEquipment(String hostNo,Map<String, Equipment> existEquipmentMap,Equipment e,EquipmentManager equipmentManager){
		try{
			if(e!=null){
				Equipment exist = equipmentManager.getByEquipmentNo(e.getEquipmentNo());
				if(exist==null){
					// If startEquipment throws, the success log and the removal from
					// existEquipmentMap below are skipped.
					e.getDriver().startEquipment(e,(Map<String, String>)e.getAttribute("config"));
					LogUtil.getLog().info("加载设备:"+e.getName()+" 成功！");
					if(existEquipmentMap.containsKey(e.getEquipmentNo())){
						existEquipmentMap.remove(e.getEquipmentNo());
					}
				}else{
					String ehostNo = (String)exist.getAttribute("EQ_OWNER_HOST_NO");
					if(!hostNo.equals(ehostNo)){
						exist.setAttribute("EQ_OWNER_HOST_NO", hostNo);
					}
					if(existEquipmentMap.containsKey(e.getEquipmentNo())){
						existEquipmentMap.remove(e.getEquipmentNo());
					}
					if(e.getChannelNos()!=null){
						exist.setChannelNos(e.getChannelNos());
					}
					Object l = e.getAttribute("localManageEquipment");
					if(l!=null){
						exist.setAttribute("localManageEquipment",l);
					}
					if(e.getUse()!=exist.getUse()){
						exist.setUse(e.getUse());
					}
					@SuppressWarnings("unchecked")
					Map<String, String> config = (Map<String, String>)e.getAttribute("config");
					if(config==null){
						config = new HashMap<String, String>();
					}
					// The equipment config is rebuilt by the new equipment's driver from this
					// load's config map. A null map becomes an empty one.
					exist.setEquipmentConfig(e.getDriver().createEquipmentConfig(config));
					exist.setAttribute("config", config);
				}
			}
		}catch(Exception ex){
			LogUtil.getLog().error("加载设备异常!", ex);
		}
	}

}
