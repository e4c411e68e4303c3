// Stand-in for the message-processing host's end-of-input signal (com.sri.mps.MPSSignal_Finished).
package com.sri.mps;

public class MPSSignal_Finished extends MPSSignal
{
  public MPSSignal_Finished()
  {
    super("finished");
  }
}
