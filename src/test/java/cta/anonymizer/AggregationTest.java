/*
 * Drives the Aggregation module through Pipeline. One test runs the example configuration on the
 * example alerts and checks the printed summaries, the signal lines and the merge statistics. The
 * other tests build a module from an inline XML snippet with build, feed it parsed message lines
 * with feed, and read fields back with value and sigs. Flushing is triggered by passing MPSSignal
 * objects to process, and each call returns the Vector of items it releases.
 */
package cta.anonymizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sri.mps.MPSServiceProxy;
import com.sri.mps.MPSSignal;

import cta.CTAField;
import cta.anonymizer.values.IntValue;

import host.Pipeline;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Map;
import java.util.Vector;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** examples/aggregate.xml on examples/aggregate.txt, then the merge and flush rules. */
public class AggregationTest
{
  /**
   * Gives each test a fresh directory for its generated configuration files; JUnit deletes it
   * after the test.
   */
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Prefix of the text form that Pipeline.ParseMessage turns into an IntValue; appending a number
   * and a closing parenthesis yields one value, e.g. I + "1)" for 1.
   */
  private static final String I = "cta.anonymizer.values.IntValue(";

  @Test
  public void aggregatesTheExampleAlerts()
    throws Exception
  {
    // Both standard streams are swapped for in-memory buffers so the printed entries and the
    // stderr statistics can be checked; the finally block restores the originals even if the run
    // throws.
    PrintStream oldOut = System.out, oldErr = System.err;
    ByteArrayOutputStream out = new ByteArrayOutputStream(), err = new ByteArrayOutputStream();
    try
    {
      System.setOut(new PrintStream(out, true));
      System.setErr(new PrintStream(err, true));
      Pipeline pipeline = new Pipeline(new File("examples/aggregate.xml"));
      assertTrue(pipeline.isGood());
      // System.out is the capture stream at this point, so the pipeline's output lands in out.
      pipeline.run(new FileReader("examples/aggregate.txt"), System.out);
    }
    finally
    {
      System.setOut(oldOut);
      System.setErr(oldErr);
    }
    // Keeps only entry header lines and signal lines, and cuts each header at " targets=", so the
    // check covers count, source and signature plus how entries and signals interleave.
    StringBuilder seen = new StringBuilder();
    for (String line : out.toString().split("\n"))
      if (line.startsWith("count=") || line.startsWith("MPSSignal"))
        seen.append(line.replaceAll(" targets=.*", "")).append('\n');
    // The expected sequence fixes which entries appear between which signal lines, so a change to
    // any flush rule in the example shows up as a reordering or a changed count.
    assertEquals("count=3 src=10.1.2.0 sig=1000\nMPSSignal(flush_oldest)\n"
                 + "count=1 src=10.9.9.0 sig=2001\nMPSSignal(flush_percent)\n"
                 + "MPSSignal(flush_since)\ncount=1 src=10.6.6.0 sig=3000\nMPSSignal(flush_since)\n"
                 + "count=2 src=10.5.5.0 sig=3000\ncount=1 src=10.7.7.0 sig=4000\nMPSSignal(flush_size)\n"
                 + "count=1 src=10.8.8.0 sig=4000\nMPSSignal(shift_end)\n"
                 + "count=1 src=10.9.9.0 sig=5000\nMPSSignal(flush)\n"
                 + "count=4 src=10.2.2.0 sig=6000\ncount=2 src=10.3.3.0 sig=7000\n"
                 + "count=1 src=10.4.0.0 sig=8000\ncount=1 src=10.4.1.0 sig=8001\n"
                 + "count=1 src=10.4.2.0 sig=8002\ncount=1 src=10.4.3.0 sig=8003\n", seen.toString());
    // the first entry: group of two targets, ports collected, time range, renamed msg, no payload
    assertTrue(out.toString().startsWith(
      "count=3 src=10.1.2.0 sig=1000 targets=192.168.5.1,192.168.5.7 ports=80,8080,80\n"
      + "    Sat Jun 01 10:00:00 "));
    // (?s) lets the trailing .* span lines; the pattern requires the second output line to carry
    // the 10:10:01 time, both message texts of the merged group and "-" for the payload.
    assertTrue(out.toString().matches("(?s)[^\n]*\n[^\n]* 10:10:01 [^\n]* msg=WEB probe,WEB probe \\(variant\\) payload=-\n.*"));
    // Matches the headers above: nine entries with count=1, three with 2 or 3 (counts 3, 2, 2) and
    // one with count=4.
    assertTrue(err.toString().contains("Merge count: 1: 9, 2-3: 3, 4+: 1"));
  }

  /**
   * Wraps the settings in a one-module pipeline document and writes it to a temporary file.
   * Returns the module registered as agg, or null when Pipeline reports the configuration as not
   * good; the rejection test relies on that null.
   */
  private Aggregation build(String settings)
    throws Exception
  {
    File config = tmp.newFile();
    Files.write(config.toPath(), ("<pipeline><modules><agg name=\"agg\" class=\"cta.anonymizer.Aggregation\">"
                                  + settings + "</agg></modules></pipeline>").getBytes());
    Pipeline pipeline = new Pipeline(config);
    return pipeline.isGood() ? (Aggregation) MPSServiceProxy.GetServiceModule("agg") : null;
  }

  /**
   * Parses one text line into a message table and hands it to the module; the result is whatever
   * process releases for that message.
   */
  private static Vector feed(Aggregation agg, String line)
    throws Exception
  {
    return agg.process(Pipeline.ParseMessage(line));
  }

