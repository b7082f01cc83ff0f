/*
 * Stand-in for the install4j runtime (i4jruntime, not served), which starts the launchers and
 * installer applications defined in the install4j project. Of these only "SilentUpdater" is
 * the project's own code: the Updater program, run here in-process in the same working folder
 * (always blocking, as the project launches it).
 * install4j's own "UpdateChecker" (the hard update) is part of the host and is not rebuilt: the
 * stand-in prints that it would take over now, with its arguments, and returns as a blocking
 * launch that ended with exit value 0.
 * Any other application is not available, and launching it fails with an IOException, as
 * install4j does when it cannot start one.
 */
package com.install4j.api.launcher;

import com.wellarel.commons.updater.Updater;

import java.io.IOException;
import java.util.Arrays;

public class ApplicationLauncher {

    /**
     * Notified by the launched application.
     */
    public interface Callback {

        void exited(int exitValue);

        void prepareShutdown();

    }

    public static void launchApplication(final String id, final String[] args, boolean blocking,
            final Callback callback) throws IOException {
        if (Updater.MAJOR_UPDATE_APP_ID.equals(id)) {
            System.out.println("install4j's update checker would take over now, with arguments "
                    + Arrays.toString(args));
            if (callback != null) {
                callback.exited(0);
            }
            return;
        }
        if (!Updater.SILENT_UPDATE_APP_ID.equals(id)) {
            throw new IOException("Application " + id + " is not available");
        }
        // The blocking flag is ignored: the updater always runs on the calling thread and this
        // returns only after it ends, whereas install4j returns at once for a non-blocking launch.
        int exitValue = 0;
        try {
            Updater.main(args);
        } catch (Exception e) {
            e.printStackTrace();
            exitValue = 1;
        }
        callback.exited(exitValue);
    }

}
