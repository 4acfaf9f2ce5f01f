/*
 * A flat list that mixes headers of type H with items of type I. The two Class objects are kept so
 * that add can reject other types at runtime and the getters can tell at each index which kind is
 * stored.
 */
package net.dorrilin.common.util;

import java.util.ArrayList;

public class HeaderItemArrayList<H, I> extends ArrayList<Object> {

  private final Class<H> headerClass;
  private final Class<I> itemClass;

  public HeaderItemArrayList(Class<H> headerClass, Class<I> itemClass) {
    this.headerClass = headerClass;
    this.itemClass = itemClass;
  }

  public boolean addHeader(H header) {
    return add(header);
  }

  public boolean addItem(I item) {
    return add(item);
  }

  @Override
  public boolean add(Object object) {
    if (!headerClass.isInstance(object) && !itemClass.isInstance(object)) {
      throw new IllegalArgumentException("Item must be " + headerClass.getCanonicalName() + " or " + itemClass.getCanonicalName());
    }
    return super.add(object);
  }

  /**
   * Returns null when the entry is not an H, which lets callers test a position's kind. An
   * out-of-range index still throws from get.
   */
  public H getHeader(int index) {
    Object item = get(index);
    return headerClass.isInstance(item) ? (H)item : null;
  }

  public I getItem(int index) {
    Object item = get(index);
    return itemClass.isInstance(item) ? (I)item : null;
  }
}
