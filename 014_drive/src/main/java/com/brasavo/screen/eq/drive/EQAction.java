/*
 * Drives networked LED text screens through a native SDK reached via JNA, and exposes its
 * operations as a service chosen by an "op" request header. service checks the op and queues the
 * request. A single worker thread, started in the constructor, takes requests off the queue and
 * calls the matching public handler by reflection while holding a static lock, so native calls
 * never overlap. init must succeed first: it turns per-device headers into EQWrap settings, writes
 * them to the SDK's ini file, reloads it and publishes the wraps in eqWrapsMap, where the display
 * and clear handlers look them up by eqId. Each handler sends its own reply, and onClose stops the
 * worker.
 */
package com.brasavo.screen.eq.drive;

import com.sun.jna.Memory;
import com.sun.jna.Pointer;
import com.brasavo.framework.communication.protocol.Receiver;
import com.brasavo.framework.communication.protocol.ResponseSender;
import com.brasavo.framework.communication.protocol.ServiceAction;
import com.brasavo.nativetransport.TransportCloseListener;
import com.brasavo.nativetransport.TransportUtil;
import com.brasavo.screen.eq.drive.sdk.EQ2008LibraryFactory;
import com.brasavo.screen.eq.drive.sdk.User_FontSet;
import com.brasavo.screen.eq.drive.sdk.User_MoveSet;
import com.brasavo.screen.eq.drive.sdk.User_PartInfo;
import com.brasavo.screen.eq.drive.sdk.User_SingleText;
import com.brasavo.screen.eq.drive.sdk.User_Text;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Each instance registers itself as a transport-close listener in its constructor, so onClose can
 * end the worker loop when the transport shuts down.
 */
public class EQAction implements ServiceAction, TransportCloseListener {
    public static final String ACTION_NAME = "/EQAction";
    /**
     * Filled once by the static initializer below and only read afterwards. Keys are method names,
     * so the op header must equal a handler's name exactly.
     */
    private static Map<String,Method> methodsMap = new HashMap<>();
    /**
     * Holds the config lines last written and reloaded successfully, and stays null until the
     * first successful init. init compares it with freshly generated lines to decide whether to
     * rewrite the ini file.
     */
    private volatile List<String> iniPop;

    /**
     * Per-device settings are kept as strings because createIni writes them verbatim into ini
     * lines. The defaults apply whenever init gets no valid header for a field, while opened and
     * needClearRealTime carry runtime state from one handler call to the next.
     */
    private static class EQWrap{
        String eqId;
        /**
         * cardAddress is the device's position in the sorted id set; the first id gets "0". The
         * default IP is a fixed prefix with that position as its last octet, and the ip header can
         * replace it.
         */
        EQWrap(String eqId, String cardAddress){
            this.eqId = eqId;
            this.cardAddress = cardAddress;
            setIP("192.168.1."+cardAddress);
        }
        /**
         * Set after User_OpenScreen succeeds and cleared when User_SendToScreen fails, so the next
         * display call reopens the screen.
         */
        boolean opened;
        String cardAddress = "1";
        String ip;
        String screemWidth = "128";
        String screemHeight = "32";
        String cardType = "22";
        String colorStyle = "1";
        String serialBaud = "57600";
        String serialNum = "1";
        String netPort = "5005";
        String communicationMode = "1";
        /**
         * True while the realtime area has not been cleared since program mode was used. A
         * realtime send clears the area once and sets this to false; a program send clears it when
         * the flag is false and sets it back to true. It starts true, so the first realtime send
         * on a fresh wrap clears the screen.
         */
        Boolean needClearRealTime = new Boolean(true);

        /**
         * Resets all four octet fields to empty, then fills them from the first four dot-separated
         * trimmed parts. "10.0.5" leaves ipAddress3 empty, a fifth part is ignored, and a null ip
         * leaves all four empty.
         */
        void setIP(String ip){
            this.ip = ip;
            this.ipAddress0 = "";
            this.ipAddress1 = "";
            this.ipAddress2 = "";
            this.ipAddress3 = "";
            if(ip!=null){
                String[] sd = ip.split("\\.");
                for(int i = 0; i < sd.length; i++){
                    if(i == 0){
                        this.ipAddress0 = sd[0].trim();
                    }else if(i == 1){
                        this.ipAddress1 = sd[1].trim();
                    }else if(i == 2){
                        this.ipAddress2 = sd[2].trim();
                    }else if(i == 3){
                        this.ipAddress3 = sd[3].trim();
                    }
                }
            }
        }

        /**
         * createIni writes these out as IpAddress0 to IpAddress3, one per line.
         */
        String ipAddress0;
        String ipAddress1;
        String ipAddress2;
        String ipAddress3;

