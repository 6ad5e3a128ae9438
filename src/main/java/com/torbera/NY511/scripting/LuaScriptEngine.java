/*
 * Runs precompiled Lua bytecode on a single background thread through one shared Kahlua LuaState,
 * which holds the standard libraries, app enumerations, global functions and script wrapper
 * classes. runScript queues work on the executor and refuses non-global scripts while an earlier
 * task is unfinished. The worker binds the current view and control into the state, loads and
 * calls the bytecode, unbinds them, then posts the finish callback to the UI thread. A script
 * needing UI work goes through runUiOperation, which posts it to the activity and blocks the
 * script thread on a lock and condition until the UI side signals, rethrowing any RuntimeException
 * caught there. Failures set status to Failure unless it is SaveCancelled, and may show a dialog
 * before the callback runs.
 */
package com.torbera.NY511.scripting;

import android.content.DialogInterface;

import com.torbera.NY511.configobjects.ConfigCollection;
import com.torbera.NY511.configobjects.GlobalScript;
import com.torbera.NY511.configobjects.Script;
import com.torbera.NY511.ui.PyxDialog;
import com.torbera.NY511.ui.activity.BaseActivity;
import com.torbera.NY511.ui.controls.IFormElement;
import com.torbera.NY511.ui.views.BaseView;
import com.torbera.NY511.ui.views.FindView;
import com.torbera.NY511.ui.views.FormView;
import com.torbera.NY511.ui.views.ListBuilderView;
import com.torbera.NY511.util.PyxisLog;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import se.krka.kahlua.converter.LuaConverterManager;
import se.krka.kahlua.converter.LuaNumberConverter;
import se.krka.kahlua.converter.LuaTableConverter;
import se.krka.kahlua.integration.expose.LuaJavaClassExposer;
import se.krka.kahlua.luaj.compiler.LuaCompiler;
import se.krka.kahlua.stdlib.BaseLib;
import se.krka.kahlua.stdlib.CoroutineLib;
import se.krka.kahlua.stdlib.MathLib;
import se.krka.kahlua.stdlib.OsLib;
import se.krka.kahlua.stdlib.StringLib;
import se.krka.kahlua.vm.LuaClosure;
import se.krka.kahlua.vm.LuaPrototype;
import se.krka.kahlua.vm.LuaState;

/**
 * Implementation of IScriptEngine for executing Lua scripts.
 */
public class LuaScriptEngine implements IScriptEngine {

    /**
     * Created lazily by getInstance, which also initializes it that one time.
     */
    private static LuaScriptEngine instance;
    /**
     * Outcome of the latest script: reset to Success at initialize and at the start of each run,
     * and set to Failure by handleScriptException unless it is already SaveCancelled.
     */
    private ScriptStatus status;
    /**
     * Every script runs in this one state, so globals set by one script are seen by later ones
     * until initialize replaces it.
     */
    private LuaState state;
    private LuaJavaClassExposer exposer;
    /**
     * A single-thread executor, so queued scripts run one after another in submission order.
     */
    private ExecutorService threadpool;
    /**
     * Futures of queued scripts; finished entries are pruned only when a non-global script is
     * submitted.
     */
    private ArrayList<Future<?>> runningTasks = new ArrayList<Future<?>>();
    /**
     * The lock and its condition guard the waitingForUiThread handoff between the script thread
     * and the UI thread.
     */
    private ReentrantLock scriptLock;
    private Condition scriptCondition;
    /**
     * True from just before a UI operation is posted until the UI thread finishes it; it is
     * cleared under scriptLock.
     */
    private boolean waitingForUiThread;
    // Cleared once the UI operation has completed, so the script thread
    // does not wait for an operation that is already done.
    private boolean needsToWait = true;
    /**
     * Holds the exception from the last UI operation so the script thread can rethrow it.
     */
    private RuntimeException caughtUiException = null;

    /**
     * Package-private; code outside the package gets the engine through getInstance.
     */
    LuaScriptEngine() {

    }

    public static LuaScriptEngine getInstance() {
        if (instance == null) {
            instance = new LuaScriptEngine();
            instance.initialize();
        }
        return instance;
    }

