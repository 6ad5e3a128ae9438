package com.torbera.NY511.scripting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.torbera.NY511.configobjects.GlobalScript;
import com.torbera.NY511.controller.AppController;
import com.torbera.NY511.scripting.IScriptEngine.ScriptStatus;
import com.torbera.NY511.sqlite.SQLiteHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.luaj.vm2.compiler.DumpState;
import org.luaj.vm2.compiler.LuaC;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;

/**
 * Lua 5.1 chunks, compiled from source here and stored in the config's GlobalScriptConfig.Bytecode
 * column, run through the app's own LuaScriptEngine.
 */
@RunWith(RobolectricTestRunner.class)
public class LuaScriptEngineTest {

	@Before
	public void setUp() {
		// Services an earlier test's sign-in started were registered with that test's Application.
		try {
			AppController.getInstance().stopServices();
		} catch (IllegalArgumentException e) {
			// not registered with this Application
		}
		AppController.getInstance().init(RuntimeEnvironment.getApplication());
	}

	@After
	public void tearDown() {
		SQLiteHelper.releaseInstance("PyxisConfig.db");
	}

	@Test
	public void scriptCallsPyxisLibGlobals() throws Exception {
		// A string goes in and a boolean comes back; cancelSave sets the engine's status.
		assertEquals(ScriptStatus.SaveCancelled, run(
				"if isCurrentOSVersionGreaterThan('1') and not isCurrentOSVersionGreaterThan('999') then cancelSave() end"));
	}

	@Test
	public void severalResultsComeBackInsideACoroutine() throws Exception {
		// On bad SQL executeQuery pushes two values through ReturnValues: false and the message.
		assertEquals(ScriptStatus.SaveCancelled, run(
				"local co = coroutine.create(function(sql)\n"
				+ "  local ok, msg = propertystore:executeQuery(sql)\n"
				+ "  coroutine.yield(ok)\n"
				+ "  return msg\n"
				+ "end)\n"
				+ "local _, ok = coroutine.resume(co, 'not sql')\n"
				+ "local _, msg = coroutine.resume(co)\n"
				+ "if ok == false and type(msg) == 'string' and coroutine.status(co) == 'dead' then cancelSave() end"));
	}

	@Test
	public void scriptErrorFailsTheScript() throws Exception {
		assertEquals(ScriptStatus.Failure, run("error('boom')"));
	}

	/** Stores the compiled chunk as global script 1, runs it and returns the status it leaves. */
	private ScriptStatus run(String source) throws Exception {
		ByteArrayOutputStream bytecode = new ByteArrayOutputStream();
		DumpState.dump(LuaC.compile(new ByteArrayInputStream(source.getBytes("UTF-8")), "=test"), bytecode, false);
		File db = new File(SQLiteHelper.getOSDatabaseLocation(), "PyxisConfig.db");
		db.getParentFile().mkdirs();
		SQLiteDatabase config = SQLiteDatabase.openOrCreateDatabase(db, null);
		config.execSQL("CREATE TABLE GlobalScriptConfig (GlobalScriptIntID INTEGER, DisplayName TEXT, Bytecode BLOB)");
		ContentValues row = new ContentValues();
		row.put("GlobalScriptIntID", 1);
		row.put("DisplayName", "test");
		row.put("Bytecode", bytecode.toByteArray());
		config.insert("GlobalScriptConfig", null, row);
		config.close();

		LuaScriptEngine engine = LuaScriptEngine.getInstance();
		engine.setStatus(ScriptStatus.Success);
		assertTrue(engine.runScript(new GlobalScript(1), null, null));
		long deadline = System.currentTimeMillis() + 10000;
		while (engine.getStatus() == ScriptStatus.Success && System.currentTimeMillis() < deadline) {
			Thread.sleep(20);
		}
		return engine.getStatus();
	}
}
