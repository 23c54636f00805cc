/*
 * Callback that receives a request's body or error text along with the method name given to
 * Runner.
 */
package com.solvelio.vk.player.api;

public interface RequestCompleteListener {
    public void onComplete(String resp, Object method);
}
