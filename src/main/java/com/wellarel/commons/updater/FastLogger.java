/*
 * Provides one shared "Updater" logger that records every level to Updater.log in the working
 * directory, created on the first getLogger call. Both public methods are synchronized, so the
 * logger and its file handler are built only once.
 */
package com.wellarel.commons.updater;

import java.io.File;
import java.io.IOException;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

public class FastLogger {

	private static Logger logger = null;
    private static FileHandler fh;   
    
    private static void initLogger() {
		try {
			if(logger == null) {
				logger = Logger.getLogger("Updater");
				File currentDir = new File(".");
				String strAppFolder = currentDir.getCanonicalPath();
				if(!strAppFolder.endsWith(File.separator)){
					strAppFolder += File.separator;
				}
				
				// If the file cannot be opened, logger is already set, so later calls return it
				// without a file handler and never retry.
				fh = new FileHandler(strAppFolder + "Updater.log");
		        fh.setFormatter(new SimpleFormatter());
		        logger.addHandler(fh);
		        logger.setLevel(Level.ALL);
			}
		} catch (IOException ioe){
			System.out.println("Could not open log file.");
		}
    }

	public static synchronized Logger getLogger() {
		initLogger();
		return logger;	
	}
	
	public static synchronized void logStackTrace(Exception e){
		// Uses the logger created by getLogger, which must have been called before this.
		logger.log(Level.SEVERE,"Exception during startup: " + e.toString(), e);
	}
}
