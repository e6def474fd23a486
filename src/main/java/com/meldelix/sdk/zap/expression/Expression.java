package com.meldelix.sdk.zap.expression;

import java.util.Map;

/**
 * A client-targeting rule, evaluated against the client's context values.
 */
public interface Expression {
  /**
   * Returns whether this client matches, given its context values by name.
   */
  boolean evaluate(Map<String, Object> context);
}
