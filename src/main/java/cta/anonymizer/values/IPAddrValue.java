package cta.anonymizer.values;

import com.sri.emerald.message.EmeraldIPAddr;

import java.util.Arrays;

/**
 * IPv4 or IPv6 address value.
 */
public class IPAddrValue extends Value	{
    public static final String version_string =
	"$Id: IPAddrValue.java $";

    public	EmeraldIPAddr	value = null;

    protected IPAddrValue() { }

    /**
     * Dotted-decimal IPv4 (short forms such as "10.1" allowed) or IPv6 text.
     */
    public IPAddrValue(String addrStr) throws Exception	{
	value = new EmeraldIPAddr(addrStr);
    }

    public IPAddrValue(EmeraldIPAddr value)	{
	this.value = value;
    }

    public Object asObject()	{ return value; }

    public String toString()	{
	return value.toString();
    }

    public int hashCode()	{
	return Arrays.hashCode(value.addr);
    }

    /**
     * IPv4 sorts before IPv6; equal lengths compare byte by byte, unsigned.
     */
    public int compareWith(Value v)	{
	byte[] other = ((IPAddrValue)v).value.addr;
	byte[] mine = value.addr;
	int retVal = other.length - mine.length;
	for(int i = 0; retVal == 0 && i < mine.length; i++)	{
	    retVal = (other[i] & 0xFF) - (mine[i] & 0xFF);
	}
	return retVal;
    }
}
