package com.meldelix.sdk.zap.expression;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Evaluate the {@link com.meldelix.sdk.zap.expression.Expression child Expressions} combined with a logical
 * operation.  NOT expressions, simply apply another Expression as the child of a NOT expression.
 *
 * When an expression fails, it is added to a map with this specified key.
 */
public class LogicalExpression implements Expression {
  /**
   * Key under which evaluate records the description of the child that made the expression fail;
   * it is written into the caller's context map.
   */
  public static final String KEY_FAILING_SECOND_LEVEL_EXPRESSION = "failedExpression";
  private final Operator operator;
  private final List<Expression> childExpressions;

    /**
     * Convenience method for creating a NOT expression.
     *
     * @param expressionToNot
     * @return child expression wrapped as a NOT Expression
     */
    public static LogicalExpression not(Expression expressionToNot) {
        return expressionToNot == null ? null : new LogicalExpression(Operator.NOT, expressionToNot);
    }

    /**
     * Convenience method for creating an AND expression.
     *
     * @param expressionsToAnd
     * @return AND expression which contains the provided child expressions
     */
    public static LogicalExpression and(Expression... expressionsToAnd) {
        // No args or null gives null rather than an expression; null entries inside the array are
        // kept.
        return expressionsToAnd == null || expressionsToAnd.length == 0 ? null : new LogicalExpression(Operator.AND, expressionsToAnd);
    }

    /**
     * Convenience method for creating a OR expression.
     *
     * @param expressionsToOr
     * @return OR expression which contains the provided child expressions
     */
    public static LogicalExpression or(Expression... expressionsToOr) {
        return expressionsToOr == null || expressionsToOr.length == 0 ? null : new LogicalExpression(Operator.OR, expressionsToOr);
    }

    // See helper methods
    private LogicalExpression(Operator operator, Expression... children) {
        this.operator = operator;
        childExpressions = new ArrayList<>(children.length);
        for (Expression child : children) {
            childExpressions.add(child);
        }
    }

    @Override
    public boolean evaluate(Map<String, Object> context) {
        boolean result;
        // AND and OR short-circuit, so later children are neither evaluated nor recorded.
        for (Expression child : childExpressions) {
            // Note: Evaluating the child expression here will put the failing expression in the map.
            boolean childResult = child.evaluate(context);

            if (operator == Operator.NOT) {
                // NOT should only have 1 child expression and it should be NOTted
                if (childResult) {
                    // A NOT expression that returns true is failing.
                    context.put(KEY_FAILING_SECOND_LEVEL_EXPRESSION, child.toString());
                    result = false;
                } else {
                    result = true;
                }
                return result;
            } else if (operator == Operator.AND && !childResult) {
                context.put(KEY_FAILING_SECOND_LEVEL_EXPRESSION, child.toString());
                result = false;
                return result;
            } else if (operator == Operator.OR && childResult) {
                result = true;
                return result;
            }
        }

        // With no children an AND is true and an OR is false.
        if (operator == Operator.OR) {
            // An OR records itself, not any child, since all children failed.
            context.put(KEY_FAILING_SECOND_LEVEL_EXPRESSION, this.toString());
            result = false;
        } else {
            result = true;
        }
        return result;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();

        if (operator != Operator.NOT) {
            for (int i = 0; i < childExpressions.size(); i++) {
                Expression child = childExpressions.get(i);
                if (i != 0)
                    sb.append(operator);

                sb.append(" (");
                sb.append(child);
                sb.append(") ");
            }

        } else {
            sb.append("NOT (");
            // A NOT always holds exactly one child, as not() supplies only one.
            sb.append(childExpressions.get(0));
            sb.append(") ");
        }

        return sb.toString();
    }

    public Object getOperator() {
        return operator;
    }

    public List<Expression> getChildExpressions() {
        return childExpressions;
    }

    /**
     * The logical operator used to compute the result for a set of child expressions
     */
    public enum Operator {
        AND,
        OR,
        NOT,
    }
}
