/*
 * Serves the HTTP actions that carpark hosts call on each other during installation and upgrade.
 * Three actions read a time-limited encrypted token: one pushes a server host's address to a
 * client, one returns the server's carpark, hosts, roles and users encrypted, and one streams an
 * upgrade zip. The other actions need no token: one relays a cloud binding request, two stream
 * display files from the local directory, and one completes a pending operation handler.
 * createOPTocken and getParamFromFromToken share the key named "KEY_NAME_COMMOM". Each
 * token-guarded success reply is "ran=value", where ran is the random id carried inside the token.
 */
package com.brasavo.carpark.web.action;

import com.brasavo.carpark.PathFinder;
import com.brasavo.carpark.dto.Carpark;
import com.brasavo.carpark.dto.CarparkHost;
import com.brasavo.carpark.dto.CarparkLocalConfig;
import com.brasavo.carpark.dto.CarparkRole;
import com.brasavo.carpark.dto.CarparkUser;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.carpark.vo.BasicConfigVo;
import com.brasavo.carpark.web.WebLog;
import com.brasavo.carpark.web.WebUtil;
import com.brasavo.framework.BytesTool;
import com.brasavo.framework.CryptoUtil;
import com.brasavo.framework.GsonBuilder;
import com.brasavo.framework.KeyValueEntry;
import com.brasavo.framework.OperationFutureHandler;
import com.brasavo.framework.RandomStringGenerator;
import com.brasavo.framework.dao.CommonDaoService;
import com.brasavo.framework.dao.CommonParam;
import com.brasavo.framework.dao.SearchParam;
import com.brasavo.framework.http.HttpUtil;
import com.brasavo.framework.http.MimeType;
import com.brasavo.framework.web.Action;
import com.brasavo.framework.web.Path;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.security.Key;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.ibatis.session.SqlSession;

@Action
public class InstallInitAction {
	/**
	 * Builds a token for another host: a JSON map holding an expiry ten minutes after the
	 * creator's clock, the param serialized to a JSON string, and a random id, then encrypted as a
	 * whole. Returns (random id, ciphertext), or null if anything throws, so callers must check
	 * for null.
	 */
	public static KeyValueEntry<String, String> createOPTocken(Object param){
		try {
			Calendar cl = Calendar.getInstance();
			cl.add(Calendar.MINUTE, 10);
			Map<String, String> vls = new HashMap<String, String>();
			vls.put("validTimeMills", String.valueOf(cl.getTimeInMillis()));
			// The param is stored as a JSON string inside the outer JSON, so the reader must parse
			// twice, as getParamFromFromToken does.
			vls.put("param", GsonBuilder.create().toJson(param));
			// The same id is the key of the returned entry and travels inside the token, so the
			// replying host echoes it back as the left side of "key=value".
			String eKey = "R"+RandomStringGenerator.getDefaultInstance().getNewNumberString(8);
			vls.put("ran", eKey);
			String jsonStr = GsonBuilder.create().toJson(vls);
			Key key = ServiceUtil.getServiceContext().getKeyManager().getKey("KEY_NAME_COMMOM");
			String eValue = CryptoUtil.encrypt(jsonStr, "UTF-8", key, key.getAlgorithm());
			return new KeyValueEntry<String, String>(eKey, eValue);
		} catch (Exception e) {
		}
		return null;
	}
	
	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static <T> KeyValueEntry<String, T> getParamFromFromToken(String token,Class<?> paramClass){
		try {
			if(token==null||token.length()==0){
				return null;
			}
			Key key = ServiceUtil.getServiceContext().getKeyManager().getKey("KEY_NAME_COMMOM");
			String tokenValue = CryptoUtil.decrypt(token, "UTF-8", key, key.getAlgorithm());
			Map<?, ?> vls = GsonBuilder.create().fromJson(tokenValue, HashMap.class);
			Calendar cl = Calendar.getInstance();
			long now = cl.getTimeInMillis();
			// createOPTocken stores this as a string, so toString yields plain digits. If the
			// field is missing, the NullPointerException is caught and the method returns null.
			long validTimeMills = Long.parseLong(vls.get("validTimeMills").toString());
			// The expiry is compared with this host's clock. A token made at 12:00 on a host whose
			// clock runs five minutes ahead stops working here after five real minutes. The strict
			// comparison still accepts the exact expiry millisecond.
			if(now>validTimeMills){
				return null;
			}
			Object obj = GsonBuilder.create().fromJson((String)vls.get("param"), paramClass);
			return new KeyValueEntry(vls.get("ran").toString(), obj);
		} catch (Exception e) {
		}
		return null;
	}
	
