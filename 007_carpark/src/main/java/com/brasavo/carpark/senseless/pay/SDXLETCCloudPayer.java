/*
 * Charges a parked vehicle's fee through an ETC cloud gateway and reports a confirmed payment to
 * the car park's payment handlers. deduct checks the request and the fee, then builds the gateway
 * parameters from the config map, the lane mapping and the plate data. It sends them through
 * doRequest, which signs each request with the merchant RSA key and verifies signed replies with
 * the gateway's public key. A confirmed reply goes straight to handleEtcPaySuccess. A network
 * error or a pending or unknown result starts a delayed job that queries the same payment serial
 * until it succeeds, fails for certain or three minutes pass.
 */
package com.brasavo.carpark.senseless.pay;

import com.brasavo.carpark.JsonListType;
import com.brasavo.carpark.dto.CarparkQueryFee;
import com.brasavo.carpark.internel.ServiceLog;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.carpark.service.ApplicationService;
import com.brasavo.carpark.service.remote.CarparkCloudMessageHandler;
import com.brasavo.carpark.service.remote.CloudMsgService;
import com.brasavo.framework.BytesTool;
import com.brasavo.framework.GsonBuilder;
import com.brasavo.framework.JobTask;
import com.brasavo.framework.KeyValueEntry;
import com.brasavo.framework.RandomStringGenerator;
import com.brasavo.framework.http.HttpUtil;
import com.google.gson.JsonParser;

import java.math.BigDecimal;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Holds no state apart from selBeginTimeMills, and the constructor does no work, so all behaviour
 * comes from the static methods.
 */
public class SDXLETCCloudPayer {
	
	/**
	 * Epoch in milliseconds for getPaySerialNo; it is zero until the first call sets it from the
	 * default time zone's calendar.
	 */
	private static long selBeginTimeMills;

