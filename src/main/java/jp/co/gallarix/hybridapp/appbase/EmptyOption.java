/*
 * Represents the absent value of Option; because it holds nothing, one raw-typed instance can
 * stand for every T.
 */
package jp.co.gallarix.hybridapp.appbase;

import java.util.NoSuchElementException;

/**
 * 値を持たない {@link Option} です。一つのインスタンスを全ての型で共有します。
 */
final class EmptyOption<T> extends OptionBase<T> {
    public static final EmptyOption INSTANCE = new EmptyOption();

    @Override
    public final T get() {
        throw new NoSuchElementException();
    }

    @Override
    public final boolean hasValue() {
        return false;
    }
}
