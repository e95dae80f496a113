/*
 * Immutable holder of two values, either of which may be null; getA and left return the same
 * field, as do getB and right, and equality, hash and text form are built from both values.
 */
package com.dalsatro.n6platform.util.datastructures;

import java.util.Objects;

public class Pair<A, B> {

  private final A a;
  private final B b;

  public Pair(A a, B b) {
    this.a = a;
    this.b = b;
  }

  public static <A, B> Pair<A, B> pair(A a, B b) {
    return new Pair<>(a, b);
  }

  public A getA() {
    return a;
  }

  public B getB() {
    return b;
  }

  public A left() {
    return a;
  }

  public B right() {
    return b;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // Uses instanceof rather than a class check, so a subclass with equal fields counts as equal.
    if (!(o instanceof Pair)) {
      return false;
    }
    Pair<?, ?> pair = (Pair<?, ?>) o;
    return Objects.equals(a, pair.a) && Objects.equals(b, pair.b);
  }

  @Override
  public int hashCode() {
    return Objects.hash(a, b);
  }

  @Override
  public String toString() {
    return "(" + a + ", " + b + ")";
  }
}
