/*
 * Packs a camera's identity (product and device type, serial number, two int ids) into a signed,
 * encrypted and compressed string, and reads it back. toWriteData puts the signature first, then
 * the identity bytes, encrypts both with the given Key, adds the product type in plain form in
 * front, and compresses the result. checkSign recomputes the signature from the decrypted identity
 * bytes and compares it with the first 16 bytes. parse reads the fields back without checking the
 * signature. getProductType reads only the plain first byte.
 */
package com.brasavo.carpark.equipment.driver;

import com.brasavo.framework.BytesTool;
import com.brasavo.framework.CryptoUtil;

import java.nio.ByteBuffer;
import java.security.Key;
import java.security.MessageDigest;

public class CameraSign {
	private byte productType;// 1字节
	private byte deviceType;// 1字节
	private String serialNo;// (n<=255)+1字节:长度+内容
	private int orgId;// 4字节
	private int licenceId;// 4字节

	/**
	 * Holds the encoded string. toWriteData sets it, and parse copies in the string it was given.
	 */
	private String ecncryptStr;
	/**
	 * Only parse uses this constructor, filling the fields directly from decoded bytes.
	 */
	private CameraSign(){
		
	}
	public CameraSign(byte productType, byte deviceType, String serialNo,
		int orgId, int licenceId) {
			this.productType = productType;
			this.deviceType = deviceType;
			this.serialNo = serialNo;
			this.orgId = orgId;
			this.licenceId = licenceId;
	}
	
	/**
	 * Layout: device type, serial length, serial UTF-8 bytes, orgId, licenceId. productType is not
	 * included. For the serial "AB12" the array is 1+1+4+4+4 = 14 bytes.
	 */
	private byte[] toSignDataBytes() {
		byte[] serialNoBytes;
		try {
			serialNoBytes = this.serialNo.getBytes("UTF-8");
		} catch (Exception e) {
			throw new RuntimeException(e.getMessage(), e);
		}
		byte[] totalBytes = new byte[1 + 1 + serialNoBytes.length + 4 + 4];
		int index = 0;
		totalBytes[index++] = this.deviceType;
		// parse reads this byte back with & 0xFF, so only UTF-8 serial lengths from 0 to 255 come
		// back correctly.
		totalBytes[index++] = (byte) serialNoBytes.length;

		System.arraycopy(serialNoBytes, 0, totalBytes, index,
				serialNoBytes.length);
		index += serialNoBytes.length;

		byte[] orgIdBytes = BytesTool.intToBytes(this.orgId);
		byte[] licenceIdBytes = BytesTool.intToBytes(this.licenceId);
		System.arraycopy(orgIdBytes, 0, totalBytes, index, orgIdBytes.length);
		index += orgIdBytes.length;
		System.arraycopy(licenceIdBytes, 0, totalBytes, index,
				licenceIdBytes.length);
		return totalBytes;
	}

	/**
	 * The signature is MD5Encode of the data bytes followed by the UTF-8 bytes of signKey.
	 * checkSign recomputes it the same way.
	 */
	public static byte[] toSignBytes(byte[] dataBytes, String signKey) {
		byte[] signKeyBytes;
		try {
			signKeyBytes = signKey.getBytes("UTF-8");
		} catch (Exception e) {
			throw new RuntimeException(e.getMessage(), e);
		}

		byte[] totalBytes = new byte[dataBytes.length + signKeyBytes.length];
		System.arraycopy(dataBytes, 0, totalBytes, 0, dataBytes.length);
		System.arraycopy(signKeyBytes, 0, totalBytes, dataBytes.length,
				signKeyBytes.length);
		return CryptoUtil.MD5Encode(totalBytes);
	}

