/*
 * Reads license records from a hardware key on Windows by running a bundled helper jar in a child
 * JVM, then decrypts and checks each record it prints. read first confirms that the helper jar and
 * the 32- or 64-bit native library match RSA signatures under an embedded public key. It then
 * launches the jar and scans the merged output for a line starting with read_data:. Each record
 * goes through readFrom, which calls parse to RSA-decrypt and unpack the fields, then compares
 * them with an optional ProductLicense. Of the records that pass, the one with the latest end time
 * is returned, and each failure path yields null.
 */
package com.brasavo.carpark.internel;

import com.brasavo.carpark.OSUtil;
import com.brasavo.carpark.PathFinder;
import com.brasavo.framework.BytesTool;
import com.brasavo.framework.RsaUtil;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.StringTokenizer;

public class UsbDog {
	private static final String CHECK_FILE_PublicKey = "30819f300d06092a864886f70d010101050003818d0030818902818100a1c6df95f1e4cddf057b832098d2d9b00df6648efb2fc124537d65059eb8840771c16b41b9f59db5087a5a7f7df1bf9086d860543b314723216ca1cb313906d0e296cbde88054ddaa70ddc1c691ba23a62d924def9896d55b2efe3183aed37ed7648a1536c61d29acfaad40b4f5ec2dd602e9726fb98ed5242d06ca56ff8d38d0203010001";
	private static final String AUTHJARSIGN = "28274ed442dbfb0c69a8ad7a5c861244ae1ea56301dc57767aed75475b3237549a8bcafe1000d6e24f83a9e24a395e6bdaff9abc84b1b3056392765afaa18c2222d37aef9c9e5b47ba77199ea1239f01465e6abdc68c9ec04dd5dce851dd43d28bca14c0091206f7b88638240813127eff0502ea05726ac34856145f9464bae3";
	private static final String WIN32jsyunew3SIGN = "241047138c75368f3e218d14386f2f863da8024199ba80747c4837ff2fc7527531b704b93406b992479e0618c013612b83ee2923471385c5c4b4ef6e7c8b80535447d65b2477c9d815ecd84b67e0a034d5dac11e923111e897e5d7d38e17d2e55be0ebe7a921a19c8fa87572270ec82a809e51b9be43672ae762f2e0829703d2";
	private static final String WIN64jsyunew3SIGN = "9b60cac8bb62cc5a54cffcd56f264824699dceaa03bfc1680160e089aaa3dfd570661927aadf7db958818e10dce5794fd503b4731d8daf1dce12c6d9c6bfbfecc827344d37e3381dcca78b0fd6743f4657e7d2b2f3474a42c0d20cb43a246770a3bdb90ff662aa766cee013d9c606db71e40ff6b36fbdedf5ff911423795f3a9";
	
	/**
	 * Hex form of the first 16 decrypted bytes; readFrom requires it to equal the id the helper
	 * printed beside the record.
	 */
	private String id;

	/**
	 * Hex of the 8- or 16-byte serial, uppercased and split by dashes every four characters.
	 */
	private String sn;

	private int orgId;

	private long startTimeMills;

	private long endTimeMills;

	private short keyType;


	/**
	 * ctd through uec are filled only from the optional trailing block in parse, or copied from a
	 * default license in readFrom; ctd stays 0 when the block is absent.
	 */
	private int ctd;
	private short uic;
	/**
	 * ask and cky hold key bytes unmasked by getM with ctd and orgId, decoded as UTF-8 text.
	 */
	private String ask;
	private String cky;
	private int ucst;
	private int nahs;
	private int nao;
	private int uec;
	
