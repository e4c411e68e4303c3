// Stand-in for the host's field-tracking helpers (com.sri.mps.util.MPSFieldTrackerValue): only
// the interface of field carriers whose value the host unwraps.
package com.sri.mps.util;

public class MPSFieldTrackerValue
{
  /** A carrier of one field value. */
  public interface UnwrapField
  {
    Object getValue();
  }
}
