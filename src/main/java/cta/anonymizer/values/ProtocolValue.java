/*
 * Maps IP protocol names to numbers and back, so a protocol field can be built from text such as
 * "tcp" or "0x11" and printed by name. Two static tables are built once at class load from three
 * layers applied in order: a "proto:NNN" default for each number 0 to 255, the built-in name
 * table, and any entries read from /etc/protocols, with later layers overriding earlier ones.
 * NameToNumber also adds each newly resolved string to the name table.
 */
package cta.anonymizer.values;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Vector;

/**
 * This is internal to the class. End-users should generally not have to
 * deal with this.  This is used to encapsulate the general transport protocol
 * such as TCP and UDP.
 *
 * Default mapping of common protocols:
 *
 * ip = 0
 * icmp = 1
 * igmp = 2
 * tcp = 6
 * udp = 17
 */

public class ProtocolValue extends IntValue	{
public static final String version_string = 
    "$Id: ProtocolValue.java,v 1.12 2007/08/03 22:48:42 jdoe Exp $";

    /**
     * Must stay declared before the two tables, since static initializers run in text order and
     * _LookupProto reads this field; it is null when the file is absent or unreadable.
     */
    private static	Object[]	_UnixProtoTab = _UnixProtocols();
    /**
     * Keys are lowercase names and the "proto:NNN" and "protoNNN" forms; values are Integers.
     */
    private	static final	Hashtable	_NameToNumber =
							_LookupProto(true);
    /**
     * Keys are Integers; values are a name, or "PROTO:NNN" for numbers no table names.
     */
    private	static final	Hashtable	_NumberToName =
							_LookupProto(false);

    /**
     * Reads the Unix file "/etc/protocols" and returns the information
     * contained in that file. The information is contained in an Object
     * array which is understood only if passed to the _LookupProto method.
     */

    private static	Object[]	_UnixProtocols()	{
	// A fixed Unix path; where it cannot be read, only the built-in table applies.
	File etcProtocols = new File("/etc/protocols");
	if(etcProtocols.canRead())	{
	    try	{
		FileInputStream iStream = new FileInputStream(etcProtocols);
		BufferedReader	bReader =
				    new BufferedReader(
					new InputStreamReader(iStream));
		String	lineStr;

		Vector	protoVec = new Vector();

		while( (lineStr = bReader.readLine()) != null)	{
		    lineStr = lineStr.trim();
		    if(lineStr.length() == 0 || lineStr.startsWith("#"))	{
			continue;
		    }

		    // Only tab-separated lines with at least three fields count, the first field being the
		    // name and the second the number, so "tcp", tab, "6", tab, "TCP" yields the pair tcp
		    // and 6.
		    String[]	tokens = lineStr.split("\t");
		    if(tokens.length < 3)	{ continue; }

		    try	{
			// A line whose number field is not a decimal integer is dropped alone without ending
			// the read.
			Object[]   anEntry = { tokens[0].trim(),
					       new Integer(tokens[1].trim()) };
			protoVec.add(anEntry);
		    }
		    catch(Exception e)	{ }
		}
		 
		bReader.close();

		return protoVec.toArray();
	    }
	    catch(Exception e)	{ }
	}

	// A read failure also discards entries already collected, leaving null.
	return null;
    }

