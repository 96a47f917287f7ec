/*
 * Turns raw equipment events (camera plate reads, pass detections and vehicle detector changes)
 * into application events and throws them synchronously through the service context's listener
 * manager. A camera read is filtered by the isZvalid check, soft-trigger matching and the offline
 * flag, then saved with an upload flag throttled per lane, and its plate may be replaced. It is
 * then either thrown at once or, when its lane has two or more normally working plate cameras,
 * buffered in that lane's WaitPlateEventEntry. The entry's run waits on the work thread pool for
 * the other cameras, for at most one second, then throws one chosen event with the other distinct
 * plates attached to it. The per-lane map is static, so every instance of this listener shares the
 * same entries.
 */
package com.brasavo.carpark.event.listener;

import com.brasavo.carpark.ChannelArea;
import com.brasavo.carpark.Constants;
import com.brasavo.carpark.PassChannel;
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
import com.brasavo.carpark.internel.ServiceLog;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.carpark.language.L;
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

/**
 * Subscribes to the single event id from getIntestEventId and routes each event by its subclass in
 * handleEvent.
 */
public class EquipmentEventListener implements CarparkEventListener {
	
	
	/**
	 * Keyed by lane number; this class only ever adds entries, so each lane keeps one entry and
	 * reuses it for every later vehicle.
	 */
	private final static ConcurrentHashMap<String, WaitPlateEventEntry> waitPlateEventChannelMap = new ConcurrentHashMap<>();
	
	// Collects plate results from the cameras of one lane and throws a single event for them
	static final class WaitPlateEventEntry implements Runnable{
		/**
		 * Instances are created only by hanleMutiCameraEvent0, which publishes them through
		 * putIfAbsent.
		 */
		private WaitPlateEventEntry() {
		}
		/**
		 * Keyed by camera equipment number, so each camera holds at most one event per round and a
		 * repeat read replaces the earlier one.
		 */
		private final Map<String, PlateRecognizedEvent> waitMap = new HashMap<>();
		/**
		 * Guards waitMap and any swap of the latch, since camera threads and run touch both.
		 */
		private ReentrantLock lock = new ReentrantLock();
		/**
		 * Null, or a count of zero, means no round is open. The field is volatile because run
		 * awaits the latch outside the lock.
		 */
		private volatile CountDownLatch countDownLatch;
		
		/**
		 * size is the lane's working camera count. Example with size 2: camera A opens a round
		 * with latch(2), counts it down to 1 and submits run; camera B counts it to 0 and wakes
		 * run early; a second read from A only replaces A's entry.
		 */
		public void putPlateRecognizedEvent(PlateRecognizedEvent event, int size) {
			lock.lock();
			try {
				// Purging first stops events older than 1500 ms, left from an earlier round, from
				// joining or counting toward the new one.
				check();
				if(countDownLatch==null || countDownLatch.getCount()<=0) {
					countDownLatch = new CountDownLatch(size);
					waitMap.put(event.getCameraEquipmentNo(), event);
					
					countDownLatch.countDown();
					
					// Exactly one run is submitted per round, right after the first event; it
					// collects whatever sits in waitMap when it wakes.
					ServiceUtil.getServiceContext().getWorkThreadPool().submit(this);
				}else {
					// A camera that already reported gets its event overwritten without a
					// count-down, so one camera cannot release the latch alone.
					if(waitMap.containsKey(event.getCameraEquipmentNo())) {
						waitMap.put(event.getCameraEquipmentNo(), event);
					}else {
						waitMap.put(event.getCameraEquipmentNo(), event);
						
						countDownLatch.countDown();
					}
				}
				
			}finally {
				lock.unlock();
			}
		}
		// Drops stale events and releases the latch once nothing is left waiting
		private void check() {
			if(!waitMap.isEmpty()) {
				Iterator<Map.Entry<String, PlateRecognizedEvent>> it = waitMap.entrySet().iterator();
				while(it.hasNext()) {
					Map.Entry<String, PlateRecognizedEvent> e = it.next();
					// Age is measured on the service clock from the event's registration time; for
					// example regTime 10 000 and now 11 600 gives 1600 > 1500, so the event is
					// removed.
					if(ServiceUtil.getServiceContext().currentTimeMillis()-e.getValue().getRegTimeMills()>1500) {
						it.remove();
					}
				}
				
				// With nothing left to collect, the latch is drained so a waiting run wakes, finds
				// an empty map and returns without throwing.
				if(waitMap.isEmpty() && countDownLatch!=null) {
					while(countDownLatch.getCount()>0) {
						countDownLatch.countDown();
					}
					countDownLatch = null;
				}
			}else {
				if(countDownLatch!=null) {
					while(countDownLatch.getCount()>0) {
						countDownLatch.countDown();
					}
					countDownLatch = null;
				}
				
			}
			
		}
		
