package com.dalnevan.mrules.session;

import com.dalnevan.mrules.MRulesMessages;
import com.dalnevan.mrules.exception.MInvalidHandleException;
import com.dalnevan.mrules.exception.MInvalidRuleSessionException;
import com.dalnevan.mrules.exception.MRuleInternalException;
import com.dalnevan.mrules.set.IMRuleExecutionSet;
import com.dalnevan.util.MessageInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.rules.Handle;
import javax.rules.InvalidHandleException;
import javax.rules.ObjectFilter;
import javax.rules.RuleRuntime;
import javax.rules.StatefulRuleSession;

/**
 * Implementation of <code>StatefulRuleSession</code> with MRules conventions
 */
public class MStatefulRuleSession extends AbstractMRuleSession implements StatefulRuleSession {

  /**
   * <code>serialVersionUID</code>
   */
  private static final long serialVersionUID = -8916194928254608821L;

  /**
   * <code>objectsHandles</code> <code>LinkedHashMap</code> as opposite to <code>HashMap</code> the
   * ordering of the key set is predictable
   */
  private final LinkedHashMap<MHandle, Object> objectsHandles = new LinkedHashMap<MHandle, Object>();

  /**
   * <code>allObjects</code> <code>IdentityHashMap</code> so that it can be ensured that an object
   * is not inserted twice<br>
   * As a side effect, it also allows to retrieve the <code>MHandle</code> from the <code>Object</code>
   */
  private final IdentityHashMap<Object, MHandle> allObjects = new IdentityHashMap<Object, MHandle>();