    /**
     * Builds either direction from the same pairs: with fToNumber true each pair is stored name to
     * number, otherwise number to name. Because put replaces, the last pair for a key wins, so in
     * the number table 4 maps to "ipencap" rather than "ipv4", and in the name table "igp" ends at
     * 85 and "st" at 118.
     */
    private	static	Hashtable	_LookupProto(boolean fToNumber)	{

	/* Various name to number mappings.
	 * 1st column is a protocol name that an user might present. The
 	 * 2nd column is the number assigned the name. The 2nd column is
 	 * always an Integer.
	 */

	Object[][]  protoTable = {
	    { "ip", new Integer(0) },
	    { "icmp", new Integer(1) },
	    { "igmp", new Integer(2) },
	    { "ggp", new Integer(3) },
	    { "ipv4", new Integer(4) },
	    { "ipencap", new Integer(4) },
	    { "st2", new Integer(5) },
	    { "tcp", new Integer(6) },
	    { "st", new Integer(7) },
	    { "cbt", new Integer(7) },
	    { "egp", new Integer(8) },
	    { "pigp", new Integer(9) },
	    { "igp", new Integer(9) },
	    { "rccmon", new Integer(10) },
	    { "bbn-rcc", new Integer(10) },
	    { "nvpii", new Integer(11) },
	    { "nvp", new Integer(11) },
	    { "pup", new Integer(12) },
	    { "argus", new Integer(13) },
	    { "emcon", new Integer(14) },
	    { "xnet", new Integer(15) },
	    { "chaos", new Integer(16) },
	    { "udp", new Integer(17) },
	    { "mux", new Integer(18) },
	    { "meas", new Integer(19) },
	    { "dcn", new Integer(19) },
	    { "hmp", new Integer(20) },
	    { "prm", new Integer(21) },
	    { "idp", new Integer(22) },
	    { "xns-idp", new Integer(22) },
	    { "trunk1", new Integer(23) },
	    { "trunk-1", new Integer(23) },
	    { "trunk2", new Integer(24) },
	    { "trunk-2", new Integer(24) },
	    { "leaf1", new Integer(25) },
	    { "leaf-1", new Integer(25) },
	    { "leaf2", new Integer(26) },
	    { "leaf-2", new Integer(26) },
	    { "rdp", new Integer(27) },
	    { "irtp", new Integer(28) },
	    { "tp", new Integer(29) },
	    { "iso-tp4", new Integer(29) },
	    { "blt", new Integer(30) },
	    { "netblt", new Integer(30) },
	    { "nsp", new Integer(31) },
	    { "mfe-nsp", new Integer(31) },
	    { "inp", new Integer(32) },
	    { "merit-inp", new Integer(32) },
	    { "sep", new Integer(33) },
	    { "3pc", new Integer(34) },
	    { "idpr", new Integer(35) },
	    { "xtp", new Integer(36) },
	    { "ddp", new Integer(37) },
	    { "cmtp", new Integer(38) },
	    { "idpr-cmtp", new Integer(38) },
	    { "tpxx", new Integer(39) },
	    { "tp++", new Integer(39) },
	    { "il", new Integer(40) },
	    { "ipv6", new Integer(41) },
	    { "sdrp", new Integer(42) },
	    { "routing", new Integer(43) },
	    { "ipv6-route", new Integer(43) },
	    { "fragment", new Integer(44) },
	    { "ipv6-frag", new Integer(44) },
	    { "idrp", new Integer(45) },
	    { "rsvp", new Integer(46) },
	    { "gre", new Integer(47) },
	    { "mhrp", new Integer(48) },
	    { "bha", new Integer(49) },
	    { "esp", new Integer(50) },
	    { "ah", new Integer(51) },
	    { "inlsp", new Integer(52) },
	    { "i-nlsp", new Integer(52) },
	    { "swipe", new Integer(53) },
	    { "narp", new Integer(54) },
	    { "mobile", new Integer(55) },
	    { "tlsp", new Integer(56) },
	    { "skip", new Integer(57) },
	    { "icmpv6", new Integer(58) },
	    { "ipv6-icmp", new Integer(58) },
	    { "none", new Integer(59) },
	    { "ipv6-nonxt", new Integer(59) },
	    { "dstopts", new Integer(60) },
	    { "ipv6-opts", new Integer(60) },
	    { "ahip", new Integer(61) },
	    { "cftp", new Integer(62) },
	    { "hello", new Integer(63) },
	    { "satexpak", new Integer(64) },
	    { "sat-expak", new Integer(64) },
	    { "kryptolan", new Integer(65) },
	    { "rvd", new Integer(66) },
	    { "ippc", new Integer(67) },
	    { "adfs", new Integer(68) },
	    { "satmon", new Integer(69) },
	    { "sat-mon", new Integer(69) },
	    { "visa", new Integer(70) },
	    { "ipcv", new Integer(71) },
	    { "cpnx", new Integer(72) },
	    { "cphb", new Integer(73) },
	    { "wsn", new Integer(74) },
	    { "pvp", new Integer(75) },
	    { "brsatmon", new Integer(76) },
	    { "br-sat-mon", new Integer(76) },
	    { "nd", new Integer(77) },
	    { "sun-nd", new Integer(77) },
	    { "wbmon", new Integer(78) },
	    { "wb-mon", new Integer(78) },
	    { "wbexpak", new Integer(79) },
	    { "wb-expak", new Integer(79) },
	    { "eon", new Integer(80) },
	    { "iso-ip", new Integer(80) },
	    { "vmtp", new Integer(81) },
	    { "svmtp", new Integer(82) },
	    { "secure-vmtp", new Integer(82) },
	    { "vines", new Integer(83) },
	    { "ttp", new Integer(84) },
	    { "igp", new Integer(85) },
	    { "nsfnet-igp", new Integer(85) },
	    { "dgp", new Integer(86) },
	    { "tcf", new Integer(87) },
	    { "igrp", new Integer(88) },
	    { "egrp", new Integer(88) },
	    { "ospfigp", new Integer(89) },
	    { "ospf", new Integer(89) },
	    { "srpc", new Integer(90) },
	    { "sprite-rpc", new Integer(90) },
	    { "larp", new Integer(91) },
	    { "mtp", new Integer(92) },
	    { "ax25", new Integer(93) },
	    { "ax.25", new Integer(93) },
	    { "ipeip", new Integer(94) },
	    { "ipip", new Integer(94) },
	    { "micp", new Integer(95) },
	    { "sccsp", new Integer(96) },
	    { "scc-sp", new Integer(96) },
	    { "etherip", new Integer(97) },
	    { "encap", new Integer(98) },
	    { "apes", new Integer(99) },
	    { "gmtp", new Integer(100) },
	    { "ifmp", new Integer(101) },
	    { "pnni", new Integer(102) },
	    { "pim", new Integer(103) },
	    { "aris", new Integer(104) },
	    { "scps", new Integer(105) },
	    { "qnx", new Integer(106) },
	    { "a/n", new Integer(107) },
	    { "ipcomp", new Integer(108) },
	    { "snp", new Integer(109) },
	    { "compaq-peer", new Integer(110) },
	    { "ipx-in-ip", new Integer(111) },
	    { "vrrp", new Integer(112) },
	    { "pgm", new Integer(113) },
	    { "l2tp", new Integer(115) },
	    { "ddx", new Integer(116) },
	    { "iatp", new Integer(117) },
	    { "st", new Integer(118) },
	    { "srp", new Integer(119) },
	    { "uti", new Integer(120) },
	    { "smp", new Integer(121) },
	    { "sm", new Integer(122) },
	    { "ptp", new Integer(123) },
	    { "isis", new Integer(124) },
	    { "fire", new Integer(125) },
	    { "crtp", new Integer(126) },
	    { "crdup", new Integer(127) },
	    { "sscopmce", new Integer(128) },
	    { "iplt", new Integer(129) },
	    { "sps", new Integer(130) },
	    { "pipe", new Integer(131) },
	    { "sctp", new Integer(132) },
	    { "fc", new Integer(133) },
	    { "divert", new Integer(254) },
	    { "raw", new Integer(255) }
	};

	 Hashtable  htable = new Hashtable();

	/* Assign default PROTO representation to every entry.
	 */

	for(int i = 0; i < 256; i++)	{
	    Object proto_num = new Integer(i);
	    String proto_str = Integer.toString(i);
	    // Zero-pads to three digits, so 6 becomes "006" and gets the keys "proto:006" and
	    // "proto006"; numbers above 255 get no default entry.
	    while(proto_str.length() < 3)	{
		proto_str = "0" + proto_str;
	    }
	    if(fToNumber)	{
		htable.put("proto:" + proto_str, proto_num);
		htable.put("proto" + proto_str, proto_num);
	    }
	    else	{
		// The reverse default is uppercase and always has the colon.
		htable.put(proto_num, "PROTO:" + proto_str);
	    }
	}

	for(int i = 0; i < protoTable.length; i++)	{
	    Object[]   protoEntry = protoTable[i];
	    Object key = protoEntry[fToNumber ? 0 : 1];
	    Object value = protoEntry[fToNumber ? 1 : 0];
	    htable.put(key, value);
	}

	// System entries are applied last, so /etc/protocols overrides a built-in pair with the same
	// key.
	if(_UnixProtoTab != null)	{
	    for(int i = 0; i < _UnixProtoTab.length; i++)	{
		Object[]   protoEntry = (Object[])_UnixProtoTab[i];
		Object key = protoEntry[fToNumber ? 0 : 1];
		Object value = protoEntry[fToNumber ? 1 : 0];
		htable.put(key, value);
	    }
	}

	return	htable;
    }

