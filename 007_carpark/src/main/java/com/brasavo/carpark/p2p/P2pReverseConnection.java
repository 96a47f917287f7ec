/*
 * Tracks peer-to-peer sessions opened as reverse connections and sends each of their requests to a
 * handler method picked by name. Each new instance registers itself in a static map keyed by
 * session id and attaches one shared close listener. A periodic job and closeAll take entries out
 * of that map and close them. Requests enter through service, which checks the signature, reads
 * the "op" header and reflectively calls a public void method with one Receiver parameter, looked
 * up in a per-class cache. proxyConnect resolves a parking host or camera address from
 * configuration, opens a ProxyP2pConnection and answers the request once that connection attempt
 * completes.
 */
package com.brasavo.carpark.p2p;

import com.brasavo.carpark.dto.CarparkHost;
import com.brasavo.carpark.equipment.Equipment;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.carpark.vo.ChannelEquipmentVo;
import com.brasavo.framework.JobTask;
import com.brasavo.framework.LogUtil;
import com.brasavo.framework.OperationFuture;
import com.brasavo.framework.communication.protocol.Receiver;
import com.brasavo.framework.communication.protocol.RequestSender;
import com.brasavo.framework.communication.protocol.ServiceActionManager;
import com.brasavo.framework.p2p.DefaultP2pConnSession;
import com.brasavo.framework.p2p.IoSessionP2pConnSession;
import com.brasavo.framework.p2p.P2pConnSession;
import com.brasavo.framework.p2p.P2pConnSessionCloseListener;
import com.brasavo.framework.p2p.P2pContextUtil;
import com.brasavo.framework.p2p.P2pTransferTool;
import com.brasavo.framework.p2p.action.P2pConnectionAction;
import com.brasavo.framework.p2p.action.SyncRunAction;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 点对点连接的反向连接
 */
public class P2pReverseConnection implements SyncRunAction{

		/**
		 * 通过本连接代理连接主机的类型：停车场
		 */
		public static final String PROXY_HOST_TYPE_PARKING_HOST ="0";
		
		/**
		 * 通过本连接代理连接主机的类型：摄像机
		 */
		public static final String PROXY_HOST_TYPE_CAMERA ="1";
		
		/**
		 * 用于保存所有点对点连接会话
		 */
		protected static ConcurrentHashMap<String,P2pReverseConnection> p2pConnSessionMap=new ConcurrentHashMap<String,P2pReverseConnection>();

		/**
		 * 提供本类的缓存：key为类的class，value是本类在该类的所有可用方法
		 */
		private static Map<Class<?>,Map<String,Method>> classMethodsMap=new ConcurrentHashMap<Class<?>,Map<String,Method>>();
		
		/**
		 * 获得服务行为管理器
		 * 
		 * @return
		 */
		public static ServiceActionManager getServiceActionManager()
		{
			// Delegates to the manager held by P2pConnectionAction, so both share one instance.
			return P2pConnectionAction.getServiceActionManager();
		}
		
		/**
		 * One listener instance is attached to every registered session. It drops the map entry
		 * only while that entry still belongs to the closing session, so a newer connection that
		 * reused the same id stays registered.
		 */
		private static P2pConnSessionCloseListener p2pConnSessionCloseListener=new P2pConnSessionCloseListener() {
			
			@Override
			public void onClose(P2pConnSession session, int reason) 
			{
				P2pReverseConnection act=p2pConnSessionMap.get(session.getSessionId());
				
				if(act==null || act.getP2pConnSession()!=session)
				{
					return;
				}
				
				// Another connection may have been stored under this id between the get and the
				// remove. If the removed entry belongs to a different session and is still open,
				// it is closed, because it is no longer tracked by the map.
				act=p2pConnSessionMap.remove(session.getSessionId());
				
				if(act!=null && act.getP2pConnSession()!=session && !act.isClosed())
				{
					act.close();
				}
			}
		};

		/**
		 * 将点对点连接加入全局map
		 * 
		 * @param connection
		 */
		private static void addP2pReverseConnection(P2pReverseConnection connection)
		{
			// put returns whatever was stored under the same session id, so a second session with
			// an equal id replaces the first one here.
			P2pReverseConnection previousConnection=p2pConnSessionMap.put(connection.getP2pConnSession().getSessionId(), connection);
			
			connection.getP2pConnSession().addP2pConnSessionCloseListener(p2pConnSessionCloseListener);
			
			if(previousConnection!=null && previousConnection!=connection)
			{
				//极端情况，由于session id相同，将之前的连接关闭
				previousConnection.close();
			}
		}

