-- Stands in for the Kahlua Lua VM's stdlib.lua, backed by LuaJ 2.0.3: LuaLoader runs its build,
-- /stdlib.lbc, before the other scripts. Build (LuaJ 2.0.3's luac, Lua 5.1 bytecode), in this folder:
--   java -cp luaj-jse-2.0.3.jar luac -o stdlib.lbc stdlib.lua
-- LuaJ's own 5.1 library already has assert, ipairs, pairs, table.sort, string.len/rep/gmatch,
-- math.max/min, coroutine.wrap, require, module and package.seeall; this adds what it lacks.

function table.newarray()
	return {}
end
