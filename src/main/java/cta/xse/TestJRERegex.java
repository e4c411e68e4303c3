package cta.xse;

import com.sri.util.xse.XSEBaseClass;

import org.w3c.dom.Node;

public class TestJRERegex extends XSEBaseClass {
  public static
  final String version_string="$Id: TestJRERegex.java,v 1.3 2007/08/13 17:47:01 jdoe Exp $";

  public TestJRERegex(Node node) {
    int status = initialize(node);
    if (status == 0) {
      saveStatus(0);
    } else {
      saveStatus(-6,
		 "Bad java.util.regex implementation");
    }
  }

  public int initialize(Node aNode) {
    String testStr = "what-we-have here";

    // Each character outside the class gets a literal backslash in front of it. Here that is the
    // two hyphens, so 17 chars become 19.
    String replStr = testStr.replaceAll("(([^a-zA-z0-9% >:]))","\\\\$1");

    // Total length of new string should be 2 chars longer than
    // original.  If not, then a regex implementation issue exists.
    return (replStr.length()-testStr.length()-2);
  }
}
