package com.brasavo.carpark.service;

import com.brasavo.carpark.DownloadUpgradeFileCallback;
import com.brasavo.carpark.dto.CarparkHost;
import com.brasavo.framework.KeyValueEntry;

/**
 * Checks for, downloads and installs software upgrades, whether they come from the internet, from
 * a LAN host or on a cloud trigger.
 */
public interface UpgradeService {

	/**
	 * 比较两个版本信息
	 * @param currentVersion
	 * @param newVersionInfo
	 * @return
	 */
	int compareVersion(String currentVersion, String newVersionInfo);

	/**
	 * True when versionInfo is newer than the running version, judged by compareVersion.
	 */
	boolean isNeedUpGrade(String versionInfo);

	/**
	 * Installs the upgrade that versionInfo describes.
	 */
	void doUpGrade(String versionInfo);

	/**
	 * 查询最新版本
	 * @return
	 */
	KeyValueEntry<String, String> obtainWanLatestVerion();

	/**
	 * Downloads the package described by the result of obtainWanLatestVerion. The callback reports
	 * progress and the outcome.
	 */
	void downloadWanUpgradeFile(KeyValueEntry<String, String> latestVersionInfo, DownloadUpgradeFileCallback callback);

	/**
	 * Attaches an extra callback to a download that is already running. Returns false when no
	 * internet download is in progress, so the callback will not be called.
	 */
	boolean addDownloadingWanUpgradeFileCallback(DownloadUpgradeFileCallback callback);

	/**
	 * 下载文件
	 */
	void doDownloadUpgrideFile(String fileDownloadUrl, String fileName, DownloadUpgradeFileCallback callback);

	/**
	 * Version that has already been downloaded and is ready to install.
	 */
	String getCanInstallVersion();

	/**
	 * True while an internet upgrade download is running.
	 */
	boolean isDownloadingWanUpgradeFile();

	/**
	 * Downloads the given version from the LAN server host (unless it is already downloaded) and
	 * installs it.
	 */
	void hanleLocalUpgrade(final String version,final CarparkHost serverHost);

	/**
	 * 云中心触发升级
	 *
	 * @param softVersion
	 * @param hostNo
	 */
	void hanleCloudTriggerUpgrade(String softVersion, String hostNo);
}
