package com.brasavo.carpark.equipment.driver;

import com.brasavo.carpark.internel.ServiceLog;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.framework.JobTask;
import com.brasavo.framework.KeyValueEntry;
import com.brasavo.framework.http.HttpResponse;
import com.brasavo.framework.http.HttpResponseLineStringCallback;
import com.brasavo.framework.http.HttpUtil;

import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class ZSConnector extends JobTask {
	public static final String NO_PLATE = "";

	private String cookie;
	private volatile String connectIp;
	private volatile String userName;
	private volatile String pwd;
	private volatile ScheduledFuture<?> scheduledTask;

	public boolean isConnected() {
		String savedCookie = this.cookie;
		String savedIp = this.connectIp;
		if (savedCookie == null || savedCookie.length() <= 0) {
			return false;
		} else if (savedIp == null || savedIp.length() <= 0) {
			return false;
		} else if (this.scheduledTask == null) {
			return false;
		}
		return true;
	}

	public synchronized void setIp(String ip, String userName, String pwd) {
		if (ip == null || ip.length() == 0) {
			this.cookie = null;
			this.connectIp = ip;
		} else if (!ip.equals(connectIp)) {
			this.cookie = null;
			this.connectIp = ip;
		}

		if(userName==null || userName.length()==0) {
			userName = "admin";
		}
		if(pwd==null || pwd.length()==0) {
			pwd = "admin";
		}
		this.userName = userName;
		this.pwd = pwd;
	}

	public synchronized void stop() {
		if (this.scheduledTask != null) {
			try {
				this.cookie = null;
				this.scheduledTask.cancel(true);
			} finally {
				this.scheduledTask = null;
			}
		}
	}

	public synchronized void start() {
		if (this.scheduledTask == null) {
			this.scheduledTask = ServiceUtil.getServiceContext().schedule(this, 10, 5000, TimeUnit.MILLISECONDS);
		}
	}

	public static Map<String, String> createHeadMap() {
		Map<String, String> requestHeader = new LinkedHashMap<String, String>();
		requestHeader.put("Accept",
				"text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,image/apng,*/*;q=0.8,application/signed-exchange;v=b3");
		requestHeader.put("Accept-Encoding", "gzip, deflate");
		requestHeader.put("Accept-Language", "");
		requestHeader.put("Cache-Control", "max-age=0");
		requestHeader.put("Connection", "keep-alive");
		requestHeader.put("User-Agent",
				"Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/75.0.3770.100 Safari/537.36");
		return requestHeader;
	}

	// Reads the web version from the "var version {" block of launch.js (the "web:" entry).
	public static String getJsVersion(String ip, int port, int connectTimout, int readTimeout) throws Exception {
		String url = "http://" + ip;
		if (port != 80) {
			url = url + ":" + port;
		}
		url = url + "/js/launch.js?version=" + System.currentTimeMillis();
		
		String verion= HttpUtil.doRequest(url, createHeadMap(), null, null, null, new HttpResponseLineStringCallback<String>() {
			String webVersion = null;
			boolean findV;
			@Override
			public boolean onHeaders(HttpResponse response) {
				return true;
			}

			@Override
			public boolean callback(String line) {
				if (line != null) {
					line = line.trim();
					if (line.length() > 0) {
						if (line.startsWith("var version") && line.endsWith("{")) {
							findV = true;
						} 
						if (findV) {
							 if (line.startsWith("web:") && line.endsWith("\",")) {
								int quoteStart = line.indexOf('\"');
								if (quoteStart != -1) {
									int end = line.length() - 2;
									if (end > quoteStart + 1) {
										webVersion = line.substring(quoteStart + 1, end);
									}
								}
							}
						}
					}
				}
				return true;
			}

			@Override
			public void onException(Throwable ex) {
			}

			@Override
			public String onComplete() {
				return webVersion;
			}
		}, connectTimout, readTimeout);
		
		return verion;
	}

	// Extracts the quoted passwd value assigned inside on_submit() of login.js.
	public static String getPwd(String ip, int port, String jsversion, int connectTimout, int readTimeout)
			throws Exception {
		String url = "http://" + ip;
		if (port != 80) {
			url = url + ":" + port;
		}
		url = url + "/style/old/js/login.js?version=" + jsversion;
		String pwd= HttpUtil.doRequest(url, createHeadMap(), null, null, null, new HttpResponseLineStringCallback<String>() {
			String returnPwd = null;
			String passwd1 = "passwd =";
			String passwd0 = "passwd=";
			boolean findV;
			String on_submit = "function on_submit()";

			@Override
			public boolean onHeaders(HttpResponse response) {
				return true;
			}

			@Override
			public boolean callback(String line) {
				if (line != null) {
					line = line.trim();
					if (line.length() > 0) {
						if (line.startsWith(on_submit) && line.endsWith("{")) {
							findV = true;
							return true;
						} else if (findV) {
							if (returnPwd != null && returnPwd.length() > 0) {
								return true;
							}
							if (line.startsWith(passwd1) && line.endsWith(";")) {
								String value = line.substring(passwd1.length(), line.length() - 1).trim();
								if (value.length() > 2 && value.startsWith("\"") && value.endsWith("\"")) {
									returnPwd = value.substring(1, value.length() - 1);
									return true;
								}
							} else if (line.startsWith(passwd0) && line.endsWith(";")) {
								String value = line.substring(passwd0.length(), line.length() - 1).trim();
								if (value.length() > 2 && value.startsWith("\"") && value.endsWith("\"")) {
									returnPwd = value.substring(1, value.length() - 1);
									return true;
								}
							}
						}
					}
				}
				return true;
			}

			@Override
			public void onException(Throwable ex) {

			}

			@Override
			public String onComplete() {
				return returnPwd;
			}

		}, connectTimout, readTimeout);
		
		return pwd;
	}

	public static String getWebPwd(String ip, int port, int connectTimout, int readTimeout) {
		try {
			String version = ZSConnector.getJsVersion(ip, port, connectTimout, readTimeout);
			if (version != null && version.length() > 0 && version.indexOf('.') != -1) {
				String pwd = ZSConnector.getPwd(ip, port, version, connectTimout, readTimeout);
				if (pwd != null && pwd.length() > 0) {
					return pwd;
				}
			}
		} catch (Exception ex) {
		}
		return null;
	}

	boolean doConnect(String ip) {
		if(ip==null || ip.length()==0 ) {
			return false;
		}
		String loginUrl = "http://" + ip + "/login.php";
		String username = this.userName;
		String pwd = this.pwd;
		
		if(username==null || username.length()==0 || pwd==null || pwd.length()==0) {
			return false;
		}

		String postdata = username + ":" + pwd;
		String passwd = null;
		try {
			passwd = getWebPwd(ip, 80, 3000, 5000);
		} catch (Exception ex) {
			passwd = null;
		}

		if (passwd == null || passwd.length() == 0) {
			passwd = "";
		}

		// Credentials are AES-encrypted with the key published by the camera's login.js.
		String outtext = null;
		try {
			outtext = ZSLoginAES.encrypt(postdata, passwd, 128);
		} catch (Exception e) {
			return false;
		}

		Map<String, String> requestHeader = ZSConnector.createHeadMap();
		try {
			final String[] cookieHolder = new String[1];
			String resultV = HttpUtil.doRequest(loginUrl, requestHeader, null, null, null, outtext,
					new HttpResponseLineStringCallback<String>() {

						StringBuilder sbr = new StringBuilder();

						@Override
						public boolean onHeaders(HttpResponse response) {
							if (response.getResponseCode() != 200) {
								return false;
							}

							Map<String, List<String>> headMap = response.getHeaders();
							if (headMap == null || headMap.isEmpty()) {
								return true;
							}

							final String SetCookieKey = "Set-Cookie";
							final String SetCookieKey1 = "set-cookie";
							for (Map.Entry<String, List<String>> head1 : headMap.entrySet()) {

								if (SetCookieKey.equals(head1.getKey()) || SetCookieKey1.equals(head1.getKey())) {

								} else {
									continue;
								}

								if (head1.getValue() != null && head1.getValue().isEmpty() == false) {
									StringBuilder bsr = new StringBuilder();
									for (String s : head1.getValue()) {
										if (s != null && s.indexOf('=') != -1) {
											if (bsr.length() > 0) {
												bsr.append("; ");
											}
											bsr.append(s.trim());
										}
									}

									String cookieText = bsr.toString();
									if (cookieText.length() > 0 && cookieText.indexOf("sessionID=") != -1) {
										cookieHolder[0] = cookieText;
									}
								}
							}
							return true;
						}

						@Override
						public boolean callback(String line) {
							if (line != null) {
								line = line.trim();
								if (line.length() > 0) {
									this.sbr.append(line.trim());
								}
							}
							return true;
						}

						@Override
						public void onException(Throwable ex) {
						}

						@Override
						public String onComplete() {
							return sbr.toString();
						}

					}, 5000, 6000, null);
			if (resultV != null && resultV.indexOf(NO_PLATE)!=-1 && cookieHolder[0] != null && cookieHolder[0].length() > 0) {
				this.cookie = "remember=1; " + cookieHolder[0] + "; outtext=" + URLEncoder.encode(outtext, "UTF-8");
				ServiceLog.getLog().info("已成功连接相机: " + ip);
				return true;
			}
			return false;
		} catch (Exception ex) {
			if (!(ex instanceof SocketTimeoutException)) {
				ServiceLog.getLog().error(NO_PLATE + ip + NO_PLATE + ex);
			}
			return false;
		}
	}

	// Periodic check: logs in when there is no session, otherwise verifies the session is still valid.
	@Override
	protected void doRun() throws Exception {
		if (this.scheduledTask == null) {
			return;
		}

		String ip = this.connectIp;
		if (ip == null || ip.length() == 0) {
			this.cookie = null;
			return;
		}

		String _cookie = this.cookie;
		
		if (_cookie == null || _cookie.length() == 0) {
			doConnect(ip);
			return;
		}
		Map<String, String> requestHeader = ZSConnector.createHeadMap();
		requestHeader.put("Cookie", _cookie);

		String url = "http://" + ip + "/vb.htm?getnetip";
		try {
			String result = HttpUtil.doRequest(url, requestHeader, null, null, null,
					HttpUtil.createSimpleStringCallback(), 4000, 4500);
			if (result == null || result.length() == 0) {
				ServiceLog.getLog().error(NO_PLATE + url + NO_PLATE);
				this.cookie = null;
				return;
			}
			if (result.indexOf(NO_PLATE)==-1 || result.indexOf("getnetip") == -1) {
				this.cookie = null;
				doConnect(ip);
			}
			return;
		} catch (Exception ex) {
			ServiceLog.getLog().error(NO_PLATE + url + NO_PLATE + ex);
			this.cookie = null;
			return;
		}
	}

	public KeyValueEntry<String, String> getUserData() {
		String _cookie = this.cookie;
		if (_cookie == null || _cookie.length() == 0) {
			return new KeyValueEntry<String, String>("ERROR", "");
		}

		String ip = this.connectIp;
		if (ip == null || ip.length() == 0) {
			return new KeyValueEntry<String, String>("ERROR", "");
		}

		Map<String, String> requestHeader = ZSConnector.createHeadMap();
		requestHeader.put("Cookie", _cookie);

		String url = "http://" + ip + "/vb.htm?paratest=userdefinedcfg";
		String result = null;
		try {
			result = HttpUtil.doRequest(url, requestHeader, null, null, null, HttpUtil.createSimpleStringCallback(),
					5000, 5000);
		} catch (Exception ex) {
			ServiceLog.getLog().error(NO_PLATE + url + NO_PLATE + ex);
			return new KeyValueEntry<String, String>("NET_ERROR", "");
		}

		if (result == null || result.length() == 0) {
			return new KeyValueEntry<String, String>("ERROR", "");
		}

		if (result.indexOf(NO_PLATE) == -1) {
			ServiceLog.getLog().error(NO_PLATE + result);
			return new KeyValueEntry<String, String>("ERROR", "");
		}

		String key = "userdefinedcfg=";
		int x = result.indexOf(key);
		if (x == -1) {
			ServiceLog.getLog().error(NO_PLATE + result);
			return new KeyValueEntry<String, String>("ERROR", "");
		}

		String v = result.substring(key.length() + x).trim();
		return new KeyValueEntry<String, String>("SUCCESS", v);
	}

	public KeyValueEntry<String, Map<String, String>> getIvsResult(int connectTimeout, int readTimeout) {

		String _cookie = this.cookie;
		if (_cookie == null || _cookie.length() == 0) {
			return new KeyValueEntry<String, Map<String, String>>("", null);
		}

		String ip = this.connectIp;
		if (ip == null || ip.length() == 0) {
			return new KeyValueEntry<String, Map<String, String>>("", null);
		}

		Map<String, String> requestHeader = ZSConnector.createHeadMap();
		requestHeader.put("Cookie", _cookie);

		String url = "http://" + ip + NO_PLATE;
		String result = null;
		try {
			result = HttpUtil.doRequest(url + "?_=" + System.currentTimeMillis(), requestHeader, null, null, null,
					HttpUtil.createSimpleStringCallback(), connectTimeout, readTimeout);
		} catch (Exception ex) {
			ServiceLog.getLog().error(NO_PLATE + url + NO_PLATE + ex);
			return new KeyValueEntry<String, Map<String, String>>("", null);
		}

		if (result == null || result.length() == 0) {
			return new KeyValueEntry<String, Map<String, String>>("", null);
		}
		Map<?, ?> resutMap = null;
		try {
			resutMap = ServiceUtil.getHtmlEscapingGson().fromJson(result, Map.class);
		} catch (Exception ex) {
			// A non-JSON answer means the session is gone: drop it and reconnect right away.
			this.cookie = null;
			this.run();
			return new KeyValueEntry<String, Map<String, String>>("", null);
		}
		if (!resutMap.isEmpty()) {
			Object bodyObj = resutMap.get("body");
			if (bodyObj != null && bodyObj instanceof Map) {
				Map<?, ?> bodyMap = (Map<?, ?>) bodyObj;
				Object PlateResultObj = bodyMap.get("PlateResult");
				if (PlateResultObj != null && PlateResultObj instanceof Map) {
					Map<?, ?> PlateResultMap = (Map<?, ?>) PlateResultObj;
					String license = getString(PlateResultMap, "license");
					String trigger_time = getString(PlateResultMap, "trigger_time");
					Long uId = getLong(PlateResultMap, "");
					Integer is_fake_plate = getInt(PlateResultMap, "is_fake_plate");
					
					if(license!=null && license.length()>0 && trigger_time!=null && trigger_time.length()>0 && uId!=null) {
						Map<String, String> plateMap=new HashMap<String, String>();
						plateMap.put("license", license);
						plateMap.put("trigger_time", trigger_time);
						plateMap.put("", uId.toString());
						if(is_fake_plate!=null) {
							plateMap.put("is_fake_plate", is_fake_plate.toString());
						}
						return new KeyValueEntry<String, Map<String, String>>("SUCCESS", plateMap);
					}
				}
			}
		}
		return new KeyValueEntry<String, Map<String, String>>("FAIL", null);
	}

	public static Integer getInt(Map<?, ?> map, String key) {
		if(map==null || key == null) {
			return null;
		}
		Object o=map.get(key);
		if(o==null) {
			return null;
		}else if(o instanceof Number) {
			return ((Number)o).intValue();
		}
		String v=o.toString();
		if(v.length()==0) {
			return null;
		}
		try {
			return Integer.valueOf(v);
		}catch(Exception ex) {
			return null;
		}
	}
	
	public static Long getLong(Map<?, ?> map, String key) {
		if(map==null || key == null) {
			return null;
		}
		Object o=map.get(key);
		if(o==null) {
			return null;
		}else if(o instanceof Number) {
			return ((Number)o).longValue();
		}
		String v=o.toString();
		if(v.length()==0) {
			return null;
		}
		try {
			return Long.valueOf(v);
		}catch(Exception ex) {
			return null;
		}
	}
	
	public static String getString(Map<?, ?> map, String key) {
		if(map==null || key == null) {
			return null;
		}
		Object o=map.get(key);
		if(o==null) {
			return null;
		}else if(o instanceof String) {
			return (String)o;
		}else {
			return o.toString();
		}
	}
	
}
