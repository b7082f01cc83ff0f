/*
 * Modal dialog that takes an e-mail address, checks its form and saves it as an Account through
 * FastTradeManager. The constructor blocks at setVisible until the dialog is disposed, either by a
 * successful save or by Cancel.
 */
package com.wellarel.fastdraw.trade;

import com.wellarel.commons.ui.layout.FlowPanel;
import com.wellarel.commons.ui.layout.JInsetPanel;
import com.wellarel.commons.ui.layout.MatrixPanel;

import java.awt.event.ActionEvent;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

/**
 * Modal dialog that sets up a FastTrade account: the e-mail address entered is checked and kept
 * by the FastTradeManager as a new Account. The constructor shows it.
 */
public class ValidateEmailDialog extends JDialog
{
  JTextField email = new JTextField(30);

  JButton validate = new JButton(new AbstractAction("Validate")
  {
    public void actionPerformed(ActionEvent ae)
    {
      String address = email.getText().trim();

      if (!address.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
      {
        JOptionPane.showMessageDialog(ValidateEmailDialog.this,
            "Please enter a valid email address, such as coach@example.com.",
            "FastTrade Account", JOptionPane.ERROR_MESSAGE);
        // Returning keeps the dialog open so the address can be corrected.
        return;
      }

      try
      {
        // addAccount stores the account under the preferences and writes the preferences file; an
        // IOException from that write is reported below.
        FastTradeManager.getInstance().addAccount(new Account(address));
      }
      catch (IOException e)
      {
        JOptionPane.showMessageDialog(ValidateEmailDialog.this,
            "Your FastTrade account could not be saved: " + e.getMessage(),
            "FastTrade Account", JOptionPane.ERROR_MESSAGE);
        return;
      }

      // Closing only after a successful save ends the modal wait in the constructor.
      dispose();
    }
  });

  JButton cancel = new JButton(new AbstractAction("Cancel")
  {
    public void actionPerformed(ActionEvent ae)
    {
      dispose();
    }
  });

  public ValidateEmailDialog(JFrame owner)
  {
    super(owner, "FastTrade Account", true);

    JInsetPanel p = new MatrixPanel(3, 1, 0, 10, new Object[] {
        "<html>Enter the email address to send your FastTrades from.",
        new FlowPanel(new Object[] { "Email:", Integer.valueOf(5), email }),
        new FlowPanel(1, 10, 0, new Object[] { validate, cancel })
    });
    p.setInsets(10);

    getContentPane().add(p);
    // Pressing Enter, for example in the e-mail field, triggers Validate.
    getRootPane().setDefaultButton(validate);
    pack();
    setLocationRelativeTo(owner);
    setVisible(true);
  }
}
