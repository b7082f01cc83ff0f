/*
 * Describes one stored account file and the latest version attached to it, with a small enum of
 * file types. The constructor fills the descriptive fields. The latest version is added afterwards
 * through setMostRecentVersion, which builds an AccountFileVersion that points back at this file.
 * Readers use the getters, a tab-separated toString dump, or a short title string.
 */
package com.wellarel.commons.accountfile;

import com.wellarel.commons.dictionary.Sport;
import com.wellarel.commons.util.EnumList;

import java.util.Date;

/**
 * <p/>
 * This base class represents a reference to a file within the AccountFile
 * management system, along with its most recent version.
 */
public class AccountFile
{
	/**
	 * Each file type carries a short abbreviation, and any type can be looked up by position
	 * through an EnumList built from all its constants.
	 */
	public enum AccountFileType
	{
		UNKNOWN("UNK"),
		FASTSCOUT_TEMPLATE("FSTP"),
		FASTDRAW_TEMPLATE("FDTP");

		final String abbreviation;

		private AccountFileType(final String abbreviation)
		{
			this.abbreviation = abbreviation;
		}

		public final String getAbbreviation()
		{
			return abbreviation;
		}

		/**
		 * Built once from the enum class, and backs getByIndex.
		 */
		private static EnumList<AccountFileType> list = new EnumList<AccountFileType>(AccountFileType.class);

		public static AccountFileType getByIndex(final int index)
		{
			return list.get(index);
		}
	}


	String salesForceId;
	int accountId;
	int accountFileId;
	String name;
	AccountFileType fileType;
	Date createDate;
	String description;

	/**
	 * Base name of this file.
	 */
	String baseFileName;

	/**
	 * Whether this file is active.
	 */
	boolean isActive;

	/**
	 * Sport the file is associated with.
	 */
	Sport sport;

	/**
	 * Most recent version of this file.
	 */
	AccountFileVersion mostRecentVersion;

	/**
	 * The constructor leaves accountId at 0, isActive false and mostRecentVersion null.
	 */
	public AccountFile(int accountFileId, String name, AccountFileType fileType, Sport sport, Date createDate, String description, String baseFileName, String salesForceId)
	{
		this.name = name;
		this.accountFileId = accountFileId;
		this.fileType = fileType;
		this.sport = sport;
		this.createDate = createDate;
		this.description = description;
		this.baseFileName = baseFileName;
		this.salesForceId = salesForceId;
	}

	@Override
	public String toString()
	{
		StringBuilder builder = new StringBuilder();
		builder.append("%s\t");
		builder.append("%d\t");
		builder.append("%d\t");
		builder.append("%s\t");
		builder.append("%s\t");
		builder.append("%s\t");
		builder.append("%s\t");
		builder.append("%s\t");
		builder.append("%s\t");
		builder.append("%s\t");
		builder.append("%s");
		// Eleven tab-separated fields in declaration order. fileType, createDate, sport and
		// mostRecentVersion must all be non-null, because toString is called on each of them.
		// isActive prints as "true" or "false".
		return String.format(builder.toString(), salesForceId, accountId, accountFileId, name, fileType.toString(), createDate.toString(), description, baseFileName, isActive, sport.toString(), mostRecentVersion.toString());
	}

	///--------------------------------
	/// Getter Functions
	///--------------------------------

	public String getSalesForceId()
	{
		return salesForceId;
	}

	public int getAccountId()
	{
		return accountId;
	}

	public int getAccountFileId()
	{
		return accountFileId;
	}

	public String getName()
	{
		return name;
	}

	public AccountFileType getFileType()
	{
		return fileType;
	}

	public Date getCreateDate()
	{
		return createDate;
	}

	public String getDescription()
	{
		return description;
	}

	public String getBaseFileName()
	{
		return baseFileName;
	}

	public boolean getIsActive()
	{
		return isActive;
	}

	public Sport getSport()
	{
		return sport;
	}

	public AccountFileVersion getMostRecentVersion()
	{
		return mostRecentVersion;
	}

	///--------------------------------
	/// Setter Functions
	///--------------------------------

	public void setMostRecentVersion(int id, Date versionDate, String versionAuthor, String comment, String fileName)
	{
		// Replaces any earlier version object with a new one that holds a reference back to this
		// file.
		mostRecentVersion = new AccountFileVersion(this, id, fileName, versionDate, versionAuthor, comment);
	}

	public String getTitleMsg()
	{
		// fileType uses the enum's default toString, which gives the constant name. For example,
		// name "Roster", base "roster" and FASTSCOUT_TEMPLATE give "Roster:roster
		// (FASTSCOUT_TEMPLATE) ", with a trailing space.
		return String.format("%s:%s (%s) ", name, baseFileName, fileType.toString());
	}
}
