/*
 * Converts expression trees to and from JSON. toJson writes a leaf as an object with "operator",
 * "attribute" and an "operand" that is either an array of {"value": ...} objects or one such
 * object. It writes a logical node as "association" plus a "rules" array, recursing into each
 * child. fromJson reads the same shapes back, telling leaves from logical nodes by whether
 * "association" is present, and rebuilds logical nodes through the LogicalExpression factory
 * methods.
 */
package com.meldelix.sdk.zap.expression;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExpressionSerializer {

  public static JSONObject toJson(Expression expression) {
    try {
      if (expression instanceof LeafExpression) {
        LeafExpression leaf = (LeafExpression) expression;
        JSONObject result = new JSONObject();
        result.put("operator", leaf.getOperator());
        result.put("attribute", leaf.getAttributeKey());

        // Only the operand field the leaf set is written; a leaf with none gets no "operand" key.
        if (leaf.operandList != null) {
          JSONArray operandListResult = new JSONArray();
          for (String value : leaf.operandList) {
            JSONObject item = new JSONObject();
            item.put("value", value);
            operandListResult.put(item);
          }

          result.put("operand", operandListResult);
        } else if (leaf.operandString != null) {
          JSONObject item = new JSONObject();
          item.put("value", leaf.operandString);
          result.put("operand", item);
        } else if (leaf.operandNumber != null) {
          JSONObject item = new JSONObject();
          item.put("value", leaf.operandNumber);
          result.put("operand", item);
        }

        return result;
      } else if (expression instanceof LogicalExpression) {
        LogicalExpression logicalExpression = (LogicalExpression) expression;
        JSONObject result = new JSONObject();
        // A NOT node is written with association "NOT" and its single rule, which fromJson turns
        // back into a NOT wrapper.
        result.put("association", logicalExpression.getOperator().toString());

        JSONArray rules = new JSONArray();
        List<Expression> children = logicalExpression.getChildExpressions();
        for (Expression child : children) {
          rules.put(toJson(child));
        }

        result.put("rules", rules);

        return result;
      } else {
        // Expression types other than these two give null, as does a JSONException in this call.
        return null;
      }
    } catch (JSONException err) {
      return null;
    }
  }

  public static Expression fromJson(JSONObject json) {
    if (json == null || json.length() == 0) {
      return null;
    }

    try {
      // optString with a null fallback returns null when the key is absent, and that marks the
      // object as a leaf.
      String association = json.optString("association", null);
      if (association == null) {
        String operatorString = json.getString("operator");

        // A leading "NOT" on a leaf operator, e.g. "NOT LIKE", rewrites the operator to "LIKE" in
        // a copy of the caller's JSON object and wraps the parsed leaf in NOT; the input is kept.
        if (operatorString.startsWith("NOT")) {
          JSONObject positive = new JSONObject(json.toString());
          positive.put("operator", operatorString.substring(3).trim());
          return LogicalExpression.not(fromJson(positive));
        }

        // An object operand is unwrapped to its "value". Anything else, such as the array toJson
        // writes for list operands, is passed on raw, and LeafExpression unwraps each {"value":
        // ...} item itself.
        JSONObject operandJson = json.optJSONObject("operand");
        Object operand;
        if (operandJson != null) {
          operand = operandJson.opt("value");
        } else {
          operand = json.opt("operand");
        }

        return new LeafExpression(operatorString, json.getString("attribute"), operand);
      } else {
        JSONArray rules = json.getJSONArray("rules");
        // An empty rule list parses to null, as does null or empty input.
        if (rules.length() == 0) {
          return null;
        }

        // An association other than AND, OR or NOT makes valueOf throw IllegalArgumentException,
        // which is not caught here.
        LogicalExpression.Operator operator = LogicalExpression.Operator.valueOf(association);

        if (operator == LogicalExpression.Operator.NOT) {
          // Only the first rule is read for NOT; any later ones are ignored.
          return LogicalExpression.not(fromJson(rules.getJSONObject(0)));
        } else {
          Expression[] expressions = new Expression[rules.length()];
          for (int i = 0; i < rules.length(); i++) {
            expressions[i] = fromJson(rules.getJSONObject(i));
          }

          if (operator == LogicalExpression.Operator.OR) {
            return LogicalExpression.or(expressions);
          } else {
            return LogicalExpression.and(expressions);
          }
        }
      }
    } catch (JSONException e) {
      // Missing keys or wrongly typed values surface as IllegalArgumentException carrying the JSON
      // text.
      throw new IllegalArgumentException("Got json that could not be parsed as an expression: " + json, e);
    }

  }

}
