/*
 * Handles UDP control requests between parking-lot hosts, dispatching on the "op" header to a
 * handshake, a keep-alive, an install-data fetch, a server-data sync trigger or a hole-punch ping.
 * Every handler except udphole first checks the "sign" header against a signature computed with
 * the carpark's LAN sign key. Handlers that take a source host then check that it is a registered
 * host and that the destination host number is this machine. Accepted callers are recorded in
 * CarparkUdpClientManager, and signed replies go out through CarparkUdpActionUtil. Host state,
 * configuration and the host map are all read from the shared ServiceUtil service context.
 */
package com.brasavo.carpark.conn.udp;

import com.brasavo.carpark.dto.Carpark;
import com.brasavo.carpark.dto.CarparkHost;
import com.brasavo.carpark.dto.CarparkRole;
import com.brasavo.carpark.dto.CarparkUser;
import com.brasavo.carpark.internel.ServiceLog;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.carpark.internel.SyncServerDataJob;
import com.brasavo.carpark.vo.BasicConfigVo;
import com.brasavo.carpark.vo.HostEquipmentSate;
import com.brasavo.framework.CryptoUtil;
import com.brasavo.framework.GsonBuilder;
import com.brasavo.framework.communication.protocol.Receiver;
import com.brasavo.framework.communication.protocol.ResponseSender;
import com.brasavo.framework.communication.protocol.ServiceAction;
import com.brasavo.framework.communication.protocol.hmp.HMPNetDataSignTool;
import com.brasavo.framework.dao.CommonDaoService;
import com.brasavo.framework.dao.SearchParam;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * UDP 心跳连接服务，提供基本心跳请求功能
 */
public class CarparkUdpHeatBeatAction implements ServiceAction
{
    /**
     * Path string that identifies this action; the OP_ constants below are the values that service
     * compares with the request's op header.
     */
    public final static String ActionName = "/CarparkUdpHeatBeatAction";
    public final static String OP_HANDSHAKE = "handshake";
    public final static String OP_obtainInstallClientVo = "obtainInstallClientVo";
    public final static String OP_KEEPALIVED = "keepAlived";
    public final static String OP_SYC_SERVER_DATA = "syncServerData";
    public final static String OP_UDP_HOLE = "udphole";

    public CarparkUdpHeatBeatAction()
    {

    }

    @Override
    public void service(Receiver request) throws Exception
    {
        // The constants are on the left of each equals call, so a missing op header is safe here.
        // A null or unrecognised op matches no branch and returns without sending any response.
        String op = request.getHeaderValue("op");
        if (OP_HANDSHAKE.equals(op))
        {
            this.handshake(request);
        }
        else if (OP_obtainInstallClientVo.equals(op))
        {
            this.obtainInstallClientVo(request);
        }
        else if (OP_KEEPALIVED.equals(op))
        {
            this.keepAlived(request);
        }
        else if (OP_SYC_SERVER_DATA.equals(op))
        {
            this.syncServerData(request);
        }else if(OP_UDP_HOLE.equals(op))
        {
            this.udphole(request);
        }
    }
    /**
     * Hole-punch ping: it only logs the sender and acknowledges. It checks no signature and reads
     * no body, so the reply carries just respCode and no sign header.
     */
    private void udphole(Receiver request) throws Exception
    {
        String  srcHostNo = request.getHeaderValue("srcHostNo");
        ServiceLog.getLog().info("收到来自主机:"+srcHostNo+","+request.getRemoteAddress()+"的打洞信息");
        
        ResponseSender rp = request.createResponse();
        rp.setHeader("respCode", "SUCCESS");
        rp.doResponse(null, null);
    }
    /**
     * Asks a client host to pull configuration from the cloud server at once. A SUCCESS reply is
     * sent after the signature check whatever the host's role.
     */
    private void syncServerData(Receiver request) throws Exception
    {
        CarparkHost local_Host = ServiceUtil.getServiceContext().getLocalHost();
        // With no local host there is no context to answer from, so the error reply goes out with
        // a null sign key.
        if (local_Host == null)
        {
            CarparkUdpActionUtil.doSimpleResponse(request, "REQUEST_ERROR", "系统未初始化", null);
            return;
        }
        // 检查是否合法签名
        String signKey = ServiceUtil.getServiceContext().getCarpark().getLan_sign_key();
        String sign = request.getHeaderValue("sign");
        if (sign == null || sign.length() == 0)
        {
            CarparkUdpActionUtil.doSimpleResponse(request, "PARAM_ERROR", "缺少参数：sign", signKey);
            return;
        }
        // The signature is recomputed from the received request with the shared LAN key; any
        // mismatch, including a different key, ends with SIGN_ERROR.
        String checkSign = HMPNetDataSignTool.getSign(request, signKey);
        if (!(sign.equals(checkSign)))
        {
            CarparkUdpActionUtil.doSimpleResponse(request, "SIGN_ERROR", "签名错误", signKey);
            return;
        }
        // host_use 1 marks this machine as a client, per the code's own comments; servers skip the
        // sync and still reply SUCCESS.
        if (ServiceUtil.getServiceContext().getCarparkLocalConfig().getHost_use() == 1)
        {
            // 如果是客户端,则立即扫描一次云服务器配置信息
            SyncServerDataJob job = (SyncServerDataJob) ServiceUtil.getServiceContext()
                    .getAttribute(SyncServerDataJob.class.getName());
            // The sync is skipped when no job is registered in the context or one is already
            // running. run() is called directly, so the sync finishes on this thread before the
            // SUCCESS reply is sent.
            if (job != null && !(job.isRunning()))
            {
                job.run();
            }
        }
        CarparkUdpActionUtil.doSimpleResponse(request, "SUCCESS", "SUCCESS", signKey);
    }

