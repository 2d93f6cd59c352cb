// Stand-in for the DSL framework (com.dalnevan.dsl), which no registry serves: only what 009-012 use.
package com.dalnevan.dsl.matcher;

import com.dalnevan.dsl.DslException;

import java.io.Serializable;

/**
 * A grammar hook judging a match once made.
 */
public class DefaultMatcherListener implements Serializable {

  private static final long serialVersionUID = 1L;

  /**
   * @return null to keep the match as it is, -1 to refuse it
   */
  public Integer validateMatch(Matcher matcher) throws DslException {
    return null;
  }
}
