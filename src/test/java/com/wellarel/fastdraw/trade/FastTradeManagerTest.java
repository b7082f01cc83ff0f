package com.wellarel.fastdraw.trade;

import static org.junit.jupiter.api.Assertions.*;

import com.wellarel.api.service.fasttrade.FastTradeClient;
import com.wellarel.commons.datatree.DataTree;
import com.wellarel.commons.dictionary.Sport;
import com.wellarel.fastdraw.court.Court;
import com.wellarel.fastdraw.drawing.Play;
import com.wellarel.fastdraw.stencil.PositionStencil;
import com.wellarel.fastdraw.stencil.RouteStencil;

import java.awt.Window;
import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.List;
import java.util.concurrent.FutureTask;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules the FastTrade dialog rests on, through the manager (needs a display for the lock). */
public class FastTradeManagerTest
{
  @TempDir static Path dir;

  /**
   * These are set before any test touches the manager, so the preferences and the outbox go to the
   * temporary folder.
   */
  @BeforeAll static void settings()
  {
    System.setProperty(FastTradeManager.PREFERENCES_PROPERTY, dir.resolve("fasttrade.prefs").toString());
    System.setProperty(FastTradeClient.OUTBOX_PROPERTY, dir.resolve("outbox").toString());
  }

  /** Waits for a shown option pane, answers it with value and returns its message. */
  public static Object answer(Object value) throws Exception
  {
    // Polls up to 100 times at 100 ms intervals, about ten seconds, before failing.
    for (int i = 0; i < 100; i++, Thread.sleep(100))
      for (Window w : Window.getWindows())
        if (w.isShowing() && w instanceof JDialog && ((JDialog) w).getContentPane().getComponentCount() > 0
            && ((JDialog) w).getContentPane().getComponent(0) instanceof JOptionPane pane)
        {
          // Setting the value on the event thread answers and closes the pane.
          SwingUtilities.invokeAndWait(() -> pane.setValue(value));
          return pane.getMessage();
        }
    // fail always throws; the return is only there for the type.
    return fail("no option pane shown");
  }

  @Test void sendsThroughTheLockToTheServiceAndKeepsPreferences() throws Exception
  {
    FastTradeManager m = FastTradeManager.getInstance();
    // This holds only with a fresh preferences file.
    assertTrue(m.getAccounts().isEmpty());
    m.addAccount(new Account("coach@example.com"));
    Account coach = m.getAccount("coach@example.com");
    assertEquals(List.of(coach), m.getAccounts());

    assertTrue(m.getLockWithOverride(null));
    // The second request runs on the event thread, where its confirmation pane is shown;
    // cancelling it leaves the lock refused.
    FutureTask<Boolean> second = new FutureTask<>(() -> m.getLockWithOverride(null));
    SwingUtilities.invokeLater(second);
    answer(JOptionPane.CANCEL_OPTION);
    assertFalse(second.get());
    assertFalse(m.isOkToSend());

    // New plays already hold frames, so get(2) needs no frames to be added first.
    Play boxOut = new Play("Box Out", Court.forSport(Sport.SOCCER)), press = new Play("Press", boxOut.getCourt());
    boxOut.get(0).add(new PositionStencil("GK", 10, 20));
    RouteStencil run = new RouteStencil(5, 5);
    run.addPoint(30, 40);
    press.get(2).add(run);
    Message message = new Message(List.of(boxOut, press));
    message.setSubject("Corners");
    message.setMessage("<html></html>");
    message.setSport(Sport.SOCCER);
    message.setDate(new Date());
    m.getPreferences().put(SendTradeToFastPlan.FASTPLAN_FASTTRADEEMAIL, "plan@example.com");
    m.sendTrade(message, coach, List.of("plan@example.com"));
    assertTrue(m.isOkToSend());

    // Exactly one trade file is expected, so the outbox must start empty.
    File[] kept = dir.resolve("outbox").toFile().listFiles((d, name) -> name.endsWith(".txt"));
    assertEquals(1, kept.length);
    String trade = Files.readString(kept[0].toPath());
    for (String line : new String[] { "From: coach@example.com", "To: plan@example.com",
        "Subject: Corners", "Sport: Soccer", "Plays: Box Out, Press", "<html></html>" })
      assertTrue(trade.contains(line), line);

    // The serialized plays are in a file next to the text file, with the same name and a .plays
    // extension.
    try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(kept[0].getPath().replace(".txt", ".plays"))))
    {
      @SuppressWarnings("unchecked")
      List<Play> plays = (List<Play>) in.readObject();
      assertEquals(List.of("Box Out", "Press"), List.of(plays.get(0).getName(), plays.get(1).getName()));
      assertEquals(boxOut.size(), plays.get(0).size());
      Court.Orientation o = boxOut.getCourt().getOrientation();
      assertEquals(boxOut.get(0).get(0).getBoundingRectangle(o), plays.get(0).get(0).get(0).getBoundingRectangle(o));
      // Only frame 2 of Press got the route, so frame 1 stays empty.
      assertTrue(plays.get(1).get(1).isEmpty());
      assertTrue(plays.get(1).get(2).get(0) instanceof RouteStencil);
      assertEquals(run.getBoundingRectangle(o), plays.get(1).get(2).get(0).getBoundingRectangle(o));
    }

    try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(dir.resolve("fasttrade.prefs").toFile())))
    {
      DataTree saved = (DataTree) in.readObject();
      assertEquals("coach@example.com", saved.getString("lastAccount"));
      assertEquals("plan@example.com", saved.getString(SendTradeToFastPlan.FASTPLAN_FASTTRADEEMAIL));
      assertEquals("coach@example.com", saved.getDataTree("accounts").getString("coach@example.com"));
    }
  }

  @Test void namedListsGiveTheirMembers()
  {
    DataTree lists = new DataTree();
    // Spaces around the names are trimmed.
    lists.put("guards", " pg@example.com, sg@example.com ");
    FastTradeManager.getInstance().getPreferences().put("lists", lists);
    assertArrayEquals(new String[] { "pg@example.com", "sg@example.com" },
        FastTradeManager.getInstance().getList("guards"));
    // A name that is not a list gives null, even when it is an address.
    assertNull(FastTradeManager.getInstance().getList("pg@example.com"));
  }
}
