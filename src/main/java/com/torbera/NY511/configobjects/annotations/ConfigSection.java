/*
 * Declares an annotation that can be read through reflection at runtime and is placed on types,
 * naming a configuration section and its key field.
 */
package com.torbera.NY511.configobjects.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ConfigSection
{
	public String name() default "Unknown";
	public String primaryKey() default "id";
}
