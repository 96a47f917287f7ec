/*
 * Opens UDP peer-to-peer sessions to another peer, using a cloud server to broker them. `connect`
 * asks the cloud for the peer's address, port or ports, session id and RSA public key. It then
 * punches holes to each candidate address with `doDigHole`/`doDigHole0`, runs the op 1 handshake
 * in `doHandshake` with the first address that acknowledges, and confirms with op 2 in
 * `doHandshakeFinish` before registering the session. `reverseConnect` instead asks the cloud to
 * have the peer connect back, and waits for a callback held in the timeout pool. One
 * `OperationFutureHandler` travels through every stage; each stage returns early once it is done,
 * and each failure ends in `setException`.
 */
package com.brasavo.carpark.p2p;

import com.google.gson.reflect.TypeToken;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.framework.CryptoUtil;
import com.brasavo.framework.GsonBuilder;
import com.brasavo.framework.LogUtil;
import com.brasavo.framework.ObjectCreateCallback;
import com.brasavo.framework.OperationFuture;
import com.brasavo.framework.OperationFutureHandler;
import com.brasavo.framework.RandomStringGenerator;
import com.brasavo.framework.SymmetricCrypto;
import com.brasavo.framework.TimeoutObjectPool;
import com.brasavo.framework.communication.protocol.ActionMapping;
import com.brasavo.framework.communication.protocol.PlainCryptoFactory;
import com.brasavo.framework.communication.protocol.ReceiveCallback;
import com.brasavo.framework.communication.protocol.Receiver;
import com.brasavo.framework.communication.protocol.RemoteConnection;
import com.brasavo.framework.communication.protocol.RequestSender;
import com.brasavo.framework.communication.protocol.SendCallback;
import com.brasavo.framework.p2p.DefaultP2pConnSession;
import com.brasavo.framework.p2p.P2pAcceptUseKey;
import com.brasavo.framework.p2p.P2pConnCloudEntry;
import com.brasavo.framework.p2p.P2pConnSession;
import com.brasavo.framework.p2p.P2pContextUtil;
import com.brasavo.framework.p2p.P2pSessionId;
import com.brasavo.framework.p2p.WaitReverseConnectSessionKey;
import com.brasavo.framework.p2p.action.P2pDigHoleAction;
import com.brasavo.framework.p2p.action.P2pHandshakeAction;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.security.Key;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Holds only static methods and no fields, so all state for one attempt travels in parameters, in
 * the shared future and, during hole punching, in a `DigHoleEntry`.
 */
public class P2pPeerConnector {

