package com.brasavo.carpark;
import com.brasavo.carpark.equipment.Equipment;
import com.brasavo.carpark.equipment.EquipmentAction;
import com.brasavo.carpark.equipment.action.PlateRegCameraAction;
import com.brasavo.carpark.equipment.action.VehiclePassDetectedAction;
import com.brasavo.carpark.event.app.PlateRecognizedEvent;
import com.brasavo.carpark.event.equipment.VehiclePassEvent;
import com.brasavo.carpark.event.listener.CarChannelPassProcessEventListener;
import com.brasavo.carpark.internel.ServiceLog;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.carpark.service.ApplicationService;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * 车辆进出事件处理
 */
public class PassEventHandler {

	private final PassChannel passChannel;
	
	private final Map<String,List<VehiclePassEventEntry>> eqPassEventMap;
	
	private volatile PlateRecognizedEvent waitingNewCarEvent = null;
	
	private volatile VehiclePassEventEntry currentNewCarEntry = null;
	
	private static class VehiclePassEventEntry {
		private long eventPassId;
		
		private VehiclePassEvent beginDetectedEvent;

		private VehiclePassEvent latestDetectedEvent;
		
		private int detectedTimes;
		
		private VehiclePassEvent thoughEvent;
		
		private VehiclePassEvent carLeaveEvent;
		
		private VehiclePassEvent backEvent;
		
		private PassSession bindSession;

		private long validMills;
		
		private boolean bindRegPlateEvent;
		
		private boolean bindIo;
		
		private boolean maybeLeave;
		
		/**
		 * An entry counts as finished once any one of the pass-through, leave or back events is
		 * set.
		 */
		public boolean isFinish () {
			if (thoughEvent == null && 
				carLeaveEvent == null && 
				backEvent == null) {
				return false;
			}
			return true;
		}
	}
	
	/**
	 * Reads the volatile field once into a local so the null check and the key build use the same
	 * event even if another thread clears it. The pool key joins camera number and recognition
	 * time with no separator between them.
	 */
	private void removeWaitNewCarEvent () {
		PlateRecognizedEvent waitingNewCarEvent = this.waitingNewCarEvent;
		if (waitingNewCarEvent != null) {
			this.waitingNewCarEvent = null;
			ServiceUtil.getServiceContext().getTimeoutObjectPool()
					.removeObject("PassEventHandler." + passChannel.getChannelNo() 
							+ "." + waitingNewCarEvent.getCameraEquipmentNo()
							+ waitingNewCarEvent.getRegTimeMills());
		}
	}
	
	/**
	 * 判断车牌识别设备是否要严格匹配车牌识别与车辆进出的车牌
	 */
	private boolean isStrictlyMatchRegPlate(EquipmentAction vehiclePassDetectedAction) {
		if (vehiclePassDetectedAction == null) {
			return false;
		}
		return isStrictlyMatchRegPlate(vehiclePassDetectedAction.getEquipment());
	}
	
	/**
	 * 判断车牌识别设备是否要严格匹配车牌识别与车辆进出的车牌
	 */
	private boolean isStrictlyMatchRegPlate(Equipment equipment) {
		if (equipment == null) {
			return false;
		}
		// Only an exact match with Constants.YES_STR enables strict matching; a missing equipment,
		// null or empty value, or any other text means not strict.
		final String value = equipment.getEquipmentConfig().getConfigValue("strictlyMatchRegPlate"); 
		if (value == null || value.length() <= 0 || !Constants.YES_STR.equals(value)) {
			return false;
		}
		return true;
	}
	
