// Stand-in for the JSR-94 API (javax.rules), which no registry serves: only what the engine uses.
package javax.rules;

import java.rmi.RemoteException;

public interface RuleSession {
  RuleExecutionSetMetadata getRuleExecutionSetMetadata() throws InvalidRuleSessionException, RemoteException;

  void release() throws InvalidRuleSessionException, RemoteException;

  int getType() throws InvalidRuleSessionException, RemoteException;
}
