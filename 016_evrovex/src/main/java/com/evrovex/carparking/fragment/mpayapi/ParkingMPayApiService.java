/*
 * Adds a payment interface to the carpark service and handles its runtime traffic. init runs once:
 * it brings the database schema up to date, registers the push-queue table and the base-URL
 * setting, inserts payment stages into the pass filter chain, seeds missing payment config rows,
 * loads the remote service, adds a request interceptor and schedules the push job. At runtime,
 * getConfig supplies the sign key and base URL, and getSignValue signs parameter maps with that
 * key. queryExitPassSesion asks the exit-lane hosts of an area for open exit sessions and returns
 * the newest one. toPayment turns a stored self-pay record into outbound payment codes, and
 * handlePayment does the reverse, storing an incoming payment notice as a self-pay record, a
 * transaction and dispatch tasks.
 */
package com.evrovex.carparking.fragment.mpayapi;

import com.evrovex.carparking.fragment.mpayapi.vo.MPayApiPushQueue;
import com.evrovex.carparking.fragment.mpayapi.vo.Payment;
import com.evrovex.carparking.fragment.mpayapi.vo.PaymentResult;
import com.evrovex.carparking.fragment.mpayapi.vo.QueryParkingVehiclesResponse;
import com.brasavo.carpark.ChannelArea;
import com.brasavo.carpark.Constants;
import com.brasavo.carpark.DateUtil;
import com.brasavo.carpark.DispatchDataTaskUtil;
import com.brasavo.carpark.KeyLockManager;
import com.brasavo.carpark.RpcReomtecServiceFactory;
import com.brasavo.carpark.StrategyDefineAdapter;
import com.brasavo.carpark.charge.Cost;
import com.brasavo.carpark.dto.CarparkChannel;
import com.brasavo.carpark.dto.CarparkDispatchTask;
import com.brasavo.carpark.dto.CarparkHost;
import com.brasavo.carpark.dto.CarparkPassRecord;
import com.brasavo.carpark.dto.CarparkPassSelfPay;
import com.brasavo.carpark.dto.CarparkTranConfig;
import com.brasavo.carpark.dto.CarparkTransaction;
import com.brasavo.carpark.http.AsyncHttpClient;
import com.brasavo.carpark.http.OKHttpUtil;
import com.brasavo.carpark.http.OkHttpAsyncHttpClient;
import com.brasavo.carpark.internel.ServiceLog;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.carpark.pass.filter.PassFilter;
import com.brasavo.carpark.pass.filter.PassJudgeFilter;
import com.brasavo.carpark.pass.filter.SavePassDataFilter;
import com.brasavo.carpark.service.ApplicationService;
import com.brasavo.carpark.service.RecordSaveService;
import com.brasavo.carpark.service.ServiceContext;
import com.brasavo.carpark.service.remote.CommonRemoteService;
import com.brasavo.carpark.vo.DesKeyValueEntry;
import com.brasavo.framework.CryptoUtil;
import com.brasavo.framework.KeyValueEntry;
import com.brasavo.framework.LogUtil;
import com.brasavo.framework.dao.CommonDaoService;
import com.brasavo.framework.dao.SearchParam;
import com.brasavo.framework.db.ExecuteSqlCallback;
import com.brasavo.framework.db.JdbcSqlExecutor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.ibatis.session.SqlSession;

/**
 * MPay 支付接口接入服务
 * 
 */
public class ParkingMPayApiService extends StrategyDefineAdapter implements ExecuteSqlCallback {

	/**
	 * Process-wide handle. Only setParkingMPayApiService fills it, so getInstance returns null
	 * until that has been called.
	 */
	private static ParkingMPayApiService instance;

	public static ParkingMPayApiService getInstance() {
		return instance;
	}

	public static void setParkingMPayApiService(ParkingMPayApiService service) {
		instance = service;
	}

	/**
	 * 是否需要接口调用
	 * 
	 * @return
	 */
	public ParkingMPayApiConfig getConfig() {
		// A missing or empty sign key, or the value "0", returns null, which callers can read as
		// interface calls being switched off. With a usable key a config is always returned, but
		// its base URL may still be null.
		String signKey = ServiceUtil.getServiceContext().getDBConfigCache()
				.getCarparkStrategyValue("THIRD_INVOKE_API_SIGN_KEY");
		if (signKey == null || signKey.length() == 0 || "0".equals(signKey)) {
			return null;
		}
		ParkingMPayApiConfig config = new ParkingMPayApiConfig();
		config.setSignKey(signKey);

		String _baseUrl = ServiceUtil.getServiceContext().getDBConfigCache().getCarparkStrategyValue(ParkingMPayApiService.CONFG_MPAY_BASE_URL);
		String baseUrl = null;
		if (_baseUrl != null && _baseUrl.length() > 0) {
			if (_baseUrl.endsWith("/")) {
				_baseUrl = _baseUrl.substring(0, _baseUrl.length() - 1);
			}
			if (_baseUrl.startsWith(http) && _baseUrl.length() > http.length()) {
				baseUrl = _baseUrl;
			} else if (_baseUrl.startsWith(https) && _baseUrl.length() > https.length()) {
				baseUrl = _baseUrl;
			}
		}
		config.setBaseUrl(baseUrl);
		return config;
	}

	private OkHttpAsyncHttpClient okHttpAsyncHttpClient;

	/**
	 * The client is built on the first call and reused after that, with timeout arguments 6000,
	 * 15000 and 15000.
	 */
	public AsyncHttpClient getAsyncHttpClient() {
		if (okHttpAsyncHttpClient == null) {
			okHttpAsyncHttpClient = OkHttpAsyncHttpClient.newOkHttpAsyncHttpClient(OKHttpUtil.getOkHttpClient(OKHttpUtil.getTrustAllSslHttpClient(), 6 * 1000, 15 * 1000, 15 * 1000));
		}
		return okHttpAsyncHttpClient;
	}

