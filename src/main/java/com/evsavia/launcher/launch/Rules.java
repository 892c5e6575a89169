/*
 * Decides from a library's rules list whether it applies on Windows.
 */
package com.evsavia.launcher.launch;

import com.evsavia.launcher.util.Json;

import java.util.List;
import java.util.Map;

final class Rules {
    private Rules() {}

    @SuppressWarnings("unchecked")
    static boolean allowed(List<Object> rules) {
        if (rules.isEmpty()) return true;
        // With no matching rule the library is excluded; a rule without os matches everywhere.
        boolean allow = false;
        // The last matching rule decides
        for (Object raw : rules) {
            Map<String, Object> rule = (Map<String, Object>) raw;
            Map<String, Object> os = Json.obj(rule, "os");
            boolean match = os.isEmpty() || "windows".equals(Json.str(os, "name"));
            if (match) allow = "allow".equals(Json.str(rule, "action"));
        }
        return allow;
    }
}
