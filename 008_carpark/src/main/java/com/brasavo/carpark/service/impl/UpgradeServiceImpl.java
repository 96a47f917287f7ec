/*
 * Checks, downloads, stages and launches application upgrades. obtainWanLatestVerion reads the
 * newest version and its download URL, and compareVersion decides whether that version is newer
 * than the running one. doDownloadUpgrideFile fetches a zip into a temporary folder, checks it,
 * and copies the package, its version.properties and upgrade.jar to fixed places, where
 * getCanInstallVersion later finds them. WAN downloads share one WanDownloadUpgradeFileCallback so
 * that several listeners follow a single transfer. The two hanle* methods run on a background
 * thread that may download, counts down with ForceUpgradeEvent and then calls doUpGrade; a shared
 * flag lets only one of them run at a time.
 */
package com.brasavo.carpark.service.impl;

import com.brasavo.carpark.DownloadUpgradeFileCallback;
import com.brasavo.carpark.KeyLockManager;
import com.brasavo.carpark.PathFinder;
import com.brasavo.carpark.WanNetHostSelector;
import com.brasavo.carpark.dto.CarparkHost;
import com.brasavo.carpark.event.app.ForceUpgradeEvent;
import com.brasavo.carpark.event.app.InformationEvent;
import com.brasavo.carpark.gui.install.FileOptionUtil;
import com.brasavo.carpark.internel.ServiceLog;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.carpark.language.L;
import com.brasavo.carpark.service.UpgradeService;
import com.brasavo.carpark.vo.DownloadUpgradeVo;
import com.brasavo.carpark.web.action.InstallInitAction;
import com.brasavo.framework.KeyValueEntry;
import com.brasavo.framework.OperationFutureHandler;
import com.brasavo.framework.Service;
import com.brasavo.framework.http.HttpResponse;
import com.brasavo.framework.http.HttpResponseDataCallback;
import com.brasavo.framework.http.HttpResponseLineStringCallback;
import com.brasavo.framework.http.HttpUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Proxy;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

@Service
public class UpgradeServiceImpl implements UpgradeService {

	/**
	 * Gives one lock object per URL-and-version key, so two downloads of the same package never
	 * write staging files at the same time.
	 */
	private KeyLockManager lockManager = new KeyLockManager();
	/**
	 * Holds the fan-out callback of the WAN download in progress, or null when none is running;
	 * compareAndSet on it admits one download at a time.
	 */
	private AtomicReference<WanDownloadUpgradeFileCallback> wanRunning = new AtomicReference<WanDownloadUpgradeFileCallback>();
	/**
	 * Set while a cloud-triggered or local upgrade thread runs; both hanle* methods share it, so a
	 * second trigger is ignored until the first one ends.
	 */
	private AtomicBoolean updgradeClientRunnint = new AtomicBoolean(false);

	/**
	 * Returns -1, 0 or 1 by comparing dot-separated parts as integers, so "1.10" is newer than
	 * "1.9". Any exception, such as a null argument or a non-numeric part like "1.2a", gives 0,
	 * which callers read as "same version".
	 */
	@Override
	public int compareVersion(String version1, String version2) {
		try {
			String currentVersion = version1;
			String latestVersion = version2;
			if (currentVersion.equals(latestVersion)) {
				return 0;
			}

			// split takes a regular expression, so the dot has to be escaped or it would match
			// every character.
			String[] currentParts = currentVersion.split("\\.");
			String[] latestParts = latestVersion.split("\\.");
			// The shorter array is padded with nulls that later count as 0. For "1.2" against
			// "1.2.1", the third parts compare as 0 and 1, so the result is -1.
			if (currentParts.length != latestParts.length) {
				if (currentParts.length > latestParts.length) {
					String[] padded = new String[currentParts.length];
					System.arraycopy(latestParts, 0, padded, 0, latestParts.length);
					latestParts = padded;
				} else if (latestParts.length > currentParts.length) {
					String[] padded = new String[latestParts.length];
					System.arraycopy(currentParts, 0, padded, 0, currentParts.length);
					currentParts = padded;
				}
			}
			for (int i = 0; i < currentParts.length; i++) {
				// The loop stops at the first part that differs; equal parts go on to the next
				// index.
				int currentPart = Integer.parseInt(currentParts[i] == null ? "0" : currentParts[i]);
				int latestPart = Integer.parseInt(latestParts[i] == null ? "0" : latestParts[i]);
				if (currentPart < latestPart) {
					return -1;
				} else if (currentPart != latestPart) {
					return 1;
				}
			}
			return 0;
		} catch (Exception ex) {
			return 0;
		}
	}

