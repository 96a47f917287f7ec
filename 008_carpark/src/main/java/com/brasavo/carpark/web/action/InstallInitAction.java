/*
 * Serves the install and upgrade exchange between car-park hosts, plus file downloads for parking
 * displays and a result callback. createOPTocken builds an encrypted token holding a JSON
 * parameter, a ten-minute expiry and a random reply key, and getParamFromFromToken reverses it.
 * The token-guarded actions answer with plain text "replyKey=value", so the caller can match the
 * reply to its request. Display downloads take a compressed file path and stream the file only if
 * it resolves under the local directory. The result callback completes a pending handler held in
 * the service context's timeout pool.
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
import com.brasavo.framework.http.MimeType;
import com.brasavo.framework.web.Action;
import com.brasavo.framework.web.Path;

import java.io.File;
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
public class InstallInitAction{
	
	/**
	 * Nests the parameter as a JSON string inside a second JSON map, then encrypts it with the
	 * common key. Example: called at 12:00, validTimeMills is 12:10 and the returned key looks
	 * like "R" plus 8 digits, paired with the ciphertext. Any exception, such as a missing key,
	 * gives null.
	 */
	public static KeyValueEntry<String, String> createOPTocken(Object param) {
		try{
		Calendar calendar=Calendar.getInstance();
		calendar.add(Calendar.MINUTE, 10);
		Map<String,String> values=new HashMap<String,String>();
		values.put("validTimeMills",String.valueOf(calendar.getTimeInMillis()));
		values.put("param",GsonBuilder.create().toJson(param));
		// The random key travels inside the token and comes back as the reply key, so each reply
		// line can be matched to its token.
		String eKey=new StringBuilder("R").append(RandomStringGenerator.getDefaultInstance().getNewNumberString(8)).toString();
		values.put("ran", eKey);
		String jsonStr=GsonBuilder.create().toJson(values);
		Key key=ServiceUtil.getServiceContext().getKeyManager().getKey("KEY_NAME_COMMOM");
		String eValue= CryptoUtil.encrypt(jsonStr, "UTF-8", key, key.getAlgorithm());
		return new KeyValueEntry<String,String>(eKey,eValue);
		}catch(Exception e){
			return null;
		}
	}
	
	/**
	 * Returns null for an empty token or any failure to decrypt or parse, including missing
	 * fields. The parameter is parsed before the expiry check, so a bad parameter gives null even
	 * when the token has expired.
	 */
	private static <T> KeyValueEntry<String, T> getParamFromFromToken(String token,Class<?> paramClass){
		 try{
		if(token==null || token.length()==0)
			return null;
		Key key=ServiceUtil.getServiceContext().getKeyManager().getKey("KEY_NAME_COMMOM");
		String tokenValue= CryptoUtil.decrypt(token, "UTF-8", key, key.getAlgorithm());
		Map<?,?> values=GsonBuilder.create().fromJson(tokenValue,HashMap.class);
		Calendar calendar=Calendar.getInstance();
		long now=calendar.getTimeInMillis();
		long validTimeMills=Long.parseLong(values.get("validTimeMills").toString());
		Object obj=GsonBuilder.create().fromJson((String)values.get("param"),paramClass);
		// An expired token still yields its reply key, with a null value, so callers can tell
		// "expired" (non-null entry, null value) from "invalid" (null entry). Example: a token
		// valid until 12:10 read at 12:11 takes this branch.
		if(now > validTimeMills){
			return new KeyValueEntry<String, T>(values.get("ran").toString(), null);
		}else{
			return new KeyValueEntry<String, T>(values.get("ran").toString(), (T)obj);
		}
		 }catch(Exception e){
			 return null;
		 }
	}
	
	private void printResponse(HttpServletResponse response,String key,String value){
		 // String.valueOf makes a null key print as "null" rather than throw.
		 WebUtil.printFinshText(response, new StringBuilder(String.valueOf(key)).append("=").append(value).toString());
	}
	
	/**
	 * Canonical paths resolve ".." segments and symbolic links before the prefix test, and any I/O
	 * error counts as outside.
	 */
	private static boolean isUnderLocalDir(File file){
		try{
			String base=new File(PathFinder.findLocalDir(), "").getCanonicalPath();
			String target=file.getCanonicalPath();
			// The trailing separator keeps a sibling such as "/data/local2" from matching the base
			// "/data/local". It also means the base directory itself never matches.
			String prefix=base.endsWith(File.separator)?base:base+File.separator;
			return target.startsWith(prefix);
		}catch(Exception e){
			return false;
		}
	}
	
	/**
	 * Runs on a client host, which has host_use 1. It accepts a server host record (host_use 2 or
	 * 3) from a valid token, stores it and repoints the local config at it.
	 */
	@Path("/updateClientSeverHost.action")
	public void updateClientSeverHost(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		String optocken=request.getParameter("optocken");
		if(optocken==null || optocken.length()==0){
			response.sendError(403);
			return;
		}
		KeyValueEntry<String, CarparkHost> env=getParamFromFromToken(optocken,CarparkHost.class);
		if(env==null){
			response.sendError(403);
			return;
		}
		// Expired tokens get the same 403 as unreadable ones here, unlike obtainInstallClientVo,
		// which answers them.
		if(env.getValue()==null){
			response.sendError(403);
			return;
		}
		CarparkHost serverHost=env.getValue();
		if(serverHost.getId()==null){
			response.sendError(400);
			return;
		}
		if(serverHost.getHost_use().intValue()!=2 && serverHost.getHost_use().intValue()!=3){
			response.sendError(400);
			return;
		}
		//检查程序的配置信息
		CarparkHost localHost=ServiceUtil.getServiceContext().getLocalHost();
		if(localHost==null){
			response.sendError(400);
			return;
		}
		if(localHost.getHost_use().intValue()!=1){
			//不是客户端
			response.sendError(400);
			return;
		}
		CommonDaoService commonDaoService=ServiceUtil.getServiceContext().getService(CommonDaoService.class);
		SqlSession sqlSession=commonDaoService.openSqlSession();
		try{
		commonDaoService.updateByPrimeryKey(sqlSession, serverHost);
		String serverHostPort=new StringBuilder().append(serverHost.getHost_ip()).append(":").append(serverHost.getHost_port()).toString();
		
		CarparkLocalConfig config=ServiceUtil.getServiceContext().getCarparkLocalConfig();
		// The config row is written only when the "ip:port" text differs from the value already
		// held.
		if(!serverHostPort.equals(config.getServer_host_port())){
			CommonParam udateParam2=new CommonParam(commonDaoService.getTableName(CarparkLocalConfig.class));
			udateParam2.addUpdate("server_host_port", serverHostPort);
			udateParam2.addEQ("id", config.getId());
			commonDaoService.update(sqlSession, udateParam2);
		}
		//更新过后提交事务
		sqlSession.commit();
		//内存值同步到指定的结果集中
		if(ServiceUtil.getServiceContext().getDBConfigCache()!=null){
			Map<String,CarparkHost> hsotMap=ServiceUtil.getServiceContext().getDBConfigCache().getHostsMap();
			if(hsotMap!=null){
				CarparkHost localSeverHost=hsotMap.get(serverHost.getHost_no());
				if(localSeverHost!=null){
					if(!localSeverHost.getHost_ip().equals(serverHost.getHost_ip())){
						localSeverHost.setHost_ip(serverHost.getHost_ip());
					}
					if(localSeverHost.getHost_port().intValue()!=serverHost.getHost_port().intValue()){
						localSeverHost.setHost_port(serverHost.getHost_port());
					}
				}
			}
		}
		config.setServer_host_port(serverHostPort);
		}catch(Exception ex){
			WebLog.getLog().warn("", ex);
			sqlSession.rollback();
			throw ex;
		}finally{
			sqlSession.close();
		}
		// Example reply body: "R12345678=SUCCESS".
		this.printResponse(response, env.getKey(),"SUCCESS");
		
	}
	
	/**
	 * Runs only on hosts whose config host_use is not 1. That check comes before the token is
	 * read, so a client host gets 400 even for a bad token.
	 */
	@Path("/obtainInstallClientVo.action")
	public void obtainInstallClientVo(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		String optocken=request.getParameter("optocken");
		if(optocken==null || optocken.length()==0){
			response.sendError(403);
			return;
		}
		if(ServiceUtil.getServiceContext().getCarparkLocalConfig().getHost_use().intValue()==1){
			response.sendError(400);
			return;
		}
		KeyValueEntry<String, Map<?,?>> env=getParamFromFromToken(optocken,HashMap.class);
		if(env==null){
			response.sendError(403);
			return;
		}
		// An expired token gets an encrypted marker instead of an error status, keyed by the
		// token's reply key, so the caller can decrypt it with the shared key and ask again.
		if(env.getValue()==null){
			//Token过期了
			String jsonStr="INVALID_TOKEN_TIME_ERROR";
			Key key=ServiceUtil.getServiceContext().getKeyManager().getKey("KEY_NAME_COMMOM");
			String eValue= CryptoUtil.encrypt(jsonStr, "UTF-8", key, key.getAlgorithm());
			this.printResponse(response, env.getKey(), eValue);
			return;
		}
		CommonDaoService commonDaoService=ServiceUtil.getServiceContext().getService(CommonDaoService.class);
		BasicConfigVo vo=new BasicConfigVo();
		// Every host, role and user row is sent, plus the single carpark row whose id is the
		// context's carpark id.
		List<CarparkHost> hostList=commonDaoService.selectList(new SearchParam(),CarparkHost.class, null);
		Carpark carpark=(Carpark)commonDaoService.selectOne(new SearchParam().addEQ("id", Integer.valueOf(ServiceUtil.getServiceContext().getCarparkId())),Carpark.class);
		List<CarparkRole> roleList=commonDaoService.selectList(new SearchParam(),CarparkRole.class, null);
		List<CarparkUser> userList=commonDaoService.selectList(new SearchParam(),CarparkUser.class, null);
		vo.setCarpark(carpark);
		vo.setHostList(hostList);
		vo.setRoleList(roleList);
		vo.setUserList(userList);
		String jsonStr=GsonBuilder.create().toJson(vo);
		Key key=ServiceUtil.getServiceContext().getKeyManager().getKey("KEY_NAME_COMMOM");
		// The whole bundle is JSON encrypted with the same common key that protects the tokens.
		String eValue= CryptoUtil.encrypt(jsonStr, "UTF-8", key, key.getAlgorithm());
		this.printResponse(response, env.getKey(),eValue);
		
	}
	
	@Path("/downloadUpgradeFile.action")
	public void downloadUpgradeFile(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		String optocken=request.getParameter("optocken");
		if(optocken==null || optocken.length()==0){
			response.sendError(403);
			return;
		}
		// The token parameter must be a JSON object with a "version" string. Example: version
		// "1.2.3" maps to upgrade/download/1.2.3.zip under the local directory.
		KeyValueEntry<String, Map<?,?>> env=getParamFromFromToken(optocken,HashMap.class);
		if(env==null){
			response.sendError(403);
			return;
		}
		if(env.getValue()==null){
			response.sendError(403);
			return;
		}
		// Unlike obtainInstallClientVo, the host role is checked only after the token has proved
		// valid and unexpired.
		if(ServiceUtil.getServiceContext().getCarparkLocalConfig().getHost_use().intValue()==1){
			response.sendError(400);
			return;
		}
		String v=(String)env.getValue().get("version");
		if(v ==null || v.length()==0){
			//参数有错，请求不是有效的
			response.sendError(400);
			return;
		}
		File file=new File(PathFinder.findLocalDir(), new StringBuilder("upgrade/download/").append(v).append(".zip").toString());
		if(!file.exists() || !file.isFile()){
			response.sendError(404);
			return;
		}
		response.setStatus(HttpServletResponse.SC_OK);
		// The MIME lookup goes by the file name, falling back to application/zip when it finds
		// nothing.
		String mime=MimeType.getByFilename(file.getName());
		if(mime==null || mime.length()==0)
			mime="application/zip";
		response.setContentType(mime);
		OutputStream os=null;
		try{
			URL resource=file.toURI().toURL();
			URLConnection urlConnection = resource.openConnection();;
			// For a file URL the connection reports the file size, or -1 if it is unknown. The
			// same value becomes the response Content-Length.
			int length  =   urlConnection.getContentLength();
			InputStream is=urlConnection.getInputStream();
			response.setContentLength(length);
			try{
				os=response.getOutputStream();
				byte[] buff=new byte[8192];
				int read;
				int total=0;
				
				while( (read=is.read(buff))!=-1){
					total+=read;
					os.write(buff, 0, read);
				}
				// A short or long copy is only logged. The response has already been sent by then,
				// so it still ends normally.
				if(total!=length){
					WebLog.getLog().warn(new StringBuilder().append("Was supposed to send ").append(length)
							.append(", but sent ").append(total).toString());
				}
			}finally{
				is.close();
			}
			
		}finally{
			if(os!=null)
				os.close();
		}
	}
	
	/**
	 * Takes no token. The path arrives as a compressed parameter, is expanded to UTF-8 text, and
	 * must name an .apk inside the local directory.
	 */
	@Path("/downloadParkingDisplayUpgradeFile.action")
	public void downloadParkingDisplayUpgradeFile(HttpServletRequest request,HttpServletResponse response) throws Exception {
		String filePath=request.getParameter("filePath");
		if(filePath==null || filePath.length()==0){
			response.sendError(HttpServletResponse.SC_BAD_REQUEST);
			return;
		}
		String filex;
		try{
			filex= new String(BytesTool.unCompress(filePath),"UTF-8");
		}catch(Exception ex){
			response.sendError(HttpServletResponse.SC_BAD_REQUEST);
			return;
		}
		if(!filex.endsWith(".apk")){
			// A wrong extension and a missing file both answer through sendError with status 302,
			// not 404. Only a path outside the local directory gets 403.
			response.sendError(HttpServletResponse.SC_MOVED_TEMPORARILY);
			return;
		}
		File file=new File(filex);
		if(!isUnderLocalDir(file)){
			response.sendError(HttpServletResponse.SC_FORBIDDEN);
			return;
		}
		if(!file.exists() || !file.isFile()){
			response.sendError(HttpServletResponse.SC_MOVED_TEMPORARILY);
			return;
		}
		response.setStatus(HttpServletResponse.SC_OK);
		// Always sent as generic binary, regardless of the file name.
		String mime="application/octet-stream";
		response.setContentType(mime);
		OutputStream os=null;
		try{
			URL resource=file.toURI().toURL();
			URLConnection urlConnection = resource.openConnection();;
			int length  =   urlConnection.getContentLength();
			InputStream is=urlConnection.getInputStream();
			response.setContentLength(length);
			try{
				os=response.getOutputStream();
				byte[] buff=new byte[8192];
				int read;
				int total=0;
				
				while( (read=is.read(buff))!=-1){
					total+=read;
					os.write(buff, 0, read);
				}
				if(total!=length){
					WebLog.getLog().warn(new StringBuilder().append("Was supposed to send ").append(length)
							.append(", but sent ").append(total).toString());
				}
				
			}finally{
				is.close();
			}
			
		}finally{
			if(os!=null)
				os.close();
		}
	}
	
	/**
	 * Same checks as the .apk download, but only .mp4, .avi or .3gp files are accepted, each sent
	 * with its own video MIME type.
	 */
	@Path("/downloadParkingDisplayVideoFile.action")
	public void downloadParkingDisplayVideoFile(HttpServletRequest request,HttpServletResponse response) throws Exception {
		String filePath=request.getParameter("filePath");
		if(filePath==null || filePath.length()==0){
			response.sendError(HttpServletResponse.SC_BAD_REQUEST);
			return;
		}
		String filex;
		try{
			filex= new String(BytesTool.unCompress(filePath),"UTF-8");
		}catch(Exception ex){
			response.sendError(HttpServletResponse.SC_BAD_REQUEST);
			return;
		}
		if(!filex.endsWith(".mp4") && !filex.endsWith(".avi") && !filex.endsWith(".3gp")){
			response.sendError(HttpServletResponse.SC_MOVED_TEMPORARILY);
			return;
		}
		File file=new File(filex);
		if(!isUnderLocalDir(file)){
			response.sendError(HttpServletResponse.SC_FORBIDDEN);
			return;
		}
		if(!file.exists() || !file.isFile()){
			response.sendError(HttpServletResponse.SC_MOVED_TEMPORARILY);
			return;
		}
		response.setStatus(HttpServletResponse.SC_OK);
		String mime;
		
		if(filex.endsWith(".mp4")){
			mime="video/mp4";
		}else if(filex.endsWith(".avi")){
			mime="video/x-msvideo";
		}else if(filex.endsWith(".3gp")){
			mime="video/3gpp";
		}else{
			mime="application/octet-stream";
		}
		
		
		response.setContentType(mime);
		OutputStream os=null;
		try{
			URL resource=file.toURI().toURL();
			URLConnection urlConnection = resource.openConnection();;
			int length  =   urlConnection.getContentLength();
			InputStream is=urlConnection.getInputStream();
			response.setContentLength(length);
			try{
				os=response.getOutputStream();
				byte[] buff=new byte[8192];
				int read;
				int total=0;
				
				while( (read=is.read(buff))!=-1){
					total+=read;
					os.write(buff, 0, read);
				}
				if(total!=length){
					WebLog.getLog().warn(new StringBuilder().append("Was supposed to send ").append(length)
							.append(", but sent ").append(total).toString());
				}
				
			}finally{
				is.close();
			}
			
		}finally{
			if(os!=null)
				os.close();
		}
	}
	
	/**
	 * Receives the outcome of a pending operation, keyed by notifyId. Missing fields or a
	 * non-numeric code end the request silently, with no error status.
	 */
	@Path("/smc/uploadHandleResultMsg.action")
	public void uploadHandleResultMsg(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		String notifyId = request.getParameter("notifyId");
		String code = request.getParameter("code");
		String msg = request.getParameter("msg");
		if (notifyId == null || notifyId.length() <= 0 || code == null || code.length() <= 0) {
			return;
		}
		Integer codeInt;
		try {
			codeInt = Integer.valueOf(code);
		} catch (Throwable ex) {
			return;
		}
		// Looks the entry up first, so other kinds of objects stay in the pool. removeObject is
		// checked for null again because the entry may have timed out or been taken between the
		// two calls.
		Object obj = ServiceUtil.getServiceContext().getTimeoutObjectPool().getObject(notifyId);
		if (obj != null && obj instanceof OperationFutureHandler) {
			@SuppressWarnings("unchecked")
			OperationFutureHandler<KeyValueEntry<Integer, String>> handler = (OperationFutureHandler<KeyValueEntry<Integer, String>>)
					ServiceUtil.getServiceContext().getTimeoutObjectPool().removeObject(notifyId);
			if (handler != null) {
				try {
					// The message may be null when the parameter was absent. Any exception from
					// the handler is swallowed, so the caller always gets an empty normal
					// response.
					handler.setResult(new KeyValueEntry<Integer, String>(codeInt, msg));
				} catch (Throwable ex) {
					//ignore
				}
			}
		}
	}
}
