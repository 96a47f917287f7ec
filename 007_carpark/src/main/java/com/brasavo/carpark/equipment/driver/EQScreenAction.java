/*
 * Sends parking-space counts and advertising text to a networked display screen by turning
 * equipment config values into parameter maps and passing them to the remote "/EQAction" service
 * of the transport held by the service context's EQScreenActionTool. Space counts flow from
 * displayParkingSpaces through getSpaceCofigList into one text per screen position, then go out
 * either as a single display0 call or as one merged "diplayAll" request. The lockMap, guarded by
 * displayLock, holds per-position expiry times: a display() call sets one, and space and ad
 * updates skip a position until it expires. doOption sends only while the externally set connected
 * flag is true, and a config change resets the ad timer, clears all programs and redraws the ads.
 */
package com.brasavo.carpark.equipment.driver;

import com.brasavo.carpark.equipment.AbstractEquipmentAction;
import com.brasavo.carpark.equipment.Equipment;
import com.brasavo.carpark.equipment.EquipmentConfig;
import com.brasavo.carpark.equipment.EquipmentConfigChanngedListener;
import com.brasavo.carpark.equipment.EquipmentDriver;
import com.brasavo.carpark.equipment.EquipmentState;
import com.brasavo.carpark.equipment.action.CarChannelDisplayAction;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.framework.KeyValueEntry;
import com.brasavo.framework.LogUtil;
import com.brasavo.framework.OperationFuture;
import com.brasavo.framework.OperationFutureHandler;

import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

public class EQScreenAction extends AbstractEquipmentAction implements CarChannelDisplayAction, EquipmentConfigChanngedListener {
    /**
     * Written only through setConnected and read by isWorkingProperly, so it decides whether
     * doOption sends anything or answers with result 1 at once.
     */
    private volatile boolean connected;
    //正在显示锁
    private Map<Integer, Long> lockMap = new ConcurrentHashMap<>();
    /**
     * Held while lock entries are checked and a request is built, both in display0 and in the
     * merged branch of displayParkingSpaces, so a lock set by display() cannot slip in between.
     */
    private Object displayLock = new Object();
    /**
     * Time of the last ad refresh; resetting it to 0 makes the next displayAd call pass its
     * 15-second throttle.
     */
    private volatile long adMills;
    /**
     * Cached target address, built on first use from the "ip" and "netPort" config values.
     */
    private InetSocketAddress inetSocketAddress;
    public final static String Extend_prefix = "Extend_";

    public EQScreenAction(Equipment equipment, EquipmentDriver driver) {
        this.setEquipment(equipment);
        this.setDriver(driver);
    }

    synchronized void start() {

    }

    synchronized void stop() {

    }

    /**
     * Builds the address lazily from config on the first call and returns the cached object after
     * that.
     */
    public InetSocketAddress getInetSocketAddress() {
        if (inetSocketAddress == null) {
            inetSocketAddress = this.createInetSocketAddress();
        }
        return inetSocketAddress;
    }

    /**
     * Rebuilds the address from the current config and replaces the cache when it differs,
     * returning true in that case; on a first call the cache is filled from the same config, so
     * the result is false.
     */
    protected boolean checkAddressChanged() {
        InetSocketAddress iis = this.createInetSocketAddress();
        if (!iis.equals(this.getInetSocketAddress())) {
            this.inetSocketAddress = iis;
            return true;
        }
        return false;
    }

    /**
     * 构造ip地址对象
     *
     * @return InetSocketAddress
     */
    private InetSocketAddress createInetSocketAddress() {
        String ip = equipment.getEquipmentConfig().getConfigValue(
                "ip");
        Integer netPort = equipment.getEquipmentConfig().getConfigIntValue("netPort");
        // The port defaults to 5005, and netPort is used only when it lies in 1..65534; for
        // example, 0 or 70000 both give 5005.
        int port = 5005;
        if (netPort != null && netPort > 0 && netPort < 65535) {
            port = netPort;
        }

        InetSocketAddress address = new InetSocketAddress(ip, port);
        return address;
    }

