/*
 * Starts CouponService modules from small one-service pipeline configs. It checks content
 * substitution, the coupon log, rotation of user names with a saved index, pushing coupons to a
 * URL, and the usage message of the class's command-line entry. start writes the config into the
 * temporary folder, builds the pipeline and returns the module registered under the given name.
 * Coupons appear on an interval, so the tests poll the log with waitForLines and stop each service
 * with thread_end.
 */
package cta.archiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sri.mps.MPSServiceProxy;
import com.sun.net.httpserver.HttpServer;

import host.Pipeline;

import java.io.File;
import java.io.FileWriter;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CouponServiceTest
{
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private CouponService start(String name, String settings)
    throws Exception
  {
    File config = tmp.newFile(name + ".xml");
    try (FileWriter out = new FileWriter(config))
    {
      out.write("<pipeline><services><coupons name=\"" + name + "\" class=\"cta.archiver.CouponService\">"
                + settings + "</coupons></services></pipeline>");
    }
    assertTrue(new Pipeline(config).isGood());
    return (CouponService) MPSServiceProxy.GetServiceModule(name);
  }

  private static List<String> waitForLines(File log, int count)
    throws Exception
  {
    // Polls up to 100 times at 100 ms, about ten seconds, then returns whatever lines exist. The
    // final read throws if the log was never created.
    for (int i = 0; i < 100; i++)
    {
      if (log.exists() && (Files.readAllLines(log.toPath()).size() >= count))
      {
        break;
      }
      Thread.sleep(100);
    }
    return Files.readAllLines(log.toPath());
  }

  @Test
  public void couponsAreSubstitutedLoggedAndRotateUserNames()
    throws Exception
  {
    File log = new File(tmp.getRoot(), "coupons.log");
    File index = new File(tmp.getRoot(), "index");
    // Content joins five placeholders with |, so each log line splits into coupon, part of the
    // coupon, expiration year, generation time and user name. An expiration of 31622400000 ms is
    // 366 days.
    CouponService coupons = start("coupons",
      "<Interval>300</Interval><Content>%c|%c(1,4)|%e(yyyy)|%g|%n</Content>"
      + "<Expiration>31622400000</Expiration>"
      + "<Log>" + log + "</Log><Usernames>ann bob</Usernames>"
      + "<Username_Index_File>" + index + "</Username_Index_File>");
    String first = coupons.toString();
    List<String> lines = waitForLines(log, 3);
    assertEquals(first, lines.get(0));
    String[] names = new String[3];
    for (int i = 0; i < 3; i++)
    {
      String[] parts = lines.get(i).split("\\|");
      // %c(1,4) must equal substring(1, 5) of the coupon. For example, coupon ABCDEF gives BCDE.
      assertEquals(parts[0].substring(1, 5), parts[1]);
      long generated = Long.parseLong(parts[3]);
      // %e is one year of 366 days after %g
      java.text.SimpleDateFormat year = new java.text.SimpleDateFormat("yyyy");
      year.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
      // The expected year comes from the generation time plus 366 days, formatted in UTC.
      assertEquals(year.format(new java.util.Date(generated + 31622400000L)), parts[2]);
      names[i] = parts[4];
    }
    assertTrue(!lines.get(0).split("\\|")[0].equals(lines.get(1).split("\\|")[0]));
    // Names rotate through the list and wrap around, so three coupons give ann, bob, ann.
    assertEquals("ann bob ann", String.join(" ", names));
    // the index file is rewritten after each log line
    String indexText = "";
    // The index file can lag behind the log, so it is polled up to 50 times at 20 ms until it
    // reads username_index=0 or 1.
    for (int i = 0; (i < 50) && !indexText.matches("username_index=[01]"); i++)
    {
      Thread.sleep(20);
      indexText = new String(Files.readAllBytes(index.toPath())).trim();
    }
    assertTrue(indexText, indexText.matches("username_index=[01]"));
    coupons.thread_end();
  }

  @Test
  public void pushUrlReleasesOnSuccessAndWithholdsOnFailure()
    throws Exception
  {
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    // The /ok handler answers 200 with a text/plain body "thanks". Traced through the Log_Content
    // line, %ur gives 200, %ut gives text/plain and %uc gives thanks.
    server.createContext("/ok", exchange -> {
      byte[] body = "thanks".getBytes();
      exchange.getResponseHeaders().add("Content-Type", "text/plain");
      exchange.sendResponseHeaders(200, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    server.start();
    try
    {
      // Port 0 let the system pick a free port, which is read back here.
      String base = "http://127.0.0.1:" + server.getAddress().getPort();
      File okLog = new File(tmp.getRoot(), "ok.log");
      CouponService ok = start("pushed",
        "<Interval>60000</Interval><Content>%c</Content><Log>" + okLog + "</Log>"
        + "<Log_Content>%c %ur %ut %uc</Log_Content><Push_URL>" + base + "/ok?c=%c</Push_URL>");
      String coupon = ok.toString();
      assertEquals(coupon + " 200 text/plain thanks", waitForLines(okLog, 1).get(0));
      ok.thread_end();

      File failLog = new File(tmp.getRoot(), "fail.log");
      CouponService failing = start("withheld",
        "<Interval>60000</Interval><Content>%c</Content><Log>" + failLog + "</Log>"
        + "<Push_URL>" + base + "/missing</Push_URL>");
      // No /missing context exists, so the server answers 404. The log records the failure, and
      // couponText stays null, so the coupon is withheld.
      List<String> lines = waitForLines(failLog, 1);
      assertEquals("FAILED: " + base + "/missing code 404", lines.get(0));
      assertNull(failing.couponText());
      failing.thread_end();
    }
    finally
    {
      server.stop(0);
    }
  }

  @Test
  public void badArgumentPrintsUsageAndExits1()
    throws Exception
  {
    // Runs the class's main in a separate JVM with the same classpath, so its exit status of 1 can
    // be checked without ending the test JVM. -Interval without a value is the bad argument.
    Process process = new ProcessBuilder(
        new File(System.getProperty("java.home"), "bin/java").getPath(),
        "-cp", System.getProperty("java.class.path"), "cta.archiver.CouponService", "-Interval")
      .redirectErrorStream(true).start();
    String output = new String(process.getInputStream().readAllBytes());
    assertEquals(1, process.waitFor());
    assertTrue(output, output.contains("Valid arguments are:"));
    assertTrue(output, output.contains("-Interval=<long-value>           The time between coupons"));
  }
}