		/**
		 * 创建检查连接状态的任务，将超时的连接销毁
		 * 
		 * @return
		 */
		public static JobTask newCheckTimeoutJob()
		{
			// ConcurrentHashMap iterators are weakly consistent, so entries can be removed through
			// the iterator while other threads add or remove connections.
			return new JobTask() {
				
				@Override
				protected void doRun() throws Exception
				{
					Iterator<Map.Entry<String,P2pReverseConnection>> iterator=p2pConnSessionMap.entrySet().iterator();
					
					while(iterator.hasNext())
					{
						Map.Entry<String,P2pReverseConnection> entry=iterator.next();
						
						if(entry.getValue().isClosed())
						{
							iterator.remove();
							continue;
						}
						
						// An inactive connection is removed before it is closed, so the map lookup
						// inside close finds nothing left to remove.
						if(!entry.getValue().isActive())
						{
							P2pReverseConnection cl=entry.getValue();
							
							iterator.remove();
							
							cl.close();
						}
					}
				}
			};
		}
		
		/**
		 * 关闭所有点对点连接
		 */
		public static void closeAll()
		{
			if(!p2pConnSessionMap.isEmpty())
			{	
				// Values are copied and the map is cleared before closing, so the map removal done
				// by each close has nothing to act on. Exceptions are swallowed so that one
				// failing close does not stop the rest.
				List<P2pReverseConnection> list=new LinkedList<P2pReverseConnection>();
				list.addAll(p2pConnSessionMap.values());
				p2pConnSessionMap.clear();
				
				for(P2pReverseConnection connection:list)
				{
					try
					{
						connection.close();
					}catch(Exception e){}
				}
			}
		}
		
		/**
		 * 连接无活动超时时间，毫秒，30秒
		 */
		private static final long timeoutMills=30*1000;
		
		/**
		 * The underlying session, fixed at construction. Its id is the key in the global map.
		 */
		private P2pConnSession session;
		
		/**
		 * 最后活动时间
		 */
		private long activeTimeMills;
		
		/**
		 * Maps an "op" value to its handler method. It is shared with every other instance of the
		 * same runtime class through classMethodsMap.
		 */
		private Map<String,Method> methodsMap;
		
		/**
		 * Registration happens before the handler scan. The "DISPATCH_SERVICE_ACTION" session
		 * attribute points the session at this instance.
		 */
		public P2pReverseConnection(P2pConnSession session)
		{
			this.session=session;
			activeTimeMills=P2pContextUtil.getContext().currentTimeMillis();
			session.setAttribute("DISPATCH_SERVICE_ACTION", this);
			P2pReverseConnection.addP2pReverseConnection(this);//加入到全局的等待守候的map
			
			// The cache is keyed by runtime class, so a subclass gets its own scan that includes
			// its added public handlers. If two instances are built at once, both may scan, and
			// the last put wins with an equal map.
			methodsMap=P2pReverseConnection.classMethodsMap.get(this.getClass());
			if(methodsMap==null)
			{
				Map<String,Method> newMethodsMap=new HashMap<String,Method>();
				
				// getMethods returns public methods only, inherited ones included.
				Method[] methods=this.getClass().getMethods();
				
				if(methods!=null && methods.length>0)
				{
					String serviceName="service";
					
					for(Method method:methods)
					{
						Class[] pts = method.getParameterTypes();
						String methodName=method.getName();
						
						if(pts==null || pts.length!=1)
						{
							continue;
						}
						
						// heartbeat(Receiver) and proxyConnect(Receiver) qualify under this test.
						// service(Receiver) is excluded by name, so a request with op "service"
						// cannot re-enter the dispatcher.
						if(Receiver.class.equals(pts[0]) && !serviceName.equals(methodName))
						{
							Class<?> type=method.getReturnType();
							if(type.equals(Void.class) || type.equals(void.class))
							{
								newMethodsMap.put(methodName, method);
							}
						}
					}
				}
				
				P2pReverseConnection.classMethodsMap.put(this.getClass(), newMethodsMap);
				methodsMap=newMethodsMap;
			}
		}
		
