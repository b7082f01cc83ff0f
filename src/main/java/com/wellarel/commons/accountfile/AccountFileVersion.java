/*
 * Holds one version record of an account file: its stored file name, date, author, comment and id,
 * plus a reference back to the owning AccountFile.
 */
package com.wellarel.commons.accountfile;

import java.util.Date;

/**
 * A single version of an AccountFile.
 */
public class AccountFileVersion
{

	AccountFile accountFile;

	String fileName;
	Date versionDate;
	String versionAuthor;
	String comment;
	int id;

	/**
	 * Whatever the caller passes is stored as given, and nothing is checked.
	 */
	public AccountFileVersion(AccountFile accountFile, int id, String fileName, Date versionDate, String versionAuthor, String comment)
	{
		this.accountFile = accountFile;
		this.fileName = fileName;
		this.versionDate = versionDate;
		this.versionAuthor = versionAuthor;
		this.comment = comment;
		this.id = id;
	}

	public String toString()
	{
		// Four tab-separated fields. The date prints through Date.toString, and null fields print
		// as "null".
		return String.format("%s\t%s\t%s\t%s", fileName, versionDate, versionAuthor, comment);
	}

	public String getFileName()
	{
		return fileName;
	}

	public Date getVersionDate()
	{
		return versionDate;
	}

	public String getVersionAuthor()
	{
		return versionAuthor;
	}

	public String getComment()
	{
		return comment;
	}

	public AccountFile getAccountFile()
	{
		return accountFile;
	}

	public int getId()
	{
		return id;
	}
}
