/*
 * Exercises the sensor-ID query exchange between the sensor and repository modules of
 * examples/netquery.xml. It checks request and response counts, the files the sensor writes
 * (coupon, message of the day, update properties), the repository's validation and rate limit,
 * version matching, and the reassembly of a large update. Build rewrites the example config with
 * regex edits and writes it into a temporary folder. Run feeds input lines such as !sid_query and
 * returns what the pipeline prints. NetQueryArchiveTest also calls both, with the archiver kept.
 * Module state is read back after a run through MPSServiceProxy by service name.
 */
package cta.anonymizer.emerald;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sri.mps.MPSServiceProxy;

import cta.archiver.CouponService;

import host.Pipeline;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The sensor-ID query exchange of examples/netquery.xml, without its archiver. */
public class NetQueryExchangeTest
{
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * examples/netquery.xml with its files under dir and each (regex, replacement) pair applied;
   * keep_archiver false drops the archiver module.
   */
  public static Pipeline Build(File dir, boolean keep_archiver, String... edits)
    throws Exception
  {
    String xml = new String(Files.readAllBytes(Paths.get("examples/netquery.xml")),
                            StandardCharsets.UTF_8).replace("/tmp/cta-netquery", dir.getPath());
    // (?s) lets . span newlines. The match is greedy, so it reaches the last closing archiver tag.
    if (!keep_archiver)
    {
      xml = xml.replaceAll("(?s)<archiver .*</archiver>", "");
    }
    // edits must hold regex and replacement pairs. Replacements may use group references such as
    // $1 to keep the matched element.
    for (int i = 0; i < edits.length; i += 2)
    {
      xml = xml.replaceAll(edits[i], edits[i + 1]);
    }
    File config = new File(dir, "netquery.xml");
    Files.write(config.toPath(), xml.getBytes(StandardCharsets.UTF_8));
    Pipeline pipeline = new Pipeline(config);
    assertTrue(pipeline.isGood());
    return pipeline;
  }

