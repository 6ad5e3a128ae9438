// Stands in for the Kahlua Lua VM (se.krka.kahlua), backed by LuaJ 2.0.3.
package se.krka.kahlua.stdlib;

import se.krka.kahlua.vm.LuaState;

public class MathLib
{
	/** Nothing to do: the LuaState constructor already loads LuaJ's library. */
	public static void register(LuaState state)
	{
	}
}
