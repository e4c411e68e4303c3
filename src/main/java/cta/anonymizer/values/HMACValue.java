package cta.anonymizer.values;

/**
 * Keyed hash (HMAC) of a value, printed as hex.
 */
public class HMACValue extends BinaryValue	{
    public static final String version_string =
	"$Id: HMACValue.java $";

    protected HMACValue() { }

    public HMACValue(byte[] value)	{
	super(value);
    }
}
