/*
 * Builds the main window over a fresh temporary config and finds the File menu's trade item by its
 * text. It clicks the item, answers the trial-mode refusal and checks that no trade window is left
 * showing.
 */
package com.wellarel.fastdraw;

import static org.junit.jupiter.api.Assertions.*;

import com.wellarel.commons.dictionary.Sport;
import com.wellarel.commons.updater.AppConfig;
import com.wellarel.fastdraw.trade.FastTradeManagerTest;
import com.wellarel.fastdraw.trade.SendTradeToFastPlan;

import java.awt.Component;
import java.awt.Window;
import java.nio.file.Path;

import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The File menu's FastTrade item, as a trial (needs a display). */
class SendTradeMenuTest
{
  @Test void tradeFromTheMenuIsRefusedInTrialMode(@TempDir Path dir) throws Exception
  {
    FastDrawGUI.initialize(new AppConfig(dir.resolve("appConfig.xml").toString()));
    JMenuItem[] item = new JMenuItem[1];
    SwingUtilities.invokeAndWait(() -> {
      new FastDrawGUI(new Project(Sport.BASKETBALL, dir.resolve("p.fdproject").toFile()));
      for (Component c : FastDrawGUI.getUI().getFrame().getJMenuBar().getMenu(0).getMenuComponents())
        if (c instanceof JMenuItem i && "FastTrade to FastPlan...".equals(i.getText()))
          item[0] = i;
    });
    // The click goes through invokeLater because the message box it opens is modal and would block
    // a waiting call. The answer helper then dismisses the box from this thread and returns its
    // text.
    SwingUtilities.invokeLater(() -> item[0].doClick());
    assertEquals("This feature is not available in Trial mode.", FastTradeManagerTest.answer(JOptionPane.OK_OPTION));
    // An empty run on the event thread waits for whatever follows the dismissal to finish before
    // the windows are checked.
    SwingUtilities.invokeAndWait(() -> {});
    for (Window w : Window.getWindows())
      assertFalse(w instanceof SendTradeToFastPlan && w.isShowing());
  }
}