	/**
	 * 车牌识别发现车牌
	 */
	public void handlePlateRecognized (PlateRecognizedEvent plateRecognizedEvent, CarChannelPassProcessEventListener listener) {
		final String plateNumber = plateRecognizedEvent.getPlateNumber();
		if (plateNumber == null || plateNumber.length() == 0) {
			return;
		}
		
		ServiceLog.getLog().info(passChannel.getChannel().getChannel_name() + ": 车牌识别检测到车牌: " + plateRecognizedEvent.getPlateNumber());
		
		// Any earlier waiting plate is dropped first, so at most one recognized plate waits for a
		// vehicle at a time.
		removeWaitNewCarEvent();
		
		EquipmentAction vehiclePassDetectedAction = getWorkNormalVehiclePassDetectedAction();
		// With no working pass-detection device on this channel, the plate goes straight to the
		// listener without an eventPassId and any pending new-car entry is abandoned.
		if (vehiclePassDetectedAction == null) {
			currentNewCarEntry = null;
			listener.handlePlateRecognizedEvent(plateRecognizedEvent);
			return;
		}
		final boolean noPlate = plateRecognizedEvent.getPlateNumber().equals("无牌车") 
				|| plateRecognizedEvent.getPlateNumber().equals("无车牌")
				|| plateRecognizedEvent.getPlateNumber().indexOf("_无_") != -1;
				
		if (noPlate) {
			PassSession lastSession = passChannel.getLastSession();
			if (lastSession != null) {
				if (lastSession.getPlateRecognizedEvent() != null 
						&& plateRecognizedEvent.getCameraEquipmentNo() != null
						&& !plateRecognizedEvent.getCameraEquipmentNo()
							.equals(lastSession.getPlateRecognizedEvent().getCameraEquipmentNo())) {
					//相机不同，4秒内无车牌的如果已经有车牌了，则丢弃无车牌的输出
					Equipment eq = ServiceUtil.getServiceContext()
									.getEquipmentManager()
									.getByEquipmentNo(lastSession.getPlateRecognizedEvent().getCameraEquipmentNo());
					if (eq != null && eq.getEquipmentAction() instanceof PlateRegCameraAction
							&& plateRecognizedEvent.getRegTimeMills() - lastSession.getPlateRecognizedEvent().getRegTimeMills() <= 4 * 1000) {
						ServiceLog.getLog().info(passChannel.getChannel().getChannel_name() + ": 丢弃无牌车输出, 原因相同车道不同相机4秒内已经输出车牌:" + lastSession.getPlateRecognizedEvent().getPlateNumber());
						return;
					}
				}

				if (lastSession.getSessionState() == PassSession.SessionState.PENDING &&
						lastSession.getEventPassId() != null && 
						lastSession.getPlateRecognizedEvent() != null) {
					List<VehiclePassEventEntry> list = eqPassEventMap.get(lastSession.getPlateRecognizedEvent().getCameraEquipmentNo()); 
					Long passId = lastSession.getEventPassId();
					if (list != null && passId != null) {
						VehiclePassEventEntry _temp = null;
						synchronized (list) {
							for (VehiclePassEventEntry v : list) {
								if (v.eventPassId == passId) {
									_temp = v;
								}
							}
						}
						if (_temp != null) {
							if (_temp.latestDetectedEvent != null) {
								//距离最近检测事件10秒及以上才绑定
								if (plateRecognizedEvent.getRegTimeMills() - _temp.latestDetectedEvent.getRevNonTimeMills() >= 10 * 1000) {
									plateRecognizedEvent.setEventPassId(_temp.eventPassId);
									listener.handlePlateRecognizedEvent(plateRecognizedEvent);
								}
								return;
							}
						}
					}
				}
			}
		} else {
			// A real plate that already has a session with a bound eventPassId reuses that id
			// instead of matching against detection entries.
			PassSession session = findSamePlatePassSession(plateRecognizedEvent.getPlateNumber(), false);
			if (session != null) {
				if (session.getEventPassId() != null) {
					plateRecognizedEvent.setEventPassId(session.getEventPassId());
					listener.handlePlateRecognizedEvent(plateRecognizedEvent);
					return;
				}
				//session没有绑定Entry，继续按后续流程处理
			} else {
				VehiclePassEventEntry _temp = null;
				// Lock order is the map first, then each per-camera list. bindPassSession uses the
				// same order; keep it that way to avoid deadlock.
				synchronized (eqPassEventMap) {
					//找到update时间最大的那个entry
					ApplicationService applicationService = 
						(ApplicationService) ServiceUtil.getServiceContext().getService(ApplicationService.class);
					for (List<VehiclePassEventEntry> eqEntries : eqPassEventMap.values()) {
						synchronized (eqEntries) {
							for (VehiclePassEventEntry _entry : eqEntries) {
								//未完成的事件视为等待注册
								if (!_entry.isFinish() && _entry.latestDetectedEvent != null
									 && _entry.latestDetectedEvent.getPlateNumber() != null
									 && applicationService.plateEquals(plateRecognizedEvent.getPlateNumber(), _entry.latestDetectedEvent.getPlateNumber(), 1) 
									 ) {
									if (_temp == null) {
										_temp = _entry;
									} else {
										// Among unfinished entries whose detected plate matches
										// with a tolerance of 1, the one with the most recent
										// detection is chosen.
										if (_temp.latestDetectedEvent.getRevNonTimeMills() < _entry.latestDetectedEvent.getRevNonTimeMills()) {
											_temp = _entry;
										}
									}
								}
							}
						}
					}
				}
				if (_temp != null) {
					// The matched entry is no longer offered as the fallback new-car entry.
					if (currentNewCarEntry == _temp) {
						this.currentNewCarEntry = null;
					}
					_temp.bindRegPlateEvent = true;
					plateRecognizedEvent.setEventPassId(_temp.eventPassId);
					listener.handlePlateRecognizedEvent(plateRecognizedEvent);
					return;
				} else {
					PassSession lastSession = passChannel.getLastSession();
					if (lastSession != null && lastSession.getSessionState() == PassSession.SessionState.PENDING &&
							lastSession.getEventPassId() != null && 
							lastSession.getPlateRecognizedEvent() != null) {
						List<VehiclePassEventEntry> list = eqPassEventMap.get(lastSession.getPlateRecognizedEvent().getCameraEquipmentNo()); 
						Long passId = lastSession.getEventPassId();
						if (list != null && passId != null) {
							VehiclePassEventEntry _temp2 = null;
							synchronized (list) {
								for (VehiclePassEventEntry v : list) {
									if (v.eventPassId == passId) {
										_temp2 = v;
									}
								}
							}
							if (_temp2 != null) {
								if (_temp2.latestDetectedEvent != null) {
									//直接绑定
									plateRecognizedEvent.setEventPassId(_temp2.eventPassId);
									listener.handlePlateRecognizedEvent(plateRecognizedEvent);
									return;
								}
							}
						}
					}
				}
			}
		}
		VehiclePassEventEntry waitRegEntry = this.currentNewCarEntry;
		if (waitRegEntry != null) {
			this.currentNewCarEntry = null;
			// The pending new-car entry is used only if the plate came within 11 s of its latest
			// detection. It is cleared either way, so it is offered once.
			if (waitRegEntry.latestDetectedEvent == null || plateRecognizedEvent.getRegTimeMills() - waitRegEntry.latestDetectedEvent.getRevNonTimeMills() > 11 * 1000) {
				//11秒内才作为候补注册
				waitRegEntry = null;
			}
		}
		if (waitRegEntry == null) {
			//找一个未完成的事件队列, 等待车牌事件
			List<VehiclePassEventEntry> listQueue = eqPassEventMap.get(vehiclePassDetectedAction.getEquipment().getEquipmentNo());
			if (listQueue != null) {
				synchronized (listQueue) {
					for (VehiclePassEventEntry v : listQueue) {
						if (!v.isFinish() && !v.maybeLeave) {		//没有完成视为等待注册, 如果是maybeLeave，不允许注册车牌
							// Candidates must be within 7 s of their latest detection. The first
							// qualifying entry in list order is kept. An entry bound to a session
							// qualifies only while that session is pending and its plate came from
							// the same camera that detected the vehicle.
							if (plateRecognizedEvent.getRegTimeMills() - v.latestDetectedEvent.getRevNonTimeMills() <= 7 * 1000) {
								if (v.bindSession == null) {
									if (waitRegEntry == null) {
										waitRegEntry = v;
									}
								} else if (v.bindSession.getSessionState() == PassSession.SessionState.PENDING && v.bindSession.getPlateRecognizedEvent() != null
										  && ((Equipment) v.latestDetectedEvent.getSource()).getEquipmentNo()
										  		.equals(v.bindSession.getPlateRecognizedEvent().getCameraEquipmentNo()) ) { 	//当前session还没有完成
									if (waitRegEntry == null) {
										waitRegEntry = v;
									}
								}
							}
						}
					}
				}
			}
		}
		if (waitRegEntry == null) {
			//找不到待分配车牌的车辆进出事件, 等待事件
			if (noPlate) {
				PassSession latestPassSession = null;
				PassSession _seconLatestPassSession = null;
				Collection<PassSession> sessions = passChannel.getSessions();
				if (sessions != null) {
					for (PassSession session : sessions) {
						if (session.getSessionState() == PassSession.SessionState.PENDING) {
							latestPassSession = session;
						}
						_seconLatestPassSession = session;
					}
				}
				if (latestPassSession != null) {	//目前有车辆在流程中
					// The loop leaves the last pending session in latestPassSession and the very
					// last session in _seconLatestPassSession. If they differ, a newer session
					// follows the pending one.
					if (_seconLatestPassSession != latestPassSession) {		//之前有车，并且有一辆未完成的车
						// A plate older than 10 s by the service clock is not kept waiting, but it
						// can still be passed on below when matching is not strict.
						if (ServiceUtil.getServiceContext().currentTimeMillis() - plateRecognizedEvent.getRegTimeMills() < 10 * 1000) {
							waitingNewCarEvent = plateRecognizedEvent;
							logDiscardPlate();
						} 
					} else {
						if (latestPassSession.getPlateRecognizedEvent() == null) {
							if (ServiceUtil.getServiceContext().currentTimeMillis() - plateRecognizedEvent.getRegTimeMills() < 10 * 1000) {
								waitingNewCarEvent = plateRecognizedEvent;
								logDiscardPlate();
							} 
						} else if (!"无牌车".equals(
								getPlate(latestPassSession.getPlateRecognizedEvent().getPlateNumber())
						)) {
							// This branch keeps the plate waiting with no 10 s age check.
							waitingNewCarEvent = plateRecognizedEvent;
							logDiscardPlate();
						}
					}
				} else if (ServiceUtil.getServiceContext().currentTimeMillis() - plateRecognizedEvent.getRegTimeMills() < 10 * 1000) {
					waitingNewCarEvent = plateRecognizedEvent;
					logDiscardPlate();
				}
				
			} else if (ServiceUtil.getServiceContext().currentTimeMillis() - plateRecognizedEvent.getRegTimeMills() < 10 * 1000) {
				waitingNewCarEvent = plateRecognizedEvent;
				logDiscardPlate();
			}
			// In strict mode an unmatched plate is held rather than reported.
			if (!isStrictlyMatchRegPlate(vehiclePassDetectedAction)) {
				//如果不强制匹配，直接输出该车牌
				listener.handlePlateRecognizedEvent(plateRecognizedEvent);
			}
		} else {
			if (!isStrictlyMatchRegPlate(vehiclePassDetectedAction)) {
				//如果不强制匹配，直接使用该车牌
				plateRecognizedEvent.setEventPassId(waitRegEntry.eventPassId);
				listener.handlePlateRecognizedEvent(plateRecognizedEvent);
			} else {
				onRegPlateAndDetected (plateRecognizedEvent, waitRegEntry, listener);
			}
		}
	}
	