	/**
	 * Decrypts the blob with the cloud public key and reads fields in fixed order: a 16-byte id, a
	 * length byte and 8 or 16 serial bytes, an int orgId, two longs for start and end, and a short
	 * keyType. Any decrypt failure or buffer underflow is caught and turns into null.
	 */
	public static UsbDog parse(byte[] encryptData) {
		try {
			UsbDog dog = new UsbDog();
			ByteBuffer data = RsaUtil.decrypt(encryptData,
					ServiceUtil.getCloudPublicKey());
			byte[] idbytes = new byte[16];
			data.get(idbytes);
			dog.id = BytesTool.byteArrayToHexString(idbytes, 0, idbytes.length);

			int snLen = data.get() & 0xff;
			if (snLen != 16 && snLen != 8) {
				return null;
			}
			// Reuses the 16-byte id array as scratch space; only the first snLen bytes are read
			// and formatted.
			data.get(idbytes, 0, snLen);

			String hex = BytesTool.byteArrayToHexString(idbytes, 0, snLen)
					.toUpperCase();
			StringBuilder bsr = new StringBuilder();
			// Inserts a dash before every fourth character, so 8 bytes give 16 hex digits, e.g.
			// 0123456789ABCDEF becomes 0123-4567-89AB-CDEF.
			for (int i = 0; i < hex.length(); i++) {
				if (i > 0 && i % 4 == 0)
					bsr.append('-');
				bsr.append(hex.charAt(i));
			}

			dog.sn = bsr.toString();

			dog.orgId = data.getInt();

			dog.startTimeMills = data.getLong();

			dog.endTimeMills = data.getLong();

			dog.keyType = data.getShort();
			// The trailing block is optional; without it ctd stays 0, which readFrom treats as the
			// cue to take default values from the license.
			if (data.remaining() >= 42) {
				dog.ctd = data.getInt();
				dog.uic = data.getShort();
				byte[] authSignKeyBytes = new byte[32];
				data.get(authSignKeyBytes);
				// The camera key is prefixed by one unsigned length byte, so it can be 0 to 255
				// bytes long.
				byte[] cameraCryptoKeyBytes = new byte[data.get() & 0xff];
				data.get(cameraCryptoKeyBytes);
				dog.ucst = data.get() & 0xff;
				dog.nahs = data.get() & 0xff;
				dog.nao = data.get() & 0xff;
				dog.uec = data.get() & 0xff;
				
				// Unmasking needs both ctd and orgId, so it runs only after both have been read.
				dog.ask = getM(dog.ctd, dog.orgId, authSignKeyBytes, false);
				dog.cky = getM(dog.ctd, dog.orgId, cameraCryptoKeyBytes, false);
			}
			return dog;
		} catch (Throwable ex) {
		}
		return null;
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
	

	/**
	 * Turns hex-encoded DER of an X.509 SubjectPublicKeyInfo into an RSA public key.
	 */
	private static PublicKey getCheckFilePublicKey(String pk) throws Exception {

		byte[] bytes = BytesTool.hexStringToByteArray(pk);
		X509EncodedKeySpec keySpec = new X509EncodedKeySpec(bytes);
		KeyFactory factory = KeyFactory.getInstance("RSA");
		PublicKey key = factory.generatePublic(keySpec);
		return key;
	}

	/**
	 * Rejects files over 10 MiB (10,485,760 bytes) or of zero length before reading them whole, so
	 * the signature check never loads a huge file; any error counts as a failed check.
	 */
	private static boolean checkFile(File file, String sign, PublicKey key) {

		try {
			if (file.length() > 10 * 1024 * 1024) {
				ServiceLog.getLog().warn(
						file.getAbsolutePath() + " File too large");
				return false;
			}
			if (file.length() == 0) {
				ServiceLog.getLog().warn(
						file.getAbsolutePath() + " File damaged");
				return false;
			}
			byte[] data = getFileBytes(file);
			return RsaUtil.verify(data, key, sign);
		} catch (Throwable ex) {
			return false;
		}
	}

	private static byte[] getFileBytes(File file) throws IOException {
		// Presizing with the file length fits in an int because checkFile has already capped the
		// size at 10 MiB.
		ByteArrayOutputStream out = new ByteArrayOutputStream((int) file.length());

		FileInputStream in = new FileInputStream(file);
		try {
			byte[] cache = new byte[8192];
			int r;
			while ((r = in.read(cache)) != -1) {
				out.write(cache, 0, r);
			}
		} finally {
			in.close();
		}
		byte[] data = out.toByteArray();
		return data;
	}
	
	/**
	 * Returns null off Windows, when the JRE bin directory, the native library or the helper jar
	 * is missing, when a signature check fails, or when no acceptable record is printed;
	 * exceptions also give null.
	 */
	public static UsbDog read(String readKey, ProductLicense license) {
		try {
			if (!OSUtil.isWindows()) {
				return null;
			}
			
			File javaBinDir;
			File libFile;
			String libSign; 
			// This branch picks the bundled JRE, the matching library and that library's signature
			// together, so all three must come from the same branch.
			if (OSUtil.isOS32()) {
				javaBinDir = new File(PathFinder.findHomeDir(), "bin/jre32/bin");
				libFile = new File(PathFinder.findHomeDir(),
						"native/YT699/win32/jsyunew3.dll");
				libSign = WIN32jsyunew3SIGN;
			} else {
				javaBinDir = new File(PathFinder.findHomeDir(), "bin/jre64/bin");
				libFile = new File(PathFinder.findHomeDir(),
						"native/YT699/win64/jsyunew3.dll");
				libSign = WIN64jsyunew3SIGN;
			}
			if (!javaBinDir.exists() || !javaBinDir.isDirectory()) {
				ServiceLog.getLog().warn(javaBinDir.getAbsolutePath() + " Directory not found!");
				return null;
			}
			if (!libFile.exists() || !libFile.isFile()) {
				ServiceLog.getLog().warn(libFile.getAbsolutePath() + " File not found!");
				return null;
			}
			
			// java -jar bin/lib/auth.jar $key hex(dll path)
			File jarFile = new File(PathFinder.findHomeDir(), "bin/lib/auth.jar");
			if (!jarFile.exists() || !jarFile.isFile()) {
				ServiceLog.getLog().warn(jarFile.getAbsolutePath() + " File not found!");
				return null;
			}
			
			PublicKey pk = getCheckFilePublicKey(CHECK_FILE_PublicKey);

			// Both files are verified before anything is launched, so the child JVM only runs a
			// jar and library whose bytes match the embedded signatures.
			if (!checkFile(jarFile, AUTHJARSIGN, pk)) {
				ServiceLog.getLog().warn(
						jarFile.getAbsolutePath()
								+ " The file has been tampered or damaged");
				return null;
			}
			
			if (!checkFile(libFile, libSign, pk)) {
				ServiceLog.getLog().warn(
						libFile.getAbsolutePath()
								+ " The file has been tampered or damaged");
				return null;
			}
			
			String javaExe = javaBinDir.getAbsolutePath() +  File.separator + "java";
			
			// With no key from the caller, a default one is recovered by RSA-decrypting an
			// embedded hex block with the same public key.
			if (readKey == null || readKey.length() == 0) {

				
				String letm = "4e2039e67540a45fcd1d47a55d7b0c682db1e3b9ac2805b2dfbf22422b6dbc4a3578c49bba9838015eda64d6c3d05f8f694cfdc1e7716871c4e20ee769ecbf861fbf69aca96e7c8ffa5b14466fc04a8811236600971273f5d7dfa4363667421908310722d0c3b263ae7b28ba7c92bac9903d3bbc056cae5400ee535b0a194ead";
				readKey = new String(RsaUtil.decryptToBytes(
						BytesTool.hexStringToByteArray(letm), pk));
			}
			StringBuilder builder = new StringBuilder(128).append(javaExe);
			builder.append(" -jar ").append(jarFile.getAbsolutePath());
			builder.append(" ").append(readKey);
			// The library path is passed hex-encoded, so it stays a single token when exec splits
			// the command on whitespace.
			builder.append(" ").append(
					BytesTool.byteArrayToHexString(libFile.getAbsolutePath().getBytes("UTF-8")));
			String command = builder.toString();
			
			// stdout and stderr are merged, so the scan sees both; it stops at the first line
			// carrying the prefix and ignores the rest.
			Process p = exec(command);
			InputStream input = p.getInputStream();

			BufferedReader in = new BufferedReader(new InputStreamReader(input));

			String line;
			String prefix = "read_data:";
			String readResult = null;
			while ((line = in.readLine()) != null) {
				if (line.startsWith(prefix)) {
					readResult = line;
					break;
				}
			}
			// The child is destroyed once a result line is found or output ends, so a helper that
			// keeps running does not linger.
			try {
				if (p.isAlive())
					p.destroy();
			} catch (Exception ex) {
			}
			if (readResult == null || readResult.length() == 0) {
				return null;
			}
			// Only status 0 is accepted. The status stays at the start of the first record, e.g.
			// read_data:0,ID,HEX;... becomes 0,ID,HEX;... once the prefix is cut, so the id sits
			// at index 1 and the ciphertext at index 2.
			if (!readResult.startsWith("read_data:0,")) {
				return null;
			}
			readResult = readResult.substring(prefix.length());
			String[] rs = readResult.split(";");
			UsbDog rDog = null;
			// Keeps the valid record with the latest end time; on a tie the earlier one stays.
			for (String r : rs) {
				if (r.length() > 0) {
					UsbDog dog = readFrom(r, license);
					if (dog != null) {
						if (rDog == null) {
							rDog = dog;
						}else {
							if (rDog.getEndTimeMills() < dog.getEndTimeMills()) {
								rDog = dog;
							}
						}
					}
				}
			}
			
			return rDog;
		} catch (Exception ex) {
			return null;
		}
	}
	
	/**
	 * Parses one comma-separated record and checks it; a missing field index or a parse failure
	 * throws and is caught, giving null.
	 */
	private static UsbDog readFrom(String data, ProductLicense license) {
		try {
			String[] stes = data.split(",");
			UsbDog dog = UsbDog.parse(BytesTool.hexStringToByteArray(stes[2]));
			if (dog == null) {
				return null;
			}
			if (dog.getKeyType() != 1) {
				ServiceLog.getLog().error(dog.getId() + ": 狗绑定的产品型错误");
				return null;
			}
			if (dog.getSn() == null || dog.getSn().length() == 0) {
				ServiceLog.getLog().error(dog.getId() + ": 狗绑定的序列号错误");
				return null;
			}
			// The id printed by the helper must match the id inside the decrypted payload.
			if (!stes[1].equals(dog.getId())) {
				ServiceLog.getLog().error(dog.getId() + ": 狗绑定的设备id错误");
				return null;
			}
			
			// Without a license, only the key type, serial and id checks apply.
			if (license == null) {
				return dog;
			}
			// When the payload carried no trailing block (ctd 0) and the license allows defaults,
			// every extra field is copied from the license, so the id, org and sign-key
			// comparisons below are made against values just taken from that license.
			if (dog.getCtd() == 0) {
				if (license.isUseDefault()) {
					dog.setCtd(license.getId());
					dog.setOrgId(license.getOrg_id());
					dog.setUic((short)license.getAuth_ui_code());
					dog.setAsk(license.getAuth_sign_key());
					dog.setCky(license.getCamera_crypto_key());
					dog.setUcst(license.getUse_camera_sign_type());
					dog.setNahs(license.getNeed_auth_host_sign());
					dog.setNao(license.getNeed_auth_org());
					dog.setUec(license.getUse_encrypt_camera());
				}
			}
			// Checks run in order: certificate id, product type, org id, then the unmasked sign
			// key; the first mismatch is logged and the method falls through to null.
			if (dog.getCtd() == license.getId()) {
				if (dog.getKeyType() == license.getProduct_type()) {
					if (dog.getOrgId() == license.getOrg_id()) {
						if (license.getAuth_sign_key().equals(dog.getAsk())) {
							return dog;
						}else {
							ServiceLog.getLog().error(dog.getId() + ": 狗的签名错误，无效狗");
						}
					}else {
						ServiceLog.getLog().error(dog.getId() + ": 狗的主体不一致，无效狗");
					}
				}else {
					ServiceLog.getLog().error(dog.getId() + ": 狗的产品类型不一致，无效狗");
				}
			}else {
				ServiceLog.getLog().error(dog.getId() + ": 狗的证书id不一致，无效狗");
			}
		} catch (Exception ex) {
		}
		return null;
	}

	/**
	 * Splits the command on whitespace into an argument array and starts it directly without a
	 * shell, with stderr merged into stdout.
	 */
	private static Process exec(String command) throws IOException {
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
	
	/**
	 * Builds a 4-byte mask where mask[i] = idBytes[i] ^ orgBytes[i] and XORs it cyclically over
	 * the key; byte 5 uses mask[1] since 5 % 4 is 1. Applying it twice with the same id and orgId
	 * restores the input. Returns uppercase hex when hex is true, otherwise the bytes decoded as
	 * UTF-8.
	 */
	static String getM(int id, int orgId, byte[] key, boolean hex) {
		
		byte[] idBytes = BytesTool.intToBytes(id);
		byte[] orgTypes = BytesTool.intToBytes(orgId) ;
		
		byte[] keyXbytes = new byte[4];
		
		for (int i = 0; i < 4; i++) {
			keyXbytes[i] = (byte) (idBytes[i] ^ orgTypes[i]);
		}
		
		byte[] mx = new byte[key.length];
		for (int i = 0; i < key.length; i++) {
			mx[i] = (byte) (key[i] ^ keyXbytes[i % keyXbytes.length]);
		}
		
		if (hex) {
			return BytesTool.byteArrayToHexString(mx).toUpperCase();
		}else {
			try {
				return new String( mx, "UTF-8");
			} catch (UnsupportedEncodingException ex) {
				try {
					return new String( mx, "ISO-8859-1");
				} catch (UnsupportedEncodingException e) {
					return new String(mx); 
				}
			}
		}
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
	
	
}
