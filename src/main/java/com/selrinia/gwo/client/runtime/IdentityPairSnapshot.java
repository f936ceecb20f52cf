/*
 * Memoizes one value for the last pair passed to get, comparing both objects by reference; a new
 * pair or a missing value calls the supplier.
 */
package com.selrinia.gwo.client.runtime;

import java.util.function.Supplier;

/**
 * 缓存由一对对象身份派生的值，身份任一变化时重新创建。
 */
public final class IdentityPairSnapshot<T> {
    private Object first;
    private Object second;
    private T value;

    public T get(Object first, Object second, Supplier<T> create) {
        // A supplier that returns null is called again on every get.
        if (value == null || this.first != first || this.second != second) {
            // 在提交新的拥有者对之前创建；如果抛出异常，
            // 此缓存将继续指向旧的完整值。
            T next = create.get();
            this.first = first;
            this.second = second;
            value = next;
        }
        return value;
    }
}
