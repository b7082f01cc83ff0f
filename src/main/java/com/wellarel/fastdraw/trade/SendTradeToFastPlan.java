/*
 * Shows a modal dialog that collects a destination trade email address, a sender account and a
 * trade name, then hands the draft message to FastTradeManager for sending. The constructor gates
 * everything in order: license level, existence of accounts, then the manager lock; if any check
 * fails it returns before the dialog is ever shown. Once past the gates it fills the fields from
 * the manager's preferences and the draft, builds the layout, centres it and shows it. Because the
 * dialog is modal, the closing setVisible(true) blocks until Send or Cancel hides it. Closing the
 * window is routed through Cancel.
 */
package com.wellarel.fastdraw.trade;

import com.wellarel.commons.datatree.DataTree;
import com.wellarel.commons.dictionary.ProductLevel;
import com.wellarel.commons.license.License;
import com.wellarel.commons.ui.layout.BorderPanel;
import com.wellarel.commons.ui.layout.FlowPanel;
import com.wellarel.commons.ui.layout.JInsetPanel;
import com.wellarel.commons.ui.layout.MatrixPanel;
import com.wellarel.commons.util.BrowserLauncher;
import com.wellarel.fastdraw.FastDrawGUI;
import com.wellarel.fastdraw.Project;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.WindowConstants;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.StyleSheet;

public class SendTradeToFastPlan extends JDialog
{
  Message draftMessage;
  JLabel attachmentInfo = new JLabel();
  
  JComboBox sender = new JComboBox();
  JTextField subject = new JTextField();
  JTextField fastPlanTradeEmail = new JTextField(30);
  static String FASTPLAN_FASTTRADEEMAIL = "fastplan.fastTradeEmail";
  
  /**
   * Checks run in a fixed order: a blank address aborts first, then a blank name, and nothing is
   * saved or sent until both pass.
   */
  JButton send = new JButton(new AbstractAction("Send")
  {
    public void actionPerformed(ActionEvent ae)
    {
      if (fastPlanTradeEmail.getText().trim().length() == 0)
      {
        JOptionPane.showMessageDialog(SendTradeToFastPlan.this,
            "You need to specify a FastPlan FastTrade Email address before you can FastTrade plays to your FastPlan account.",
            "FastTrade to FastPlan", JOptionPane.INFORMATION_MESSAGE);
        return;
      }
      
      java.util.List<String> distributionList = new ArrayList<String>();
      // Only the address that is sent has its spaces replaced, so "a b@x" goes out as "a_b@x",
      // while the preference below stores the trimmed text unchanged.
      distributionList.add
        (fastPlanTradeEmail.getText().trim().replace(" ", "_"));
      

      if (subject.getText().trim().length() == 0)
      {
        JOptionPane.showMessageDialog(SendTradeToFastPlan.this, 
            "Please give this FastTrade a name", "FastTrade to FastPlan", 
            JOptionPane.ERROR_MESSAGE);
        return;
      }
      
      draftMessage.setSubject(subject.getText());
      draftMessage.setMessage("<html><head></head><body></body></html>");
      draftMessage.setDate(new Date());
      draftMessage.setSport(Project.getCurrent().getSport());
      
      // Saving under the same key the constructor reads means the next dialog opens with this
      // address already filled in.
      FastTradeManager.getInstance().getPreferences().put
        (FASTPLAN_FASTTRADEEMAIL,
         fastPlanTradeEmail.getText().trim());

      // The selected item is cast to Account because the combo model is built from the manager's
      // account list in the constructor.
      FastTradeManager.getInstance().sendTrade(draftMessage, (Account)sender.getSelectedItem(), distributionList);
      
      setVisible(false);
    }
  });
  
  JButton cancel = new JButton(new AbstractAction("Cancel")
  {
    public void actionPerformed(ActionEvent ae)
    {
      // Choosing Cancel in the confirmation keeps the user composing; going ahead releases the
      // lock the constructor took with getLockWithOverride before hiding.
      if (JOptionPane.showConfirmDialog
            (SendTradeToFastPlan.this,
             "<html><p>Are you sure you want to cancel this FastTrade?</p><p>The FastTrade you are composing will be discarded.</p>",
             "Cancel FastTrade to FastPlan",
             JOptionPane.OK_CANCEL_OPTION,
             JOptionPane.WARNING_MESSAGE) == JOptionPane.CANCEL_OPTION)
          return;

      
      FastTradeManager.getInstance().unlock();
      
      setVisible(false);
    }
  });
  
