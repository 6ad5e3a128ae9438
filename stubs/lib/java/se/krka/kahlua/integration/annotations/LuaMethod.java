// Stands in for the Kahlua Lua VM (se.krka.kahlua), backed by LuaJ 2.0.3.
package se.krka.kahlua.integration.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Exposes a public method to Lua: global=true as a global function, else as obj:method(). */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface LuaMethod
{
	boolean global() default false;
}