    /**
     * 设置连接状态
     *
     * @param connected 连接状态
     */
    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    /**
     * True only for non-empty values that start with Extend_prefix, e.g. "Extend_3" is true and
     * "3" is false.
     */
    public boolean isExtendDefineSpaceTypeNo(String spaceTypeNo) {
        if (spaceTypeNo == null || spaceTypeNo.length() == 0) {
            return false;
        }
        if (spaceTypeNo.startsWith(Extend_prefix)) {
            return true;
        }
        return false;
    }

    /**
     * Delegates to the static extension held by EQScreenDriver and returns null when none is set.
     */
    public Integer getExtendSpaceTypeNoCode(String spaceTypeNo) {
        return EQScreenDriver.getEQScreenExtend() == null ? null
                : EQScreenDriver.getEQScreenExtend().getExtendSpaceTypeNoCode(
                spaceTypeNo);
    }

    /**
     * Asks the driver's extension for position-to-text pairs for the extension space types and
     * passes this action along; null when no extension is set. displayParkingSpaces merges the
     * result over its own texts.
     */
    public Map<Integer, String> getExtendSpaceTypeNoCodeValue(
            List<DisplaySpaceConfig> extendConfigList,
            Map<String, Integer> remainSpaceMap) {
        return EQScreenDriver
                .getEQScreenExtend() == null ? null
                : EQScreenDriver.getEQScreenExtend()
                .getExtendSpaceTypeNoCodeValue(extendConfigList,
                        remainSpaceMap, this);

    }

