// Stand-in for the message-processing host's signal (com.sri.mps.MPSSignal).
package com.sri.mps;

public class MPSSignal
{
  public String what;

  public MPSSignal(String what)
  {
    this.what = what;
  }

  public String toString()
  {
    return getClass().getSimpleName() + "(" + what + ")";
  }
}