  /** Runs input through pipeline; returns the printed lines. */
  public static String[] Run(Pipeline pipeline, String input)
    throws Exception
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    pipeline.run(new StringReader(input), new PrintStream(out, true, "UTF-8"));
    // split drops trailing empty strings, so N printed lines give length N. Empty output still
    // gives one empty element.
    return out.toString("UTF-8").split("\n");
  }

  private static String read(File file)
    throws Exception
  {
    return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
  }

  private static Properties props(File file)
    throws Exception
  {
    Properties props = new Properties();
    try (FileInputStream in = new FileInputStream(file))
    {
      props.load(in);
    }
    return props;
  }

  private static EmeraldNetQuerySensor sensor()
  {
    return (EmeraldNetQuerySensor) MPSServiceProxy.GetServiceModule("sensor");
  }

  private static EmeraldNetQueryRepository repository()
  {
    return (EmeraldNetQueryRepository) MPSServiceProxy.GetServiceModule("repository");
  }

  @Test
  public void j2CouponServiceTextReachesTheSensor()
    throws Exception
  {
    File dir = tmp.newFolder("nq");
    Run(Build(dir, false), "!sid_query\n");
    CouponService coupons = (CouponService) MPSServiceProxy.GetServiceModule("coupons");
    // A positive gen_count shows that a coupon was generated. The sensor's coupon.txt must match
    // the service's current coupon text exactly.
    assertTrue(coupons.gen_count > 0);
    assertEquals(coupons.couponText(), read(new File(dir, "coupon.txt")));
  }

  @Test
  public void j13QueryAndResponseExchange()
    throws Exception
  {
    File dir = tmp.newFolder("nq");
    String[] out = Run(Build(dir, false), "!sid_query\n!sid_query\n");
    // one request passed on to what follows the repository; the second signal sent nothing
    assertEquals(2, out.length);
    assertTrue(out[0].contains("NQ_SensorID_Request"));
    assertEquals(1, sensor().get_nq_count_request());
    assertEquals(1, sensor().get_nq_count_response());
    assertEquals("Welcome to the repository", read(new File(dir, "motd.txt")));
    File update = new File(dir, "update.properties");
    Properties props = props(update);
    assertEquals("cta-anon", props.getProperty("upd_package_name"));
    assertEquals("1.1", props.getProperty("upd_package_version"));
    assertEquals("Version 1.1 is out", props.getProperty("package_notice"));
    assertEquals("url", props.getProperty("upd_data_type"));
    assertEquals("http://updates.example.org/cta-anon-1.1.tgz", props.getProperty("update_url"));

    // the next request carries the update back, so it is not offered again
    props.remove("update_url");
    try (java.io.FileOutputStream os = new java.io.FileOutputStream(update))
    {
      props.store(os, null);
    }
    out = Run(Build(dir, false), "!sid_query\n");
    assertTrue(out[0].contains("upd_package_name (eTypeString) = \"cta-anon\""));
    assertEquals(1, sensor().get_nq_count_response());
    assertNull(props(update).getProperty("update_url"));
  }
  @Test
  public void repositoryRejectsInvalidAndTooFrequentRequests()
    throws Exception
  {
    // a request without observer_name is counted invalid and goes no further
    File dir = tmp.newFolder("invalid");
    // Replacing the observer_name element drops its default, so the request carries no
    // observer_name.
    String[] out = Run(Build(dir, false, "<observer_name type=\"eTypeString\" default=\"sensor1\"/>",
                             "<observer_name type=\"eTypeString\"/>"), "!sid_query\n");
    // A single element means at most one printed line. The missing coupon.txt shows that no
    // response reached the sensor.
    assertEquals(1, out.length);
    assertEquals(1, repository().invalid_count);
    assertFalse(new File(dir, "coupon.txt").exists());

    // the same sensor inside Response_Interval gets no response and is not passed on
    Pipeline pipeline = Build(tmp.newFolder("rate"), false, "(<Coupon_Service>coupons</Coupon_Service>)",
                              "$1<Response_Interval>1000</Response_Interval>");
    Run(pipeline, "!sid_query\n");
    // Clearing the sensor's not_before field lets it query again at once, so only the repository's
    // interval can hold this request back.
    sensor().not_before = 0;
    out = Run(pipeline, "!sid_query\n");
    assertEquals(1, out.length);
    assertEquals(1, repository().get_response_count());
    // Sleeping 1100, past the interval of 1000, lets the third request through. That gives a
    // second response, a second printed line and no invalid count.
    Thread.sleep(1100);
    sensor().not_before = 0;
    out = Run(pipeline, "!sid_query\n");
    assertEquals(2, out.length);
    assertEquals(2, repository().get_response_count());
    assertEquals(0, repository().invalid_count);
  }

  @Test
  public void updateOfferedOnlyForOlderVersions()
    throws Exception
  {
    // With the offered version changed to 1.10, version_match accepts 1.10 and 1.11 and rejects
    // 1.9 and 1.1. So parts compare as numbers: as text, "1.9" would sort after "1.10". Spaces
    // around parts are ignored, and 1.10.1, with an extra part, is rejected.
    Build(tmp.newFolder("nq"), false, "version=\"1.1\"", "version=\"1.10\"");
    EmeraldNetQueryRepository.UpdateEntry entry =
      (EmeraldNetQueryRepository.UpdateEntry) repository().updates.get("cta-anon");
    assertTrue(entry.version_match("1.10"));
    assertTrue(entry.version_match(" 1 . 10 "));
    assertTrue(entry.version_match("1.11"));
    assertFalse(entry.version_match("1.9"));
    assertFalse(entry.version_match("1.10.1"));
    assertFalse(entry.version_match("1.1"));
  }

  @Test
  public void updateDataOfManySegmentsIsReassembled()
    throws Exception
  {
    File dir = tmp.newFolder("nq");
    StringBuilder url = new StringBuilder("http://updates.example.org/");
    // Appends letters a to z in turn until the URL holds 70000 characters, so the update data
    // spans many segments.
    while (url.length() < 70000)
    {
      url.append((char) ('a' + url.length() % 26));
    }
    File data = new File(dir, "cta-anon-1.1.url");
    Files.write(data.toPath(), url.toString().getBytes(StandardCharsets.US_ASCII));
    // Response_MTU 200000 goes in after the Message_Service element. The url attribute becomes
    // file, pointing at the written data, so the update is read from that file.
    Run(Build(dir, false,
              "(<Message_Service>nq_msgsvc</Message_Service>)", "$1<Response_MTU>200000</Response_MTU>",
              "url=\"[^\"]*\"", "file=\"" + data + "\""),
        "!sid_query\n");
    Properties props = props(new File(dir, "update.properties"));
    assertEquals("url", props.getProperty("upd_data_type"));
    // The whole URL must come back unchanged, which shows that the segments were joined in order.
    assertEquals(url.toString(), props.getProperty("update_url"));
  }
}