		@Override
		public void run() {
			try {
				try {
					// Waits at most 1000 ms. If not every camera reported in time, it goes on with
					// what arrived; an interrupt is treated the same as a timeout.
					countDownLatch.await(1000,  TimeUnit.MILLISECONDS);
				} catch (InterruptedException e) {
				}
				Map<String, PlateRecognizedEvent> envetm = new LinkedHashMap<>();
				lock.lock();
				try {
					
					// Clearing the latch under the lock closes the round, so the next
					// putPlateRecognizedEvent opens a new one and submits a new run.
					countDownLatch = null;
					Iterator<Map.Entry<String, PlateRecognizedEvent>> it = waitMap.entrySet().iterator();
					
					while(it.hasNext()) {
						Map.Entry<String, PlateRecognizedEvent> en = it.next();
						// Keyed by plate number, keeping the first event met for each plate, so
						// cameras that agree collapse into a single candidate.
						if(!envetm.containsKey(en.getValue().getPlateNumber())) {
							envetm.put(en.getValue().getPlateNumber(), en.getValue());
						}
						it.remove();
					}
				}finally {
					lock.unlock();
				}
				
				// Empty when check had already purged every event of the round.
				if(envetm.isEmpty()) {
					return;
				}
				// All cameras agreed on one plate, so that event is thrown without an alternatives
				// list.
				if(envetm.size()==1) {
					ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(ServiceUtil.getFirstElement(envetm.values()));
					return;
				}
				
				// Removes no-plate reads from the candidates; if there are several, the last one
				// met is kept. It is thrown only when no real plate remains.
				PlateRecognizedEvent noplte = null;
				Iterator<Map.Entry<String, PlateRecognizedEvent>> it = envetm.entrySet().iterator();
				while(it.hasNext()) {
					Map.Entry<String, PlateRecognizedEvent> entry = it.next();
					PlateRecognizedEvent event = entry.getValue();
					if(Constants.isNoPlate(event.getPlateNumber())) {
						noplte = event;
						it.remove();
					}
				}
				
				if(envetm.size()==0) {
					if(noplte!=null) {
						ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(noplte);
					}
					return;
				}
				if(envetm.size()==1) {
					ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(ServiceUtil.getFirstElement(envetm.values()));
					return;
				}
				// Every event in an entry belongs to the same lane, so the first one gives the
				// lane. If the lane or its area config is missing, the first candidate is thrown
				// without alternatives.
				PassChannel passChannel = ServiceUtil.getServiceContext().getPassChannelManager().getPassChannel(ServiceUtil.getFirstElement(envetm.values()).getChannelNo());
				if(passChannel == null) {
					ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(ServiceUtil.getFirstElement(envetm.values()));
					return;
				}
				ChannelArea chanenlArea = ServiceUtil.getServiceContext().getDBConfigCache().getChannelAreas().get(passChannel.getChannelNo());
				if(chanenlArea==null) {
					ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(ServiceUtil.getFirstElement(envetm.values()));
					return;
				}
				// When the lane's first enter area has level 1, the presence lookup below is
				// skipped and confidence alone decides.
				if(chanenlArea.getEnterAreas()!=null && !chanenlArea.getEnterAreas().isEmpty() && chanenlArea.getEnterAreas().get(0).getArea_level().intValue()==1) {
				
				}else {
					// Prefer a plate that is already present in the car park
					PlateRecognizedEvent throwEvent = null;
					CommonDaoService commonDaoService = (CommonDaoService) ServiceUtil.getServiceContext().getService(CommonDaoService.class);
					for(PlateRecognizedEvent event : envetm.values()) {

						// One count query per candidate against presence records whose enter_plate
						// equals the plate; the first candidate with a match wins.
						long count = commonDaoService.selectCount(new SearchParam(commonDaoService.getTableName(CarparkPresenceRecord.class)).addEQ("enter_plate", event.getPlateNumber()));
						if(count>0) {
							throwEvent = event;
							break;
						}
					}
					if(throwEvent!=null) {
						// The winner is removed first, so the attached list holds only the other
						// plates.
						envetm.remove(throwEvent.getPlateNumber());
						if(!envetm.isEmpty()) {
							throwEvent.setMutiCameraRecognizedEventList(envetm.values());
						}
						ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(throwEvent);
						return;
					}
				}
				
				// Highest confidence first, earlier recognition on ties
				PriorityQueue<PlateRecognizedEvent> op = new PriorityQueue<>(envetm.size(), new Comparator<PlateRecognizedEvent>() {
					@Override
					public int compare(PlateRecognizedEvent o1, PlateRecognizedEvent o2) {
						// A null confidence counts as 0, so such a read ranks below any positive
						// confidence.
						Float confidence1 = o1.getPlateConfidence()==null ?0:o1.getPlateConfidence();
						Float confidence2 = o2.getPlateConfidence()==null ?0:o2.getPlateConfidence();
						int result = confidence1.compareTo(confidence2);
						if(result==0) {
							long time1 = o1.getRegTimeMills();
							long time2 = o2.getRegTimeMills();
							return time1<time2 ? -1: (time1==time2? 0:1);
						}else {
							// Negated so that higher confidence comes first. Example: 0.9 against
							// 0.8 gives compareTo 1, returned as -1, so 0.9 polls first; two at
							// 0.8 registered at 100 and 200 put 100 first.
							return 0-result;
						}
					}
				});
				for(PlateRecognizedEvent event : envetm.values()) {
					op.offer(event);
				}
				
				// Here envetm still holds two or more plates, so a winner is always polled.
				if(!op.isEmpty()) {
					PlateRecognizedEvent throwEvent = op.poll();
					envetm.remove(throwEvent.getPlateNumber());
					if(!envetm.isEmpty()) {
						throwEvent.setMutiCameraRecognizedEventList(envetm.values());
					}
					
					ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(throwEvent);
				}
			}catch(Exception ex) {
				// By now the round's events have already been taken out of waitMap, so after a
				// failure nothing is retried.
				ServiceLog.getLog().warn(ex.getMessage(), ex);
			}
		}
	}
	
	
	@Override
	public int[] getIntestEventId() {
		return new int[] {0x64};
	}
	@Override
	public void handleEvent(CarparkEvent<?> e) throws Exception {
		// Events of any other type fall through every branch and are ignored.
		if(e==null) {
			return;
		}
		if(e instanceof CameraEvent) {
			handleCameraEvent((CameraEvent)e);
		}else if(e instanceof DetectedPassEvent) {
			handleDetectedPassEvent((DetectedPassEvent)e);
		}else if(e instanceof VehicleDetectorEvent) {
			handleVehicleDetectorEvent((VehicleDetectorEvent)e);
		}
	}