	private ServiceContext serviceContext;
	/**
	 * Guards init so its side effects run once per instance.
	 */
	private final AtomicBoolean inited;

	public ParkingMPayApiService(ServiceContext serviceContext) {
		this.serviceContext = serviceContext;
		inited = new AtomicBoolean(false);
	}

	/**
	 * 初始化服务
	 * 
	 * @return
	 */
	public ParkingMPayApiService init() {
		// compareAndSet lets only the first caller through, even when calls overlap. A second pass
		// would insert the payment filters into the chain again and schedule a second push job.
		if (!inited.compareAndSet(false, true)) {
			return this;
		}
		// 检查数据库
		checkDatabase(this.getCommonDaoService());
		// 注册推送队列表映射
		this.getCommonDaoService().addTableNamePoMapper(MPayApiPushQueue.class);
		// Registering here is what makes newCarparkStrategyList add the base-URL setting to the
		// carpark strategies.
		serviceContext.getStrategyDefineRegister().register(this);

		this.resetFilter(this.serviceContext);

		this.checkPayMethod(serviceContext);

		// 载入服务
		serviceContext.loadServiceClass(MpayApiRemoteServiceImpl.class);

		// 添加请求拦截
		serviceContext.getWebContext().getRequestActionManager().addRequestRequestIntercepter(new ParkingMPayApiRequestInterceptor());

		// 创建并运行推送任务
		mpayPushJob = new MpayPushJob();
		// The job is scheduled with 15 and 30 seconds and kept in mpayPushJob, so getMpayPushJob
		// returns null until init has run.
		this.serviceContext.schedule(mpayPushJob, 15, 30, TimeUnit.SECONDS);

		return this;
	}

	private MpayPushJob mpayPushJob;

	public MpayPushJob getMpayPushJob() {
		return mpayPushJob;
	}

	/**
	 * Strategy key for the base URL. getConfig reads it and newCarparkStrategyList declares it.
	 */
	public static final String CONFG_MPAY_BASE_URL = "MPAY_INVOKE_BASE_URL";
	private static final String https = "https://";
	private static final String http = "http://";

	private CommonDaoService commonDaoService;

	/**
	 * The DAO is looked up from the context on first use and cached in the field.
	 */
	public CommonDaoService getCommonDaoService() {
		if (this.commonDaoService == null) {
			this.commonDaoService = (CommonDaoService) this.serviceContext.getService(CommonDaoService.class);
		}
		return commonDaoService;
	}

	/**
	 * 检查并更新数据库中必要的表结构
	 * 
	 * @param commonDaoService
	 */
	private void checkDatabase(CommonDaoService commonDaoService) {
		// Runs the bundled schema script through JdbcSqlExecutor, with this object as the callback
		// that decides whether each statement runs and whether a failure stops the script.
		// Autocommit is forced on while the script runs and set back to false afterwards only if
		// it was false before. Checked exceptions are wrapped in RuntimeException, so a failure
		// aborts init.
		Connection conn = null;
		Boolean authoCommit = null;
		SqlSession sqlSession = commonDaoService.openSqlSession();
		try {
			conn = sqlSession.getConnection();
			authoCommit = conn.getAutoCommit();
			if (!authoCommit.booleanValue()) {
				conn.setAutoCommit(true);
			}

			List<URL> sqlUrlList = new LinkedList<URL>();
			// The script is read from the bundle's own resources, not from the file system.
			URL sqlurl = this.serviceContext.getBundleContext().getBundle().getResource("com/evrovex/carparking/fragment/mpayapi/mpayapi_dbstruct.sql");
			sqlUrlList.add(sqlurl);
			JdbcSqlExecutor.checkAndUpdateDatabaseStruct(this, conn, sqlUrlList, "ck", "UTF-8");
		} catch (Exception ex) {
			if (ex instanceof RuntimeException) {
				throw (RuntimeException) ex;
			} else {
				throw new RuntimeException(ex.getMessage(), ex);
			}
		} finally {
			try {
				// authoCommit stays null if getConnection or getAutoCommit failed, and then
				// nothing is restored. The session is closed in every case.
				if (conn != null && authoCommit != null && !authoCommit.booleanValue()) {
					try {
						conn.setAutoCommit(false);
					} catch (SQLException ex) {
						// ignore
					}
				}
			} finally {
				sqlSession.close();
			}
		}
	}

