/*
 * Stand-in for the install4j runtime (i4jruntime, not served), which starts the launchers and
 * installer applications defined in the install4j project. Of these only "SilentUpdater" is
 * the project's own code: the Updater program, run here in-process in the same working folder
 * (always blocking, as the project launches it).
 * Any other application (such as install4j's own "UpdateChecker") is not available, and
 * launching it fails with an IOException, as install4j does when it cannot start one.
 */
package com.install4j.api.launcher;

import com.wellarel.commons.updater.Updater;

import java.io.IOException;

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
        if (!Updater.SILENT_UPDATE_APP_ID.equals(id)) {
            throw new IOException("Application " + id + " is not available");
        }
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