	/**
	 * True only when the running version is strictly lower. Equal versions, a newer local build,
	 * or versions that can't be parsed (which compare as 0) all give false.
	 */
	@Override
	public boolean isNeedUpGrade(String latestVersion) {
		if (compareVersion(ServiceUtil.getServiceContext().getVersion(), latestVersion) < 0) {
			return true;
		}
		return false;
	}

	/**
	 * Prints a line naming the package file for this version, waits one second (an interruption
	 * ends the wait early and is ignored), then asks the service context to exit the process.
	 */
	@Override
	public void doUpGrade(String version) {
		System.out.println("startupdateprocesskip_" + version + ".zip");
		try {
			Thread.sleep(1000);
		} catch (InterruptedException ex) {
		}
		ServiceUtil.getServiceContext().exitSystem(null);
	}

	/**
	 * Builds the URL of a text file of key=value lines and returns version as key and downloadUrl
	 * as value. It returns null if either entry is missing or empty, or if the request throws.
	 */
	@Override
	public KeyValueEntry<String, String> obtainWanLatestVerion() {
		try {
			final String nonStrandard = System.getProperty("non_standard_name");
			StringBuilder url = new StringBuilder(128);
			url.append("http://").append(getCheckWanLatestVerionDomain());
			url.append("/upgrade");
			// If the non_standard_name system property is set to x, the path becomes
			// /upgrade/branch/x/latestVersion.txt; otherwise it is
			// /upgrade/trunk/latestVersion.txt.
			if (nonStrandard != null && nonStrandard.length() > 0) {
				url.append("/branch/").append(nonStrandard);
			} else {
				url.append("/trunk");
			}
			url.append("/latestVersion.txt");
			final KeyValueEntry<String, String> returnKv = new KeyValueEntry<String, String>();
			// The callback fills returnKv while lines arrive. Because the check below reads
			// returnKv right after this call, that check relies on doRequest delivering all lines
			// before it returns.
			HttpUtil.doRequest(url.toString(), null, null, null, null, new HttpResponseLineStringCallback<String>() {
				String key1 = "version=";
				String key2 = "downloadUrl=";

				@Override
				public String onComplete() {
					return null;
				}

				@Override
				public void onException(Throwable ex) {
				}

				@Override
				public boolean callback(String line) {
					// Lines are trimmed before the prefix test, and a later matching line
					// overwrites an earlier one. Returning true asks for the next line.
					if (line != null && (line = line.trim()).length() > 0) {
						if (line.startsWith(key1)) {
							returnKv.setKey(line.substring(key1.length()).trim());
						} else if (line.startsWith(key2)) {
							returnKv.setValue(line.substring(key2.length()).trim());
						}
					}
					return true;
				}

				@Override
				public boolean onHeaders(HttpResponse response) {
					return true;
				}
			}, 6000, 6000);
			if (returnKv.getKey() == null || returnKv.getKey().length() <= 0 || returnKv.getValue() == null
					|| returnKv.getValue().length() <= 0) {
				return null;
			}
			return returnKv;
		} catch (Exception ex) {
			return null;
		}
	}