	/**
	 * Seeds config rows for pay methods (type 0), pay scenes (type 1) and charge organisation
	 * (type 2) when the carpark lacks them. Hosts with host_use 1 skip this entirely.
	 */
	private void checkPayMethod(ServiceContext serviceContext) {
		if (serviceContext.getCarparkLocalConfig().getHost_use() == 1) {
			// host_use 为 1 时不进行数据检查
			return;
		}

		CommonDaoService daoService = (CommonDaoService) serviceContext.getService(CommonDaoService.class);
		List<CarparkTranConfig> list = (List<CarparkTranConfig>) daoService.selectList(new SearchParam().addEQ(
				"carpark_id", serviceContext.getCarparkId()).setOrerbySql("tran_config_type,id"), CarparkTranConfig.class,
				null);

		Map<Integer, String> paymethodMap = new HashMap<Integer, String>();
		paymethodMap.put(59, "MPAY");
		paymethodMap.put(60, "Lane-POS");

		Map<Integer, String> sceneMap = new HashMap<Integer, String>();
		sceneMap.put(4, "QR Code Payment");
		sceneMap.put(3, "Self service payment");
		sceneMap.put(2, "Device Scan");

		Map<Integer, String> orgMap = new HashMap<Integer, String>();
		orgMap.put(121, "MPAY");

		Map<Integer, Map<Integer, String>> tMap = new HashMap<Integer, Map<Integer, String>>();
		tMap.put(0, paymethodMap);
		tMap.put(1, sceneMap);
		tMap.put(2, orgMap);

		// An existing row removes the matching type and key from the seed maps, so only absent
		// pairs get inserted. For example, if type 0 key 59 already exists, only key 60 "Lane-POS"
		// is added for type 0. The labels on existing rows are neither compared nor updated.
		if (list != null && !list.isEmpty()) {
			// 有数据，对tMap中已存在的配置进行删除，如果最终不为空则进行配置填充
			Map<Integer, String> tranMap = null;
			for (CarparkTranConfig c : list) {
				tranMap = tMap.get(c.getTran_config_type());
				if (tranMap != null) {
					tranMap.remove(c.getTran_config_key());
				}
			}
		}

		// Milliseconds are truncated to whole seconds, e.g. 1234567 ms becomes 1234000 ms, and
		// both timestamps share this value.
		Date now = new Date(System.currentTimeMillis() / 1000 * 1000);
		for (Map.Entry<Integer, Map<Integer, String>> e : tMap.entrySet()) {
			if (!e.getValue().isEmpty()) {
				// 新增
				for (Map.Entry<Integer, String> entry : e.getValue().entrySet()) {
					CarparkTranConfig c = new CarparkTranConfig();
					// Each inserted row draws its own id from ck_common_seq.
					c.setId(daoService.getSequece("ck_common_seq"));
					c.setTran_config_key(entry.getKey());
					c.setTran_config_value(entry.getValue());
					c.setTran_config_type(e.getKey());
					c.setCreated_time(now);
					c.setLast_updated_time(now);
					c.setCarpark_id(serviceContext.getCarparkId());
					c.setProject_id(serviceContext.getProjectId());
					daoService.insert(c);
				}
			}
		}
	}

	/**
	 * Rebuilds the pass filter chain so a ParkingMPayFilter sits right before each PassJudgeFilter
	 * and a ParkingMPayPushDataCreateFilter right after each SavePassDataFilter. For example, [A,
	 * Judge, Save, B] becomes [A, MPayFilter, Judge, Save, PushDataCreate, B].
	 */
	private void resetFilter(ServiceContext context) {
		Enumeration<PassFilter> ens = context.getPassFilterChain().getPassFilters();
		List<PassFilter> oldFilter = new LinkedList<PassFilter>();
		List<PassFilter> newFilter = new LinkedList<PassFilter>();

		while (ens.hasMoreElements()) {
			PassFilter filter = ens.nextElement();
			oldFilter.add(filter);
			if (filter instanceof PassJudgeFilter) {
				newFilter.add(new ParkingMPayFilter());
				newFilter.add(filter);
			} else if (filter instanceof SavePassDataFilter) {
				newFilter.add(filter);
				newFilter.add(new ParkingMPayPushDataCreateFilter());
			} else {
				newFilter.add(filter);
			}
		}

		// Old filters are removed only after the enumeration has finished, so the chain is not
		// changed while being walked. The rebuilt list is then added back one entry at a time.
		for (PassFilter old : oldFilter) {
			context.getPassFilterChain().removePassFilter(old);
		}

		for (PassFilter p : newFilter) {
			context.getPassFilterChain().addPassFilter(p);
		}
	}

	@Override
	public List<DesKeyValueEntry<String, String>> newCarparkStrategyList() {
		List<DesKeyValueEntry<String, String>> returnList = new LinkedList<DesKeyValueEntry<String, String>>();
		returnList.add(new DesKeyValueEntry<String, String>(ParkingMPayApiService.CONFG_MPAY_BASE_URL,
				"MPay Server Endpoint", "http://", "The basic URL for calling the MPay service. Format: http(s)://ip:port", null));
		return returnList;
	}

