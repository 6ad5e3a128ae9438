/*
 * Exposes a Lua scripting API: it registers converters between several app enums and Lua numbers,
 * publishes name-to-value tables as Lua globals, and offers global functions for modal dialogs,
 * app and device info, server logging, cancelling a save, OS version checks and string encryption.
 * The dialog functions run on the script's thread, post the dialog to the UI thread, then block on
 * a lock and condition until the shared dialog listener records the choice and signals. One lazily
 * created instance holds the dialog state, the current view and a cipher helper built from the
 * device ID. exposeEnumerations converts maps whose values are enums through the manager, so the
 * converters from installEnumConverters are expected to be installed first.
 */
package com.torbera.NY511.scripting;

import android.content.DialogInterface;
import android.os.Build;

import com.torbera.NY511.common.Device;
import com.torbera.NY511.common.User;
import com.torbera.NY511.communications.EmptyCommunicable;
import com.torbera.NY511.config.BaseConfig;
import com.torbera.NY511.constant.Enums.EMenuCommand;
import com.torbera.NY511.constant.Enums.EScreenType;
import com.torbera.NY511.constant.Enums.ETransitionStyle;
import com.torbera.NY511.controller.AppController;
import com.torbera.NY511.data.DataServer;
import com.torbera.NY511.ui.PyxDialog;
import com.torbera.NY511.ui.activity.BaseActivity;
import com.torbera.NY511.ui.activity.R;
import com.torbera.NY511.ui.views.BaseView;
import com.torbera.NY511.util.PyxisLog;
import com.torbera.NY511.util.Utilities;
import com.torbera.NY511.util.mpCrypto;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import javax.crypto.CipherOutputStream;

import se.krka.kahlua.converter.JavaToLuaConverter;
import se.krka.kahlua.converter.LuaConversionError;
import se.krka.kahlua.converter.LuaConverterManager;
import se.krka.kahlua.converter.LuaToJavaConverter;
import se.krka.kahlua.integration.annotations.LuaClass;
import se.krka.kahlua.integration.annotations.LuaMethod;
import se.krka.kahlua.vm.LuaState;

@LuaClass
public class PyxisLib {
	
	/**
	 * Names of the Lua global tables that exposeEnumerations sets in the state's environment.
	 */
	private final static String DialogTable = "dialog";
	private final static String SizemodeTable = "sizemode";
	private final static String TransitionTable = "transition";
	private final static String ActionTable = "action";
	private final static String ViewtypeTable = "viewtype";
	
	/**
	 * Shared instance, created on the first call to library().
	 */
	private static PyxisLib library;
	
	/**
	 * Name-to-value maps, rebuilt from scratch each time exposeEnumerations runs.
	 */
	private static HashMap<String, Enum<DialogResult>> dialog;
	private static HashMap<String, Integer> sizemode;
	private static HashMap<String, Enum<ETransitionStyle>> transition;
	private static HashMap<String, Enum<EMenuCommand>> action;
	private static HashMap<String, Enum<EScreenType>> viewtype;
	
	/**
	 * Returns the shared instance; the first call runs the constructor, which reads the device ID,
	 * so Device must already be usable.
	 */
	public static PyxisLib library() {
		if (library == null) {
			library = new PyxisLib();
		}
		return library;
	}
	
