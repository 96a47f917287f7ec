/*
 * Drives a text display that also has voice output, reached through the serial port of a parent
 * CameraUartAction. Every command is wrapped in a frame built by toSendBytes and sent with
 * sendNoResponseRS485Data. start schedules connectIfNotConnected1 every 3.5 s; that method sets up
 * the serial port once, sends a heartbeat, keeps volume and clock in step and pushes the position
 * layout through checkConfig, and isWorkingProperly then needs a heartbeat reply within the last 7
 * s. display0, displayQrCode and display(int, String[]) share displayLock, the per-position expiry
 * table, the QR deadline and the clear-once flags, so free-space counts do not overwrite temporary
 * text or a QR code. Layout pushes are compared against a static map keyed by equipment number and
 * run on the work thread pool, at most one at a time per instance.
 */
package com.brasavo.carpark.equipment.driver;

import com.brasavo.carpark.Constants;
import com.brasavo.carpark.equipment.Equipment;
import com.brasavo.carpark.equipment.EquipmentAction;
import com.brasavo.carpark.equipment.EquipmentConfig;
import com.brasavo.carpark.equipment.EquipmentConfigChanngedListener;
import com.brasavo.carpark.equipment.EquipmentDriver;
import com.brasavo.carpark.equipment.PacketHandleEquipmentAction;
import com.brasavo.carpark.equipment.action.CameraUartAction;
import com.brasavo.carpark.equipment.action.CarChannelDisplayAction;
import com.brasavo.carpark.equipment.action.CarparkLoudspeakerAction;
import com.brasavo.carpark.equipment.action.DynLoudspeakerAction;
import com.brasavo.carpark.equipment.action.ReceiveDataHandler;
import com.brasavo.carpark.equipment.action.StaticLoudSpeakerServiceAction;
import com.brasavo.carpark.equipment.action.StaticLoudSpeakerServiceActionB1;
import com.brasavo.carpark.internel.ServiceLog;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.carpark.service.ApplicationService;
import com.brasavo.carpark.vo.Volume;
import com.brasavo.framework.BytesTool;
import com.brasavo.framework.JobTask;
import com.brasavo.framework.KeyValueEntry;
import com.brasavo.framework.LogUtil;
import com.brasavo.framework.OperationFuture;
import com.brasavo.framework.OperationFutureHandler;

