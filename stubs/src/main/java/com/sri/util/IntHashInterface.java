// Stand-in for the host framework's content-hash interface (com.sri.util.IntHashInterface): an
// object folds its content into a running hash that is the same on every run.
package com.sri.util;

public interface IntHashInterface
{
  /** oldHash with this object's content folded in. */
  int hashCode(int oldHash);
}
