// Stands in for the Kahlua Lua VM (se.krka.kahlua), backed by LuaJ 2.0.3.
package se.krka.kahlua.integration.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a class whose @LuaMethod methods LuaJavaClassExposer.exposeClass may expose. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface LuaClass
{
}