	/**
	 * Reports the version staged by the last successful download: it reads the vkip entry of
	 * upgrade/download/version.properties and returns it only if upgrade/download/<vkip>.zip also
	 * exists. Any failure gives null.
	 */
	@Override
	public String getCanInstallVersion() {
		String ve = null;
		try {
			File version = new File(PathFinder.findLocalDir(), "upgrade/download/version.properties");
			if (!version.exists() || !version.isFile()) {
				return null;
			}
			final Properties props = new Properties();
			try {
				FileInputStream inputStream = new FileInputStream(version);
				try {
					props.load(inputStream);
				} finally {
					inputStream.close();
				}
			} catch (IOException ex) {
				return null;
			}
			// An empty or missing vkip means nothing is staged.
			ve = props.getProperty("vkip");
			if (ve == null || ve.length() <= 0) {
				ve = null;
				return null;
			}
			// The zip is named after the version read above, which matches how
			// doDownloadUpgrideFile names the copy it stages.
			File f = new File(PathFinder.findLocalDir(), "upgrade/download/" + ve + ".zip");
			if (!f.exists() || !f.isFile()) {
				ve = null;
				return null;
			}
			return ve;
		} catch (Exception ex) {
			ve = null;
			return null;
		}
	}

	/**
	 * Host used in the latest-version URL. It is protected, so a subclass can point the check at
	 * another host.
	 */
	protected String getCheckWanLatestVerionDomain() {
		return "www.google.com";
	}

	/**
	 * True while a WAN download started through downloadWanUpgradeFile is still running on the
	 * pool.
	 */
	@Override
	public boolean isDownloadingWanUpgradeFile() {
		if (wanRunning.get() != null) {
			return true;
		}
		return false;
	}

	/**
	 * Starts at most one WAN download. A caller that arrives while one is running only registers
	 * its callback on the running one, and versionInfo is then ignored, even if it names another
	 * version.
	 */
	@Override
	public void downloadWanUpgradeFile(final KeyValueEntry<String, String> versionInfo,
			DownloadUpgradeFileCallback callback) {
		WanDownloadUpgradeFileCallback wanCallback = new WanDownloadUpgradeFileCallback();
		// The new fan-out callback becomes visible only if the slot was empty. Otherwise it is
		// dropped and the else branch joins the existing one.
		if (wanRunning.compareAndSet(null, wanCallback)) {
			if (callback != null) {
				wanCallback.addDownloadUpgradeFileCallback(callback);
			}
			try {
				ServiceUtil.getServiceContext().getWorkThreadPool().submit(new Runnable() {
					@Override
					public void run() {
						try {
							// The fan-out callback is passed as the outer callback, so every
							// progress and outcome event reaches all registered listeners.
							doDownloadUpgrideFile(versionInfo.getKey(), versionInfo.getValue(), wanRunning.get());
						} catch (Exception ex) {
							ServiceLog.getLog().warn("", ex);
							wanRunning.get().onError("Download upgrade file exception");
						} finally {
							// Clearing the slot lets the next call start a new download. After
							// this, addDownloadingWanUpgradeFileCallback returns false, so a late
							// caller gets no replay of this download's result.
							wanRunning.set(null);
						}
					}
				});
			} catch (final Throwable ex) {
				// If the pool refuses the task, the slot is freed first and only then are the
				// listeners told of the error.
				try {
					wanRunning.set(null);
				} finally {
					wanCallback.onError("Download upgrade file exception");
				}
			}
		} else {
			// The slot may have been cleared between the failed compareAndSet and this read, so
			// null here means the earlier download has ended.
			WanDownloadUpgradeFileCallback existing = wanRunning.get();
			if (existing != null) {
				if (callback != null) {
					existing.addDownloadUpgradeFileCallback(callback);
				}
			} else {
				// The running download ended in the meantime; try to start a new one
				downloadWanUpgradeFile(versionInfo, callback);
			}
		}
	}

