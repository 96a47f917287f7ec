/*
 * Reads license data from a USB key through an external helper. read runs auth.jar with the
 * runtime under bin/jre32/bin, takes the first output line starting with read_data: and, for a
 * read_data:0, result, hex-decodes the third comma field and hands it to parse. parse decrypts
 * those bytes with the cloud public key and reads fields in fixed order into a new instance,
 * unmasking two keys through getM. Every failure in either method yields null rather than an
 * exception, and read also rejects a key type other than 4, an empty serial, or an id that differs
 * from the second field.
 */
package com.brasavo.carpark.internel;

import com.brasavo.carpark.PathFinder;
import com.brasavo.framework.BytesTool;
import com.brasavo.framework.RsaUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.StringTokenizer;

public class UsbDog {
    /**
     * Hex text of the first 16 decrypted bytes.
     */
    private String id;
    /**
     * Serial as uppercase hex in groups of four joined by dashes.
     */
    private String sn;
    private int orgId;
    private long startTimeMills;
    private long endTimeMills;
    private short keyType;
    private int ctd;
    private short uic;
    private String ask;
    private String cky;
    private int ucst;
    private int nahs;
    private int nao;
    private int uec;

    /**
     * Returns null on a bad serial length or on any exception, including decryption failure or
     * reading past the buffer end.
     */
    public static UsbDog parse(byte[] encryptData) {
        try{
        UsbDog dog = new UsbDog();
        ByteBuffer data = RsaUtil.decrypt(encryptData, ServiceUtil.getCloudPublicKey());
        // The 16-byte array is reused as scratch for the serial, which is at most 16 bytes.
        byte[] idbytes = new byte[16];
        data.get(idbytes);
        dog.id = BytesTool.byteArrayToHexString(idbytes, 0, idbytes.length);
        int snLen = (data.get() & 0xFF);
        // The length byte is read unsigned; only 8 or 16 is accepted.
        if (snLen != 16 && snLen != 8) {
            return null;
        }
        data.get(idbytes, 0, snLen);
        String hex = BytesTool.byteArrayToHexString(idbytes, 0, snLen).toUpperCase();
        {
            StringBuilder snBuilder = new StringBuilder();
            char separator = '-';
            // A dash goes before every fourth hex digit after the first, so 8 bytes give 16 digits
            // in four groups like ABCD-EF01-2345-6789, and 16 bytes give eight groups.
            for (int i = 0, size = hex.length(); i < size; i++) {
                if (i > 0 && i % 4 == 0) {
                    snBuilder.append(separator);
                }
                snBuilder.append(hex.charAt(i));
            }
            dog.sn = snBuilder.toString();
        }
        dog.orgId = data.getInt();
        dog.startTimeMills = data.getLong();
        dog.endTimeMills = data.getLong();
        dog.keyType = data.getShort();
        dog.ctd = data.getInt();
        dog.uic = data.getShort();
        // A fixed 32-byte key comes first, then a second key whose length is the next unsigned
        // byte.
        byte[] authSignKeyBytes = new byte[32];
        data.get(authSignKeyBytes);
        byte[] cameraCryptoKeyBytes = new byte[data.get() & 0xFF];
        data.get(cameraCryptoKeyBytes);
        dog.ucst = data.get() & 0xFF;
        dog.nahs = data.get() & 0xFF;
        dog.nao = data.get() & 0xFF;
        dog.uec= data.get() & 0xFF;

        // Both keys are unmasked with ctd and orgId and returned as text, not hex.
        dog.ask = getM(dog.ctd, dog.orgId, authSignKeyBytes, false);
        dog.cky = getM(dog.ctd, dog.orgId, cameraCryptoKeyBytes, false);
        return dog;
        }catch (Throwable ex){
        }

        return null;
    }

