// Stand-in for the message-processing host's exception that ends a module
// (com.sri.mps.MPSModuleTerminationException).
package com.sri.mps;

public class MPSModuleTerminationException extends RuntimeException
{
  public MPSModuleTerminationException(String message)
  {
    super(message);
  }

  public MPSModuleTerminationException(String message, Exception cause)
  {
    super(message, cause);
  }
}
