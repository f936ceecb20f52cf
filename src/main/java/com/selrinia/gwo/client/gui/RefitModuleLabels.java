/*
 * Picks a module's display name by client language. The Chinese name comes first for language
 * codes starting with "zh_", and the English name first otherwise. Each falls back to the other
 * name, then to the part of the id after its last colon.
 */
package com.selrinia.gwo.client.gui;

import com.selrinia.gwo.content.GunDefinition;

import java.util.Locale;

final class RefitModuleLabels {
    private RefitModuleLabels() {
    }

    static String localized(GunDefinition.ModuleDefinition module, String languageCode) {
        if (module == null) {
            return "";
        }
        // The code is lowercased before the check, so "ZH_CN" also picks Chinese, and a null code
        // picks English first.
        boolean chinese = languageCode != null && languageCode.toLowerCase(Locale.ROOT).startsWith("zh_");
        String first = chinese ? module.displayName() : module.displayNameEn();
        String second = chinese ? module.displayNameEn() : module.displayName();
        if (first != null && !first.isBlank()) {
            return first;
        }
        if (second != null && !second.isBlank()) {
            return second;
        }
        return shortId(module.id());
    }

    private static String shortId(String id) {
        if (id == null) {
            return "";
        }
        int split = id.lastIndexOf(':');
        // For example "gwo:red_dot" gives "red_dot", and an id with no colon is returned whole.
        return split >= 0 ? id.substring(split + 1) : id;
    }
}
