// Stand-in for the JSR-94 API (javax.rules), which no registry serves: only what the engine uses.
package javax.rules;

import java.rmi.RemoteException;
import java.util.Map;

/** Opens sessions on registered rule execution sets. */
public interface RuleRuntime {
  int STATEFUL_SESSION_TYPE = 0;

  int STATELESS_SESSION_TYPE = 1;

  RuleSession createRuleSession(String uri, Map properties, int ruleSessionType)
      throws RuleSessionTypeUnsupportedException, RuleSessionCreateException, RemoteException;
}