	/**
	 * Install Lua converters for the various enumeration types used by the library prior to exposing the scripting API
	 * @param manager The manager to be used for registering the converters
	 */
	public static void installEnumConverters(LuaConverterManager manager) {
		// ETransitionStyle Converter
		manager.addJavaConverter(new JavaToLuaConverter<ETransitionStyle>() {
			@Override
			public Class<ETransitionStyle> getJavaType() {
				return ETransitionStyle.class;
			}

			@Override
			public Object fromJavaToLua(ETransitionStyle arg0)
					throws LuaConversionError {
				// Transition styles reach Lua as their ordinal, boxed as Double because Lua
				// numbers are doubles; the third declared constant becomes 2.0.
				return new Double(arg0.ordinal());
			}
		});
		manager.addLuaConverter(new LuaToJavaConverter<Double, ETransitionStyle>() {
			@Override
			public Class<ETransitionStyle> getJavaType() {
				return ETransitionStyle.class;
			}

			@Override
			public Class<Double> getLuaType() {
				return Double.class;
			}

			@Override
			public ETransitionStyle fromLuaToJava(Double arg0)
					throws LuaConversionError {
				// intValue truncates, so 2.7 from a script is treated as 2; an
				// IllegalArgumentException from convert is rethrown as LuaConversionError so the
				// failure surfaces as a conversion error.
				try {
					return ETransitionStyle.convert(arg0.intValue());
				} catch (IllegalArgumentException ex) {
					throw new LuaConversionError(ex.getMessage());
				}
			}
		});
		
		// EMenuCommand Converter
		manager.addJavaConverter(new JavaToLuaConverter<EMenuCommand>() {
			@Override
			public Class<EMenuCommand> getJavaType() {
				return EMenuCommand.class;
			}

			@Override
			public Object fromJavaToLua(EMenuCommand arg0)
					throws LuaConversionError {
				// Menu commands are sent by their ID, not their ordinal, so the numbers scripts
				// see follow getID.
				return new Double(arg0.getID());
			}
		});
		manager.addLuaConverter(new LuaToJavaConverter<Double, EMenuCommand>() {
			@Override
			public Class<EMenuCommand> getJavaType() {
				return EMenuCommand.class;
			}

			@Override
			public Class<Double> getLuaType() {
				return Double.class;
			}

			@Override
			public EMenuCommand fromLuaToJava(Double arg0)
					throws LuaConversionError {
				try {
					return EMenuCommand.convert(arg0.intValue());
				} catch (IllegalArgumentException ex) {
					throw new LuaConversionError(ex.getMessage());
				}
			}
		});
		
		//  DialogResult Converter
		manager.addJavaConverter(new JavaToLuaConverter<DialogResult>() {
			@Override
			public Class<DialogResult> getJavaType() {
				return DialogResult.class;
			}

			@Override
			public Object fromJavaToLua(DialogResult arg0)
					throws LuaConversionError {
				// DialogResult reaches Lua as its result code (0, 1 or 2); no Lua-to-Java
				// converter is registered for it, so scripts only receive these values.
				return new Double(arg0.getResultCode());
			}
		});
		
		// EScreenType Converter
		manager.addJavaConverter(new JavaToLuaConverter<EScreenType>() {
			@Override
			public Class<EScreenType> getJavaType() {
				return EScreenType.class;
			}

			@Override
			public Object fromJavaToLua(EScreenType arg0)
					throws LuaConversionError {
				// Screen types also go by ID, and EScreenType.convert maps the number back.
				return new Double(arg0.getID());
			}
		});
		manager.addLuaConverter(new LuaToJavaConverter<Double, EScreenType>() {
			@Override
			public Class<EScreenType> getJavaType() {
				return EScreenType.class;
			}

			@Override
			public Class<Double> getLuaType() {
				return Double.class;
			}

			@Override
			public EScreenType fromLuaToJava(Double arg0)
					throws LuaConversionError {
				try {
					return EScreenType.convert(arg0.intValue());
				} catch (IllegalArgumentException ex) {
					throw new LuaConversionError(ex.getMessage());
				}
			}
		});
	}
	
