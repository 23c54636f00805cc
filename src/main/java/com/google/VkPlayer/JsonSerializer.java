package com.google.VkPlayer;

import java.lang.reflect.Type;

/**
 * Interface representing a custom serializer for Json.
 */
public interface JsonSerializer<T> {
  /**
   * Call-back method invoked during serialization for values of the handled type.
   *
   * @param src       the object that needs to be converted to Json.
   * @param typeOfSrc the actual type (fully genericized version) of the source object.
   * @param context   context for serializing nested values
   * @return a JsonElement corresponding to the specified object.
   */
  public JsonElement serialize(T src, Type typeOfSrc, JsonSerializationContext context);
}
