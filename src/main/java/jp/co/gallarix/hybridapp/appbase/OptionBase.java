/*
 * Implements the null-returning accessors once, in terms of each subclass's hasValue and get.
 */
package jp.co.gallarix.hybridapp.appbase;

/**
 * {@link Option} の共通実装です。
 */
public abstract class OptionBase<T> implements Option<T> {

    @Override
    public final T getOrNull() {
        // get is reached only after hasValue is true, so EmptyOption's throwing get never runs
        // here.
        return hasValue() ? get() : null;
    }

    @Override
    public final T orNull() {
        return getOrNull();
    }
}
