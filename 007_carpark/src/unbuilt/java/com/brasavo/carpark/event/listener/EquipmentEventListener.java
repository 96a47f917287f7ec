/*
 * Turns raw equipment events (camera plate reads, pass-media reads, ground-loop detector changes
 * and vehicle-type reports) into application events, which are thrown synchronously through the
 * listener manager. handleEvent dispatches on runtime type. A camera read becomes a
 * PlateRecognizedEvent, is saved with a per-channel upload throttle and gets its plate replaced.
 * On channels with two or more working plate cameras it is buffered in a per-channel
 * WaitPlateEventEntry; otherwise it is thrown at once. The entry's worker gathers reads for up to
 * one second, throws one chosen event and attaches the other plates to it.
 */
package com.brasavo.carpark.event.listener;

import com.brasavo.carpark.ChannelArea;
import com.brasavo.carpark.PassChannel;
import com.brasavo.carpark.dto.CarparkArea;
import com.brasavo.carpark.dto.CarparkPresenceRecord;
import com.brasavo.carpark.equipment.Equipment;
import com.brasavo.carpark.event.CarparkEvent;
import com.brasavo.carpark.event.CarparkEventListener;
import com.brasavo.carpark.event.app.CarArrivedEvent;
import com.brasavo.carpark.event.app.CarLeftEvent;
import com.brasavo.carpark.event.app.InformationEvent;
import com.brasavo.carpark.event.app.PlateRecognizedEvent;
import com.brasavo.carpark.event.app.ReadPassportNumberEvent;
import com.brasavo.carpark.event.equipment.CameraEvent;
import com.brasavo.carpark.event.equipment.DetectedPassEvent;
import com.brasavo.carpark.event.equipment.VehicleDetectorEvent;
import com.brasavo.carpark.event.equipment.VehicleTypeEvent;
import com.brasavo.carpark.internel.ServiceLog;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.carpark.service.ApplicationService;
import com.brasavo.carpark.service.RecordSaveService;
import com.brasavo.framework.ObjectCreateCallback;
import com.brasavo.framework.dao.CommonDaoService;
import com.brasavo.framework.dao.SearchParam;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

