/*
 * Runs example archiver configurations end to end against a local MySQL server and checks the rows
 * they write. Before each test the test database is dropped. `run` then copies an example XML
 * config into a temporary folder, rewrites its key-file path and database name, applies pairwise
 * text edits, builds a `Pipeline` and feeds the input through it, capturing what it prints.
 * Afterwards `rows` and `aux` query the database, and `inflate` undoes zlib compression so stored
 * blobs can be compared with the printed message text.
 */
package cta.archiver.net_event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sri.mps.MPSModuleTerminationException;

import host.Pipeline;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.PrintStream;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.zip.InflaterInputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** examples/alerts-archive.xml archiving alert messages into its own database, cta_alerts_test. */
public class NetEventArchiveTest
{
  /**
   * Pasted unescaped into SQL and into the config text, so it must stay a plain identifier.
   */
  private static final String DB = "cta_alerts_test";
  /**
   * Prefixes used to spell input fields in the text form the pipeline reads:
   * name=AnonField(name,values.XValue(literal)).
   */
  private static final String A = "cta.anonymizer.AnonField";
  private static final String V = "cta.anonymizer.values.";

  /**
   * Gives each test fresh folders for rewritten configs and key files, removed by JUnit
   * afterwards.
   */
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Opens no default schema (the URL path is empty), so callers issue USE first; logs in as root
   * with an empty password.
   */
  private static Connection connect()
    throws Exception
  {
    return DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/?allowPublicKeyRetrieval=true"
                                       + "&useSSL=false", "root", "");
  }

  /** Result rows of query in DB, one string per row, columns joined by "|". */
  private static String rows(String query)
    throws Exception
  {
    StringBuilder text = new StringBuilder();
    try (Connection conn = connect(); Statement stmt = conn.createStatement())
    {
      stmt.execute("USE " + DB);
      ResultSet rs = stmt.executeQuery(query);
      while (rs.next())
      {
        // Columns are joined by "|", so a row of 8 and 7 gives "8|7"; a SQL NULL shows as "null"
        // because `getString` returns null.
        for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
        {
          text.append((i > 1) ? "|" : "").append(rs.getString(i));
        }
        text.append("\n");
      }
    }
    // An empty result gives "", which tests can compare against directly.
    return text.toString();
  }

  /** alert_raw and compression of the report that matches where. */
  private static Object[] aux(String where)
    throws Exception
  {
    try (Connection conn = connect(); Statement stmt = conn.createStatement())
    {
      stmt.execute("USE " + DB);
      // The inner join needs a matching row in both tables, and `where` is pasted as raw SQL.
      ResultSet rs = stmt.executeQuery("SELECT alert_raw, compression FROM reports_aux JOIN"
                                       + " reports USING (reportid) WHERE " + where);
      // Fails the test when nothing matches; only the first matching row is read.
      assertTrue(rs.next());
      // Element 0 is the raw blob and element 1 the compression name ("none" or "zlib" in these
      // tests).
      return new Object[] { rs.getBytes(1), rs.getString(2) };
    }
  }

  private static String inflate(byte[] raw)
    throws Exception
  {
    // Reads the zlib-wrapped format that `InflaterInputStream` expects by default, and decodes the
    // result as UTF-8.
    return new String(new InflaterInputStream(new ByteArrayInputStream(raw)).readAllBytes(),
                      StandardCharsets.UTF_8);
  }

  @Before
  public void dropDatabase()
    throws Exception
  {
    try (Connection conn = connect(); Statement stmt = conn.createStatement())
    {
      // Each test starts with no database, so counts, ids and the "no table made" check do not see
      // rows from earlier runs.
      stmt.executeUpdate("DROP DATABASE IF EXISTS " + DB);
    }
  }

  /** Runs input through the example config (own database and key files, edits applied). */
  private String run(String example, Reader input, String... edits)
    throws Exception
  {
    File dir = tmp.newFolder();
    // Points key files at dir/k and swaps the JDBC path "/cta_alerts?" for "/cta_alerts_test?",
    // keeping the rest of the URL.
    String xml = new String(Files.readAllBytes(Paths.get(example)), StandardCharsets.UTF_8)
      .replace("/tmp/cta-alerts", dir.getPath() + "/k").replace("/cta_alerts?", "/" + DB + "?");
    // Edits come as old/new pairs, for example "<blob_compress_threshold>64<" then its
    // replacement; an odd count throws `ArrayIndexOutOfBoundsException`.
    for (int i = 0; i < edits.length; i += 2)
    {
      xml = xml.replace(edits[i], edits[i + 1]);
    }
    File config = new File(dir, "config.xml");
    Files.write(config.toPath(), xml.getBytes(StandardCharsets.UTF_8));
    Pipeline pipeline = new Pipeline(config);
    // A config that fails to load stops the test here, before any input is read.
    assertTrue(pipeline.isGood());
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // Output is autoflushed as UTF-8 and decoded the same way, so non-ASCII message text compares
    // intact.
    pipeline.run(input, new PrintStream(out, true, "UTF-8"));
    return out.toString("UTF-8");
  }

  @Test
  public void j15AlertsArchived()
    throws Exception
  {
    String out = run("examples/alerts-archive.xml", new FileReader("examples/alerts.txt"));
    // ten aggregated alerts, two dropped by the receive filter; one id each, counting up
    assertEquals("8|8|7|8\n", rows("SELECT COUNT(*), SUM(complete = 'T'),"
                                   + " MAX(reportid) - MIN(reportid), COUNT(DISTINCT reportid) FROM reports"));
    // Picks the pre-grouped report (`alert_count` 3) and checks that its stored text is exactly
    // what was printed inside "message=...}".
    String text = inflate((byte[]) aux("alert_count = 3")[0]);
    assertTrue(text.startsWith("EmeraldMessage NetEventAlert ID=0x416c7230"));
    assertTrue(out.contains("message=" + text + "}"));
    // Ordering by `hit_count` fixes the row order; the two masked rows differ only in their
    // counts, 1 and 5.
    assertEquals("172.20.0.0|masked|1\neaee29835bfd0667bcc5308ae6c49040e59705ed|SHA1|3\n172.20.0.0|masked|5\n",
                 rows("SELECT source_ipaddress, ippolicy, hit_count FROM reports"
                      + " WHERE ippolicy IN ('SHA1', 'masked') ORDER BY hit_count"));
    // the pre-grouped alert's entries under its own report id
    String report = "(SELECT reportid FROM reports WHERE alert_count = 3)";
    // The removed source port is stored as 0, and the replaced one keeps only its prefix form.
    assertEquals("0|removed|1\n51500|replaced|2\n", rows("SELECT port, portpolicy, hit_count"
                                                         + " FROM sources WHERE reportid = " + report + " ORDER BY port"));
    assertEquals("PPRE|80|none|1\noct_repl|443|none|1\nreplaced|8400|replaced|1\n",
                 rows("SELECT ippolicy, port, portpolicy, hit_count FROM destinations"
                      + " WHERE reportid = " + report + " ORDER BY port"));
    // Only the 10.x destinations are selected here, since the others are checked by policy above.
    assertEquals("10.10.4.5\n10.99.0.5\n", rows("SELECT ipaddress FROM destinations WHERE reportid = "
                                                + report + " AND ipaddress LIKE '10.%' ORDER BY 1"));
  }

  @Test
  public void storingRules()
    throws Exception
  {
    String input =
      "src_ip=" + A + "(src_ip," + V + "IPAddrValue(127.0.0.1)) sig_id=" + A + "(sig_id," + V + "EventValue(7))\n"
      + "src_ip=" + A + "(src_ip," + V + "IPAddrValue(172.20.7.8)) sig_id=" + A + "(sig_id," + V + "EventValue(2003))"
      + " sources=[" + source(51515, 2) + source(6010, 1) + source(51599, 4)
      + "{src_port=" + A + "(src_port," + V + "PortValue(6020))}]"
      + " destinations=[" + dest("203.0.113.5", 8443, 1) + dest("8.8.8.8", 443, 1) + dest("203.0.113.5", 8499, 2) + "]\n";
    // Raising the threshold from 64 to 1000 bytes leaves the one-field alert under it and pushes
    // the alert with sources and destinations over it.
    String out = run("examples/alerts-archive.xml", new StringReader(input),
                     "<blob_compress_threshold>64<", "<blob_compress_threshold>1000<");
    // a blob under the threshold is stored as it is, a larger one compressed
    Object[] small = aux("event_id = '7'");
    Object[] large = aux("event_id = '2003'");
    assertEquals("none", small[1]);
    assertTrue(out.contains("message=" + new String((byte[]) small[0], StandardCharsets.UTF_8) + "}"));
    assertEquals("zlib", large[1]);
    assertTrue(out.contains("message=" + inflate((byte[]) large[0]) + "}"));
    // one row per anonymised port (51515/51599 -> 51500, removed 6010/6020 -> 0) and per
    // destination address and port (8443/8499 -> 8400), hit counts added up, a missing one as 1
    assertEquals("0|removed|2\n51500|replaced|6\n",
                 rows("SELECT port, portpolicy, hit_count FROM sources ORDER BY port"));
    assertEquals("|removed|443|none|1\n10.99.0.5|replaced|8400|replaced|3\n",
                 rows("SELECT ipaddress, ippolicy, port, portpolicy, hit_count FROM destinations ORDER BY port"));
    // one report id for all four tables, the next id for the next report
    assertEquals("1\n", rows("SELECT MAX(reportid) - MIN(reportid) FROM reports"));
    // Each query returns 2003 once, showing that every source and destination row belongs to the
    // second report.
    assertEquals("2003\n2003\n", rows("SELECT DISTINCT event_id FROM reports JOIN sources USING (reportid)"
                                      + " UNION ALL SELECT DISTINCT event_id FROM reports JOIN destinations USING (reportid)"));
  }

  @Test
  public void aggregatedAlertsCountEachEntry()
    throws Exception
  {
    // two alerts from 10.5.5.5 port 443 to 127.0.0.1 port 80, one to port 443: one report
    String alert = "src_ip=" + A + "(src_ip," + V + "IPAddrValue(10.5.5.5)) sig_id=" + A + "(sig_id," + V
      + "EventValue(77)) src_port=" + A + "(src_port," + V + "PortValue(443)) dst_ip=" + A + "(dst_ip," + V
      + "IPAddrValue(127.0.0.1)) dst_port=" + A + "(dst_port," + V + "PortValue(";
    // Each line is the shared prefix with a destination port and its closing parentheses appended.
    run("examples/alerts-archive.xml", new StringReader(alert + "80))\n" + alert + "80))\n" + alert + "443))\n"));
    // A single joined row means one report with one merged source entry for all three alerts.
    assertEquals("3|443|3\n", rows("SELECT alert_count, port, s.hit_count FROM reports JOIN sources s USING (reportid)"));
    assertEquals("80|2\n443|1\n", rows("SELECT port, hit_count FROM destinations ORDER BY port"));
  }

  private static String source(int port, int count)
  {
    // The count field is a plain `cta.CTAField`, not anonymised; the trailing space separates
    // array elements.
    return "{src_port=" + A + "(src_port," + V + "PortValue(" + port + ")) incident_count=cta.CTAField("
      + "incident_count," + V + "IntValue(" + count + "))} ";
  }

  private static String dest(String ip, int port, int count)
  {
    return "{dst_ip=" + A + "(dst_ip," + V + "IPAddrValue(" + ip + ")) dst_port=" + A + "(dst_port," + V
      + "PortValue(" + port + ")) incident_count=cta.CTAField(incident_count," + V + "IntValue(" + count + "))} ";
  }

  @Test
  public void otherIdSkippedAndCounted()
    throws Exception
  {
    // eleven NetEventNotice messages: each skipped and counted, the eleventh failure in a row
    // stops the archiver; no table is made
    try
    {
      // This config targets a different message ID, so every alert in the file counts as a
      // failure.
      run("examples/alerts-archive-otherid.xml", new FileReader("examples/alerts.txt"));
      fail("archiver not stopped");
    }
    catch (MPSModuleTerminationException e)
    {
      // The limit message is carried as the cause; a missing cause would fail the test with a
      // `NullPointerException`.
      assertEquals("DB error limit exceeded", e.getCause().getMessage());
    }
    // Counted through `information_schema` because the schema itself may exist with no tables.
    assertEquals("0\n", rows("SELECT COUNT(*) FROM information_schema.tables WHERE table_schema = '" + DB + "'"));
  }

  @Test
  public void datedTablesByAlertTime()
    throws Exception
  {
    // alert_start moves back an hour to 2024-03-04 (day 19786); the end, the generation time,
    // stays on 2024-03-05. Each child table's foreign key names the dated reports table.
    String input = "src_ip=" + A + "(src_ip," + V + "IPAddrValue(127.0.0.1)) sig_id=" + A + "(sig_id," + V
      + "EventValue(7)) alert_start=" + A + "(alert_start," + V + "DateTimeValue(03/05/24-00:30:00.000))"
      + " alert_end=" + A + "(alert_end," + V + "DateTimeValue(03/05/24-00:40:00.000))\n";
    // Switching `Archive_Date` to `alert_start_time` names the tables by the alert's start day
    // instead of leaving them undated.
    run("examples/alerts-archive.xml", new StringReader(input), "<Archive_Date>none<", "<Archive_Date>alert_start_time<");
    assertEquals("destinations_19786\nreports_19786\nreports_aux_19786\nsources_19786\n",
                 rows("SELECT table_name FROM information_schema.tables WHERE table_schema = '" + DB + "' ORDER BY 1"));
    assertEquals("T|2024-03-04 23:30:00|2024-03-05 00:40:00\n",
                 rows("SELECT complete, alert_start, alert_gen_time FROM reports_19786"));
    // Exactly three foreign keys are expected, each from a child table to the same dated reports
    // table.
    assertEquals("destinations_19786|reports_19786\nreports_aux_19786|reports_19786\nsources_19786|reports_19786\n",
                 rows("SELECT table_name, referenced_table_name FROM information_schema.referential_constraints"
                      + " WHERE constraint_schema = '" + DB + "' ORDER BY 1"));
    // The aux row of the single report lands in the dated table too.
    assertEquals("1\n", rows("SELECT COUNT(*) FROM reports_aux_19786"));
  }
}