  /**
   * Returns a future at once and never throws to the caller: bad arguments or a missing cloud link
   * fail it before any network work. A SUCCESS reply from the cloud only acknowledges the request.
   * The session itself is delivered through the callback stored under `waitKey`, and the 15-second
   * pool timeout fails the future if nothing arrives.
   */
  public static OperationFuture<P2pConnSession> reverseConnect(String peerId, String peerName) {
    final OperationFutureHandler<P2pConnSession> connectHander =
        ServiceUtil.getServiceContext().createOperationFuture();
    try {
      // A null id and an empty id are treated alike; the future fails with a
      // `NullPointerException` instead of one being thrown.
      if (peerId == null || peerId.length() == 0 || peerName == null || peerName.length() == 0) {
        connectHander.setException(new NullPointerException("连接参数为空"));
        return connectHander;
      }

      // Each link of the chain is tested in turn, so a missing context, cloud context or
      // connection yields a failed future rather than an exception inside the chain.
      if (ServiceUtil.getServiceContext() == null
          || ServiceUtil.getServiceContext().getCloudContext() == null
          || ServiceUtil.getServiceContext().getCloudContext().getCarparkCloudConnection() == null) {
        connectHander.setException(new IOException("云端未连接, 或缺少连接服务器地址!"));
        return connectHander;
      }
      // An existing cloud connection that is currently down is reported with its own message.
      boolean cloudConnected =
          ServiceUtil.getServiceContext().getCloudContext().getCarparkCloudConnection()
              .isConnected();
      if (cloudConnected == false) {
        connectHander.setException(new IOException("云端未连接!"));
        return connectHander;
      }

      // Built from the cloud connection's domain string; the entry supplies the cloud host, its
      // UDP port and the action name used for the request.
      P2pConnCloudEntry entry =
          new P2pConnCloudEntry(ServiceUtil.getServiceContext().getCloudContext()
              .getCarparkCloudConnection().getConnectCloudDomin());

      // An empty cloud address fails the future with the same message as a missing connection.
      if (entry == null || entry.getCloudAddress() == null || entry.getCloudAddress().length() == 0) {
        connectHander.setException(new IOException("云端未连接, 或缺少连接服务器地址!"));
        return connectHander;
      }

      final InetSocketAddress cloudAddress =
          new InetSocketAddress(entry.getCloudAddress(), entry.getCloudUdpPort());

      // Creates a UDP connection to the cloud through the same factory whose accept port is
      // advertised below.
      final RemoteConnection conn =
          P2pContextUtil.getContext().getP2PUDPConnectionFactory().createConnection(cloudAddress);
      final RequestSender requetSender = conn.createRequest();


      final String localPeerId = P2pContextUtil.getContext().getLocalHost().getAppId();
      final String localPeerName = P2pContextUtil.getContext().getLocalHost().getAppName();

      // Header keys are the short wire names: `cd`/`cn` name the target peer, `ad`/`an` name this
      // host, and `as` carries the local accept port from the factory.
      requetSender.setRequestActionName(entry.getActionName());
      requetSender.setHeader("op", "reverseConnect");
      requetSender.setHeader("cd", peerId);
      requetSender.setHeader("cn", peerName);
      requetSender.setHeader("ad", localPeerId);
      requetSender.setHeader("an", localPeerName);
      requetSender.setHeader(
          "as",
          String.valueOf(P2pContextUtil.getContext().getP2PUDPConnectionFactory()
              .getAcceport()));
      // Sequence number, a dash, then 16 random characters; a sequence value of 42, for instance,
      // gives "42-" followed by the random part. The value is sent as `gd` and also stored in
      // `waitKey` next to both peers' ids and names, so two reverse connects to the same peer
      // still differ in this value.
      String uniqId =
          new StringBuilder(String.valueOf(ServiceUtil.getServiceContext().createLongSeq()))
              .append("-")
              .append(RandomStringGenerator.getDefaultInstance().getNewString(16)).toString();
      requetSender.setHeader("gd", uniqId);
      final WaitReverseConnectSessionKey waitKey =
          new WaitReverseConnectSessionKey(peerId, peerName, localPeerId, localPeerName, uniqId);
      // Every path through the callback first removes `waitKey`, so the pool's 15-second timeout
      // no longer fires for a wait that has ended.
      ObjectCreateCallback<P2pConnSession> callback = new ObjectCreateCallback<P2pConnSession>() {

        @Override
        public void onException(Throwable ex) {
          P2pContextUtil.getContext().getTimeoutObjectPool().removeObject(waitKey);
          connectHander.setException(ex);
        }

        @Override
        public void createSuccess(P2pConnSession e) {
          P2pContextUtil.getContext().getTimeoutObjectPool().removeObject(waitKey);
          // The future may already be finished by the timeout, a cloud error or a cancel, or may
          // hold another session. In those cases the new session is not handed out and is closed
          // here.
          if (connectHander.isDone()) {
            if (connectHander.isCancelled() || connectHander.getException() != null
                || connectHander.getResult() != e) {
              e.close();
            }
          } else {
            // `setResult` and the checks after it are separate steps, so the state is read again
            // to see whether this session is really the stored result.
            connectHander.setResult(e);

            if (!connectHander.isCancelled() && connectHander.getException() == null
                && connectHander.getResult() == e) {
              // 放行ispunch
              P2pSessionId sessionKey =
                  new P2pSessionId((InetSocketAddress) e.getRemoteAddress(), e.getSessionId(),
                      ((InetSocketAddress) e.getLocalAddress()).getPort());
              P2pContextUtil.getContext().getTimeoutObjectPool()
                  .removeObject(new P2pAcceptUseKey(sessionKey));

            } else {
              // 忽略, 关闭session
              e.close();
            }
          }
        }

      };

      // Each attempt waits 1000 ms for an ack, for up to 5 attempts. The request is marked for
      // cloud handling and encrypted with the cloud transfer crypto instead of being sent plain.
      requetSender.setAttribute("send.wait.ack.timeout", 1000L);
      requetSender.setAttribute("send.attempt.times", 5);
      requetSender.setAttribute("CLOUD_ACTION_HANDLE", Boolean.TRUE);
      requetSender.setAttribute("ACTION_SEND_ENCRYPT_CRYPTO",
          P2pContextUtil.getContext().getCloudConnectTransferCrypto());


      // Registered before `doRequest` so the wait already exists when the request goes out; if
      // `doRequest` throws, the inner catch removes it again. The 15 s limit spans the whole
      // reverse connection, while the 7 s receive wait below covers only the cloud's reply.
      P2pContextUtil.getContext().getTimeoutObjectPool()
          .addObject(waitKey, callback, new TimeoutObjectPool.TimeoutCallback() {

            @Override
            public void onTimeout(Object key, Object value) throws Exception {
              // The timeout only fails a future that nothing else has finished yet.
              if (connectHander.isDone() == false) {
                connectHander.setException(new ConnectException("connect timeout!"));
              }
            }
          }, 15L, TimeUnit.SECONDS);

      // This inner try exists only to drop `waitKey` when sending throws. It then rethrows, so the
      // outer catch logs the error and fails the future.
      try {
        requetSender.doRequest(new SendCallback() {

          // Called when no ack came back after all attempts; the wait is removed and the future
          // fails with the cause attached.
          @Override
          public void onException(Throwable exception) {
            LogUtil.getLog().warn(
                new StringBuilder(
                    "创建p2p连接异常！请求云端建立连接失败 , 云端无ACK响应! ").append(
                    entry.getCloudAddress()).append(":").append(entry.getCloudUdpPort())
                    .append(", ").append(exception.getMessage()).toString());
            P2pContextUtil.getContext().getTimeoutObjectPool().removeObject(waitKey);
            connectHander.setException(new IOException("创建p2p连接异常！请求云端建立连接发送异常",
                exception));
          }

          @Override
          public void onCompleted() {}
        }, new ReceiveCallback() {

          // Fires when no reply arrives within the 7 s returned by `getWaitTimeoutMills`.
          @Override
          public void onWaitTimeout() throws Exception {
            LogUtil.getLog().warn(
                new StringBuilder(
                    "创建p2p连接异常！请求云端建立连接失败 ,等待超时! ").append(entry.getCloudAddress()).append(
                    ":").append(entry.getCloudUdpPort()).toString());

            P2pContextUtil.getContext().getTimeoutObjectPool().removeObject(waitKey);
            connectHander.setException(new IOException("创建p2p连接异常！请求云端建立连接超时"));
          }

          @Override
          public long getWaitTimeoutMills() {
            return 7 * 1000L;
          }

          @Override
          public void doReceiver(Receiver receiver, int sendId) throws Exception {

            // On SUCCESS nothing happens here: the wait stays registered and the future stays open
            // until the callback runs or the pool times out. Any other result is logged with the
            // cloud's `msg` and fails the future.
            String result = receiver.getHeaderValue("result");

            if ("SUCCESS".equals(result)) {

            } else {
              String msg = receiver.getHeaderValue("msg");
              LogUtil.getLog().warn(
                  new StringBuilder("连接").append(peerName).append(":").append(peerId).append(", 失败! ")
                      .append(msg).toString());
              P2pContextUtil.getContext().getTimeoutObjectPool().removeObject(waitKey);
              connectHander.setException(new IOException("连接失败! code: " + result + ", msg:"
                  + msg));
            }

          }

        });
      } catch (Throwable ex) {
        P2pContextUtil.getContext().getTimeoutObjectPool().removeObject(waitKey);
        throw ex;
      }
    } catch (Throwable ex) {

      // Also receives the exception rethrown by the inner catch. The original exception becomes
      // the cause of the `IOException`.
      LogUtil.getLog().warn(
          new StringBuilder("创建p2p连接异常！请求云端建立连接失败, ").append(peerName).append(":")
              .append(peerId).append(", ").append(ex.getMessage()).toString());

      connectHander.setException(new IOException("P2P无法连接, 请求云端建立连接失败", ex));
    }
    return connectHander;
  }

