/*
 * Checks whether the host can reach the internet directly and keeps the result for other code to
 * read. A single shared instance registers itself with HttpUtil as the URL resolver, which returns
 * URLs unchanged. Its checkRun resolves a test host name, opens a TCP connection to port 443 and
 * sets the two flags. Whenever the direct check fails, the WAN proxy host is reset to SELF_HOST
 * and wanNetOk is cleared.
 */
package com.brasavo.carpark.internel;

import com.brasavo.carpark.WanNetHostSelector;
import com.brasavo.framework.JobTask;
import com.brasavo.framework.KeyValueEntry;
import com.brasavo.framework.OperationFutureHandler;
import com.brasavo.framework.http.HttpUtil;
import com.brasavo.framework.http.UrlResolution;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

public class WanNetConnectCheckJob extends JobTask implements UrlResolution {
  private static WanNetConnectCheckJob instance=new WanNetConnectCheckJob();
  public static WanNetConnectCheckJob getInstance(){
    return instance;
  }
  private volatile boolean wanNetOk=false;
  private volatile boolean dirWanOk=false;
  private WanNetConnectCheckJob(){}
  private volatile boolean searchProxy=false;
  {
    HttpUtil.setUrlResolution(this);
  }
  public void enableProxySearcher(boolean enable){
    this.searchProxy=enable;
    if(!enable){
      WanNetHostSelector.setWanProxyHost(WanNetHostSelector.SELF_HOST);
    }
  }
  public boolean isWanNetOk(){
    return wanNetOk;
  }
  public boolean isDirectWanOk(){
    return dirWanOk;
  }
  @Override
  protected void doRun() throws Exception {
     checkRun();
  }

  /**
   * Synchronized, so overlapping scheduled and manual runs do not interleave the flag updates.
   */
  public synchronized void checkRun(){
     try{
        {
          // drop cached host entries older than 10 minutes
          long currentMills=ServiceUtil.getServiceContext().currentTimeMillis();
          long timeoutMills=TimeUnit.MINUTES.toMillis(10);
          Iterator<Map.Entry<String, KeyValueEntry<String,Long>>> it=hostsMap.entrySet().iterator();
          while(it.hasNext()){
            Map.Entry<String, KeyValueEntry<String, Long>> entry=it.next();
            // Each entry's value holds the time it was stored, so an entry stored at time t is
            // removed once ten minutes have passed.
            if(currentMills-entry.getValue().getValue()>=timeoutMills){
              it.remove();
            }
          }
     	 }
        try{
          String checkHost=null;
          // After a success, the host name is used directly; otherwise a cached address is tried
          // before a fresh lookup.
          if(dirWanOk){
            checkHost="www.microsoft.com";
          }else{
            KeyValueEntry<String,Long> en=hostsMap.get("www.microsoft.com");
            if(en!=null){
              checkHost=en.getKey();
            }else{
              final OperationFutureHandler<String> ops=ServiceUtil.getServiceContext().createOperationFuture();
              // InetAddress.getByName takes no timeout, so the lookup runs on the worker pool and
              // this thread waits at most 3000 ms. A timeout or a failed lookup leaves checkHost
              // null.
              ServiceUtil.getServiceContext().getWorkThreadPool().submit(new Runnable(){
                 @Override
                 public void run(){
                    try{
                      String x=InetAddress.getByName("www.microsoft.com").getHostAddress();
                      ops.setResult(x);
                    }catch(Exception ex){
                      ops.setResult(null);
                    }
                 }
              });
              try{
               checkHost=ops.get(3000,TimeUnit.MILLISECONDS);
              }catch(Exception ex){}
            }
          }
          if(checkHost==null){
            dirWanOk=false;
          }else{
        	  Socket socket=new Socket();
        	  // The connection must complete within 5000 ms; any failure is caught below and
        	  // counts as no direct access.
        	  socket.connect(new InetSocketAddress(checkHost, 443), 5000);
        	  socket.close();
            dirWanOk=true;
          }
        }catch(Exception ex){
          dirWanOk=false;
        }
        if(dirWanOk){
          WanNetHostSelector.setWanProxyHost(WanNetHostSelector.SELF_HOST);
          wanNetOk=true;
          return;
        }
        if(!searchProxy){
          WanNetHostSelector.setWanProxyHost(WanNetHostSelector.SELF_HOST);
          wanNetOk=false;
          return;
        }
        wanNetOk=false;
        WanNetHostSelector.setWanProxyHost(WanNetHostSelector.SELF_HOST);
      }catch(Throwable ex){
        wanNetOk=false;
      }
  }
  private Map<String,KeyValueEntry<String,Long>> hostsMap=new ConcurrentHashMap<>();
  @Override
  public String resolution(String requestUrl, int requestType,
      Proxy proxy) {
    // Returns the URL untouched, ignoring the request type and the proxy.
    return requestUrl;
  }

}
