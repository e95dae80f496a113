/*
 * Holds one mutable value in a one-element array; get returns it, set replaces it, getAndSet
 * returns the old value and setAndGet returns the new one.
 */
package com.dalsatro.n6platform.util.basic;

public class Reference<O> {
  private final Object[] obj= new Object[1];
  public static <O> Reference<O> of(O o) {
    Reference<O> ref = new Reference<>();
    ref.set(o);
    return ref;
  }

  public void set(O o) {
    obj[0] = o;
  }

  @SuppressWarnings("unchecked")
  public O get() {
    return (O) obj[0];
  }

  public O getAndSet(O o) {
    O toReturn = get();
    obj[0] = o;
    return toReturn;
  }

  public O setAndGet(O o) {
    obj[0] = o;
    return o;
  }

  public String toString() {
    return String.valueOf(obj[0]);
  }
}
