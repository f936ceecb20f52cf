// Stand-in for Mojang's brigadier: Suggestions, the texts offered to complete an argument.
package com.mojang.brigadier.suggestion;

import java.util.List;

/** A list of suggested texts. */
public class Suggestions {
    private final List<String> list;

    public Suggestions(List<String> list) {
        this.list = List.copyOf(list);
    }

    public List<String> getList() {
        return list;
    }

    public boolean isEmpty() {
        return list.isEmpty();
    }
}
