/*
 * Stand-in for Firebase, whose served packages run only inside an Android build (they need the R
 * classes that it makes). Events go to the Android log under the tag "FirebaseAnalytics".
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.TreeSet;

public class FirebaseAnalytics
{
	public static FirebaseAnalytics getInstance(Context context)
	{
		return new FirebaseAnalytics();
	}

	public void logEvent(String name, Bundle params)
	{
		StringBuilder event = new StringBuilder(name);
		if (params != null)
		{
			for (String key : new TreeSet<>(params.keySet()))
				event.append(' ').append(key).append('=').append(params.get(key));
		}
		Log.i("FirebaseAnalytics", event.toString());
	}
}
