// Stands in for the Kahlua Lua VM (se.krka.kahlua), backed by LuaJ 2.0.3.
package se.krka.kahlua.integration.expose;

import java.util.ArrayList;
import java.util.List;

import org.luaj.vm2.LuaError;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;

import se.krka.kahlua.converter.LuaConversionError;
import se.krka.kahlua.converter.LuaConverterManager;
import se.krka.kahlua.vm.LuaState;

/**
 * The results of an exposed method whose first parameter is a ReturnValues: each pushed value is
 * one Lua result.
 */
public class ReturnValues
{
	private final LuaConverterManager manager;
	private final List<LuaValue> values = new ArrayList<LuaValue>();

	ReturnValues(LuaConverterManager manager)
	{
		this.manager = manager;
	}

	public ReturnValues push(Object value)
	{
		try
		{
			values.add(LuaState.toLua(manager.fromJavaToLua(value)));
		}
		catch (LuaConversionError e)
		{
			throw new LuaError(e.getMessage());
		}
		return this;
	}

	/** A null array pushes one nil. */
	public ReturnValues push(Object... values)
	{
		if (values == null)
		{
			return push((Object) null);
		}
		for (Object value : values)
		{
			push(value);
		}
		return this;
	}

	Varargs toVarargs()
	{
		return LuaValue.varargsOf(values.toArray(new LuaValue[values.size()]));
	}
}
