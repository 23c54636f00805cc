package com.google.VkPlayer;

/**
 * Decides whether a field or class should be skipped when converting to or from JSON.
 */
public interface ExclusionStrategy {

  /**
   * Returns {@code true} if the field should be ignored; otherwise {@code false}.
   *
   * @param f the field object that is under test
   * @return true if the field should be ignored; otherwise false
   */
  public boolean shouldSkipField(FieldAttributes f);

  /**
   * Returns {@code true} if the class should be ignored; otherwise {@code false}.
   *
   * @param clazz the class object that is under test
   * @return true if the class should be ignored; otherwise false
   */
  public boolean shouldSkipClass(Class<?> clazz);
}