        /**
         * Covers the same fifteen configuration fields as equals. It leaves out the runtime flags
         * opened and needClearRealTime, so two wraps differing only in those flags hash alike.
         */
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((cardAddress == null) ? 0 : cardAddress.hashCode());
            result = prime * result + ((cardType == null) ? 0 : cardType.hashCode());
            result = prime * result + ((colorStyle == null) ? 0 : colorStyle.hashCode());
            result = prime * result + ((communicationMode == null) ? 0 : communicationMode.hashCode());
            result = prime * result + ((eqId == null) ? 0 : eqId.hashCode());
            result = prime * result + ((ip == null) ? 0 : ip.hashCode());
            result = prime * result + ((ipAddress0 == null) ? 0 : ipAddress0.hashCode());
            result = prime * result + ((ipAddress1 == null) ? 0 : ipAddress1.hashCode());
            result = prime * result + ((ipAddress2 == null) ? 0 : ipAddress2.hashCode());
            result = prime * result + ((ipAddress3 == null) ? 0 : ipAddress3.hashCode());
            result = prime * result + ((netPort == null) ? 0 : netPort.hashCode());
            result = prime * result + ((screemHeight == null) ? 0 : screemHeight.hashCode());
            result = prime * result + ((screemWidth == null) ? 0 : screemWidth.hashCode());
            result = prime * result + ((serialBaud == null) ? 0 : serialBaud.hashCode());
            result = prime * result + ((serialNum == null) ? 0 : serialNum.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            EQWrap other = (EQWrap) obj;
            if (cardAddress == null) {
                if (other.cardAddress != null) {
                    return false;
                }
            } else if (!cardAddress.equals(other.cardAddress)) {
                return false;
            }
            if (cardType == null) {
                if (other.cardType != null) {
                    return false;
                }
            } else if (!cardType.equals(other.cardType)) {
                return false;
            }
            if (colorStyle == null) {
                if (other.colorStyle != null) {
                    return false;
                }
            } else if (!colorStyle.equals(other.colorStyle)) {
                return false;
            }
            if (communicationMode == null) {
                if (other.communicationMode != null) {
                    return false;
                }
            } else if (!communicationMode.equals(other.communicationMode)) {
                return false;
            }
            if (eqId == null) {
                if (other.eqId != null) {
                    return false;
                }
            } else if (!eqId.equals(other.eqId)) {
                return false;
            }
            if (ip == null) {
                if (other.ip != null) {
                    return false;
                }
            } else if (!ip.equals(other.ip)) {
                return false;
            }
            if (ipAddress0 == null) {
                if (other.ipAddress0 != null) {
                    return false;
                }
            } else if (!ipAddress0.equals(other.ipAddress0)) {
                return false;
            }
            if (ipAddress1 == null) {
                if (other.ipAddress1 != null) {
                    return false;
                }
            } else if (!ipAddress1.equals(other.ipAddress1)) {
                return false;
            }
            if (ipAddress2 == null) {
                if (other.ipAddress2 != null) {
                    return false;
                }
            } else if (!ipAddress2.equals(other.ipAddress2)) {
                return false;
            }
            if (ipAddress3 == null) {
                if (other.ipAddress3 != null) {
                    return false;
                }
            } else if (!ipAddress3.equals(other.ipAddress3)) {
                return false;
            }
            if (netPort == null) {
                if (other.netPort != null) {
                    return false;
                }
            } else if (!netPort.equals(other.netPort)) {
                return false;
            }
            if (screemHeight == null) {
                if (other.screemHeight != null) {
                    return false;
                }
            } else if (!screemHeight.equals(other.screemHeight)) {
                return false;
            }
            if (screemWidth == null) {
                if (other.screemWidth != null) {
                    return false;
                }
            } else if (!screemWidth.equals(other.screemWidth)) {
                return false;
            }
            if (serialBaud == null) {
                if (other.serialBaud != null) {
                    return false;
                }
            } else if (!serialBaud.equals(other.serialBaud)) {
                return false;
            }
            if (serialNum == null) {
                if (other.serialNum != null) {
                    return false;
                }
            } else if (!serialNum.equals(other.serialNum)) {
                return false;
            }
            return true;
        }
    }
    // Public methods taking a single Receiver are dispatched by the "op" header
    static{
        // getMethods also returns inherited public methods. Any public method added later with a
        // single Receiver parameter therefore becomes callable by op with no other change.
        Method[] publicMethods = EQAction.class.getMethods();
        String service = "service";
        for(Method m : publicMethods){
            String name = m.getName();
            Class[] cls = m.getParameterTypes();
            if(cls != null && cls.length == 1){
                // Without this exclusion, op=service would map to service itself, and the worker
                // would put the same request back on the queue over and over.
                if(Receiver.class.equals(cls[0]) && !service.equals(name)){
                    methodsMap.put(name, m);
                }
            }
        }
    }

    /**
     * Holds Receivers offered by service plus the Boolean sentinel offered by onClose; the element
     * type is Object so both fit.
     */
    private final LinkedBlockingQueue<Object> queue = new LinkedBlockingQueue<>();
    /**
     * The only consumer of the queue, so handlers run one at a time in arrival order.
     */
    private Thread runThread = new Thread(new Runnable(){
        @Override
        public void run() {
            executeRun();
        }
    });

    /**
     * The worker starts right away, so requests queued before any init are processed in order; a
     * display request that arrives before init is answered with a not-initialized error.
     */
    public EQAction(){
        runThread.start();
        TransportUtil.addTransportCloseListener(this);
    }


