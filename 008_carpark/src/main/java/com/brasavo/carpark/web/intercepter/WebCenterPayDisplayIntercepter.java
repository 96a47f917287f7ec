/*
 * Runs a long-polling web display for central fee payment messages, reached at the exact path
 * "/dp". The static maps connMap (connection id to session) and subcribeMap (topic to connection
 * ids) are shared by every request. A page load issues a new connection id, and the page then
 * polls repeatedly; each poll either drains its session's queue at once or parks an AsyncContext
 * in a WaitMessageCallback. A new message, a close, or a 15-second timeout-pool entry completes
 * that callback. Sessions not polled for 60 seconds are closed lazily, queued messages older than
 * 30 seconds are dropped, and the same path also serves images named by compressed parameters.
 */
package com.brasavo.carpark.web.intercepter;

import com.brasavo.carpark.gui.SwingUtil;
import com.brasavo.carpark.gui.util.CarparkGuiSkinUtil;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.carpark.language.L;
import com.brasavo.carpark.language.LanguageMap;
import com.brasavo.carpark.service.ApplicationService;
import com.brasavo.carpark.web.WebUtil;
import com.brasavo.framework.BytesTool;
import com.brasavo.framework.LogUtil;
import com.brasavo.framework.RandomStringGenerator;
import com.brasavo.framework.TimeoutObjectPool;
import com.brasavo.framework.web.RequestIntercepter;

import java.awt.image.BufferedImage;
import java.io.OutputStream;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.servlet.AsyncContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.util.ConcurrentHashSet;

public class WebCenterPayDisplayIntercepter implements RequestIntercepter {
	private final String intercepterPath="/dp";

	/** 连接ID与 ConnectSession绑定 */
	private static ConcurrentHashMap<String, ConnectSession> connMap=new ConcurrentHashMap<String, ConnectSession>();

	/** 消息主题与连接ID列表绑定 */
	private static ConcurrentHashMap<String, Collection<String>> subcribeMap=new ConcurrentHashMap<String, Collection<String>>();

	public static final String topic_CentralFeeDisplay="CentralFeeDisplay";

	/** 接收外部消息发布接口 */
	public static void onWebMessage(WebMessage<?> webMessage){
		if(webMessage==null) return;
		if(webMessage.topic==null || webMessage.topic.length()==0) return;
		// Missing mills or time are filled in so the 30-second queue expiry always has a
		// timestamp. A session whose last poll was, for example, 61,000 ms ago is closed instead
		// of fed, and closing drops it from connMap and from this topic's id set.
		long timeoutMills=TimeUnit.SECONDS.toMillis(60L);
		long currentMills=ServiceUtil.getServiceContext().currentTimeMillis();
		if(webMessage.mills<=0)
			webMessage.mills=currentMills;
		if(webMessage.time==null)
			webMessage.time=ServiceUtil.getNow();
		Collection<String> connIds=subcribeMap.get(webMessage.topic);
		if(connIds==null) return;
		for(String connId : connIds){
			ConnectSession session=connMap.get(connId);
			if(session==null) continue;
			if(currentMills-session.lastMills>=timeoutMills)//连接超时，关闭这个连接
				session.close();
			else
				session.addWebMessage(webMessage,currentMills);
		}
	}

	/**
	 * Returns true when at least one subscribed session is open and was polled within 60 seconds.
	 * Along the way it prunes ids whose session is gone or closed, and closes stale sessions.
	 */
	public static boolean hasConnection(String topic){
		if(topic==null || topic.length()==0) return false;
		Collection<String> connIds=subcribeMap.get(topic);
		if(connIds==null) return false;
		boolean hasActive=false;
		long timeoutMills=TimeUnit.SECONDS.toMillis(60L);
		long currentMills=ServiceUtil.getServiceContext().currentTimeMillis();
		for(Iterator<String> iterator=connIds.iterator();iterator.hasNext();){
			String connId=iterator.next();
			ConnectSession session=connMap.get(connId);
			if(session==null || session.closed){
				iterator.remove();
				continue;
			}
			if(currentMills-session.lastMills>=timeoutMills){//连接超时，关闭这个连接
				session.close();
				continue;
			}
			if(!hasActive)
				hasActive=true;
		}
		return hasActive;
	}

