package cta.anonymizer.values;

/**
 * SHA-1 digest of a value, printed as hex.
 */
public class SHA1Value extends BinaryValue	{
    public static final String version_string =
	"$Id: SHA1Value.java $";

    protected SHA1Value() { }

    public SHA1Value(byte[] value)	{
	super(value);
    }
}