		/**
		 * Activity time is the later of the last request seen by service and, for a
		 * DefaultP2pConnSession on UDP (transport type 0), the session's own activity time.
		 * Example: last activity at 1000 and now at 31000 gives a difference of 30000, which is
		 * not below 30000, so the result is false.
		 */
		public boolean isActive()
		{
			if(session instanceof DefaultP2pConnSession)
			{
				//UDP传输时取会话的最后活动时间
				if(session.getTransportType()==0)
				{
					long mills=((DefaultP2pConnSession)session).getActiveMills();
					
					if(mills>activeTimeMills)
					{
						activeTimeMills=mills;
					}
				}
			}
			
			if(P2pContextUtil.getContext().currentTimeMillis()-activeTimeMills < timeoutMills)
			{
				return true;
			}
			
			return false;
		}
		
		public P2pConnSession getP2pConnSession()
		{
			return this.session;
		}
		
		/**
		 * Closing the session also fires the shared close listener. The map removal below repeats
		 * the same guarded removal for this instance.
		 */
		public void close()
		{
			if(!session.isClosed())
			{
				session.close();
			}
			
			removeFromMapWhenClosed();
		}
		
		/**
		 * Removes the map entry only when it still maps to this instance, so closing an older
		 * connection never unregisters a newer one that took the same id.
		 */
		private void removeFromMapWhenClosed()
		{
			P2pReverseConnection act=p2pConnSessionMap.get(session.getSessionId());
			
			if(act==null || act!=this)
			{
				return;
			}
			
			act=p2pConnSessionMap.remove(session.getSessionId());
			
			if(act!=null && act!=this && !act.isClosed())
			{
				act.close();
			}
		}
		
		public boolean isClosed()
		{
			return session.isClosed();
		}
		
		
		/**
		 * IoSession-based sessions build their own sender. Any other session gets a UDP sender
		 * from the context's factory.
		 */
		public RequestSender newRequestSender() throws IOException
		{
			if(session instanceof IoSessionP2pConnSession)
			{
				return ((IoSessionP2pConnSession)session).newRequestSender();
			}
			
			return P2pContextUtil.getContext().getP2PUDPConnectionFactory().createUdpRequestSender(session);
		}
		
		/**
		 * @see com.brasavo.framework.p2p.action.SyncRunAction#service(Receiver)
		 */
		@Override
		public void service(Receiver request) throws Exception {
			
			// The activity time is refreshed on every request, including requests that later fail
			// the signature check.
			activeTimeMills=P2pContextUtil.getContext().currentTimeMillis();
			
			try
			{					
				// The signature is verified with the remote key before any header is used. Every
				// reply is signed with the local key.
				if(!P2pTransferTool.checkSign(request, session.getRemoteSignKey()))
				{
					P2pTransferTool.doSimpleResponse(request, "SIGN_ERROR", "签名错误",session.getLocalSignKey());
					return;
				}
				
				String op=request.getHeaderValue("op");
				
				if(op==null)
				{
					P2pTransferTool.doSimpleResponse(request, "PARAM_ERROR", "缺少参数OP",session.getLocalSignKey());
					return;
				}
				
				// The lookup is an exact, case-sensitive match on the method name.
				Method method=methodsMap.get(op);
				
				if(method==null)
				{
					P2pTransferTool.doSimpleResponse(request, "RESP_CODE_METHOD_NOTFOUND", "暂不支持的操作："+op,session.getLocalSignKey());
					return;
				}
				
				// An exception thrown by a handler arrives wrapped in InvocationTargetException
				// and is handled by the catch below.
				method.invoke(this, request);
			}catch(Throwable ex)
			{
				LogUtil.getLog().error("内部错误",ex);
				P2pTransferTool.doSimpleResponse(request, "SYS_ERROR", "系统内部错误",session.getLocalSignKey());
				return;
			}
		}
		
		/**
		 * 心跳
		 * @param request
		 */
		public void heartbeat(Receiver request)
		{
			// Echoes the "e" header back, or an empty message when it is absent.
			String msg=request.getHeaderValue("e");
			if(msg==null){msg="";};
			
			P2pTransferTool.doSimpleResponse(request, "SUCCESS", msg,session.getLocalSignKey());
		}
		