	/**
	 * Downloads, checks and stages one package, blocking the calling thread for the whole process.
	 * Each outcome is reported through the wrapper callback below: either canUpreateFile once
	 * staging completes, or onError with a message. Nothing is thrown to the caller for these
	 * failures.
	 */
	@Override
	public void doDownloadUpgrideFile(final String version, final String dowloadUrl,
			final DownloadUpgradeFileCallback outerCallback) {
		// Wraps the optional outer callback so that each event is null-safe, and so that errors
		// are also written to the service log together with the version.
		final DownloadUpgradeFileCallback callback = new DownloadUpgradeFileCallback() {
			@Override
			public void onDownloading(DownloadUpgradeVo vo) {
				if (outerCallback != null) {
					outerCallback.onDownloading(vo);
				}
			}

			@Override
			public void onDownloadFinishAndCheckUpgrateFile(File file, String version) {
				if (outerCallback != null) {
					outerCallback.onDownloadFinishAndCheckUpgrateFile(file, version);
				}
			}

			@Override
			public void onPrepareUpgrateFile(File file, String version) {
				if (outerCallback != null) {
					outerCallback.onPrepareUpgrateFile(file, version);
				}
			}

			@Override
			public void canUpreateFile(File file, String version) {
				if (outerCallback != null) {
					outerCallback.canUpreateFile(file, version);
				}
			}

			@Override
			public void onError(String msg) {
				ServiceLog.getLog().warn("Download upgrade file " + version + " exception!" + msg);
				if (outerCallback != null) {
					outerCallback.onError(msg);
				}
			}
		};
		// Missing arguments are reported as errors before any lock is taken or any folder is
		// created.
		if (version == null) {
			if (callback != null) {
				callback.onError("version is NULL");
			}
			return;
		}
		if (dowloadUrl == null) {
			if (callback != null) {
				callback.onError("dowloadUrl is NULL");
			}
			return;
		}
		// The key joins URL and version, so the same package requested twice waits on one lock,
		// while different packages can download in parallel.
		String lockkey = dowloadUrl + "x+t" + version;
		final Object lock = lockManager.getLock(lockkey);
		try {
			// The lock is released in the outer finally whatever happens inside, including early
			// returns.
			synchronized (lock) {
				final AtomicBoolean donwloding = new AtomicBoolean(true);
				File tempDir = null;
				try {
					final AtomicLong totalSize = new AtomicLong(0);
					final AtomicLong alreadDownload = new AtomicLong(0);
					File upgradeTempDir = new File(PathFinder.findLocalDir(), "upgrade/temp");
					// The time plus a random number give each attempt its own folder under
					// upgrade/temp, so parallel downloads of different packages never share files.
					tempDir = new File(upgradeTempDir, "temp_" + System.currentTimeMillis() + "_"
							+ Math.abs(new Random().nextInt()));
					if (!tempDir.exists()) {
						tempDir.mkdirs();
					}
					final File downloadSaveFile = new File(tempDir, version + ".zip");
					// A progress reporter runs only when someone listens. It stops when donwloding
					// turns false, which every exit path below ensures.
					if (outerCallback != null) {
						ServiceUtil.getServiceContext().getWorkThreadPool().submit(new Runnable() {
							public void run() {
								// Each second it reports the total size, the bytes so far and the
								// bytes gained since the last tick. For example, counts of 3000
								// and then 5000 bytes give a rate of 2000.
								long lastsecDownlod = alreadDownload.get();
								while (donwloding.get()) {
									try {
										Thread.sleep(1000L);
									} catch (InterruptedException ex) {
										return;
									}
									if (!donwloding.get()) {
										break;
									}
									long downloaded = alreadDownload.get();
									long rate = downloaded - lastsecDownlod;
									lastsecDownlod = downloaded;
									try {
										callback.onDownloading(new DownloadUpgradeVo(dowloadUrl, version, totalSize
												.get(), alreadDownload.get(), rate, false, downloadSaveFile));
									} catch (Exception ex) {
									}
								}
							}
						});
					}
					// The stream is closed in the finally below before the zip is unpacked or
					// copied, so everything written is flushed first.
					FileOutputStream out = new FileOutputStream(downloadSaveFile);
					try {
						// The proxy is chosen for this URL through WanNetHostSelector.
						Proxy proxy = WanNetHostSelector.getWanProxyHost(dowloadUrl).getProxy();
						HttpUtil.doRequest(dowloadUrl, null, null, null, null, new HttpResponseDataCallback<Object>() {
							@Override
							public Object onComplete() {
								donwloding.set(false);
								return null;
							}

							@Override
							public void onException(Throwable throwable) {
								donwloding.set(false);
							}

							@Override
							public boolean onHeaders(HttpResponse response) {
								// The total size is taken from the Content-Length header.
								long length = response.getContentLength();
								totalSize.set(length);
								return true;
							}

							@Override
							public boolean callback(byte[] data, int offset, int length) {
								// Bytes are counted before they are written. A write failure is
								// turned into an unchecked exception so the request stops, and the
								// catch below turns it into onError.
								alreadDownload.addAndGet(length);
								try {
									out.write(data, offset, length);
									return true;
								} catch (IOException ex) {
									donwloding.set(false);
									throw new RuntimeException(ex.getMessage(), ex);
								}
							}
						}, 10000, 30000, proxy);
					} catch (Throwable ex) {
						// Any failure of the request ends the attempt here. The temp folder is
						// still removed by the outer finally.
						donwloding.set(false);
						if (callback != null) {
							callback.onError("Failed to download upgrade file！" + ex.getMessage());
						}
						return;
					} finally {
						out.close();
					}
					// The reporter thread stops before the finish event, so no progress tick
					// arrives after onDownloadFinishAndCheckUpgrateFile.
					donwloding.set(false);
					if (callback != null) {
						callback.onDownloadFinishAndCheckUpgrateFile(downloadSaveFile, version);
					}
					try {
						// The zip is unpacked into the same temp folder. The checks below expect
						// update/version.properties and update/upgrade.jar inside it.
						FileOptionUtil.unPack(downloadSaveFile.getAbsolutePath(), tempDir.getAbsolutePath(), null);
					} catch (Throwable ex) {
						if (callback != null) {
							callback.onError("Download upgrade file error！");
						}
						return;
					}
					File versionF = new File(tempDir, "update/version.properties");
					if (!versionF.exists() || !versionF.isFile()) {
						if (callback != null) {
							callback.onError("Download upgrade file error！");
						}
						return;
					}
					final Properties props = new Properties();
					try {
						FileInputStream inputStream = new FileInputStream(versionF);
						try {
							props.load(inputStream);
						} finally {
							inputStream.close();
						}
					} catch (IOException ex) {
						if (callback != null) {
							callback.onError("Download upgrade file error！");
						}
						return;
					}
					// vkip in the package must be present, and further down it must equal the
					// requested version, or the package is rejected before anything is copied.
					String ve = props.getProperty("vkip");
					if (ve == null || ve.length() == 0) {
						if (callback != null) {
							callback.onError("Download upgrade file error！");
						}
						return;
					}
					File upgradeJar = new File(tempDir, "update/upgrade.jar");
					if (!upgradeJar.exists() || !upgradeJar.isFile()) {
						if (callback != null) {
							callback.onError("Download upgrade file error！");
						}
						return;
					}
					if (!ve.equals(version)) {
						if (callback != null) {
							callback.onError("Download upgrade file version error！");
						}
						return;
					}
					try {
						// Staging order: the zip is copied to upgrade/download/<version>.zip, then
						// version.properties next to it, then upgrade.jar into bin/lib under the
						// home folder. getCanInstallVersion only sees the new version once
						// version.properties has been copied.
						File downloadDir = new File(PathFinder.findLocalDir(), "upgrade/download");
						if (!downloadDir.exists() || !downloadDir.isDirectory()) {
							downloadDir.mkdirs();
						}
						File distZip = new File(downloadDir, ve + ".zip");
						if (callback != null) {
							callback.onPrepareUpgrateFile(distZip, version);
						}
						FileOptionUtil.copyFile(downloadSaveFile, distZip);
						FileOptionUtil.copyFile(versionF, new File(downloadDir, "version.properties"));
						// upgrade.jar goes under the home folder, not the local folder used for
						// the download.
						File binLibDir = new File(PathFinder.findHomeDir(), "bin/lib");
						if (!binLibDir.exists()) {
							binLibDir.mkdirs();
						}
						File exeUpdateJar = new File(binLibDir, "upgrade.jar");
						FileOptionUtil.copyFile(upgradeJar, exeUpdateJar);
						if (callback != null) {
							callback.canUpreateFile(distZip, version);
						}
					} catch (Exception ex) {
						if (callback != null) {
							callback.onError("Exception in copying upgrade file to specified directory！");
						}
						return;
					}
				} catch (Throwable ex) {
					donwloding.set(false);
					if (callback != null) {
						callback.onError("Failed to download upgrade file！");
					}
					return;
				} finally {
					// On every path, success included, the temp folder and the downloaded zip
					// inside it are deleted. The staged copies outside it are kept.
					try {
						donwloding.set(false);
						if (tempDir != null && tempDir.exists()) {
							FileOptionUtil.deleteFolderOrFile(tempDir, false, null);
						}
					} catch (Exception ex) {
					}
				}
			}
		} finally {
			lockManager.releaseLock(lock);
		}

	}

