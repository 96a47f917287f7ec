/*
 * Keeps an in-memory cache of plate blacklists and whitelists built from passport records, and
 * pushes those lists to the plate-recognition cameras of each pass channel. loadPlateCache sorts
 * passport types into blacklist and whitelist groups, queries the passport table, and publishes a
 * map keyed by "blacklist" or by passport type number. The two newXxxMapFromCache methods build
 * that cache lazily on first use and flatten it for one channel. doRun is reached through the job
 * framework, through tryStartDownload, or through the delayed task that onUpdate schedules after a
 * passport table change; it walks every channel and hands the lists to each camera action.
 * Progress goes through one composite monitor per run, which passes each callback on to the
 * registered monitors and tracks the camera that is currently downloading.
 */
package com.brasavo.carpark.internel;

import com.brasavo.carpark.BlackWhiteListCache;
import com.brasavo.carpark.BlackWhiteListTaskMonitor;
import com.brasavo.carpark.Constants;
import com.brasavo.carpark.PassChannel;
import com.brasavo.carpark.dto.CarparkPassport;
import com.brasavo.carpark.dto.CarparkPassportType;
import com.brasavo.carpark.equipment.Equipment;
import com.brasavo.carpark.equipment.action.PlateRegCameraAction;
import com.brasavo.carpark.language.L;
import com.brasavo.carpark.vo.PlateEntry;
import com.brasavo.framework.JobTask;
import com.brasavo.framework.dao.CommonDaoService;
import com.brasavo.framework.dao.DbTableTrigger;
import com.brasavo.framework.dao.SearchParam;

import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.TimeUnit;

public class DefaultBlackWhiteListCache extends JobTask implements DbTableTrigger, BlackWhiteListCache {

    /**
     * The outer key is BLACKLISTKEY for the blacklist, or a passport type number for each
     * whitelist group; the inner maps are keyed by plate. The field is null until the first load.
     * It is replaced whole and never edited in place, so a reader that copies the reference sees
     * one consistent snapshot.
     */
    private volatile Map<String, Map<String, PlateEntry>> cacheMap;

    /**
     * Serialises cache rebuilds and the lazy first load in the two list getters. The monitor is
     * reentrant, so a getter that already holds it may call loadPlateCache.
     */
    private final Object lock = new Object();

    /**
     * Key of the blacklist group in cacheMap, and also the fallback name prefix when Constants
     * gives none.
     */
    private final String BLACKLISTKEY = "blacklist";

    /**
     * Listeners for download progress. A copy-on-write set lets the composite monitor iterate
     * while monitors are added or removed from other threads.
     */
    private final CopyOnWriteArraySet<BlackWhiteListTaskMonitor> monitorList = new CopyOnWriteArraySet<BlackWhiteListTaskMonitor>();

    /**
     * Equipment number of the camera whose download has started but has not yet finished or
     * failed; null when there is none. The composite monitor sets and clears it.
     */
    private volatile String downloadingEqNo;

