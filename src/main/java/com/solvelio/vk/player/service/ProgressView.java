/*
 * Declares a pair of no-argument callbacks marking a download's start and finish.
 */
package com.solvelio.vk.player.service;

public interface ProgressView {

	public void startDownloading();

	public void finishDownloading();

}
