package com.brasavo.carpark.service.impl.remote;
import com.brasavo.carpark.CommonParamSerializeTool;
import com.brasavo.carpark.cloud.CloudResultResponse;
import com.brasavo.carpark.dto.CarparkHost;
import com.brasavo.carpark.dto.CarparkLocalConfig;
import com.brasavo.carpark.internel.ServiceLog;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.carpark.service.ApplicationService;
import com.brasavo.carpark.service.remote.CloudMsgService;
import com.brasavo.carpark.web.action.InstallInitAction;
import com.brasavo.framework.GsonBuilder;
import com.brasavo.framework.JavaBeanUtil;
import com.brasavo.framework.KeyValueEntry;
import com.brasavo.framework.Service;
import com.brasavo.framework.dao.CommonDao;
import com.brasavo.framework.dao.CommonDaoService;
import com.brasavo.framework.dao.CommonParam;
import com.brasavo.framework.dao.KeyValue;
import com.brasavo.framework.dao.Pagination;
import com.brasavo.framework.dao.SearchParam;
import com.brasavo.framework.http.HttpUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.ibatis.session.SqlSession;

@SuppressWarnings({ "unchecked", "rawtypes" })
@Service("cloudMsgService")
public class CloudMsgServiceImpl implements CloudMsgService {

