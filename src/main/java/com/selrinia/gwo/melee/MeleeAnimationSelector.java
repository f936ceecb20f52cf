/*
 * Picks a melee animation state name from the available states by outcome (miss, hit or fatal) and
 * an action sequence counter. variants keeps names of the form melee_category_number and sorts
 * them by number. choose then shuffles that list with a seed hashed from the weapon identity and
 * category, when the identity is non-blank, and indexes it by the sequence. The same inputs always
 * give the same name, and consecutive sequences cycle through every variant before any repeats.
 */
package com.selrinia.gwo.melee;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Selects a melee animation variant by name. */
public final class MeleeAnimationSelector {
    /**
     * Group 1 is the category and group 2 the number, and any digit count is allowed;
     * case-insensitive, so MELEE_HIT_02 matches the hit category.
     */
    private static final Pattern VARIANT_NAME = Pattern.compile("^melee_(miss|hit|fatal)_([0-9]+)$", Pattern.CASE_INSENSITIVE);

    private MeleeAnimationSelector() {
    }

    /** Selects without a weapon identity; variants are then stepped through in numeric order. */
    public static String select(boolean target, boolean fatal, long sequence, Collection<String> availableAnimationStates) {
        return select(target, fatal, sequence, "", availableAnimationStates);
    }

    /**
     * Chooses a melee animation variant.
     *
     * <p>A non-blank weapon identity shuffles the variant order deterministically; the action
     * sequence then steps through that order.</p>
     */
    public static String select(boolean target, boolean fatal, long sequence, String gunIdentity,
                                Collection<String> availableAnimationStates) {
        List<String> miss = variants(availableAnimationStates, "miss");
        List<String> hit = variants(availableAnimationStates, "hit");
        List<String> fatalHit = variants(availableAnimationStates, "fatal");
        // With no target the miss list is used even when fatal is true.
        if (!target) return choose(miss, sequence, gunIdentity, "miss", "melee_miss_01");
        // A fatal hit with no fatal variants falls through to the hit list, not the fatal
        // fallback.
        if (fatal && !fatalHit.isEmpty()) return choose(fatalHit, sequence, gunIdentity, "fatal", "melee_fatal_01");
        // When no hit variants exist the fallback name is returned as is, whether or not it is
        // among the available states.
        return choose(hit, sequence, gunIdentity, "hit", "melee_hit_01");
    }

    /**
     * A null collection or category yields an empty list, which choose turns into its fallback
     * name.
     */
    static List<String> variants(Collection<String> available, String category) {
        if (available == null || category == null) return List.of();
        List<Variant> matched = new ArrayList<>();
        for (String state : available) {
            if (state == null) continue;
            Matcher matcher = VARIANT_NAME.matcher(state);
            if (matcher.matches() && category.equalsIgnoreCase(matcher.group(1))) {
                try {
                    // Digit strings too long for an int throw here and are skipped rather than
                    // matched.
                    matched.add(new Variant(state, Integer.parseInt(matcher.group(2))));
                } catch (NumberFormatException ignored) {
                }
            }
        }
        // Sorting by parsed number puts melee_hit_2 before melee_hit_10, and names with equal
        // numbers, such as melee_hit_01 and melee_hit_1, are ordered by their text.
        matched.sort(Comparator.comparingInt(Variant::number).thenComparing(Variant::state));
        return matched.stream().map(Variant::state).toList();
    }

    private static String choose(List<String> variants, long sequence, String gunIdentity, String category,
                                 String fallback) {
        if (variants == null || variants.isEmpty()) return fallback;
        if (variants.size() == 1) return variants.getFirst();
        ArrayList<String> permutation = new ArrayList<>(variants);
        if (gunIdentity != null && !gunIdentity.isBlank()) {
            shuffle(permutation, seed(gunIdentity, category));
        }
        // The sequence is 1-based: with three variants, sequences 1, 3 and 4 pick indices 0, 2 and
        // 0, and floorMod maps sequence 0 to index 2.
        int index = (int) Math.floorMod(sequence - 1L, (long) permutation.size());
        return permutation.get(index);
    }

    private static void shuffle(ArrayList<String> variants, long seed) {
        long state = seed;
        // Fisher–Yates shuffle: each step advances the state by a fixed increment, mixes it and
        // swaps position i with a position in 0..i.
        for (int i = variants.size() - 1; i > 0; i--) {
            state = mix64(state + 0x9e3779b97f4a7c15L);
            int swapWith = (int) Math.floorMod(state, i + 1L);
            Collections.swap(variants, i, swapWith);
        }
    }

    /**
     * Identity characters and then category characters are folded in with xor-multiply, so the
     * miss, hit and fatal lists of one weapon get independent orders.
     */
    private static long seed(String gunIdentity, String category) {
        long hash = 0xcbf29ce484222325L;
        for (int i = 0; i < gunIdentity.length(); i++) {
            hash ^= gunIdentity.charAt(i);
            hash *= 0x100000001b3L;
        }
        if (category != null) {
            for (int i = 0; i < category.length(); i++) {
                hash ^= category.charAt(i);
                hash *= 0x100000001b3L;
            }
        }
        return mix64(hash);
    }

    /**
     * Xor-shifts and multiplies spread every input bit, so nearby seeds give unrelated outputs.
     */
    private static long mix64(long value) {
        value = (value ^ (value >>> 30)) * 0xbf58476d1ce4e5b9L;
        value = (value ^ (value >>> 27)) * 0x94d049bb133111ebL;
        return value ^ (value >>> 31);
    }

    private record Variant(String state, int number) {
    }
}
