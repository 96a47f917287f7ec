package com.brasavo.carpark.conn.udp;

import com.brasavo.carpark.dto.CarparkHost;
import com.brasavo.carpark.internel.ServiceLog;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.framework.LogUtil;
import com.brasavo.framework.OperationFuture;
import com.brasavo.framework.RandomStringGenerator;
import com.brasavo.framework.communication.protocol.Receiver;
import com.brasavo.framework.communication.protocol.ResponseSender;
import com.brasavo.framework.communication.protocol.ServiceAction;
import com.brasavo.framework.communication.protocol.hmp.HMPNetDataSignTool;
import com.brasavo.framework.transfer.DataProtocol;
import com.brasavo.framework.transfer.IOResponse;
import com.brasavo.framework.transfer.ResultResponse;
import com.brasavo.framework.transfer.ResultResponseMap;
import com.brasavo.framework.transfer.ServiceActionManager;
import com.brasavo.framework.transfer.connection.WaitResultTimeout;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 处理和协同主机的数据转发，以及给客户端提供服务
 */
public class CaraprkDatatransferRPCAction implements ServiceAction {

	public static final String ActionName = "/CaraprkDatatransferRPCAction";

	@Override
	public void service(Receiver request) throws Exception {
		CarparkHost localHostInfo = ServiceUtil.getServiceContext().getLocalHost();
		if (localHostInfo == null) {
			// No signKey exists before the local host is set, so this reply goes out unsigned.
			CarparkUdpActionUtil.doSimpleResponse(request, "REQUEST_ERROR", "系统未初始化", null);
			return;
		}

		String localHost = ServiceUtil.getServiceContext().getLocalHostNo();
		String signKey = ServiceUtil.getServiceContext().getCarpark().getLan_sign_key();

		// 数据域不能为空
		if (request.getDataLength() == 0 || request.getData() == null || request.getData().length == 0) {
			CarparkUdpActionUtil.doSimpleResponse(request, "PARAM_ERROR", "缺少数据域", signKey);
			return;
		}

		String sign = request.getHeaderValue("sign");
		if (sign == null || sign.length() == 0) {
			CarparkUdpActionUtil.doSimpleResponse(request, "PARAM_ERROR", "缺少签名", signKey);
			return;
		}

		// 检查发起方和接受方
		String srcHostNo = request.getHeaderValue("srcHostNo");
		if (srcHostNo == null || srcHostNo.length() == 0) {
			CarparkUdpActionUtil.doSimpleResponse(request, "PARAM_ERROR", "缺少参数：srcHostNo", signKey);
			return;
		}

		String destHostNo = request.getHeaderValue("destHostNo");
		if (destHostNo == null || destHostNo.length() == 0) {
			CarparkUdpActionUtil.doSimpleResponse(request, "PARAM_ERROR", "缺少参数：destHostNo", signKey);
			return;
		}

		// 签名校验
		String checkSign = HMPNetDataSignTool.getSign(request, signKey);
		if (!sign.equals(checkSign)) {
			CarparkUdpActionUtil.doSimpleResponse(request, "SIGN_ERROR", "签名错误", signKey);
			return;
		}

		// 检查请求方的信息系统
		CarparkHost requestHost = null;
		Map<String, CarparkHost> hmap = ServiceUtil.getServiceContext().getDBConfigCache().getHostsMap();
		if (hmap != null) {
			requestHost = hmap.get(srcHostNo);
		}
		if (requestHost == null) {
			CarparkUdpActionUtil.doSimpleResponse(request, "PERMISSION_ERROR",
					"禁止访问,主机不存在,主机编号无效", signKey);
			return;
		}

		// 参数校验
		if (srcHostNo.equals(destHostNo)) {
			CarparkUdpActionUtil.doSimpleResponse(request, "PARAM_ERROR", "源与目标的主机编号不能相同", signKey);
			return;
		}

		// Only hosts with host_use 2 or 3 record the sender's communication details, and this
		// happens before the routing decision, so forwarded packets also refresh the entry.
		if (localHostInfo.getHost_use() == 2 || localHostInfo.getHost_use() == 3) {
			// 记录对方的通讯信息
			CarparkUdpClientManager.getInstance().updateClient(srcHostNo, request);
		}

		// 检查是否转发
		if (destHostNo.equals(localHost)) {
			// 发给本机的请求，在下面继续处理
		} else {
			// 不是发给自己的数据包,需要判断本机是否是停车场服务器
			String canProxy = request.getHeaderValue("canProxy");
			// Forwarding is refused only when canProxy is exactly "false"; a missing header or any
			// other value lets the request go on to the server checks.
			if (canProxy != null && "false".equals(canProxy)) {
				CarparkUdpActionUtil.doSimpleResponse(request, "ROUTE_ERROR", "目标主机编号错误", signKey);
				return;
			}

			if (localHostInfo.getHost_use() != 2 && localHostInfo.getHost_use() != 3) {
				CarparkUdpActionUtil.doSimpleResponse(request, "ROUTE_ERROR", "本机不是停车场服务器，拒绝代理转发数据", signKey);
				return;
			}

			// 查询目标机的配置信息
			CarparkHost proxyHost = hmap.get(destHostNo);
			if (proxyHost == null) {
				CarparkUdpActionUtil.doSimpleResponse(request, "ROUTE_ERROR", "目标主机编号不存在", signKey);
				return;
			}
			if (proxyHost.getHost_use() != 1) {
				CarparkUdpActionUtil.doSimpleResponse(request, "ROUTE_ERROR", "代理主机必须是客户端主机", signKey);
				return;
			}
			// Every net_mode ends in ROUTE_ERROR, so a request whose destHostNo is not this host
			// never reaches the local RPC handling below.
			if (proxyHost.getNet_mode() == 2) {
				CarparkUdpActionUtil.doSimpleResponse(request, "ROUTE_ERROR", "暂时不支持代理转发调用", signKey);
				return;
			} else if (proxyHost.getNet_mode() == 1) {
				CarparkUdpActionUtil.doSimpleResponse(request, "ROUTE_ERROR", "暂时不支持代理转发调用", signKey);
				return;
			} else {
				CarparkUdpActionUtil.doSimpleResponse(request, "ROUTE_ERROR", "代理主机未知的网络模式", signKey);
				return;
			}
		}

		// 下面的代码处理本机的业务RPC请求
		// Receiver==>DataProtocol:解析UDP传递的数据包
		DataProtocol dataFrame = null;
		try {
			// Only the range from getDataOffset for getDataLength bytes is decoded, so any other
			// bytes in the buffer are ignored.
			String jsonString = new String(request.getData(), request.getDataOffset(), request.getDataLength(), "UTF-8");
			dataFrame = DataProtocol.parse(jsonString, null, null);
		} catch (Throwable e) {
			CarparkUdpActionUtil.doSimpleResponse(request, "PARAM_ERROR", "不是有效的JSON", signKey);
			return;
		}
		if (dataFrame.getCmd() == null || dataFrame.getCmd().length() == 0) {
			CarparkUdpActionUtil.doSimpleResponse(request, "PARAM_ERROR", "数据域缺少cmd!", signKey);
			return;
		}
		// msgId is copied into every reply so the peer can match it to this request; an empty cmd
		// or missing msgId is rejected before any action runs.
		if (dataFrame.getMsgId() == null) {
			CarparkUdpActionUtil.doSimpleResponse(request, "PARAM_ERROR", "数据域缺少msgId!", signKey);
			return;
		}

		// 应答处理类
		IOResponse9 re = new IOResponse9(request, dataFrame.getMsgId(), signKey);

		try {
			// 根据命令字查找具体的业务实现
			com.brasavo.framework.transfer.ServiceAction action = ServiceActionManager.getInstance()
					.getServiceAction(dataFrame.getCmd());
			if (action != null) {
				action.execute(dataFrame, re);
			} else {
				ResultResponse res = new ResultResponse();
				res.setResponseCode("404");
				res.setResponseMsg("不支持的请求命令: " + dataFrame.getCmd() + ", 此服务不授支持！");
				// Reply commands use the request cmd with "Result" appended, for example "query"
				// becomes "queryResult".
				re.doResponse(dataFrame.getCmd() + "Result", res);
			}
		} catch (Exception e) {
			ServiceLog.getLog().warn("handle error!", e);
			// submit is set before any send is attempted, so true means a reply was claimed even
			// if sending it then failed; the 500 reply is sent only when the action never called
			// doResponse.
			if (!re.submit.get()) {
				// 如果业务返回异常,可能没有应答,需要应答异常编码通知对端
				ResultResponse res = new ResultResponse();
				res.setResponseCode("500");
				res.setResponseMsg("服务器内部错误");
				re.doResponse(dataFrame.getCmd() + "Result", res);
			}
		}

	}

