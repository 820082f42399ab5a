/*
 * Holds the logger's shared settings as static fields, set once by LogFactory.init and read by Log
 * and the Print writer thread, plus the text pieces that build each log line. Defaults: SPLIT is
 * 3*60*60*1000 = 10,800,000 ms (three hours) and SIZE is 5<<20 = 5,242,880 bytes.
 */
package com.log;

/**
 * 数据中心,保存配置文件数据
 *
 */
class DataCenter {

	/** 日志保存路径 */
	static String PATH = null;
	/** 日志的输出打印对象 */
	static final Print PRINT = new Print();
	/** 输出日志级别 */
	static byte CUR_LEVEL = Level.DEBUG.level;
	/** 日志最多保留月份，过期的自动删除（范围1-11） */
	static byte MONTH = 1;
	/**
	 * 日志分割时间,每隔此时间间隔分割日志,单位毫秒
	 */
	static long SPLIT = 3 * 60 * 60 * 1000;

	/** 最大日志大小,单位字节 */
	static long SIZE = 5 << 20;

	/** 控制台打印日志使能 */
	static boolean SYSTEM = true;

	/** 日志消息输出 */
	static LogMsg logMsg = new LogMsg() {
		// The default listener ignores every message until LogFactory.Config.setLogMsg replaces
		// it.
		@Override
		public void getMsg(String fileName, Level level, String msg) {
		}
	};

	// ====================固定配置信息========================

	/**
	 * 日志默认保存路径
	 */
	final static String LOG_PATH = "default";

	// ======================常量数据==========================

	final static String SPACE = " ";
	final static String ENTER = "\r\n";
	final static String TAB = "\t";
	final static String NULLSTR = "";

	final static String MH = ":";
	final static String JH = "-";
	final static String FL = "[";
	final static String FR = "]";
	final static String JL = "<";
	final static String JR = ">";

	final static String DEBUG = "DEBUG";
	final static String INFO = "INFO";
	final static String WARN = "WARN";
	final static String ERROR = "ERROR";
}
