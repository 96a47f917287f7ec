/*
 * Callback for an upgrade file download: progress updates, file check and preparation with the
 * file and version, an upgradable notice, and error messages.
 */
package com.brasavo.carpark;

import com.brasavo.carpark.vo.DownloadUpgradeVo;

import java.io.File;

public interface DownloadUpgradeFileCallback {

	void onDownloading(DownloadUpgradeVo upgradeVo);

	void onDownloadFinishAndCheckUpgrateFile(File file, String uppVersion);

	void onPrepareUpgrateFile(File file, String uppVersion);

	void canUpreateFile(File file, String uppVersion);

	void onError(String errorMessage);

}