	public SDXLETCCloudPayer() {
	
	}
	/**
	 * Returns WAIT_PAY_RESULT only after the gateway confirmed the charge and handleEtcPaySuccess
	 * has run. Validation errors and rejected charges return FAIL with a message, and any
	 * throwable escaping the body is logged and returned as ERROR. For codes -1, 000001 and
	 * 999999, and for status 2, the caller also gets FAIL at once, but a background query is
	 * scheduled that may still report success later through handleEtcPaySuccess.
	 */
	public static SencelessPayResult deduct(Map<String, Object> rquestMap, CarparkQueryFee queryFee, Map<String, String> configMap) {
		try {
			// Both formatters are created per call because SimpleDateFormat holds mutable state.
			// df reads the request times, and df1 produces and reads the gateway's compact
			// yyyyMMddHHmmss form.
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			SimpleDateFormat df1 = new SimpleDateFormat("yyyyMMddHHmmss");
			String enterTime = (String)rquestMap.get("enterTime");
			String plateNumber = queryFee.getPlate_number();
			String out_order_no = (String)rquestMap.get("outOrderNo");
			// Entry time is mandatory and must match df exactly, since it drives both the park
			// duration and the payment serial; exit time, by contrast, falls back without failing.
			if(enterTime == null || enterTime.length() == 0)
				return new SencelessPayResult("FAIL", "缺少请求参数enterTime");
			Date enterTimeDate = null;
			try {
				enterTimeDate = df.parse(enterTime);
			}
			catch(ParseException e1) {
				return new SencelessPayResult("FAIL", "enterTime格式错误");
			}
			String enter_time = df1.format(enterTimeDate);

			// Exit time is taken from exitTime, then from chargeEndTime; if both are absent or
			// unparsable, the current service time is used.
			String exitTime = (String)rquestMap.get("exitTime");
			if(exitTime == null || exitTime.length() == 0)
				exitTime = (String)rquestMap.get("chargeEndTime");
			Date exitTimeDate = null;
			if(exitTime == null || exitTime.length() == 0) {
				exitTimeDate = ServiceUtil.getNow();
			}
			else {
				try {
					exitTimeDate = df.parse(exitTime);
				}
				catch(ParseException e) {
					exitTimeDate = ServiceUtil.getNow();
				}
			}
			String leave_time = df1.format(exitTimeDate);
			
			BigDecimal moneyYun = queryFee.getActual_charge_amount();
			// Converts the amount from yuan to whole cents, and intValue drops any fraction of a
			// cent. So 12.345 becomes 1234, and a fee under one cent becomes 0 and is rejected.
			int trans_amount = moneyYun.multiply(new BigDecimal(100)).intValue();
			if(trans_amount <= 0)
				return new SencelessPayResult("FAIL", "交易金额必须大于0");
			
			String carTypeName = (String)rquestMap.get("carTypeName");
			String plate_type_code = "0";
			// "超" is tested before "大", so a name containing both, such as 超大型, gets "2"; a
			// missing or unmatched name keeps "0".
			if(carTypeName != null && carTypeName.length() > 0) {
				if(carTypeName.indexOf("超") != -1)
					plate_type_code = "2";
				else if(carTypeName.indexOf("大") != -1)
					plate_type_code = "1";
			}			
			
			String parking_type_code = "11";
			
			int vehplate_color = 0;
			String plateColor = (String)rquestMap.get("plateColor");
			// Order matters here. The compound colours 蓝白, 黄绿 and 渐变绿 are tested before the single
			// colours 黄, 白 and 绿 they contain, so 黄绿 maps to 5 rather than 1. A missing or
			// unmatched colour stays 0.
			if(plateColor != null && plateColor.length() > 0) {
				if(plateColor.indexOf("蓝白") != -1)
					vehplate_color = 6;
				else if(plateColor.indexOf("黄绿") != -1)
					vehplate_color = 5;
				else if(plateColor.indexOf("渐变绿") != -1)
					vehplate_color = 4;
				else if(plateColor.indexOf("黄") != -1)
					vehplate_color = 1;
				else if(plateColor.indexOf("黑") != -1)
					vehplate_color = 2;
				else if(plateColor.indexOf("白") != -1)
					vehplate_color = 3;
				else if(plateColor.indexOf("绿") != -1)
					vehplate_color = 11;
				else if(plateColor.indexOf("红") != -1)
					vehplate_color = 12;
			}
			
			// Whole seconds between entry and exit, formatted by getTimeLenSecDes. An exit earlier
			// than the entry gives a negative count, which formats as 0分0秒.
			String park_time = getTimeLenSecDes((int)((exitTimeDate.getTime() - enterTimeDate.getTime()) / 1000));
			
			// toXinlianEtcConfig returns null only when the map itself cannot be read. A key that
			// fails to decode is left null, which the next check then rejects.
			XinlianEtcConfig etcConfig = toXinlianEtcConfig(configMap);
			if(etcConfig == null)
				return new SencelessPayResult("FAIL", "配置错误");
			
			if(etcConfig.getAppId() == null || etcConfig.getAppId().length() == 0 
					|| etcConfig.getGateWay() == null || etcConfig.getGateWay().length() == 0
					|| etcConfig.getMerPrivateKey() == null || etcConfig.getXlPublicKey() == null) {
				return new SencelessPayResult("FAIL", "ETC支付配置错误");
			}
			
			// The lane is taken from passChannelNo, else from exitChannelNo. It must map to a
			// configured lane with both an id and a name, otherwise ETC payment is refused.
			String channelNo = (String)rquestMap.get("passChannelNo");
			if(channelNo == null || channelNo.length() == 0)
				channelNo = (String)rquestMap.get("exitChannelNo");
			if(channelNo == null || channelNo.length() == 0)
				return new SencelessPayResult("FAIL", "请求缺少车道编号");
			
			XinlianEtcConfig.LaneConfig laneConfig = null;
			if(etcConfig.getLaneMapping() != null)
				laneConfig = etcConfig.getLaneMapping().get(channelNo);
			if(laneConfig == null || laneConfig.getLaneId() == null || laneConfig.getLaneId().length() == 0
					|| laneConfig.getLaneName() == null || laneConfig.getLaneName().length() == 0)
				return new SencelessPayResult("FAIL", "此车道未开通ETC支付");
			
			// The serial is derived only from appId, entry time and plate, so repeated deduct
			// calls for the same stay produce the same serial. Both the reply and the later
			// queries are matched against it.
			String pay_serial_no = getPaySerialNo(etcConfig.getAppId(), enterTimeDate, plateNumber);
			
			// A LinkedHashMap keeps these parameters in insertion order in the JSON that doRequest
			// serializes and signs.
			Map<String, Object> requestParams = new LinkedHashMap<String, Object>();
			requestParams.put("lane_id", laneConfig.getLaneId());
			requestParams.put("lane_name", laneConfig.getLaneName());
			requestParams.put("pay_serial_no", pay_serial_no);
			requestParams.put("trans_amount", trans_amount);
			requestParams.put("vehplate_color", vehplate_color);
			requestParams.put("vehplate_no", plateNumber);
			requestParams.put("park_time", park_time);
			requestParams.put("enter_time", enter_time);
			requestParams.put("leave_time", leave_time);
			requestParams.put("plate_type_code", plate_type_code);
			requestParams.put("parking_type_code", parking_type_code);	
			
			String bizId = "etc.parking.cloud.fee";
			String logHead = plateNumber + ",ETC云扣费" + trans_amount + "分,laneId:" + laneConfig.getLaneId() + ",请求单号:" + pay_serial_no;
			String query_pay_serial_no = pay_serial_no;
			// Key is the gateway code or one of doRequest's negative codes. For 000000 the value
			// is an entry pairing the raw response JSON text with its data object; otherwise it is
			// a message string.
			KeyValueEntry<String, Object> kv = doRequest(etcConfig, requestParams, bizId, logHead);
			// The label lets status 2 leave the success path with kv rewritten to 000001, so
			// control falls through to the polling branch below.
			accepted: if("000000".equals(kv.getKey())) {
				//成功
				KeyValueEntry<?, ?> dataKv = (KeyValueEntry<?, ?>)kv.getValue();
				if(dataKv.getValue() == null || !(dataKv.getValue() instanceof Map)) {
					ServiceLog.getLog().error(logHead + ": 请求山东信联ETC返回缺少data! bizId:" + bizId + ", 返回数据: " + dataKv.getKey());
					return new SencelessPayResult("FAIL", "响应数据缺少data");
				}
				
				@SuppressWarnings("unchecked")
				Map<Object, Object> data = (Map<Object, Object>)dataKv.getValue();
				Object statusObj = data.get("status");
				if(statusObj == null) {
					ServiceLog.getLog().error(logHead + ": 请求山东信联ETC返回缺少data.status! bizId:" + bizId + ", 返回数据: " + dataKv.getKey());
					return new SencelessPayResult("FAIL", "响应数据缺少支付状态");
				}
				// Gson's untyped parsing turns a JSON number into a double such as 0.0, and a
				// string is also accepted. Both are read as an int, and anything unparsable is
				// reported as an unknown status.
				int status = 0;
				try {
					if(statusObj instanceof Number)
						status = ((Number)statusObj).intValue();
					else
						status = Integer.parseInt(statusObj.toString());
				}
				catch(Exception ex) {
					ServiceLog.getLog().error(logHead + ": 请求山东信联ETC返回未知data.status! bizId:" + bizId + ", 返回数据: " + dataKv.getKey());
					return new SencelessPayResult("FAIL", "响应数据返回未知支付状态");
				}
				
				// Any status other than 0 or 2 is treated as a definite failure and starts no
				// query.
				if(status != 0) {
					ServiceLog.getLog().error(logHead + ": 请求山东信联ETC返回交易状态失败! bizId:" + bizId + ", 易状状态: " + status);
					// Status 2 is still processing: an unknown result, polled below as after 000001.
					if(status == 2) {
						kv = new KeyValueEntry<String, Object>("000001", "扣费失败");
						break accepted;
					}
					return new SencelessPayResult("FAIL", "扣费失败");
				}
				Object trans_amountObj = data.get("trans_amount");
				if(trans_amountObj == null) {
					ServiceLog.getLog().error(logHead + ": 请求山东信联ETC返回缺少data.trans_amount! bizId:" + bizId + ", 返回数据: " + dataKv.getKey());
					return new SencelessPayResult("FAIL", "响应数据缺少支付状态");
				}
				int res_trans_amount = 0;
				try {
					if(trans_amountObj instanceof Number)
						res_trans_amount = ((Number)trans_amountObj).intValue();
					else
						res_trans_amount = Integer.parseInt(trans_amountObj.toString());
				}
				catch(Exception ex) {
					ServiceLog.getLog().error(logHead + ": 请求山东信联ETC返回未知data.trans_amount! bizId:" + bizId + ", 返回数据: " + dataKv.getKey());
					return new SencelessPayResult("FAIL", "响应数据返回未知交易金额");
				}
				
				// A differing amount is only logged here; the amount from the reply is what gets
				// reported further down.
				if(res_trans_amount != trans_amount)
					ServiceLog.getLog().warn(logHead + ": 请求山东信联ETC返回的交易金额与请求扣费的不一致! bizId:" + bizId + ", 返回数据: " + dataKv.getKey());				
	
				String res_lane_id = (String)data.get("lane_id");
				String res_pay_serial_no = (String)data.get("pay_serial_no");
				
				// Even with a success status, a reply for another lane or serial is treated as a
				// failure, so no success is reported for a payment that does not match.
				if(!laneConfig.getLaneId().equals(res_lane_id)) {
					ServiceLog.getLog().error(logHead + ": 请求山东信联ETC返回交易成功!但是响应的车道号不一致, 请求:" + laneConfig.getLaneId() + ", " 
								+ " bizId:" + bizId + ", 返回数据: " + dataKv.getKey());
					return new SencelessPayResult("FAIL", "扣费返回车道ID错误");
				}
				
				if(!pay_serial_no.equals(res_pay_serial_no)) {
					ServiceLog.getLog().error(logHead + ": 请求山东信联ETC返回交易成功!但是响应的支付流水号不一致, 请求:" + pay_serial_no + ", " 
								+ " bizId:" + bizId + ", 返回数据: " + dataKv.getKey());
					return new SencelessPayResult("FAIL", "扣费返回车道ID错误");
				}
				
				// A missing or unparsable transaction time falls back to the current service time.
				String res_trans_time = (String)data.get("trans_time");
				Date trans_time = null;
				if(res_trans_time != null && res_trans_time.length() > 0) {
					try {
						trans_time = df1.parse(res_trans_time);
					}
					catch(Exception ex) {}
				}
				if(trans_time == null)
					trans_time = ServiceUtil.getNow();
				
				BigDecimal totalAmount;
				// Uses the original BigDecimal when the cents match. Otherwise it uses the
				// returned cents over 100, rounded half-up to two places, so 1234 cents becomes
				// 12.34.
				if(res_trans_amount != trans_amount) {
					double d = res_trans_amount / 100.0;
					totalAmount = new BigDecimal(d).setScale(2, BigDecimal.ROUND_HALF_UP);
				}
				else
					totalAmount = moneyYun;
				
				ServiceLog.getLog().info(logHead + ": 请求山东信联ETC返回成功, bizId:" + bizId + ", 返回数据: " + dataKv.getKey());
				handleEtcPaySuccess(totalAmount, trans_time, queryFee, query_pay_serial_no, out_order_no);
				// WAIT_PAY_RESULT is returned after the success has already been passed to the
				// payment handlers.
				return new SencelessPayResult("WAIT_PAY_RESULT", "WAIT_PAY_RESULT");
			}
			
			// -1 is doRequest's network error, and 000001 also covers the rewritten status 2. For
			// these codes and 999999 the outcome is unknown, so the same serial is queried later
			// instead of being charged again.
			if("-1".equals(kv.getKey()) || "000001".equals(kv.getKey()) || "999999".equals(kv.getKey())) {
				final XinlianEtcConfig etcConfig0 = etcConfig;
				// Start of the three-minute query window. It is taken once here, so every
				// rescheduled run of the task measures from the same moment.
				final long beginMills = ServiceUtil.getServiceContext().currentTimeMillis();
				
				//异步查询
				JobTask task = new JobTask() {
					@Override
					protected void doRun() throws Exception {
						// The query sends only pay_serial_no, and unlike the direct reply, the
						// lane id in the result is not compared.
						Map<String, Object> qParams = new LinkedHashMap<String, Object>();
						qParams.put("pay_serial_no", query_pay_serial_no);
						String bizId = "etc.parking.cloud.query";
						String logHead0 = "查询支付结果, " + plateNumber + "ETC云扣费" + trans_amount + "分,订单: " + query_pay_serial_no;
						KeyValueEntry<String, Object> kv = doRequest(etcConfig0, qParams, bizId, logHead0);
						// reQuery is set only for status 2 or the unknown-outcome codes. A
						// definite failure status, any other code or a malformed reply ends
						// polling.
						boolean reQuery = false;
						if("000000".equals(kv.getKey())) {
							//成功
							KeyValueEntry<?, ?> dataKv = (KeyValueEntry<?, ?>)kv.getValue();
							if(dataKv.getValue() == null || !(dataKv.getValue() instanceof Map)) {
								ServiceLog.getLog().error(logHead + ": 请求山东信联ETC返回缺少data! bizId:" + bizId + ", 返回数据: " + dataKv.getKey());
								return;
							}
							
							@SuppressWarnings("unchecked")
							Map<Object, Object> data = (Map<Object, Object>)dataKv.getValue();
							Object statusObj = data.get("status");
							if(statusObj == null) {
								ServiceLog.getLog().error(logHead + ": 请求山东信联ETC返回缺少data.status! bizId:" + bizId + ", 返回数据: " + dataKv.getKey());
								return;
							}
							int status = 0;
							try {
								if(statusObj instanceof Number)
									status = ((Number)statusObj).intValue();
								else
									status = Integer.parseInt(statusObj.toString());
							}
							catch(Exception ex) {
								ServiceLog.getLog().error(logHead + ": 请求山东信联ETC返回未知data.status! bizId:" + bizId + ", 返回数据: " + dataKv.getKey());
								return;
							}
							// Status 0 goes through the same steps as the direct path: amount
							// parsing, serial match, transaction time and the reported amount,
							// before handleEtcPaySuccess runs.
							if(status == 0) {
								Object trans_amountObj = data.get("trans_amount");
								if(trans_amountObj == null) {
									ServiceLog.getLog().error(logHead + ": 请求山东信联ETC返回缺少data.trans_amount! bizId:" + bizId + ", 返回数据: " + dataKv.getKey());
									return;
								}
								int res_trans_amount = 0;
								try {
									if(trans_amountObj instanceof Number)
										res_trans_amount = ((Number)trans_amountObj).intValue();
									else
										res_trans_amount = Integer.parseInt(trans_amountObj.toString());
								}
								catch(Exception ex) {
									ServiceLog.getLog().error(logHead + ": 请求山东信联ETC返回未知data.trans_amount! bizId:" + bizId + ", 返回数据: " + dataKv.getKey());
									return;
								}
								
								String res_pay_serial_no = (String)data.get("pay_serial_no");
								
								if(!query_pay_serial_no.equals(res_pay_serial_no)) {
									ServiceLog.getLog().error(logHead + ": 请求山东信联ETC返回交易成功!但是响应的支付流水号不一致, 请求:" + pay_serial_no + ", " 
												+ " bizId:" + bizId + ", 返回数据: " + dataKv.getKey());
									return;
								}
								
								String res_trans_time = (String)data.get("trans_time");
								Date trans_time = null;
								if(res_trans_time != null && res_trans_time.length() > 0) {
									try {
										trans_time = df1.parse(res_trans_time);
									}
									catch(Exception ex) {}
								}
								if(trans_time == null)
									trans_time = ServiceUtil.getNow();
								
								BigDecimal totalAmount;
								if(res_trans_amount != trans_amount) {
									double d = res_trans_amount / 100.0;
									totalAmount = new BigDecimal(d).setScale(2, BigDecimal.ROUND_HALF_UP);
								}
								else
									totalAmount = moneyYun;
								
								ServiceLog.getLog().info(logHead + ": 请求山东信联ETC异步查询状态交易成功, bizId:" + bizId + ", 返回数据: " + dataKv.getKey());
								handleEtcPaySuccess(totalAmount, trans_time, queryFee, query_pay_serial_no, out_order_no);								
								return;
							}
							else if(status == 2) {
								reQuery = true;
							}
						}
						else if("-1".equals(kv.getKey()) || "000001".equals(kv.getKey()) || "999999".equals(kv.getKey()))
							reQuery = true;
						
						// The task reschedules itself 5 seconds later while under 3 minutes have
						// passed since beginMills. With the first run at 3 seconds and instant
						// replies, that is at most about 37 queries.
						if(reQuery) {
							long timeoutMills = TimeUnit.MINUTES.toMillis(3);
							if(ServiceUtil.getServiceContext().currentTimeMillis() - beginMills < timeoutMills)
								ServiceUtil.getServiceContext().delay(this, 5000, TimeUnit.MILLISECONDS);
						}
					}
				};
				
				// The first query runs 3 seconds later through the service context, and deduct
				// returns without waiting for it.
				ServiceUtil.getServiceContext().delay(task, 3000, TimeUnit.MILLISECONDS);				
			}
			// Reached for every code other than 000000 and for status 2. The message is the
			// gateway's message, doRequest's own error text, or 扣费失败 when the value is null.
			return new SencelessPayResult("FAIL", kv.getValue() == null ? "扣费失败" : kv.getValue().toString());
		} catch (Throwable ex) {
			ServiceLog.getLog().error(ex.getMessage());		
		}
		return new SencelessPayResult("ERROR", "扣费失败");
	}
	
