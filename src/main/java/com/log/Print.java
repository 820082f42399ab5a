/*
 * Runs one background thread that takes log entries from a shared queue and writes them to the
 * console and to per-folder files. Logging calls format each message on the caller's thread,
 * enqueue it through Notify, and then pass the text to DataCenter.logMsg. run drains the queue,
 * and write routes each entry to stderr or stdout and to the stream that setOutPut picks for its
 * folder, rotating by time or size. Callers pause when the queue passes MAX_SIZE, and non-error
 * entries may be dropped.
 */
package com.log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * 该类只能控制台或者磁盘打印日志信息，不能改变数据中心保存的数据
 *
 */
class Print extends Thread {

	private final String YMDHMS = "yyyy-MM-dd HH:mm:ss";
	/**
	 * 32*1024-1 = 32767, the largest short value. It is the wait and tryLock timeout in
	 * milliseconds, and MAX_SIZE reuses it as the queue threshold in entries.
	 */
	private final short WAIT_TIMEOUT = 1024 * 32 - 1;
	private final short MAX_SIZE = WAIT_TIMEOUT;

	private final Queue<Data> DATAS = new LinkedBlockingQueue<Data>();

	/** 每个文件夹各自的日志输出 */
	private final Map<String, Output> OUTPUTS = new HashMap<String, Output>();

	/**
	 * 单个文件夹的日志输出
	 */
	private class Output {
		/**
		 * 当前的文件输出流
		 */
		private FileOutputStream fileOutputStream = null;
		/* 当前操作的日志文件 */
		private File curFile = null;
		/** 到达此时间时分割日志 */
		private long splitTime = getSplitTime();
	}

	private long getSplitTime() {

		return System.currentTimeMillis() + DataCenter.SPLIT;
	}

	/**
	 * Builds one line as "[TYPE ] time [thread] class<line>: msg" followed by CRLF. The thread
	 * name belongs to the logging caller, because formatting happens before enqueueing. A new
	 * SimpleDateFormat per call means no instance of that non-thread-safe class is shared.
	 */
	private String parseMsg(String msg, final String type, final String className, final int lineNumber) {

		return new StringBuilder()
		// 日志类型
				.append(DataCenter.FL)
				.append(type)
				.append(DataCenter.SPACE)
				.append(DataCenter.FR)
				// 记录时间
				.append(DataCenter.SPACE)
				.append(new SimpleDateFormat(YMDHMS).format(new Date()))
				// 记录线程
				.append(DataCenter.SPACE)
				.append(DataCenter.FL)
				.append(Thread.currentThread().getName())
				.append(DataCenter.FR)
				// 记录日志类和行
				.append(DataCenter.SPACE).append(className).append(DataCenter.JL).append(lineNumber).append(DataCenter.JR)
				// 连接符号
				.append(DataCenter.MH)
				// 消息信息
				.append(DataCenter.SPACE).append(msg).append(DataCenter.ENTER)
				// 生成结果
				.toString();
	}

	// ======================================================