    /**
     * Rebuilds the whole cache from the database, publishes it to cacheMap and returns it. All of
     * this happens under lock, so two rebuilds never interleave and the last one to finish wins.
     */
    private Map<String, Map<String, PlateEntry>> loadPlateCache() {
        Map<String, Map<String, PlateEntry>> newCache;
        synchronized (lock) {
            newCache = new HashMap<String, Map<String, PlateEntry>>();
            List<String> backListPassportTypeNo = null;

            List<String> whiltListPassportTypeNo = null;
            Map<String, CarparkPassportType> passportTypeMap = ServiceUtil.getServiceContext().getDBConfigCache().getPassportTypeMap();
            // A passport type whose name contains the blacklist prefix, compared
            // case-insensitively, is a blacklist type. Otherwise a pass_type of 4 or 2 makes it a
            // whitelist type, and any other type is left out. With the default prefix, a type
            // named "Staff BLACKLIST" matches. If the map is null or empty, both lists stay null.
            if (passportTypeMap != null && !passportTypeMap.isEmpty()) {
                String blackListPrefix = Constants.getBlackListPrefixName();
                // A null or empty configured prefix falls back to BLACKLISTKEY.
                if (blackListPrefix == null || blackListPrefix.length() == 0) {
                    blackListPrefix = BLACKLISTKEY;
                }
                blackListPrefix = blackListPrefix.toLowerCase();
                for (CarparkPassportType t : passportTypeMap.values()) {
                    // The name test runs first, so a blacklist-named type is never also treated as
                    // a whitelist type, whatever its pass_type.
                    if (t.getPassport_type_name() != null && t.getPassport_type_name().toLowerCase().indexOf(blackListPrefix) != -1) {
                        if (backListPassportTypeNo == null) {
                            backListPassportTypeNo = new LinkedList<String>();
                        }
                        backListPassportTypeNo.add(t.getPassport_type_no());
                    } else if (t.getPass_type().intValue() == 4 || t.getPass_type().intValue() == 2) {
                        if (whiltListPassportTypeNo == null) {
                            whiltListPassportTypeNo = new LinkedList<String>();
                        }
                        whiltListPassportTypeNo.add(t.getPassport_type_no());
                    }
                }

            }
            // Strings in yyyy-MM-dd form sort in date order, which the later startDate/endDate
            // compareTo relies on.
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");

            CommonDaoService daoService = (CommonDaoService) ServiceUtil.getServiceContext().getService(CommonDaoService.class);
            // Bounds used when a passport has no usable start or end date. maxDateValue is parsed
            // once so that Date values can be compared against it before they are formatted.
            String maxDate = "2035-01-01";
            Date maxDateValue;
            try {
                maxDateValue = df.parse(maxDate);
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
            String minDate = "2000-01-01";
            //load black plate
            SearchParam blackSearch = new SearchParam(daoService.getTableName(CarparkPassport.class)).setQueryFields(new String[] { "passport_number", "register_plate" }).setOrerbySql("passport_number");
            StringBuilder whereBuilder = new StringBuilder(128);
            // The blacklist query selects every passport with passport_state 1, of any type, plus
            // every passport of a blacklist type. With types A and B the clause is "
            // passport_state = 1 OR passport_type_no IN ('A','B') ".
            whereBuilder.append(" passport_state = ").append(1);
            if (backListPassportTypeNo != null && !backListPassportTypeNo.isEmpty()) {
                // A single blacklist type uses an equality test instead of an IN list; the type
                // number is quoted the same way in both forms.
                if (backListPassportTypeNo.size() != 1) {
                    whereBuilder.append(" OR passport_type_no IN (");
                    int index = 0;
                    for (String s : backListPassportTypeNo) {
                        if (index > 0) {
                            whereBuilder.append(',');
                        }
                        // Single quotes in a type number are doubled so the literal stays one SQL
                        // string; for example O'K becomes 'O''K'.
                        whereBuilder.append("'").append(s.replace("'", "''")).append("'");
                        index++;
                    }
                    whereBuilder.append(") ");
                } else {
                    whereBuilder.append(" OR passport_type_no = '").append(backListPassportTypeNo.get(0).replace("'", "''")).append("'");
                }
            }
            blackSearch.setWhereString(whereBuilder.toString());
            // Rows with a null register_plate are skipped. A plate that appears twice keeps only
            // the last row, in passport_number order.
            List<CarparkPassport> list1 = daoService.selectList(blackSearch, CarparkPassport.class, null);
            if (list1 != null && !list1.isEmpty()) {
                for (CarparkPassport p : list1) {
                    if (p.getRegister_plate() != null) {
                        Map<String, PlateEntry> blackListMap = newCache.get(BLACKLISTKEY);
                        if (blackListMap == null) {
                            blackListMap = new LinkedHashMap<String, PlateEntry>();
                            newCache.put(BLACKLISTKEY, blackListMap);
                        }
                        //black plate, valid over the whole date range
                        blackListMap.put(p.getRegister_plate(), new PlateEntry(p.getRegister_plate(), minDate, maxDate));
                    }
                }
            }
            //load white plate
            if (whiltListPassportTypeNo != null && !whiltListPassportTypeNo.isEmpty()) {
                // Whitelist rows exclude passport_state 1, the state the blacklist query picks up,
                // and are limited to whitelist types. Nothing is queried when there are no
                // whitelist types.
                SearchParam sp = new SearchParam(daoService.getTableName(CarparkPassport.class)).setQueryFields(new String[] { "passport_number", "register_plate", "deadline", "start_date", "stop_date", "valid_date", "passport_state", "passport_type_no" })
                        .addNotEQ("passport_state", 1)
                        .setOrerbySql("passport_number");
                if (whiltListPassportTypeNo.size() == 1) {
                    // One type uses an equality condition; several types use an IN list.
                    sp.addEQ("passport_type_no", whiltListPassportTypeNo.get(0));
                } else {
                    sp.addINList("passport_type_no", whiltListPassportTypeNo);
                }

                List<CarparkPassport> list = daoService.selectList(sp, CarparkPassport.class, null);
                if (list != null && !list.isEmpty()) {
                    for (CarparkPassport p : list) {
                        if (p.getRegister_plate() != null) {
                            String startDate;
                            // A missing start date falls back to minDate.
                            if (p.getStart_date() != null) {
                                startDate = df.format(p.getStart_date());
                            } else {
                                startDate = minDate;
                            }
                            String endDate;
                            // The end date comes from stop_date when the passport is in state 2
                            // and has one, otherwise from deadline, otherwise it is maxDate.
                            // Either date, if later than maxDateValue, is capped at maxDate.
                            if (p.getPassport_state().intValue() == 2 && p.getStop_date() != null) {
                                if (p.getStop_date().after(maxDateValue)) {
                                    endDate = maxDate;
                                } else {
                                    endDate = df.format(p.getStop_date());
                                }
                            } else if (p.getDeadline() != null) {
                                if (p.getDeadline().after(maxDateValue)) {
                                    endDate = maxDate;
                                } else {
                                    endDate = df.format(p.getDeadline());
                                }
                            } else {
                                endDate = maxDate;
                            }
                            // Plates are grouped by passport type so that newWhiteListMapFromCache
                            // can switch each type on or off per channel.
                            Map<String, PlateEntry> whiteListMap = newCache.get(p.getPassport_type_no());
                            if (whiteListMap == null) {
                                whiteListMap = new LinkedHashMap<String, PlateEntry>();
                                newCache.put(p.getPassport_type_no(), whiteListMap);
                            }
                            // A start later than the end would give an inverted range, so the
                            // start is widened to minDate. The plain string compare works because
                            // both sides are in yyyy-MM-dd form.
                            if (startDate.compareTo(endDate) > 0) {
                                startDate = minDate;
                            }
                            //white plate, grouped by passport type
                            whiteListMap.put(p.getRegister_plate(), new PlateEntry(p.getRegister_plate(), startDate, endDate));
                        }
                    }
                }

            }
            // The cache is published only after the new map is fully built. A failing query throws
            // before this line and leaves the previous cache in place.
            cacheMap = newCache;

        }
        return newCache;
    }

    @Override
    public int getInterestedOps() {
        return 7;
    }

    @Override
    public String[] getInterestedTableNames() {
        // Only the table mapped to CarparkPassport is named, the same table loadPlateCache reads.
        CommonDaoService daoService = (CommonDaoService) ServiceUtil.getServiceContext().getService(CommonDaoService.class);
        return new String[] { daoService.getTableName(CarparkPassport.class) };
    }

    @Override
    public void onUpdate(int op, String physicalTableName, Object paramData, int updateCount) throws Exception {
        // Before any list has been requested there is nothing to refresh, and the first getter
        // call will load fresh data anyway.
        if (cacheMap == null) {
            return;
        } else {
            //reload the cache and download again after 3 seconds
            ServiceUtil.getServiceContext().delay(new JobTask() {
                // Each update schedules its own task three seconds later; that task rebuilds the
                // cache and then reruns the download on the outer instance.
                @Override
                protected void doRun() throws Exception {
                    // The reload must come before run so that doRun's getters read the new cache
                    // rather than the old one.
                    loadPlateCache();
                    // The qualified this reaches the outer cache; a bare run() would rerun this
                    // inner task instead.
                    DefaultBlackWhiteListCache.this.run();
                }
            }, 3L, TimeUnit.SECONDS);
        }
    }

    @Override
    public Map<String, PlateEntry> newWhiteListMapFromCache(String channelNo) {
        // The volatile field is read once. The second check under lock means that concurrent first
        // callers trigger only one load.
        Map<String, Map<String, PlateEntry>> cacheMap0 = cacheMap;
        if (cacheMap0 == null) {
            synchronized (lock) {
                cacheMap0 = cacheMap;
                if (cacheMap0 == null) {
                    cacheMap0 = loadPlateCache();
                }
            }
        }
        Map<String, PlateEntry> xmap = new LinkedHashMap<String, PlateEntry>();
        // Every group except the blacklist is merged into one plate-keyed map. When the same plate
        // appears under two types, the group iterated later wins, and HashMap order decides which
        // group that is.
        for (Map.Entry<String, Map<String, PlateEntry>> entry : cacheMap0.entrySet()) {
            if (BLACKLISTKEY.equals(entry.getKey())) {//ignore blacklist
                continue;
            }
            
            // A strategy value equal to Constants.NO_STR drops that type on this channel; null or
            // any other value keeps it.
            String strategyValue = ServiceUtil.getServiceContext().getDBConfigCache().getChannelPassportTypeStrategyValue(channelNo, entry.getKey(), "CHANNEL_PASSTYPE_WHITELIST");
            if (strategyValue != null && strategyValue.equals(Constants.NO_STR)) {
                //this passport type is not whitelisted on this channel
                continue;
            }
            if (entry.getValue() != null) {
                xmap.putAll(entry.getValue());
            }
        }
        // A fresh map is returned on each call, so callers may change it without touching the
        // cache.
        return xmap;
    }

    @Override
    public Map<String, PlateEntry> newBlackListMapFromCache(String channelNo) {
        Map<String, Map<String, PlateEntry>> cacheMap0 = cacheMap;
        if (cacheMap0 == null) {
            synchronized (lock) {
                cacheMap0 = cacheMap;
                if (cacheMap0 == null) {
                    cacheMap0 = loadPlateCache();
                }
            }
        }
        Map<String, PlateEntry> xmap = new LinkedHashMap<String, PlateEntry>();
        // The blacklist is the same for every channel, and channelNo is not consulted. An empty
        // map is returned when the cache holds no blacklist.
        Map<String, PlateEntry> blackList = cacheMap0.get(BLACKLISTKEY);
        if (blackList != null && !blackList.isEmpty()) {
            xmap.putAll(blackList);
        }

        return xmap;
    }

    @Override
    protected void doRun() throws Exception {
        // One composite monitor is created per run, and its callbacks reach every registered
        // monitor.
        BlackWhiteListTaskMonitor moniter = newBlackWhiteListTaskMonitor();
        moniter.onStartTask();
        try {
            String v = ServiceUtil.getServiceContext().getDBConfigCache().getCarparkStrategyValue("CARPARK_BLACKWHITELIST_FUN");
            // Only the exact value "1" enables downloads. Messages are built only when someone is
            // listening, but onEndTask still fires through the finally block.
            boolean enableBlackWhiteList = v != null && "1".equals(v);
            if (!enableBlackWhiteList) {//not enable the function of downloading of black-white list
                if (!monitorList.isEmpty())
                    moniter.onMessage(L.get("tipBlackAndWhiteListFunctionDisabled") + "! " + L.get("labelRefer") + ": [" + L.get("labelParkingPolicy") + "]");
                return;
            }
            // A zero channel count only produces a message; the loop below then simply finds no
            // channels.
            if (ServiceUtil.getServiceContext().getPassChannelManager().getChannelSize() == 0 && !monitorList.isEmpty()) {
                moniter.onMessage(L.get("tipSyncBlackAndWhiteListError1"));
            }
            Enumeration<PassChannel> ens = ServiceUtil.getServiceContext().getPassChannelManager().getChannels();
            if (ens != null) {
                while (ens.hasMoreElements()) {//download to the cameras of every channel
                    PassChannel channelP = ens.nextElement();
                    //1、get black and white list mode of the channel
                    String whiv = ServiceUtil.getServiceContext().getDBConfigCache().getChannelStrategyValue(channelP.getChannelNo(), "CHANNEL_BLACKWHITELIST_CAMERA");
                    //null or 1: download the lists
                    //2: clear the lists on the cameras
                    //other: skip this channel
                    boolean isDownloadBlackWhiteList = whiv == null || "1".equals(whiv) || "2".equals(whiv);
                    // For example, a whiv of "0" skips the channel, "2" keeps it but sends empty
                    // lists, and null or "1" sends the cached lists.
                    if (!isDownloadBlackWhiteList) {
                        if (!monitorList.isEmpty())
                            moniter.onMessage(L.get("labelLane") + ": " + channelP.getChannel().getChannel_name() + ", " + L.get("tipBlackAndWhiteListFunctionDisabled1") + "! " + L.get("labelRefer") + ": [" + L.get("labelLanePolicy") + "]\n");
                        continue;//this channel not enable to download black-white list
                    } else if ("2".equals(whiv)) { //2 clear list
                        if (!monitorList.isEmpty())
                            moniter.onMessage(L.get("labelLane") + ": " + channelP.getChannel().getChannel_name() + " " + L.get("tipClearWhiteAndBlackListInfo"));
                    } else {
                        if (!monitorList.isEmpty())
                            moniter.onMessage(L.get("labelLane") + ": " + channelP.getChannel().getChannel_name() + ", " + L.get("tipPrepareDownloadBlackAndWhiteList"));
                    }

                    //2、download to the plate cameras of the channel
                    List<Equipment> list = channelP.getPlateRegCameras();
                    if (list != null && !list.isEmpty()) {//have plateRegCamera
                        // The lists are fetched lazily at the first camera that supports
                        // whitelists and are shared by every later camera in the channel. If
                        // fetching fails they stay null, and the next camera tries again.
                        Map<String, PlateEntry> whiteList = null;
                        Map<String, PlateEntry> blackList = null;

                        for (Equipment eq : list) {//foreach for download every camera
                            PlateRegCameraAction action = (PlateRegCameraAction) eq.getEquipmentAction();
                            // Cameras without whitelist support get nothing at all, not even the
                            // blacklist.
                            if (!action.isSupportWhiteList()) {
                                moniter.onMessage(L.get("labelLane") + ": " + channelP.getChannel().getChannel_name() + ", camera: " + eq.getIp() + ", Whitelist download is not supported. Ignore this camera");
                                continue;
                            }
                            if (whiteList == null || blackList == null) {
                                //get from cache before download
                                if (whiv != null && "2".equals(whiv)) {//clear list 
                                    // Clearing mode pushes empty maps in place of the cached
                                    // lists.
                                    whiteList = new HashMap<String, PlateEntry>();
                                    blackList = new HashMap<String, PlateEntry>();
                                } else {
                                    try {//syn whiteList
                                        whiteList = this.newWhiteListMapFromCache(channelP.getChannelNo());
                                    } catch (Exception ex) {
                                        ServiceLog.getLog().warn(action.getEquipment().getIp() + ": Exception in getting database white list: " + ex.getMessage(), ex);
                                        // The failure is reported against this camera, which then
                                        // gets no download.
                                        moniter.onDownlodException(eq.getEquipmentNo(), ex);
                                        continue;
                                    }

                                    try {//syn blackList
                                        blackList = this.newBlackListMapFromCache(channelP.getChannelNo());
                                    } catch (Exception ex) {
                                        ServiceLog.getLog().warn(action.getEquipment().getIp() + ": Exception in getting database blacklist: " + ex.getMessage(), ex);
                                        moniter.onDownlodException(eq.getEquipmentNo(), ex);
                                        continue;
                                    }
                                }
                            }
                            try {
                                Collection<PlateEntry> blackValues = blackList.values();
                                //ignore black list if the camera does not support black list
                                if (blackList != null && !blackList.isEmpty()) {
                                    // A camera that takes whitelists but not blacklists gets an
                                    // empty blacklist. The message carries the count that was
                                    // dropped, for example 12 plates.
                                    if (!action.isSupportBlackList()) {
                                        moniter.onMessage("(" + eq.getIp() + ") " + L.get("tipIgnoreBlacklistDownlod", String.valueOf(blackList.size())));
                                        blackValues = new LinkedList<PlateEntry>();
                                    }
                                }
                                // Errors here are only logged, and the loop continues with the
                                // next camera.
                                action.downlodAllWhiteBlackList(whiteList.values(), blackValues, moniter);
                            } catch (Exception ex) {
                                ServiceLog.getLog().warn(action.getEquipment().getIp() + ": Download black and white list exception: " + ex.getMessage());
                            }
                        }
                    } else {//no have plateRegCamera
                        if (!monitorList.isEmpty())
                            moniter.onMessage(L.get("labelLane") + ": " + channelP.getChannel().getChannel_name() + ", " + L.get("tipPlateCameraNotConfigured"));
                    }
                }
            }
        } finally {
            // onEndTask fires even when the feature is disabled or a channel throws, so listeners
            // can always close the task.
            moniter.onEndTask();
        }
    }

    @Override
    public void addBlackWhiteListTaskMonitor(BlackWhiteListTaskMonitor monitor) {
        // A monitor added mid-download is first told which camera is in progress, so it can show
        // state it would otherwise have missed. Null monitors are ignored.
        if (monitor != null) {
            String eqNo = downloadingEqNo;
            if (eqNo != null) {
                monitor.onStartDownlod(eqNo);
            }
            monitorList.add(monitor);
        }
    }

    @Override
    public void removeBlackWhiteListTaskMonitor(BlackWhiteListTaskMonitor monitor) {
        if (monitor != null)
            monitorList.remove(monitor);
    }

    @Override
    public void tryStartDownload() {
        // Calls run() directly on the calling thread rather than scheduling it through the service
        // context as onUpdate does.
        this.run();
    }

    private BlackWhiteListTaskMonitor newBlackWhiteListTaskMonitor() {
        // Composite monitor: each callback is forwarded to every registered monitor. A monitor
        // that throws is logged and skipped, so the rest still hear the event, and the m != this
        // test keeps the composite from calling itself.
        return new BlackWhiteListTaskMonitor() {
            @Override
            public void onCheck(String cameraNo, boolean reCheck) {
                for (BlackWhiteListTaskMonitor m : monitorList) {
                    try {
                        if (m != this) {
                            m.onCheck(cameraNo, reCheck);
                        }
                    } catch (Exception ex) {
                        ServiceLog.getLog().warn(ex.getMessage(), ex);
                    }
                }
            }

            @Override
            public void onQueryAll(String cameraNo) {
                for (BlackWhiteListTaskMonitor m : monitorList) {
                    try {
                        if (m != this) {
                            m.onQueryAll(cameraNo);
                        }
                    } catch (Exception ex) {
                        ServiceLog.getLog().warn(ex.getMessage(), ex);
                    }
                }
            }

            @Override
            public void onQueryAllFinish(String cameraNo, int cameraWhiteCount, int cameraBlackCount, int chanalWhiteCount, int channelWhiteCout) {
                for (BlackWhiteListTaskMonitor m : monitorList) {
                    try {
                        if (m != this) {
                            m.onQueryAllFinish(cameraNo, cameraWhiteCount, cameraBlackCount, chanalWhiteCount, channelWhiteCout);
                        }
                    } catch (Exception ex) {
                        ServiceLog.getLog().warn(ex.getMessage(), ex);
                    }
                }
            }

            @Override
            public void onCheckReusult(String cameraNo, int iWCount, int uWCount, int dWcount, int sWcount, int iBCount, int uBCount, int dBcount, int sBCount,boolean reCheck) {
                for (BlackWhiteListTaskMonitor m : monitorList) {
                    try {
                        if (m != this) {
                            m.onCheckReusult(cameraNo, iWCount, uWCount, dWcount, sWcount, iBCount, uBCount, dBcount, sBCount,reCheck);
                        }
                    } catch (Exception ex) {
                        ServiceLog.getLog().warn(ex.getMessage(), ex);
                    }
                }
            }

            @Override
            public void onStartDownlod(String cameraNo) {
                // Recorded before forwarding, so a monitor registered during these callbacks still
                // learns of this camera.
                downloadingEqNo = cameraNo;
                for (BlackWhiteListTaskMonitor m : monitorList) {
                    try {
                        if (m != this) {
                            m.onStartDownlod(cameraNo);
                        }
                    } catch (Exception ex) {
                        ServiceLog.getLog().warn(ex.getMessage(), ex);
                    }
                }
            }

            @Override
            public void onFinishDownlod(String cameraNo, Collection<PlateEntry> whiteTotal, Collection<PlateEntry> blackTotal, Collection<PlateEntry> whiteSuccess, Collection<PlateEntry> whiteFaild, Collection<PlateEntry> blackSuccess, Collection<PlateEntry> blackFaild) {
                // Cleared on finish, and below on failure, so monitors added later are not told of
                // a download that has ended.
                downloadingEqNo = null;
                for (BlackWhiteListTaskMonitor m : monitorList) {
                    try {
                        if (m != this) {
                            m.onFinishDownlod(cameraNo, whiteTotal, blackTotal, whiteSuccess, whiteFaild, blackSuccess, blackFaild);
                        }
                    } catch (Exception ex) {
                        ServiceLog.getLog().warn(ex.getMessage(), ex);
                    }
                }
            }

            @Override
            public void onDownlodException(String cameraNo, Exception exception) {
                downloadingEqNo = null;
                for (BlackWhiteListTaskMonitor m : monitorList) {
                    try {
                        if (m != this) {
                            m.onDownlodException(cameraNo, exception);
                        }
                    } catch (Exception ex) {
                        ServiceLog.getLog().warn(ex.getMessage(), ex);
                    }
                }
            }

            @Override
            public void onStartTask() {
                for (BlackWhiteListTaskMonitor m : monitorList) {
                    try {
                        if (m != this) {
                            m.onStartTask();
                        }
                    } catch (Exception ex) {
                        ServiceLog.getLog().warn(ex.getMessage(), ex);
                    }
                }
            }

            @Override
            public void onEndTask() {
                for (BlackWhiteListTaskMonitor m : monitorList) {
                    try {
                        if (m != this) {
                            m.onEndTask();
                        }
                    } catch (Exception ex) {
                        ServiceLog.getLog().warn(ex.getMessage(), ex);
                    }
                }
            }

            @Override
            public void onMessage(String msg) {
                // Messages are forwarded unchanged; the callers in doRun decide whether to build
                // them at all.
                for (BlackWhiteListTaskMonitor m : monitorList) {
                    try {
                        if (m != this) {
                            m.onMessage(msg);
                        }
                    } catch (Exception ex) {
                        ServiceLog.getLog().warn(ex.getMessage(), ex);
                    }
                }
            }
        };
    }
}
