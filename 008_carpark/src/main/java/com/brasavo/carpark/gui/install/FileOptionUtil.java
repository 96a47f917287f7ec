package com.brasavo.carpark.gui.install;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import com.brasavo.carpark.gui.install.FileOptionHandler.FileOption;

/**
 * File operations of the installer and the upgrade: deleting a folder tree, copying a file and
 * unpacking a zip file. The handler, when given, is told of each file done.
 */
public class FileOptionUtil {

	/**
	 * @param onlyChildren
	 *            true: 只删除目录下的内容, false: 连同目录一起删除
	 * @param handler
	 *            told of each file or folder deleted, may be null
	 * @return whether everything was deleted
	 */
	public static boolean deleteFolderOrFile(File file, boolean onlyChildren, FileOptionHandler handler) {
		if (file == null || !file.exists())
			return true;
		boolean ok = true;
		if (file.isDirectory() && !Files.isSymbolicLink(file.toPath())) {
			File[] children = file.listFiles();
			if (children != null) {
				for (File c : children)
					ok &= deleteFolderOrFile(c, false, handler);
			}
		}
		if (onlyChildren)
			return ok;
		if (file.delete()) {
			if (handler != null)
				handler.onSuccess(FileOption.DELETE, file.getAbsolutePath());
			return ok;
		}
		return false;
	}

	/**
	 * Copies a file, replacing the target; the target's folder is made when missing.
	 */
	public static void copyFile(File source, File target) throws IOException {
		File parent = target.getAbsoluteFile().getParentFile();
		if (parent != null && !parent.exists())
			parent.mkdirs();
		Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	/**
	 * Unpacks a zip file into a folder. An entry whose path would lead out of the folder is
	 * refused.
	 * 
	 * @param handler
	 *            told of each file unpacked, may be null
	 */
	public static void unPack(String zipFile, String destDir, FileOptionHandler handler) throws IOException {
		File dest = new File(destDir).getCanonicalFile();
		if (!dest.exists())
			dest.mkdirs();
		InputStream in = new FileInputStream(zipFile);
		try {
			ZipInputStream zin = new ZipInputStream(in);
			ZipEntry entry;
			byte[] buf = new byte[8192];
			while ((entry = zin.getNextEntry()) != null) {
				File f = new File(dest, entry.getName()).getCanonicalFile();
				if (!f.toPath().startsWith(dest.toPath()))
					throw new IOException("bad zip entry: " + entry.getName());
				if (entry.isDirectory()) {
					f.mkdirs();
					continue;
				}
				File parent = f.getParentFile();
				if (parent != null && !parent.exists())
					parent.mkdirs();
				OutputStream out = new FileOutputStream(f);
				try {
					int n;
					while ((n = zin.read(buf)) > 0)
						out.write(buf, 0, n);
				} finally {
					out.close();
				}
				if (handler != null)
					handler.onSuccess(FileOption.UNPACK, f.getAbsolutePath());
			}
		} finally {
			in.close();
		}
	}
}
