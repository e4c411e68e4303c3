// Stand-in for the host framework's deep-copy interface (com.sri.util.DeepCloneable).
package com.sri.util;

import java.util.Map;

public interface DeepCloneable
{
  /** A deep copy; the copy is put in ref_map under this object before members are copied. */
  Object deep_clone(Map ref_map) throws Exception;
}