	/**
	 * Load up the various maps of enumerations and expose them to the lua environment
	 * @param state The lua state whose environment receives the tables
	 * @param manager The manager to use for converting java objects to lua tables
	 */
	public static void exposeEnumerations(LuaState state, LuaConverterManager manager) {
		// Initialize the map for all the dialog enumerations
		dialog = new HashMap<String, Enum<DialogResult>>();
		// These become 0, 1 and 2 in Lua, the same codes ask and askCancel return.
		dialog.put("yes", DialogResult.Yes);
		dialog.put("no", DialogResult.No);
		dialog.put("cancel", DialogResult.Cancel);
		
		// Initialize the map for all the view type enumerations
		viewtype = new HashMap<String, Enum<EScreenType>>();
		viewtype.put("Form", EScreenType.FORM);
		viewtype.put("List", EScreenType.LIST);
		viewtype.put("None", EScreenType.NONE);
		
		// Initialize the map for all the SizeMode values
		sizemode = new HashMap<String, Integer>();
		// Plain integers, so no custom converter is involved for this table.
		sizemode.put("none", 0);
		sizemode.put("percent", 1);
		sizemode.put("absolute", 2);
		
		// Initialize the map for all of the transition styles
		transition = new HashMap<String, Enum<ETransitionStyle>>();
		// Keys are the names scripts use, e.g. transition.pushLeft, which turns into the ordinal
		// of PUSH_LEFT through the converter above.
		transition.put("default", ETransitionStyle.DEFAULT);
		transition.put("none", ETransitionStyle.NOTHING);
		transition.put("coverFromLeft", ETransitionStyle.COVER_FROM_LEFT);
		transition.put("coverFromRight", ETransitionStyle.COVER_FROM_RIGHT);
		transition.put("coverFromTop", ETransitionStyle.COVER_FROM_TOP);
		transition.put("coverFromBottom", ETransitionStyle.COVER_FROM_BOTTOM);
		transition.put("revealFromLeft", ETransitionStyle.REVEAL_FROM_LEFT);
		transition.put("revealFromRight", ETransitionStyle.REVEAL_FROM_RIGHT);
		transition.put("revealFromTop", ETransitionStyle.REVEAL_FROM_TOP);
		transition.put("revealFromBottom", ETransitionStyle.REVEAL_FROM_BOTTOM);
		transition.put("pushLeft", ETransitionStyle.PUSH_LEFT);
		transition.put("pushRight", ETransitionStyle.PUSH_RIGHT);
		transition.put("pushUp", ETransitionStyle.PUSH_UP);
		transition.put("pushDown", ETransitionStyle.PUSH_DOWN);
		transition.put("flipFromLeft", ETransitionStyle.FLIP_LEFT);
		transition.put("flipFromRight", ETransitionStyle.FLIP_RIGHT);
		transition.put("curlUp", ETransitionStyle.CURL_UP);
		transition.put("curlDown", ETransitionStyle.CURL_DOWN);
		transition.put("crossFade", ETransitionStyle.CROSS_FADE);
		transition.put("centerZoomIn", ETransitionStyle.ZOOM_IN);
		transition.put("centerZoomOut", ETransitionStyle.ZOOM_OUT);
		transition.put("doubleFlipFromLeft", ETransitionStyle.DOUBLE_FLIP_LEFT_TO_RIGHT);
		transition.put("doubleFlipFromRight", ETransitionStyle.DOUBLE_FLIP_RIGHT_TO_LEFT);
		
		// Initialize the map for all of the user actions
		action  = new HashMap<String, Enum<EMenuCommand>>();
		// Each entry reaches Lua as the command's ID.
		action.put("none", EMenuCommand.COMMAND_NONE);
		action.put("navigation", EMenuCommand.COMMAND_NAVIGATION);
		action.put("browse", EMenuCommand.COMMAND_BROWSE);
		action.put("cancel", EMenuCommand.COMMAND_CANCEL);
		action.put("nativeBrowse", EMenuCommand.COMMAND_OUT_OF_APP_BROWSE);
		action.put("dial", EMenuCommand.COMMAND_DIAL);
		action.put("email", EMenuCommand.COMMAND_EMAIL);
		action.put("map", EMenuCommand.COMMAND_MAP);
		action.put("sms", EMenuCommand.COMMAND_SMS);
		action.put("mms", EMenuCommand.COMMAND_MMS);
		action.put("pin", EMenuCommand.COMMAND_PIN);
		action.put("next", EMenuCommand.COMMAND_NEXT);
		action.put("previous", EMenuCommand.COMMAND_PREVIOUS);
		action.put("refresh", EMenuCommand.COMMAND_REFRESH_SCREEN);
		action.put("save", EMenuCommand.COMMAND_SAVE);
		action.put("about", EMenuCommand.COMMAND_ABOUT);
		action.put("graphicalMenu", EMenuCommand.COMMAND_GRAPHICAL_MENU);
		action.put("openApplication", EMenuCommand.COMMAND_INVOKE);
		action.put("saveAndDial", EMenuCommand.COMMAND_SAVE_AND_DIAL);
		action.put("myLocation", EMenuCommand.COMMAND_MY_LOCATION);
		action.put("exit", EMenuCommand.COMMAND_EXIT);
		action.put("displayMenu", EMenuCommand.COMMAND_DISPLAY_MENU);
		action.put("contentAuthLogout", EMenuCommand.COMMAND_CONTENT_AUTH_LOGOUT);
		
		// Each map is converted into a Lua table and stored with rawset, which bypasses any
		// metamethods on the environment; tables set before a failing conversion stay in place.
		try {
			Object convertedObject = manager.fromJavaToLua(dialog);
			state.getEnvironment().rawset(DialogTable, convertedObject);
			
			convertedObject = manager.fromJavaToLua(sizemode);
			state.getEnvironment().rawset(SizemodeTable, convertedObject);
			
			convertedObject = manager.fromJavaToLua(transition);
			state.getEnvironment().rawset(TransitionTable,  convertedObject);
			
			convertedObject = manager.fromJavaToLua(action);
			state.getEnvironment().rawset(ActionTable, convertedObject);
			
			convertedObject = manager.fromJavaToLua(viewtype);
			state.getEnvironment().rawset(ViewtypeTable, convertedObject);
		} catch (LuaConversionError e) {
			PyxisLog.e("PyxisScripting", "Could not convert an enumeration map into a lua table", e);
			// The error is logged, then rethrown unchecked, so setup stops instead of continuing
			// with missing tables.
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Records which dialog is showing, so the listener knows how to map the pressed button.
	 */
	public static enum DialogType {
		Inform,
		Ask,
		AskCancel
	}
	/**
	 * Result codes are what scripts receive; they match the values in the dialog table.
	 */
	private static enum DialogResult {
		Yes(0),
		No(1),
		Cancel(2);
		
		private int resultCode;
		DialogResult(int code) {
			resultCode = code;
		}
		
		public int getResultCode() {
			return resultCode;
		}
	}
	
	/**
	 * Lets the script thread sleep until the UI thread's listener reports that the dialog closed.
	 */
	private final ReentrantLock dialogLock;
	private final Condition dialogCondition;
	
	/**
	 * Wait predicate for waitForDialogDismissal, cleared only by the listener.
	 */
	private boolean dialogVisible;
	/**
	 * Starts as No and is left unchanged by Inform dialogs, so after an inform it still holds the
	 * previous choice.
	 */
	private DialogResult lastDialogResult;
	private DialogType lastVisibleDialog;
	private BaseView currentView;
	
	/**
	 * Built from the device ID and used by both encrypt and decrypt.
	 */
	private mpCrypto crypto;
	
	private PyxisLib() {
		dialogLock = new ReentrantLock();
		dialogCondition = dialogLock.newCondition();
		dialogVisible = false;
		lastDialogResult = DialogResult.No;
		lastVisibleDialog = DialogType.Inform;
		crypto = new mpCrypto(Device.getInstance().getDeviceId());
	}
	
	/**
	 * The dialog functions do nothing and return 0 while no view is set.
	 */
	public void setCurrentView(BaseView v) {
		currentView = v;
	}
	
	/**
	 * For Ask, the positive button gives Yes and any other gives No; for AskCancel, positive gives
	 * Yes, negative gives Cancel and anything else, such as neutral, gives No. The result is
	 * written before the flag is cleared under the lock and the waiting thread is signalled.
	 */
	private PyxDialog.ResultListener dialogFinishedListener = new PyxDialog.ResultListener() {
		@Override
		public void onResult(DialogInterface dialog, int which) {
			if (lastVisibleDialog == DialogType.Ask) {
				lastDialogResult = which == DialogInterface.BUTTON_POSITIVE ? DialogResult.Yes : DialogResult.No;
			} else if (lastVisibleDialog == DialogType.AskCancel) {
				if (which == DialogInterface.BUTTON_POSITIVE) {
					lastDialogResult = DialogResult.Yes;
				} else if (which == DialogInterface.BUTTON_NEGATIVE) {
					lastDialogResult = DialogResult.Cancel;
				} else {
					lastDialogResult = DialogResult.No;
				}
			}
			try {
				dialogLock.lock();
				dialogVisible = false;
				dialogCondition.signal();
			} finally {
				dialogLock.unlock();
			}
		}
	};
	
	/**
	 * The while loop re-checks the flag so a spurious wakeup does not end the wait; if the thread
	 * is interrupted, the stack trace is printed and the method returns with lastDialogResult as
	 * it stands.
	 */
	private void waitForDialogDismissal() {
		dialogVisible = true;
		try {
			dialogLock.lock();
			while (dialogVisible) {
				dialogCondition.await();
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		} finally {
			dialogLock.unlock();
		}
	}
	
	/**
	 * Blocks the caller until the dialog closes; calling it on the UI thread would wait forever,
	 * because the posted runnable that shows the dialog could never run.
	 */
	@LuaMethod(global=true)
	public void inform(final String msg) {
		if (currentView != null) {
			final BaseActivity activity = currentView.getActivity();
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Set on the UI thread just before showing, so the listener sees the type of
					// the dialog it belongs to.
					lastVisibleDialog = DialogType.Inform;
					activity.showInfoDialog("", msg, dialogFinishedListener);
				}
			});

			waitForDialogDismissal();
		}
	}
	
