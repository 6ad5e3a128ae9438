// Stands in for the Kahlua Lua VM (se.krka.kahlua), backed by LuaJ 2.0.3.
package se.krka.kahlua.vm;

import java.io.IOException;
import java.io.InputStream;

import org.luaj.vm2.LoadState;

public class LuaPrototype
{
	/** Loads a Lua 5.1 binary chunk; a missing stream or a malformed chunk is an IOException. */
	public static LuaClosure loadByteCode(InputStream in, LuaTable env) throws IOException
	{
		if (in == null)
		{
			throw new IOException("Could not load bytecode: no stream");
		}
		try
		{
			return new LuaClosure(LoadState.loadBinaryChunk(in.read(), in, "bytecode"), env.table);
		}
		catch (RuntimeException e)
		{
			throw new IOException("Could not load bytecode: " + e.getMessage(), e);
		}
	}
}
