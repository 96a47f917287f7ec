/*
 * Handles gateway requests under a fixed path prefix. The rest of the path is uncompressed,
 * decrypted and read as two length-prefixed host numbers, and the sender is checked against the
 * known hosts. The body is then parsed into a DataProtocol frame. If the executing host is this
 * one, the action registered for the frame's cmd runs with a ServletIOResponse that signs and
 * encrypts the reply. Otherwise the frame is re-signed with the target's keys, posted to its
 * gateway, and the answer is re-signed with local keys and written back. Errors found before a
 * frame exists become HTTP error codes, and later ones become a "<cmd>Result" frame.
 */
package com.brasavo.carpark.web.intercepter;

import com.brasavo.carpark.RpcReomtecServiceFactory;
import com.brasavo.carpark.internel.DefaultRpcReomtecServiceFactory;
import com.brasavo.carpark.internel.ServiceLog;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.framework.BytesTool;
import com.brasavo.framework.RandomStringGenerator;
import com.brasavo.framework.http.HttpUtil;
import com.brasavo.framework.transfer.DataProtocol;
import com.brasavo.framework.transfer.IOResponse;
import com.brasavo.framework.transfer.ResultResponse;
import com.brasavo.framework.transfer.ServiceAction;
import com.brasavo.framework.transfer.ServiceActionManager;
import com.brasavo.framework.transfer.TransferCrypto;
import com.brasavo.framework.web.RequestIntercepter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 数据传输拦截器
 *
 */
public class DatatTransferIntercepter implements RequestIntercepter {
	/**
	 * Prefix that selects requests for this interceptor; everything after it is the encoded host
	 * header.
	 */
	private final String intercepterPath="/datatransfer/gateway/";

