/*
 * Prepares a bundled PostgreSQL server on Windows and returns its connection settings.
 * checkOrInstallOrStartDataBase is the entry point: it picks the 32- or 64-bit bundle and makes
 * sure the matching Visual C++ runtime is present. On first run it initialises a data directory
 * with initdb, picks a free port, rewrites postgresql.conf, starts the server and registers it as
 * a service; later runs restart it and retry registration. Helpers run pg_ctl, netstat, tasklist
 * and REG QUERY as child processes and read their output as GBK. Marker files installation.d and
 * regster.d in the data directory record which steps are done.
 */
package com.brasavo.carpark.gui.install;

import com.brasavo.carpark.OSUtil;
import com.brasavo.carpark.PathFinder;
import com.brasavo.carpark.internel.ServiceLog;
import com.brasavo.carpark.internel.ServiceUtil;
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

/**
 * 
 * <b>应用名称:</b>车场系统<br/>
 * <b>文件名称:</b>WindowsPostgres.java<br/>
 * <b>功能描述:</b>在windows上安装pgsql数据库<br/>
 */
public class WindowsPostgres
 {
	/**
	 * Runs the whole install-or-start sequence and returns plain-text connection properties, while
	 * the encrypted form goes to conf/db.conf under the local directory. slashUI may be null, in
	 * which case no progress is shown. It throws when a runtime installer or bundle file is
	 * missing, when initdb output never shows its success hint, or when the server cannot start.
	 */
	public static Properties checkOrInstallOrStartDataBase(final ProcessMessageUI slashUI)
			throws Exception
	{
		// The data directory lives under the local directory, while the binaries come from the
		// home directory's installation folder. installation.d inside the data directory marks a
		// finished initialisation and also holds the encrypted password.
		File databaseDir = new File(PathFinder.findLocalDir(), "pgsql/data");
		File dbInitedFile = new File(databaseDir, "installation.d");
		// The bundle suffix follows the OS bitness, but a 64-bit system can be forced onto the
		// 32-bit bundle by setting the system property useDb32 to true.
		String winD = OSUtil.isOS32() ? "_win32" : "_win64";
		if(!OSUtil.isOS32()&& "true".equals(System.getProperty("useDb32", "false")))
			winD = "_win32";
		// The major version defaults to 9 and the version file can only raise it. Example: ver=12
		// gives 12, while ver=8 leaves 9. A missing file, a blank value or a non-numeric value is
		// swallowed by the catch below and also leaves 9.
		int postgresqlVersion = 9;
	    try
	    {
	    	// The version file is a properties file inside the chosen bundle, for example
	    	// installation/pgsql_win64/version, read through its ver key.
	    	File versionFile = new File(PathFinder.findHomeDir(), "installation/pgsql"+winD+"/version");
	    	if(versionFile.exists()&& versionFile.isFile())
	    	{
	    		FileInputStream in = new FileInputStream(versionFile);
	    		Properties pop = new Properties();
	    		try
	    		{
	    			 pop.load(in);
	    		}
	    		finally
	    		{
	    			in.close();
	    		}
	    		String v = pop.getProperty("ver");
	    		if(v!=null&&v.length()>0)
	    		{
	    			int z = Integer.parseInt(v);
	    			if(z>postgresqlVersion)
	    				postgresqlVersion = z;
	    		}
	    	}
	    }
	    catch(Exception e)
	    {}
	   
	    // Each supported version needs a different Visual C++ runtime: 9 needs 2010, 10 needs 2013
	    // and 12 needs the 2015 family. Any other value, such as 11, skips the runtime check
	    // entirely.
	    if(postgresqlVersion == 9)
	    {
	    	//检测是否安装微软的C++2010
	    	boolean instax;
	    	// If the registry lookup itself fails, the runtime is assumed present, so a failing
	    	// REG QUERY never blocks startup. Only a clean negative answer leads to the installer.
	    	try
	    	{
	    		instax = isInstallMicrosoftVisualCPlus2010("_win64".equals(winD));
	    	}
	    	catch(Exception ex)
	    	{
	    		ServiceLog.getLog().error("检测是否安装C++ 2010 失败！",ex);
	    		instax = true;
	    	}
	    	if(!instax)
	    	{
	    		//如果没有安装，则安装之
	    		String vc2010FileName;
	    		if("_win64".equals(winD))
	    			vc2010FileName = "vcredist_x64.exe";
	    		else
	    			vc2010FileName = "vcredist_x86.exe";
	    		// The redistributable must ship in the installation folder. If it is absent, the
	    		// user is told to install the runtime by hand.
	    		File vc2010 =new File(PathFinder.findHomeDir(), "installation/"+vc2010FileName);
	    		if(!vc2010.exists()||!vc2010.isFile())
	    		{
	    			// The same message is used when the installer is missing and when it ran but
	    			// the registry still shows no runtime afterwards.
	    			throw new  Exception("检测到系统未安装"+("Microsoft Visual C++ 2010 "+("_win64".equals(winD)?"X64":"X86"))+", 您可能需要手动安装来解决此问题! ");
	    		}
	    		else
	    		{
	    			Process proinstal2020 = Runtime.getRuntime().exec(vc2010.getAbsolutePath());
	    			//这里将阻塞，直到安装完成
	    			proinstal2020.waitFor();
	    			//再次测试是否已经安装成功
	    			if(!isInstallMicrosoftVisualCPlus2010("_win64".equals(winD)))
	    				throw new  Exception("检测到系统未安装"+("Microsoft Visual C++ 2010 "+("_win64".equals(winD)?"X64":"X86"))+", 您可能需要手动安装来解决此问题! ");
	    		}
	    	}
	    }
	    else if(postgresqlVersion == 10)
	    {
	    //检测是否安装微软的C++2013
    	boolean instax;
    	// Same flow as the 2010 branch, using the 2013 registry check and the vcredist_2013
    	// installer names.
    	try
    	{
    		instax = isInstallMicrosoftVisualCPlus2013("_win64".equals(winD));
    	}
    	catch(Exception ex)
    	{
    		ServiceLog.getLog().error("检测是否安装C++ 2013 失败！",ex);
    		instax = true;
    	}
    	if(!instax)
    	{
    		//如果没有安装，则安装之
    		String vc2013FileName;
    		if("_win64".equals(winD))
    			vc2013FileName = "vcredist_2013_x64.exe";
    		else
    			vc2013FileName = "vcredist_2013_x86.exe";
    		File vcPlus =new File(PathFinder.findHomeDir(), "installation/"+vc2013FileName);
    		if(!vcPlus.exists()||!vcPlus.isFile())
    		{
    			throw new  Exception("检测到系统未安装"+("Microsoft Visual C++ 2013 "+("_win64".equals(winD)?"X64":"X86"))+", 您可能需要手动安装来解决此问题! ");
    		}
    		else
    		{
    			Process proinstal = Runtime.getRuntime().exec(vcPlus.getAbsolutePath());
    			proinstal.waitFor();
    			//再次测试是否已经安装成功
    			if(!isInstallMicrosoftVisualCPlus2013("_win64".equals(winD)))
    				throw new  Exception("检测到系统未安装"+("Microsoft Visual C++ 2013 "+("_win64".equals(winD)?"X64":"X86"))+", 您可能需要手动安装来解决此问题! ");
    		}
    	}
	    }
	    else if(postgresqlVersion == 12)
	    {
	    	//检测是否安装微软的C++2015
	    	boolean instax;
	    	// Same flow again for version 12, using the 2015 registry check and the
	    	// vcredist_2015_2020 installers.
	    	try
	    	{
	    		instax = isInstallMicrosoftVisualCPlus2015("_win64".equals(winD));
	    	}
	    	catch(Exception ex)
	    	{
	    		ServiceLog.getLog().error("检测是否安装C++ 2015 失败！",ex);
	    		instax = true;
	    	}
	    	if(!instax)
	    	{
	    		//如果没有安装，则安装之
	    		String vc2013FileName;
	    		if("_win64".equals(winD))
	    			vc2013FileName = "vcredist_2015_2020_x64.exe";
	    		else
	    			vc2013FileName = "vcredist_2015_2020_x86.exe";
	    		File vcPlus =new File(PathFinder.findHomeDir(), "installation/"+vc2013FileName);
	    		if(!vcPlus.exists()||!vcPlus.isFile())
	    		{
	    			throw new  Exception("检测到系统未安装"+("Microsoft Visual C++ 2015 "+("_win64".equals(winD)?"X64":"X86"))+", 您可能需要手动安装来解决此问题! ");
	    		}
	    		else
	    		{
	    			Process proinstal = Runtime.getRuntime().exec(vcPlus.getAbsolutePath());
	    			proinstal.waitFor();
	    			//再次测试是否已经安装成功
	    			if(!isInstallMicrosoftVisualCPlus2015("_win64".equals(winD)))
	    				throw new  Exception("检测到系统未安装"+("Microsoft Visual C++ 2015 "+("_win64".equals(winD)?"X64":"X86"))+", 您可能需要手动安装来解决此问题! ");
	    		}
	    	}
	    }
		// Both the bundle directory and bin/psql.exe must exist. If either is missing, the same
		// IOException is thrown before anything on disk is changed.
		File pgsqlHome = new File(PathFinder.findHomeDir(), "installation/pgsql"+winD);
		if(!pgsqlHome.exists()||!pgsqlHome.isDirectory())
			throw new IOException("缺少数据库文件");
		File psql =new File(pgsqlHome, "bin/psql.exe");
		if(!psql.exists()||!psql.isFile())
			throw new IOException("缺少数据库文件");
		//数据库是否已启动
		boolean isStart = false;
		//如果没有安装
		if(!dbInitedFile.exists()||!dbInitedFile.isFile())
		{
			// First-run path. It is taken whenever installation.d is missing, even if an older
			// data directory is still present.
			if(slashUI!=null)
				slashUI.setprocessMessage("准备初始化数据库...");
			//如果数据库目录已经存在则尝试先删除它
			if(databaseDir.exists())
			{
				// A leftover data directory may belong to a running server, which has to be
				// stopped before its files can be deleted. An existing postgresql.conf is taken as
				// the sign that initialisation had got that far.
				File fx = new File(databaseDir, "postgresql.conf");
				if(fx.exists()&&fx.isFile())
				{
					//先检测是否已经启动，如果启动了则先关闭
					int port;
					// When postmaster.pid gives both a PID and a port, the server is stopped only
					// if the process now holding that port has the same PID, so a different
					// postgres.exe on that port is left alone. checkIsWork throws if another
					// program owns the port, and that exception is ignored here.
					PidInfo info = getPidInfo(databaseDir);
					if(info!=null&&info.pid!=null&&info.port!=null)
					{
						port = info.port;
						try
						{
							Integer xp =  checkIsWork("postgres.exe", port);
							if(xp!=null&&xp!= -1)
							{
								if(xp.intValue() == info.pid.intValue()) {
									stopDatabase(pgsqlHome, databaseDir, slashUI);
								}
							}
						}
						catch(Exception e)
						{}
					}
					else
					{
						// Without a usable pid file, the port comes from postgresql.conf (5432 if
						// it has none). The server is stopped whenever a postgres.exe holds that
						// port.
						port = getPort(fx);
						try
						{
							Integer xp =  checkIsWork("postgres.exe", port);
							if(xp!=null&&xp!= -1)
							{
								stopDatabase(pgsqlHome, databaseDir, slashUI);
							}
						}
						catch(Exception e)
						{}
					}
					//如果还有占用文件
					fx = new File(databaseDir, "postmaster.pid");
					// A postmaster.pid still present after those checks means a server may still
					// hold the directory, so pg_ctl stop is tried once more before deleting.
					if(fx.exists()&&fx.isFile()) {
						stopDatabase(pgsqlHome, databaseDir, slashUI);
					}
					
				}
				// Deletes the old data directory and echoes each removed path to the splash UI, so
				// a long delete still shows progress.
				FileOptionUtil.deleteFolderOrFile(databaseDir, false, new FileOptionHandler()
				{
					@Override
					public void onSuccess(FileOptionHandler.FileOption op,
							String msg)
					{
						if(slashUI!=null)
						{
							slashUI.setprocessMessage("删除文件:"+msg);
						}
					}
				});
			}
			// The progress percentage and the message label are shared by this thread, the stdout
			// loop below and the two helper threads, which is why they sit in atomic holders.
			final AtomicInteger intTeger= new  AtomicInteger(0);
			final AtomicReference<String> installMessge = new AtomicReference<String>();
			installMessge.set("正在初始化数据库...");
			if(slashUI!=null)
				slashUI.setprocessMessage(installMessge.get()+" 已完成: "+intTeger.get()+"%");
			//初始化数据库
			String password = RandomStringGenerator.getDefaultInstance().getNewString(8);
			//这时数据库密码将从文件中读取
			File fx = new File(pgsqlHome, "xvp.txt");
			// The random 8-character password is written to xvp.txt so that initdb can read it
			// through --pwfile. The finally block below deletes that file whatever the outcome.
			FileOutputStream fxout = new FileOutputStream(fx);
			fxout.write(password.getBytes("UTF-8"));
			fxout.close();
			HashMap<Integer,Integer> ports  = null;
			try
			{
				fx = new File(pgsqlHome, "xvp.txt");
				//initdb.exe -D <数据目录> -E UTF-8 -A md5 -U postgres --pwfile=<密码文件>
				StringBuilder commandBuilder  = new StringBuilder(255).append(pgsqlHome.getAbsolutePath())
						.append(File.separator);
				commandBuilder.append("bin")
							.append(File.separator)
							.append("initdb.exe")
							.append(" -D ").append(databaseDir.getAbsolutePath());
				// -E UTF-8 sets the cluster encoding and -A md5 selects password authentication,
				// so clients must use the postgres password that is later stored for the
				// application.
				commandBuilder.append(" -E UTF-8 -A md5");
				commandBuilder.append(" -U postgres --pwfile=").append(fx.getAbsolutePath());
				// pathx1 and pathx2 are the absolute bin and data paths that initdb echoes in its
				// closing hint. The stdout parser looks for them to recognise success.
				final String pathx1 = new File(pgsqlHome,"bin").getAbsolutePath();
				final String pathx2 = databaseDir.getAbsolutePath();
				String exeInstallcmd = commandBuilder.toString();
				boolean success = false;
				StringBuilder errorMsgx = new StringBuilder();
				// The loop body runs with attpm equal to 1, and an exception thrown in that pass
				// is rethrown to the caller.
				for(int attpm=1;attpm<2;attpm++)
				{
					try
					{
						// errorMsgx is reset at the start of the pass. errorMsg is a final alias
						// of it so that the stderr thread can append to it.
						if(attpm==1)
							errorMsgx = new StringBuilder();
						final StringBuilder errorMsg = errorMsgx;
						Process pro = Runtime.getRuntime().exec(exeInstallcmd);
						// The stderr reader releases this latch when its stream ends. Waiting on
						// it below therefore makes sure every error line has been collected before
						// success is judged.
						final CountDownLatch cl = new CountDownLatch(1);
						//错误流丢失进度
						final BufferedReader errorin = new BufferedReader(new InputStreamReader(pro.getErrorStream()));
						final AtomicBoolean finish = new AtomicBoolean(false);
						//处理错误流
						new Thread(new Runnable()
						{
							// Lines containing either ignore marker are echoed to stderr but are
							// not added to errorMsg, so they never turn a good initialisation into
							// a failure.
							private String ignore1="Chinese (Simplified)_China.936";
							private String ignore2 = "could not find suitable text search configuration for locale";
							@Override
							public void run()
							{
								try
								{

									String line;
									while((line=errorin.readLine())!=null)
									{ 
									    line=line.trim();
									    if(line.length()>0)
									    {
									    	if(line.indexOf(ignore1)!=-1||line.indexOf(ignore2)!=-1)
									    	{
									    		System.err.println("init db error(ignore): "+line);
									    	}
									    	else
									    	{
									    		errorMsg.append(line);
									    		System.err.println("init db error: "+line);
									    	}
									    }
									}
									
								}
								catch(Exception e)
								{
									errorMsg.append(e.getMessage());
								}
								finally
								{
									// Counting down in finally releases the waiting main thread
									// even when reading fails. Setting finish also stops the
									// progress ticker.
									cl.countDown();
								    finish.set(true);	
									try
									{
										errorin.close();
									}
									catch(IOException e)
									{}
								}
							}
						}).start();
						//通知UI进度
						new Thread(new Runnable()
						{
							@Override
							public void run()
							{
								try
								{
									// Adds one percent per second for at most 99 seconds and stops
									// early once finish is set. Stdout lines below add further
									// steps, and the shown value is capped at 100. Example: 30
									// seconds plus 20 output lines shows 50%.
									for(int i=0;i<99;i++)
									{
										//如果初始化已经结束则终止
										if(finish.get())
											break;
										//让进度每秒都慢慢增加
										intTeger.incrementAndGet();
										if(slashUI!=null)
										{
											int v = intTeger.get();
										    if(v>100) v = 100;
										    slashUI.setprocessMessage(installMessge.get()+" 已完成: "+v+"%");
										}
										//等待1秒
										Thread.sleep(1000);
									}
									
								}
								catch(Exception e)
								{
									
								}
							}
						}).start();
						// initdb's stdout is read on this thread until the process closes it,
						// while stderr is drained in parallel, so neither pipe can fill up and
						// stall the child.
						BufferedReader in = new BufferedReader(new InputStreamReader(pro.getInputStream()));
						String line;
						while ((line = in.readLine()) != null)
						{
							line = line.trim();
							if (line.length() == 0)
								continue;
							System.out.println("init db msg: "+line);
							//从这里判断数据库是否已经初始化成功
							if(line.indexOf(pathx1)!=-1)
							{
								// First hint form: the line contains the bin path and ' -D ', one
								// of postmaster, postgres or pg_ctl appears before ' -D ', and the
								// data path also appears. Example: '<bin>\pg_ctl -D <data> -l
								// logfile start' matches.
								int a1;
								if((a1=line.indexOf(" -D "))!=-1)
								{
									int a2 = line.indexOf("postmaster");
									int a3 = line.indexOf("postgres");
									int a4 = line.indexOf("pg_ctl");
									if(((a2!= -1&&a2<a1)||(a3!= -1&&a3<a1)||(a4!=-1&&a4<a1))&&line.indexOf(pathx2)!=-1)
									{
										success = true;
										finish.set(true);	
										//让这个任务停下
										intTeger.set(100);
										installMessge.set("初始化数据库成功");
									}
								}
							}
							else
							{
								//另一种提示格式：pg_ctl -D data -l logfile start
								int z = line.indexOf("_ctl");
								// Second hint form, with relative paths: '_ctl', 'data', ' -l '
								// and ' start' must appear in that order. Example: 'pg_ctl -D data
								// -l logfile start' gives 2 < 10 < 14 < 25, so success is set.
								if(z!=-1)
								{
									int a2 = line.indexOf("data");
									if(a2!=-1)
									{
										int a3 = line.indexOf(" -l ");
										int a4 = line.indexOf(" start");
										if(a3!=-1&&a4!=-1&&z<a2&&a2<a3&&a3<a4)
										{
											success = true;
											finish.set(true);	
											//让这个任务停下
											intTeger.set(100);
											installMessge.set("初始化数据库成功");
										}
									}
								}
							}
							// A line naming both template databases switches the label to the
							// formatting stage, unless success has already been seen.
							if(!success&&line.indexOf("template1")!=-1&&line.indexOf("template0")!=-1)
							{
								installMessge.set("正在格式化数据库...");
							}
							if(slashUI!=null)
							{
								// Each non-empty stdout line moves progress up by one, capped at
								// 100 for display.
								int v =intTeger.incrementAndGet();
								if(v>100) v = 100;
								slashUI.setprocessMessage(installMessge.get()+" 已完成: "+v+"%");
							}
							
						}
						//等待错误流读取完毕
						cl.await();
						// finish is set again after the stderr reader ends, so the progress ticker
						// also stops when no success hint was found.
						finish.set(true);	
						try
						{
							in.close();
						}
						catch(IOException e)
						{
							
						}
						
					}
					catch(Exception ex)
					{
						ex.printStackTrace();
						if(attpm==1)
							throw ex;
					}
					//如果现在成功则中断循环，否则安装补丁后等待2秒钟
					if(success||attpm!=0||errorMsgx.length()!=0)
					{
						// With attpm at 1 this condition holds, so the loop ends here after its
						// single pass.
						break;
					}
					String vc2010FileName;
					if(OSUtil.isOS32())
						vc2010FileName = "vcredist_x86.exe";
					else
						vc2010FileName = "vcredist_x64.exe";
					File vc2010 =new File(PathFinder.findHomeDir(), "installation/"+vc2010FileName);
					//安装包不存在则放弃
					if(!vc2010.exists()||!vc2010.isFile())
						break;
					Process proinstal2020 = Runtime.getRuntime().exec(vc2010.getAbsolutePath());
					proinstal2020.waitFor();
					Thread.sleep(2000);

				}
				// Without a recognised success hint the initialisation counts as failed, even when
				// stderr stayed empty. Any collected stderr text is appended to both the UI
				// message and the exception.
				if(!success)
				{
					if(slashUI!=null)
						slashUI.setprocessMessage("初始化数据库失败!"+(errorMsgx.length()>0?("信息:"+errorMsgx):""));
					throw new Exception("初始化数据库失败!"+(errorMsgx.length()>0?("信息:"+errorMsgx):""));
				}
				if(slashUI!=null)
					slashUI.setprocessMessage("初始化数据库成功!正在查找数据库启动可用端口...");
				//查找数据库启动端口
				ports  =  findPorts();
				// Picks the first port from 5536 upward that netstat does not list. Example: with
				// 5536 and 5537 in use, lp becomes 5538. If every port up to 65534 is listed, the
				// loop stops with lp at 65535.
				int lp = 5536;
				while(lp<65535)
				{
					if(!ports.containsKey(lp))
						break;
					lp++;
				}
				//查找完毕，修改数据库配置
				if(slashUI!=null)
					slashUI.setprocessMessage("使用端口:"+lp+"进行数据库侦听,正在重写配置...");
				// The whole config is read into memory before being overwritten, because the same
				// file is both the input and the output.
				File postgresqlFile = new File(databaseDir, "postgresql.conf");
				BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(postgresqlFile), "UTF-8"));
				StringWriter sw  = new StringWriter((int)postgresqlFile.length());
				PrintWriter brw = new PrintWriter(sw);
				String xbr;
				// x makes sure that only the first port line, commented or not, is replaced; any
				// later port lines are copied unchanged.
				boolean x = false;
				// gxfg walks the logging section in order: the section header, then
				// log_destination, logging_collector, log_directory and log_filename. Each step
				// matches only after the previous one, so a missing or reordered entry leaves the
				// later ones commented out.
				int gxfg = 0;
				while((xbr =br.readLine())!=null)
				{
					if(!x&&(xbr.startsWith("#port =")||xbr.startsWith("port =")))
					{
						brw.println("port = "+lp+"\t\t\t\t# (change requires restart)");
						x=true;
					}
					else if(gxfg==0&&xbr.startsWith("# - Where to Log -"))
					{
						gxfg++;
					}
					else if(gxfg==1&&xbr.startsWith("#log_destination = 'stderr'"))
					{
						gxfg++;
						// Dropping the first character of the trimmed line removes the leading
						// '#'. Example: "#log_destination = 'stderr'" becomes "log_destination =
						// 'stderr'".
						brw.println(xbr.trim().substring(1));
					}
					else if(gxfg==2&&xbr.startsWith("#logging_collector = off\t\t# Enable capturing of stderr and csvlog"))
					{
						gxfg++;
						// The logging_collector line must match exactly, tabs included, before it
						// is switched on.
						brw.println("logging_collector = on\t\t# Enable capturing of stderr and csvlog");
					}
					else if(gxfg==3&&xbr.startsWith("#log_directory ="))
					{
						gxfg++;
						brw.println(xbr.trim().substring(1));
					}
					else if(gxfg==4&&xbr.startsWith("#log_filename ="))
					{
						gxfg++;
						brw.println(xbr.trim().substring(1));
					}
					else {
						brw.println(xbr);
					}
				}
				br.close();
				// The file is written back as UTF-8, the same charset it was read with.
				FileOutputStream out = new FileOutputStream(postgresqlFile);
				out.write(sw.getBuffer().toString().getBytes("UTF-8"));
				out.close();
				//先取消服务
				unregisterService(pgsqlHome, databaseDir, slashUI,String.valueOf(lp));
				if(slashUI!=null)
					slashUI.setprocessMessage("正在启动数据库...");
				// startDatabase either returns true or throws, so a failed start leaves this
				// method with an exception.
				isStart = startDatabase(pgsqlHome, databaseDir, slashUI,lp);
				if(isStart)
				{
					if(slashUI!=null)
						slashUI.setprocessMessage("数据库已成功启动。正在注册系统启动服务");
					//注册服务
					try
					{
						// Service registration is optional. A failure or an exception only logs a
						// warning, and the missing regster.d makes later runs try again.
						boolean ok = registerService(pgsqlHome, databaseDir, slashUI,String.valueOf(lp));
						if(ok)
						{
							File ff = new File(databaseDir, "regster.d");
				    		FileOutputStream out1 = new FileOutputStream(ff);
				    		try
				    		{
				    			out1.write("success".getBytes("UTF-8"));
				    		}
				    		finally
				    		{
				    			out1.close();
				    		}
						}
					}
					catch(Exception ex)
					{
						ServiceLog.getLog().warn("无法注册服务...");
					}
					// The encrypted settings go to conf/db.conf, and only the encrypted password
					// value is written into installation.d. That file both marks initialisation as
					// done and lets later runs recover the password.
					Properties  p = createDbConf("127.0.0.1", String.valueOf(lp), "postgres", password, "postgres", "1");
					String keyPassword = p.getProperty("p");
					File f = new File(PathFinder.findLocalDir(),"conf");
					if(!f.exists())
						f.mkdirs();
					FileOutputStream dbconfigout = new FileOutputStream(new File(f,"db.conf"));
					p.store(dbconfigout, "");
					dbconfigout.close();
					FileOutputStream datout = new FileOutputStream(dbInitedFile);
					datout.write(keyPassword.getBytes("UTF-8"));
					datout.close();
					if(slashUI!=null)
						slashUI.setprocessMessage("数据库配置完成");
					// Returns the plain-text settings so the caller can connect without decrypting
					// anything.
					return createNoEncriptDbconf("127.0.0.1", String.valueOf(lp), "postgres", password, "postgres", "1");
				}
			}
			finally
			{
				//删除临时文件
				fx.delete();
			}
			
		}
		//这里数据库已经初始化过了
		int port = getPort(new File(databaseDir,"postgresql.conf"));
		// Reached on every run after the first. The server is stopped, a leftover postmaster.pid
		// is deleted, and the server is started again on the port read from postgresql.conf.
		if(!isStart)
		{
			//重新开启
			stopDatabase(pgsqlHome, databaseDir, slashUI);
			File fx = new File(databaseDir, "postmaster.pid");
			//如果还有占用文件
			if(fx.exists()&&fx.isFile())
				fx.delete();
			if(slashUI!=null)
				slashUI.setprocessMessage("正在启动数据库...");
			 isStart = startDatabase(pgsqlHome, databaseDir, slashUI,port);//重新开启
			 if(!isStart)
				 throw new Exception("无法启动数据库!");
			if(slashUI!=null)
				slashUI.setprocessMessage("数据库已成功启动。");
		}
		//测试是否注册了服务进程
		File ff = new File(databaseDir, "regster.d");
		if(!ff.exists()||!ff.isFile())
		{
			if(slashUI!=null)
				slashUI.setprocessMessage("正在尝试注册数据库服务...");
			try
			{
				unregisterService(pgsqlHome, databaseDir, slashUI,String.valueOf(port));
				boolean ok = registerService(pgsqlHome, databaseDir, slashUI,String.valueOf(port));
				if(ok)
				{
					FileOutputStream out1 = new FileOutputStream(ff);
					try
					{
						out1.write("success".getBytes("UTF-8"));
					}
					finally
					{
						out1.close();
					}
					if(slashUI!=null)
						slashUI.setprocessMessage("注册数据库服务成功");
				}
			}
			catch(Exception ex)
			{
			}
		}
		//检测当前数据库参数是否与配置相同
		Properties dbconf= new Properties();
		// An absent db.conf leaves dbconf empty, so the comparison below always rewrites it.
		File dbConfFile = new File(PathFinder.findLocalDir(),"conf/db.conf");
		if(dbConfFile.exists()&&dbConfFile.isFile())
		{
			FileInputStream in = new FileInputStream(dbConfFile);
			dbconf.load(in);
			in.close();
		}
		// The first line of installation.d is the encrypted password stored at first run. It is
		// decrypted with the KEY_NAME_DB key from the service key manager, so that key must be the
		// same one used when the file was written.
		BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(dbInitedFile), "UTF-8"));
		Key key = ServiceUtil.getServiceContext().getKeyManager().getKey("KEY_NAME_DB");
		String password  = CryptoUtil.decrypt(br.readLine(), "UTF-8", key, key.getAlgorithm());
		br.close();
	
		Properties p = createDbConf("127.0.0.1", String.valueOf(port), "postgres", password, "postgres", "1");
		// db.conf is rewritten only when its stored properties differ from the freshly built ones,
		// for example after the port in postgresql.conf has been edited by hand.
		if(!dbconf.equals(p))
		{
			FileOutputStream dbconfigout = new FileOutputStream(dbConfFile);
			p.store(dbconfigout, "");
			dbconfigout.close();
		}
		return createNoEncriptDbconf("127.0.0.1", String.valueOf(port), "postgres", password, "postgres", "1");
	}
	/**
	 * Values parsed from postmaster.pid. Any field stays null when its line is missing, and pid or
	 * port also stay null when their line is not a number.
	 */
	static class PidInfo
	{
		private Integer pid;
		private Integer port;
		String host;
		
	}
	private static PidInfo getPidInfo(File databaseDir) throws IOException
	{
		
		File fx = new File(databaseDir, "postmaster.pid");
		if(fx.exists()&&fx.isFile())
		{
			PidInfo ino = new PidInfo();
			BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(fx),"UTF-8"));
			try
			{
				String xbr;
				int i = 0;
				while((xbr=br.readLine())!=null)
				{
					// The counter advances before blank lines are skipped, so positions follow the
					// physical lines of the file.
					i++;
					xbr = xbr.trim();
					if(xbr.length()==0)
						continue;
					//第1行
					if(i==1)
					{
						try
						{
							ino.pid = new Integer(xbr);
						}
						catch(NumberFormatException e)
						{}
					}
					//第4行
					else if(i==4)
					{
						try
						{
							ino.port = new Integer(xbr);
						}
						catch(NumberFormatException e)
						{}
					}
					//第6行
					else if(i==6)
					{
						ino.host = xbr;
					}
				}
				return ino;
			}
			finally
			{
				br.close();
			}
		}
		return null;
	}

	/**
	 * Plain-text settings under the keys host, port, user, pwd, dbname and locbd, with each value
	 * stored as given.
	 */
	public static Properties createNoEncriptDbconf(String host, String port,String userName, String password,
			String dbName, String locbd)
	{
		Properties p = new Properties();
		p.put("host", host);
		p.put("port", port);
		p.put("user", userName);
		p.put("pwd", password);
		p.put("dbname", dbName);
		p.put("locbd", locbd);
		return p;
	}
	/**
	 * The same settings under the short keys h, t, u, p, d and l, each encrypted with the
	 * KEY_NAME_DB key and that key's algorithm, plus the marker z=true. The p entry is what the
	 * first-run path writes into installation.d.
	 */
	public static Properties createDbConf(String host, String port,
			String userName, String password, String dbName,String locbd) throws ClassNotFoundException,
			IOException, InvalidKeyException, ShortBufferException,
			IllegalBlockSizeException, BadPaddingException,
			NoSuchAlgorithmException, NoSuchPaddingException
	{
			Properties p = new Properties();
			Key key = ServiceUtil.getServiceContext().getKeyManager().getKey("KEY_NAME_DB");
			p.put("z","true");
			p.put("h", CryptoUtil.encrypt(host.getBytes("UTF-8"), key, key.getAlgorithm()));
			p.put("t", CryptoUtil.encrypt(port.getBytes("UTF-8"), key, key.getAlgorithm()));
			p.put("u", CryptoUtil.encrypt(userName.getBytes("UTF-8"), key, key.getAlgorithm()));
			p.put("p", CryptoUtil.encrypt(password.getBytes("UTF-8"), key, key.getAlgorithm()));
			p.put("d", CryptoUtil.encrypt(dbName.getBytes("UTF-8"), key, key.getAlgorithm()));
			p.put("l", CryptoUtil.encrypt(locbd.getBytes("UTF-8"), key, key.getAlgorithm()));
			return p;
	}
	/**
	 * Returns the port from the first trimmed line that starts with 'port =' or '#port =', so a
	 * commented default also counts. A trailing comment is cut off before parsing. Example: 'port
	 * = 5538\t# (change requires restart)' gives 5538. With no such line it returns 5432, and a
	 * non-numeric value throws NumberFormatException.
	 */
	private static int getPort(File postgresqlFile) throws IOException
	{
		BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(postgresqlFile), "UTF-8"));
		try
		{
			String xbr;
			while((xbr =br.readLine())!=null)
			{
				xbr = xbr.trim();
				if(xbr.startsWith("port =")||xbr.startsWith("#port ="))
				{
					//获取端口
					String v ;
					 if(xbr.startsWith("port ="))
					 {
						 v  = xbr.substring("port =".length());
					 }
					 else
					 {
						 v  = xbr.substring("#port =".length());
					 }
					 int hx = v.indexOf('#');
					 //去除结尾的注释
					 if(hx!=-1)
						 v = v.substring(0,hx);
					//去掉前后空格
					 v = v.trim();
					 return Integer.parseInt(v);
				}
			}
			//如果没有端口定义
			return 5432;//返回默认端口
		}
		finally
		{
			br.close();
		}
	}
	/**
	 * 
	 * <b>函数名称:</b>stopDatabase<br/>
	 * <b>函数描述:</b>停止数据库<br/>
	 *
	 * @param pgsqlHome
	 * @param databaseDir
	 * @param slashUI
	 * @throws IOException
	 */
	public static void stopDatabase(File pgsqlHome,File databaseDir,ProcessMessageUI slashUI) throws IOException
	{
		if(slashUI!=null)
			slashUI.setprocessMessage("正在停止数据库...");
		// Builds 'pg_ctl -D "<data>" stop' from the bundle's bin directory. Each output line, read
		// as GBK, is echoed to the UI until the process closes stdout.
		StringBuilder commandBuilder  = new StringBuilder(255).append(pgsqlHome.getAbsolutePath())
				.append(File.separator);
		commandBuilder.append("bin")
					.append(File.separator)
					.append("pg_ctl")
					.append(" -D \"").append(databaseDir.getAbsolutePath()).append('\"');
		commandBuilder.append(" stop");
		Process pro = Runtime.getRuntime().exec(commandBuilder.toString());
		BufferedReader in = new BufferedReader(new InputStreamReader(pro.getInputStream(),"GBK"));
		String line;
		while ((line = in.readLine()) != null)
		{
			line = line.trim();
			if(slashUI!=null)
				slashUI.setprocessMessage(line);
		}
		if(slashUI!=null)
			slashUI.setprocessMessage("数据库已停止");
		// The exit code is never read; the stop counts as done as soon as stdout closes.
		pro.destroy();
	}
	/**
	 * 
	 * <b>函数名称:</b>unregisterService<br/>
	 * <b>函数描述:</b>移除数据库服务注册<br/>
	 *
	 * @param pgsqlHome
	 * @param databaseDir
	 * @param slashUI
	 * @param port 
	 * @throws IOException
	 * @throws InterruptedException 
	 */
	static void unregisterService(File pgsqlHome,File databaseDir,ProcessMessageUI slashUI,String port) throws IOException, InterruptedException
	{
		// The service name is carparkdb_ followed by the port, so unregistering needs the same
		// port string that was used when registering. Output is only echoed to the UI, and nothing
		// is reported back to the caller.
		StringBuilder commandBuilder  = new StringBuilder(255).append(pgsqlHome.getAbsolutePath())
				.append(File.separator);
		commandBuilder.append("bin")
					.append(File.separator)
					.append("pg_ctl")
					;
		commandBuilder.append(" unregister -N carparkdb_"+port);
		Process pro = Runtime.getRuntime().exec(commandBuilder.toString());
		BufferedReader in = new BufferedReader(new InputStreamReader(pro.getInputStream(),"GBK"));
		String line;
		while ((line = in.readLine()) != null)
		{
			line = line.trim();
			if(slashUI!=null)
				slashUI.setprocessMessage(line);
		}
		try
		{
			in.close();
		}
		catch(IOException e)
		{}
		pro.destroy();
	}
	/**
	 * 
	 * <b>函数名称:</b>registerService<br/>
	 * <b>函数描述:</b>注册数据库服务<br/>
	 *
	 * @param pgsqlHome
	 * @param databaseDir
	 * @param slashUI
	 * @param port 
	 * @return
	 * @throws IOException
	 * @throws InterruptedException 
	 */
	public static boolean registerService(File pgsqlHome,File databaseDir,ProcessMessageUI slashUI,String port) throws IOException, InterruptedException
	{
		// Registers a service named carparkdb_<port> for the data directory. A helper thread
		// gathers stderr lines while stdout is echoed here, and success means no stderr text was
		// collected.
		StringBuilder commandBuilder  = new StringBuilder(255).append(pgsqlHome.getAbsolutePath())
				.append(File.separator);
		commandBuilder.append("bin")
					.append(File.separator)
					.append("pg_ctl")
					;
		commandBuilder.append(" register -N carparkdb_"+port);
		commandBuilder.append(" -D \"").append(databaseDir.getAbsolutePath()).append('\"');
		Process pro = Runtime.getRuntime().exec(commandBuilder.toString());
		final StringBuilder errorMsg = new StringBuilder();
		//错误流丢失进度
		final BufferedReader errorin = new BufferedReader(new InputStreamReader(pro.getErrorStream(),"GBK"));
		//创建子线程
		Thread t = new Thread(new Runnable()
		{
			
			@Override
			public void run()
			{
				try
				{
					
					String line;
					
					while((line=errorin.readLine())!=null)
					{ 
					    line=line.trim();
					    if(line.length()>0)
					    	errorMsg.append(line).append('\n');
					}
				}
				catch(Exception e)
				{
					if(!(e instanceof InterruptedException))
						errorMsg.append(e.getMessage());
				}
				finally
				{
				    try
					{
						errorin.close();
					}
					catch(IOException e)
					{}
				}
			}
		});
		t.start();
		BufferedReader in = new BufferedReader(new InputStreamReader(pro.getInputStream(),"GBK"));
		String line;
		while ((line = in.readLine()) != null)
		{
			line = line.trim();
			if(slashUI!=null)
				slashUI.setprocessMessage(line);
		}
		try
		{
			in.close();
		}
		catch(IOException e)
		{}
		//发现错误停下来2秒钟
		if(errorMsg.length()!=0)
		{
			// On error the message stays on screen for 2 seconds before the method continues.
			if(slashUI!=null)
				slashUI.setprocessMessage("注册数据库服务失败!错误信息:"+errorMsg);
			Thread.sleep(2000);
		}
		// A stderr reader that is still blocked or waiting at this point is interrupted before the
		// process is destroyed.
		Thread.State state = t.getState();
		if(state==Thread.State.BLOCKED||state==Thread.State.WAITING||state==Thread.State.TIMED_WAITING){
			t.interrupt();
		}
		pro.destroy();
		if(errorMsg.length()>0)
		{
			ServiceLog.getLog().warn("无法注册服务："+errorMsg);
		}
		if(errorMsg.length()==0)
			return true;
		else
			return false;
	}
	/**
	 * 
	 * <b>函数名称:</b>startDatabase<br/>
	 * <b>函数描述:</b>启动数据库<br/>
	 *
	 * @param pgsqlHome
	 * @param databaseDir
	 * @param slashUI
	 * @param port 
	 * @throws IOException
	 * @throws InterruptedException 
	 */
	public static boolean startDatabase(File pgsqlHome,File databaseDir,ProcessMessageUI slashUI, int port) throws IOException, InterruptedException
	{
		// Each listed subdirectory of the data directory that is missing is created before pg_ctl
		// runs. Existing ones are left untouched.
		String[] dis = new String[]{"base"
				,"global"
				,"pg_clog"
				,"pg_log"
				,"pg_multixact"
				,"pg_notify"
				,"pg_serial"
				,"pg_snapshots"
				,"pg_stat"
				,"pg_stat_tmp"
				,"pg_subtrans"
				,"pg_tblspc"
				,"pg_twophase"
			    ,"pg_xlog"
				};
		for(String dir:dis)
		{
			File file = new File(databaseDir,dir);
			if(!file.exists())
				file.mkdirs();
		}
		StringBuilder commandBuilder  = new StringBuilder(255).append(pgsqlHome.getAbsolutePath())
				.append(File.separator);
		commandBuilder.append("bin")
					.append(File.separator)
					.append("pg_ctl")
					.append(" -D \"").append(databaseDir.getAbsolutePath()).append('\"');
		commandBuilder.append(" start");
		// Launches pg_ctl start and drains both of its output streams on their own threads, stderr
		// into errorMsg and stdout to the UI, so the polling below can run at the same time.
		Process pro = Runtime.getRuntime().exec(commandBuilder.toString());
		boolean success = false;
		final StringBuilder errorMsg = new StringBuilder();
		// The latch counts the two reader threads. Awaiting it only guarantees that both have
		// begun, not that any output has been read.
		final CountDownLatch cl = new CountDownLatch(2);
		//错误流丢失进度
		final BufferedReader errorin = new BufferedReader(new InputStreamReader(pro.getErrorStream(),"GBK"));
		//创建子线程
		Thread t =new Thread(new Runnable()
		{
			
			@Override
			public void run()
			{
				try
				{
					cl.countDown();//启动日志收集线程
					String line;
					
					while((line=errorin.readLine())!=null)
					{ 
					    line=line.trim();
					    if(line.length()>0)
					    	errorMsg.append(line).append('\n');
					}
				}
				catch(Exception e)
				{
					if(!(e instanceof InterruptedException))
						errorMsg.append(e.getMessage());
				}
				finally
				{
				    try
					{
						errorin.close();
					}
					catch(IOException e)
					{}
				}
			}
		});
		t.start();
		final BufferedReader in = new BufferedReader(new InputStreamReader(pro.getInputStream(),"GBK"));
		//创建子线程
		Thread t1 =new Thread(new Runnable()
		{
			
			@Override
			public void run()
			{
				try
				{
					cl.countDown();//启动日志收集线程
					String line;
					while ((line = in.readLine()) != null)
					{
						line = line.trim();
						if(slashUI!=null)
							slashUI.setprocessMessage(line);
					}
				}
				catch(Exception e)
				{
					if(!(e instanceof InterruptedException))
						errorMsg.append(e.getMessage());
				}
				finally
				{
					try
					{
						in.close();
					}
					catch(IOException e)
					{}
				}
			}
		});
		t1.start();
		//等待日志收集器启动
		cl.await();
		int attempt = 0;
		// Polls up to 50 times with 200 ms pauses, roughly ten seconds plus probe time. It
		// succeeds when the port owner cannot be named by tasklist (-1, after a further 2 s wait),
		// when postmaster.pid has no PID, or when that PID equals the port owner's. A null result
		// means the port is still free, so polling continues. checkIsWork throws if another
		// program holds the port.
		while(attempt<50)
		{
			Integer pid = checkIsWork("postgres.exe", port);
			if(pid!=null)
			{
				if(pid.intValue() == -1)
				{
					//睡眠2秒钟
					Thread.sleep(2000);
					success = true;
					//如果进程被其它程序占用呢？
					break;
				}
				else
				{
					PidInfo info = getPidInfo(databaseDir);
					if(info!=null)
					{
						if(info.pid==null)
						{
							//PID没有返回，可能安全软件进行了修改
							success = true;
							break;
						}
						//判断进程ID是否相同
						if(info.pid.intValue() == pid.intValue()) {
							//数据库启动了
							success = true;
							break;
						}
					}
				}
			}
			// Any stderr text ends the polling at once. The stderr reader is interrupted only if
			// it is blocked or waiting.
			if(errorMsg.length()!=0) {
				//终止线程，不在监听异常
				Thread.State state = t.getState();
				if(state==Thread.State.BLOCKED||state==Thread.State.WAITING||state==Thread.State.TIMED_WAITING){
					t.interrupt();
				}
				break;
			}
			else
			{
				//等待200毫秒
				Thread.sleep(200);
				attempt++;
			}
		}
		// Returns true only when success was reached and no stderr text was collected. Every other
		// outcome destroys pg_ctl and throws with the collected errors, so this method never
		// returns false.
		if(success&&errorMsg.length()==0)
		{
			//终止线程，不在监听异常
			Thread.State state = t.getState();
			if(state==Thread.State.BLOCKED||state==Thread.State.WAITING||state==Thread.State.TIMED_WAITING){
				t.interrupt();
			}
			state = t1.getState();
			if(state==Thread.State.BLOCKED||state==Thread.State.WAITING||state==Thread.State.TIMED_WAITING){
				t1.interrupt();
			}
			pro.destroy();
			return success;
		}
		else
		{
			pro.destroy();
			throw new IOException("无法启动数据库! "+(errorMsg.length()>0?("信息:\n"+errorMsg):""));
		}
	}
	/**
	 * 
	 * <b>函数名称:</b>checkIsWork<br/>
	 * <b>函数描述:</b>检测端口是被其它程序占用了<br/>
	 *
	 * @param processName 期望占用端口的进程名
	 * @param port 端口
	 * @return null未被占用，-1未找到占用进程，否则返回进程ID
	 * @throws IOException 端口被其它程序占用
	 */
	public static Integer checkIsWork(String processName, int port) throws IOException
	{
		// Looks up the PID that owns the port in the netstat map. A port with no entry returns
		// null straight away.
		HashMap<Integer, Integer> ports = findPorts();
		Integer pid = ports.get(port);
		if(pid!=null)
		{
			// findstr filters tasklist by the PID digits, which can also match other rows, so each
			// row is checked. Its second token must equal the PID, and its first token is then
			// taken as the image name. Example: 'postgres.exe 3792 Services 0 12,000 K' for PID
			// 3792 gives postgres.exe.
			Process pro = Runtime.getRuntime().exec("cmd /c tasklist | findstr "+pid);
			BufferedReader in = new BufferedReader(new InputStreamReader(pro.getInputStream(),"GBK"));
			String line;
			String _proc = null;
			while ((line = in.readLine()) != null)
			{
				// Once a name is found, the remaining rows are still read so the output is
				// drained, but they are ignored.
				if(_proc!=null) continue;
				StringTokenizer st = new StringTokenizer (line);
				 int i=0;
				 String _xv = null;
				 while(st.hasMoreTokens())
				 {
					 String v=  st.nextToken().trim();
					 if(i==0)
						 _xv = v.trim();
					 else
					 {
						 //发现PID号
						 try
						{
							if(i==1&&_xv!=null)
							{
								if(Integer.parseInt(v.trim()) == pid.intValue())
									_proc = _xv;
							}
						}
						catch(NumberFormatException e)
						{}
					 }
					 i++;
				 }
			}
			try
			{
				in.close();
			}
			catch(IOException e)
			{}
			pro.destroy();
			// No matching row gives -1. A name equal to processName gives the PID. Any other name
			// throws an IOException naming that program so the user can close it. The comparison
			// is case-sensitive.
			if(_proc==null)
				return -1;
			else
			{
				if(_proc.equals(processName))
					return pid;
				throw new IOException("端口:"+port+" 已被程序"+_proc+"占用!\n请先关闭"+_proc+"!");
			}
		}
		else
			return null;
	}
	/**
	 * 
	 * <b>函数名称:</b>findPorts<br/>
	 * <b>函数描述:</b>查找所有正在使用的端口<br/>
	 *
	 * @return 端口与进程ID的对应关系
	 */
	public static HashMap<Integer,Integer> findPorts() throws IOException
	{
		// Builds a map from local port to owning PID by running 'netstat -aon' and splitting each
		// output line into whitespace-separated tokens.
		HashMap<Integer,Integer> ports = new HashMap<Integer,Integer>();
		Process pro = Runtime.getRuntime().exec("netstat -aon");
		BufferedReader in = new BufferedReader(new InputStreamReader(pro.getInputStream(),"GBK"));
		String line;
		Integer port = null;
		Integer pid = null;
		while ((line = in.readLine()) != null)
		{
			 StringTokenizer st = new StringTokenizer (line);
			 int i=0;
			 while(st.hasMoreTokens())
			 {
				 String v=  st.nextToken().trim();
				/**
				  * Active Connections
				  *
				  *  Proto  Local Address          Foreign Address        State           PID
				  *  TCP    127.0.0.1:1032         0.0.0.0:0              LISTENING       3792
				  * 
				  */
				 if(i==1)
				 {
					int h = v.lastIndexOf(':');
					if(h!=-1)
					{
						try
						{
							port = new Integer(v.substring(h+1).trim());
						}
						catch(NumberFormatException e)
						{}
					}
				 }
				 else
				 {
					 //发现PID号
					 try
					{
						// Token 4 is the PID column in TCP rows and is read only after a port has
						// been parsed. Header words and other non-numeric tokens fail to parse and
						// are skipped.
						if(i==4&&port!=null)
							pid = new Integer(v.trim());
					}
					catch(NumberFormatException e)
					{}
				 }
				 i++;
			 }
			 // When a port appears on several rows, the PID from the last row wins.
			 if(port!=null&&pid!=null)
				 ports.put(port, pid);
		}
		try
		{
			in.close();
		}
		catch(IOException e)
		{}
		pro.destroy();
		return ports;
	}
	
	/**
	 * 
	 * <b>函数名称:</b>getWinRegeditKeys<br/>
	 * <b>函数描述:</b>列出注册表项下的子项<br/>
	 *
	 * @param keyPath 例如HKEY_LOCAL_MACHINE
	 * @return 例如：
	 *[HKEY_LOCAL_MACHINE\SOFTWARE\Microsoft\Windows\CurrentVersion\Uninstall\{5D4033D2-0B92-4677-96B8-D9C9E07A94E2}]
	 *[HKEY_LOCAL_MACHINE\SOFTWARE\Microsoft\Windows\CurrentVersion\Uninstall\FastStone Image Viewer]
	 * @throws Exception
	 */
	public static List<String> getWinRegeditKeys(final String keyPath) throws Exception
	{
		// Lists subkeys by running 'REG QUERY <keyPath>' and keeping only stdout lines that begin
		// with keyPath, which drops blank lines and value rows. stderr is collected on a second
		// thread and logged rather than thrown.
		final String cmd = "REG QUERY "+keyPath;
		Process pocess = Runtime.getRuntime().exec(cmd);
		final BufferedReader outin = new BufferedReader(new InputStreamReader(pocess.getInputStream(),"GBK"));
		final BufferedReader errin = new BufferedReader(new InputStreamReader(pocess.getErrorStream(),"GBK"));
		final StringBuffer errInfo = new StringBuffer(64);
		// This is synchronized because the reader thread adds entries from its own thread.
		final List<String> keysList = Collections.synchronizedList(new LinkedList<String>());
		Thread outReader = new Thread(new Runnable()
		{
			
			@Override
			public void run()
			{
				try
				{
				    String s;
				    while((s = outin.readLine())!=null)
				    {
				    	//只取有效的关键字
				    	if(s.startsWith(keyPath))
				    			keysList.add(s);
				    }
				}
				catch(IOException e)
				{
					ServiceLog.getLog().error("Execute cmd: "+cmd+", exception! ",e);
				}
			}
		});
		outReader.start();
		new Thread(new Runnable()
		{
			
			@Override
			public void run()
			{
				try
				{
				    String s;
				    while((s = errin.readLine())!=null)
				    {
				    	s=s.trim();
				    	if(s.length()>0)
				    		errInfo.append(s);
				    }
				}
				catch(IOException e)
				{
					ServiceLog.getLog().error("Execute cmd: "+cmd+", exception! ",e);
				}
			}
		}).start();
		boolean finish =  false;
		try
		{
			// Registry queries are limited to 5 seconds, and the process is destroyed on timeout.
			// The stdout reader thread is joined before the result is returned.
			finish = pocess.waitFor(5, TimeUnit.SECONDS);
		}
		finally
		{
			//终止子进程
			try
			{
				if(!finish)
					pocess.destroy();
			}
			catch(Exception e)
			{}
		}
		// Joining the stdout reader makes the list complete before it is returned. The stderr
		// reader is not waited for.
		outReader.join();
		if(errInfo.length()>0)
			ServiceLog.getLog().error("Execute cmd: "+cmd+"---> "+errInfo);
		//输出数据
		return keysList;
	}
	/**
	 * 
	 * <b>函数名称:</b>getWinRegeditKeyValue<br/>
	 * <b>函数描述:</b>读取注册表项中REG_SZ类型的值<br/>
	 *
	 * @param keyPath 例如HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\{5D4033D2-0B92-4677-96B8-D9C9E07A94E2}
	 * @param keyName 例如DisplayName
	 * @return 值，未找到时为空字符串
	 * @throws Exception
	 */
	public static String getWinRegeditKeyValue(final String keyPath,final String keyName) throws Exception
	{
		// Reads one value with 'REG QUERY <keyPath> /v <keyName>'. Each stdout line containing
		// keyName adds the trimmed text after 'REG_SZ'. Example: '    DisplayName    REG_SZ
		// Microsoft Visual C++ 2015 Redistributable (x64) - 14.0.23026' yields the name after
		// REG_SZ. Other value types are skipped, and with no match the result is an empty string.
		final String cmd = "REG QUERY "+keyPath+" /v "+keyName;
		Process pocess = Runtime.getRuntime().exec(cmd);
		final BufferedReader outin = new BufferedReader(new InputStreamReader(pocess.getInputStream(),"GBK"));
		final BufferedReader errin = new BufferedReader(new InputStreamReader(pocess.getErrorStream(),"GBK"));
		final StringBuffer errInfo = new StringBuffer(64);
		final StringBuffer okInfo = new StringBuffer(64);
		Thread outReader = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
				    String s;
				    while((s = outin.readLine())!=null)
				    {
				    	if(s.contains(keyName))
				    	{
				    		String s1 = "REG_SZ";
				    		int h = s.indexOf(s1);
				    		// h > 0 leaves out a line that starts with REG_SZ, where no value name
				    		// comes before it.
				    		if(h>0)
				    		{
				    			okInfo.append(s.substring(h+s1.length()).trim());
				    		}
				    	}
				    }
				}
				catch(IOException e)
				{
					ServiceLog.getLog().error("Execute cmd: "+cmd+", exception! ",e);
				}
			}
		});
		outReader.start();
		new Thread(new Runnable()
		{
			
			@Override
			public void run()
			{
				try
				{
				    String s;
				    while((s = errin.readLine())!=null)
				    {
				    	s=s.trim();
				    	if(s.length()>0)
				    		errInfo.append(s);
				    }
				}
				catch(IOException e)
				{
					ServiceLog.getLog().error("Execute cmd: "+cmd+", exception! ",e);
				}
			}
		}).start();
		boolean finish =  false;
		try
		{
			// Uses the same 5-second limit and destroy-on-timeout as the subkey listing.
			finish = pocess.waitFor(5, TimeUnit.SECONDS);
		}
		finally
		{
			//终止子进程
			try
			{
				if(!finish)
					pocess.destroy();
			}
			catch(Exception e)
			{}
		}
		// okInfo is read only after the stdout reader has finished appending to it.
		outReader.join();
		if(errInfo.length()>0)
			ServiceLog.getLog().error("Execute cmd: "+cmd+"---> "+errInfo);
		//输出数据
		return okInfo.toString();
	}
	
	
	/**
	 * 
	 * <b>函数名称:</b>isInstallMicrosoftVisualCPlus2010<br/>
	 * <b>函数描述:</b>检测是否安装Microsoft Visual C++ 2010运行库<br/>
	 *
	 * @param X64<br/>
	 * @return <br/>
	 */
	public static boolean isInstallMicrosoftVisualCPlus2010(boolean X64) throws Exception
	{
		/**
		 * 在以下注册表项的{XXX}子项中查找DisplayName：
		 * HKEY_LOCAL_MACHINE\SOFTWARE\Microsoft\Windows\CurrentVersion\Uninstall
		 * HKEY_LOCAL_MACHINE\SOFTWARE\Wow6432Node\Microsoft\Windows\CurrentVersion\Uninstall
		 * 例如：
		 * Microsoft Visual C++ 2010  X86 Redistributable - 10.0.40219
		 * Microsoft Visual C++ 2010  x64 Redistributable - 10.0.40219
		 */
		List<String> list = getWinRegeditKeys("HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall");
		// Matches DisplayNames case-insensitively. The lowercased name must start with 'microsoft
		// visual c++ 2010', contain the bitness tag and contain 'redistributable'. Example:
		// 'Microsoft Visual C++ 2010  x64 Redistributable - 10.0.40219' passes for X64.
		String t = X64?"x64":"x86";
		String t1 = "redistributable";
		for(String s:list)
		{
			// Every listed entry begins with the HKEY path, never with '{', so this test keeps
			// exactly the subkeys whose names end in '}'.
			if(!s.startsWith("{")&&!s.endsWith("}"))
				continue;
			// Each candidate starts one REG QUERY child process, so the check takes longer as more
			// programs are installed.
			String z = getWinRegeditKeyValue(s,"DisplayName").toLowerCase();
			//Microsoft Visual C++ 2013 X64 Redistributable - 12.0.40664
			//Microsoft Visual C++ 2013 X64 Additional Runtime - 12.0.40664
			//Microsoft Visual C++ 2013 X64 HRM - 12.0.40661
			if(!z.startsWith("microsoft visual c++ 2010"))
				continue;
			if(!z.contains(t))
				continue;
			if(z.contains(t1))
				return true;
		}
		// On 64-bit Windows the WOW6432Node hive is searched too. If listing that hive fails the
		// answer is false, while a failure in the first listing propagates to the caller.
		if(!OSUtil.isOS32())
		{
			try
			{
				list = getWinRegeditKeys("HKEY_LOCAL_MACHINE\\SOFTWARE\\WOW6432Node\\Microsoft\\Windows\\CurrentVersion\\Uninstall");
			}
			catch(Exception ex)
			{
				return false;
			}
			for(String s:list)
			{
				if(!s.startsWith("{")&&!s.endsWith("}"))
					continue;
				String z = getWinRegeditKeyValue(s,"DisplayName").toLowerCase();
				if(!z.startsWith("microsoft visual c++ 2010"))
					continue;
				if(!z.contains(t))
					continue;
				if(z.contains(t1))
					return true;
			}
			return false;
		}
		else
		{
			return false;
		}
	}
	/**
	 * 
	 * <b>函数名称:</b>isInstallMicrosoftVisualCPlus2013<br/>
	 * <b>函数描述:</b>检测是否安装Microsoft Visual C++ 2013运行库<br/>
	 *
	 * @param X64
	 * @return <br/>
	 */
	public static boolean isInstallMicrosoftVisualCPlus2013(boolean X64) throws Exception
	{
		/**
		 * DisplayName例如：
		 * Microsoft Visual C++ 2013 X64 Redistributable - 12.0.40664
		 */
		List<String> list = getWinRegeditKeys("HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall");
		// Same matching as the 2010 check with the '2013' prefix. The sample names above show why
		// 'redistributable' is required: the Additional Runtime and HRM entries share the prefix.
		String t = X64?"x64":"x86";
		String t1 = "redistributable";
		for(String s:list)
		{
			if(!s.startsWith("{")&&!s.endsWith("}"))
				continue;
			String z = getWinRegeditKeyValue(s,"DisplayName").toLowerCase();
			//Microsoft Visual C++ 2013 X64 Redistributable - 12.0.40664
			//Microsoft Visual C++ 2013 X64 Additional Runtime - 12.0.40664
			//Microsoft Visual C++ 2013 X64 HRM - 12.0.40661
			if(!z.startsWith("microsoft visual c++ 2013"))
				continue;
			if(!z.contains(t))
				continue;
			if(z.contains(t1))
				return true;
		}
		// The second hive is searched the same way on 64-bit systems.
		if(!OSUtil.isOS32())
		{
			try
			{
				list = getWinRegeditKeys("HKEY_LOCAL_MACHINE\\SOFTWARE\\WOW6432Node\\Microsoft\\Windows\\CurrentVersion\\Uninstall");
			}
			catch(Exception ex)
			{
				return false;
			}
			for(String s:list)
			{
				if(!s.startsWith("{")&&!s.endsWith("}"))
					continue;
				String z = getWinRegeditKeyValue(s,"DisplayName").toLowerCase();
				//Microsoft Visual C++ 2013 X64 Redistributable - 12.0.40664
				//Microsoft Visual C++ 2013 X64 Additional Runtime - 12.0.40664
				//Microsoft Visual C++ 2013 X64 HRM - 12.0.40661
				if(!z.startsWith("microsoft visual c++ 2013"))
					continue;
				if(!z.contains(t))
					continue;
				if(z.contains(t1))
					return true;
			}
			return false;
		}
		else
			return false;
	}
	/**
	 * 
	 * <b>函数名称:</b>isInstallMicrosoftVisualCPlus2015<br/>
	 * <b>函数描述:</b>检测是否安装Microsoft Visual C++ 2015运行库<br/>
	 *
	 * @param X64
	 * @return <br/>
	 */
	public static boolean isInstallMicrosoftVisualCPlus2015(boolean X64) throws Exception
	{
		/**
		 * [HKEY_LOCAL_MACHINE\SOFTWARE\Microsoft\Windows\CurrentVersion\Uninstall\{7e1329b9-06e0-44bf-b9d8-221c17b100bd}]
		 * DisplayName    REG_SZ    Microsoft Visual C++ 2015 Redistributable (x64) - 14.0.23026
		 */
		List<String> list = getWinRegeditKeys("HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall");
		// The 2015-family names put the bitness in parentheses after 'Redistributable', and they
		// still pass because only containment is checked. Example: 'microsoft visual c++ 2015
		// redistributable (x64) - 14.0.23026' contains both 'x64' and 'redistributable'.
		String t = X64?"x64":"x86";
		String t1 = "redistributable";
		for(String s:list)
		{
			if(!s.startsWith("{")&&!s.endsWith("}"))
				continue;
			String z = getWinRegeditKeyValue(s,"DisplayName").toLowerCase();
			if(!z.startsWith("microsoft visual c++ 2015"))
				continue;
			if(!z.contains(t))
				continue;
			if(z.contains(t1))
				return true;
		}
		if(!OSUtil.isOS32())
		{
			try
			{
				list = getWinRegeditKeys("HKEY_LOCAL_MACHINE\\SOFTWARE\\WOW6432Node\\Microsoft\\Windows\\CurrentVersion\\Uninstall");
			}
			catch(Exception ex)
			{
				return false;
			}
			for(String s:list)
			{
				if(!s.startsWith("{")&&!s.endsWith("}"))
					continue;
				String z = getWinRegeditKeyValue(s,"DisplayName").toLowerCase();
				if(!z.startsWith("microsoft visual c++ 2015"))
					continue;
				if(!z.contains(t))
					continue;
				if(z.contains(t1))
					return true;
			}
			return false;
		}
		else
			return false;
	}
	public static void main(String[] args) throws Exception
	{
		// Manual check that prints the 2013, 2015 and 2010 results for the 64-bit runtimes.
		System.out.println(isInstallMicrosoftVisualCPlus2013(true));
		System.out.println(isInstallMicrosoftVisualCPlus2015(true));
		System.out.println(isInstallMicrosoftVisualCPlus2010(true));
	}
	/**
	 * Microsoft Visual C++ 2010  x64 Redistributable - 10.0.40219
		Microsoft Visual C++ 2010  X86 Redistributable - 10.0.40219
		Microsoft Visual C++ 2013 X64 Redistributable - 12.0.40664
		Microsoft Visual C++ 2013 X86 Redistributable - 12.0.40664
		Microsoft Visual C++ 2013 X86 Additional Runtime - 12.0.40664
		Microsoft Visual C++ 2015 Redistributable (x64)
		Microsoft Visual C++ 2015 Redistributable (x86)
		
		
		HKEY_LOCAL_MACHINE\SOFTWARE\Microsoft\Windows\CurrentVersion\Uninstall
		HKEY_LOCAL_MACHINE\SOFTWARE\Wow6432Node\Microsoft\Windows\CurrentVersion\Uninstall
	 * @return
	 * @throws Exception
	 */
	public static Set<String> getMicrosoftVisualCPlusList() throws Exception
	{
		// Gathers every lowercased DisplayName that starts with 'microsoft visual c++ 20' from
		// both uninstall hives. The set drops names that appear in both.
		Set<String> rlist = new HashSet<String>();
		List<String> list = getWinRegeditKeys("HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall");
		for(String s:list)
		{
			if(!s.startsWith("{")&&!s.endsWith("}"))
				continue;
			String z = getWinRegeditKeyValue(s,"DisplayName").toLowerCase();
			//Microsoft Visual C++ 2013 X64 Redistributable - 12.0.40664
			//Microsoft Visual C++ 2013 X64 Additional Runtime - 12.0.40664
			//Microsoft Visual C++ 2013 X64 HRM - 12.0.40661
			if(!z.startsWith("microsoft visual c++ 20"))
				continue;
			{
				rlist.add(z);
			}
		}
		if(!OSUtil.isOS32())
		{
			try
			{
				list = getWinRegeditKeys("HKEY_LOCAL_MACHINE\\SOFTWARE\\WOW6432Node\\Microsoft\\Windows\\CurrentVersion\\Uninstall");
				for(String s:list)
				{
					if(!s.startsWith("{")&&!s.endsWith("}"))
						continue;
					String z = getWinRegeditKeyValue(s,"DisplayName").toLowerCase();
					//Microsoft Visual C++ 2013 X64 Redistributable - 12.0.40664
					//Microsoft Visual C++ 2013 X64 Additional Runtime - 12.0.40664
					//Microsoft Visual C++ 2013 X64 HRM - 12.0.40661
					if(!z.startsWith("microsoft visual c++ 20"))
						continue;
					{
						rlist.add(z);
					}
				}
			}
			catch(Exception ex)
			{
				// A failure while scanning the WOW6432Node hive returns whatever was gathered so
				// far instead of throwing.
				return rlist;
			}
		}
		return rlist;
	}
}
