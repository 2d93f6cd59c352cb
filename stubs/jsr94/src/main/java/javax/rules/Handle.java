// Stand-in for the JSR-94 API (javax.rules), which no registry serves: only what the engine uses.
package javax.rules;

/** Marks an object added to a stateful session. */
public interface Handle {
}