	/**
	 * Builds the payment-success map with fixed method, scene, charge organisation and entry
	 * codes, then hands it to the local message handler or to the cloud message service, depending
	 * on the deploy type.
	 */
	private static void handleEtcPaySuccess(BigDecimal AMOUNT, Date payTime, CarparkQueryFee queryFee, String pay_serial_no, String outOrderNo) {
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Map<String, String> dataMap = new LinkedHashMap<String, String>();
		dataMap.put("cloudOrderNo", pay_serial_no);
		dataMap.put("payAmount", AMOUNT.toString());
		// payTime uses the request's yyyy-MM-dd HH:mm:ss form rather than the gateway's compact
		// form.
		dataMap.put("payTime", df.format(payTime));
		dataMap.put("payMethod", String.valueOf(6));
		dataMap.put("payScene", String.valueOf(5));
		dataMap.put("chargeOrg", String.valueOf(35));
		dataMap.put("payEntry", String.valueOf(0));
		
		dataMap.put("outOrderNo", outOrderNo);
		dataMap.put("tranDes", "ETC支付");
		ApplicationService applicationService = (ApplicationService)ServiceUtil.getServiceContext().getService(ApplicationService.class);
		// Deploy type 1 is handled locally and needs a selfPayId from the local query-fee
		// sequence, narrowed to int. Any other type goes to the cloud service without one.
		if(ServiceUtil.getServiceContext().getCarparkLocalConfig().getCarpark_deploy_type().intValue() == 1) {
			//本地部署走本地的消息处理
			long selfPayId = applicationService.createLocalRecordSeq("ck_carpark_query_fee_seq");
			int x = (int)selfPayId;
			dataMap.put("selfPayId", String.valueOf(x));
			CarparkCloudMessageHandler carparkCloudMessageHandler = (CarparkCloudMessageHandler)ServiceUtil.getServiceContext().getService("carparkCloudMessageHandler");
			carparkCloudMessageHandler.senceLessPaySuccess(dataMap, new HashMap<String, Object>());
		}
		else {
			//云端部署走云端支付处理器
			CloudMsgService cloudMsgService = (CloudMsgService)ServiceUtil.getServiceContext().getService("cloudMsgService");
			cloudMsgService.senceLessPaySuccess(dataMap, new HashMap<String, Object>());
		}
		
	}


