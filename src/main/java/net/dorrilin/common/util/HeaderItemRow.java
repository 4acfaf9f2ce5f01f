package net.dorrilin.common.util;

import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import net.dorrilin.common.HeaderItem;
import net.dorrilin.common.PLUtil;

/**
 * An entry in a simple list of headers and items; instead of having the
 * two lists separate or interleaved into some other collection format,
 * this class encapsulates either a header or an item, and its type can
 * be ascertained.  Note that this means the two cannot be the same.
 */
public class HeaderItemRow<T> extends RecyclerViewRow<HeaderItemRow.RowType> implements HeaderItem<T> {
  public enum RowType {
    HEADER,
    ITEM
  }

  /**
   * Rows are created only through headerRow and itemRow, so a HEADER row always holds a
   * CharSequence.
   */
  private HeaderItemRow(@NonNull RowType rowType, @NonNull Object data) {
    super(rowType, data);
  }

  @NonNull
  public CharSequence getHeader() {
    return (CharSequence) data;
  }

  public T getItem() {
    // This cast is unchecked; call getItem only when isItem() is true, because a header row
    // returns its CharSequence cast to T.
    return (T) data;
  }

  public boolean isHeader() {
    return type == RowType.HEADER;
  }

  public boolean isItem() {
    return type == RowType.ITEM;
  }

  @NonNull
  public static <T> HeaderItemRow<T> headerRow(@NonNull CharSequence header) {
    return new HeaderItemRow<T>(RowType.HEADER, header);
  }

  @NonNull
  public static <T> HeaderItemRow<T> itemRow(@NonNull T item) {
    return new HeaderItemRow<T>(RowType.ITEM, item);
  }

  public static RowType rowTypeFromOrdinal(int ordinal) {
    // The ordinal comes from the enum's declaration order, so reordering RowType changes which
    // view type each number maps to.
    return PLUtil.enumFromOrdinal(ordinal, RowType.class);
  }

  @NonNull
  public static <T> List<HeaderItemRow<T>> wrapItemList(@NonNull Iterable<T> items) {
    List<HeaderItemRow<T>> ret = new ArrayList<>();
    for (T item : items) {
      ret.add(itemRow(item));
    }
    return ret;
  }
}
