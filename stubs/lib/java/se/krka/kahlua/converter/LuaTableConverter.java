// Stands in for the Kahlua Lua VM (se.krka.kahlua), backed by LuaJ 2.0.3.
package se.krka.kahlua.converter;

import java.util.HashMap;
import java.util.Map;

import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;

import se.krka.kahlua.vm.LuaState;
import se.krka.kahlua.vm.LuaTable;

/**
 * A Java Map to a Lua table, keys and values converted; a Lua table to a Map parameter, keys and
 * values left as scripts hold them (String or Double keys, Double values).
 */
public class LuaTableConverter
{
	public static void install(final LuaConverterManager manager)
	{
		manager.addJavaConverter(new JavaToLuaConverter<Map>() {
			@Override
			public Class<Map> getJavaType()
			{
				return Map.class;
			}

			@Override
			public Object fromJavaToLua(Map javaObject) throws LuaConversionError
			{
				LuaTable table = new LuaTable(new org.luaj.vm2.LuaTable());
				for (Object entry : javaObject.entrySet())
				{
					Map.Entry<?, ?> e = (Map.Entry<?, ?>) entry;
					table.rawset(manager.fromJavaToLua(e.getKey()), manager.fromJavaToLua(e.getValue()));
				}
				return table;
			}
		});
		manager.addLuaConverter(new LuaToJavaConverter<LuaTable, Map>() {
			@Override
			public Class<LuaTable> getLuaType()
			{
				return LuaTable.class;
			}

			@Override
			public Class<Map> getJavaType()
			{
				return Map.class;
			}

			@Override
			public Map fromLuaToJava(LuaTable luaObject)
			{
				Map<Object, Object> map = new HashMap<Object, Object>();
				Varargs entry = luaObject.table.next(LuaValue.NIL);
				while (!entry.arg1().isnil())
				{
					map.put(LuaState.toJava(entry.arg1()), LuaState.toJava(entry.arg(2)));
					entry = luaObject.table.next(entry.arg1());
				}
				return map;
			}
		});
	}
}
