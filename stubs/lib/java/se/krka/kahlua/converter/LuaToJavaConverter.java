// Stands in for the Kahlua Lua VM (se.krka.kahlua), backed by LuaJ 2.0.3.
package se.krka.kahlua.converter;

public interface LuaToJavaConverter<L, J>
{
	Class<L> getLuaType();

	Class<J> getJavaType();

	J fromLuaToJava(L luaObject) throws LuaConversionError;
}
