/*
 * Handles HTTP requests whose path starts with a fixed gateway prefix. The path tail is decoded
 * into a requesting host number and an executing host number, and the request body is read and
 * parsed as a DataProtocol frame. The frame is then either run here by a ServiceAction, or
 * re-encoded and relayed over HTTP to the executing host's gateway, whose reply is re-encoded with
 * the local keys. Local replies are written by ServletIOResponse as signed, encrypted frames that
 * echo the request msgId. When a reply arrives as an OperationFuture, the request is switched to
 * async mode and the reply is written once the future completes, is cancelled or times out.
 */
package com.brasavo.carpark.web.intercepter;

import com.brasavo.carpark.RpcReomtecServiceFactory;
import com.brasavo.carpark.internel.DefaultRpcReomtecServiceFactory;
import com.brasavo.carpark.internel.ServiceLog;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.framework.BytesTool;
import com.brasavo.framework.LogUtil;
import com.brasavo.framework.OperationFuture;
import com.brasavo.framework.RandomStringGenerator;
import com.brasavo.framework.http.HttpUtil;
import com.brasavo.framework.transfer.DataProtocol;
import com.brasavo.framework.transfer.IOResponse;
import com.brasavo.framework.transfer.ResultResponse;
import com.brasavo.framework.transfer.ResultResponseMap;
import com.brasavo.framework.transfer.ServiceAction;
import com.brasavo.framework.transfer.ServiceActionManager;
import com.brasavo.framework.transfer.TransferCrypto;
import com.brasavo.framework.transfer.connection.WaitResultTimeout;
import com.brasavo.framework.web.RequestIntercepter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.concurrent.TimeUnit;

import javax.servlet.AsyncContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Returns true for paths outside the gateway prefix and for a tail holding a slash; every other
 * branch writes or starts a response itself and returns false.
 */
public class DatatTransferIntercepter implements RequestIntercepter {

	/**
	 * Everything after this prefix is the encoded host tail, e.g. "/datatransfer/gateway/XYZ"
	 * gives "XYZ".
	 */
	private final String intercepterPath="/datatransfer/gateway/" ;