  /**
   * Stateful constructor
   * @param executionSet <code>IMRuleExecutionSet</code> rule execution set
   * @param parameters
   */
  MStatefulRuleSession(final IMRuleExecutionSet executionSet, final Map<String, String> parameters) {
    super(executionSet, parameters);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int getType() {
    return RuleRuntime.STATEFUL_SESSION_TYPE;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public MHandle addObject(final Object object) throws MInvalidRuleSessionException {
    // check that session isn't released
    check();

    // then add the object if won't be duplicated
    if (object == null) {
      // Null objects are not stored, and the caller gets a null handle.
      return null;
    }

    // Lookup is by reference identity. Adding the same instance again returns its existing handle,
    // while equal but distinct instances each get their own handle.
    MHandle handle = allObjects.get(object);
    if (handle == null) {
      handle = new MHandle(object);

      // Both maps must change together. objectsHandles keeps insertion order for handles and
      // objects, and allObjects maps each instance back to its handle.
      this.allObjects.put(object, handle);
      this.objectsHandles.put(handle, object);
    }

    return handle;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public List<MHandle> addObjects(final List objects) throws MInvalidRuleSessionException {
    return addObjects((Collection<?>) objects);
  }

  /**
   * Add a collection of objects to the session
   * @param objects <code>Collection</code> of objects to add
   * @return a <code>List</code> of the handles of the objects, or null if the collection is null
   * @throws MInvalidRuleSessionException when session was released
   */
  public List<MHandle> addObjects(Collection<?> objects) throws MInvalidRuleSessionException {
    // check that session isn't released
    check();

    if (objects == null) {
      // A null collection gives null, not an empty list.
      return null;
    }

    // The result has one entry per input, in input order. Null inputs give null entries, and a
    // repeated instance repeats the same handle.
    final List<MHandle> handles = new ArrayList<MHandle>(objects.size());
    for (Object object : objects) {
      handles.add(addObject(object));
    }

    return handles;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean containsObject(Handle handle) throws MInvalidRuleSessionException, InvalidHandleException {
    // Handles from another implementation fail this cast with ClassCastException.
    return containsObject((MHandle) handle);
  }

  /**
   * Check whether the session contains an object for the handle
   * @param handle <code>MHandle</code> of the object
   * @return <code>boolean</code> true if the handle is known by the session
   * @throws MInvalidRuleSessionException when session was released
   * @throws InvalidHandleException
   */
  public boolean containsObject(MHandle handle) throws MInvalidRuleSessionException, InvalidHandleException {
    // check that session isn't released
    check();

    return this.objectsHandles.containsKey(handle);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void executeRules() throws MInvalidRuleSessionException {
    // check that session isn't released
    check();

    try {
      // Objects run in insertion order and the resulting list is added back. Instances already
      // held keep their handles, new instances get new ones, and nothing is removed.
      addObjects((Collection<?>) executeInternal(this.objectsHandles.values(), getExecutionSet().getDefaultObjectFilterInstance()));
    } catch (MRuleInternalException e) {
      throw new MInvalidRuleSessionException(e);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public List<MHandle> getHandles() throws MInvalidRuleSessionException {
    // check that session isn't released
    check();

    // This returns a copy in insertion order, so changing it does not affect the session.
    return new ArrayList<MHandle>(this.objectsHandles.keySet());
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Object getObject(Handle handle) throws InvalidHandleException, MInvalidRuleSessionException {
    return getObject((MHandle) handle);
  }

  /**
   * Retrieve the object tied to the handle
   * @param handle <code>MHandle</code> of the object
   * @return the object
   * @throws MInvalidHandleException when no object is tied to the handle
   * @throws MInvalidRuleSessionException when session was released
   */
  public Object getObject(MHandle handle) throws MInvalidHandleException, MInvalidRuleSessionException {
    // check that session isn't released
    check();

    // if the object isn't already in session, throw an exception
    final Object object = this.objectsHandles.get(handle);
    if (object == null) {
      throw new MInvalidHandleException(new MessageInfo(MRulesMessages.MRE_INVALID_HANDLE, handle));
    }

    return object;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public List<?> getObjects() throws MInvalidRuleSessionException {
    // check that session isn't released
    check();

    try {
      return getObjects(getExecutionSet().getDefaultObjectFilterInstance());
    } catch (MRuleInternalException e) {
      throw new MInvalidRuleSessionException(e);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public List<?> getObjects(ObjectFilter objectFilter) throws MInvalidRuleSessionException {
    // check that session isn't released
    check();

    final ArrayList<Object> objects = new ArrayList<Object>();

    for (Object object : this.objectsHandles.values()) {
      // A null filter returns every object. Objects the filter turns into null are left out.
      Object filtered = (objectFilter == null ? object : objectFilter.filter(object));
      if (filtered != null) {
        objects.add(filtered);
      }
    }

    return objects;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void removeObject(Handle handle) throws InvalidHandleException, MInvalidRuleSessionException {
    removeObject((MHandle) handle);
  }

  /**
   * Remove the object tied to the handle from the session
   * @param handle <code>MHandle</code> of the object
   * @return the removed object
   * @throws InvalidHandleException when no object is tied to the handle
   * @throws MInvalidRuleSessionException when session was released
   */
  public Object removeObject(MHandle handle) throws InvalidHandleException, MInvalidRuleSessionException {
    // check that session isn't released
    check();

    // if the object isn't already in session, throw an exception
    Object object = this.objectsHandles.remove(handle);
    // An unknown handle throws, so removing the same handle twice fails the second time.
    if (object == null) {
      throw new MInvalidHandleException(new MessageInfo(MRulesMessages.MRE_INVALID_HANDLE, handle));
    }

    // also remove from the identity map
    this.allObjects.remove(object);

    return object;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void reset() throws MInvalidRuleSessionException {
    // check that session isn't released
    check();

    // Both maps are cleared together, and every handle issued earlier stops resolving.
    this.objectsHandles.clear();
    this.allObjects.clear();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void updateObject(Handle handle, Object object) throws MInvalidRuleSessionException, InvalidHandleException {
    updateObject((MHandle) handle, object);
  }

  /**
   * Replace the object tied to the handle
   * @param handle <code>MHandle</code> of the object
   * @param object the new object, not added if null
   * @throws MInvalidRuleSessionException when session was released
   * @throws InvalidHandleException when no object is tied to the handle
   */
  public void updateObject(MHandle handle, Object object) throws MInvalidRuleSessionException, InvalidHandleException {
    // check that session isn't released
    check();

    // remove old object and add new object if not null
    removeObject(handle);
    // removeObject above throws for an unknown handle, so an update never creates a handle. The
    // handle is re-inserted at the end of the insertion order. With a null object the handle stays
    // removed.
    if (object != null) {
      this.objectsHandles.put(handle, object);
      this.allObjects.put(object, handle);
    }
  }

}