	/**
	 * Returns true, letting the request go on, only when the path lacks the prefix or the tail
	 * after it contains '/'; every request handled here returns false.
	 */
	@Override
	public boolean intercepter(HttpServletRequest request,
			HttpServletResponse response) throws Exception {		
		String path = ServiceUtil.getServiceContext().getRequestActionManager().getRequestPath(request);
		if (path.startsWith(this.intercepterPath)){
			String hexUri = path.substring(this.intercepterPath.length(), path.length());
			if (hexUri.indexOf('/')<0){
				try{	
					String signKey = ServiceUtil.getServiceContext().getCarpark().getLan_sign_key();
					TransferCrypto crypto = ServiceUtil.getServiceContext().getTransferCrypto();
					String exeHostNo;
					try{
						// The tail is uncompressed, then decrypted with the context crypto; any
						// failure in this block, including reads past the end of the buffer below,
						// answers 400.
						byte[] 	hexValue=ServiceUtil.getServiceContext().getCrypto().decrypt(BytesTool.unCompress(hexUri));	
						int index=0;
						// Layout is a 4-byte length, the sender host number in UTF-8, a 4-byte
						// length and the executing host number; e.g. lengths 3 and 5 put the
						// sender at bytes 4..6, the second length at 7..10 and the executor at
						// 11..15.
						int remoteHostNoLen = BytesTool.bytesToInt(hexValue,index);
						index+=4;	
						String remoteHostNo =new String( hexValue, index, remoteHostNoLen,"UTF-8");
						// Senders absent from the cached host map are refused with 403 before the
						// executor is read.
						if (!ServiceUtil.getServiceContext().getDBConfigCache().getHostsMap().containsKey(remoteHostNo)){
							response.sendError(HttpServletResponse.SC_FORBIDDEN, "拒绝连接!");
							return false;
						}
						index+=remoteHostNoLen;
						int exeHostNolen = BytesTool.bytesToInt(hexValue,index);
						index+=4;	
						exeHostNo=new String( hexValue, index, exeHostNolen,"UTF-8");
					}catch (Exception ex){
						response.sendError(HttpServletResponse.SC_BAD_REQUEST, "无效URI!");
						return false;
					}
										
					// Decides both which parse overload is used and whether the command runs here
					// or is forwarded.
					boolean isLocalExe=ServiceUtil.getServiceContext().getLocalHostNo().equals(exeHostNo);
										 				
					DataProtocol dataFrame;
					try{
						BufferedReader br = new BufferedReader(new InputStreamReader(request.getInputStream(),"UTF-8"));
						final StringBuffer s = new StringBuffer(128);		
						try{
							String tmp;
							// readLine drops line breaks, so a multi-line body is joined into one
							// string.
							while ((tmp = br.readLine()) != null) {
								s.append(tmp);
							}
					    } finally {
					    	br.close();
					    }					    	
						String p=s.toString();
						if (p.length()==0){
							response.sendError(HttpServletResponse.SC_BAD_REQUEST, "缺少参数!");
							return false;
						}
						// Only frames that will be forwarded use the overload that passes false.
						if (isLocalExe)
							dataFrame=DataProtocol.parse(p,signKey,crypto);
						else
							dataFrame=DataProtocol.parse(p,signKey,crypto,false);			
						// Reply frames are named cmd + "Result" below, so commands with that
						// suffix are refused as requests.
						if (dataFrame.getCmd()==null||dataFrame.getCmd().endsWith("Result")){
							response.sendError(HttpServletResponse.SC_BAD_REQUEST, "错误的请求命令!");
							return false;
						}
						if (dataFrame.getMsgId()==null||dataFrame.getMsgId().length()==0){
							response.sendError(HttpServletResponse.SC_BAD_REQUEST, "错误的请求id!");
							return false;
						}
					}catch (Exception ex){
						response.sendError(HttpServletResponse.SC_BAD_REQUEST, "非法请求!");
						return false;
					}
										
					if (isLocalExe){//执行本地
						// execute writes the reply itself, so false stops further processing.
						execute(request,response,dataFrame,signKey,crypto);
						return false; 
					}else{//执行远程
						// A null factory means there is no route to exeHostNo; the error goes back
						// as a signed "<cmd>Result" frame rather than an HTTP code.
						RpcReomtecServiceFactory factory= ServiceUtil.getServiceContext().createRpcReomtecServiceFactory(exeHostNo,false);
						if (factory==null){
							ServletIOResponse re=new ServletIOResponse(response,dataFrame.getMsgId(),signKey,crypto);
							ResultResponse res=new ResultResponse();
							res.setResponseCode("500");
							res.setResponseMsg("错误主机:"+exeHostNo);
							re.doResponse(dataFrame.getCmd()+"Result", res);
							return false;
						}
						// Forwarding needs the gateway, timeouts and keys that
						// DefaultRpcReomtecServiceFactory exposes.
						if (!(factory instanceof DefaultRpcReomtecServiceFactory)){
							ServletIOResponse re=new ServletIOResponse(response,dataFrame.getMsgId(),signKey,crypto);
							ResultResponse res=new ResultResponse();
							res.setResponseCode("500");
							res.setResponseMsg("无法代理主机请求:"+exeHostNo+",请使用DefaultRpcReomtecServiceFactory");
							re.doResponse(dataFrame.getCmd()+"Result", res);
							return false;
						}
						try{
							DefaultRpcReomtecServiceFactory rpcf=(DefaultRpcReomtecServiceFactory)factory;
							int conenctTimeMills=rpcf.getConnectTimeoutMills();
							int readTimeMills=rpcf.getReadTimeoutMills();
							// The frame is re-signed and encrypted with the target host's keys
							// before sending.
							String json =dataFrame.toSendString(rpcf.getSecurityGetter().getSignKey(),rpcf.getSecurityGetter().getCrypto());
							// Non-positive timeouts fall back to 5000 ms to connect and 10000 ms
							// to read.
							if (conenctTimeMills<=0)
								conenctTimeMills=5000;
							if (readTimeMills<=0)
								readTimeMills=10000;
							String resultString=HttpUtil.doRequest(rpcf.getGateway(), null, null,null,
								json,
								HttpUtil.createSimpleStringCallback(),conenctTimeMills,readTimeMills);
							// The reply is parsed with the target's keys and re-encoded with the
							// local ones, so the caller only ever needs its own key.
							DataProtocol pol=DataProtocol.parse(resultString,rpcf.getSecurityGetter().getSignKey(),rpcf.getSecurityGetter().getCrypto(),false);
							String reponseStr=pol.toSendString(signKey, crypto);
							response.setCharacterEncoding("UTF-8");
			   		 		response.setContentType("text/html");
			   		 		response.setHeader("Pragma","No-cache");
			   		 		response.setHeader("Cache-Control","no-cache");
			   		 		response.setDateHeader("Expires", 0);
			   		 		PrintWriter w=response.getWriter();	 
			   		 		try{
			   		 			w.write(reponseStr);
			   		 		}finally{
			   		 			try{
			   		 				w.close();
			   		 			}catch (Exception ex1){}
			   		 		}
			   		 		return false;
						}catch (Throwable ex){
							// Once the response is committed no body can be written, so the
							// failure is only logged.
							if (!response.isCommitted()){
								ServletIOResponse re=new ServletIOResponse(response,dataFrame.getMsgId(),signKey,crypto);
								ResultResponse res=new ResultResponse();
								res.setResponseCode("500");
								res.setResponseMsg("无法处理代理主机请求:"+exeHostNo+",原因:"+ex.getMessage());
								re.doResponse(dataFrame.getCmd()+"Result", res);
							}else
								ServiceLog.getLog().error("无法处理代理主机请求:"+exeHostNo+",原因:"+ex.getMessage());
							return false;
						}											
					}
					
				}catch (Throwable ex){
					// Reached for failures outside the inner handlers, such as reading the sign
					// key or crypto; it replies 400 with the message while the response is still
					// uncommitted.
					try{
						if (!response.isCommitted())
							response.sendError(HttpServletResponse.SC_BAD_REQUEST, ex.getMessage());
					}catch (Exception ex1){
						ServiceLog.getLog().error(ex1.getMessage());
					}
					ServiceLog.getLog().error(ex.getMessage());
				}
				return false;
			}
		}
		return true;
	}
	
	