	/**
	 * Holds the parsed gateway settings: the Base64 key strings are kept next to the key objects
	 * decoded from them, and lanes are stored for lookup by channel number.
	 */
	public static class XinlianEtcConfig {
		private String gateWay;
		private String appId;
		private String xlPublicKeyBase64; //信联的公钥
		private PublicKey xlPublicKey;
		
		
		private String merPrivateKeyBase64; //商户的私钥
		private PrivateKey merPrivateKey;
		/**
		 * Maps the car park's channel number to the lane id and name sent to the gateway.
		 */
		private Map<String, LaneConfig> laneMapping; //channelNo为key
		public String getGateWay() {
			return gateWay;
		}
		public void setGateWay(String gateWay) {
			this.gateWay = gateWay;
		}
		public String getAppId() {
			return appId;
		}
		public void setAppId(String appId) {
			this.appId = appId;
		}
		public String getXlPublicKeyBase64() {
			return xlPublicKeyBase64;
		}
		public void setXlPublicKeyBase64(String xlPublicKeyBase64) {
			this.xlPublicKeyBase64 = xlPublicKeyBase64;
		}
		public PublicKey getXlPublicKey() {
			return xlPublicKey;
		}
		public void setXlPublicKey(PublicKey xlPublicKey) {
			this.xlPublicKey = xlPublicKey;
		}
		public String getMerPrivateKeyBase64() {
			return merPrivateKeyBase64;
		}
		public void setMerPrivateKeyBase64(String merPrivateKeyBase64) {
			this.merPrivateKeyBase64 = merPrivateKeyBase64;
		}
		public PrivateKey getMerPrivateKey() {
			return merPrivateKey;
		}
		public void setMerPrivateKey(PrivateKey merPrivateKey) {
			this.merPrivateKey = merPrivateKey;
		}
		public Map<String, LaneConfig> getLaneMapping() {
			return laneMapping;
		}
		public void setLaneMapping(Map<String, LaneConfig> laneMapping) {
			this.laneMapping = laneMapping;
		}
		/**
		 * One entry of the lanes JSON list; its channelNo becomes its key in laneMapping.
		 */
		public static class LaneConfig {
			private String channelNo;
			private String laneId;
			private String laneName;
			
