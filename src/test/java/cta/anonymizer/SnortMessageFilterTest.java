/*
 * Runs the snortfilter example pipeline over its sample alert text and checks that alerts listed
 * in the message maps lose their msg field while the others keep theirs. Output goes to an
 * autoflushing in-memory stream and is split on newlines, so each assertion checks one line by its
 * position.
 */
package cta.anonymizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import host.Pipeline;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.PrintStream;

import org.junit.Test;

/** examples/snortfilter.xml on examples/snortfilter.txt. */
public class SnortMessageFilterTest
{
  @Test
  public void removesMsgOfListedAlertsOnly()
    throws Exception
  {
    Pipeline pipeline = new Pipeline(new File("examples/snortfilter.xml"));
    assertTrue(pipeline.isGood());
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    pipeline.run(new FileReader("examples/snortfilter.txt"), new PrintStream(bytes, true));
    String[] lines = bytes.toString().split("\n");
    assertEquals(6, lines.length);
    assertTrue(!lines[0].contains("msg=") && lines[1].contains("msg=unlisted rule"));  // sid-msg.map
    assertTrue(!lines[2].contains("msg=") && lines[3].contains("msg=other decoder")    // gen-msg.map
               && lines[4].contains("msg=unknown generator"));
  }
}
