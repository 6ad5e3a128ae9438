// Stands in for the Kahlua Lua VM (se.krka.kahlua), backed by LuaJ 2.0.3.
package se.krka.kahlua.luaj.compiler;

import org.luaj.vm2.compiler.LuaC;

import se.krka.kahlua.vm.LuaState;

public class LuaCompiler
{
	/** Installs LuaJ's compiler, which lets the base library's loadstring compile Lua source. */
	public static void register(LuaState state)
	{
		LuaC.install();
	}
}