			public String getChannelNo() {
				return channelNo;
			}
			public void setChannelNo(String channelNo) {
				this.channelNo = channelNo;
			}
			public String getLaneId() {
				return laneId;
			}
			public void setLaneId(String laneId) {
				this.laneId = laneId;
			}
			public String getLaneName() {
				return laneName;
			}
			public void setLaneName(String laneName) {
				this.laneName = laneName;
			}
		}
	}
	
	/**
	 * Formats a second count as days, hours, minutes and seconds in Chinese units. Zero or a
	 * negative count gives 0分0秒, and anything under a minute gives 0分N秒.
	 */
	public static String getTimeLenSecDes(int timeLenSec) {
		String vtext;
		if(timeLenSec <= 0) {
			vtext = "0分0秒";
		}
		else {
			int hour=0,day=0,sec,minite,tminite,thour;
			// Worked case: 3725 seconds gives sec 5, tminite 62, minite 2 and thour 1, so the
			// result is 1小时2分5秒.
			sec=timeLenSec%60;
			tminite=timeLenSec/60;
			
			if(tminite==0){
				vtext="0分"+sec+"秒";
			}
			else{
				minite=tminite%60;
				thour=tminite/60;
				// Days are split off only above 24 hours. 86400 seconds stays 24小时0分0秒, while
				// 90000 seconds gives thour 25 and so 1天1小时0分0秒.
				if(thour>24){
					day=thour/24;
					hour=thour%24;
				}
				else{
					hour=thour;
				}
				StringBuffer b=new StringBuffer();
				if(day>0){
					b.append(day).append("天");
				}
				// Hours are printed whenever days are, so a zero hour still shows as 0小时 after a
				// day count.
				if(hour>0||day>0){
					b.append(hour).append("小时");
				}
				b.append(minite);
				b.append("分");
				b.append(sec).append("秒");
				vtext = b.toString();
			}
		}
		return vtext;
	}
	
