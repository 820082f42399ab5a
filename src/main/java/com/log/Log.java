/*
 * A logger bound to a folder name, a caller class and a level byte fixed at construction, which
 * filters each call and passes the message to the shared Print writer. debug runs only for ECHO or
 * DEBUG, info below WARN and warn below ERROR; echo and error always run.
 */
package com.log;

/**
 * 日志记录对象模型
 *
 */
public final class Log {

	private final String className;
	private final String name;
	private final byte logLevel;

	Log(String name, String className, byte level) {
		this.name = name;
		this.className = className;
		this.logLevel = level;
	}

	public void echo(String msg) {
		DataCenter.PRINT.echo(msg, name);
	}

	public void debug(String msg) {
		if (logLevel < Level.INFO.level)
			DataCenter.PRINT.debug(msg, className, lineNumber(), name);
	}

	public void info(String msg) {
		if (logLevel < Level.WARN.level)
			DataCenter.PRINT.info(msg, className, lineNumber(), name);
	}

	public void info(String msg, Throwable erro) {
		if (logLevel < Level.WARN.level)
			DataCenter.PRINT.info(msg, erro, className, lineNumber(), name);
	}

	public void warn(String msg) {
		if (logLevel < Level.ERROR.level)
			DataCenter.PRINT.warn(msg, className, lineNumber(), name);
	}

	public void error(String msg) {
		DataCenter.PRINT.error(msg, className, lineNumber(), name);
	}

	public void error(Throwable erro) {
		DataCenter.PRINT.error(erro, className, lineNumber(), name);
	}

	public void error(String msg, Throwable erro) {
		DataCenter.PRINT.error(msg, erro, className, lineNumber(), name);
	}

	/**
	 * Frame 0 is getStackTrace, frame 1 is this method and frame 2 is the Log method, so frame 3
	 * holds the caller's line. The result is -1 if the stack is shorter.
	 */
	private int lineNumber() {

		StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();

		if (stackTrace.length > 3)
			return stackTrace[3].getLineNumber();

		return -1;
	}

}
