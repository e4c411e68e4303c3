/*
 * Checks that the self-check configuration passes on the running JDK, and that the key-generator
 * check fails with its own code and text when the SunJCE provider is removed.
 */
package cta.xse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sri.mps.MPSServiceProxy;
import com.sri.util.xse.XSEBaseClass;

import host.Pipeline;

import java.io.File;
import java.security.Provider;
import java.security.Security;

import org.junit.Test;

public class SelfCheckTest
{
  @Test
  public void selfChecksPassOnThisJdk()
    throws Exception
  {
    // Once the pipeline is built, the modules looked up as "regex" and "hmac-md5" must each report
    // status 0.
    assertTrue(new Pipeline(new File("examples/selfcheck.xml")).isGood());
    assertEquals(0, ((XSEBaseClass) MPSServiceProxy.GetServiceModule("regex")).getStatus());
    assertEquals(0, ((XSEBaseClass) MPSServiceProxy.GetServiceModule("hmac-md5")).getStatus());
  }

  @Test
  public void keyGeneratorCheckFailsWithoutHmacMd5()
    throws Exception
  {
    Provider sunJce = Security.getProvider("SunJCE");
    // `indexOf` is 0-based while `insertProviderAt` is 1-based, hence the +1.
    int position = java.util.Arrays.asList(Security.getProviders()).indexOf(sunJce) + 1;
    Security.removeProvider("SunJCE");
    try
    {
      TestCryptoKeyGen check = new TestCryptoKeyGen(null);
      assertEquals(-6, check.getStatus());
      assertEquals("HMAC MD5 key generator not found", check.getStatusText());
    }
    finally
    {
      // Restores SunJCE at its old position so later tests in the same JVM still find HMAC-MD5.
      Security.insertProviderAt(sunJce, position);
    }
  }
}
