/*
 * Guards LAN method calls: service runs a fixed chain of checks on the incoming request and, at
 * the first failure, answers with a simple response holding an error code and message, signed with
 * getSignKey(), then stops. Only a request that passes every check reaches the parent class's
 * service, so each subclass gets the whole chain without repeating it.
 */
package com.brasavo.carpark.conn.udp.net;

import com.brasavo.carpark.dto.CarparkHost;
import com.brasavo.carpark.dto.CarparkLocalConfig;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.framework.communication.protocol.Receiver;
import com.brasavo.framework.communication.protocol.hmp.HMPNetDataSignTool;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;

public abstract class LanAuthMethodServiceAction extends LanMethodServiceAction {

	protected LanAuthMethodServiceAction() {
	}

	@Override
	public void service(Receiver request) throws Exception {
		// Checks run in a fixed order: local configuration, required headers, host lookups, then
		// the signature and finally the sender address.
		CarparkLocalConfig config = ServiceUtil.getServiceContext().getCarparkLocalConfig();

		// 检查本地设备配置是否存在
		if (config == null || config.getHost_no() == null || config.getHost_no().length() == 0) {
			TransferRpcUtil.doSimpleResponse(request, "RESP_CODE_NOT_FULLY_STATRED", "远程设备软件未绑定车场主机，拒绝访问", getSignKey());
			return;
		}

		String srcHostNo = request.getHeaderValue("srcHostNo");
		if (srcHostNo == null || srcHostNo.length() == 0) {
			TransferRpcUtil.doSimpleResponse(request, "PARAM_ERROR", "缺少参数：srcHostNo", getSignKey());
			return;
		}

		String destHostNo = request.getHeaderValue("destHostNo");
		if (destHostNo == null || destHostNo.length() == 0) {
			TransferRpcUtil.doSimpleResponse(request, "PARAM_ERROR", "缺少参数：destHostNo", getSignKey());
			return;
		}

		// A host may not address itself; for example, srcHostNo and destHostNo with the same value
		// are rejected before any lookup is done.
		if (srcHostNo.equals(destHostNo)) {
			TransferRpcUtil.doSimpleResponse(request, "PARAM_ERROR", "源与目标的主机编号不能相同", getSignKey());
			return;
		}

		CarparkHost localHost = ServiceUtil.getServiceContext().getLocalHost();

		if (localHost == null) {
			TransferRpcUtil.doSimpleResponse(request, "REQUEST_ERROR", "访问的设备已被主设备移除，不可访问！", getSignKey());
			return;
		}

		// The source must be a host found in the cached database configuration, and the
		// destination must be this very host, so a request addressed to another number gets
		// ROUTE_ERROR.
		CarparkHost srcHost = (CarparkHost) ServiceUtil.getServiceContext().getDBConfigCache().getHostsMap().get(srcHostNo);

		if (srcHost == null) {
			TransferRpcUtil.doSimpleResponse(request, "PERMISSION_ERROR", "源主机编号错误！拒绝访问", getSignKey());
			return;
		}

		if (!destHostNo.equals(localHost.getHost_no())) {
			TransferRpcUtil.doSimpleResponse(request, "ROUTE_ERROR", "目标主机编号填写错误，请检查", getSignKey());
			return;
		}

		String sign = request.getHeaderValue("sign");
		if (sign == null || sign.length() == 0) {
			TransferRpcUtil.doSimpleResponse(request, "PARAM_ERROR", "缺少签名", getSignKey());
			return;
		}

		// The signature is recomputed here with the same key and must match the header exactly.
		String checkSign = HMPNetDataSignTool.getSign(request, getSignKey());
		if (!sign.equals(checkSign)) {
			TransferRpcUtil.doSimpleResponse(request, "SIGN_ERROR", "签名错误", getSignKey());
			return;
		}

		/**
		 * 验证请求地址
		 */
		SocketAddress remoteSocektAddress = request.getRemoteAddress();
		// Only IP addresses are compared, not ports. Loopback callers skip the check, and a source
		// with no registered connected LAN address passes. Otherwise a request from any IP other
		// than the registered one is refused.
		if (remoteSocektAddress instanceof InetSocketAddress) {
			InetAddress remoteAddress = ((InetSocketAddress) remoteSocektAddress).getAddress();
			if (!remoteAddress.isLoopbackAddress()) { // 非自身调用
				InetSocketAddress socketAddress = ServiceUtil.getServiceContext().getOtherHostSateManager().getConnectedLanSocektAddress(srcHostNo);
				InetAddress address = null;
				if (socketAddress != null) {
					address = socketAddress.getAddress();
				}

				if (address != null && !address.equals(remoteAddress)) {
					TransferRpcUtil.doSimpleResponse(request, "REQUEST_ERROR", "编号：" + srcHostNo + "的主机已有网络地址进行连接" + address + "！这将拒绝来自" + remoteAddress + "请求", getSignKey());
					return;
				}
			}
		}

		super.service(request);
	}
}