	/**
	 * Canonical paths resolve ".." and links before comparing, so a base of /a/local/ rejects
	 * /a/local/../x. The trailing separator stops a sibling such as /a/local2/f from matching the
	 * /a/local prefix.
	 */
	private static boolean isUnderLocalDir(File file) throws IOException{
		String base = new File(PathFinder.findLocalDir(), ".").getCanonicalPath() + File.separator;
		return file.getCanonicalPath().startsWith(base);
	}
	
	/**
	 * The key is the token's random id, which lets the caller match the reply to its request.
	 */
	private void printResponse(HttpServletResponse response,String key,String value){
		WebUtil.printFinshText(response, key+"="+value);
	}
	
	
	/**
	 * Runs on a client host. It saves the server host carried in the token, then updates the
	 * stored and in-memory server address. A missing or invalid token gives 403, and every other
	 * rejection gives 400.
	 */
	@Path("/updateClientSeverHost.action")
	public void updateClientSeverHost(HttpServletRequest request,HttpServletResponse response) throws Exception{
		
		String optocken = request.getParameter("optocken");
		if(optocken==null||optocken.length()==0){
			response.sendError(HttpServletResponse.SC_FORBIDDEN);
			return ;
		}
		KeyValueEntry<String, CarparkHost> env = getParamFromFromToken(optocken,CarparkHost.class);
		if(env==null){
			response.sendError(HttpServletResponse.SC_FORBIDDEN);
			return ;
		}
		CarparkHost serverHost = env.getValue();
		if(serverHost.getId()==null){
			response.sendError(HttpServletResponse.SC_BAD_REQUEST);
			return ;
		}
		if(serverHost.getHost_use()!=2&&serverHost.getHost_use()!=3){
			//必须为服务器IP
			response.sendError(HttpServletResponse.SC_BAD_REQUEST);
			return ;
		}
		CarparkHost localHost = ServiceUtil.getServiceContext().getLocalHost();
		if(localHost==null){
			response.sendError(HttpServletResponse.SC_BAD_REQUEST);
			return ;
		}
		if(localHost.getHost_use()!=1){
			//必须为客户端IP
			response.sendError(HttpServletResponse.SC_BAD_REQUEST);
			return ;
		}
		//验证通过
		CommonDaoService commonDaoService = ServiceUtil.getServiceContext().getService(CommonDaoService.class);
		// The host row and the local config row change in one session, so a failure rolls back
		// both.
		SqlSession sqlSession = commonDaoService.openSqlSession();
		try{
			commonDaoService.updateByPrimeryKey(sqlSession, serverHost);
			String serverHostPort = serverHost.getHost_ip()+":"+serverHost.getHost_port();
			CarparkLocalConfig config = ServiceUtil.getServiceContext().getCarparkLocalConfig();
			if(!serverHostPort.equals(config.getServer_host_port())){
				CommonParam udateParam = new CommonParam(commonDaoService.getTableName(CarparkLocalConfig.class));
				udateParam.addUpdate("server_host_port", serverHostPort);
				udateParam.addEQ("id", config.getId());
				commonDaoService.update(sqlSession, udateParam);
			}
			
			sqlSession.commit();
			// Caches are patched only after the commit succeeds, so an exception before it leaves
			// memory matching the database.
			if(ServiceUtil.getServiceContext().getDBConfigCache()!=null){
				Map<String, CarparkHost> hsotMap = ServiceUtil.getServiceContext().getDBConfigCache().getHostsMap();
				if(hsotMap!=null){
					// Entries in the host cache are keyed by host_no and mutated in place, so
					// holders of the same object see the new address.
					CarparkHost localSeverHost = hsotMap.get(serverHost.getHost_no());
					if(localSeverHost!=null){
						if(!localSeverHost.getHost_ip().equals(serverHost.getHost_ip())){
							localSeverHost.setHost_ip(serverHost.getHost_ip());
						}
						// The ports are compared with intValue because != on two Integer objects
						// compares references, not values.
						if(localSeverHost.getHost_port().intValue()!=serverHost.getHost_port().intValue()){
							localSeverHost.setHost_port(serverHost.getHost_port());
						}
					}
				}
			}
			
			config.setServer_host_port(serverHostPort);
			
		}catch(Exception ex){
			// Rolling back and rethrowing means the SUCCESS reply is never written after a failed
			// update.
			WebLog.getLog().warn("",ex);
			sqlSession.rollback();
			throw ex;
		}finally{
			sqlSession.close();
		}
		printResponse(response, env.getKey(), "SUCCESS");
		
	}
	
	
	@SuppressWarnings("unchecked")
	@Path("/obtainInstallClientVo.action")
	public void obtainInstallClientVo(HttpServletRequest request,HttpServletResponse response) throws Exception{
		String optocken = request.getParameter("optocken");
		if(optocken==null||optocken.length()==0){
			WebUtil.printFinshText(response, "ERROR:缺少参数token");
			return ;
		}
		KeyValueEntry<String, Map<?, ?>> env = getParamFromFromToken(optocken,HashMap.class);
		if(env==null){
			WebUtil.printFinshText(response, "ERROR:无效token,请检查客户端主机与服务器时间是否同步!");
			return ;
		}
		CarparkLocalConfig config  = ServiceUtil.getServiceContext().getCarparkLocalConfig();
		// A host_use of 1 marks a client, as the update action above requires of its local host.
		// Clients refuse to serve configuration.
		if(config.getHost_use()==1){
			WebUtil.printFinshText(response, "ERROR:请求错误!请求的主机不是服务器");
			return ;
		}
		
		Map<?, ?> vmap  = env.getValue();
		if(vmap==null||vmap.isEmpty()){
			WebUtil.printFinshText(response, "ERROR:客户端版本与服务器版本不一致，请使用相同版本部署");
			return ;
		}
		String v_org = (String)vmap.get("v_org");
		String v_id = (String)vmap.get("v_id");
		String v_mills = (String)vmap.get("v_mills");
		String v_sign = (String)vmap.get("v_sign");
		String v_ver = (String)vmap.get("v_ver");
		
		if(v_org==null||v_org.length()==0
				||v_id==null||v_id.length()==0
				||v_mills==null||v_mills.length()==0
				||v_sign==null||v_sign.length()==0
				||v_ver==null||v_ver.length()==0){
			WebUtil.printFinshText(response, "ERROR:缺少关键参数，请检查客户端与服务器版本是否一致");
			return ;
		}
		if(!v_org.equals(String.valueOf(ServiceUtil.getServiceContext().getAuthInfo().getOrgId()))){
			WebUtil.printFinshText(response, "ERROR:连接被拒绝，应用主体不一致！请检查应用授权证书");
			return ;
		}
		if(!v_id.equals(String.valueOf(ServiceUtil.getServiceContext().getAuthInfo().getG()))){
			WebUtil.printFinshText(response, "ERROR:连接被拒绝，应用证书不一致！请检查应用授权证书");
			return ;
		}
		if(!v_ver.equals(ServiceUtil.getServiceContext().getVersion())){
			WebUtil.printFinshText(response, "ERROR:连接被拒绝， 客户端版本与服务器版本不一致，服务器版本："+ServiceUtil.getServiceContext().getVersion());
			return ;
		}
		
		// The signature is the MD5 of the fields joined by "&" plus getL(). For v_org "5", v_id
		// "7", v_mills "1000" and v_ver "2.1", the input is "5&7&1000&2.1&" followed by the getL()
		// value, and it must equal v_sign exactly.
		String sign= CryptoUtil.MD5Encode(v_org+"&"+v_id+"&"+v_mills+"&"+v_ver+"&"+ServiceUtil.getServiceContext().getAuthInfo().getL());
		if(!sign.equals(v_sign)){
			WebUtil.printFinshText(response, "ERROR:连接被拒绝，数据签名错误！请检查应用授权证书");
			return ;
		}
		
		CommonDaoService commonDaoService = ServiceUtil.getServiceContext().getService(CommonDaoService.class);
		
		BasicConfigVo vo = new BasicConfigVo();
		// An empty SearchParam applies no conditions to these queries. The carpark alone is
		// filtered, by this host's carpark id.
		List<CarparkHost> hostList = commonDaoService.selectList(new SearchParam(),CarparkHost.class,null);
		Carpark carpark = commonDaoService.selectOne(new SearchParam().addEQ("id",ServiceUtil.getServiceContext().getCarparkId()),Carpark.class);
		List<CarparkRole> roleList = commonDaoService.selectList(new SearchParam(),CarparkRole.class,null);
		List<CarparkUser> userList = commonDaoService.selectList(new SearchParam(),CarparkUser.class,null);
		vo.setCarpark(carpark);
		vo.setHostList(hostList);
		vo.setRoleList(roleList);
		vo.setUserList(userList);
		String jsonStr = GsonBuilder.create().toJson(vo);
		Key key = ServiceUtil.getServiceContext().getKeyManager().getKey("KEY_NAME_COMMOM");
		// The bundle is encrypted with the same key as the tokens, so the requesting client
		// decrypts it with its own copy of that key.
		String eValue = CryptoUtil.encrypt(jsonStr, "UTF-8", key, key.getAlgorithm());
		printResponse(response, env.getKey(), eValue);
	}
	

