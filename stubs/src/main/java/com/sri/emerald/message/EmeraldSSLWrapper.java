// Stand-in for the message library's SSL connection wrapper (com.sri.emerald.message
// EmeraldSSLWrapper): only the application-data key under which a source keeps its peer's
// certificate. The in-process message service has no SSL, so no source holds one.
package com.sri.emerald.message;

public class EmeraldSSLWrapper
{
  public static final String PeerCertificateKey = EmeraldSSLWrapper.class.getName() + ".PeerCertificate";
}
