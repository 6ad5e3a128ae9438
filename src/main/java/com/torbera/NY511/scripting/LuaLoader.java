/*
 * Loads precompiled Lua bytecode into a LuaState: first the standard library resource found
 * through Kahlua's LuaState class, then every .lbc file listed in the app's "scripts" assets
 * folder. Each chunk is loaded against the state's global environment and called, so its
 * definitions become globals. Failures are logged and loading continues, so one unreadable asset
 * does not stop the rest.
 */
package com.torbera.NY511.scripting;

import android.content.res.AssetManager;

import com.torbera.NY511.controller.AppController;
import com.torbera.NY511.util.PyxisLog;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import se.krka.kahlua.vm.LuaPrototype;
import se.krka.kahlua.vm.LuaState;

public class LuaLoader
{
	/**
	 * The leading slash makes getResourceAsStream look from the classpath root rather than the
	 * LuaState package.
	 */
	private static final String STDLIB = "/stdlib.lbc";
	
	private LuaLoader() {}
	
	public static void loadLibraries(LuaState state)
	{		
		// first load the standard library
		InputStream in = LuaState.class.getResourceAsStream(STDLIB);
		try
		{
			PyxisLog.d("PyxisScripting", "Loading standard lua library");
			// The standard library runs first so asset scripts executed afterwards find its
			// functions already defined.
			state.call(LuaPrototype.loadByteCode(in, state.getEnvironment()), null, null, null);
		}
		catch (IOException e)
		{
			PyxisLog.e("PyxisScripting", "Could not load standard lua library", e);
		}
		// now load the precompiled lua libraries from the assets directory
		AssetManager assets = AppController.getAppContext().getAssets();
		try
		{
			// Assets load in the order assets.list returns them; files without the .lbc suffix are
			// skipped.
			for (String filename : assets.list("scripts"))
			{
				// only lbc files are loaded
				if (filename.endsWith(".lbc"))
				{
					try
					{
						PyxisLog.d("PyxisScripting", "Loading built in script with name: " + filename);
						in = assets.open("scripts" + File.separator + filename);
						state.call(LuaPrototype.loadByteCode(in, state.getEnvironment()), null, null, null);
					}
					catch (IOException ioe)
					{
						PyxisLog.e("PyxisScripting", "Could not load lua library with name: " + filename, ioe);
					}
				}
			}
		}
		catch (IOException e)
		{
			// A failure to list the folder skips all asset scripts, while the standard library
			// stays loaded.
			PyxisLog.e("PyxisScripting", "Problem finding scripts in the assets directory.", e);
		}
	}
}
