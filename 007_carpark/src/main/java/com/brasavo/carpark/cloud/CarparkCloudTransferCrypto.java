/*
 * Implements TransferCrypto for text with a JSerpentCrypto cipher keyed once at construction.
 * encrypt turns the string into UTF-8 bytes, encrypts them and turns the cipher bytes back into a
 * string with BytesTool.compressBytes. decrypt undoes those steps in reverse order:
 * BytesTool.unCompress, then decryption, then UTF-8 decoding.
 */
package com.brasavo.carpark.cloud;

import com.brasavo.framework.BytesTool;
import com.brasavo.framework.Crypto;
import com.brasavo.framework.impl.JSerpentCrypto;
import com.brasavo.framework.transfer.TransferCrypto;

import java.io.UnsupportedEncodingException;

public class CarparkCloudTransferCrypto implements TransferCrypto{
    
    private JSerpentCrypto crypto;
    
    /**
     * The key is set only here, so every call on this object uses the same cipher and key.
     */
    public CarparkCloudTransferCrypto(byte[] key){
        this.crypto = new JSerpentCrypto();
        this.crypto.setKey(key);
    }
    
    @Override
    public String decrypt(String encryptString) {
        Crypto c = this.crypto;
        byte[] eb = BytesTool.unCompress(encryptString);
        byte[] d = c.decrypt(eb);
        try {
            return new String(d, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // The checked encoding error is rethrown unchecked so the interface methods need no
            // throws clause.
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    @Override
    public String encrypt(String originalText) {
        Crypto c = this.crypto;
        byte[] d;
        try {
            d = originalText.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
        byte[] eb = c.encrypt(d);
        return BytesTool.compressBytes(eb);
    }

    public Crypto getCrypto() {
        return crypto;
    }
}
