// Stands in for the Kahlua Lua VM (se.krka.kahlua), backed by LuaJ 2.0.3.
package se.krka.kahlua.converter;

public class LuaConversionError extends Exception
{
	public LuaConversionError(String message)
	{
		super(message);
	}
}
