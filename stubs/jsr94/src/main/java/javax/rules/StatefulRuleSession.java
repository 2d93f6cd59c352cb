// Stand-in for the JSR-94 API (javax.rules), which no registry serves: only what the engine uses.
package javax.rules;

import java.rmi.RemoteException;
import java.util.List;

/** Keeps objects between executions, each known by its handle. */
public interface StatefulRuleSession extends RuleSession {
  Handle addObject(Object object) throws InvalidRuleSessionException, RemoteException;

  List addObjects(List objects) throws InvalidRuleSessionException, RemoteException;

  void updateObject(Handle handle, Object object) throws InvalidRuleSessionException, InvalidHandleException, RemoteException;

  void removeObject(Handle handle) throws InvalidRuleSessionException, InvalidHandleException, RemoteException;

  boolean containsObject(Handle handle) throws InvalidRuleSessionException, InvalidHandleException, RemoteException;

  Object getObject(Handle handle) throws InvalidRuleSessionException, InvalidHandleException, RemoteException;

  List getHandles() throws InvalidRuleSessionException, RemoteException;

  List getObjects() throws InvalidRuleSessionException, RemoteException;

  List getObjects(ObjectFilter filter) throws InvalidRuleSessionException, RemoteException;

  void executeRules() throws InvalidRuleSessionException, RemoteException;

  void reset() throws InvalidRuleSessionException, RemoteException;
}