  JButton setFastPlanTradeEmail = new JButton(new AbstractAction("Change")
  {
    public void actionPerformed(ActionEvent ae)
    {
      // Because the address field is not editable, this button and Clear are the only ways to
      // change it. A cancelled input dialog returns null, and an empty entry is ignored, so the
      // field only ever changes to a non-empty value here.
      String s = (String) JOptionPane.showInputDialog(null,
              "<html>" +
              "Enter the FastPlan FastTrade email address that you want to link this copy of FastDraw to.<br>" +
              "(The FastPlan FastTrade email address can be found on-line by logging into your FastPlan account<br>and checking the User Settings area)",
               "Set FastPlan FastTrade Email Address",
               JOptionPane.PLAIN_MESSAGE,
               null,
               null,
               fastPlanTradeEmail.getText());
      
      if (s != null && s.length() > 0)
        fastPlanTradeEmail.setText(s);
    }
  });
  
  JButton clearFastPlanTradeEmail = new JButton(new AbstractAction("Clear")
  {
    public void actionPerformed(ActionEvent ae)
    {
      // Clearing only empties the field. The stored preference keeps its old value, because Send
      // refuses a blank address before it saves anything.
      if (JOptionPane.showConfirmDialog
          (SendTradeToFastPlan.this,
           "<html><p>Are you sure you want to clear out your FastPlan FastTrade email address?</p>" +
                 "<p>You cannot FastTrade any plays to your FastPlan account without an FastPlan FastTrade email address.</p>",
           "Clear FastPlan FastTrade Address",
           JOptionPane.YES_NO_OPTION,
           JOptionPane.WARNING_MESSAGE) != JOptionPane.NO_OPTION)
        fastPlanTradeEmail.setText("");

    }
  });
  
