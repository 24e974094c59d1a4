/*
 * Pairs a display name with an Integer value, shows the name through toString and compares two
 * instances by value alone.
 */
package com.beltato.ringringstory;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class SpinnerObject {
    public String name;
    public Integer value;

    public SpinnerObject(String name, Integer value) {
        this.name = name;
        this.value = value;
    }

    @Override
    @NonNull
    public String toString() {
        return name;
    }

    /**
     * Names are ignored, so entries with equal values match; a null value on this side throws
     * NullPointerException when compared with another SpinnerObject.
     */
    @Override
    public boolean equals(@Nullable Object obj) {
        if (obj instanceof SpinnerObject) {
            return value.equals(((SpinnerObject) obj).value);
        } else return super.equals(obj);
    }
}