  /**
   * Casts the stored entry to CTAField, so a field holding anything else throws
   * ClassCastException.
   */
  private static Object value(Map message, String field)
  {
    return ((CTAField) message.get(field)).value;
  }

  /**
   * Three messages share sig_id 1 and merge into one entry. Its count is 3 + 2 + 1 = 6, because
   * the third message has no incident_count and adds 1. The flush returns that entry first.
   */
  @Test
  public void mergeRulesAddCountsAndFindNestedGroups()
    throws Exception
  {
    // "a b" is registered before "p q r" has to insert two parents ahead of "a b c"
    Aggregation agg = build("<Merge_List><sig_id type=\"key\"/><sev type=\"maximum\" group=\"a b\"/>"
                            + "<x group=\"a b c d\"/><y group=\"p q r\"/><msg/></Merge_List>");
    // already counted messages (a plain Number counter) add their counts
    assertEquals(0, feed(agg, "sig_id=" + I + "1) sev=" + I + "3) x=" + I + "7) y=" + I + "8) "
                         + "msg=" + I + "10) incident_count=java.lang.Integer(3)").size());
    // Same key, so this merges into the first entry: its count 2 is added, and the maximum rule
    // for sev now sees 5.
    feed(agg, "sig_id=" + I + "1) sev=" + I + "5) msg=" + I + "10) incident_count=java.lang.Integer(2)");
    // Has no counter field, so it adds 1 to the total.
    feed(agg, "sig_id=" + I + "1) sev=" + I + "4) msg=" + I + "20)");
    Vector out = agg.process(new MPSSignal("flush"));
    assertEquals(2, out.size());
    Map entry = (Map) out.get(0);
    assertEquals("6", value(entry, "incident_count").toString());
    // the maximum rule of the nested group "a b" is found: one field holding 5
    assertEquals("5", value((Map) ((Map) entry.get("a")).get("b"), "sev").toString());
    // equal values fold into one element whose count grows; a different value is added
    AggregationVector msgs = (AggregationVector) entry.get("msg");
    // msg 10 arrived twice and folds into one element with merge count 2; msg 20 becomes a second
    // element with count 1.
    assertEquals(2, msgs.size());
    assertEquals("10", ((CTAField) msgs.get(0)).value.toString());
    assertEquals(2, AggregationVector.GetMergeCount(((CTAField) msgs.get(0)).attributes, "incident_count"));
    assertEquals(1, AggregationVector.GetMergeCount(((CTAField) msgs.get(1)).attributes, "incident_count"));
    // a field without a key sorts before one with a key, whichever is asked
    CTAField keyed = new CTAField("msg", new IntValue(1)), bare = new CTAField(null, new IntValue(1));
    // Both orders are asserted so that compareTo stays antisymmetric when one key is null.
    assertTrue(keyed.compareTo(bare) > 0);
    assertTrue(bare.compareTo(keyed) < 0);
  }

  @Test
  public void badConfigurationsAreReportedNotThrown()
    throws Exception
  {
    // Each of these must make build return null: a library size alone, a remove rule that also
    // renames, and a forced flush size of 3 above a library size of 2.
    assertEquals(null, build("<Library_Size>10</Library_Size>"));
    assertEquals(null, build("<Merge_List><payload type=\"remove\" rename=\"p\"/></Merge_List>"));
    assertEquals(null, build("<Merge_List><sig_id type=\"key\"/></Merge_List>"
                             + "<Library_Size>2</Library_Size><Forced_Flush_Size>3</Forced_Flush_Size>"));
  }

  /**
   * Joins the sig_id values of the released Map items with spaces and skips anything else in the
   * Vector.
   */
  private static String sigs(Vector released)
  {
    StringBuilder text = new StringBuilder();
    for (Object item : released)
      if (item instanceof Map)
        text.append(value((Map) item, "sig_id")).append(' ');
    return text.toString().trim();
  }

  @Test
  public void flushSinceMarksCountUntouchedEntries()
    throws Exception
  {
    // percent is applied to the entries not touched since the named mark was set. The first signal
    // for a mark only places the mark and releases nothing.
    Aggregation agg = build("<Merge_List><sig_id type=\"key\"/></Merge_List><Flush_List>"
                            + "<half action=\"flush_since\" percent=\"50\" mark=\"m1\"/>"
                            + "<more action=\"flush_since\" percent=\"150\" mark=\"m2\"/></Flush_List>");
    // Entries 1 to 4 are created in this order, and flushes release the oldest first.
    for (int k = 1; k <= 4; k++)
      feed(agg, "sig_id=" + I + k + ")");
    assertEquals("", sigs(agg.process(new MPSSignal("half"))));    // sets m1 above 1 2 3 4
    feed(agg, "sig_id=" + I + "1)");                                // 1 touched: 2 3 4 below m1
    // Half of the three untouched entries comes out as two here, so 2 and 3 leave and 4 stays.
    assertEquals("2 3", sigs(agg.process(new MPSSignal("half"))));  // 50% of the 3 untouched
    assertEquals("", sigs(agg.process(new MPSSignal("more"))));    // sets m2 above 4 1
    feed(agg, "sig_id=" + I + "5)");
    feed(agg, "sig_id=" + I + "6)");
    // all 2 untouched (4 1) plus 50% of the 2 newer ones
    assertEquals("4 1 5", sigs(agg.process(new MPSSignal("more"))));
    // After the last flush only entry 6 is left.
    assertEquals(1, agg.get_library_size());
  }
}
