/*
 * Periodically checks outbound network access and publishes the result through wanNetOk, dirWanOk
 * and the proxy chosen in WanNetHostSelector. checkRun first tries a direct TCP connect to port
 * 443 of a fixed host, then the currently chosen LAN proxy, then searches the LAN for proxy hosts
 * and tests each with an HTTP request to the cloud domain. The job also registers itself as
 * HttpUtil's URL resolver: for requests sent through a SOCKS proxy it replaces the host name with
 * an IP that the proxy resolves, cached in hostsMap. The static methods post a comma-separated
 * list of domains to a resolution endpoint and parse its "SUCCESS:domain:ip" lines.
 */
package com.brasavo.carpark.internel;

import com.brasavo.carpark.WanNetHostSelector;
import com.brasavo.carpark.WanProxyHost;
import com.brasavo.carpark.conn.udp.net.LanBroadcastServiceAction;
import com.brasavo.framework.JobTask;
import com.brasavo.framework.KeyValueEntry;
import com.brasavo.framework.OperationFutureHandler;
import com.brasavo.framework.http.HttpResponse;
import com.brasavo.framework.http.HttpResponseLineStringCallback;
import com.brasavo.framework.http.HttpUtil;
import com.brasavo.framework.http.UrlResolution;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

public class WanNetConnectCheckJob extends JobTask implements UrlResolution{
	/**
	 * The eager singleton registers the resolver as soon as the class loads.
	 */
	private static WanNetConnectCheckJob instance=new WanNetConnectCheckJob(); 
	private volatile boolean wanNetOk=false;
	private volatile boolean dirWanOk=false;
	private volatile boolean searchProxy=false;
	/**
	 * Maps a domain to the resolved IP and the millis it was cached; expiry happens only in
	 * checkRun.
	 */
	private Map<String,KeyValueEntry<String,Long>> hostsMap=new ConcurrentHashMap<String,KeyValueEntry<String,Long>>();
	/**
	 * Holds the candidate proxy under test, so resolution() can rewrite URLs through it before it
	 * is published as the chosen proxy.
	 */
	private static final ThreadLocal<WanProxyHost> proxyHostLocal=new ThreadLocal<WanProxyHost>();
	public static WanNetConnectCheckJob getInstance() {
		return instance;
	}
	private WanNetConnectCheckJob() {
		HttpUtil.setUrlResolution(this);
	}
	/**
	 * 启用或者关闭代理服务器查找.
	 * @param enable
	 */
	public void enableProxySearcher(boolean enable) {
		this.searchProxy=enable;
		// Disabling resets the selection at once; enabling takes effect on the next checkRun.
		if(!enable) {
			WanNetHostSelector.setWanProxyHost(WanNetHostSelector.SELF_HOST);
		}
	}
	public boolean isWanNetOk() {
		return wanNetOk;
	}
	public boolean isDirectWanOk() {
		return dirWanOk;
	}
	@Override
	protected void doRun() throws Exception {
		checkRun();
	}
	/**
	 * synchronized so that overlapping runs do not race on the flags, the proxy selection or the
	 * cache purge.
	 */
	public synchronized void checkRun() {
		try {
			long currentMills=ServiceUtil.getServiceContext().currentTimeMillis();
			long timeoutMills=TimeUnit.MINUTES.toMillis(10);
			Iterator<Map.Entry<String, KeyValueEntry<String, Long>>> it=hostsMap.entrySet().iterator();
			while(it.hasNext()) {
				Map.Entry<String, KeyValueEntry<String, Long>> entry=it.next();
				// An entry cached at t=0 is removed by any run at t>=600000.
				if(currentMills-entry.getValue().getValue()>=timeoutMills) {
					it.remove();
				}
			}
			
			//检查直接external能力是否ok
			try {
				//优先使用缓冲中的域名
				final OperationFutureHandler<String> ops;
				String checkHost=null;
				// After a failed run the host is resolved again: from the cache, or by a lookup on
				// a worker thread limited to 2 s, so a hanging DNS cannot stall the check; a
				// timeout leaves checkHost null. After a successful run the name is passed
				// straight to InetSocketAddress.
				if(dirWanOk==false) {
					KeyValueEntry<String, Long> en=hostsMap.get("www.baidu.com");
					if(en!=null) {
						checkHost=en.getKey();
					}else {
						ops=ServiceUtil.getServiceContext().createOperationFuture();
						//超时阻塞解析
						ServiceUtil.getServiceContext().getWorkThreadPool().submit(new Runnable(){
							@Override
							public void run() {
								try {
									String x=InetAddress.getByName("www.baidu.com").getHostAddress();
									ops.setResult(x);
								}catch(Exception ex) {
									ops.setResult(null);
								}
							}
						});
						try {
							checkHost=ops.get(2000, TimeUnit.MILLISECONDS);
						}catch(Exception ex) {
						}
					}
				}else {
					checkHost="www.baidu.com";
				}
				if(checkHost==null) {
					dirWanOk=false;
				}else {
					Socket socket=new Socket();
					// The connect has a 5 s timeout; any failure lands in the catch and sets
					// dirWanOk to false.
					socket.connect(new InetSocketAddress(checkHost, 443),5000);
					socket.close();
					dirWanOk=true;
				}
			}catch(Exception ex) {
				dirWanOk=false;
			}
			
			// Direct access takes priority, and any proxy selection is cleared.
			if(dirWanOk==true) {
				WanNetHostSelector.setWanProxyHost(WanNetHostSelector.SELF_HOST);
				wanNetOk=true;
				return ;//ok直接返回
			}
			if(!this.searchProxy) {
				WanNetHostSelector.setWanProxyHost(WanNetHostSelector.SELF_HOST);
				wanNetOk=false;
				return;
			}
			WanProxyHost proxyHost=WanNetHostSelector.getWanProxyHost();
			// The currently chosen proxy is tested first and kept if the request succeeds;
			// otherwise the LAN search runs.
			if(WanNetHostSelector.isProxyMode(proxyHost)) {
				//检查优先的linProxyHost
				try{
					HttpUtil.doRequest("http://"+ServiceUtil.getCloudDomain()+"/core/test.do",null,null,6000,8000,proxyHost.getProxy());//访问局域网服务测试是否能正常访问
					wanNetOk=true;
					return;
				}catch(Exception ex) {
					ex.printStackTrace();
				}
			}
			
			//线搜索代理服务器
			long waitMills=3000;
			BlockingQueue<LanBroadcastServiceAction.LanWanProxyHost> q= LanBroadcastServiceAction.findLanWanProxyHosts(waitMills);
			Set<WanProxyHost> rvHost=new HashSet<WanProxyHost>();
			long x=ServiceUtil.getServiceContext().currentTimeMillis();
			LanBroadcastServiceAction.LanWanProxyHost host=null;
			while((host=q.poll(waitMills, TimeUnit.MILLISECONDS))!=null) {
				//检查wan是否可用
				WanProxyHost proxyHost0=new WanProxyHost(host.lanAddress, host.httpPort, host.socks5Port,host.sn,host.name);
				// Skips a host already tried, as judged by WanProxyHost equality.
				if(!rvHost.contains(proxyHost0)) {
					rvHost.add(proxyHost0);
					// Lets resolution() rewrite the test URL through this candidate; the finally
					// block removes it.
					proxyHostLocal.set(proxyHost0);
					try {
						HttpUtil.doRequest("http://"+ServiceUtil.getCloudDomain()+"/core/test.do",null,null,6000,8000,proxyHost0.getProxy());//访问局域网服务测试是否能正常访问
						wanNetOk=true;
						//设置默认代理地址
						WanNetHostSelector.setWanProxyHost(proxyHost0);
						return;
					}catch(Exception ex) {
						ex.printStackTrace();
					}finally {
						proxyHostLocal.remove();
					}
				}
				// Each pass subtracts the total time since the search began from the current
				// budget: 3000 at 1000 ms elapsed gives 2000, and a later pass at 1500 ms elapsed
				// gives 500.
				if(waitMills>0) {
					long x1=ServiceUtil.getServiceContext().currentTimeMillis()-x;
					if(x1>=waitMills) {
						waitMills=0;
					}else {
						waitMills=waitMills-x1;
					}
				}
				if(waitMills<=0 && q.peek()==null) {
					break;
				}
			}
			// No candidate passed its test, so the selection falls back to SELF_HOST.
			wanNetOk=false;
			WanNetHostSelector.setWanProxyHost(WanNetHostSelector.SELF_HOST);
		}catch(Throwable ex) {
			// Any unexpected error marks the WAN as down but leaves the proxy selection as it was.
			wanNetOk=false;
		}
	}
	@Override
	public String resolution(String requestUrl, int requestType, Proxy proxy) {
		// Rewrites only SOCKS requests, and never the resolution endpoints themselves, which
		// getIpAddress calls.
		if(proxy!=null && proxy.type()==Proxy.Type.SOCKS && requestUrl.indexOf("/proxy/domainResolution")==-1
				&& requestUrl.indexOf("/domainResolution.jsp")==-1) {
			WanProxyHost proxyHost=WanNetHostSelector.getWanProxyHost();
			if(!WanNetHostSelector.isProxyMode(proxyHost)) {
				WanProxyHost h=proxyHostLocal.get();
				if(h!=null && WanNetHostSelector.isProxyMode(h)) {
					proxyHost=h;
				}else {
					return requestUrl;
				}
			}
			int x=requestUrl.indexOf("://");
			x=x+3;
			StringBuilder newUrl=new StringBuilder(requestUrl.length()+16);
			newUrl.append(requestUrl.substring(0,x));
			String url=requestUrl.substring(x);
			String urlss;
			String domain;
			x=url.indexOf('/');
			String domainPortLast=null;
			if(x==-1) {
				domain=url;
			}else {
				domain=url.substring(0,x);
				domainPortLast=url.substring(x);
			}
			x=domain.indexOf(':');
			if(x!=-1) {
				if(domainPortLast==null) {
					domainPortLast=domain.substring(x);
				}else {
					domainPortLast=domain.substring(x)+domainPortLast;
				}
				domain=domain.substring(0,x);
			}
			x=domain.lastIndexOf('.');
			// Names without a dot, IPv4 literals and failed lookups return the URL unchanged.
			if(x==-1) {
				return requestUrl;
			}
			if(WanNetHostSelector.isIpV4(domain)) {
				return requestUrl;
			}
			String ip=getIpAddress(domain,proxyHost);
			if(ip==null || ip.length()==0) {
				return requestUrl;
			}
			newUrl.append(ip);
			if(domainPortLast!=null) {
				newUrl.append(domainPortLast);
			}
			urlss=newUrl.toString();
			return urlss;
		}
		return requestUrl;
	}
	private String getIpAddress(String domain,WanProxyHost proxyHost){
		// A cached IP is returned without an age check.
		KeyValueEntry<String, Long> entry=hostsMap.get(domain);
		if(entry!=null) {
			return entry.getKey();
		}
		String ip=null;
		try{
			// Queries the proxy's own HTTP port directly, with no Proxy argument.
			String url="http://"+proxyHost.getProxyHost()+":"+proxyHost.getHttpPort()+"/proxy/domainResolution";
			Map<String,String> map=getDomainMapFromServer(url, null,domain);
			ip=map.get(domain);
		}catch(Exception ex){
			ServiceLog.getLog().warn("代理服务器解析域名"+domain+"失败！"+ex);
		}
		// Only successful answers are cached, so failures are retried on the next request.
		if(ip==null || ip.length()<=0){
			return null;
		}else {
			hostsMap.put(domain, new KeyValueEntry<String,Long>(ip,ServiceUtil.getServiceContext().currentTimeMillis()));
			return ip;
		}
	}
	public static Map<String,String> getDomainsFromCloudServerByIp(Proxy proxy,String ...domians) throws Exception{
		// Uses a literal IP as the resolution server, so no DNS lookup is needed to reach it.
		return getDomainsFromCloudServer("203.0.113.10", proxy, domians);
	}
	public static Map<String,String> getDomainsFromCloudServerByDomian(Proxy proxy,String ...domians) throws Exception{
		return getDomainsFromCloudServer(ServiceUtil.getCloudDomain(), proxy, domians);
	}
	public static Map<String,String> getDomainsFromCloudServer(String httpDnsDomain,Proxy proxy,String ...domians) throws Exception{
		//使用wan检查服务器域名
		String url="http://"+httpDnsDomain+"/domainResolution.jsp";
		return getDomainMapFromServer(url, proxy,domians);
	}
	public static Map<String,String> getDomainMapFromServer(String url,Proxy proxy,String ...domians) throws Exception{
		Map<String,String> postMap=new HashMap<String,String>();
		StringBuilder sbr=new StringBuilder();
		// E.g. domains a.com and b.com are posted as "domains=a.com,b.com".
		for(String domain:domians) {
			if(sbr.length()>0) {
				sbr.append(',');
			}
			sbr.append(domain);
		}
		postMap.put("domains", sbr.toString());
		final Map<String,String> returnMap=new LinkedHashMap<String,String>();
		HttpUtil.doRequest(url,null,postMap,null,null, new HttpResponseLineStringCallback<String>() {
			String SUCCESS="SUCCESS:";
			@Override
			public String onComplete() {
				return null;
			}
			@Override
			public void onException(Throwable ex) {
			}
			public boolean callback(String line) {
				// Blank lines, lines without the SUCCESS: prefix and lines without a colon are
				// logged or skipped; returning true keeps reading.
				if(line==null || (line=line.trim()).length()<=0) {
					return true;
				}
				if(line.startsWith(SUCCESS)) {
					line=line.substring(SUCCESS.length());
				}else {
					ServiceLog.getLog().warn("查询域名失败！"+line);
					return true;
				}
				// The split is at the first colon after the prefix: "SUCCESS:a.com:ip" maps a.com
				// to ip.
				int x=line.indexOf(':');
				if(x==-1) {
					ServiceLog.getLog().warn("服务器返回错误的解析地址！"+line);
					return true;
				}
				String domian=line.substring(0, x);
				String ip=line.substring(x+1);
				returnMap.put(domian, ip);
				return true;
			}
			@Override
			public boolean onHeaders(HttpResponse response) {
				return true;
			}
		},proxy==null?5000:3000,5000,proxy);
		return returnMap;
	}
}