	/**
	 * A message fanned out to the subscribers of its topic; mills drives the 30-second expiry in
	 * each session queue, and the whole object is serialized into poll responses.
	 */
	public static class WebMessage<T>{
		public String topic;
		public T body;

		/** 该消息的发布时间 */
		public Date time;

		/** 该消息的发布时间-毫秒 */
		public long mills;
	}

	/**
	 * Per-browser state: lastMills is refreshed by each poll, topics lets close unsubscribe the
	 * id, queue is guarded by the session monitor, and callback holds at most one pending long
	 * poll.
	 */
	public static class ConnectSession{
		private final String connctId;
		private long lastMills;
		private final Set<String> topics;
		private final LinkedList<WebMessage<?>> queue;
		private volatile WaitMessageCallback callback;
		private volatile boolean closed;

		public ConnectSession(String connctId){
			this.connctId=connctId;
			this.topics=new CopyOnWriteArraySet<String>();
			this.lastMills=ServiceUtil.getServiceContext().currentTimeMillis();
			this.queue=new LinkedList<WebMessage<?>>();
		}

		/**
		 * Empties the whole queue under the session lock and returns only messages younger than 30
		 * seconds; for example, a message stamped 100,000 and drained at 131,000 is discarded. The
		 * queue is empty afterwards in every case.
		 */
		public List<WebMessage<?>> poolList(){
			synchronized(this){
				List<WebMessage<?>> linkedList=new LinkedList<WebMessage<?>>();
				long now=ServiceUtil.getServiceContext().currentTimeMillis();
				long expireMills=TimeUnit.SECONDS.toMillis(30L);
				WebMessage<?> message;
				while((message=queue.poll())!=null){
					if(now-message.mills<expireMills)
						linkedList.add(message);
				}
				return linkedList;
			}
		}

		/**
		 * Messages reaching a closed session are discarded. Under the lock it prunes entries at
		 * least 30 seconds older than currentMills, appends the new one, and detaches the pending
		 * callback so only this call completes it. That callback then drains the queue, including
		 * this message, and writes the response outside the lock.
		 */
		public void addWebMessage(WebMessage<?> webMessage,long currentMills){
			if(webMessage==null) return;
			WaitMessageCallback waitCallback=null;
			synchronized(this){
				if(closed) return;
				//比当前消息旧30秒的消息全部删除
				long expireMills=TimeUnit.SECONDS.toMillis(30L);
				for(Iterator<WebMessage<?>> iterator=queue.iterator();iterator.hasNext();){
					WebMessage<?> message=iterator.next();
					if(currentMills-message.mills>=expireMills)
						iterator.remove();
				}
				queue.offer(webMessage);
				waitCallback=callback;
				if(callback!=null)
					callback=null;
			}
			if(waitCallback!=null && !waitCallback.finished){
				waitCallback.finishNow(true);
			}
		}

		/**
		 * Clears only if this callback is still the registered one, so a timed-out callback cannot
		 * unregister a newer poll.
		 */
		private synchronized void removeCallback(WaitMessageCallback waitCallback){
			if(callback==waitCallback) callback=null;
		}

		/**
		 * Re-checks the queue under the lock, because a message may have arrived since the poll
		 * looked. If it is still empty, the callback is registered and put in the timeout pool for
		 * 15 seconds, shorter than the 20-second async timeout. Any callback it replaces is
		 * finished so that request gets a response.
		 */
		public void setWaitMessageCallback(WaitMessageCallback waitCallback){
			if(waitCallback==null || waitCallback.finished) return;
			if(closed){
				waitCallback.finishNow(false);
				return;
			}
			WaitMessageCallback old=null;
			List<WebMessage<?>> list=null;
			synchronized(this){
				list=poolList();
				if(list==null || list.isEmpty()){
					old=this.callback;
					this.callback=waitCallback;
					if(!closed)
						ServiceUtil.getServiceContext().getTimeoutObjectPool().addObject(waitCallback,waitCallback,waitCallback,15,TimeUnit.SECONDS);
				}
			}
			if(list!=null && !list.isEmpty()){
				try{
					// Marking finished before writing makes any later finishNow on this callback
					// return without touching the context.
					waitCallback.finished=true;
					try{
						publishMessage(0,connctId,list,(HttpServletRequest)waitCallback.context.getRequest(),(HttpServletResponse)waitCallback.context.getResponse());
					}finally{
						waitCallback.context.complete();
					}
				}catch(Exception e){
				}
				return;
			}
			// Reached only when the queue was empty, so the replaced poll is answered with
			// whatever its own drain finds.
			if(old!=null && old!=waitCallback && !old.finished){//如果没有消息，则关闭现有的回调,让其重建
				old.finishNow(true);
			}
			//处理一个极端的曾况：走到这里之前，主动别了close方法，则马上回调
			if(closed){
				waitCallback.finishNow(true);
				return;
			}
		}

