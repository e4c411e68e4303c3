// Stand-in for the host framework's signal-source interface (com.sri.util.SignalerSource): what
// an object that dispatches signals through Signaler offers the host.
package com.sri.util;

public interface SignalerSource
{
  String getName();
  SignalerSource getParentSource();
  boolean is_active();
  void deactivate();
  boolean supportsReturnData();
  void returnData(String str);
  void returnDataBegin();
  void returnDataContent(String str);
  void returnDataEnd();
}
