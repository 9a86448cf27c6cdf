package com.brightcove.player.util.functional;

/**
 * A function from one value to another.
 *
 * @param <T> the argument type
 * @param <R> the result type
 */
public interface Function<T, R> {

    R apply(T t);
}
