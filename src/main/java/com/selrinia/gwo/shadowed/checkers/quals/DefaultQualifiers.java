/*
 * Groups several DefaultQualifier entries on one declaration; value defaults to an empty array, so
 * a bare use carries no qualifiers.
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
public @interface DefaultQualifiers {
    DefaultQualifier[] value() default {};
}
