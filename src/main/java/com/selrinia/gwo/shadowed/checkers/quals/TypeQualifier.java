/*
 * Memberless runtime-retained marker that is allowed only on annotation types, as Unqualified uses
 * it.
 */
package com.selrinia.gwo.shadowed.checkers.quals;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.ANNOTATION_TYPE})
public @interface TypeQualifier {}
