/*
 * Serves two file downloads through the UDP action framework, chosen by the "op" header: a
 * one-shot transfer of a stored picture and a chunked, acknowledged transfer of an upgrade
 * archive. Both paths first check the request signature against the LAN sign key. They also
 * require that the source host is known, that the destination is this host and that the two
 * differ, and they answer any failure with a simple coded response. The picture is read whole into
 * memory and returned in one signed reply. The archive is streamed from a seek offset in 5 KiB
 * chunks. Each chunk is sent by write as a reply to the previous acknowledgement and awaited
 * before the next, and the transfer ends with a signed finish message.
 */
package com.brasavo.carpark.conn.udp;

import com.brasavo.carpark.PathFinder;
import com.brasavo.carpark.dto.CarparkHost;
import com.brasavo.carpark.internel.ServiceLog;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.carpark.service.RecordSaveService;
import com.brasavo.framework.OperationFuture;
import com.brasavo.framework.OperationFutureHandler;
import com.brasavo.framework.communication.protocol.ReceiveCallback;
import com.brasavo.framework.communication.protocol.Receiver;
import com.brasavo.framework.communication.protocol.ResponseSender;
import com.brasavo.framework.communication.protocol.SendCallback;
import com.brasavo.framework.communication.protocol.ServiceAction;
import com.brasavo.framework.communication.protocol.hmp.HMPNetDataSignTool;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class CaraprkDownloadFileAction implements ServiceAction {
    public static final String ActionName = "/CaraprkDownloadFileAction";
    public static final String OP_DOWNLOAD_UPGRADE_FILE = "downloadUpgradeFile";
    public static final String OP_DOWNLOAD_DB_PIC = "downloadDBPic";

    /**
     * 消息服务
     *
     * @param request 请求参数
     * @throws Exception 服务异常
     */
    @Override
    public void service(Receiver request) throws Exception {
        // Any other op value, including a missing header, falls through without a reply being
        // sent.
        String op = request.getHeaderValue("op");
        if (OP_DOWNLOAD_UPGRADE_FILE.equals(op)) {
            downloadUpgradeFile(request);
        } else if (OP_DOWNLOAD_DB_PIC.equals(op)) {
            downloadDBPic(request);
        }
    }

    /**
     * 远程客户端、服务端或控制台请求文件传输
     *
     * @param request 请求参数
     * @throws Exception 服务异常
     */
    private void downloadDBPic(Receiver request) throws Exception {

        // This check runs before the sign key is read, so this error reply passes a null key.
        CarparkHost loalHost = ServiceUtil.getServiceContext().getLocalHost();
        if (loalHost == null) {
            //系统未初始化
            CarparkUdpActionUtil.doSimpleResponse(request, "REQUEST_ERROR", "系统未初始化", null);
            return;
        }

        String localHostNo = ServiceUtil.getServiceContext().getLocalHostNo();
        String signKey = ServiceUtil.getServiceContext().getCarpark().getLan_sign_key();

        String sign = request.getHeaderValue("sign");
        if (sign == null || sign.length() == 0) {
            //缺少参数
            CarparkUdpActionUtil.doSimpleResponse(request, "PARAM_ERROR", "缺少参数：sign", signKey);
            return;
        }

        //检查数据合法性
        String checkSign = HMPNetDataSignTool.getSign(request, signKey);
        if (!sign.equals(checkSign)) {
            CarparkUdpActionUtil.doSimpleResponse(request, "SIGN_ERROR", "签名错误", signKey);
            return;
        }

        //验证主机编号
        String srcHostNo = request.getHeaderValue("srcHostNo");
        if (srcHostNo == null || srcHostNo.length() == 0) {
            //缺少参数
            CarparkUdpActionUtil.doSimpleResponse(request, "PARAM_ERROR", "缺少参数：srcHostNo", signKey);
            return;
        }

        String destHostNo = request.getHeaderValue("destHostNo");
        if (destHostNo == null || destHostNo.length() == 0) {
            //缺少参数
            CarparkUdpActionUtil.doSimpleResponse(request, "PARAM_ERROR", "缺少参数：destHostNo", signKey);
            return;
        }

        // Requests addressed to another host number are refused with ROUTE_ERROR rather than
        // handled.
        if (!destHostNo.equals(localHostNo)) {
            //目标主机编号错误
            CarparkUdpActionUtil.doSimpleResponse(request, "ROUTE_ERROR", "目标主机编号错误", signKey);
            return;
        }

        CarparkHost srcHost = null;
        // The host map may be null; in that case, as when srcHostNo has no entry, the request is
        // refused with PERMISSION_ERROR.
        Map<String, CarparkHost> hmap = ServiceUtil.getServiceContext().getDBConfigCache().getHostsMap();
        if (hmap != null) {
            srcHost = hmap.get(srcHostNo);
        }
        if (srcHost == null) {
            //主机不存在
            CarparkUdpActionUtil.doSimpleResponse(request, "PERMISSION_ERROR", "主机不存在,主机编号无效", signKey);
            return;
        }

        // This check only runs after destHostNo has matched the local number, so it rejects a
        // request that names this host as its own source.
        if (srcHostNo.equals(destHostNo)) {
            //源与目标的主机编号不能相同
            CarparkUdpActionUtil.doSimpleResponse(request, "PARAM_ERROR", "源与目标的主机编号不能相同", signKey);
            return;
        }

        String dbpath = request.getHeaderValue("dbpath");
        if (dbpath == null || dbpath.length() == 0) {
            //缺少参数
            CarparkUdpActionUtil.doSimpleResponse(request, "PARAM_ERROR", "缺少参数：dbpath", signKey);
            return;
        }

        RecordSaveService recordSaveService = (RecordSaveService) ServiceUtil.getServiceContext().getService(RecordSaveService.class);

        // RecordSaveService turns the dbpath header into a local path, and only that resulting
        // path is checked for existing as a regular file.
        String path = recordSaveService.getLocalPicPath(dbpath);
        File file = new File(path);
        if (!file.exists() || !file.isFile()) {
            //文件不存在
            CarparkUdpActionUtil.doSimpleResponse(request, "FILE_NOT_FOUND", "文件不存在", signKey);
            return;
        }
        long fileLen = file.length();
        // Empty files are reported as missing. Anything over 5 * 1024 * 1024 = 5,242,880 bytes is
        // refused, which also keeps the int cast of fileLen below in range.
        if (fileLen == 0) {
            //文件不存在
            CarparkUdpActionUtil.doSimpleResponse(request, "FILE_NOT_FOUND", "文件不存在", signKey);
            return;
        } else if (fileLen > 5 * 1024 * 1024) {
            //图片过大
            CarparkUdpActionUtil.doSimpleResponse(request, "FILE_NOT_FOUND", "图片过大，应该是错误了", signKey);
            return;
        }
        // The buffer is presized to the file length so the copy loop can fill it without
        // regrowing. The input stream is closed in finally, and a read failure propagates out of
        // service.
        ByteArrayOutputStream os = new ByteArrayOutputStream((int) fileLen);
        InputStream is = new FileInputStream(file);
        try {
            byte[] buff = new byte[8192];
            int read;
            while ((read = is.read(buff)) != -1) {
                os.write(buff, 0, read);
            }
        } finally {
            is.close();
        }

        byte[] dataB = os.toByteArray();
        os.close();

        // The whole picture travels as the payload of one reply. The sign is added after the
        // payload is set, and doResponse gets no callbacks, so no acknowledgement is awaited.
        ResponseSender sender = CarparkUdpActionUtil.createBasicResponse(request, "SUCCESS", "SUCCESS");
        sender.setSendData(dataB);
        sender.setHeader("sign", HMPNetDataSignTool.getSign(sender, signKey));
        sender.doResponse(null, null);
    }

    /**
     * 远程客户端、服务端或控制台请求文件传输
     *
     * @param request 请求参数
     * @throws Exception 服务异常
     */
    private void downloadUpgradeFile(Receiver request) throws Exception {

        // Unlike downloadDBPic, there is no local-host check here; the remaining validation
        // follows the same order.
        String localHostNo = ServiceUtil.getServiceContext().getLocalHostNo();
        String signKey = ServiceUtil.getServiceContext().getCarpark().getLan_sign_key();

        String sign = request.getHeaderValue("sign");
        if (sign == null || sign.length() == 0) {
            //缺少参数
            CarparkUdpActionUtil.doSimpleResponse(request, "PARAM_ERROR", "缺少参数：sign", signKey);
            return;
        }

        //检查数据合法性
        String checkSign = HMPNetDataSignTool.getSign(request, signKey);
        if (!sign.equals(checkSign)) {
            CarparkUdpActionUtil.doSimpleResponse(request, "SIGN_ERROR", "签名错误", signKey);
            return;
        }

        //验证主机编号
        String srcHostNo = request.getHeaderValue("srcHostNo");
        if (srcHostNo == null || srcHostNo.length() == 0) {
            //缺少参数
            CarparkUdpActionUtil.doSimpleResponse(request, "PARAM_ERROR", "缺少参数：srcHostNo", signKey);
            return;
        }

        String destHostNo = request.getHeaderValue("destHostNo");
        if (destHostNo == null || destHostNo.length() == 0) {
            //缺少参数
            CarparkUdpActionUtil.doSimpleResponse(request, "PARAM_ERROR", "缺少参数：destHostNo", signKey);
            return;
        }

        if (!destHostNo.equals(localHostNo)) {
            //目标主机编号错误
            CarparkUdpActionUtil.doSimpleResponse(request, "ROUTE_ERROR", "目标主机编号错误", signKey);
            return;
        }

        CarparkHost clientHost = null;
        Map<String, CarparkHost> hmap = ServiceUtil.getServiceContext().getDBConfigCache().getHostsMap();
        if (hmap != null) {
            clientHost = hmap.get(srcHostNo);
        }
        if (clientHost == null) {
            //主机不存在
            CarparkUdpActionUtil.doSimpleResponse(request, "PERMISSION_ERROR", "主机不存在,主机编号无效", signKey);
            return;
        }

        if (srcHostNo.equals(destHostNo)) {
            //源与目标的主机编号不能相同
            CarparkUdpActionUtil.doSimpleResponse(request, "PARAM_ERROR", "源与目标的主机编号不能相同", signKey);
            return;
        }

        // seek is optional and is parsed only after version and reqId pass; a missing or empty
        // value means the transfer starts at byte 0.
        String seek = request.getHeaderValue("seek");

        String version = request.getHeaderValue("version");
        if (version == null || version.length() == 0) {
            //缺少参数
            CarparkUdpActionUtil.doSimpleResponse(request, "PARAM_ERROR", "缺少参数：version", signKey);
            return;
        }
        String reqId = request.getHeaderValue("reqId");
        if (reqId == null || reqId.length() == 0) {
            //缺少参数
            CarparkUdpActionUtil.doSimpleResponse(request, "PARAM_ERROR", "缺少参数：reqId", signKey);
            return;
        }

        // The archive is looked up as <version>.zip under upgrade/download in the local directory.
        File downloadDir = new File(PathFinder.findLocalDir(), "upgrade/download");
        File file = new File(downloadDir, version + ".zip");
        // This rejects versions that escape the download directory: version "../x" resolves to
        // upgrade/x.zip, which lacks the directory prefix. An IOException from resolving canonical
        // paths is thrown out of service, because this call sits outside the try.
        if (!isInsideDir(downloadDir, file)) {
            CarparkUdpActionUtil.doSimpleResponse(request, "PARAM_ERROR", "参数version值错误", signKey);
            return;
        }
        if (!file.exists() || !file.isFile()) {
            //文件不存在
            CarparkUdpActionUtil.doSimpleResponse(request, "FILE_NOT_FOUND", "文件不存在", signKey);
            return;
        }

        // Non-numeric or negative seek values are refused. A value at or past the end of the file
        // is accepted and leads straight to the finish message.
        long seekPos = 0;
        if (seek != null && seek.length() > 0) {
            try {
                seekPos = Long.parseLong(seek);
            } catch (Exception ex) {
                CarparkUdpActionUtil.doSimpleResponse(request, "PARAM_ERROR", "参数seek值错误", signKey);
                return;
            }
            if (seekPos < 0) {
                CarparkUdpActionUtil.doSimpleResponse(request, "PARAM_ERROR", "参数seek值错误", signKey);
                return;
            }
        }

        // Every failure from here on, including timeouts and rejected acknowledgements, is only
        // logged; no error reply is sent to the peer.
        try {
            RandomAccessFile randomFile = new RandomAccessFile(file, "r");
            try {
                // rv starts as the original request and is replaced by each acknowledgement, so
                // every chunk is sent as a reply to the message that acknowledged the previous
                // one.
                Receiver rv = request;
                long fileLen = randomFile.length();
                if (seekPos < fileLen) {
                    randomFile.seek(seekPos);
                    // Chunks are 5 * 1024 = 5120 bytes. For example, a 12,000-byte file from seek
                    // 0 goes out as 5120, 5120 and 1760 bytes with finishedSize 5120, 10240 and
                    // 12000; from seek 10000 it is one 2000-byte chunk with finishedSize 12000.
                    byte[] buff = new byte[5 * 1024];
                    int read;
                    int total = 0;
                    // This is the wait handed to the receive callback; the future itself is
                    // awaited for timeMills + 1000 = 16,000 ms.
                    long timeMills = 15000;
                    while ((read = randomFile.read(buff)) != -1) {
                        total += read;
                        // finishedSize counts from the file start, as seekPos plus the bytes sent
                        // in this call, so it reports absolute progress.
                        OperationFuture<Receiver> opFuture = write(rv, buff, 0, read, reqId, fileLen, seekPos + total, timeMills, signKey);
                        // Blocking here means the next read overwrites buff only after the
                        // previous chunk's acknowledgement has arrived. A failure set on the
                        // future surfaces as an ExecutionException, caught below.
                        rv = opFuture.get(timeMills + 1000, TimeUnit.MILLISECONDS);
                        if (rv == null) {
                            throw new TimeoutException("远程处理文件响应超时");
                        }
                    }
                }
                // The finish message replies to the last acknowledgement, or to the original
                // request when no chunk was sent. It carries the full file length, not the number
                // of bytes sent.
                ResponseSender ser = rv.createResponse();
                ser.setHeader("respCode", "SUCCESS");
                ser.setHeader("tmills", String.valueOf(System.currentTimeMillis()));
                ser.setHeader("reqId", reqId);
                ser.setHeader("finish", "true");
                ser.setHeader("totalLen", String.valueOf(fileLen));
                ser.setHeader("sign", HMPNetDataSignTool.getSign(ser, signKey));
                ser.doResponse(null, null);
            } finally {
                randomFile.close();
            }

        } catch (Throwable ex) {
            // Exceptions set on the future arrive wrapped in ExecutionException, so the cause is
            // logged instead when it is present.
            if (ex instanceof ExecutionException) {
                Throwable cause = ((ExecutionException) ex).getCause();
                if (cause != null) {
                    ex = cause;
                }
            }
            ServiceLog.getLog().warn("发送升级文件异常：" + ex.getMessage());
        }
    }

    /**
     * Both paths are made canonical, so ".." segments are resolved before the prefix test.
     */
    private static boolean isInsideDir(File dir, File file) throws IOException {
        String base = dir.getCanonicalPath();
        String target = file.getCanonicalPath();
        // A separator is appended to the base so that a sibling such as upgrade/download2 does not
        // pass as inside upgrade/download. The directory itself also fails, since its own path
        // lacks the trailing separator.
        return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
    }

    /**
     * Sends one signed chunk as a reply to request and returns a future for the peer's
     * acknowledgement. The future fails on a send error, a reply timeout or a rejected reply.
     */
    private OperationFuture<Receiver> write(final Receiver request, byte[] data, int offset, int len, final String reqId, long totalLen, long finishedSize, final long timeMills, final String signKey) {
        final OperationFutureHandler<Receiver> future = ServiceUtil.getServiceContext().createOperationFuture();
        try {
            ResponseSender ser = request.createResponse();
            ser.setHeader("respCode", "SUCCESS");
            ser.setHeader("reqId", reqId);
            ser.setHeader("totalLen", String.valueOf(totalLen));
            ser.setHeader("finishedSize", String.valueOf(finishedSize));
            ser.setHeader("tmills", String.valueOf(System.currentTimeMillis()));
            ser.setSendData(data, offset, len);
            ser.setHeader("sign", HMPNetDataSignTool.getSign(ser, signKey));
            ser.doResponse(new SendCallback() {
                @Override
                public void onException(Throwable ex) {
                    future.setException(ex);
                }

                // Send completion alone leaves the future pending; only the reply in doReceiver or
                // a failure completes it.
                @Override
                public void onCompleted() {

                }
            }, new ReceiveCallback() {
                // The framework's wait timeout is turned into a TimeoutException on the future.
                @Override
                public void onWaitTimeout() throws Exception {
                    future.setException(new TimeoutException("远程处理文件响应超时"));
                }

                @Override
                public long getWaitTimeoutMills() {
                    return timeMills;
                }

                // The reply is accepted only if respCode is SUCCESS, its reqId equals this
                // transfer's, and its sign matches a recomputation with the same key. The checks
                // run in that order, and the first failure sets an IOException.
                @Override
                public void doReceiver(Receiver r, int id) throws Exception {
                    String respCode = r.getHeaderValue("respCode");
                    if (!"SUCCESS".equals(respCode)) {
                        future.setException(new IOException("传输文件失败!对方终止传输！终止码:" + respCode));
                        return;
                    }
                    String r_reqId = r.getHeaderValue("reqId");
                    if (r_reqId == null || r_reqId.length() == 0) {
                        future.setException(new IOException("传输文件失败!响应缺少reqId"));
                        return;
                    }
                    if (!r_reqId.equals(reqId)) {
                        future.setException(new IOException("传输文件失败!reqId不一致"));
                        return;
                    }
                    String sign = r.getHeaderValue("sign");
                    if (sign == null || sign.length() == 0) {
                        future.setException(new IOException("传输文件失败!响应缺少数据签名"));
                        return;
                    }
                    String rs_sign = HMPNetDataSignTool.getSign(r, signKey);
                    if (!sign.equals(rs_sign)) {
                        future.setException(new IOException("传输文件失败!数据签名校验不一致"));
                        return;
                    }
                    // The accepted reply becomes the receiver that the next chunk or the finish
                    // message is sent to.
                    future.setResult(r);
                }
            });
        } catch (Throwable ex) {
            // Exceptions while building or sending are put on the future rather than thrown, so
            // the caller sees them only through get.
            future.setException(ex);
        }
        return future;
    }
}
