/*
 * Checks when CTARemoteUpdate pushes its configured signal into a pipeline. The signal appears
 * when the listing at its target has entries and a signal name is given, and not when either one
 * is missing. The helper writes a listing file, then a one-service pipeline config whose target is
 * that file's URI. It runs the pipeline on empty input and returns the output. An unknown
 * parameter makes run throw ObjectParser.ParseError naming the argument.
 */
package cta.anonymizer.util;

import static org.junit.Assert.assertEquals;

import com.sri.util.ObjectParser;

import host.Pipeline;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CTARemoteUpdateTest
{
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /** Runs a pipeline whose one service is CTARemoteUpdate with the given listing and parameters. */
  private String run(String listing, String params)
    throws Exception
  {
    File list = tmp.newFile();
    Files.writeString(list.toPath(), listing);
    File config = tmp.newFile();
    Files.writeString(config.toPath(), "<pipeline><services><check name=\"update\" object=\""
                      + "cta.anonymizer.util.CTARemoteUpdate(target=" + list.toURI() + params
                      + ")\"/></services></pipeline>");
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    new Pipeline(config).run(new StringReader(""), new PrintStream(out, true));
    // Removing carriage returns lets the expected text use \n whatever the line separator is.
    return out.toString().replace("\r", "");
  }

  @Test
  public void signalGoesIntoThePipelineOnlyWhenUpdatesAreListed()
    throws Exception
  {
    assertEquals("MPSSignal(new-rules)\nMPSSignal_Finished(finished)\n",
                 run("rules 2008-10-27\n\npolicy 1.4\n", ",signal=new-rules"));
    assertEquals("MPSSignal_Finished(finished)\n", run("", ",signal=new-rules"));
    assertEquals("MPSSignal_Finished(finished)\n", run("rules 2008-10-27\n", ""));
    try
    {
      run("rules 2008-10-27\n", ",signal=new-rules,interval=10");
      throw new AssertionError("unknown parameter accepted");
    }
    catch (ObjectParser.ParseError e)
    {
      assertEquals("Invalid argument: interval=10", e.getMessage());
    }
  }
}