    /**
     * Runs until closed is set. The 10-second poll timeout lets the loop recheck closed even if no
     * sentinel arrives.
     */
    private void executeRun(){
        while(!closed){
            try{
                Object taskObj = queue.poll(10, TimeUnit.SECONDS);
                if(taskObj == null){
                    continue;
                }
                // Checked after every wake-up, so a request taken off the queue after onClose is
                // dropped instead of run.
                if(closed){
                    return;
                }

                // Items that are not Receivers, such as the close sentinel, are skipped.
                if(taskObj instanceof Receiver){
                    try {
                        Receiver request = (Receiver) taskObj;
                        String op = request.getHeaderValue("op");
                        // service already rejected unknown ops, but a null lookup is still handled
                        // by simply doing nothing.
                        Method method = methodsMap.get(op);
                        if (method != null) {
                            // lock is static, so handler bodies and their native calls are
                            // serialized across all instances of this class.
                            synchronized (lock) {
                                method.invoke(this, request);
                            }
                        }
                    }catch(Throwable ex){
                        TransportUtil.getLog().error("Execute exception", ex);
                    }
                }

                if(closed){
                    return;
                }
            }catch(Throwable ex){
                if(closed){
                    return;
                }
                TransportUtil.getLog().error("Execute exception", ex);
            }
        }
    }

    @Override
    public void service(Receiver request) throws Exception {
        if(closed){
            return;
        }
        String op = request.getHeaderValue("op");
        if(op == null || op.length() == 0){
            responseError(request, "缺少op!", null);
            return;
        }
        try {
            Method method = methodsMap.get(op);
            if(method == null){
                responseError(request, "无效op: " + op, null);
                return;
            }

            // The queue is a default-capacity LinkedBlockingQueue, so offer neither blocks nor
            // waits here.
            queue.offer(request);

        }catch(Throwable e){
            TransportUtil.getLog().error("执行动作异常!", e);
        }
    }

    /**
     * Replies with result=error, puts the message in msg when it is not empty, and puts the
     * throwable's message in msg1. A failed reply is only logged, since there is no other channel
     * back to the caller.
     */
    private void responseError(Receiver request, String message, Throwable e) {
        try {
            ResponseSender response = request.createResponse();
            response.setHeader("result", "error");
            if(message != null && message.length() > 0){
                response.setHeader("msg", message);
            }
            if(e != null){
                String e1 = e.getMessage();
                if(e1 != null && e1.length() > 0){
                    response.setHeader("msg1", e1);
                }
            }
            response.doResponse(null, null);
        } catch (IOException e1) {
            TransportUtil.getLog().error("", e1);
        }
    }

    /**
     * Maps each eqId to its settings and is read by every handler on the worker thread. It is
     * replaced as a whole only after a successful ini write and reload, and emptied when either
     * step fails; the handlers then answer that the device is not initialized.
     */
    private ConcurrentHashMap<String, EQWrap> eqWrapsMap = new ConcurrentHashMap<>();

