package com.brasavo.carpark;
import com.brasavo.carpark.equipment.Equipment;
import com.brasavo.carpark.equipment.action.InputIoDetectedAction;
import com.brasavo.carpark.equipment.action.PlateRegCameraAction;
import com.brasavo.carpark.equipment.action.VehiclePassDetectedAction;
import com.brasavo.carpark.event.app.PlateRecognizedEvent;
import com.brasavo.carpark.event.equipment.VehiclePassEvent;
import com.brasavo.carpark.internel.ServiceUtil;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PassEventHandler {

    public static final String UN_REG = "未识别";

    /**
     * Entries are kept per equipment key. HashMap is not synchronized, so access must stay on one
     * thread or be guarded by the caller.
     */
    private final Map<String, List<VehiclePassEventEntry>> eqPassEventMap;

    private final PassChannel passChannel;

    public PassEventHandler(PassChannel passChannel) {
        this.passChannel = passChannel;
        this.eqPassEventMap = new HashMap<>();
    }



    private static class VehiclePassEventEntry {
        private long eventPassId;

        /**
         * 初次传入的事件
         */
        private VehiclePassEvent beginDetectedEvent;

        /**
         * 最近一次传入的检测事件
         */
        private VehiclePassEvent latestDetectedEvent;

        /**
         * 同一事件号的发送次数
         */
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
         * An entry is finished once any one of the through, leave or back events is set. Detection
         * fields alone never finish it.
         */
        public boolean isFinish() {
            if (thoughEvent == null && carLeaveEvent == null && backEvent == null) {
                return false;
            }
            return true;
        }
    }

    public InputIoDetectedAction getWorkNormalGrandAction() {
        List<Equipment> eqList = ServiceUtil.getServiceContext().getEquipmentManager()
                .getEquipmentsByActionClass(InputIoDetectedAction.class);

        // Returns null when no equipment has this action class. Callers must handle null.
        if (eqList == null || eqList.isEmpty()) {
            return null;
        }
        for (Equipment eq : eqList) {
            // The action must be an input IO and a plate camera action, not a vehicle pass action,
            // grounded on this channel, and working properly. The first equipment that meets all
            // of these wins.
            if (eq.getEquipmentAction() instanceof InputIoDetectedAction
                    && !(eq.getEquipmentAction() instanceof VehiclePassDetectedAction)
                    && ((InputIoDetectedAction) eq.getEquipmentAction()).isConnGround(passChannel.getChannelNo())
                    && eq.getEquipmentAction().isWorkingProperly()
                    && (eq.getEquipmentAction() instanceof PlateRegCameraAction)) {

                return (InputIoDetectedAction) eq.getEquipmentAction();
            }
        }

        return null;
    }

    /**
     * 1、若车牌识别结果一致，则替换原来的eventPassId，清除旧session原有的eventPassId，再绑定到当前条目
     * 2、若车牌识别结果为无牌车，找之前等待的那个，若那个的eventPassId为空，则设置为相同
     * 3、若还找不到，则检测当次是否有新的等待识别事件
     */
    private void bindSession(VehiclePassEventEntry entry, List<VehiclePassEventEntry> entryList) {
        // Binding happens at most once per entry. Later detections keep the first session even if
        // the plate result changes.
        if (entry.bindSession != null) {
            // 已经绑定过了
            return;
        }


        String alarmPlate = getPlate(entry.latestDetectedEvent.getPlateNumber());
        if ("无牌车".equals(alarmPlate)) {
            PlateRecognizedEvent regPlateEvent = this.waitingNewCarEvent;
            if (regPlateEvent == null) {
                return;
            }
            // Unplated detections get 7000 ms after the waiting recognition event, or 10000 ms if
            // that event was also unplated. A gap of exactly the limit is already too late.
            long maxWaitMills = "无牌车".equals(getPlate(regPlateEvent.getPlateNumber())) ? 10000L : 7000L;
            if (entry.latestDetectedEvent.getRevNonTimeMills() - regPlateEvent.getRegTimeMills() >= maxWaitMills) {
                return;
            }
            PassSession session = findPlateRecognizedEventSession(regPlateEvent.getPlateNumber());
            if (session == null) {
                return;
            }
            // A session that already carries an event pass id belongs to another entry and is
            // never taken over on this path. Only the same-plate path below reassigns ids.
            if (session.getEventPassId() != null) {
                return;
            }
            session.setEventPassId(entry.eventPassId);
            entry.bindSession = session;
        } else {


            PassSession passSession = findSamePlatePassSession(alarmPlate, false);
            if (passSession != null) {
                Long oldId = passSession.getEventPassId();
                // Before moving a session to this entry, clear the session on whichever entry held
                // the old id. Otherwise two entries would point at one session. When several
                // entries share the old id, the last one in the list is the one released.
                if (oldId != null && entryList != null) {
                    VehiclePassEventEntry e = null;
                    for (VehiclePassEventEntry eventEntry : entryList) {
                        if (eventEntry.eventPassId == oldId.longValue()) {
                            e = eventEntry;
                        }
                    }
                    if (e != null && e.bindSession != null) {
                        e.bindSession.setEventPassId(null);
                        e.bindSession = null;
                    }
                }

                passSession.setEventPassId(entry.eventPassId);
                entry.bindSession = passSession;
            } else {
                PlateRecognizedEvent regPlateEvent = this.waitingNewCarEvent;
                if (regPlateEvent == null) {// 无需等待新车
                    return;
                }
                // 看是否刚好是新车事件，可是识别结果对不上
                long maxWaitMills = alarmPlate.equals(getPlate(regPlateEvent.getPlateNumber())) ? 10000L : 7000L;
                if (entry.latestDetectedEvent.getRevNonTimeMills() - regPlateEvent.getRegTimeMills() >= maxWaitMills) {
                    return;
                }

                PassSession session = findPlateRecognizedEventSession(regPlateEvent.getPlateNumber());
                if (session == null) {
                    return;
                }
                if (session.getEventPassId() != null) {
                    return;
                }

                session.setEventPassId(entry.eventPassId);
                entry.bindSession = session;
            }
        }
    }

    /**
     * 在通道的会话中查找识别车牌与给定车牌一致的最后一个会话；
     * 无牌车时取最后一个带识别事件的会话，且其识别结果也须为无牌车
     */
    private PassSession findPlateRecognizedEventSession(String plate) {

        String regPlate = getPlate(plate);
        Collection<PassSession> cls = passChannel.getSessions();
        PassSession passSession;

        if ("无牌车".equals(regPlate)) {
            passSession = null;
            PassSession p1 = null;
            for (PassSession passSession1 : cls) {
                // Only the last session with a recognition event is considered. If it is not
                // unplated, the result is null even when an earlier session is unplated.
                if (passSession1.getPlateRecognizedEvent() != null) {
                    p1 = passSession1;
                }
            }

            if (p1 != null) {
                if ("无牌车".equals(getPlate(p1.getPlateRecognizedEvent().getPlateNumber()))) {
                    passSession = p1;
                }
            }
            return passSession;
        }


        passSession = null;
        for (PassSession passSession1 : cls) {
            if (passSession1.getPlateRecognizedEvent() != null) {
                // The session plate is compared raw while the given plate goes through getPlate,
                // so a stored value that getPlate would change never matches.
                if (regPlate.equals(passSession1.getPlateRecognizedEvent().getPlateNumber())) {
                    passSession = passSession1;
                }
            }

        }
        return passSession;
    }

    /**
     * Volatile because the waiting event and current entry may be read from threads other than the
     * one that sets them.
     */
    private volatile PlateRecognizedEvent waitingNewCarEvent = null;

    private volatile VehiclePassEventEntry currentNewCarEntry = null;

}
