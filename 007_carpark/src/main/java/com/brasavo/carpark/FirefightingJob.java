/*
 * Keeps the car park in fire-alarm mode while fire signals keep arriving. Each firefighting call
 * records the signal time and forces every AlwaysOpenAction device on each channel's type-9
 * equipment list to stay open. On timers it also shows a channel message, forwards the signal to
 * other hosts and raises an event. The scheduled run goes on only when the feature is on, an alarm
 * is active and 8 s have passed since the last signal; checkFirefighting then clears the alarm and
 * releases the gates. Both paths share the volatile state and synchronize on this object, while
 * run reads it unlocked.
 */
package com.brasavo.carpark;

import com.brasavo.carpark.dto.CarparkHost;
import com.brasavo.carpark.equipment.Equipment;
import com.brasavo.carpark.equipment.action.AlwaysOpenAction;
import com.brasavo.carpark.event.app.InformationEvent;
import com.brasavo.carpark.internel.ServiceLog;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.carpark.service.DisplayVoiceService;
import com.brasavo.carpark.service.remote.CommonRemoteService;
import com.brasavo.framework.JobTask;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FirefightingJob extends JobTask
{
	private volatile boolean firefighting;
	
	/**
	 * Time of the latest accepted signal. Every firefighting call refreshes it, so the 8 s quiet
	 * window restarts on each signal.
	 */
	private volatile long firefightingMills;
	
	private volatile String firefightingEqNo; 
	
	private volatile String firefightingEqName; 
	
	/**
	 * Together with lastDisplayMills and lastNotityHostMills, these limit how often events (every
	 * 15 s), displays (every 10 s) and host pushes (every 3 s) happen. All three are reset to 0
	 * when the alarm clears.
	 */
	private volatile long lastTipMills;
	
	private volatile long lastDisplayMills; 
	
	private volatile long lastNotityHostMills;
	
	protected boolean isFirefightingEnable()
	{
		// Only the presence of the attribute matters, not its value.
		if(ServiceUtil.getServiceContext().getAttribute("enableFirefighting") != null)
		{
			return true; 
		}
		return false ;
	}
	@Override
	public void run()
	{
		// Quick unlocked pre-check of the conditions that checkFirefighting repeats under the
		// lock. JobTask.run is skipped when any of them fails.
		if (!isFirefightingEnable())
		{
			return ; 
		}
		if(!firefighting)
		{
			return ;
		}
		long x = ServiceUtil.getServiceContext().currentTimeMillis() ;
		// Example: a signal at 100000 ms with now at 105000 ms gives 5000 < 8000, so the alarm
		// stays. From 108000 ms it may clear.
		if ( x - firefightingMills < 8000L )
		{
			return ;
		}
		super.run();
	}
	
	protected void doRun() throws Exception
	{
		checkFirefighting();
	}
	
	public boolean isFireFighting()
	{
		return firefighting;
	}
	
	public String getFirefightingEqNo()
	{
		return firefightingEqNo;
	}
	

	public String getFirefightingEqName()
	{
		return firefightingEqName;
	}
	
	public synchronized void checkFirefighting()
	{	
		if(!firefighting)
		{
			return ;
		}
		// Checked again under the lock, because a firefighting call may have refreshed
		// firefightingMills after run's check.
		long x = ServiceUtil.getServiceContext().currentTimeMillis() ;
		if ( x - firefightingMills < 8000L )
		{
			return ;
		}
		
		// The stamps are reset to 0 so that the next alarm displays, notifies and raises its event
		// on its first signal.
		firefighting = false; 
		firefightingMills = 0;
		lastTipMills = 0;
		lastDisplayMills = 0;
		lastNotityHostMills = 0;
		
		Enumeration<PassChannel> ens = ServiceUtil.getServiceContext().getPassChannelManager().getChannels();
		if (ens != null)
		{
			DisplayVoiceService displayVoiceService = (DisplayVoiceService) ServiceUtil.getServiceContext().getService(DisplayVoiceService.class);
			while (ens.hasMoreElements())
			{
				PassChannel ch = ens.nextElement();
				List<Equipment> list = ch.getEquipmentList(9);
				if(list != null && !list.isEmpty())
				{
					for(Equipment eq : list)
					{
						// Only equipment whose action is an AlwaysOpenAction can be held open; any
						// other equipment on the list is left alone.
						if( eq.getEquipmentAction() instanceof AlwaysOpenAction)
						{
							AlwaysOpenAction action = (AlwaysOpenAction)eq.getEquipmentAction() ;
							if(action.isAlwaysOpen())
							{
								action.setAlwaysOpen(false);
							}
						}
					}
				}
				// Display failures are swallowed so that one channel cannot stop the remaining
				// channels from being released and told.
				try {
					displayVoiceService.displayMsg(ch, "火警状态已解除", "请注意", true);
				} catch (Exception e) {
				}
			}
		}
		ServiceLog.getLog().info("火警状态已解除! 道闸常开已取消。");
		ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(new InformationEvent(this, "注意：火警状态已解除! 道闸常开已取消。" , 2 ,10000 )) ;

	}
	
	public synchronized void firefighting(String eqNo , String eqName , boolean local)
	{
		if(!isFirefightingEnable())
		{
			return ;
		}
		long mills = ServiceUtil.getServiceContext().currentTimeMillis() ;
		// Written on every signal, even while an alarm is active, which extends the alarm.
		firefightingMills = mills ;
		firefightingEqNo = eqNo; 
		firefightingEqName = eqName;
		boolean insertLog = !firefighting ;
		if (!firefighting )
		{
			firefighting = true; 
			ServiceLog.getLog().info(new StringBuilder("收到设备：").append(eqNo).append(": ").append(eqName).append(" 火警信号！本机道闸将全部进行常开状态! ").toString());
		}

		Enumeration<PassChannel> ens = ServiceUtil.getServiceContext().getPassChannelManager().getChannels();
		if (ens != null)
		{
			DisplayVoiceService displayVoiceService = (DisplayVoiceService) ServiceUtil.getServiceContext().getService(DisplayVoiceService.class);
			// x is taken before lastDisplayMills is updated and is reused for each channel, so
			// either every channel shows the message or none does. After a reset lastDisplayMills
			// is 0, so x equals mills and the message shows.
			long x = mills - lastDisplayMills;
			if ( x > 10 * 1000L)
			{
				lastDisplayMills = mills;
			}
			while (ens.hasMoreElements())
			{
				PassChannel ch = ens.nextElement();
				
				List<Equipment> list = ch.getEquipmentList(9);
				if(list != null && !list.isEmpty())
				{
					for(Equipment eq : list)
					{
						if( eq.getEquipmentAction() instanceof AlwaysOpenAction)
						{
							AlwaysOpenAction action = (AlwaysOpenAction)eq.getEquipmentAction() ;
							// Opening is repeated on every signal, independent of the display
							// timer.
							if(!action.isAlwaysOpen())
							{
								action.setAlwaysOpen(true);
							}
						}
					}
				}
				
				try {
					if ( x > 10 * 1000L)
					{
						displayVoiceService.displayMsg(ch, "火警状态生效中", "请注意", true);
					}
				} catch (Exception e) {
				}
			}
		}
		// Nothing is forwarded when the deploy type is 1. Otherwise only signals with local set
		// are forwarded, at most once every 3 s.
		if(ServiceUtil.getServiceContext().getCarparkLocalConfig().getCarpark_deploy_type().intValue() != 1)
		{
			if(local)
			{
				if ( mills - lastNotityHostMills >= 3000)
				{
					lastNotityHostMills = mills; 
					Map<String ,CarparkHost> hostMap = ServiceUtil.getServiceContext().getDBConfigCache().getHostsMap() ;
					String localHostNo = ServiceUtil.getServiceContext().getLocalHostNo() ;
					if(hostMap != null && !hostMap.isEmpty())
					{
						final Map<String ,Object> paramMap = new HashMap<String ,Object>() ;
						paramMap.put("eqNo", eqNo) ;
						paramMap.put("eqName", eqName) ;
						paramMap.put("eqHostNo", localHostNo) ;
						final Map<String ,Object> contextMap = new HashMap<String ,Object>() ;
						for(CarparkHost host : hostMap.values())
						{
							if(!host.getHost_no().equals(localHostNo))
							{
								final String remoteHostNo = host.getHost_no() ;
								if( ServiceUtil.getServiceContext().isConected(remoteHostNo))
								{
									// Each push runs on the worker pool, so the caller holding
									// this object's lock never waits on a remote host. All the
									// tasks share paramMap and contextMap.
									ServiceUtil.getServiceContext().getWorkThreadPool().submit(new Runnable()
									{
										@Override
										public void run() {
											try {
												RpcReomtecServiceFactory rpc = ServiceUtil.getServiceContext().createRpcReomtecServiceFactory(remoteHostNo, true) ;
												CommonRemoteService rpcService = rpc.crateRemoteService(CommonRemoteService.class) ;
												Map<String ,Object> resultMap = rpcService.firefighting(paramMap, contextMap);
												// Any responseCode other than "0" is logged as a
												// failure. Exceptions are logged as well and never
												// reach the caller.
												if(!"0".equals(resultMap.get("responseCode")))
												{
													ServiceLog.getLog().error(new StringBuilder("向远程主机: ").append(remoteHostNo).append("推送火警信号失败！").append(resultMap).toString());
												}
											} catch (Exception e) {
												ServiceLog.getLog().error(new StringBuilder("向远程主机: ").append(remoteHostNo).append("推送火警信号失败！").append(e).toString());
											}
										}
									}) ;
								}
							}
						}
					}
				}
			}
		}
		// e.g. with lastTipMills at 0 after a reset, the first signal of a new alarm always raises
		// the event.
		if ( mills - lastTipMills >= 15 * 1000L)
		{
			lastTipMills = mills;
			ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(new InformationEvent(this, "请注意！火警状态生效中，道闸已全部常开!" , 3 ,10000 )) ;
		}
	}
}
