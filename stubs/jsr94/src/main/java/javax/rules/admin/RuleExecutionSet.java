// Stand-in for the JSR-94 API (javax.rules), which no registry serves: only what the engine uses.
package javax.rules.admin;

import java.util.List;

/** A named set of rules that the administrator registers under a URI. */
public interface RuleExecutionSet {
  Object getProperty(Object key);

  void setProperty(Object key, Object value);

  String getDefaultObjectFilter();

  void setDefaultObjectFilter(String objectFilterClassName);

  List getRules();
}
