// Stand-in for the host framework's URL fetcher (com.sri.util.net.ExtendedURL): an HTTP GET
// through java.net.URL, made when the object is built; failures show in fetchSuccessful().
package com.sri.util.net;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;

/**
 * Fetches at construction: a non-HTTP connection (httpCode stays -1) or a 2xx reply is read as
 * UTF-8 text, and any exception leaves its toString as the content.
 */
public class ExtendedURL
{
  private final String spec;
  private int httpCode = -1;
  private String contentType;
  private String content;
  private boolean success;

  public ExtendedURL(String spec)
  {
    this.spec = spec;
    try
    {
      URLConnection connection = new URL(spec).openConnection();
      connection.setConnectTimeout(10000);
      connection.setReadTimeout(10000);
      if (connection instanceof HttpURLConnection)
      {
        httpCode = ((HttpURLConnection) connection).getResponseCode();
      }
      contentType = connection.getContentType();
      if ((httpCode < 0) || ((httpCode >= 200) && (httpCode < 300)))
      {
        try (InputStream in = connection.getInputStream())
        {
          content = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        success = true;
      }
    }
    catch (Exception e)
    {
      content = e.toString();
    }
  }

  public boolean fetchSuccessful()
  {
    return success;
  }

  public int getHTTPcode()
  {
    return httpCode;
  }

  public String getContentType()
  {
    return contentType;
  }

  public String getContentString()
  {
    return content;
  }

  public String getString()
  {
    return spec;
  }
}
