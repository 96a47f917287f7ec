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
	// 摄像机IP
	private volatile String connectIp;
	private String cookie;
	private volatile ScheduledFuture<?> sh;
	private volatile String userName;
	private volatile String pwd;

	public boolean isConnected() {
		String _cookie = this.cookie;
		String connectIp = this.connectIp;
		if (_cookie != null && _cookie.length() > 0 && connectIp != null && connectIp.length() > 0
				&& this.sh != null) {
			return true;
		}
		return false;
	}

	public synchronized void setIp(String connectIp, String username, String pwd) {
		if (connectIp == null || connectIp.length() == 0) {
			this.cookie = null;
			this.connectIp = connectIp;
		} else {
			if (!connectIp.equals(this.connectIp)) {
				this.cookie = null;
				this.connectIp = connectIp;
			}
		}
		if (username == null || username.length() == 0) {
			username = "admin";
		}
		if (pwd == null || pwd.length() == 0) {
			pwd = "admin";
		}
		this.userName = username;
		this.pwd = pwd;
	}

	public synchronized void stop() {
		if (this.sh != null) {
			try {
				this.cookie = null;
				this.sh.cancel(true);
			} finally {
				this.sh = null;
			}
		}
	}

	public synchronized void start() {
		if (this.sh == null) {
			this.sh = ServiceUtil.getServiceContext().schedule(this, 10, 5000, TimeUnit.MILLISECONDS);
		}
	}

	public static Map<String, String> createHeadMap() {
		Map<String, String> requestHeader = new LinkedHashMap<String, String>();
		requestHeader.put("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,image/apng,*/*;q=0.8,application/signed-exchange;v=b3");
		requestHeader.put("Accept-Encoding", "gzip, deflate");
		requestHeader.put("Accept-Language", "");
		requestHeader.put("Cache-Control", "max-age=0");
		requestHeader.put("Connection", "keep-alive");
		requestHeader.put("User-Agent", "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/75.0.3770.100 Safari/537.36");
		return requestHeader;
	}
	
	public static String getJsVersion(String ip, int port, int connectTimout, int readTimeout) throws Exception {
		String url = "http://" + ip;
		if (port != 80) {
			url += ":" + port;
		}
		url += "/js/launch.js?version=" + System.currentTimeMillis();

		String verion = (String) HttpUtil.doRequest(url, createHeadMap(), null, null, null,
				new HttpResponseLineStringCallback<String>() {

					String webVersion = null;
					boolean findV;

					@Override
					public String onComplete() {
						return webVersion;
					}

					@Override
					public void onException(Throwable ex) {
					}

					@Override
					public boolean callback(String line) {
						if (line == null || (line = line.trim()).length() <= 0) {
							return true;
						}
						if (line.startsWith("var version") && line.endsWith("{")) {
							findV = true;
						}

						if (findV && line.startsWith("web:") && line.endsWith("\",")) {
							int quoteIndex = line.indexOf('"');
							if (quoteIndex != -1) {
								int end = line.length() - 2;
								if (end > quoteIndex + 1) {
									webVersion = line.substring(quoteIndex + 1, end);
								}
							}

						}

						return true;
					}

					@Override
					public boolean onHeaders(HttpResponse response) {
						return true;
					}
				}, connectTimout, readTimeout);
		return verion;
	}
	public static String getPwd(String ip, int port, String jsversion, int connectTimout, int readTimeout)
			throws Exception {
		String url = "http://" + ip;
		if (port != 80) {
			url += ":" + port;
		}
		url += "/style/old/js/login.js?version=" + jsversion;

		String pwd = (String) HttpUtil.doRequest(url, createHeadMap(), null, null, null,
				new HttpResponseLineStringCallback<String>() {

					String returnPwd = null;
					String passwd1 = "passwd =";
					String passwd0 = "passwd=";
					boolean findV;
					String on_submit = "function on_submit()";

					@Override
					public String onComplete() {
						return returnPwd;
					}

					@Override
					public void onException(Throwable ex) {
					}

					@Override
					public boolean callback(String line) {
						if (line == null || (line = line.trim()).length() <= 0) {
							return true;
						}
						if (line.startsWith(on_submit) && line.endsWith("{")) {
							findV = true;
						} else if (findV) {
							if (returnPwd != null && returnPwd.length() != 0) {
								return true;
							}

							if (line.startsWith(passwd1) && line.endsWith(";")) {
								String x = line.substring(passwd1.length(), line.length() - 1).trim();
								if (x.length() > 2 && x.startsWith("\"") && x.endsWith("\"")) {
									returnPwd = x.substring(1, x.length() - 1);
								}
							} else if (line.startsWith(passwd0) && line.endsWith(";")) {
								String x = line.substring(passwd0.length(), line.length() - 1).trim();
								if (x.length() > 2 && x.startsWith("\"") && x.endsWith("\"")) {
									returnPwd = x.substring(1, x.length() - 1);
								}
							}

						}

						return true;
					}

					@Override
					public boolean onHeaders(HttpResponse response) {
						return true;
					}
				}, connectTimout, readTimeout);
		return pwd;
	}
	
	public static String getWebPwd(String ip, int port, int connectTimout, int readTimeout) {
		try {
			String jsversion = getJsVersion(ip, port, connectTimout, readTimeout);
			if (jsversion == null || jsversion.length() <= 0 || jsversion.indexOf('.') == -1) {
				return null;
			}
			String pwd = getPwd(ip, port, jsversion, connectTimout, readTimeout);
			if (pwd == null || pwd.length() <= 0) {
				return null;
			}
			return pwd;
		} catch (Exception ex) {
			return null;
		}
	}

	boolean doConnect(String connectIp) {
		if (connectIp == null || connectIp.length() == 0) {
			return false;
		}

		String url = "http://" + connectIp + "/login.php";

		String userName = this.userName;
		String pwd = this.pwd;

		if (userName == null || userName.length() == 0 || pwd == null || pwd.length() == 0) {
			return false;
		}

		String _text = userName + ":" + pwd;

		String passwd;

		try {
			passwd = getWebPwd(connectIp, 80, 3000, 5000);
		} catch (Exception ex) {
			passwd = null;
		}
		if (passwd == null || passwd.length() == 0) {
			passwd = "";
		}

		String outtext;

		try {
			outtext = ZSLoginAES.encrypt(_text, passwd, 128);
		} catch (Exception e) {
			return false;
		}
		Map<String, String> requestHeader = createHeadMap();

		try {
			String[] cokiev = new String[1];

			String resultV = (String) HttpUtil.doRequest(url, requestHeader, null, null, null, outtext,
					new HttpResponseLineStringCallback<String>() {

						StringBuilder sbr = new StringBuilder();

						@Override
						public String onComplete() {
							return sbr.toString();
						}

						@Override
						public void onException(Throwable ex) {

						}

						@Override
						public boolean callback(String line) {

							if (line != null && (line = line.trim()).length() > 0) {
								sbr.append(line.trim());
							}
							return true;
						}

						@Override
						public boolean onHeaders(HttpResponse response) {
							if (response.getResponseCode() != 200) {
								return false;
							}
							Map<String, List<String>> headMap = response.getHeaders();
							if (headMap == null || headMap.isEmpty()) {
								return true;
							}

							String SetCookieKey = "Set-Cookie";

							for (Map.Entry<String, List<String>> head1 : headMap.entrySet()) {
								if (SetCookieKey.equals(head1.getKey())) {

									if (head1.getValue() == null || head1.getValue().isEmpty()) {
										continue;
									}

									StringBuilder bsr = new StringBuilder();

									for (String s : head1.getValue()) {
										if (s == null || s.indexOf('=') == -1) {
											continue;
										}
										if (bsr.length() > 0) {
											bsr.append("; ");
										}
										bsr.append(s.trim());
									}

									String v = bsr.toString();

									if (v.length() > 0 && v.indexOf("sessionID=") != -1) {
										cokiev[0] = v;
									}
								}
							}

							return true;
						}
					}, 5000, 6000, null);

			if (resultV == null || resultV.indexOf("") == -1 || cokiev[0] == null
					|| cokiev[0].length() <= 0) {

				return false;
			}

			this.cookie = "remember=1; " + cokiev[0] + "; outtext=" + URLEncoder.encode(outtext, "UTF-8");
			ServiceLog.getLog().info("Successfully connected camera: " + connectIp);
			return true;
		} catch (Exception ex) {
			if (!(ex instanceof SocketTimeoutException)) {
				ServiceLog.getLog().error("Login to camera: " + connectIp + " failed! Please check if the user name and password are incorrect");
			}
			return false;
		}
	}

	protected void doRun() throws Exception {
		if (this.sh == null) {
			return;
		}
		String connectIp = this.connectIp;
		if (connectIp == null || connectIp.length() == 0) {
			this.cookie = null;
			return;
		}
		String _cookie = this.cookie;
		if (_cookie == null || _cookie.length() == 0) {
			doConnect(connectIp);
			return;
		}
		Map<String, String> requestHeader = createHeadMap();
		requestHeader.put("Cookie", _cookie);
		String url = "http://" + connectIp + "/vb.htm?getnetip";
		try {
			String result = (String) HttpUtil.doRequest(url, requestHeader, null, null, null,
					HttpUtil.createSimpleStringCallback(), 4000, 4500);
			if (result == null || result.length() == 0) {
				ServiceLog.getLog().error("Request camera: null data returned from " + url);
				this.cookie = null;
				return;
			}
			if (result.indexOf("") == -1 || result.indexOf("getnetip") == -1) {
				this.cookie = null;
				doConnect(connectIp);
			}
		} catch (Exception ex) {
			ServiceLog.getLog().error("Request camera exception! " + url + ", " + ex);
			this.cookie = null;
		}
	}

	public KeyValueEntry<String, String> getUserData() {
		String _cookie = this.cookie;
		if (_cookie == null || _cookie.length() == 0) {
			return new KeyValueEntry<String, String>("ERROR", "Camera not connected");
		}
		String connectIp = this.connectIp;
		if (connectIp == null || connectIp.length() == 0) {

			return new KeyValueEntry<String, String>("ERROR", "Camera IP not set");
		}
		Map<String, String> requestHeader = createHeadMap();
		requestHeader.put("Cookie", _cookie);
		String url = "http://" + connectIp + "/vb.htm?paratest=userdefinedcfg";

		String result;
		try {
			result = (String) HttpUtil.doRequest(url, requestHeader, null, null, null,
					HttpUtil.createSimpleStringCallback(), 5000, 5000);
		} catch (Exception ex) {
			ServiceLog.getLog().error("Request Camera: " + url + ", Network anomaly! " + ex);
			return new KeyValueEntry<String, String>("NET_ERROR", "Network anomaly");
		}

		if (result == null || result.length() == 0) {
			return new KeyValueEntry<String, String>("ERROR", "Camera returns null data");
		}

		if (result.indexOf("") != -1) {
			String key = "userdefinedcfg=";
			int x = result.indexOf(key);
			if (x != -1) {
				String v = result.substring(key.length() + x).trim();
				return new KeyValueEntry<String, String>("SUCCESS", v);
			}
		}

		ServiceLog.getLog().error("Exception in obtaining camera user-defined data！Return：" + result);
		return new KeyValueEntry<String, String>("ERROR", "Operation failed");
	}

	public KeyValueEntry<String, Map<String, String>> getIvsResult(int connectTimeout, int readTimeout) {
		String _cookie = this.cookie;
		if (_cookie == null || _cookie.length() == 0) {
			return new KeyValueEntry<String, Map<String, String>>("Camera not connected", null);
		}
		String connectIp = this.connectIp;
		if (connectIp == null || connectIp.length() == 0) {

			return new KeyValueEntry<String, Map<String, String>>("Camera IP not set", null);
		}
		Map<String, String> requestHeader = createHeadMap();
		requestHeader.put("Cookie", _cookie);
		String url = "http://" + connectIp + "";

		String result;

		try {
			result = (String) HttpUtil.doRequest(url + "?_=" + System.currentTimeMillis(), requestHeader, null, null,
					null, HttpUtil.createSimpleStringCallback(),connectTimeout,readTimeout);
		} catch (Exception ex) {
			ServiceLog.getLog().error("Request Camera: " + url + ", Network anomaly! " + ex);
			return new KeyValueEntry<String, Map<String, String>>("Network anomaly", null);
		}

		if (result == null || result.length() == 0) {
			return new KeyValueEntry<String, Map<String, String>>("Camera returns null data", null);
		}

		Map<?, ?> resutMap;
		try {
			resutMap = ServiceUtil.getHtmlEscapingGson().fromJson(result, Map.class);
		} catch (Exception ex) {
			this.cookie = null;
			this.run();
			return new KeyValueEntry<String, Map<String, String>>("The camera returned data that could not be parsed",
					null);
		}
		if (resutMap.isEmpty()) {
			return new KeyValueEntry<String, Map<String, String>>("FAIL", null);
		}
		Object bodyObj = resutMap.get("body");
		if (bodyObj == null || !(bodyObj instanceof Map)) {
			return new KeyValueEntry<String, Map<String, String>>("FAIL", null);
		}
		Map<?, ?> bodyMap = (Map<?, ?>) bodyObj;

		Object PlateResultObj = bodyMap.get("PlateResult");
		if (PlateResultObj == null || !(PlateResultObj instanceof Map)) {
			return new KeyValueEntry<String, Map<String, String>>("FAIL", null);
		}
		
		Map<?, ?> PlateResultMap=(Map<?, ?>) PlateResultObj;
		String license = getString(PlateResultMap, "license");
		String trigger_time = getString(PlateResultMap, "trigger_time");
		Long uId = getLong(PlateResultMap, "");
		Integer is_fake_plate = getInt(PlateResultMap, "is_fake_plate");

		if (license == null || license.length() <= 0 || trigger_time == null || trigger_time.length() <= 0 || uId == null) {
			return new KeyValueEntry<String, Map<String, String>>("FAIL", null);
		}
		Map<String, String> plateMap = new HashMap<>();
		plateMap.put("license", license);
		plateMap.put("trigger_time", trigger_time);
		plateMap.put("", uId.toString());
		if (is_fake_plate != null) {
			plateMap.put("is_fake_plate", is_fake_plate.toString());
		}
		
		return new KeyValueEntry<String, Map<String, String>>("SUCCESS", plateMap);
	}

	public static Integer getInt(Map<?, ?> map, String key) {
		if (map == null || key == null) {
			return null;
		}
		Object o = map.get(key);
		if (o == null) {
			return null;
		}
		if (o instanceof Number) {
			return ((Number) o).intValue();
		}
		String v = o.toString();
		if (v.length() == 0) {
			return null;
		}
		try {
			return Integer.valueOf(v);
		} catch (Exception ex) {
			return null;
		}
	}
	
	public static Long getLong(Map<?, ?> map, String key) {
		if (map == null || key == null) {
			return null;
		}
		Object o = map.get(key);
		if (o == null) {
			return null;
		}
		if (o instanceof Number) {
			return ((Number) o).longValue();
		}
		String v = o.toString();
		if (v.length() == 0) {
			return null;
		}
		try {
			return Long.valueOf(v);
		} catch (Exception ex) {
			return null;
		}
	}

	public static String getString(Map<?, ?> map, String key) {
		if (map == null || key == null) {
			return null;
		}
		Object o = map.get(key);
		if (o == null) {
			return null;
		}
		if (o instanceof String) {
			return (String) o;
		}
		return o.toString();
	}

}