	// 应答发送类
	static class IOResponse9 implements IOResponse {
		private Receiver request;
		private String msgId, signKey;
		// 是否已经应答
		private AtomicBoolean submit = new AtomicBoolean(false);

		private IOResponse9(Receiver request, String msgId, String signKey) {
			this.request = request;
			this.msgId = msgId;
			this.signKey = signKey;
		}

		/** 将结果应答给对端 */
		final void doResponse0(String command, Object result) throws IOException {
			DataProtocol frame = new DataProtocol();
			frame.setCmd(command);
			frame.setData(result);
			frame.setTimeMills(String.valueOf(System.currentTimeMillis()));
			frame.setNonce(RandomStringGenerator.getDefaultInstance().getNewString(16));
			frame.setMsgId(msgId);
			String jsonStr = frame.toSendString(null, null);
			byte[] jspmData = jsonStr.getBytes("UTF-8");
			// 组返回包
			ResponseSender response = request.createResponse();
			response.setHeader("respCode", "SUCCESS");
			response.setHeader("respMsg", "SUCCESS");
			response.setSendData(jspmData);
			// The sign must be computed after the headers and send data are set, since it is taken
			// over the finished response; setting a header afterwards would leave the sign stale.
			response.setHeader("sign", HMPNetDataSignTool.getSign(response, signKey));
			response.doResponse(null, null);
		}