	@Override
	public Map<String, Object> exeSql(Map<String, Object> paramMap, Map<String, Object> context) throws Exception {

		final List<?> sqlParams = (List<?>) paramMap.get("sqlParams");

		if (sqlParams == null || sqlParams.isEmpty()) {
			return CloudResultResponse.createResponse("403", "sqlParams is null or empty");
		}

		final String selectDatas = "selectDatas";
		final String selectDatasCount = "selectDatasCount";
		final String deleteData = "deleteData";
		final String insertData = "insertData";
		final String updateData = "updateData";
		final String[] supportDMLMethods = { insertData, updateData, deleteData, selectDatas, selectDatasCount };
		List<Map<String, Object>> sqlParamsMapList = new ArrayList<>(sqlParams.size());
		Map<String, JavaBeanUtil.GetSetMethod> methodsMap = JavaBeanUtil.getGetSetMethods(CommonParam.class);
		Object[] emptyParm = new Object[] {};
		final String vpropertys = "propertys";
		final String carpark_id = "carpark_id";
		final String project_id = "project_id";
		CommonDaoService commonDaoService = ServiceUtil.getServiceContext().getService(CommonDaoService.class);

		String ck_carpark_host_sync = "ck_carpark_host_sync";
		String ck_carpark_transaction = "ck_carpark_transaction";
		String primeray_id = "id";
		boolean needAdviceOtherHost = false;
		CarparkHost updateHost = null;
		CarparkLocalConfig localConfig = null;

		for (Object obj : sqlParams) {
			Map<?, ?> objMap = (Map<?, ?>) obj;
			String commonDaoMethod = (String) objMap.get("commonDaoMethod");
			if (commonDaoMethod == null || commonDaoMethod.length() == 0) {
				return CloudResultResponse.createResponse("403", "commonDaoMethod is null or empty");
			}
			boolean supported = false;
			for (String s : supportDMLMethods) {
				if (s.equals(commonDaoMethod)) {
					supported = true;
					break;
				}
			}
			if (!supported) {
				return CloudResultResponse.createResponse("403", "not supportMethod: " + commonDaoMethod);
			}
			String commonParamXml = (String) objMap.get("commonParam");
			if (commonParamXml == null || commonParamXml.length() == 0) {
				return CloudResultResponse.createResponse("403", "commonParam is null or empty");
			}

			String paginationJson = (String) objMap.get("pagination");
			Pagination pagination = null;
			if (paginationJson != null && paginationJson.length() > 0) {
				try {
					pagination = GsonBuilder.create().fromJson(paginationJson, Pagination.class);
				} catch (Exception ex) {
					return CloudResultResponse.createResponse("403", "pagination not a json string!");
				}
			}
			List<CommonParam> paramList;
			try {
				paramList = CommonParamSerializeTool.deserialize(commonParamXml);

			} catch (Exception ex) {
				ServiceLog.getLog().warn("云端错误的请求: " + commonParamXml);
				return CloudResultResponse.createResponse("403",
						"commonParam not a valid xml data! cause:" + ex.getMessage());
			}

			if (paramList == null || paramList.isEmpty()) {
				return CloudResultResponse.createResponse("403", "commonParam(xmlcontent) is null or empty");
			}
			if (paramList.size() != 1) {
				return CloudResultResponse.createResponse("403", "commonParam(xmlcontent) contains too many <commonParam>");
			}

			CommonParam commonParam = paramList.get(0);

			// 检查carpark_id
			for (Map.Entry<String, JavaBeanUtil.GetSetMethod> entry : methodsMap.entrySet()) {
				if (entry.getValue() != null && entry.getValue().getGetMethod() != null && entry.getKey().startsWith(vpropertys)) {
					Object vaule = entry.getValue().getGetMethod().invoke(commonParam, emptyParm);
					if (vaule == null || !(vaule instanceof List)) {
						continue;
					}
					List<Object> list = (List<Object>) vaule;
					if (list.isEmpty()) {
						continue;
					}
					for (Object xv : list) {
						if (!(xv instanceof KeyValue)) {
							continue;
						}
						KeyValue<String, Object> kv = (KeyValue<String, Object>) xv;
						if (carpark_id.equals(kv.getKey())) {
							if (kv.getValue() == null) {
								continue;
							}
							if (kv.getValue() instanceof List) {
								List<Object> objxe = new ArrayList<Object>(1);
								objxe.add(ServiceUtil.getServiceContext().getCarparkId());
								kv.setValue(objxe);
							} else {
								kv.setValue(ServiceUtil.getServiceContext().getCarparkId());
							}
						} else if (project_id.equals(kv.getKey())) {
							if (kv.getValue() == null) {
								continue;
							}
							if (kv.getValue() instanceof List) {
								List<Object> objxe = new ArrayList<Object>(1);
								objxe.add(ServiceUtil.getServiceContext().getProjectId());
								kv.setValue(objxe);
							} else {
								kv.setValue(ServiceUtil.getServiceContext().getProjectId());
							}
						}
					}
				}
			}
			Map<String, Object> paramMap2 = new HashMap<String, Object>();
			paramMap2.put("commonDaoMethod", commonDaoMethod);
			paramMap2.put("commonParam", commonParam);
			if (pagination != null) {
				paramMap2.put("pagination", pagination);
			}
			sqlParamsMapList.add(paramMap2);

			if (ck_carpark_host_sync.equals(commonParam.getPhysical_table_name()) && updateData.equals(commonDaoMethod)) {
				// 如果是自己服务器的主机同步信息更改了，则需要做以下事情：
				// 1.检查主机信息 以及 端口信息是否发生了改变，如果是ip或port发生改变，需要通知其它在线主机
				// 2.检查网络信息

				String hostNo = null;
				if (commonParam.getPropertysEqual() != null) {
					for (KeyValue<String, Object> ek : commonParam.getPropertysEqual()) {
						if ("host_no".equals(ek.getKey())) {
							hostNo = (String) ek.getValue();
							break;
						}
					}
				}
				if (hostNo == null || hostNo.length() == 0) {
					return CloudResultResponse.createResponse("403", "update ck_carpark_host_sync but host_no not found!");
				}

				boolean isLocalServer = hostNo.equals(ServiceUtil.getServiceContext().getLocalHostNo()); // 是否为本地服务器

				if (isLocalServer) {
					CarparkHost oldHost = commonDaoService.selectOne(
							new SearchParam().addEQ("carpark_id", ServiceUtil.getServiceContext().getCarparkId()).addEQ("host_no", hostNo),
							CarparkHost.class);
					int host_use = oldHost.getHost_use();
					int host_port = oldHost.getHost_port();
					String host_ip = oldHost.getHost_ip();
					int net_mode = oldHost.getNet_mode();
					for (KeyValue<String, Object> en : commonParam.getUpdateKeyValues()) {
						if (en.getKey().equals("host_use")) {
							host_use = (Integer) en.getValue();
						} else if (en.getKey().equals("host_port")) {
							host_port = (Integer) en.getValue();
						} else if (en.getKey().equals("host_ip")) {
							host_ip = (String) en.getValue();
						} else if (en.getKey().equals("net_mode")) {
							net_mode = (Integer) en.getValue();
						}
					}
					if (oldHost.getHost_port() != host_port) {
						needAdviceOtherHost = true;
					}
					if (!oldHost.getHost_ip().equals(host_ip)) {
						needAdviceOtherHost = true;
					}
					CommonParam updateLocalConfig = new CommonParam(commonDaoService.getTableName(CarparkLocalConfig.class));
					if (host_use != oldHost.getHost_use()) {
						updateLocalConfig.addUpdate("host_use", host_use);
						if (localConfig == null) {
							localConfig = new CarparkLocalConfig();
						}
						localConfig.setHost_use(host_use);
					}
					if (net_mode != oldHost.getNet_mode()) {
						updateLocalConfig.addUpdate("net_mode", net_mode);
						if (localConfig == null) {
							localConfig = new CarparkLocalConfig();
						}
						localConfig.setNet_mode(net_mode);
					}
					if (needAdviceOtherHost) {
						String newHostPort = host_ip + ":" + host_port;
						updateLocalConfig.addUpdate("server_host_port", newHostPort);
						if (localConfig == null) {
							localConfig = new CarparkLocalConfig();
						}
						localConfig.setServer_host_port(newHostPort);
					}
					if (updateLocalConfig.getUpdateKeyValues() != null && !updateLocalConfig.getUpdateKeyValues().isEmpty()) {
						updateLocalConfig.addEQ("id", ServiceUtil.getServiceContext().getCarparkLocalConfig().getId());
						Map<String, Object> paramMap5 = new HashMap<String, Object>();
						paramMap5.put("commonDaoMethod", "updateData");
						paramMap5.put("commonParam", updateLocalConfig);
						sqlParamsMapList.add(paramMap5);
					}
					updateHost = oldHost;
					updateHost.setHost_ip(host_ip);
					updateHost.setHost_port(host_port);
					updateHost.setHost_use(host_use);
					updateHost.setNet_mode(net_mode);
				}

			} else if (insertData.equals(commonDaoMethod) && commonParam.getPhysical_table_name().startsWith(ck_carpark_transaction)) {
				commonParam.setPhysical_table_name(ck_carpark_transaction); // fix to real TABLE NAME
				ArrayList<String> names = commonParam.getInsertNames();
				int knx = -1;
				for (int indx = 0; indx < names.size(); indx++) {
					if (primeray_id.equals(names.get(indx))) {
						knx = indx;
						break;
					}
				}
				if (knx != -1) {

					ApplicationService appService = ServiceUtil.getServiceContext().getService(ApplicationService.class);
					Long tranid = appService.createLocalRecordSeq("ck_carpark_transaction_seq");
					commonParam.getInsertValues().set(knx, tranid);
				}
			}
		}

		CloudResultResponse response;
		if (sqlParamsMapList != null && !sqlParamsMapList.isEmpty()) {
			List<String> resultList = new ArrayList<String>(sqlParamsMapList.size());

			if (context == null) {
				context = new HashMap<>();
			}

			SqlSession sqlSession = commonDaoService.openSqlSession();
			boolean needCommit = false;
			try {
				CommonDao commonDao = sqlSession.getMapper(CommonDao.class);
				for (Map<String, Object> smap : sqlParamsMapList) {

					CommonParam commonParam = (CommonParam) smap.get("commonParam");
					String commonDaoMethod = (String) smap.get("commonDaoMethod");

					if (commonParam == null) {
						throw new NullPointerException("commonParam is null!");
					}

					if (insertData.equals(commonDaoMethod)) {
						Set<String> columns = getTableColumns(commonDaoService, commonParam.getPhysical_table_name(), context);
						ArrayList<String> insertNames = new ArrayList<String>(commonParam.getInsertNames().size());
						ArrayList<Object> insertValues = new ArrayList<Object>(commonParam.getInsertValues().size());
						for (int i = 0; i < commonParam.getInsertNames().size(); i++) {
							String namek = commonParam.getInsertNames().get(i);
							if (!columns.contains(namek)) {
								continue;
							}
							Object valuek = commonParam.getInsertValues().get(i);
							if (carpark_id.equals(namek)) {
								valuek = ServiceUtil.getServiceContext().getCarparkId();
							} else if (project_id.equals(namek)) {
								valuek = ServiceUtil.getServiceContext().getProjectId();
							}
							insertNames.add(namek);
							insertValues.add(valuek);
						}
						commonParam.setInsertNames(insertNames);
						commonParam.setInsertValues(insertValues);
						if (!needCommit) {
							needCommit = true;
						}
						int result = commonDao.insertData(commonParam);
						resultList.add(String.valueOf(result));
					} else if (updateData.equals(commonDaoMethod)) {

						if (commonParam.getUpdateKeyValues() != null && !commonParam.getUpdateKeyValues().isEmpty()) {
							Set<String> columns = getTableColumns(commonDaoService, commonParam.getPhysical_table_name(), context);
							ArrayList<KeyValue<String, Object>> updateKeyValues = new ArrayList<>(commonParam.getUpdateKeyValues().size());
							for (KeyValue<String, Object> en : commonParam.getUpdateKeyValues()) {
								if (!columns.contains(en.getKey())) {
									continue;
								}
								if (carpark_id.equals(en.getKey())) {
									en.setValue((Object) ServiceUtil.getServiceContext().getCarparkId());
								} else if (project_id.equals(en.getKey())) {
									en.setValue((Object) ServiceUtil.getServiceContext().getProjectId());
								}
								updateKeyValues.add(en);
							}
							if (updateKeyValues.isEmpty()) {
								commonParam.setUpdateKeyValues(null);
							} else {
								commonParam.setUpdateKeyValues(updateKeyValues);
							}
						}
						if (!needCommit) {
							needCommit = true;
						}
						int result = commonDao.updateData(commonParam);
						resultList.add(String.valueOf(result));
					} else if (deleteData.equals(commonDaoMethod)) {
						if (!needCommit) {
							needCommit = true;
						}
						int result = commonDao.deleteData(commonParam);
						resultList.add(String.valueOf(result));
					} else if (selectDatasCount.equals(commonDaoMethod)) {
						long result = commonDao.selectDatasCount(commonParam);
						resultList.add(String.valueOf(result));
					} else if (selectDatas.equals(commonDaoMethod)) {
						Pagination pagination = (Pagination) smap.get("pagination");
						// selectDatas
						List<Map<String, Object>> mapList = commonDao.selectDatas(commonParam, pagination);

						Long recordsCount = null;
						if (pagination != null) {
							recordsCount = pagination.getRecordsCount();
						}
						resultList.add(CommonParamSerializeTool.serializeQueryResultList(mapList, recordsCount));

					} else {
						throw new IllegalArgumentException("not supportMethod :" + commonDaoMethod);
					}
				}
				if (needCommit) {
					sqlSession.commit();
				}
			} catch (Exception ex) {
				if (needCommit) {
					sqlSession.rollback();
				}
				throw ex;
			} finally {
				sqlSession.close();
			}

			response = CloudResultResponse.createSuccessResponse();
			response.put("resultList", resultList);
			if (localConfig != null) {
				if (localConfig.getHost_use() != null && localConfig.getHost_use().intValue() != ServiceUtil.getServiceContext().getCarparkLocalConfig().getHost_use().intValue()) {
					ServiceUtil.getServiceContext().getCarparkLocalConfig().setHost_use(localConfig.getHost_use());
				}
				if (localConfig.getNet_mode() != null && localConfig.getNet_mode().intValue() != ServiceUtil.getServiceContext().getCarparkLocalConfig().getNet_mode().intValue()) {
					ServiceUtil.getServiceContext().getCarparkLocalConfig().setNet_mode(localConfig.getNet_mode());
				}
				if (localConfig.getServer_host_port() != null && localConfig.getServer_host_port().length() > 0
						&& !localConfig.getServer_host_port().equals(ServiceUtil.getServiceContext().getCarparkLocalConfig().getServer_host_port())) {
					ServiceUtil.getServiceContext().getCarparkLocalConfig().setServer_host_port(localConfig.getServer_host_port());
				}
			}
			if (needAdviceOtherHost) {
				CarparkHost localHost = ServiceUtil.getServiceContext().getLocalHost();
				if (localHost != null) {
					localHost.setHost_ip(updateHost.getHost_ip());
					localHost.setHost_port(updateHost.getHost_port());
				}

				final String hostNo = updateHost.getHost_no();
				ServiceUtil.getServiceContext().getWorkThreadPool().submit(new Runnable() {
					@Override
					public void run() {
						CommonDaoService commonDaoService = ServiceUtil.getServiceContext().getService(CommonDaoService.class);
						List<CarparkHost> hostList = commonDaoService.selectList(new SearchParam().addEQ("carpark_id",
								ServiceUtil.getServiceContext().getCarparkId()), CarparkHost.class, null);
						CarparkHost updateHost0 = null;
						for (CarparkHost h : hostList) {
							if (h.getHost_no().equals(hostNo)) {
								updateHost0 = h;
								break;
							}
						}
						if (updateHost0 == null) {
							return;
						}
						for (CarparkHost h : hostList) {
							if (h.getHost_no().equals(ServiceUtil.getServiceContext().getLocalHostNo())) {
								continue; // skip localHost
							}
							if (h.getHost_use() != 1 || h.getNet_mode() != 1) {
								continue; // skip not use host
							}
							// notify other host
							try {
								StringBuilder url = new StringBuilder(128);
								url.append("http://").append(h.getHost_ip());
								if (h.getHost_port() != 80) {
									url.append(":").append(h.getHost_port());
								}
								url.append("/updateClientSeverHost.action?optocken=");

								KeyValueEntry<String, String> keyV = InstallInitAction.createOPTocken(updateHost0); // 生成操作口令
								url.append(keyV.getValue());
								String result = HttpUtil.doRequest(url.toString(), null, null, null, null, HttpUtil.createSimpleStringCallback(), 3000, 6000);
								boolean success = (keyV.getKey() + "=SUCCESS").equals(result);
								if (!success) {
									ServiceLog.getLog().warn("无法通知岗亭主机：" + h.getHost_name() + "[" + h.getHost_ip() + "] 服务器主机IP与端口号已发生更改");
								}
							} catch (Throwable tx) {
								ServiceLog.getLog().warn("无法通知岗亭主机：" + h.getHost_name() + "[" + h.getHost_ip() + "] 服务器主机IP与端口号已发生更改");
								continue;// skip exception host
							}
						}
					}
				});
			}

		} else {
			response = CloudResultResponse.createResponse("403", "sqlParams is null or empty");
		}

		return response;
	}

}
