package com.google.VkPlayer;

import java.lang.reflect.Type;

/**
 * Context for serialization that is passed to a custom serializer during invocation of its {@link JsonSerializer#serialize(Object, java.lang.reflect.Type,
 * JsonSerializationContext)} method.
 */
public interface JsonSerializationContext {
  /**
   * Invokes serialization on the specified object passing the specific type information.
   *
   * @param src the object that needs to be converted to Json.
   * @param typeOfSrc the actual type (fully genericized version) of the source object.
   * @return a JsonElement corresponding to the specified object.
   */
  public JsonElement serialize(Object src, Type typeOfSrc);

  /**
   * Invokes serialization on the specified object.
   *
   * @param src the object that needs to be converted to Json.
   * @return a JsonElement corresponding to the specified object.
   */
  public JsonElement serialize(Object src);
}
