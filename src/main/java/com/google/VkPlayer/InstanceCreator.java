package com.google.VkPlayer;

import java.lang.reflect.Type;

/**
 * Interface for creating instances of a type. This is useful for creating instances for classes that do not have a no-args constructor.
 *
 * @param <T> the type of the instance that will be created
 */
public interface InstanceCreator<T> {
  /**
   * Returns a new instance for the given type, which may be a parameterized type.
   */
  public T createInstance(Type type);
}
