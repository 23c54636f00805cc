/*
 * Deletes the contents of a directory tree and keeps two values in private SharedPreferences: a
 * string saved and read back under key "src", and an int under key "ip", each in its own
 * preferences file.
 */
package com.solvelio.vk.player.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.File;

public class CacheUtils
{
	private static final String KEY = "m-src";
	private static final String KEY_IP = "m_ip";

	/**
	 * Returns how many files and subdirectories were deleted, while dir itself is kept. A null,
	 * missing or non-directory argument returns 0.
	 */
	public static int clearCacheFolder(final File dir)
	{
		int deletedFiles = 0;

		if (dir != null && dir.isDirectory())
		{
			try
			{
				for (File child : dir.listFiles())
				{
					// Emptying a subdirectory first lets the delete below succeed, since
					// File.delete fails on a non-empty directory.
					if (child.isDirectory())
					{
						deletedFiles += clearCacheFolder(child);
					}
					if (child.delete())
					{
						deletedFiles++;
					}
				}
			} catch (Exception e)
			{
				Log.e("", String.format("Failed to clean the cache, error %s", e.getMessage()));
			}
		}
		Log.i("Deleted files", Integer.toString(deletedFiles));
		return deletedFiles;
	}

	public static void saveSrc(Context pContext,String pSrc)
	{
		SharedPreferences pSharedSrc = pContext.getSharedPreferences(KEY,Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pSharedSrc.edit();
		editor.putString("src", pSrc);
		editor.commit();
	}

	public static String restoreSrc(Context pContext)
	{
		SharedPreferences pSharedSrc = pContext.getSharedPreferences(KEY,Context.MODE_PRIVATE);
		// Returns null until saveSrc has run; restoreIp likewise returns 0 until saveIp has run.
		return pSharedSrc.getString("src", null);
	}

	public static void saveIp(Context pContext,int pIp){
		SharedPreferences pSharedIp = pContext.getSharedPreferences(KEY_IP,Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pSharedIp.edit();
		editor.putInt("ip", pIp);
		editor.commit();
	}

	public static int restoreIp(Context pContext){
		SharedPreferences pSharedIp = pContext.getSharedPreferences(KEY_IP,Context.MODE_PRIVATE);
		return pSharedIp.getInt("ip",0);
	}
}