	/**
	 * Joins a running WAN download. It returns false when the callback is null or no download is
	 * running, and in that case nothing is registered.
	 */
	@Override
	public boolean addDownloadingWanUpgradeFileCallback(DownloadUpgradeFileCallback callback) {
		if (callback == null) {
			return false;
		}
		WanDownloadUpgradeFileCallback wancallback = wanRunning.get();
		if (wancallback == null) {
			return false;
		}
		wancallback.addDownloadUpgradeFileCallback(callback);
		return true;
	}

	/**
	 * Fan-out listener that remembers how far the download got, so a listener added late still
	 * gets the current progress or the final result. All methods are synchronized, so a replay
	 * can't interleave with a live event.
	 */
	private static class WanDownloadUpgradeFileCallback implements DownloadUpgradeFileCallback {

		/**
		 * Copy-on-write set: the same listener object is kept only once, and iteration works on a
		 * snapshot.
		 */
		private CopyOnWriteArraySet<DownloadUpgradeFileCallback> callbackList = new CopyOnWriteArraySet<DownloadUpgradeFileCallback>();
		// 0 downloading, 1 download finished, 2 preparing the installation
		// package, 3 installation package ready, 4 error state
		private int state = 0;
		private DownloadUpgradeVo lastVo;
		private File downloadFile;
		private String version;
		private File preparedfile;
		private String errmsg;
		private File installFie;