    /**
     * Builds a fresh LuaState on every call, discarding earlier globals, but creates the executor
     * and lock only once, so a second call keeps the same script thread.
     */
    @Override
    public void initialize() {
        // set up the threadpool so long running scripts don't block the UI
        if (threadpool == null) {
            threadpool = Executors.newSingleThreadExecutor(new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    return new Thread(r, "Script Engine Thread");
                }
            });
        }

        // set up the lock/condition variables for waiting on the UI thread
        if (scriptLock == null) {
            scriptLock = new ReentrantLock();
            scriptCondition = scriptLock.newCondition();
        }

        status = ScriptStatus.Success;
        state = new LuaState(System.out);
        // The converters let exposed Java methods pass numbers, tables and the enums installed by
        // PyxisLib across the Lua boundary.
        LuaConverterManager converterManager = new LuaConverterManager();
        LuaNumberConverter.install(converterManager);
        LuaTableConverter.install(converterManager);
        PyxisLib.installEnumConverters(converterManager);
        exposer = new LuaJavaClassExposer(state, converterManager);

        PyxisLog.d("PyxisScripting", "Initializing the script engine");

        BaseLib.register(state);
        StringLib.register(state);
        MathLib.register(state);
        CoroutineLib.register(state);
        OsLib.register(state);
        LuaCompiler.register(state);
        PyxisLib.exposeEnumerations(state, converterManager);
        exposer.exposeGlobalFunctions(PyxisLib.library());
        exposer.exposeClass(FormViewScriptWrapper.class);
        exposer.exposeClass(ControlScriptWrapper.class);
        exposer.exposeClass(DatastoreScriptWrapper.class);
        DatastoreScriptWrapper.registerSyncDatastore(state);
        DatastoreScriptWrapper.registerPropertyDatastore(state);
        LuaLoader.loadLibraries(state);
    }

    /**
     * Called from the script thread; it blocks until the posted operation has finished on the UI
     * thread, so the script continues only after the UI change is done.
     */
    @Override
    public void runUiOperation(final Runnable uiOperation, final BaseView view) {
        // setup a thread-safe mechanism for the scripting thread to wait until
        // the UI op is completed
        needsToWait = true;
        // Raised before the operation is posted, so a UI thread that finishes first has already
        // lowered it when the script thread comes to wait.
        waitingForUiThread = true;
        // Cleared so an exception from an earlier operation is not rethrown for this one.
        caughtUiException = null;
        final BaseActivity baseActivity = view.getActivity();
        baseActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    uiOperation.run();

                    // View refresh logic
                    if (view instanceof FormView) {
                        FormView fv = (FormView) view;
                        fv.getCurrentDataView().relayout();
                    }

                    if (view instanceof FindView) {
                        FindView fv = (FindView) view;
                        fv.getCurrentDataView().relayout();
                    }

                    if (view instanceof ListBuilderView) {
                        ListBuilderView lv = (ListBuilderView) view;
                        lv.notifyDataSetChanged();
                    }

                }  catch (RuntimeException e) {
                    caughtUiException = e;
                }
                finally {
                    // Runs whether or not the operation threw, so the script thread is released in
                    // both cases.
                    signalUiThreadDone();
                    needsToWait = false;
                }
            }
        });

        // If the UI thread has already finished, waiting is skipped; waitForUiThread would also
        // return at once because the flag is already false.
        if (needsToWait) {
            waitForUiThread();
        }
        if (caughtUiException != null) {
            throw caughtUiException;
        }
    }

    /**
     * Loops on the flag so a spurious wakeup does not end the wait early; an interrupt ends it
     * after printing the stack trace.
     */
    private void waitForUiThread() {
        scriptLock.lock();
        try {
            while(waitingForUiThread) {
                scriptCondition.await();
            }
        }
        catch (InterruptedException e) {
            e.printStackTrace();
        }
        finally {
            scriptLock.unlock();
        }
    }

    /**
     * Clears the flag and signals while holding the lock, so the change cannot fall between the
     * waiter's check and its await.
     */
    private void signalUiThreadDone() {
        scriptLock.lock();
        try {
            waitingForUiThread = false;
            scriptCondition.signal();
        }
        finally {
            scriptLock.unlock();
        }
    }

    /**
     * Global scripts skip the busy check, so every script in the collection is queued and they run
     * in order on the single thread.
     */
    @Override
    public void executeScriptsInCollection(ConfigCollection<GlobalScript> scripts) {
        for (GlobalScript script : scripts) {
            runScript(script);
        }
    }

    @Override
    public ScriptStatus getStatus() {
        return status;
    }

    @Override
    public void setStatus(ScriptStatus status) {
        this.status = status;
    }

    /**
     * Global scripts run with no view, control or finish callback.
     */
    private void runScript(Script script) {
        runScript(script, null, null);
    }

    @Override
    public boolean runScript(Script script, BaseView view, Runnable scriptFinishedCallback) {
        return runScript(script, view, null, scriptFinishedCallback);
    }

    /**
     * Returns true once the script is queued and false when it is null or refused; it does not
     * wait for the script to run.
     */
    @Override
    public boolean runScript(final Script script, final BaseView view, final IFormElement control,
            final Runnable scriptFinishedCallback) {
        if (script == null) {
            PyxisLog.d("PyxisScripting", "Null script given to script engine.");
            return false;
        }

        // if we encounter a non-global script, we need to check if another
        // script is running
        // if so, we can't run this script
        if (script.getScriptType() != Script.ScriptType.Global) {
            if (runningTasks != null && runningTasks.size() > 0) {
                // we need to iterate through and clear the finished tasks
                // so that old
                // threads don't block new scripts
                for (int i = runningTasks.size() - 1; i >= 0; i--) {
                    Future<?> task = runningTasks.get(i);
                    if (task.isDone()) {
                        runningTasks.remove(i);
                    } else {
                        String viewName = "";
                        String controlName = "";
                        if (view != null && view.getCurrentViewConfig() != null) {
                            viewName = view.getCurrentViewConfig().getViewName();
                        }
                        if (control != null) {
                            controlName = control.getControlName();
                        }
                        PyxisLog.i("PyxisScripting", String.format(
                                "A scripting task is already executing, ignoring script %s on view %s and control %s.",
                                script.getScriptName(), viewName, controlName));
                        return false;
                    }
                }
            }
        }

        // The future is kept so later non-global submissions can see that this task is still
        // pending.
        runningTasks.add(threadpool.submit(new Runnable() {
            @Override
            public void run() {
                runThreadedScript(script, view, control, scriptFinishedCallback);
            }
        }));

        return true;
    }

    /**
     * Synchronized and run only on the single executor thread, so the view and control bindings in
     * the shared state belong to one script at a time.
     */
    private synchronized void runThreadedScript(Script script, BaseView view, IFormElement control,
            Runnable scriptFinishedCallback) {
        PyxisLib.library().setCurrentView(view);
        FormViewScriptWrapper.registerThisView(state, view, this);
        ControlScriptWrapper.registerThisControl(state, control, view, this);
        // Stays null when no view is given, as for global scripts.
        BaseActivity baseActivity = null;
        boolean exceptionHandled = false;
        if (view != null) {
            baseActivity = view.getActivity();
        }
        // On an IOException or RuntimeException the finish callback is handed to
        // handleScriptException instead of being posted below.
        try {
            runThreadedScript(script, baseActivity);
        } catch (IOException e) {
            handleScriptException(e, script, baseActivity, scriptFinishedCallback);
            exceptionHandled = true;
        }
        catch(RuntimeException e) {
            handleScriptException(e, script, baseActivity, scriptFinishedCallback);
            exceptionHandled = true;
        }

        // The bindings are removed even after a failure, so a later script does not see this view
        // or control.
        ControlScriptWrapper.deregisterThisView(state);
        FormViewScriptWrapper.deregisterThisView(state);
        PyxisLib.library().setCurrentView(null);

        // A failed script's callback is left to handleScriptException, so it is not posted twice;
        // the callback is posted through the view's activity.
        if (scriptFinishedCallback != null && !exceptionHandled) {
            // run it on the UI thread, it might have UI operations run in it
            baseActivity.runOnUiThread(scriptFinishedCallback);
        }
    }

    /**
     * Status is reset first so a failure from an earlier script does not carry over into this one.
     */
    private synchronized void runThreadedScript(Script script, BaseActivity baseActivity) throws IOException {
        status = ScriptStatus.Success;
        if (script == null) {
            PyxisLog.d("PyxisScripting", "Null script given to script engine.");
            return;
        }

        // The script supplies compiled bytecode, which is loaded as a closure over the shared
        // global environment and called with no arguments.
        InputStream stream = script.getByteCodeStream();
        LuaClosure luaClosure = LuaPrototype.loadByteCode(stream, state.getEnvironment());
        state.call(luaClosure, null);

        PyxisLog.d("PyxisScripting", "Successfully executed script: " + script.getScriptName());

    }

    /**
     * SaveCancelled is kept rather than turned into Failure. With an activity and a configured log
     * level of 3 or below, a dialog shows the exception message and the callback runs when it is
     * answered; at higher levels the callback runs at once on the script thread. Without an
     * activity the callback is not run.
     */
    private void handleScriptException(final Exception e, Script script, BaseActivity baseActivity, final Runnable runAfterDialog) {
        PyxisLog.e("PyxisScripting", "could not complete script: " + script.getScriptName(), e);
        if (status != ScriptStatus.SaveCancelled) {
            status = ScriptStatus.Failure;
        }
        if (baseActivity != null) {
            if (PyxisLog.CONFIGURED_LOG_LEVEL <= 3) {
                baseActivity.showInfoDialog("Script failed: " + script.getScriptName(), e.getMessage(),
                        new PyxDialog.ResultListener() {

                            @Override
                            public void onResult(DialogInterface dialog, int which) {
                                if (runAfterDialog != null) {
                                    runAfterDialog.run();
                                }
                            }
                        });
            }
            else if (runAfterDialog != null) {
                runAfterDialog.run();
            }
        }
    }

}
