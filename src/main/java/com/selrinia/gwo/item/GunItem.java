/*
 * Narrows ModuleItem to Gun modules and returns that module again under the name getGun.
 */
package com.selrinia.gwo.item;

import com.selrinia.gwo.modular.Gun;

public class GunItem<T extends Gun> extends ModuleItem<T> {
    public GunItem(T gun, Properties properties) { super(gun, properties); }
    public T getGun() { return getModule(); }
}