		/**
		 * The closed flag is checked again inside the lock so that only one caller tears down. If
		 * connMap held a different session under the same id, that session is closed too, and a
		 * pending poll is answered rather than left hanging.
		 */
		public void close(){
			if(closed) return;
			WaitMessageCallback waitCallback=null;
			synchronized(this){
				if(closed) return;
				closed=true;
				waitCallback=callback;
				this.callback=null;
			}
			ConnectSession session=connMap.remove(connctId);
			for(String topic : this.topics){
				if(topic!=null && topic.length()>0){
					Collection<String> set=subcribeMap.get(topic);
					if(set!=null) set.remove(connctId);
				}
			}
			if(session!=null && session!=this)
				session.close();
			if(waitCallback!=null && !waitCallback.finished)
				waitCallback.finishNow(true);
		}
	}

	/**
	 * Writes a JSON object with opType, connId and messages, serialized by the HTML-escaping Gson;
	 * a null list is sent as an empty array.
	 */
	private static void publishMessage(int opType,String connId,List<WebMessage<?>> messageList,HttpServletRequest request,HttpServletResponse response){
		if(messageList==null) messageList=new LinkedList<WebMessage<?>>();
		try{
			Map<String,Object> params = new HashMap<String,Object>();
			params.put("opType", String.valueOf(opType));
			params.put("connId", connId);
			params.put("messages", messageList);
			WebUtil.printFinshJson(response,ServiceUtil.getHtmlEscapingGson().toJson(params));
		}catch(Exception e){
		}
	}

	/**
	 * equals and hashCode use only connctId, so two callbacks for the same connection compare
	 * equal.
	 */
	private static class WaitMessageCallback implements TimeoutObjectPool.TimeoutCallback{
		private final String connctId;
		private AsyncContext context;
		private volatile boolean finished;

		public WaitMessageCallback(String connId,AsyncContext context){
			this.connctId=connId;
			this.context=context;
		}

		/**
		 * The synchronized check lets exactly one caller write the response. removeTimeout is true
		 * when a message or close finishes the poll, so the pool entry is dropped; when the
		 * response is already committed nothing is written, but the finally block still completes
		 * the context.
		 */
		public void finishNow(boolean removeTimeout){
			if(finished) return;
			synchronized(this){
				if(finished) return;
				finished=true;
			}
			try{
				if(removeTimeout){
					ServiceUtil.getServiceContext().getTimeoutObjectPool().removeObject(this);
				}
				HttpServletRequest request=(HttpServletRequest)context.getRequest();
				HttpServletResponse response=(HttpServletResponse)context.getResponse();
				if(response.isCommitted()) return;//响应已经返回，不能再写流了
				ConnectSession session=connMap.get(connctId);
				List<WebMessage<?>> list;
				if(session!=null){
					list=session.poolList();
					if(list==null)
						list=new LinkedList<WebMessage<?>>();
				}else{
					list=new LinkedList<WebMessage<?>>();
				}

				publishMessage(0,connctId,list,request,response);
			}catch(Exception e1){
				LogUtil.getLog().error(e1.getMessage(),e1);
			}finally{
				context.complete();
			}
		}

		@Override
		public void onTimeout(Object arg0,Object arg1) throws Exception{
			if(!finished){
				//完成超时对象的释放，不然消息到来时，会去完成一个已经超时的异步上下文
				ConnectSession session=connMap.get(connctId);
				if(session!=null)
					session.removeCallback(this);
				finishNow(false);
			}
		}

		@Override
		public int hashCode(){
			return Objects.hash(connctId);
		}

		@Override
		public boolean equals(Object obj){
			if(this==obj) return true;
			if(obj==null) return false;
			if(getClass()!=obj.getClass()) return false;
			WaitMessageCallback other=(WaitMessageCallback)obj;
			return Objects.equals(connctId,other.connctId);
		}
	}

