/*
 * Holds the progress of one upgrade-program download (source URL, version, total and received byte
 * counts, rate, completion flag, local file) and turns those numbers into display text. Sizes and
 * rates use 1024-based units. The remaining time is the outstanding bytes divided by the rate, and
 * it is then formatted as days, hours, minutes and seconds. getRemainTimeDes builds on
 * getRemainSecs, and both return early when the finished flag is set. All values come from the
 * constructor, and only the URL has a setter.
 */
package com.brasavo.carpark.vo;

import java.io.File;
import java.math.BigDecimal;

/**
 * 
 * 下载升级程序返回信息
 */
public class DownloadUpgradeVo {
	// 下载url
	private String downlodUrl;
	// 版本号
	private String version;
	// 程序总大小，单位字节
	private long totalBytes;
	// 已下载大小，单位字节
	private long finishBytes;
	// 下载速度，单位字节/秒
	private long donwlondRate;
	// 是否下载完成
	private boolean finished;
	// 下载到本地保存的目录文件
	private File localFile;

	public DownloadUpgradeVo(String downlodUrl, String version, long totalBytes, long finishBytes, long donwlondRate,
			boolean finished, File localFile) {
		this.downlodUrl = downlodUrl;
		this.version = version;
		this.totalBytes = totalBytes;
		this.finishBytes = finishBytes;
		this.donwlondRate = donwlondRate;
		this.finished = finished;
		this.localFile = localFile;
	}

	public String getDownlodUrl() {
		return downlodUrl;
	}

	public void setDownlodUrl(String downlodUrl) {
		this.downlodUrl = downlodUrl;
	}

	public String getVersion() {
		return version;
	}

	public long getTotalBytes() {
		return totalBytes;
	}

	public long getFinishBytes() {
		return finishBytes;
	}

	public long getDonwlondRate() {
		return donwlondRate;
	}

	/**
	 * 下载速率描述
	 */
	public String getDonwlondRateDes() {
		int kilo = 1024;
		int mega = kilo * kilo;
		// Rates below 1024 are shown as whole bytes per second; rates below 1048576 are shown in
		// k/s, and larger ones in m/s.
		if (donwlondRate < kilo) {
			return donwlondRate + "B/s";
		}
		if (donwlondRate < mega) {
			float x = ((float) donwlondRate) / kilo;
			// The BigDecimal is built from the float's decimal text and then floored to one place,
			// so 1536 gives 1.5k/s and 1100 (about 1.074) gives 1.0k/s.
			return new BigDecimal(String.valueOf(x)).setScale(1, BigDecimal.ROUND_FLOOR).toString() + "k/s";
		}

		float x = ((float) donwlondRate) / mega;
		return new BigDecimal(String.valueOf(x)).setScale(1, BigDecimal.ROUND_FLOOR).toString() + "m/s";
	}

	public String getToalBytesDes() {
		// A zero total is shown as unknown rather than as 0B.
		if (totalBytes == 0) {
			return "未知";
		}
		int kilo = 1024;
		int mega = kilo * kilo;
		if (totalBytes < kilo) {
			return totalBytes + "B";
		}
		if (totalBytes < mega) {
			// The total is rounded to nearest, so 1536 bytes shows as 2k, while getFinishBytesDes
			// floors the same value to 1k.
			return ((int) Math.round(((double) totalBytes) / kilo)) + "k";
		}
		return ((int) Math.round(((double) totalBytes) / mega)) + "M";
	}

	public String getFinishBytesDes() {
		int kilo = 1024;
		int mega = kilo * kilo;
		if (finishBytes < kilo) {
			return finishBytes + "B";
		}
		if (finishBytes < mega) {
			return ((int) Math.floor(((double) finishBytes) / kilo)) + "k";
		}
		return ((int) Math.floor(((double) finishBytes) / mega)) + "M";
	}

	/**
	 * 还需要的秒数*
	 */
	public int getRemainSecs() {
		// 已经完成*
		if (isFinished()) {
			return 0;
		}
		// -1 means the time cannot be computed; getRemainTimeDes turns it into the unknown text.
		if (donwlondRate <= 0) {
			return -1;
		}
		if (totalBytes <= 0) {
			return -1;
		}
		// If all bytes have arrived but the finished flag is not yet set, one second is reported.
		if (finishBytes >= totalBytes) {
			return 1;
		}
		long remainBytes = totalBytes - finishBytes;
		// One is always added, so 5000 remaining bytes at 2000 B/s gives 2 + 1 = 3, and an exact
		// 4000 also gives 3.
		int remianSec = (int) (remainBytes / donwlondRate) + 1;
		return remianSec;
	}

	/**
	 * 下载完成还需要的时间
	 */
	public String getRemainTimeDes() {
		// 已经完成*
		if (isFinished()) {
			return "已完成";
		}
		int sec = getRemainSecs();
		if (sec < 0) {
			return "未知";
		}
		if (sec <= 1) {
			return "1秒";
		}
		if (sec < 60) {
			return sec + "秒";
		}
		// at least one minute
		int second = sec % 60;
		// For 3725 seconds this gives second 5, minutes 62, minite 2 and thour 1, so the result is
		// 1小时2分5秒.
		int minutes = sec / 60;
		int minite = minutes % 60;
		int thour = minutes / 60;
		int day = 0;
		int hour = thour;
		// Days are split off only above 24 hours: 90000 seconds gives 1天1小时, while exactly 86400
		// stays 24小时.
		if (thour > 24) {
			day = thour / 24;
			hour = thour % 24;
		}
		StringBuffer builder = new StringBuffer();
		if (day > 0) {
			builder.append(day).append("天");
		}
		if (hour > 0) {
			builder.append(hour).append("小时");
		}
		// Zero parts are skipped, so 3600 seconds renders as just 1小时.
		if (minite > 0) {
			builder.append(minite).append("分");
		}
		if (second > 0) {
			builder.append(second).append("秒");
		}
		return builder.toString();
	}

	public boolean isFinished() {
		return finished;
	}

	public File getLocalFile() {
		return localFile;
	}
}