	@Path("/downloadUpgradeFile.action")
	public void downloadUpgradeFile(HttpServletRequest request,HttpServletResponse response) throws Exception{
		String optocken = request.getParameter("optocken");
		if(optocken==null||optocken.length()==0){
			response.sendError(HttpServletResponse.SC_FORBIDDEN);
			return ;
		}
		KeyValueEntry<String, Map<?, ?>> env = getParamFromFromToken(optocken,HashMap.class);
		if(env==null){
			response.sendError(HttpServletResponse.SC_FORBIDDEN);
			return ;
		}
		CarparkLocalConfig config  = ServiceUtil.getServiceContext().getCarparkLocalConfig();
		if(config.getHost_use().intValue()==1){
			response.sendError(HttpServletResponse.SC_BAD_REQUEST);
			return ;
		}
		
		Map<?, ?> vmap  = env.getValue();
		String v = (String)vmap.get("version");
		if(v==null||v.length()==0){
			response.sendError(HttpServletResponse.SC_BAD_REQUEST);
			return ;
		}
		
		
        File upgradeFile = new File(PathFinder.findLocalDir(),"upgrade/download/"+v+".zip");
        if(!upgradeFile.exists()||!upgradeFile.isFile()){
        	response.sendError(HttpServletResponse.SC_NOT_FOUND);
        	return ;
        }
        
        response.setStatus(HttpServletResponse.SC_OK);
 		// The type falls back to application/zip when the file name maps to no known type.
 		String mime = MimeType.getByFilename(upgradeFile.getName());
 		if(mime==null||mime.length()==0){
 			mime = "application/zip";
 		}
 		response.setContentType(mime);
 		
 		OutputStream os=null;
 		try {
 			URL resource = upgradeFile.toURI().toURL();
 			
 			URLConnection urlConnection = resource.openConnection();
			// The file URL connection supplies the length for Content-Length. The copied byte
			// total is checked against it afterwards, and a mismatch is only logged because the
			// body has already been sent.
			int length = urlConnection.getContentLength();
			InputStream  is = urlConnection.getInputStream();
			response.setContentLength(length);
			try {
				os = response.getOutputStream();
				byte[] buff = new byte[8192];
				int bufflen;
				int total = 0;
 				while ((bufflen = is.read(buff)) != -1) { 
 					total+=bufflen;
 					os.write(buff, 0, bufflen);
 				}
 				if(total!=length){
 					WebLog.getLog().warn("Was supposed to send "+length+", but sent "+total);
 				}
			} finally {
				 // The input stream is closed in the inner finally and the response stream in the
				 // outer one, so each closes even when the copy throws.
				 is.close();
			}
		} finally {
			if (os!=null) {
				os.close();
			}
		}
	}
	
	
	