	private void onRegPlateAndDetected(PlateRecognizedEvent plateRecognizedEvent, VehiclePassEventEntry waitRegEntry, 
			CarChannelPassProcessEventListener listener) {
		final boolean noPlate = plateRecognizedEvent.getPlateNumber().equals("无牌车") 
				|| plateRecognizedEvent.getPlateNumber().equals("无车牌")
				|| plateRecognizedEvent.getPlateNumber().indexOf("_无_") != -1;
		//和相机计算的车辆事件分配
		final String waitPlate = waitRegEntry.latestDetectedEvent.getPlateNumber();
		//已经检测到车辆事件的，直接分配车牌
		if (waitPlate == null || waitPlate.length() == 0) {
			// If the detector gave no plate, the recognized plate is forwarded without an
			// eventPassId.
			listener.handlePlateRecognizedEvent(plateRecognizedEvent);
		} else {
			// Any of the three no-plate spellings on either side counts as no plate, the same rule
			// handlePlateRecognized uses.
			final boolean waitNoPlate = waitPlate.equals("无牌车") || waitPlate.equals("无车牌")
					|| waitPlate.indexOf("_无_") != -1;
			if (noPlate) {
				if (waitNoPlate) {
					plateRecognizedEvent.setEventPassId(waitRegEntry.eventPassId);
					listener.handlePlateRecognizedEvent(plateRecognizedEvent);
				} else {
					ServiceLog.getLog().info(passChannel.getChannel().getChannel_name() + ": 车牌识别给出无牌车! 但是环境相机给出滞留车牌: " + waitPlate + ", 这将继续等待, 如果滞留继续给出车牌，直接启动流程处理");
					// A no-plate reading against a real detected plate is not forwarded. The entry
					// is only marked as bound, so it stops waiting as the fallback.
					waitRegEntry.bindRegPlateEvent = true;
				}
			} else {
				if (waitNoPlate) {
					plateRecognizedEvent.setEventPassId(waitRegEntry.eventPassId);
					listener.handlePlateRecognizedEvent(plateRecognizedEvent);
				} else if (plateRecognizedEvent.getPlateNumber().equals(waitRegEntry.latestDetectedEvent.getPlateNumber())) {
					//相同车牌
					waitRegEntry.bindRegPlateEvent = true;
					plateRecognizedEvent.setEventPassId(waitRegEntry.eventPassId);
					listener.handlePlateRecognizedEvent(plateRecognizedEvent);
				} else {
					//车牌不同
					PassSession session = findSamePlatePassSession(plateRecognizedEvent.getPlateNumber(), false);
					//已经存在相同车牌号的session时不输出
					if (session == null) {
						//仅仅告诉给停车管理系统最新车牌是什么
						plateRecognizedEvent.setEventPassId(waitRegEntry.eventPassId);
						listener.handlePlateRecognizedEvent(plateRecognizedEvent);
					}
				}
			}
		}
	}
	
