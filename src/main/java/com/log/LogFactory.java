/*
 * Fills DataCenter once from a Properties object and hands out Log instances bound to a folder
 * name, caller class and level. init must run before either getLog, which both check that
 * DataCenter.PATH is set; a second init throws. The returned Config installs a LogMsg listener.
 */
package com.log;

import java.io.File;
import java.util.Properties;

/**
 * 日志模块使用之前必须先通过init()方法初始化
 *
 */
public final class LogFactory {

	private LogFactory() {
	}

	/**
	 * 当{@link LogConfigValue#PATH} 的日志输出路径不存在，自动创建
	 * 
	 * @param pros
	 */
	public static synchronized Config init(Properties pros) {

		if (DataCenter.PATH != null)
			throw new RuntimeException("已初始化完成，无需再初始化！");
		// A missing Log.path becomes "", whose absolute form is the working directory. The
		// resolved path is written back into the caller's Properties.
		String path = new File(pros.getProperty(LogConfigValue.PATH, "")).getAbsolutePath();
		pros.setProperty(LogConfigValue.PATH, path);
		DataCenter.PATH = path;
		DataCenter.SYSTEM = Boolean.parseBoolean(pros.getProperty(LogConfigValue.SYSTEM, String.valueOf(DataCenter.SYSTEM)));
		DataCenter.CUR_LEVEL = Level.getLevel(pros.getProperty(LogConfigValue.LEVEL, Level.DEBUG.name())).level;
		// Byte.parseByte throws NumberFormatException for text that is not a number in -128..127,
		// so such a month value makes init fail instead of falling back to 1.
		DataCenter.MONTH = Byte.parseByte(pros.getProperty(LogConfigValue.MONTH, String.valueOf(DataCenter.MONTH)));
		if (DataCenter.MONTH > 11 || DataCenter.MONTH < 1) {
			System.err.println("Log.month保留日志月份范围有误（1-11），默认使用一个月！");
			DataCenter.MONTH = 1;
		}
		String split = pros.getProperty(LogConfigValue.SPLIT);
		if (split != null) {
			// The value is split on single spaces, so fields separated by more than one space
			// produce extra empty parts and fail the length check.
			String[] dhm = split.trim().split(DataCenter.SPACE);
			if (dhm.length == 4) {
				byte d = Byte.parseByte(dhm[0]),
						h = Byte.parseByte(dhm[1]),
						m = Byte.parseByte(dhm[2]),
						s = Byte.parseByte(dhm[3]);
				if (d > 30 || d < 0) {
					System.err.println("Log.split第一个参数日范围有误（0-30），默认0！");
					d = 0;
				}
				if (h > 24 || h < 0) {
					System.err.println("Log.split第二个参数时范围有误（0-24），默认0！");
					h = 0;
				}
				if (m > 60 || m < 0) {
					System.err.println("Log.split第三个参数分范围有误（0-60），默认0！");
					m = 0;
				}
				if (s > 127 || s < 1) {
					System.err.println("Log.split第四个参数大小范围有误（1-127），默认5！");
					s = 5;
				}
				// Example: "0 3 0 5" gives 3*60*60*1000 = 10,800,000 ms and SIZE 5<<20 = 5,242,880
				// bytes. The day term is computed in long; the hour and minute terms stay within
				// int even at their largest values.
				long splitTime = d * 24L * 60 * 60 * 1000
						+ h * 60 * 60 * 1000 + m * 60 * 1000;
				if (splitTime == 0)
					System.err.println("Log.split前三个参数都为0，默认三小时分割日志！");
				else
					DataCenter.SPLIT = splitTime;
				DataCenter.SIZE = s << 20;
			} else
				System.err
						.println("Log.split分割字符格式有误，请参照x x x x格式输入，默认三小时和5MB分割日志！");
		}
		File file = new File(path + File.separator + DataCenter.LOG_PATH);
		if (!file.exists()) {
			file.mkdirs();
		}
		return new Config();
	}

	/**
	 * 获取日志对象的配置
	 * 
	 *
	 */
	public static final class Config {

		private Config() {
		}

		/**
		 * 默认为无操作实现
		 * 
		 * @param logMsg
		 *            日志消息处理器
		 */
		public void setLogMsg(LogMsg logMsg) {
			// Passing null keeps the current listener.
			DataCenter.logMsg = logMsg == null ? DataCenter.logMsg : logMsg;
		}

	}

	/**
	 * 获取全局日志操作对象
	 * 
	 * @return
	 */
	public static Log getLog() {

		if (DataCenter.PATH == null)
			throw new RuntimeException("日志输出地址为NULL，请先调用init方法后在调用该方法！");

		return new Log(DataCenter.LOG_PATH, getClassName(), DataCenter.CUR_LEVEL);
	}

	/**
	 * 获取日志对象
	 * 
	 * @param fileName
	 *            文件夹名称
	 * @param level
	 *            日志级别
	 * 
	 * @return 日志对象
	 */
	public static Log getLog(String fileName, Level level) {

		if (DataCenter.PATH == null)
			throw new RuntimeException("日志输出地址为NULL，请先调用init方法后在调用该方法！");

		return fileName == null ? new Log(DataCenter.LOG_PATH, getClassName(), DataCenter.CUR_LEVEL)
				: new Log(fileName, getClassName(), level.level);
	}

	/**
	 * Frame 3 is the method that called getLog, past getStackTrace, getClassName and getLog. The
	 * result is null if the stack is shorter.
	 */
	private static String getClassName() {
		StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();

		String className = null;

		if (stackTrace.length > 3)
			className = stackTrace[3].getClassName();

		return className;
	}

}