	@Override
	public boolean intercepter(HttpServletRequest request, HttpServletResponse response) throws Exception {
		String path=ServiceUtil.getServiceContext().getRequestActionManager().getRequestPath(request) ; //去掉上下文
		if (path.startsWith(intercepterPath)) {
			String hexUri=path.substring(intercepterPath.length(),path.length()) ;
			if (hexUri.indexOf('/')>=0) {
				return true ; //非法的URI 结束中断
			}
			try {
                String signKey = ServiceUtil.getServiceContext().getCarpark().getLan_sign_key();
				TransferCrypto crypto = ServiceUtil.getServiceContext().getTransferCrypto(); //外部设置的数据传输加解密通道
				//解析URI 问题请求的主机号
				String exeHostNo ;
				try {
					//Uri规则:  remote主机号 4字节整数和其值 + exe主机号 4字节整数和其值
					byte[] hexValue=ServiceUtil.getServiceContext().getCrypto().decrypt(BytesTool.unCompress(hexUri)) ;
					int index = 0 ;
					int remoteHostNoLen = BytesTool.bytesToInt(hexValue, index) ;
					index += 4 ;
					String remoteHostNo = new String(hexValue, index, remoteHostNoLen,"UTF-8") ; //请求方主机号 后面判断是否是配置的主机列表中
					// The requester is checked against the configured hosts map before the exe
					// host is read, so unknown hosts get 403, not 400.
					if (!ServiceUtil.getServiceContext().getDBConfigCache().getHostsMap().containsKey(remoteHostNo)) { // 非法请求
                        response.sendError(403, "拒绝连接!");
						return false ;
					}
					index += remoteHostNoLen ;
					int exeHostNolen = BytesTool.bytesToInt(hexValue, index) ;
					index += 4 ;
					exeHostNo = new String(hexValue, index, exeHostNolen,"UTF-8") ; //实际调用执行主机号
				} catch (Exception ex) {
                    response.sendError(400, "无效URI!");
					return false ;
				}
				// Decides both the timestamp check in parsing and whether the frame is run here or
				// forwarded.
				boolean isLocalExe = ServiceUtil.getServiceContext().getLocalHostNo().equals(exeHostNo) ;
				final DataProtocol dataFrame ;
				try {
					// readLine drops line terminators, so a multi-line body is joined without
					// newlines before parsing.
					BufferedReader br = new BufferedReader(new InputStreamReader(request.getInputStream(),"UTF-8"));
					//读取数据
					StringBuffer s = new StringBuffer(128);
					String tmp ;
					try {
						while ((tmp = br.readLine())!=null) {
							 s.append(tmp) ;
						}
					} finally {
						br.close();
					}
					String p = s.toString();//"数据传输协议"
                    if (p.length() == 0) {
                        response.sendError(400, "缺少参数!");
                        return false;
                    }
					if (isLocalExe) {
						dataFrame = DataProtocol.parse(p,signKey,crypto) ;
					} else {
						dataFrame = DataProtocol.parse(p,signKey,crypto,false) ; //转发请求需要跳过校验时间戳
					}
					// Reply commands are built by appending "Result", so a request carrying such a
					// command or no command is refused.
					if (dataFrame.getCmd() == null || dataFrame.getCmd().endsWith("Result")) {
                        response.sendError(400, "错误的请求命令!");
                        return false;
					}
                    if (dataFrame.getMsgId() == null || dataFrame.getMsgId().length() == 0) {
                        response.sendError(400, "错误的请求id!");
                        return false;
                    }
				} catch (Exception ex) {
                    response.sendError(400, "非法请求!");
					return false ;
				}
				// Any exception escaping execute reaches the outer catch; otherwise the response
				// has been written or handed to an async context.
				if (isLocalExe) {
					execute(request, response, dataFrame, signKey, crypto);
					return false;
				} else {
					//转发到指定的主机处理
					RpcReomtecServiceFactory factory = ServiceUtil.getServiceContext().createRpcReomtecServiceFactory(exeHostNo, false) ;
					// Errors on the forward path are sent as normal encrypted reply frames with
					// code 500, not as HTTP error statuses.
					if (factory == null) {
						ServletIOResponse re = new ServletIOResponse(request, response, dataFrame.getMsgId(),signKey,crypto) ;
						ResultResponse res = new ResultResponse() ;
						res.setResponseCode("500");
						res.setResponseMsg(new StringBuilder().append("错误主机:").append(exeHostNo).toString()) ;
						re.doResponse(dataFrame.getCmd()+"Result",res);
						return false ;
					}
					// Only this factory type exposes the gateway, timeouts and security getter
					// used below.
					if (!(factory instanceof DefaultRpcReomtecServiceFactory)) {
						ServletIOResponse re = new ServletIOResponse(request, response, dataFrame.getMsgId(), signKey, crypto) ;
						ResultResponse res = new ResultResponse() ;
						res.setResponseCode("500");
						res.setResponseMsg(new StringBuilder().append("无法代理主机请求:").append(exeHostNo).append(",请使用DefaultRpcReomtecServiceFactory").toString()) ;
						re.doResponse(dataFrame.getCmd()+"Result",res);
						return false ;
					}
					try {
						DefaultRpcReomtecServiceFactory rpcf = (DefaultRpcReomtecServiceFactory) factory ;
						int conenctTimeMills = rpcf.getConnectTimeoutMills();
						int readTimeMills = rpcf.getReadTimeoutMills() ;
						// The inbound frame is re-encoded with the target host's sign key and
						// crypto, so the relayed body is protected with that host's keys rather
						// than the caller's.
						String json = dataFrame.toSendString(rpcf.getSecurityGetter().getSignKey(),rpcf.getSecurityGetter().getCrypto()) ;
						// Non-positive factory timeouts fall back to 5000 ms connect and 10000 ms
						// read.
						if (conenctTimeMills <= 0) {
							conenctTimeMills = 5000 ; //连接超时5秒
						}
						if (readTimeMills <= 0) {
							readTimeMills = 10000 ; // 10秒
						}
						String resultString = HttpUtil.doRequest(rpcf.getGateway(), null, null, null, json, HttpUtil.createSimpleStringCallback(), conenctTimeMills, readTimeMills) ;
						DataProtocol pol=DataProtocol.parse(resultString,rpcf.getSecurityGetter().getSignKey(),rpcf.getSecurityGetter().getCrypto(),false) ;
						String reponseStr=pol.toSendString(signKey,crypto) ;
						// Same headers as doResponse0, keeping relayed and local replies alike.
						response.setCharacterEncoding("UTF-8");
                        response.setContentType("text/html");
                        response.setHeader("Pragma","No-cache");
                        response.setHeader("Cache-Control","no-cache");
                        response.setDateHeader("Expires", 0);
						PrintWriter w = response.getWriter();
                        try {
                        	w.write(reponseStr);
                        } finally {
                            try {
                                w.close();
                            } catch (Exception ex) {

                            }
                        }
                        return false;
					} catch (Throwable ex) {
						// Once output is committed, an error frame can no longer be written, so
						// the failure is only logged.
						if (!response.isCommitted()) {
							ServletIOResponse re = new ServletIOResponse(request, response, dataFrame.getMsgId(), signKey, crypto) ;
							ResultResponse res = new ResultResponse() ;
							res.setResponseCode("500");
							res.setResponseMsg(new StringBuilder().append("无法处理代理主机请求:").append(exeHostNo).append(",原因:").append(ex.getMessage()).toString()) ;
							re.doResponse(dataFrame.getCmd()+"Result",res);
							return false ;
						} else {
							ServiceLog.getLog().error(new StringBuilder().append("无法处理代理主机请求:").append(exeHostNo).append(",原因:").append(ex.getMessage()).toString()) ;
							return false;
						}
					}
				}
			} catch (Throwable ex) {
                // Catches failures outside the inner handlers, such as a throwing execute or
                // context lookup; a 400 carrying the exception message is sent only while nothing
                // is committed, and a failing sendError is logged.
                try {
                	if (!response.isCommitted()) {
                        response.sendError(400, ex.getMessage());
                    }
                } catch (Exception ex1) {
                    ServiceLog.getLog().error(ex1.getMessage());
                }
				ServiceLog.getLog().error(ex.getMessage()) ;
				return false ;
			}
		}
		// Requests outside the gateway prefix are left to later handling.
		return true ;
	}

