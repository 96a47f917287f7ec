/*
 * Controls one plate-recognition camera through a local helper process: most operations put
 * cameraId and ip into a parameter map and call a named service under ACTION_NAME, returning that
 * call's OperationFuture. start() schedules a job that loads the native driver, registers
 * callbacks and then stamps lastRevTimeMills, which isConnected() trusts for 6 s. The helper calls
 * back into service(), which turns plate captures into CameraEvent objects and passes RS485
 * replies to one of two lazily built per-port sender threads. List sync compares the camera's
 * stored white and black lists with the wanted ones and uploads insert, update and delete text.
 * stop() halts all of it.
 */
package com.brasavo.carpark.equipment.driver;

import com.brasavo.carpark.equipment.AbstractEquipmentAction;
import com.brasavo.carpark.equipment.Equipment;
import com.brasavo.carpark.equipment.EquipmentDriver;
import com.brasavo.carpark.equipment.EquipmentState;
import com.brasavo.carpark.equipment.action.CameraUartAction;
import com.brasavo.carpark.equipment.action.PlateRegCameraAction;
import com.brasavo.carpark.equipment.action.ReceiveDataHandler;
import com.brasavo.carpark.equipment.action.RoadBarrierAction;
import com.brasavo.carpark.event.equipment.CameraEvent;
import com.brasavo.carpark.internel.ServiceLog;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.carpark.vo.PlateEntry;
import com.brasavo.framework.JobTask;
import com.brasavo.framework.OperationFuture;
import com.brasavo.framework.OperationFutureHandler;
import com.brasavo.framework.communication.protocol.ReceiveCallback;
import com.brasavo.framework.communication.protocol.Receiver;
import com.brasavo.framework.communication.protocol.RequestSender;
import com.brasavo.framework.communication.protocol.SendCallback;
import com.brasavo.framework.communication.protocol.ServiceAction;
import com.brasavo.framework.communication.protocol.TCPConnection;

import java.io.File;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * ICE 摄像机操作实现类
 */
