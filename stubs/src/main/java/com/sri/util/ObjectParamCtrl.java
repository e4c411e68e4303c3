// Stand-in for the host framework's parameter interface (com.sri.util.ObjectParamCtrl): objects
// built by ObjectParser receive their key=value parameters through set_param.
package com.sri.util;

public interface ObjectParamCtrl
{
  void set_param(String key, Object value) throws Exception;
}
