// Stands in for the Kahlua Lua VM (se.krka.kahlua), backed by LuaJ 2.0.3.
package se.krka.kahlua.converter;

/** Lua numbers (Double) to int parameters, by truncation; any Java Number to a Lua number. */
public class LuaNumberConverter
{
	public static void install(LuaConverterManager manager)
	{
		// Only int parameters convert here; Kahlua's version also converts to long, float, short
		// and byte.
		manager.addLuaConverter(new LuaToJavaConverter<Double, Integer>() {
			@Override
			public Class<Double> getLuaType()
			{
				return Double.class;
			}

			@Override
			public Class<Integer> getJavaType()
			{
				return Integer.class;
			}

			@Override
			public Integer fromLuaToJava(Double luaObject)
			{
				return luaObject.intValue();
			}
		});
		manager.addJavaConverter(new JavaToLuaConverter<Number>() {
			@Override
			public Class<Number> getJavaType()
			{
				return Number.class;
			}

			@Override
			public Object fromJavaToLua(Number javaObject)
			{
				return javaObject.doubleValue();
			}
		});
	}
}
