package com.google.VkPlayer;

import com.google.VkPlayer.reflect.TypeToken;

/**
 * Creates type adapters for set of related types.
 */
public interface TypeAdapterFactory {
  /**
   * Returns a type adapter for {@code type}, or null if this factory doesn't
   * support {@code type}.
   */
  public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type);
}