	@Path("/carparkbindcloudseq.action")
	public void carparkbindcloudseq(HttpServletRequest request,HttpServletResponse response) throws Exception{
		String p = request.getParameter("p");
		if(p==null||p.length()==0){
			response.sendError(HttpServletResponse.SC_BAD_REQUEST);
			return ;
		}
		Map<String, String> postMap = new HashMap<String, String>();
		postMap.put("p", p);
		String result = HttpUtil.doRequest(ServiceUtil.getBindCloudSeqUrl(), null, postMap);
		
		WebUtil.printFinshHtml(response, result);
	}
	
	
	@Path("/downloadParkingDisplayUpgradeFile.action")
	public void downloadParkingDisplayUpgradeFile(HttpServletRequest request,HttpServletResponse response) throws Exception{
		String filePath = request.getParameter("filePath");
		if(filePath==null||filePath.length()==0){
			response.sendError(HttpServletResponse.SC_BAD_REQUEST);
			return ;
		}
		String filex=null;
		try{
			filex = new String(BytesTool.unCompress(filePath),"UTF-8");
		}catch(Exception ex){
			response.sendError(HttpServletResponse.SC_BAD_REQUEST);
			return ;
		}
		// Only .apk files that resolve inside the local directory are served. A rejected or
		// missing file is answered with sendError(302).
		if(!filex.endsWith(".apk")||!isUnderLocalDir(new File(filex))){
			response.sendError(302);
			return ;
		}
		
		
        File file = new File(filex);
        if(!file.exists()||!file.isFile()){
        	response.sendError(302);
        	return ;
        }
        
        response.setStatus(HttpServletResponse.SC_OK);
 		String mime = "application/octet-stream";
 		response.setContentType(mime);
 		
 		OutputStream os=null;
 		try {
 			URL resource = file.toURI().toURL();
 			
 			URLConnection urlConnection = resource.openConnection();
			int length = urlConnection.getContentLength();
			InputStream  is = urlConnection.getInputStream();
			response.setContentLength(length);
			try {
				os = response.getOutputStream();
				byte[] buff = new byte[8192];
				int bufflen;
				int total = 0;
 				while ((bufflen = is.read(buff)) != -1) { 
 					total+=bufflen;
 					os.write(buff, 0, bufflen);
 				}
 				if(total!=length){
 					WebLog.getLog().warn("Was supposed to send "+length+", but sent "+total);
 				}
			} finally {
				 is.close();
			}
		} finally {
			if (os!=null) {
				os.close();
			}
		}
	}
	
	
	@Path("/downloadParkingDisplayVideoFile.action")
	public void downloadParkingDisplayVideoFile(HttpServletRequest request,HttpServletResponse response) throws Exception{
		String filePath = request.getParameter("filePath");
		if(filePath==null||filePath.length()==0){
			response.sendError(HttpServletResponse.SC_BAD_REQUEST);
			return ;
		}
		String filex=null;
		try{
			filex = new String(BytesTool.unCompress(filePath),"UTF-8");
		}catch(Exception ex){
			response.sendError(HttpServletResponse.SC_BAD_REQUEST);
			return ;
		}
		if((!filex.endsWith(".mp4")&&!filex.endsWith(".avi")&&!filex.endsWith(".3gp"))||!isUnderLocalDir(new File(filex))){
			response.sendError(302);
			return ;
		}
		
		
        File file = new File(filex);
        if(!file.exists()||!file.isFile()){
        	response.sendError(302);
        	return ;
        }
        
        response.setStatus(HttpServletResponse.SC_OK);
        String mime;
        if(filex.endsWith(".mp4")){
        	mime = "video/mp4";
        }else if(filex.endsWith(".avi")){
        	mime = "video/x-msvideo";
        }else if(filex.endsWith(".3gp")){
        	mime = "video/3gpp";
        }else{
        	mime = "application/octet-stream";
        }
 		
 		response.setContentType(mime);
 		
 		OutputStream os=null;
 		try {
 			URL resource = file.toURI().toURL();
 			
 			URLConnection urlConnection = resource.openConnection();
			int length = urlConnection.getContentLength();
			InputStream  is = urlConnection.getInputStream();
			response.setContentLength(length);
			try {
				os = response.getOutputStream();
				byte[] buff = new byte[8192];
				int bufflen;
				int total = 0;
 				while ((bufflen = is.read(buff)) != -1) { 
 					total+=bufflen;
 					os.write(buff, 0, bufflen);
 				}
 				if(total!=length){
 					WebLog.getLog().warn("Was supposed to send "+length+", but sent "+total);
 				}
			} finally {
				 is.close();
			}
		} finally {
			if (os!=null) {
				os.close();
			}
		}
	}
	
	
	@Path("/smc/uploadHandleResultMsg.action")
	public void uploadHandleResultMsg(HttpServletRequest request,HttpServletResponse response) throws Exception{
		String notifyId = request.getParameter("notifyId");
		String code  = request.getParameter("code");
		String msg = request.getParameter("msg");
		Integer codeInt;
		if(notifyId==null||notifyId.length()<=0|| code==null || code.length()<=0){
			return ;
		}
		try{
			codeInt = Integer.valueOf(code);
		}catch(Throwable t){
			return ;
		}
		// The pooled object must be an OperationFutureHandler. Anything else under that id is left
		// in the pool.
		Object obj = ServiceUtil.getServiceContext().getTimeoutObjectPool().getObject(notifyId);
		if(obj==null||!(obj instanceof OperationFutureHandler)){
			
			return ;
		}
		@SuppressWarnings({ "unchecked", "rawtypes" })
		OperationFutureHandler<KeyValueEntry<Integer, String>> handler = (OperationFutureHandler)ServiceUtil.getServiceContext().getTimeoutObjectPool().removeObject(notifyId);
		if(handler==null){
			return ;
		}
		try{
			// The handler receives (code, msg), and msg may be null. Exceptions from setResult are
			// swallowed, so the sender always gets an empty reply.
			handler.setResult(new KeyValueEntry<Integer, String>(codeInt, msg));
		}catch(Throwable t){
		}
	}
}
