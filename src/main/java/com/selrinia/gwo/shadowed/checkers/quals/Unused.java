/*
 * Runtime-retained annotation, only for fields, whose required when member names an annotation
 * type by class.
 */
package com.selrinia.gwo.shadowed.checkers.quals;

import java.lang.annotation.Annotation;
import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface Unused {
    Class<? extends Annotation> when();
}
