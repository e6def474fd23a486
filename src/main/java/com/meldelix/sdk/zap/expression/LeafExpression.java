/*
 * Holds one comparison of a context attribute against an operand and evaluates it against a
 * key-value map. The constructor checks the attribute key and normalizes the operand into at most
 * one of three forms (number, string list or string), chosen by the operator. evaluate normalizes
 * the context value the same way and then compares. Strings on both sides lose double quotes and
 * are lower-cased and trimmed, so string comparisons ignore case. When a setup check fails, all
 * three operand fields stay null and evaluate returns false.
 */
package com.meldelix.sdk.zap.expression;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class LeafExpression implements Expression {
  /**
   * An attribute key must start with a word character and contain no whitespace: "user.age"
   * passes, while "first name" and "-x" fail.
   */
  private static final Pattern ATTRIBUTE_VALIDATION_PATTERN = Pattern.compile("\\w\\S*");
  /**
   * Literal patterns find the wildcard characters inside quoted text without reading them as regex
   * syntax.
   */
  private static final Pattern LITERAL_STAR_PATTERN = Pattern.compile("*", Pattern.LITERAL);
  private static final Pattern LITERAL_QUESTION_PATTERN = Pattern.compile("?", Pattern.LITERAL);
  private static final Pattern QUOTES_PATTERN = Pattern.compile("\"");
  private final String operator;
  private final String attributeKey;
  /**
   * At most one of these three fields is set. They are package-visible so ExpressionSerializer can
   * read them.
   */
  String operandString = null;
  Number operandNumber = null;
  List<String> operandList = null;

  public LeafExpression(String operator, String attributeKey, Object operand) {
    // The trimmed values are stored before any check, so toString and getOperator still report
    // them when later checks reject the expression.
    this.operator = operator != null ? operator.trim() : null;
    this.attributeKey = attributeKey != null ? attributeKey.trim() : null;

    if (operator == null) {
      return;
    }
    String trimmedOperator = operator.trim();
    // Each early return leaves every operand null, which evaluate treats as never matching.
    if (TextUtils.isEmpty(trimmedOperator) || attributeKey == null) {
      return;
    }

    String trimmedAttributeKey = attributeKey.trim();
    if (TextUtils.isEmpty(trimmedAttributeKey) || operand == null) {
      return;
    }

    Matcher m = ATTRIBUTE_VALIDATION_PATTERN.matcher(trimmedAttributeKey);
    if (!m.matches()) {
      return;
    }

    // The trimmed operator picks the operand form, and evaluate compares the same trimmed one.
    if (trimmedOperator.equals(">=") || trimmedOperator.equals("<=") || trimmedOperator.equals("<") || trimmedOperator.equals(">") || trimmedOperator.equals("==")) {
      // A string operand that does not parse as a number leaves operandNumber null.
      operandNumber = normalizeToNumber(operand);
    } else if (trimmedOperator.equals("CONTAIN_ANY") || trimmedOperator.equals("CONTAIN_ALL") || trimmedOperator.equals("LIKE_ANY") || trimmedOperator.equals("IN")) {
      // List operators accept arrays, lists, comma-separated text or single values.
      operandList = normalizeToList(operand);
    } else {
      operandString = normalizeToString(operand);
    }
  }

  /**
   * A Number or Boolean becomes its String.valueOf text, so 5 gives "5", 5.0 gives "5.0" and true
   * gives "true". A string loses every double quote and is lower-cased and trimmed, so "\"Gold \""
   * becomes "gold". A JSONObject recurses into its "value". Other types, and empty results, give
   * null.
   */
  private String normalizeToString(Object obj) {
    String result = null;
    if (obj instanceof Number || obj instanceof Boolean) {
      result = String.valueOf(obj);
    } else if (obj instanceof String) {
      String ret = (String) obj;
      Matcher m = QUOTES_PATTERN.matcher(ret);
      ret = m.replaceAll("");
      ret = ret.toLowerCase(Locale.US).trim();
      result = ret;
    } else if (obj instanceof JSONObject) {
      JSONObject jobj = (JSONObject) obj;
      result = normalizeToString(jobj.opt("value"));
    }

    return TextUtils.isEmpty(result) ? null : result;
  }

  /**
   * Numbers come back as Double, so Integer 18 becomes 18.0. Text goes through normalizeToString
   * first, and text that Double.valueOf rejects with NumberFormatException gives null.
   */
  private Number normalizeToNumber(Object obj) {
    Number result = null;
    if (obj instanceof Number) {
      result = ((Number) obj).doubleValue();
    } else if (obj instanceof JSONObject) {
      JSONObject jobj = (JSONObject) obj;
      result = normalizeToNumber(jobj.opt("value"));
    } else if (obj instanceof String) {
      try {
        result = Double.valueOf(normalizeToString(obj));
      } catch (NumberFormatException ignored) {
        //ignore this format exception, we will not have result be a number result
      }
    }

    return result;
  }

  /**
   * Builds a list of normalized strings and drops items that normalize to null. A list left with
   * no items becomes null, so callers see either null or a non-empty list.
   */
  private List<String> normalizeToList(Object obj) {
    List<String> result = null;

    if (obj != null) {
      if (obj instanceof JSONArray) {
        JSONArray array = (JSONArray) obj;
        int len = array.length();

        result = new ArrayList<>(len);

        for (int i = 0; i < len; i++) {
          Object item = array.opt(i);
          String value = normalizeToString(item);
          if (value != null) {
            result.add(value);
          }
        }
      } else if (obj instanceof String) {
        String stringVal = normalizeToString(obj);
        if (stringVal != null) {
          // The split happens after the whole string is normalized, so "A, b,,C" becomes "a, b,,c"
          // and then ["a", "b", "c"], with each part trimmed and the empty part dropped.
          if (stringVal.indexOf(',') >= 0) {
            String[] parts = stringVal.split(",");
            result = new ArrayList<>(parts.length);

            for (int i = 0; i < parts.length; i++) {
              String item = parts[i];
              item = normalizeToString(item);
              if (item != null) {
                result.add(item);
              }
            }
          } else if (stringVal != null) {
            result = Collections.singletonList(stringVal);
          }
        }
      } else if (obj instanceof JSONObject) {
        result = normalizeToList(((JSONObject) obj).opt("value"));
      } else if (obj instanceof List) {
        List list = (List) obj;
        int len = list.size();
        result = new ArrayList<>(len);
        for (int i = 0; i < len; i++) {
          String value = normalizeToString(list.get(i));

          if (value != null) {
            result.add(value);
          }

        }
      } else {
        String value = normalizeToString(obj);
        if (value != null) {
          result = Collections.singletonList(value);
        }
      }

      if (result != null && result.isEmpty()) {
        result = null;
      }
    }

    return result;
  }

  /**
   * Context lookups reuse the operand normalizers, so a context value is de-quoted and lower-cased
   * exactly like the operand; a missing key gives null.
   */
  private String getStringFromContext(Map<String, Object> context, String key) {
    return normalizeToString(context.get(key));
  }

  private List<String> getListFromContext(Map<String, Object> context, String key) {
    return normalizeToList(context.get(key));
  }

  private Number getNumberFromContext(Map<String, Object> context, String key) {
    return normalizeToNumber(context.get(key));
  }

  // Turns a wildcard pattern ('*' any run, '?' one character) into a regular expression.
  private String prepareRegex(String likePattern) {
    // The whole pattern is quoted first, so every other character, regex ones included, matches
    // itself; each wildcard then steps out of the quote.
    String quoted = Pattern.quote(likePattern);
    // Backslashes are doubled because replaceAll reads them as escapes. For "a*b?", quoting gives
    // \Qa*b?\E, the star step gives \Qa\E.*\Qb?\E, and the question step gives \Qa\E.*\Qb\E.\Q\E:
    // "a", any run, "b", then exactly one character.
    String withStars = LITERAL_STAR_PATTERN.matcher(quoted).replaceAll("\\\\E.*\\\\Q");
    return LITERAL_QUESTION_PATTERN.matcher(withStars).replaceAll("\\\\E.\\\\Q");
  }

  @Override
  public boolean evaluate(Map<String, Object> context) {
    boolean result = false;
    // The constructor sets only the field its operator needs, so this check guarantees that, for
    // example, a numeric branch has a non-null operandNumber. Unrecognized operators, a null
    // context and a missing or unconvertible context value all give false.
    if ((operandList != null || operandNumber != null || operandString != null) && context != null) {
      // == compares as doubles, so context text "18" and operand 18 match (18.0 == 18.0), while =
      // compares the normalized strings.
      if (operator.equals("==")) {
        Number contextValue = getNumberFromContext(context, attributeKey);
        if (contextValue != null) {
          result = contextValue.doubleValue() == operandNumber.doubleValue();
        } else {
          result = false;
        }
      } else if (operator.equals("=")) {
        String contextValue = getStringFromContext(context, attributeKey);
        if (contextValue != null) {
          result = contextValue.equals(operandString);
        } else {
          result = false;
        }
      } else if (operator.equals("<>")) {
        String contextValue = getStringFromContext(context, attributeKey);
        if (contextValue != null) {
          result = !contextValue.equals(operandString);
        } else {
          result = false;
        }
      } else if (operator.equals(">=")) {
        Number contextValue = getNumberFromContext(context, attributeKey);
        if (contextValue != null) {
          result = contextValue.doubleValue() >= operandNumber.doubleValue();
        } else {
          result = false;
        }
      } else if (operator.equals("<=")) {
        Number contextValue = getNumberFromContext(context, attributeKey);
        if (contextValue != null) {
          result = contextValue.doubleValue() <= operandNumber.doubleValue();
        } else {
          result = false;
        }
      } else if (operator.equals(">")) {
        Number contextValue = getNumberFromContext(context, attributeKey);
        if (contextValue != null) {
          result = contextValue.doubleValue() > operandNumber.doubleValue();
        } else {
          result = false;
        }
      } else if (operator.equals("<")) {
        Number contextValue = getNumberFromContext(context, attributeKey);
        if (contextValue != null) {
          result = contextValue.doubleValue() < operandNumber.doubleValue();
        } else {
          result = false;
        }
      } else if (operator.equals("LIKE")) {
        String contextValue = getStringFromContext(context, attributeKey);

        if (contextValue != null) {
          // The pattern must match the whole context value: operand "gold*" matches "golden" but
          // not "rose gold".
          result = Pattern.matches(prepareRegex(operandString), contextValue);
        } else {
          result = false;
        }
      } else if (operator.equals("LIKE_ANY")) {
        String contextValue = getStringFromContext(context, attributeKey);
        if (contextValue != null) {
          // LIKE_ANY is true once any pattern matches, while IN below needs an exact match with an
          // item.
          for (String item : operandList) {
            if (Pattern.matches(prepareRegex(item), contextValue)) {
              result = true;
              break;
            }
          }
        } else {
          result = false;
        }
      } else if (operator.equals("IN")) {
        String contextValue = getStringFromContext(context, attributeKey);
        if (contextValue != null) {
          for (String item : operandList) {
            if (contextValue.equals(item)) {
              result = true;
              break;
            }
          }
        } else {
          result = false;
        }
      } else if (operator.equals("CONTAIN")) {
        // CONTAIN is a substring test on the two normalized strings.
        String contextValue = getStringFromContext(context, attributeKey);
        if (contextValue != null) {
          result = contextValue.contains(operandString);
        } else {
          result = false;
        }
      } else if (operator.equals("CONTAIN_ANY")) {
        // The context value is read as a list here, so context text "a,b" becomes ["a", "b"].
        // CONTAIN_ANY needs just one item shared with the operand list.
        List<String> contextValue = getListFromContext(context, attributeKey);

        if (contextValue != null) {
          for (String item : operandList) {
            if (contextValue.contains(item)) {
              result = true;
              break;
            }
          }

        } else {
          result = false;
        }
      } else if (operator.equals("CONTAIN_ALL")) {
        List<String> contextValue = getListFromContext(context, attributeKey);
        if (contextValue != null) {
          // Every operand item must appear in the context list; order and duplicates do not
          // matter.
          result = contextValue.containsAll(operandList);
        } else {
          result = false;
        }
      } else if (operator.equals("AT_LEAST_OF_VERSION")) {
      }
    }

    return result;
  }

  @Override
  public String toString() {
    // Prints the attribute, the operator and whichever operand is set, such as "age >= 18.0"; with
    // no operand the last part reads "null".
    StringBuilder sb = new StringBuilder();
    sb.append(attributeKey);
    sb.append(" ");
    sb.append(operator);
    sb.append(" ");
    if (operandNumber != null) {
      sb.append(operandNumber);
    } else if (operandList != null) {
      sb.append(operandList);
    } else {
      sb.append(operandString);
    }
    return sb.toString();
  }

  /**
   * Returns the trimmed operator string, typed as Object.
   */
  public Object getOperator() {
    return operator;
  }

  public Object getAttributeKey() {
    return attributeKey;
  }
}