    /**
     * @param remainSpaceMap 空位对象
     * @return OperationFuture
     */
    @Override
    public OperationFuture<Integer> displayParkingSpaces(Map<String, Integer> remainSpaceMap) {
        // Nothing to show gives an already completed future with result 0, and no request is sent.
        if (remainSpaceMap == null || remainSpaceMap.isEmpty()) {
            OperationFutureHandler<Integer> h = ServiceUtil
                    .getServiceContext().createOperationFuture();
            h.setResult(0);
            return h;
        }
        List<DisplaySpaceConfig> list = this.getSpaceCofigList();
        if (list == null || list.isEmpty()) {
            OperationFutureHandler<Integer> h = ServiceUtil
                    .getServiceContext().createOperationFuture();
            h.setResult(0);
            return h;
        }
        OperationFuture<Integer> future = null;
        EquipmentConfig equipmentConfig = equipment.getEquipmentConfig();
        TreeMap<Integer, String> displayMap = new TreeMap<>();
        List<DisplaySpaceConfig> extendConfigList = null;
        // Space types with no count in remainSpaceMap are skipped, and extension types are set
        // aside to be formatted by the extension after the loop.
        for (DisplaySpaceConfig config : list) {
            Integer remainCount = remainSpaceMap.get(config.spaceTypeNo);
            if (remainCount == null) {
                continue;
            }
            if (this.isExtendDefineSpaceTypeNo(config.spaceTypeNo)) {
                if (extendConfigList == null) {
                    extendConfigList = new LinkedList<>();
                }
                extendConfigList.add(config);
                continue;
            }
            String suffix = "";
            int numFormat = 0;
            // Only use-2 equipment reads a per-position suffix and number width; a suffix of "0"
            // means none, and a width that fails to parse stays 0.
            if (equipment.getUse() == 2) {
                suffix = equipmentConfig.getConfigValue("display_position_" + config.screenIndex
                        + "_type" + "2_suffix");
                if (suffix == null || suffix.length() == 0 || "0".equals(suffix)) {
                    suffix = "";
                }
                String numFormatText = equipmentConfig
                        .getConfigValue("display_position_"
                                + config.screenIndex
                                + "_type" + "2_numformat");
                if (numFormatText != null && numFormatText.length() > 0) {

                    try {
                        numFormat = Integer.parseInt(numFormatText);
                    } catch (Exception e) {
                    }
                }
            }

            String displayMsg;

            // Integer.MIN_VALUE shows only prefix and suffix. A width above 1 zero-pads the count,
            // e.g. prefix "P", count 7, width 3 gives "P007". Otherwise the count is appended as
            // is.
            if (remainCount == Integer.MIN_VALUE) {
                displayMsg = config.spacefix + suffix;
            } else if (numFormat > 1) {
                String format = "%0" + numFormat + "d";
                displayMsg = config.spacefix + String.format(format, remainCount) + suffix;
            } else {
                displayMsg = config.spacefix + remainCount + suffix;
            }
            // The TreeMap is keyed by screen index, so a later config for the same position
            // overwrites an earlier one, and iteration runs in ascending position order.
            displayMap.put(config.screenIndex, displayMsg);
        }
        if (extendConfigList != null && !extendConfigList.isEmpty()) {
            // Extension texts overwrite any texts already built for the same positions.
            Map<Integer, String> tvMap = this.getExtendSpaceTypeNoCodeValue(extendConfigList, remainSpaceMap);
            if (tvMap != null && !tvMap.isEmpty()) {
                displayMap.putAll(tvMap);
            }
        }

        if (displayMap.isEmpty()) {
            OperationFutureHandler<Integer> h = ServiceUtil
                    .getServiceContext().createOperationFuture();
            h.setResult(0);
            return h;
        }
        // A single position goes through display0 with type 2, which respects an active lock and
        // forces actionType 1.
        if (displayMap.size() == 1) {
            for (Map.Entry<Integer, String> e : displayMap.entrySet()) {
                future = this.display0(60, e.getKey(), e.getValue(), 2);
            }
        } else {
            // If any position is still locked, the whole batch is dropped with result 0 and
            // nothing is shown; expired locks met on the way are removed.
            synchronized (this.displayLock) {
                // All positions are merged into one request with indexed parameter names
                Map<String, String> paramMap = new HashMap<>();
                final String eqIdName = "eqId";
                final String playTypeName = "playType";
                String playTypeValue = null;
                paramMap.put(eqIdName, equipment.getEquipmentNo());
                paramMap.put("displayCount", String.valueOf(displayMap.size()));
                int index = 0;
                for (Map.Entry<Integer, String> e : displayMap.entrySet()) {
                    Long lockTime = this.lockMap.get(e.getKey());
                    if (lockTime != null) {
                        if (ServiceUtil.getServiceContext()
                                .currentTimeMillis() < lockTime) {
                            OperationFutureHandler<Integer> h = ServiceUtil
                                    .getServiceContext()
                                    .createOperationFuture();
                            h.setResult(0);
                            return h;
                        } else {
                            this.lockMap.remove(e.getKey());
                        }
                    }

                    // Each position's parameters are renamed with the loop counter, e.g. positions
                    // 1 and 3 become text0, x0 … and text1, x1 …; eqId is kept once without a
                    // suffix, and playType is taken from the first position that has a non-empty
                    // one.
                    Map<String, String> displayParams = getDisplayMap(e.getKey(),
                            e.getValue(), 2);
                    for (Map.Entry<String, String> paramEntry : displayParams.entrySet()) {
                        if (eqIdName.equals(paramEntry.getKey())) {
                            continue;
                        } else if (playTypeName.equals(paramEntry.getKey())) {
                            if (playTypeValue == null
                                    || playTypeValue.length() == 0) {
                                playTypeValue = paramEntry.getValue();
                            }
                        } else {
                            paramMap.put(paramEntry.getKey() + index, paramEntry.getValue());
                        }
                    }
                    index++;
                }
                if (playTypeValue == null || playTypeValue.length() == 0) {
                    playTypeValue = "3";
                }
                paramMap.put(playTypeName, playTypeValue);
                // The merged request goes out as one "diplayAll" operation, and its future is
                // returned while displayLock is still held.
                return this.doOption(paramMap,
                        "diplayAll", "显示余位信息");
            }
        }
        return future;
    }