	/**
	 * Sends one signed call and reduces every outcome to a code and a value. The codes are -100
	 * for a request build error, -1 for a network error, -2 for an empty body, -3 for a malformed
	 * reply, -4 for a failed signature check, and otherwise the gateway's response.code.
	 */
	private static KeyValueEntry<String, Object> doRequest(XinlianEtcConfig etcConfig, Object requestParams, String bizId, String logHead) {
		Map<String, String> baseMap = new HashMap<String, String>();
		try {
			baseMap.put("versions", "1.0");
			baseMap.put("appid", etcConfig.getAppId());
			
			Map<String, Object> dataMap = new HashMap<String, Object>();
			dataMap.put("biz_id", bizId);
			// waste_sn is the millisecond clock padded at the front with random lowercase
			// characters to 32 characters; a 13-digit clock gets 19 random characters.
			String waste_sn = String.valueOf(System.currentTimeMillis());
			int x = 32 - waste_sn.length();
			if(x > 0) {
				String r = RandomStringGenerator.getDefaultInstance().getNewString(x).toLowerCase();
				waste_sn = r + waste_sn;
			}
			dataMap.put("waste_sn", waste_sn);
			dataMap.put("params", requestParams);
			
			// The same JSON text is placed in data and signed, so it is serialized only once.
			String dataJson = ServiceUtil.getHtmlEscapingGson().toJson(dataMap);
			baseMap.put("data", dataJson);
			
			// The signature covers the bytes of the Base64 of the UTF-8 JSON, not the JSON itself,
			// and the signature bytes are Base64-encoded again into sign.
			String base64 = Base64.getEncoder().encodeToString(dataJson.getBytes("UTF-8"));

			byte[] signData = base64.getBytes("UTF-8");

			Signature signature = Signature.getInstance("SHA256WithRSA");
			signature.initSign(etcConfig.getMerPrivateKey());
			signature.update(signData);
			byte[] signed = signature.sign();
			
			String requestSign = Base64.getEncoder().encodeToString(signed);
			
			baseMap.put("sign", requestSign);
		}
		catch(Exception ex) {
			ServiceLog.getLog().error(logHead + ": 山东信联ETC,生成请求参数错误！bizId:" + bizId, ex);
			return new KeyValueEntry<String, Object>("-100", "生成请求参数错误！");
		}
		
		String res;
		try {
			// Any exception from the HTTP call is reported as a network error, code -1, which
			// deduct treats as an unknown outcome and polls.
			res = (String)HttpUtil.doRequest(etcConfig.getGateWay(), null, baseMap, null, null, HttpUtil.createSimpleStringCallback(), 6*1000, 10*1000);
		}
		catch(Exception ex) {
			ServiceLog.getLog().error(logHead + ": 请求山东信联ETC网络错误！bizId:" + bizId, ex);
			return new KeyValueEntry<String, Object>("-1", "请求网络异常");
		}
		if(res == null || res.length() == 0) {
			ServiceLog.getLog().error(logHead + ": 请求山东信联ETC返回空数据！bizId:" + bizId);
			return new KeyValueEntry<String, Object>("-2", "请求网络异常");
		}
		
		Map<?, ?> resMap;
		try {
			// Parsing into an untyped Map turns every JSON number into a Double, which is why
			// deduct reads status and amounts through Number or a string.
			resMap = ServiceUtil.getHtmlEscapingGson().fromJson(res, Map.class);
		}
		catch(Exception ex) {
			ServiceLog.getLog().error(logHead + ": 请求山东信联ETC返回不是json数据！bizId:" + bizId + ", 返回数据: " + res);
			return new KeyValueEntry<String, Object>("-3", "返回错误的数据");
		}
		
		try {
			
			Map<?, ?> response = (Map<?, ?>)resMap.get("response");
			if(response == null) {
				ServiceLog.getLog().error(logHead + ": 请求山东信联ETC返回缺少response! bizId:" + bizId + ", 返回数据: " + res);
				return new KeyValueEntry<String, Object>("-3", "返回错误的数据");
			}
			// A code that is not a string makes the cast throw, and like any other error in this
			// block, it ends as -3.
			String code = (String)response.get("code");
			if(code == null || code.length() == 0) {
				ServiceLog.getLog().error(logHead + ": 请求山东信联ETC返回缺少response.code! bizId:" + bizId + ", 返回数据: " + res);
				return new KeyValueEntry<String, Object>("-3", "返回错误的数据");
			}

			// The reply is verified against the response object as its JSON tree reads it, keys,
			// numbers and nulls as sent, not against the parsed map, whose numbers are doubles.
			String resResponse = JsonParser.parseString(res).getAsJsonObject().get("response").toString();
				
			// Only a 000000 reply has its signature checked; failure codes are returned with their
			// message unverified.
			if("000000".equals(code)) {
				String resSign = (String)resMap.get("sign");
				if(resSign == null || resSign.length() == 0) {
					ServiceLog.getLog().error(logHead + ": 请求山东信联ETC返回缺少resSign! bizId:" + bizId + ", 返回数据: " + res);
					return new KeyValueEntry<String, Object>("-3", "返回错误的数据");
				}
				
				boolean checkSign = false;
				try {
				    byte[] checkSignBytes = Base64.getDecoder().decode(resSign);
					
					// Verification mirrors signing: the Base64 of the response object's JSON text
					// is checked against the decoded sign with the gateway's public key. Any
					// exception during the check counts as failed verification, code -4.
					String resBase64 = Base64.getEncoder().encodeToString(resResponse.getBytes("UTF-8"));
				    
				    Signature signature = Signature.getInstance("SHA256WithRSA");
				    signature.initVerify(etcConfig.getXlPublicKey());
				    signature.update(resBase64.getBytes("UTF-8"));
				    checkSign = signature.verify(checkSignBytes);
				} catch (Exception ex) {
				    checkSign = false;
				}
				if(!checkSign) {
					ServiceLog.getLog().error(logHead + ": 请求山东信联ETC返回数据验签失败! bizId:" + bizId + ", 返回数据: " + res);
					return new KeyValueEntry<String, Object>("-4", "返回数据验证签名失败");
				}
				
				Object data = response.get("data");
				// Passes the raw response text along for logging, together with the data object
				// that deduct reads.
				return new KeyValueEntry<String, Object>(code, new KeyValueEntry<String, Object>(resResponse, data));
			}
			else {
				String message = (String)response.get("message");;
				
				ServiceLog.getLog().error(logHead + ": 请求山东信联ETC返回失败! bizId:" + bizId + ", 错误代码: " + code + ", message: " + message + ", response:" + resResponse);

				return new KeyValueEntry<String, Object>(code, message);
			}
		}
		catch(Exception ex) {
			ServiceLog.getLog().error(logHead + ": 请求山东信联ETC返回数据格式错误！bizId:" + bizId + ", 返回数据: " + res);
			return new KeyValueEntry<String, Object>("-3", "返回错误的数据");
		}
	}
	
