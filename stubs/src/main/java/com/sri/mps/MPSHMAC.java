// Stand-in for the host's HMAC key holder (com.sri.mps.MPSHMAC): a secret key read from a key
// file, or generated at the configured size and written to it, and the Mac initialised with it.
// The names of the file and size attributes are given by the subclass.
package com.sri.mps;

import com.sri.util.Logger;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class MPSHMAC
{
  /** The JCA name of the keyed hash, for Mac, KeyGenerator and SecretKeySpec. */
  public static final String _STR_HMAC_ALG_ = "HmacSHA1";

  protected String fileAttribStr;
  protected String sizeAttribStr;
  /** The key file. */
  protected String file;
  /** The key size in bits; 0 while not set. */
  protected int size;
  /** The keyed hash, null until a key is read, created or adopted. */
  protected Mac mac;
  /** Errors seen so far. */
  protected int errCount;

  private byte[] _key;

  public MPSHMAC(String fileAttribStr, String sizeAttribStr)
  {
    this.fileAttribStr = fileAttribStr;
    this.sizeAttribStr = sizeAttribStr;
  }

  /** Reads the file and size attributes; returns the errors found here (also added to errCount). */
  public int updateAttributes(NamedNodeMap nnlist)
  {
    int errors = 0;
    Node fNode = nnlist.getNamedItem(fileAttribStr);
    if (fNode != null)
    {
      file = fNode.getNodeValue().trim();
      if (file.isEmpty())
      {
        Logger.LogError(fileAttribStr, " attribute is empty");
        file = null;
        errors++;
      }
    }
    Node sNode = nnlist.getNamedItem(sizeAttribStr);
    if (sNode != null)
    {
      String text = sNode.getNodeValue().trim();
      try
      {
        size = Integer.parseInt(text);
      }
      catch (NumberFormatException e)
      {
        size = -1;
      }
      if ((size != 128) && (size != 256) && (size != 1024))
      {
        Logger.LogError(sizeAttribStr, " must be 128, 256 or 1024, not \"", text, "\"");
        size = 0;
        errors++;
      }
    }
    errCount += errors;
    return errors;
  }

  /** Adopts the other holder's key and Mac. */
  public void setTo(MPSHMAC other)
  {
    mac = other.mac;
    _key = other.secretKeyBytes();
    file = other.file;
    size = other.size;
  }

  /** True when both hold the same key. */
  public boolean matches(MPSHMAC other)
  {
    byte[] key = secretKeyBytes();
    return (key != null) && Arrays.equals(key, other.secretKeyBytes());
  }

  /** The key: the one read, created or adopted here, else the content of the key file, else null. */
  public byte[] secretKeyBytes()
  {
    if ((_key == null) && (file != null))
    {
      try
      {
        _key = Files.readAllBytes(new File(file).toPath());
      }
      catch (Exception e)
      {
        // no key file yet
      }
    }
    return _key;
  }

  /**
   * Reads the key from file (16, 32 or 128 bytes, matching size when that is set), or creates a
   * key of size bits and writes it there; then initialises mac. Returns errCount.
   */
  public int createSecretKey(String file, int size)
  {
    this.file = file;
    if (file == null)
    {
      Logger.LogError("\"", fileAttribStr, "\" attribute is required");
      return ++errCount;
    }
    File keyFile = new File(file);
    byte[] key;
    try
    {
      if (keyFile.exists())
      {
        key = Files.readAllBytes(keyFile.toPath());
        int bits = key.length * 8;
        if (((size > 0) && (size != bits)) || ((bits != 128) && (bits != 256) && (bits != 1024)))
        {
          Logger.LogError(fileAttribStr, " \"", file, "\" has ", key.length, " bytes, not a key of ",
                          (size > 0) ? String.valueOf(size) : "128, 256 or 1024", " bits");
          return ++errCount;
        }
        size = bits;
      }
      else
      {
        if (size <= 0)
        {
          Logger.LogError("\"", sizeAttribStr, "\" attribute is required to create \"", file, "\"");
          return ++errCount;
        }
        KeyGenerator generator = KeyGenerator.getInstance(_STR_HMAC_ALG_);
        generator.init(size);
        key = generator.generateKey().getEncoded();
        Logger.LogInformative(fileAttribStr, " \"", file, "\" not found; created a new key of ",
                              key.length, " bytes");
        try
        {
          Files.write(keyFile.toPath(), key);
        }
        catch (Exception e)
        {
          Logger.LogInformative(e);
        }
      }
      mac = Mac.getInstance(_STR_HMAC_ALG_);
      mac.init(new SecretKeySpec(key, _STR_HMAC_ALG_));
      _key = key;
      this.size = size;
    }
    catch (Exception e)
    {
      Logger.LogError(e);
      errCount++;
    }
    return errCount;
  }
}
