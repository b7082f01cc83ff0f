/*
 * Runs update checks on a daemon thread and coordinates application shutdown with them through two
 * latches. The thread first runs the hard-update check and applies any silent update already
 * downloaded, then counts down noRestart. After that it downloads a new silent update and empties
 * the HardUpdate folder. With syncRestart set, the program calls awaitNoRestart to wait for the
 * first phase, and an installer-requested shutdown waits in prepareShutdown until markRestartable
 * is called.
 */
package com.wellarel.commons.updater;

import com.install4j.api.launcher.ApplicationLauncher;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class BackgroundUpdater {

	public static final String HARD_UPDATE_DIR = "HardUpdate";

	/**
	 * Released once the restart-capable checks end, whether they succeed or throw.
	 */
	private final CountDownLatch noRestart = new CountDownLatch(1);
	private final CountDownLatch restartable = new CountDownLatch(1);

	private final Logger logger;
	private final Updater updater;
	private final String sport;
	private final boolean syncRestart;
	/**
	 * Volatile because it is written on the updater thread and read from other threads through
	 * isNoRestart.
	 */
	private volatile boolean checksCompleted = false;
	private volatile boolean exiting = false;
	
	public BackgroundUpdater(String sport, boolean syncRestart) {
		this.logger = FastLogger.getLogger();
		this.sport = sport;
		this.syncRestart = syncRestart;
		this.updater = new Updater();
	}

	public BackgroundUpdater initiate() {

		Thread updaterTask = new Thread(
		    new Runnable() {
				@Override
			    public void run() {
					doBackgroundChecks();
				}
			},
			"Updater Task"
		);

		updaterTask.setDaemon(true);
		updaterTask.start();
		return this;
	}
	
	private void doBackgroundChecks() {
		try {
			ApplicationLauncher.Callback callback = new ApplicationLauncher.Callback() {
				@Override
				public void exited(int exitValue) {
					// Reaching exited after prepareShutdown has set exiting means a stop was
					// requested but the application is still running.
					if (exiting) {
						logger.warning("Updater was unable to terminate application");
					}
				}

				@Override
				public void prepareShutdown() {
					exiting = true;
					logger.info("Invoked installer requested shutdown");
					if (syncRestart) {
						try {
							// Holds the shutdown until the application calls markRestartable; an
							// interrupt ends the wait early.
							restartable.await();
						} 
						catch (InterruptedException e) { }
					}
				}
				
			};
			
			logger.info("Performing Hard Update check");
			updater.checkHardUpdate(callback);
			logger.info("Checking for previously downloaded silent update");
			updater.applySilentUpdateIfAvailable(callback);
		}
		finally {
			// The finally block releases waiters even when a check throws; the exception then
			// propagates, and the fetch and cleanup below are skipped.
			checksCompleted = true;
			noRestart.countDown();
		}

		logger.info("Checking for new Silent Update to download");
		updater.fetchSilentUpdate(sport);

		File updateDir = new File(".", BackgroundUpdater.HARD_UPDATE_DIR);
		if(updateDir.exists() && updateDir.isDirectory()) {
			try {
				for(File f : updateDir.listFiles()) {
					if(!f.delete()) {
						logger.warning(String.format("Unable to remove update file %s", f.getName()));
					}
				}
			}
			catch(Exception ex) {
				logger.log(Level.WARNING, "An error occurred whilst cleaning up Updates folder", ex);
			}
		}
	}
	
	public void markRestartable() {
		if (syncRestart) {
			restartable.countDown();
		}
	}
	
	public void awaitNoRestart(long timeout, TimeUnit unit) {
		if (syncRestart) {
			try {
				// Returns after the timeout even if the checks are still running; without
				// syncRestart it returns at once.
				noRestart.await(timeout, unit);
			} 
			catch (InterruptedException e) { }
		}
	}

	public boolean isNoRestart() {
		return checksCompleted;
	}

	public boolean isExiting() {
		return exiting;
	}

}