  /**
   * Uses the same precondition checks as `reverseConnect`. The cloud is sent both peers' ids and
   * names plus this host's RSA public key, and its reply must echo the ids and carry the peer's
   * address, port and public key. Hole punching then starts from inside the reply handler. No
   * timeout-pool entry is used here: the send failure, the 12 s reply wait or a failed check ends
   * the attempt.
   */
  public static OperationFuture<P2pConnSession> connect(String peerId, String peerName) {
    final OperationFutureHandler<P2pConnSession> connectHander =
        ServiceUtil.getServiceContext().createOperationFuture();

    try {
      if (peerId == null || peerId.length() == 0 || peerName == null || peerName.length() == 0) {
        connectHander.setException(new NullPointerException("连接参数为空"));
        return connectHander;
      }

      if (ServiceUtil.getServiceContext() == null
          || ServiceUtil.getServiceContext().getCloudContext() == null
          || ServiceUtil.getServiceContext().getCloudContext().getCarparkCloudConnection() == null) {
        connectHander.setException(new IOException("云端未连接, 或缺少连接服务器地址!"));
        return connectHander;
      }

      boolean cloudConnected =
          ServiceUtil.getServiceContext().getCloudContext().getCarparkCloudConnection()
              .isConnected();
      if (cloudConnected == false) {
        connectHander.setException(new IOException("云端未连接!"));
        return connectHander;
      }
      P2pConnCloudEntry entry =
          new P2pConnCloudEntry(ServiceUtil.getServiceContext().getCloudContext()
              .getCarparkCloudConnection().getConnectCloudDomin());

      if (entry == null || entry.getCloudAddress() == null || entry.getCloudAddress().length() == 0) {
        connectHander.setException(new IOException("云端未连接, 或缺少连接服务器地址!"));
        return connectHander;
      }
      // `getEncoded` on an RSA public key yields its X.509 form. The peer's key comes back in that
      // same form in the reply body and is parsed with `X509EncodedKeySpec`.
      byte[] localPublicKey = P2pContextUtil.getContext().getLocalHost().getRsaPublicKey().getEncoded();

      final InetSocketAddress cloudAddress =
          new InetSocketAddress(entry.getCloudAddress(), entry.getCloudUdpPort());

      final RemoteConnection conn =
          P2pContextUtil.getContext().getP2PUDPConnectionFactory().createConnection(cloudAddress);

      final RequestSender requetSender = conn.createRequest();


      final String localPeerId = P2pContextUtil.getContext().getLocalHost().getAppId();
      final String localPeerName = P2pContextUtil.getContext().getLocalHost().getAppName();

      // `pd`/`pn` name the target and `sd`/`sn` name this host. `sr` carries the local accept
      // port, and `op` comes from the cloud entry rather than being fixed.
      requetSender.setRequestActionName(entry.getActionName());
      requetSender.setHeader("op", entry.getOp());
      requetSender.setHeader("pd", peerId);
      requetSender.setHeader("pn", peerName);
      requetSender.setHeader("sd", localPeerId);
      requetSender.setHeader("sn", localPeerName);
      requetSender.setHeader("sr",
          String.valueOf(P2pContextUtil.getContext().getP2PUDPConnectionFactory()
              .getAcceport()));
      requetSender.setSendData(localPublicKey);
      
      // Same retry and encryption settings as the cloud request in `reverseConnect`.
      requetSender.setAttribute("send.wait.ack.timeout", 1000L);
      requetSender.setAttribute("send.attempt.times", 5);
      requetSender.setAttribute("CLOUD_ACTION_HANDLE", Boolean.TRUE);
      requetSender.setAttribute("ACTION_SEND_ENCRYPT_CRYPTO",
          P2pContextUtil.getContext().getCloudConnectTransferCrypto());
      

      // Failures only fail the future; unlike `reverseConnect`, nothing is registered that would
      // need cleaning up.
      requetSender.doRequest(new SendCallback() {

        @Override
        public void onException(Throwable exception) {
          connectHander.setException(new IOException("创建p2p连接异常！请求云端建立连接失败", exception));
        }

        @Override
        public void onCompleted() {}
      }, new ReceiveCallback() {

        @Override
        public void onWaitTimeout() throws Exception {
          connectHander.setException(new IOException("创建p2p连接超时, 无应答"));
        }

        @Override
        public long getWaitTimeoutMills() {
          return 12 * 1000L;
        }

        @Override
        public void doReceiver(Receiver receiver, int sendId) throws Exception {

          String result = receiver.getHeaderValue("result");

          if ("SUCCESS".equals(result)) {

            // The cloud-issued session id is required; it later tags every dig-hole and handshake
            // packet.
            String sessionId = receiver.getHeaderValue("se");

            if (sessionId == null || sessionId.length() == 0) {
              connectHander.setException(new IOException("连接失败! 缺少sessionId"));
              return;
            }

            // The `pa`/`pp` headers give the peer's address and port, and `pd`/`pn` and `sd`/`sn`
            // are echoes of the request. `sa`/`sp` are read and passed through to `doDigHole`.
            String remoteAddress = receiver.getHeaderValue("pa");
            String remoteUdpP2pPort = receiver.getHeaderValue("pp");
            String remoteHostId = receiver.getHeaderValue("pd");
            String remoteHostName = receiver.getHeaderValue("pn");

            String sd0 = receiver.getHeaderValue("sd");
            String sn0 = receiver.getHeaderValue("sn");
            String localNetAddress = receiver.getHeaderValue("sa");
            String localNetUdpPort = receiver.getHeaderValue("sp");

            // All four echoes must equal what was sent. A missing header fails too, because
            // `equals(null)` is false.
            if (!peerId.equals(remoteHostId)) {
              connectHander.setException(new IOException("连接失败! peerId不一致"));
              return;
            }
            if (!peerName.equals(remoteHostName)) {
              connectHander.setException(new IOException("连接失败! peerName不一致"));
              return;
            }
            if (!localPeerId.equals(sd0)) {
              connectHander.setException(new IOException("连接失败! localPeerId不一致"));
              return;
            }
            if (!localPeerName.equals(sn0)) {
              connectHander.setException(new IOException("连接失败! localPeerName不一致"));
              return;
            }

            if (remoteAddress == null || remoteAddress.length() == 0) {
              connectHander.setException(new IOException("连接失败! 未知远端网络地址"));
              return;
            }
            if (remoteUdpP2pPort == null || remoteUdpP2pPort.length() == 0) {
              connectHander.setException(new IOException("连接失败! 未知远端网络主机端口"));
              return;
            }
            // The port must parse as an int in the range 1 to 65535; for example, "70000" or "abc"
            // fails with the same message.
            int port = 0;
            try {
              port = Integer.parseInt(remoteUdpP2pPort);
            } catch (Exception ex) {
              connectHander.setException(new IOException("连接失败! 远端网络主机端口错误"));
              return;
            }

            if (port <= 0 || port > 0xFFFF) {
              connectHander.setException(new IOException("连接失败! 远端网络主机端口错误"));
              return;
            }

            InetSocketAddress destSocektAddress = null;

            // Any exception while building the address fails the future with the port-error
            // message.
            try {
              destSocektAddress = new InetSocketAddress(remoteAddress, port);
            } catch (Exception ex) {
              connectHander.setException(new IOException("连接失败! 远端网络主机端口错误"));
              return;
            }

            // The reply body must be non-empty, because it holds the peer's public key.
            if (receiver.getData() == null ||receiver.getData().length==0|| receiver.getDataLength() <= 0) {
              connectHander.setException(new IOException("连接失败! 公钥未返回"));
              return;
            }

            // The optional `pr` header names a second port on the same address. It is used only if
            // it lies strictly between 0 and 65535 and differs from `pp`: for example, `pp` 50000
            // with `pr` 50001 gives two targets, while `pr` 50000 gives one. An unparsable `pr` is
            // ignored.
            InetSocketAddress destAddress2 = null;

            try {
              String pr = receiver.getHeaderValue("pr");

              if (pr != null && pr.length() > 0) {
                int h = Integer.parseInt(pr);

                if (h > 0 && h < 0xFFFF && h != port) {
                  destAddress2 =
                      new InetSocketAddress(destSocektAddress.getAddress(), h);

                }
              }
            } catch (Exception ex) {

            }

            // Each address in this array gets its own chain of dig-hole attempts in `doDigHole`.
            InetSocketAddress[] destAddresses = null;
            if (destAddress2 != null) {
              destAddresses =
                  new InetSocketAddress[] {destSocektAddress, destAddress2};
            } else {
              destAddresses = new InetSocketAddress[] {destSocektAddress};
            }
            try {
              final byte[] dataBytes;
              
              // The body is used directly only when it fills the whole array from offset 0.
              // Otherwise just the body's slice is copied out.
              if(receiver.getData().length==receiver.getDataLength() && receiver.getDataOffset()==0){
                dataBytes=receiver.getData();
              }else{
                dataBytes=new byte[receiver.getDataLength()];
                System.arraycopy(receiver.getData(), receiver.getDataOffset(), dataBytes, 0, receiver.getDataLength());
              }
              
              
              // `doDigHole` catches its own exceptions, so this catch mostly reports a key that
              // fails to decode as an X.509 RSA public key.
              X509EncodedKeySpec keySpec =new X509EncodedKeySpec(  dataBytes);    
              KeyFactory factory = KeyFactory.getInstance("RSA");  
              PublicKey publicKey = factory.generatePublic(keySpec);    
              doDigHole(peerId, peerName, sessionId, destAddresses,
                  publicKey, connectHander, localNetAddress, localNetUdpPort);
            } catch (Exception ex) {
              connectHander.setException(new IOException("连接失败! 公钥错误"));
              return;
            }
          } else {
            // A non-SUCCESS reply fails the future with the cloud's result code and `msg`.
            connectHander.setException(new IOException("连接失败! " + result + ": "
                + receiver.getHeaderValue("msg")));
          }
        }

      });

    } catch (Exception ex) {
      // Catches `Exception`, not `Throwable` as `reverseConnect` does, so errors thrown here are
      // not turned into a failed future.
      connectHander.setException(new IOException("P2P无法连接, 请求云端建立连接失败", ex));
    }
    return connectHander;
  }

