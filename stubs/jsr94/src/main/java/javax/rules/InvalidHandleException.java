// Stand-in for the JSR-94 API (javax.rules), which no registry serves: only what the engine uses.
package javax.rules;

public class InvalidHandleException extends RuleException {
  private static final long serialVersionUID = 1L;

  public InvalidHandleException(String message, Throwable cause) {
    super(message, cause);
  }
}
