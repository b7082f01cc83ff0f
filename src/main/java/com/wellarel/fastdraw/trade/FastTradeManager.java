package com.wellarel.fastdraw.trade;

import com.wellarel.api.service.fasttrade.FastTradeClient;
import com.wellarel.commons.datatree.DataTree;
import com.wellarel.fastdraw.drawing.Play;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

/**
 * Singleton for FastTrade: the sender accounts, named distribution lists and other preferences
 * (a DataTree saved to a file in the working folder, or the file named by the system property
 * "fasttrade.preferences"), the lock that lets one FastTrade be composed at a time (a lock file
 * beside the preferences, so it holds across running copies), and sending through the FastTrade
 * service.
 */
public class FastTradeManager
{
  static final String PREFERENCES_PROPERTY = "fasttrade.preferences";

  private static FastTradeManager instance;

  /**
   * Resolved against the working folder unless the property gives an absolute path.
   */
  private final File file = new File(System.getProperty(PREFERENCES_PROPERTY, "fasttrade.prefs"));
  /**
   * The lock sits beside the preferences, so each preferences file has its own lock.
   */
  private final File lockFile = new File(file.getPath() + ".lock");
  private final FastTradeClient client = new FastTradeClient();
  private DataTree preferences = new DataTree();

  /**
   * Synchronized so that two threads can't build two managers that read and save the same file.
   */
  public static synchronized FastTradeManager getInstance()
  {
    if (instance == null)
      instance = new FastTradeManager();
    return instance;
  }

  private FastTradeManager()
  {
    if (file.exists())
    {
      try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file)))
      {
        preferences = (DataTree) in.readObject();
      }
      catch (IOException | ClassNotFoundException e)
      {
        // Unreadable preferences start over empty; the next save replaces the file.
        e.printStackTrace();
      }
    }
  }

  public DataTree getPreferences()
  {
    return preferences;
  }

  private void save() throws IOException
  {
    // Writes the whole tree over the old file.
    try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file)))
    {
      out.writeObject(preferences);
    }
  }

  /** The accounts, kept under "accounts" in the preferences by e-mail address. */
  public Vector<Account> getAccounts()
  {
    Vector<Account> accounts = new Vector<Account>();
    // With no accounts saved yet, the list is empty.
    DataTree tree = preferences.getDataTree("accounts");

    if (tree != null)
      for (String email : tree.keySet())
        accounts.add((Account) tree.get(email));

    return accounts;
  }

  public Account getAccount(String email)
  {
    DataTree tree = preferences.getDataTree("accounts");
    return tree == null ? null : (Account) tree.get(email);
  }

  void addAccount(Account account) throws IOException
  {
    DataTree tree = preferences.getDataTree("accounts");

    // The accounts subtree is created with the first account.
    if (tree == null)
      preferences.put("accounts", tree = new DataTree());

    // An account whose address is already stored replaces the old one. The preferences are saved
    // at once.
    tree.put(account.getEmail(), account);
    save();
  }

  /**
   * Members of the distribution list with this name, kept under "lists" in the preferences as
   * comma-separated text, or null when no list has this name.
   */
  public String[] getList(String name)
  {
    DataTree lists = preferences.getDataTree("lists");
    String members = lists == null ? null : lists.getString(name);
    // Trimming first keeps outer spaces out of the first and last members; for example, " ann ,
    // bob,cy " gives ann, bob and cy.
    return members == null ? null : members.trim().split("\\s*,\\s*");
  }

  /** True when no FastTrade is being composed, here or in another copy. */
  public boolean isOkToSend()
  {
    // Only checks; it doesn't take the lock.
    return !lockFile.exists();
  }

  /**
   * Takes the lock. When it is already held, which may also be a lock left by a copy that did not
   * close properly, the user may override it.
   */
  public boolean getLockWithOverride(JFrame owner)
  {
    try
    {
      // createNewFile checks and creates the file in one step, so two copies can't both get true
      // here.
      if (lockFile.createNewFile())
        return true;

      // OK leaves the existing lock file as it is; the first call to unlock, by anyone, removes
      // it.
      return JOptionPane.showConfirmDialog
        (owner,
         "<html><p>Another FastTrade is being composed, perhaps in another copy of FastDraw.</p>" +
         "<p>Press OK to override it and compose this one.</p>",
         "FastTrade", JOptionPane.OK_CANCEL_OPTION,
         JOptionPane.WARNING_MESSAGE) == JOptionPane.OK_OPTION;
    }
    catch (IOException e)
    {
      JOptionPane.showMessageDialog(owner, "FastTrade could not be started: " + e.getMessage(),
          "FastTrade", JOptionPane.ERROR_MESSAGE);
      return false;
    }
  }

  public void unlock()
  {
    // Deletes the file whoever took the lock.
    lockFile.delete();
  }

  /**
   * Hands the message, with its plays (their names, and the plays themselves in the project's Java
   * serialization), to the FastTrade service, remembers the sender as "lastAccount" and saves the
   * preferences, and releases the lock whatever happens.
   */
  public void sendTrade(Message message, Account sender, List<String> recipients)
  {
    try
    {
      message.setAccount(sender);

      List<String> playNames = new ArrayList<String>();
      for (Play play : message.getPlays())
        playNames.add(play.getName());

      ByteArrayOutputStream plays = new ByteArrayOutputStream();
      try (ObjectOutputStream out = new ObjectOutputStream(plays))
      {
        // Copied into an ArrayList so that a plain list is serialized, whatever getPlays returns.
        out.writeObject(new ArrayList<Play>(message.getPlays()));
      }

      // If this throws, the error is shown, and neither lastAccount nor the preferences are saved.
      client.sendTrade(sender.getEmail(), recipients, message.getSubject(), message.getMessage(),
          String.valueOf(message.getSport()), message.getDate(), playNames, plays.toByteArray());

      preferences.put("lastAccount", sender.getEmail());
      save();
    }
    catch (IOException e)
    {
      // A null owner centres the dialog on the screen.
      JOptionPane.showMessageDialog(null, "The FastTrade could not be completed: " + e.getMessage(),
          "FastTrade", JOptionPane.ERROR_MESSAGE);
    }
    finally
    {
      // Runs on success, on IOException and on unchecked exceptions alike.
      unlock();
    }
  }
}