		/**
		 * Instances of this class are refused, so fan-outs are never nested. In states 3 and 4 the
		 * callback only receives the final result and is not kept, since no more events will
		 * follow.
		 */
		public synchronized void addDownloadUpgradeFileCallback(DownloadUpgradeFileCallback callback) {
			if (callback == null || callback instanceof WanDownloadUpgradeFileCallback) {
				return;
			}
			// In state 0 the newest progress snapshot is replayed if one exists. States 1 and 2
			// replay their last event, and the callback is then kept for what follows.
			if (state == 3) {
				callback.canUpreateFile(installFie, version);
			} else if (state == 4) {
				callback.onError(errmsg);
			} else if (state == 0) {
				if (lastVo != null) {
					callback.onDownloading(lastVo);
				}
				callbackList.add(callback);
			} else if (state == 1) {
				callback.onDownloadFinishAndCheckUpgrateFile(downloadFile, version);
				callbackList.add(callback);
			} else if (state == 2) {
				callback.onPrepareUpgrateFile(preparedfile, version);
				callbackList.add(callback);
			}
		}

		/**
		 * Progress that arrives after the state has moved on from downloading is dropped, so a
		 * late tick can't follow the finish event.
		 */
		@Override
		public synchronized void onDownloading(DownloadUpgradeVo vo) {
			if (state != 0) {
				return;
			}
			lastVo = vo;
			for (DownloadUpgradeFileCallback listener : callbackList) {
				try {
					listener.onDownloading(vo);
				} catch (Exception ex) {
					ServiceLog.getLog().warn("", ex);
				}
			}
		}

