package net.dorrilin.common.util;

import android.support.annotation.Nullable;

/**
 * A function from {@code F} to {@code T}.
 */
public interface Function<F, T> {

  /**
   * Returns the result of applying this function to {@code input}.
   */
  @Nullable
  T apply(@Nullable F input);

  /**
   * Indicates whether an object equals this function.
   */
  @Override
  boolean equals(@Nullable Object object);
}
