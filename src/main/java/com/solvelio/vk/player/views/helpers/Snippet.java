/*
 * Declares a class whose main method does nothing.
 */
package com.solvelio.vk.player.views.helpers;

public class Snippet {
    public static void main(String[] args) {
    }
}
