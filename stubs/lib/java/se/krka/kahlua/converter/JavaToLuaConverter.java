// Stands in for the Kahlua Lua VM (se.krka.kahlua), backed by LuaJ 2.0.3.
package se.krka.kahlua.converter;

public interface JavaToLuaConverter<J>
{
	Class<J> getJavaType();

	Object fromJavaToLua(J javaObject) throws LuaConversionError;
}