    /**
     * Expects eqIds as a comma-separated list, plus optional per-id headers named after the field
     * with the id appended, such as ip_<id> or screemWidth_<id>.
     */
    public void init(Receiver request) {
        final String eqIds = request.getHeaderValue("eqIds");
        if(eqIds == null || eqIds.length() == 0){
            responseError(request, "缺少参数eqIds!", null);
            return;
        }
        String[] _eqids = eqIds.split(",");
        final List<EQWrap> eqList = new LinkedList<>();
        int index = 0;
        // The TreeSet drops blanks and duplicates and sorts the ids, so addresses follow sorted
        // order whatever the input order. For example, eqIds "b, a, a" gives a the address 0 and b
        // the address 1.
        Set<String> idset = new TreeSet<String>();
        for(String _eqid:_eqids){
            _eqid = _eqid.trim();
            if(_eqid.length() != 0){
                idset.add(_eqid);
            }
        }
        for(String _eqid:idset){
            EQWrap wrap = new EQWrap(_eqid, String.valueOf(index++));
            // This do-while(false) runs exactly once. Each header replaces its default only if it
            // is not blank and parses as an integer; otherwise the default is kept without any
            // error.
            do{
                String ip = request.getHeaderValue("ip_"+_eqid);
                // Every dot-separated part must parse as an integer; "10.a.0.1" is ignored and the
                // default IP stays in place.
                if(ip != null && (ip=ip.trim()).length() > 0){
                    try{
                        for(String part : ip.split("\\.")){
                            Integer.parseInt(part.trim());
                        }
                        wrap.setIP(ip);
                    }catch(Exception ex){}
                }
                String screemWidth = request.getHeaderValue("screemWidth_"+_eqid);
                if(screemWidth != null && (screemWidth = screemWidth.trim()).length() > 0){
                    try{
                        Integer.parseInt(screemWidth);
                        wrap.screemWidth = screemWidth;
                    }catch(Exception ex){}
                }
                String screemHeight = request.getHeaderValue("screemHeight_"+_eqid);
                if(screemHeight != null && (screemHeight = screemHeight.trim()).length() > 0){
                    try{
                        Integer.parseInt(screemHeight);
                        wrap.screemHeight = screemHeight;
                    }catch(Exception ex){}
                }
                String cardType = request.getHeaderValue("cardType_"+_eqid);
                if(cardType != null && (cardType = cardType.trim()).length() > 0){
                    try{
                        Integer.parseInt(cardType);
                        wrap.cardType = cardType;
                    }catch(Exception ex){}
                }
                String colorStyle = request.getHeaderValue("colorStyle_"+_eqid);
                if(colorStyle != null && (colorStyle = colorStyle.trim()).length() > 0){
                    try{
                        Integer.parseInt(colorStyle);
                        wrap.colorStyle = colorStyle;
                    }catch(Exception ex){}
                }
                String serialBaud = request.getHeaderValue("serialBaud_"+_eqid);
                if(serialBaud != null && (serialBaud = serialBaud.trim()).length() > 0){
                    try{
                        Integer.parseInt(serialBaud);
                        wrap.serialBaud = serialBaud;
                    }catch(Exception ex){}
                }
                String serialNum = request.getHeaderValue("serialNum_"+_eqid);
                if(serialNum != null && (serialNum = serialNum.trim()).length() > 0){
                    try{
                        Integer.parseInt(serialNum);
                        wrap.serialNum = serialNum;
                    }catch(Exception ex){}
                }
                String netPort = request.getHeaderValue("netPort_"+_eqid);
                if(netPort != null && (netPort = netPort.trim()).length() > 0){
                    try{
                        Integer.parseInt(netPort);
                        wrap.netPort = netPort;
                    }catch(Exception ex){}
                }
                String communicationMode = request.getHeaderValue("communicationMode_"+_eqid);
                if(communicationMode != null && (communicationMode = communicationMode.trim()).length() > 0){
                    try{
                        Integer.parseInt(communicationMode);
                        wrap.communicationMode = communicationMode;
                    }catch(Exception ex){}
                }
            }while(false);

            eqList.add(wrap);
        }

        String errMsg = null;
        // The lines depend on every wrap field and on the sorted order of the ids. Any changed
        // setting, added id or removed id therefore produces a different list.
        List<String> configList = createIni(eqList);

        // The ini file is rewritten and the SDK reloaded only when the generated lines differ from
        // the last applied set or the ids differ from the mapped ones. When both match, eqWrapsMap
        // is left as it is and the freshly built wraps are discarded. This keeps each device's
        // opened and needClearRealTime state across repeated inits.
        if(iniPop==null || !configList.equals(iniPop) || !eqWrapsMap.keySet().equals(idset)){
            // A single-pass loop, used so that break can abandon the update at the first failed
            // step.
            for(int i = 0; i < 1; i++){
                if(iniPop!=null && configList.equals(iniPop) && eqWrapsMap.keySet().equals(idset)){
                    break;
                }
                File f = EQ2008LibraryFactory.getIniFile();
                try{
                    // User_ReloadIniFile is then given the path of this same file, so the file
                    // must be written before the reload call.
                    writeIni(configList, f);
                }catch(Exception ex){
                    // iniPop is not changed here. A later init with the same config still differs
                    // in its id set from the now-empty map, so it rewrites the file and retries.
                    eqWrapsMap.clear();
                    errMsg = "写入配置文件失败!" + ex.getMessage();
                    break;
                }
                try{
                    EQ2008LibraryFactory.getSDKLibrary().User_ReloadIniFile(f.getAbsolutePath());
                }catch(Exception ex){
                    eqWrapsMap.clear();
                    errMsg = "调用SDK加载配置文件失败!" + ex.getMessage();
                    break;
                }
                //需要更新
                iniPop = configList;
                // In this changed case fresh wraps replace the old ones. opened goes back to false
                // and needClearRealTime to true for every device after a reload.
                eqWrapsMap.clear();
                for(EQWrap w : eqList){
                    eqWrapsMap.put(w.eqId, w);
                }
            }
        }

        // A failed ini update gets an error reply even though the request itself was well formed.
        if(errMsg != null){
            responseError(request, errMsg, null);
            return;
        }

        try {
            ResponseSender response = request.createResponse();
            // Echoes the raw eqIds header as received, before trimming and deduplication.
            response.setHeader("eqIds", eqIds);
            response.setHeader("result", "true");
            response.doResponse(null, null);
        } catch (IOException e1) {
            TransportUtil.getLog().error("", e1);
        }
    }

    /**
     * Returns the default for a missing or non-integer header. For example, with no w0 header the
     * result is the device's screen width, 128 unless init set another.
     */
    private int getIntValue(Receiver request, String key, int defautValue){
        try{
            String v = request.getHeaderValue(key);
            if(v == null){
                return defautValue;
            }
            return Integer.parseInt(v);
        }catch(Exception ex){
            return defautValue;
        }
    }

    /**
     * Deletes all stored programs on the card without opening the screen first. A false result
     * from the SDK is reported as result=false, not as an error.
     */
    public void clearAllProgram(Receiver request) throws Exception {
        String eqId = request.getHeaderValue("eqId");
        if(eqId == null || eqId.length() == 0){
            responseError(request, "缺少参数eqId!", null);
            return;
        }

        EQWrap wrap = eqWrapsMap.get(eqId);
        if(wrap == null){
            responseError(request, "设备未初始化! eqId:" + eqId, null);
            return;
        }

        boolean success = false;
        try{

            // The SDK card number is the address plus one, so the first device in sorted order is
            // card 1. The check rejects a negative address.
            int cardNum = Integer.parseInt(wrap.cardAddress)+1;
            if(cardNum <= 0){
                throw new Exception("错误的cardNum!"+cardNum);
            }
            success = EQ2008LibraryFactory.getSDKLibrary().User_DelAllProgram(cardNum);
        }catch(Throwable ex){
            // Any failure, including a non-integer address, becomes an error reply that names the
            // device's IP.
            responseError(request, wrap.ip+"显示失败!原因"+ex.getMessage(), null);
            return;
        }

        try {
            ResponseSender response = request.createResponse();
            response.setHeader("eqId", eqId);
            response.setHeader("result", success?"true":"false");
            response.doResponse(null, null);
        } catch (IOException e1) {
            TransportUtil.getLog().error("", e1);
        }
    }