	/**
	 * Reads gateway, appId, xlPublicKey, merPrivateKey and lanes from the map. A key that fails to
	 * decode is logged and left null, while a failure outside those steps, such as malformed lanes
	 * JSON or a null map, returns null.
	 */
	public static XinlianEtcConfig toXinlianEtcConfig(Map<String, String> configMap) {
		try {
			String gateway = configMap.get("gateway");
			String appId = configMap.get("appId");
			String xlPublicKey = configMap.get("xlPublicKey");
			String merPrivateKey = configMap.get("merPrivateKey");
			String lanes = configMap.get("lanes");
			
			XinlianEtcConfig rc = new XinlianEtcConfig();
			rc.setAppId(appId);
			rc.setGateWay(gateway);
			
			rc.xlPublicKeyBase64 = xlPublicKey;
			rc.merPrivateKeyBase64 = merPrivateKey;
			rc.laneMapping = new HashMap<String, XinlianEtcConfig.LaneConfig>();
			
			if(lanes != null && lanes.length() > 0) {
				JsonListType<XinlianEtcConfig.LaneConfig> jsonListType = new JsonListType<XinlianEtcConfig.LaneConfig>(XinlianEtcConfig.LaneConfig.class);
				List<XinlianEtcConfig.LaneConfig> list = GsonBuilder.create().fromJson(lanes, jsonListType);
				for(XinlianEtcConfig.LaneConfig c : list) {
					// A later lane with the same channelNo replaces an earlier one.
					rc.laneMapping.put(c.channelNo, c);
				}
			}
			
			//merPrivateKeyBase64
			//PKCS8
			final String RSA_ALGORITHM = "RSA";
			
			try {
				// The private key is expected as Base64 of PKCS#8 data. A missing value makes
				// decode throw and lands in this catch, like any other bad key.
				byte[] encodedKey = Base64.getDecoder().decode(merPrivateKey);
				KeyFactory keyFactory = KeyFactory.getInstance(RSA_ALGORITHM);
				
				rc.merPrivateKey = keyFactory.generatePrivate(new PKCS8EncodedKeySpec(encodedKey));
			}
			catch(Exception ex) {
				ServiceLog.getLog().error("山东ETC配置错误，商户私钥错误! 请检查, appid: " + rc.appId);
			}
			
			try {
				// The public key is expected as Base64 of X.509 SubjectPublicKeyInfo data.
				byte[] encodedKey = Base64.getDecoder().decode(xlPublicKey);
				KeyFactory keyFactory = KeyFactory.getInstance(RSA_ALGORITHM);
				
				rc.xlPublicKey = keyFactory.generatePublic(new X509EncodedKeySpec(encodedKey));
			}
			catch(Exception ex) {
				ServiceLog.getLog().error("山东ETC配置错误，信联公钥错误! 请检查, appid: " + rc.appId);
			}
			
			return rc;
		}
		catch(Exception ex) {
			ServiceLog.getLog().error(ex.getMessage(), ex);
		}
		return null;
	}
	
