package com.google.VkPlayer;

import java.lang.reflect.Type;

/**
 * Context for deserialization that is passed to a custom deserializer during invocation of its {@link JsonDeserializer#deserialize(JsonElement, java.lang.reflect.Type,
 * JsonDeserializationContext)} method.
 */
public interface JsonDeserializationContext {

  /**
   * Invokes deserialization on the specified object.
   *
   * @param <T>      type of the desired object
   * @param json     the parsed {@link JsonElement} tree that needs to be deserialized
   * @param typeOfT  The type of the Object to be returned
   * @return an object of type T from the json.
   * @throws JsonParseException if the parsed {@code json} is malformed
   */
  public <T> T deserialize(JsonElement json, Type typeOfT) throws JsonParseException;
}