  /**
   * State shared by the parallel dig-hole chains of one connect attempt. `taskCount` starts at the
   * number of addresses and drops as each chain reports. `finishRun` records that the outcome, a
   * winning address or overall failure, has been decided. All changes happen under this object's
   * lock in `onFinish`.
   */
  private static class DigHoleEntry {
    String peerId;
    String peerName;
    String sessionId;
    PublicKey publicKey;
    OperationFutureHandler<P2pConnSession> connectHander;
    /**
     * Volatile because `doDigHole0` reads it outside the lock to stop retrying once another
     * address has won.
     */
    volatile boolean finishRun = false;
    volatile int taskCount;
    /**
     * Collects failure messages from chains that fail while others are still running; it is
     * created lazily on the first such failure.
     */
    List<String> errMessageList;

    /**
     * Decides under the lock and acts after releasing it, so the handshake's network call does not
     * hold the monitor. With two addresses, for example: if the first fails, `taskCount` becomes 1
     * and its message is kept; if the second then succeeds, the handshake uses the second address.
     * If both fail, the second failure sees `taskCount` 0 and fails the future.
     */
    public void onFinish(InetSocketAddress destSocektAddress, boolean success,
        Throwable exception) {
      boolean runSucess = false;
      boolean runError = false;

      synchronized (this) {
        taskCount--;
        // Returns only after decrementing, so the count stays right even for chains finishing
        // after the outcome is decided.
        if (this.finishRun) {
          return;
        }
        if (connectHander.isDone()) {
          return;
        }

        // The first success wins; any later success finds `finishRun` set and returns.
        if (success) {
          finishRun = true;
          runSucess = true;
        } else {

          String mesg =
              new StringBuilder("创建p2p连接异常！尝试对 ").append(peerName).append(":").append(
                  peerId).append(", remoteAddress: ").append(destSocektAddress)
                  .append("进行P2P穿透失败: ")
                  .append(exception == null ? "" : exception.getMessage()).toString();

          if (taskCount <= 0) {
            finishRun = true;
            runError = true;
          } else {
            if (errMessageList == null) {
              errMessageList = new LinkedList<String>();
            }
            errMessageList.add(mesg);
          }
        }
      }
      if (runSucess) {
        // 继续进行handleShake
        doHandshake(peerId, peerName, sessionId, destSocektAddress,
            publicKey, connectHander);

      } else if (runError) {
        connectHander.setException(new IOException("P2P无法连接, 对方无响应"));
      }
    }
  };