    /**
     * Shows displayCount text areas in one request, reading text0, x0, fontSize0 and so on up to
     * index displayCount-1. playType "1" sends every area in realtime; any other value rebuilds
     * one program that holds all the areas and sends it.
     */
    public void diplayAll(Receiver request) throws Exception {
        String eqId = request.getHeaderValue("eqId");
        if(eqId == null || eqId.length() == 0){
            responseError(request, "缺少参数eqId!", null);
            return;
        }

        EQWrap wrap = eqWrapsMap.get(eqId);
        if(wrap == null){
            responseError(request, "设备未初始化! eqId:" + eqId, null);
            return;
        }
        String _displayCount = request.getHeaderValue("displayCount");
        int displayCount = 0;
        if(_displayCount == null || _displayCount.length() == 0){
            responseError(request, "缺少参数displayCount", null);
            return;
        }
        try{
            displayCount = Integer.parseInt(_displayCount);
        }catch(Exception ex){
            responseError(request, "displayCount错误，不是整数", null);
            return;
        }
        if(displayCount <= 0){
            responseError(request, "displayCount错误,必须大于0", null);
            return;
        }
        String playType = request.getHeaderValue("playType");
        try{
            int cardNum = Integer.parseInt(wrap.cardAddress)+1;
            if(cardNum <= 0){
                throw new Exception("错误的cardNum!"+cardNum);
            }
            // The screen is opened once per wrap and reused until a send fails.
            if(!wrap.opened){
                boolean b = EQ2008LibraryFactory.getSDKLibrary().User_OpenScreen(cardNum);
                if(!b){
                    throw new Exception("打开显示屏失败!");
                }
                wrap.opened = true;
            }
            // On the program path, playType "2" adds single-line text areas; any other value,
            // including no value, adds multi-line text areas.
            if(!"1".equals(playType)){
                // On leaving realtime mode, the realtime area is cleared only if realtime content
                // may still be shown, and the result of the clear is ignored.
                if(!wrap.needClearRealTime){
                    EQ2008LibraryFactory.getSDKLibrary().User_RealtimeScreenClear(cardNum);
                    wrap.needClearRealTime = true;
                }
                // Old programs are deleted so the new one replaces them; a failed delete is only
                // logged.
                boolean del = EQ2008LibraryFactory.getSDKLibrary().User_DelAllProgram(cardNum);
                if(!del){
                    TransportUtil.getLog().warn("删除节目返回失败！"+wrap.ip);
                }

                // All areas from this request go into this one program index.
                int iProgramIndex0 = EQ2008LibraryFactory.getSDKLibrary().User_AddProgram(cardNum,false,0);
                if(iProgramIndex0 < 0){
                    throw new Exception("添加节目失败!");
                }

                for(int i = 0; i < displayCount; i++){
                    String text0 = request.getHeaderValue("text"+i);
                    String actionType = request.getHeaderValue("actionType"+i);
                    String speed = request.getHeaderValue("speed"+i);

                    String fontSize = request.getHeaderValue("fontSize"+i);

                    int x = getIntValue(request, "x"+i, 0);
                    int y = getIntValue(request, "y"+i, 0);
                    // Width and height default to the configured screen size, and x and y default
                    // to 0.
                    int w = getIntValue(request, "w"+i, Integer.parseInt(wrap.screemWidth));
                    int h = getIntValue(request, "h"+i, Integer.parseInt(wrap.screemHeight));

                    String text = text0;
                    if(text == null){
                        text = "";
                    }
                    User_MoveSet MoveSet = new User_MoveSet();
                    // A missing, non-integer or negative actionType falls back to 2. speed falls
                    // back to 1 in the same way, and the clear speed reuses the action speed.
                    int iActionType = 2;
                    if(actionType != null && actionType.length() > 0){
                        try{
                            iActionType = Integer.parseInt(actionType);
                            if(iActionType < 0){
                                iActionType = 2;
                            }
                        }catch(Exception ex){}
                    }
                    MoveSet.iActionType = iActionType;

                    int iActionSpeed = 1;
                    if(speed != null && speed.length() > 0){
                        try{
                            iActionSpeed = Integer.parseInt(speed);
                            if(iActionSpeed < 0){
                                iActionSpeed = 1;
                            }
                        }catch(Exception ex){}
                    }
                    MoveSet.iActionSpeed = iActionSpeed;
                    MoveSet.iClearSpeed = iActionSpeed;

                    // The SDK receives the text as NUL-terminated GBK bytes in native memory; a
                    // null text becomes an empty string.
                    byte[] buf = (text+"\0").getBytes("GBK");
                    Memory menory =  new Memory(buf.length);
                    menory.write(0, buf, 0, buf.length);
                    User_PartInfo partInfo = new User_PartInfo();
                    partInfo.iWidth = w;
                    partInfo.iHeight = h;
                    partInfo.iX = x;
                    partInfo.iY = y;

                    User_FontSet FontInfo = new User_FontSet();
                    FontInfo.colorFont = 0xFFFFFF;
                    FontInfo.iAlignStyle = 1;
                    FontInfo.iVAlignerStyle = 1;
                    // A non-integer fontSize throws here and aborts the whole request with an
                    // error reply. With no fontSize header the struct's own default is kept.
                    if(fontSize != null){
                        FontInfo.iFontSize = Integer.parseInt(fontSize);
                    }

                    // A shared static native string, allocated once and reused by every call.
                    FontInfo.strFontName = defaultFontName;

                    if("2".equals(playType)){
                        User_SingleText pSingleText = new User_SingleText();
                        pSingleText.FontInfo = FontInfo;
                        pSingleText.PartInfo = partInfo;
                        pSingleText.MoveSet = MoveSet;
                        pSingleText.chContent = menory;
                        int result = EQ2008LibraryFactory.getSDKLibrary().User_AddSingleText(cardNum, pSingleText, iProgramIndex0);
                        if(result < 0){
                            throw new Exception("添加单行文本返回错误!"+result);
                        }
                    }else{
                        User_Text pSingleText = new User_Text();
                        pSingleText.FontInfo = FontInfo;
                        pSingleText.PartInfo = partInfo;
                        pSingleText.MoveSet = MoveSet;
                        pSingleText.chContent = menory;
                        int result = EQ2008LibraryFactory.getSDKLibrary().User_AddText(cardNum, pSingleText, iProgramIndex0);
                        if(result < 0){
                            throw new Exception("添加文本返回错误!"+result);
                        }
                    }
                }

                // The program is sent only after all areas have been added. A failed send clears
                // opened, so the next request reopens the screen.
                boolean b = EQ2008LibraryFactory.getSDKLibrary().User_SendToScreen(cardNum);
                if(!b){
                    wrap.opened = false;
                    throw new Exception("发送文本消息返回失败!");
                }
            }else{
                // On the realtime path, the realtime area is cleared once after program mode and
                // then left as it is across later realtime sends.
                if(wrap.needClearRealTime==true){
                    boolean suc = EQ2008LibraryFactory.getSDKLibrary().User_RealtimeScreenClear(cardNum);
                    if(!suc){
                        throw new Exception("清屏失败");
                    }
                    wrap.needClearRealTime = false;
                }

                // One connection carries all the areas. The finally block disconnects even when a
                // send fails partway through, and a failed disconnect is only logged.
                boolean a = EQ2008LibraryFactory.getSDKLibrary().User_RealtimeConnect(cardNum);
                if(!a){
                    throw new Exception("无法创建连接!");
                }
                try {
                    for(int i = 0; i < displayCount; i++){
                        String text0 = request.getHeaderValue("text"+i);
                        String fontSize = request.getHeaderValue("fontSize"+i);

                        int x = getIntValue(request, "x"+i, 0);
                        int y = getIntValue(request, "y"+i, 0);
                        int w = getIntValue(request, "w"+i, Integer.parseInt(wrap.screemWidth));
                        int h = getIntValue(request, "h"+i, Integer.parseInt(wrap.screemHeight));


                        User_FontSet FontInfo = new User_FontSet();
                        FontInfo.colorFont = 0xFFFFFF;
                        FontInfo.iAlignStyle = 1;
                        FontInfo.iVAlignerStyle = 1;
                        if(fontSize != null){
                            FontInfo.iFontSize = Integer.parseInt(fontSize);
                        }

                        FontInfo.strFontName = defaultFontName;
                        byte[] buf = ((text0==null?"":text0)+"\0").getBytes("GBK");
                        Memory menory =  new Memory(buf.length);
                        menory.write(0, buf, 0, buf.length);

                        a = EQ2008LibraryFactory.getSDKLibrary().User_RealtimeSendText(cardNum, x, y, w, h, menory, FontInfo);
                        if(!a){
                            throw new Exception("发送文本信息失败，文本："+text0);
                        }
                    }
                }finally {
                    a = EQ2008LibraryFactory.getSDKLibrary().User_RealtimeDisConnect(cardNum);
                    if(!a){
                        TransportUtil.getLog().warn("关闭实时发送数据连接失败！");
                    }
                }
            }
        }catch(Throwable ex){
            // An error from any step, including a parse failure, becomes a single error reply;
            // when every step succeeds the reply below always reports true.
            responseError(request, wrap.ip+"显示失败!原因"+ex.getMessage(), null);
            return;
        }

        try {
            ResponseSender response = request.createResponse();
            response.setHeader("eqId", eqId);
            response.setHeader("result", "true");
            response.doResponse(null, null);
        } catch (IOException e1) {
            TransportUtil.getLog().error("", e1);
        }
    }

