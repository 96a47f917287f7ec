/*
 * Encrypts and decrypts the bodies of UDP action messages, choosing how by action name.
 * Upload-picture and download-file actions pass through unchanged. Actions whose name starts with
 * the cloud prefix use RSA with the cloud public key. All other actions use a symmetric cipher
 * built from the "KEY_NAME_CONN" key and that key's own algorithm name.
 */
package com.brasavo.carpark.conn.udp;

import com.brasavo.carpark.cloud.CloudConnectTransferCrypto;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.framework.CryptoUtil;
import com.brasavo.framework.RsaUtil;
import com.brasavo.framework.communication.ProtocolContext;
import com.brasavo.framework.communication.protocol.hmp.HMPActionCrypto;

import javax.crypto.Cipher;
import java.nio.ByteBuffer;
import java.security.Key;
import java.security.PublicKey;

public class CarparkUdpActionCrypto implements HMPActionCrypto {
    /**
     * Action names with this prefix are treated as cloud actions and routed to RSA.
     */
    private String CLOUDACTON_PREFIX="/CloudCarpark_";
    private PublicKey cloudPublicKey;

    public boolean isCloudAction(String actionName){
        if(actionName!=null&&actionName.startsWith(CLOUDACTON_PREFIX)){
            return true;
        }
        return false;
    }

    /**
     * The cloud public key is fetched once and then cached in this instance. The connection key is
     * looked up on every call.
     */
    protected Key getKey(boolean cloudAction){
        if(cloudAction){
            if(this.cloudPublicKey==null) {
                this.cloudPublicKey=CloudConnectTransferCrypto.getCloudPublicKey();
            }
            return this.cloudPublicKey;
        }else {
            return ServiceUtil.getServiceContext().getKeyManager().getKey("KEY_NAME_CONN");
        }
    }

    @Override
    public ByteBuffer decrypt(ByteBuffer encryptBuffer, String actionName, ProtocolContext ctx)
            throws Exception {
        // The file-transfer bypass is checked before the null check, so actionName must be
        // non-null even when the buffer is null.
        if(actionName.startsWith("/CarparkUploadPicAction")
                ||actionName.startsWith("/CaraprkDownloadFileAction")) {
            return encryptBuffer; //文件传输不加密
        }

        if (encryptBuffer == null) {
            return null;
        }

        // An empty buffer is returned as it is, with no cipher work.
        if (!encryptBuffer.hasRemaining()) {
            return encryptBuffer;
        }
        int offet = 0;
        int length = 0;
        byte[] array = null;

        // For a heap buffer the backing array is read in place from position plus arrayOffset, and
        // the buffer's position is not moved. A direct buffer is copied out instead, which
        // advances its position to its limit.
        if (encryptBuffer.hasArray()) {
            offet = encryptBuffer.position() + encryptBuffer.arrayOffset();
            length = encryptBuffer.remaining();
            array = encryptBuffer.array();
        } else {
            length = encryptBuffer.remaining();
            array = new byte[length];
            encryptBuffer.get(array);
        }

        boolean cloudAction=isCloudAction(actionName);

        Key key = getKey(cloudAction);

        // The branch must match the one used in encrypt, because the choice depends only on the
        // action name.
        if(cloudAction){
            return RsaUtil.decrypt(array,offet,length,key);
        }else {
            Cipher cp = CryptoUtil.getDecryptCipher(key, key.getAlgorithm());
            return CryptoUtil.crypt(array, offet, length, cp);
        }
    }

    @Override
    public ByteBuffer encrypt(ByteBuffer dataBuf, String actionName, ProtocolContext ctx) throws Exception {
        if(actionName.startsWith("/CarparkUploadPicAction")
                ||actionName.startsWith("/CaraprkDownloadFileAction")) {
            return dataBuf; //文件传输不加密
        }

        if (dataBuf == null) {
            return null;
        }

        if (!dataBuf.hasRemaining()) {
            return dataBuf;
        }
        int offet = 0;
        int length = 0;
        byte[] array = null;

        if (dataBuf.hasArray()) {
            offet = dataBuf.position() + dataBuf.arrayOffset();
            length = dataBuf.remaining();
            array = dataBuf.array();
        } else {
            length = dataBuf.remaining();
            array = new byte[length];
            dataBuf.get(array);
        }

        boolean cloudAction=isCloudAction(actionName);
        // Marks the protocol context so that later handling can tell that this message was sent as
        // a cloud action.
        if(cloudAction&&ctx!=null){
            ctx.setAttribute("CLOUD_ACTION_HANDLE",Boolean.TRUE);
        }

        Key key = getKey(cloudAction);

        if(cloudAction){
            byte[] data=RsaUtil.encrypt(array,offet,length, key);
            return ByteBuffer.wrap(data);
        }else {
            Cipher cp = CryptoUtil.getEncryptCipher(key, key.getAlgorithm());
            return CryptoUtil.crypt(array, offet, length, cp);
        }
    }
}
