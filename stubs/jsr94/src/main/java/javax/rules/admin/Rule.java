// Stand-in for the JSR-94 API (javax.rules), which no registry serves: only what the engine uses.
package javax.rules.admin;

/** One rule of a rule execution set. */
public interface Rule {
  Object getProperty(Object key);

  void setProperty(Object key, Object value);
}
