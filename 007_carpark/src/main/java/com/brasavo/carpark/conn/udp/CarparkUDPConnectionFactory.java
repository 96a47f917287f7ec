/*
 * Picks and binds one local UDP port for the carpark host-to-host endpoint and wraps it in a
 * factory for outgoing connections. createInstance first reads an optional port from the service
 * config, then normalises the port range. It tries one random port in the range and, if that
 * fails, scans the range in order. It throws if nothing binds. Each bind uses the same crypto and
 * a 2500 ms ack wait. The createUdpRequestSender overloads then open connections through the bound
 * port and tag each sender with the cloud-proxy route it should use.
 */
package com.brasavo.carpark.conn.udp;

import com.brasavo.carpark.internel.ServiceLog;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.framework.KeyValueEntry;
import com.brasavo.framework.communication.protocol.ConnectionFactory;
import com.brasavo.framework.communication.protocol.RemoteConnection;
import com.brasavo.framework.communication.protocol.RequestSender;
import com.brasavo.framework.communication.protocol.ServiceActionManager;
import com.brasavo.framework.communication.protocol.hmp.HMPActionCrypto;
import com.brasavo.framework.communication.udp.UDPEndpoint;
import com.brasavo.framework.communication.udp.UDPRemoteConnectionFactory;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Random;
import java.util.Set;

public class CarparkUDPConnectionFactory implements ConnectionFactory {
    /**
     * Endpoint name passed to every bind attempt, whether random or sequential.
     */
    private static final String acceptName = "CARPARK_HOSTTOHOST_EP";
    private UDPRemoteConnectionFactory factory;
    private int acceptPort;

    private CarparkUDPConnectionFactory(UDPRemoteConnectionFactory fac,int port) {
        this.factory = fac;
        this.acceptPort = port;
    }
    /**
     * Config key for a fixed port; when it holds a valid value it overrides beginPort and length.
     */
    public static final String CONFIG_UDP_CARPARK_PORT="accept.udp.carpark.port";

    public static CarparkUDPConnectionFactory createInstance(
            final UDPEndpoint udpEndpoint, final ServiceActionManager actionManager,
            int beginPort,int length, Set<Integer> notBindPorts) throws IOException {

        // beginPort，结束端口为：beginPort+length
        String portText=ServiceUtil.getServiceContext().getConfig().getProperty(CONFIG_UDP_CARPARK_PORT,"").trim();
        int configPort=-1;
        if(portText!=null&&portText.length()>0){
            try{
                // Any text that does not parse as an int leaves configPort at -1, which means no
                // fixed port.
                configPort=Integer.parseInt(portText);
            }catch (Exception ex){
                configPort=-1;
            }
        }
        // For example, a config value of "5000" gives beginPort 5000 and length 1, so only port
        // 5000 is tried, in the range [5000,5001).
        if(configPort>0&&configPort<=65535){ // 配置了有效端口就使用当前配置端口，没有设置不进入此处逻辑就使用默认值
            beginPort=configPort;
            length=1; // 就监测使用设置的端口
        }

        // A zero or negative length would leave an empty range, so at least one port is always
        // checked.
        if(length<1){
            length=1;
        }
        // Non-positive starts fall back to 3001, and starts above 65535 are capped so the range
        // stays within valid UDP ports.
        if(beginPort<=0){
            beginPort=3001;
        }else if(beginPort>65535){
            beginPort=65535;
        }

        // end is exclusive, so capping it at 65536 keeps 65535 as the highest port that can be
        // tried.
        int end = beginPort + length;
        if (end > 65536) {
            end = 65536;
        }

        final String configSecret = "UDP_CONFIG_SECRET_PLACEHOLDER";
        // A single crypto instance is shared by whichever config ends up bound.
        HMPActionCrypto crypto = new CarparkUdpActionCrypto();

        IOException lastex = null;

        int successPort = 0;
        if(beginPort != end && beginPort < end) {
            // 随机使用一个端口，如果失败就使用 beginPort
            int randomPort = -1;
            Random r=new Random();
            // Makes up to 100 draws and skips any port listed in notBindPorts; if every draw is
            // excluded, randomPort stays -1 and the random step is skipped.
            for (int i = 0; i < 100; i++) {
                // getRand includes both bounds, so with beginPort 3001 and length 10 (end 3011) it
                // returns 3002 to 3011. The check below then drops 3011, so a random bind lands in
                // 3002..3010 and never on beginPort. With length 1 the only candidate equals end,
                // so the random step never binds.
                int randomCandidate=getRand(beginPort + 1, end,r);
                if (notBindPorts == null || !notBindPorts.contains(randomCandidate)) { // 不过滤的端口取出一个
                    randomPort = randomCandidate;
                    break;
                }
            }
            if (randomPort > 0 && randomPort > beginPort && randomPort < end) {
                try {
                    CarparkUdpConfig config = new CarparkUdpConfig(acceptName, randomPort,
                            actionManager, crypto, configSecret);
                    config.setWaitAckTimeMills(2500);
                    udpEndpoint.bind(config);
                    successPort = randomPort;
                } catch (IOException ex) {
                    // Resetting to 0 sends control into the sequential scan, which starts at
                    // beginPort.
                    successPort = 0;
                    String message = "随机端口:" + randomPort + "不可用，这将尝试使用端口:" + beginPort;
                    ServiceLog.getLog().warn(message);
                }
            }
        }

        if(successPort==0) {
            // Walks the range in ascending order and stops at the first port that binds.
            for (int port = beginPort; port < end; port++) {
                try {
                    if (notBindPorts != null && notBindPorts.contains(port)) { // 如果包含此端口就不使用
                        // An excluded port still counts as a failure, so a single excluded port is
                        // what gets reported at the end.
                        lastex = new IOException("端口:" + port + " 被设置成不能被绑定");
                        continue;
                    }
                    CarparkUdpConfig config = new CarparkUdpConfig(acceptName, port,
                            actionManager, crypto, configSecret);
                    config.setWaitAckTimeMills(2500);
                    udpEndpoint.bind(config);
                    successPort = port;
                    break;
                } catch (IOException ex) {
                    lastex=ex;
                    String message = "端口:" + port + "不可用";
                    // The log message names the next port to try. On the last port it gives the
                    // bind error for a one-port range, or the whole range otherwise.
                    if (port != end - 1) {
                        message += ", 这将尝试使用端口:" + (port + 1);
                    } else {
                        if (length == 1) {
                            message += ", 原因：" + ex.getMessage();
                        } else {
                            message += ", 无可用端口可用,检测范围：[" + beginPort + "," + end + ")";
                        }
                    }
                    ServiceLog.getLog().warn(message);
                }
            }
        }

        if(successPort==0){
            if(lastex==null) {
                throw new IOException("无可用端口可用,检测范围：["+beginPort+","+end+")");
            }else{
                // For a one-port range the caller gets the real cause (a bind error or an
                // exclusion); for a wider range it gets a summary of the range that was checked.
                if(length==1){
                    throw lastex;
                }else{
                    throw new IOException("无可用端口可用,检测范围：["+beginPort+","+end+")");
                }
            }
        }

        // Outgoing connections go through the port that actually bound, not through beginPort.
        UDPRemoteConnectionFactory remoteFactory = new UDPRemoteConnectionFactory(successPort, udpEndpoint);

        return new CarparkUDPConnectionFactory(remoteFactory,successPort);
    }

