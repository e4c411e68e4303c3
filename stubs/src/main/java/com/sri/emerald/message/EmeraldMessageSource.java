// Stand-in for the message library's message source (com.sri.emerald.message
// EmeraldMessageSource): the connection a received message came from, with per-connection
// application data.
package com.sri.emerald.message;

public interface EmeraldMessageSource
{
  Object get_app_data(Object key);

  void set_app_data(Object key, Object value);

  boolean is_active();

  String get_name();

  /** Closes the connection, giving it up to ms milliseconds. */
  void shutdown(long ms)
    throws Exception;
}
