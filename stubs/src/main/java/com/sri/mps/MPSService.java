// Stand-in for the message-processing host's service base (com.sri.mps.MPSService): a module
// that other modules look up by name through MPSServiceProxy.
package com.sri.mps;

public class MPSService extends MPSModule
{
}
