/*
 * Checks for a WinPcap install on Windows by looking for its Uninstall.exe under the Program Files
 * folders of the system root. It can also run an installer and wait for it to finish. The check
 * returns true when not on Windows, when no root is found, or on any error, so false means WinPcap
 * was not found on Windows.
 */
package com.brasavo.carpark.gui.install;

import com.brasavo.carpark.OSUtil;
import com.brasavo.carpark.PathFinder;

import java.io.File;

public class WinPcapInstaller {

	public static boolean checkWinPcapIsInstall() {
		try {
			if (!OSUtil.isWindows()) {
				return true;
			}
			File sysRoot = getSystmDir();
			if (sysRoot == null) {
				return true;
			}
			String[] findF;
			// A 32-bit system checks only Program Files; otherwise both folders are checked, and a
			// hit in either counts.
			if (OSUtil.isOS32()) {
				findF = new String[] { "Program Files" };
			} else {
				findF = new String[] { "Program Files", "Program Files (x86)" };
			}

			boolean installed = false;
			for (String folderName : findF) {
				File f = new File(new File(new File(sysRoot, folderName), "WinPcap"), "Uninstall.exe");
				if (f.exists() && f.isFile()) {
					installed = true;
				}
			}
			return installed;
		} catch (Throwable ex) {
			return true;
		}

	}

	public static void doInstallWinPcap() {
		doInstallWinPcap(null);
	}

	/**
	 * A null argument defaults to installation/WinPcap_4_1_3.exe under the home directory. A
	 * missing file is skipped without notice. The call blocks until the installer exits, and
	 * errors are printed, not thrown.
	 */
	public static void doInstallWinPcap(File installFilePath) {
		try {
			if(installFilePath==null) {
				installFilePath=new File(PathFinder.findHomeDir(),"installation/WinPcap_4_1_3.exe");
			}
			if (installFilePath != null && installFilePath.exists() && installFilePath.isFile()) {
				Process proinstal2020 = Runtime.getRuntime().exec(new String[] { installFilePath.getAbsolutePath() });
				proinstal2020.waitFor();
			}
		} catch (Throwable ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Returns the first root that user.home starts with. Without user.home, it returns the first
	 * root holding Program Files, Users and Windows directories. Returns null when no root
	 * matches.
	 */
	public static File getSystmDir() {
		File[] roots = File.listRoots();
		if (roots != null && roots.length > 0) {
			String userHome = System.getProperty("user.home");
			for (int i = 0; i < roots.length; i++) {
				File root = roots[i];
				if (userHome != null && userHome.length() > 0) {
					if (userHome.startsWith(root.getAbsolutePath())) {
						return root;
					}
				} else {
					File file1 = new File(root, "Program Files");
					File file2 = new File(root, "Users");
					File file3 = new File(root, "Windows");
					if (file1.exists() && file1.isDirectory() && file2.exists() && file2.isDirectory() && file3.exists() && file3.isDirectory()) {
						return root;
					}
				}
			}
			return null;
		} else {
			return null;
		}
	}

	/**
	 * Prints the result of the install check.
	 */
	public static void main(String[] args) {
		System.out.println(checkWinPcapIsInstall());
	}
}
