/*
 * Drives an RS-485 channel display and loudspeaker board that is reached through a parent camera
 * UART action. Every command is wrapped into a frame by toSendBytes and sent with
 * sendNoResponseRS485Data, and the caller gets back that send's future. start() schedules a
 * repeating tick that refreshes the target address and key, configures the serial port once,
 * pushes volume changes, syncs the clock hourly and hands any configuration difference to a worker
 * thread. The configuration last pushed with success is kept per equipment number in a static map
 * shared by all instances, so only changed entries are sent again. stop() cancels the tick and
 * stops listening for config edits.
 */
package com.brasavo.carpark.equipment.driver;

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
import com.brasavo.carpark.equipment.action.StaticLoudSpeakerServiceAction;
import com.brasavo.carpark.equipment.action.StaticLoudSpeakerServiceActionB0;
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

/**
 * Implements the channel display and loudspeaker contracts on one device. It also listens for
 * edits to its own equipment config, so the address, key and display settings are rechecked
 * without waiting for the next scheduled tick.
 */
public class HCTChannelDisplayAction extends PacketHandleEquipmentAction implements CarChannelDisplayAction,
        CarparkLoudspeakerAction, EquipmentConfigChanngedListener {
    /**
     * Holds the last configuration set pushed with success, keyed by equipment number. Because it
     * is static, every instance shares it and it outlives any one instance. An entry is written
     * only after every command of a sync has succeeded, so a missing or differing entry causes
     * another push.
     */
    private static ConcurrentHashMap<String, Properties> synConMap = new ConcurrentHashMap<>();
    /**
     * Handle of the periodic connect job; start() cancels any earlier one before replacing it.
     */
    private ScheduledFuture<?> shedule;
    /**
     * Set once the serial parameters have been accepted. It is cleared whenever the parent UART
     * action is unavailable, so the port is configured again after that action comes back.
     */
    private boolean checkSeriaSetingok = false;//是否已连接
    /**
     * Lets only one config check or background sync run at a time. Every exit path must clear it,
     * otherwise no later sync would ever start.
     */
    private AtomicBoolean checkingConfig = new AtomicBoolean(false);
    private Hashtable<Integer, Long> dispLayInfoTimeTable = new Hashtable<Integer, Long>();//显示位置,上次显示时间
    /**
     * Serialises display0, so the time-table check, the time-table update and the send happen
     * together for each message.
     */
    private Object displayLock = new Object();
    /**
     * Starts at 0, so the first tick with a working device always sends the clock. It moves one
     * hour ahead only after a successful send.
     */
    private long nextExeSynTimeMills;
    /**
     * Target address written into every frame. The value 100 matches the default of getAddress,
     * and checkConfig98 replaces it when RS485_ADDR differs.
     */
    private byte rs485Address = 100;
    /**
     * Two bytes placed in the checksum slot before the checksum is computed and then overwritten.
     * checkConfig98 replaces the whole array and never edits it in place.
     */
    private byte[] crypKey = new byte[2];
    /**
     * Counter behind the frame sequence byte, incremented once for each frame built.
     */
    private AtomicInteger seq = new AtomicInteger(0);
    /**
     * Wait value in milliseconds passed with every sendNoResponseRS485Data call.
     */
    private long watitSendMills = 250;

    /**
     * Volume level 0-9 that the board is believed to hold. The value -1 means not yet known, so
     * the first tick only records the configured level and sends nothing.
     */
    private volatile byte currentVolumeValue=-1;


    /**
     * Returned by getStaticLoudSpeakerServiceAction: field 0 when the voice version is not 1,
     * field 1 when it is. Both are static, created on first request and shared by all instances.
     */
    private static StaticLoudSpeakerServiceAction staticLoudSpeakerServiceAction0;
    private static StaticLoudSpeakerServiceAction staticLoudSpeakerServiceAction1;

    /**
     * Only stores the equipment and driver; no traffic starts until start() is called.
     */
    public HCTChannelDisplayAction(Equipment equipment, EquipmentDriver driver) {
        super();
        this.setEquipment(equipment);
        this.setDriver(driver);

    }


    /**
     * cancel(true) may interrupt a tick that is running. The listener is removed so later config
     * edits no longer trigger checks.
     */
    synchronized void stop() {
        if (shedule != null) {
            shedule.cancel(true);
        }
        equipment.removeEquipmentConfigChanngedListener(this);
    }

    /**
     * Replaces any earlier job instead of adding a second one, so repeated calls still leave a
     * single connect loop. A failing run is logged inside doRun rather than thrown out of the
     * task. The 2000 and 5000 millisecond arguments set the first delay and the repeat interval.
     */
    synchronized void start() {
        if (shedule != null) {
            if (!shedule.isCancelled()) {
                shedule.cancel(true);
            }
        }
        shedule = ServiceUtil.getServiceContext().schedule(new JobTask() {
            protected void doRun() throws Exception {
                try {
                    connectIfNotConnected1();
                } catch (Throwable ex) {
                    ServiceLog.getLog().error("连接显示屏["+equipment.getName()+"]异常",ex);
                }
            }
        }, 2000, 5000, TimeUnit.MILLISECONDS);
        // Registered after scheduling. From then on, onConfigPropertyChange reruns the address/key
        // check and the display-config check on each edit.
        equipment.addEquipmentConfigChanngedListener(this);
    }


    /**
     * Writes one remaining-space message for each configured position whose type number has a
     * count in the map, shown for 60 seconds as prefix plus count; for example, prefix 余位 and
     * count 12 give 余位12. It goes through display0 with spaceInfo true, so a position that showed
     * other text within 15 seconds may be skipped. Only the last send's future is returned. An
     * empty map, no configured positions, or no matching type number each give a completed result
     * of 0.
     */
    @Override
    public OperationFuture<Integer> displayParkingSpaces(Map<String, Integer> remainSpaceMap) {
        if (!isWorkingProperly()) {
            OperationFutureHandler<Integer> h = ServiceUtil.getServiceContext().<Integer>createOperationFuture();
            h.setException(new Exception("设备未连接"));
            return h;
        }
        CameraUartAction action = getWorkingCameraUartAction();
        if (action == null) {
            OperationFutureHandler<Integer> h = ServiceUtil.getServiceContext().<Integer>createOperationFuture();
            h.setException(new Exception("设备未连接"));
            return h;
        }
        {
            if (remainSpaceMap == null || remainSpaceMap.isEmpty()) {
                OperationFutureHandler<Integer> h = ServiceUtil.getServiceContext().<Integer>createOperationFuture();
                h.setResult(0);
                return h;
            }
            List<DisplaySpaceConfig> list = getSpaceCofigList();
            if (list == null || list.isEmpty()) {
                OperationFutureHandler<Integer> h = ServiceUtil.getServiceContext().<Integer>createOperationFuture();
                h.setResult(0);
                return h;
            }
            OperationFuture<Integer> f = null;
            for (DisplaySpaceConfig config: list) {
                Integer v = remainSpaceMap.get(config.spaceTypeNo);
                if (v == null) {
                    continue;
                }
                // Each matching position gets its own send, and a later future replaces the
                // earlier one in f.
                f = display0(60, config.screenIndex, config.spacefix + v, true);
            }
            if (f == null) {
                OperationFutureHandler<Integer> h = ServiceUtil.getServiceContext().<Integer>createOperationFuture();
                h.setResult(0);
                return h;
            } else {
                return f;
            }
        }
    }

    /**
     * Collects the distinct type numbers from getSpaceCofigList so callers know which counts to
     * fetch. It returns null, not an empty set, when no position shows remaining spaces.
     */
    @Override
    public Set<String> getNeedDisplaySpaceTypeNos() {
        List<DisplaySpaceConfig> x = getSpaceCofigList();
        if (x == null || x.isEmpty()) {
            return null;
        }
        Set<String> plateSet = new HashSet<>();
        for (DisplaySpaceConfig c: x) {
            plateSet.add(c.spaceTypeNo);
        }
        return plateSet;
    }

    /**
     * One display position set to show a remaining-space count, as built by getSpaceCofigList.
     */
    private static class DisplaySpaceConfig {
        int screenIndex;//显示屏索引(1开始)
        String spaceTypeNo;//显示的车位类型编号,默认0
        String spacefix;//车位前缀
    }
    /**
     * Scans positions 1 to getDisplayCount() and keeps those whose display type is 2. For use 1 it
     * reads display_position_N_free_type, _free_type2 and _free_type2_prefix, and a missing type
     * skips the position. For use 2 the keys drop free_, and a missing type counts as 2. A blank
     * type number becomes 0 and a blank prefix becomes 余位. It returns null when nothing qualifies
     * or when use is neither 1 nor 2. Example: use 2 with no config and the default count of 2
     * gives positions 1 and 2, both type 0 with prefix 余位.
     */
    public List<DisplaySpaceConfig> getSpaceCofigList() {
        int screenCount = getDisplayCount();
        List<DisplaySpaceConfig> list = null;
        EquipmentConfig config = equipment.getEquipmentConfig();
        if (equipment.getUse() == 1) {
            //显示剩余车位
            for (int i = 1; i <= screenCount; i++) {
                Integer displayType = config.getConfigIntValue("display_position_" + i + "_free_type");
                if (displayType == null || displayType != 2) {
                    continue;
                }
                String spaceTypeNo = config.getConfigValue("display_position_" + i + "_free_type2");
                if (spaceTypeNo == null || spaceTypeNo.length() == 0) {
                    spaceTypeNo = "0";
                }
                String prefix = config.getConfigValue("display_position_" + i + "_free_type2_prefix");
                if (prefix == null || prefix.length() == 0) {
                    prefix = "余位";
                }
                if(list==null){
                    list = new LinkedList<HCTChannelDisplayAction.DisplaySpaceConfig>();
                }
                DisplaySpaceConfig c = new DisplaySpaceConfig();
                c.screenIndex = i;
                c.spacefix = prefix;
                c.spaceTypeNo = spaceTypeNo;
                list.add(c);
            }
            return list;
        } else if (equipment.getUse() == 2) {
            for (int i = 1; i <= screenCount; i++) {
                Integer displayType = config.getConfigIntValue("display_position_" + i + "_type");
                if (displayType==null) {
                    displayType = 2;//没有配置项时默认为2
                }
                if (displayType != 2) {
                    continue;
                }
                String spaceTypeNo = config.getConfigValue("display_position_" + i + "_type2");
                if (spaceTypeNo == null || spaceTypeNo.length() == 0) {
                    spaceTypeNo = "0";
                }
                String prefix = config.getConfigValue("display_position_" + i + "_type2_prefix");
                if (prefix == null || prefix.length() == 0) {
                    prefix = "余位";
                }
                if (list == null) {
                    list = new LinkedList<HCTChannelDisplayAction.DisplaySpaceConfig>();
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
     * Depends only on the parent action being present and reporting itself working; there is no
     * separate link state for the display.
     */
    @Override
    public boolean isWorkingProperly() {
        EquipmentAction action = this.getParentEquipmentAction();
        if (action == null) {
            return false;
        }
        if (!action.isWorkingProperly()) {
            return false;
        }
        return true;
    }

    /**
     * Refreshes the address and key first, so any frames sent by the config check that follows
     * already use the new values.
     */
    @Override
    public void onConfigPropertyChange(Map<String, KeyValueEntry<String, String>> changedProperties) {
        checkConfig98();
        checkConfig();
    }


    /**
     * Defaults to 2 when display_count is unset; the loops in getSpaceCofigList depend on this
     * count.
     */
    @Override
    public int getDisplayCount() {
        EquipmentConfig config = equipment.getEquipmentConfig();
        Integer display_count = config.getConfigIntValue("display_count");
        if (display_count == null) {
            display_count = 2;
        }
        return display_count;
    }

    /**
     * True only for the exact string 1 in trafficLights.
     */
    @Override
    public boolean isSupportTrafficLights() {
        EquipmentConfig config = equipment.getEquipmentConfig();
        String v = config.getConfigValue("trafficLights");
        if (v != null && "1".equals(v)) {
            return true;
        }
        return false;
    }


    /**
     * Reads static_voice_ver with a default of 1; getStaticLoudSpeakerServiceAction chooses its
     * implementation from this value.
     */
    public int getVoiceVersion() {
        EquipmentConfig config = equipment.getEquipmentConfig();
        Integer ax = config.getConfigIntValue("static_voice_ver");
        if(ax==null){
            return 1;
        }
        return ax;
    }

    /**
     * Seconds are clamped to 1-255 before the checks so they fit one payload byte; for example, 0
     * becomes 1 and 300 becomes 255. The byte is sent as command 0x13.
     */
    @Override
    public OperationFuture<Integer> lightGreen(int sec) {
        if (sec < 1) {
            sec = 1;
        } else if (sec > 255) {
            sec = 255;
        }
        if (!isWorkingProperly()) {
            OperationFutureHandler<Integer> h = ServiceUtil.getServiceContext().<Integer>createOperationFuture();
            h.setException(new Exception("设备未连接"));
            return h;
        }
        CameraUartAction action = getWorkingCameraUartAction();
        if (action == null) {
            OperationFutureHandler<Integer> h = ServiceUtil.getServiceContext().<Integer>createOperationFuture();
            h.setException(new Exception("设备未连接"));
            return h;
        }
        {
            byte[] data = new byte[1];
            data[0] = (byte) sec;
            byte[] sendData = toSendBytes((byte) 0x13, data);
            OperationFuture<Integer> op = action.sendNoResponseRS485Data(getUatIndex(), sendData, watitSendMills);
            return op;
        }
    }

    /**
     * Plain text path. With spaceInfo false, display0 records the time for the position, which
     * then holds off space counts there for 15 seconds.
     */
    @Override
    public OperationFuture<Integer> display(int displayTimes, int position, String text) {
        return display0(displayTimes, position, text, false);
    }

    /**
     * Assigns positions in order, and only to non-empty strings, so [A, empty, B] puts A at
     * position 1 and B at position 2. It returns the last send's future, or null when the array is
     * null, empty or holds only empty strings.
     */
    @Override
    public OperationFuture<Integer> display(int displayTimes, String[] texts) {
        OperationFuture<Integer> pf = null;
        if (texts != null && texts.length > 0) {
            int position = 1;
            for (String s: texts) {
                if (s == null || s.length() <= 0) {
                    continue;
                }
                pf = this.display(displayTimes, position, s);
                position++;
            }
            return pf;
        }
        return pf;
    }

    /**
     * Shared by the text and space-count paths, and all of it runs inside displayLock. The text
     * goes through ServiceUtil.getString with 59 and GBK, then is encoded as GBK. The payload is
     * position, seconds clamped to 1-255, the position's colour, alignment 0, then the text bytes,
     * sent as command 0x27. Null or empty text returns a completed 0 without sending.
     */
    private OperationFuture<Integer> display0(int displayTimes, int position, String text, boolean spaceInfo) {
        synchronized (displayLock) {
            if (!isWorkingProperly()) {
                OperationFutureHandler<Integer> h = ServiceUtil.getServiceContext().<Integer>createOperationFuture();
                h.setException(new Exception("设备未连接"));
                return h;
            }
            CameraUartAction action = getWorkingCameraUartAction();
            if (action == null) {
                OperationFutureHandler<Integer> h = ServiceUtil.getServiceContext().<Integer>createOperationFuture();
                h.setException(new Exception("设备未连接"));
                return h;
            }
            if ((text == null || text.length() == 0)) {
                OperationFutureHandler<Integer> h = ServiceUtil.getServiceContext().<Integer>createOperationFuture();
                h.setResult(0);
                return h;
            }
            text = ServiceUtil.getString(text, 59, "GBK");
            byte[] sendText;
            try {
                sendText = text.getBytes("GBK");
            } catch (UnsupportedEncodingException e) {
                OperationFutureHandler<Integer> h = ServiceUtil.getServiceContext().<Integer>createOperationFuture();
                h.setException(e);
                return h;
            }
            // Plain text stamps the position's time. A space count is dropped, and only for use 1,
            // when the same position showed text less than 15000 ms before. Example: text at t,
            // then a space count at t+10 s returns 0 unsent, while one at t+16 s is sent.
            if(!spaceInfo){
                dispLayInfoTimeTable.put(position, ServiceUtil.getServiceContext().currentTimeMillis());
            }else{
                if(equipment.getUse()==1){
                    //显示剩余车位时,该位置15秒内显示过其他信息则不显示车位信息
                    Long x = dispLayInfoTimeTable.get(position);
                    if(x!=null){
                        if(ServiceUtil.getServiceContext().currentTimeMillis() - x<15000){
                            OperationFutureHandler<Integer> h = ServiceUtil.getServiceContext().<Integer>createOperationFuture();
                            h.setResult(0);
                            return h;
                        }
                    }
                }
            }
            byte[] d = new byte[sendText.length + 4];
            d[0] = (byte) position;//显示位置
            if(displayTimes<1){
                displayTimes = 1;
            }else if(displayTimes>255){
                displayTimes = 255;
            }
            d[1] = (byte) displayTimes;//显示时间
            d[2] = getColor(position);//颜色
            d[3] = 0;//对齐方式
            System.arraycopy(sendText, 0, d, 4, sendText.length);//显示内容
            byte[] sendData = toSendBytes((byte) 0x27, d);
            OperationFuture<Integer> result = action.sendNoResponseRS485Data(getUatIndex(), sendData, watitSendMills);
            return result;
        }
    }

    //返回null表示没有可用的串口动作
    protected CameraUartAction getWorkingCameraUartAction() {
        // Requires the parent to be a CameraUartAction that reports itself working; callers treat
        // null as not connected.
        EquipmentAction action = getParentEquipmentAction();
        if (action != null && action instanceof CameraUartAction && action.isWorkingProperly()) {
            return (CameraUartAction) action;
        }
        return null;
    }


    /**
     * Body of each scheduled tick, and the order matters. The address and key are refreshed first,
     * and the serial settings must be accepted before anything else is sent. The volume, clock and
     * config steps run only while the device reports working. Any step that fails or times out
     * returns or logs, and the next tick retries it.
     */
    public void connectIfNotConnected1() {
        checkConfig98();
        CameraUartAction action = getWorkingCameraUartAction();
        if (action == null) {
            // Losing the parent action forces the serial setup to run again once the action
            // returns.
            if (checkSeriaSetingok) {
                checkSeriaSetingok = false;
            }
            return;
        }
        {
            if (!checkSeriaSetingok) {
                //设置串口参数
                EquipmentConfig config = equipment.getEquipmentConfig();
                Integer uatIndex = config.getConfigIntValue("uatIndex");
                if (uatIndex == null) {
                    uatIndex = 0;
                }
                Map<String, Object> param = new HashMap<>();
                param.put("uatIndex", uatIndex);// 这里是uatIndex串口转UAT组的下标
                param.put("dataBits", 8);// 数据位
                param.put("baudRate", 9600);// 波特率
                param.put("stopBits", 1);// 停止位
                param.put("screen_mode", 2);// 屏类型
                param.put("parity", "PARITY_NONE");// 奇偶校验
                param.put("flowControl", "NONE");// 流控
                // Blocks the tick for up to 8 seconds. Only a result of 0 marks the setup done;
                // null, a nonzero result or an exception leaves the flag false so the next tick
                // retries.
                OperationFuture<Integer> operf = action.setSerialIfNeed(param);
                try {
                    Integer ok = operf.get(8, TimeUnit.SECONDS);
                    if(ok==null || ok!=0){
                        //设置串口参数失败,下次再试
                        return;
                    }else{
                        checkSeriaSetingok = true;
                    }
                } catch (Exception ex) {
                    LogUtil.getLog().warn(ex.getMessage());
                    return;
                }
            }
            if (!checkSeriaSetingok) {
                return;
            }
            if (isWorkingProperly()) {
                ApplicationService applicationService = (ApplicationService) ServiceUtil.getServiceContext().getService(ApplicationService.class);
                Volume volume = applicationService.getVolume(equipment);
                if (volume != null) {
                    byte v = getVolumeValue(volume);
                    // The first reading is only recorded. A change to 0 is also only recorded, and
                    // play sends nothing while the configured level is 0. Any other change sends
                    // the level without a confirmation voice and waits up to 4 seconds. Example:
                    // recorded 5, configured now 7, so 7 is sent and recorded on success.
                    if(currentVolumeValue==-1){//记录当前主板的音量值
                        currentVolumeValue = v;
                    }else{
                        if(v!=currentVolumeValue){
                            if(v==0){
                                currentVolumeValue = v;
                            }else{
                                try {
                                    Integer t = this.setVolume0(action, v, false).get(4, TimeUnit.SECONDS);
                                    if(t!=null && t==0){
                                        if(this.currentVolumeValue!=v){
                                            this.currentVolumeValue = v;
                                        }
                                    }else{
                                        ServiceLog.getLog().warn(equipment.getName()+",设置音量大小失败!");
                                    }
                                } catch (Exception ex) {
                                    ServiceLog.getLog().error(equipment.getName()+",设置音量大小异常!"+ex.getMessage());
                                }
                            }
                        }
                    }
                }
                // The clock payload is year minus 2000 (floored at 0), month 1-12, day, hour,
                // minute and second, sent as command 0x10. Only a result of 0 within 5 seconds
                // moves the next sync 60 minutes ahead; otherwise the next tick tries again.
                long currntMills = ServiceUtil.getServiceContext().currentTimeMillis();
                if (currntMills > nextExeSynTimeMills) {
                    //每小时同步一次系统时间
                    Calendar cl = Calendar.getInstance();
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
                    data[0] = (byte) year;//年
                    data[1] = (byte) month;//月
                    data[2] = (byte) day;// 日
                    data[3] = (byte) hour;//时
                    data[4] = (byte) minus;//分
                    data[5] = (byte) sec;//秒
                    byte[] sendData = toSendBytes((byte) 0x10, data);
                    OperationFuture<Integer> op = action.sendNoResponseRS485Data(getUatIndex(), sendData, watitSendMills);
                    try {
                        Integer a = op.get(5000, TimeUnit.MILLISECONDS);
                        if (a == null || a != 0) {
                            ServiceLog.getLog().warn("设置屏时间参数失败");
                        } else {
                            nextExeSynTimeMills = currntMills + TimeUnit.MINUTES.toMillis(60);
                        }
                    } catch (Exception ex) {
                        ServiceLog.getLog().warn("设置屏时间参数异常：原因:" + ex.getMessage());
                    }
                }
                //如果没有同步，每5秒再检查一次
                checkConfig();
            }
        }
    }

    /**
     * Compares the current config set with the one last pushed for this equipment number. If they
     * differ, it hands the push to the work thread pool so the tick or listener that called it
     * does not wait. The compareAndSet guard makes overlapping calls return at once. The flag is
     * cleared on the equal path, in the worker's finally block, and when building or submitting
     * fails.
     */
    private void checkConfig() {
        if (!isWorkingProperly()) {
            return;
        }
        if (checkingConfig.compareAndSet(false, true)) {
            try {
                final Properties curentP = getconfig();
                Properties synP = HCTChannelDisplayAction.synConMap.get(equipment.getEquipmentNo());
                // Properties.equals compares all key-value pairs, so an unchanged config never
                // reaches the worker.
                if (synP != null && curentP.equals(synP)) {
                    checkingConfig.set(false);
                    return;
                }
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
                return;
            }
        }
    }

    /**
     * Sends only entries whose value is new or changed since the stored set; with no stored set,
     * every entry is sent. Keys starting with x go as command 0x25 with their hex value as
     * payload. Other keys are decimal command numbers; for example, key 246 from getconfig becomes
     * command byte 0xF6. All commands are sent first, then each future is awaited for up to 5
     * seconds in send order. Any failure logs and returns without storing, so the whole difference
     * is retried later.
     */
    private void doSynConfig(Properties config) throws Throwable {
        // Checked again because another sync may have stored a set between checkConfig and this
        // worker run.
        Properties synP = HCTChannelDisplayAction.synConMap.get(equipment.getEquipmentNo());
        if (synP != null && config.equals(synP)) {
            return;
        }
        if (!isWorkingProperly()) {
            return;
        }
        CameraUartAction action = getWorkingCameraUartAction();
        if (action == null) {
            return;
        }
        //逐条追加差异部分指令
        Map<String, OperationFuture<Integer>> sendMap = new LinkedHashMap<>();
        // Every key and value here comes from setProperty in getconfig, so both casts are to
        // String.
        for (Map.Entry<?, ?> e: config.entrySet()) {
            String key = (String) e.getKey();
            String value = (String) e.getValue();
            String value1 = null;
            if (synP != null) {
                value1 = synP.getProperty(key);
            }
            if (value1 != null && value.equals(value1)) {
                continue;
            }
            byte[] paramData = BytesTool.hexStringToByteArray(value);
            byte fun;
            if(key.startsWith("x")){
                fun = 0x25;
            }else{
                fun = (byte) Integer.parseInt(key);
            }
            byte[] sendData = this.toSendBytes(fun, paramData);
            OperationFuture<Integer> result = action.sendNoResponseRS485Data(getUatIndex(), sendData, watitSendMills);
            // Key and value together name the entry in the failure log.
            sendMap.put(key + ":" + value, result);

        }
        for (Map.Entry<String, OperationFuture<Integer>> e: sendMap.entrySet()) {
            try {
                Integer s = e.getValue().get(5, TimeUnit.SECONDS);
                if (s == null || s != 0) {
                    throw new Exception("超时");
                }
            } catch (Throwable ex) {
                ServiceLog.getLog().warn("设置屏参数异常：原因:" + ex.getMessage() + ",参数数据:" + e.getKey());
                return;
            }
        }
        // Stores the Properties built by getconfig; the next check compares against it by content.
        HCTChannelDisplayAction.synConMap.put(equipment.getEquipmentNo(), config);

    }

    /**
     * A missing config or key gives the default. Otherwise the int is cut to its low byte, so 257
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
     * Colour for a position comes from display_position_N_color for use 1 or
     * display_position_N_color1 for use 2, default 1; any other use gives 1.
     */
    private byte getColor(int pos) {
        EquipmentConfig config = equipment.getEquipmentConfig();
        if (equipment.getUse() == 1) {
            return getconfigByteValue(config, "display_position_" + pos + "_color", (byte) 1);
        } else if (equipment.getUse() == 2) {
            return getconfigByteValue(config, "display_position_" + pos + "_color1", (byte) 1);
        }
        return 1;
    }

    /**
     * Builds the wanted device settings as hex strings in a Properties, which checkConfig compares
     * and doSynConfig turns into commands. Each position with show type 1 gets a fixed-text entry,
     * x01 to x04. The entry holds the position, colour, 0, then GBK text from the key ending
     * _free_type1 (use 1) or _type1 (use 2). Positions above 4 and blank text add nothing. A
     * missing show type means 1 for use 1 but 2 for use 2.
     */
    private Properties getconfig() {
        Properties p = new Properties();
        EquipmentConfig config = equipment.getEquipmentConfig();
        Integer display_count = config.getConfigIntValue("display_count");
        if (display_count == null) {
            display_count = 2;
        }
        byte[] x01 = null;
        byte[] x02 = null;
        byte[] x03 = null;
        byte[] x04 = null;
        if (equipment.getUse() == 1) {
            //显示剩余车位
            for (int i = 1; i <= display_count; i++) {
                byte color = getconfigByteValue(config, "display_position_" + i + "_color", (byte) 1);
                byte showType = getconfigByteValue(config, "display_position_" + i + "_free_type", (byte) 1);
                if (showType == 1) {
                    String text = config.getConfigValue("display_position_" + i + "_free_type" + 1);
                    byte[] textd = null;
                    if (text != null && text.length() > 0) {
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
        } else if (equipment.getUse() == 2) {
            for (int i = 1; i <= display_count; i++) {
                byte color = getconfigByteValue(config, "display_position_" + i + "_color1", (byte) 1);
                byte showType = getconfigByteValue(config, "display_position_" + i + "_type", (byte) 2);//没有配置项时默认为2
                if (showType == 1) {
                    String text = config.getConfigValue("display_position_" + i + "_type" + 1);
                    byte[] textd = null;
                    if (text != null && text.length() > 0) {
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
        byte timep = getconfigByteValue(config, "show_time_line", (byte) 1);
        if (timep > display_count.byteValue()) {
            timep = display_count.byteValue();
        }
        byte timepColor = 1;
        if (timep > 0) {
            timepColor = this.getColor(timep);
        }
        byte[] xf6 = new byte[3];
        xf6[0] = timep;
        xf6[1] = timepColor;
        if (xf6 != null && xf6.length > 0) {
            p.setProperty(String.valueOf(0xf6), BytesTool.byteArrayToHexString(xf6));
        }
        if (x01 != null && x01.length > 0) {
            p.setProperty("x01", BytesTool.byteArrayToHexString(x01));
        }
        if (x02 != null && x02.length > 0) {
            p.setProperty("x02", BytesTool.byteArrayToHexString(x02));
        }
        if (x03 != null && x03.length > 0) {
            p.setProperty("x03", BytesTool.byteArrayToHexString(x03));
        }
        if (x04 != null && x04.length > 0) {
            p.setProperty("x04", BytesTool.byteArrayToHexString(x04));
        }
        return p;
    }

    /**
     * uatIndex selects the port within the parent's UART group, default 0. The serial setup in
     * connectIfNotConnected1 reads the same key with the same default.
     */
    protected int getUatIndex() {
        EquipmentConfig config = equipment.getEquipmentConfig();
        Integer uatIndex = config.getConfigIntValue("uatIndex");
        if (uatIndex == null) {
            uatIndex = 0;
        }
        return uatIndex;
    }

    /**
     * Vertical only when display_tyle is exactly 1; a missing value counts as 0.
     */
    @Override
    public boolean isVerticalScreen() {
        EquipmentConfig config = equipment.getEquipmentConfig();
        Integer display_tyle = config.getConfigIntValue("display_tyle");
        if (display_tyle == null) {
            display_tyle = 0;
        }
        if (display_tyle == 1) {
            return true;
        }
        return false;
    }

    //返回当前显示屏对象,null表示使用动态语音播放对象，非null表示使用大喇叭语音播放对象
    @Override
    public CarparkLoudspeakerAction getCarparkLoudspeakerAction() {
        // getDynLoudspeakerAction here always returns null, so this always returns this instance
        // as the speaker.
        DynLoudspeakerAction a = getDynLoudspeakerAction();
        if (a!=null) {
            return null;
        }
        return this;
    }

    //返回当前动态语音对象,null表示使用大喇叭语音播放对象
    @Override
    public DynLoudspeakerAction getDynLoudspeakerAction() {
        // No dynamic voice object exists for this display, so speaker calls end up in play on this
        // class.
        return null;
    }

    /**
     * Picks the day or night volume, divides it by 10, rounds, and clamps the result to 0-9. The
     * day window uses inclusive minute-of-day bounds, and any time outside it uses the night
     * value. Example: 7:00-22:00 gives 420-1320, so 22:30 (1350) is night, and a night volume of
     * 46 gives round(4.6) = 5. A null volume returns 50 without the clamp.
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
        if (v >= begin && v <= end) {
            night = false;
        } else {
            night = true;
        }
        int x;
        if (night) {
            x = Math.round(volume.getNightVolume() / 10.0f);//0-9
        } else {
            x = Math.round(volume.getDayVolume() / 10.0f);//0-9
        }

        if (x < 0) {
            x = 0;
        } else if (x > 9) {
            x = 9;//0-9
        }
        return (byte) x;
    }

    /**
     * Sends command 0xF0 with the level. When that send completes with result 0, the level is
     * recorded as the board's level. v31 is the first character of the level's decimal text; for
     * example, level 5 gives the byte for '5', 0x35. With playVoiceWhenSuccess, that byte is
     * played after code 13. A failure leaves currentVolumeValue unchanged.
     */
    private OperationFuture<Integer> setVolume0(CameraUartAction action, final byte volumeValue, final boolean playVoiceWhenSuccess){
        {
            byte[] xl = new byte[1];
            xl[0] = (byte) volumeValue;
            byte[] sendData = toSendBytes((byte) 0xF0, xl);
            OperationFuture<Integer> f1 = action.sendNoResponseRS485Data(getUatIndex(), sendData, watitSendMills);
            final byte v31 = String.valueOf(volumeValue).getBytes()[0];
            f1.addCompleteListener(new OperationFuture.CompleteListener<Integer>() {
                @Override
                public void waitCompleteTimeout() {
                }
                @Override
                public void operationComplete(OperationFuture<Integer> da) {
                    if (da.getException() != null || da.getResult() == null || da.getResult() != 0) {
                        return;
                    }
                    currentVolumeValue = volumeValue;
                    if(playVoiceWhenSuccess){
                        play((byte) 13, v31);//需要播放
                    }
                }
            });
            return f1;
        }
    }

    /**
     * Public volume change: converts with getVolumeValue and plays a confirmation voice on
     * success, whereas the tick sends the level silently.
     */
    @Override
    public OperationFuture<Integer> setVolume(Volume volume) {
        if (!isWorkingProperly()) {
            OperationFutureHandler<Integer> h = ServiceUtil.getServiceContext().<Integer>createOperationFuture();
            h.setException(new Exception("设备未连接"));
            return h;
        }
        CameraUartAction action = getWorkingCameraUartAction();
        if (action == null) {
            OperationFutureHandler<Integer> h = ServiceUtil.getServiceContext().<Integer>createOperationFuture();
            h.setException(new Exception("设备未连接"));
            return h;
        }

        {
            byte v = getVolumeValue(volume);
            OperationFuture<Integer> f = this.setVolume0(action, v, true);
            return f;
        }
    }

    /**
     * Sends voice codes as command 0x22. Empty codes, or a configured level of 0 at call time,
     * give a completed 0 and nothing is sent. More than 100 codes are cut to the first 100.
     */
    @Override
    public OperationFuture<Integer> play(byte... codes) {
        if (!isWorkingProperly()) {
            OperationFutureHandler<Integer> h = ServiceUtil.getServiceContext().<Integer>createOperationFuture();
            h.setException(new Exception("设备未连接"));
            return h;
        }
        CameraUartAction action = getWorkingCameraUartAction();
        if (action == null) {
            OperationFutureHandler<Integer> h = ServiceUtil.getServiceContext().<Integer>createOperationFuture();
            h.setException(new Exception("设备未连接"));
            return h;
        }
        if(codes==null || codes.length==0){
            OperationFutureHandler<Integer> h = ServiceUtil.getServiceContext().<Integer>createOperationFuture();
            h.setResult(0);
            return h;
        }
        ApplicationService applicationService = (ApplicationService) ServiceUtil.getServiceContext().getService(ApplicationService.class);
        Volume volume = applicationService.getVolume(equipment);
        if (volume != null) {
            int v = this.getVolumeValue(volume);
            if (v == 0) {
                OperationFutureHandler<Integer> h = ServiceUtil.getServiceContext().<Integer>createOperationFuture();
                h.setResult(0);
                return h;
            }
        }
        byte[] sendd;
        if (codes.length > 100) {
            //只发100个字节的语音代码
            sendd = new byte[100];
            System.arraycopy(codes, 0, sendd, 0, sendd.length);
        } else {
            sendd = codes;
        }
        byte[] sendData = this.toSendBytes((byte) 0x22, sendd);

        OperationFuture<Integer> result = action.sendNoResponseRS485Data(getUatIndex(), sendData, watitSendMills);
        return result;
    }

    //帧头2+流水1+目标地址1+源地址1+命令码1+保留1+数据长度1+数据+校验和2+结束字节1
    private byte[] toSendBytes(byte cmd, byte[] data) {
        // Frame layout: AA 55, sequence, target address, source 0, command, 0, length, data, two
        // checksum bytes, end byte AF. Data over 244 bytes is cut, which keeps a frame at 255
        // bytes or fewer. The checksum covers the sequence byte through the two key bytes in the
        // checksum slot, not the end byte, and then replaces those key bytes. Example: one data
        // byte gives a 12-byte frame, a checksum over indexes 2-10, and the high byte at index 9
        // and the low byte at index 10.
        int dataLen;
        if (data == null) {
            dataLen = 0;
        } else {
            dataLen = data.length;
            if (dataLen > 244) {
                dataLen = 244;
            }
        }
        // Each frame takes the next counter value modulo 256 as its sequence byte, so counter 255
        // gives 255 and 256 gives 0.
        byte sendSeq = (byte) (Math.abs(seq.incrementAndGet()) % 256);
        byte[] sendData = new byte[11 + dataLen];
        int index = 0;
        sendData[index++] = (byte) 0xaa;//帧头
        sendData[index++] = (byte) 0x55;//帧头
        sendData[index++] = sendSeq;//帧流水
        sendData[index++] = rs485Address;//目标地址
        sendData[index++] = 0;//源地址
        sendData[index++] = (byte) (cmd);//命令码
        sendData[index++] = 0;
        sendData[index++] = (byte) dataLen;//数据长度
        if (dataLen > 0) {
            System.arraycopy(data, 0, sendData, index, dataLen);
            index += dataLen;
        }

        sendData[index] = crypKey[0];
        sendData[index + 1] = crypKey[1];

        sendData[index + 2] = (byte) (0xaf);//结束字节

        int crc = usMBCRC16(sendData, 2, sendData.length - 3);//从第三个字节开始计算校验和,包含密钥,不含结束字节
        byte x1 = (byte) (crc >> 8);
        byte x2 = (byte) (crc);

        sendData[index] = x1;//校验和
        sendData[index + 1] = x2;//校验和
        return sendData;
    }


    //屏号地址
    private byte getAddress() {
        // RS485_ADDR cut to a byte, default 100.
        Integer x = equipment.getEquipmentConfig().getConfigIntValue("RS485_ADDR");
        if (x == null) {
            return 100;
        }
        return x.byteValue();
    }
    //地址和密钥
    private void checkConfig98() {
        // Runs on each tick and on each config change, and reassigns the fields only when a value
        // differs. A blank, unparsable or not-two-byte crypto_key falls back to a new two-byte
        // array.
        byte address = getAddress();
        if (address != rs485Address) {
            this.rs485Address = address;
        }
        String keyHex = equipment.getEquipmentConfig().getConfigValue("crypto_key");
        if (keyHex == null || (keyHex = keyHex.trim()).length() == 0) {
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
        if (k[0] != crypKey[0] || k[1] != crypKey[1]) {
            crypKey = k;
        }
    }


    /*
     * data    -   帧数据
     * offset  -   起始位置
     * length  -   计算长度
     */
    public static int usMBCRC16(byte[] data, int offset, int length) {
        // Table-driven: each byte's table index is the low register XOR that byte. Both registers
        // start at 0xFF, and only bytes offset to offset+length-1 are read. The result packs the
        // high register above the low one, and toSendBytes writes the high byte first.
        int ucCRCHi = 0xFF;
        int ucCRCLo = 0xFF;
        int iIndex;
        int end = offset + length;
        for (int i = offset; i < end; i++) {
            iIndex = (ucCRCLo ^ data[i] & 0xFF);
            ucCRCLo = (ucCRCHi ^ aucCRCHi[iIndex] & 0xFF);
            ucCRCHi = (aucCRCLo[iIndex] & 0xFF);
        }
        return ((ucCRCHi & 0xFF) << 8) | (ucCRCLo & 0xFF);
    }
    // CRC 高位字节值表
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
        (byte) 0x01, (byte) 0xC0, (byte) 0x80, (byte) 0x41, (byte) 0x00, (byte) 0xC1, (byte) 0x81, (byte) 0x40
    };

    // CRC 低位字节值表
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
        (byte) 0x82, (byte) 0x42, (byte) 0x43, (byte) 0x83, (byte) 0x41, (byte) 0x81, (byte) 0x80, (byte) 0x40
    };

    /**
     * Not supported here: returns a completed result of 1 at once and sends nothing.
     */
    @Override
    public OperationFuture<Integer> displayQrCode(int displaySec, String qrContent,String lineMsg) {
        OperationFutureHandler<Integer> opHander = ServiceUtil.getServiceContext().<Integer>createOperationFuture();
        opHander.setResult(1);
        return opHander;
    }


    /**
     * Returns display_qrcode, default 0.
     */
    @Override
    public int getDisplayQrCodeType() {
        Integer codeType = equipment.getEquipmentConfig().getConfigIntValue("display_qrcode");
        if(codeType!=null){
            return codeType;
        }
        return 0;
    }


    /**
     * Returns qrcode_content exactly as getConfigValue gives it, with no default.
     */
    @Override
    public String getDisplayStaticQrCodeContent() {
        return equipment.getEquipmentConfig().getConfigValue("qrcode_content");
    }


    /**
     * Version 1 gets the B1 implementation and any other version gets B0. Each is created on first
     * request, kept in a static field and shared by all instances.
     */
    @Override
    public StaticLoudSpeakerServiceAction getStaticLoudSpeakerServiceAction() {
        if(this.getVoiceVersion()==1){
            if(staticLoudSpeakerServiceAction1==null){
                staticLoudSpeakerServiceAction1 = new StaticLoudSpeakerServiceActionB1();
            }
            return staticLoudSpeakerServiceAction1;
        }
        if(staticLoudSpeakerServiceAction0==null){
            staticLoudSpeakerServiceAction0 = new StaticLoudSpeakerServiceActionB0();
        }
        return staticLoudSpeakerServiceAction0;
    };
}
