package jp.co.gallarix.hybridapp.appbase;

/**
 * 値を {@link Option} にラップします。
 */
public abstract class OptionFactory {

    /**
     * null でない値を {@link Option} にラップします。
     * 引数が null の場合は {@link NullPointerException} をスローします。
     * @param value ラップ対象の値
     * @param <T> ラップ対象の値の型
     * @return 渡された値を {@link Option<T>} にラップして返します。
     */
    public static <T> Option<T> of(Object value) {
        // Null is rejected, so every PresentOption built here has a value. Use ofNullable for
        // values that may be null.
        if (value == null) throw new NullPointerException();

        return new PresentOption<>(value);
    }

    /**
     * Functional / Reactive なハンドリングのため、null 許容の値型を透過的にラップします。
     * ただし、引数がnullの場合は、値を持たない旨を表示する {@link EmptyOption} を返却します。
     * @param value ラップ対象の値
     * @param <T> ラップ対象の値の型
     * @return 渡された値を {@link Option<T>} にラップして返します。引数がnullの場合は、{@link EmptyOption} を返します。
     */
    public static <T> Option<T> ofNullable(Object value) {
        // One shared EmptyOption instance serves every type parameter.
        return value == null
                ? EmptyOption.INSTANCE
                : new PresentOption<>(value);
    }
}
