/*
 * Drives an RS-485 display and voice unit reached through the serial port of a parent camera's
 * UART action. start schedules a repeating job that applies serial settings once, then sends a
 * clock-set frame whose replies act as a heartbeat. While replies keep arriving, the same job
 * pushes screen parameters and reverts the traffic light to red after a green period. Every
 * command is framed by toSendBytes and sent through the CameraUartAction, most of them without
 * waiting for a reply. The reply timestamp drives isWorkingProperly, which every display, voice,
 * volume and light method checks first. Screen parameters are derived from equipment config and
 * cached per equipment number in a static map, so unchanged settings are not sent again.
 */
package com.brasavo.carpark.equipment.driver;

import com.brasavo.carpark.BCDCompression;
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
import com.brasavo.carpark.equipment.action.StaticLoudSpeakerServiceActionA0;
import com.brasavo.carpark.internel.ServiceLog;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.carpark.vo.Volume;
import com.brasavo.framework.BytesTool;
import com.brasavo.framework.CRC16;
import com.brasavo.framework.JobTask;
import com.brasavo.framework.KeyValueEntry;
import com.brasavo.framework.LogUtil;
import com.brasavo.framework.OperationFuture;
import com.brasavo.framework.OperationFutureHandler;

import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.Date;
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

/**
 * 六通道显示屏
 *
 */
