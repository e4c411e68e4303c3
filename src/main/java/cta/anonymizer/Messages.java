package cta.anonymizer;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Externalized strings of the anonymizer, read from cta/anonymizer/messages.properties. A key
 * that is missing comes back as "!key!" instead of throwing, since several callers run in
 * static initializers.
 */
public class Messages
{
  private static final String BUNDLE_NAME = "cta.anonymizer.messages"; //$NON-NLS-1$

  private static ResourceBundle RESOURCE_BUNDLE = null;

  private Messages()
  {
  }

  public static String getString(String key)
  {
    try
      {
	if (RESOURCE_BUNDLE == null)
	  RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);
	return RESOURCE_BUNDLE.getString(key);
      }
    catch (MissingResourceException e)
      {
	return '!' + key + '!';
      }
  }
}
