// Stand-in for the installer's self-check base (com.sri.util.xse.XSEBaseClass): a check saves
// its status (0 passes) and, on failure, a text; both are logged.
package com.sri.util.xse;

import com.sri.util.Logger;

public class XSEBaseClass extends Logger
{
  private int status;
  private String statusText;

  public void saveStatus(int status)
  {
    saveStatus(status, null);
  }

  public void saveStatus(int status, String text)
  {
    this.status = status;
    this.statusText = text;
    Log((status == 0) ? LOG_SIGNIFICANT : LOG_ERROR, getClass().getName(), ": status ", status,
        (text == null) ? "" : " " + text);
  }

  public int getStatus()
  {
    return status;
  }

  public String getStatusText()
  {
    return statusText;
  }

}
