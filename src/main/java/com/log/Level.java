/*
 * Severity levels ordered by a byte from ECHO 0 to ERROR 4. getLevel matches names ignoring case
 * and falls back to DEBUG.
 */
package com.log;

public enum Level {
	ECHO(0x00), DEBUG(0x01), INFO(0x02), WARN(0x03), ERROR(0x04);

	final byte level;

	private Level(int level) {
		this.level = (byte) level;
	}

	static Level getLevel(String type) {
		for (Level level : values())
			if (level.name().equalsIgnoreCase(type))
				return level;
		System.err.println("Log.level未找到对应日志等级，默认使用debug等级！");
		return DEBUG;
	}
}
