// Stands in for the Kahlua Lua VM (se.krka.kahlua), backed by LuaJ 2.0.3.
package se.krka.kahlua.converter;

import java.lang.invoke.MethodType;
import java.util.HashMap;
import java.util.Map;

/**
 * Converts between the Java values scripts hold (Double, String, Boolean, LuaTable, Java objects)
 * and the types of exposed methods' parameters and results, with the converters added to it.
 */
public class LuaConverterManager
{
	private final Map<Class<?>, JavaToLuaConverter<?>> javaConverters = new HashMap<Class<?>, JavaToLuaConverter<?>>();
	// Java type -> Lua-side type -> converter
	private final Map<Class<?>, Map<Class<?>, LuaToJavaConverter<?, ?>>> luaConverters = new HashMap<Class<?>, Map<Class<?>, LuaToJavaConverter<?, ?>>>();

	public void addJavaConverter(JavaToLuaConverter<?> converter)
	{
		javaConverters.put(converter.getJavaType(), converter);
	}

	public void addLuaConverter(LuaToJavaConverter<?, ?> converter)
	{
		Map<Class<?>, LuaToJavaConverter<?, ?>> byLuaType = luaConverters.get(converter.getJavaType());
		if (byLuaType == null)
		{
			byLuaType = new HashMap<Class<?>, LuaToJavaConverter<?, ?>>();
			luaConverters.put(converter.getJavaType(), byLuaType);
		}
		byLuaType.put(converter.getLuaType(), converter);
	}

	/** Uses the converter of the value's class, its interfaces or superclasses; else the value itself. */
	@SuppressWarnings("unchecked")
	public Object fromJavaToLua(Object javaObject) throws LuaConversionError
	{
		if (javaObject == null) return null;
		JavaToLuaConverter<Object> converter = (JavaToLuaConverter<Object>) find(javaConverters, javaObject.getClass());
		return converter == null ? javaObject : converter.fromJavaToLua(javaObject);
	}

	/** A value already of the type is passed unchanged; else a converter is needed. */
	@SuppressWarnings("unchecked")
	public Object fromLuaToJava(Object luaObject, Class<?> javaType) throws LuaConversionError
	{
		if (luaObject == null) return null;
		javaType = MethodType.methodType(javaType).wrap().returnType(); // int -> Integer etc.
		if (javaType.isInstance(luaObject)) return luaObject;
		Map<Class<?>, LuaToJavaConverter<?, ?>> byLuaType = luaConverters.get(javaType);
		LuaToJavaConverter<Object, ?> converter = byLuaType == null ? null
				: (LuaToJavaConverter<Object, ?>) find(byLuaType, luaObject.getClass());
		if (converter == null)
		{
			throw new LuaConversionError("No conversion found from " + luaObject.getClass().getName() + " to " + javaType.getName());
		}
		return converter.fromLuaToJava(luaObject);
	}

	private static <T> T find(Map<Class<?>, T> converters, Class<?> type)
	{
		for (Class<?> c = type; c != null; c = c.getSuperclass())
		{
			if (converters.containsKey(c)) return converters.get(c);
			for (Class<?> i : c.getInterfaces())
			{
				if (converters.containsKey(i)) return converters.get(i);
			}
		}
		return null;
	}
}