		/**
		 * 连接到代理服务
		 * @param request
		 */
		public void proxyConnect(Receiver request)
		{
			/**
			 * 代理类型，必须值为0(代理停车场)、1（代理摄像机）
			 */
			String proxyType=request.getHeaderValue("pt");
			if(proxyType==null || proxyType.length()==0)
			{
				P2pTransferTool.doSimpleResponse(request, "PARAM_ERROR", "Missing pt",session.getLocalSignKey());
				return;
			}
			
			/**
			 * 主机或摄像机编号
			 */
			String proxyNo=request.getHeaderValue("pn");
			if(proxyNo==null || proxyNo.length()==0)
			{
				P2pTransferTool.doSimpleResponse(request, "PARAM_ERROR", "Missing pn",session.getLocalSignKey());
				return;
			}
			
			/**
			 * 代理的端口
			 */
			String proxyPortStr=request.getHeaderValue("pp");
			if(proxyPortStr==null || proxyPortStr.length()==0)
			{
				P2pTransferTool.doSimpleResponse(request, "PARAM_ERROR", "Missing pp",session.getLocalSignKey());
				return;
			}
			
			int proxyPort;
			
			try {
				proxyPort=Integer.parseInt(proxyPortStr);
			}catch(Exception ex)
			{
				P2pTransferTool.doSimpleResponse(request, "PARAM_ERROR", "Invalid param pp:"+proxyPortStr,session.getLocalSignKey());
				return;
			}
			
			// Accepted ports are 1 to 65534. The strict bound rejects 65535.
			if(!(proxyPort>0 && proxyPort<65535))
			{
				P2pTransferTool.doSimpleResponse(request, "PARAM_ERROR", "Invalid param pp:"+proxyPortStr,session.getLocalSignKey());
				return;
			}
			
			/**
			 * 传输类型 0 udp 1 tcp
			 */
			int transportType;
			String transportTypeStr=request.getHeaderValue("tp");
			
			// tp must be exactly "0" or "1". A missing value, or "01", is answered with Unknown
			// tp.
			if(String.valueOf(0).equals(transportTypeStr))
			{
				transportType=0;
			}else if(String.valueOf(1).equals(transportTypeStr))
			{
				transportType=1;
			}
			else
			{
				P2pTransferTool.doSimpleResponse(request, "PARAM_ERROR", "Unknown tp",session.getLocalSignKey());
				return;
			}
			
			// sk, ad, an and gd are passed to ProxyP2pConnection without checks and may be null.
			String sessionKey=request.getHeaderValue("sk");
			String peerId=request.getHeaderValue("ad");
			String peerName=request.getHeaderValue("an");
			
			String connId=request.getHeaderValue("gd");//连接编号
			
			String connectIp=null;
			int tcpPort=0;
			
			// Only TCP needs tpt and a connect IP. For UDP, connectIp stays null and tcpPort stays
			// 0.
			if(transportType==1)
			{
				String tcpPortStr=request.getHeaderValue("tpt");
				
				if(tcpPortStr==null || tcpPortStr.length()==0)
				{
					P2pTransferTool.doSimpleResponse(request, "PARAM_ERROR", "Missing tpt",session.getLocalSignKey());
					return;
				}
				
				try {
					tcpPort=Integer.parseInt(tcpPortStr);
				}catch(Exception ex)
				{
					P2pTransferTool.doSimpleResponse(request, "PARAM_ERROR", "Invalid param tpt:"+tcpPortStr,session.getLocalSignKey());
					return;
				}
				
				if(!(tcpPort>0 && tcpPort<65535))
				{
					P2pTransferTool.doSimpleResponse(request, "PARAM_ERROR", "Invalid param tpt:"+tcpPortStr,session.getLocalSignKey());
					return;
				}
				
				connectIp=request.getHeaderValue("tit");//明确指定服务端连接IP
				
				if(connectIp==null || connectIp.length()==0)
				{
					// Without "tit", the TCP connect IP falls back to the address the request came
					// from. This cast expects an InetSocketAddress.
					connectIp=((InetSocketAddress)(request.getRemoteAddress())).getAddress().getHostAddress();
				}
			}
			
			String proxyIp;
			
			if(PROXY_HOST_TYPE_PARKING_HOST.equals(proxyType))
			{	
				// With deploy type 1, only the local host itself can be proxied, and it is reached
				// through the loopback address.
				if(ServiceUtil.getServiceContext().getCarparkLocalConfig().getCarpark_deploy_type().intValue()==1)//小区服务
				{	
					CarparkHost localHost=ServiceUtil.getServiceContext().getLocalHost();
					
					if(localHost==null || localHost.getHost_no()==null || !(localHost.getHost_no().equals(proxyNo)))
					{//请求的代理的主机非本机
						P2pTransferTool.doSimpleResponse(request, "PARAM_ERROR", "Invalid param proxyNo: not local host",session.getLocalSignKey());
						return;
					}

					proxyIp="127.0.0.1";
				}
				else
				{//停车场服务
					
					// In other deployments the host comes from the cached hosts map. The local
					// host number maps to loopback, and any other host uses its configured IP.
					CarparkHost host=(CarparkHost)ServiceUtil.getServiceContext().getDBConfigCache().getHostsMap().get(proxyNo);
					
					if(host==null)
					{
						P2pTransferTool.doSimpleResponse(request, "PARAM_ERROR", "Invalid param proxyNo: unknown host no:"+proxyNo,session.getLocalSignKey());
						return;
					}
					
					if(host.getHost_no().equals(ServiceUtil.getServiceContext().getLocalHostNo()))
					{
						proxyIp="127.0.0.1";
					}else
					{
						proxyIp=host.getHost_ip();
					
						if(proxyIp==null || proxyIp.length()==0)
						{
							P2pTransferTool.doSimpleResponse(request, "PARAM_ERROR", "Invalid param proxyNo: Host("+proxyNo+") IP not defined:",session.getLocalSignKey());
							return;
						}
					}
				}
				
			}
			else if(PROXY_HOST_TYPE_CAMERA.equals(proxyType))
			{
				// Cameras are looked up in the equipment manager under deploy type 1, and
				// otherwise in the cached channel equipment. Either way, a device without an IP is
				// rejected.
				if(ServiceUtil.getServiceContext().getCarparkLocalConfig().getCarpark_deploy_type().intValue()==1)//小区服务
				{	
					Equipment equipment=ServiceUtil.getServiceContext().getEquipmentManager().getByEquipmentNo(proxyNo);
					
					if(equipment==null || equipment.getIp()==null || equipment.getIp().length()==0)
					{
						P2pTransferTool.doSimpleResponse(request, "PARAM_ERROR", "Invalid param proxyNo: not local manage device or not a net device",session.getLocalSignKey());
						return;
					}
					
					proxyIp=equipment.getIp();
				}
				else 
				{//停车场服务
					
					ChannelEquipmentVo cv=ServiceUtil.getServiceContext().getDBConfigCache().getChannelEquipmentVo(proxyNo);
					
					if(cv==null)
					{
						P2pTransferTool.doSimpleResponse(request, "PARAM_ERROR", "Invalid param proxyNo: unknown device no:"+proxyNo,session.getLocalSignKey());
						return;
					}
					
					proxyIp=cv.getEquipment_ip();
					
					if(proxyIp==null || proxyIp.length()==0)
					{
						P2pTransferTool.doSimpleResponse(request, "PARAM_ERROR", "Invalid param proxyNo: Device("+proxyNo+") IP not defined:",session.getLocalSignKey());
						return;
					}
				}
				
			}
			else
			{
				P2pTransferTool.doSimpleResponse(request, "PARAM_ERROR", "Invalid param proxyType:"+proxyType,session.getLocalSignKey());
				return;
			}

			// No reply is sent at this point. The request is answered from the listener once the
			// connect future completes or times out.
			final ProxyP2pConnection conn=new ProxyP2pConnection(proxyIp, proxyPort, peerId, peerName, transportType, connectIp, tcpPort, connId, sessionKey);
			conn.connect().addCompleteListener(new OperationFuture.CompleteListener<Boolean>() {
				
				@Override
				public void operationComplete(OperationFuture<Boolean> future) 
				{
					// A cancelled future is reported the same way as a wait timeout.
					if(future.isCancelled())
					{
						onConnectResult("REQUEST_ERROR", "connect timeout");
					}
					else if(future.getException()!=null)
					{
						String msg=future.getException().getMessage();
						if(msg==null || msg.length()==0)
						{
							msg="connect error";
						}
						
						onConnectResult("REQUEST_ERROR", msg);
					}
					else if(future.getResult()!=null && future.getResult().booleanValue())
					{
						onConnectResult("SUCCESS", "SUCCESS");
					}
					else
					{
						onConnectResult("REQUEST_ERROR", "connect failed");
					}
				}
				
				@Override
				public void waitCompleteTimeout()
				{
					onConnectResult("REQUEST_ERROR", "connect timeout");
				}

				// finally closes the proxy connection after any non-SUCCESS code, even when
				// sending the reply throws, so a failed attempt never leaves the connection open.
				private void onConnectResult(String code,String value)
				{
					try
					{
						P2pTransferTool.doSimpleResponse(request, code, value, session.getLocalSignKey());
					}
					finally
					{
						if(!("SUCCESS".equals(code)))
						{
							conn.close();
						}
					}
				}
			});
		}
		
		
}
