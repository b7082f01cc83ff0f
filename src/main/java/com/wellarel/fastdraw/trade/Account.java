package com.wellarel.fastdraw.trade;

import java.io.Serializable;

/**
 * A FastTrade sender account: an e-mail address validated for FastTrade. Shown by its address in
 * the sender combo box.
 */
public class Account implements Serializable
{
  private static final long serialVersionUID = 1L;

  private final String email;

  public Account(String email)
  {
    // FastTradeManager stores accounts keyed by this address, so two accounts with the same
    // address replace each other.
    this.email = email;
  }

  public String getEmail()
  {
    return email;
  }

  public String toString()
  {
    return email;
  }
}
