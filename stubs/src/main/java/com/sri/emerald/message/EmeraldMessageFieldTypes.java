// Stand-in for the message library's field type codes (com.sri.emerald.message
// EmeraldMessageFieldTypes): the type codes of EmeraldMessageField.fType that the project's
// code and configurations use, with the names EmeraldMessageField.TypeFromString reads.
package com.sri.emerald.message;

public interface EmeraldMessageFieldTypes
{
  /** Untyped: the type is taken from the first value set. */
  byte eTypeAny = -1;
  /** Present with no value. */
  byte eTypeEmpty = 0;
  /** Unsigned 8-bit number (Short). */
  byte eTypeUChar = 4;
  /** Unsigned 16-bit number (Integer). */
  byte eTypeUShort = 5;
  /** Unsigned 32-bit number (Long). */
  byte eTypeULong = 6;
  /** Signed 64-bit number (Long). */
  byte eTypeLong = 7;
  /** Time stamp (EmeraldTimeStamp). */
  byte eTypeTimeStamp = 9;
  /** IP address (EmeraldIPAddr). */
  byte eTypeIPAddr = 10;
  /** Ethernet address (EmeraldEtherAddr). */
  byte eTypeEtherAddr = 11;
  /** Nested fields (EmeraldMessageField[] or a Vector of EmeraldMessageField). */
  byte eTypeFieldArray = 12;
  /** Text (String, or EmeraldCharArray). */
  byte eTypeString = 13;
  /** Unsigned bytes (short[], each 0..255). */
  byte eTypeUCharVector = 16;
}