  /**
   * Rejects an empty address list, which the catch turns into a failed future. It does nothing if
   * the future is already finished. Otherwise it starts one chain of up to 6 sends per address,
   * all sharing one `DigHoleEntry`.
   */
  protected static void doDigHole(final String peerId, final String peerName,
      final String sessionId, final InetSocketAddress[] destSocektAddresses,
      final PublicKey publicKey, final OperationFutureHandler<P2pConnSession> connectHander,
      String localNetAddress, String localNetUdpPort) {
    try {

      if (destSocektAddresses == null || destSocektAddresses.length == 0) {
        throw new NullPointerException("destSocektAddresses is empty!");
      }

      if (connectHander.isDone()) {
        return;
      }

      final DigHoleEntry entry = new DigHoleEntry();

      entry.peerId = peerId;
      entry.peerName = peerName;
      entry.sessionId = sessionId;
      entry.publicKey = publicKey;
      entry.connectHander = connectHander;
      // This must be set before any chain starts, since a chain can fail synchronously and call
      // `onFinish` inside the loop.
      entry.taskCount = destSocektAddresses.length;

      for (InetSocketAddress destSocektAddress : destSocektAddresses) {
        doDigHole0(entry, destSocektAddress, 6);
      }

    } catch (Exception ex) {
      connectHander.setException(new IOException("P2P无法连接, P2P穿透失败", ex));
    }
  }

  /**
   * Sends one dig-hole request with a single attempt and a 1000 ms ack wait, and passes no receive
   * callback, so only the ack matters. An ack reports success. A send failure retries with
   * `sendTimes - 1`, and the failure is reported only when the count runs out: starting from 6, up
   * to six requests go out before `onFinish` sees a failure.
   */
  protected static void doDigHole0(final DigHoleEntry entry,
      final InetSocketAddress destSocektAddress, final int sendTimes) {
    try {
      if (sendTimes <= 0) {
        return;
      }

      // The action name is the first value of the `ActionMapping` annotation on
      // `P2pDigHoleAction`. If the annotation is absent, the resulting exception is caught below
      // and counts as a failed address.
      String p2pDigHoleActionName =
          P2pDigHoleAction.class.getAnnotation(ActionMapping.class).value()[0];


      RemoteConnection conn =
          P2pContextUtil.getContext().getP2PUDPConnectionFactory().createConnection(destSocektAddress);
      RequestSender requetSender = conn.createRequest();

      requetSender.setRequestActionName(p2pDigHoleActionName);
      requetSender.setHeader("a", "1");
      // The cloud-issued session id is attached to the packet, and the send uses
      // `PlainCryptoFactory` instead of the cloud transfer crypto used for cloud requests.
      requetSender.setAttribute("transfer.session.id", entry.sessionId);
      requetSender.setAttribute("send.wait.ack.timeout", 1000L);
      requetSender.setAttribute("send.attempt.times", 1);
      requetSender.setAttribute("NO_CLOUD_PROXY", Boolean.TRUE);
      requetSender.setAttribute("ACTION_SEND_ENCRYPT_CRYPTO",
          PlainCryptoFactory.getInstance());

      requetSender.doRequest(new SendCallback() {

        @Override
        public void onException(Throwable exception) {

          // Retries stop once the future is finished or another address has won, so a late failure
          // does not start more sends.
          if (entry.connectHander.isDone()) {
            return;
          }
          int a = sendTimes - 1;
          if (a > 0) {
            if (entry.finishRun) {
              return;
            }
            doDigHole0(entry, destSocektAddress, a);
          } else {
            entry.onFinish(destSocektAddress, false, exception);
          }
        }

        @Override
        public void onCompleted() {
          entry.onFinish(destSocektAddress, true, null);
        }
      }, null);

    } catch (Exception ex) {
      // A synchronous failure counts as this address's final failure, without further retries.
      entry.onFinish(destSocektAddress, false, ex);
    }
  }