	public String toWriteData(Key key, String signKey) {
		byte[] dataBytes = toSignDataBytes();
		byte[] signBytes = toSignBytes(dataBytes, signKey);
		byte[] sBytes = new byte[dataBytes.length + signBytes.length];
		System.arraycopy(signBytes, 0, sBytes, 0, signBytes.length);
		System.arraycopy(dataBytes, 0, sBytes, signBytes.length,
				dataBytes.length);
		try {

			dataBytes = sBytes;
			ByteBuffer buf = CryptoUtil.crypt(dataBytes, 0, dataBytes.length,
					CryptoUtil.getEncryptCipher(key, key.getAlgorithm()));
			byte[] array;
			int offset;
			int length;
			// A backed buffer is read in place from position plus arrayOffset. Otherwise the
			// remaining bytes are copied out, so both branches copy exactly remaining() bytes.
			if (buf.hasArray()) {
				offset = buf.position() + buf.arrayOffset();
				length = buf.remaining();
				array = buf.array();
			} else {
				offset = 0;
				length = buf.remaining();
				array = new byte[length];
				buf.get(array);
			}
			// Byte 0 stays unencrypted, which lets getProductType read it without the key.
			// checkSign and parse skip it before decrypting.
			byte[] finalBytes = new byte[length + 1];
			finalBytes[0] = this.productType;
			System.arraycopy(array, offset, finalBytes, 1, length);

			String str = BytesTool.compressBytes(finalBytes);
			this.ecncryptStr = str;
			return this.ecncryptStr;

		} catch (Exception ex) {
			throw new RuntimeException(ex.getMessage(), ex);

		}

	}
	
	/**
	 * Returns the first decompressed byte as 0 to 255. It returns -1 for null, an empty string or
	 * any decoding exception.
	 */
	public static int getProductType(String encryptData){
		try{
			if(encryptData==null || encryptData.length()==0){
				return -1;
			}
			byte[] data = BytesTool.unCompress(encryptData);
			return data[0] & 0xFF;
		}catch(Exception ex){
			return -1;
		}
	}

	/**
	 * Returns false instead of throwing on any failure, such as bad compression, a wrong key or
	 * data shorter than 16 bytes. MessageDigest.isEqual compares both the length and the contents
	 * of the two arrays.
	 */
	public static boolean checkSign(String encryptData,Key key, String signKey){
		try{
			byte[] data = BytesTool.unCompress(encryptData);
			byte[] dataBytes = CryptoUtil.decrypt(data, 1, data.length-1 , key);
			byte[] oldSignBytes = new byte[16];
			System.arraycopy(dataBytes, 0, oldSignBytes, 0, oldSignBytes.length);
			
			byte[] dataV = new byte[dataBytes.length-oldSignBytes.length];
			System.arraycopy(dataBytes, oldSignBytes.length, dataV, 0, dataV.length);
			
			byte[] signData = toSignBytes(dataV,signKey);
			
			return MessageDigest.isEqual(signData, oldSignBytes);
		}catch(Exception ex){
			return false;
		}
	}
	
	/**
	 * Returns null on any exception. The decrypted bytes start with the 16-byte signature, which
	 * is skipped here without being checked, so call checkSign first if authenticity matters.
	 */
	public static CameraSign parse(String encryptData,Key key){
		try{
			
			byte[] data = BytesTool.unCompress(encryptData);
			byte[] dataBytes = CryptoUtil.decrypt(data, 1, data.length-1 , key);
		
			int offset = 16;
			CameraSign cameraSign = new CameraSign();
			cameraSign.ecncryptStr = encryptData;
			cameraSign.productType = data[0];
			cameraSign.deviceType =  dataBytes[offset++];
			// & 0xFF reads the length byte as unsigned, matching the single-byte length that
			// toSignDataBytes writes.
			int serialIdLen = dataBytes[offset++] & 0xFF;
			cameraSign.serialNo = new String(dataBytes,offset,serialIdLen,"UTF-8");
			offset += serialIdLen;
			cameraSign.orgId = BytesTool.bytesToInt(dataBytes, offset);
			offset += 4;
			cameraSign.licenceId = BytesTool.bytesToInt(dataBytes, offset);
			offset += 4;
			int length = dataBytes.length;
			return cameraSign;
		}catch(Exception ex){
			return null;
		}
	}
	
	public byte getProductType() {
		return productType;
	}
	public void setProductType(byte productType) {
		this.productType = productType;
	}
	public byte getDeviceType() {
		return deviceType;
	}
	public void setDeviceType(byte deviceType) {
		this.deviceType = deviceType;
	}
	public String getSerialNo() {
		return serialNo;
	}
	public void setSerialNo(String serialNo) {
		this.serialNo = serialNo;
	}
	public int getOrgId() {
		return orgId;
	}
	public void setOrgId(int orgId) {
		this.orgId = orgId;
	}
	public int getLicenceId() {
		return licenceId;
	}
	public void setLicenceId(int licenceId) {
		this.licenceId = licenceId;
	}
	

	public String getEcncryptStr() {
		return ecncryptStr;
	}
	public void setEcncryptStr(String ecncryptStr) {
		this.ecncryptStr = ecncryptStr;
	}

}
