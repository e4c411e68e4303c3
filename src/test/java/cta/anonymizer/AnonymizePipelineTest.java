/*
 * Runs examples/anonymize.xml on examples/alerts.txt twice against one key directory. The first
 * run must create 32-byte key files, and the second must reuse them to give identical output and
 * the same author ID. Selected alert lines must come out with the expected hashed, removed,
 * masked, rounded and shifted fields. run captures standard output and then copies the author_id
 * array from the netFields module into authorID.
 */
package cta.anonymizer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sri.mps.MPSServiceProxy;
import com.sri.mps.MPSDefineFieldsSvc;

import host.Pipeline;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** examples/anonymize.xml run on examples/alerts.txt, twice with the same key files. */
public class AnonymizePipelineTest
{
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Overwritten by every run call, so the test copies it before the second run to compare the two.
   */
  private short[] authorID;

  private String run(File config)
    throws Exception
  {
    // Output goes to the passed stream and to System.out, both the same buffer, so either path is
    // captured.
    PrintStream old = System.out;
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    PrintStream out = new PrintStream(bytes, true);
    System.setOut(out);
    try
    {
      Pipeline pipeline = new Pipeline(config);
      assertTrue(pipeline.isGood());
      pipeline.run(new FileReader("examples/alerts.txt"), out);
    }
    finally
    {
      System.setOut(old);
    }
    // Looked up after the run, from the module this configuration registers as netFields.
    Map fields = (Map) ((MPSDefineFieldsSvc) MPSServiceProxy.GetServiceModule("netFields")).getObject();
    authorID = (short[]) fields.get("author_id");
    return bytes.toString();
  }

  @Test
  public void anonymizesAlertsWithKeysCreatedThenReused()
    throws Exception
  {
    File dir = tmp.newFolder();
    String text = new String(Files.readAllBytes(new File("examples/anonymize.xml").toPath()));
    File config = new File(dir, "anonymize.xml");
    // Points every key path prefix into the temporary folder, so the first run starts without key
    // files and creates them.
    Files.write(config.toPath(), text.replace("/tmp/cta-anon-", dir + "/").getBytes());

    String first = run(config);
    short[] firstAuthor = authorID;
    File hmacKey = new File(dir, "hmac.key");
    assertEquals(32, hmacKey.length());
    assertEquals(32, new File(dir, "pp.key").length());
    assertEquals(first, run(config));
    assertEquals(8, firstAuthor.length);
    assertArrayEquals(firstAuthor, authorID);

    // src_ip 10.1.2.3: the named hmac rule, keyed by netFields' hmac1 (policy mac=)
    Mac mac = Mac.getInstance("HmacSHA1");
    mac.init(new SecretKeySpec(Files.readAllBytes(hmacKey.toPath()), "HmacSHA1"));
    StringBuilder hex = new StringBuilder();
    for (byte b : mac.doFinal(new byte[] { 10, 1, 2, 3 }))
      hex.append(String.format("%02X", b));
    // Passing first as the message shows the whole output when the check fails.
    assertTrue(first, first.contains(hex + ":<removed> -> "));
    // named rules first: 192.0.2.9 as src_ip is hashed, 192.0.2.10 as dst_ip removed by default
    assertTrue(first.matches("(?s).*[0-9A-F]{40}:0 -> <removed>:1000 17/<removed> sig=<removed> count=12300 pid=-.*"));
    assertTrue(first.contains("user=<removed> contact=bob@example.com host=host-N note=<removed> msg=ET SCAN probe"));
    assertTrue(first.contains("Mon Mar 04 09:17:42 "));                 // time-delta -3600
    assertTrue(first.contains("end=Mon Mar 04 10:15:00 "));             // rounded 300
    assertTrue(first.contains("report=Mon Mar 04 10:20:00 "));          // minutes
    assertTrue(first.contains(":0 -> 10.99.0.5:<removed> 17/- sig=42 count=3"));
    assertTrue(first.contains(" 172.20.0.0:100 -> 172.17.5.0:500 1/- sig=100 "));
    assertTrue(first.contains(" 100.66.0.0:1000 -> 10.10.4.5:8400 6/- sig=1234000 "));
    assertTrue(first.contains(" 127.0.0.1:80 -> <removed>:443 6/- sig=7 "));
    assertTrue(first.contains(" 10.99.0.6:0 -> "));
    assertTrue(first.contains("msg=(none)"));

    // an author field without its key phrase is reported, and the run refused
    Files.write(config.toPath(), text.replace("/tmp/cta-anon-", dir + "/").replace(" key-phrase=\"example sensor phrase\"", "").getBytes());
    // stderr is captured to read the NetEventFields message, and restored in finally.
    PrintStream oldErr = System.err;
    ByteArrayOutputStream err = new ByteArrayOutputStream();
    System.setErr(new PrintStream(err, true));
    try
    {
      assertFalse(new Pipeline(config).isGood());
    }
    finally
    {
      System.setErr(oldErr);
    }
    assertTrue(err.toString(), err.toString().contains("NetEventFields: key-phrase attribute is missing"));
  }
}
