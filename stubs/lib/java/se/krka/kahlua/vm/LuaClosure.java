// Stands in for the Kahlua Lua VM (se.krka.kahlua), backed by LuaJ 2.0.3.
package se.krka.kahlua.vm;

import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Prototype;

/** A loaded chunk bound to an environment; LuaState.call runs it. */
public class LuaClosure extends org.luaj.vm2.LuaClosure
{
	LuaClosure(Prototype prototype, LuaValue env)
	{
		super(prototype, env);
	}
}
