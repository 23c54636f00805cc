/*
 * Hands a new playlist and start position to AudioService, directly when the service instance
 * exists and through intent extras otherwise.
 */
package com.solvelio.vk.player.core.util;

import android.content.Context;
import android.content.Intent;

import com.solvelio.vk.player.service.AudioService;

import java.io.Serializable;

/**
 *	@category utility class for service processes
 */

public class ServiceUtil {
	public static void changePlayList(Context ctx, Object newList, int position) {
		AudioService service = AudioService.getAudioPlayerService();
		// Player is not set if user not opened/starter app
		if (service == null) {
			// startService is asynchronous, so the re-read below may still be null; in that case
			// the list travels in the intent and must be Serializable.
			ctx.startService(new Intent(
					"com.solvelio.vk.player.intent.action.DO_NOTHING").setPackage(ctx.getPackageName()));
			service = AudioService.getAudioPlayerService();
		}
		if (service == null)
			ctx.startService(new Intent(
					"com.solvelio.vk.player.intent.action.CHANGE_PLAYLIST").setPackage(ctx.getPackageName()).putExtra(
					"playlist", (Serializable) newList).putExtra(
					"position", position));
		else {
			service.setNewPlayList(newList);
			ctx.startService(new Intent(
					"com.solvelio.vk.player.intent.action.CHANGE_PLAYLIST").setPackage(ctx.getPackageName()).putExtra(
					"position", position));
		}
	}
}
