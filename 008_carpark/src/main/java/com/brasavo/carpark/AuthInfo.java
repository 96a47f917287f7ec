package com.brasavo.carpark;

import java.text.SimpleDateFormat;
import java.util.Date;

import com.brasavo.framework.HardWareInfo;

/**
 * What a licence grants this installation: its validity period, serial number, the hardware it
 * is bound to, the issuing organisation and certificate, and the keys that the LAN and camera
 * signatures use. It is made by ServiceUtil from a licence file or a USB dongle and checked by
 * ServiceUtil.checkAuthInfo; it holds no way to make or alter a licence.
 */
public class AuthInfo {

	/**
	 * 授权结束时间(毫秒)
	 */
	private final long a;
	/**
	 * 授权开始时间(毫秒)
	 */
	private final long b;
	/**
	 * 是否正式版
	 */
	private final boolean c;
	/**
	 * 授权序列号
	 */
	private final String d;
	/**
	 * 绑定的硬件信息
	 */
	private final HardWareInfo e;
	/**
	 * 发行主体
	 */
	private final int f;
	/**
	 * 授权证书ID
	 */
	private final int g;
	/**
	 * 授权方式 0:授权文件 1:加密狗
	 */
	private final int h;
	/**
	 * 相机加密key
	 */
	private final String i;
	/**
	 * 签名key
	 */
	private final String l;
	/**
	 * 是否校验相机签名
	 */
	private final boolean n;
	/**
	 * 是否使用加密相机
	 */
	private final boolean o;
	/**
	 * 是否需要主机签名认证
	 */
	private final boolean p;

	public AuthInfo(long validTime, long startTime, boolean official, String sn, HardWareInfo hardWareInfo, int orgId,
			int id, int authMode, String cameraCryptoKey, String authSignKey, boolean useCameraSignType,
			boolean useEncryptCamera, boolean needAuthHostSign) {
		this.a = validTime;
		this.b = startTime;
		this.c = official;
		this.d = sn;
		this.e = hardWareInfo;
		this.f = orgId;
		this.g = id;
		this.h = authMode;
		this.i = cameraCryptoKey;
		this.l = authSignKey;
		this.n = useCameraSignType;
		this.o = useEncryptCamera;
		this.p = needAuthHostSign;
	}

	public long getValidTime() {
		return a;
	}

	public long getStartTime() {
		return b;
	}

	public boolean isOfficial() {
		return c;
	}

	public String getSn() {
		return d;
	}

	public String getD() {
		return d;
	}

	public HardWareInfo getE() {
		return e;
	}

	public int getOrgId() {
		return f;
	}

	public int getF() {
		return f;
	}

	/**
	 * @return 授权证书ID
	 */
	public int getG() {
		return g;
	}

	/**
	 * @return 0:授权文件 1:加密狗
	 */
	public int getAuthMode() {
		return h;
	}

	/**
	 * @return 授权方式 1:USB证书(加密狗) 0:序列号证书(授权文件)
	 */
	public int getKeyType() {
		return h;
	}

	public String getCameraCryptoKey() {
		return i;
	}

	/**
	 * @return 局域网与相机签名用的key
	 */
	public String getL() {
		return l;
	}

	/**
	 * @return 是否校验相机签名
	 */
	public boolean isN() {
		return n;
	}

	public boolean isUseEncryptCamera() {
		return o;
	}

	public boolean isNeedAuthHostSign() {
		return p;
	}

	/**
	 * A licence read from a file or a dongle always has a serial number and both keys; one that
	 * lacks any of them is not valid.
	 */
	public boolean isAllStringValueValid() {
		return d != null && d.length() > 0 && i != null && l != null && l.length() > 0;
	}

	/**
	 * Valid from the start time up to and including the end time.
	 */
	public boolean isValid() {
		long now = System.currentTimeMillis();
		return now >= b && now <= a;
	}

	/**
	 * Whole days left until the end time, a started day counting as one; 0 once expired.
	 */
	public int getRemainDays() {
		long left = a - System.currentTimeMillis();
		if (left <= 0)
			return 0;
		long day = 24L * 3600L * 1000L;
		return (int) ((left + day - 1) / day);
	}

	/**
	 * @return 有效期 yyyy-MM-dd
	 */
	public String getValidDate() {
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date(a));
	}
}
