// Stand-in for the host framework's file-chooser filter by content type
// (com.sri.util.gui.FileTypeFilter): a file is accepted by what its first block holds, a
// directory always (so a chooser can open it).
package com.sri.util.gui;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.swing.filechooser.FileFilter;

public class FileTypeFilter extends FileFilter
{
  public static final String ASCII_TEXT = "ASCII text";
  public static final String PACKET_CAPTURE = "packet capture";

  /** pcap (microsecond and nanosecond, either byte order) and pcapng magic numbers. */
  private static final int[] CaptureMagic =
    { 0xa1b2c3d4, 0xd4c3b2a1, 0xa1b23c4d, 0x4d3cb2a1, 0x0a0d0d0a };

  private final String fileType;
  private final String description;

  /** fileType: ASCII_TEXT or PACKET_CAPTURE. */
  public FileTypeFilter(String fileType, String description)
  {
    if (!fileType.equals(ASCII_TEXT) && !fileType.equals(PACKET_CAPTURE))
    {
      throw new IllegalArgumentException("unknown file type: " + fileType);
    }
    this.fileType = fileType;
    this.description = description;
  }

  public static FileTypeFilter FullPacketCaptureFile()
  {
    return new FileTypeFilter(PACKET_CAPTURE, "Full packet capture file (pcap, pcapng)");
  }

  public boolean accept(File f)
  {
    if (f.isDirectory())
    {
      return true;
    }
    byte[] head;
    try (InputStream in = new FileInputStream(f))
    {
      head = in.readNBytes(4096);
    }
    catch (IOException e)
    {
      return false;
    }
    if (fileType.equals(PACKET_CAPTURE))
    {
      if (head.length < 4)
      {
        return false;
      }
      int magic = ((head[0] & 0xff) << 24) | ((head[1] & 0xff) << 16) | ((head[2] & 0xff) << 8)
                  | (head[3] & 0xff);
      for (int m : CaptureMagic)
      {
        if (magic == m)
        {
          return true;
        }
      }
      return false;
    }
    for (byte b : head)
    {
      if (((b < 0x20) || (b > 0x7e)) && ("\t\n\r\f\b".indexOf(b) < 0))
      {
        return false;
      }
    }
    return head.length > 0;
  }

  public String getDescription()
  {
    return description;
  }
}
