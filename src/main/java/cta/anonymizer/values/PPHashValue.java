package cta.anonymizer.values;

import com.sri.emerald.message.EmeraldIPAddr;

/**
 * Prefix-preserving hash of an address. It has the address's length, so it prints as an
 * address; other lengths print as hex.
 */
public class PPHashValue extends BinaryValue	{
    public static final String version_string =
	"$Id: PPHashValue.java $";

    protected PPHashValue() { }

    public PPHashValue(byte[] value)	{
	super(value);
    }

    public String toString()	{
	try	{
	    return new EmeraldIPAddr(value).toString();
	}
	catch(Exception e)	{
	    return super.toString();
	}
    }
}
