// Stands in for the Kahlua Lua VM (se.krka.kahlua), backed by LuaJ 2.0.3.
package se.krka.kahlua.vm;

/**
 * A Lua table as Java code sees it; keys and values are Java values (see LuaState.toLua/toJava).
 */
public class LuaTable
{
	public final org.luaj.vm2.LuaTable table;

	public LuaTable(org.luaj.vm2.LuaTable table)
	{
		this.table = table;
	}

	/** A null value removes the key. */
	public void rawset(Object key, Object value)
	{
		table.rawset(LuaState.toLua(key), LuaState.toLua(value));
	}
}
