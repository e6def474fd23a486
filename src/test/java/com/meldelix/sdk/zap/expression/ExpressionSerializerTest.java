package com.meldelix.sdk.zap.expression;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExpressionSerializerTest {

    /**
     * Keys and values alternate. An odd count throws at pairs[i + 1], and a key that is not a
     * String throws on the cast.
     */
    private static Map<String, Object> context(Object... pairs) {
        Map<String, Object> context = new HashMap<String, Object>();
        for (int i = 0; i < pairs.length; i += 2) {
            context.put((String) pairs[i], pairs[i + 1]);
        }
        return context;
    }

    private static boolean eval(String json, Map<String, Object> context) throws Exception {
        return ExpressionSerializer.fromJson(new JSONObject(json)).evaluate(context);
    }

    @Test
    public void targetingRulesEvaluateAgainstTheContext() throws Exception {
        // Meaning: level >= 10 AND (country IN [US, ca] OR device LIKE nexus*) AND NOT vip = yes.
        // Operands come as {"value":...}, as an array of those, or as a bare value.
        String rule = "{\"association\":\"AND\",\"rules\":["
                + "{\"operator\":\">=\",\"attribute\":\"level\",\"operand\":{\"value\":10}},"
                + "{\"association\":\"OR\",\"rules\":["
                + "{\"operator\":\"IN\",\"attribute\":\"country\",\"operand\":[{\"value\":\"US\"},{\"value\":\"ca\"}]},"
                + "{\"operator\":\"LIKE\",\"attribute\":\"device\",\"operand\":{\"value\":\"nexus*\"}}]},"
                + "{\"association\":\"NOT\",\"rules\":[{\"operator\":\"=\",\"attribute\":\"vip\",\"operand\":\"yes\"}]}]}";
        // "CA" matches "ca", so IN ignores case. vip "no" lets the NOT pass.
        assertTrue(eval(rule, context("level", 12, "country", "CA", "vip", "no")));
        // The string "10" still compares as a number. FR fails the IN, so the LIKE carries the OR.
        // With no vip key the NOT passes.
        assertTrue(eval(rule, context("level", "10", "country", "FR", "device", "Nexus 5")));

        Map<String, Object> tooLow = context("level", 3, "country", "US");
        assertFalse(eval(rule, tooLow));
        // The evaluator stores the failing second-level rule in the context, and prints the number
        // operand as 10.0.
        assertEquals("level >= 10.0", tooLow.get(LogicalExpression.KEY_FAILING_SECOND_LEVEL_EXPRESSION));
        assertFalse(eval(rule, context("level", 12, "country", "FR", "device", "pixel")));
        // "YES" equals "yes" ignoring case, so the NOT fails.
        assertFalse(eval(rule, context("level", 12, "country", "US", "vip", "YES")));
    }

    @Test
    public void leafOperators() throws Exception {
        assertTrue(eval("{\"operator\":\"NOT CONTAIN\",\"attribute\":\"tags\",\"operand\":\"spam\"}", context("tags", "games,fun")));
        assertFalse(eval("{\"operator\":\"NOT CONTAIN\",\"attribute\":\"tags\",\"operand\":\"fun\"}", context("tags", "games,fun")));
        // The operand "a, b" is split on commas and trimmed. Order in the attribute does not
        // matter.
        assertTrue(eval("{\"operator\":\"CONTAIN_ALL\",\"attribute\":\"apps\",\"operand\":\"a, b\"}", context("apps", "b,c,a")));
        assertFalse(eval("{\"operator\":\"CONTAIN_ALL\",\"attribute\":\"apps\",\"operand\":\"a,d\"}", context("apps", "b,c,a")));
        assertTrue(eval("{\"operator\":\"CONTAIN_ANY\",\"attribute\":\"apps\",\"operand\":\"x,c\"}", context("apps", "b,c,a")));
        assertTrue(eval("{\"operator\":\"<>\",\"attribute\":\"os\",\"operand\":\"ios\"}", context("os", "android")));
        // "==" behaves like "=", and 3 matches 3.0 as numbers.
        assertTrue(eval("{\"operator\":\"==\",\"attribute\":\"n\",\"operand\":3}", context("n", 3.0)));
        // A missing attribute makes the comparison false; it does not throw.
        assertFalse(eval("{\"operator\":\"<\",\"attribute\":\"n\",\"operand\":3}", context()));
        // regex characters in a wildcard pattern match only themselves
        assertTrue(eval("{\"operator\":\"LIKE\",\"attribute\":\"d\",\"operand\":\"lvl(1*\"}", context("d", "LVL(12")));
        // "x+" is taken literally, so "xx" does not match.
        assertFalse(eval("{\"operator\":\"LIKE_ANY\",\"attribute\":\"d\",\"operand\":\"x+\"}", context("d", "xx")));
    }

    @Test
    public void toJsonReadsBack() throws Exception {
        Expression expression = LogicalExpression.or(
                new LeafExpression("IN", "country", "us,ca"),
                new LeafExpression(">", "level", 5));
        JSONObject json = ExpressionSerializer.toJson(expression);
        assertEquals("OR", json.getString("association"));
        // The number may be written as 5.0; the replace lets either form pass.
        assertEquals("{\"value\":5}", json.getJSONArray("rules").getJSONObject(1).getJSONObject("operand").toString().replace("5.0", "5"));
        Expression back = ExpressionSerializer.fromJson(json);
        // "us,ca" matches "CA" ignoring case. Level 1 fails "> 5", so the country alone carries
        // the OR.
        assertTrue(back.evaluate(context("country", "CA", "level", 1)));
        assertFalse(back.evaluate(context("country", "FR", "level", 1)));
    }

    @Test(expected = IllegalArgumentException.class)
    public void unknownAssociationIsRefused() throws Exception {
        // Only AND, OR and NOT are accepted, even when a rule is present.
        ExpressionSerializer.fromJson(new JSONObject("{\"association\":\"XOR\",\"rules\":[{}]}"));
    }
}