  /**
   * Runs the op 1 handshake. The body carries the local transfer key wrapped with the peer's RSA
   * public key. The `p` header holds signed parameters as JSON encrypted with the local transfer
   * crypto. The reply must carry the peer's AES key wrapped with this host's RSA key, plus
   * parameters encrypted under that AES key. On success the verified data becomes a
   * `DefaultP2pConnSession`, which is handed to `doHandshakeFinish`.
   */
  protected static void doHandshake(final String peerId, final String peerName,
      final String sessionId, final InetSocketAddress destSocektAddress,
      final PublicKey publicKey, final OperationFutureHandler<P2pConnSession> connectHander) {
    try {
      if (connectHander.isDone()) {
        return;
      }
      Key key = P2pContextUtil.getContext().getLocalHost().getTransferKey();
      // The peer's public key comes from the cloud reply in `connect`.
      byte[] keyBytes = CryptoUtil.wrapKey(publicKey, key);

      String signKey = P2pContextUtil.getContext().getLocalHost().getSignKey();
      String nonce = RandomStringGenerator.getDefaultInstance().getNewString(32);
      String appId = P2pContextUtil.getContext().getLocalHost().getAppId();
      String localPeerName = P2pContextUtil.getContext().getLocalHost().getAppName();
      Map<String, String> jsonHashMap = new HashMap<String, String>();
      jsonHashMap.put("pd", peerId);
      jsonHashMap.put("pn", peerName);
      jsonHashMap.put("sd", appId);
      jsonHashMap.put("sn", localPeerName);
      // A 32-character random nonce makes each handshake's parameters differ even for the same
      // peers and session.
      jsonHashMap.put("nc", nonce);
      jsonHashMap.put("se", sessionId);
      // `sk` carries the local sign key encrypted with the local transfer crypto. This mirrors the
      // reply, whose `sk` is decrypted with the peer's key and then used to check that reply's
      // signature.
      jsonHashMap.put("sk",
          P2pContextUtil.getContext().getLocalHost().getTransferCrypto()
              .encrypt(signKey));
      // The map is signed under key `s` only after every field is in it, so the signed content is
      // complete. The JSON is built afterwards, so it includes the signature.
      P2pContextUtil.getContext().getLocalHost().setSign(jsonHashMap, signKey, "s");
      String paramJson = GsonBuilder.create().toJson(jsonHashMap);
      String param =
          P2pContextUtil.getContext().getLocalHost().getTransferCrypto().encrypt(paramJson);

      final String p2pHandshakeActionName =
          P2pHandshakeAction.class.getAnnotation(ActionMapping.class).value()[0];
      RemoteConnection conn =
        P2pContextUtil.getContext().getP2PUDPConnectionFactory().createConnection(destSocektAddress);
      RequestSender requetSender = conn.createRequest();
      requetSender.setRequestActionName(p2pHandshakeActionName);
      requetSender.setHeader("p", param);
      // `op` 1 marks the first handshake step; the reply must echo `op` 1, and `doHandshakeFinish`
      // uses 2.
      requetSender.setHeader("op", "1");
      requetSender.setSendData(keyBytes);
      requetSender.setAttribute("NO_CLOUD_PROXY", Boolean.TRUE);
      requetSender.setAttribute("ACTION_SEND_ENCRYPT_CRYPTO",
          PlainCryptoFactory.getInstance());
      requetSender.setAttribute("transfer.session.id", sessionId);

      requetSender.doRequest(new SendCallback() {

        @Override
        public void onException(Throwable exception) {
          connectHander.setException(new IOException("P2P无法连接, 握手无ACK响应"));
        }

        @Override
        public void onCompleted() {}
      }, new ReceiveCallback() {

        @Override
        public void onWaitTimeout() throws Exception {
          connectHander.setException(new IOException("P2P无法连接, 握手无响应"));
        }

        @Override
        public long getWaitTimeoutMills() {
          return 8 * 1000L;
        }

        @Override
        public void doReceiver(Receiver receiver, int sendId) throws Exception {
          // Every check below fails the future with a generic message and returns, so a reply is
          // used only if it passes all of them in this order.
          String result = receiver.getHeaderValue("result");

          if (!"SUCCESS".equals(result)) {
            connectHander.setException(new IOException("P2P无法连接, 握手响应错误"));
            return;
          }
          if (!"1".equals(receiver.getHeaderValue("op"))) {
            connectHander.setException(new IOException("P2P无法连接, 握手响应错误"));
            return;
          }
          String p = receiver.getHeaderValue("p");
          if (p == null || p.length() == 0) {
            connectHander.setException(new IOException("P2P无法连接, 握手响应错误"));
            return;
          }

          if (receiver.getData()==null||receiver.getData().length==0||receiver.getDataLength()==0) {
            connectHander.setException(new IOException("P2P无法连接, 握手响应错误"));
            return;
          }

          final DefaultP2pConnSession connSession;

          try {

            final Key remoteAeskey;

            try {
              // Copies just the body slice before unwrapping. The wrapped key is opened with this
              // host's RSA private key and treated as an AES key.
              byte[] wrappedKey = new byte[receiver.getDataLength()];
              System.arraycopy(receiver.getData(), receiver.getDataOffset(), wrappedKey, 0,
                  receiver.getDataLength());
              remoteAeskey =
                  CryptoUtil.unWrapKey(P2pContextUtil.getContext().getLocalHost()
                      .getRsaPrivateKey(), wrappedKey, "AES");
            } catch (Exception ex) {
              connectHander.setException(new IOException("P2P无法连接, 握手响应错误"));
              return;
            }
            // This crypto, built from the peer's key, decrypts `p` and `sk` here and later
            // encrypts the op 2 message.
            SymmetricCrypto remoteCrypto = new SymmetricCrypto(remoteAeskey);
            Map<String, String> paramMap;
            
            try {
              String json = remoteCrypto.decrypt(p);
              paramMap =
                  GsonBuilder.create().fromJson(json,
                      new TypeToken<Map<String, String>>() {}.getType());
            } catch (Exception ex) {
              connectHander.setException(new IOException("P2P无法连接, 握手响应错误"));
              return;
            }

            // The `result` inside the decrypted parameters must be SUCCESS too, not just the
            // header.
            if (!"SUCCESS".equals(paramMap.get("result"))) {
              connectHander.setException(new IOException("P2P无法连接, 握手失败"));
              return;
            }
            String sk = paramMap.get("sk");
            if (sk == null || sk.length() == 0) {
              connectHander.setException(new IOException("P2P无法连接, 握手失败"));
              return;
            }
            String remoteSignKey;
            try {
              remoteSignKey = remoteCrypto.decrypt(sk);
            } catch (Exception ex) {
              connectHander.setException(new IOException("P2P无法连接, 握手响应错误"));
              return;
            }
            // The signature is checked with the sign key the reply itself carried, which was
            // recovered only through the peer's AES key.
            if (P2pContextUtil.getContext().getLocalHost().checkSign(paramMap, remoteSignKey, "s") == false) {
              connectHander.setException(new IOException("P2P无法连接, 握手失败"));
              return;
            }

            if (!sessionId.equals(paramMap.get("se"))) {
              connectHander.setException(new IOException("P2P无法连接, 握手失败"));
              return;
            }

            // The reply uses the same orientation as the request: `pd`/`pn` name the peer and
            // `sd`/`sn` name this host, so no fields are swapped.
            String rpd = paramMap.get("pd");
            String rpn = paramMap.get("pn");

            String rsd = paramMap.get("sd");
            String rsn = paramMap.get("sn");

            if (!peerId.equals(rpd)) {
              connectHander.setException(new IOException("P2P无法连接, 握手失败"));
              return;
            }
            if (!peerName.equals(rpn)) {
              connectHander.setException(new IOException("P2P无法连接, 握手失败"));
              return;
            }
            if (!appId.equals(rsd)) {
              connectHander.setException(new IOException("P2P无法连接, 握手失败"));
              return;
            }
            if (!localPeerName.equals(rsn)) {
              connectHander.setException(new IOException("P2P无法连接, 握手失败"));
              return;
            }
            // The session stores the peer's sign key and crypto for `doHandshakeFinish`. Its local
            // address is taken from the connection that received the reply.
            connSession = new DefaultP2pConnSession(0, sessionId);
            connSession.setRemotePeerId(peerId);
            connSession.setRemotePeerName(peerName);
            connSession.setLocalPeerId(appId);
            connSession.setLocalPeerName(localPeerName);

            connSession.setRemoteSignKey(remoteSignKey);
            connSession.setRemoteTransferCrypto(remoteCrypto);
            connSession.setRemoteAddress(destSocektAddress);
            connSession.setLocalAddress(receiver.getLocalAddress());


          } catch (Exception ex) {
            connectHander.setException(new IOException("P2P无法连接, 握手失败"));
            return;
          }

          // Called outside the try, so failures inside `doHandshakeFinish` are handled by its own
          // catch rather than reported here as a handshake failure.
          doHandshakeFinish(connSession, connectHander,
              p2pHandshakeActionName);

        }
      });
    } catch (Exception ex) {
      connectHander.setException(new IOException("P2P无法连接, 握手失败", ex));
      return;
    }

  }