@Deprecated
public class ICECameraAction extends AbstractEquipmentAction implements PlateRegCameraAction, CameraUartAction,
        RoadBarrierAction,ServiceAction
{
    /**
     * Handle of the repeating connect job created by start(). connectIfNotConnected1 reads it
     * between its slow steps so that a pass ends early once stop() or a new start() has cancelled
     * it.
     */
    private ScheduledFuture<?> shedule;

    /**
     * Component handle of the current video playback. play() sets it and stopPlay() clears it, and
     * registerIfNeed sends it as componentID, so a re-registration keeps the same playback target.
     * Null means nothing is playing, which is also what getPlayingComponentID reports.
     */
    private volatile Long hwnd;

    public static final String ACTION_NAME = "/ICEIPCameraAction";

    /**
     * Service-context clock time of the last connect pass that got through every step. isConnected
     * compares the current time with it using a 6000 ms window. It starts at 0, so the camera
     * reads as disconnected until the first pass succeeds.
     */
    private volatile long lastRevTimeMills;

    /**
     * Cache of the white list as last read from the camera. Null means the camera must be queried
     * again. isConnected clears it when the connection is stale, and every upload clears it in a
     * finally block, so the next sync always re-reads the camera after a change.
     */
    private volatile Collection<PlateEntry> whiteList;

    /**
     * Cache of the camera's black list. It is set and cleared together with whiteList, and the
     * sync uses the cache only when both are non-null.
     */
    private volatile Collection<PlateEntry> blackList;

    /**
     * One sender thread per serial port, index 0 or 1. getRS485ThreadHandler fills a slot on first
     * use while holding the lock on this, and stop() stops each thread and nulls its slot.
     */
    private final RS485ThreadHandler[] rs485ThreadHandlers = new RS485ThreadHandler[2];

    /**
     * Set true by stop() and back to false at the start of every connect pass. While it is true,
     * getRS485ThreadHandler returns null instead of creating a handler, and sendRS485Data reports
     * a stopped driver.
     */
    private volatile boolean stopped = false;

    /**
     * Only stores the equipment and driver through the base-class setters. Nothing connects until
     * start() is called.
     */
    public ICECameraAction(Equipment equipment, EquipmentDriver driver)
    {
        setEquipment(equipment);
        setDriver(driver);
    }

    /**
     * Synchronized with stop() so that cancelling and replacing the job cannot interleave with a
     * shutdown. Any earlier job is cancelled first, so only one connect loop runs at a time. The
     * job is given 1000 and 4000 ms; when each pass succeeds it refreshes lastRevTimeMills, which
     * keeps isConnected inside its 6 s window.
     */
    synchronized void start()
    {
        if (shedule != null && !shedule.isCancelled())
            shedule.cancel(true);
        shedule = ServiceUtil.getServiceContext().schedule(new JobTask()
        {

            @Override
            protected void doRun() throws Exception
            {
                // Errors are logged with the camera IP and swallowed, so an unreachable camera or
                // a missing IP does not let an exception leave doRun and end the schedule.
                try
                {
                    connectIfNotConnected1();
                }
                catch (Throwable ex)
                {
                    ServiceLog.getLog().error("连接摄像机异常,ip:" + equipment.getIp() + ",原因: " + ex.getMessage());
                }

            }
        }, 1000, 4000, TimeUnit.MILLISECONDS);

    }

    /**
     * One connect attempt: load the native driver, register callbacks, then read the device id.
     * Only when all three succeed is lastRevTimeMills refreshed. A null or non-zero result from
     * the first two steps ends the pass quietly, so the stamp ages and the camera soon reads as
     * disconnected. A missing IP or an empty device id throws, and the scheduled job logs it.
     */
    private void connectIfNotConnected1() throws Exception
    {
        // The job reference is copied once, so that every cancellation check in this pass tests
        // the same job even if start() replaces the field in the meantime.
        ScheduledFuture<?> shedule1 = shedule;
        // Clearing stopped here lets RS485 handlers be created again after a stop() followed by a
        // new start().
        stopped = false;
        // The job is checked again after each blocking step, because the waits can take up to 6.5
        // s and 10.5 s and a stop() may arrive during them.
        if (shedule1 == null || shedule1.isCancelled())
            return;
        String ip = equipment.getIp();
        if (ip == null || ip.length() == 0)
            throw new Exception("相机ip未配置");
        // The native driver is loaded only if needed, so this costs little on repeated passes. A
        // result of 0 counts as success.
        OperationFuture<Integer> f = ServiceUtil.getServiceContext().getLocalProcessTransport()
                .loadNativeDriveIfNeed("com.brasavo.camera.drive.ice.Drive", "加载ICE相机本地驱动");
        // The local wait of 6500 ms allows a short margin. A null result is treated the same as a
        // failure result.
        Integer result = f.get(6500, TimeUnit.MILLISECONDS);
        if (result == null || result != 0)
            return;
        if (shedule1 == null || shedule1.isCancelled())
            return;
        // registerIfNeed asks the helper with a 10000 ms timeout, and the wait of 10500 ms leaves
        // room for the reply to arrive after the remote timeout.
        f = registerIfNeed();
        result = f.get(10500, TimeUnit.MILLISECONDS);
        if (result == null || result != 0)
            return;
        if (shedule1 == null || shedule1.isCancelled())
            return;
        // The device id must be non-empty. A null or zero-length result throws, so the stamp below
        // is not refreshed for this pass.
        byte[] key = ICECameraUtil.getCameraDevID(ip);
        if (key == null || key.length <= 0)
        {
            throw new Exception("获取ICECamera设备id失败!");
        }
        // Reached only when every step succeeded. This is the single place that refreshes the
        // connection stamp.
        lastRevTimeMills = ServiceUtil.getServiceContext().currentTimeMillis();
    }

    /**
     * Stops the camera in this order: mark stopped so no new port handlers appear, cancel the
     * connect job, stop and drop each port handler, then ask the helper to disconnect.
     * Synchronized on this, like handler creation, so a handler cannot be created halfway through
     * a stop.
     */
    synchronized void stop()
    {
        try
        {
            stopped = true;
            if (shedule != null)
                shedule.cancel(true);
            // Each slot is nulled after its handler stops, so after a restart
            // getRS485ThreadHandler builds a fresh thread instead of reusing a stopped one.
            for (int i = 0; i < rs485ThreadHandlers.length; i++)
            {
                RS485ThreadHandler rs485ThreadHandler = rs485ThreadHandlers[i];
                if (rs485ThreadHandler != null)
                {
                    rs485ThreadHandler.stop();
                    rs485ThreadHandlers[i] = null;
                }
            }

            //直接断开连接
            Map<String, String> paramMap = new LinkedHashMap<String, String>();
            // The disconnect request uses a 2000 ms timeout, and its future is not waited on, so
            // stop() does not block on the helper.
            String opName = "[" + equipment.getIp() + "]关闭相机连接";
            String serviceName = "disConnect";
            long timeoutMills = 2000L;
            paramMap.put("cameraId", equipment.getEquipmentNo());
            paramMap.put("ip", equipment.getIp());
            ServiceUtil.getServiceContext().getLocalProcessTransport()
                    .doRemoteService(ACTION_NAME, serviceName, paramMap, timeoutMills, opName);
        }
        catch (Exception ex)
        {
            // Every failure is only logged, so stop() never throws to its caller.
            ServiceLog.getLog().error("", ex);
        }
    }

    /** 
     * 获取uart串口处理器,如果驱动已停止或下标越界，则返回null
     * @param index 0 或 1
     */
    protected RS485ThreadHandler getRS485ThreadHandler(int index)
    {
    	// Checked before any locking, so a stopped driver answers quickly with null.
    	if (stopped)//停止
            return null;
    	if (index < 0 || index >= rs485ThreadHandlers.length)//超过范围
            return null;
        // The slot is first read without the lock, which is the fast path once the handler exists.
        // The lock below is taken only when the slot is empty.
        RS485ThreadHandler rs485ThreadHandler = rs485ThreadHandlers[index];//数组中得到一个
        if (rs485ThreadHandler == null)
        {
            synchronized (this)
            {
            	// The slot is read again under the lock, so two threads that both saw null cannot
            	// each create a handler for the same port.
            	rs485ThreadHandler = rs485ThreadHandlers[index];
            	if (rs485ThreadHandler == null)
                {
            		// stopped is checked again under the same lock that stop() holds. Either
            		// stop() ran first and nothing is created, or it runs afterwards and stops the
            		// handler created here.
            		if (stopped)//停止
                        return null;
                    
                    // directSend sends one buffer to the helper as a request with op sendRS485Data
                    // and uatIndex set to this handler's port. The returned future resolves to
                    // true when the reply header result is "true", to false when invokeerror is
                    // "1", and fails with the reply's msg (or a default text) in any other case,
                    // after a send error, or after 3000 ms with no reply.
                    rs485ThreadHandler = new RS485ThreadHandler(index)
                    {

                        @Override
                        protected OperationFuture<Boolean> directSend(final byte[] data)
                        {
                            final OperationFutureHandler<Boolean> future = ServiceUtil.getServiceContext()
                                    .createOperationFuture();
                            try
                            {
                                TCPConnection conn = ServiceUtil.getServiceContext().getLocalProcessTransport()//得到本地进程连接
                                        .getProcessConnection();
                                // Without a helper connection the future fails at once instead of
                                // waiting for a timeout.
                                if (conn != null)
                                {
                                    RequestSender sender = conn.createRequest();
                                    sender.setHeader(OP_PARAM_NAME, "sendRS485Data");
                                    sender.setHeader("cameraId", equipment.getEquipmentNo());
                                    sender.setHeader("ip", equipment.getIp());
                                    sender.setHeader("uatIndex", String.valueOf(portIndex));

                                    sender.setSendData(data);//发送数据
                                    sender.setRequestActionName(ACTION_NAME);
                                    sender.setNeedEncrypt(false);
                                    sender.doRequest(new SendCallback()
                                    {

                                        @Override
                                        public void onException(final Throwable throwable)
                                        {
                                            future.setException(throwable);
                                        }

                                        // Nothing is done when the send completes; the future is
                                        // settled only by the reply or by an error.
                                        @Override
                                        public void onCompleted()
                                        {
                                        }
                                    }, new ReceiveCallback()
                                    {
                                        @Override
                                        public void onWaitTimeout() throws Exception
                                        {
                                            future.setException(new TimeoutException("等待数据是否成功发送串口操作超时"));
                                        }

                                        @Override
                                        public long getWaitTimeoutMills()
                                        {
                                            return 3000;
                                        }

                                        @Override
                                        public void doReceiver(final Receiver receiver, int sendId) throws Exception
                                        {
                                            String result = receiver.getHeaderValue("result");
                                            if ("true".equals(result))
                                            {
                                                future.setResult(true);
                                            }
                                            else
                                            {
                                                // invokeerror "1" gives a plain false result rather
                                                // than an exception. Any other failure turns into an
                                                // exception with the reply's message.
                                                String invokeerror = receiver.getHeaderValue("invokeerror");
                                                if ("1".equals(invokeerror))
                                                {
                                                    future.setResult(false);
                                                }
                                                else
                                                {
                                                    String errmsg = receiver.getHeaderValue("msg");
                                                    if (errmsg == null || errmsg.length() == 0)
                                                        errmsg = "调用相机串口发送数据失败";
                                                    // The finally block makes sure the warning is logged
                                                    // even if setting the exception throws.
                                                    try
                                                    {
                                                        future.setException(new Exception(errmsg));
                                                    }
                                                    finally
                                                    {
                                                        ServiceLog.getLog().warn(equipment.getIp() + ":" + errmsg);
                                                    }
                                                }
                                            }
                                        }
                                    });

                                }
                                else
                                {
                                    future.setException(new Exception("本地连接未建立"));
                                }
                            }
                            catch (Throwable ex)
                            {
                                future.setException(ex);
                            }
                            return future;
                        }
                    };
                    // The handler is started before it is stored in the array. Callers that find
                    // it in its slot, such as sendRS485Data and service(), also check isStarted.
                    rs485ThreadHandler.start();//串口线程启动
                    rs485ThreadHandlers[index] = rs485ThreadHandler;
                }
                return rs485ThreadHandler;
            }
        }
        return rs485ThreadHandler;
    }

    /**
     * 是否已经连接到Service，6s内未更新则视为断开
     */
    private boolean isConnected()
    {
        // Example: if lastRevTimeMills is 10000, a current time of 16000 gives a difference of
        // 6000, which still counts as connected; 16001 counts as disconnected.
        boolean connected = ServiceUtil.getServiceContext().currentTimeMillis() - lastRevTimeMills <= 6 * 1000;//6s没更新则未连接
        if (!connected)
        {
        	  // Dropping both caches when the connection is stale makes the next list sync query
        	  // the camera again instead of trusting lists from before the drop.
        	  whiteList = null;
        	  blackList = null;
        }
        return connected;
    }

    /**
     * 如果还没有注册或连接中断 ，则去执行注册命令
     */
    private OperationFuture<Integer> registerIfNeed()
    {
        // Builds the regCallbackIfNotReg request. componentID is added only while a playback
        // handle is set, and reciveRegPlate carries the result of isNeedRegPlate as "true" or
        // "false".
        Map<String, String> paramMap = new LinkedHashMap<String, String>();
        String opName = "连接相机[" + equipment.getIp() + "]";
        String serviceName = "regCallbackIfNotReg";
        long timeoutMills = 10000L;
        paramMap.put("cameraId", equipment.getEquipmentNo());
        paramMap.put("ip", equipment.getIp());
        // The volatile field is read once, so the null check and the value sent cannot disagree if
        // stopPlay() clears it at the same moment.
        Long hwndValue = this.hwnd;
        if (hwndValue != null)
        {
            paramMap.put("componentID", hwndValue.toString());
        }
        paramMap.put("reciveRegPlate", String.valueOf(this.isNeedRegPlate()));

        return ServiceUtil.getServiceContext().getLocalProcessTransport()
                .doRemoteService(ACTION_NAME, serviceName, paramMap, timeoutMills, opName);
    }

    /**
     * 检查并设置串口参数
     * @param param 
     * 其中的参数
     * uatIndex:当前设备要使用的串口
     * baudRate=1200 波特率
     * dataBits=5
     * parity=PARITY_NONE
     * stopBits=1
     * flowControl=NONE
     * screen_mode=1 串口模式
     */
    @Override
    public OperationFuture<Integer> setSerialIfNeed(Map<String, Object> param)
    {
        // Checks every serial parameter before any remote call. Each problem returns a future that
        // has already failed, so this method never throws for bad input. Numbers may arrive as
        // Integer or as anything whose toString parses, and they are converted to device codes.
        // Example: baudRate "9600", dataBits 8, stopBits 1, parity PARITY_NONE, flowControl NONE
        // become baudRate 3, dataBits 3, stopBits 0, parity 0, flowControl 0.
        if (param == null)
        {
            OperationFutureHandler<Integer> future = ServiceUtil.getServiceContext()
                    .createOperationFuture();
            future.setException(new Exception("缺少参数"));
            return future;
        }
        Object uatIndexObj = param.get("uatIndex");
        if (uatIndexObj == null)
        {
            OperationFutureHandler<Integer> future = ServiceUtil.getServiceContext().createOperationFuture();
            future.setException(new Exception("缺少参数uatIndex"));
            return future;
        }
        int uatIndex;
        // An Integer is used directly. Any other type, such as a String "1" or a Long 1, is parsed
        // from its toString. Text like "1.0" fails to parse and is rejected.
        if (uatIndexObj instanceof Integer)//两个兼容起来
        {
            uatIndex = (Integer) uatIndexObj;
        }
        else
        {
            try
            {
                uatIndex = Integer.parseInt(uatIndexObj.toString());
            }
            catch (Exception ex)
            {
                OperationFutureHandler<Integer> future = ServiceUtil.getServiceContext().createOperationFuture();
                future.setException(new Exception("参数uatIndex必须是整数"));
                return future;
            }

        }
        // Only ports 0 and 1 are accepted, which matches the two slots in rs485ThreadHandlers.
        if (uatIndex != 0 && uatIndex != 1)
        {
            OperationFutureHandler<Integer> future = ServiceUtil.getServiceContext().createOperationFuture();
            future.setException(new Exception("参数uatIndex必须是整数0或者1"));
            return future;
        }

        //5-8
        Object dataBitsObj = param.get("dataBits");
        if (dataBitsObj == null)
        {
            OperationFutureHandler<Integer> future = ServiceUtil.getServiceContext().createOperationFuture();
            future.setException(new Exception("缺少参数dataBits"));
            return future;
        }
        int dataBitsValue;
        if (dataBitsObj instanceof Integer)
        {
            dataBitsValue = (Integer) dataBitsObj;
        }
        else
        {
            try
            {
                dataBitsValue = Integer.parseInt(dataBitsObj.toString());
            }
            catch (Exception ex)
            {
                OperationFutureHandler<Integer> future = ServiceUtil.getServiceContext().createOperationFuture();
                future.setException(new Exception("参数dataBits必须是整数"));
                return future;
            }
        }

        int dataBits;
        // The data width is turned into a code from 0 to 3 by subtracting 5, so 7 gives 2. -1
        // marks any other value as invalid.
        switch (dataBitsValue)
        {
        case 5:
            dataBits = 0;
            break;
        case 6:
            dataBits = 1;
            break;
        case 7:
            dataBits = 2;
            break;
        case 8:
            dataBits = 3;
            break;
        default:
            dataBits = -1;
        }

        if (dataBits == -1)
        {
            OperationFutureHandler<Integer> future = ServiceUtil.getServiceContext().createOperationFuture();
            future.setException(new Exception("参数dataBits必须是【5、6、7、8】中的一个"));
            return future;
        }

        //1200,2400,4800,9600,19200,38400, 115200
        Object baudRateObj = param.get("baudRate");
        if (baudRateObj == null)
        {
            OperationFutureHandler<Integer> future = ServiceUtil.getServiceContext().createOperationFuture();
            future.setException(new Exception("缺少参数baudRate"));
            return future;
        }
        int baudRateValue;
        if (baudRateObj instanceof Integer)
        {
            baudRateValue = (Integer) baudRateObj;
        }
        else
        {
            try
            {
                baudRateValue = Integer.parseInt(baudRateObj.toString());
            }
            catch (Exception ex)
            {
                OperationFutureHandler<Integer> future = ServiceUtil.getServiceContext().createOperationFuture();
                future.setException(new Exception("参数baudRate必须是整数"));
                return future;
            }
        }
        int baudRate;
        // Each supported rate maps to its position in the list, so 19200 gives 4. A rate that is
        // not listed, such as 57600, maps to -1 and is rejected.
        switch (baudRateValue)
        {
        case 1200:
            baudRate = 0;
            break;
        case 2400:
            baudRate = 1;
            break;
        case 4800:
            baudRate = 2;
            break;
        case 9600:
            baudRate = 3;
            break;
        case 19200:
            baudRate = 4;
            break;
        case 38400:
            baudRate = 5;
            break;
        case 115200:
            baudRate = 6;
            break;
        default:
            baudRate = -1;
        }
        if (baudRate == -1)
        {
            OperationFutureHandler<Integer> future = ServiceUtil.getServiceContext().createOperationFuture();
            future.setException(new Exception("参数baudRate必须是【1200、2400、4800、9600、19200、38400、115200】中的一个"));
            return future;
        }

        //1 2
        Object stopBitsObj = param.get("stopBits");
        if (stopBitsObj == null)
        {
            OperationFutureHandler<Integer> future = ServiceUtil.getServiceContext().createOperationFuture();
            future.setException(new Exception("缺少参数stopBits"));
            return future;
        }
        int stopBitsValue;
        if (stopBitsObj instanceof Integer)
        {
            stopBitsValue = (Integer) stopBitsObj;
        }
        else
        {
            try
            {
                stopBitsValue = Integer.parseInt(stopBitsObj.toString());
            }
            catch (Exception ex)
            {
                OperationFutureHandler<Integer> future = ServiceUtil.getServiceContext().createOperationFuture();
                future.setException(new Exception("参数stopBits必须是整数"));
                return future;
            }
        }
        int stopBits;
        // One stop bit becomes code 0 and two stop bits become code 1. Anything else is rejected.
        switch (stopBitsValue)
        {
        case 1:
            stopBits = 0;
            break;
        case 2:
            stopBits = 1;
            break;
        default:
            stopBits = -1;
        }

        if (stopBits == -1)
        {
            OperationFutureHandler<Integer> future = ServiceUtil.getServiceContext().createOperationFuture();
            future.setException(new Exception("参数stopBits必须是【1、2】中的一个"));
            return future;
        }
        
        Object screenModeObj = param.get("screen_mode");
        if (screenModeObj == null)
        {
            OperationFutureHandler<Integer> future = ServiceUtil.getServiceContext().createOperationFuture();
            future.setException(new Exception("缺少参数screen_mode"));
            return future;
        }
        int screen_mode;
        if (screenModeObj instanceof Integer)
        {
            screen_mode = (Integer) screenModeObj;
        }
        else
        {
            try
            {
                screen_mode = Integer.parseInt(screenModeObj.toString());
            }
            catch (Exception ex)
            {
                OperationFutureHandler<Integer> future = ServiceUtil.getServiceContext().createOperationFuture();
                future.setException(new Exception("参数screen_mode必须是整数"));
                return future;
            }
        }
        // screen_mode accepts only 1 or 2 and, unlike the other values, is sent unchanged.
        if (screen_mode != 1 && screen_mode != 2)
        {
            OperationFutureHandler<Integer> future = ServiceUtil.getServiceContext().createOperationFuture();
            future.setException(new Exception("参数screen_mode必须是整数1或者2"));
            return future;
        }

        // PARITY_NONE(0),
        // PARITY_ODD(1),
        // PARITY_EVEN(2),
        // PARITY_MARK(3),
        // PARITY_SPACE(4);

        Object parityObj = param.get("parity");
        if (parityObj == null)
        {
            OperationFutureHandler<Integer> future = ServiceUtil.getServiceContext().createOperationFuture();
            future.setException(new Exception("缺少参数parity"));
            return future;
        }
        // Parity is matched by exact, case-sensitive name, so "parity_none" is rejected. The codes
        // 0 to 4 follow the order listed in the comment above.
        String parityName = parityObj.toString();
        int parity;
        if ("PARITY_NONE".equals(parityName))
        {
            parity = 0;
        }
        else if ("PARITY_ODD".equals(parityName))
        {
            parity = 1;
        }
        else if ("PARITY_EVEN".equals(parityName))
        {
            parity = 2;
        }
        else if ("PARITY_MARK".equals(parityName))
        {
            parity = 3;
        }
        else if ("PARITY_SPACE".equals(parityName))
        {
            parity = 4;
        }
        else
        {
            OperationFutureHandler<Integer> future = ServiceUtil.getServiceContext().createOperationFuture();
            future.setException(new Exception("参数parity必须是PARITY_NONE、PARITY_ODD、PARITY_EVEN、PARITY_MARK、PARITY_SPACE"));
            return future;
        }

        Object flowControlObj = param.get("flowControl");
        if (flowControlObj == null)
        {
            OperationFutureHandler<Integer> future = ServiceUtil.getServiceContext().createOperationFuture();
            future.setException(new Exception("缺少参数flowControl"));
            return future;
        }
        // Flow control names map to codes 0 to 3 in the order NONE, HARDWARE, XON, XOFF. Matching
        // is exact, like parity.
        String flowControlName = flowControlObj.toString();
        int flowControl;
        if ("NONE".equals(flowControlName))
        {
            flowControl = 0;
        }
        else if ("HARDWARE".equals(flowControlName))
        {
            flowControl = 1;
        }
        else if ("XON".equals(flowControlName))
        {
            flowControl = 2;
        }
        else if ("XOFF".equals(flowControlName))
        {
            flowControl = 3;
        }
        else
        {
            OperationFutureHandler<Integer> future = ServiceUtil.getServiceContext().createOperationFuture();
            future.setException(new Exception("参数flowControl必须是NONE、HARDWARE、XON、XOFF"));
            return future;
        }

        // All values are sent as decimal strings. The call waits up to 5000 ms for the helper.
        Map<String, String> paramMap = new LinkedHashMap<String, String>();
        String opName;
        String serviceName = "setSerialIfNeed";
        long timeoutMills = 5000L;
        paramMap.put("cameraId", equipment.getEquipmentNo());
        paramMap.put("ip", equipment.getIp());
        paramMap.put("uatIndex", String.valueOf(uatIndex));
        paramMap.put("baudRate", String.valueOf(baudRate));
        paramMap.put("dataBits", String.valueOf(dataBits));
        paramMap.put("parity", String.valueOf(parity));
        paramMap.put("stopBits", String.valueOf(stopBits));
        paramMap.put("flowControl", String.valueOf(flowControl));
        paramMap.put("screen_mode", String.valueOf(screen_mode));

        opName = "[" + equipment.getIp() + "]检查并设置串口操作";

        return ServiceUtil.getServiceContext().getLocalProcessTransport()
                .doRemoteService(ACTION_NAME, serviceName, paramMap, timeoutMills, opName);
    }

    /**
     * 开始视频播放
     * 参数：componentID 播放组件句柄
     */
    @Override
    public OperationFuture<Integer> play(Map<String, Object> param)
    {
        // Needs a componentID that is either a Long or text that Long.valueOf accepts, so "12345"
        // works and "12.5" is rejected with a failed future.
        if (param == null)
        {
            OperationFutureHandler<Integer> future = ServiceUtil.getServiceContext().createOperationFuture();
            future.setException(new Exception("缺少参数:componentID"));
            return future;
        }
        Object componentIdObj = param.get("componentID");
        if (componentIdObj == null)
        {
            OperationFutureHandler<Integer> future = ServiceUtil.getServiceContext().createOperationFuture();
            future.setException(new Exception("缺少参数:componentID"));
            return future;
        }
        long newHwnd;
        try
        {
            if (componentIdObj instanceof Long)
            {
                newHwnd = (Long) componentIdObj;
            }
            else
            {
                newHwnd = Long.valueOf(componentIdObj.toString());
            }
        }
        catch (Exception ex)
        {
            OperationFutureHandler<Integer> future = ServiceUtil.getServiceContext().createOperationFuture();
            future.setException(new Exception("错误参数:componentID:" + componentIdObj));
            return future;
        }

        // The handle is stored before the remote call, so later registrations carry it even if
        // playVisible fails.
        this.hwnd = newHwnd;

        Map<String, String> paramMap = new LinkedHashMap<String, String>();
        String opName;
        String serviceName = "playVisible";
        long timeoutMills = 3000L;
        paramMap.put("cameraId", equipment.getEquipmentNo());
        paramMap.put("ip", equipment.getIp());
        paramMap.put("componentID", String.valueOf(newHwnd));
        paramMap.put("reciveRegPlate", String.valueOf(this.isNeedRegPlate()));
        opName = "[" + equipment.getIp() + "]播放视频";
        return ServiceUtil.getServiceContext().getLocalProcessTransport()
                .doRemoteService(ACTION_NAME, serviceName, paramMap, timeoutMills, opName);
    }

    /**
     * True as soon as any of the equipment's channel numbers resolves to a pass channel. A null
     * channel list or no match gives false. Example: channels A and B, where only B is known,
     * checks A (false), then B (true), and stops.
     */
    public boolean isNeedRegPlate()
    {
        List<String> list = this.equipment.getChannelNos();
        boolean registered = false;
        if (list != null)
        {
            for (String channelNo : list)
            {
                registered = ServiceUtil.getServiceContext().getPassChannelManager().getPassChannel(channelNo) != null;
                if (registered)
                    break;
            }
        }
        return registered;
    }

    @Override
    public OperationFuture<Integer> stopPlay(Map<String, Object> param)//停止播放
    {
        // The handle is cleared first, whatever the remote result, so registrations stop sending
        // componentID from now on. The param map is not used.
        this.hwnd = null;

        Map<String, String> paramMap = new LinkedHashMap<String, String>();
        String opName;
        String serviceName = "stopPlay";
        long timeoutMills = 3000L;
        paramMap.put("cameraId", equipment.getEquipmentNo());
        paramMap.put("ip", equipment.getIp());

        opName = "[" + equipment.getIp() + "]停止播放";
        return ServiceUtil.getServiceContext().getLocalProcessTransport()
                .doRemoteService(ACTION_NAME, serviceName, paramMap, timeoutMills, opName);
    }

    @Override
    public OperationFuture<Integer> capture(Map<String, Object> param)
    {
        // Takes a snapshot on the work thread pool and returns the future at once. It resolves to
        // 1 when the camera returns no bytes, to 0 once the file is written, and fails on any
        // error, including a missing savePath, which fails before anything is submitted.
        final OperationFutureHandler<Integer> future = ServiceUtil.getServiceContext().createOperationFuture();
        if (param == null || param.get("savePath") == null)
        {
            future.setException(new Exception("缺少参数: savePath"));
            return future;
        }
        final String savePath = param.get("savePath").toString();
        ServiceUtil.getServiceContext().getWorkThreadPool().submit(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    byte[] data = ICECameraUtil.capture(equipment.getIp());
                    if (data == null || data.length == 0)
                    {
                        future.setResult(1);
                    }
                    else
                    {
                        try
                        {
                            File file = new File(savePath);
                            File parentFile = file.getParentFile();
                            // Missing parent directories are created. If creation fails, the
                            // problem shows up when the stream is opened and is passed to the
                            // future by the inner catch.
                            if (parentFile != null && !parentFile.exists())
                                parentFile.mkdirs();
                            FileOutputStream fts = new FileOutputStream(file);
                            // The stream is closed in finally, so a failed write does not leave
                            // the file handle open.
                            try
                            {
                                fts.write(data);
                            }
                            finally
                            {
                                fts.close();
                            }

                            future.setResult(0);
                        }
                        catch (Exception ex)
                        {
                            future.setException(ex);
                        }
                    }
                }
                catch (Throwable ex)
                {
                    future.setException(ex);
                }
            }
        });
        return future;
    }

    /**
     * This camera does not need a continuous stream, so callers may stop playback when it is not
     * shown.
     */
    @Override
    public boolean isNeedAlwaysPlaying()
    {
        return false;
    }

    @Override
    public Long getPlayingComponentID()
    {
        return this.hwnd;
    }

    /**
     * Working properly means the last connect pass succeeded within 6 s. Because isConnected is
     * called, a stale connection also clears the list caches here.
     */
    @Override
    public boolean isWorkingProperly()
    {
        return this.isConnected();
    }

    /**
     * Derives the state from the same 6 s connection window, so CONNECTED flips to DISCONNECTED
     * about 6 s after the last successful pass.
     */
    @Override
    public EquipmentState getEquipmentState()//摄像机状态
    {
        return this.isWorkingProperly() ? EquipmentState.CONNECTED : EquipmentState.DISCONNECTED;
    }

    @Override
    public boolean isSupportWhiteList()
    {
        return true;
    }

    @Override
    public boolean isSupportBlackList()
    {
        return true;
    }

    /**
     * Values of the op header that service() dispatches on, and the header name itself, which
     * outgoing requests also use.
     */
    private final static String op_plateCaptureData = "plateCaptureData";

    private final static String op_RS485RECEIVEDATA = "rs485resData";

    private final static String OP_PARAM_NAME = "op";

    /**
     * Sends the list change text as the body of an importPlateList request and returns the reply
     * body decoded as GBK, or "" when the reply is empty. The future fails when there is no open
     * connection, the send fails, the reply result is not "true", or no reply comes within 11
     * minutes.
     */
    private OperationFuture<String> downloadAllList(byte[] data)//发送黑白名单
    {
        final OperationFutureHandler<String> future = ServiceUtil.getServiceContext().createOperationFuture();
        try
        {
            TCPConnection conn = ServiceUtil.getServiceContext().getLocalProcessTransport().getProcessConnection();
            if (conn != null && conn.isConnected())
            {
                RequestSender sender = conn.createRequest();
                sender.setHeader("cameraId", equipment.getEquipmentNo());
                sender.setHeader("ip", equipment.getIp());
                sender.setHeader(OP_PARAM_NAME, "importPlateList");

                sender.setRequestActionName(ACTION_NAME);
                sender.setSendData(data);
                sender.setNeedEncrypt(false);
                // The base class logging still runs, and the future is failed in finally, so a
                // logging error cannot leave the caller waiting.
                sender.doRequest(new SendCallback0(equipment.getIp() + ": " + "下载黑白名单操作")
                {
                    @Override
                    public void onException(final Throwable exception)
                    {
                        try
                        {
                            super.onException(exception);
                        }
                        finally
                        {
                            future.setException(exception);
                        }
                    }
                }, new ReceiveCallback0(equipment.getIp() + ": " + "下载黑白名单操作", 11L * 60L * 1000L)
                {
                    @Override
                    protected void opSuccess(final Receiver receiver)//接受结果
                    {
                        if (receiver.getData() != null && receiver.getDataLength() > 0)
                        {
                            String text;
                            try
                            {
                                // GBK matches the encoding used for the upload text. The platform
                                // default charset is used only if the JVM lacks GBK.
                                text = new String(receiver.getData(), receiver.getDataOffset(), receiver.getDataLength(),
                                        "GBK");
                            }
                            catch (UnsupportedEncodingException e)
                            {
                                text = new String(receiver.getData(), receiver.getDataOffset(), receiver.getDataLength());
                            }
                            future.setResult(text);
                        }
                        else
                        {
                            future.setResult("");
                        }
                    }

                    @Override
                    protected void opError(Receiver receiver)
                    {
                        // A null receiver comes from ReceiveCallback0.onWaitTimeout, which means
                        // the 11 minute reply window passed.
                        if (receiver == null)
                            future.setException(new Exception("下载黑白名单操作超时!"));
                        else
                        {
                            String msg = receiver.getHeaderValue("msg");
                            if (msg == null)
                                msg = "";
                            String msg1 = receiver.getHeaderValue("msg1");
                            if (msg1 == null)
                                msg1 = "";
                            future.setException(new Exception("下载黑白名异常! " + msg + msg1));

                        }
                    }
                });
            }
            else
            {
                future.setException(new Exception("未连接!"));
            }

        }
        catch (Exception ex)
        {
            future.setException(ex);
        }
        return future;
    }

    /**
     * Asks the helper for the camera's stored plates with op getPlateList and returns the reply
     * body as GBK text. Each param entry becomes an extra header through its value's toString. The
     * sync passes null, so it sends none. The reply is awaited for 30 s.
     */
    private OperationFuture<String> queryAllList(final Map<String, Object> param)//查询黑白名单
    {
        final OperationFutureHandler<String> future = ServiceUtil.getServiceContext().createOperationFuture();
        try
        {
            TCPConnection conn = ServiceUtil.getServiceContext().getLocalProcessTransport().getProcessConnection();
            if (conn != null && conn.isConnected())
            {
                RequestSender sender = conn.createRequest();
                sender.setHeader("cameraId", equipment.getEquipmentNo());
                sender.setHeader("ip", equipment.getIp());
                sender.setHeader(OP_PARAM_NAME, "getPlateList");

                sender.setRequestActionName(ACTION_NAME);
                if (param != null && !param.isEmpty())
                {
                    for (Map.Entry<String, Object> entry : param.entrySet())
                        sender.setHeader(entry.getKey(), entry.getValue().toString());
                }
                sender.setNeedEncrypt(false);
                sender.doRequest(new SendCallback0(equipment.getIp() + ": " + "查询黑白名单操作")
                {
                    @Override
                    public void onException(final Throwable exception)
                    {
                        try
                        {
                            super.onException(exception);
                        }
                        finally
                        {
                            future.setException(exception);
                        }
                    }
                }, new ReceiveCallback0(equipment.getIp() + ": " + "查询黑白名单操作", 30L * 1000L)
                {
                    @Override
                    protected void opSuccess(final Receiver receiver)//拿到车牌全集
                    {
                        if (receiver.getData() != null && receiver.getDataLength() > 0)
                        {
                            String text;
                            try
                            {
                                text = new String(receiver.getData(), receiver.getDataOffset(), receiver.getDataLength(),
                                        "GBK");
                            }
                            catch (UnsupportedEncodingException e)
                            {
                                text = new String(receiver.getData(), receiver.getDataOffset(), receiver.getDataLength());
                            }
                            future.setResult(text);
                        }
                        else
                        {
                            future.setResult("");
                        }
                    }

                    @Override
                    protected void opError(Receiver receiver)
                    {
                        String errMsg = (receiver == null) ? null : receiver.getHeaderValue("msg");
                        String errMsg1 = (receiver == null) ? null : receiver.getHeaderValue("msg1");
                        if (errMsg == null)
                            errMsg = "";
                        if (errMsg1 == null)
                            errMsg1 = "";

                        future.setException(new Exception("查询黑白名单操作失败!" + errMsg + " " + errMsg1));

                    }
                });
            }
            else
            {
                // Throwing here lands in the catch below, so a missing connection fails the future
                // just as it does in downloadAllList.
                throw new Exception("未连接!");
            }
        }
        catch (Exception ex)
        {
            future.setException(ex);
        }
        return future;
    }

    /**
     * 下载所有的车牌记录 ，包含查询camera中所有的已存车牌信息 
     * @param whiteList
     * @param blackList
     * @param callback 回调实例
     * @throws Exception
     */
    @Override
    public void downlodAllWhiteBlackList(Collection<PlateEntry> whiteList, Collection<PlateEntry> blackList,
            ImportPlateCallback callback) throws Exception//执行下载
    {
        // Public entry: a full sync that uploads changes and then runs one check-only pass.
        downlodAllWhiteBlackList(whiteList, blackList, callback, false);
    }

    /**
     * setList ends every record with '$', so this count equals the number of records in a builder.
     * For example "P1$P2$" gives 2, and an empty builder gives 0.
     */
    private int getHanleStringCount(StringBuilder s)//统计字符串中 '$' 的个数
    {
        if (s == null || s.length() == 0)
            return 0;
        int count = 0;
        char dollar = '$';
        for (int i = 0; i < s.length(); i++)
        {
            if (s.charAt(i) == dollar)
                count++;
        }
        return count;
    }

    /**
     * 下载所有的车牌记录
     * @param whiteList
     * @param blackList
     * @param callback
     * @param onlyCheck
     * @throws Exception
     */
    private void downlodAllWhiteBlackList(Collection<PlateEntry> whiteList, Collection<PlateEntry> blackList,
            ImportPlateCallback callback, boolean onlyCheck) throws Exception
    {
        // Sync flow: report the check, make sure the camera is connected, get the camera's lists
        // (cached or queried), compare them with the wanted lists, and report the counts. Unless
        // onlyCheck is set, upload the changes or clear the camera when nothing is wanted, report
        // per-plate results, and then run one check-only pass. Any exception is reported to the
        // callback and rethrown.
        try
        {
            if (callback != null)
                callback.onCheck(equipment.getEquipmentNo(), onlyCheck);
            // A disconnected camera fails the whole sync at once. isConnected also drops the stale
            // caches.
            if (!this.isConnected()) //是否已经连接到Service
                throw new Exception("设备" + this.equipment.getName() + "未连接!");

            // The monitor on downloadLocak runs one sync at a time per camera. Java monitors are
            // reentrant, so the check-only call made inside this block can enter it again.
            synchronized (downloadLocak)//不能同时进行
            {
                // The camera writes dates as yyyy/MM/dd and the application uses yyyy-MM-dd. New
                // formatter instances are made for each call because SimpleDateFormat keeps
                // mutable state.
                SimpleDateFormat df1 = new SimpleDateFormat("yyyy-MM-dd");
                SimpleDateFormat df2 = new SimpleDateFormat("yyyy/MM/dd");
                Collection<PlateEntry> whiteList001 = this.whiteList;
                Collection<PlateEntry> blackList001 = this.blackList;
                // The camera is queried only when either cache is missing. Otherwise the lists
                // from the last query are reused.
                if (whiteList001 == null || blackList001 == null)
                {
                    //先查询摄像机，取出所有的名单列表
                    if (callback != null)
                        callback.onQueryAll(equipment.getEquipmentNo());//回调一下  说该设备开始
                    OperationFuture<String> queryFuture = this.queryAllList(null);//发送请求查询所有的 白名单 黑名单
                    // The 31 s wait sits just past the 30 s reply window in queryAllList. A null
                    // text is treated as a timeout.
                    String queryText = queryFuture.get(31, TimeUnit.SECONDS);//拿到查询结果
                    if (queryText == null)
                        throw new Exception("查询黑白名单记录超时!");

                    whiteList001 = new LinkedList<PlateEntry>();
                    blackList001 = new LinkedList<PlateEntry>();

                    queryText = queryText.trim();
                    if (queryText.length() > 0)//有车牌
                    {
                        // The query text holds the white list, then a comma, then the black list.
                        // Each list is made of '$'-separated records of plate-begin-end. Example:
                        // "P1-b1-e1$P2-b2-e2,P3-b3-e3" puts P1 and P2 in the white list and P3 in
                        // the black list. Parts after the second comma are ignored.
                        String[] lines = queryText.split(",");
                        for (int listIndex = 0; listIndex < lines.length; listIndex++)//0 白名单  1黑名单
                        {
                            String line = lines[listIndex].trim();
                            if (line.length() > 0)
                            {
                                String[] plates = line.split("\\$");
                                for (String items : plates)//一个个车牌来 名字-开始时间-结束时间
                                {
                                    items = items.trim();
                                    if (items.length() == 0)
                                        continue;
                                    String[] dataItems = items.split("-");
                                    // A record with fewer than three fields, an empty plate or an
                                    // empty begin date is skipped. An empty or badly formed end
                                    // date fails to parse and is skipped by the catch below.
                                    if (dataItems.length < 3)
                                        continue;
                                    String plate = dataItems[0].trim();
                                    String date1 = dataItems[1].trim();
                                    String date2 = dataItems[2].trim();
                                    if (plate.length() <= 0 || date1.length() <= 0)
                                        continue;
                                    try
                                    {
                                        // Both dates are converted from the camera format to the
                                        // application format, so they compare against the wanted
                                        // entries in the same form.
                                        PlateEntry entry = new PlateEntry(plate, df1.format(df2.parse(date1)),
                                                df1.format(df2.parse(date2)));
                                        if (listIndex == 0)
                                            whiteList001.add(entry);
                                        else if (listIndex == 1)
                                            blackList001.add(entry);
                                    }
                                    catch (Exception e)
                                    {
                                        continue;
                                    }
                                }
                            }
                        }
                    }

                    // The caches are set only after the whole reply has been parsed, so a failure
                    // part way leaves them null and forces a new query next time.
                    this.whiteList = whiteList001;
                    this.blackList = blackList001;
                }

                // Reports the camera's white and black counts, then the wanted counts, with 0 for
                // a wanted list that is null.
                if (callback != null)//更新车牌状态
                    callback
                            .onQueryAllFinish(this.equipment.getEquipmentNo(), whiteList001.size(), blackList001.size(),
                                    whiteList == null ? 0 : whiteList.size(), blackList == null ? 0 : blackList.size());
                // Dashes are removed from wanted plate numbers because '-' separates the fields of
                // a record. This changes the caller's PlateEntry objects in place. replaceAll
                // takes a regex, but a lone '-' has no special meaning there.
                String invalp = "-";
                String rinval = "";

                HashMap<String, PlateEntry> whiteList001Map = new HashMap<String, PlateEntry>();
                HashMap<String, PlateEntry> blackList001Map = new HashMap<String, PlateEntry>();

                // Keyed by plate, so if the camera holds the same plate twice, only the last entry
                // is kept.
                for (PlateEntry e : whiteList001)
                {
                    whiteList001Map.put(e.getPlate(), e);
                }
                for (PlateEntry e : blackList001)
                {
                    blackList001Map.put(e.getPlate(), e);
                }

                HashMap<String, PlateEntry> whiteList002Map = new HashMap<String, PlateEntry>();
                {
                    if (whiteList != null)
                    {
                        for (PlateEntry e : whiteList)
                        {
                            if (e.getPlate() != null && e.getPlate().indexOf(invalp) >= 0)
                                e.setPlate(e.getPlate().replaceAll(invalp, rinval));
                            whiteList002Map.put(e.getPlate(), e);
                        }
                    }
                }
                HashMap<String, PlateEntry> blackList002Map = new HashMap<String, PlateEntry>();
                {
                    if (blackList != null)
                    {
                        for (PlateEntry e : blackList)
                        {
                            if (e.getPlate() != null && e.getPlate().indexOf(invalp) >= 0)
                                e.setPlate(e.getPlate().replaceAll(invalp, rinval));
                            blackList002Map.put(e.getPlate(), e);
                        }
                    }
                }

                StringBuilder insertW = new StringBuilder();
                StringBuilder updateW = new StringBuilder();
                StringBuilder deleteW = new StringBuilder();

                StringBuilder insertB = new StringBuilder();
                StringBuilder updateB = new StringBuilder();
                StringBuilder deleteB = new StringBuilder();

                List<PlateEntry> simpleList1 = new LinkedList<PlateEntry>();
                List<PlateEntry> simpleList2 = new LinkedList<PlateEntry>();

                // setList removes every matched plate from the camera map it is given, so the maps
                // built from whiteList001 and blackList001 are used up here and must not be reused
                // after this call.
                setList(insertW, updateW, deleteW, whiteList001Map, whiteList002Map, simpleList1);
                setList(insertB, updateB, deleteB, blackList001Map, blackList002Map, simpleList2);
                // When nothing needs inserting, updating or deleting, only the unchanged counts
                // are reported. No upload happens and the caches are kept for the next check.
                if (insertW.length() == 0 && updateW.length() == 0 && deleteW.length() == 0 && insertB.length() == 0
                        && updateB.length() == 0 && deleteB.length() == 0)//都为空
                {
                    if (callback != null)
                        callback.onCheckReusult(equipment.getEquipmentNo(), 0, 0, 0, simpleList1.size(), 0, 0, 0,
                                simpleList2.size(), onlyCheck);
                }
                else//有数据变化
                {
                    if (callback != null)//先统计下字符串里面'$'的个数 再返回结果给监听者
                        callback.onCheckReusult(equipment.getEquipmentNo(), //
                                getHanleStringCount(insertW),//
                                getHanleStringCount(updateW),//
                                getHanleStringCount(deleteW),//
                                simpleList1.size(),
                                getHanleStringCount(insertB),//
                                getHanleStringCount(updateB),//
                                getHanleStringCount(deleteB),//
                                simpleList2.size(),//
                                onlyCheck);
                    // A check-only pass stops after reporting the counts, leaving the camera and
                    // the caches untouched.
                    if (onlyCheck)
                        return;
                    if (ServiceLog.getLog().isInfoEnabled())
                        ServiceLog.getLog().info(this.equipment.getIp() + ": " + "发现车牌需要同步，准备下载最新的车牌信息! ");

                    if (callback != null)
                        callback.onStartDownlod(equipment.getEquipmentNo());

                    boolean needRecheck = false;
                    try
                    {
                        // If either wanted list has entries, the changes are uploaded. If both
                        // wanted lists are empty or null, the camera's lists are cleared instead.
                        if ((whiteList != null && !whiteList.isEmpty())
                                || (blackList != null && !blackList.isEmpty()))//车牌记录集合不为空
                        {
                            StringBuilder sendText = new StringBuilder();
                            // Upload format: insert, update and delete for white, separated by
                            // commas, then ';', then the same three for black. Example: a wanted
                            // white P1 that is new, and a camera white P2 that is not wanted, give
                            // "P1-b-e$,,P2$;,,".
                            sendText.append(insertW).append(',').append(updateW).append(',').append(deleteW)
                                    .append(';');
                            sendText.append(insertB).append(',').append(updateB).append(',').append(deleteB);
                            byte[] sendData = sendText.toString().getBytes("GBK");

                            // The 10 minute wait is shorter than the 11 minute reply window, so a
                            // lost reply surfaces here as a null result and an exception.
                            String downloadResult = downloadAllList(sendData).get(10, TimeUnit.MINUTES);
                            if (downloadResult == null)
                                throw new Exception(equipment.getIp() + ": " + "下载黑白名单超时!");
                            if (ServiceLog.getLog().isInfoEnabled())
                                ServiceLog.getLog()
                                        .info(this.equipment.getIp() + ": " + "下载黑白名单操作完成!");
                            LinkedList<PlateEntry> whiteSuccess = new LinkedList<PlateEntry>();
                            LinkedList<PlateEntry> whiteFaild = new LinkedList<PlateEntry>();
                            LinkedList<PlateEntry> blackSuccess = new LinkedList<PlateEntry>();
                            LinkedList<PlateEntry> blackFaild = new LinkedList<PlateEntry>();
                            if (downloadResult.length() > 0)
                            {
                                // Result format: success part ';' failure part, each split by ','
                                // into a white group and a black group of '$'-separated plates.
                                // Example: "P1$,;P4$," marks white P1 as a success and white P4 as
                                // a failure. Plates not in the wanted maps, such as deleted ones,
                                // are ignored.
                                String[] results = downloadResult.split(";");
                                for (int listIndex = 0; listIndex < results.length; listIndex++)
                                {
                                    if (results[listIndex].length() > 0)
                                    {
                                        String[] groups = results[listIndex].split(",");
                                        for (int groupIndex = 0; groupIndex < groups.length; groupIndex++)
                                        {
                                            if (groups[groupIndex].length() > 0)
                                            {
                                                for (String plateNo : groups[groupIndex].split("\\$"))
                                                {
                                                    if (plateNo.length() > 0)
                                                    {
                                                        if (listIndex == 0 && groupIndex == 0)
                                                        {
                                                            PlateEntry th = whiteList002Map.get(plateNo);
                                                            if (th != null)
                                                                whiteSuccess.add(th);
                                                        }
                                                        else if (listIndex == 1 && groupIndex == 0)
                                                        {
                                                            PlateEntry th = whiteList002Map.get(plateNo);
                                                            if (th != null)
                                                                whiteFaild.add(th);
                                                        }
                                                        else if (listIndex == 0 && groupIndex == 1)
                                                        {
                                                            PlateEntry th = blackList002Map.get(plateNo);
                                                            if (th != null)
                                                                blackSuccess.add(th);
                                                        }
                                                        else if (listIndex == 1 && groupIndex == 1)
                                                        {
                                                            PlateEntry th = blackList002Map.get(plateNo);
                                                            if (th != null)
                                                                blackFaild.add(th);
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            if (ServiceLog.getLog().isInfoEnabled())
                            {
                                String ip = this.equipment.getIp();
                                ServiceLog.getLog().info(ip + ": " + "通道白名单总车牌数: " + whiteList002Map.size());
                                ServiceLog.getLog().info(ip + ": " + "白名单相机已存在数: " + simpleList1.size());
                                ServiceLog.getLog().info(ip + ": " + "白名单本次成功数: " + whiteSuccess.size() + " " + whiteSuccess);
                                ServiceLog.getLog().info(ip + ": " + "白名单本次失败数: " + whiteFaild.size() + " " + whiteFaild);
                                ServiceLog.getLog().info(ip + ": " + "通道黑名单总车牌数: " + blackList002Map.size());
                                ServiceLog.getLog().info(ip + ": " + "黑名单相机已存在数: " + simpleList2.size());
                                ServiceLog.getLog().info(ip + ": " + "黑名单本次成功数: " + blackSuccess.size() + " " + blackSuccess);
                                ServiceLog.getLog().info(ip + ": " + "黑名单本次失败数: " + blackFaild.size() + " " + blackFaild);
                            }
                            if (callback != null)
                                callback.onFinishDownlod(this.equipment.getEquipmentNo(), whiteList002Map.values(),
                                        blackList002Map.values(), whiteSuccess, whiteFaild, blackSuccess, blackFaild);
                            // The follow-up check runs only when no plate failed, so failures are
                            // reported once and not checked again.
                            if (whiteFaild.size() == 0 && blackFaild.size() == 0)
                                needRecheck = true;
                        }
                        else
                        //下载列表为空, 清空所有黑白名单
                        {
                            // Code 2 is passed to clearBlackOrWhiteList. The helper has 60 s and
                            // the wait is 61 s. A null result counts as a timeout and any non-zero
                            // result as a failure.
                            Integer clearResult = clearBlackOrWhiteList(2).get(61, TimeUnit.SECONDS);
                            if (clearResult == null)
                                throw new Exception(equipment.getIp() + ": " + "清空黑白名单超时!");
                            else if (clearResult != 0)
                                throw new Exception(equipment.getIp() + ": " + "清空黑白名单失败!");

                            ServiceLog.getLog().info(equipment.getIp() + ": " + "黑白名单已被清空");
                            if (callback != null)
                            {
                                final List<PlateEntry> emptyList = new LinkedList<PlateEntry>();
                                final Collection<PlateEntry> wcl = whiteList002Map.values();
                                final Collection<PlateEntry> bcl = blackList002Map.values();
                                // After a clear, the callback receives the camera's former white
                                // and black entries in the success positions, with empty failure
                                // lists.
                                callback.onFinishDownlod(equipment.getEquipmentNo(), wcl, bcl, whiteList001, emptyList,
                                        blackList001, emptyList);
                            }
                            needRecheck = true;
                        }
                    }
                    finally
                    {
                        // Both caches are cleared whatever the outcome, because the camera's
                        // contents may have changed. The next sync, including the check below,
                        // queries the camera again.
                        this.whiteList = null;
                        this.blackList = null;
                    }
                    // The follow-up call passes true for onlyCheck, so it re-reads the camera and
                    // only reports. A sync therefore runs at most one extra pass.
                    if (!onlyCheck && needRecheck)
                        downlodAllWhiteBlackList(whiteList, blackList, callback, true);
                }
            }
        }
        catch (Exception ex)
        {
            // The callback hears about every failure, including a missing connection, before the
            // exception reaches the caller.
            if (callback != null)
                callback.onDownlodException(equipment.getEquipmentNo(), ex);
            throw ex;
        }
    }

    /**
     * Compares wanted entries (newMap) with the camera's entries (oldMap) by plate. A plate the
     * camera lacks becomes an insert record "plate-begin-end$" with dates in yyyy/MM/dd. A plate
     * whose entry is not equal becomes an update record. An equal entry goes to simpleList. Plates
     * left in oldMap become delete records "plate$". Example: wanted P1 and P2, camera P2 (equal)
     * and P3, give an insert for P1, P2 in simpleList and a delete "P3$".
     */
    private void setList(StringBuilder insert, StringBuilder update, StringBuilder delete,
            HashMap<String, PlateEntry> oldMap, HashMap<String, PlateEntry> newMap, List<PlateEntry> simpleList)
            throws Exception
    {
        char sep = '-';
        char recordSep = '$';
        SimpleDateFormat df1 = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat df2 = new SimpleDateFormat("yyyy/MM/dd");
        for (Map.Entry<String, PlateEntry> newEntry : newMap.entrySet())
        {
            // Removing the match from oldMap is what leaves only the camera plates that are no
            // longer wanted.
            PlateEntry oldEntry = oldMap.remove(newEntry.getValue().getPlate());
            if (oldEntry == null)
            {
                // A wanted date that does not parse as yyyy-MM-dd throws, and the whole sync fails
                // before anything is uploaded.
                insert.append(newEntry.getValue().getPlate()).append(sep)
                        .append(df2.format(df1.parse(newEntry.getValue().getBeginDate()))).append(sep)
                        .append(df2.format(df1.parse(newEntry.getValue().getEndDate()))).append(recordSep);
            }
            else if (!newEntry.getValue().equals(oldEntry))
            {
                update.append(newEntry.getValue().getPlate()).append(sep)
                        .append(df2.format(df1.parse(newEntry.getValue().getBeginDate()))).append(sep)
                        .append(df2.format(df1.parse(newEntry.getValue().getEndDate()))).append(recordSep);
            }
            else
            {
                simpleList.add(newEntry.getValue());
            }

        }
        if (!oldMap.isEmpty())
        {
            for (Map.Entry<String, PlateEntry> newEntry : oldMap.entrySet())
            {
                delete.append(newEntry.getValue().getPlate()).append(recordSep);
            }
        }
    }

    /**
     * Fire-and-forget send: no reply handler and no wait time.
     */
    @Override
    public OperationFuture<Integer> sendNoResponseRS485Data(final int portIndex, final byte[] data)
    {
        return this.sendRS485Data(portIndex, data, null, 0L);
    }

    /**
     * Same as above, but waitMills is passed through to the port queue together with the data.
     */
    @Override
    public OperationFuture<Integer> sendNoResponseRS485Data(int portIndex, byte[] data, long waitMills)
    {
        return this.sendRS485Data(portIndex, data, null, waitMills);
    }

    @Override
    public <R> OperationFuture<R> sendHaveResponseRS485Data(int portIndex, byte[] data, ReceiveDataHandler<R> handler)
    {
        // A handler is required for a send that expects a reply. A null handler gives a failed
        // future without touching the port.
        OperationFutureHandler<R> f = ServiceUtil.getServiceContext().createOperationFuture();
        if (handler == null)
        {
            f.setException(new NullPointerException("ReceiveDataHandler 不能为空"));
            return f;
        }
        return this.sendRS485Data(portIndex, data, handler, 0L);
    }

    /**
     * Common send path. Empty data fails at once. Otherwise the port's handler is looked up or
     * created, and the data, reply handler, future and wait time are passed to sendToQueue, and
     * the same future is returned. If no started handler is available, the message tells a stopped
     * driver apart from a thread that could not be started.
     */
    private <R> OperationFuture<R> sendRS485Data(final int portIndex, final byte[] data, //
            final ReceiveDataHandler<R> handler, final long waitMills)
    {
        OperationFutureHandler<R> f = ServiceUtil.getServiceContext().createOperationFuture();
        if (data == null || data.length == 0)
        {
            f.setException(new RuntimeException("发送数据为空!"));
            return f;
        }
        // An index outside 0 or 1 also gives null here and is reported as a failed thread start.
        RS485ThreadHandler shandler = this.getRS485ThreadHandler(portIndex);
        if (shandler == null || !shandler.isStarted())
        {
            if (this.stopped)
                f.setException(new IllegalStateException("驱动已经停止!"));
            else
                f.setException(new IllegalStateException("初始化发送串口线程失败!"));
            return f;
        }
        shandler.sendToQueue(data, handler, f, waitMills);
        return f;
    }

    /**
     * Handles requests pushed by the helper process. plateCaptureData builds and raises a
     * CameraEvent, and rs485resData passes received bytes to the matching port handler. Requests
     * with any other op, or with no op, are ignored.
     */
    @Override
    public void service(Receiver request) throws Exception//相应异步响应之后 走到这里
    {
        String op = request.getHeaderValue(OP_PARAM_NAME);
        if (op_plateCaptureData.equals(op))//车牌识别回调
        {
            String plateNumber = request.getHeaderValue("plateNumber");
            String plateColor = request.getHeaderValue("plateColor");
            String vehicleColor = request.getHeaderValue("vehicleColor");
            String savePath = request.getHeaderValue("savePath");
            String smallSavePath = request.getHeaderValue("smallSavePath");
            String carLogo = request.getHeaderValue("carLogo");
            String carSpeed = request.getHeaderValue("carSpeed");
            String carType = request.getHeaderValue("carType");
            String carTypeName = request.getHeaderValue("carTypeName");
            String plateConfidence = request.getHeaderValue("plateConfidence");
            String plateType = request.getHeaderValue("plateType");
            String plateTypeName = request.getHeaderValue("plateTypeName");
            String plateJudge = request.getHeaderValue("plateJudge");
            String plateJudgeName = request.getHeaderValue("plateJudgeName");
            String dir = request.getHeaderValue("dir");
            String dirName = request.getHeaderValue("dirName");

            // A capture without a plate number raises no event. Numeric headers are parsed
            // leniently: if one is absent, empty or not parseable, that field of the event is
            // simply left unset.
            if (plateNumber != null)
            {
                CameraEvent event = new CameraEvent(equipment, plateNumber, plateColor, savePath);//新建记录信息

                event.setCarLogo(carLogo);

                if (carSpeed != null && carSpeed.length() > 0)
                {
                    try
                    {
                        event.setCarSpeed(Integer.valueOf(carSpeed));
                    }
                    catch (Exception ex)
                    {
                    }
                }

                if (carType != null && carType.length() > 0)
                {
                    try
                    {
                        event.setCarType(Integer.valueOf(carType));
                    }
                    catch (Exception ex)
                    {
                    }
                }
                event.setCarTypeDes(carTypeName);

                if (dir != null && dir.length() > 0)
                {
                    try
                    {
                        event.setDir(Integer.valueOf(dir));
                    }
                    catch (Exception ex)
                    {
                    }
                }
                event.setDirDes(dirName);

                if (plateConfidence != null && plateConfidence.length() > 0)
                {
                    try
                    {
                        event.setPlateConfidence(Float.valueOf(plateConfidence));
                    }
                    catch (Exception ex)
                    {
                    }
                }
                if (plateJudge != null && plateJudge.length() > 0)
                {
                    try
                    {
                        event.setPlateJudge(Integer.valueOf(plateJudge));
                    }
                    catch (Exception ex)
                    {
                    }
                }
                event.setPlateJudgeDes(plateJudgeName);

                event.setPlateSmallPath(smallSavePath);
                if (plateType != null && plateType.length() > 0)
                {
                    try
                    {
                        event.setPlateType(Integer.valueOf(plateType));
                    }
                    catch (Exception ex)
                    {
                    }
                }
                event.setPlateTypeDes(plateTypeName);

                event.setVehicleColor(vehicleColor);

                // The event is passed to the listener manager with the equipment it came from.
                ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(event);//发送消息
            }
        }
        else if (op_RS485RECEIVEDATA.equals(op))
        {
            // The bytes are ignored if the port header is missing or unparseable, is not 0 or 1,
            // or names a port with no started handler. Handlers are never created here, so data
            // for a port that has not sent anything yet is dropped.
            String _uatIndex = request.getHeaderValue("uatIndex");
            if (_uatIndex == null || _uatIndex.length() <= 0)
                return;
            int uatIndex;
            try
            {
                uatIndex = Integer.parseInt(_uatIndex);
            }
            catch (Exception ex)
            {
                uatIndex = -1;
            }
            if (uatIndex < 0 || uatIndex >= rs485ThreadHandlers.length)
                return;
            RS485ThreadHandler rs485ThreadHandler = this.rs485ThreadHandlers[uatIndex];
            if (rs485ThreadHandler == null || !rs485ThreadHandler.isStarted())
                return;
            byte[] data = request.getData();
            int dataOffset = request.getDataOffset();
            int datalen = request.getDataLength();
            if (data != null && datalen > 0)
                rs485ThreadHandler.handleRecevie(data, dataOffset, datalen);
        }
    }

    /**
     * Lock object that serialises list syncs on this camera. It is used only by
     * downlodAllWhiteBlackList.
     */
    private Object downloadLocak = new Object();

    /**
     * Asks the helper to clear the camera lists selected by hv, which is sent as-is. The remote
     * timeout is 60000 ms. The sync passes 2.
     */
    private OperationFuture<Integer> clearBlackOrWhiteList(int hv)
    {
        Map<String, String> paramMap = new LinkedHashMap<String, String>();
        String opName = "[" + equipment.getIp() + "]清空黑白名单";
        String serviceName = "clearBlackOrWhiteList";
        long timeoutMills = 1 * 60 * 1000L;
        paramMap.put("cameraId", equipment.getEquipmentNo());
        paramMap.put("ip", equipment.getIp());
        paramMap.put("hv", String.valueOf(hv));

        return ServiceUtil.getServiceContext().getLocalProcessTransport()
                .doRemoteService(ACTION_NAME, serviceName, paramMap, timeoutMills, opName);
    }
    
    /**
     * Asks the helper to run plate recognition now instead of waiting for a vehicle trigger. The
     * timeout is 3000 ms.
     */
    @Override
    public OperationFuture<Integer> triggerRegPlate()
    {
        Map<String, String> paramMap = new LinkedHashMap<String, String>();
        
        String opName = "[" + equipment.getIp() + "]触发软识别";
        String serviceName = "triggerRegPlate";
        long timeoutMills = 3000L;
        
        paramMap.put("cameraId", equipment.getEquipmentNo());
        paramMap.put("ip", equipment.getIp());
        
        return ServiceUtil.getServiceContext().getLocalProcessTransport()
                .doRemoteService(ACTION_NAME, serviceName, paramMap, timeoutMills, opName);
    }
    
    /**
     * Raises the barrier through the helper's openGate service. The timeout is 3000 ms.
     */
    @Override
    public OperationFuture<Integer> doRaisePoleAction()//开闸
    {
        Map<String, String> paramMap = new LinkedHashMap<String, String>();
        
        String opName = "[" + equipment.getIp() + "]开闸";
        String serviceName = "openGate";
        long timeoutMills = 3000L;
        
        paramMap.put("cameraId", equipment.getEquipmentNo());
        paramMap.put("ip", equipment.getIp());
        
        return ServiceUtil.getServiceContext().getLocalProcessTransport()
                .doRemoteService(ACTION_NAME, serviceName, paramMap, timeoutMills, opName);
    }
    
    
    /**
     * Only logs the outcome of a send: a warning on failure, a debug line on success. List
     * requests subclass it so that a send failure also fails their future.
     */
    private static class SendCallback0 implements SendCallback//写入数据完毕 相当于监听
    {
        String opName;

        SendCallback0(String opName)
        {
            this.opName = opName;
        }

        @Override
        public void onException(Throwable exception)
        {
            ServiceLog.getLog().warn(opName + " 命令发送失败!" + exception.getMessage());
        }

        @Override
        public void onCompleted()
        {
            if (ServiceLog.getLog().isDebugEnabled())
                ServiceLog.getLog().debug(opName + " 命令发送成功!");
        }
    }

    /**
     * Base reply handler. A result header of "true" calls opSuccess. Any other value calls opError
     * with the reply and logs a warning only for "error" or "false". A timeout logs a warning and
     * calls opError(null). Subclasses override the two hooks to settle their futures.
     */
    private static class ReceiveCallback0 implements ReceiveCallback
    {
        String opName;

        long timeoutMills;

        ReceiveCallback0(String opName, long timeoutMills)
        {
            this.opName = opName;
            this.timeoutMills = timeoutMills;
        }

        /**
         * Passes null to opError, so subclasses can tell a timeout from an error reply.
         */
        public void onWaitTimeout() throws Exception
        {
            ServiceLog.getLog().warn(opName + " 超时!");
            opError(null);
        }

        @Override
        public long getWaitTimeoutMills()
        {
            // Returns the reply window given at construction: 11 minutes for uploads and 30 s for
            // queries.
            return timeoutMills;
        }

        protected void opSuccess(Receiver receiver)//模板方法
        {
        }

        protected void opError(Receiver receiver)//模板方法  执行 等待超时或者操作错误
        {
        }

        public void doReceiver(Receiver receiver, int sendId) throws Exception//收到响应
        {
            String resultValue = receiver.getHeaderValue("result");
            if ("true".equals(resultValue))
            {
                if (ServiceLog.getLog().isDebugEnabled())
                    ServiceLog.getLog().debug(opName + " 操作成功!");
                opSuccess(receiver);
            }
            else
            {
                if ("error".equals(resultValue) || "false".equals(resultValue))
                {
                    StringBuilder errorBuilder = new StringBuilder();
                    errorBuilder.append(opName + " 操作失败! ");
                    String msg = receiver.getHeaderValue("msg");
                    if (msg != null)
                        errorBuilder.append(' ').append(msg);
                    String msg1 = receiver.getHeaderValue("msg1");
                    if (msg1 != null)
                        errorBuilder.append(' ').append(msg1);
                    ServiceLog.getLog().warn(errorBuilder.toString());
                }
                opError(receiver);
            }
        }
    }

    /**
     * Lowering the barrier is not supported, as isSupportDownPole says. It returns a future that
     * already holds 1 and sends nothing.
     */
    @Override
    public OperationFuture<Integer> doDownPoleAction()
    {
        OperationFutureHandler<Integer> f = ServiceUtil.getServiceContext().createOperationFuture();
        f.setResult(1);
        return f;
    }

    /**
     * Stopping the barrier is not supported either. It returns an already completed future holding
     * 1.
     */
    @Override
    public OperationFuture<Integer> doStopPoleAction()
    {
        OperationFutureHandler<Integer> f = ServiceUtil.getServiceContext().createOperationFuture();
        f.setResult(1);
        return f;
    }

    @Override
    public boolean isSupportStopPole()
    {
        return false;
    }

    @Override
    public boolean isSupportDownPole()
    {
        return false;
    }

    /**
     * The barrier state reported by callers is not stored or used by this camera.
     */
    @Override
    public void setPoleSate(EquipmentState state)
    {
        
    }

    /**
     * No input I/O values are available, so callers receive null rather than an array.
     */
    public int[] getLatestInputIoValues()
    {
        return null;
    }
    
}