import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class FkwiseDisplayBoardAction extends PacketHandleEquipmentAction implements CarChannelDisplayAction,
        CarparkLoudspeakerAction, DynLoudspeakerAction, EquipmentConfigChanngedListener {
    /**
     * Last layout accepted by each equipment number, shared by all instances because it is static.
     * doSynConfig stores a set only after every frame in it returned 0, and checkConfig does no
     * work while the current layout equals the stored one.
     */
    private static ConcurrentHashMap<String, Properties> synConMap = new ConcurrentHashMap<String, Properties>();
    /**
     * Handle of the periodic connect job; start replaces it and stop cancels it with interruption.
     */
    private ScheduledFuture<?> shedule;
    /**
     * Set once setSerialIfNeed reported 0. It is cleared whenever no working CameraUartAction
     * parent is found, so the port is set up again after the parent comes back.
     */
    private boolean checkSeriaSetingok = false;
    /**
     * 配置是否同步中
     */
    private AtomicBoolean checkingConfig = new AtomicBoolean(false);
    /**
     * 显示信息的超时时间,key为位置信息
     */
    private Hashtable<Integer, Long> dispLayInfoTimeTable = new Hashtable<Integer, Long>();
    /**
     * 显示指令锁
     */
    private Object displayLock = new Object();
    /**
     * 设置时间下次执行时间
     */
    private long nextExeSynTimeMills;
    /**
     * Address byte placed at offset 3 of every frame. checkConfig98 refreshes it from RS485_ADDR
     * at the start of each poll and on every config change.
     */
    private byte rs485Address = 100;
    /**
     * Two key bytes that toSendBytes feeds into the checksum but never transmits. checkConfig98
     * assigns a new array here rather than writing into this one.
     */
    private byte[] crypKey = new byte[2];
    /**
     * Frame sequence counter; toSendBytes keeps only its low byte.
     */
    private AtomicInteger seq = new AtomicInteger(0);
    /**
     * 超时时间
     */
    private long watitSendMills = 100;
    /**
     * Created on first use by getStaticLoudSpeakerServiceAction and shared by every instance,
     * since the field is static.
     */
    private static StaticLoudSpeakerServiceAction staticLoudSpeakerServiceAction;
    /**
     * Last volume level, 0 to 9, known to be on the board. -1 means no level has been seen yet,
     * which makes the first working poll only record the level and send nothing.
     */
    private volatile byte currentVolumeValue = -1;
    /**
     * 当前正在显示的二维码的结束时间
     */
    private volatile long displayingQrCodeMills;
    /**
     * 是否已经清屏
     */
    private volatile boolean[] cleanScreenOnce = new boolean[4];
    /**
     * 最新收到心跳包的时间
     */
    private volatile long receiveheardbeatTimemills;

    /**
     * Only stores the equipment and driver; nothing is sent until start is called.
     */
    public FkwiseDisplayBoardAction(Equipment equipment, EquipmentDriver driver) {
        setEquipment(equipment);
        setDriver(driver);
    }

    /**
     * Cancels the poll job, interrupting it if it is running, and stops listening for config
     * changes. It is synchronized with start so the two cannot interleave.
     */
    synchronized void stop() {
        if (shedule != null) {
            shedule.cancel(true);
        }
        equipment.removeEquipmentConfigChanngedListener(this);
    }

    synchronized void start() {
        // Any previous job is cancelled first, so calling start twice does not leave two polling
        // loops running.
        if (shedule != null && (!shedule.isCancelled())) {
            shedule.cancel(true);
        }
        // First run after 2 s, then every 3.5 s. Together with the 7 s limit in isWorkingProperly,
        // this means about two missed heartbeat replies mark the device as down.
        shedule = ServiceUtil.getServiceContext().schedule(new JobTask() {
            @Override
            protected void doRun() throws Exception {
                try {
                    connectIfNotConnected1();
                } catch (Throwable ex) {
                    ServiceLog.getLog().error("连接显示屏[" + equipment.getName() + "]异常", ex);
                }
            }
        }, 2000, 3500, TimeUnit.MILLISECONDS);
        // Registering here lets onConfigPropertyChange push a new address, key and layout without
        // waiting for the next poll.
        equipment.addEquipmentConfigChanngedListener(this);
    }

    @Override
    public OperationFuture<Integer> displayParkingSpaces(Map<String, Integer> remainSpaceMap) {
        // Both checks are needed. The parent can report working and still fail
        // getWorkingCameraUartAction when it is not a CameraUartAction.
        if (!isWorkingProperly()) {
            OperationFutureHandler<Integer> h = ServiceUtil.getServiceContext().createOperationFuture();
            h.setException(new Exception("设备未连接"));
            return h;
        }
        CameraUartAction action = getWorkingCameraUartAction();
        if (action == null) {
            OperationFutureHandler<Integer> h = ServiceUtil.getServiceContext().createOperationFuture();
            h.setException(new Exception("设备未连接"));
            return h;
        }
        // Empty input and a board with no space positions are not errors; both resolve to 0 and
        // nothing is sent.
        if ((remainSpaceMap == null) || remainSpaceMap.isEmpty()) {
            OperationFutureHandler<Integer> h = ServiceUtil.getServiceContext().createOperationFuture();
            h.setResult(0);
            return h;
        }
        // The list is rebuilt from config on every call, so a changed position setting takes
        // effect on the next update.
        List<DisplaySpaceConfig> list = this.getSpaceCofigList();
        if ((list == null) || list.isEmpty()) {
            OperationFutureHandler<Integer> h = ServiceUtil.getServiceContext().createOperationFuture();
            h.setResult(0);
            return h;
        }
        OperationFuture<Integer> f = null;
        // Each configured position gets its prefix followed by the count, shown for 60 s as space
        // info. For example, prefix 余位 with 23 free spaces gives 余位23. Positions whose type number
        // is absent from the map are skipped, and only the future of the last send is returned.
        for (DisplaySpaceConfig config : list) {
            Integer v = remainSpaceMap.get(config.spaceTypeNo);
            if (v == null) {
                continue;
            }
            f = display0(60, config.screenIndex, config.spacefix + v, true, true);
        }
        // f stays null when none of the configured type numbers was in the map, and that case is
        // reported as success.
        if (f == null) {
            OperationFutureHandler<Integer> h = ServiceUtil.getServiceContext().createOperationFuture();
            h.setResult(0);
            return h;
        }
        return f;
    }

    @Override
    public Set<String> getNeedDisplaySpaceTypeNos() {
        List<DisplaySpaceConfig> x = this.getSpaceCofigList();
        if ((x == null) || x.isEmpty()) {
            return null;
        }
        Set<String> plateSet = new HashSet<String>();
        for (DisplaySpaceConfig c : x) {
            plateSet.add(c.spaceTypeNo);
        }
        return plateSet;
    }

    /**
     * One display position that shows a free-space count: its 1-based index, the space type number
     * looked up in the count map, and the text placed before the number.
     */
    private static class DisplaySpaceConfig {
        int screenIndex;
        String spaceTypeNo;
        String spacefix;
    }

    /**
     * Reads config keys that depend on equipment use. Use 1 reads display_position_N_free_type and
     * needs it to be 2; use 2 reads display_position_N_type and treats a missing value as 2. A
     * missing type number becomes "0" and a missing prefix becomes 余位. Returns null when no
     * position qualifies or when use is neither 1 nor 2. For example, use 2 with display_count 2
     * and no position keys yields both positions with type "0".
     */
    public List<DisplaySpaceConfig> getSpaceCofigList() {
        int screenCount = this.getDisplayCount();
        List<DisplaySpaceConfig> list = null;
        EquipmentConfig config = this.equipment.getEquipmentConfig();
        if (equipment.getUse() == 1) {
            for (int i = 1; i <= screenCount; i++) {
                Integer displayType = config.getConfigIntValue("display_position_" + i + "_free_type");
                if ((displayType == null) || (displayType != 2)) {
                    continue;
                }

                String spaceTypeNo = config.getConfigValue("display_position_" + i + "_free_type2");
                if ((spaceTypeNo == null) || (spaceTypeNo.length() == 0)) {
                    spaceTypeNo = "0";
                }
                String prefix = config.getConfigValue("display_position_" + i + "_free_type2_prefix");
                if ((prefix == null) || (prefix.length() == 0)) {
                    prefix = "余位";
                }
                if (list == null) {
                    list = new LinkedList<DisplaySpaceConfig>();
                }
                DisplaySpaceConfig c = new DisplaySpaceConfig();
                c.screenIndex = i;
                c.spacefix = prefix;
                c.spaceTypeNo = spaceTypeNo;
                list.add(c);
            }
            return list;
        }

        if (this.equipment.getUse() == 2) {
            for (int i = 1; i <= screenCount; i++) {
                Integer displayType = config.getConfigIntValue("display_position_" + i + "_type");
                // A missing type counts as 2 only for use 2, so such a board shows space counts on
                // every position by default.
                if (displayType == null) {
                    displayType = 2;
                }
                if ((displayType == null) || (displayType != 2)) {
                    continue;
                }

                String spaceTypeNo = config.getConfigValue("display_position_" + i + "_type2");
                if ((spaceTypeNo == null) || (spaceTypeNo.length() == 0)) {
                    spaceTypeNo = "0";
                }
                String prefix = config.getConfigValue("display_position_" + i + "_type2_prefix");
                if ((prefix == null) || (prefix.length() == 0)) {
                    prefix = "余位";
                }
                if (list == null) {
                    list = new LinkedList<DisplaySpaceConfig>();
                }
                DisplaySpaceConfig c = new DisplaySpaceConfig();
                c.screenIndex = i;
                c.spacefix = prefix;
                c.spaceTypeNo = spaceTypeNo;
                list.add(c);
            }
            return list;
        }
        return list;
    }

    /**
     * 设备是否处于可工作状态
     *
     * @return 设备是否处于可工作状态
     */
    @Override
    public boolean isWorkingProperly() {
        // All three conditions must hold: a parent action exists, the parent reports working, and,
        // unless heartbeat is switched off, a reply arrived within the last 7000 ms. The reply
        // time starts at 0, so the device counts as down until the first reply is handled.
        EquipmentAction action = this.getParentEquipmentAction();
        if (action == null) {
            return false;
        }
        if (!action.isWorkingProperly()) {
            return false;
        }
        if (isSupportHeartbeat()) {
            long timeMills = ServiceUtil.getServiceContext().currentTimeMillis();
            if ((timeMills - this.receiveheardbeatTimemills) > 7 * 1000) {
                return false;
            }

        }
        return true;
    }

    /**
     * 配置发生改变
     */
    @Override
    public void onConfigPropertyChange(Map<String, KeyValueEntry<String, String>> changedProperties) {
        // 设置新的地址和秘钥
        checkConfig98();
        // Runs after checkConfig98, so a layout push triggered by the change is framed with the
        // new address and key.
        checkConfig();
    }

    /**
     * 获取显示屏显示位置数量
     *
     * @return 显示屏显示位置数量
     */
    @Override
    public int getDisplayCount() {
        // A missing display_count gives 2 positions; getSpaceCofigList and getconfig both loop up
        // to this value.
        EquipmentConfig config = this.equipment.getEquipmentConfig();
        Integer display_count = config.getConfigIntValue("display_count");
        if (display_count == null) {
            display_count = 2;
        }
        return display_count;
    }

    /**
     * 是否有信号灯
     *
     * @return 是否有信号灯
     */
    @Override
    public boolean isSupportTrafficLights() {
        EquipmentConfig config = this.equipment.getEquipmentConfig();
        // Only the exact string "1" enables traffic lights; any other value, or no value, means
        // there are none.
        String v = config.getConfigValue("trafficLights");
        if ((v != null) && "1".equals(v)) {
            return true;
        }
        return false;
    }

    /**
     * 获取语音包版本
     *
     * @return 语音包版本
     */
    public int getVoiceVersion() {
        // A missing static_voice_ver reads as version 1.
        EquipmentConfig config = this.equipment.getEquipmentConfig();
        Integer ver = config.getConfigIntValue("static_voice_ver");
        if (ver == null) {
            return 1;
        }
        return ver;
    }

    /**
     * Mode 0, which is also the default, limits colors to 1–3 in getColorByte; any other mode
     * passes codes through or remaps them.
     */
    public int getScreenMode() {
        EquipmentConfig config = this.equipment.getEquipmentConfig();
        Integer mode = config.getConfigIntValue("screen_modex");
        if (mode == null) {
            return 0;
        }
        return mode;

    }

    /**
     * Protocol 2 changes the color codes, the QR header bytes and the speech frame. A missing
     * value means 1, and any value other than 1 or 2 makes play(String, Integer,
     * PlayFinishCallback) return 9.
     */
    public int getProtocolVersion() {
        EquipmentConfig config = this.equipment.getEquipmentConfig();
        Integer version = config.getConfigIntValue("protocol_version");
        if (version == null) {
            return 1;
        }
        return version;

    }

    @Override
    public OperationFuture<Integer> lightGreen(int sec) {
        // Seconds are clamped to 1–255 because they travel in a single byte: 300 becomes 255 and 0
        // becomes 1.
        if (sec < 1) {
            sec = 1;
        } else if (sec > 255) {
            sec = 255;
        }
        if (!this.isWorkingProperly()) {
            OperationFutureHandler<Integer> h = ServiceUtil.getServiceContext().createOperationFuture();
            h.setException(new Exception("设备未连接"));
            return h;
        }
        CameraUartAction action = getWorkingCameraUartAction();
        if (action == null) {
            OperationFutureHandler<Integer> h = ServiceUtil.getServiceContext().createOperationFuture();
            h.setException(new Exception("设备未连接"));
            return h;
        }
        byte[] data = new byte[1];
        data[0] = (byte) sec;
        // Command 0x13, with the duration as its only data byte.
        byte[] sendData = toSendBytes((byte) 0x13, data);
        OperationFuture<Integer> op = action.sendNoResponseRS485Data(getUatIndex(), sendData, watitSendMills);
        return op;

    }

    @Override
    public OperationFuture<Integer> display(int displayTimes, int position, String text) {
        // Ordinary text is not space info, so it records the position's expiry and may clear the
        // position first.
        return this.display0(displayTimes, position, text, false, true);
    }

    /**
     * 显示信息
     *
     * @param displayTimes       显示时间秒
     * @param position           显示位置
     * @param text               显示信息
     * @param spaceInfo          是否为剩余车位信息
     * @param checkClearPosition 是否先清除显示位置
     */
    private OperationFuture<Integer> display0(int displayTimes, int position, String text, boolean spaceInfo,
                                              boolean checkClearPosition) {
        // displayLock orders this against displayQrCode and the clear path of display(int,
        // String[]), so the clear flags, the QR deadline and the order of frames stay consistent.
        // Java monitors are reentrant, which lets displayQrCode call this while already holding
        // the lock.
        synchronized (displayLock) {
            if (!this.isWorkingProperly()) {
                OperationFutureHandler<Integer> h = ServiceUtil.getServiceContext().createOperationFuture();
                h.setException(new Exception("设备未连接"));
                return h;
            }
            CameraUartAction action = getWorkingCameraUartAction();
            if (action == null) {
                OperationFutureHandler<Integer> h = ServiceUtil.getServiceContext().createOperationFuture();
                h.setException(new Exception("设备未连接"));
                return h;
            }
            if ((text == null) || (text.length() == 0)) {
                OperationFutureHandler<Integer> h = ServiceUtil.getServiceContext().createOperationFuture();
                h.setResult(0);
                return h;
            }
            // The text is passed through ServiceUtil.getString with a limit of 59 for GBK before
            // it is encoded.
            text = ServiceUtil.getString(text, 59, "GBK");
            byte[] sendText;
            try {
                sendText = text.getBytes("GBK");
            } catch (UnsupportedEncodingException e) {
                OperationFutureHandler<Integer> h = ServiceUtil.getServiceContext().createOperationFuture();
                h.setException(e);
                return h;
            }
            if (displayTimes < 1) {
                displayTimes = 1;
            } else if (displayTimes > 255) {
                displayTimes = 255;
            }
            // Temporary text records when it expires, one second after its duration ends. For
            // example, 10 s shown at time T gives T + 11000, and space counts for that position
            // are dropped until then.
            if (!spaceInfo) {
                dispLayInfoTimeTable.put(position,
                        ServiceUtil.getServiceContext().currentTimeMillis() + (displayTimes + 1) * 1000);

            } else {
                // 如果显示的是剩余车位数，而当前正在显示临时信息或二维码，则不显示
                if (this.equipment.getUse() == 1) {
                    // The hold applies only to equipment use 1; on other uses, counts always
                    // overwrite. A count is dropped with result 0 while the position's expiry lies
                    // ahead or the QR deadline has not passed.
                    Long x = dispLayInfoTimeTable.get(position);
                    long currentMills = ServiceUtil.getServiceContext().currentTimeMillis();
                    if ((x != null) && (currentMills < x)) {
                        OperationFutureHandler<Integer> h = ServiceUtil.getServiceContext().createOperationFuture();
                        h.setResult(0);
                        return h;
                    } else {
                        if ((displayingQrCodeMills > 0) && (currentMills < displayingQrCodeMills)) {
                            OperationFutureHandler<Integer> h = ServiceUtil.getServiceContext().createOperationFuture();
                            h.setResult(0);
                            return h;
                        }
                    }
                }

            }
            // Payload layout: position, seconds, mapped color, a zero byte, then the GBK text.
            byte[] payload = new byte[sendText.length + 4];
            payload[0] = (byte) position;
            payload[1] = (byte) displayTimes;
            payload[2] = this.getColor(position);
            payload[3] = 0;
            System.arraycopy(sendText, 0, payload, 4, sendText.length);
            // 如果刚显示过二维码，则清除全部位置
            // 否则每个位置只清一次，只清除需要显示的那个位置
            if (checkClearPosition) {
                // Any nonzero QR deadline, even one that has already passed, makes the next
                // clearing display wipe all four positions. The deadline is then reset to 0, so
                // this full wipe happens only once per QR code.
                if (this.displayingQrCodeMills > 0) {
                    this.cancelDisplay(action, true, true, true, true);
                    cleanScreenOnce[0] = true;
                    cleanScreenOnce[1] = true;
                    cleanScreenOnce[2] = true;
                    cleanScreenOnce[3] = true;
                    displayingQrCodeMills = 0;
                } else {
                    // Each position is cleared only on its first display since the flags were last
                    // reset. connectIfNotConnected1 resets them while the device is down, so a
                    // reconnected board is cleared again. Positions outside 1–4 are never cleared.
                    if (position == 1) {
                        if (!cleanScreenOnce[0]) {
                            cancelDisplay(action, true, false, false, false);
                            cleanScreenOnce[0] = true;
                        }
                    } else if (position == 2) {
                        if (!cleanScreenOnce[1]) {
                            cancelDisplay(action, false, true, false, false);
                            cleanScreenOnce[1] = true;
                        }
                    } else if (position == 3) {
                        if (!cleanScreenOnce[2]) {
                            cancelDisplay(action, false, false, true, false);
                            cleanScreenOnce[2] = true;
                        }
                    } else if (position == 4) {
                        if (!cleanScreenOnce[3]) {
                            cancelDisplay(action, false, false, false, true);
                            cleanScreenOnce[3] = true;
                        }
                    }
                }
            }
            // Command 0x27. Any clear frame above is sent first, so the board receives the clear
            // before the text.
            byte[] sendData = this.toSendBytes((byte) 0x27, payload);
            OperationFuture<Integer> result = action.sendNoResponseRS485Data(getUatIndex(), sendData, watitSendMills);
            return result;
        }

    }

    /**
     * Returns null unless the parent is a CameraUartAction that reports working; every caller
     * treats null as not connected.
     */
    protected CameraUartAction getWorkingCameraUartAction() {
        EquipmentAction action = getParentEquipmentAction();
        if ((action == null) || (!(action instanceof CameraUartAction))) {
            return null;
        }
        if (!action.isWorkingProperly()) {
            return null;
        }
        return (CameraUartAction) action;
    }

    /**
     * 是否支持心跳
     *
     * @return 是否支持心跳
     */
    protected boolean isSupportHeartbeat() {
        // Heartbeat is on by default. Only a value equal to Constants.NO_STR turns it off, which
        // also removes the 7 s check from isWorkingProperly.
        EquipmentConfig config = this.equipment.getEquipmentConfig();
        String v = config.getConfigValue("support_heartbeat");
        boolean notSuport = (v != null) && (Constants.NO_STR.equals(v));
        return !notSuport;
    }

    /**
     * 如果设备未连接则连接设备
     */
    public void connectIfNotConnected1() {
        // Address and key are refreshed first, so every frame built later in this poll uses the
        // current values.
        checkConfig98();
        CameraUartAction action = this.getWorkingCameraUartAction();
        if (action == null) {
            // Losing the parent forces the serial setup to run again once the parent is available.
            if (checkSeriaSetingok) {
                checkSeriaSetingok = false;
            }
            return;
        }
        // Serial settings are 9600 baud, 8 data bits, 1 stop bit, no parity and no flow control,
        // on the configured uatIndex (default 0). The call waits up to 8 s; a nonzero result, a
        // timeout or an error ends this poll, and the next poll tries again.
        if (!checkSeriaSetingok) {
            EquipmentConfig config = this.equipment.getEquipmentConfig();
            Integer uatIndex = config.getConfigIntValue("uatIndex");
            if (uatIndex == null) {
                uatIndex = 0;
            }
            Map<String, Object> param = new HashMap<String, Object>();
            param.put("uatIndex", uatIndex);
            param.put("dataBits", 8);
            param.put("baudRate", 9600);
            param.put("stopBits", 1);
            param.put("screen_mode", 2);
            param.put("parity", "PARITY_NONE");
            param.put("flowControl", "NONE");
            OperationFuture<Integer> operf = action.setSerialIfNeed(param);
            try {
                // The 8 s wait blocks the poll thread; the next scheduled run follows the
                // scheduler's own rules for a long-running job.
                Integer ok = operf.get(8, TimeUnit.SECONDS);
                if ((ok != null) && (ok == 0)) {
                    checkSeriaSetingok = true;
                } else {
                    return;
                }
            } catch (Exception ex) {
                // 超时或异常则本次放弃
                LogUtil.getLog().warn(ex.getMessage());
                return;
            }
        }
        if (!checkSeriaSetingok) {
            return;
        }
        {
            // 发送心跳包，不等待返回
            if (this.isSupportHeartbeat()) {
                byte[] heartBitdata = this.toSendBytes((byte) 0x01, null);
                action.sendHaveResponseRS485Data(getUatIndex(), heartBitdata, rReceiveDataHandler);
            }
        }
        // 设备不正常时不执行后续命令
        if (!isWorkingProperly()) {
            // 设备不正常的时候,重置清屏标志
            for (int i = 0; i < this.cleanScreenOnce.length; i++) {
                cleanScreenOnce[i] = false;
            }
            return;
        }
        {
            // Volume is sent only when the scheduled level differs from the last known one, for
            // example moving from 7 to 3. A change to 0 is recorded without sending, and
            // play(byte...) then stays silent.
            ApplicationService applicationService = ServiceUtil.getServiceContext()
                    .getService(ApplicationService.class);
            Volume volume = applicationService.getVolume(this.equipment);
            if (volume != null) {
                // 获取当前的音量
                byte v = getVolumeValue(volume);
                if (currentVolumeValue == -1) {
                    // 首次只记录当前值，不下发
                    currentVolumeValue = v;

                } else {
                    if (v != currentVolumeValue) {
                        if (v == 0) {
                            // 音量为0时只记录，不下发
                            currentVolumeValue = v;
                        } else {
                            try {
                                // Waits up to 4 s without a confirmation sound. On failure the
                                // stored level is left unchanged, so the next poll sees the
                                // difference and tries again.
                                Integer t = setVolume0(action, v, false).get(4, TimeUnit.SECONDS);
                                if ((t == null) || (t != 0)) {
                                    ServiceLog.getLog().warn(this.equipment.getName() + ",设置音量大小失败!");
                                } else {
                                    if (currentVolumeValue != v) {
                                        currentVolumeValue = v;
                                    }
                                }
                            } catch (Exception ex) {
                                ServiceLog.getLog().error(
                                        this.equipment.getName() + ",设置音量大小异常!" + ex.getMessage());
                            }
                        }
                    }
                }
            }
        }
        // nextExeSynTimeMills starts at 0, so the clock is set on the first working poll and then
        // once an hour after each success. A failure retries on the next poll, 3.5 s later.
        long currntMills = ServiceUtil.getServiceContext().currentTimeMillis();
        if (currntMills > nextExeSynTimeMills) {
            Calendar cl = Calendar.getInstance();
            // The year is sent as years since 2000, clamped at 0. It is followed by month 1–12
            // (Calendar months start at 0), day, hour, minute and second, one byte each, as
            // command 0x10.
            int year = cl.get(Calendar.YEAR) - 2000;
            if (year < 0) {
                year = 0;
            }
            int month = cl.get(Calendar.MONTH) + 1;
            int day = cl.get(Calendar.DAY_OF_MONTH);
            int hour = cl.get(Calendar.HOUR_OF_DAY);
            int minus = cl.get(Calendar.MINUTE);
            int sec = cl.get(Calendar.SECOND);
            byte[] data = new byte[6];
            data[0] = (byte) year;
            data[1] = (byte) month;
            data[2] = (byte) day;
            data[3] = (byte) hour;
            data[4] = (byte) minus;
            data[5] = (byte) sec;
            byte[] sendData = this.toSendBytes((byte) 0x10, data);
            OperationFuture<Integer> op = action.sendNoResponseRS485Data(getUatIndex(), sendData, watitSendMills);
            try {

                // Only a result of exactly 0 moves the next sync an hour ahead.
                Integer ret = op.get(5 * 1000, TimeUnit.MILLISECONDS);
                if ((ret != null) && (ret == 0)) {
                    nextExeSynTimeMills = currntMills + TimeUnit.MINUTES.toMillis(60);
                } else {
                    ServiceLog.getLog().warn("设置屏时间参数失败");
                }
            } catch (Exception ex) {
                ServiceLog.getLog().warn("设置屏时间参数异常：原因:" + ex.getMessage());
            }
        }
        // The layout check runs on every poll; checkConfig returns early when the layout is
        // unchanged or a push is already running.
        this.checkConfig();
    }

    // 心跳包回复处理
    private ReceiveDataHandler<Integer> rReceiveDataHandler = new ReceiveDataHandler<Integer>() {
        int result;

        @Override
        public boolean handleData(byte[] data, int offset, int len) {
            // Any reply counts as a heartbeat. Its bytes are not inspected; only the arrival time
            // is recorded for isWorkingProperly.
            receiveheardbeatTimemills = ServiceUtil.getServiceContext().currentTimeMillis();
            return true;
        }

        @Override
        public Integer getResponseResult() {
            return result;
        }
    };

    /*
     * Table of CRC values for high-order byte
     */
    private static byte[] aucCRCHi = {
            (byte) 0x00, (byte) 0xC1, (byte) 0x81, (byte) 0x40, (byte) 0x01, (byte) 0xC0, (byte) 0x80, (byte) 0x41,
            (byte) 0x01, (byte) 0xC0, (byte) 0x80, (byte) 0x41, (byte) 0x00, (byte) 0xC1, (byte) 0x81, (byte) 0x40,
            (byte) 0x01, (byte) 0xC0, (byte) 0x80, (byte) 0x41, (byte) 0x00, (byte) 0xC1, (byte) 0x81, (byte) 0x40,
            (byte) 0x00, (byte) 0xC1, (byte) 0x81, (byte) 0x40, (byte) 0x01, (byte) 0xC0, (byte) 0x80, (byte) 0x41,
            (byte) 0x01, (byte) 0xC0, (byte) 0x80, (byte) 0x41, (byte) 0x00, (byte) 0xC1, (byte) 0x81, (byte) 0x40,
            (byte) 0x00, (byte) 0xC1, (byte) 0x81, (byte) 0x40, (byte) 0x01, (byte) 0xC0, (byte) 0x80, (byte) 0x41,
            (byte) 0x00, (byte) 0xC1, (byte) 0x81, (byte) 0x40, (byte) 0x01, (byte) 0xC0, (byte) 0x80, (byte) 0x41,
            (byte) 0x01, (byte) 0xC0, (byte) 0x80, (byte) 0x41, (byte) 0x00, (byte) 0xC1, (byte) 0x81, (byte) 0x40,
            (byte) 0x01, (byte) 0xC0, (byte) 0x80, (byte) 0x41, (byte) 0x00, (byte) 0xC1, (byte) 0x81, (byte) 0x40,
            (byte) 0x00, (byte) 0xC1, (byte) 0x81, (byte) 0x40, (byte) 0x01, (byte) 0xC0, (byte) 0x80, (byte) 0x41,
            (byte) 0x00, (byte) 0xC1, (byte) 0x81, (byte) 0x40, (byte) 0x01, (byte) 0xC0, (byte) 0x80, (byte) 0x41,
            (byte) 0x01, (byte) 0xC0, (byte) 0x80, (byte) 0x41, (byte) 0x00, (byte) 0xC1, (byte) 0x81, (byte) 0x40,
            (byte) 0x00, (byte) 0xC1, (byte) 0x81, (byte) 0x40, (byte) 0x01, (byte) 0xC0, (byte) 0x80, (byte) 0x41,
            (byte) 0x01, (byte) 0xC0, (byte) 0x80, (byte) 0x41, (byte) 0x00, (byte) 0xC1, (byte) 0x81, (byte) 0x40,
            (byte) 0x01, (byte) 0xC0, (byte) 0x80, (byte) 0x41, (byte) 0x00, (byte) 0xC1, (byte) 0x81, (byte) 0x40,
            (byte) 0x00, (byte) 0xC1, (byte) 0x81, (byte) 0x40, (byte) 0x01, (byte) 0xC0, (byte) 0x80, (byte) 0x41,
            (byte) 0x01, (byte) 0xC0, (byte) 0x80, (byte) 0x41, (byte) 0x00, (byte) 0xC1, (byte) 0x81, (byte) 0x40,
            (byte) 0x00, (byte) 0xC1, (byte) 0x81, (byte) 0x40, (byte) 0x01, (byte) 0xC0, (byte) 0x80, (byte) 0x41,
            (byte) 0x00, (byte) 0xC1, (byte) 0x81, (byte) 0x40, (byte) 0x01, (byte) 0xC0, (byte) 0x80, (byte) 0x41,
            (byte) 0x01, (byte) 0xC0, (byte) 0x80, (byte) 0x41, (byte) 0x00, (byte) 0xC1, (byte) 0x81, (byte) 0x40,
            (byte) 0x00, (byte) 0xC1, (byte) 0x81, (byte) 0x40, (byte) 0x01, (byte) 0xC0, (byte) 0x80, (byte) 0x41,
            (byte) 0x01, (byte) 0xC0, (byte) 0x80, (byte) 0x41, (byte) 0x00, (byte) 0xC1, (byte) 0x81, (byte) 0x40,
            (byte) 0x01, (byte) 0xC0, (byte) 0x80, (byte) 0x41, (byte) 0x00, (byte) 0xC1, (byte) 0x81, (byte) 0x40,
            (byte) 0x00, (byte) 0xC1, (byte) 0x81, (byte) 0x40, (byte) 0x01, (byte) 0xC0, (byte) 0x80, (byte) 0x41,
            (byte) 0x00, (byte) 0xC1, (byte) 0x81, (byte) 0x40, (byte) 0x01, (byte) 0xC0, (byte) 0x80, (byte) 0x41,
            (byte) 0x01, (byte) 0xC0, (byte) 0x80, (byte) 0x41, (byte) 0x00, (byte) 0xC1, (byte) 0x81, (byte) 0x40,
            (byte) 0x01, (byte) 0xC0, (byte) 0x80, (byte) 0x41, (byte) 0x00, (byte) 0xC1, (byte) 0x81, (byte) 0x40,
            (byte) 0x00, (byte) 0xC1, (byte) 0x81, (byte) 0x40, (byte) 0x01, (byte) 0xC0, (byte) 0x80, (byte) 0x41,
            (byte) 0x01, (byte) 0xC0, (byte) 0x80, (byte) 0x41, (byte) 0x00, (byte) 0xC1, (byte) 0x81, (byte) 0x40,
            (byte) 0x00, (byte) 0xC1, (byte) 0x81, (byte) 0x40, (byte) 0x01, (byte) 0xC0, (byte) 0x80, (byte) 0x41,
            (byte) 0x00, (byte) 0xC1, (byte) 0x81, (byte) 0x40, (byte) 0x01, (byte) 0xC0, (byte) 0x80, (byte) 0x41,
            (byte) 0x01, (byte) 0xC0, (byte) 0x80, (byte) 0x41, (byte) 0x00, (byte) 0xC1, (byte) 0x81, (byte) 0x40};
    /*
     * Table of CRC values for low-order byte
     */
    private static byte[] aucCRCLo = {
            (byte) 0x00, (byte) 0xC0, (byte) 0xC1, (byte) 0x01, (byte) 0xC3, (byte) 0x03, (byte) 0x02, (byte) 0xC2,
            (byte) 0xC6, (byte) 0x06, (byte) 0x07, (byte) 0xC7, (byte) 0x05, (byte) 0xC5, (byte) 0xC4, (byte) 0x04,
            (byte) 0xCC, (byte) 0x0C, (byte) 0x0D, (byte) 0xCD, (byte) 0x0F, (byte) 0xCF, (byte) 0xCE, (byte) 0x0E,
            (byte) 0x0A, (byte) 0xCA, (byte) 0xCB, (byte) 0x0B, (byte) 0xC9, (byte) 0x09, (byte) 0x08, (byte) 0xC8,
            (byte) 0xD8, (byte) 0x18, (byte) 0x19, (byte) 0xD9, (byte) 0x1B, (byte) 0xDB, (byte) 0xDA, (byte) 0x1A,
            (byte) 0x1E, (byte) 0xDE, (byte) 0xDF, (byte) 0x1F, (byte) 0xDD, (byte) 0x1D, (byte) 0x1C, (byte) 0xDC,
            (byte) 0x14, (byte) 0xD4, (byte) 0xD5, (byte) 0x15, (byte) 0xD7, (byte) 0x17, (byte) 0x16, (byte) 0xD6,
            (byte) 0xD2, (byte) 0x12, (byte) 0x13, (byte) 0xD3, (byte) 0x11, (byte) 0xD1, (byte) 0xD0, (byte) 0x10,
            (byte) 0xF0, (byte) 0x30, (byte) 0x31, (byte) 0xF1, (byte) 0x33, (byte) 0xF3, (byte) 0xF2, (byte) 0x32,
            (byte) 0x36, (byte) 0xF6, (byte) 0xF7, (byte) 0x37, (byte) 0xF5, (byte) 0x35, (byte) 0x34, (byte) 0xF4,
            (byte) 0x3C, (byte) 0xFC, (byte) 0xFD, (byte) 0x3D, (byte) 0xFF, (byte) 0x3F, (byte) 0x3E, (byte) 0xFE,
            (byte) 0xFA, (byte) 0x3A, (byte) 0x3B, (byte) 0xFB, (byte) 0x39, (byte) 0xF9, (byte) 0xF8, (byte) 0x38,
            (byte) 0x28, (byte) 0xE8, (byte) 0xE9, (byte) 0x29, (byte) 0xEB, (byte) 0x2B, (byte) 0x2A, (byte) 0xEA,
            (byte) 0xEE, (byte) 0x2E, (byte) 0x2F, (byte) 0xEF, (byte) 0x2D, (byte) 0xED, (byte) 0xEC, (byte) 0x2C,
            (byte) 0xE4, (byte) 0x24, (byte) 0x25, (byte) 0xE5, (byte) 0x27, (byte) 0xE7, (byte) 0xE6, (byte) 0x26,
            (byte) 0x22, (byte) 0xE2, (byte) 0xE3, (byte) 0x23, (byte) 0xE1, (byte) 0x21, (byte) 0x20, (byte) 0xE0,
            (byte) 0xA0, (byte) 0x60, (byte) 0x61, (byte) 0xA1, (byte) 0x63, (byte) 0xA3, (byte) 0xA2, (byte) 0x62,
            (byte) 0x66, (byte) 0xA6, (byte) 0xA7, (byte) 0x67, (byte) 0xA5, (byte) 0x65, (byte) 0x64, (byte) 0xA4,
            (byte) 0x6C, (byte) 0xAC, (byte) 0xAD, (byte) 0x6D, (byte) 0xAF, (byte) 0x6F, (byte) 0x6E, (byte) 0xAE,
            (byte) 0xAA, (byte) 0x6A, (byte) 0x6B, (byte) 0xAB, (byte) 0x69, (byte) 0xA9, (byte) 0xA8, (byte) 0x68,
            (byte) 0x78, (byte) 0xB8, (byte) 0xB9, (byte) 0x79, (byte) 0xBB, (byte) 0x7B, (byte) 0x7A, (byte) 0xBA,
            (byte) 0xBE, (byte) 0x7E, (byte) 0x7F, (byte) 0xBF, (byte) 0x7D, (byte) 0xBD, (byte) 0xBC, (byte) 0x7C,
            (byte) 0xB4, (byte) 0x74, (byte) 0x75, (byte) 0xB5, (byte) 0x77, (byte) 0xB7, (byte) 0xB6, (byte) 0x76,
            (byte) 0x72, (byte) 0xB2, (byte) 0xB3, (byte) 0x73, (byte) 0xB1, (byte) 0x71, (byte) 0x70, (byte) 0xB0,
            (byte) 0x50, (byte) 0x90, (byte) 0x91, (byte) 0x51, (byte) 0x93, (byte) 0x53, (byte) 0x52, (byte) 0x92,
            (byte) 0x96, (byte) 0x56, (byte) 0x57, (byte) 0x97, (byte) 0x55, (byte) 0x95, (byte) 0x94, (byte) 0x54,
            (byte) 0x9C, (byte) 0x5C, (byte) 0x5D, (byte) 0x9D, (byte) 0x5F, (byte) 0x9F, (byte) 0x9E, (byte) 0x5E,
            (byte) 0x5A, (byte) 0x9A, (byte) 0x9B, (byte) 0x5B, (byte) 0x99, (byte) 0x59, (byte) 0x58, (byte) 0x98,
            (byte) 0x88, (byte) 0x48, (byte) 0x49, (byte) 0x89, (byte) 0x4B, (byte) 0x8B, (byte) 0x8A, (byte) 0x4A,
            (byte) 0x4E, (byte) 0x8E, (byte) 0x8F, (byte) 0x4F, (byte) 0x8D, (byte) 0x4D, (byte) 0x4C, (byte) 0x8C,
            (byte) 0x44, (byte) 0x84, (byte) 0x85, (byte) 0x45, (byte) 0x87, (byte) 0x47, (byte) 0x46, (byte) 0x86,
            (byte) 0x82, (byte) 0x42, (byte) 0x43, (byte) 0x83, (byte) 0x41, (byte) 0x81, (byte) 0x80, (byte) 0x40};

    /**
     * Does nothing while the device is down. compareAndSet lets only one caller start a push, and
     * the flag is cleared on every path: equal layouts, a failure before submission, or the
     * worker's finally block. The layout is computed on the calling thread and handed to the
     * worker.
     */
    private void checkConfig() {
        if (!this.isWorkingProperly()) {
            return;
        }
        if (this.checkingConfig.compareAndSet(false, true)) {
            try {
                final Properties curentP = this.getconfig();
                Properties synP = synConMap.get(this.equipment.getEquipmentNo());
                // Properties.equals compares all entries, so any change to a color, a fixed text
                // or the time-line setting triggers a push.
                if ((synP != null) && curentP.equals(synP)) {
                    checkingConfig.set(false);
                    return;
                }
                // The push runs on the pool, so the poll thread does not wait for the up to 5 s
                // per frame that doSynConfig may spend.
                ServiceUtil.getServiceContext().getWorkThreadPool().submit(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            doSynConfig(curentP);
                        } catch (Throwable ex) {
                            ServiceLog.getLog().warn("同步配置异常", ex);
                        } finally {
                            checkingConfig.set(false);
                        }
                    }
                });
            } catch (Throwable ex) {
                checkingConfig.set(false);
                ServiceLog.getLog().warn("检查配置异常:" + ex.getMessage());
            }

        }
    }

    /**
     * Checks again on the worker, because another push may have stored this layout meanwhile or
     * the device may have gone down. Only entries whose value differs from the stored set are
     * sent. Keys beginning with x use command 0x25; other keys are decimal command numbers, so
     * "246" becomes byte 0xF6. All frames are sent before any result is awaited.
     */
    private void doSynConfig(Properties config) throws Throwable {
        Properties synP = synConMap.get(this.equipment.getEquipmentNo());
        if ((synP != null) && config.equals(synP)) {
            return;
        }
        if (!this.isWorkingProperly()) {
            return;
        }
        CameraUartAction action = this.getWorkingCameraUartAction();
        if (action == null) {
            return;
        }
        Map<String, OperationFuture<Integer>> sendMap = new LinkedHashMap<String, OperationFuture<Integer>>();
        for (Map.Entry<?, ?> e : config.entrySet()) {
            String key = (String) e.getKey();
            String value = (String) e.getValue();
            String value1 = null;
            if (synP != null) {
                value1 = synP.getProperty(key);
            }
            if ((value1 != null) && value.equals(value1)) {
                continue;
            }
            // The stored value is a hex string, decoded back into the frame's data bytes.
            byte[] paramData = BytesTool.hexStringToByteArray(value);
            final byte fun;
            if (key.startsWith("x")) {
                fun = 0x25;
            } else {
                fun = (byte) Integer.parseInt(key);
            }
            byte[] sendData = toSendBytes(fun, paramData);
            OperationFuture<Integer> result = action.sendNoResponseRS485Data(getUatIndex(), sendData, watitSendMills);
            sendMap.put(key + ":" + value, result);
        }
        // Each send gets up to 5 s. The first failure returns without storing the layout, so the
        // next check resends every entry that still differs.
        for (Map.Entry<String, OperationFuture<Integer>> e : sendMap.entrySet()) {
            try {
                Integer s = e.getValue().get(5, TimeUnit.SECONDS);
                if ((s == null) || (s != 0)) {
                    throw new Exception("超时");
                }
            } catch (Throwable ex) {
                ServiceLog.getLog().warn("设置屏参数异常：原因:" + ex.getMessage() + ",参数数据:" + e.getKey());
                return;
            }
        }
        // Storing only after every result was 0 keeps the map equal to what the board accepted.
        synConMap.put(this.equipment.getEquipmentNo(), config);

    }

    /**
     * A missing config or key gives the default. Larger integers keep only their low byte, so 257
     * becomes 1.
     */
    private byte getconfigByteValue(EquipmentConfig config, String key, byte defualtValue) {
        if (config == null) {
            return defualtValue;
        }
        Integer v = config.getConfigIntValue(key);
        if (v == null) {
            return defualtValue;
        }
        return v.byteValue();
    }

    /**
     * Use 1 reads display_position_N_color and use 2 reads display_position_N_color1, both
     * defaulting to 1 and mapped by getColorByte. Any other use always gets 1.
     */
    private byte getColor(int pos) {
        EquipmentConfig config = this.equipment.getEquipmentConfig();
        if (this.equipment.getUse() == 1) {
            byte x = getconfigByteValue(config, "display_position_" + pos + "_color", (byte) 1);
            return this.getColorByte(x);
        } else if (this.equipment.getUse() == 2) {
            byte x = getconfigByteValue(config, "display_position_" + pos + "_color1", (byte) 1);
            return this.getColorByte(x);
        } else {
            return 1;
        }
    }

    /**
     * In mode 0, only 1–3 pass and anything else becomes 1. In other modes, protocol 2 remaps 1→1,
     * 2→2, 3→4, 4→8, 5→6, 6→3, 7→5 and 8→7, with unknown codes becoming 1; other protocols send
     * the code unchanged. For example, mode 1 with protocol 2 and color 4 sends 8.
     */
    private byte getColorByte(byte color) {
        int version = this.getProtocolVersion();
        int scrM = this.getScreenMode();
        if (scrM == 0) {
            if (color < 1) {
                return 1;
            }
            if (color > 3) {
                return 1;
            }
            return color;
        } else {
            if (version == 2) {
                if (color == 1) {
                    return color;
                }
                if (color == 2) {
                    return color;
                }
                if (color == 3) {
                    return 4;
                }
                if (color == 4) {
                    return 8;
                }
                if (color == 5) {
                    return 6;
                }
                if (color == 6) {
                    return 3;
                }
                if (color == 7) {
                    return 5;
                }
                if (color == 8) {
                    return 7;
                }
                return 1;
            }
            return color;
        }

    }

    /**
     * Builds the layout that doSynConfig pushes, as hex-string properties. Key 246 is always
     * present and holds the time-line position, its color and 0. Keys x01–x04 hold the position,
     * the raw configured color, 0 and the GBK fixed text, only for positions whose type is 1 and
     * whose text is non-empty. For example, position 2 with color 3 and text AB gives bytes 02 03
     * 00 41 42.
     */
    private Properties getconfig() {
        Properties p = new Properties();
        EquipmentConfig config = this.equipment.getEquipmentConfig();
        Integer display_count = config.getConfigIntValue("display_count");
        if (display_count == null) {
            display_count = 2;
        }

        byte[] x01 = null;
        byte[] x02 = null;
        byte[] x03 = null;
        byte[] x04 = null;
        if (this.equipment.getUse() == 1) {
            for (int i = 1; i <= display_count; i++) {
                byte color = getconfigByteValue(config, "display_position_" + i + "_color", (byte) 1);
                // Type 1 means fixed text, stored in the key ending _free_type1; the "+ 1" builds
                // that key name. The type defaults to 1 here, so fixed text is the default for use
                // 1.
                byte showType = getconfigByteValue(config, "display_position_" + i + "_free_type", (byte) 1);
                if (showType == 1) {
                    String text = config.getConfigValue("display_position_" + i + "_free_type" + 1);
                    byte[] textd = null;
                    if ((text != null) && (text.length() > 0)) {
                        // The text is passed through ServiceUtil.getString with a limit of 60 for
                        // GBK. If GBK encoding fails, textd stays null and the position gets no
                        // entry.
                        text = ServiceUtil.getString(text, 60, "GBK");
                        try {
                            textd = text.getBytes("GBK");
                        } catch (UnsupportedEncodingException e) {
                        }
                    }
                    // Positions above 4 are read but produce no entry.
                    if (i == 1) {
                        if (textd != null) {
                            x01 = new byte[textd.length + 3];
                            x01[0] = 1;
                            x01[1] = color;
                            x01[2] = 0;
                            System.arraycopy(textd, 0, x01, 3, textd.length);
                        }
                    } else if (i == 2) {
                        if (textd != null) {
                            x02 = new byte[textd.length + 3];
                            x02[0] = 2;
                            x02[1] = color;
                            x02[2] = 0;
                            System.arraycopy(textd, 0, x02, 3, textd.length);
                        }
                    } else if (i == 3) {
                        if (textd != null) {
                            x03 = new byte[textd.length + 3];
                            x03[0] = 3;
                            x03[1] = color;
                            x03[2] = 0;
                            System.arraycopy(textd, 0, x03, 3, textd.length);
                        }
                    } else if (i == 4) {
                        if (textd != null) {
                            x04 = new byte[textd.length + 3];
                            x04[0] = 4;
                            x04[1] = color;
                            x04[2] = 0;
                            System.arraycopy(textd, 0, x04, 3, textd.length);
                        }
                    }
                }
            }
        } else if (this.equipment.getUse() == 2) {
            for (int i = 1; i <= display_count; i++) {
                byte color = getconfigByteValue(config, "display_position_" + i + "_color1", (byte) 1);
                // For use 2 the type defaults to 2, so a position shows fixed text only when it is
                // explicitly set to 1.
                byte showType = getconfigByteValue(config, "display_position_" + i + "_type", (byte) 2);
                if (showType == 1) {
                    String text = config.getConfigValue("display_position_" + i + "_type" + 1);
                    byte[] textd = null;
                    if ((text != null) && (text.length() > 0)) {
                        text = ServiceUtil.getString(text, 60, "GBK");
                        try {
                            textd = text.getBytes("GBK");
                        } catch (UnsupportedEncodingException e) {
                        }
                    }
                    if (i == 1) {
                        if (textd != null) {
                            x01 = new byte[textd.length + 3];
                            x01[0] = 1;
                            x01[1] = color;
                            x01[2] = 0;
                            System.arraycopy(textd, 0, x01, 3, textd.length);
                        }
                    } else if (i == 2) {
                        if (textd != null) {
                            x02 = new byte[textd.length + 3];
                            x02[0] = 2;
                            x02[1] = color;
                            x02[2] = 0;
                            System.arraycopy(textd, 0, x02, 3, textd.length);
                        }
                    } else if (i == 3) {
                        if (textd != null) {
                            x03 = new byte[textd.length + 3];
                            x03[0] = 3;
                            x03[1] = color;
                            x03[2] = 0;
                            System.arraycopy(textd, 0, x03, 3, textd.length);
                        }
                    } else if (i == 4) {
                        if (textd != null) {
                            x04 = new byte[textd.length + 3];
                            x04[0] = 4;
                            x04[1] = color;
                            x04[2] = 0;
                            System.arraycopy(textd, 0, x04, 3, textd.length);
                        }
                    }
                }
            }

        }
        // show_time_line defaults to 1 and is capped at the position count. A value of 0 keeps
        // color 1 instead of looking one up.
        byte timep = getconfigByteValue(config, "show_time_line", (byte) 1);
        if (timep > display_count.byteValue()) {
            timep = display_count.byteValue();
        }
        byte timepColor = 1;
        if (timep > 0) {
            // Unlike the colors in x01–x04, this color goes through getColorByte.
            timepColor = this.getColor(timep);
        }
        byte[] xf6 = new byte[] { timep, (byte) timepColor, 0 };
        if ((xf6 != null) && (xf6.length > 0)) {
            p.setProperty(String.valueOf(246), BytesTool.byteArrayToHexString(xf6));
        }
        if ((x01 != null) && (x01.length > 0)) {
            p.setProperty("x01", BytesTool.byteArrayToHexString(x01));
        }
        if ((x02 != null) && (x02.length > 0)) {
            p.setProperty("x02", BytesTool.byteArrayToHexString(x02));
        }
        if ((x03 != null) && (x03.length > 0)) {
            p.setProperty("x03", BytesTool.byteArrayToHexString(x03));
        }
        if ((x04 != null) && (x04.length > 0)) {
            p.setProperty("x04", BytesTool.byteArrayToHexString(x04));
        }
        return p;
    }

    /**
     * 获取串行通道索引
     *
     * @return 串行通道索引
     */
    protected int getUatIndex() {
        // A missing uatIndex means channel 0; the serial setup in connectIfNotConnected1 reads the
        // same key.
        EquipmentConfig config = equipment.getEquipmentConfig();
        Integer uatIndex = config.getConfigIntValue("uatIndex");
        if (uatIndex == null) {
            uatIndex = 0;
        }
        return uatIndex;
    }

    @Override
    public boolean isVerticalScreen() {
        // Only display_tyle equal to 1 means a vertical screen; a missing value counts as 0.
        EquipmentConfig config = this.equipment.getEquipmentConfig();
        Integer display_tyle = config.getConfigIntValue("display_tyle");
        if (display_tyle == null) {
            display_tyle = 0;
        }
        if (display_tyle == 1) {
            return true;
        }
        return false;
    }

    @Override
    public CarparkLoudspeakerAction getCarparkLoudspeakerAction() {
        // Exactly one speaker role is exposed. With TTS enabled this returns null and
        // getDynLoudspeakerAction returns this; otherwise it is the reverse.
        DynLoudspeakerAction dynAction = this.getDynLoudspeakerAction();
        if (dynAction != null) {
            return null;
        }
        return this;
    }

    private boolean isSupportTTS() {
        // Only voice_type "1" enables speech from text.
        String v1 = equipment.getEquipmentConfig().getConfigValue("voice_type");
        return "1".equals(v1);
    }

    @Override
    public DynLoudspeakerAction getDynLoudspeakerAction() {
        if (isSupportTTS()) {
            return this;
        } else {
            return null;
        }
    }

    /**
     * Picks the day or night level by minute of day. Minutes inside the inclusive range begin..end
     * are day and all others are night, so when begin is later than end, night applies all day.
     * The level is volume / 10, rounded and clamped to 0–9: 75 gives 7.5, which rounds to 8, and
     * 34 gives 3. A null volume returns 50 directly.
     */
    private static byte getVolumeValue(Volume volume) {
        if (volume == null) {
            return 50;
        }
        Calendar cl = Calendar.getInstance();
        int hour = cl.get(Calendar.HOUR_OF_DAY);
        int min = cl.get(Calendar.MINUTE);
        int v = hour * 60 + min;
        int begin = volume.getDayBeginHour() * 60 + volume.getDayBeginMins();
        int end = volume.getDayEndHour() * 60 + volume.getDayEndMins();
        boolean night;
        if ((v >= begin) && (v <= end)) {
            night = false;
        } else {
            night = true;
        }
        int x;
        if (night) {
            // 夜间
            x = Math.round((float) volume.getNightVolume() / 10);
        } else {
            x = Math.round((float) volume.getDayVolume() / 10);
        }
        if (x < 0) {
            x = 0;
        } else if (x > 9) {
            x = 9;
        }
        return (byte) x;
    }

    private OperationFuture<Integer> setVolume0(CameraUartAction action, final byte volumeValue,
                                                final boolean playVoiceWhenSuccess) {

        // Command 0xF0, with the level as its only data byte.
        byte[] volumeBytes = new byte[1];
        volumeBytes[0] = volumeValue;
        byte[] sendData = toSendBytes((byte) 0xF0, volumeBytes);
        OperationFuture<Integer> f1 = action.sendNoResponseRS485Data(getUatIndex(), sendData, watitSendMills);
        // The ASCII digit of the level, used as the second voice code when confirming; level 7
        // gives 0x37.
        final byte v31 = String.valueOf(volumeValue).getBytes()[0];
        f1.addCompleteListener(new OperationFuture.CompleteListener<Integer>() {
            @Override
            public void waitCompleteTimeout() {
            }

            @Override
            public void operationComplete(OperationFuture<Integer> da) {
                // Success is recorded here as well, so both the poll and setVolume update
                // currentVolumeValue. With playVoiceWhenSuccess set, the board then plays code
                // 0x0D followed by the digit.
                if ((da.getException() == null) && (da.getResult() != null) && (da.getResult() == 0)) {
                    currentVolumeValue = volumeValue;
                    if (playVoiceWhenSuccess) {
                        play((byte) 0x0D, v31);
                    }
                }
            }
        });
        return f1;

    }

    @Override
    public OperationFuture<Integer> setVolume(Volume volume) {
        if (!this.isWorkingProperly()) {
            OperationFutureHandler<Integer> h = ServiceUtil.getServiceContext().createOperationFuture();
            h.setException(new Exception("设备未连接"));
            return h;
        }
        CameraUartAction action = getWorkingCameraUartAction();
        if (action == null) {
            OperationFutureHandler<Integer> h = ServiceUtil.getServiceContext().createOperationFuture();
            h.setException(new Exception("设备未连接"));
            return h;
        }
        byte v = getVolumeValue(volume);
        OperationFuture<Integer> f = this.setVolume0(action, v, true);
        return f;
    }

    @Override
    public OperationFuture<Integer> play(byte... codes) {
        if (!this.isWorkingProperly()) {
            OperationFutureHandler<Integer> h = ServiceUtil.getServiceContext().createOperationFuture();
            h.setException(new Exception("设备未连接"));
            return h;
        }
        CameraUartAction action = getWorkingCameraUartAction();
        if (action == null) {
            OperationFutureHandler<Integer> h = ServiceUtil.getServiceContext().createOperationFuture();
            h.setException(new Exception("设备未连接"));
            return h;
        }
        // Empty codes resolve to 0 without sending, after the connection checks.
        if ((codes == null) || (codes.length == 0)) {
            OperationFutureHandler<Integer> h = ServiceUtil.getServiceContext().createOperationFuture();
            h.setResult(0);
            return h;
        }
        ApplicationService applicationService = ServiceUtil.getServiceContext().getService(ApplicationService.class);
        Volume volume = applicationService.getVolume(this.equipment);
        // When the current schedule gives level 0, nothing is played and the result is 0.
        if (volume != null) {
            byte v = getVolumeValue(volume);
            if (v == 0) {
                OperationFutureHandler<Integer> h = ServiceUtil.getServiceContext().createOperationFuture();
                h.setResult(0);
                return h;
            }
        }
        byte[] sendd;
        // Only the first 100 codes are sent, as command 0x22.
        if (codes.length > 100) {
            sendd = new byte[100];
            System.arraycopy(codes, 0, sendd, 0, sendd.length);
        } else {
            sendd = codes;
        }
        byte[] sendData = this.toSendBytes((byte) 0x22, sendd);
        OperationFuture<Integer> result = action.sendNoResponseRS485Data(getUatIndex(), sendData, watitSendMills);
        return result;
    }

    /**
     * 生成发送给串口的数据
     *
     * @param cmd  命令字
     * @param data 数据
     * @return 发送数据
     */
    private byte[] toSendBytes(byte cmd, byte[] data) {
        // Frame layout: AA 55, sequence, address, 0, command, 0, length, data, then two checksum
        // bytes and AF. Data longer than 244 bytes is cut to 244. The checksum is computed from
        // the sequence byte through two key bytes written where the checksum goes, and those bytes
        // are then overwritten, so the key affects the checksum without being sent. With no data
        // the frame is 11 bytes and the checksum spans bytes 2 to 9.
        int dataLen;
        if (data == null) {
            dataLen = 0;
        } else {
            dataLen = data.length;

            if (dataLen > 244) {
                dataLen = 244;
            }
        }
        // Keeps the counter's low byte, so the sequence runs 1, 2, … and 256 gives 0 again.
        byte sendSeq = (byte) Math.abs(seq.incrementAndGet());
        sendSeq = (byte) (sendSeq % 256);
        byte[] sendData = new byte[11 + dataLen];
        int index = 0;
        sendData[index++] = (byte) 0xAA;
        sendData[index++] = (byte) 0x55;
        sendData[index++] = sendSeq;
        sendData[index++] = rs485Address;
        sendData[index++] = (byte) 0x00;
        sendData[index++] = cmd;
        sendData[index++] = (byte) 0x00;
        sendData[index++] = (byte) dataLen;
        if (dataLen > 0) {
            System.arraycopy(data, 0, sendData, index, dataLen);
            index += dataLen;
        }
        byte[] k1 = crypKey;
        sendData[index] = k1[0];
        sendData[index + 1] = k1[1];
        sendData[index + 2] = (byte) 0xAF;
        // 计算checksum
        int crc = usMBCRC16(sendData, 2, sendData.length - 3);
        // The checksum's high half is written before its low half.
        byte x1 = (byte) (0x00ff & (crc >> 8));
        byte x2 = (byte) (0x00ff & crc);
        sendData[index] = x1;
        sendData[index + 1] = x2;
        return sendData;
    }

    /**
     * RS485_ADDR defaults to 100, matching the field's initial value; larger numbers keep only
     * their low byte.
     */
    private byte getAddress() {
        Integer x = this.equipment.getEquipmentConfig().getConfigIntValue("RS485_ADDR");
        if (x == null) {
            return 100;
        } else {
            return x.byteValue();
        }

    }

    /**
     * 检查RS485地址和加密秘钥配置
     */
    private void checkConfig98() {
        // Fields are assigned only when a value changes. A key that is blank, fails to parse or
        // does not decode to exactly two bytes is replaced by a fresh two-byte array.
        byte address = this.getAddress();
        if (address != this.rs485Address) {
            this.rs485Address = address;
        }
        String keyHex = equipment.getEquipmentConfig().getConfigValue("crypto_key");
        if ((keyHex == null) || ((keyHex = keyHex.trim()).length() == 0)) {
            keyHex = "0000";
        }
        byte[] k;
        try {
            k = BytesTool.hexStringToByteArray(keyHex);
            if (k.length != 2) {
                k = new byte[2];
            }
        } catch (Exception ex) {
            k = new byte[2];
        }
        byte[] k1 = crypKey;
        if ((k[0] != k1[0]) || (k[1] != k1[1])) {
            // A new array is assigned rather than written into, so toSendBytes, which reads the
            // field once, takes both bytes from the same array.
            crypKey = k;
        }
    }

    /**
     * 清除显示位置
     *
     * @param action 串口通道
     * @param first  是否清除第1个位置
     * @param second 是否清除第2个位置
     * @param third  是否清除第3个位置
     * @param fourth 是否清除第4个位置
     * @return 操作句柄
     */
    public OperationFuture<Integer> cancelDisplay(CameraUartAction action, boolean first, boolean second, boolean third,
                                                  boolean fourth) {
        // Positions map to bits: first 0x01, second 0x02, third 0x04, fourth 0x08. First and third
        // together give 0x05, sent as the single data byte of command 0x21.
        int i = 0;
        if (first) {
            i = i | 0x01;
        }
        if (second) {
            i = i | 0x02;
        }
        if (third) {
            i = i | 0x04;
        }
        if (fourth) {
            i = i | 0x08;
        }
        byte[] sendData = this.toSendBytes((byte) 0x21, new byte[] { (byte) i });
        OperationFuture<Integer> result = action.sendNoResponseRS485Data(getUatIndex(), sendData, watitSendMills);
        return result;

    }

    @Override
    public OperationFuture<Integer> displayQrCode(int sec, String qrContent, String lineMsg) {
        // Empty content returns 1 before any other check. Every other call clears all positions
        // and drops the QR deadline. A duration of 1 s or less stops there with 0, which is how a
        // QR code already on screen can be removed.
        synchronized (displayLock) {
            if ((qrContent == null) || (qrContent.length() == 0)) {
                OperationFutureHandler<Integer> opHander = ServiceUtil.getServiceContext().createOperationFuture();
                opHander.setResult(1);
                return opHander;
            }
            if (!this.isWorkingProperly()) {
                OperationFutureHandler<Integer> h = ServiceUtil.getServiceContext().createOperationFuture();
                h.setException(new Exception("设备未连接"));
                return h;
            }
            CameraUartAction action = getWorkingCameraUartAction();
            if (action == null) {
                OperationFutureHandler<Integer> h = ServiceUtil.getServiceContext().createOperationFuture();
                h.setException(new Exception("设备未连接"));
                return h;
            }
            // The clamp happens before the clear, so 0 or negative seconds also take the
            // clear-only path.
            if (sec < 1) {
                sec = 1;
            } else if (sec > 255) {
                sec = 255;
            }
            cancelDisplay(action, true, true, true, true);
            this.displayingQrCodeMills = 0;
            if (sec <= 1) {
                OperationFutureHandler<Integer> opHander = ServiceUtil.getServiceContext().createOperationFuture();
                opHander.setResult(0);
                return opHander;
            }
            byte[] qrData1;
            try {
                // GBK is tried first and GB2312 only if GBK is unsupported; if both fail, the
                // result is 1.
                qrData1 = qrContent.getBytes("GBK");
            } catch (UnsupportedEncodingException e) {
                try {
                    qrData1 = qrContent.getBytes("GB2312");
                } catch (Exception ex) {
                    OperationFutureHandler<Integer> opHander = ServiceUtil.getServiceContext().createOperationFuture();
                    opHander.setResult(1);
                    return opHander;
                }
            }
            int version = this.getProtocolVersion();
            byte[] contentData = new byte[qrData1.length + 3];
            // Header: protocol 2 gives 2, seconds, 7; other protocols give 0, seconds, 8. The
            // content bytes follow, sent as command 0x28.
            contentData[0] = version == 2 ? (byte) 2 : (byte) 0;
            contentData[1] = (byte) sec;
            contentData[2] = version == 2 ? (byte) 7 : (byte) 8;
            System.arraycopy(qrData1, 0, contentData, 3, qrData1.length);
            // 不等待返回值
            byte[] sendData = this.toSendBytes((byte) 0x28, contentData);
            OperationFuture<Integer> result = action.sendNoResponseRS485Data(getUatIndex(), sendData, watitSendMills);
            // The deadline is set after sending; 30 s gives now + 30000. While it lies ahead,
            // display0 holds back space counts.
            this.displayingQrCodeMills = ServiceUtil.getServiceContext().currentTimeMillis() + sec * 1000;

            if ((lineMsg != null) && (lineMsg.length() > 0)) {
                // The line text goes to position 4 without clearing, so the QR code just sent
                // stays on screen. The nested call takes displayLock again on the same thread and
                // records an expiry for position 4.
                display0(sec, 4, lineMsg, false, false);
            }
            return result;
        }
    }

    @Override
    public OperationFuture<Integer> play(String text) {
        // Called with no volume override and no finish callback.
        return play(text, null, null);
    }

    @Override
    public OperationFuture<Integer> play(String text, Integer volume, PlayFinishCallback finishCallback) {
        if (!this.isWorkingProperly()) {
            OperationFutureHandler<Integer> h = ServiceUtil.getServiceContext().createOperationFuture();
            h.setException(new Exception("设备未连接"));
            return h;
        }
        CameraUartAction action = getWorkingCameraUartAction();
        if (action == null) {
            OperationFutureHandler<Integer> h = ServiceUtil.getServiceContext().createOperationFuture();
            h.setException(new Exception("设备未连接"));
            return h;
        }
        if ((text == null) || (text.length() == 0)) {
            OperationFutureHandler<Integer> h = ServiceUtil.getServiceContext().createOperationFuture();
            h.setResult(0);
            return h;
        }
        int ttsVersion = this.getProtocolVersion();
        // Protocol 2 inserts the tag [p10] before every B and every D, and tags the first 藏 with a
        // pronunciation. Doing B first cannot affect the D step, because the inserted tag contains
        // neither letter.
        if (ttsVersion == 2) {
            if (text.indexOf('B') != -1) {
                text = text.replace("B", "[p10]B");
            }
            if (text.indexOf('D') != -1) {
                text = text.replace("D", "[p10]D");
            }
            if (text.indexOf('藏') != -1) {
                text = text.replaceFirst("藏", "藏[=zang4]");
            }
        }

        // The text is passed through ServiceUtil.getString with a limit of 200 for GBK before it
        // is encoded.
        text = ServiceUtil.getString(text, 200, "GBK");
        byte[] sendText;
        try {
            sendText = text.getBytes("GBK");
        } catch (UnsupportedEncodingException e) {
            OperationFutureHandler<Integer> h = ServiceUtil.getServiceContext().createOperationFuture();
            h.setException(e);
            return h;
        }
        // Text that encodes to no bytes resolves to 0 without sending.
        if (sendText.length == 0) {
            OperationFutureHandler<Integer> h = ServiceUtil.getServiceContext().createOperationFuture();
            h.setResult(0);
            return h;
        }
        byte[] sendData;
        // Protocol 1 wraps the text as command 247 (0xF7) and skips a one-byte text with result 0.
        // Protocol 2 sends its own frame without toSendBytes: FD, 00, length, 01, 01, then the
        // text, where length also counts the two 01 bytes; 4 text bytes give FD 00 06 01 01
        // followed by the text. Any other version returns 9 without sending.
        if (ttsVersion == 1) {
            if (sendText.length == 1) {
                OperationFutureHandler<Integer> h = ServiceUtil.getServiceContext().createOperationFuture();
                h.setResult(0);
                return h;
            }
            sendData = this.toSendBytes((byte) 247, sendText);
        } else {
            if (ttsVersion == 2) {
                byte[] data = new byte[sendText.length + 5];
                data[0] = (byte) 253;
                data[1] = 0x00;
                data[2] = (byte) (2 + sendText.length);
                data[3] = 1;
                data[4] = 1;
                System.arraycopy(sendText, 0, data, 5, sendText.length);
                sendData = data;
            } else {
                OperationFutureHandler<Integer> h = ServiceUtil.getServiceContext().createOperationFuture();
                h.setResult(9);
                return h;
            }
        }
        OperationFuture<Integer> result = action.sendNoResponseRS485Data(getUatIndex(), sendData, watitSendMills);
        return result;
    }

    @Override
    public boolean isSurpportFinishCallback() {
        return false;
    }

    @Override
    public StaticLoudSpeakerServiceAction getStaticLoudSpeakerServiceAction() {
        // Created on first request and kept in a static field, so every instance shares one
        // StaticLoudSpeakerServiceActionB1.
        if (staticLoudSpeakerServiceAction == null) {
            staticLoudSpeakerServiceAction = new StaticLoudSpeakerServiceActionB1();
        }
        return staticLoudSpeakerServiceAction;
    }

    @Override
    public int getDisplayQrCodeType() {
        EquipmentConfig config = this.equipment.getEquipmentConfig();
        // A missing display_qrcode means type 0.
        Integer codeType = config.getConfigIntValue("display_qrcode");
        if (codeType != null) {
            return codeType;
        }
        return 0;
    }

    @Override
    public String getDisplayStaticQrCodeContent() {
        EquipmentConfig config = this.equipment.getEquipmentConfig();
        // Returns whatever is stored under qrcode_content, including null when the key is unset.
        return config.getConfigValue("qrcode_content");
    }

    /**
     * 显示信息，非空信息依次显示在位置1、2、3...，displayTimes不大于1时清屏
     *
     * @param displayTimes 显示时间秒
     * @param texts        显示信息
     * @return 操作句柄
     */
    @Override
    public OperationFuture<Integer> display(int displayTimes, String[] texts) {
        // The clear path needs only a working parent, not the heartbeat check, and returns 0 even
        // when there is none. Non-empty texts take consecutive positions from 1, skipping gaps:
        // {"A", null, "B"} puts A at 1 and B at 2. Returns the last send's future, or null when no
        // text is shown.
        if (displayTimes <= 1) {
            synchronized (displayLock) {
                CameraUartAction action = getWorkingCameraUartAction();
                if (action != null) {
                    this.cancelDisplay(action, true, true, true, true);
                    cleanScreenOnce[0] = true;
                    cleanScreenOnce[1] = true;
                    cleanScreenOnce[2] = true;
                    cleanScreenOnce[3] = true;
                    displayingQrCodeMills = 0;
                }
            }
            OperationFutureHandler<Integer> h = ServiceUtil.getServiceContext().createOperationFuture();
            h.setResult(0);
            return h;
        }
        OperationFuture<Integer> pf = null;
        if ((texts != null) && (texts.length > 0)) {
            int position = 1;
            for (String s : texts) {
                if ((s != null) && (s.length() > 0)) {
                    pf = this.display(displayTimes, position, s);
                    position++;
                }

            }
            return pf;

        }

        return pf;
    }

    /**
     * 计算CRC16校验码
     */
    public static int usMBCRC16(byte[] data, int offset, int length) {
        // Both halves start at 0xFF. For each byte, the index is the low half XOR the byte, the
        // new low half is the high half XOR aucCRCHi[index], and the new high half is
        // aucCRCLo[index]. The result has the high half in bits 8–15 and the low half in bits 0–7.
        int ucCRCHi = 0xFF;
        int ucCRCLo = 0xFF;
        int iIndex;
        int end = offset + length;
        for (int i = offset; i < end; i++) {
            // & 0xff turns the signed Java byte into 0–255, so the index stays inside the
            // 256-entry tables.
            iIndex = (ucCRCLo ^ data[i]) & 0xff;
            ucCRCLo = (ucCRCHi ^ aucCRCHi[iIndex]) & 0xff;
            ucCRCHi = aucCRCLo[iIndex] & 0xff;
        }
        int result = (ucCRCHi << 8 | ucCRCLo);
        return result;
    }

}