	/**
	 * 查找离场异常通行记录,
	 * 
	 * @param passportNumber
	 * @param mediumType
	 * @param plateNumber
	 * @return
	 */
	public Map<String, Object> queryExitPassSesion(String areaNo, String passportNumber, Integer mediumType,
			String plateNumber) {
		// Collects the hosts that manage exit-area channels in the given area and queries them in
		// parallel for an exit session. It returns the result with the latest sessionCreatedMills,
		// or null when there are no hosts, no valid answer, or any throwable.
		try {
			// 收集区域内出口通道所管理的主机
			Set<String> allHostSet = new HashSet<String>();
			{
				Map<String, List<String>> areaChannelMap = ServiceUtil.getServiceContext().getDBConfigCache()
						.getAreaChannelsMap();

				List<String> channelNos = areaChannelMap.get(areaNo);
				if (channelNos != null && !channelNos.isEmpty()) {
					for (String channelNo : channelNos) {
						ChannelArea channelArea = ServiceUtil.getServiceContext().getDBConfigCache()
								.getChannelAreas().get(channelNo);
						// A channel counts only if it has exit areas, a channel record and a
						// managing host number that is neither empty nor Constants.NO_STR. Using a
						// set means a host managing several channels is queried once.
						if (channelArea == null || channelArea.getExitAreas() == null || channelArea.getExitAreas().isEmpty()) {
							continue;
						}
						CarparkChannel channel = ServiceUtil.getServiceContext().getDBConfigCache().getChannelsMap()
								.get(channelNo);
						if (channel == null) {
							continue;
						}
						String hostNo = channel.getManaged_host_no();
						if (hostNo == null || hostNo.length() <= 0 || Constants.NO_STR.equals(hostNo)) {
							continue;
						}
						allHostSet.add(hostNo);
					}
				}
			}
			if (allHostSet.isEmpty()) {
				return null;
			}
			
			// The local host counts down at once, each submitted task counts down in its finally
			// block, and a failed submit counts down in its catch. However many remain, the wait
			// further down is capped at 4 seconds.
			CountDownLatch latch = new CountDownLatch(allHostSet.size());
			// Newest session first. A missing, empty or unparsable sessionCreatedMills counts as
			// 0, so those results sort last. With "2000" against "1000", Long.compare gives 1 and
			// the negation gives -1, so the "2000" result is polled first.
			PriorityQueue<Map<String, Object>> orderQueue = new PriorityQueue<Map<String, Object>>(10,
					new Comparator<Map<String, Object>>() {
						@Override
						public int compare(Map<String, Object> o1, Map<String, Object> o2) {
							long long1;
							try {
								String x1 = o1 == null ? null : (String) o1.get("sessionCreatedMills");
								long1 = x1 == null || x1.length() == 0 ? 0 : Long.parseLong(x1);
							} catch (Exception ex) {
								long1 = 0;
							}
							long long2;
							try {
								String x2 = o2 == null ? null : (String) o2.get("sessionCreatedMills");
								long2 = x2 == null || x2.length() == 0 ? 0 : Long.parseLong(x2);
							} catch (Exception ex) {
								long2 = 0;
							}
							// 按创建时间靠后排前面
							return 0 - Long.compare(long1, long2);
						}
					});
			String localHostNo = ServiceUtil.getServiceContext().getLocalHostNo();
			boolean localQuery = false;
			// Every task reads this one map. passportNumber and areaNo are always put, even when
			// null, while mediumType and plateNumber are added only when present.
			final Map<String, Object> queryRemoteOrderParam = new HashMap<String, Object>();
			{
				queryRemoteOrderParam.put("passportNumber", passportNumber);
				if (mediumType != null) {
					queryRemoteOrderParam.put("mediumType", mediumType.toString());
				}
				queryRemoteOrderParam.put("areaNo", areaNo);
				if (plateNumber != null && plateNumber.length() > 0) {
					queryRemoteOrderParam.put("plateNumber", plateNumber);
				}
			}
			for (String hostNo : allHostSet) {
				// The local host is only flagged here. It is queried on the calling thread after
				// all remote tasks have been submitted, so the two run in parallel.
				if (hostNo.equals(localHostNo)) {
					localQuery = true;
					latch.countDown();
					continue;
				}
				if (!ServiceUtil.getServiceContext().isConected(hostNo)) {
					continue;
				}
				try {
					final String remoteHost = hostNo;
					ServiceUtil.getServiceContext().getWorkThreadPool().submit(new Runnable() {
						@Override
						public void run() {
							try {
								RpcReomtecServiceFactory rpc = ServiceUtil.getServiceContext()
										.createRpcReomtecServiceFactory(remoteHost, true);
								if (rpc == null) {
									return;
								}
								CommonRemoteService rpcService = rpc.crateRemoteService(CommonRemoteService.class);
								Map<String, Object> resultMap = rpcService.queryExitSessionOrder(queryRemoteOrderParam,
										null);
								// A result is accepted only when responseCode is "0", returnCode
								// is "0" or "1", and both shouldCharge and actualCharge are
								// present. PriorityQueue is not thread-safe, which is why each
								// offer locks the queue.
								if (resultMap != null && "0".equals(resultMap.get("responseCode"))) {
									String returnCode = (String) resultMap.get("returnCode");
									if (returnCode != null
											&& ("0".equals(returnCode) || "1".equals(returnCode))
											&& resultMap.get("shouldCharge") != null
											&& resultMap.get("actualCharge") != null) {
										// 这里要求必须有离场数据才会返回
										synchronized (orderQueue) {
											orderQueue.offer(resultMap);
										}
									}
								}
							} catch (Throwable ex) {
								ServiceLog.getLog().error(
										new StringBuilder(256).append("Abnormal query of remote host lane order, host: ")
												.append(remoteHost).append(ex).toString());
							} finally {
								// Counting down in finally also covers the early return when no
								// RPC factory could be created.
								latch.countDown();
							}
						}
					});
				} catch (Throwable ex) {
					// ignore
					latch.countDown();
				}
			}

			// 如果本地查询
			if (localQuery) {
				// Applies the same acceptance test as the remote tasks, using the locally
				// registered CommonRemoteService.
				CommonRemoteService commonRemoteService = (CommonRemoteService) ServiceUtil.getServiceContext()
						.getService(CommonRemoteService.class);
				Map<String, Object> resultMap = commonRemoteService.queryExitSessionOrder(queryRemoteOrderParam, null);
				if (resultMap != null && "0".equals(resultMap.get("responseCode"))) {
					String returnCode = (String) resultMap.get("returnCode");
					if (returnCode != null && ("0".equals(returnCode) || "1".equals(returnCode))
							&& resultMap.get("shouldCharge") != null && resultMap.get("actualCharge") != null) {
						// 这里要求必须有离场数据才会返回
						synchronized (orderQueue) {
							orderQueue.offer(resultMap);
						}
					}
				}
			}

			// The return value of await is ignored. Tasks still running after 4 seconds may add
			// results too late to be picked.
			latch.await(4000, TimeUnit.MILLISECONDS);
			Map<String, Object> resultMap = null;
			synchronized (orderQueue) {
				if (!orderQueue.isEmpty()) {
					resultMap = orderQueue.poll();
				}
			}
			if (resultMap != null) {
				// Internal status fields are stripped before the winning map goes back to the
				// caller.
				resultMap.remove("returnCode");
				resultMap.remove("returnMsg");
				resultMap.remove("carparkQeuryFee");
			}
			return resultMap;
		} catch (Throwable ex) {
			ServiceLog.getLog().error("Check if there are any abnormal lane orders", ex);
			return null;
		}
	}

