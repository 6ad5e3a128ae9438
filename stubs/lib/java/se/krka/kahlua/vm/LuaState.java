// Stands in for the Kahlua Lua VM (se.krka.kahlua), backed by LuaJ 2.0.3.
package se.krka.kahlua.vm;

import java.io.PrintStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.luaj.vm2.LuaThread;
import org.luaj.vm2.LuaUserdata;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.lib.BaseLib;
import org.luaj.vm2.lib.CoroutineLib;
import org.luaj.vm2.lib.OsLib;
import org.luaj.vm2.lib.PackageLib;
import org.luaj.vm2.lib.StringLib;
import org.luaj.vm2.lib.TableLib;
import org.luaj.vm2.lib.TwoArgFunction;
import org.luaj.vm2.lib.jse.JseMathLib;

/**
 * One Lua environment with the 5.1 base, package, table, string, coroutine, math and os libraries.
 * Also the bridge between LuaJ values and the Java values scripts exchange with Java code: numbers
 * are Double, strings String, booleans Boolean, nil null, tables {@link LuaTable}, and any other
 * Java object is userdata whose methods come from the class's exposed method table.
 */
public class LuaState
{
	/** Exposed methods per exact class, filled by LuaJavaClassExposer.exposeClass. */
	public static final Map<Class<?>, org.luaj.vm2.LuaTable> CLASS_METHODS = new ConcurrentHashMap<Class<?>, org.luaj.vm2.LuaTable>();

	// One metatable for every Java object: methods are looked up by the object's class at call
	// time, so objects set before their class is exposed still get them.
	private static final org.luaj.vm2.LuaTable USERDATA_META = new org.luaj.vm2.LuaTable();
	static
	{
		USERDATA_META.rawset(LuaValue.INDEX, new TwoArgFunction() {
			@Override
			public LuaValue call(LuaValue self, LuaValue key)
			{
				org.luaj.vm2.LuaTable methods = CLASS_METHODS.get(self.touserdata().getClass());
				return methods == null ? NIL : methods.rawget(key);
			}
		});
	}

	private final LuaTable environment;

	public LuaState(PrintStream out)
	{
		org.luaj.vm2.LuaTable globals = new org.luaj.vm2.LuaTable();
		BaseLib base = new BaseLib();
		base.STDOUT = out;
		globals.load(base);
		globals.load(new PackageLib());
		globals.load(new TableLib());
		globals.load(new StringLib());
		globals.load(new CoroutineLib());
		globals.load(new JseMathLib());
		globals.load(new OsLib());
		LuaThread.setGlobals(globals);
		environment = new LuaTable(globals);
	}

	public LuaTable getEnvironment()
	{
		return environment;
	}

	/** Calls fun with args (null for none); returns its first result. A Lua error throws LuaError. */
	public Object call(Object fun, Object[] args)
	{
		LuaValue[] luaArgs = new LuaValue[args == null ? 0 : args.length];
		for (int i = 0; i < luaArgs.length; i++)
		{
			luaArgs[i] = toLua(args[i]);
		}
		return toJava(toLua(fun).invoke(LuaValue.varargsOf(luaArgs)).arg1());
	}

	public Object call(Object fun, Object arg1, Object arg2, Object arg3)
	{
		return call(fun, new Object[] { arg1, arg2, arg3 });
	}

	public static LuaValue toLua(Object o)
	{
		if (o == null) return LuaValue.NIL;
		if (o instanceof LuaValue) return (LuaValue) o;
		if (o instanceof LuaTable) return ((LuaTable) o).table;
		if (o instanceof String) return LuaValue.valueOf((String) o);
		if (o instanceof Double) return LuaValue.valueOf((Double) o);
		if (o instanceof Boolean) return LuaValue.valueOf((Boolean) o);
		return new LuaUserdata(o, USERDATA_META);
	}

	public static Object toJava(LuaValue v)
	{
		switch (v.type())
		{
		case LuaValue.TNONE:
		case LuaValue.TNIL:
			return null;
		case LuaValue.TBOOLEAN:
			return Boolean.valueOf(v.toboolean());
		case LuaValue.TNUMBER:
			return Double.valueOf(v.todouble());
		case LuaValue.TSTRING:
			return v.tojstring();
		case LuaValue.TTABLE:
			return new LuaTable((org.luaj.vm2.LuaTable) v);
		case LuaValue.TUSERDATA:
			return v.touserdata();
		default:
			return v;
		}
	}
}
