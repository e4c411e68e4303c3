/*
 * Extends the field-definition service with three extra field types: author, ip-address and hmac,
 * mapped to indices 9 to 11 when the parent does not recognize the type name.
 * _objectFromExtendedType builds the value for each of them. An ip-address value is parsed into an
 * EmeraldIPAddr. An hmac value is a key object built from the node's attributes. An author value
 * is an 8-element short array derived from a key phrase by running it through an HMAC and then
 * folding the result. The HMAC is either referenced by name from _hTable or configured from
 * key-file and key-size attributes. Attribute errors are counted in errCount, and any error yields
 * a null value.
 */
package cta.anonymizer.emerald;

import com.sri.emerald.message.EmeraldIPAddr;
import com.sri.mps.MPSDefineFieldsSvc;
import com.sri.mps.MPSHMAC;
import com.sri.util.Logger;

import cta.anonymizer.Messages;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class NetEventFields extends MPSDefineFieldsSvc
{
	public static final String version_string =
"$Id: NetEventFields.java,v 1.9 2007/02/08 17:59:27 jdoe Exp $";

	protected static final String _STR_T_AUTHOR_	= "author";
	protected static final String _STR_KEY_PHRASE_ = "key-phrase";
	protected static final String _STR_KEY_FILE_ = "key-file";
	protected static final String _STR_KEY_SIZE_ = "key-size";
	protected static final String _STR_MAC_ = "mac";
	protected static final String _STR_T_IPADDR_	= "ip-address";
	protected static final String _STR_T_HMAC_	= "hmac";

	// _TYPE_ integers
	protected static final int _TYPE_AUTHOR_ = 9;
	protected static final int _TYPE_IPADDR_ = 10;
	protected static final int _TYPE_HMAC_ = 11;

	/**
	 * A trimmed key-phrase shorter than 6 characters is counted as an error.
	 */
	private static final int _MIN_PHRASE_LEN = 6;
	private static final int _AUTHOR_ID_LEN = 8;

	// Inner classes
	private class _HMACKey extends MPSHMAC
	{
		_HMACKey()
		{ super(_STR_KEY_FILE_, _STR_KEY_SIZE_); }

		/**
		 * When a mac has already been adopted, no key is created and the current error count is
		 * returned; otherwise a key is built from the file and size attributes.
		 */
		int createSecretKey()
		{
			return (mac != null)? errCount : createSecretKey(file, size);
		}
	}

	private class _AuthorIDKey extends _HMACKey
	{
		String phrase;

		_AuthorIDKey()
		{
			phrase = null;
		}

		/**
		 * Returns the accumulated error count, and the value is usable only when it is 0. A
		 * missing key-phrase attribute is itself an error, while the mac attribute is optional.
		 */
		public int updateAttributes(NamedNodeMap nnlist)
		{
			// Refer to the "mac" Node first
			Node mNode = nnlist.getNamedItem(_STR_MAC_);
			if (mNode != null) {
				String mKey = mNode.getNodeValue().trim();
				if (mKey.equals("")) {
					Logger.LogError(Messages.getString("NetEventFields.2") + //$NON-NLS-1$
							_STR_MAC_ + Messages.getString("AnonPolicy.50")); //$NON-NLS-1$
					errCount++;
				} else {
					// The mac name must already be registered in _hTable; an unknown name is an
					// error.
					MPSHMAC aMac = (MPSHMAC) _hTable.get(mKey);
					if (aMac == null) {
						Logger.LogError(Messages.getString("NetEventFields.1") + //$NON-NLS-1$
								_STR_MAC_ + Messages.getString("AnonPolicy.5") + //$NON-NLS-1$
								mKey + "\""); //$NON-NLS-1$
						errCount++;
					} else if (mac == null) {
						setTo(aMac);
					} else if (! matches(aMac)) {
						Logger.LogError(Messages.getString("NetEventFields.2") + //$NON-NLS-1$
								_STR_MAC_ + Messages.getString("AnonPolicy.54") + //$NON-NLS-1$
								mac + Messages.getString("AnonPolicy.53") + //$NON-NLS-1$
								mKey + Messages.getString("AnonPolicy.46")); //$NON-NLS-1$
						errCount++;
					}
				}
			}
			Node pNode = nnlist.getNamedItem(_STR_KEY_PHRASE_);
			if (pNode != null) {
				phrase = pNode.getNodeValue().trim();
				if (phrase.equals("")) {
					Logger.LogError(Messages.getString("NetEventFields.2") + //$NON-NLS-1$
							_STR_KEY_PHRASE_ + Messages.getString("AnonPolicy.50")); //$NON-NLS-1$
					errCount++;
				} else if (phrase.length() < _MIN_PHRASE_LEN) {
					Logger.LogError(Messages.getString("NetEventFields.2") + //$NON-NLS-1$
							_STR_KEY_PHRASE_ + Messages.getString("NetEventFields.3") + //$NON-NLS-1$
							_MIN_PHRASE_LEN + Messages.getString("NetEventFields.4")); //$NON-NLS-1$
					errCount++;
				}
			} else {
				Logger.LogError(Messages.getString("NetEventFields.2") + //$NON-NLS-1$
						_STR_KEY_PHRASE_ + " attribute is missing"); //$NON-NLS-1$
				errCount++;
			}
			// The key-file and key-size attributes are consulted only when no mac was adopted by
			// name.
			if (mac == null) super.updateAttributes(nnlist);
			return errCount;
		}

		// Generate the secret "encoded" author ID
		short [] getAuthorID()
		{
			byte [] authorBytes;
			short [] authorArray = null;
			// With any error counted, null is returned and no HMAC is computed.
			if (errCount == 0) {
				int phraseLen = phrase.length();
				byte [] phraseBytes = phrase.getBytes();
				// The phrase is repeated cyclically up to at least 8 bytes; for example, "abcdef"
				// becomes "abcdefab", while a 10-character phrase is used as is.
				int numBytes = (phraseLen < _AUTHOR_ID_LEN)?
					   _AUTHOR_ID_LEN : phraseLen;
				byte [] newBytes = new byte[numBytes];
      			int index = 0;
				for (int i=0; i<numBytes; i++) {
					newBytes[i] = phraseBytes[index++];
					if (index == phraseLen) index = 0;
				}

				// Process the new byte array as the HMAC
				newBytes = mac.doFinal(newBytes); // encode the phrase

				// Now generate a secret author ID by XOR'ing the array
				// into _AUTHOR_ID_LEN-sized array
				authorBytes = new byte[_AUTHOR_ID_LEN];
      			index = 0;
				// Byte i of the HMAC output lands in slot i mod 8, where the first 8 bytes are
				// copied and later ones XORed in. For a 20-byte output, slots 0 to 3 combine three
				// bytes, such as 0, 8 and 16, and slots 4 to 7 combine two.
				for (int i=0; i<newBytes.length; i++) {
         			if (i < _AUTHOR_ID_LEN) {
            			authorBytes[index] = newBytes[i];
         			} else {
            			authorBytes[index] ^= newBytes[i];
         			}
         			if (++index == _AUTHOR_ID_LEN) index = 0;
      			}
				// Turn the authorBytes into a short array
      			authorArray = new short[_AUTHOR_ID_LEN];
      			for (int i=0; i<_AUTHOR_ID_LEN; i++) {
         			// The mask keeps each value in the range 0 to 255 instead of a negative signed
         			// byte.
         			authorArray[i] = (short) (authorBytes[i] & 0x00ff);
      			}
			}
			return authorArray;
		}
	}

	// constructor from "org.w3c.dom.NodeList"
	public NetEventFields(NodeList nodeList)
	{ super(nodeList); }

	protected int _typeStringToIndex(String typeStr)
	{
		int retVal = super._typeStringToIndex(typeStr);
		// The parent returns 0 for an unrecognized name, and only then are the extended names
		// checked.
		if (retVal == 0) {
			if (typeStr.equals(_STR_T_AUTHOR_))
				retVal = _TYPE_AUTHOR_;
			else if (typeStr.equals(_STR_T_IPADDR_))
				retVal = _TYPE_IPADDR_;
			else if (typeStr.equals(_STR_T_HMAC_))
				retVal = _TYPE_HMAC_;
		}
		return retVal;
	}

	// fIsArray is not used for extended types
	protected Object _objectFromExtendedType(Node aNode, int typeIndex, boolean fIsArray, String value)
	{
		Object retObject = null;
		switch (typeIndex) {
		case _TYPE_AUTHOR_:
			{ // inner class scope
			_AuthorIDKey authorIDKey = new _AuthorIDKey();
			// Stays null if attribute checks fail or the key cannot be created.
			if (authorIDKey.updateAttributes(aNode.getAttributes()) == 0) {
				if (authorIDKey.createSecretKey() == 0)
					retObject = authorIDKey.getAuthorID();
			}
			}
			break;
		case _TYPE_IPADDR_:
			// Try to create an EmeraldIPAddr from the "value"
			if (value != null) {
				try {
					// An unparsable address yields null rather than an error.
					retObject = new EmeraldIPAddr(value);
				} catch (Exception discarded) {
					retObject = null;
				}
			}
			break;
		case _TYPE_HMAC_:
			{ // inner class scope
			_HMACKey hmacKey = new _HMACKey();
			if (hmacKey.updateAttributes(aNode.getAttributes()) == 0) {
				// The configured key object itself becomes the field value.
				if (hmacKey.createSecretKey() == 0)
					retObject = hmacKey;
			}
			}
			break;
		default: break;
		}
		return retObject;
	}
}
