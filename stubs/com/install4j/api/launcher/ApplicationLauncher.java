/*
 * Stand-in for the install4j runtime (i4jruntime, not served), which starts the launchers and
 * installer applications defined in the install4j project. Of these only "SilentUpdater" is
 * the project's own code: the Updater program, run here in-process in the same working folder.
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

    private static final String SILENT_UPDATER = "SilentUpdater";

    public static void launchApplication(final String id, final String[] args, boolean blocking,
            final Callback callback) throws IOException {
        if (!SILENT_UPDATER.equals(id)) {
            throw new IOException("Application " + id + " is not available");
        }
        Runnable run = new Runnable() {
            @Override
            public void run() {
                int exitValue = 0;
                try {
                    Updater.main(args);
                } catch (Exception e) {
                    e.printStackTrace();
                    exitValue = 1;
                }
                if (callback != null) {
                    callback.exited(exitValue);
                }
            }
        };
        if (blocking) {
            run.run();
        } else {
            new Thread(run, id).start();
        }
    }

}