	/**
	 * Returns null when there is no record, when the paid amount is missing or not positive, or
	 * when there is no paid time. Otherwise it starts from source "0", method "8" and name "Other"
	 * and refines these from the charge organisation, entry, method and scene.
	 */
	public Payment toPayment(CarparkPassSelfPay pay) {
		if (pay == null) {
			return null;
		}
		if (pay.getPaid_amount() == null || pay.getPaid_amount().doubleValue() <= 0 || pay.getPaid_time() == null) {
			// 支付记录中没有有效的支付金额，无需处理
			return null;
		}

		String payment_source = "0";
		String payment_method = "8";
		String payment_method_name = "Other";
		if (pay.getCharge_org() != null) {
			// Charge org 121 always gives method "59". The source is refined only when
			// paid_method, pay_scene and pay_entry are all non-null. For example, entry 0, method
			// 59 and scene 2 give source "15" "CPM-Payment-Code", and entry 2 with scene 3 gives
			// "13" "MPay-API-Notify".
			if (pay.getCharge_org().intValue() == 121) {
				// 支付机构为MPAY的都用该渠道
				payment_method = "59";
				payment_method_name = "MPay";
				if (pay.getPaid_method() != null && pay.getPay_scene() != null && pay.getPay_entry() != null) {
					if (pay.getPay_entry() == 0) {
						if (pay.getPaid_method() == 59) {
							if (pay.getPay_scene() == 2) {
								payment_source = "15";
								payment_method_name = "CPM-Payment-Code";
							} else if (pay.getPay_scene() == 4) {
								payment_source = "14";
								payment_method_name = "DuitNow-QR";
							}
						}
					} else if (pay.getPay_entry() == 3) {
						if (pay.getPaid_method() == 60) {
							payment_source = "11";
							payment_method_name = "POS-Card";
						}
					} else if (pay.getPay_entry() == 4) {
						if (pay.getPaid_method() == 60) {
							payment_source = "12";
							payment_method_name = "POS-QR";
						}
					} else if (pay.getPay_entry() == 2) {
						// Records written by handlePayment for source 13 carry entry 2, scene 3
						// and org 121, so they map back to source "13" here.
						if (pay.getPay_scene() == 3) {
							payment_source = "13";
							payment_method_name = "MPay-API-Notify";
						}
					}
				}
			} else if (pay.getCharge_org().intValue() == 0 && pay.getPay_scene() != null
					&& pay.getPay_scene() == 1) {
				payment_source = "1";
				if (pay.getPaid_method() != null) {
					if (pay.getPaid_method() == 0) {
						payment_method = "0";
						payment_method_name = "Cash";
					} else if (pay.getPaid_method() == 1) {
						payment_method = "1";
						payment_method_name = "Stored-Deduction";
					}
				}
			}
		}
		Payment payment = new Payment();
		// The order number is taken from cloud_order_no first, then charge_record_no, then the
		// record id. Records from handlePayment therefore report the order number they were
		// notified with.
		if (pay.getCloud_order_no() != null && !pay.getCloud_order_no().isEmpty()) {
			payment.setPayment_order_no(pay.getCloud_order_no());
		} else if (pay.getCharge_record_no() != null && !pay.getCharge_record_no().isEmpty()) {
			payment.setPayment_order_no(pay.getCharge_record_no());
		} else {
			payment.setPayment_order_no(pay.getId().toString());
		}

		payment.setPayment_time(DateUtil.format(pay.getPaid_time()));
		payment.setPayment_amount(pay.getPaid_amount().toString());
		payment.setPayment_source(payment_source);
		payment.setPayment_method(payment_method);
		payment.setPayment_method_name(payment_method_name);

		// exit_time_limit is set only when a planned leave time exists.
		if (pay.getPlan_leave_time() != null) {
			payment.setExit_time_limit(DateUtil.format(pay.getPlan_leave_time()));
		}
		return payment;
	}

	/**
	 * Resolves dbPicPath through RecordSaveService to a local path, falling back to dbPicPath
	 * itself, and returns the file's bytes as Base64. It returns null for an empty path, a missing
	 * file, a file of 0 bytes or of 1048576 bytes and more, or any read error. hostNo is not read.
	 */
	public String getBase64Pic(String dbPicPath, String hostNo) {
		if (dbPicPath == null || dbPicPath.length() == 0) {
			return null;
		}
		RecordSaveService s = (RecordSaveService) ServiceUtil.getServiceContext().getService(RecordSaveService.class);
		String path = s.getLocalPicPath(dbPicPath);
		String localCarPath = null;
		String localPlatePath = null;
		File f1 = new File(path);
		if (f1.exists() && f1.isFile()) {
			localCarPath = f1.getAbsolutePath();
		} else {
			f1 = new File(dbPicPath);
			if (f1.exists() && f1.isFile()) {
				localCarPath = f1.getAbsolutePath();
			}
		}

		// localPlatePath is resolved from the same dbPicPath as localCarPath. The existence check
		// below uses localCarPath, but the bytes are read from localPlatePath.
		if (dbPicPath != null && dbPicPath.length() > 0) {
			path = s.getLocalPicPath(dbPicPath);
			f1 = new File(path);
			if (f1.exists() && f1.isFile()) {
				localPlatePath = f1.getAbsolutePath();
			} else {
				f1 = new File(dbPicPath);
				if (f1.exists() && f1.isFile()) {
					localPlatePath = f1.getAbsolutePath();
				}
			}
		}

		if (localCarPath != null) {
			boolean success = false;
			ByteArrayOutputStream out = null;
			try {
				File file = new File(localPlatePath);
				long length = file.length();
				// The size cap keeps the cast to int in range, and the buffer is presized to the
				// file length. A 2,000,000-byte file is skipped and null is returned.
				if (length > 0 && length < 1024 * 1024) {
					out = new ByteArrayOutputStream((int) length);
					FileInputStream in = new FileInputStream(file);
					try {
						int r = 0;
						byte[] data = new byte[8192];
						while ((r = in.read(data, 0, data.length)) != -1) {
							out.write(data, 0, r);
						}
						success = true;
					} finally {
						in.close();
					}
				}
			} catch (Exception ex) {
				// ignore
			}
			// success is set only after the stream has been read to the end, so a read that failed
			// partway returns null.
			if (out != null && success) {
				byte[] d = out.toByteArray();
				if (d.length > 0) {
					return Base64.getEncoder().encodeToString(d);
				}
			}
		}
		return null;
	}

