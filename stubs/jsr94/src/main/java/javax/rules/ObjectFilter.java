// Stand-in for the JSR-94 API (javax.rules), which no registry serves: only what the engine uses.
package javax.rules;

/** Selects or transforms the objects a session returns; null drops an object. */
public interface ObjectFilter {
  Object filter(Object object);
}