public class CA6ChannelDisplayAction extends PacketHandleEquipmentAction
        implements CarChannelDisplayAction,
        CarparkLoudspeakerAction, DynLoudspeakerAction
        , EquipmentConfigChanngedListener {

    /**
     * Last screen parameters fully confirmed by the device, keyed by equipment number; static, so
     * every instance for the same equipment number shares it and skips a resend when the derived
     * Properties are equal.
     */
    private static ConcurrentHashMap<String, Properties> synConMap = new ConcurrentHashMap<>();
    /**
     * Time of the last reply seen by rReceiveDataHandler; starts at 0, so isWorkingProperly stays
     * false until the first reply arrives. Volatile because the reply callback writes it while the
     * scheduled job and callers read it.
     */
    private volatile long receiveheardbeatTimemills;
    /**
     * Handle of the periodic connect job, kept so start can cancel an earlier schedule and stop
     * can end it.
     */
    private ScheduledFuture<?> shedule;
    /**
     * True once setSerialIfNeed has reported 0; cleared whenever the parent action stops working,
     * so the serial settings are applied again after the parent recovers.
     */
    private boolean checkSeriaSetingok = false;
    /**
     * Guard that lets only one configuration check or sync run at a time; whoever sets it must
     * clear it on every exit path.
     */
    private AtomicBoolean checkingConfig = new AtomicBoolean(false);

    /**
     * Position number mapped to the time a plain text message was last sent there; display0 reads
     * it so a parking-space count does not overwrite a recent message.
     */
    private Hashtable<Integer, Long> dispLayInfoTimeTable = new Hashtable<>();

    /**
     * Serialises display0 so the timestamp check, the timestamp update and the send for a position
     * happen as one step.
     */
    private Object displayLock = new Object();


    /**
     * Cancels any earlier job before scheduling a new one, so repeated start calls leave one
     * polling job; the 2000 ms and 5000 ms values are passed to schedule as its timings.
     * Synchronized together with stop.
     */
    synchronized void start() {

        if (shedule != null && !shedule.isCancelled()) {
            shedule.cancel(true);
        }
        shedule = ServiceUtil.getServiceContext().schedule(new JobTask() {
            @Override
            protected void doRun() throws Exception {
                // Errors from one round are logged here and not thrown out of the job, so the next
                // round still runs.
                try {
                    connectIfNotConnected1();
                } catch (Throwable ex) {
                    ServiceLog.getLog().error("连接显示屏[" + equipment.getName() + "]异常", ex);
                }
            }
        }, 2000l, 5000l, TimeUnit.MILLISECONDS);
        // Registers for config changes so edits trigger checkConfig without waiting for the next
        // round; stop removes the listener again.
        equipment.addEquipmentConfigChanngedListener(this);
    }

    synchronized void stop() {
        if (shedule != null) {
            shedule.cancel(true);
        }
        equipment.removeEquipmentConfigChanngedListener(this);
    }


    public CA6ChannelDisplayAction(Equipment equipment, EquipmentDriver driver) {
        this.setEquipment(equipment);
        this.setDriver(driver);
    }

    /**
     * Returns the parent only when it is a CameraUartAction that reports itself working; every
     * send method treats null as "not connected".
     */
    protected CameraUartAction getWorkingCameraUartAction() {
        EquipmentAction action = getParentEquipmentAction();
        if (action != null && action instanceof CameraUartAction && action.isWorkingProperly()) {
            return (CameraUartAction) action;
        }
        return null;
    }

    /**
     * One polling round: ensure serial settings, send the clock frame as heartbeat, then either
     * sync config and handle the red-light revert, or mark red as pending when the device is
     * unreachable.
     */
    public void connectIfNotConnected1() {
        CameraUartAction action = getWorkingCameraUartAction();
        if (action == null) {
            if (checkSeriaSetingok) {
                checkSeriaSetingok = false;
            }
            return;
        }
        // Serial setup runs only until it succeeds once: 9600 baud, 8 data bits, 1 stop bit, no
        // parity, no flow control, screen_mode 2, on the configured uatIndex (default 0).
        if (!checkSeriaSetingok) {
            EquipmentConfig config = this.equipment.getEquipmentConfig();
            Integer uatIndex = config.getConfigIntValue("uatIndex");
            if (uatIndex == null) {
                uatIndex = 0;
            }
            Map<String, Object> param = new HashMap<>();
            param.put("uatIndex", uatIndex);
            param.put("dataBits", 8);
            param.put("baudRate", 9600);
            param.put("stopBits", 1);
            param.put("screen_mode", 2);
            param.put("parity", "PARITY_NONE");
            param.put("flowControl", "NONE");
            OperationFuture<Integer> operf = action.setSerialIfNeed(param);
            try {
                // Waits up to 8 seconds; a null or non-zero result, or any exception, leaves the
                // flag false so the next round retries.
                Integer ok = operf.get(8, TimeUnit.SECONDS);
                if (ok == null || ok != 0) {
                    return;
                } else {
                    checkSeriaSetingok = true;
                }
            } catch (Exception ex) {
                LogUtil.getLog().warn(ex.getMessage());
                return;
            }
        }
        if (checkSeriaSetingok == false) {
            return;
        }

        // Function 0x11 carries the current time from getUpdateTimeData(null), so each heartbeat
        // also resets the device clock; the reply goes to rReceiveDataHandler, which refreshes the
        // heartbeat time.
        byte[] heartBitdata = this.toSendBytes(this.getAddress(), (byte) 0x11, getUpdateTimeData(null));
        OperationFuture<Integer> result = action.sendHaveResponseRS485Data(getUatIndex(), heartBitdata, rReceiveDataHandler);
        // Only while not yet working, the round blocks up to 3 seconds so a first reply can mark
        // the device working in this same round; if get yields null, a listener logs the eventual
        // failure reason instead.
        if (!isWorkingProperly()) {
            try {
                Integer t = result.get(3, TimeUnit.SECONDS);
                if (t == null) {
                    result.addCompleteListener(new OperationFuture.CompleteListener<Integer>() {
                        @Override
                        public void waitCompleteTimeout() {
                            LogUtil.getLog().warn(equipment.getName() + "连接失败!对方无应答");
                        }

                        @Override
                        public void operationComplete(OperationFuture<Integer> f) {
                            if (!f.isDone()) {
                                return;
                            }
                            if (f.getException() != null) {
                                LogUtil.getLog().warn(equipment.getName() + "连接失败!原因:" + f.getException().getMessage());
                                return;
                            }
                            Integer code = f.getResult();
                            if (code == null) {
                                LogUtil.getLog().warn(equipment.getName() + "连接失败!错误:超时");
                            } else if (code != 0) {
                                LogUtil.getLog().warn(equipment.getName() + "连接失败!错误代码:" + code);
                            }
                        }
                    });
                }
            } catch (Exception e) {
                LogUtil.getLog().warn(equipment.getName() + "连接失败!原因:" + e.getMessage());
            }
        }
        // Checked again because the reply above may have just refreshed the heartbeat time.
        if (this.isWorkingProperly()) {
            checkConfig();
            // needLightRed is set by a successful lightGreen; once the deadline has passed, red is
            // sent each round until a send reports 0 while the deadline is still past, so a failed
            // red send is retried.
            if (needLightRed && ServiceUtil.getServiceContext().currentTimeMillis() > lightRedTimemills) {
                OperationFuture<Integer> f = lightRedORGreen((byte) 0);
                f.addCompleteListener(new OperationFuture.CompleteListener<Integer>() {

                    @Override
                    public void operationComplete(OperationFuture<Integer> f) {
                        if (f.getException() == null && f.getResult() != null && f.getResult() == 0) {
                            if (ServiceUtil.getServiceContext().currentTimeMillis() > lightRedTimemills) {
                                needLightRed = false;
                            }
                        }
                    }

                    @Override
                    public void waitCompleteTimeout() {

                    }
                });
            }
        } else {
            // While the device is unreachable, a red command is queued for when it returns; if the
            // deadline is already past, the first working round sends it.
            if (this.isSupportTrafficLights()) {
                needLightRed = true;
            }
        }
    }

    /**
     * Sends each property as one 0x90 frame, then a 0x03 frame that waits for a reply, then checks
     * every result in send order with a 5 second limit each. Only when all report 0 is the set
     * cached in synConMap; the first failure logs its key and value and returns, so the whole set
     * is resent on the next check.
     */
    private void doSynConfig(final Properties config) throws Throwable {


        Properties synP = synConMap.get(this.equipment.getEquipmentNo());
        // Rechecked here because this runs later on a worker thread and another sync may have
        // cached the same set meanwhile.
        if (synP != null && config.equals(synP)) {
            return;
        }
        if (!this.isWorkingProperly()) {
            return;
        }
        CameraUartAction action = this.getWorkingCameraUartAction();
        if (action == null) {
            return;
        }
        byte address = this.getAddress();
        byte fun = (byte) 0x90;

        Map<String, OperationFuture<Integer>> sendMap = new LinkedHashMap<>();

        // The payload is the hex of key followed by value, e.g. key "02" with value "00" becomes
        // bytes 0x02 0x00. Frames go out in the Properties' own iteration order; the LinkedHashMap
        // keeps that order for the waits below.
        for (Map.Entry<?, ?> e : config.entrySet()) {
            String key = (String) e.getKey();
            String value = (String) e.getValue();
            byte[] paramData = BytesTool.hexStringToByteArray(key + value);
            byte[] sendData = this.toSendBytes(address, fun, paramData);
            OperationFuture<Integer> result = action.sendNoResponseRS485Data(getUatIndex(), sendData);
            sendMap.put(key + value, result);
        }
        // This last frame is the only one sent with a reply handler, so its result depends on the
        // device answering.
        byte[] saveConfigData = new byte[]{0x03};
        byte[] saveConfigSendData = this.toSendBytes(address, fun, saveConfigData);
        OperationFuture<Integer> result = action.sendHaveResponseRS485Data(getUatIndex(), saveConfigSendData, rReceiveDataHandler);
        sendMap.put("03", result);

        for (Map.Entry<String, OperationFuture<Integer>> e : sendMap.entrySet()) {
            try {
                Integer s = ((OperationFuture<Integer>) e.getValue()).get(5, TimeUnit.SECONDS);
                // A null result is treated like a timeout and a non-zero code as failure; both
                // stop the sync without caching.
                if (s == null || s != 0) {
                    throw new Exception("超时");
                }
            } catch (Throwable ex) {
                ServiceLog.getLog().warn("设置屏参数异常：原因:" + ex.getMessage() + ",参数数据:" + e.getKey(), ex);
                return;
            }
        }
        synConMap.put(this.equipment.getEquipmentNo(), config);
    }

    /**
     * Called from the polling job and from config changes. compareAndSet lets one caller in; the
     * flag is cleared when the config is unchanged, in the worker's finally block, or when
     * building or submitting fails.
     */
    private void checkConfig() {
        if (!this.isWorkingProperly()) {
            return;
        }
        if (checkingConfig.compareAndSet(false, true)) {
            try {
                Properties curentP = getconfig();
                Properties synP = synConMap.get(this.equipment.getEquipmentNo());
                if (synP != null && curentP.equals(synP)) {
                    checkingConfig.set(false);
                    return;
                }
                // The sync runs on the worker pool because it can wait up to 5 seconds per frame,
                // which would otherwise hold up the polling job.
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
                ServiceLog.getLog().warn("检查配置异常", ex);
            }
        }
    }

    /**
     * Returns the low 8 bits of the configured integer, e.g. 300 gives 44; null config or missing
     * key gives the default.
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
     * Builds register code to hex payload pairs: "02" is always "00"; "0e" holds 10 bytes
     * (display_type, the layout code, then colour and action for positions 1 to 4); "0f" holds one
     * flag per position; "04", "05", "06" and "0d" hold GBK text for positions 1 to 4. Equipment
     * use values other than 1 and 2 yield only "02".
     */
    private Properties getconfig() {
        Properties props = new Properties();
        props.setProperty("02", "00");
        EquipmentConfig config = this.equipment.getEquipmentConfig();

        byte display_type = getconfigByteValue(config, "display_type", (byte) 0);
        Integer display_count = config.getConfigIntValue("display_count");
        if (display_count == null) {
            display_count = 2;
        }
        // Layout code: 0 by default, 1 when display_count is 4, and 2 when display_tyle is 1,
        // which wins over the count; e.g. count 4 with tyle 0 gives 1, any count with tyle 1 gives
        // 2.
        byte sc_count = 0;
        if (display_count == 4) {
            sc_count = 1;
        }
        Integer display_tyle = config.getConfigIntValue("display_tyle");
        if (display_tyle == null) {
            display_tyle = 0;
        }
        if (display_tyle == 1) {
            sc_count = 2;
        }

        byte[] cfgData = null;
        byte[] posFlags = null;
        byte[] text04 = null;
        byte[] text05 = null;
        byte[] text06 = null;
        byte[] text0d = null;


        // Use 1 reads the "_free_type", "_color" and "_action" keys; use 2 below reads "_type",
        // "_color1" and "_action1" but otherwise builds the same bytes.
        if (this.equipment.getUse() == 1) {
            cfgData = new byte[10];
            posFlags = new byte[4];
            cfgData[0] = display_type;
            cfgData[1] = sc_count;
            int index = 2;
            for (int i = 1; i <= 4; i++) {
                byte color = getconfigByteValue(config, "display_position_" + i + "_color", (byte) 0);
                byte actionType = getconfigByteValue(config, "display_position_" + i + "_action", (byte) 0);
                cfgData[index++] = color;
                cfgData[index++] = actionType;
                // Show type 0 sets flag 0x07 with text from key suffix "0"; 1 sets 0x00 with text
                // from suffix "1"; 2 sets 0x00 with no text; 3 sets 0x0f; any other value leaves
                // the flag 0. A missing key counts as 0.
                byte showType = getconfigByteValue(config, "display_position_" + i + "_free_type", (byte) 0);
                if (showType == 0) {
                    posFlags[i - 1] = (byte) 0x07;
                    String text = config.getConfigValue("display_position_" + i + "_free_type" + 0);
                    byte[] textBytes = null;
                    if (text != null && text.length() > 0) {
                        text = ServiceUtil.getString(text, 199, "GBK");
                        // If GBK is unavailable the exception is swallowed, textBytes stays null
                        // and no text key is produced for this position.
                        try {
                            textBytes = text.getBytes("GBK");
                        } catch (UnsupportedEncodingException e) {
                        }
                    }
                    if (i == 1) {
                        if (textBytes != null) {
                            text04 = textBytes;
                        }
                    } else if (i == 2) {
                        if (textBytes != null) {
                            text05 = textBytes;
                        }
                    } else if (i == 3) {
                        // Text for positions 3 and 4 is only kept when the layout code is
                        // non-zero, i.e. four positions or vertical layout.
                        if (sc_count != 0 && textBytes != null) {
                            text06 = textBytes;
                        }
                    } else if (i == 4) {
                        if (sc_count != 0 && textBytes != null) {
                            text0d = textBytes;
                        }

                    }
                } else if (showType == 1) {
                    posFlags[i - 1] = (byte) 0x00;
                    String text = config.getConfigValue("display_position_" + i + "_free_type" + 1);
                    byte[] textBytes = null;
                    if (text != null && text.length() > 0) {
                        text = ServiceUtil.getString(text, 199, "GBK");
                        try {
                            textBytes = text.getBytes("GBK");
                        } catch (UnsupportedEncodingException e) {
                        }
                    }
                    if (i == 1) {
                        if (textBytes != null) {
                            text04 = textBytes;
                        }
                    } else if (i == 2) {
                        if (textBytes != null) {
                            text05 = textBytes;
                        }
                    } else if (i == 3) {
                        if (sc_count != 0 && textBytes != null) {
                            text06 = textBytes;
                        }
                    } else if (i == 4) {
                        if (sc_count != 0 && textBytes != null) {
                            text0d = textBytes;
                        }
                    }
                } else if (showType == 2) {//显示车位指示
                    posFlags[i - 1] = (byte) 0x00;
                } else if (showType == 3) {//不显示
                    posFlags[i - 1] = (byte) 0x0f;
                }
            }
        } else if (this.equipment.getUse() == 2) {
            cfgData = new byte[10];
            posFlags = new byte[4];
            cfgData[0] = display_type;
            cfgData[1] = sc_count;
            int index = 2;
            for (int i = 1; i <= 4; i++) {
                byte color = getconfigByteValue(config, "display_position_" + i + "_color1", (byte) 0);
                byte actionType = getconfigByteValue(config, "display_position_" + i + "_action1", (byte) 0);
                cfgData[index++] = color;
                cfgData[index++] = actionType;
                // Here too a missing show type reads as 0, unlike getSpaceCofigList, which treats
                // a missing "_type" as 2.
                byte showType = getconfigByteValue(config, "display_position_" + i + "_type", (byte) 0);
                if (showType == 0) {
                    posFlags[i - 1] = (byte) 0x07;
                    String text = config.getConfigValue("display_position_" + i + "_type" + 0);
                    byte[] textBytes = null;
                    if (text != null && text.length() > 0) {
                        text = ServiceUtil.getString(text, 199, "GBK");
                        try {
                            textBytes = text.getBytes("GBK");
                        } catch (UnsupportedEncodingException e) {
                        }
                    }
                    if (i == 1) {
                        if (textBytes != null) {
                            text04 = textBytes;
                        }
                    } else if (i == 2) {
                        if (textBytes != null) {
                            text05 = textBytes;
                        }
                    } else if (i == 3) {
                        if (sc_count != 0 && textBytes != null) {
                            text06 = textBytes;
                        }
                    } else if (i == 4) {
                        if (sc_count != 0 && textBytes != null) {
                            text0d = textBytes;
                        }
                    }
                } else if (showType == 1) {
                    posFlags[i - 1] = (byte) 0x00;
                    String text = config.getConfigValue("display_position_" + i + "_type" + 1);
                    byte[] textBytes = null;
                    if (text != null && text.length() > 0) {
                        text = ServiceUtil.getString(text, 199, "GBK");
                        try {
                            textBytes = text.getBytes("GBK");
                        } catch (UnsupportedEncodingException e) {
                        }
                    }
                    if (i == 1) {
                        if (textBytes != null) {
                            text04 = textBytes;
                        }
                    } else if (i == 2) {
                        if (textBytes != null) {
                            text05 = textBytes;
                        }
                    } else if (i == 3) {
                        if (sc_count != 0 && textBytes != null) {
                            text06 = textBytes;
                        }
                    } else if (i == 4) {
                        if (sc_count != 0 && textBytes != null) {
                            text0d = textBytes;
                        }
                    }
                } else if (showType == 2) {//显示车位指示
                    posFlags[i - 1] = (byte) 0x00;
                } else if (showType == 3) {//不显示
                    posFlags[i - 1] = (byte) 0x0f;
                }
            }
        }
        // Keys whose data is null or empty are left out, so the Properties compared against
        // synConMap contain only the registers that were built.
        if (cfgData != null && cfgData.length > 0) {
            props.setProperty("0e", BytesTool.byteArrayToHexString(cfgData));
        }
        if (posFlags != null && posFlags.length > 0) {
            props.setProperty("0f", BytesTool.byteArrayToHexString(posFlags));
        }
        if (text04 != null && text04.length > 0) {
            props.setProperty("04", BytesTool.byteArrayToHexString(text04));
        }
        if (text05 != null && text05.length > 0) {
            props.setProperty("05", BytesTool.byteArrayToHexString(text05));
        }
        if (text06 != null && text06.length > 0) {
            props.setProperty("06", BytesTool.byteArrayToHexString(text06));
        }
        if (text0d != null && text0d.length > 0) {
            props.setProperty("0d", BytesTool.byteArrayToHexString(text0d));
        }
        return props;
    }


    /**
     * Any frame received counts as a heartbeat; the content is not parsed and handleData returns
     * true for every frame. getResponseResult returns the field result, which nothing assigns, so
     * replies report 0.
     */
    private ReceiveDataHandler<Integer> rReceiveDataHandler = new ReceiveDataHandler<Integer>() {

        int result;

        @Override
        public boolean handleData(byte[] data, int offset, int len) {
            receiveheardbeatTimemills = ServiceUtil.getServiceContext().currentTimeMillis();


            return true;
        }


        @Override
        public Integer getResponseResult() {
            return result;
        }
    };

    /**
     * Device bus address from RS485_ADDR, truncated to a byte; 0x03 when unset.
     */
    private byte getAddress() {
        Integer addr = this.equipment.getEquipmentConfig().getConfigIntValue("RS485_ADDR");
        if (addr == null) {
            return (byte) 0x03;
        }
        return addr.byteValue();
    }

    /**
     * 显示各区域车位
     */
    @Override
    public OperationFuture<Integer> displayParkingSpaces(Map<String, Integer> remainSpaceMap) {
        // For each configured space position whose type number appears in the map, sends prefix
        // plus count, e.g. "余位" and 12 give "余位12", with 60 display times and spaceInfo true. Only
        // the last send's future is returned; an empty map, no configured positions or no matching
        // type give an immediate result of 0.
        if (!this.isWorkingProperly()) {
            OperationFutureHandler<Integer> h = ServiceUtil.getServiceContext().createOperationFuture();
            h.setException(new Exception("设备未连接"));
            return h;
        }
        CameraUartAction action = this.getWorkingCameraUartAction();
        if (action == null) {
            OperationFutureHandler<Integer> h = ServiceUtil.getServiceContext().createOperationFuture();
            h.setException(new Exception("设备未连接"));
            return h;
        }
        if (remainSpaceMap == null || remainSpaceMap.isEmpty()) {
            OperationFutureHandler<Integer> h = ServiceUtil.getServiceContext().createOperationFuture();
            h.setResult(0);
            return h;
        }
        List<DisplaySpaceConfig> list = getSpaceCofigList();
        if (list == null || list.isEmpty()) {
            OperationFutureHandler<Integer> h = ServiceUtil.getServiceContext().createOperationFuture();
            h.setResult(0);
            return h;
        }
        OperationFuture<Integer> f = null;
        for (DisplaySpaceConfig config : list) {
            Integer count = remainSpaceMap.get(config.spaceTypeNo);
            if (count == null) {
                continue;
            }
            f = this.display0(60, config.screenIndex, config.spacefix + count, true);
        }
        if (f == null) {
            OperationFutureHandler<Integer> h = ServiceUtil.getServiceContext().createOperationFuture();
            h.setResult(0);
            return h;
        }

        return f;
    }


    @Override
    public Set<String> getNeedDisplaySpaceTypeNos() {
        List<DisplaySpaceConfig> configs = this.getSpaceCofigList();
        if (configs == null || configs.isEmpty()) {
            return null;
        }
        Set<String> plateSet = new HashSet<>();
        for (DisplaySpaceConfig c : configs) {
            plateSet.add(c.spaceTypeNo);
        }

        return plateSet;
    }

    /**
     * Scans positions 1 to getDisplayCount (2 by default) and returns null, not an empty list,
     * when none shows parking spaces. Missing type number defaults to "0" and missing prefix to
     * "余位".
     */
    public List<DisplaySpaceConfig> getSpaceCofigList() {

        int screenCount = this.getDisplayCount();

        List<DisplaySpaceConfig> list = null;
        EquipmentConfig config = this.equipment.getEquipmentConfig();
        if (this.equipment.getUse() == 1) {
            for (int i = 1; i <= screenCount; i++) {
                Integer type = config.getConfigIntValue("display_position_" + i + "_free_type");
                // For use 1 a position shows spaces only when its type is explicitly 2.
                if (type == null || type != 2) {//不是显示剩余车位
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
                if (list == null) {
                    list = new LinkedList<>();
                }
                DisplaySpaceConfig c = new DisplaySpaceConfig();
                c.screenIndex = i;
                c.spacefix = prefix;
                c.spaceTypeNo = spaceTypeNo;
                list.add(c);
            }
        } else if (this.equipment.getUse() == 2) {
            for (int i = 1; i <= screenCount; i++) {
                Integer type = config.getConfigIntValue("display_position_" + i + "_type");
                // For use 2 a missing type counts as 2, so unset positions show parking spaces.
                if (type == null) {
                    type = 2;
                }
                if (type != 2) {//不是显示剩余车位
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
                    list = new LinkedList<>();
                }
                DisplaySpaceConfig c = new DisplaySpaceConfig();
                c.screenIndex = i;
                c.spacefix = prefix;
                c.spaceTypeNo = spaceTypeNo;
                list.add(c);
            }
        }
        return list;
    }

    /**
     * One position that shows a remaining-space count: which screen position, the text put before
     * the number, and the space type number looked up in the caller's map.
     */
    private static class DisplaySpaceConfig {
        int screenIndex;
        String spacefix;
        String spaceTypeNo;
    }


    @Override
    public boolean isWorkingProperly() {
        EquipmentAction action = this.getParentEquipmentAction();
        if (action == null) {
            return false;
        }
        if (!action.isWorkingProperly()) {
            return false;
        }
        long timeMills = ServiceUtil.getServiceContext().currentTimeMillis();
        if (timeMills - receiveheardbeatTimemills > 7000) {
            return false;
        }
        return true;
    }

    @Override
    public boolean isVerticalScreen() {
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
    public int getDisplayCount() {
        EquipmentConfig config = this.equipment.getEquipmentConfig();
        Integer display_count = config.getConfigIntValue("display_count");
        if (display_count == null) {
            display_count = 2;
        }
        return display_count;
    }

    @Override
    public boolean isSupportTrafficLights() {
        EquipmentConfig config = this.equipment.getEquipmentConfig();
        String v = config.getConfigValue("trafficLights");
        if (v != null && "1".equals(v)) {
            return true;
        }
        return false;
    }

    @Override
    public OperationFuture<Integer> lightGreen(int sec) {
        if (sec < 1) {
            sec = 1;
        } else if (sec > 255) {
            sec = 255;
        }
        final int durationMs = sec * 1000;
        lightRedTimemills = ServiceUtil.getServiceContext().currentTimeMillis() + durationMs;
        OperationFuture<Integer> f = lightRedORGreen((byte) 1);
        f.addCompleteListener(new OperationFuture.CompleteListener<Integer>() {

            @Override
            public void operationComplete(OperationFuture<Integer> f) {
                if (f.getException() == null && f.getResult() != null && f.getResult() == 0) {
                    lightRedTimemills = ServiceUtil.getServiceContext().currentTimeMillis() + durationMs;
                    needLightRed = true;
                }
            }

            @Override
            public void waitCompleteTimeout() {

            }
        });
        return f;
    }

    /**
     * Set after a successful green and when the device is unreachable with traffic lights enabled;
     * cleared by the polling job once red is confirmed. Volatile because send callbacks and the
     * polling job both touch it.
     */
    private volatile boolean needLightRed = false;
    /**
     * Time after which the polling job reverts to red; 0 means any pending red is sent on the next
     * working round.
     */
    private volatile long lightRedTimemills = 0;

    /**
     * Function 0x30 with one byte: 0 as used for red, and any non-zero value normalised to 1 as
     * used for green. Sent without waiting for a reply.
     */
    public OperationFuture<Integer> lightRedORGreen(byte redOrGreen) {
        if (!this.isWorkingProperly()) {
            OperationFutureHandler<Integer> h = ServiceUtil.getServiceContext().createOperationFuture();
            h.setException(new Exception("设备未连接"));
            return h;
        }
        CameraUartAction action = this.getWorkingCameraUartAction();
        if (action == null) {
            OperationFutureHandler<Integer> h = ServiceUtil.getServiceContext().createOperationFuture();
            h.setException(new Exception("设备未连接"));
            return h;
        }
        if (redOrGreen != 0) {
            redOrGreen = 1;
        }
        byte[] sendData = this.toSendBytes(this.getAddress(), (byte) 0x30, new byte[]{redOrGreen});
        OperationFuture<Integer> op = action.sendNoResponseRS485Data(getUatIndex(), sendData);
        return op;
    }

    @Override
    public OperationFuture<Integer> display(int displayTimes, String[] texts) {
        OperationFuture<Integer> pf = null;
        int position = 1;
        if (texts == null || texts.length <= 0) {
            return pf;
        }
        for (String s : texts) {
            if (s != null && s.length() > 0) {
                pf = this.display(displayTimes, position, s);
                position++;
            }
        }
        return pf;
    }

    @Override
    public OperationFuture<Integer> display(int displayTimes, int position, String text) {
        return display0(displayTimes, position, text, false);
    }

    /**
     * Payload is position byte, display count clamped to 1..255, then GBK text, sent as function
     * 0x10; e.g. position 2, times 60, "A" gives 02 3C 41. Empty text returns result 0 without
     * sending.
     */
    private OperationFuture<Integer> display0(int displayTimes, int position, String text, boolean spaceInfo) {
        synchronized (this.displayLock) {
            if (!this.isWorkingProperly()) {
                OperationFutureHandler<Integer> h = ServiceUtil.getServiceContext().createOperationFuture();
                h.setException(new Exception("设备未连接"));
                return h;
            }
            CameraUartAction action = this.getWorkingCameraUartAction();
            if (action == null) {
                OperationFutureHandler<Integer> h = ServiceUtil.getServiceContext().createOperationFuture();
                h.setException(new Exception("设备未连接"));
                return h;
            }

            if (text == null || text.length() == 0) {
                OperationFutureHandler<Integer> h = ServiceUtil.getServiceContext().createOperationFuture();
                h.setResult(0);
                return h;
            }
            text = ServiceUtil.getString(text, 198, "GBK");
            byte[] sendText = null;
            try {
                sendText = text.getBytes("GBK");
            } catch (UnsupportedEncodingException e) {
                OperationFutureHandler<Integer> h = ServiceUtil.getServiceContext().createOperationFuture();
                h.setException(e);
                return h;
            }
            if (!spaceInfo) {
                // The time is recorded before the send, so the position counts as recently used
                // even if the send later fails.
                dispLayInfoTimeTable.put(position, ServiceUtil.getServiceContext().currentTimeMillis());
            } else {
                if (this.equipment.getUse() == 1) {
                    // space info does not overwrite a message shown on this position within the last 15 seconds
                    Long lastTime = dispLayInfoTimeTable.get(position);
                    if (lastTime != null) {
                        if (ServiceUtil.getServiceContext().currentTimeMillis() - lastTime < 15000) {
                            OperationFutureHandler<Integer> h = ServiceUtil.getServiceContext().createOperationFuture();
                            h.setResult(0);
                            return h;
                        }
                    }
                }
            }
            byte[] textData = new byte[2 + sendText.length];
            textData[0] = (byte) position;
            if (displayTimes < 1) {
                displayTimes = 1;
            } else if (displayTimes > 255) {
                displayTimes = 255;
            }
            textData[1] = (byte) displayTimes;
            System.arraycopy(sendText, 0, textData, 2, sendText.length);
            byte[] sendData = this.toSendBytes(this.getAddress(), (byte) 0x10, textData);
            OperationFuture<Integer> result = action.sendNoResponseRS485Data(getUatIndex(), sendData);
            return result;
        }
    }


    /**
     * Seven bytes in order second, minute, hour, day, month, weekday, year, each passed through
     * BCDCompression.intToBCD keeping its first byte. Weekday runs from 0 for Sunday to 6 for
     * Saturday; year is minus 2000 and floored at 0. A null date uses the current time of the
     * default calendar.
     */
    public static byte[] getUpdateTimeData(Date datetime) {
        Calendar calendar = Calendar.getInstance();
        if (datetime != null) {
            calendar.setTime(datetime);
        }
        int year = calendar.get(Calendar.YEAR) - 2000;
        if (year < 0) {
            year = 0;
        }
        int week = calendar.get(Calendar.DAY_OF_WEEK) - 1;
        int moth = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int min = calendar.get(Calendar.MINUTE);
        int sec = calendar.get(Calendar.SECOND);

        byte[] data = new byte[7];
        data[0] = BCDCompression.intToBCD(sec)[0];
        data[1] = BCDCompression.intToBCD(min)[0];
        data[2] = BCDCompression.intToBCD(hour)[0];
        data[3] = BCDCompression.intToBCD(day)[0];
        data[4] = BCDCompression.intToBCD(moth)[0];
        data[5] = BCDCompression.intToBCD(week)[0];
        data[6] = BCDCompression.intToBCD(year)[0];
        return data;
    }

    /**
     * Frame layout: AA 55 FF, address, function, length byte (data length + 2), data, then two CRC
     * bytes, so n data bytes give 8 + n bytes. The length is one byte, so data longer than 253
     * bytes wraps it.
     */
    public static byte[] toSendBytes(byte address, byte fun, byte[] data) {
        byte len = (byte) (data.length + 2);
        byte[] sendb = new byte[8 + data.length];
        sendb[0] = (byte) 0xaa;
        sendb[1] = (byte) 0x55;
        sendb[2] = (byte) 0xff;
        sendb[3] = address;
        sendb[4] = fun;
        sendb[5] = len;
        System.arraycopy(data, 0, sendb, 6, data.length);

        // The CRC covers offset 2 for length n + 4, i.e. from the FF byte through the last data
        // byte, excluding the AA 55 header and the CRC itself.
        int crc = CRC16.calculate(sendb, 2, sendb.length - 4);
        // Shifting left 16 then right 24 unsigned isolates bits 8 to 15, so a CRC of 0x1234 is
        // stored high byte first as 12 34.
        sendb[sendb.length - 2] = (byte) ((crc << 16) >>> 24);
        sendb[sendb.length - 1] = (byte) crc;

        return sendb;
    }

    @Override
    public void onConfigPropertyChange(Map<String, KeyValueEntry<String, String>> changedProperties) {
        checkConfig();
    }

    @Override
    public CarparkLoudspeakerAction getCarparkLoudspeakerAction() {
        DynLoudspeakerAction dynAction = this.getDynLoudspeakerAction();
        if (dynAction != null) {
            return null;
        }
        return this;
    }

    @Override
    public DynLoudspeakerAction getDynLoudspeakerAction() {
        // Dynamic voice is enabled when voice_type equals Constants.YES_STR.
        boolean isSuportDyn = Constants.YES_STR.equals(this.equipment.getEquipmentConfig().getConfigValue("voice_type"));
        if (isSuportDyn) {
            return this;
        }
        return null;
    }

    @Override
    public OperationFuture<Integer> play(String text) {
        return play(text, null, null);
    }

    @Override
    public OperationFuture<Integer> play(String text, Integer volume, final DynLoudspeakerAction.PlayFinishCallback finishCallback) {
        if (!this.isWorkingProperly()) {
            OperationFutureHandler<Integer> h = ServiceUtil.getServiceContext().createOperationFuture();
            h.setException(new Exception("设备未连接"));
            return h;
        }
        CameraUartAction action = this.getWorkingCameraUartAction();
        if (action == null) {
            OperationFutureHandler<Integer> h = ServiceUtil.getServiceContext().createOperationFuture();
            h.setException(new Exception("设备未连接"));
            return h;
        }
        if (text == null || text.length() == 0) {
            OperationFutureHandler<Integer> h = ServiceUtil.getServiceContext().createOperationFuture();
            h.setResult(0);
            return h;
        }
        text = ServiceUtil.getString(text, 199, "GBK");
        byte[] sendText = null;
        try {
            sendText = text.getBytes("GBK");
        } catch (UnsupportedEncodingException e) {
            OperationFutureHandler<Integer> h = ServiceUtil.getServiceContext().createOperationFuture();
            h.setException(e);
            return h;
        }
        byte[] sendData = this.toSendBytes(this.getAddress(), (byte) 0x40, sendText);
        OperationFuture<Integer> result = action.sendNoResponseRS485Data(getUatIndex(), sendData);
        return result;
    }

    @Override
    public boolean isSurpportFinishCallback() {
        return false;
    }

    @Override
    public OperationFuture<Integer> play(byte... codes) {
        if (!this.isWorkingProperly()) {
            OperationFutureHandler<Integer> h = ServiceUtil.getServiceContext().createOperationFuture();
            h.setException(new Exception("设备未连接"));
            return h;
        }
        CameraUartAction action = this.getWorkingCameraUartAction();
        if (action == null) {
            OperationFutureHandler<Integer> h = ServiceUtil.getServiceContext().createOperationFuture();
            h.setException(new Exception("设备未连接"));
            return h;
        }
        if (codes == null || codes.length == 0) {
            OperationFutureHandler<Integer> h = ServiceUtil.getServiceContext().createOperationFuture();
            h.setResult(0);
            return h;
        }
        byte[] sendd = null;
        if (codes.length > 199) {
            sendd = new byte[199];
            System.arraycopy(codes, 0, sendd, 0, sendd.length);
        } else {
            sendd = codes;
        }
        byte[] sendData = this.toSendBytes(this.getAddress(), (byte) 0x43, sendd);
        OperationFuture<Integer> result = action.sendNoResponseRS485Data(getUatIndex(), sendData);
        return result;
    }


    @Override
    public OperationFuture<Integer> setVolume(Volume volume) {
        if (!this.isWorkingProperly()) {
            OperationFutureHandler<Integer> h = ServiceUtil.getServiceContext().createOperationFuture();
            h.setException(new Exception("设备未连接"));
            return h;
        }
        CameraUartAction action = this.getWorkingCameraUartAction();
        if (action == null) {
            OperationFutureHandler<Integer> h = ServiceUtil.getServiceContext().createOperationFuture();
            h.setException(new Exception("设备未连接"));
            return h;
        }
        byte[] volumeData = new byte[6];
        volumeData[0] = (byte) volume.getDayBeginHour();
        volumeData[1] = (byte) volume.getDayBeginMins();
        volumeData[2] = (byte) volume.getDayEndHour();
        volumeData[3] = (byte) volume.getDayEndMins();
        volumeData[4] = (byte) Math.round(volume.getDayVolume() / 10f);
        volumeData[5] = (byte) Math.round(volume.getNightVolume() / 10f);
        byte[] sendData = this.toSendBytes(this.getAddress(), (byte) 0x41, volumeData);
        OperationFuture<Integer> result = action.sendNoResponseRS485Data(getUatIndex(), sendData);
        result.addCompleteListener(new OperationFuture.CompleteListener<Integer>() {

            @Override
            public void operationComplete(OperationFuture<Integer> f) {
                // On a confirmed result of 0, a confirmation is played: spoken text when dynamic
                // voice is on, otherwise voice code 0xb1.
                if (f.getException() != null) {
                    return;
                }
                Integer result = f.getResult();
                if (result == null || result != 0) {
                    return;
                }
                if (getDynLoudspeakerAction() != null) {
                    play("音量设置成功");
                } else {
                    play(new byte[]{(byte) 0xb1});
                }
            }

            @Override
            public void waitCompleteTimeout() {

            }
        });
        return result;
    }

    /**
     * Serial port index from uatIndex, default 0; the same key and default as the serial setup in
     * connectIfNotConnected1, so frames go to the port that was configured.
     */
    private int getUatIndex() {
        EquipmentConfig config = this.equipment.getEquipmentConfig();
        Integer uatIndex = config.getConfigIntValue("uatIndex");
        if (uatIndex == null) {
            uatIndex = 0;
        }
        return uatIndex;
    }

    @Override
    public OperationFuture<Integer> displayQrCode(int displaySec, String qrContent, String lineMsg) {
        OperationFutureHandler<Integer> opHander = ServiceUtil.getServiceContext().createOperationFuture();
        opHander.setResult(1);
        return opHander;
    }

    @Override
    public int getDisplayQrCodeType() {
        Integer codeType = this.equipment.getEquipmentConfig().getConfigIntValue("display_qrcode");
        if (codeType != null) {
            return codeType;
        }
        return 0;
    }

    @Override
    public String getDisplayStaticQrCodeContent() {
        return equipment.getEquipmentConfig().getConfigValue("qrcode_content");
    }

    /**
     * One instance shared by every object of this class, created on the first request.
     */
    private static StaticLoudSpeakerServiceAction staticLoudSpeakerServiceAction;

    @Override
    public StaticLoudSpeakerServiceAction getStaticLoudSpeakerServiceAction() {
        if (staticLoudSpeakerServiceAction == null) {
            staticLoudSpeakerServiceAction = new StaticLoudSpeakerServiceActionA0();
        }
        return staticLoudSpeakerServiceAction;
    }


}
