package com.google.VkPlayer;

import java.lang.reflect.Field;

/**
 * Defines the expected translation between a field name and its JSON representation.
 */
public interface FieldNamingStrategy {

  /**
   * Translates the field name into its JSON field name representation.
   *
   * @param f the field object that we are translating
   * @return the translated field name.
   */
  public String translateName(Field f);
}