	/**
	 * Wraps each payload in a new DataProtocol frame carrying the request's msgId, the current
	 * time and a 16-character nonce, signs it with signKey and crypto, and writes it as the whole
	 * body. The writer is closed afterwards, so one instance answers only once per request.
	 * Failures are logged as warnings, not thrown.
	 */
	private static class ServletIOResponse implements IOResponse{		
		private HttpServletResponse response;
		private String msgId;
		private String signKey;
		private TransferCrypto crypto;
		public ServletIOResponse(HttpServletResponse response,String msgId,String signKey,TransferCrypto crypto){
			this.response=response;
			this.msgId=msgId;
			this.signKey=signKey;
			this.crypto=crypto;
		}
		
		public void doResponse(String cmd, Object data) throws IOException{	
			try {
				DataProtocol f = new DataProtocol();
				f.setCmd(cmd);
				f.setData(data);
		    	f.setTimeMills(String.valueOf(System.currentTimeMillis()));
		    	f.setNonce(RandomStringGenerator.getDefaultInstance().getNewString(16));
		    	f.setMsgId(msgId);
		    	String json =f.toSendString(signKey,crypto);			
		    	response.setCharacterEncoding("UTF-8");
		 		response.setContentType("text/html");
		 		response.setHeader("Pragma","No-cache");
		 		response.setHeader("Cache-Control","no-cache");
		 		response.setDateHeader("Expires", 0);
		 		PrintWriter w=response.getWriter();	 
		 		try{
		 			w.write(json);
		 		}finally{
		 			try{
		 				w.close();
		 			}catch (Exception ex){}		 			
		 		}
			} catch (Exception e) {
				ServiceLog.getLog().warn("response error!",e);
			} 
		}
		
	}
	
	/**
	 * Runs the action registered for the frame's cmd, and answers an unknown cmd with a 404
	 * "<cmd>Result" frame. Exceptions from the action are logged and not rethrown.
	 */
	private void execute(HttpServletRequest request,HttpServletResponse response, DataProtocol p,String signKey,TransferCrypto crypto)throws Exception{		
    	try {
    		ServiceAction action=ServiceActionManager.getInstance().getServiceAction(p.getCmd());
    		ServletIOResponse re=new ServletIOResponse(response,p.getMsgId(),signKey,crypto);
    		if (action!=null){ 
    			action.execute(p,re);
   		 	}else{
   		 		ResultResponse res=new ResultResponse();
   				res.setResponseCode("404");
   				res.setResponseMsg("不支持的请求命令: "+p.getCmd() + ", 此服务不授支持！");
   				re.doResponse(p.getCmd()+"Result", res);
   		 	}  			
		} catch (Exception e) {
			ServiceLog.getLog().warn("handle error!",e);
		}    	
	}

}
