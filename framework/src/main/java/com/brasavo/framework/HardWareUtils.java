/*
 * Collects this machine's hardware identifiers on first use and caches them: the board serial or
 * else the product UUID, the CPU Serial line of /proc/cpuinfo, the first disk serial under
 * /sys/block and the first physical MAC. Each reader turns failures into an empty string, so a
 * missing or unreadable file only blanks that one identifier.
 */
package com.brasavo.framework;

import java.io.File;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 读取本机硬件标识（Linux 从 /sys 与 /proc 读取；读不到的项为空串）。
 */
public class HardWareUtils {

	private static HardWareInfo info;

	/**
	 * @return 本机硬件标识，首次读取后缓存
	 */
	public static synchronized HardWareInfo getHardWareInfo() {
		// The synchronized method and null check run the reads once; later calls return the same
		// object even if the hardware changes.
		if (info == null) {
			info = new HardWareInfo(readFirst("/sys/class/dmi/id/board_serial", "/sys/class/dmi/id/product_uuid"),
					cpuSerial(), diskSerial(), mac());
		}
		return info;
	}

	private static String readFirst(String... paths) {
		for (String p : paths) {
			String v = read(new File(p));
			if (v.length() > 0) {
				return v;
			}
		}
		return "";
	}

	private static String read(File f) {
		try {
			return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).trim();
		} catch (Exception e) {
			return "";
		}
	}

	private static String cpuSerial() {
		String cpuinfo = read(new File("/proc/cpuinfo"));
		for (String line : cpuinfo.split("\n")) {
			int i = line.indexOf(':');
			if (i > 0 && line.substring(0, i).trim().equals("Serial")) {
				return line.substring(i + 1).trim();
			}
		}
		return "";
	}

	private static String diskSerial() {
		String[] disks = new File("/sys/block").list();
		if (disks == null) {
			return "";
		}
		List<String> names = new ArrayList<String>();
		Collections.addAll(names, disks);
		// Sorting the device names makes the chosen disk the same on every run instead of
		// depending on the directory listing order.
		Collections.sort(names);
		for (String d : names) {
			String v = readFirst("/sys/block/" + d + "/device/serial", "/sys/block/" + d + "/serial");
			if (v.length() > 0) {
				return v;
			}
		}
		return "";
	}

	private static String mac() {
		try {
			List<NetworkInterface> nis = Collections.list(NetworkInterface.getNetworkInterfaces());
			Collections.sort(nis, (a, b) -> a.getName().compareTo(b.getName()));
			for (NetworkInterface ni : nis) {
				byte[] hw = ni.getHardwareAddress();
				// The first interface in name order that is neither loopback nor virtual and has a
				// 6-byte address supplies the MAC.
				if (!ni.isLoopback() && !ni.isVirtual() && hw != null && hw.length == 6) {
					return BytesTool.byteArrayToHexString(hw).toUpperCase();
				}
			}
		} catch (Exception e) {
			LogUtil.getLog().warn("read mac error", e);
		}
		return "";
	}
}