	/**
	 * 异步响应处理
	 */
    static class ServletIOResponse implements IOResponse {

    	private HttpServletResponse servletResponse ;
        private HttpServletRequest servletRequest ;
        private String msgId ;
        private String signKey ;
        private TransferCrypto crypto ;
        /**
         * Stays null until doResponse receives an OperationFuture; doResponse0 then writes through
         * this context's response and completes it.
         */
        private AsyncContext asyncContext ;

    	/**
    	 * The sign key and crypto are the ones the request was parsed with, so replies are encoded
    	 * for the same caller.
    	 */
    	public ServletIOResponse(HttpServletRequest request,HttpServletResponse response,String msgId,String signKey,TransferCrypto crypto) {
    		this.servletRequest = request ;
    		this.servletResponse = response ;
    		this.msgId = msgId ;
    		this.signKey = signKey ;
    		this.crypto = crypto ;
    	}

        /**
         * Builds a fresh frame per reply with the current time in milliseconds, a 16-character
         * nonce and the request msgId; write errors propagate to the caller.
         */
        final void doResponse0(String cmd, Object data) throws IOException {
        	try {
        		HttpServletResponse response ;
	        	if (asyncContext != null) {
	        		response =(HttpServletResponse) asyncContext.getResponse() ;
	        	} else {
	        		response = servletResponse ;
	        	}
	        	DataProtocol f = new DataProtocol() ;
	        	f.setCmd(cmd);
	        	f.setData(data);
	        	f.setTimeMills(String.valueOf(System.currentTimeMillis()));
                f.setNonce(RandomStringGenerator.getDefaultInstance().getNewString(16));
                f.setMsgId(msgId);
	        	String json = f.toSendString(signKey, crypto) ;
	            response.setCharacterEncoding("UTF-8");
                response.setContentType("text/html");
                response.setHeader("Pragma","No-cache");
                response.setHeader("Cache-Control","no-cache");
                response.setDateHeader("Expires", 0);
	            PrintWriter w = response.getWriter();
                try {
                	w.write(json);
                } finally {
                    try {
                        w.close();
                    } catch (Exception ex) {

                    }
                }
        	} finally {
        		// complete runs in finally, so an async request is released even when encoding or
        		// writing throws; errors from complete itself are ignored.
        		try {
        			if (asyncContext != null) {
                        asyncContext.complete();
                    }
        		} catch (Exception ex) {}
        	}
        }