	/**
	 * Returns true when the event was buffered for multi-camera selection. It returns false for an
	 * unknown lane or fewer than two working cameras, and the caller then throws the event itself.
	 */
	private boolean hanleMutiCameraEvent0(PlateRecognizedEvent e){
		PassChannel hChannel = ServiceUtil.getServiceContext().getPassChannelManager().getPassChannel(e.getChannelNo());
		if(hChannel==null) {
			return false;
		}
		List<Equipment> list = hChannel.getWorkNormalPlateRegCameras();
		if(list!=null && list.size()>=2) {
			WaitPlateEventEntry entry = waitPlateEventChannelMap.get(e.getChannelNo());
			if(entry==null) {
				final WaitPlateEventEntry en = new WaitPlateEventEntry();
				// putIfAbsent settles two cameras racing to create the lane's entry; the loser
				// uses the winner's entry.
				WaitPlateEventEntry old = waitPlateEventChannelMap.putIfAbsent(e.getChannelNo(), en);
				entry = old!=null?old:en;
			}
			// The camera count is read on every call, but it only sizes the latch when a new round
			// opens.
			entry.putPlateRecognizedEvent(e, list.size());
			
			return true;
		}else {
			return false;
		}
	}
	
	private void handleCameraEvent(CameraEvent event) {
		ServiceLog.getLog().warn(new StringBuilder("Recognition license plate received：").append(event.getPlateNumber()).toString());
		if(!ServiceUtil.isZvalid()) {

			// An isZvalid failure shows the softwareExpiredTip1 message for 10 000 ms and stops
			// all further plate handling.
			ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(new InformationEvent(this, L.get("softwareExpiredTip1"), 3, 1000*10));
			return;
		}
		Equipment eq = event.getSource();
		List<String> channelNos = eq.getChannelNos();
		ApplicationService applicationService = (ApplicationService) ServiceUtil.getServiceContext().getService(ApplicationService.class);
		if(channelNos==null || channelNos.isEmpty()) {
			if(ServiceLog.getLog().isWarnEnabled()) {
				ServiceLog.getLog().warn("Unable to find lane,  CameraEvent error: the device does not contain lane information!");
			}
			return;
		}
		if(event.getPlateNumber() == null || event.getPlateNumber().length()<=0) {
			return;
		}
		
		// Only the camera's first lane is used, even when the camera is bound to several lanes.
		String channelNo = channelNos.get(0);
		
		boolean softTrigger = false;
		boolean otherSysOp = true;
		// No trigger method means it counts as soft-triggered only if this system asked for it
		// within 3900 ms. For example, an attribute set at 10 000 and a read at 13 800 gives 3800
		// ≤ 3900, so the callback stored under <lane>_<equipment>_triggerRegPlate is taken from
		// the timeout pool and receives the plate.
		if(event.getTrigger_method()==null) {
			Object waitTriggerRegPlate = eq.getAttribute("waitTriggerRegPlate");
			if(waitTriggerRegPlate!=null && waitTriggerRegPlate instanceof Long) {
				Long l = (Long)waitTriggerRegPlate;
				if((ServiceUtil.getServiceContext().currentTimeMillis()-l)<=3900){
					String key = new StringBuilder(String.valueOf(channelNo)).append("_").append(eq.getEquipmentNo()).append("_triggerRegPlate").toString();
					Object obj = ServiceUtil.getServiceContext().getTimeoutObjectPool().removeObject(key);
					if(obj!=null && obj instanceof ObjectCreateCallback) {
						try {
							softTrigger = true;
							otherSysOp = false;
							@SuppressWarnings("unchecked")
							ObjectCreateCallback<String> c = (ObjectCreateCallback<String>)obj;
							c.createSuccess(event.getPlateNumber());
						} catch (Exception ex) {
							ServiceLog.getLog().warn("", ex);
						}
					}
				}
			}
		}else if(event.getTrigger_method()==2) {
			softTrigger = true;
			Object waitTriggerRegPlate = eq.getAttribute("waitTriggerRegPlate");
			if(waitTriggerRegPlate!=null && waitTriggerRegPlate instanceof Long) {
				Long l = (Long)waitTriggerRegPlate;
				if((ServiceUtil.getServiceContext().currentTimeMillis()-l)<=3900){
					String key = new StringBuilder(String.valueOf(channelNo)).append("_").append(eq.getEquipmentNo()).append("_triggerRegPlate").toString();
					Object obj = ServiceUtil.getServiceContext().getTimeoutObjectPool().removeObject(key);
					if(obj!=null && obj instanceof ObjectCreateCallback) {
						try {
							otherSysOp = false;
							@SuppressWarnings("unchecked")
							ObjectCreateCallback<String> c = (ObjectCreateCallback<String>)obj;
							c.createSuccess(event.getPlateNumber());
						} catch (Exception ex) {
							ServiceLog.getLog().warn("", ex);
						}
					}
				}
			}
			
			if(otherSysOp) {
				ServiceLog.getLog().warn(new StringBuilder("Received license plate (")
						.append((Constants.isNoPlate(event.getPlateNumber())?"No-license-plate":event.getPlateNumber())).append(") recognition results triggered by other system software, which will be discarded.").toString());
				return;
			}
		}
		
		// Offline value 1 drops the read before anything is saved or thrown.
		if(event.getOffline()!=null && event.getOffline()==1) {
			ServiceLog.getLog().warn(new StringBuilder("Received an offline license plate (")
					.append((Constants.isNoPlate(event.getPlateNumber())?"No-license-plate":event.getPlateNumber()))
					.append(") recognition result, which will be discarded.").toString());
			return;
		}
		// The event is built with the camera's own plate; a replacement is applied only after the
		// record is saved.
		PlateRecognizedEvent e = new PlateRecognizedEvent(event.getSource(), channelNo, event.getPlateNumber(), event.getPicPath());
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
		e.setVehicleColorType(event.getVehicleColorType());
		
		e.setPlateColorType(event.getPlateColorType());
		e.setCarmeraRegTimeMills(event.getCameraRegPlateMills());
	
		if(event.getTrigger_method()!=null) {
			e.setTrigger_method(event.getTrigger_method());
		}
		if(event.getPlateSmallPath()!=null && event.getPlateSmallPath().length()>0) {
			e.setPlateSmallPath(event.getPlateSmallPath());
		}
		// By this point every soft-triggered read has otherSysOp false, so it is marked 1;
		// otherwise the camera's trigger method copied above stands.
		if(softTrigger) {
			e.setTrigger_method(otherSysOp?2:1);
		}else if(event.getTrigger_method()!=null) {
			if(event.getTrigger_method()==3) {
				e.setTrigger_method(3);
			}else if(event.getTrigger_method()==4) {
				e.setTrigger_method(4);
			}
		}
		
		// Reads are always saved; only the upload flag is throttled. It is true when the lane has
		// no last uploaded plate or a different one, or when 5 s has passed for a real plate of at
		// least 3 characters (30 s for no-plate or short ones). Example: the same plate at 10 000
		// and 13 000 gives 3000 < 5000, so it is not uploaded.
		if(e.getPlateNumber()!=null && e.getPlateNumber().length()>0) {
			PassChannel ch = ServiceUtil.getServiceContext().getPassChannelManager().getPassChannel(channelNo);
			boolean uploadToServer = false;
			// Without a known lane, the read is saved but never uploaded.
			if(ch==null) {
				uploadToServer = false;
			}else {
				if(ch.getLasetSaveUploadRegPlate()==null) {
					uploadToServer = true;
				}else if(!e.getPlateNumber().equals(ch.getLasetSaveUploadRegPlate())) {
					uploadToServer = true;
				}else {
					long mills = ServiceUtil.getServiceContext().currentTimeMillis();
					long timoutMills;
					if(e.getPlateNumber()!=null && e.getPlateNumber().length()>=3 && !Constants.isNoPlate(e.getPlateNumber())) {
						timoutMills = 1000*5;
					}else {
						timoutMills = 1000*30;
					}
					if((mills-ch.getLasetSaveUploadRegPlateMills())>=timoutMills) {
						uploadToServer = true;
					}else {
						uploadToServer = false;
					}
				}
				// The timestamp moves only on upload, so the window counts from the last upload,
				// not from the last read.
				if(uploadToServer) {
					ch.setLasetSaveUploadRegPlate(e.getPlateNumber());
					ch.setLasetSaveUploadRegPlateMills(ServiceUtil.getServiceContext().currentTimeMillis());
				}
			}
		
			RecordSaveService recrodserive = (RecordSaveService) ServiceUtil.getServiceContext().getService(RecordSaveService.class);
			recrodserive.savePlateRecognizedEvent(e, uploadToServer);
			
		}
		
		
		
		// Only the thrown event, and the caller's CameraEvent, get a non-empty replacement that
		// differs from the original plate.
		String newPlate = applicationService.replacePlate(event.getPlateNumber());

		if(newPlate!=null && newPlate.length()>0 && !newPlate.equals(event.getPlateNumber())) {
			event.setPlateNumber(newPlate);
			e.setPlateNumber(newPlate);
		}
		
		
		if(!hanleMutiCameraEvent0(e)){
			ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(e);
		}
	}
	/**
	 * Takes the lane from the event or else the equipment's first lane. Only type 0 is acted on:
	 * press value 1 throws an arrival and any other value throws a left event.
	 */
	private void handleVehicleDetectorEvent(final VehicleDetectorEvent event) {
		Equipment eq = event.getSource();
		
		
		
		String channelNo = event.getChannelNo();
		if(channelNo==null || channelNo.length()==0) {
			List<String> channelNos = eq.getChannelNos();
			if(channelNos==null || channelNos.isEmpty()) {
				ServiceLog.getLog().warn("Unable to find lane,  DetectedPassEvent error: the device does not contain lane information!");
				return;
			}
			channelNo = channelNos.get(0);
		}
		if(event.getType()==0) {
			if(event.getPressValue()==1){
				CarArrivedEvent e = new CarArrivedEvent(this, CarArrivedEvent.OriginalSourceType.GROUND_SENSE, channelNo, event);
				ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(e);
			}else {
				CarLeftEvent e = new CarLeftEvent(this, CarLeftEvent.OriginalSourceType.GROUND_SENSE, channelNo, event);
				ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(e);
			}
		}else {
		}
	}
	
	/**
	 * A non-empty plate is sent with type 6; otherwise the media number is sent with the type from
	 * toIntMediaType. The source event is attached either way.
	 */
	private void handleDetectedPassEvent(final DetectedPassEvent event) {
		Equipment eq = event.getSource();
		
		
		
		String channelNo = event.getChannelNo();
		if(channelNo==null || channelNo.length()==0) {
			List<String> channelNos = eq.getChannelNos();
			if(channelNos==null || channelNos.isEmpty()) {
				ServiceLog.getLog().warn("Unable to find lane,  DetectedPassEvent error: the device does not contain lane information!");
				return;
			}
			channelNo = channelNos.get(0);
		}
		ReadPassportNumberEvent e;
		if(event.getPlateNumber()!=null && event.getPlateNumber().length()>0) {
			e = new ReadPassportNumberEvent(this, event.getPlateNumber(), 6, channelNo);
		}else {
			e = new ReadPassportNumberEvent(this, event.getMediaNumber(), event.toIntMediaType(), channelNo);
		}
		e.setDetectedPassEvent(event);
		ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(e);
	}
	
}