  /**
   * Sends the op 2 confirmation, signed with the peer's sign key and encrypted with the peer's
   * crypto, in the body rather than a header. The peer must answer with data encrypted under this
   * host's transfer crypto and signed with this host's sign key, so each side proves it holds the
   * other's keys. Only then is the session registered and returned.
   */
  protected static void
      doHandshakeFinish(final P2pConnSession connSession,
          final OperationFutureHandler<P2pConnSession> connectHander,
          String p2pHandshakeActionName) {
    try {
      if (connectHander.isDone()) {
        return;
      }

      RemoteConnection conn =
          P2pContextUtil.getContext().getP2PUDPConnectionFactory()
              .createConnection(connSession.getRemoteAddress());
      RequestSender sender = conn.createRequest();
      sender.setRequestActionName(p2pHandshakeActionName);

      sender.setAttribute("NO_CLOUD_PROXY", Boolean.TRUE);
      sender.setAttribute("ACTION_SEND_ENCRYPT_CRYPTO",
          PlainCryptoFactory.getInstance());
      sender.setAttribute("transfer.session.id", connSession.getSessionId());

      Map<String, String> jsonHashMap = new HashMap<String, String>();
      jsonHashMap.put("pd", connSession.getRemotePeerId());
      jsonHashMap.put("pn", connSession.getRemotePeerName());

      jsonHashMap.put("sd", connSession.getLocalPeerId());
      jsonHashMap.put("sn", connSession.getLocalPeerName());

      // Uses a fresh 16-character nonce with the same fields as op 1, signed under `s` before
      // serialising.
      jsonHashMap.put("nc", RandomStringGenerator.getDefaultInstance().getNewString(16));
      jsonHashMap.put("se", connSession.getSessionId());
      P2pContextUtil.getContext().getLocalHost().setSign(jsonHashMap, connSession.getRemoteSignKey(),
          "s");
      String paramJson = GsonBuilder.create().toJson(jsonHashMap);
      ByteBuffer encryptBuf =
          connSession.getRemoteTransferCrypto().encrypt(
              ByteBuffer.wrap(paramJson.getBytes("UTF-8")));

      int offset;
      int length;
      byte[] array;
      // A heap buffer is sent in place: for example, with position 4, array offset 0 and 100 bytes
      // remaining, bytes 4 to 103 of the backing array go out. A direct buffer has its remaining
      // bytes copied into a new array instead.
      if (encryptBuf.hasArray()) {
        offset = encryptBuf.position() + encryptBuf.arrayOffset();
        length = encryptBuf.remaining();
        array = encryptBuf.array();
      } else {
        offset = 0;
        length = encryptBuf.remaining();
        array = new byte[length];
        encryptBuf.get(array);
      }

      sender.setHeader("op", "2");
      sender.setSendData(array, offset, length);

      sender.doRequest(new SendCallback() {

        @Override
        public void onException(Throwable exception) {
          connectHander.setException(new IOException("P2P无法连接, 握手无响应"));
        }

        @Override
        public void onCompleted() {}
      }, new ReceiveCallback() {

        @Override
        public void onWaitTimeout() throws Exception {
          connectHander.setException(new IOException("P2P无法连接, 握手无响应"));
        }

        @Override
        public long getWaitTimeoutMills() {
          return 8 * 1000L;
        }

        @Override
        public void doReceiver(Receiver receiver, int sendId) throws Exception {

          String result = receiver.getHeaderValue("result");

          if (!"SUCCESS".equals(result)) {
            connectHander.setException(new IOException("P2P无法连接, 握手响应错误"));
            return;
          }
          if (!"2".equals(receiver.getHeaderValue("op"))) {
            connectHander.setException(new IOException("P2P无法连接, 握手响应错误"));
            return;
          }
          if (receiver.getData()==null||receiver.getData().length==0||receiver.getDataLength()==0) {
            connectHander.setException(new IOException("P2P无法连接, 握手响应错误"));
            return;
          }
          Map<String, String> responseMap;
          try {
            // Decrypted with the local transfer crypto, the counterpart of this host's key sent
            // wrapped in op 1.
            byte[] jsonBytes =
                P2pContextUtil.getContext().getLocalHost().getTransferCrypto()
                    .decryptToBytes(receiver.getData(), receiver.getDataOffset(),
                        receiver.getDataLength());
            String json = new String(jsonBytes, "UTF-8");
            responseMap =
                GsonBuilder
                    .create()
                    .fromJson(json, new TypeToken<Map<String, String>>() {}.getType());
          } catch (Exception ex) {
            connectHander.setException(new IOException("P2P无法连接, 握手响应错误"));
            return;
          }

          if (!"SUCCESS".equals(responseMap.get("result"))) {
            connectHander.setException(new IOException("P2P无法连接, 握手响应错误"));
            return;
          }

          // The signature is checked with this host's own sign key, the one sent to the peer as
          // `sk` in op 1.
          if (P2pContextUtil.getContext().getLocalHost()
              .checkSign(responseMap, P2pContextUtil.getContext().getLocalHost().getSignKey(), "s") == false) {
            connectHander.setException(new IOException("P2P无法连接, 握手响应错误"));
            return;
          }

          // All five identifiers must match what the session recorded; a missing field fails as a
          // mismatch.
          if (!connSession.getRemotePeerId().equals(responseMap.get("pd"))) {
            connectHander.setException(new IOException("P2P无法连接, 握手响应错误"));
            return;
          }
          if (!connSession.getRemotePeerName().equals(responseMap.get("pn"))) {
            connectHander.setException(new IOException("P2P无法连接, 握手响应错误"));
            return;
          }

          if (!connSession.getLocalPeerId().equals(responseMap.get("sd"))) {
            connectHander.setException(new IOException("P2P无法连接, 握手响应错误"));
            return;
          }
          if (!connSession.getLocalPeerName().equals(responseMap.get("sn"))) {
            connectHander.setException(new IOException("P2P无法连接, 握手响应错误"));
            return;
          }

          if (!connSession.getSessionId().equals(responseMap.get("se"))) {
            connectHander.setException(new IOException("P2P无法连接, 握手响应错误"));
            return;
          }

          handleSuccess();
        }

        // Checks for cancellation before registering, then updates the active time and adds the
        // session to the manager before `setResult`, so the session is registered by the time the
        // result is set. The second check catches a cancel that lands between these steps and
        // closes the session.
        private void handleSuccess() {
          if (connectHander.isCancelled()) {
            connSession.close();
            return;
          }
          connSession.updateActiveMills();
          P2pContextUtil.getContext().getP2pConnSessionManager().addP2pSession(connSession);
          connectHander.setResult(connSession);

          if (connectHander.isCancelled()) {
            connSession.close();
          }
        }
      });
    } catch (Exception ex) {
      connectHander.setException(new IOException("P2P无法连接, 握手失败", ex));
      return;
    }

  }

}
