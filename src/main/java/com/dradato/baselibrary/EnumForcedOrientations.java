package com.dradato.baselibrary;

/**
 * The ForcedOrientations property of a component: P portrait, L landscape, A follow the sensor.
 */
public enum EnumForcedOrientations {

    P,
    L,
    A;

    /**
     * The constant named by the property value, in any case; null for any other value.
     */
    public static EnumForcedOrientations getEnum(String value) {
        for (EnumForcedOrientations orientation : values()) {
            // Case and surrounding spaces are ignored: " l " gives L, and "portrait" gives null.
            if (orientation.name().equalsIgnoreCase(value.trim())) {
                return orientation;
            }
        }
        return null;
    }
}