	/**
	 * Serves the request in this process through the registered MpayApiRemoteService, with an
	 * empty context map.
	 */
	private PaymentResult doServerMPayOrder(QueryParkingVehiclesResponse request) {
		MpayApiRemoteService mpayApiRemoteService = (MpayApiRemoteService) ServiceUtil.getServiceContext()
				.getService(MpayApiRemoteService.class);
		return mpayApiRemoteService.queryMPayOrder(request, new HashMap<String, Object>());
	}

	/**
	 * Decides where the order query runs: in this process when host_use is 2 or 3 or the deploy
	 * type is 1, otherwise through RPC on the carpark server host. Failures come back with
	 * responseCode "0", returnCode "ERROR" and a message in responseMsg. They are not thrown.
	 */
	public PaymentResult queryMPayOrder(QueryParkingVehiclesResponse request) {
		PaymentResult payResult = new PaymentResult();
		payResult.setResponseCode("0");
		payResult.setResponseMsg("SUCCESS");

		CarparkHost localhost = ServiceUtil.getServiceContext().getLocalHost();
		if (localhost == null) {
			// The "SUCCESS" message set above is overwritten here, so an error result never
			// carries it.
			payResult.setReturnCode("ERROR");
			payResult.setResponseMsg("Host loss");
			return payResult;
		}
		if (localhost.getHost_use() == 2 || localhost.getHost_use() == 3) {
			return doServerMPayOrder(request);
		}

		if (ServiceUtil.getServiceContext().getCarparkLocalConfig().getCarpark_deploy_type() != null
				&& ServiceUtil.getServiceContext().getCarparkLocalConfig().getCarpark_deploy_type().intValue() == 1) {
			return doServerMPayOrder(request);
		}
		CarparkHost serverHost = ServiceUtil.getServiceContext().getDBConfigCache().getCarparkServerHost();
		if (serverHost == null) {
			payResult.setReturnCode("ERROR");
			payResult.setResponseMsg("Unable to find parking lot server");
			return payResult;
		}
		RpcReomtecServiceFactory rpc = ServiceUtil.getServiceContext()
				.createRpcReomtecServiceFactory(serverHost.getHost_no(), true);
		if (rpc == null) {
			payResult.setReturnCode("ERROR");
			payResult.setResponseMsg("Failed to connect to the parking lot server");
			return payResult;
		}
		try {
			MpayApiRemoteService rpcService = rpc.crateRemoteService(MpayApiRemoteService.class);
			Map<String, Object> context = new HashMap<String, Object>();
			return rpcService.queryMPayOrder(request, context);
		} catch (Exception ex) {
			ServiceLog.getLog().warn(ex.getMessage(), ex);
			payResult.setReturnCode("ERROR");
			payResult.setResponseMsg("Parking lot server communication abnormality");
			return payResult;
		}
	}