		/**
		 * Each of the following event methods stores its data and sets the new state before
		 * notifying, so a listener added meanwhile sees the same step through replay.
		 */
		@Override
		public synchronized void onDownloadFinishAndCheckUpgrateFile(File file, String version) {
			downloadFile = file;
			this.version = version;
			state = 1;
			for (DownloadUpgradeFileCallback listener : callbackList) {
				try {
					listener.onDownloadFinishAndCheckUpgrateFile(file, version);
				} catch (Exception ex) {
					ServiceLog.getLog().warn("", ex);
				}
			}
		}

		@Override
		public synchronized void onPrepareUpgrateFile(File file, String version) {
			preparedfile = file;
			this.version = version;
			state = 2;
			for (DownloadUpgradeFileCallback listener : callbackList) {
				try {
					listener.onPrepareUpgrateFile(file, version);
				} catch (Exception ex) {
					ServiceLog.getLog().warn("", ex);
				}
			}
		}

		@Override
		public synchronized void canUpreateFile(File file, String version) {
			installFie = file;
			this.version = version;
			state = 3;
			for (DownloadUpgradeFileCallback listener : callbackList) {
				try {
					listener.canUpreateFile(file, version);
				} catch (Exception ex) {
					ServiceLog.getLog().warn("", ex);
				}
			}
		}

		/**
		 * The error state is final for this instance. A listener added later gets only this
		 * message.
		 */
		@Override
		public synchronized void onError(String msg) {
			errmsg = msg;
			state = 4;
			for (DownloadUpgradeFileCallback listener : callbackList) {
				try {
					listener.onError(msg);
				} catch (Exception ex) {
					ServiceLog.getLog().warn("", ex);
				}
			}
		}
	}

