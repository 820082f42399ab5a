/*
 * Checks that a log rolls over, either when its file exceeds DataCenter.SIZE bytes or after
 * DataCenter.SPLIT milliseconds. The old file is left zipped beside one new log. It reuses
 * LogTest's configuration and helpers and writes into separate size and time folders.
 */
package com.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * 日志按大小和时间分割的测试
 *
 */
public class SplitTest {

	@BeforeClass
	public static void init() throws Exception {
		LogTest.init();
	}

	/** 先写first，分割后写second：first只在压缩包里，second只在新的日志里 */
	private void assertSplit(String folder, String first, String second) throws Exception {
		File dir = new File(LogTest.root, folder);
		Log log = LogFactory.getLog(folder, Level.DEBUG);
		log.info(first);
		LogTest.read(dir, first);
		// The 300 ms pause is longer than the 200 ms split period set below. In the size case, the
		// first line alone already exceeds 10 bytes.
		Thread.sleep(300);
		log.info(second);
		String text = LogTest.read(dir, second);
		assertFalse(text, text.contains(first));
		List<Path> logs = LogTest.logs(dir);
		assertEquals(1, logs.size());
		File[] zips = logs.get(0).getParent().toFile().listFiles((d, name) -> name.endsWith(".log.zip"));
		assertEquals(1, zips.length);
		try (ZipFile zipFile = new ZipFile(zips[0])) {
			ZipEntry entry = zipFile.entries().nextElement();
			// The archive holds an entry named like itself without the .zip suffix.
			assertEquals(zips[0].getName(), entry.getName() + ".zip");
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try (InputStream in = zipFile.getInputStream(entry)) {
				for (int b; (b = in.read()) != -1;)
					out.write(b);
			}
			assertTrue(out.toString(), out.toString().contains(first));
		}
	}

	@Test
	public void splitsBySizeAndTime() throws Exception {
		DataCenter.SIZE = 10;
		assertSplit("size", "first by size", "second by size");
		// The 5 MB size is restored before the time case so that only the time rule causes the
		// split.
		DataCenter.SIZE = 5 << 20;
		DataCenter.SPLIT = 200;
		assertSplit("time", "first by time", "second by time");
	}
}
