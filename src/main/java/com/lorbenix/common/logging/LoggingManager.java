package com.lorbenix.common.logging;

import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

/**
 * Static entry point for the program's logging. Every call names the calling class; the work is
 * done by the installed Log: a plain one that prints to System.out (initSysOutImpl, also the
 * default until something is installed) or one that logs through log4j 1.2 (initLog4jImpl).
 */
public final class LoggingManager implements LogLevels {

	private static volatile Log impl = new SysOutLog(WARN);

	private LoggingManager() {
		// NO INSTANTIATION OF CLASS
	}

	/**
	 * Logs to System.out every event at minimumLevel or above.
	 */
	public static void initSysOutImpl(int minimumLevel) {
		impl = new SysOutLog(minimumLevel);
	}

	/**
	 * Configures log4j from the properties file (watching it for changes if watch is set) and
	 * logs through it. enabledLevels is a mask of the levels that are passed to log4j at all: bit
	 * 0 DEBUG, bit 1 INFO, bit 2 WARN, bit 3 SEVERE; FATAL always is.
	 */
	public static void initLog4jImpl(String propertiesFile, boolean watch, int enabledLevels) {
		if (watch) {
			PropertyConfigurator.configureAndWatch(propertiesFile);
		} else {
			PropertyConfigurator.configure(propertiesFile);
		}
		impl = new Log4jLog(enabledLevels);
	}

	public static void debug(Class caller, String msg) {
		impl.debug(caller, msg);
	}

	public static void debug(Class caller, String msg, Throwable t) {
		impl.debug(caller, msg, t);
	}

	public static void info(Class caller, String msg) {
		impl.info(caller, msg);
	}

	public static void info(Class caller, String msg, Throwable t) {
		impl.info(caller, msg, t);
	}

	public static void warn(Class caller, String msg) {
		impl.warn(caller, msg);
	}

	public static void warn(Class caller, String msg, Throwable t) {
		impl.warn(caller, msg, t);
	}

	public static void severe(Class caller, String msg) {
		impl.severe(caller, msg);
	}

	public static void severe(Class caller, String msg, Throwable t) {
		impl.severe(caller, msg, t);
	}

	public static void fatal(Class caller, String msg, Throwable t) {
		impl.fatal(caller, msg, t);
	}

	public static void log(Class caller, int loggingType, String msg, Throwable t) {
		impl.log(caller, loggingType, msg, t);
	}

	public static boolean isLoggingEnabled(Class caller, int loggingType) {
		return impl.isLoggingEnabled(caller, loggingType);
	}

	/**
	 * The level constant that an int logging type counts as.
	 */
	static int normalize(int loggingType) {
		if (loggingType >= FATAL) {
			return FATAL;
		}
		if (loggingType >= SEVERE) {
			return SEVERE;
		}
		if (loggingType >= WARN) {
			return WARN;
		}
		if (loggingType >= INFO) {
			return INFO;
		}
		return DEBUG;
	}

	/**
	 * The shared part of both Logs: the level methods, and the hand-over of SEVERE and FATAL
	 * throwables to an ExceptionReporter, at most maxReportsPerCycle of them a minute.
	 */
	private abstract static class AbstractLog implements Log {

		private static final long CYCLE_MS = 60 * 1000L;

		private ExceptionReporter reporter;
		private int maxReportsPerCycle;
		private long cycleStart;
		private int reportsInCycle;

		protected abstract void write(Class caller, int level, String msg, Throwable t);

		public synchronized void initExceptionReporter(ExceptionReporter exReporter, int maxReportsPerCycle) {
			this.reporter = exReporter;
			this.maxReportsPerCycle = maxReportsPerCycle;
			this.reportsInCycle = 0;
		}

		public void debug(Class caller, String msg) {
			log(caller, DEBUG, msg, null);
		}

		public void debug(Class caller, String msg, Throwable t) {
			log(caller, DEBUG, msg, t);
		}

		public void info(Class caller, String msg) {
			log(caller, INFO, msg, null);
		}

		public void info(Class caller, String msg, Throwable t) {
			log(caller, INFO, msg, t);
		}

