/*
 * Drives the same display protocol as its parent class over RS485, sending through the parent
 * camera's UART action rather than its own connection. Each doRunJob first makes sure the serial
 * port has been set up once (9600 baud, 8 data bits, no parity, 1 stop bit), waiting up to 8
 * seconds. It records the UART index it used and only then delegates to the parent job. Config
 * changes run on the worker pool: a changed UART index forces the port to be set up again and
 * clears ad, while any other change reapplies the screen count and ad. send frames each packet,
 * sends it without expecting a reply, and passes the outcome to the entry's handler.
 */
package com.brasavo.carpark.equipment.driver;

import com.brasavo.carpark.equipment.Equipment;
import com.brasavo.carpark.equipment.EquipmentAction;
import com.brasavo.carpark.equipment.EquipmentConfig;
import com.brasavo.carpark.equipment.EquipmentDriver;
import com.brasavo.carpark.equipment.action.CameraUartAction;
import com.brasavo.carpark.internel.ServiceLog;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.framework.CRC16;
import com.brasavo.framework.KeyValueEntry;
import com.brasavo.framework.OperationFuture;
import com.brasavo.framework.OperationFutureHandler;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class H2Rs485DispalyAction extends H2DisplayAction {

    /**
     * Set only after serial setup returns 0. It is cleared when the parent UART action stops
     * working or the UART index changes, and while it is false doRunJob returns before the parent
     * job runs.
     */
    private boolean checkSeriaSetingok = false;
    private static final byte BEH = -86;
    private static final byte BES = 85;
    private static final byte END = -81;

    /**
     * Starts at -1, so the address counts as changed until the first successful setup. It is
     * written on the job thread and read from the worker pool, and volatile makes each write
     * visible there.
     */
    private volatile int uatIndex0 = -1;

    public H2Rs485DispalyAction(Equipment equipment, EquipmentDriver driver) {
        this.setEquipment(equipment);
        this.setDriver(driver);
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
        return true;
    }

    @Override
    protected synchronized void start() {
        super.start();
    }

    @Override
    protected synchronized void stop() {
        super.stop();
    }

    /**
     * Returns null when there is no parent, when it is not a CameraUartAction, or when it is not
     * working; callers treat null as not connected.
     */
    protected CameraUartAction getWorkingCameraUartAction() {
        EquipmentAction action = getParentEquipmentAction();
        if (action != null) {
            if ((action instanceof CameraUartAction) && action.isWorkingProperly()) {
                return (CameraUartAction) action;
            }
        }
        return null;
    }

    @Override
    protected void doRunJob() throws Exception {
        CameraUartAction action = this.getWorkingCameraUartAction();
        if (action == null) {
            // Clearing the flag makes the port get set up again once the parent recovers.
            if (this.checkSeriaSetingok) {
                this.checkSeriaSetingok = false;
            }
            return;
        }
        if (this.checkSeriaSetingok == false) {
            EquipmentConfig config = equipment.getEquipmentConfig();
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
            // screen_mode is passed through as the value 2.
            OperationFuture<Integer> operf = action.setSerialIfNeed(param);
            try {
                // Blocks the job for up to 8 seconds. A null or nonzero result leaves the flag
                // false so the next run retries, and a timeout or other exception is logged as a
                // warning and also retried.
                Integer ok = operf.get(8, TimeUnit.SECONDS);
                if ((ok == null) || (ok.intValue() != 0)) {
                    return;
                }
                this.checkSeriaSetingok = true;
                // The index recorded here is what checkAddressChanged compares against.
                this.uatIndex0 = uatIndex.intValue();
            } catch (Exception ex) {
                ServiceLog.getLog().warn(ex.getMessage());
                return;
            }
        }
        if (!this.checkSeriaSetingok) {
            return;
        }
        super.doRunJob();
    }

    @Override
    protected String getAddressInfo() {
        // There is no IP address, so the equipment name serves as the address.
        return equipment.getName();
    }

    @Override
    protected void sendHeartBeat0() {

    }

    private int getUatIndex() {
        EquipmentConfig config = equipment.getEquipmentConfig();
        Integer uatIndex = config.getConfigIntValue("uatIndex");
        if (uatIndex == null) {
            uatIndex = 0;
        }

        return uatIndex;
    }

    @Override
    public void onConfigPropertyChange(final Map<String, KeyValueEntry<String, String>> changedProperties) {
        // Work runs on the pool and not on the caller's thread. On an index change it returns
        // early, leaving the screen count and ad unapplied until the port has been set up again.
        ServiceUtil.getServiceContext().getWorkThreadPool().submit(new Runnable() {
            public void run() {
                if (checkAddressChanged()) {
                    checkSeriaSetingok = false;
                    synchronized (setconfigLock) {
                        for (int i = 0; i < ad.length; i++) {
                            ad[i] = null;
                        }
                        // Returning inside the synchronized block releases setconfigLock as usual.
                        return;
                    }
                }
                dosetConfigScreenCount(getDisplayCount());
                setAd(getconfig());
            }
        });
    }

    @Override
    protected boolean checkAddressChanged() {
        EquipmentConfig config = equipment.getEquipmentConfig();
        Integer uatIndex = config.getConfigIntValue("uatIndex");
        if (uatIndex == null) {
            uatIndex = 0;
        }
        if (uatIndex.intValue() != this.uatIndex0) {
            return true;
        }
        return false;
    }

    @Override
    protected void send(final H2DisplayAction.SendEntry entry) {
        // The handler may be null; every failure path checks it before reporting.
        final OperationFutureHandler<Integer> h = entry.f;
        CameraUartAction action = getWorkingCameraUartAction();
        if (action == null) {
            if (h != null) {
                h.setException(new Exception("设备未连接"));
            }
            return;
        }
        try {
            HPKDP706Packet appPacket = entry.sendAppPacket;

            int serviceType = appPacket.getServiceType() & 0xFF;
            // The cast keeps only the low 8 bits of the sequence number.
            byte seq = (byte) this.getNextSendSequence();
            CRC16 crc16 = new CRC16();

            // frame: header, sequence, service type, command, length, data, CRC16, end byte
            ByteBuffer byteBuffer = ByteBuffer.allocate(10 + appPacket.getDataLength());
            // The CRC covers service type, command, both length bytes and data. Header, sequence
            // and end byte are left out.
            byteBuffer.put((byte) BEH);
            byteBuffer.put((byte) BES);
            byteBuffer.put((byte) seq);
            byteBuffer.put((byte) (serviceType));
            crc16.update((byte) serviceType);
            byteBuffer.put((byte) appPacket.getCommandType());
            crc16.update((byte) appPacket.getCommandType());
            // The data length is split into a big-endian 16-bit value. For 300 bytes, len1 = 1 and
            // len2 = 44, and any bits above 16 are dropped. Ten fixed bytes plus the data fill the
            // buffer exactly.
            int len1 = (int) (appPacket.getDataLength() << 16 >>> 24);
            int len2 = (int) (appPacket.getDataLength() << 24 >>> 24);
            byteBuffer.put((byte) len1);
            crc16.update((byte) len1);
            byteBuffer.put((byte) len2);
            crc16.update((byte) len2);
            if (appPacket.getDataLength() > 0) {
                byteBuffer.put(appPacket.getData(), appPacket.getDataOffset(), appPacket.getDataLength());
                crc16.update(appPacket.getData(), appPacket.getDataOffset(), appPacket.getDataLength());
            }
            int crcValue = (int) crc16.getCRCValue();
            // The CRC value is sent high byte first, using the same shifts as the length.
            int crc1 = (int) (crcValue << 16 >>> 24);
            int crc2 = (int) (crcValue << 24 >>> 24);
            byteBuffer.put((byte) crc1);
            byteBuffer.put((byte) crc2);
            byteBuffer.put((byte) END);

            // flip limits reads to what was written before it is copied into a plain array.
            byteBuffer.flip();
            byte[] sendData = new byte[byteBuffer.remaining()];
            byteBuffer.get(sendData);
            // Sent on the configured UART index with no reply expected, passing 300L to the call.
            OperationFuture<Integer> inter = action.sendNoResponseRS485Data(this.getUatIndex(), sendData, 300L);
            if (h != null) {
                // Passes cancellation, exception or result on to the entry's handler, and turns a
                // wait timeout into TimeoutException.
                inter.addCompleteListener(new OperationFuture.CompleteListener<Integer>() {
                    public void waitCompleteTimeout() {
                        h.setException(new TimeoutException("等等响应超时"));
                    }

                    public void operationComplete(OperationFuture<Integer> futrue) {
                        if (futrue.isCancelled()) {
                            h.cancel(true);
                        } else {
                            if (futrue.getException() != null) {
                                h.setException(futrue.getException());
                            } else {
                                h.setResult(futrue.getResult());
                            }
                        }
                    }
                });
            }
        } catch (Exception ex) {
            // Exceptions from building or sending the frame go to the handler; with no handler
            // they are swallowed.
            if (h != null) {
                h.setException(ex);
            }
        }
    }

    @Override
    public boolean isVerticalScreen() {
        // The display is treated as horizontal.
        return false;
    }

}