  public SendTradeToFastPlan(JFrame owner, Message draftMessage)
  {
    super(owner, "FastTrade to FastPlan", true);

    // In trial mode the user sees the message and the constructor returns, so the dialog is never
    // shown.
    if (License.getInstance().getProductLevel() == ProductLevel.TRIAL)
    {
      JOptionPane.showMessageDialog
        (this, "This feature is not available in Trial mode.", 
         "FastDraw", JOptionPane.INFORMATION_MESSAGE);
      return;
    }

    if (!FastTradeManager.getInstance().isOkToSend())
      ;
    
    // With no accounts the user is offered account validation, and the constructor returns whether
    // or not they accept.
    if (FastTradeManager.getInstance().getAccounts().size() == 0)
    {
      if (JOptionPane.showConfirmDialog
          (this,
           "Making your plays available in FastPlan relies on FastTrade technology.  You must validate your email address before sending a FastTrade.  Press OK to set up your FastTrade account.",
           "FastTrade to FastPlan", JOptionPane.OK_CANCEL_OPTION,
           JOptionPane.INFORMATION_MESSAGE) == JOptionPane.OK_OPTION)
        new ValidateEmailDialog(FastDrawGUI.getUI().getFrame());
      
      return;
    }
    
      
    // The lock is requested only after the cheaper checks pass, so an early return above never
    // leaves a lock held.
    if (!FastTradeManager.getInstance().getLockWithOverride(owner))
      return;
      
    sender.setModel
      (new DefaultComboBoxModel(FastTradeManager.getInstance().getAccounts()));
    
    DataTree prefs = FastTradeManager.getInstance().getPreferences();
    String s = prefs.getString(FASTPLAN_FASTTRADEEMAIL);
    
    fastPlanTradeEmail.setText(s == null ? "" : s);
    fastPlanTradeEmail.setEditable(false);

    setName("FastTrade to FastPlan");
    // Closing the window is sent to the Cancel button, so the user still gets the discard
    // confirmation and the lock is released.
    setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
    addWindowListener
      (new WindowAdapter()
       {
         public void windowClosing(WindowEvent e)
         {
           cancel.doClick();
         }
       }
       );

    // Lets Cancel take focus even when the focused field's input verifier would reject its
    // contents.
    cancel.setVerifyInputWhenFocusTarget(false);
    
    this.draftMessage = draftMessage;
    
    attachmentInfo.setText(draftMessage.getPlayCountString());
    // When the draft's account is not in the model, the index stays -1. The code then falls back
    // to the account named by the "lastAccount" preference, and finally to the first entry; for
    // example, an unknown saved name ends on index 0.
    sender.setSelectedItem(draftMessage.getAccount());
    
    if (sender.getSelectedIndex() == -1 && sender.getItemCount() > 0)
    {
      String lastAccount = prefs.getString("lastAccount");
      
      if (lastAccount != null)
      {
        Account a = FastTradeManager.getInstance().getAccount(lastAccount);
        
        if (a != null)
          sender.setSelectedItem(a);
        else
          sender.setSelectedIndex(0);
      }
      else
        sender.setSelectedIndex(0);
    }

    subject.setText(draftMessage.getSubject());
    
    String html =
        "<html><b>Complete this form to make the selected plays/playbooks available as Drill content in FastPlan.<br>"+
        "Make sure to set the FastPlan FastTrade email address below (this email address can be found in FastPlan under User Settings).<br><br>"+
        "If you do not have FastPlan yet, click <a href=\"http://www.sports-vendor.example/planner\">here</a> to learn more.";          
        
    final JEditorPane introPane = new JEditorPane();
    HTMLEditorKit kit = new HTMLEditorKit();

    StyleSheet css = kit.getStyleSheet();
    

    // Starts from a copy of the kit's default rules so the Arial body and paragraph rules are
    // added on top of them. The document is built with this sheet before setText so the rules
    // apply to the text.
    StyleSheet ss = new StyleSheet();
    ss.addStyleSheet(css);
    ss.addRule("body {font-family:arial;font-size:12pt}");
    ss.addRule("p {font-family:arial;margin:2}");

    introPane.setOpaque(false);
    introPane.setEditorKit(kit);
    introPane.setDocument(new HTMLDocument(ss));
    introPane.setText(html);
    introPane.setEditable(false);
    // Only ACTIVATED events open the browser, so hovering over the link does nothing.
    introPane.addHyperlinkListener(new HyperlinkListener() {
      public void hyperlinkUpdate(HyperlinkEvent e) {
          URL u = e.getURL();
          if(e.getEventType().equals(HyperlinkEvent.EventType.ACTIVATED)) {
            BrowserLauncher.openURL(u.toString());
          }
      }
  });

    
    final JInsetPanel p = new MatrixPanel(5, 2, 10, 5, new Object[] {
        "FastPlan FastTrade Email:", new FlowPanel(new Object[] {
          fastPlanTradeEmail, Integer.valueOf(3), setFastPlanTradeEmail, Integer.valueOf(3), clearFastPlanTradeEmail
        }),
        "Use this FastTrade Account:", sender,
        "# of Plays:", attachmentInfo,
        "FastTrade Name:", subject,
    });
    
    p.setInsets(5);
    
    JInsetPanel content = new MatrixPanel(2,1,0,10,
        new Object[] {
          introPane,

    new BorderPanel(0,
      new Component[] { p, null, null,
        new FlowPanel(1,10,0, 
          new Object[] { 
          send, cancel 
        }
      )
    }
    )
    });

    content.setInsets(10);
    
    getContentPane().add(content);
    pack();
    
    // Centres the dialog on the screen; for example, a 1920-pixel-wide screen and a 600-pixel
    // dialog give x = 660.
    Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
    setLocation((d.width - getWidth())/2, (d.height - getHeight())/2);
    setVisible(true);
  }
  
  /**
   * Replaces each name that FastTradeManager.getList resolves to a list with that list's members,
   * repeating until no name resolves. For example, ["team","bob"] with team → ["ann","cy"] becomes
   * ["bob","ann","cy"].
   */
  private static List<String> expandLists(String[] strings)
  {
    List<String> players = new ArrayList<String>(Arrays.asList(strings));

    List<String> alreadyProcessed = new ArrayList<String>();
    
    // look for lists of players, if found, replace with players in group
    
    restart: while (true)
    {
      for (Iterator<String> i = players.iterator(); i.hasNext();)
      {
        String s = i.next().trim();
        
        String[] list = FastTradeManager.getInstance().getList(s);
        
        if (list != null)
        {
          i.remove();
          
          // A list name that has already been expanded is removed without being re-added. This
          // keeps a list that contains itself from looping forever.
          if (alreadyProcessed.indexOf(s) == -1)
          {
            players.addAll(Arrays.asList(list));
            alreadyProcessed.add(s);
          }
            
          continue restart;
        }
      }
      
      return players;
    }
  }

}