	/**
	 * Gathers stale or closed sessions first and closes them afterwards, then strips every id that
	 * no longer has a session in connMap from all topic sets.
	 */
	public static void checkTimeoutConnSession(){
		long timeoutMills=TimeUnit.SECONDS.toMillis(60L);
		long currentMills=ServiceUtil.getServiceContext().currentTimeMillis();
		List<ConnectSession> needCloseSessionList=null;
		for(ConnectSession session : connMap.values()){
			if(currentMills-session.lastMills>=timeoutMills || session.closed){//会话超时，关闭这个连接
				if(needCloseSessionList==null)
					needCloseSessionList=new LinkedList<WebCenterPayDisplayIntercepter.ConnectSession>();
				needCloseSessionList.add(session);
			}
		}
		if(needCloseSessionList!=null){
			for(ConnectSession session : needCloseSessionList)
				if(!session.closed) session.close();
		}

		//清空订阅连接列表中过期的连接
		for(Collection<String> connIds : subcribeMap.values()){
			for(Iterator<String> connIterator=connIds.iterator();connIterator.hasNext();){
				String connId=connIterator.next();
				if(!connMap.containsKey(connId)){
					connIterator.remove();
				}
			}
		}
	}

	/** 增加一个连接 */
	public static ConnectSession addConnectSession(String connId,String...topics){
		if(connId==null || connId.length()==0) throw new NullPointerException("connId is null");
		ConnectSession session=new ConnectSession(connId);
		ConnectSession old=connMap.putIfAbsent(session.connctId,session);
		if(old!=null){
			if(old.closed){
				old=connMap.put(session.connctId,session);
				if(!old.closed)
					old.close();
			}else{
				session=old;
			}
		}
		if(topics!=null && topics.length>0){
			for(String topic : topics){
				if(topic!=null && topic.length()>0){
					Collection<String> set=subcribeMap.get(topic);
					if(set==null){
						set=new ConcurrentHashSet<String>();
						Collection<String> existingSet=subcribeMap.putIfAbsent(topic,set);
						if(existingSet!=null) set=existingSet;
					}
					set.add(connId);
					session.topics.add(topic);
				}
			}
		}
		checkTimeoutConnSession();

		return session;
	}

	@Override
	public boolean intercepter(HttpServletRequest request,HttpServletResponse response) throws Exception{
		String path=ServiceUtil.getServiceContext().getRequestActionManager().getRequestPath(request);
		if(path.equals(intercepterPath)){
			//hostuse 等于1 时，启动正常的管理流程
			if(ServiceUtil.getServiceContext().getCarparkLocalConfig()!=null && ServiceUtil.getServiceContext().getCarparkLocalConfig().getHost_use().intValue()!=1){
				String op=request.getParameter("op");
				if(op==null){
					showCenterPayIndex(request,response);
				}else if("pollCentralFeeMessage".equals(op)){
					pollCentralFeeMessage(request,response);
				}else if("showPic".equals(op)){
					showPic(request,response);
				}else if("publishCentralFeeMessage".equals(op)){
					publishCentralFeeMessage(request,response);
				}
				return false;
			}
		}
		return true;
	}

	private void showCenterPayIndex(HttpServletRequest request,HttpServletResponse response) throws Exception{
		// The id has the form "scfm-<millis>-<six-character number string>-<sequence>", so ids
		// from separate page loads differ even within one millisecond.
		request.setAttribute("connId","scfm-"+ServiceUtil.getServiceContext().currentTimeMillis()+"-"+RandomStringGenerator.getDefaultInstance().getNewNumberString(6)+"-"+ServiceUtil.getServiceContext().createLongSeq());
		request.setAttribute("carparkName",ServiceUtil.getServiceContext().getCarpark().getCarpark_name());
		request.setAttribute("stationName",L.get("centralizedPaymentStation"));
		request.setAttribute("l",LanguageMap.getInstance());
		WebUtil.dispath("/pages/WebCentralFeeDisplay.html",request,response);

	}

