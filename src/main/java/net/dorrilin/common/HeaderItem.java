package net.dorrilin.common;

import android.support.annotation.NonNull;

/**
 * Either a header or an item of a list; which one is told by {@link #isHeader()} and {@link #isItem()}.
 */
public interface HeaderItem<T> {
  /**
   * Annotated non-null, so callers read it without a null check.
   */
  @NonNull
  CharSequence getHeader();

  T getItem();

  boolean isHeader();

  boolean isItem();
}
