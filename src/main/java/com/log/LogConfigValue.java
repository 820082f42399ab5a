package com.log;

/**
 * 
 * 日志配置信息字段
 *
 */
public interface LogConfigValue {

	
	/**	日志最多保留月份，过期的自动删除(范围1-11)*/
	String MONTH = "Log.month";
	/**	输出日志级别 */
	String LEVEL = "Log.level";
	/**	日志保存路径 */
	String PATH = "Log.path";
	/**
	 * 日志分割时间,每隔此时间间隔分割日志,
	 * 该字段由四段值构成，比如“0 3 0 5”,前三个分别是天，小时，分钟，天范围（0-30），
	 * 小时(0-24),分钟(0-60)，最后是单个日志最大限制，单位MB(范围1-127)
	 */
	String SPLIT = "Log.split";
	/**在控制台打印日志使能*/
	String SYSTEM = "Log.system";
	
}
