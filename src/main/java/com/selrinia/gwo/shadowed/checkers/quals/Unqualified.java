/*
 * Qualifier with no supertypes; its empty Target lets it be written on no element.
 */
package com.selrinia.gwo.shadowed.checkers.quals;

import java.lang.annotation.Target;

@TypeQualifier
@SubtypeOf({})
@Target({})
public @interface Unqualified {}
