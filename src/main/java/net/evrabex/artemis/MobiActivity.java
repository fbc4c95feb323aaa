package net.evrabex.artemis;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import net.evrabex.artemis.billing.MobiGooglePlayBilling;

/**
 * The game's activity. Loading the class loads the engine's native library, which implements its
 * native methods and MobiMaxAdsMgr's.
 */
public class MobiActivity extends Activity
{
	static
	{
		System.loadLibrary("artemis");
	}

	private static MobiActivity m_Instance = null;

	public MobiGooglePlayBilling m_GooglePlayBilling = null;

	public static MobiActivity getInstance()
	{
		return m_Instance;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		m_Instance = this;
		MobiApplication.getInstance().AttachMobiActivity(this);
		m_GooglePlayBilling = new MobiGooglePlayBilling(this);
	}

	/**
	 * No crash reporter is linked, so the message goes to the Android log.
	 */
	public static void LogMessageToCrashReporter(String message)
	{
		Log.i("MobiCrashReporter", message);
	}

	public static String getDeviceModel()
	{
		return Build.MODEL;
	}

	public void CallNativeOnStop()
	{
		nativeOnStop();
	}

	/**
	 * The game's subclass returns its Google Play IAB public key. The base has none.
	 */
	public String getIabPublicKey()
	{
		return null;
	}

	private native void nativeOnStop();
}