	/**
	 * Stores one payment notice for an entry record and returns the stored or already existing
	 * self-pay. enterRecord with its enter time, payment_order_no and payment_amount must be
	 * non-null, because all of them are dereferenced. paymentMethod and payment_method_name are
	 * not read. The per-order lock serialises notices for the same order number, so the duplicate
	 * check and the insert run as one step on this host.
	 */
	public CarparkPassSelfPay handlePayment(CarparkPassRecord enterRecord, String payment_order_no, Date payment_time,
			BigDecimal payment_amount, int paymentSource, int paymentMethod, String payment_method_name,
			Date exit_time_limit, Date exitTime, boolean asynHandleSession,
			List<String> newSelfPayNos) {
		if (payment_time == null) {
			// A missing payment time defaults to the current time, truncated to whole seconds.
			payment_time = new Date(System.currentTimeMillis() / 1000 * 1000);
		}
		ApplicationService appService = (ApplicationService) ServiceUtil.getServiceContext()
				.getService(ApplicationService.class);
		CarparkPassSelfPay sefPay = null;
		List<CarparkDispatchTask> dispatchTaskList = new LinkedList<CarparkDispatchTask>();
		
		KeyLockManager keyLockManager = ServiceUtil.getServiceContext().getKeyLockManager();
		Object lock = keyLockManager.getLock(new StringBuilder(256).append("MPAY_NOTIFY_")
				.append(payment_order_no).toString());
		try {
			synchronized (lock) {
				CommonDaoService daoService = (CommonDaoService) ServiceUtil.getServiceContext()
						.getService(CommonDaoService.class);
				KeyValueEntry<CarparkPassSelfPay, List<CarparkPassSelfPay>> selepEntry = appService
						.getCarparkPassSelfPay(enterRecord.getPassport_number(), enterRecord.getMedium_type(),
								enterRecord.getEnter_time());
				if (selepEntry == null || selepEntry.getValue() == null) {
					// 未查询到缴费记录
				} else {
					for (CarparkPassSelfPay selfPay : selepEntry.getValue()) {
						// A notice whose order number already exists is a duplicate. The stored
						// record is returned whether or not the amounts match, e.g. 10.00 and 10.0
						// compare equal through doubleValue. This early return skips the dispatch,
						// async handling and the newSelfPayNos update below, and the lock is still
						// released in finally.
						if (payment_order_no.equals(selfPay.getCloud_order_no())) {
							if (selfPay.getPaid_amount().doubleValue() != payment_amount.doubleValue()) {
								LogUtil.getLog().info(
										new StringBuilder(256)
												.append("Received a message with the same order number ")
												.append(payment_order_no)
												.append(", but the payment amount is inconsistent. This message will be discarded")
												.toString());
							} else {
								LogUtil.getLog().info("Discard duplicate payment notification messages");
							}
							return selfPay;
						}
					}
				}

				// MAXSTAY_TIME_LENGTH gives the allowed stay after payment, in minutes. It falls
				// back to 15 when missing, unparsable or not positive. Without exit_time_limit, a
				// value of 20 sets plan_leave_time to payment_time plus 20 minutes.
				String sv = ServiceUtil.getServiceContext().getDBConfigCache()
						.getCarparkStrategyValue("MAXSTAY_TIME_LENGTH");
				int maxAllowMinus = 15;
				try {
					if (sv != null && sv.length() > 0) {
						maxAllowMinus = Integer.parseInt(sv);
						if (maxAllowMinus <= 0) {
							maxAllowMinus = 15;
						}
					}
				} catch (Exception ex) {
					// ignore;
				}
				Date now = new Date(System.currentTimeMillis() / 1000 * 1000);
				int chargeOrg; 
				int payMethod;
				// Source 13 is stored as org 121 with method 59. Any other source is stored as org
				// 0 with method 8.
				if (paymentSource == 13) {
					chargeOrg = 121;
					payMethod = 59;
				} else {
					chargeOrg = 0;
					payMethod = 8;
				}

				sefPay = new CarparkPassSelfPay();
				sefPay.setId(appService.createLocalRecordSeq("ck_carpark_query_fee_seq"));

				sefPay.setPaid_amount(payment_amount);
				sefPay.setPaid_method(payMethod);// 支付方式
				sefPay.setPay_scene(3);// 支付场景
				sefPay.setCharge_org(chargeOrg);
				sefPay.setPay_entry(2);
				sefPay.setPaid_time(payment_time);// 支付时间
				if (exit_time_limit == null) {
					sefPay.setPlan_leave_time(new Date(payment_time.getTime() + TimeUnit.MINUTES.toMillis(maxAllowMinus)));
				} else {
					sefPay.setPlan_leave_time(exit_time_limit);// 允许离场时间
				}

				sefPay.setPassport_number(enterRecord.getPassport_number());
				sefPay.setMedium_type(enterRecord.getMedium_type());
				sefPay.setEnter_time(enterRecord.getEnter_time());// 入场时间
				sefPay.setCharge_start_time(enterRecord.getEnter_time());
				sefPay.setPlate_number(enterRecord.getEnter_plate());// 入场车牌
				sefPay.setEnter_record_no(enterRecord.getEnter_record_no());// 入场记录号
				sefPay.setShould_charge(payment_amount);
				sefPay.setDiscount_money(Cost.ZERO);
				// already_paid is the latest existing record's paid_amount, plus its already_paid
				// when that is positive. For example, paid 5 and already 3 give 8. Without an
				// earlier record it is zero.
				if (selepEntry == null || selepEntry.getKey() == null) {
					sefPay.setAlready_paid(Cost.ZERO);
				} else {
					BigDecimal money = selepEntry.getKey().getPaid_amount();
					if (selepEntry.getKey().getAlready_paid() != null
							&& selepEntry.getKey().getAlready_paid().doubleValue() > 0) {
						money = money.add(selepEntry.getKey().getAlready_paid());
					}
					sefPay.setAlready_paid(money);
				}
				sefPay.setPeriod_multi_free(Cost.ZERO);
				sefPay.setPeriod_multi_received(Cost.ZERO);
				sefPay.setPeriod_multi_start(null);
				sefPay.setNext_period_multi_cur(Cost.ZERO);// 周期后续收费金额
				sefPay.setNext_period_multi_start(null);// 后续周期收费开始时间
				// The charge length runs from the entry time to exitTime, or to payment_time when
				// there is no exit time. It is truncated to whole minutes, so 90.5 minutes becomes
				// 90.
				if (exitTime == null) {
					sefPay.setCharge_time_length((int) TimeUnit.MILLISECONDS.toMinutes(payment_time.getTime()
							- enterRecord.getEnter_time().getTime()));// 收费时长分钟
				} else {
					sefPay.setCharge_time_length((int) TimeUnit.MILLISECONDS.toMinutes(exitTime.getTime()
							- enterRecord.getEnter_time().getTime()));
				}
				sefPay.setCloud_order_no(payment_order_no);
				sefPay.setCreated_time(now);// 创建时间
				sefPay.setCarpark_id(ServiceUtil.getServiceContext().getCarparkId());
				sefPay.setProject_id(ServiceUtil.getServiceContext().getProjectId());
				sefPay.setDuty_no("0");
				sefPay.setDiscounts_json(null);
				sefPay.setExit_time(exitTime);
				sefPay.setExit_record_no(null);
				sefPay.setEnter_pay(0);// 0表示出场支付

				CarparkTransaction t = new CarparkTransaction();
				long tranId = appService.createLocalRecordSeq("ck_carpark_transaction_seq");
				t.setId(tranId);
				// The transaction number is "C" plus the id, e.g. id 1024 gives "C1024". It is
				// copied into the self-pay's charge_record_no further down, which links the two
				// records.
				t.setTansaction_no(new StringBuilder(256).append("C").append(t.getId().toString()).toString());

				t.setTran_type(0);
				t.setService_type(0);
				t.setPlate_number(sefPay.getPlate_number());
				t.setPassport_number(sefPay.getPassport_number());
				t.setMedium_type(sefPay.getMedium_type());
				t.setPassport_no(enterRecord.getPassport_no());
				t.setPass_type(enterRecord.getPass_type());
				t.setPassport_type_no(enterRecord.getPassport_type_no());
				t.setPassport_type_name(enterRecord.getPassport_type_name());
				t.setCar_type_no(enterRecord.getEnter_car_type_no());
				t.setCar_type_name(enterRecord.getEnter_car_type_name());
				t.setOrder_no(sefPay.getCloud_order_no());
				t.setTran_money(sefPay.getPaid_amount());
				t.setTran_time(sefPay.getPaid_time());
				t.setPay_method(sefPay.getPaid_method());
				t.setPay_scene(sefPay.getPay_scene());
				t.setCharge_org(sefPay.getCharge_org());
				t.setPay_entry(sefPay.getPay_entry());
				t.setTran_area_no(enterRecord.getArea_no());
				t.setTran_area_name(enterRecord.getArea_name());
				t.setDuty_no(sefPay.getDuty_no());
				t.setEnter_record_no(sefPay.getEnter_record_no());
				t.setEnter_time(sefPay.getEnter_time());

				t.setOperate_user_code("USER_SELF");
				t.setOperate_user_name(Constants.getUserSelfName());
				t.setTran_des("Self service payment");
				t.setShould_charge(sefPay.getShould_charge());
				t.setDiscount_money(sefPay.getDiscount_money());
				t.setAlready_paid(sefPay.getAlready_paid());
				t.setPeriod_multi_free(sefPay.getPeriod_multi_free());
				t.setHost_no(ServiceUtil.getServiceContext().getLocalHostNo());
				t.setHost_name(ServiceUtil.getServiceContext().getLocalHost().getHost_name());
				t.setCreated_time(now);
				t.setCarpark_id(sefPay.getCarpark_id());
				t.setProject_id(sefPay.getProject_id());

				t.setExit_time(sefPay.getExit_time());

				sefPay.setCharge_record_no(t.getTansaction_no());

				// Dispatch tasks for both new rows target "ALL_HOSTS". They are inserted in the
				// same session, so the records and their tasks commit or roll back together.
				dispatchTaskList.addAll(DispatchDataTaskUtil.createDispatchRecordByIdTaskList(
						daoService.getTableName(CarparkPassSelfPay.class), sefPay.getId().toString(),
						"ALL_HOSTS"));
				dispatchTaskList.addAll(DispatchDataTaskUtil.createDispatchRecordByIdTaskList(
						daoService.getTableName(CarparkTransaction.class), t.getId().toString(),
						"ALL_HOSTS"));

				SqlSession session = daoService.openSqlSession();
				try {
					daoService.insert(session, sefPay);
					daoService.insert(session, t);
					if (dispatchTaskList != null && !dispatchTaskList.isEmpty()) {
						for (CarparkDispatchTask task : dispatchTaskList) {
							daoService.insert(session, task);
						}
					}
					session.commit();
				} catch (Exception ex) {
					// After rolling back, the exception is rethrown to the caller. The outer
					// finally still releases the lock.
					session.rollback();
					throw ex;
				} finally {
					session.close();
				}
			}
		} finally {
			keyLockManager.releaseLock(lock);
		}

		// Dispatch and async session handling start only after the commit and after the lock has
		// been released.
		if (dispatchTaskList != null && !dispatchTaskList.isEmpty()) {
			// 执行数据分发
			appService.asynTryRunDispatchTask(dispatchTaskList);
		}
		if (asynHandleSession) {
			appService.asynHandleSelfPay(sefPay);
		}
		
		// The caller's list collects new order numbers without duplicates.
		if (newSelfPayNos != null) {
			if (!newSelfPayNos.contains(sefPay.getCloud_order_no())) {
				newSelfPayNos.add(sefPay.getCloud_order_no());
			}
		}

		return sefPay;
	}

