/*
 * Runs AnonSymbolExprFactory.main as a command-line program. run writes the expression to a
 * temporary file, passes the declarations after -symbols followed by the file path, and returns
 * what main printed. The tests check the printed parsed and simplified forms and the messages for
 * an undeclared symbol and a syntax error.
 */
package cta.anonymizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** AnonSymbolExprFactory's test program, reading an expression from a file. */
public class ExpressionProgramTest
{
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private String run(String symbols, String expr)
    throws Exception
  {
    File file = tmp.newFile();
    // The appended newline makes the file end with a complete line.
    Files.write(file.toPath(), (expr + "\n").getBytes());
    PrintStream old = System.out;
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    System.setOut(new PrintStream(bytes, true));
    try
    {
      AnonSymbolExprFactory.main(new String[] { "-symbols", symbols, file.getPath() });
    }
    finally
    {
      System.setOut(old);
    }
    return bytes.toString();
  }

  @Test
  public void printsParsedAndSimplifiedExpression()
    throws Exception
  {
    // Declarations are comma-separated "type name" pairs, and each symbol prints as type:name;
    // simplification drops the "|| false".
    String out = run("protocol proto, port dport", "proto == 6 && (dport < 1024 || false)");
    assertTrue(out, out.contains(
      "Parsed (logical): ((protocol:proto == 6) && ((port:dport < 1024) || false))\n"));
    assertTrue(out, out.contains("Simplified: ((protocol:proto == 6) && (port:dport < 1024))\n"));
  }

  @Test
  public void reportsUndeclaredSymbolAndSyntaxError()
    throws Exception
  {
    // The undeclared y still parses and prints with type undeclared, and the result is tagged
    // (none) instead of (logical).
    String out = run("int x", "y > 3 && x < 2");
    assertTrue(out, out.contains("Invalid: 'y' is undeclared.\n"
                                 + "Parsed (none): ((undeclared:y > 3) && (int:x < 2))\n"));
    // The first line is valid, yet the syntax error on the second means no Parsed line is printed
    // at all.
    out = run("int x", "x == 1\nx ==");
    assertTrue(out, out.endsWith("<Error termination>\n"));
    assertEquals(out, -1, out.indexOf("Parsed"));
  }
}