    /**
     * Returns a value between begin and end inclusive, in either order, with negative bounds
     * raised to 0. For example, begin 3002 and end 3011 give len 10 and a result of 3002 plus
     * 0..9.
     */
    private static int getRand(int begin,int end,Random r) {
        if (begin < 0) {
            begin = 0;
        }
        if (end < 0) {
            end = 0;
        }
        int len = 1;
        if (end > begin) {
            len = end - begin + 1;
        } else if (end < begin) {
            len = begin - end + 1;
        } else {
            return begin;
        }

        if (len <= 1) {
            return begin;
        }

        int hash = Math.abs(r.nextInt());

        return begin + hash % len;
    }

    /**
     * Returns the port that createInstance actually bound.
     */
    public int getAcceport() {
        return acceptPort;
    }

    @Override
    public RemoteConnection createConnection(SocketAddress address) throws IOException {
        return this.factory.createConnection(address);
    }

    public RemoteConnection createUdpConnection(SocketAddress address) throws IOException {
        return  createConnection(address);
    }

    /**
     * 创建到连接Server端的连接
     */
    public RequestSender createUdpRequestSender(CarparkUdpConnSession connSession) throws IOException {
        // Exactly one routing attribute is set: the cloud address and token as a KeyValueEntry
        // when both are present and the token is non-empty, otherwise NO_CLOUD_PROXY.
        RemoteConnection conn=createUdpConnection(connSession.getCarparkServerAddress());
        RequestSender sender=conn.createRequest();
        if(connSession.isUseCloudProxy()){
            InetSocketAddress cloudAddress=connSession.getCloudSocketAddress();
            byte[] porxyToken=connSession.getProxyToken();
            if(cloudAddress!=null&&porxyToken!=null&&porxyToken.length>0){
                sender.setAttribute("USE_CLOUD_PROXY_ENTRY",new KeyValueEntry(cloudAddress,porxyToken));
            }else{
                sender.setAttribute("NO_CLOUD_PROXY",Boolean.TRUE);
            }
        }else{
            sender.setAttribute("NO_CLOUD_PROXY",Boolean.TRUE);
        }
        return sender;
    }

    /**
     * 客户端存起网关地址，对方需要使用时就直接用
     */
    public RequestSender createUdpRequestSender(CarparkUdpClient client) throws IOException {
        // Targets the address stored by the client registry, and applies the same rule for
        // choosing between cloud proxy and direct sending as the server overload.
        RemoteConnection conn=createUdpConnection(client.getClientAddress());
        RequestSender sender=conn.createRequest();
        if(client.isUseCloudProxy()){
            InetSocketAddress cloudAddress=client.getCloudSocketAddress();
            byte[] porxyToken=client.getProxyToken();
            if(cloudAddress!=null&&porxyToken!=null&&porxyToken.length>0){
                sender.setAttribute("USE_CLOUD_PROXY_ENTRY",new KeyValueEntry(cloudAddress,porxyToken));
            }else{
                sender.setAttribute("NO_CLOUD_PROXY",Boolean.TRUE);
            }
        }else{
            sender.setAttribute("NO_CLOUD_PROXY",Boolean.TRUE);
        }
        return sender;
    }

}