    /**
     * Single-area version of diplayAll. It reads the unsuffixed headers text, x, y, w, h,
     * fontSize, actionType and speed and applies the same playType rules, here testing realtime
     * mode first.
     */
    public void diplay(Receiver request) throws Exception {
        String eqId = request.getHeaderValue("eqId");
        if(eqId == null || eqId.length() == 0){
            responseError(request, "缺少参数eqId!", null);
            return;
        }
        EQWrap wrap = eqWrapsMap.get(eqId);
        if(wrap == null){
            responseError(request, "设备未初始化! eqId:" + eqId, null);
            return;
        }
        boolean success = false;
        try{
            String text0 = request.getHeaderValue("text");
            String actionType = request.getHeaderValue("actionType");
            String speed = request.getHeaderValue("speed");
            String playType = request.getHeaderValue("playType");

            String fontSize = request.getHeaderValue("fontSize");

            int x = getIntValue(request, "x", 0);
            int y = getIntValue(request, "y", 0);
            int w = getIntValue(request, "w", Integer.parseInt(wrap.screemWidth));
            int h = getIntValue(request, "h", Integer.parseInt(wrap.screemHeight));

            int cardNum = Integer.parseInt(wrap.cardAddress)+1;
            if(cardNum <= 0){
                throw new Exception("错误的cardNum!"+cardNum);
            }
            // Opens the screen only if this wrap has not opened it yet, or if a previous send
            // failed and cleared opened.
            if(!wrap.opened){
                boolean b = EQ2008LibraryFactory.getSDKLibrary().User_OpenScreen(cardNum);
                if(!b){
                    throw new Exception("打开显示屏失败!");
                }
                wrap.opened = true;
            }
            if("1".equals(playType)){
                if(wrap.needClearRealTime==true){
                    boolean suc = EQ2008LibraryFactory.getSDKLibrary().User_RealtimeScreenClear(cardNum);
                    if(!suc){
                        throw new Exception("清屏失败");
                    }
                    wrap.needClearRealTime = false;
                }

                // The connection is opened after the clear. The finally below closes it whether or
                // not the send succeeds.
                boolean a = EQ2008LibraryFactory.getSDKLibrary().User_RealtimeConnect(cardNum);
                if(!a){
                    throw new Exception("无法创建连接!");
                }
                try {
                    User_FontSet FontInfo = new User_FontSet();
                    FontInfo.colorFont = 0xFFFFFF;
                    FontInfo.iAlignStyle = 1;
                    FontInfo.iVAlignerStyle = 1;
                    if(fontSize != null){
                        FontInfo.iFontSize = Integer.parseInt(fontSize);
                    }

                    FontInfo.strFontName = defaultFontName;
                    byte[] buf = ((text0==null?"":text0)+"\0").getBytes("GBK");
                    Memory menory =  new Memory(buf.length);
                    menory.write(0, buf, 0, buf.length);

                    a = EQ2008LibraryFactory.getSDKLibrary().User_RealtimeSendText(cardNum, x, y, w, h, menory, FontInfo);
                    if(!a){
                        throw new Exception("发送文本信息失败，文本："+text0);
                    }
                    success = a;
                }finally {
                    a = EQ2008LibraryFactory.getSDKLibrary().User_RealtimeDisConnect(cardNum);
                    if(!a){
                        TransportUtil.getLog().warn("关闭实时发送数据连接失败！");
                    }
                }
            }else{
                // The same clear-on-mode-switch rule as in diplayAll: clear only when realtime
                // content may remain, and ignore the result of the clear.
                if(wrap.needClearRealTime==false){
                    EQ2008LibraryFactory.getSDKLibrary().User_RealtimeScreenClear(cardNum);
                    wrap.needClearRealTime = true;
                }
                boolean del = EQ2008LibraryFactory.getSDKLibrary().User_DelAllProgram(cardNum);
                if(!del){
                    TransportUtil.getLog().warn("删除节目返回失败！"+wrap.ip);
                }
                int iProgramIndex0 = EQ2008LibraryFactory.getSDKLibrary().User_AddProgram(cardNum,false,0);
                if(iProgramIndex0 < 0){
                    throw new Exception("添加节目失败!");
                }
                String text = text0;
                if(text == null){
                    text = "";
                }
                User_MoveSet MoveSet = new User_MoveSet();
                int iActionType = 2;
                if(actionType != null && actionType.length() > 0){
                    try{
                        iActionType = Integer.parseInt(actionType);
                        if(iActionType < 0){
                            iActionType = 2;
                        }
                    }catch(Exception ex){}
                }
                MoveSet.iActionType = iActionType;

                int iActionSpeed = 1;
                if(speed != null && speed.length() > 0){
                    try{
                        iActionSpeed = Integer.parseInt(speed);
                        if(iActionSpeed < 0){
                            iActionSpeed = 1;
                        }
                    }catch(Exception ex){}
                }
                MoveSet.iActionSpeed = iActionSpeed;
                MoveSet.iClearSpeed = iActionSpeed;

                byte[] buf = (text+"\0").getBytes("GBK");
                Memory menory =  new Memory(buf.length);
                menory.write(0, buf, 0, buf.length);
                User_PartInfo partInfo = new User_PartInfo();
                partInfo.iWidth = w;
                partInfo.iHeight = h;
                partInfo.iX = x;
                partInfo.iY = y;

                User_FontSet FontInfo = new User_FontSet();
                FontInfo.colorFont = 0xFFFFFF;
                FontInfo.iAlignStyle = 1;
                FontInfo.iVAlignerStyle = 1;
                if(fontSize != null){
                    FontInfo.iFontSize = Integer.parseInt(fontSize);
                }

                FontInfo.strFontName = defaultFontName;
                if("2".equals(playType)){
                    User_SingleText pSingleText = new User_SingleText();
                    pSingleText.FontInfo = FontInfo;
                    pSingleText.PartInfo = partInfo;
                    pSingleText.MoveSet = MoveSet;
                    pSingleText.chContent = menory;
                    int result = EQ2008LibraryFactory.getSDKLibrary().User_AddSingleText(cardNum, pSingleText, iProgramIndex0);
                    if(result < 0){
                        throw new Exception("添加单行文本返回错误!"+result);
                    }
                }else{
                    User_Text pSingleText = new User_Text();
                    pSingleText.FontInfo = FontInfo;
                    pSingleText.PartInfo = partInfo;
                    pSingleText.MoveSet = MoveSet;
                    pSingleText.chContent = menory;
                    int result = EQ2008LibraryFactory.getSDKLibrary().User_AddText(cardNum, pSingleText, iProgramIndex0);
                    if(result < 0){
                        throw new Exception("添加文本返回错误!"+result);
                    }
                }
                // A failed send clears opened so the next call reopens the screen, then aborts
                // with an error reply.
                boolean b = EQ2008LibraryFactory.getSDKLibrary().User_SendToScreen(cardNum);
                if(!b){
                    wrap.opened = false;
                    throw new Exception("发送文本消息返回失败!");
                }
                success = true;
            }
        }catch(Throwable ex){
            responseError(request, wrap.ip+"显示失败!原因"+ex.getMessage(), null);
            return;
        }

        try {
            ResponseSender response = request.createResponse();
            response.setHeader("eqId", eqId);
            // success is true on every path that reaches this point, because each failed step
            // throws into the catch above.
            response.setHeader("result", success?"true":"false");
            response.doResponse(null, null);
        } catch (IOException e1) {
            TransportUtil.getLog().error("", e1);
        }
    }

