/*
 * Remembers, per model object identity, whether a bone name matches any rule in a delimited rule
 * string, with the actual test supplied by the caller. Results sit in a per-model map keyed by the
 * rule string and bone name. Both levels are cleared in one step when they reach fixed sizes,
 * which bounds memory.
 */
package com.selrinia.gwo.client.render.context;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.function.BiPredicate;

final class BoneRuleMatchCache {
    private final Map<Object, Map<Key, Boolean>> models = new IdentityHashMap<>();

    boolean matches(Object model, String rules, String bone, BiPredicate<String, String> match) {
        if (rules == null || rules.isBlank() || bone == null || bone.isBlank()) {
            return false;
        }
        Map<Key, Boolean> values = models.get(model);
        if (values == null) {
            // When 32 models are already tracked, every model's results are dropped before the new
            // model is added.
            if (models.size() >= 32) {
                models.clear();
            }
            values = new HashMap<>();
            models.put(model, values);
        }
        Key key = new Key(rules, bone);
        Boolean cached = values.get(key);
        if (cached != null) {
            return cached;
        }
        boolean result = false;
        // Splits on runs of commas, semicolons and whitespace, so "a, b;c" tests a, b and c in
        // order and stops at the first match; a leading delimiter yields an empty token, which the
        // blank check skips.
        for (String rule : rules.split("[,;\\s]+")) {
            if (!rule.isBlank() && match.test(bone, rule)) {
                result = true;
                break;
            }
        }
        // A model's map is emptied once it holds 4096 entries, before the new result is stored.
        if (values.size() >= 4096) {
            values.clear();
        }
        values.put(key, result);
        return result;
    }

    private record Key(String rules, String bone) {
    }
}