	/**
	 * A missing connId gets 400. A closed session is discarded, and a fresh one is created
	 * subscribed to CentralFeeDisplay. Refreshing lastMills keeps the session within its 60-second
	 * limit; queued messages return at once, otherwise the request goes async for up to 20
	 * seconds.
	 */
	private void pollCentralFeeMessage(HttpServletRequest request,HttpServletResponse response) throws Exception{
		String connId=request.getParameter("connId");
		if(connId==null || connId.length()==0){
			response.sendError(HttpServletResponse.SC_BAD_REQUEST);
			return;
		}
		ConnectSession session=connMap.get(connId);
		if(session!=null && session.closed){
			session=null;
			ConnectSession s=connMap.remove(connId);
			if(s!=null && !s.closed) s.close();
		}
		if(session==null){
			session=addConnectSession(connId,topic_CentralFeeDisplay);
		}
		session.lastMills=ServiceUtil.getServiceContext().currentTimeMillis();
		List<WebMessage<?>> messageList=session.poolList();
		if(messageList!=null && !messageList.isEmpty()){
			publishMessage(0,connId,messageList,request,response);
		}else{
			AsyncContext context=request.startAsync();
			context.setTimeout(20000);//20秒超时.
			session.setWaitMessageCallback(new WaitMessageCallback(connId,context));
		}
	}

	@SuppressWarnings("unchecked")
	public void publishCentralFeeMessage(HttpServletRequest request,HttpServletResponse response) throws Exception{
		try{
			String json=request.getParameter("jsonMsg");
			if(json==null || json.length()==0)
				json=WebUtil.readDataFromRequestStream(request);
			if(json!=null && json.length()>0){
				Map<?,?> map=ServiceUtil.getHtmlEscapingGson().fromJson(json,HashMap.class);

				WebMessage<Map<?,?>> webMessage=new WebMessage<Map<?,?>>();
				webMessage.body=map;
				webMessage.mills=ServiceUtil.getServiceContext().currentTimeMillis();
				webMessage.topic=topic_CentralFeeDisplay;
				webMessage.time=ServiceUtil.getNow();

				WebCenterPayDisplayIntercepter.onWebMessage(webMessage);
			}
		}catch(Throwable e){
			LogUtil.getLog().error(e.getMessage(),e);
		}
		WebUtil.printFinshJson(0,"Success",response);
	}

	public void showPic(HttpServletRequest request,HttpServletResponse response) throws Exception{
		BufferedImage image=null;

		try{
			String picPath=request.getParameter("p");

			if(picPath==null || picPath.length()<=0 || "nopic".equals(picPath))
				image=null;
			else{
				// The path parameter arrives compressed and is unpacked by BytesTool into a UTF-8
				// string.
				picPath=new String(BytesTool.unCompress(picPath),"UTF-8");
				if("nopic".equals(picPath))
					image=null;
				else{
					ApplicationService apps=(ApplicationService)ServiceUtil.getServiceContext().getService(ApplicationService.class);
					image=apps.loadLocalPic(picPath);//加载本地图片
					if(image==null){//加载远程图片
						String host=request.getParameter("t");
						if(host!=null && host.length()>0){
							host=new String(BytesTool.unCompress(host),"UTF-8");

							// A remote load is tried only when the local load failed and t names a
							// host other than this one. It waits at most 5 seconds for that host's
							// picture map.
							if(!host.equals(ServiceUtil.getServiceContext().getLocalHostNo())){//是远程主机
								Map<String,BufferedImage> map=apps.asynLoadRemotePic(host,picPath).get(5,TimeUnit.SECONDS);
								if(map!=null) image=map.get(picPath);
							}
						}
					}
				}
			}
		}catch(Exception e){
		}

		// Any failure above leaves image null, so the response always carries at least the skin's
		// no_pic image.
		if(image==null)
			image=CarparkGuiSkinUtil.getCarparkGuiSkin().newBufferedImage("no_pic");

		String w=request.getParameter("w");
		String h=request.getParameter("h");

		// Resizing happens only when both w and h parse as positive integers; otherwise the image
		// keeps its size and is written as JPEG.
		if(w!=null && w.length()>0 && h!=null && h.length()>0){
			try{
				int width=Integer.parseInt(w);
				int height=Integer.parseInt(h);
				if(width>0 && height>0){
					image=SwingUtil.resizeImage(image,width,height);
				}
			}catch(Exception e){
			}
		}

		response.setContentType("image/jpeg");

		OutputStream out=response.getOutputStream();
		ImageIO.write(image,"JPEG",out);
		out.close();
	}
}
