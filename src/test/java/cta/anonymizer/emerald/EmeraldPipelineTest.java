/*
 * Runs example EMERALD configurations over examples/alerts.txt and checks the printed messages, a
 * dump file, and which alerts the receive filter drops. Every test goes through run. It copies the
 * config into a fresh temporary folder with its output paths pointed there, swaps System.out for
 * an in-memory stream while the pipeline runs, and restores it afterwards. The field dir is set by
 * run and read afterwards to find files written beside the config, such as dump.txt. Expected
 * values that come from state built with the pipeline, such as the author ID and the policy hash,
 * are read back from the registered service modules.
 */
package cta.anonymizer.emerald;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sri.mps.MPSDefineFieldsSvc;
import com.sri.mps.MPSServiceProxy;

import cta.anonymizer.AnonPolicy;

import host.Pipeline;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** examples/emerald.xml (and emerald-otherid.xml) run on examples/alerts.txt. */
public class EmeraldPipelineTest
{
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Folder of the most recent run. It is reset on every call, so later reads find that run's
   * output files.
   */
  private File dir;

  /** Standard output of the example config, its files moved to a temporary folder. */
  private String run(String example)
    throws Exception
  {
    dir = tmp.newFolder();
    String text = new String(Files.readAllBytes(new File(example).toPath()));
    File config = new File(dir, "config.xml");
    // Rewrites every /tmp/cta-emerald- prefix to the temporary folder, so a path written as
    // /tmp/cta-emerald-dump.txt becomes dump.txt inside dir.
    Files.write(config.toPath(), text.replace("/tmp/cta-emerald-", dir + "/").getBytes());
    PrintStream old = System.out;
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    PrintStream out = new PrintStream(bytes, true);
    // Anything written to System.out during the run lands in the same buffer as the stream passed
    // to run. The finally block puts the old stream back even when an assertion fails.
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
    return bytes.toString();
  }

  private static int count(String text, String part)
  {
    // Counts non-overlapping matches by splitting on the quoted text with limit -1, which keeps
    // trailing empty pieces. For example, "a,b," split on "," gives three pieces, which means two
    // matches.
    return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
  }

  @Test
  public void alertMapsBecomeAlertMessages()
    throws Exception
  {
    String out = run("examples/emerald.xml");
    // The author ID is a short array stored under author_id in the netFields service's map. Each
    // element is formatted with %02x to build the expected hex text.
    short[] author = (short[]) ((Map) ((MPSDefineFieldsSvc) MPSServiceProxy
                                      .GetServiceModule("netFields")).getObject()).get("author_id");
    StringBuilder hex = new StringBuilder();
    for (short b : author)
      hex.append(String.format("%02x", b));
    // The policy hash with seed 0, printed as eight hex digits, is the expected policy_id value.
    int hash = ((AnonPolicy) MPSServiceProxy.GetServiceModule("alertPolicy")).hashCode(0);
    String nested = "EmeraldMessage NetEventAlert ID=0x416c7230 fields=17 time=2024-03-04 18:00:00.000 UTC: "
      + "author_id (eTypeUCharVector) = " + hex + ", policy_id (eTypeUCharVector) = "
      + String.format("%08x", hash) + ", observer_id (eTypeULong) = 17, observer_name (eTypeString) = \"sensor-17\", "
      + "alert_report_id (eTypeULong) = 9, alert_count (eTypeULong) = 3, time_sanitization_flag (eTypeUChar) = 9, "
      + "alert_gen_time (eTypeTimeStamp) = 2024-03-04 18:00:00.000 UTC, "
      + "alert_start (eTypeTimeStamp) = 2024-03-04 17:00:00.000 UTC, alert_end (eTypeTimeStamp) = 2024-03-04 18:00:00.000 UTC, "
      + "event_id (eTypeString) = \"2003\", masked (eTypeUCharVector) = ac140000, hit_count (eTypeULong) = 5, "
      + "ip_proto (eTypeString) = \"6\", outcome (eTypeString) = <absent>, sources (eTypeFieldArray) = "
      + "{source#0 (eTypeFieldArray) = {replaced (eTypeUShort) = 51500, hit_count (eTypeULong) = 2}, "
      + "source#1 (eTypeFieldArray) = {removed (eTypeUShort) = <absent>, hit_count (eTypeULong) = 1}}, "
      + "destinations (eTypeFieldArray) = {destination#0 (eTypeFieldArray) = {PPRE (eTypeUCharVector) = ";
    assertTrue(out, out.contains(nested));
    assertTrue(out.contains(", port (eTypeUShort) = 80, hit_count (eTypeULong) = 1}, destination#1 (eTypeFieldArray) = "
                            + "{replaced (eTypeUCharVector) = 0a630005, replaced (eTypeUShort) = 8400, hit_count "
                            + "(eTypeULong) = 1}, destination#2 (eTypeFieldArray) = {oct_repl (eTypeUCharVector) = "
                            + "0a0a0405, port (eTypeUShort) = 443, hit_count (eTypeULong) = 1}}}"));
    // a kept address keeps its field name; the hmac'd one is renamed and holds the hash
    assertTrue(out.contains("source_ipaddress (eTypeUCharVector) = 7f000001, "));
    // (?s) lets .* cross lines. The pattern finds report ID 1 followed somewhere later by an HMAC
    // field of 40 hex digits, which is 20 bytes.
    assertTrue(out.matches("(?s).*alert_report_id \\(eTypeULong\\) = 1, .*HMAC \\(eTypeUCharVector\\) = [0-9a-f]{40}, .*"));
  }

