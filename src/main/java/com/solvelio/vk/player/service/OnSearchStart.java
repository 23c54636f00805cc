/*
 * Declares one callback that receives a search query as a CharSequence.
 */
package com.solvelio.vk.player.service;

public interface OnSearchStart {

    public void onSearch(CharSequence pQuery);

}
