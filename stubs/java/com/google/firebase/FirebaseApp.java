/*
 * Stand-in for Firebase, whose served packages run only inside an Android build (they need the R
 * classes that it makes). Events go to the Android log under the tag "FirebaseAnalytics".
 */
package com.google.firebase;

import android.content.Context;
import android.util.Log;

public class FirebaseApp
{
	public static FirebaseApp initializeApp(Context context)
	{
		Log.i("FirebaseApp", "initializeApp " + context.getPackageName());
		return new FirebaseApp();
	}
}