	/**
	 * 后续绑定车辆进出session
	 */
	public void bindPassSession(PassSession passSession, long eventPassId) {
		if (passSession == null) {
			return;
		}
		VehiclePassEventEntry _temp = null;
		synchronized (eqPassEventMap) {
			for (List<VehiclePassEventEntry> listQueue : eqPassEventMap.values()) {
				VehiclePassEventEntry _v = null;
				synchronized (listQueue) {
					// The last entry with this eventPassId in each camera list is taken. Across
					// cameras, an unbound, unfinished entry with the newest detection wins.
					for (VehiclePassEventEntry v : listQueue) {
						if (v.eventPassId == eventPassId) {
							_v = v;
						}
					}
				}
				if (_v != null) {
					if (_v.bindSession == null) {
						if (_v.latestDetectedEvent != null && !_v.isFinish()) {
							if (_temp == null) {
								_temp = _v;
							} else {
								if (_v.latestDetectedEvent.getRevNonTimeMills() > _temp.latestDetectedEvent.getRevNonTimeMills()) {
									_temp = _v;
								}
							}
						}
					}
				}
			}
			// The session gets the eventPassId only when an entry was actually bound, so a session
			// with no matching entry is left unchanged.
			if (_temp != null) {
				passSession.setEventPassId(eventPassId);
				_temp.bindSession = passSession;
			}
		}
	}

