/*
 * Runtime-retained annotation naming a qualifier by a string value, usable on declarations from
 * types down to locals and parameters.
 */
package com.selrinia.gwo.shadowed.checkers.quals;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.CONSTRUCTOR, ElementType.METHOD, ElementType.FIELD, ElementType.LOCAL_VARIABLE, ElementType.PARAMETER, ElementType.TYPE})
public @interface DefaultQualifier {
    String value();

    // Leaving locations out yields a single ALL entry.
    DefaultLocation[] locations() default {DefaultLocation.ALL};
}
