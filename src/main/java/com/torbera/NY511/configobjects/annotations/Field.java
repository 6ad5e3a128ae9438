/*
 * Declares a runtime-readable annotation for methods or types that names a field.
 */
package com.torbera.NY511.configobjects.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD,ElementType.TYPE})
public @interface Field
{
	public String name() default "Unknown";
	// The type is free text rather than a Class reference.
	public String type() default "String";
}
