/*
 * Returns localised messages from a resource bundle loaded once; an unknown key makes
 * ResourceBundle throw MissingResourceException.
 */
package com.wellarel.commons.updater;

import java.util.ResourceBundle;

public class UpdaterStrings
{
  private static final String RESOURCE_PACKAGE = "com.wellarel.fastdraw.updater.Updater";
  private static final ResourceBundle bundle = ResourceBundle.getBundle(RESOURCE_PACKAGE);

  public static String getString(String key)
  {
    return bundle.getString(key);
  }

}
