// Stands in for the Kahlua Lua VM (se.krka.kahlua), backed by LuaJ 2.0.3.
package se.krka.kahlua.integration.expose;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.luaj.vm2.LuaError;
import org.luaj.vm2.LuaTable;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.VarArgFunction;

import se.krka.kahlua.converter.LuaConversionError;
import se.krka.kahlua.converter.LuaConverterManager;
import se.krka.kahlua.integration.annotations.LuaClass;
import se.krka.kahlua.integration.annotations.LuaMethod;
import se.krka.kahlua.vm.LuaState;

/**
 * Makes @LuaMethod methods callable from Lua. Arguments are converted with the manager; a first
 * parameter of type ReturnValues takes no argument and collects the results, otherwise a non-void
 * result is the one Lua result. Methods sharing a name are tried in turn; the first whose
 * arguments convert is called.
 */
public class LuaJavaClassExposer
{
	private final LuaState state;
	private final LuaConverterManager manager;

	public LuaJavaClassExposer(LuaState state, LuaConverterManager manager)
	{
		this.state = state;
		this.manager = manager;
	}

	/** Each @LuaMethod(global = true) method of owner becomes a global function called on owner. */
	public void exposeGlobalFunctions(Object owner)
	{
		expose(owner.getClass(), owner, state.getEnvironment().table);
	}

	/** The other @LuaMethod methods of an @LuaClass become methods of its instances: obj:m(...). */
	public void exposeClass(Class<?> c)
	{
		if (c.isAnnotationPresent(LuaClass.class))
		{
			LuaTable methods = new LuaTable();
			expose(c, null, methods);
			LuaState.CLASS_METHODS.put(c, methods);
		}
	}

	private void expose(Class<?> c, Object owner, LuaTable target)
	{
		Map<String, List<Method>> byName = new HashMap<String, List<Method>>();
		for (Method m : c.getMethods())
		{
			LuaMethod a = m.getAnnotation(LuaMethod.class);
			// global functions when exposing an owner, object methods when exposing a class
			if (a != null && a.global() == (owner != null))
			{
				if (!byName.containsKey(m.getName())) byName.put(m.getName(), new ArrayList<Method>());
				byName.get(m.getName()).add(m);
			}
		}
		for (Map.Entry<String, List<Method>> e : byName.entrySet())
		{
			target.rawset(e.getKey(), new Invoker(e.getValue(), owner));
		}
	}

	private class Invoker extends VarArgFunction
	{
		private final List<Method> methods;
		private final Object owner;

		Invoker(List<Method> methods, Object owner)
		{
			this.methods = methods;
			this.owner = owner;
		}

		@Override
		public Varargs invoke(Varargs args)
		{
			// For obj:m(...) the first Lua argument is the object.
			Object self = owner != null ? owner : LuaState.toJava(args.arg1());
			int first = owner != null ? 1 : 2;
			String error = null;
			for (Method m : methods)
			{
				Class<?>[] types = m.getParameterTypes();
				ReturnValues returns = new ReturnValues(manager);
				int skip = types.length > 0 && types[0] == ReturnValues.class ? 1 : 0;
				int given = Math.max(0, args.narg() - first + 1);
				if (given < types.length - skip)
				{
					error = "Expected " + (types.length - skip) + " arguments but got " + given;
					continue;
				}
				Object[] params = new Object[types.length];
				if (skip == 1) params[0] = returns;
				int i = skip;
				try
				{
					for (; i < types.length; i++)
					{
						params[i] = manager.fromLuaToJava(LuaState.toJava(args.arg(first + i - skip)), types[i]);
					}
				}
				catch (LuaConversionError e)
				{
					error = e.getMessage() + " at argument #" + (i - skip + 1);
					continue;
				}
				Object result;
				try
				{
					result = m.invoke(self, params);
				}
				catch (InvocationTargetException e)
				{
					throw e.getCause() instanceof LuaError ? (LuaError) e.getCause() : new LuaError(e.getCause());
				}
				catch (Exception e)
				{
					// a wrong or missing self, e.g. obj.m() instead of obj:m()
					throw new LuaError(e);
				}
				if (skip == 0 && m.getReturnType() != void.class) returns.push(result);
				return returns.toVarargs();
			}
			throw new LuaError(error);
		}
	}
}
