/*
 * Writes through real logs into a temporary root and checks folder layout, line format, level
 * filtering, listeners, console echo, thread safety, cleanup of expired months and flushing at JVM
 * exit. Writing happens asynchronously, so read polls the files every 20 ms for up to 5 seconds
 * until the expected text appears. A single init sets info level with console output off. All
 * tests share that config and the DataCenter statics, and most of them write to a folder of their
 * own under root so their outputs do not mix.
 */
package com.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * 日志写入的测试，写日志的线程异步写入，读取时限时等待
 *
 */
public class LogTest {

	/**
	 * These are static so that SplitTest can reuse the same root and configuration through init.
	 */
	static File root;
	static LogFactory.Config config;

	@BeforeClass
	public static void init() throws Exception {
		root = Files.createTempDirectory("log").toFile();
		Properties pros = new Properties();
		pros.setProperty(LogConfigValue.PATH, root.getPath());
		pros.setProperty(LogConfigValue.LEVEL, "info");
		pros.setProperty(LogConfigValue.SYSTEM, "false");
		config = LogFactory.init(pros);
	}

	/** 文件夹下所有的日志文件 */
	static List<Path> logs(File dir) throws Exception {
		// A folder that does not exist yet yields an empty list, so read keeps polling instead of
		// failing.
		if (!dir.exists())
			return new ArrayList<Path>();
		try (Stream<Path> paths = Files.walk(dir.toPath())) {
			// Sorting fixes the order in which several files are concatenated.
			return paths.filter(p -> p.toString().endsWith(".log")).sorted().collect(Collectors.toList());
		}
	}

	/** 等待文件夹下的日志含有text，返回所有日志内容 */
	static String read(File dir, String text) throws Exception {
		// After the deadline, whatever has been read is returned, so the caller's assertion shows
		// the actual content.
		long end = System.currentTimeMillis() + 5000;
		StringBuilder all;
		do {
			Thread.sleep(20);
			all = new StringBuilder();
			for (Path path : logs(dir))
				all.append(new String(Files.readAllBytes(path)));
		} while (!all.toString().contains(text) && System.currentTimeMillis() < end);
		return all.toString();
	}

	/** 一行格式化日志的正则 */
	static String line(String type, String msg) {
		// The level name is followed by one space inside the brackets, for example "[INFO ]". The
		// caller appears as class<line>, and the thread is the current test thread.
		return "\\[" + type + " \\] \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d \\[" + Thread.currentThread().getName()
				+ "\\] com\\.log\\.LogTest<\\d+>: " + Pattern.quote(msg) + "\r\n";
	}

	@Test
	public void globalLogNamesCallerLine() throws Exception {
		Log log = LogFactory.getLog();
		// This is the line of the info call just below, which the log must report as the caller.
		int line = new Throwable().getStackTrace()[0].getLineNumber() + 1;
		log.info("global line");
		String text = read(new File(root, "default"), "global line");
		assertTrue(text, text.contains("com.log.LogTest<" + line + ">: global line\r\n"));
		Calendar now = Calendar.getInstance();
		// Files go under default/<month>/<day>/ without zero padding. One is added because
		// Calendar.MONTH is 0-based.
		String day = "default/" + (now.get(Calendar.MONTH) + 1) + "/" + now.get(Calendar.DAY_OF_MONTH) + "/";
		for (Path path : logs(new File(root, "default")))
			assertTrue(path.toString(), root.toPath().relativize(path).toString().replace('\\', '/')
					.matches(day + "\\d{4}-\\d\\d-\\d\\d \\d\\d-\\d\\d-\\d\\d\\.log"));
	}

	/** 子进程：写一行日志后main结束 */
	public static void main(String[] args) throws Exception {
		// In the child process, root is created under the java.io.tmpdir that the parent passes
		// in.
		init();
		LogFactory.getLog().info("last line");
	}

	@Test
	public void programEndsAfterLastLineIsWritten() throws Exception {
		File tmp = Files.createTempDirectory("exit").toFile();
		// Setting java.io.tmpdir makes the child write under tmp. Exiting within 10 s shows that
		// the writer does not keep the JVM alive, and the read below shows the last line was
		// flushed before exit.
		Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-Djava.io.tmpdir=" + tmp, "-cp", System.getProperty("java.class.path"), LogTest.class.getName()).start();
		try {
			assertTrue(process.waitFor(10, TimeUnit.SECONDS));
		} finally {
			process.destroyForcibly();
		}
		assertTrue(read(tmp, "last line").contains("last line"));
	}

	@Test
	public void namedLogsKeepTheirOwnFolder() throws Exception {
		for (int i = 0; i < 3; i++) {
			LogFactory.getLog().info("a" + i);
			LogFactory.getLog("net", Level.WARN).info("hidden" + i);
			LogFactory.getLog("net", Level.WARN).warn("b" + i);
			// A null name writes to the global folder, and the c lines still appear at info
			// despite Level.ERROR.
			LogFactory.getLog(null, Level.ERROR).info("c" + i);
		}
		String global = read(new File(root, "default"), "c2"), net = read(new File(root, "net"), "b2");
		// The match starts at a2 because the default folder also holds lines from other tests. The
		// net folder, by contrast, must contain exactly the three warn lines.
		assertTrue(global, global.matches("(?s).*" + line("INFO", "a2") + line("INFO", "c2")));
		assertFalse(global, global.contains("b0"));
		assertTrue(net, net.matches(line("WARN", "b0") + line("WARN", "b1") + line("WARN", "b2")));
	}