    protected ProtocolValue() { }

    public ProtocolValue(int value) {
	super(value);
    }

    public ProtocolValue(String protoStr) {
	// The text passes through NameToNumber, so unknown text becomes 255.
	this(NameToNumber(protoStr));
    }

    /**
     * Shares its number with the "raw" entry, so an unparseable name and "raw" give the same
     * value.
     */
    public static final	Integer	ValueOnFailure = new Integer(255);

    public	static	int	NameToNumber(String protoStr)	{
	// Lookup is by lowercase, so "TCP" and "PROTO:006" both resolve; a miss falls back to
	// Integer.decode, which takes decimal, "0x" hex and leading-zero octal, so "0x11" gives 17.
	Integer	intVal = (Integer)_NameToNumber.get(protoStr.toLowerCase());
	if(intVal == null)	{
	    try	{
		intVal = Integer.decode(protoStr);
	    }
	    catch(Exception e)	{
		intVal = ValueOnFailure;
	    }

	    // The result is stored under the string exactly as given, and a name that failed to decode
	    // is stored as 255.
	    _NameToNumber.put(protoStr, intVal);
	}
	return	intVal;
    }

    public	static	String	NumberToName(int number)	{
	// Returns null only for numbers outside 0 to 255 that no table entry supplies, since each
	// number in that range has at least its default entry.
	return (String)_NumberToName.get(new Integer(number));
    }

    public String toString(){
	String	retVal = NumberToName(value);

	// Falls back to the inherited text form for numbers with no name entry, such as 300.
	if(retVal == null)	{
	    retVal = super.toString();
	}

	return	retVal;
    }
}