  @Test
  public void dumpPrintsNestedFieldsAndVerboseAbsentOnes()
    throws Exception
  {
    String out = run("examples/emerald.xml");
    String file = new String(Files.readAllBytes(new File(dir, "dump.txt").toPath()));
    // The leading newline means a message at the very start of the text is not counted. Both the
    // output and the file must hold 11 such headers.
    assertEquals(11, count(out, "\nEmeraldMessage NetEventAlert "));
    assertEquals(11, count(file, "\nEmeraldMessage NetEventAlert "));
    String sources = "  [15]: sources (eTypeFieldArray), values[2]:\n"
      + "    [0]: source#0 (eTypeFieldArray), values[2]:\n"
      + "      [0]: replaced (eTypeUShort), value=51500 (c92c)\n"
      + "      [1]: hit_count (eTypeULong), value=2\n"
      + "    [1]: source#1 (eTypeFieldArray), values[2]:\n";
    assertTrue(out, out.contains(sources + "      [1]: hit_count (eTypeULong), value=1\n"));
    assertTrue(file.contains(sources + "      [0]: removed (eTypeUShort), no values.\n"));
    assertTrue(out.contains("  [11]: masked (eTypeUCharVector), values[4]:\n    [0]: 172\tAC\n    [1]: 20\t14\n"));
    assertTrue(out.contains("  [2]: observer_id (eTypeULong), value=17 (11)\n  [3]: observer_name (eTypeString), value=sensor-17\n"));
    // Absent fields are shown only in the dump file. Standard output never contains "no values.",
    // while the file shows the absent outcome field once for each of the 11 messages.
    assertFalse(out.contains("no values."));
    assertEquals(11, count(file, "  [14]: outcome (eTypeString), no values.\n"));
  }

  @Test
  public void receiveFilterDropsOtherIDsAndAuthors()
    throws Exception
  {
    String out = run("examples/emerald.xml");
    // 11 alerts: the one with another author than the first and the one without author_id dropped
    assertEquals(9, count(out, "{blob=[B@"));
    assertFalse(out.contains("author_id (eTypeUCharVector) = 0000000000000000, policy_id"));
    assertTrue(out.contains("\n  [0]: removed (eTypeUCharVector), values[8]:\n"));
    // The dump above shows a removed byte vector with eight values, yet no printed message shows
    // that field with hex content.
    assertFalse(out.matches("(?s).*removed \\(eTypeUCharVector\\) = [0-9a-f].*"));
    // another message ID: every message dropped
    out = run("examples/emerald-otherid.xml");
    assertEquals(11, count(out, "\nEmeraldMessage NetEventNotice "));
    // With the other config, all eleven alerts print as NetEventNotice messages, and no output
    // item carries a blob.
    assertEquals(0, count(out, "{blob="));
  }
}
