/*
 * Declares one no-argument callback, onUpdate, with no return value.
 */
package com.solvelio.vk.player.service;

public interface CachedObserver {
	public void onUpdate();
}
