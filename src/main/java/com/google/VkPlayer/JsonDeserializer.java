package com.google.VkPlayer;

import java.lang.reflect.Type;

/**
 * Interface representing a custom deserializer for Json.
 */
public interface JsonDeserializer<T> {

  /**
   * Call-back method invoked during deserialization for elements of the handled type.
   *
   * @param json    The Json data being deserialized
   * @param typeOfT The type of the Object to deserialize to
   * @param context context for deserializing nested elements
   * @return a deserialized object of the  same  type  as typeOfT
   * @throws JsonParseException if json is not in the  expected format of typeOfT
   */
  public T deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException;
}