public class EquipmentEventListener implements CarparkEventListener{
	/**
	 * Static, so every listener instance shares one buffering entry per channel number; entries
	 * are created on demand and never removed here.
	 */
	private static final ConcurrentHashMap<String,WaitPlateEventEntry> waitPlateEventChannelMap = new ConcurrentHashMap<String,WaitPlateEventEntry>();
	/**
	 * countDownLatch counts the cameras still expected in the current round and is null when no
	 * round is open. waitMap is keyed by camera equipment number, so a camera's later read in the
	 * same round replaces its earlier one. lock guards the map and the latch transitions shared by
	 * the producer threads and the worker running run().
	 */
	static final class WaitPlateEventEntry implements Runnable{
		private volatile CountDownLatch countDownLatch;
		private WaitPlateEventEntry(){
		}
		private final Map<String,PlateRecognizedEvent> waitMap = new HashMap<String,PlateRecognizedEvent>();
		private ReentrantLock lock = new  ReentrantLock(); 
		/**
		 * size is the channel's count of working plate cameras. Example with size 2: camera A
		 * opens a round (latch 2→1) and submits this entry; camera B counts the latch to 0 and
		 * releases the waiting run(); a second read from A inside the round only overwrites A's
		 * entry.
		 */
		public void putPlateRecognizedEvent(PlateRecognizedEvent event,int size){
			lock.lock();
			try{
				check();
				if(countDownLatch != null && countDownLatch.getCount() > 0){
					// Both branches store the read, but only a first read from a camera counts
					// down, so each camera counts once per round.
					if(waitMap.containsKey(event.getCameraEquipmentNo())){
						waitMap.put(event.getCameraEquipmentNo(), event);
					}else{
						waitMap.put(event.getCameraEquipmentNo(), event);
						countDownLatch.countDown();
					}
					
				}else{
					countDownLatch = new CountDownLatch(size);
					waitMap.put(event.getCameraEquipmentNo(), event);
					countDownLatch.countDown();
					ServiceUtil.getServiceContext().getWorkThreadPool().submit(this);
				}
			}finally{
				lock.unlock();
			}
		}
		/**
		 * Runs under lock. It drops buffered reads older than 1500 ms by the context clock. If
		 * nothing is left, it drains and clears the latch so the next put opens a fresh round and
		 * submits run() again.
		 */
		private void check(){
			if(!this.waitMap.isEmpty()){
				Iterator<Map.Entry<String, PlateRecognizedEvent>> it = waitMap.entrySet().iterator();
				while(it.hasNext()){
					Map.Entry<String, PlateRecognizedEvent> e = (Map.Entry<String, PlateRecognizedEvent>) it.next();
					if(ServiceUtil.getServiceContext().currentTimeMillis() - e.getValue().getRegTimeMills() > 1500){
						it.remove();
						
						
					}
				}
				if(this.waitMap.isEmpty()){
					if(this.countDownLatch != null){
						// Counting down to zero before clearing releases any run() still blocked
						// in await.
						while(this.countDownLatch.getCount() > 0){
							this.countDownLatch.countDown();
						}
						this.countDownLatch = null;
					}
					
				}
				
			}else{
				if(this.countDownLatch != null){
					while(this.countDownLatch.getCount() > 0){
						this.countDownLatch.countDown();
					}
					this.countDownLatch = null;
				}
			}
		}
		@Override
		public void run() {
			try{
				try{
					// Waits until every expected camera has reported or 1000 ms pass, whichever
					// comes first; an interruption is ignored and the round proceeds with whatever
					// arrived.
					this.countDownLatch.await(1000, TimeUnit.MILLISECONDS);
				}catch(InterruptedException e){
					
				}
				
				// Keyed by plate number, so identical plates from different cameras collapse to
				// the first one seen; insertion order makes the "first element" used by the
				// fallbacks below the first distinct plate taken from waitMap.
				Map<String,PlateRecognizedEvent> envetm = new LinkedHashMap<String,PlateRecognizedEvent>();
				lock.lock();
				try{
					// Clearing the latch under the lock closes the round; any read arriving after
					// this opens a new round with its own run().
					this.countDownLatch = null;
					//获取真正需要处理的事件
					Iterator<Map.Entry<String, PlateRecognizedEvent>> it = waitMap.entrySet().iterator();
					while(it.hasNext()){
						Map.Entry<String, PlateRecognizedEvent> en = (Map.Entry<String, PlateRecognizedEvent>) it.next();
						if(!envetm.containsKey(en.getValue().getPlateNumber())){
							envetm.put(en.getValue().getPlateNumber(), en.getValue());
						}
						it.remove();
					}
					
					
				}finally{
					lock.unlock();
				}
				if(envetm.isEmpty()){
					return;
				}
				//如果只有一个车牌
				if(envetm.size() == 1){
					ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(ServiceUtil.getFirstElement(envetm.values()));
					return;
					
				}
				PlateRecognizedEvent noplte = null;
				Iterator<Map.Entry<String, PlateRecognizedEvent>> it = envetm.entrySet().iterator();
				while(it.hasNext()){
					Map.Entry<String, PlateRecognizedEvent> entry = it.next();
					PlateRecognizedEvent event = entry.getValue();
					// Normalises plates carrying the no-plate marker to the standard no-plate
					// text, so the check below catches both forms.
					if(event.getPlateNumber() != null && event.getPlateNumber().indexOf("_无_") != -1){
						event.setPlateNumber("无牌车");
					}
					//如果是无牌车
					if("无牌车".equals(event.getPlateNumber()) || "无车牌".equals(event.getPlateNumber())){
						// No-plate reads are removed from the candidates and only the last one is
						// kept; it is thrown only when no real plate was read.
						noplte = event;
						it.remove();
					}
				}
				if(envetm.size() == 0){
					//只有无牌车了
					if(noplte != null){
						ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(noplte);
					}
					return;
				}else if(envetm.size() == 1){
					ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(ServiceUtil.getFirstElement(envetm.values()));
					return;
				}
				// Every buffered event came through this channel's entry, so the first event's
				// channel number stands for all of them.
				PassChannel passChannel = ServiceUtil.getServiceContext().getPassChannelManager().getPassChannel(ServiceUtil.getFirstElement(envetm.values()).getChannelNo());
				if(passChannel == null){
					ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(ServiceUtil.getFirstElement(envetm.values()));
					return;
				}
				// Without a pass channel or a channel-area configuration the first event is thrown
				// on its own, with no other plates attached.
				ChannelArea chanenlArea = (ChannelArea) ServiceUtil.getServiceContext().getDBConfigCache().getChannelAreas().get(passChannel.getChannelNo());
				if(chanenlArea == null){
					ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(ServiceUtil.getFirstElement(envetm.values()));
					return;
				}
				// Unless the first enter area has level 1, the first candidate in order that
				// already has a presence record (matched on enter_plate) wins, and the remaining
				// plates are attached to it.
				if(chanenlArea.getEnterAreas() == null || chanenlArea.getEnterAreas().isEmpty() || ((CarparkArea) chanenlArea.getEnterAreas().get(0)).getArea_level().intValue() != 1){
					//寻找在场记录中是否有这个车牌
					PlateRecognizedEvent throwEvent = null;
					CommonDaoService commonDaoService = (CommonDaoService) ServiceUtil.getServiceContext().getService(CommonDaoService.class);
					for(PlateRecognizedEvent event : envetm.values()){
						long count = commonDaoService.selectCount(new SearchParam(commonDaoService.getTableName(CarparkPresenceRecord.class)).addEQ("enter_plate", event.getPlateNumber()));
						if(count > 0){
							throwEvent = event;
							break;
						}
						
					}
					if(throwEvent != null){
						envetm.remove(throwEvent.getPlateNumber());
						if(!envetm.isEmpty()){
							throwEvent.setMutiCameraRecognizedEventList(envetm.values());
						}
						ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(throwEvent);
						return;
					}
					
				}
				
				
				
				// The queue head is the preferred event. Order: plate-camera equipment type first
				// (when both cameras resolve); then events of the given upload type, and among
				// those higher confidence; then higher confidence; then the earlier camera time.
				// Example: confidences 90 and 85 with equal types gives -1 for the 90 read, so it
				// is polled first.
				PriorityQueue<PlateRecognizedEvent> op = new PriorityQueue<PlateRecognizedEvent>(envetm.size(),new Comparator<PlateRecognizedEvent>(){
					@Override
					public int compare(PlateRecognizedEvent o1, PlateRecognizedEvent o2) {
						//先比较把车牌识别摄像头排在前面
						Object o1o = o1.getCameraEquipmentNo();
						Object o2o = o2.getCameraEquipmentNo();
						    
						// With a missing camera number the type rule is skipped and the comparison
						// falls through to the upload type.
						if(o1o == null || o2o == null){
							    
						}else{
							o1o = ServiceUtil.getServiceContext().getEquipmentPool().getEquipmentById((String) o1o);
							o2o = ServiceUtil.getServiceContext().getEquipmentPool().getEquipmentById((String) o2o);
							if(o1o != null && o2o != null){
								Equipment eq1 = (Equipment) o1o;
								Equipment eq2 = (Equipment) o2o;
								if(eq1.getType() == Equipment.LINIU_PlateCamera || eq2.getType() == Equipment.LINIU_PlateCamera ){
									if(eq1.getType() == Equipment.LINIU_PlateCamera && eq2.getType() == Equipment.LINIU_PlateCamera){
									}else{
										if(eq1.getType() == Equipment.LINIU_PlateCamera){
											return -1;
										}else{
											return 1;
										}
									}
									
								}
							}else{
								// If either equipment lookup fails, the two events compare as
								// equal.
								return 0;
							}
						}
						if(o1.getUploadType() == Equipment.DAHUA_HX_TWEET2008){
							if(o2.getUploadType() == Equipment.DAHUA_HX_TWEET2008){
								if(o1.getPlateConfidence() < o2.getPlateConfidence()){
									return 1;
								}else if(o1.getPlateConfidence() > o2.getPlateConfidence()){
									return -1;
								}else{
									return 0;
								}
							}else{
								return -1;
							}
						}else{
							if(o2.getUploadType() == Equipment.DAHUA_HX_TWEET2008){
								return 1;
							}
						}
						
						if(o1.getPlateConfidence() < o2.getPlateConfidence()){
							return 1;
						}else if(o1.getPlateConfidence() > o2.getPlateConfidence()){
							return -1;
						}
						// Confidence ties go to the earlier camera timestamp; equal times also
						// return -1.
						if(o1.getCarmeraRegTimeMills() <= o2.getCarmeraRegTimeMills()){
							return -1;
						}else{
							return 1;
						}
						
					}
					
				});
				for(PlateRecognizedEvent event : envetm.values()){
					op.offer(event);
				}
				if(!op.isEmpty()){
					// Throws the head and attaches the remaining plates to it.
					PlateRecognizedEvent  throwEvent = op.poll();
					envetm.remove(throwEvent.getPlateNumber());
					if(!envetm.isEmpty()){
						throwEvent.setMutiCameraRecognizedEventList(envetm.values());
					}
					ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(throwEvent);
					
				}
			}catch(Exception ex){
				ServiceLog.getLog().warn(ex.getMessage(),ex);
			}
			
		}
	}
	@Override
	public int[] getIntestEventId() {
		// This listener subscribes only to event id 100.
		return new int[]{100};
	}
	@Override
	public void handleEvent(CarparkEvent<?> e) throws Exception {
		// Event types other than the four handled here are ignored silently.
		if(e == null){
			return;
		}
		if(e instanceof CameraEvent){
			this.handleCameraEvent((CameraEvent) e);
		}else if(e instanceof DetectedPassEvent){
			handleDetectedPassEvent((DetectedPassEvent)e);
		}else if(e instanceof VehicleDetectorEvent){
			handleVehicleDetectorEvent((VehicleDetectorEvent)e);
		}else if(e instanceof VehicleTypeEvent){
			this.handleVehicleTypeEvent((VehicleTypeEvent) e);
		}
		
	}
	/**
	 * Returns false when the channel is unknown or has fewer than two working plate cameras, so
	 * the caller throws the event immediately. putIfAbsent settles a race when two threads create
	 * an entry for the same channel: the loser uses the winner's entry.
	 */
	private boolean hanleMutiCameraEvent0(PlateRecognizedEvent e){
		PassChannel hChannel = ServiceUtil.getServiceContext().getPassChannelManager().getPassChannel(e.getChannelNo());
		if(hChannel == null){
			return false;
		}
		List<Equipment> list = hChannel.getWorkNormalPlateRegCameras();
		if(list == null || list.size() < 2){
			//只有一个车牌识别摄像头
			return false;
		}
		WaitPlateEventEntry entry = waitPlateEventChannelMap.get(e.getChannelNo());
		if(entry == null){
			WaitPlateEventEntry en = new WaitPlateEventEntry();
			WaitPlateEventEntry old = waitPlateEventChannelMap.putIfAbsent(e.getChannelNo(), en);
			if(old != null){
				en = old;
			}
			entry = en;
		}
		entry.putPlateRecognizedEvent(e, list.size());
		return true;
		
	}
	private void handleVehicleTypeEvent(VehicleTypeEvent event){
		// When isZvalid fails, it shows an information event and skips saving; save failures are
		// only logged.
		if(!ServiceUtil.isZvalid()){
			ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(new InformationEvent(this,"软件使用已到期！车牌识别模块已停用！如果需要延期请联系车场销售人员！",3,10000));
			return;
		}
		try{
			RecordSaveService recrodserive = (RecordSaveService) ServiceUtil.getServiceContext().getService(RecordSaveService.class);
			recrodserive.saveVehicleTypeEvent(event, true);
		}catch(Exception ex){
			ServiceLog.getLog().warn("保存车型识别数据日志异常！", ex);
		}
	}
	private void handleCameraEvent(CameraEvent event){
		// Same isZvalid gate as for vehicle types; no plate event is produced while it fails.
		if(!ServiceUtil.isZvalid()){
			ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(new InformationEvent(this,"软件使用已到期！车牌识别模块已停用！如果需要延期请联系车场销售人员！",3,10000));
			return;
		}
		Equipment eq = event.getSource();
		List<String> channelNos = eq.getChannelNos();
		ApplicationService applicationService = (ApplicationService) ServiceUtil.getServiceContext().getService(ApplicationService.class);
		if(channelNos == null || channelNos.isEmpty()){
			if(ServiceLog.getLog().isWarnEnabled()){
				ServiceLog.getLog().warn("无法找到通道,事件CameraEvent错误:设备未包含通道信息!");
			}
			if(applicationService.getMessageLog().hasHandlers()){
				applicationService.getMessageLog().warn("无法找到通道,无法找到通道,摄像头事件错误:设备未包含通道信息!");
			}
			return;
		}
		// Only the equipment's first channel is used; a read with an empty plate produces nothing.
		String channelNo = channelNos.get(0);
		boolean softTrigger = false;
		if(event.getPlateNumber() != null && event.getPlateNumber().length() > 0){
			//如果有软触发识别等待
			Object waitTriggerRegPlate = eq.getAttribute("waitTriggerRegPlate");
			// The attribute holds the time of a pending soft trigger. Within 3500 ms, the callback
			// keyed by channel and equipment is removed from the timeout pool and given the plate;
			// removing it means one read answers a trigger only once. A no-plate result stops
			// there, while a real plate continues and is marked with trigger method 1.
			if(waitTriggerRegPlate != null && waitTriggerRegPlate instanceof Long){
				Long l = (Long)waitTriggerRegPlate;
				if(ServiceUtil.getServiceContext().currentTimeMillis() - l <= 3500){
					String key = channelNo + "_"+ eq.getEquipmentNo()+"_triggerRegPlate";
					Object obj = ServiceUtil.getServiceContext().getTimeoutObjectPool().removeObject(key);
					if(obj != null && obj instanceof ObjectCreateCallback){
						softTrigger = true;
						try{
							@SuppressWarnings("unchecked")
							ObjectCreateCallback<String> c = (ObjectCreateCallback<String>)obj;
							c.createSuccess(event.getPlateNumber());
						}catch(Exception ex){
							ServiceLog.getLog().warn("", ex);
						}
						//软触发回调已处理无牌车
						if("无牌车".equals(event.getPlateNumber()) || "无车牌".equals(event.getPlateNumber())){
							
							return;
						}
						
					}
				}
			}
			PlateRecognizedEvent e = new PlateRecognizedEvent(event.getSource(),channelNo,event.getPlateNumber(),event.getPicPath());
			e.setCameraEquipmentNo(eq.getEquipmentNo());
			e.setCarLogo(event.getCarLogo());
			e.setCarSpeed(event.getCarSpeed());
			e.setCarType(event.getCarType());
			e.setCarTypeDes(event.getCarTypeDes());
			e.setDir(event.getDir());
			e.setDirDes(event.getDirDes());
			e.setPlateColor(event.getPlateColor());
			e.setPlateConfidence(event.getPlateConfidence());
			e.setPlateJudge(event.getPlateJudge());
			e.setPlateJudgeDes(event.getPlateJudgeDes());
			e.setPlateType(event.getPlateType());
			e.setPlateTypeDes(event.getPlateTypeDes());
			e.setVehicleColor(event.getVehicleColor());
			e.setCarmeraRegTimeMills(event.getCameraRegPlateMills());
			if(event.getPlateSmallPath() != null && event.getPlateSmallPath().length() > 0){
				e.setPlateSmallPath(event.getPlateSmallPath());
			}
			
			if(softTrigger){
				e.setTrigger_method(1);
			}
			//保存识别记录,同一车牌在超时内不重复上传
			if(e.getPlateNumber() != null && e.getPlateNumber().length() > 0){
				PassChannel ch = ServiceUtil.getServiceContext().getPassChannelManager().getPassChannel(channelNo);
				boolean uploadToServer = false;
				if(ch == null){
					uploadToServer = false;
				}else{
					if(ch.getLasetSaveUploadRegPlate() == null){
						uploadToServer = true;
					}else if(!e.getPlateNumber().equals(ch.getLasetSaveUploadRegPlate())){
						uploadToServer = true;
					}else{
						long mills = ServiceUtil.getServiceContext().currentTimeMillis();
						long timoutMills;
						if(e.getPlateNumber() != null && e.getPlateNumber().length() > 5 && e.getPlateNumber().indexOf('无') == -1){
							 timoutMills = 5000;
						}else{
							timoutMills = 30000;
						}
						if(mills - ch.getLasetSaveUploadRegPlateMills() >= timoutMills){
							uploadToServer = true;
						}
					}
					// The last plate and time change only on upload, so the repeat window is
					// measured from the last upload, not the last read.
					if(uploadToServer){
						ch.setLasetSaveUploadRegPlate(e.getPlateNumber());
						ch.setLasetSaveUploadRegPlateMills(ServiceUtil.getServiceContext().currentTimeMillis());
						
					}
				}
				
				RecordSaveService recrodserive = (RecordSaveService)ServiceUtil.getServiceContext().getService(RecordSaveService.class);
				recrodserive.savePlateRecognizedEvent(e, uploadToServer);
				
			}
			// Replacement happens after saving, so the saved record keeps the camera's plate while
			// the source CameraEvent and the thrown event carry the replacement.
			String newPlate = applicationService.replacePlate(event.getPlateNumber());
			if(newPlate != null && newPlate.length() > 0 && !newPlate.equals(event.getPlateNumber())){
				event.setPlateNumber(newPlate);
				//如果车牌不同则重新设置车牌识别事件
				e.setPlateNumber(newPlate);
			}
			
			// On multi-camera channels the event is thrown later from the entry's worker instead
			// of here.
			if(!hanleMutiCameraEvent0(e)){
				ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(e);
			}
			
		}
		
	}
	/**
	 * Events without a channel are ignored and only type 0 is handled: press value 1 throws a
	 * car-arrived event and any other value throws a car-left event.
	 */
	private void handleVehicleDetectorEvent(VehicleDetectorEvent event){
		String channelNo = event.getChannelNo();
		if(channelNo == null || channelNo.length() == 0){
		}else{

			//地感事件
			if(event.getType() == 0){
				
				
				if(event.getPressValue() == 1){
					//车辆压地感线圈
					CarArrivedEvent e = new CarArrivedEvent(this,CarArrivedEvent.OriginalSourceType.GROUND_SENSE,channelNo,event);
					ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(e);
				}else{
					//车辆开过去
					CarLeftEvent e = new CarLeftEvent(this,CarLeftEvent.OriginalSourceType.GROUND_SENSE,channelNo,event);
					ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(e);
				}
			}
		}
		
	}
	private void handleDetectedPassEvent(DetectedPassEvent event){
		
		Equipment eq = (Equipment) event.getSource();
		ApplicationService applicationService = (ApplicationService) ServiceUtil.getServiceContext().getService(ApplicationService.class);
		String channelNo = event.getChannelNo();
		// The event's own channel is preferred, then the equipment's first channel; with neither,
		// the event is logged and dropped.
		if(channelNo == null || channelNo.length() == 0){
			List<String> channelNos = eq.getChannelNos();
			if(channelNos == null || channelNos.isEmpty()){
				ServiceLog.getLog().warn("无法找到通道,事件DetectedPassEvent错误:设备未包含通道信息!");
				if(applicationService.getMessageLog().hasHandlers()){
					applicationService.getMessageLog().warn("无法找到通道,通行证事件错误:未包含通道信息!");
				}
				return;
			}else{
				channelNo = channelNos.get(0);
			}
		}
		ReadPassportNumberEvent e;
		// A plate number takes precedence and is sent with media type 6; otherwise the media
		// number is sent with the event's own integer media type.
		if(event.getPlateNumber() != null && event.getPlateNumber().length() > 0){
			e = new ReadPassportNumberEvent(this,event.getPlateNumber(),6,channelNo);
		}else{
			e = new ReadPassportNumberEvent(this,event.getMediaNumber(),event.toIntMediaType(),channelNo);
		}
		//关联事件
		e.setDetectedPassEvent(event);
		ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(e);
		
	}

}