		@Override
		public void doResponse(final String command, Object object) throws IOException {
			try {
				// 判断是否能够提交，
				if (submit.compareAndSet(false, true)) {
					if (object instanceof OperationFuture<?>) {
						// WaitResultTimeout.getAndRemove(1000 * 15) supplies the async wait; a
						// zero or negative result falls back to 15000 ms, so the listener never
						// gets a non-positive timeout.
						long waiMills = WaitResultTimeout.getAndRemove(1000 * 15);// 默认等待15秒
						if (waiMills <= 0) {
							waiMills = 1000 * 15;// 默认等待15秒
						}
						// 这是一个异步结果,需要等待异步处理结果后再应答
						((OperationFuture<?>) object).addCompleteListener(new OperationFuture.CompleteListener() {
							@Override
							public void operationComplete(OperationFuture future) {
								if (future.isCancelled()) {
									doResponseX(new ResultResponseMap("501", "operation canceled"));
								} else if (future.getException() != null) {
									LogUtil.getLog().warn("Service: " + command + " Asynchronous processing result returns an exception"
											,future.getException());
									doResponseX(new ResultResponseMap("500", "Internal business processing exception"));
								} else if (future.getResult() == null) {
									LogUtil.getLog().warn("Service: " + command + " Asynchronous processing result returns NULL");
									doResponseX(new ResultResponseMap("502", "Asynchronous processing business return null"));
								} else {
									doResponseX(future.getResult());
								}
							}
							public void waitCompleteTimeout() {
								LogUtil.getLog().warn("Service: " + command + " Asynchronous processing result timeout");
								doResponseX(new ResultResponseMap("501", "Asynchronous processing business timeout"));
							}
							private void doResponseX(Object obj) {
								try {
									doResponse0(command, obj);
								} catch (Throwable e) {
									LogUtil.getLog().warn("Response: " + command + ", Excption!" + e.getMessage());
								}
							}
						}, waiMills, TimeUnit.MILLISECONDS);
					} else {
						doResponse0(command, object);
					}
				} else {
					ServiceLog.getLog().warn("响应已提交，不应该重复提交，请检查代码");
				}
			} catch (Throwable e) {
				// 也不应该不会产生异常
				ServiceLog.getLog().warn("响应错误！");
			}
		}
	}

}
