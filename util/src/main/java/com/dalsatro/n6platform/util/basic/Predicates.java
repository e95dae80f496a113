package com.dalsatro.n6platform.util.basic;

import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Predicate;

/**
 * Predicate (Java 8 Predicate) Utility
 */
public class Predicates {

  private Predicates() {
  }

  /**
   * Predicate for String is empty
   *
   * @return Predicate String is empty
   */
  public static Predicate<String> isEmpty() {
    // Calls String.isEmpty on the input, so null throws NullPointerException; nonEmpty inherits
    // this.
    return String::isEmpty;
  }

  /**
   * Predicate for Null checker
   *
   * @return Predicate only matching null
   */
  public static <T> Predicate<T> isNull() {
    return Objects::isNull;
  }

  /**
   * Predicate for Non-Null Conditional checker
   *
   * @return Predicate not matching null
   */
  public static <T> Predicate<T> nonNull() {
    return Objects::nonNull;
  }

  /**
   * Predicate for String not empty
   *
   * @return Predicate String not empty
   */
  public static Predicate<String> nonEmpty() {
    return isEmpty().negate();
  }

  /**
   * Predicate for String equals ignore case
   *
   * @return Predicate String equals ignore case
  */
  public static Predicate<String> equalsIgnoreCase(String match) {
    // Null input matches only a null match; a non-null input never matches a null match, as
    // equalsIgnoreCase(null) is false.
    return s -> s != null ? s.equalsIgnoreCase(match)
        : match == null;
  }

  /**
   * Predicate for String equals
   *
   * @return Predicate String equals
   */
  public static Predicate<String> equals(final String match) {
    return s -> Objects.equals(s, match);
  }

  /**
   * Equality Predicate Method Where match is checked for equality with subject
   *
   * @param match match to check
   * @param <T> Type of Generic object for input/match (has to match for equality check)
   * @return Predicate to check equality with given on match and input predicate on subject
   */
  public static <T> Predicate<T> is(final T match) { return s -> Objects.equals(s, match); }

  /**
   * Predicate with condition
   *
   * @param predicate Predicate to Invert
   * @return Predicate Inverted
   */
  public static <T> Predicate<T> not(Predicate<? super T> predicate) {
    Guards.notNull(predicate, "predicate");
    // The unchecked cast holds because a predicate accepting any supertype of T also accepts T.
    return (Predicate<T>) predicate.negate();
  }

  /**
   * Predicate with condition is in one of the values provided "OR" operation
   *
   * @param values Values
   * @return Predicate with value is in values
   */
  @SafeVarargs
  public static <T> Predicate<T> isIn(final T... values) {
    Guards.notNull(values, "values");
    // The stream is rebuilt on every test; Objects.equals lets a null in values match a null
    // input.
    return obj -> Streams.of(values).anyMatch(value -> Objects.equals(value, obj));
  }

  /**
   * Conditional and Consumer
   *
   * @param test Predicate to test
   * @param t Consumer on True
   * @param f Consumer on False
   * @return Conditional Consumer
   */
  public static <T> Consumer<T> conditional(Predicate<? super T> test,
          Consumer<? super T> t,
          final Consumer<? super T> f) {
    return o -> {
      if (test.test(o)) {
        t.accept(o);
      } else {
        f.accept(o);
      }
    };
  }

  /**
   * Predicate with condition is All in the Predicates provided "AND" operation
   *
   * @param predicates Predicates
   * @return Combination of Predicates 'AND'
   */
  @SafeVarargs
  public static <T> Predicate<T> allOf(Predicate<T>... predicates) {
    Guards.notNull(predicates, "predicates");
    // Null predicates are skipped; with none left allMatch is true, so allOf() matches everything.
    return t -> Streams.of(predicates).filter(Objects::nonNull).allMatch(p -> p.test(t));
  }

  /**
   * Predicate with condition is ANY in the Predicates provided "OR" operation
   *
   * @param predicates Predicates
   * @return Combination of Predicates 'OR'
   */
  @SafeVarargs
  public static <T> Predicate<T> anyOf(Predicate<T>... predicates) {
    Guards.notNull(predicates, "predicates");
    // With no non-null predicates anyOf matches nothing.
    return t -> Streams.of(predicates).filter(Objects::nonNull).anyMatch(p -> p.test(t));
  }

  /**
   * Predicate with condition is None in the Predicates provided "NOR" operation
   *
   * @param predicates Predicates
   * @return Combination of Predicates 'NOR'
   */
  @SafeVarargs
  public static <T> Predicate<T> noneOf(Predicate<T>... predicates) {
    Guards.notNull(predicates, "predicate");
    // So noneOf() with no predicates matches everything.
    return anyOf(predicates).negate();
  }

  /**
   * Checks if a provided predicate is satisfied atleast once for an iterable
   *
   * @param predicate Predicate to test satisfaction
   * @return Predicate
   */
  public static <T> Predicate<Iterable<T>> exists(final Predicate<? super T> predicate) {
    Objects.requireNonNull(predicate, "predicate is null");
    // The predicate is checked now, not on first use.
    return iterable -> Streams.of(iterable).anyMatch(predicate);
  }

  /**
   * Predicate to return always {@code FALSE}
   * @return Predicate
   */
  public static <T> Predicate<T> alwaysFalse() {
    return t -> false;
  }

  /**
   * Predicate to return always {@code TRUE}
   * @return Predicate
   */
  public static <T> Predicate<T> alwaysTrue() {
    return t -> true;
  }
}
