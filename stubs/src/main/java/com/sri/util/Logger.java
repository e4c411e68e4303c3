// Stand-in for the host framework's logging utility (com.sri.util.Logger): messages go to
// standard error, one line each with its level, when the level is at or below the current one.
package com.sri.util;

public class Logger
{
  public static final int LOG_ERROR = 1;
  public static final int LOG_WARNING = 2;
  public static final int LOG_SIGNIFICANT = 3;
  public static final int LOG_INFORMATIVE = 4;
  public static final int LOG_TRIVIAL = 5;

  static final String[] LevelNames =
    { "none", "error", "warning", "significant", "informative", "trivial" };

  private static int _Level = LOG_INFORMATIVE;

  public static void LogSetLevel(int level)
  {
    _Level = level;
  }

  /** Sets the level from a number or a level name. */
  public static void LogSetLevel(String level)
  {
    String text = level.trim();
    for (int i = 0; i < LevelNames.length; i++)
    {
      if (LevelNames[i].equalsIgnoreCase(text))
      {
        LogSetLevel(i);
        return;
      }
    }
    LogSetLevel(Integer.parseInt(text));
  }

  public static boolean LogEnabled(int level)
  {
    return level <= _Level;
  }

  public static void Log(int level, Object... parts)
  {
    if (LogEnabled(level))
    {
      String name = LevelNames[Math.max(0, Math.min(level, LevelNames.length - 1))];
      System.err.println(name.toUpperCase() + ": " + LoggerDisplay.Join(parts));
    }
  }

  public static void LogError(Object... parts)       { Log(LOG_ERROR, parts); }
  public static void LogSignificant(Object... parts) { Log(LOG_SIGNIFICANT, parts); }
  public static void LogInformative(Object... parts) { Log(LOG_INFORMATIVE, parts); }
  public static void LogTrivial(Object... parts)     { Log(LOG_TRIVIAL, parts); }

  /** The prefix of this object's log lines. */
  protected String logName()
  {
    return getClass().getName();
  }

  /** Logs one line at the given level, prefixed by this object's name. */
  public void log(int level, String text)
  {
    Log(level, logName(), ": ", text);
  }

  public void logError(String text)            { log(LOG_ERROR, text); }
  public void logError(Object... parts)        { logError(LoggerDisplay.Join(parts)); }
  public void logWarning(Object... parts)      { log(LOG_WARNING, LoggerDisplay.Join(parts)); }
  public void logSignificant(Object... parts)  { log(LOG_SIGNIFICANT, LoggerDisplay.Join(parts)); }
  public void logInformative(Object... parts)  { log(LOG_INFORMATIVE, LoggerDisplay.Join(parts)); }
  public void logTrivial(Object... parts)      { log(LOG_TRIVIAL, LoggerDisplay.Join(parts)); }
}