	/**
	 * 获取一个工作正常的车辆检测动作设备
	 */
	public EquipmentAction getWorkNormalVehiclePassDetectedAction() {
		List<Equipment> eqList = ServiceUtil.getServiceContext()
			.getEquipmentManager().getEquipmentsByActionClass(VehiclePassDetectedAction.class);
		if (eqList != null && !eqList.isEmpty()) {
			for (Equipment eq : eqList) {
				// Returns the first equipment in manager order that supports pass detection,
				// reports itself working and serves this channel.
				if (eq.getEquipmentAction() instanceof VehiclePassDetectedAction) {
					if (((VehiclePassDetectedAction) (eq.getEquipmentAction())).isPassDetectedSupported()) {
						if (eq.getEquipmentAction().isWorkingProperly()) {
							List<String> channelNos = eq.getChannelNos();
							if (channelNos != null && channelNos.contains(passChannel.getChannelNo())) {
								return eq.getEquipmentAction();
							}
						}
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * 查找未结束的车辆事件
	 */
	private VehiclePassEventEntry findVehiclePassEventEntry(long eventPassId, List<VehiclePassEventEntry> listQueue, int eventType) {
		if (listQueue.isEmpty()) {
			return null;
		}
		VehiclePassEventEntry result = null;
		long currentMills = ServiceUtil.getServiceContext().currentTimeMillis(); 

		VehiclePassEventEntry entry;
		for (Iterator<VehiclePassEventEntry> itr = listQueue.iterator(); itr.hasNext(); ) {
			entry = itr.next();
			if (entry.beginDetectedEvent != null && entry.latestDetectedEvent != null) {
				// Expiry is checked before any other rule, so an entry past validMills is dropped
				// even when it carries the eventPassId being looked up, and the caller then gets
				// null.
				if (currentMills >= entry.validMills) {		//过期后移除
					itr.remove();
					continue;
				}
				// Session checks apply only to entries other than the one being looked up, so the
				// target entry survives even if its bound session is no longer valid or no longer
				// in the channel.
				if (eventPassId != entry.eventPassId && entry.bindSession != null) {
					if (!entry.bindSession.isValid()) {		//被绑定后，必须是valid的
						itr.remove();
						continue;
					}
					if (!passChannel.getSessions().contains(entry.bindSession)) { //bindSession必须在列表中
						itr.remove();
						continue;
					}
				}
				if (!entry.isFinish()) {
					// An unfinished entry is dropped once 10 minutes pass since its latest
					// detection (600000 ms), independent of validMills.
					if (currentMills - entry.latestDetectedEvent.getRevNonTimeMills() >= 10 * 60 * 1000) {
						//10分钟后的未结束事件应该清除
						itr.remove();
						continue;
					}
				}
				
				if (eventPassId == entry.eventPassId) {
					// Event type 0 reuses a finished entry for a new vehicle: its end events and
					// maybeLeave are cleared and it gets a fresh 15 minute lifetime. An entry that
					// is not yet finished keeps its old validMills.
					if (eventType == 0) { //重新开始一辆进出车辆
						if (entry.isFinish()) {
							entry.thoughEvent = null;
							entry.carLeaveEvent = null;
							entry.backEvent = null;
							entry.maybeLeave = false;
							entry.validMills = ServiceUtil.getServiceContext().currentTimeMillis()
								+ TimeUnit.MINUTES.toMillis(15); //15分钟后移除
						}
					}
					result = entry;
				}
			} else {
				// Entries without both a begin and a latest detection event are removed on every
				// scan, so callers never see a half-filled entry.
				itr.remove();
			}
		}
		return result;
	}
	
	/**
	 * 获取对应相机的车辆进出事件
	 */
	private List<VehiclePassEventEntry> getList (String eqNo) {
		if (eqNo == null || eqNo.length() == 0) {
			return null;
		}
		List<VehiclePassEventEntry> list;
		synchronized (eqPassEventMap) {
			list = eqPassEventMap.get(eqNo);
			// Creates the per-camera list on first use while the map lock is held, so two threads
			// cannot create two lists for one camera.
			if (list == null) {
				list = new LinkedList<VehiclePassEventEntry>();
				eqPassEventMap.put(eqNo, list);
			}
		}
		return list;
	}
	
	private void checkPassEventMap () {
		synchronized (eqPassEventMap) {
			if (!eqPassEventMap.isEmpty()) {
				for (Iterator<Map.Entry<String, List<VehiclePassEventEntry>>> itr = eqPassEventMap.entrySet().iterator(); itr.hasNext(); ) {
					Map.Entry<String, List<VehiclePassEventEntry>> entry = itr.next();
					Equipment eq = ServiceUtil.getServiceContext().getEquipmentManager().getByEquipmentNo(entry.getKey());
					// A map key is removed when its equipment is gone, has no channel list, or no
					// longer serves this channel.
					if (eq == null) {
						itr.remove();
						continue;
					}
					List<String> chanelNos = eq.getChannelNos();
					if (chanelNos != null && !chanelNos.isEmpty()) {
						if (!chanelNos.contains(passChannel.getChannelNo())) {
							itr.remove();
							continue;
						}
					} else {
						itr.remove();
						continue;
					}
					
				}
			}
		}
	}
	
}