    /**
     * Collects the ad text for each position configured for ads, falls back to fixed texts, and at
     * most once per throttle window sends each text through display0 with type 1. The returned
     * futures are not awaited, and any exception is logged as a warning.
     */
    public void displayAd() {
        try {
            int screenCount = this.getDisplayCount();
            List<KeyValueEntry<Integer, String>> list = null;
            for (int i = 1; i <= screenCount; i++) {
                String key;
                String value;
                EquipmentConfig config = equipment.getEquipmentConfig();
                // On use-2 equipment a position shows an ad only when its "_type" is exactly 1; on
                // other equipment a missing or 1 "_free_type" means an ad. This is the complement
                // of the space positions chosen in getSpaceCofigList.
                if (equipment.getUse() == 2) {
                    Integer type = config
                            .getConfigIntValue("display_position_"
                                    + i
                                    + "_type");
                    if (type == null || type != 1) {
                        continue;
                    }
                    key = "display_position_" + i
                            + "_type" + "1";
                    value = config.getConfigValue(key);
                } else {
                    Integer type = config
                            .getConfigIntValue("display_position_"
                                    + i
                                    + "_free_type");
                    if (type == null || type == 1) {
                        key = "display_position_" + i
                                + "_free_type"
                                + "1";
                    } else {
                        continue;
                    }
                    value = config.getConfigValue(key);
                }

                // Positions 1 to 3 each have their own default text, and position 4 and above
                // share the fourth.
                if (value == null || value.length() == 0) {
                    if (i == 1) {
                        value = "减速慢行";
                    } else if (i == 2) {
                        value = "一车一杆";
                    } else if (i == 3) {
                        value = "注意安全";
                    } else {
                        value = "高清车牌识别系统";
                    }
                }

                if (list == null) {
                    list = new LinkedList<>();
                }

                list.add(new KeyValueEntry<>(i, value));
            }
            if (list == null || list.isEmpty()) {
                return;
            }
            long currentMills = ServiceUtil.getServiceContext()
                    .currentTimeMillis();
            // With adMills at 0 the gap is the whole current time, so the refresh runs; after a
            // refresh at time t, calls up to and including t+15000 send nothing.
            long space = currentMills - adMills;
            // Refresh the ad text at most once every 15 seconds
            if (space > 1000 * 15) {
                this.adMills = currentMills;
                for (KeyValueEntry<Integer, String> entry : list) {
                    // Type 1 means a position locked by display() keeps its text and this ad is
                    // skipped.
                    this.display0(33, entry.getKey(), entry.getValue(), 1);
                }
            }
        } catch (Exception ex) {
            LogUtil.getLog().warn(
                    equipment.getIp() + ": 显示广告: " + ex.getMessage());
        }
    }

