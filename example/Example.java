/*
 * Configures the logger from a Properties object and registers a listener that prints each
 * message's file name and level. It then writes through the global log and through a named "net"
 * log that has its own debug level.
 */
import java.util.Properties;

import com.log.Level;
import com.log.Log;
import com.log.LogFactory;

/**
 * 使用示例：先构建，再运行 java -cp target/classes example/Example.java
 *
 */
public class Example {

	public static void main(String[] args) {
		Properties pros = new Properties();
		pros.setProperty("Log.path", "logs");
		pros.setProperty("Log.level", "info");
		// Four split fields: per LogFactoryTest, three time fields that must not all be zero, then
		// a size in megabytes.
		pros.setProperty("Log.split", "0 3 0 5");
		// 日志消息监听
		LogFactory.init(pros).setLogMsg((fileName, level, msg) -> System.out.println("监听到 " + fileName + " " + level));

		Log log = LogFactory.getLog();
		log.echo("原样输出的一行\r\n");
		log.debug("低于info，不会输出");
		log.info("全局日志");
		log.warn("警告");
		log.error("错误", new IllegalStateException("示例异常"));

		Log net = LogFactory.getLog("net", Level.DEBUG);
		net.debug("net文件夹的调试日志");
		net.info("net文件夹的信息日志");

		System.out.println("日志已写入 " + pros.getProperty("Log.path"));
	}
}
