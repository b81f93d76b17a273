/*
 * Holds one value for the Option API; hasValue is true only when it is non-null, and get returns
 * it cast unchecked to T.
 */
package jp.co.gallarix.hybridapp.appbase;

import java.util.Objects;

final class PresentOption<T> extends OptionBase<T> {
    public final Object value;

    @Override
    public final T get() {
        return (T) value;
    }

    @Override
    public final int hashCode() {
        return value != null ? Objects.hashCode(value) : 0;
    }

    @Override
    public final boolean hasValue() {
        return value != null;
    }

    public PresentOption(Object value) {
        this.value = value;
    }
}
