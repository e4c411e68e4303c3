/*
 * Checks, when constructed, whether an HMAC MD5 key generator can be found and used, saving status
 * 0 on success or -6 with a message otherwise; the node argument is not used.
 */
package cta.xse;

import com.sri.util.CryptoService;
import com.sri.util.xse.XSEBaseClass;

import java.security.NoSuchAlgorithmException;

import javax.crypto.KeyGenerator;
import javax.crypto.spec.SecretKeySpec;

import org.w3c.dom.Node;

public class TestCryptoKeyGen extends XSEBaseClass {
  public static
  final String version_string="$Id: TestCryptoKeyGen.java,v 1.3 2008/02/07 21:27:14 jdoe Exp $";

  public TestCryptoKeyGen (Node node) {
    int status = _initialize();
    if (status == 0) {
      saveStatus(0);
    } else {
      saveStatus(-6,
		 "HMAC MD5 key generator not found");
    }
  }

  private int _initialize() {
    try {
      // The algorithm name comes from a Mac service whose name matches HMAC followed by MD5.
      String hmacMD5Str = CryptoService.FindService("Mac", "^HMAC.*MD5$");
      KeyGenerator keyGenerator = KeyGenerator.getInstance(hmacMD5Str);
      keyGenerator.init(1024);
      SecretKeySpec secretKey = 
	(SecretKeySpec) keyGenerator.generateKey();
      if (secretKey != null) {
	secretKey = null;
      }
    } catch (Exception e) {
      // Only a missing algorithm counts as failure; any other exception still returns 0.
      if (e instanceof NoSuchAlgorithmException) {
	return -1;
      }

    }
    return 0;
  }
}