	void echo(String msg, String name) {
		try {
			print(msg, name);
			// The listener receives the same text that was queued, on the calling thread. Anything
			// it throws is caught and printed below.
			DataCenter.logMsg.getMsg(name, Level.ECHO, msg);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	void debug(String msg, String className, int lineNumber, String name) {
		try {
			msg = parseMsg(msg, DataCenter.DEBUG, className, lineNumber);
			print(msg, name);
			DataCenter.logMsg.getMsg(name, Level.DEBUG, msg);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	void info(String msg, String className, int lineNumber, String name) {
		try {
			msg = parseMsg(msg, DataCenter.INFO, className, lineNumber);
			print(msg, name);
			DataCenter.logMsg.getMsg(name, Level.INFO, msg);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds two headed lines, the message and then the exception text, and queues them as an
	 * error entry. That sends them to stderr and keeps them out of print's trimming, while the
	 * listener is told INFO.
	 */
	void info(String msg, Throwable erro, String className, int lineNumber, String name) {
		try {
			msg = new StringBuilder(parseMsg(msg, DataCenter.INFO, className, lineNumber))
					.append(parseMsg(getErroMsg(erro), DataCenter.INFO, className, lineNumber)).toString();
			printError(msg, name);
			DataCenter.logMsg.getMsg(name, Level.INFO, msg);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	void warn(String msg, String className, int lineNumber, String name) {
		try {
			msg = parseMsg(msg, DataCenter.WARN, className, lineNumber);
			print(msg, name);
			DataCenter.logMsg.getMsg(name, Level.WARN, msg);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	void error(String msg, String className, int lineNumber, String name) {
		try {
			msg = parseMsg(msg, DataCenter.ERROR, className, lineNumber);
			printError(msg, name);
			DataCenter.logMsg.getMsg(name, Level.ERROR, msg);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	void error(Throwable erro, String className, int lineNumber, String name) {
		try {
			String msg = parseMsg(getErroMsg(erro), DataCenter.ERROR, className, lineNumber);
			printError(msg, name);
			DataCenter.logMsg.getMsg(name, Level.ERROR, msg);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	void error(String msg, Throwable erro, String className, int lineNumber, String name) {
		try {

			msg = new StringBuilder(parseMsg(msg, DataCenter.ERROR, className, lineNumber))
					.append(parseMsg(getErroMsg(erro), DataCenter.ERROR, className, lineNumber)).toString();

			printError(msg, name);
			DataCenter.logMsg.getMsg(name, Level.ERROR, msg);

		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	// ========================================================================

	/**
	 * 错误信息的打印
	 * 
	 * @throws Exception
	 */
	private void printError(String msg, String name) throws Exception {
		/* 队列过满时等待 */
		if (DATAS.size() > MAX_SIZE)
			Thread.sleep(3000);
		Notify(new Data(name, msg, true));
	}

	private void print(String msg, String name) throws Exception {
		/* 队列过满时等待 */
		if (DATAS.size() > MAX_SIZE)
			Thread.sleep(3000);
		Notify(new Data(name, msg, false));
		// If the queue is still over 32767 entries, this removes up to 4096 of the oldest
		// non-error entries (i starts at 1 and stops after 4096 picks). The lock stops two callers
		// from trimming at once; a caller that cannot get it within 32767 ms skips trimming.
		if (LOCK.tryLock(MAX_SIZE, TimeUnit.MILLISECONDS)) {
			try {
				/* 除去非错误日志 */
				if (DATAS.size() > MAX_SIZE) {
					int i = 1, max = 4096;
					List<Data> removes = new ArrayList<Print.Data>(max);
					for (Data data : DATAS) {
						if (i > max) {
							break;
						}
						if (!data.isError) {
							i++;
							removes.add(data);
						}
					}
					DATAS.removeAll(removes);
				}
			} finally {
				LOCK.unlock();
			}
		}
	}

	private final Lock LOCK = new ReentrantLock();

	/**
	 * Called only from run, so OUTPUTS and every Output are touched only by the Print thread.
	 * getBytes uses the platform default charset.
	 */
	private void write(Data data) throws IOException {

		if (DataCenter.SYSTEM)
			if (data.isError)
				System.err.print(data.msg);
			else
				System.out.print(data.msg);
		setOutPut(data.name).write(data.msg.getBytes());
	}

	private boolean isWait = false;

	/** 程序结束时写完剩余日志后停止 */
	private volatile boolean isClose = false;

	/**
	 * Synchronized with run's wait block. Clearing isWait before notifyAll makes run skip its next
	 * wait, so an entry offered while run was draining does not sit for up to 32767 ms.
	 */
	private synchronized void Notify(Data data) {

		DATAS.offer(data);
		isWait = false;
		notifyAll();
	}

	@Override
	public void run() {
		// Loops until close is requested and the queue is empty, so entries queued before shutdown
		// are still written.
		for (; !isClose || DATAS.size() > 0;)
			try {
				synchronized (this) {
					if (isWait)
						wait(WAIT_TIMEOUT);
					isWait = true;
				}
				for (; DATAS.size() > 0;) {
					Data poll = DATAS.poll();
					if (poll == null)// 去除空数据
						DATAS.remove(poll);
					else
						write(poll);
				}
			} catch (Throwable e) {
				e.printStackTrace();
			}
	}
	
	Print() {
		setPriority(MAX_PRIORITY);
		setName("Print");
		// 守护线程不阻止程序结束，结束时写完剩余日志
		setDaemon(true);
		// The hook sets isClose, wakes the thread and joins it, so JVM exit waits until run has
		// drained the queue. As a daemon, the thread alone never keeps the JVM running.
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			synchronized (this) {
				isClose = true;
				isWait = false;
				notifyAll();
			}
			try {
				join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}));
		start();
	}

	/**
	 * 数据中心，保存打印数据
	 * 
	 *
	 */
	private class Data {

		private final boolean isError;

		private final String name;

		private final String msg;

		public Data(String name, String msg, boolean isError) {
			this.name = name;
			this.msg = msg;
			this.isError = isError;
		}
	}

	// -------------------------------------------------

	private String getErroMsg(Throwable e) throws UnsupportedEncodingException {

		StringBuilder builder = new StringBuilder();

		// Gives the exception's toString followed by one tab-indented line per stack frame, each
		// ending in CRLF.
		builder.append(e.toString() + DataCenter.ENTER);

		for (StackTraceElement stackTraceElement : e.getStackTrace())
			builder.append(DataCenter.TAB + stackTraceElement.toString() + DataCenter.ENTER);

		return builder.toString();
	}

	/**
	 * 输出日志的设置
	 * 
	 * @param name
	 * @throws IOException
	 */
	private FileOutputStream setOutPut(String name) throws IOException {
		Output out = OUTPUTS.get(name);
		if (out == null)
			OUTPUTS.put(name, out = new Output());

		/* 文件过大或到达分割时间时重新设置文件路径 */
		if (out.fileOutputStream == null || out.curFile == null || System.currentTimeMillis() > out.splitTime
				|| out.curFile.length() > DataCenter.SIZE) {

			// Rotation closes the old stream, zips the old file to its path plus ".zip", deletes
			// the uncompressed file, resets the deadline to now plus SPLIT, and opens a new file
			// from fileEx. Size is checked before writing, so a file can exceed SIZE by one entry.
			if (out.fileOutputStream != null)
				out.fileOutputStream.close();

			if (out.curFile != null) {
				zip(out.curFile);
				out.curFile.delete();
			}

			out.splitTime = getSplitTime();

			out.fileOutputStream = new FileOutputStream((out.curFile = fileEx(name)));
		}
		return out.fileOutputStream;
	}

	private void zip(File curFile) throws IOException {
		byte[] bs = new byte[4096];
		int len = -1;
		try (
				// 输入流
				InputStream in = new FileInputStream(curFile);
				// 输出流
				ZipOutputStream out = new ZipOutputStream(
						new FileOutputStream(curFile.getAbsolutePath() + ".zip"));) {
			// 添加入压缩包
			out.putNextEntry(new ZipEntry(curFile.getName()));
			while ((len = in.read(bs)) != -1)
				out.write(bs, 0, len);
		}
	}

	/**
	 * 输出日志消息文件
	 * 
	 * @return
	 */
	private File fileEx(String name) {
		Calendar calendar = Calendar.getInstance();

		// 文件夹不存在则创建
		File file = new File(DataCenter.PATH + File.separator + name);
		if (!file.exists())
			file.mkdirs();

		// 删除过期日志
		int curMonth = calendar.get(Calendar.MONTH) + 1;
		// Keeps the current month and the MONTH months before it; non-numeric names and
		// out-of-range month folders are deleted. Example: current month 3 with MONTH 1 gives cur
		// 2, keeping folders 2 and 3. Current month 1 with MONTH 2 gives cur -1, so after becomes
		// 11 and cur becomes 1, keeping 1, 11 and 12 across the year wrap.
		int cur = curMonth - DataCenter.MONTH;
		int after = Integer.MAX_VALUE;

		if (cur <= 0) {
			after = 12 + cur;
			cur = 1;
		}

		for (File file2 : file.listFiles())
			try {
				int fName = Integer.parseInt(file2.getName());

				if (fName > 12 || fName < cur || (fName < after && fName > curMonth))
					delete(file2);

			} catch (Exception e) {
				delete(file2);
			}

		// 当前日志文件名与所在文件夹
		String format = new StringBuilder().append(
				new SimpleDateFormat(YMDHMS).format(new Date()).replace(DataCenter.MH, DataCenter.JH)).append(".log")
				.toString();
		// The file goes under name/month/day-of-month and is named by the current time with ':'
		// replaced by '-', plus ".log".
		file = new File(file, curMonth + File.separator + calendar.get(Calendar.DAY_OF_MONTH));

		if (!file.exists())
			file.mkdirs();

		return new File(file, format);
	}

	/**
	 * 删除文件或文件夹及其所有内容
	 */
	private void delete(File file) {
		// Children are removed before their folder, because File.delete removes only empty
		// folders. listFiles returns null for plain files, which ends the recursion.
		File[] files = file.listFiles();
		if (files != null)
			for (File file2 : files)
				delete(file2);
		file.delete();
	}

}