    /**
     * Builds the parameter map for one position. Missing or non-positive values fall back to width
     * 128, height 16 and font 12; a missing or negative speed falls back to 1, and a playType
     * outside 1..3 falls back to 1. Use-2 equipment reads keys with a trailing "1", e.g.
     * display_position_2_x1.
     */
    private Map<String, String> getDisplayMap(int position, String text, int type) {

        int displayLine = this.getDisplayCount();
        if (displayLine <= 0) {
            displayLine = 1;
        }
        EquipmentConfig config = equipment.getEquipmentConfig();

        Integer width0 = config
                .getConfigIntValue("screemWidth");
        int boxWidth;
        if (width0 != null && width0 > 0) {
            boxWidth = width0;
        } else {
            boxWidth = 128;
        }

        Integer height0 = config
                .getConfigIntValue("screemHeight");
        int boxHeight;
        if (height0 != null && height0 > 0) {
            boxHeight = height0;
        } else {
            boxHeight = 16;
        }
        int boxX = 0;
        int boxY = 0;
        Integer xOffset;
        if (equipment.getUse() == 2) {
            xOffset = config
                    .getConfigIntValue("display_position_" + position + "_x" + 1);
        } else {
            xOffset = config
                    .getConfigIntValue("display_position_" + position + "_x");
        }
        // Only a positive x offset moves the box, and the width always stays the full screen
        // width.
        if (xOffset != null && xOffset > 0) {
            boxX = boxX + xOffset;
        }
        int w = boxWidth;
        int h = boxHeight;
        Integer yOffset;
        if (equipment.getUse() == 2) {
            yOffset = config
                    .getConfigIntValue("display_position_" + position + "_y" + 1);
        } else {
            yOffset = config
                    .getConfigIntValue("display_position_" + position + "_y");
        }
        if (yOffset == null || yOffset < 0) {
            yOffset = 0;
        }

        // Each display line gets an equal share of the screen height
        if (displayLine > 1) {
            h = (boxHeight / displayLine);
            boxY = h * (position - 1);
        }
        if (yOffset > 0 && yOffset < h) {
            h = h - yOffset;
            boxY += yOffset;
        }
        Integer fontSize;
        if (equipment.getUse() == 2) {
            fontSize = config
                    .getConfigIntValue("display_position_" + position + "_fontSize" + 1);
        } else {
            fontSize = config
                    .getConfigIntValue("display_position_" + position + "_fontSize");
        }
        if (fontSize == null || fontSize <= 0) {
            fontSize = 12;
        }
        Integer speed;
        if (equipment.getUse() == 2) {
            speed = config
                    .getConfigIntValue("display_position_" + position + "_speed" + 1);
        } else {
            speed = config
                    .getConfigIntValue("display_position_" + position + "_speed");
        }
        if (speed == null || speed < 0) {
            speed = 1;
        }
        Integer playType0;
        if (equipment.getUse() == 2) {
            playType0 = config
                    .getConfigIntValue("display_position_" + position + "_directShow" + 1);
        } else {
            playType0 = config
                    .getConfigIntValue("display_position_" + position + "_directShow");
        }

        int playType = playType0 == null ? 1 : playType0;
        if (playType < 1 || playType > 3) {
            playType = 1;
        }
        Integer actionType;
        if (equipment.getUse() == 2) {
            actionType = config
                    .getConfigIntValue("display_position_" + position + "_actionType" + 1);
        } else {
            actionType = config
                    .getConfigIntValue("display_position_" + position + "_actionType");
        }

        if (actionType == null || actionType < 0) {
            actionType = 1;
        }
        // Space-count texts (type 2) always use actionType 1, whatever the configured value.
        if (type == 2) {
            actionType = 1;
        }

        // Every value is passed as a string, and eqId identifies the equipment to the remote
        // service.
        Map<String, String> paramMap = new HashMap<>();
        paramMap.put("eqId", equipment.getEquipmentNo());
        paramMap.put("text", text);
        paramMap.put("x", String.valueOf(boxX));
        paramMap.put("y", String.valueOf(boxY));
        paramMap.put("w", String.valueOf(w));
        paramMap.put("h", String.valueOf(h));
        paramMap.put("actionType", actionType.toString());
        paramMap.put("playType", String.valueOf(playType));
        paramMap.put("speed", speed.toString());
        paramMap.put("fontSize", fontSize.toString());

        return paramMap;
    }

    /**
     * Type 0 sets the lock for the position to now plus 2000 ms per displayTimes (e.g. 5 gives 10
     * s) and is sent even over an earlier lock, which it replaces. Any other type returns result 0
     * without sending while the lock is active.
     */
    private OperationFuture<Integer> display0(int displayTimes, int position,
                                              String text, int type) {
        synchronized (displayLock) {

            // Type 0 locks the position; other types are skipped while the lock is active
            if (type == 0) {
                int lockMs = 2 * 1000;
                this.lockMap.put(position, ServiceUtil.getServiceContext()
                        .currentTimeMillis() + lockMs * displayTimes);
            } else {
                Long lockTime = this.lockMap.get(position);
                if (lockTime != null) {
                    if (ServiceUtil.getServiceContext().currentTimeMillis() < lockTime) {
                        OperationFutureHandler<Integer> h = ServiceUtil
                                .getServiceContext().createOperationFuture();
                        h.setResult(0);
                        return h;
                    } else {
                        this.lockMap.remove(position);
                    }
                }
            }

            // Building and sending happen under displayLock, so the returned future belongs to the
            // request that matches the lock state just checked.
            Map<String, String> paramMap = getDisplayMap(position, text, type);
            return this.doOption(paramMap, "diplay",
                    "显示信息");
        }

    }

