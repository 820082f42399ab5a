package com.log;

/**
 * 日志信息监听接口
 *
 */
public interface LogMsg {

	/**
	 * 日志数据的输出
	 * 
	 * @param fileName 日志所在文件夹
	 * @param level 日志级别
	 * @param msg 日志消息
	 */
	void getMsg(String fileName, Level level, String msg);

}