    /**
     * Server-side heartbeat from a client host. After signature, role and routing checks it stores
     * the client's reported equipment state and marks it online. It answers with the state of
     * every other known host and whether this server is connected to the cloud.
     */
    private void keepAlived(Receiver request) throws Exception
    {
        CarparkHost local_Host = ServiceUtil.getServiceContext().getLocalHost();
        if (local_Host == null)
        {
            CarparkUdpActionUtil.doSimpleResponse(request, "REQUEST_ERROR", "系统未初始化", null);
            return;
        }
        // Used for the routing check and to spot the server's own entry when building the host
        // list.
        String localHostNo = ServiceUtil.getServiceContext().getLocalHostNo();
        // 检查是否合法签名
        String signKey = ServiceUtil.getServiceContext().getCarpark().getLan_sign_key();
        String sign = request.getHeaderValue("sign");
        if (sign == null || sign.length() == 0)
        {
            CarparkUdpActionUtil.doSimpleResponse(request, "PARAM_ERROR", "缺少参数：sign", signKey);
            return;
        }
        String checkSign = HMPNetDataSignTool.getSign(request, signKey);
        if (!(sign.equals(checkSign)))
        {
            CarparkUdpActionUtil.doSimpleResponse(request, "SIGN_ERROR", "签名错误", signKey);
            return;
        }
        // 检查是否是服务端 只有服务端接受客户端的心跳包
        if (local_Host.getHost_use() != 2 && local_Host.getHost_use() != 3)
        {// 如果本机不是服务器，则拒绝访问
            // Only host_use 2 or 3, the server roles, accept heartbeats.
            CarparkUdpActionUtil.doSimpleResponse(request, "PERMISSION_ERROR", "本机不是停车场服务器，拒绝访问此接口", signKey);
            return;
        }
        // 检查源主机编号srcHostNo
        String srcHostNo = request.getHeaderValue("srcHostNo");
        if (srcHostNo == null || srcHostNo.length() == 0)
        {
            CarparkUdpActionUtil.doSimpleResponse(request, "PARAM_ERROR", "缺少参数：srcHostNo", signKey);
            return;
        }
        String destHostNo = request.getHeaderValue("destHostNo");
        if (destHostNo == null || destHostNo.length() == 0)
        {
            CarparkUdpActionUtil.doSimpleResponse(request, "PARAM_ERROR", "缺少参数：destHostNo", signKey);
            return;
        }
        // A heartbeat addressed to another host number is refused, so clients must know this
        // server's exact host number.
        if (!(destHostNo.equals(localHostNo)))
        {
            CarparkUdpActionUtil.doSimpleResponse(request, "ROUTE_ERROR", "目标主机编号错误", signKey);
            return;
        }
        // 判断srcHostNo客户端是否存在于系统中
        CarparkHost clientHost = null;
        // If the map is null, clientHost stays null and the method returns below, so hmap is
        // non-null in the loop further down.
        Map<String, CarparkHost> hmap = ServiceUtil.getServiceContext().getDBConfigCache().getHostsMap();
        if (hmap != null)
        {
            clientHost = hmap.get(srcHostNo);
        }
        if (clientHost == null)
        {
            CarparkUdpActionUtil.doSimpleResponse(request, "PERMISSION_ERROR", "主机不存在,主机编号无效", signKey);
            return;
        }
        // Only registered hosts with host_use 1, the client role, may send heartbeats.
        if (clientHost.getHost_use() != 1)
        {
            CarparkUdpActionUtil.doSimpleResponse(request, "PERMISSION_ERROR", "必须是客户端主机才能访问此接口", signKey);
            return;
        }
        if (srcHostNo.equals(destHostNo))
        {
            CarparkUdpActionUtil.doSimpleResponse(request, "PARAM_ERROR", "源与目标的主机编号不能相同", signKey);
            return;
        }
        // 检查数据域
        if (request.getData() == null || request.getData().length == 0 || request.getDataLength() == 0)
        {
            CarparkUdpActionUtil.doSimpleResponse(request, "PARAM_ERROR", "缺少数据域", signKey);
            return;
        }
        // 解析数据域
        HostEquipmentSate state;
        try
        {
            // The JSON is read from the given offset and length instead of the whole buffer, since
            // the data may sit inside a larger array.
            String datav = new String(request.getData(), request.getDataOffset(), request.getDataLength(), "UTF-8");
            state = GsonBuilder.create().fromJson(datav, HostEquipmentSate.class);
        }
        catch (Exception e)
        {
            CarparkUdpActionUtil.doSimpleResponse(request, "PARAM_ERROR", "数据域不是有效的Json!", signKey);
            return;
        }
        // 解析好数据域
        if (!(srcHostNo.equals(state.getHostNo())))
        {
            // The hostNo in the body must match the srcHostNo header, so one client cannot report
            // state under another host's number.
            CarparkUdpActionUtil.doSimpleResponse(request, "PARAM_ERROR", "数据错误，主机编号不一致", signKey);
            return;
        }
        // 更新客户端信息
        CarparkUdpClientManager.getInstance().updateClient(srcHostNo, request);
        // 标记客户端主机在线
        ServiceUtil.getServiceContext().getHostEquipmentSateManager().setHostOnline(state);
        // Each entry is a simpleCopy, so the lastConnectedMills changes below affect only the
        // reply and not the stored states.
        List<HostEquipmentSate> hostSateList = new LinkedList<HostEquipmentSate>();
        // One time reading shared by all hosts, so every elapsed value is measured from the same
        // instant.
        long nowMillis = ServiceUtil.getServiceContext().currentTimeMillis();
        // 收集除请求方以外其他主机的状态
        for (CarparkHost host : hmap.values())
        {
            // The requesting client is left out of its own list.
            if (srcHostNo.equals(host.getHost_no()))
            {
                continue;
            }
            else if (localHostNo.equals(host.getHost_no()))
            {
                HostEquipmentSate serverSate = ServiceUtil.getServiceContext().getHostEquipmentSateManager()
                        .getLocalHostEquipmentSate();
                // The server's own entry is always sent with 0, since it is the machine answering
                // right now.
                HostEquipmentSate so = serverSate.simpleCopy();
                so.setLastConnectedMills(0l);
                hostSateList.add(so);
            }
            else
            {
                HostEquipmentSate otherHostSate = ServiceUtil.getServiceContext().getHostEquipmentSateManager()
                        .getHostEquipmentSate(host.getHost_no());
                // Hosts that have never reported a state have no entry and are left out of the
                // reply.
                if (otherHostSate != null)
                {
                    HostEquipmentSate so = otherHostSate.simpleCopy();
                    if (so.getLastConnectedMills() == null)
                    {
                        so.setLastConnectedMills(0l);
                    }
                    else
                    {
                        // The stored timestamp is turned into elapsed milliseconds. For example,
                        // now 10000 and last 7500 give 2500. A timestamp 200 ms ahead of now gives
                        // -200, which is clamped to 0, and a missing timestamp is also sent as 0.
                        long sinceLastConnected = nowMillis - so.getLastConnectedMills();
                        if (sinceLastConnected < 0)
                        {
                            sinceLastConnected = 0;
                        }
                        so.setLastConnectedMills(sinceLastConnected);
                    }
                    hostSateList.add(so);
                }
            }
        }
        String jsonStr = GsonBuilder.create().toJson(hostSateList);
        byte[] jspmData = jsonStr.getBytes("UTF-8");
        ResponseSender sender = CarparkUdpActionUtil.createBasicResponse(request, "SUCCESS", "SUCCESS");
        // Tells the client whether this server currently has a cloud connection.
        sender.setHeader("cloudConnected", String.valueOf(ServiceUtil.getServiceContext().isConnectedCloud()));
        sender.setSendData(jspmData);
        // The signature is set last, after the status headers and body are in place, so whatever
        // getSign reads from the sender is already final.
        sender.setHeader("sign", HMPNetDataSignTool.getSign(sender, signKey));
        sender.doResponse(null, null);
    }

