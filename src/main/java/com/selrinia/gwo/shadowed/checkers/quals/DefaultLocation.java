/*
 * Lists where a DefaultQualifier applies; ALL is its default.
 */
package com.selrinia.gwo.shadowed.checkers.quals;

public enum DefaultLocation {
    ALL,
    ALL_EXCEPT_LOCALS,
    UPPER_BOUNDS
}
