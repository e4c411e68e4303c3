// Stand-in for the host framework's localized texts (com.sri.util.LocalizedText): the text for a
// key from the optional bundle com/sri/util/LocalizedText.properties, else the default text.
package com.sri.util;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class LocalizedText
{
  public static String Get(String key, String defaultText)
  {
    try
    {
      return ResourceBundle.getBundle("com.sri.util.LocalizedText").getString(key);
    }
    catch (MissingResourceException e)
    {
      return defaultText;
    }
  }
}
