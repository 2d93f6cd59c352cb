// Stand-in for the JSR-94 API (javax.rules), which no registry serves: only what the engine uses.
package javax.rules.admin;

import java.util.Map;

/** Registers rule execution sets under URIs and hands out the providers that build them. */
public interface RuleAdministrator {
  RuleExecutionSetProvider getRuleExecutionSetProvider(Map properties);

  LocalRuleExecutionSetProvider getLocalRuleExecutionSetProvider(Map properties);

  void registerRuleExecutionSet(String uri, RuleExecutionSet set, Map properties);

  void deregisterRuleExecutionSet(String uri, Map properties);
}
