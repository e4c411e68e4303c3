// Stand-in for the host framework's signal bus (com.sri.util.Signaler): a dispatched signal goes
// into the running host.Pipeline as a new MPSSignal(name), from its first module on.
package com.sri.util;

import com.sri.mps.MPSSignal;

import host.Pipeline;

public class Signaler
{
  public static void DispatchSignal(String signal, SignalerSource source)
  {
    Logger.LogTrivial("signal ", signal, " from ", source.getName());
    Pipeline.Inject(new MPSSignal(signal));
  }
}
