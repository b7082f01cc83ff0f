package com.wellarel.commons.util;

/**
 * The constants of an enum, addressed by their index in declaration order.
 */
public class EnumList<E extends Enum<E>> {

    private final E[] constants;

    public EnumList(Class<E> type) {
        constants = type.getEnumConstants();
    }

    public E get(int index) {
        // An index outside 0 to count-1 throws ArrayIndexOutOfBoundsException.
        return constants[index];
    }

}
