/*
 * Builds a single log4j logger named "miratro.CShroff2" on the first getLogger call and returns
 * that same logger afterwards, so only the first call's path is used. Level, pattern, file name,
 * size limit and backup count all come from ErrorFile keys.
 */
package miratro;

import java.io.IOException;
import java.util.Enumeration;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.RollingFileAppender;

/**
 * A log utility class uses the log4j open-source library 
 */
class Log {

	private static Log instance = null;
	
	private static Logger logger = null;
	
	private boolean appenderBeingAdded = false;
	
	
	/**
	 * Constructor
	 */
	private Log(String sLogFilePath) {
		
		BasicConfigurator.configure();
		logger = Logger.getRootLogger();

		Enumeration e = logger.getAllAppenders();
		while (e.hasMoreElements()) {
			System.out.println(e.nextElement());
		}		
		
		logger = Logger.getLogger("miratro.CShroff2");
		// An empty or unrecognised LOG_LEVEL value makes Level.toLevel fall back to DEBUG.
		logger.setLevel(Level.toLevel(ErrorFile.getMsg("LOG_LEVEL")));
		PatternLayout patternLayout = new PatternLayout(ErrorFile.getMsg("LOG_PATTERN"));

		System.out.println("logger.getAppender ="+logger.getAppender("FILE_APPENDER"));	
		

		if (!appenderBeingAdded) {
			appenderBeingAdded = true;
			createFileAppender(sLogFilePath, patternLayout);
			appenderBeingAdded = false;
		}
		
	}

	/**
	 * Returns the shared logger, creating it on first use.
	 */
	public static Logger getLogger(String sLogFilePath) {
		
		if (instance == null)
			instance = new Log(sLogFilePath);
		
		return logger;
	}

	/**
	 * Adds a rolling file appender to the logger unless one is already present.
	 * @param patternLayout 
	 */
	private synchronized void createFileAppender(String sLogFilePath, PatternLayout patternLayout) {
		// The lookup by name keeps a repeated call from attaching a second file appender.
		if (logger.getAppender("FILE_APPENDER") == null) {

			try {
				// The path is joined directly to the file name, so it needs a trailing separator,
				// and "/var/log/" with "app.log" gives "/var/log/app.log"; true appends to an
				// existing file.
				RollingFileAppender appender = new RollingFileAppender(patternLayout, sLogFilePath + ErrorFile.getMsg("LOG_FILENAME"), true);
				appender.setMaxFileSize(ErrorFile.getMsg("LOG_MAXFILESIZE"));
				String sBackupIndex = ErrorFile.getMsg("LOG_BACKUPINDEX");
				// A missing LOG_BACKUPINDEX gives "", and parseInt then throws
				// NumberFormatException, which this catch does not handle.
				appender.setMaxBackupIndex(Integer.parseInt(sBackupIndex));
				appender.setName("FILE_APPENDER");
				
				logger.addAppender(appender);
				
			} catch (IOException ioe) {
				System.out.println("Cannot create the log file : " + sLogFilePath + ErrorFile.getMsg("LOG_FILENAME"));
				ioe.printStackTrace();
			}
		}
	}	
	
	
}
