// Stand-in for the JSR-94 API (javax.rules), which no registry serves: only what the engine uses.
package javax.rules;

import java.rmi.RemoteException;
import java.util.List;

/** Runs the rules once on the objects given and returns the objects that come out. */
public interface StatelessRuleSession extends RuleSession {
  List executeRules(List objects) throws InvalidRuleSessionException, RemoteException;

  List executeRules(List objects, ObjectFilter filter) throws InvalidRuleSessionException, RemoteException;
}
