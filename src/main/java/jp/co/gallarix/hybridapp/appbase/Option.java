/*
 * Declares a value-or-nothing container; OptionBase derives getOrNull and orNull from hasValue and
 * get, and EmptyOption is the shared instance that holds nothing.
 */
package jp.co.gallarix.hybridapp.appbase;

/**
 * 値を持つか持たないかを表すラッパーです。
 *
 * @param <T> 値の型
 */
public interface Option<T> {

    /**
     * @return the value; throws {@link java.util.NoSuchElementException} when there is none
     */
    T get();

    /**
     * @return true when a value is held
     */
    boolean hasValue();

    /**
     * @return the value, or null when there is none
     */
    T getOrNull();

    /**
     * Same as {@link #getOrNull()}.
     */
    T orNull();

    /**
     * Wraps a non-null value, as {@link OptionFactory#of(Object)}.
     */
    static <T> Option<T> of(T value) {
        return OptionFactory.of(value);
    }
}