    /**
     * Builds a 4-byte mask by XOR of the bytes of id and orgId, then XORs key byte i with mask[i %
     * 4]; for example key byte 5 uses mask[1], and applying the same mask twice restores the
     * input.
     */
    static String getM(int id, int orgId, byte[] key, boolean hex) {
        byte[] idBytes = BytesTool.intToBytes(id);
        byte[] orgIdBytes = BytesTool.intToBytes(orgId);
        byte[] keyXor = new byte[4];
        for (int i = 0; i < 4; i++) {
            keyXor[i] = (byte) (idBytes[i] ^ orgIdBytes[i]);
        }
        byte[] result = new byte[key.length];
        for (int i = 0; i < key.length; i++) {
            result[i] = (byte) (key[i] ^ keyXor[i % keyXor.length]);
        }
        if (hex) {
            return BytesTool.byteArrayToHexString(result).toUpperCase();
        } else {
            try {
                // ISO-8859-1 and then the platform default are tried only if UTF-8 is not
                // supported.
                return new String(result, "UTF-8");
            } catch (UnsupportedEncodingException ex) {
                try {
                    return new String(result, "ISO-8859-1");
                } catch (UnsupportedEncodingException e) {
                    return new String(result);
                }
            }
        }
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getSn() {
        return sn;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    public int getOrgId() {
        return orgId;
    }

    public void setOrgId(int orgId) {
        this.orgId = orgId;
    }

    public long getStartTimeMills() {
        return startTimeMills;
    }

    public void setStartTimeMills(long startTimeMills) {
        this.startTimeMills = startTimeMills;
    }

    public long getEndTimeMills() {
        return endTimeMills;
    }

    public void setEndTimeMills(long endTimeMills) {
        this.endTimeMills = endTimeMills;
    }

    public short getKeyType() {
        return keyType;
    }

    public void setKeyType(short keyType) {
        this.keyType = keyType;
    }

    public int getCtd() {
        return ctd;
    }

    public void setCtd(int ctd) {
        this.ctd = ctd;
    }

    public short getUic() {
        return uic;
    }

    public void setUic(short uic) {
        this.uic = uic;
    }

    public String getAsk() {
        return ask;
    }

    public void setAsk(String ask) {
        this.ask = ask;
    }

    public String getCky() {
        return cky;
    }

    public void setCky(String cky) {
        this.cky = cky;
    }

    public int getUcst() {
        return ucst;
    }

    public void setUcst(int ucst) {
        this.ucst = ucst;
    }

    public int getNahs() {
        return nahs;
    }

    public void setNahs(int nahs) {
        this.nahs = nahs;
    }

    public int getNao() {
        return nao;
    }

    public void setNao(int nao) {
        this.nao = nao;
    }

    public int getUec() {
        return uec;
    }

    public void setUec(int uec) {
        this.uec = uec;
    }

    /**
     * Splits on whitespace with StringTokenizer and starts the program directly without a shell;
     * stderr is merged into stdout so read sees both.
     */
    private static Process exec(String command) throws IOException {
        // no shell
        if (command.length() == 0)
            throw new IllegalArgumentException("Empty command");
        StringTokenizer st = new StringTokenizer(command);
        String[] cmdarray = new String[st.countTokens()];
        for (int i = 0; st.hasMoreTokens(); i++)
            cmdarray[i] = st.nextToken();
        ProcessBuilder p = new ProcessBuilder(cmdarray);
        p.redirectErrorStream(true);
        return p.start();
    }

    public static UsbDog read(String readKey) {
        try {
            // Only auth.jar's existence is checked, not the runtime's.
            File dir = new File(PathFinder.findHomeDir(), "bin/jre32/bin");
            String sep = File.separator;
            String javaExe = new StringBuilder(dir.getAbsolutePath()).append(sep).append("java").toString();
            dir = new File(PathFinder.findHomeDir(), "bin/lib/auth.jar");
            if (!dir.exists() || !dir.isFile()) {
                ServiceLog.getLog().warn("auth.jar file not found!");
                return null;
            }
            StringBuilder sb = new StringBuilder(128).append(javaExe);
            sb.append(" -jar ").append(dir.getAbsolutePath());
            // A non-empty readKey is passed as one extra argument.
            if (readKey != null && readKey.length() > 0) {
                sb.append(" ").append(readKey);
            }
            String command = sb.toString();
            Process p = exec(command);
            InputStream input = p.getInputStream();
            BufferedReader in = new BufferedReader(new InputStreamReader(input));
            String line;

            String readPrefix = "read_data:";
            String readResult = null;
            // Reading stops at the first read_data: line, and the process is destroyed if still
            // alive.
            while ((line = in.readLine()) != null) {
                if (line.startsWith(readPrefix)) {
                    readResult = line;
                    break;
                }
            }
            try {
                if (p.isAlive()) {
                    p.destroy();
                }
            } catch (Exception ex) {
            }
            if (readResult == null || readResult.length() == 0) {
                return null;
            }
            // Only status 0 is accepted, in the form read_data:0,id,payload, where payload is the
            // hex-encoded encrypted data and id must match the id parsed from it.
            if (readResult.startsWith("read_data:0,")) {
                String ar[] = readResult.split("\\,");
                UsbDog dog = parse(BytesTool.hexStringToByteArray(ar[2]));
                if (dog == null) {
                    return null;
                } else if (dog.getKeyType() != 4) {
                    return null;
                } else if (dog.getSn() == null || dog.getSn().length() == 0) {
                    return null;
                } else if (!ar[1].equals(dog.getId())) {
                    return null;
                }
                return dog;
            } else {
                return null;
            }
        } catch (Exception ex) {
        }
        return null;
    }

}
