package com.google.common.flogger.backend;

import java.util.Collections;
import java.util.Comparator;
import java.util.Map;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * An immutable collection of key/value tags.
 *
 * <p>Client code has no access to the contained data except via iteration using the method
 * {@link #emitAll(KeyValueHandler)}.
 */
public final class Tags {
  private static final Tags EMPTY_TAGS;

  static {
    // Comparator for tag values, ordering first by value type and then by value.
    new Comparator<Object>() {
      @Override
      public int compare(Object first, Object second) {
        Type firstType = Type.of(first);
        Type secondType = Type.of(second);
        if (firstType == secondType) {
          return firstType.compare(first, second);
        } else {
          // Return arbitrary, but stable, ordering for different types of tag value.
          return firstType.compareTo(secondType);
        }
      }
    };
    Collections.unmodifiableSortedSet(new TreeSet<Object>());
    // One shared empty instance, so every empty Tags result is this same object.
    EMPTY_TAGS = new Tags(Collections.unmodifiableSortedMap(
        new TreeMap<String, SortedSet<Object>>()));
  }

  /** A builder for an immutable instance of {@code Tags}. */
  public static final class Builder {
    /**
     * Keys iterate in natural String order, and each key maps to a sorted set of values.
     */
    private final SortedMap<String, SortedSet<Object>> tags = new TreeMap<>();

    /**
     * Returns a new immutable instance of {@code Tags} based on the current builder state.
     *
     * <p>If the current builder contains no tags, then {@code Tags.empty()} will be returned.
     */
    public Tags build() {
      // An empty builder yields the shared empty instance rather than a new one.
      if (tags.isEmpty()) {
        return empty();
      }
      SortedMap<String, SortedSet<Object>> map = new TreeMap<>();
      for (Map.Entry<String, SortedSet<Object>> e : tags.entrySet()) {
        // Each value set is copied with its own ordering kept, so later builder changes never
        // reach the built Tags.
        map.put(e.getKey(),
            Collections.unmodifiableSortedSet(new TreeSet<>(e.getValue())));
      }
      return new Tags(Collections.unmodifiableSortedMap(map));
    }

    @Override
    public String toString() {
      // Builds a fresh Tags on every call, so the text reflects the current builder state.
      return build().toString();
    }
  }

  /** Type specialization helpers. */
  private enum Type {
    BOOLEAN {
      @Override
      int compare(Object a, Object b) {
        return ((Boolean) a).compareTo((Boolean) b);
      }
    },
    STRING {
      @Override
      int compare(Object a, Object b) {
        return ((String) a).compareTo((String) b);
      }
    },
    LONG {
      @Override
      int compare(Object a, Object b) {
        return ((Long) a).compareTo((Long) b);
      }
    },
    DOUBLE {
      @Override
      int compare(Object a, Object b) {
        return ((Double) a).compareTo((Double) b);
      }
    };

    /**
     * Both arguments must be of this constant's type, or the cast throws ClassCastException.
     */
    abstract int compare(Object a, Object b);

    /**
     * Only these four value types are accepted. Any other type throws AssertionError, and null
     * throws NullPointerException at getClass().
     */
    private static Type of(Object o) {
      if (o instanceof String) {
        return STRING;
      }
      if (o instanceof Boolean) {
        return BOOLEAN;
      }
      if (o instanceof Long) {
        return LONG;
      }
      if (o instanceof Double) {
        return DOUBLE;
      }
      throw new AssertionError("invalid tag type: " + o.getClass());
    }
  }

  /** Obtains an empty set of tags. */
  public static Tags empty() {
    return EMPTY_TAGS;
  }

  // Cached hash code - Tags are always treated as immutable.
  private Integer hashCode = null;
  // Cached string value.
  private String toString = null;

  // A map to set of tag values (allowing multiple tags of the same name and type).
  private final SortedMap<String, SortedSet<Object>> map;

  private Tags(SortedMap<String, SortedSet<Object>> tags) {
    this.map = tags;
  }

  /**
   * Returns whether the specified object is a set of tags representing the same collection of key
   * value pairs.
   */
  @Override
  public boolean equals(Object o) {
    // Compares the whole key-to-value-set maps by content, not by identity.
    return (o instanceof Tags) && ((Tags) o).map.equals(map);
  }

  /** A value for the hash code consistent with {@link #equals}. */
  @Override
  public int hashCode() {
    // Not synchronized, but racing threads would only store the same value.
    if (hashCode == null) {
      hashCode = map.hashCode();
    }
    return hashCode;
  }

  /** Returns whether this instance contains no tags. */
  public boolean isEmpty() {
    return map.isEmpty();
  }

  /**
   * Iterates over each key/value pair in the supplied tags and applies them to the handler.
   *
   * <p>A key without values is passed to the handler once with a {@code null} value.
   */
  public void emitAll(KeyValueHandler kvh) {
    for (Map.Entry<String, SortedSet<Object>> entry : map.entrySet()) {
      String key = entry.getKey();
      SortedSet<Object> values = entry.getValue();
      if (!values.isEmpty()) {
        for (Object value : values) {
          kvh.handle(key, value);
        }
      } else {
        kvh.handle(key, null);
      }
    }
  }

  /** Returns a string representation of these tags. */
  @Override
  public String toString() {
    // Computed once; the result is wrapped as "[ ... ]".
    if (toString == null) {
      StringBuilder out = new StringBuilder();
      KeyValueFormatter formatter = new KeyValueFormatter("[ ", " ]", out);
      emitAll(formatter);
      formatter.done();
      toString = out.toString();
    }
    return toString;
  }
}