    /**
     * @return 清除所有节目
     */
    private OperationFuture<Integer> doClearAllProgram() {
        // Sends only the equipment number, asking the service to remove all programs from this
        // screen.
        Map<String, String> paramMap = new HashMap<>();
        paramMap.put("eqId", equipment.getEquipmentNo());
        return this.doOption(paramMap,
                "clearAllProgram", "清除所有节目");
    }

    /**
     * @param op      操作码
     * @param opName  操作名称
     * @return 返回OperationFuture对象
     * @Title doOption
     */
    private OperationFuture<Integer> doOption(Map<String, String> playParamMap, String op, String opName) {
        // Three preconditions each answer at once with result 1, unlike the 0 used when there is
        // nothing to show: not connected, tool not initialised (this case is logged), or no
        // transport. Otherwise the call is made with a 5000 ms timeout.
        if (!this.isWorkingProperly()) {
            OperationFutureHandler<Integer> handler = ServiceUtil
                    .getServiceContext().createOperationFuture();
            handler.setResult(1);

            return handler;
        }
        if (!ServiceUtil.getServiceContext().getEQScreenActionTool()
                .isInitSuccess()) {
            OperationFutureHandler<Integer> h = ServiceUtil.getServiceContext()
                    .createOperationFuture();

            LogUtil.getLog().warn("EQSDK 未初始化成功！请稍后调用");
            h.setResult(1);
            return h;
        }
        if (ServiceUtil.getServiceContext().getEQScreenActionTool()
                .getLocalProcessTransport() == null) {
            OperationFutureHandler<Integer> h = ServiceUtil
                    .getServiceContext().createOperationFuture();
            h.setResult(1);
            return h;
        }
        final OperationFuture<Integer> future = ServiceUtil
                .getServiceContext().getEQScreenActionTool()
                .getLocalProcessTransport().doRemoteService("/EQAction", op, playParamMap, 1000 * 5L, opName);
        return future;
    }

    @Override
    public Set<String> getNeedDisplaySpaceTypeNos() {
        List<DisplaySpaceConfig> spaceConfigs = this.getSpaceCofigList();
        if (spaceConfigs == null || spaceConfigs.isEmpty()) {
            return null;
        }
        Set<String> spaceTypeNos = new HashSet<>();
        for (DisplaySpaceConfig c : spaceConfigs) {
            spaceTypeNos.add(c.spaceTypeNo);
        }
        return spaceTypeNos;
    }

