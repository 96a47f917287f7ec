/*
 * Runs a weekly PostgreSQL maintenance pass against the configured database. The scheduled doRun
 * picks the bundled pgsql install directory and reads the connection settings, then passes them to
 * doVacuumdb. On Windows that method first writes a pgpass.conf line under the user profile so the
 * command-line tools can log in without a password prompt. It then starts one background thread
 * that runs vacuumdb and then reindexdb and logs their output. The returned CountDownLatch is
 * released when that thread finishes, or as soon as a check fails, so a caller can wait for the
 * whole run.
 */
package com.brasavo.carpark.internel;

import com.brasavo.carpark.OSUtil;
import com.brasavo.carpark.PathFinder;
import com.brasavo.framework.JobTask;
import com.brasavo.framework.LogUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.Calendar;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class VacuumdbJob  extends JobTask {
  
  
  @Override
  protected void doRun() throws Exception {
      try {
        Calendar cl=Calendar.getInstance();
        // only runs on Mondays
        if (cl.get(Calendar.DAY_OF_WEEK)!=Calendar.MONDAY) {
          return ;
        }
        // 32-bit systems use the _win32 build. 64-bit systems use _win64 unless the useDb32 system
        // property is "true", so a 64-bit host started with -DuseDb32=true resolves to
        // installation/pgsql_win32 under the home directory.
        String winD=OSUtil.isOS32()?"_win32":"_win64";
        if (!OSUtil.isOS32()) {
          if ("true".equals(System.getProperty("useDb32","false"))) {
            winD="_win32";
          }
        } 
        
        File pgsqlHome=new File(PathFinder.findHomeDir(),"installation/pgsql"+winD);
        Properties db=ServiceUtil.getServiceContext().getDbconfig();
        String istanllPath=pgsqlHome.getAbsolutePath();
        // A missing or non-numeric port makes Integer.parseInt throw, and the catch below only
        // logs it. The returned latch is not awaited, so doRun returns while the maintenance
        // thread may still be working.
        doVacuumdb(istanllPath,db.getProperty("host"),Integer.parseInt(db.getProperty("port")),
            db.getProperty("dbname"),db.getProperty("user"),db.getProperty("pwd"));
      } catch (Exception ex) {
        LogUtil.getLog().error("",ex);
      }
  }

  public static CountDownLatch doVacuumdb(String postgresInstallPath,String host,int port,String dbName,String userName,String password )  {
    // The latch has a count of one. Every early return below releases it before returning, and the
    // worker thread releases it in its finally block.
    final CountDownLatch countdown=new CountDownLatch(1);
    // The password is not checked here; only these four values are required.
    if (postgresInstallPath==null||
        host==null||
        dbName==null||
        userName==null) {
      LogUtil.getLog().warn("数据库配置错误！缺少属性! 这将无法进行数据优化操作!!!!!");
      countdown.countDown();
      return countdown;
    }
    if (OSUtil.isWindows()) {//for windows
      String user_dir=System.getProperty("user.home");
      if (user_dir==null||user_dir.length()==0) {
        LogUtil.getLog().warn("无法找到系统的主目录, 这将无法进行数据优化操作!!!!!");
        countdown.countDown();
        return countdown;
      }
      boolean exist=false;
      // Both the AppData\Roaming and the Application Data layouts are tried, and each one that
      // exists gets its own pgpass.conf.
      String []xmames = new String[]{"AppData","Application Data"};
      // write the credentials into pgpass.conf so the postgres tools can log in without a prompt
      for (String zlname:xmames) {
        File AppData;
        File postgresql;
        if ("AppData".equals(zlname)){
          AppData=new File(user_dir, "AppData");
          if (AppData.exists() && AppData.isDirectory()) {
            postgresql=new File(AppData, "Roaming/postgresql");
          } else {
            continue;
          }
          if (!postgresql.exists() || !postgresql.isDirectory()){
            postgresql.mkdirs();
          }
          // exist records that at least one profile folder was found; if neither is present, the
          // method gives up after the loop.
          exist=true;
        } else {
          AppData=new File(user_dir, "Application Data");
          if (AppData.exists() && AppData.isDirectory()) {
            postgresql=new File(AppData, "postgresql");
          } else {
            continue;
          }
          if (!postgresql.exists() || !postgresql.isDirectory()){
            postgresql.mkdirs();
          }
          exist=true;
        }
        // Builds a line in pgpass format, host:port:database:user:password, with the database set
        // to *. For example, host h, port 5432, user u and password p give h:5432:*:u:p.
        String keyxn=new StringBuilder().append(host).append(":").append(port).
            append(":*:").append(userName).append(":").append(password).toString();        
        File xf=new File(postgresql, "pgpass.conf");
        boolean create=false;
        if (xf.exists() && xf.isFile()) {
          BufferedReader in=null;
          try {
            in = new BufferedReader(new FileReader(xf));
            String line1=in.readLine();
            // Only the first line is compared. If the file is empty or its first line differs, the
            // file is rewritten.
            if (line1 ==null || keyxn.equals(line1)==false) {
              create=true;
            }
          } catch (IOException e) {
            // A read failure ends the whole run, not just this folder, and releases the latch.
            LogUtil.getLog().error(e.getMessage());
            countdown.countDown();
            return countdown;
          } finally {
            if (in!=null) {
              try {
                in.close();
              } catch (IOException e) {
                LogUtil.getLog().error(new StringBuilder().append("close excepiton ").append(e.getMessage()).toString());
              }
            }
            
          }
        } else {
          create=true;
        }

        if (create) {
          PrintWriter pw=null;
          try {
            // FileWriter without append truncates the file, so after a rewrite it holds only this
            // one line.
            pw=new PrintWriter(new FileWriter(xf));
            pw.println(keyxn);
          } catch (IOException e) {
            LogUtil.getLog().error(e.getMessage());
            countdown.countDown();
            return countdown;
          } finally {
            if (pw!=null) {
              pw.close();
            }
          }
       
        }
      }
    
      if (!exist) {
        LogUtil.getLog().warn(new StringBuilder().append("无法找到目录:").append(new File(user_dir, "Application Data")).
          append("或").append(new File(user_dir, "AppData")).append(" 这将无法进行数据优化操作!!!!!").toString());
        countdown.countDown();
        return countdown;
      }
      
    }
    // This check comes after the credentials step, so on Windows pgpass.conf may be written even
    // when bin is missing.
    File binDir=new File(postgresInstallPath,"bin");
    if (!binDir.exists() || !binDir.isDirectory()) {
      LogUtil.getLog().warn(new StringBuilder().append("配置错误！缺少文件")
        .append(binDir).append("! 这将无法进行数据优化操作!!!!!").toString());
      countdown.countDown();
      return countdown;
    }
    // Both tools run on a separate thread, so the caller is not blocked for the up to an hour each
    // command may take.
    Thread doV=new Thread(new Runnable() {
      
      private void doCammand(String command) throws IOException,InterruptedException {
        if (command.length() == 0)
            throw new IllegalArgumentException("Empty command");
            
            // The command is split on whitespace, so it yields the right argument list only when
            // the install path, host, user and database name contain no spaces.
            StringTokenizer st = new StringTokenizer(command);
            String[] cmdarray = new String[st.countTokens()];
            for (int i = 0; st.hasMoreTokens(); i++)
                cmdarray[i] = st.nextToken();
          ProcessBuilder p=new ProcessBuilder(cmdarray);
          // Merging stderr into stdout lets the single read loop below drain both streams, so the
          // child cannot stall on a full error pipe.
          p.redirectErrorStream(true);
          // A one-element array lets the anonymous watchdog see the first output line that this
          // thread sets; null means nothing has been printed yet.
          final String []firstout=new String[1];
          Process process =p.start();
          // This latch is released in the finally below once the process output ends, which is how
          // the watchdog learns the command finished.
          final CountDownLatch l=new CountDownLatch(1);
          try {
            // watchdog: kills the process if it runs for an hour, or gives up early when it prints nothing
            Thread timew=new Thread(new Runnable() {
              @Override
              public void run() {
                try {
                  boolean success=false;
                  for (int i=0;i<60;i++) {
                    success=l.await(1, TimeUnit.MINUTES);
                    if (success){
                      break;
                    }
                    // This is checked only after a wait times out. With no output at all, the
                    // watchdog gives up after 31 one-minute waits (i = 30) instead of 60.
                    if (firstout[0]==null && i>=30) {
                      LogUtil.getLog().warn("可能确少文件: pgpass.conf 或者 ~/.pgpass 请检查!");
                      break;
                    }
                  }

                  // Reached after 60 failed waits or the early break. Destroying the process ends
                  // its output stream, which lets the read loop and waitFor return.
                  if (!success) {
                    LogUtil.getLog().warn(new StringBuilder().append("执行命令 ").append(command).append(" 1小时都没执行完成! 退出!").toString());
                    process.destroy();
                  }
                } catch (InterruptedException e) {
                  
                }
              }
            });
            timew.start();
            InputStream xa=process.getInputStream();
            BufferedReader sbr=new BufferedReader(new InputStreamReader(xa));
            String line;
            while ((line=sbr.readLine())!=null) {
              if (firstout[0]==null) {
                firstout[0]=line;
              }
              if (LogUtil.getLog().isInfoEnabled()) {
                LogUtil.getLog().info(line);
              }
            };
            sbr.close();
            // Waits for the exit after the stream is drained. The exit code is not inspected, so a
            // failed command shows only in the logged output.
            process.waitFor();
          } finally {
            try {
              process.destroy();
            } catch (Exception e) {
            }
            // Counting down here, even on an exception, stops the watchdog from waiting further.
            l.countDown();
          }
        }
        
        @Override
        public void run() {
          try {
            StringBuilder sbrv=new StringBuilder(128);   
            sbrv.append(binDir.getAbsolutePath()).append(File.separator).append("vacuumdb").
            append(" -h ").append(host).append(" -p ").append(port);
            // The vacuum flags -f -z -v request a full vacuum, an analyze and verbose output.
            sbrv.append(" -U ").append(userName).append(" -d ").append(dbName).append(" -f -z -v");
            String command=sbrv.toString();
            LogUtil.getLog().info(command);
            doCammand(command);
            sbrv=new StringBuilder(128);  
            sbrv.append(binDir.getAbsolutePath()).append(File.separator).append("reindexdb").
            append(" -h ").append(host).append(" -p ").append(port);
            sbrv.append(" -U ").append(userName).append(" -d ").append(dbName);
            command=sbrv.toString();
            LogUtil.getLog().info(command);
            // reindexdb runs only if the vacuum command returned without throwing; any exception
            // skips it and is logged below.
            doCammand(command);
            
          
          }  catch (Exception ex) {
            LogUtil.getLog().error("", ex);
          } finally {
            // The outer latch is released here whatever happened in either command.
            countdown.countDown();
          }


        }
      });
      doV.start();
      return countdown;
  }
  
}
