/*
 * Tests LogFactory.init. getLog must throw before init, and a second init must throw. The path is
 * made absolute and the parsed values are stored in DataCenter statics. Out-of-range or malformed
 * month and split values are reported on System.err, and the defaults are kept. Each test first
 * resets those statics and captures stderr, because the assertions read both.
 */
package com.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * 初始化配置的测试，每个测试前重置数据中心
 *
 */
public class LogFactoryTest {

	private final ByteArrayOutputStream err = new ByteArrayOutputStream();
	private final PrintStream stderr = System.err;

	@Before
	public void reset() {
		// These are the defaults the fallback tests expect: 1 month, 3 hours in milliseconds, and
		// 5 MB.
		DataCenter.PATH = null;
		DataCenter.MONTH = 1;
		DataCenter.SPLIT = 3 * 60 * 60 * 1000;
		DataCenter.SIZE = 5 << 20;
		System.setErr(new PrintStream(err, true));
	}

	@After
	public void restore() {
		System.setErr(stderr);
	}

	private Properties init(String month, String split) {
		Properties pros = new Properties();
		pros.setProperty(LogConfigValue.PATH, "target/init-test");
		pros.setProperty(LogConfigValue.MONTH, month);
		pros.setProperty(LogConfigValue.SPLIT, split);
		pros.setProperty(LogConfigValue.LEVEL, "warn");
		pros.setProperty(LogConfigValue.SYSTEM, "false");
		LogFactory.init(pros);
		return pros;
	}

	@Test
	public void initAppliesSettingsOnce() {
		try {
			LogFactory.getLog();
			fail("init之前getLog应抛出异常");
		} catch (RuntimeException e) {
		}
		Properties pros = init("3", "1 2 3 4");
		String path = new File("target/init-test").getAbsolutePath();
		assertEquals(path, pros.getProperty(LogConfigValue.PATH));
		assertEquals(path, DataCenter.PATH);
		assertTrue(new File(path, "default").isDirectory());
		assertFalse(DataCenter.SYSTEM);
		assertEquals(Level.WARN.level, DataCenter.CUR_LEVEL);
		assertEquals(3, DataCenter.MONTH);
		// The fields read as days, hours, minutes and megabytes. 1 day 2 h 3 min is 26*60+3 = 1563
		// minutes, which is 93,780,000 ms. The size 4 gives 4 << 20 = 4,194,304 bytes.
		assertEquals(((24 + 2) * 60 + 3) * 60 * 1000L, DataCenter.SPLIT);
		assertEquals(4 << 20, DataCenter.SIZE);
		try {
			init("3", "1 2 3 4");
			fail("第二次init应抛出异常");
		} catch (RuntimeException e) {
		}
		// Valid values must print no warning at all.
		assertEquals("", err.toString());
	}

	@Test
	public void outOfRangeValuesFallBack() {
		// Month 12 and all four split fields are out of range. Each must print its own warning,
		// plus one for the first three fields being zero, and every value must stay at the reset
		// default.
		init("12", "31 25 61 0");
		String msg = err.toString();
		for (String s : new String[] { "Log.month", "Log.split第一个", "Log.split第二个", "Log.split第三个",
				"Log.split第四个", "Log.split前三个参数都为0" })
			assertTrue(s, msg.contains(s));
		assertEquals(1, DataCenter.MONTH);
		assertEquals(3 * 60 * 60 * 1000, DataCenter.SPLIT);
		assertEquals(5 << 20, DataCenter.SIZE);
	}

	@Test
	public void wrongFieldCountKeepsDefaults() {
		// Three fields instead of four is a format error, so neither the split time nor the size
		// changes.
		init("2", "0 1 0");
		assertTrue(err.toString().contains("Log.split分割字符格式有误"));
		assertEquals(3 * 60 * 60 * 1000, DataCenter.SPLIT);
		assertEquals(5 << 20, DataCenter.SIZE);
	}
}
