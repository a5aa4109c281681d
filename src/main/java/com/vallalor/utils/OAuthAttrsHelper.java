package com.vallalor.utils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OAuthAttrsHelper {

    /**
     * Values of these keys are never written to the log.
     */
    private static final List<String> SECRET_ATTRS = Arrays.asList(
            DataConnectionAttributes.ACCESSTOKEN,
            DataConnectionAttributes.REFRESHTOKEN,
            DataConnectionAttributes.ID_TOKEN,
            DataConnectionAttributes.CLIENT_SECRET);

    /**
     * Keeps the provided attributes whose names are required. A required attribute that was not
     * provided is simply absent from the result.
     */
    public static Map<String, String> filterConnectionAttributes(Map<String, String> providedAttrs,
                                                                 List<String> requiredAttrs) {
        Map<String, String> result = new HashMap<>();
        for (String name : requiredAttrs) {
            if (providedAttrs.containsKey(name)) {
                result.put(name, providedAttrs.get(name));
            }
        }
        return result;
    }

    /**
     * A copy of the attributes for the log, with the values of tokens and secrets masked.
     */
    public static Map<String, String> getSecuritySerializedOAuthAttrs(Map<String, String> attrs) {
        Map<String, String> result = new HashMap<>(attrs);
        for (String name : SECRET_ATTRS) {
            if (result.containsKey(name)) {
                result.put(name, "****");
            }
        }
        return result;
    }
}
