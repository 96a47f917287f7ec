/*
 * Prepares, starts and registers a bundled PostgreSQL server on Windows and returns its connection
 * settings. checkOrInstallOrStartDataBase picks a 32- or 64-bit bundle and makes sure the matching
 * Visual C++ runtime is present, using registry queries. If the marker file in the data directory
 * is missing, it stops any old server, wipes the directory, runs initdb with a random password,
 * writes a free port and logging options into postgresql.conf, then starts the server and
 * registers it as a service. Later runs read the port from postgresql.conf and the encrypted
 * password from the marker, restart the server and refresh conf/db.conf. Port, process and
 * registry checks all work by parsing the text output of netstat, tasklist and REG QUERY.
 */
package com.brasavo.carpark.gui.install;

import com.brasavo.carpark.OSUtil;
import com.brasavo.carpark.PathFinder;
import com.brasavo.carpark.internel.ServiceLog;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.carpark.language.L;
import com.brasavo.framework.CryptoUtil;
import com.brasavo.framework.RandomStringGenerator;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;

public class WindowsPostgres {

	/**
	 * Returns the plaintext settings host, port, user, pwd, dbname and locbd; conf/db.conf on disk
	 * gets the encrypted form from createDbConf. Throws when the runtime cannot be found or
	 * installed, when bundle files are absent, when initdb prints no start hint, or when the
	 * server does not come up. slashUI may be null, and every progress update is guarded for that.
	 */
	public static Properties checkOrInstallOrStartDataBase(ProcessMessageUI slashUI) throws Exception {
		// The marker file records that initialization finished and holds the encrypted superuser
		// password; its absence is what triggers a full rebuild below.
		File databaseDir = new File(PathFinder.findLocalDir(), "pgsql/data");
		File dbInitedFile = new File(databaseDir, "installation.d");

		// The suffix chooses both the bundle folder and the runtime installer file. On a 64-bit
		// OS, the system property useDb32=true forces the 32-bit bundle.
		String winArch = OSUtil.isOS32() ? "_win32" : "_win64";// is32osh or is64os
		if (!OSUtil.isOS32()) {
			boolean useDb32 = "true".equals(System.getProperty("useDb32", "false"));
			if (useDb32) {
				winArch = "_win32";
			}
		}

		// Defaults to 9, and the "ver" key of the bundle's version file can only raise it. Any
		// read or parse error is swallowed and leaves 9. Example: ver=12 gives 12, while ver=8
		// stays 9.
		int postgresqlVersion = 9;
		try {//read version file
			File version=new File(PathFinder.findHomeDir(), "installation/pgsql"+winArch+"/version");
			if(version.exists() && version.isFile()) {
				FileInputStream in=new FileInputStream(version);
				Properties pop=new Properties();
				try {
					pop.load(in);
				}finally {
					in.close();
				}
				String versionText=pop.getProperty("ver");
				if(versionText!=null&&versionText.length()>0) {
					int parsed=Integer.parseInt(versionText);
					if(parsed>postgresqlVersion) {
						postgresqlVersion=parsed;
					}
				}
			}
		}catch (Exception e) {
			
		}
		
		// Versions 9, 10 and 12 each require their own runtime year (2010, 2013 and 2015). Any
		// other version skips the runtime check entirely, so ver=11 goes straight to the bundle
		// checks.
		if(postgresqlVersion==9) {
			boolean isInstallMicrosoftC2010 = false;
			try {
				isInstallMicrosoftC2010 = isInstallMicrosoftVisualCPlus2010("_win64".equals(winArch));
			} catch (Exception ex) {
				ServiceLog.getLog().error("Detecting whether C++ 2010 is installed failed!", ex);
				// A failed registry probe counts as installed, so problems with detection never
				// block startup.
				isInstallMicrosoftC2010 = true;// ingore search error
			}

			if (!isInstallMicrosoftC2010) {
				String vc2010FileName = null;
				if ("_win64".equals(winArch)) {
					vc2010FileName = "vcredist_x64.exe";
				} else {
					vc2010FileName = "vcredist_x86.exe";
				}
				File vc2010 = new File(PathFinder.findHomeDir(), "installation/" + vc2010FileName);
				// Runs the bundled installer, waits for it to exit, and checks the registry again.
				// The method throws if the runtime is still not found, or at once if the installer
				// file is absent.
				if (vc2010.exists() && vc2010.isFile()) {
					// installation
					Process proinstal2020 = Runtime.getRuntime().exec(vc2010.getAbsolutePath());
					proinstal2020.waitFor();

					boolean isInstallMicrosoftC2020 = isInstallMicrosoftVisualCPlus2010("_win64".equals(winArch));
					if (!isInstallMicrosoftC2020) {// It has been detected that Microsoft Visual C++ 2010 X86,64
						throw new Exception("It has been detected that Microsoft Visual C++ 2010 "
								+ ("_win64".equals(winArch) ? "X64" : "X86")
								+ " is not installed on the system, you may need to install it manually to resolve this issue!");
					}
				} else {
					throw new Exception("It has been detected that Microsoft Visual C++ 2010 "
							+ ("_win64".equals(winArch) ? "X64" : "X86")
							+ " is not installed on the system, you may need to install it manually to resolve this issue!");
				}
			}
		}else if(postgresqlVersion==10) {
			boolean isInstallMicrosoftC2013 = false;
			try {
				isInstallMicrosoftC2013 = isInstallMicrosoftVisualCPlus2013("_win64".equals(winArch));
			} catch (Exception ex) {
				ServiceLog.getLog().error("Detecting whether C++ 2013 is installed failed!", ex);
				isInstallMicrosoftC2013 = true;// ingore search error
			}

			if (!isInstallMicrosoftC2013) {
				String vc2013FileName = null;
				if ("_win64".equals(winArch)) {
					vc2013FileName = "vcredist_2013_x64.exe";
				} else {
					vc2013FileName = "vcredist_2013_x86.exe";
				}
				File vcPlus = new File(PathFinder.findHomeDir(), "installation/" + vc2013FileName);
				// Same install-then-recheck sequence as for version 9, using the 2013 installer
				// files.
				if (vcPlus.exists() && vcPlus.isFile()) {
					// installation
					Process proinstal = Runtime.getRuntime().exec(vcPlus.getAbsolutePath());
					proinstal.waitFor();

					boolean isInstallMicrosoftC = isInstallMicrosoftVisualCPlus2013("_win64".equals(winArch));
					if (!isInstallMicrosoftC) {// It has been detected that Microsoft Visual C++ 2013 X86,64
						throw new Exception("It has been detected that Microsoft Visual C++ 2013 "
								+ ("_win64".equals(winArch) ? "X64" : "X86")
								+ " is not installed on the system, you may need to install it manually to resolve this issue!");
					}
				} else {
					throw new Exception("It has been detected that Microsoft Visual C++ 2013 "
							+ ("_win64".equals(winArch) ? "X64" : "X86")
							+ " is not installed on the system, you may need to install it manually to resolve this issue!");
				}
			}
		}else if(postgresqlVersion==12) {
			boolean isInstallMicrosoftC2015 = false;
			try {
				isInstallMicrosoftC2015 = isInstallMicrosoftVisualCPlus2015("_win64".equals(winArch));
			} catch (Exception ex) {
				ServiceLog.getLog().error("Detecting whether C++ 2015 is installed failed!", ex);
				isInstallMicrosoftC2015 = true;// ingore search error
			}
			if (!isInstallMicrosoftC2015) {
				String vc2015FileName = null;
				if ("_win64".equals(winArch)) {
					vc2015FileName = "vcredist_2015_2020_x64.exe";
				} else {
					vc2015FileName = "vcredist_2015_2020_x86.exe";
				}
				File vcPlus = new File(PathFinder.findHomeDir(), "installation/" + vc2015FileName);
				// Same install-then-recheck sequence, using the installer files for runtime year
				// 2015.
				if (vcPlus.exists() && vcPlus.isFile()) {
					// installation
					Process proinstal = Runtime.getRuntime().exec(vcPlus.getAbsolutePath());
					proinstal.waitFor();

					boolean isInstallMicrosoftC = isInstallMicrosoftVisualCPlus2015("_win64".equals(winArch));
					if (!isInstallMicrosoftC) {// It has been detected that Microsoft Visual C++ 2015 X86,64
						throw new Exception("It has been detected that Microsoft Visual C++ 2015 "
								+ ("_win64".equals(winArch) ? "X64" : "X86")
								+ " is not installed on the system, you may need to install it manually to resolve this issue!");
					}
				} else {
					throw new Exception("It has been detected that Microsoft Visual C++ 2015 "
							+ ("_win64".equals(winArch) ? "X64" : "X86")
							+ " is not installed on the system, you may need to install it manually to resolve this issue!");
				}
			}
		}
		//------------------------------------------------------------------------------------------------

		File pgsqlHome = new File(PathFinder.findHomeDir(), "installation/pgsql" + winArch);
		// The bundle folder and psql.exe must both exist before the data directory is touched.
		// psql.exe is only checked for here, never run.
		if (!(pgsqlHome.exists() && pgsqlHome.isDirectory())) {
			throw new IOException(L.get("missDbInstallFile"));
		}
		File psql = new File(pgsqlHome, "bin/psql.exe");
		if (!(psql.exists() && psql.isFile())) {
			throw new IOException(L.get("missDbInstallFile"));
		}
		boolean isStart = false;
		// A missing marker means initialization never completed, so the data directory is rebuilt
		// from scratch even if it already holds files.
		if (!dbInitedFile.exists() || !dbInitedFile.isFile()) {// install database

			if (slashUI != null) {
				slashUI.setprocessMessage(L.get("readyToInitDb"));
			}

			if (databaseDir.exists()) {
				File confFile = new File(databaseDir, "postgresql.conf");
				// A server that may still be using the old directory is stopped before its files
				// are deleted.
				if (confFile.exists() && confFile.isFile()) {// check is work
					PidInfo info = getPidInfo(databaseDir);
					// Without complete pid-file data, any postgres.exe owning the configured port
					// is stopped. With it, the server is stopped only when the port's pid equals
					// the recorded pid. checkIsWork throws if another program holds the port, and
					// that exception is swallowed here.
					if (info == null || info.pid == null || info.port == null) {
						int port = getPort(confFile);
						try {
							Integer integer = checkIsWork("postgres.exe", port);
							if (integer != null && integer.intValue() != -1) {
								stopDatabase(pgsqlHome, databaseDir, slashUI);
							}
						} catch (Exception ex) {//
						}
					} else {
						int port = info.port;
						try {
							Integer integer = checkIsWork("postgres.exe", port);
							if (integer != null && integer.intValue() != -1
									&& integer.intValue() == info.pid.intValue()) {
								stopDatabase(pgsqlHome, databaseDir, slashUI);
							}
						} catch (Exception ex) {//
						}
					}

					// A leftover postmaster.pid triggers one more stop attempt, whatever the
					// checks above decided.
					File f = new File(databaseDir, "postmaster.pid");
					if (f.exists() && f.isFile()) {
						stopDatabase(pgsqlHome, databaseDir, slashUI);
					}
				}

				// Each deleted entry is reported to the UI as it goes.
				FileOptionUtil.deleteFolderOrFile(databaseDir, false, new FileOptionHandler() {// delete
					@Override
					public void onSuccess(FileOption op, String msg) {
						if (slashUI != null) {
							slashUI.setprocessMessage(L.get("deleteFile") + ":" + msg);
						}
					}
				});
			}

			//
			AtomicInteger intTeger = new AtomicInteger(0);
			// The percentage and the message are shared by this thread, the stderr reader and the
			// progress ticker, which is why both are atomic.
			AtomicReference<String> installMessge = new AtomicReference<String>();
			installMessge.set(L.get("initializingDb") + "...");
			if (slashUI != null) {
				slashUI.setprocessMessage(installMessge.get() + " " + L.get("completed") + ":" + intTeger.get() + "%");
			}
			// create pwd;
			String password = RandomStringGenerator.getDefaultInstance().getNewString(8);
			// initdb reads the 8-character random password from this file through --pwfile. The
			// finally block at the end of the install branch deletes it whether initialization
			// succeeds or throws.
			File passwordFile = new File(pgsqlHome, "xvp.txt");
			FileOutputStream passwordOut = new FileOutputStream(passwordFile);
			passwordOut.write(password.getBytes("UTF-8"));
			passwordOut.close();
			//
			HashMap<Integer, Integer> ports = null;
			try {
				passwordFile = new File(pgsqlHome, "xvp.txt");

				// Builds the initdb command: data directory via -D, UTF-8 encoding, md5
				// authentication, and superuser postgres.
				StringBuilder cmdMkdatasdir = new StringBuilder(255).append(pgsqlHome.getAbsolutePath())
						.append(File.separator);
				cmdMkdatasdir.append("bin").append(File.separator).append("initdb.exe")
						.append(" -D ").append(databaseDir.getAbsolutePath());
				cmdMkdatasdir.append(" -E UTF-8 -A md5 -U postgres --pwfile=")
						.append(passwordFile.getAbsolutePath());

				// These two paths are used to recognize the start-command hint that initdb prints
				// when it finishes.
				String pathx1 = new File(pgsqlHome, "bin").getAbsolutePath();
				String pathx2 = databaseDir.getAbsolutePath();
				String exeInstallcmd = cmdMkdatasdir.toString();
				//
				boolean success = false;
				StringBuilder errorMsgx = new StringBuilder();
				// Each pass runs initdb once and reads its output. Success is decided only by
				// stdout text, never by the exit code.
				for (int attempt = 1; attempt < 2; attempt++) {
					try {
						if (attempt == 1) {
							errorMsgx = new StringBuilder();
						}
						final StringBuilder errorMsg = errorMsgx;
						Process pro = Runtime.getRuntime().exec(exeInstallcmd);
						//
						final CountDownLatch cl = new CountDownLatch(1);
						// stderr is drained on its own thread while this thread reads stdout, so
						// neither pipe can fill up and stall initdb. The latch lets the main
						// thread wait until stderr is fully read.
						BufferedReader errorin = new BufferedReader(new InputStreamReader(pro.getErrorStream()));
						final AtomicBoolean finish = new AtomicBoolean(false);
						new Thread(new Runnable() {
							// Lines containing either text are printed as ignored and kept out of
							// the error text shown on failure.
							private String ignore1 = "Chinese (Simplified)_China.936";
							private String ignore2 = "could not find suitable text search configuration for locale";

							public void run() {// reading thread
								try {
									String str;
									while ((str = errorin.readLine()) != null) {
										str = str.trim();
										if (str.length() > 0) {
											if (str.indexOf(ignore1) != -1
													|| str.indexOf(ignore2) != -1) {
												System.err.println("init db error(ignore): " + str);
												continue;
											}
											errorMsg.append(str);
											System.err.println("init db error: " + str);
										}
									}
								} catch (Exception ex) {
									errorMsg.append(ex.getMessage());
								} finally {
									cl.countDown();
									finish.set(true);
									try {
										errorin.close();
									} catch (IOException e) {

									}
								}
							}
						}).start();

						// Ticker that adds 1% per second for at most 99 seconds and stops once
						// finish is set. stdout lines also add to the same counter, so the
						// displayed value is clamped to 100.
						new Thread(new Runnable() {// update progress thread
							public void run() {
								try {
									for (int i = 0; i < 99; i++) {
										if (finish.get()) {
											break;
										}
										intTeger.incrementAndGet();
										if (slashUI != null) {// progress bar show
											int v = intTeger.get();
											if (v > 100) {
												v = 100;
											}
											slashUI.setprocessMessage(installMessge.get() + " " + L.get("completed")
													+ ":" + v + "%");
										}
										if (intTeger.get() >= 100) {
											break;
										}
										Thread.sleep(1000);// 1S
									}
								} catch (Exception ex) {
								}
							}
						}).start();

						BufferedReader in = new BufferedReader(new InputStreamReader(pro.getInputStream()));
						String str;
						while ((str = in.readLine()) != null) {
							str = str.trim();
							if (str.length() == 0) {
								continue;
							}
							System.out.println("init db msg: " + str);
							// data dir info
							if (str.indexOf(pathx1) != -1) {// include db path info

								int dFlagIdx = -1;
								if ((dFlagIdx = str.indexOf(" -D ")) != -1) {
									int postmasterIdx = str.indexOf("postmaster");
									int postgresIdx = str.indexOf("postgres");
									int pgCtlIdx = str.indexOf("pg_ctl");

									if (((postmasterIdx != -1 && postmasterIdx < dFlagIdx)
											|| (postgresIdx != -1 && postgresIdx < dFlagIdx)
											|| (pgCtlIdx != -1 && pgCtlIdx < dFlagIdx))
											&& str.indexOf(pathx2) != -1) {// include
																			// db
																			// path
																			// info
										success = true;
										finish.set(true);
										intTeger.set(100);
										installMessge.set(L.get("dbInitSuccess"));
									}

								}
							} else {
								// start command hint: pg_ctl ... data ... -l ... start
								int ctlIdx = str.indexOf("_ctl");
								if (ctlIdx != -1) {
									int dataIdx = str.indexOf("data");
									if (dataIdx != -1) {
										int logIdx = str.indexOf(" -l ");
										int startIdx = str.indexOf(" start");
										if (logIdx != -1 && startIdx != -1) {
											if (ctlIdx < dataIdx && dataIdx < logIdx && logIdx < startIdx) {
												success = true;
												finish.set(true);
												intTeger.set(100);
												installMessge.set(L.get("dbInitSuccess"));
											}
										}
									}
								}
							}
							if (!success) {// formatting stage
								// A line that names both template databases switches the message
								// to the formatting stage, until success is reached.
								if (str.indexOf("template1") != -1 && str.indexOf("template0") != -1) {
									installMessge.set(L.get("formattingDb"));
								}
							}

							if (slashUI != null) {// progress bar show
								// Every non-empty stdout line also advances the progress by one.
								int v = intTeger.incrementAndGet();
								if (v > 100) {
									v = 100;
								}
								slashUI.setprocessMessage(
										installMessge.get() + " " + L.get("completed") + ":" + v + "%");
							}
						}
						///
						cl.await();
						// Stops the ticker even when no success hint was seen.
						finish.set(true);
						try {
							in.close();
						} catch (IOException e) {

						}
					} catch (Exception ex) {
						ex.printStackTrace();

						// An exception thrown while running initdb on the first attempt is passed
						// on to the caller.
						if (attempt == 1) {
							throw ex;
						}
					}

					// onInitbd failed;
					if (!success && attempt == 0 && errorMsgx.length() == 0) {
						String vc2010FileName = null;
						if (OSUtil.isOS32()) {
							vc2010FileName = "vcredist_x86.exe";
						} else {
							vc2010FileName = "vcredist_x64.exe";
						}

						File vc2010 = new File(PathFinder.findHomeDir(), "installation/" + vc2010FileName);
						if (vc2010.exists() && vc2010.isFile()) {

							Process proinstal2020 = Runtime.getRuntime().exec(vc2010.getAbsolutePath());
							proinstal2020.waitFor();
							// installation

							Thread.sleep(2000);
						} else {
							break;
						}
					} else {
						break;
					}
				}
				// Any collected stderr text is appended to the failure message.
				if (!success) {
					if (slashUI != null) {
						slashUI.setprocessMessage(
								L.get("dbInitFail") + "!" + (errorMsgx.length() > 0 ? errorMsgx : ""));
					}
					throw new Exception(
							L.get("dbInitFail") + "!" + (errorMsgx.length() > 0 ? errorMsgx : ""));
				}
				if (slashUI != null) {// progress bar show
					slashUI.setprocessMessage(L.get("dbInitSuccessLookPort"));
				}
				//

				ports = findPorts();
				// find a free port, then set port and logging in postgresql.conf
				int lp = 5536;
				// Takes the first port from 5536 upward that netstat does not list. Example: with
				// 5536 and 5537 in use, lp becomes 5538.
				for (; lp < 65535; lp++) {
					if (!ports.containsKey(lp)) {
						break;
					}
				}
				if (slashUI != null) {// progress bar show
					slashUI.setprocessMessage(L.get("writingConf"));
				}
				File postgresqlFile = new File(databaseDir, "postgresql.conf");
				//
				BufferedReader br = new BufferedReader(
						new InputStreamReader(new FileInputStream(postgresqlFile), "UTF-8"));
				// The whole rewritten config is built in memory first, then written back over the
				// original once the reader is closed.
				StringWriter sw = new StringWriter((int) postgresqlFile.length());
				PrintWriter brw = new PrintWriter(sw);
				String xbr;
				boolean portWritten = false;
				int sectionState = 0;
				// A single pass over the file. The first port line, commented or not, is replaced.
				// Logging lines are uncommented in a fixed order, and each step runs only after
				// the previous one matched, so a line that fails to match halts the later steps.
				while ((xbr = br.readLine()) != null) {
					if (!portWritten && (xbr.startsWith("#port =") || xbr.startsWith("port ="))) {
						brw.println("port = " + lp + "\t\t\t\t# (change requires restart)");
						portWritten = true;
						continue;
					}
					//
					if (sectionState == 0 && xbr.startsWith("# - Where to Log -")) {
						sectionState++;
						continue;
					}
					//
					if (sectionState == 1 && xbr.startsWith("#log_destination = 'stderr'")) {
						sectionState++;

						// Dropping the first character of the trimmed line removes the '#', which
						// enables the default value; "#log_destination = 'stderr'" becomes
						// "log_destination = 'stderr'".
						brw.println(xbr.trim().substring(1));
						continue;
					}
					//
					if (sectionState == 2 && xbr
							.startsWith("#logging_collector = off\t\t# Enable capturing of stderr and csvlog")) {
						sectionState++;
						brw.println("logging_collector = on\t\t# Enable capturing of stderr and csvlog");
						continue;
					}
					//
					if (sectionState == 3 && xbr.startsWith("#log_directory =")) {//
						sectionState++;
						// Same un-commenting as above, this time for the log directory line.
						brw.println(xbr.trim().substring(1));// del first
																// # for
																// enable path
																// config
						continue;
					}
					//
					if (sectionState == 4 && xbr.startsWith("#log_filename =")) {//
						sectionState++;
						brw.println(xbr.trim().substring(1));// del first
																// # for
																// enable path
																// config
						continue;
					}
					brw.println(xbr);
				}
				br.close();
				FileOutputStream out = new FileOutputStream(postgresqlFile);
				out.write(sw.getBuffer().toString().getBytes("UTF-8"));
				out.close();
				//

				// pg_ctl.exe unregister -N carparkdb_<port>
				unregisterService(pgsqlHome, databaseDir, slashUI, String.valueOf(lp));

				if (slashUI != null) {
					slashUI.setprocessMessage(L.get("startingDb") + "...");
				}
				// startDatabase throws instead of returning false when the server does not come
				// up.
				isStart = startDatabase(pgsqlHome, databaseDir, slashUI, lp);
				if (isStart) {

					if (slashUI != null) {
						slashUI.setprocessMessage(L.get("regDbSysService"));
					}

					try {
						// A failed registration is only logged. regster.d is written only on
						// success, and later runs retry until it exists.
						boolean ok = registerService(pgsqlHome, databaseDir, slashUI, String.valueOf(lp));
						if (ok) {
							File ff = new File(databaseDir, "regster.d");
							FileOutputStream registerOut = new FileOutputStream(ff);
							try {
								registerOut.write("success".getBytes("UTF-8"));
							} finally {
								registerOut.close();
							}
						}
					} catch (Exception ex) {
						ServiceLog.getLog().warn("Failed to register database system service");
					}
					// The encrypted password value "p" becomes the marker's content, so the marker
					// both signals completion and carries the password for later runs.
					Properties p = createDbConf("127.0.0.1", String.valueOf(lp), "postgres", password,
							"postgres", "1");
					String keyPassword = p.getProperty("p");

					File f = new File(PathFinder.findLocalDir(), "conf");
					if (!f.exists()) {
						f.mkdirs();
					}
					FileOutputStream dbconfigout = new FileOutputStream(new File(f, "db.conf"));
					p.store(dbconfigout, "");
					dbconfigout.close();

					// mark db inited
					FileOutputStream datout = new FileOutputStream(dbInitedFile);
					// The marker is written after db.conf, so an install interrupted before this
					// point is redone on the next run.
					datout.write(keyPassword.getBytes("UTF-8"));
					datout.close();

					if (slashUI != null) {
						slashUI.setprocessMessage(L.get("dbConfigComplete"));
					}
					return createNoEncriptDbconf("127.0.0.1", String.valueOf(lp), "postgres",
							password, "postgres", "1");
				}
			} finally {
				// Removes the plaintext password file on every exit path of the install branch.
				passwordFile.delete();
			}
		}
		// The port is always re-read from postgresql.conf. After a fresh install isStart is
		// already true, so the restart below is skipped.
		int port = getPort(new File(databaseDir, "postgresql.conf"));
		// Stopping first and then deleting postmaster.pid clears state left by an earlier run
		// before the server is started.
		if (!isStart) {
			// stop a possibly running instance before starting it
			stopDatabase(pgsqlHome, databaseDir, slashUI);

			// delete postmaster.pid
			File pidFile = new File(databaseDir, "postmaster.pid");
			if (pidFile.exists() && pidFile.isFile()) {
				pidFile.delete();
			}

			if (slashUI != null) {
				slashUI.setprocessMessage(L.get("startingDb") + "...");
			}
			isStart = startDatabase(pgsqlHome, databaseDir, slashUI, port);
			if (isStart) {
				if (slashUI != null) {
					slashUI.setprocessMessage(L.get("startDbSuccess"));
				}
			} else {
				throw new Exception(L.get("startDbFail"));
			}
		}

		File ff = new File(databaseDir, "regster.d");
		// Registration is attempted on every run until regster.d exists. Any exception here is
		// swallowed.
		if (!ff.exists() || !ff.isFile()) {
			if (slashUI != null) {
				slashUI.setprocessMessage(L.get("regDbSysService"));
			}

			try {
				unregisterService(pgsqlHome, databaseDir, slashUI, String.valueOf(port));
				boolean ok = registerService(pgsqlHome, databaseDir, slashUI, String.valueOf(port));
				if (ok) {
					FileOutputStream registerOut = new FileOutputStream(ff);
					try {
						registerOut.write("success".getBytes("UTF-8"));
					} finally {
						registerOut.close();
					}

					if (slashUI != null) {
						slashUI.setprocessMessage(L.get("regDbSysServiceSuccess"));
					}
				}
			} catch (Exception ex) {
			}
		}

		// correct the port in db.conf

		Properties dbconf = new Properties();
		File dbConfFile = new File(PathFinder.findLocalDir(), "conf/db.conf");
		// The existing db.conf is loaded only for comparison. It is rewritten only when the
		// freshly built properties differ, for example after the port in postgresql.conf has
		// changed.
		if (dbConfFile.exists() && dbConfFile.isFile()) {
			FileInputStream in = new FileInputStream(dbConfFile);
			dbconf.load(in);
			in.close();
		}

		//
		BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(dbInitedFile), "UTF-8"));
		Key key = ServiceUtil.getServiceContext().getKeyManager().getKey("KEY_NAME_DB");
		// Decrypts the marker's first line with the same named key that createDbConf encrypts
		// with.
		String password = CryptoUtil.decrypt(br.readLine(), "UTF-8", key, key.getAlgorithm());
		br.close();

		Properties p = createDbConf("127.0.0.1", String.valueOf(port), "postgres", password,
				"postgres", "1");
		if (!dbconf.equals(p)) {
			FileOutputStream dbconfigout = new FileOutputStream(dbConfFile);
			p.store(dbconfigout, "");
			dbconfigout.close();
		}

		return createNoEncriptDbconf("127.0.0.1", String.valueOf(port), "postgres", password,
				"postgres", "1");
	}

	/**
	 * Values parsed from postmaster.pid; a null field means that line was missing or not a number.
	 */
	static class PidInfo {
		private Integer pid;
		private Integer port;
		String host;
	}

	private static PidInfo getPidInfo(File databaseDir) throws IOException {
		File pidFile = new File(databaseDir, "postmaster.pid");
		if (pidFile.exists() && pidFile.isFile()) {//
			PidInfo info = new PidInfo();
			// line 1: pid, line 4: port, line 6: host
			BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(pidFile), "UTF-8"));
			try {
				String xbr;
				int lineNo = 0;
				while ((xbr = br.readLine()) != null) {
					lineNo++;
					xbr = xbr.trim();
					if (xbr.length() == 0) {
						continue;
					}
					if (lineNo == 1) {//
						try {
							// A non-numeric line leaves the field null; the continue runs only
							// after a successful parse.
							info.pid = new Integer(xbr);
							continue;
						} catch (NumberFormatException ex) {

						}
					} else if (lineNo == 4) {
						try {
							info.port = new Integer(xbr);
							continue;
						} catch (NumberFormatException ex) {

						}
					} else if (lineNo == 6) {
						info.host = xbr;
					}
				}
			} finally {
				br.close();
			}

			return info;
		}
		return null;
	}

	/**
	 * Builds the plaintext settings that are handed back to the caller; no encryption is applied.
	 */
	public static Properties createNoEncriptDbconf(String host, String port, String userName, String password,
			String dbName, String locbd) {
		Properties p = new Properties();// create
		p.put("host", host);
		p.put("port", port);
		p.put("user", userName);
		p.put("pwd", password);
		p.put("dbname", dbName);
		p.put("locbd", locbd);//
		return p;
	}

	/**
	 * Encrypts each value as UTF-8 bytes with the key named KEY_NAME_DB and stores them under h,
	 * t, u, p, d and l; "z" is always set to "true".
	 */
	public static Properties createDbConf(String host, String port, String userName, String password,
			String dbName, String locbd)
			throws ClassNotFoundException, IOException, InvalidKeyException, ShortBufferException,
			IllegalBlockSizeException, BadPaddingException, NoSuchAlgorithmException, NoSuchPaddingException {
		Properties p = new Properties();// create
		Key key = ServiceUtil.getServiceContext().getKeyManager().getKey("KEY_NAME_DB");
		p.put("z", "true");
		// encryption
		p.put("h", CryptoUtil.encrypt(host.getBytes("UTF-8"), key, key.getAlgorithm()));
		p.put("t", CryptoUtil.encrypt(port.getBytes("UTF-8"), key, key.getAlgorithm()));
		p.put("u", CryptoUtil.encrypt(userName.getBytes("UTF-8"), key, key.getAlgorithm()));
		p.put("p", CryptoUtil.encrypt(password.getBytes("UTF-8"), key, key.getAlgorithm()));
		p.put("d", CryptoUtil.encrypt(dbName.getBytes("UTF-8"), key, key.getAlgorithm()));
		p.put("l", CryptoUtil.encrypt(locbd.getBytes("UTF-8"), key, key.getAlgorithm()));
		return p;
	}

	/**
	 * Returns the value of the first trimmed line starting with "port =" or "#port =", with any
	 * trailing # comment stripped. Example: "port = 5538\t\t# (change requires restart)" gives
	 * 5538. Falls back to 5432 if no such line exists; a non-numeric value throws
	 * NumberFormatException.
	 */
	private static int getPort(File postgresqlFile) throws IOException {
		BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(postgresqlFile), "UTF-8"));
		int port = 5432;
		try {
			String xbr;
			while ((xbr = br.readLine()) != null) {
				xbr = xbr.trim();
				if (xbr.startsWith("port =") || xbr.startsWith("#port =")) {

					String v;
					if (xbr.startsWith("port =")) {//
						v = xbr.substring("port =".length());
					} else {
						v = xbr.substring("#port =".length());
					}

					int hx = v.indexOf('#');
					if (hx != -1) {
						v = v.substring(0, hx);
					}
					v = v.trim();
					port = Integer.parseInt(v);
					break;
				}
			}
		} finally {
			br.close();
		}
		return port;
	}

	/**
	 * Runs pg_ctl stop on the data directory, relays each stdout line, and returns once stdout
	 * ends. The outcome of the stop is not checked.
	 */
	public static void stopDatabase(final File pgsqlHome, File databaseDir, ProcessMessageUI slashUI)
			throws IOException {
		if (slashUI != null) {
			slashUI.setprocessMessage(L.get("stoppingDb"));
		}
		StringBuilder cmdMkdatasdir = new StringBuilder(255)
				.append(pgsqlHome.getAbsolutePath()).append(File.separator);
		cmdMkdatasdir.append("bin").append(File.separator).append("pg_ctl")
				.append(" -D ").append('\"').append(databaseDir.getAbsolutePath()).append('\"');
		cmdMkdatasdir.append(" stop");
		Process pro = Runtime.getRuntime().exec(cmdMkdatasdir.toString());
		BufferedReader in = new BufferedReader(new InputStreamReader(pro.getInputStream()));
		String str;
		while ((str = in.readLine()) != null) {
			str = str.trim();
			if (slashUI != null) {
				slashUI.setprocessMessage(str);
			}
		}
		if (slashUI != null) {
			slashUI.setprocessMessage(L.get("dbStpped"));
		}
		pro.destroy();
	}

	/**
	 * Runs pg_ctl unregister for service carparkdb_<port> and relays its output; the result is
	 * ignored. Because the name includes the port, a changed port gives a different service name.
	 */
	static void unregisterService(final File pgsqlHome, File databaseDir, ProcessMessageUI slashUI, String port)
			throws IOException, InterruptedException {
		StringBuilder cmdMkdatasdir = new StringBuilder(255)
				.append(pgsqlHome.getAbsolutePath()).append(File.separator);
		cmdMkdatasdir.append("bin").append(File.separator).append("pg_ctl");
		cmdMkdatasdir.append(new StringBuilder(" unregister -N carparkdb_").append(port).toString());
		Process pro = Runtime.getRuntime().exec(cmdMkdatasdir.toString());
		BufferedReader in = new BufferedReader(new InputStreamReader(pro.getInputStream()));
		String str;
		while ((str = in.readLine()) != null) {
			str = str.trim();
			if (slashUI != null) {
				slashUI.setprocessMessage(str);
			}
		}
		try {
			in.close();
		} catch (IOException e) {

		}
		pro.destroy();
	}

	/**
	 * Registers carparkdb_<port> through pg_ctl. Success means no stderr text had been collected
	 * by the time stdout reached its end.
	 */
	public static boolean registerService(final File pgsqlHome, File databaseDir, ProcessMessageUI slashUI,
			String port) throws IOException, InterruptedException {
		StringBuilder cmdMkdatasdir = new StringBuilder(255)
				.append(pgsqlHome.getAbsolutePath()).append(File.separator);
		cmdMkdatasdir.append("bin").append(File.separator).append("pg_ctl");
		cmdMkdatasdir.append(new StringBuilder(" register -N carparkdb_").append(port).toString());
		cmdMkdatasdir.append(" -D \"").append(databaseDir.getAbsolutePath()).append('\"');
		Process pro = Runtime.getRuntime().exec(cmdMkdatasdir.toString());

		final StringBuilder errorMsg = new StringBuilder();
		// stderr is read on a separate thread while stdout is drained here, so neither pipe can
		// stall the child.
		final BufferedReader errorin = new BufferedReader(new InputStreamReader(pro.getErrorStream()));
		Thread t = new Thread(new Runnable() {
			public void run() {
				try {
					String str;
					while ((str = errorin.readLine()) != null) {
						str = str.trim();
						if (str.length() > 0) {
							errorMsg.append(str).append('\n');
						}
					}
				} catch (Exception ex) {
					if (!(ex instanceof InterruptedException)) {
						errorMsg.append(ex.getMessage());
					}
				} finally {
					try {
						errorin.close();
					} catch (IOException e) {

					}
				}
			}
		});
		t.start();

		BufferedReader in = new BufferedReader(new InputStreamReader(pro.getInputStream()));
		String str;
		while ((str = in.readLine()) != null) {
			str = str.trim();
		}
		try {
			in.close();
		} catch (IOException e) {

		}

		if (errorMsg.length() != 0) {
			if (slashUI != null) {
				slashUI.setprocessMessage(L.get("regDbSysServiceFail") + "!" + errorMsg);
			}
			// Pauses two seconds after the failure message is shown in the UI.
			Thread.sleep(2000);
		}

		Thread.State s = t.getState();
		// Interrupts the stderr reader only if it is in a blocked or waiting state; it is not
		// joined.
		if (s == Thread.State.BLOCKED || s == Thread.State.WAITING || s == Thread.State.TIMED_WAITING) {
			t.interrupt();// stop
		}
		pro.destroy();

		if (errorMsg.length() > 0) {
			ServiceLog.getLog().warn("Failed to register database system service：" + errorMsg);
		}

		return errorMsg.length() == 0;
	}

	/**
	 * Starts the server with pg_ctl start and polls until the port owner looks like this server.
	 * Returns true on success; on failure it throws, and never returns false.
	 */
	public static boolean startDatabase(final File pgsqlHome, File databaseDir, ProcessMessageUI slashUI, int port)
			throws IOException, InterruptedException {

		File f;
		// Any of these subdirectories that are missing are created before the start.
		String[] dirs = new String[] { "base", "global", "pg_clog", "pg_log", "pg_multixact", "pg_notify",
				"pg_serial", "pg_snapshots", "pg_stat", "pg_stat_tmp", "pg_subtrans", "pg_tblspc", "pg_twophase",
				"pg_xlog" };
		for (String d : dirs) {
			f = new File(databaseDir, d);
			if (!f.exists()) {
				f.mkdirs();
			}
		}

		StringBuilder cmdMkdatasdir = new StringBuilder(255)
				.append(pgsqlHome.getAbsolutePath()).append(File.separator);
		cmdMkdatasdir.append("bin").append(File.separator).append("pg_ctl")
				.append(" -D ").append('\"').append(databaseDir.getAbsolutePath()).append('\"');
		cmdMkdatasdir.append(" start");
		Process pro = Runtime.getRuntime().exec(cmdMkdatasdir.toString());

		final StringBuilder errorMsg = new StringBuilder();
		// Each reader thread counts down once as it begins, so polling starts only after both
		// output streams are being drained.
		final CountDownLatch cl = new CountDownLatch(2);
		final BufferedReader errorin = new BufferedReader(new InputStreamReader(pro.getErrorStream()));
		Thread t = new Thread(new Runnable() {
			public void run() {
				try {
					cl.countDown();
					String str;
					while ((str = errorin.readLine()) != null) {
						str = str.trim();
						if (str.length() > 0) {
							errorMsg.append(str).append('\n');
						}
					}
				} catch (Exception ex) {
					if (!(ex instanceof InterruptedException)) {
						errorMsg.append(ex.getMessage());
					}
				} finally {
					try {
						errorin.close();
					} catch (IOException e) {

					}
				}
			}
		});
		t.start();

		BufferedReader in = new BufferedReader(new InputStreamReader(pro.getInputStream()));
		Thread t1 = new Thread(new Runnable() {
			public void run() {
				try {
					cl.countDown();
					String str;
					while ((str = in.readLine()) != null) {
						str = str.trim();
					}
				} catch (Exception ex) {
					if (!(ex instanceof InterruptedException)) {
						errorMsg.append(ex.getMessage());
					}
				} finally {
					try {
						in.close();
					} catch (IOException e) {

					}
				}
			}
		});
		t1.start();// ignore

		boolean isStart = false;
		cl.await();

		// Polls up to 50 times, with 200 ms pauses plus the cost of netstat. null means nothing is
		// on the port yet. -1 means tasklist had no row for the pid, which counts as started after
		// a 2 s wait. A postgres.exe pid is accepted if the pid file has no pid or the same pid.
		// If another program holds the port, checkIsWork throws out of this method.
		for (int i = 0; i < 50; i++) {
			Integer pi = checkIsWork("postgres.exe", port);
			if (pi != null) {
				if (pi.intValue() == -1) {
					Thread.sleep(2000);
					isStart = true;
					break;
				} else {
					PidInfo pidInfo = getPidInfo(databaseDir);
					if (pidInfo != null) {
						if (pidInfo.pid == null) {
							isStart = true;
							break;
						} else if (pidInfo.pid.intValue() == pi.intValue()) {
							isStart = true;
							break;
						}
					}
				}
			}
			if (errorMsg.length() == 0) {
				Thread.sleep(200);
			} else {
				Thread.State s = t.getState();
				if (s == Thread.State.BLOCKED || s == Thread.State.WAITING
						|| s == Thread.State.TIMED_WAITING) {
					t.interrupt();// stop
				}
				break;
			}
		}

		// Success needs both a detected start and an empty stderr; otherwise the IOException
		// carries the stderr text.
		if (isStart && errorMsg.length() == 0) {
			Thread.State s = t.getState();
			if (s == Thread.State.BLOCKED || s == Thread.State.WAITING
					|| s == Thread.State.TIMED_WAITING) {
				t.interrupt();// stop
			}

			s = t1.getState();
			if (s == Thread.State.BLOCKED || s == Thread.State.WAITING
					|| s == Thread.State.TIMED_WAITING) {
				t1.interrupt();// stop
			}
			pro.destroy();
			return isStart;

		} else {
			pro.destroy();
			throw new IOException(L.get("startDbFail") + "! "
					+ (errorMsg.length() > 0 ? ("\n" + errorMsg) : ""));
		}
	}

	/**
	 * Returns null if no netstat row has the port, -1 if tasklist shows no process with that pid,
	 * and the pid if the image name equals processName. Throws if the port belongs to another
	 * program. Example: port 5538 maps to pid 4120, and row "postgres.exe 4120 Services ..."
	 * returns 4120.
	 */
	public static Integer checkIsWork(String processName, int port) throws IOException {// find
																						// port

		HashMap<Integer, Integer> ports = findPorts();
		Integer pid = ports.get(port);
		if (pid != null) {
			// cmd /c is needed because Runtime.exec does not interpret the pipe.
			Process pro = Runtime.getRuntime().exec("cmd /c tasklist | findstr " + pid);
			BufferedReader in = new BufferedReader(new InputStreamReader(pro.getInputStream()));
			String str;
			String pName = null;
			while ((str = in.readLine()) != null) {
				// Only the first matching row counts. findstr matches any row containing the
				// digits, so the second token must equal the pid exactly; searching 412 also finds
				// the 4120 row, which is then rejected.
				if (pName != null) {
					continue;
				}
				StringTokenizer st = new StringTokenizer(str);

				int i = 0;
				String pn = null;
				while (st.hasMoreTokens()) {
					String v = st.nextToken().trim();
					if (i == 0) {
						pn = v.trim();
					} else if (i == 1) {
						try {
							int p = Integer.parseInt(v.trim());
							if (pn != null && p == pid.intValue()) {
								pName = pn;
							}
						} catch (NumberFormatException ex) {

						}
					}
					i++;
				}
			}
			try {
				in.close();
			} catch (IOException e) {

			}
			pro.destroy();
			if (pName == null) {
				return -1;
			} else if (pName.equals(processName)) {
				return pid;
			} else {
				throw new IOException(L.get("portOccupied", String.valueOf(port)));
			}

		}
		return null;
	}

	public static HashMap<Integer, Integer> findPorts() throws IOException {
		HashMap<Integer, Integer> ports = new HashMap<Integer, Integer>();

		Process pro = Runtime.getRuntime().exec("netstat -aon");
		/*
		 * Proto Local Address Foreign Address State PID TCP 0.0.0.0:135 0.0.0.0:0
		 * LISTENING 1888 TCP 0.0.0.0:445 0.0.0.0:0 LISTENING 4 TCP 0.0.0.0:1045
		 * 127.0.0.1:49477 ESTABLISHED 908 TCP 0.0.0.0:1536 0.0.0.0:0 LISTENING 2732
		 * TCP 0.0.0.0:1585 0.0.0.0:0 LISTENING 3064 TCP 0.0.0.0:1592 0.0.0.0:0
		 * LISTENING 3064 TCP 0.0.0.0:1794 0.0.0.0:0 LISTENING 3304 TCP 0.0.0.0:3197
		 * 0.0.0.0:0 LISTENING 3264 TCP 0.0.0.0:3200 127.0.0.1:49503 ESTABLISHED 4 TCP
		 * 0.0.0.0:3200 127.0.0.1:49512 ESTABLISHED 3200 TCP 0.0.0.0:3200 127.0.0.1:49547
		 * ESTABLISHED 4 TCP 0.0.0.0:3200 127.0.0.1:49622 ESTABLISHED 3200 TCP
		 * 0.0.0.0:3200 127.0.0.1:49704 ESTABLISHED 4
		 */
		BufferedReader in = new BufferedReader(new InputStreamReader(pro.getInputStream()));
		String str;
		Integer port = null;
		Integer pid = null;
		while ((str = in.readLine()) != null) {

			StringTokenizer st = new StringTokenizer(str);
			int i = 0;
			while (st.hasMoreTokens()) {
				String v = st.nextToken().trim();
				if (i == 1) {
					int epl = v.lastIndexOf(':');
					if (epl != -1) {
						try {
							port = new Integer(v.substring(epl + 1).trim());
						} catch (NumberFormatException ex) {

						}
					}
				} else if (i == 4) {
					try {
						if (port != null) {
							pid = new Integer(v.trim());
						}
					} catch (NumberFormatException ex) {

					}
				}

				i++;
			}
			if (port != null && pid != null) {
				ports.put(port, pid);
			}
		}

		try {
			in.close();
		} catch (IOException e) {

		}
		pro.destroy();
		return ports;
	}

	/**
	 * Lists the subkeys of keyPath by keeping the REG QUERY output lines that begin with keyPath.
	 * Waits up to 5 s, destroys the process if it has not ended, then joins the stdout reader. Any
	 * stderr text is logged, not thrown.
	 */
	public static List<String> getWinRegeditKeys(final String keyPath) throws Exception {
		final String cmd = "REG QUERY " + keyPath;

		Process pocess = Runtime.getRuntime().exec(cmd);
		final BufferedReader outin = new BufferedReader(new InputStreamReader(pocess.getInputStream()));
		final BufferedReader errin = new BufferedReader(new InputStreamReader(pocess.getErrorStream()));
		final StringBuffer errInfo = new StringBuffer(64);
		final List<String> keysList = Collections.synchronizedList(new LinkedList<String>());
		Thread outReader = new Thread(new Runnable() {
			public void run() {
				try {
					String s;
					while ((s = outin.readLine()) != null) {
						// Lines without the key path prefix, such as blank lines and value lines,
						// are dropped.
						if (s.startsWith(keyPath)) {
							keysList.add(s);
						}
					}
				} catch (IOException e) {
					ServiceLog.getLog().error("Execute cmd: " + cmd + ", exception! ", e);
				}
			}
		});
		outReader.start();

		new Thread(new Runnable() {
			public void run() {
				try {
					String s;
					while ((s = errin.readLine()) != null) {
						s = s.trim();
						if (s.length() > 0) {
							errInfo.append(s);
						}
					}
				} catch (IOException e) {
					ServiceLog.getLog().error("Execute cmd: " + cmd + ", exception! ", e);
				}
			}
		}).start();

		boolean finish = false;
		try {
			finish = pocess.waitFor(5, TimeUnit.SECONDS);
		} finally {
			try {
				if (!finish) {
					pocess.destroy();
				}
			} catch (Exception ex) {
				//
			}
		}
		outReader.join();
		if (errInfo.length() > 0) {
			ServiceLog.getLog().error("Execute cmd: " + cmd + "---> " + errInfo);
		}
		// The output reader thread is joined, so all lines are collected before this returns.
		return keysList;
	}

	/**
	 * Returns the text after "REG_SZ" on lines that contain keyName, or "" when there is no such
	 * value or it has another type. Example: "    DisplayName    REG_SZ    Foo" gives "Foo". Uses
	 * the same 5 s wait and join as getWinRegeditKeys.
	 */
	public static String getWinRegeditKeyValue(final String keyPath, final String keyName) throws Exception {
		final String cmd = "REG QUERY " + keyPath + " /v " + keyName;

		Process pocess = Runtime.getRuntime().exec(cmd);
		final BufferedReader outin = new BufferedReader(new InputStreamReader(pocess.getInputStream()));
		final BufferedReader errin = new BufferedReader(new InputStreamReader(pocess.getErrorStream()));
		final StringBuffer errInfo = new StringBuffer(64);
		final StringBuffer okInfo = new StringBuffer(64);
		Thread outReader = new Thread(new Runnable() {
			public void run() {
				try {
					String s;
					while ((s = outin.readLine()) != null) {
						if (s.contains(keyName)) {
							String valueType = "REG_SZ";
							int h = s.indexOf(valueType);
							// h > 0 requires something before the type marker, i.e. the value
							// name.
							if (h > 0) {

								okInfo.append(s.substring(h + valueType.length()).trim());
							}
						}
					}
				} catch (IOException e) {
					ServiceLog.getLog().error("Execute cmd: " + cmd + ", exception! ", e);
				}
			}
		});
		outReader.start();

		new Thread(new Runnable() {
			public void run() {
				try {
					String s;
					while ((s = errin.readLine()) != null) {
						s = s.trim();
						if (s.length() > 0) {
							errInfo.append(s);
						}
					}
				} catch (IOException e) {
					ServiceLog.getLog().error("Execute cmd: " + cmd + ", exception! ", e);
				}
			}
		}).start();

		boolean finish = false;
		try {
			finish = pocess.waitFor(5, TimeUnit.SECONDS);
		} finally {
			try {
				if (!finish) {
					pocess.destroy();
				}
			} catch (Exception ex) {
				//
			}
		}
		outReader.join();
		if (errInfo.length() > 0) {
			ServiceLog.getLog().error("Execute cmd: " + cmd + "---> " + errInfo);
		}
		return okInfo.toString();
	}

	/**
	 * Reads DisplayName for each brace-bearing uninstall subkey, lowercased. A match needs the
	 * "microsoft visual c++ 2010" prefix, the arch text and "redistributable". On a 64-bit OS it
	 * searches the WOW6432Node branch too, and a failure listing that branch returns false. Each
	 * candidate costs one REG QUERY process.
	 */
	public static boolean isInstallMicrosoftVisualCPlus2010(boolean X64) throws Exception {
		List<String> list = getWinRegeditKeys(
				"HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall");

		String arch = X64 ? "x64" : "x86";
		String marker = "redistributable";

		for (String s : list) {
			if (s.startsWith("{") || s.endsWith("}")) {
				String z = getWinRegeditKeyValue(s, "DisplayName").toLowerCase();
				if (z.startsWith("microsoft visual c++ 2010")) {
					if (z.contains(arch) && z.contains(marker)) {
						return true;
					}
				}
			}
		}
		if (!OSUtil.isOS32()) {
			try {
				list = getWinRegeditKeys(
						"HKEY_LOCAL_MACHINE\\SOFTWARE\\WOW6432Node\\Microsoft\\Windows\\CurrentVersion\\Uninstall");
			} catch (Exception ex) {
				return false;
			}
			for (String s : list) {
				if (s.startsWith("{") || s.endsWith("}")) {
					String z = getWinRegeditKeyValue(s, "DisplayName").toLowerCase();
					if (z.startsWith("microsoft visual c++ 2010")) {
						if (z.contains(arch) && z.contains(marker)) {
							return true;
						}
					}
				}
			}
		}

		return false;
	}

	/**
	 * Same search as the 2010 check, but with the 2013 display-name prefix.
	 */
	public static boolean isInstallMicrosoftVisualCPlus2013(boolean X64) throws Exception {
		List<String> list = getWinRegeditKeys(
				"HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall");

		String arch = X64 ? "x64" : "x86";
		String marker = "redistributable";

		for (String s : list) {
			if (s.startsWith("{") || s.endsWith("}")) {
				String z = getWinRegeditKeyValue(s, "DisplayName").toLowerCase();
				if (z.startsWith("microsoft visual c++ 2013")) {
					if (z.contains(arch) && z.contains(marker)) {
						return true;
					}
				}
			}
		}
		if (!OSUtil.isOS32()) {
			try {
				list = getWinRegeditKeys(
						"HKEY_LOCAL_MACHINE\\SOFTWARE\\WOW6432Node\\Microsoft\\Windows\\CurrentVersion\\Uninstall");
			} catch (Exception ex) {
				return false;
			}
			for (String s : list) {
				if (s.startsWith("{") || s.endsWith("}")) {
					String z = getWinRegeditKeyValue(s, "DisplayName").toLowerCase();
					if (z.startsWith("microsoft visual c++ 2013")) {
						if (z.contains(arch) && z.contains(marker)) {
							return true;
						}
					}
				}
			}
		}

		return false;
	}

	/**
	 * Same search as the 2010 check, but with the 2015 display-name prefix.
	 */
	public static boolean isInstallMicrosoftVisualCPlus2015(boolean X64) throws Exception {
		List<String> list = getWinRegeditKeys(
				"HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall");

		String arch = X64 ? "x64" : "x86";
		String marker = "redistributable";

		for (String s : list) {
			if (s.startsWith("{") || s.endsWith("}")) {
				String z = getWinRegeditKeyValue(s, "DisplayName").toLowerCase();
				if (z.startsWith("microsoft visual c++ 2015")) {
					if (z.contains(arch) && z.contains(marker)) {
						return true;
					}
				}
			}
		}
		if (!OSUtil.isOS32()) {
			try {
				list = getWinRegeditKeys(
						"HKEY_LOCAL_MACHINE\\SOFTWARE\\WOW6432Node\\Microsoft\\Windows\\CurrentVersion\\Uninstall");
			} catch (Exception ex) {
				return false;
			}
			for (String s : list) {
				if (s.startsWith("{") || s.endsWith("}")) {
					String z = getWinRegeditKeyValue(s, "DisplayName").toLowerCase();
					if (z.startsWith("microsoft visual c++ 2015")) {
						if (z.contains(arch) && z.contains(marker)) {
							return true;
						}
					}
				}
			}
		}

		return false;
	}

	/**
	 * Collects every lowercased display name beginning "microsoft visual c++ 20" from both
	 * uninstall branches; the set drops duplicates. Errors in the WOW6432Node branch are
	 * swallowed, while errors in the main branch propagate.
	 */
	public static Set<String> getMicrosoftVisualCPlusList() throws Exception {
		Set<String> rlist = new HashSet<String>();
		List<String> list = getWinRegeditKeys(
				"HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall");
		for (String s : list) {
			if (s.startsWith("{") || s.endsWith("}")) {
				String z = getWinRegeditKeyValue(s, "DisplayName").toLowerCase();
				if (z.startsWith("microsoft visual c++ 20")) {
					rlist.add(z);
				}
			}
		}
		if (!OSUtil.isOS32()) {
			try {
				list = getWinRegeditKeys(
						"HKEY_LOCAL_MACHINE\\SOFTWARE\\WOW6432Node\\Microsoft\\Windows\\CurrentVersion\\Uninstall");
				for (String s : list) {
					if (s.startsWith("{") || s.endsWith("}")) {
						String z = getWinRegeditKeyValue(s, "DisplayName").toLowerCase();
						if (z.startsWith("microsoft visual c++ 20")) {
							rlist.add(z);
						}
					}
				}
			} catch (Exception ex) {

			}

		}
		return rlist;
	}

}
