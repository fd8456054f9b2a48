/*
 * Registers the app's default shared preferences file for Android backup under the key prefs. The
 * file name is the package name plus _preferences, which is how PreferenceManager names its
 * default file; if the package lookup fails, user_preferences is used instead.
 */
package com.talvivik.buzzoff;

import android.app.backup.BackupAgentHelper;
import android.app.backup.SharedPreferencesBackupHelper;
import android.content.pm.PackageManager;
import android.util.Log;

public class BackupAgent extends BackupAgentHelper
{
	@Override
	public void onCreate()
	{
		String shared_preferences_name = "user_preferences";
		try
		{
			shared_preferences_name =
					getPackageManager().getPackageInfo(getApplicationContext().getPackageName(),
							0).packageName + "_preferences";
		}
		catch(PackageManager.NameNotFoundException e)
		{
			Log.e("buzzoff", "Problem creating a backup: " + e);
		}

		SharedPreferencesBackupHelper helper =
				new SharedPreferencesBackupHelper(this, shared_preferences_name);
		addHelper("prefs", helper);
	}
}