    /**
     * Gives an installing host the carpark's base data once it proves it holds the same
     * authorisation and version as this server. The data returned are the carpark record and all
     * hosts, roles and users. Unlike keepAlived, any registered host number is accepted, not only
     * client hosts.
     */
    private void obtainInstallClientVo(Receiver request) throws Exception
    {
        CarparkHost local_Host = ServiceUtil.getServiceContext().getLocalHost();
        if (local_Host == null)
        {
            CarparkUdpActionUtil.doSimpleResponse(request, "REQUEST_ERROR", "系统未初始化", null);
            return;
        }
        String localHost = ServiceUtil.getServiceContext().getLocalHostNo();
        // 检查是否合法签名
        String signKey = ServiceUtil.getServiceContext().getCarpark().getLan_sign_key();
        String sign = request.getHeaderValue("sign");
        if (sign == null || sign.length() == 0)
        {
            CarparkUdpActionUtil.doSimpleResponse(request, "PARAM_ERROR", "缺少参数：sign", signKey);
            return;
        }
        String checkSign = HMPNetDataSignTool.getSign(request, signKey);
        if (!(sign.equals(checkSign)))
        {
            CarparkUdpActionUtil.doSimpleResponse(request, "SIGN_ERROR", "签名错误", signKey);
            return;
        }
        // 检查是否是服务端
        if (local_Host.getHost_use() != 2 && local_Host.getHost_use() != 3)
        {// 如果本机不是服务器，则拒绝访问
            CarparkUdpActionUtil.doSimpleResponse(request, "PERMISSION_ERROR", "本机不是停车场服务器，拒绝访问此接口", signKey);
            return;
        }
        // 检查源主机编号srcHostNo
        String srcHostNo = request.getHeaderValue("srcHostNo");
        if (srcHostNo == null || srcHostNo.length() == 0)
        {
            CarparkUdpActionUtil.doSimpleResponse(request, "PARAM_ERROR", "缺少参数：srcHostNo", signKey);
            return;
        }
        String destHostNo = request.getHeaderValue("destHostNo");
        if (destHostNo == null || destHostNo.length() == 0)
        {
            CarparkUdpActionUtil.doSimpleResponse(request, "PARAM_ERROR", "缺少参数：destHostNo", signKey);
            return;
        }
        if (!(destHostNo.equals(localHost)))
        {
            CarparkUdpActionUtil.doSimpleResponse(request, "ROUTE_ERROR", "目标主机编号错误", signKey);
            return;
        }
        // 判断srcHostNo客户端是否存在于系统中
        CarparkHost clientHost = null;
        Map<String, CarparkHost> hmap = ServiceUtil.getServiceContext().getDBConfigCache().getHostsMap();
        if (hmap != null)
        {
            clientHost = hmap.get(srcHostNo);
        }
        if (clientHost == null)
        {
            CarparkUdpActionUtil.doSimpleResponse(request, "PERMISSION_ERROR", "主机不存在,主机编号无效", signKey);
            return;
        }
        // Since destHostNo already equals the local host number here, this rejects a caller that
        // uses the server's own host number.
        if (srcHostNo.equals(destHostNo))
        {
            CarparkUdpActionUtil.doSimpleResponse(request, "PARAM_ERROR", "源与目标的主机编号不能相同", signKey);
            return;
        }
        // Only the declared data length is checked here, not whether the buffer itself is null.
        if (request.getDataLength() == 0)
        {
            CarparkUdpActionUtil.doSimpleResponse(request, "PARAM_ERROR", "缺少关键参数数据，请检查版本是否错误", signKey);
            return;
        }
        // 解析数据域
        String paramJson = new String(request.getData(), request.getDataOffset(), request.getDataLength(), "UTF-8");

        // Gson maps the body to a Map. Each v_ value must be a JSON string, because a number or
        // object fails the String casts below with ClassCastException. A parse failure here is not
        // caught and propagates out of service.
        Map<?, ?> vmap = GsonBuilder.create().fromJson(paramJson, Map.class);
        String v_org = (String) vmap.get("v_org");
        String v_id = (String) vmap.get("v_id");
        String v_mills = (String) vmap.get("v_mills");
        String v_sign = (String) vmap.get("v_sign");
        String v_ver = (String) vmap.get("v_ver");
        // All five fields must be present and non-empty before any of them is compared.
        if (v_org == null || v_org.length() == 0 || v_id == null || v_id.length() == 0 || v_mills == null
                || v_mills.length() == 0 || v_sign == null || v_sign.length() == 0 || v_ver == null
                || v_ver.length() == 0)
        {
            CarparkUdpActionUtil.doSimpleResponse(request, "PARAM_ERROR", "缺少关键参数，请检查客户端与服务器版本是否一致", signKey);
            return;
        }
        // The organisation id and the licence id, taken from getAuthInfo, must match this server's
        // own values as strings. The version must match exactly.
        if (!(v_org.equals(String.valueOf(ServiceUtil.getServiceContext().getAuthInfo().getOrgId()))))
        {
            CarparkUdpActionUtil.doSimpleResponse(request, "PARAM_ERROR", "连接被拒绝，应用主体不一致！请检查应用授权证书", signKey);
            return;
        }
        if (!(v_id.equals(String.valueOf(ServiceUtil.getServiceContext().getAuthInfo().getG()))))
        {
            CarparkUdpActionUtil.doSimpleResponse(request, "PARAM_ERROR", "连接被拒绝，应用证书不一致！请检查应用授权证书", signKey);
            return;
        }
        if (!(v_ver.equals(ServiceUtil.getServiceContext().getVersion())))
        {
            CarparkUdpActionUtil.doSimpleResponse(request, "PARAM_ERROR",
                    "连接被拒绝， 客户端版本与服务器版本不一致，服务器版本：" + ServiceUtil.getServiceContext().getVersion(), signKey);
            return;
        }
        // 比较数据
        String sign1 = CryptoUtil
                .MD5Encode(v_org + "&" + v_id + "&" + v_mills + "&" + v_ver + "&" + ServiceUtil.getServiceContext().getAuthInfo().getL());
        // The expected digest is the MD5 of v_org, v_id, v_mills and v_ver joined with "&",
        // followed by "&" and getL() from this server's auth info. With v_org "12", v_id "34",
        // v_mills "1000" and v_ver "2.0", the input starts "12&34&1000&2.0&". v_mills enters only
        // this digest.
        if (!(sign1.equals(v_sign)))
        {
            CarparkUdpActionUtil.doSimpleResponse(request, "PARAM_ERROR", "连接被拒绝，数据签名错误！请检查应用授权证书", signKey);
            return;
        }
        // 更新客户端信息
        CarparkUdpClientManager.getInstance().updateClient(srcHostNo, request);

        // 查询所有基础信息：
        CommonDaoService commonDaoService = (CommonDaoService) ServiceUtil.getServiceContext()
                .getService(CommonDaoService.class);
        BasicConfigVo vo = new BasicConfigVo();

        // An empty SearchParam selects every row, so the caller receives all hosts, roles and
        // users. Only the carpark is filtered, by this server's carpark id.
        List<CarparkHost> hostList = commonDaoService.selectList(new SearchParam(), CarparkHost.class, null);
        Carpark carpark = commonDaoService
                .selectOne(new SearchParam().addEQ("id", ServiceUtil.getServiceContext().getCarparkId()), Carpark.class);
        List<CarparkRole> roleList = commonDaoService.selectList(new SearchParam(), CarparkRole.class, null);
        List<CarparkUser> userList = commonDaoService.selectList(new SearchParam(), CarparkUser.class, null);

        vo.setCarpark(carpark);
        vo.setHostList(hostList);
        vo.setRoleList(roleList);
        vo.setUserList(userList);
        // Serialised to JSON in UTF-8 and signed with the LAN key in the same way as the heartbeat
        // reply.
        String jsonStr = GsonBuilder.create().toJson(vo);
        byte[] jspmData = jsonStr.getBytes("UTF-8");
        ResponseSender sender = CarparkUdpActionUtil.createBasicResponse(request, "SUCCESS", "SUCCESS");
        sender.setSendData(jspmData);
        sender.setHeader("sign", HMPNetDataSignTool.getSign(sender, signKey));
        sender.doResponse(null, null);
    }

