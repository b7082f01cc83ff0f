/*
 * Runs a task and reports its progress to a dialog, choosing one of three paths. Headless, the
 * task runs on the calling thread with no window. On the event thread, a modal dialog is shown
 * while a worker thread runs the task, and the worker closes it when done. On any other thread, a
 * non-modal dialog is queued and the task runs on the caller. Status calls post bar updates to the
 * event thread, and any failure is kept and thrown once the task ends.
 */
package com.wellarel.commons.ui;

import java.awt.BorderLayout;
import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/**
 * Runs a task while a small window shows its progress and offers a Cancel button. The
 * constructor returns when the task is done; an exception from the task is thrown on as a
 * RuntimeException. Without a display the task just runs.
 */
public class ProgressWindow {
  /** Progress sink given to the task. */
  public interface Status {
    void setMax(int max);

    void advance();

    boolean isCanceled();
  }

  /** Work run under the progress window. */
  public interface Task {
    void run(Status status) throws Exception;
  }

  private volatile boolean canceled;

  /**
   * Starts at 100 so the bar has a range before the task calls setMax. The fields are volatile
   * because the task's thread writes them and the event thread reads them.
   */
  private volatile int max = 100;

  private volatile int value;

  private JDialog dialog;

  private JProgressBar bar;

  private Throwable failure;

  public ProgressWindow(final String title, final boolean cancelable, final Task task) {
    final Status status = new Status() {
      public void setMax(final int m) {
        // Clamped so the range is never empty; for example, setMax(0) gives 1.
        max = Math.max(1, m);
        update();
      }

      public void advance() {
        value++;
        update();
      }

      public boolean isCanceled() {
        return canceled;
      }
    };
    if (GraphicsEnvironment.isHeadless()) {
      runTask(task, status);
    }
    else if (SwingUtilities.isEventDispatchThread()) {
      // The modal dialog keeps the events flowing while the task runs on its own thread.
      createDialog(title, cancelable);
      final Thread worker = new Thread(title) {
        public void run() {
          runTask(task, status);
          SwingUtilities.invokeLater(new Runnable() {
            public void run() {
              dialog.dispose();
            }
          });
        }
      };
      worker.start();
      // Blocks in a nested event loop until the worker's queued dispose runs, so the join after it
      // waits only for the worker to finish.
      dialog.setVisible(true);
      try {
        worker.join();
      }
      catch (final InterruptedException e) {
        Thread.currentThread().interrupt();
      }
    }
    else {
      SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          createDialog(title, cancelable);
          // Non-modal, so this runnable returns at once instead of holding the event thread.
          dialog.setModal(false);
          dialog.setVisible(true);
        }
      });
      runTask(task, status);
      SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          dialog.dispose();
        }
      });
    }
    // Runtime exceptions and errors are rethrown as they are; checked exceptions are wrapped.
    if (failure instanceof RuntimeException) throw (RuntimeException) failure;
    if (failure instanceof Error) throw (Error) failure;
    if (failure != null) throw new RuntimeException(failure);
  }

  private void runTask(final Task task, final Status status) {
    try {
      task.run(status);
    }
    catch (final Throwable e) {
      failure = e;
    }
  }

  private void createDialog(final String title, final boolean cancelable) {
    dialog = new JDialog((java.awt.Frame) null, title, true);
    dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
    // Built from the current max and value, because updates posted before the dialog existed found
    // no bar and were skipped.
    bar = new JProgressBar(0, max);
    bar.setValue(value);
    final JPanel panel = new JPanel(new BorderLayout(8, 8));
    panel.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
    panel.add(bar, BorderLayout.CENTER);
    if (cancelable) {
      final JButton cancel = new JButton("Cancel");
      // Only sets the flag; the task stops only if it polls isCanceled.
      cancel.addActionListener(new ActionListener() {
        public void actionPerformed(final ActionEvent e) {
          canceled = true;
          cancel.setEnabled(false);
        }
      });
      panel.add(cancel, BorderLayout.EAST);
    }
    dialog.getContentPane().add(panel);
    dialog.setSize(360, 90);
    dialog.setLocationRelativeTo(null);
  }

  private void update() {
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        if (bar != null) {
          bar.setMaximum(max);
          bar.setValue(value);
        }
      }
    });
  }
}
