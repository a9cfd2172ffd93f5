/*
 * Tests one condition operator against an actual string value and a list of expected values. Any
 * operator it does not recognise gives false.
 */
package com.alipay.sofa.rpc.servcegovern.utils;

import com.alipay.sofa.rpc.common.utils.StringUtils;

import java.util.List;
import java.util.regex.Pattern;

public class OperationUtils {

    public static final String IN        = "IN";

    public static final String NOT_IN    = "NOT_IN";

    public static final String REGEX     = "REGEX";

    public static final String NOT_EQUAL = "NOT_EQUAL";

    public static final String EQUAL     = "EQUAL";

    public static boolean match(String actualValue, String operation, List<String> expectValue) {
        // A blank actual value or an empty expected list never matches, even for NOT_EQUAL and
        // NOT_IN, so those two also need a non-blank value to succeed.
        if (StringUtils.isBlank(actualValue) || expectValue == null || expectValue.isEmpty()) {
            return false;
        }
        // Operator names match ignoring case; EQUAL, NOT_EQUAL and REGEX use only the first
        // expected value, while IN and NOT_IN use the whole list.
        if (EQUAL.equalsIgnoreCase(operation)) {
            return StringUtils.equals(actualValue, expectValue.get(0));
        } else if (NOT_EQUAL.equalsIgnoreCase(operation)) {
            return !StringUtils.equals(actualValue, expectValue.get(0));
        } else if (REGEX.equalsIgnoreCase(operation)) {
            // Pattern.matches needs the whole value to match, e.g. "a.*" matches "abc" but "b"
            // does not; an invalid pattern throws PatternSyntaxException.
            return Pattern.matches(expectValue.get(0), actualValue);
        } else if (IN.equalsIgnoreCase(operation)) {
            return expectValue.contains(actualValue);
        } else if (NOT_IN.equalsIgnoreCase(operation)) {
            return !expectValue.contains(actualValue);
        } else {
            return false;
        }
    }
}
