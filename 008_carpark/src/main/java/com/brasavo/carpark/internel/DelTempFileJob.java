package com.brasavo.carpark.internel;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import com.brasavo.carpark.PathFinder;
import com.brasavo.framework.JobTask;

/**
 * 删除临时文件目录: deletes the day folders of the runtime temp folder (local/runtime/temp/yyyyMMdd)
 * of the days before today. Files kept directly in the temp folder are left alone.
 */
public class DelTempFileJob extends JobTask {

	@Override
	protected void doRun() throws Exception {
		// same name as PathFinder.findRuntimeTempDayDir
		String today = new SimpleDateFormat("yyyMMdd").format(new Date());
		File[] dayDirs = PathFinder.findRuntimeTempDir().listFiles();
		if (dayDirs == null)
			return;
		for (File dir : dayDirs) {
			if (dir.isDirectory() && dir.getName().matches("[0-9]{8}") && dir.getName().compareTo(today) < 0)
				deleteAll(dir);
		}
	}

	/**
	 * Deletes a file, or a folder with all it holds; symbolic links are removed, not followed.
	 */
	static void deleteAll(File file) {
		if (file.isDirectory() && !java.nio.file.Files.isSymbolicLink(file.toPath())) {
			File[] children = file.listFiles();
			if (children != null) {
				for (File c : children)
					deleteAll(c);
			}
		}
		if (!file.delete())
			ServiceLog.getLog().warn("Cannot delete " + file);
	}
}
