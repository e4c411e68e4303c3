/*
 * Checks that CTAInputFileFilter, passed to File.listFiles, accepts a capture file and a text
 * alert log but rejects a binary program file. Each file gets a few bytes of content in a
 * temporary folder. The accepted names go into a sorted set, so the comparison does not depend on
 * listing order.
 */
package cta.anonymizer.util;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.TreeSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CTAInputFileFilterTest
{
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private void write(String name, byte[] content)
    throws Exception
  {
    Files.write(new File(tmp.getRoot(), name).toPath(), content);
  }

  @Test
  public void listsCapturesAndTextLogsOnly()
    throws Exception
  {
    write("capture.pcap", new byte[] { (byte) 0xd4, (byte) 0xc3, (byte) 0xb2, (byte) 0xa1, 2, 0, 4, 0 });
    write("alert.fast", ("10/28-15:39:28.123456  [**] [1:469:3] ICMP PING NMAP [**]"
                         + " {ICMP} 10.1.2.3 -> 10.4.5.6\n").getBytes(StandardCharsets.US_ASCII));
    write("program.bin", new byte[] { 0x7f, 'E', 'L', 'F', 2, 1, 1, 0 });

    TreeSet names = new TreeSet();
    for (File f : tmp.getRoot().listFiles(new CTAInputFileFilter()))
    {
      names.add(f.getName());
    }
    assertEquals(new TreeSet(Arrays.asList("alert.fast", "capture.pcap")), names);
  }
}