	@LuaMethod(global=true)
	public int ask(final String msg) {
		if (currentView != null) {
			final BaseActivity activity = currentView.getActivity();
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					lastVisibleDialog = DialogType.Ask;
					activity.showYesNoDialog("", msg, dialogFinishedListener);
				}
			});

			waitForDialogDismissal();
			// Read after the wait returns, when the listener has stored the choice: 0 for Yes, 1
			// for No.
			return lastDialogResult.getResultCode();
		} else {
			// 0 is also the code for Yes, so a missing view looks like a Yes answer.
			return 0;
		}
	}
	
	@LuaMethod(global=true)
	public int askCancel(final String msg) {
		if (currentView != null) {
			final BaseActivity activity = currentView.getActivity();
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					lastVisibleDialog = DialogType.AskCancel;
					activity.showYesNoCancelDialog("", msg, dialogFinishedListener);
				}
			});
			// Blocks as in ask, and the result can be 0, 1 or 2.
			waitForDialogDismissal();
			return lastDialogResult.getResultCode();
		} else {
			return 0;
		}
	}
	
	@LuaMethod(global=true)
	public String getAppID() {
		return BaseConfig.getAppID();
	}
	
	@LuaMethod(global=true)
	public String getUserID() {
		return User.Current().getUserID();
	}
	
	@LuaMethod(global=true)
	public String getDeviceID() {
		return Device.getInstance().getDeviceId();
	}
	
	@LuaMethod(global=true)
	public String getAppName() {
		return AppController.getString(R.string.app_name);
	}
	
	@LuaMethod(global=true)
	public String getLocale() {
		return BaseConfig.getLocaleString();
	}

	@LuaMethod(global=true)
	public String getPlatform() {
		return BaseConfig.getPlatform();
	}
	
	@LuaMethod(global=true)
	public String getOSVersion() {
		// The SDK API level as a decimal string, such as "30".
		return Integer.toString(Build.VERSION.SDK_INT);
	}
	
	@LuaMethod(global=true)
	public String getDeviceType() {
		return Build.MODEL;
	}
	
	@LuaMethod(global=true)
	public void logMessage(String msg) {
		// Sends the message to the server with an EmptyCommunicable as the callback object, and
		// does not wait for a reply.
		DataServer.Instance().logToServer(msg, new EmptyCommunicable());
	}
	
	@LuaMethod(global=true)
	public void cancelSave() {
		// Sets the script engine's status to SaveCancelled.
		LuaScriptEngine.getInstance().setStatus(IScriptEngine.ScriptStatus.SaveCancelled);
	}
	
	@LuaMethod(global=true)
	public boolean isCurrentOSVersionGreaterThan(final String version) {
		boolean isCurrentVersionGreaterThan = false;
		try {
			// The argument must be an integer API level: on API 30, "29" gives true, "30" gives
			// false because the test is strict, and "4.0" fails to parse, is logged, and gives
			// false.
			int intComparison = Integer.parseInt(version);
			isCurrentVersionGreaterThan = intComparison < Build.VERSION.SDK_INT ? true : false;
		} catch (Exception e) {
			PyxisLog.e("PyxisScripting", "Failed to parse version string: \"" + version + "\" as an Int, exception thrown: " + e.getMessage());
		}
		
		return isCurrentVersionGreaterThan;
	}
	
	@LuaMethod(global = true)
	public String encrypt(final String toEncrypt) {
		String result = null;
		// getBytes uses the platform default charset, as does the String constructor in decrypt,
		// so strings round-trip on the same device.
		byte[] inbytes = toEncrypt.getBytes();
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// close() finishes the cipher and writes its final block, so it must run before
		// toByteArray; the ciphertext is returned as Base64.
		CipherOutputStream stream = new CipherOutputStream(baos, crypto.getEncryptor());
		try {
			stream.write(inbytes);
			stream.flush();
			stream.close();
			result = Utilities.toBase64String(baos.toByteArray());
		} catch (IOException e) {
			PyxisLog.e("PyxisScripting", "Error encrypting given string", e);
		}
		// Null when writing to the cipher stream throws IOException.
		return result;
	}
	
	@LuaMethod(global = true)
	public String decrypt(final String toDecrypt) {
		String result = null;
		// The input must be Base64 produced by encrypt; it is decoded and then streamed through
		// the decryptor.
		byte[] inbytes = Utilities.fromBase64String(toDecrypt);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		CipherOutputStream stream = new CipherOutputStream(baos, crypto.getDecryptor());
		try {
			stream.write(inbytes);
			stream.flush();
			stream.close();
			// Bytes are decoded only after close() has flushed the last block; on IOException the
			// method returns null.
			result = new String(baos.toByteArray());
		} catch (IOException e) {
			PyxisLog.e("PyxisScripting", "Error decrypting given string", e);
		}
		return result;
	}
}