    /**
     * Registers a client's address with CarparkUdpClientManager after signature and routing
     * checks. It checks neither this host's role nor the caller's role, and it reads no body.
     */
    private void handshake(Receiver request) throws Exception
    {
        // 处理握手请求，将客户端信息添加到CarparkUdpClientManager中
        String localHost = ServiceUtil.getServiceContext().getLocalHostNo();
        // 检查是否合法签名
        String signKey = ServiceUtil.getServiceContext().getCarpark().getLan_sign_key();
        String sign = request.getHeaderValue("sign");
        if (sign == null || sign.length() == 0)
        {
            CarparkUdpActionUtil.doSimpleResponse(request, "PARAM_ERROR", "缺少参数：sign", signKey);
            return;
        }
        String checkSign = HMPNetDataSignTool.getSign(request, signKey);
        if (!(sign.equals(checkSign)))
        {
            CarparkUdpActionUtil.doSimpleResponse(request, "SIGN_ERROR", "签名错误", signKey);
            return;
        }
        // 检查源主机编号srcHostNo
        String srcHostNo = request.getHeaderValue("srcHostNo");
        if (srcHostNo == null || srcHostNo.length() == 0)
        {
            CarparkUdpActionUtil.doSimpleResponse(request, "PARAM_ERROR", "缺少参数：srcHostNo", signKey);
            return;
        }
        String destHostNo = request.getHeaderValue("destHostNo");
        if (destHostNo == null || destHostNo.length() == 0)
        {
            CarparkUdpActionUtil.doSimpleResponse(request, "PARAM_ERROR", "缺少参数：destHostNo", signKey);
            return;
        }
        if (!(destHostNo.equals(localHost)))
        {
            CarparkUdpActionUtil.doSimpleResponse(request, "ROUTE_ERROR", "目标主机编号错误", signKey);
            return;
        }
        // 判断srcHostNo客户端是否存在于系统中
        CarparkHost clientHost = null;
        Map<String, CarparkHost> hmap = ServiceUtil.getServiceContext().getDBConfigCache().getHostsMap();
        if (hmap != null)
        {
            clientHost = hmap.get(srcHostNo);
        }
        if (clientHost == null)
        {
            CarparkUdpActionUtil.doSimpleResponse(request, "PERMISSION_ERROR", "主机不存在,主机编号无效", signKey);
            return;
        }
        if (srcHostNo.equals(destHostNo))
        {
            CarparkUdpActionUtil.doSimpleResponse(request, "PARAM_ERROR", "源与目标的主机编号不能相同", signKey);
            return;
        }
        // 更新客户端信息
        CarparkUdpClientManager.getInstance().updateClient(srcHostNo, request);
        // The SUCCESS reply is sent only after the client has been recorded.
        CarparkUdpActionUtil.doSimpleResponse(request, "SUCCESS", "SUCCESS", signKey);
    }

}
