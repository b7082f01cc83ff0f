package com.wellarel.commons.updater;

import java.util.Arrays;

/**
 * A class for describing version numbers or other multi-part values.
 * <p/>
 * Objects of this class are immutable and support equality and comparisons.
 */
public class Version implements Comparable<Version>
{
  private final int[] values;

  /**
   * Parse string characters into a new <code>Version</code> object.
   * <p/>
   * If the string is <code>null</code> the default value '1.0.0'
   * will be assigned.
   * <p/>
   * Elements in the string will be split on spaces, underscores, tabs and the
   * characters <code>;:/.,-</code>. The element <code>"SNAPSHOT"</code> is
   * interpreted as <code>-1</code>; all other non-numeric elements
   * will be interpreted to <code>"0"</code>.
   *
   * @param version A string representation of a <code>Version</code> object
   */
  public Version(String version)
  {
    if (version == null)
    {
      values = new int[]{1, 0, 0};
    }
    else
    {
      String[] s = version.trim().split("[ _\t;:/\\.,-]");
      values = new int[s.length];
      for (int i = 0; i < s.length; i++)
      {
        try
        {
          values[i] = Integer.parseInt(s[i]);
        }
        catch (Exception e)
        {
          if ("SNAPSHOT".equals(s[i]))
            values[i] = -1;
          else
            values[i] = 0;
        }
      }
    }
  }

  /**
   * Make a new <code>Version</code> object from a list of values
   *
   * @param v Version parts
   */
  public Version(int... v)
  {
    values = new int[v.length];
    System.arraycopy(v, 0, values, 0, v.length);
  }

  /**
   * Get the Java version as a <code>Version</code> object.
   *
   * @return The current Java version
   */
  public static Version getJavaVersion()
  {
    return new Version(System.getProperty("java.version"));
  }

  /**
   * Get a value from the internal storage given its index.
   *
   * @param index The index of the requested value
   * @return The current value or 0 if index is out of bounds
   */
  public int getValue(int index)
  {
    try
    {
      return values[index];
    }
    catch (Exception e)
    {
      return 0;
    }
  }

  /**
   * Equal to calling <code>getValue(0)</code>
   *
   * @return The major version value
   * @see Version#getValue(int)
   */
  public int getMajor()
  {
    return getValue(0);
  }

  /**
   * Equal to calling <code>getValue(1)</code>
   *
   * @return The minor version value
   * @see Version#getValue(int)
   */
  public int getMinor()
  {
    return getValue(1);
  }

  /**
   * Equal to calling <code>getValue(2)</code>
   *
   * @return The revision version value
   * @see Version#getValue(int)
   */
  public int getRevision()
  {
    return getValue(2);
  }

  /**
   * Equal to calling <code>getValue(3)</code>
   *
   * @return The updated version value
   * @see Version#getValue(int)
   */
  public int getUpdate()
  {
    return getValue(3);
  }

  /**
   * Count the number of values given in this version number.
   *
   * @return The number of values
   */
  public int getValueCount()
  {
    return values.length;
  }

  /**
   * Compare version values.
   *
   * @param v The <code>Version</code> to compare
   * @return A positive number if this version is greater than the argument
   *         version in some sense, zero if the versions are equal in some
   *         sense, a negative number <code>otherwise</code>
   */
  @Override
  public int compareTo(Version v)
  {
    if (v == null)
      throw new NullPointerException();
    if (equals(v))
      return 0;
    if (isGreaterThan(v))
      return 1;
    return -1;
  }

  /**
   * Test if this <code>Version</code> object is greater than another, i.e. if the
   * major version is greater than the second version or if the first values are equal
   * and the major version is greater and so on...
   *
   * @param v The other <code>Version</code>
   * @return <code>true</code> if the major version of this <code>Version</code> object is
   *         greater or if the first n values are equal and the next value is greater
   */
  public boolean isGreaterThan(Version v)
  {
    int count = Math.max(getValueCount(), v.getValueCount());
    for (int i = 0; i < count; i++)
    {
      if (getValue(i) > v.getValue(i))
        return true;
      else if (getValue(i) < v.getValue(i))
        return false;
    }
    return false;
  }

  /**
   * Test if the major version of this <code>Version</code> object is greater
   * than another, i.e. if the first value is greater.
   *
   * @param v The other <code>Version</code>
   * @return <code>true</code> if the major version of this <code>Version</code> object is
   *         greater
   */
  public boolean isGreaterThanMajorVersionOnly(Version v)
  {
    if (getValueCount() > 0 && v.getValueCount() > 0)
      return getValue(0) > v.getValue(0);
    return false;
  }

  /**
   * Test if this <code>Version</code> object is less than another, i.e. if the
   * major version is less than the second version or if the first values are equal
   * and the major version is less and so on...
   *
   * @param v The other <code>Version</code>
   * @return <code>true</code> if the major version of this <code>Version</code> object is
   *         less or if the first n values are equal and the next value is less
   */
  public boolean isLessThan(Version v)
  {
    int count = Math.max(getValueCount(), v.getValueCount());
    for (int i = 0; i < count; i++)
    {
      if (getValue(i) < v.getValue(i))
        return true;
      else if (getValue(i) > v.getValue(i))
        return false;
    }
    return false;
  }

  /**
   * Test if this <code>Version</code> object is greater than or equal to
   * another.
   *
   * @param v The other <code>Version</code>
   * @return <code>true</code> if this <code>Version</code> object is greater than or
   *         equal to the other
   */
  public boolean isAtLeast(Version v)
  {
    return !isLessThan(v);
  }

  /**
   * Test if this <code>Version</code> object is less than or equal to another.
   *
   * @param v The other <code>Version</code>
   * @return <code>true</code> if this <code>Version</code> object is less than or equal
   *         to the other
   */
  public boolean isAtMost(Version v)
  {
    return !isGreaterThan(v);
  }

  /**
   * Check if two version objects are equal in value.
   *
   * @param o The object to compare this <code>Version</code> to
   * @return <code>true</code> if the 2 <code>Versions</code> would be seen as equals,
   *         <code>false</code> otherwise.
   */
  @Override
  public boolean equals(Object o)
  {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    final Version v = (Version)o;
    int count = Math.max(getValueCount(), v.getValueCount());
    for (int i = 0; i < count; i++)
    {
      if (getValue(i) > v.getValue(i) || getValue(i) < v.getValue(i))
        return false;
    }
    return true;
  }

  /**
   * Returns a hash code value for this object meaning an number which can be
   * used in hash-tables.
   *
   * @return a hash code value for this object
   */
  @Override
  public int hashCode()
  {
    if (values == null)
      return 0;
    // trailing zeros are ignored by equals, so they must not affect the hash
    int length = values.length;
    while (length > 0 && values[length - 1] == 0)
      length--;
    return Arrays.hashCode(Arrays.copyOf(values, length));
  }

  /**
   * Generate string from the internal storage where each value is
   * separated with '.'. 
   *
   * @return The string representation
   */
  @Override
  public String toString()
  {
    StringBuilder sb = new StringBuilder(String.valueOf(getValue(0)));
    for (int i = 1; i < values.length; i++)
    {
      sb.append('.').append(getValue(i));
    }
    return sb.toString();
  }
}
