package com.wellarel.fastdraw.trade;

import com.wellarel.commons.dictionary.Sport;
import com.wellarel.fastdraw.drawing.Play;

import java.util.Date;
import java.util.List;

/**
 * A FastTrade being composed: the plays it carries, its subject, HTML message, date and sport,
 * and the account it is sent from (set when it is sent).
 */
public class Message
{
  private final List<Play> plays;
  private Account account;
  private String subject;
  private String message;
  private Date date;
  private Sport sport;

  public Message(List<Play> plays)
  {
    // The list is kept as given, not copied, so later changes to it show up in getPlays and in the
    // play count.
    this.plays = plays;
  }

  public List<Play> getPlays()
  {
    return plays;
  }

  public String getPlayCountString()
  {
    // Only a count of exactly one is singular. Zero and every other count use the plural, for
    // example "0 plays" and "3 plays".
    return plays.size() == 1 ? "1 play" : plays.size() + " plays";
  }

  public Account getAccount()
  {
    return account;
  }

  /**
   * Package-private, so only classes in this package set the sending account. Until then it is
   * null.
   */
  void setAccount(Account account)
  {
    this.account = account;
  }

  public String getSubject()
  {
    return subject;
  }

  public void setSubject(String subject)
  {
    this.subject = subject;
  }

  public String getMessage()
  {
    return message;
  }

  public void setMessage(String message)
  {
    this.message = message;
  }

  public Date getDate()
  {
    return date;
  }

  public void setDate(Date date)
  {
    this.date = date;
  }

  public Sport getSport()
  {
    return sport;
  }

  public void setSport(Sport sport)
  {
    this.sport = sport;
  }
}
