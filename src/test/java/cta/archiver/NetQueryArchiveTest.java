/*
 * Runs the netquery example with its archiver kept, writing to a separate MySQL database on the
 * local server, and checks the sensor_list rows. Before each test that database is dropped, so
 * every run starts empty. build calls NetQueryExchangeTest.Build and replaces each cta_netquery
 * match in the config with the test database name. Results are read back as text through rows. The
 * second test feeds message items to the archiver directly, including after its database
 * connection is killed.
 */
package cta.archiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sri.emerald.message.EmeraldMessage;
import com.sri.mps.MPSServiceProxy;
import com.sri.mps.net.EmeraldMessageService;

import cta.anonymizer.emerald.NetQueryExchangeTest;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Hashtable;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** examples/netquery.xml archiving the queries to its own database, cta_netquery_test. */
public class NetQueryArchiveTest
{
  private static final String DB = "cta_netquery_test";

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private File dir;

  private static Connection connect()
    throws Exception
  {
    // Connects to the server without choosing a database, so the test database can be dropped and
    // its tables queried by qualified names.
    return DriverManager.getConnection(
      "jdbc:mysql://127.0.0.1:3306/?allowPublicKeyRetrieval=true&useSSL=false", "root", "");
  }

  /** Result rows of query, one string per row, columns joined by "|". */
  private static String rows(String query)
    throws Exception
  {
    StringBuilder text = new StringBuilder();
    try (Connection conn = connect(); Statement stmt = conn.createStatement();
         ResultSet rs = stmt.executeQuery(query))
    {
      while (rs.next())
      {
        for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
        {
          // Columns are joined by | and each row ends with a newline. A SQL NULL shows as the text
          // null, since append of a null String writes "null".
          text.append((i > 1) ? "|" : "").append(rs.getString(i));
        }
        text.append("\n");
      }
    }
    return text.toString();
  }

  @Before
  public void dropDatabase()
    throws Exception
  {
    // Each test gets a fresh folder, because build points the config's files into dir.
    dir = tmp.newFolder("nq");
    try (Connection conn = connect(); Statement stmt = conn.createStatement())
    {
      stmt.executeUpdate("DROP DATABASE IF EXISTS " + DB);
    }
  }

  private host.Pipeline build()
    throws Exception
  {
    return NetQueryExchangeTest.Build(dir, true, "cta_netquery", DB);
  }

  @Test
  public void j14FirstQueryInsertsNextUpdates()
    throws Exception
  {
    NetQueryExchangeTest.Run(build(), "!sid_query\n");
    String first = rows("SELECT package_name, observer_name, want_updates, insertion_time, last_query"
                        + " FROM " + DB + ".sensor_list");
    String[] cols = first.trim().split("\\|");
    assertEquals("cta-anon|sensor1|2", cols[0] + "|" + cols[1] + "|" + cols[2]);
    // On the first query, insertion_time equals last_query.
    assertEquals(cols[3], cols[4]);

    // Waiting over a second lets the second query's last_query compare greater as text.
    Thread.sleep(1100);
    NetQueryExchangeTest.Run(build(), "!sid_query\n");
    String[] next = rows("SELECT insertion_time, last_query FROM " + DB + ".sensor_list")
                    .split("\n");
    // One row only: the second query updated the sensor's row, keeping insertion_time and raising
    // last_query.
    assertEquals(1, next.length);
    assertEquals(cols[3], next[0].split("\\|")[0]);
    assertTrue(next[0].split("\\|")[1].compareTo(cols[4]) > 0);
  }

  @Test
  public void archiverSkipsRejectsAndReconnects()
    throws Exception
  {
    build();
    Archiver archiver = (Archiver) MPSServiceProxy.GetServiceModule("archiver");
    EmeraldMessageService service = (EmeraldMessageService) MPSServiceProxy.GetServiceModule("nq_msgsvc");

    // another message ID is skipped; a request missing a key field is not stored
    EmeraldMessage other = service.getMessage("NQ_SensorID_Response");
    EmeraldMessage missing = service.getMessage("NQ_SensorID_Request");
    // Clearing package_release gives a request that lacks a key field.
    missing.setField("package_release", null);
    for (EmeraldMessage message : new EmeraldMessage[] { other, missing })
    {
      // Each item holds the message and an empty blob, the shape these tests hand to process.
      Hashtable item = new Hashtable();
      item.put("message", message);
      item.put("blob", new byte[0]);
      archiver.process(item);
    }
    assertEquals(0, archiver.getInsertionCount());

    // each sensor has its own row; the second message of a sensor updates it, after the
    // archiver's connection was killed
    EmeraldMessage request = service.getMessage("NQ_SensorID_Request");
    Hashtable item = new Hashtable();
    item.put("message", request);
    item.put("blob", new byte[0]);
    archiver.process(item);
    request.setField("observer_name", "sensor2");
    archiver.process(item);
    // Finds the archiver's session by its current database in the process list. This expects
    // exactly one such connection.
    String id = rows("SELECT id FROM information_schema.processlist WHERE db = '" + DB + "'").trim();
    try (Connection conn = connect(); Statement stmt = conn.createStatement())
    {
      stmt.executeUpdate("KILL CONNECTION " + id);
    }
    request.setField("want_motd", 0);
    archiver.process(item);
    // Three stores are counted: inserts for sensor1 and sensor2 made before the kill, and after it
    // an update that sets sensor2's want_motd to 0.
    assertEquals(3, archiver.getInsertionCount());
    assertEquals("sensor1|1\nsensor2|0\n",
                 rows("SELECT observer_name, want_motd FROM " + DB + ".sensor_list ORDER BY 1"));
    archiver.process(new com.sri.mps.MPSSignal_Finished());
  }
}
