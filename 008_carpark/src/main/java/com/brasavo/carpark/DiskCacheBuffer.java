package com.brasavo.carpark;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayDeque;

/**
 * First-in first-out byte buffer between a fast writer and a slower reader. Bytes are kept in
 * memory up to {@link #MEMORY_LIMIT}; beyond that they go to a temporary file in the runtime
 * temp folder until the reader has drained it. Reads return bytes in the order written. The
 * temporary file is deleted on close.
 */
public class DiskCacheBuffer {

	public static final int MEMORY_LIMIT = 512 * 1024;

	private final ArrayDeque<byte[]> memory = new ArrayDeque<byte[]>();
	/**
	 * 内存中第一块已读取的字节数
	 */
	private int memoryHeadOffset;
	private int memorySize;

	private File file;
	private RandomAccessFile raf;
	private long fileReadPos;
	private long fileWritePos;

	private boolean closed;

	/**
	 * @return false when the buffer is closed or the disk write fails
	 */
	public synchronized boolean write(byte[] data) {
		if (closed)
			return false;
		if (data == null || data.length == 0)
			return true;
		try {
			if (fileWritePos > fileReadPos || memorySize + data.length > MEMORY_LIMIT) {
				if (raf == null) {
					file = File.createTempFile("dcb", ".cache", PathFinder.findRuntimeTempDir());
					file.deleteOnExit();
					raf = new RandomAccessFile(file, "rw");
				}
				raf.seek(fileWritePos);
				raf.write(data);
				fileWritePos += data.length;
			} else {
				memory.addLast(data.clone());
				memorySize += data.length;
			}
			return true;
		} catch (IOException ex) {
			return false;
		}
	}

	/**
	 * @return the number of bytes read, 0 when nothing is cached, -1 when closed
	 */
	public synchronized int read(byte[] buf, int offset, int length) {
		if (closed)
			return -1;
		int count = 0;
		while (count < length && !memory.isEmpty()) {
			byte[] head = memory.peekFirst();
			int n = Math.min(length - count, head.length - memoryHeadOffset);
			System.arraycopy(head, memoryHeadOffset, buf, offset + count, n);
			count += n;
			memoryHeadOffset += n;
			memorySize -= n;
			if (memoryHeadOffset == head.length) {
				memory.pollFirst();
				memoryHeadOffset = 0;
			}
		}
		if (count < length && fileWritePos > fileReadPos) {
			try {
				raf.seek(fileReadPos);
				int n = raf.read(buf, offset + count, (int) Math.min(length - count, fileWritePos - fileReadPos));
				if (n > 0) {
					count += n;
					fileReadPos += n;
				}
				if (fileReadPos == fileWritePos) {
					// drained: the file is used again from its start
					fileReadPos = 0;
					fileWritePos = 0;
					raf.setLength(0);
				}
			} catch (IOException ex) {
				close();
				return count > 0 ? count : -1;
			}
		}
		return count;
	}

	/**
	 * @return 未读取的字节数
	 */
	public synchronized long availableSize() {
		return memorySize + (fileWritePos - fileReadPos);
	}

	public synchronized boolean isClosed() {
		return closed;
	}

	public synchronized void close() {
		if (closed)
			return;
		closed = true;
		memory.clear();
		memorySize = 0;
		if (raf != null) {
			try {
				raf.close();
			} catch (IOException e) {
			}
			raf = null;
		}
		if (file != null) {
			file.delete();
			file = null;
		}
	}
}