    /**
     * Produces fourteen lines per device, in eqList order: a section header that holds the card
     * address, followed by key=value lines. The result also serves as the change detector that
     * init compares with iniPop.
     */
    private static List<String> createIni(List<EQWrap> eqList){
        List<String> list1 = new LinkedList<>();
        for(EQWrap w : eqList){
            list1.add("  ["+"地址："+w.cardAddress+"]");
            list1.add("CardType="+w.cardType);
            list1.add("CardAddress="+w.cardAddress);
            list1.add("CommunicationMode="+w.communicationMode);

            list1.add("ScreemHeight="+w.screemHeight);
            list1.add("ScreemWidth="+w.screemWidth);

            list1.add("SerialBaud="+w.serialBaud);
            list1.add("SerialNum="+w.serialNum);
            list1.add("NetPort="+w.netPort);

            list1.add("IpAddress0="+w.ipAddress0);
            list1.add("IpAddress1="+w.ipAddress1);
            list1.add("IpAddress2="+w.ipAddress2);
            list1.add("IpAddress3="+w.ipAddress3);

            list1.add("ColorStyle="+w.colorStyle);
        }

        return list1;
    }

    /**
     * Overwrites the file in GB2312 and first creates any missing parent directories. A blank line
     * is written before each section header, which is recognized by containing both brackets.
     */
    private static void writeIni(List<String> configList, File f) throws Exception{
        if(!f.getParentFile().exists() || !f.getParentFile().isDirectory()){
            f.getParentFile().mkdirs();
        }

        // The writer is closed in finally, so the file handle is released even if writing fails.
        PrintWriter w = new PrintWriter(new OutputStreamWriter(new FileOutputStream(f), "GB2312"));
        try{
            if(configList != null){
                for(String s:configList){
                    if(s == null){
                        continue;
                    }
                    if(s.indexOf("[") != -1 && s.lastIndexOf("]")!=-1){
                        w.println();
                    }
                    w.println(s);
                }
            }
        }finally{
            w.close();
        }
    }

    /**
     * A NUL-terminated GBK copy of a fixed font name in native memory, built once and shared by
     * every FontInfo. If GBK is unavailable, the platform's default charset is used instead.
     */
    private static Pointer defaultFontName = null;
    static{
        String fontNa = "宋体"+"\0";
        byte[] fontNameBytes ;
        try{
            fontNameBytes = fontNa.getBytes("GBK");
        }catch(UnsupportedEncodingException e){
            fontNameBytes = fontNa.getBytes();
        }
        Memory fontNameMemory = new Memory(fontNameBytes.length);
        fontNameMemory.write(0, fontNameBytes, 0, fontNameBytes.length);
        defaultFontName = fontNameMemory;
    }
    /**
     * Static, so it serializes handler execution across every instance, not just within one
     * instance's worker.
     */
    private static Object lock = new Object();

    /**
     * volatile because onClose sets it on another thread while the worker and service read it.
     */
    private volatile boolean closed;

    @Override
    public void onClose() throws Exception {
        closed = true;

        queue.clear();
        queue.offer(Boolean.TRUE);

        runThread.interrupt();
    }
}