	/**
	 * Builds a serial of at most 32 characters. It starts with appId and the hex of the int
	 * seconds since the epoch, then adds the plate's ASCII letters and digits in lowercase, and if
	 * still short, pads with hex until 32 characters are reached.
	 */
	public static String getPaySerialNo(String appId, Date time, String plate) {
		// The epoch is computed on the first call, in the default time zone, and reused
		// afterwards.
		if(selBeginTimeMills == 0) {
			Calendar cl = Calendar.getInstance();
			cl.set(Calendar.MILLISECOND, 0);
			cl.set(2020, 0, 1, 0, 0, 0);
			selBeginTimeMills = cl.getTimeInMillis();
		}
		StringBuilder sbr = new StringBuilder(32);
		// Whole seconds between time and the epoch, cast to int before being turned into bytes.
		int sec = (int)((time.getTime() - selBeginTimeMills) / 1000); 
		
		byte[] timeBytes = BytesTool.intToBytes(sec);
		//获取时间hex
		sbr.append(appId);
		sbr.append(BytesTool.byteArrayToHexString(timeBytes));
		
		StringBuilder sb1 = new StringBuilder();
		
		// Plate characters outside 0-9, A-Z and a-z are left out, so 鲁A12345 adds a12345.
		for(int i = 0; i < plate.length(); i++) {
			char ch = plate.charAt(i);
			if(ch >= '0' && ch <= '9')
				sbr.append(ch);
			else if(ch >= 'A' && ch <= 'Z')
				sbr.append((char)(ch + 32));
			else if(ch >= 'a' && ch <= 'z')
				sbr.append(ch);
			else
				sb1.append(ch);
			
			if(sbr.length() >= 32)
				break;
		}
		
		// Padding takes the hex of the UTF-8 bytes of the serial built so far, two characters per
		// byte, and stops at 32; an already full serial skips this step.
		if(sbr.length() > 0 && sbr.length() < 32) {
			String v = sbr.toString();
			byte[] at;
			try {
				at = v.getBytes("UTF-8");
			} catch (Exception ex) {
				at = v.getBytes();
			}
			
			String x = BytesTool.byteArrayToHexString(at);
			for(int i = 0; i < x.length(); i++) {
				sbr.append(x.charAt(i));
				if(sbr.length() >= 32)
					break;
			}
		}
		// A long appId can exceed 32 characters by itself, so the result is cut to its first 32
		// characters.
		if(sbr.length() <= 32)
			return sbr.toString();
		return sbr.substring(0, 32);
	}
}