		public void warn(Class caller, String msg) {
			log(caller, WARN, msg, null);
		}

		public void warn(Class caller, String msg, Throwable t) {
			log(caller, WARN, msg, t);
		}

		public void severe(Class caller, String msg) {
			log(caller, SEVERE, msg, null);
		}

		public void severe(Class caller, String msg, Throwable t) {
			log(caller, SEVERE, msg, t);
		}

		public void fatal(Class caller, String msg) {
			log(caller, FATAL, msg, null);
		}

		public void fatal(Class caller, String msg, Throwable t) {
			log(caller, FATAL, msg, t);
		}

		public void log(Class caller, int loggingType, String msg, Throwable t) {
			logWithoutReport(caller, loggingType, msg, t);
			if (t != null && normalize(loggingType) >= SEVERE) {
				report(caller, loggingType, msg, t);
			}
		}

		public void logWithoutReport(Class caller, int loggingType, String msg, Throwable t) {
			if (isLoggingEnabled(caller, loggingType)) {
				write(caller == null ? LoggingManager.class : caller, normalize(loggingType), msg, t);
			}
		}

		private void report(Class caller, int loggingType, String msg, Throwable t) {
			final ExceptionReporter target;
			synchronized (this) {
				if (reporter == null) {
					return;
				}
				final long now = System.currentTimeMillis();
				if (now - cycleStart > CYCLE_MS) {
					cycleStart = now;
					reportsInCycle = 0;
				}
				if (reportsInCycle >= maxReportsPerCycle) {
					return;
				}
				reportsInCycle++;
				target = reporter;
			}
			try {
				target.reportException(caller, loggingType, msg, t);
			} catch (RuntimeException ex) {
				logWithoutReport(LoggingManager.class, WARN, "Exception reporter failed.", ex);
			}
		}
	}

	/**
	 * Prints "time LEVEL [thread] class - message" lines, and the stack trace of a throwable, to
	 * System.out.
	 */
	private static final class SysOutLog extends AbstractLog {

		private final int minimumLevel;

		SysOutLog(int minimumLevel) {
			this.minimumLevel = minimumLevel;
		}

		public boolean isLoggingEnabled(Class caller, int loggingType) {
			return loggingType >= minimumLevel;
		}

		protected void write(Class caller, int level, String msg, Throwable t) {
			final String time = new SimpleDateFormat("HH:mm:ss,SSS").format(new Date());
			final PrintStream out = System.out;
			synchronized (out) {
				out.println(time + " " + levelName(level) + " [" + Thread.currentThread().getName() + "] "
						+ caller.getName() + " - " + msg);
				if (t != null) {
					t.printStackTrace(out);
				}
			}
		}

		private static String levelName(int level) {
			switch (level) {
			case FATAL:
				return "FATAL";
			case SEVERE:
				return "SEVERE";
			case WARN:
				return "WARN";
			case INFO:
				return "INFO";
			default:
				return "DEBUG";
			}
		}
	}

	/**
	 * Logs to the log4j logger named after the calling class; SEVERE is log4j's ERROR.
	 */
	private static final class Log4jLog extends AbstractLog {

		private final int enabledLevels;

		Log4jLog(int enabledLevels) {
			this.enabledLevels = enabledLevels;
		}

		public boolean isLoggingEnabled(Class caller, int loggingType) {
			final int level = normalize(loggingType);
			if (level != FATAL && (enabledLevels & (1 << (level / DEBUG - 1))) == 0) {
				return false;
			}
			return logger(caller).isEnabledFor(toLog4j(level));
		}

		protected void write(Class caller, int level, String msg, Throwable t) {
			logger(caller).log(toLog4j(level), msg, t);
		}

		private static Logger logger(Class caller) {
			return Logger.getLogger(caller == null ? LoggingManager.class : caller);
		}

		private static Level toLog4j(int level) {
			switch (level) {
			case FATAL:
				return Level.FATAL;
			case SEVERE:
				return Level.ERROR;
			case WARN:
				return Level.WARN;
			case INFO:
				return Level.INFO;
			default:
				return Level.DEBUG;
			}
		}
	}
}
