// Stand-in for the host framework's merge interface of ordered vectors
// (com.sri.util.OrderedVectorMerge): folds an incoming element into an equal one already held.
package com.sri.util;

public interface OrderedVectorMerge
{
  /** Folds oAdd into oList (which compare equal) and returns the element to keep. */
  Object merge_objects(Object oList, Object oAdd);
}
