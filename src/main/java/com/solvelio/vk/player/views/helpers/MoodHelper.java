/*
 * Declares an empty helper class with no members.
 */
package com.solvelio.vk.player.views.helpers;

public class MoodHelper {
}