        /**
         * Non-future data is written at once; an OperationFuture defers the write to its listener.
         */
        @Override
        public void doResponse(final String cmd, Object data) throws IOException {
        	try {
	        	if (data instanceof OperationFuture) { //异步结果处理
	        		// A non-positive wait falls back to 15000 ms.
	        		long waiMills = WaitResultTimeout.getAndRemove(15000)  ;
	        		if (waiMills <= 0) {
	        			waiMills = 15000 ; //默认15秒
	        		}
	        		// Async mode must start before intercepter returns false, or the container
	        		// would finish the response first.
	        		asyncContext = servletRequest.startAsync();
	        		// The container timeout is the wait plus 5000 ms, e.g. 15000 gives 20000, so
	        		// the listener's own timeout at waiMills can fire first and still write a
	        		// reply.
	        		asyncContext.setTimeout(waiMills+5000); //连接超时
	        		OperationFuture<?> opf =  (OperationFuture<?>) data ;
	        		opf.addCompleteListener(new OperationFuture.CompleteListener() {
						@SuppressWarnings("unchecked")
						@Override
						public void operationComplete(OperationFuture future) {
							// Outcomes map to codes: cancelled 501, exception 500, null result
							// 502, timeout 501; otherwise the result itself is sent.
							if (future.isCancelled()) {
								doResponseX(new ResultResponseMap("501","operation canceled")) ;
							} else if(future.getException() != null) {
								LogUtil.getLog().warn(new StringBuilder().append("Service: ").append(cmd).append(" Asynchronous processing result returns an exception").toString(), future.getException());
								doResponseX(new ResultResponseMap("500","Internal business processing exception")) ;
							} else if(future.getResult() == null) {
								LogUtil.getLog().warn(new StringBuilder().append("Service: ").append(cmd).append(" Asynchronous processing result returns NULL").toString());
								doResponseX(new ResultResponseMap("502","Asynchronous processing business return null")) ;
							} else {
								doResponseX((Object) future.getResult()) ;
							}
						}
						@Override
						public void waitCompleteTimeout() {
							LogUtil.getLog().warn(new StringBuilder().append("Service: ").append(cmd).append(" Asynchronous processing result timeout").toString());
							doResponseX(new ResultResponseMap("501","Asynchronous processing business timeout")) ;
						}
						// Catches and logs every Throwable from doResponse0, so nothing is thrown
						// out of the listener callbacks.
						private void doResponseX(Object obj) {
							try {
								doResponse0(cmd, obj);
							} catch (Throwable ex) {
								LogUtil.getLog().warn(new StringBuilder().append("Response: ").append(cmd).append(", Excption!").append(ex.getMessage()).toString()) ;
							}
						}
					},waiMills,TimeUnit.MILLISECONDS);
	        	} else {
	        		doResponse0(cmd,data);
	        	}
        	} catch (Exception ex) {
        		ServiceLog.getLog().warn("response error!",ex);
        	}
        }
    }

	/**
	 * Looks the action up by cmd and hands it a ServletIOResponse bound to this request. An
	 * unknown cmd gets a 404 reply frame named cmd plus "Result". Exceptions are logged, not
	 * rethrown.
	 */
	private void execute(HttpServletRequest request, HttpServletResponse response, DataProtocol p, String signKey, TransferCrypto crypto) throws Exception {
		try {
            ServiceAction action = ServiceActionManager.getInstance().getServiceAction(p.getCmd());
            ServletIOResponse re = new ServletIOResponse(request, response, p.getMsgId(), signKey, crypto) ;
			if (action != null) {
				action.execute(p, re);
			} else {
				ResultResponse res = new ResultResponse() ;
				res.setResponseCode("404");
				res.setResponseMsg(new StringBuilder().append("不支持的请求命令: ").append(p.getCmd()).append(", 此服务不授支持！").toString()) ;
				re.doResponse(p.getCmd()+"Result",res);
			}
		} catch (Exception ex) {
			ServiceLog.getLog().warn("handle error!", ex);
		}
	}
}