    /**
     * Use-1 equipment needs "_free_type" to be exactly 2, while on use-2 equipment a missing
     * "_type" counts as 2. An empty type number becomes "0" and a "0" prefix becomes empty. Any
     * other use value, or no matching position, gives null.
     */
    public List<DisplaySpaceConfig> getSpaceCofigList() {
        int screenCount = this.getDisplayCount();
        List<DisplaySpaceConfig> list = null;
        EquipmentConfig config = equipment.getEquipmentConfig();
        if (equipment.getUse() == 1) {
            for (int i = 1; i <= screenCount; i++) {
                Integer displayType = config.getConfigIntValue("display_position_"
                        + i + "_free_type");
                if (displayType != null && displayType == 2) {
                    String spaceTypeNo = config
                            .getConfigValue("display_position_"
                                    + i
                                    + "_free_type"
                                    + "2");
                    if (spaceTypeNo == null || spaceTypeNo.length() == 0) {
                        spaceTypeNo = "0";
                    }
                    String prefix = config
                            .getConfigValue("display_position_"
                                    + i
                                    + "_free_type"
                                    + "2_prefix");
                    if (prefix == null || "0".equals(prefix)) {
                        prefix = "";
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
        } else if (equipment.getUse() == 2) {
            for (int i = 1; i <= screenCount; i++) {
                Integer displayType = config
                        .getConfigIntValue("display_position_"
                                + i + "_type");

                if (displayType == null) {
                    displayType = 2;
                }
                if (displayType == 2) {
                    String spaceTypeNo = config
                            .getConfigValue("display_position_"
                                    + i
                                    + "_type"
                                    + "2");
                    if (spaceTypeNo == null || spaceTypeNo.length() == 0) {
                        spaceTypeNo = "0";
                    }
                    String prefix = config
                            .getConfigValue("display_position_"
                                    + i
                                    + "_type"
                                    + "2_prefix");
                    if (prefix == null || "0".equals(prefix)) {
                        prefix = "";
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
        return list;
    }

    /**
     * One space-count position: its screen index, the text put before the number, and the key
     * looked up in remainSpaceMap.
     */
    public static class DisplaySpaceConfig {
        public int screenIndex;
        public String spacefix;
        public String spaceTypeNo;
    }

    @Override
    public boolean isWorkingProperly() {
        return this.connected;
    }

    @Override
    public EquipmentState getEquipmentState() {
        if (this.isWorkingProperly()) {
            return EquipmentState.CONNECTED;
        } else {
            return EquipmentState.DISCONNECTED;
        }

    }

    /**
     * The order matters: the tool is run again, adMills is reset so the ad throttle passes, a
     * clear of all programs is sent, then the ads are sent; the clear future is not waited on.
     */
    @Override
    public void onConfigPropertyChange(
            Map<String, KeyValueEntry<String, String>> changedProperties) {
        ServiceUtil.getServiceContext().getEQScreenActionTool().run();
        this.adMills = 0L;
        this.doClearAllProgram();
        this.displayAd();
    }

    @Override
    public int getDisplayCount() {
        EquipmentConfig config = equipment.getEquipmentConfig();
        Integer displayCount = config
                .getConfigIntValue("display_count");
        if (displayCount == null) {
            displayCount = 1;
        }
        return displayCount;
    }

    @Override
    public OperationFuture<Integer> display(int displayTimes, int position,
                                            String text) {
        return this.display0(displayTimes, position, text, 0);
    }

    @Override
    public boolean isSupportTrafficLights() {
        return false;
    }

    /**
     * Traffic lights and QR codes are not supported, so these calls answer at once with result 1.
     */
    @Override
    public OperationFuture<Integer> lightGreen(int sec) {
        OperationFutureHandler<Integer> future = ServiceUtil.getServiceContext().createOperationFuture();
        future.setResult(1);
        return future;
    }

    @Override
    public OperationFuture<Integer> displayQrCode(int sec, String qrContent, String lineMsg) {
        OperationFutureHandler<Integer> future = ServiceUtil.getServiceContext().createOperationFuture();
        future.setResult(1);
        return future;
    }

    @Override
    public boolean isVerticalScreen() {
        return false;
    }

    /**
     * Non-empty texts get consecutive positions from 1, and null or empty entries do not use up a
     * position, e.g. ["A", "", "B"] goes to positions 1 and 2. The last future is returned, or
     * null when nothing was sent.
     */
    @Override
    public OperationFuture<Integer> display(int displayTimes, String[] texts) {
        OperationFuture<Integer> future = null;
        if (texts != null && texts.length > 0) {
            int position = 1;
            for (String text : texts) {
                if (text != null && text.length() > 0) {
                    future = this.display(displayTimes, position, text);
                    position++;
                }
            }
        }
        return future;
    }

    @Override
    public int getDisplayQrCodeType() {
        return 0;
    }

    @Override
    public String getDisplayStaticQrCodeContent() {
        return null;
    }
}
