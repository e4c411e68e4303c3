/*
 * Holds a raw byte array as a comparable value and renders it as uppercase hexadecimal. The array
 * is shared with the caller unless the two-argument constructor is asked to clone it.
 */
package cta.anonymizer.values;

public class BinaryValue extends Value	{
public	static final String version_string =
    "$Id: BinaryValue.java,v 1.8 2007/02/08 00:27:45 asmith Exp $";

    public	byte[]	value = null;

    protected BinaryValue() { }

    public BinaryValue(int size)	{
	value = new byte[size];
    }

    public BinaryValue(byte[] value)	{
	this(value, false);
    }

    public BinaryValue(byte[] value, boolean fClone) {
	if(fClone)	{
	    this.value = value.clone();
	}
	else	{
	    this.value = value;
	}
    }

    public  Object  asObject()		{ return value; }

    private String  _nibbleToHexString(int nibble)	{
	return (Integer.toHexString(nibble)).toUpperCase();
    }

    private String _byteToHex(byte aByte)	{
	int	anInt = aByte;
	// Masking after the shift drops the sign extension of negative bytes: byte -1 becomes int -1,
	// both nibbles come out as 15, giving "FF"; byte 10 gives "0A".
	return _nibbleToHexString((anInt >> 4) & 0x0F) +
		_nibbleToHexString(anInt & 0x0F);
    }

    public String toString()	{
	String	retVal = "";
	for(int i = 0; i < value.length; i++)	{
	    retVal += _byteToHex(value[i]);
	}
	return	retVal;
    }

    public synchronized int compareWith(Value v)	{
        BinaryValue test = (BinaryValue)v;
	if(value == null)	{
	    return (test.value == null) ? 0: -1;
	}
	else if(test.value == null)	{
	    return 1;
	}

	// Arrays of different lengths are ordered by length alone; equal lengths are compared byte by
	// byte as signed values, argument minus this, stopping at the first difference.
	int	retVal = test.value.length - value.length;
	for(int i = 0; retVal == 0 && i < value.length; i++)	{
	    retVal = test.value[i] - value[i];
	}
	return retVal;
    }
}
