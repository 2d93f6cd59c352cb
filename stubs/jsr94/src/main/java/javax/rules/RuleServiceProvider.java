// Stand-in for the JSR-94 API (javax.rules), which no registry serves: only what the engine uses.
package javax.rules;

import javax.rules.admin.RuleAdministrator;

/** A rule engine: its administrator registers rule execution sets, its runtime runs them. */
public abstract class RuleServiceProvider {
  public abstract RuleAdministrator getRuleAdministrator() throws ConfigurationException;

  public abstract RuleRuntime getRuleRuntime() throws ConfigurationException;
}