	@Test
	public void threadsLoseNoLine() throws Exception {
		Thread[] threads = new Thread[4];
		for (int t = 0; t < threads.length; t++) {
			String name = "t" + t + "-";
			(threads[t] = new Thread(() -> {
				Log log = LogFactory.getLog("threads", Level.INFO);
				for (int i = 0; i < 2000; i++)
					log.info(name + i);
			})).start();
		}
		for (Thread thread : threads)
			thread.join();
		LogFactory.getLog("threads", Level.INFO).info("threads end");
		String text = read(new File(root, "threads"), "threads end");
		String[] lines = text.split("\r\n");
		Set<String> msgs = new HashSet<String>();
		for (String line : lines)
			msgs.add(line.substring(line.indexOf(">: ")));
		// 4 threads times 2000 lines, plus the end line, gives 8001. The line count catches lost
		// lines, and the set size catches duplicates.
		assertEquals(8001, lines.length);
		assertEquals(8001, msgs.size());
	}

	@Test
	public void expiredMonthsAreDeleted() throws Exception {
		File dir = new File(root, "exp");
		int month = Calendar.getInstance().get(Calendar.MONTH) + 1;
		// With current month m, (m+9)%12+1 is three months back and (m+10)%12+1 is two months
		// back. For example, m = 1 gives 11 and 12. Only the older folder and the stray file must
		// be removed.
		File expired = new File(dir, (month + 9) % 12 + 1 + "/3"), kept = new File(dir, (month + 10) % 12 + 1 + "/3");
		File junk = new File(dir, "junk.txt");
		assertTrue(expired.mkdirs() && kept.mkdirs() && junk.createNewFile());
		assertTrue(new File(expired, "old.log").createNewFile() && new File(kept, "old.log").createNewFile());
		// The cleanup is checked after this first write into the exp folder.
		LogFactory.getLog("exp", Level.INFO).info("new file");
		read(dir, "new file");
		assertFalse(expired.getParentFile().exists());
		assertFalse(junk.exists());
		assertTrue(new File(kept, "old.log").exists());
	}

	@Test
	public void listenerGetsLinesThatPass() {
		List<String> got = new ArrayList<String>();
		config.setLogMsg((fileName, level, msg) -> got.add(fileName + " " + level + " " + msg));
		// Passing null must leave the first listener in place, since two messages are still
		// expected.
		config.setLogMsg(null);
		Log log = LogFactory.getLog("listen", Level.WARN);
		log.echo("raw");
		log.info("hidden");
		log.warn("shown");
		// The count is checked without waiting, so the listener runs on the calling thread. The
		// info line filtered at WARN never reaches it.
		assertEquals(2, got.size());
		assertEquals("listen ECHO raw", got.get(0));
		// For formatted levels, msg is the whole formatted line, including the trailing \r\n.
		assertTrue(got.get(1), got.get(1).matches("listen WARN " + line("WARN", "shown")));
	}

	@Test
	public void levelsFilterAndReachConsole() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream(), err = new ByteArrayOutputStream();
		PrintStream stdout = System.out, stderr = System.err;
		System.setOut(new PrintStream(out, true));
		System.setErr(new PrintStream(err, true));
		File dir = new File(root, "levels");
		Log log = LogFactory.getLog("levels", Level.INFO);
		String text;
		try {
			// With SYSTEM on, echo, info and warn lines go to System.out, while lines carrying a
			// throwable and error lines go to System.err, as the assertions below require.
			DataCenter.SYSTEM = true;
			log.echo("raw text\r\n");
			log.debug("debug line");
			log.info("info line");
			log.warn("warn line");
			log.info("info cause", new IllegalStateException("info trace"));
			log.error("error line");
			log.error(new IllegalArgumentException("error trace"));
			log.error("error cause", new RuntimeException("cause trace"));
			// This waits for the last console-on line before SYSTEM is turned off again.
			read(dir, "cause trace");
			DataCenter.SYSTEM = false;
			log.warn("quiet line");
			text = read(dir, "quiet line");
		} finally {
			System.setOut(stdout);
			System.setErr(stderr);
		}
		// A stack trace is one or more tab-indented frame lines followed by a blank line.
		String trace = "(\t[^\r\n]+\r\n)+\r\n";
		assertTrue(text, text.matches("raw text\r\n" + line("INFO", "info line") + line("WARN", "warn line")
				+ line("INFO", "info cause") + line("INFO", "java.lang.IllegalStateException: info trace") + trace
				+ line("ERROR", "error line") + line("ERROR", "java.lang.IllegalArgumentException: error trace") + trace
				+ line("ERROR", "error cause") + line("ERROR", "java.lang.RuntimeException: cause trace") + trace
				+ line("WARN", "quiet line")));
		assertTrue(out.toString().matches("raw text\r\n" + line("INFO", "info line") + line("WARN", "warn line")));
		// stderr must start with exactly the file text from the info-cause line through the last
		// trace.
		assertTrue(err.toString().startsWith(text.substring(text.indexOf("[INFO ]", text.indexOf("warn line")),
				text.indexOf("[WARN ]", text.indexOf("cause trace")))));
	}
}