	/**
	 * Starts a daemon thread that uses the staged package if it already matches the version, and
	 * otherwise downloads it from url. It then counts down and exits the application to upgrade.
	 * If another upgrade thread is running, the call does nothing.
	 */
	@Override
	public void hanleCloudTriggerUpgrade(final String version, final String url) {
		// The flag is reset in the thread's finally, or right away if the thread can't be started.
		if (updgradeClientRunnint.compareAndSet(false, true)) {
			try {
				Thread t = new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							// A staged package whose vkip equals the requested version is used as
							// it is, without downloading again.
							String canIstallVersion = getCanInstallVersion();
							boolean needDownlod = true;
							boolean canInstall = false;
							if (canIstallVersion != null && canIstallVersion.length() > 0
									&& canIstallVersion.equals(version)) {
								needDownlod = false;
								canInstall = true;
							}
							// Passing a null outer callback means download errors are only logged.
							// Success is checked afterwards by reading the staged version again.
							if (needDownlod) {
								String msg = L.get("tipUpgradeInfo1", "version");
								ServiceUtil.getServiceContext().getCarparkEventListenerManager()
										.syncThrowEvent(new InformationEvent(this, msg, 2, 10000));
								try {
									doDownloadUpgrideFile(version, url, null);
									// If the version staged after the download is not the one
									// asked for, the user is shown an error event and no upgrade
									// happens.
									canIstallVersion = getCanInstallVersion();
									if (canIstallVersion == null || canIstallVersion.length() <= 0
											|| !canIstallVersion.equals(version)) {
										ServiceUtil.getServiceContext().getCarparkEventListenerManager()
												.syncThrowEvent(
														new InformationEvent(this, L.get("tipUpgradeError3"), 4, 8000));
										return;
									}
									canInstall = true;
								} catch (Exception ex) {
									ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(
											new InformationEvent(this, L.get("tipUpgradeError3"), 4, 8000));
									return;
								}
							}
							if (canInstall) {
								// The future lets a listener of ForceUpgradeEvent end the
								// countdown early by giving it a value.
								final OperationFutureHandler<Boolean> startUpgradef = ServiceUtil.getServiceContext()
										.<Boolean> createOperationFuture();
								// Up to 60 events carry the remaining count 60, 59, … 1. Each wait
								// on the future lasts at most one second. The loop ends early when
								// the future yields a non-null value or when anything throws.
								for (int i = 60; i > 0; i--) {
									ForceUpgradeEvent event = new ForceUpgradeEvent(this, startUpgradef, version, i);
									try {
										ServiceUtil.getServiceContext().getCarparkEventListenerManager()
												.syncThrowEvent(event);
										Boolean finished = startUpgradef.get(1, TimeUnit.SECONDS);
										if (finished != null) {
											break;
										}
									} catch (Throwable ex) {
										break;
									}
								}
								// Runs however the countdown ended, so the application always
								// exits once an installable package is staged.
								doUpGrade(version);
							}
						} catch (Throwable ex) {
							ServiceLog.getLog().warn("", ex);
						} finally {
							updgradeClientRunnint.set(false);
						}
					}
				});
				// As a daemon thread it doesn't keep the JVM alive if the application shuts down
				// during the countdown.
				t.setDaemon(true);
				t.start();
			} catch (Throwable ex) {
				updgradeClientRunnint.set(false);
				ServiceLog.getLog().warn("", ex);
			}
		}
	}

	/**
	 * Same flow as hanleCloudTriggerUpgrade, except that the package comes from the
	 * downloadUpgradeFile.action of the given server host.
	 */
	@Override
	public void hanleLocalUpgrade(final String version, final CarparkHost serverHost) {
		if (updgradeClientRunnint.compareAndSet(false, true)) {
			try {
				Thread t = new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							String canIstallVersion = getCanInstallVersion();
							boolean needDownlod = true;
							boolean canInstall = false;
							if (canIstallVersion != null && canIstallVersion.length() > 0
									&& canIstallVersion.equals(version)) {
								needDownlod = false;
								canInstall = true;
							}
							if (needDownlod) {
								String msg = L.get("tipUpgradeInfo1", "version");
								ServiceUtil.getServiceContext().getCarparkEventListenerManager()
										.syncThrowEvent(new InformationEvent(this, msg, 2, 10000));
								try {
									String url = "http://" + serverHost.getHost_ip();
									if (serverHost.getHost_port() != null && serverHost.getHost_port().intValue() != 80) {
										url = url + ":" + serverHost.getHost_port();
									}
									// The requested version and this host's number go into an
									// operation token that InstallInitAction.createOPTocken
									// builds. Its value is sent as the optocken query parameter.
									Map<String, String> param = new HashMap<String, String>();
									param.put("version", version);
									param.put("hostNo", ServiceUtil.getServiceContext().getLocalHostNo());
									url = url + "/downloadUpgradeFile.action?optocken="
											+ InstallInitAction.createOPTocken(param).getValue();
									doDownloadUpgrideFile(version, url, null);
									canIstallVersion = getCanInstallVersion();
									if (canIstallVersion == null || canIstallVersion.length() <= 0
											|| !canIstallVersion.equals(version)) {
										ServiceUtil.getServiceContext().getCarparkEventListenerManager()
												.syncThrowEvent(
														new InformationEvent(this, L.get("tipUpgradeError3"), 4, 8000));
										return;
									}
									canInstall = true;
								} catch (Exception ex) {
									ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(
											new InformationEvent(this, L.get("tipUpgradeError3"), 4, 8000));
									return;
								}
							}
							if (canInstall) {
								final OperationFutureHandler<Boolean> startUpgradef = ServiceUtil.getServiceContext()
										.<Boolean> createOperationFuture();
								for (int i = 60; i > 0; i--) {
									ForceUpgradeEvent event = new ForceUpgradeEvent(this, startUpgradef, version, i);
									try {
										ServiceUtil.getServiceContext().getCarparkEventListenerManager()
												.syncThrowEvent(event);
										Boolean finished = startUpgradef.get(1, TimeUnit.SECONDS);
										if (finished != null) {
											break;
										}
									} catch (Throwable ex) {
										break;
									}
								}
								doUpGrade(version);
							}
						} catch (Throwable ex) {
							ServiceLog.getLog().warn("", ex);
						} finally {
							updgradeClientRunnint.set(false);
						}
					}
				});
				t.setDaemon(true);
				t.start();
			} catch (Throwable ex) {
				updgradeClientRunnint.set(false);
				ServiceLog.getLog().warn("", ex);
			}
		}
	}

}