	/**
	 * Builds the signature string from the entries sorted by key as "k=v" pairs joined by "&". A
	 * map that is already a TreeMap is used in its own order. Keys that are not Strings or empty,
	 * the "sign" key, and null or empty values are left out. "signKey=" plus the key is then
	 * appended with no separator, and the MD5 result is uppercased. For example, {b=2, a=1,
	 * sign=x} with key K hashes "a=1&b=2signKey=K".
	 */
	public String getSignValue(Map<?, ?> dataMap, String signKey) {
		StringBuilder sbr = new StringBuilder(256);
		char ampersand = '&';
		char equalsSign = '=';
		String signName = "sign";
		TreeMap<?, ?> treeMap;
		if (dataMap instanceof TreeMap) {
			treeMap = (TreeMap<?, ?>) dataMap;
		} else {
			TreeMap<String, Object> sortedMap = new TreeMap<String, Object>();
			Set<?> set = dataMap.keySet();
			for (Object mKey : set) {
				if (!(mKey instanceof String)) {
					continue;
				}
				Object rawValue = dataMap.get(mKey);
				if (rawValue != null) {
					sortedMap.put((String) mKey, rawValue);
				}
			}
			treeMap = sortedMap;

		}
		for (Map.Entry<?, ?> entry : treeMap.entrySet()) {
			if (!(entry.getKey() instanceof String)) {
				continue;
			}
			String key = (String) entry.getKey();
			if (key.length() == 0) {
				continue;
			}
			if (signName.equals(key)) {
				continue;
			}
			Object rawValue = entry.getValue();
			if (rawValue == null) {
				continue;
			}
			String value;
			if (rawValue instanceof String) {
				value = (String) rawValue;
			} else {
				value = rawValue.toString();
			}
			if (value.length() == 0) {
				continue;
			}
			if (sbr.length() > 0) {
				sbr.append(ampersand);
			}
			sbr.append(key).append(equalsSign).append(value);
		}
		sbr.append("signKey=").append(signKey);
		// With every entry skipped, the hashed text is just "signKey=" followed by the key.
		return CryptoUtil.MD5Encode(sbr.toString()).toUpperCase();
	}

	@Override
	public String beforeExeSql(String sql) {
		return sql;
	}

	@Override
	public boolean continueExeWhenException(String sql, String type, int version, Throwable ex) {
		boolean isDev = serviceContext.isDevEnvironment();
		if (isDev) {
			// 开发模式下不能忽略
			return false;
		}
		return true;// 默认继续执行sql
	}

	@Override
	public boolean isNeedExeSql(String sql, String type, int version) {
		// No statement is filtered here, so any selection by version is left to the executor.
		return true;
	}

	/**
	 * Executor messages are discarded.
	 */
	@Override
	public void logMessage(String message) {
	}

	@Override
	public void logExeSql(int version, String sql) {
		boolean isDev = serviceContext.isDevEnvironment();
		if (isDev) {
			ServiceLog.getLog()
					.info(new StringBuilder(256).append("exe sql version:").append(version).append(", sql:")
							.append(sql).toString());
		}
	}

}
