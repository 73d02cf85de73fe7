/*
 * Holds one immutable name and an optional value from a URL query, with value-based equality,
 * hashing and a name=value text form. The name must not be null but the value may be, and equals
 * and hashCode both treat a null value as its own comparable case, so pairs can act as keys or be
 * de-duplicated.
 */
package com.zalvilor.android.airshare.network;

import java.io.Serializable;

public class NameValuePair implements Serializable, Cloneable {

    private final String mName;
    private final String mValue;
    private static final int HASH_SEED = 17;
    private static final int HASH_MULTIPLIER = 37;

    /**
     * 存储url name 和 value   value
     *
     * @param name
     * @param value
     */
    public NameValuePair(final String name, final String value) {
        super();
        // A null name is rejected here so that equals, hashCode and toString can call methods on
        // mName without checks; a null value is allowed.
        if (name == null) {
            throw new IllegalArgumentException("Name may not be null");
        }
        mName = name;
        mValue = value;
    }

    public String getName() {
        return mName;
    }


    /**
     * Value.
     *
     * @return String the value, may be null.
     */
    public String getValue() {
        return mValue;
    }

    @Override
    public String toString() {
        // A pair with no value prints as just the name, e.g. "debug"; otherwise it prints as
        // name=value with no encoding, e.g. "id=7".
        if (mValue == null) {
            return mName;
        } else {
            // Sized exactly: the name, one separator character and the value.
            final int capacity = mName.length() + 1 + mValue.length();
            final StringBuilder buf = new StringBuilder(capacity);
            buf.append(mName);
            buf.append("=");
            buf.append(mValue);
            return buf.toString();
        }
    }


    @Override
    public boolean equals(final Object object) {
        boolean result = false;
        if (object != null) {
            if (this == object) {
                result = true;
            } else {
                if (object instanceof NameValuePair) {
                    final NameValuePair that = (NameValuePair) object;
                    // Names compare with String.equals; values go through objectsEqual, so two
                    // null values match but null and "" do not.
                    result = (this.mName.equals(that.mName) && objectsEqual(mValue, that.mValue));
                }
            }
        }
        return result;
    }


    @Override
    public int hashCode() {
        // Starts at 17 and folds in each field as 37 * hash + fieldHash, with a null value adding
        // 0. For name "a" (hash 97) and a null value: 37*17+97 = 726, then 37*726+0 = 26862.
        // Overflow wraps, as with any int arithmetic.
        int hash = HASH_SEED;
        hash = mixObject(hash, mName);
        hash = mixObject(hash, mValue);
        return hash;
    }

    /**
     * Object 克隆对象。
     *
     * @return Object 克隆对象。
     * @throws CloneNotSupportedException
     * <p>
     * clone() is protected in Object
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        // Object.clone gives a shallow field copy, which is enough because both fields are final
        // Strings.
        return super.clone();
    }

    private int mixHash(int aHash, int aVal) {
        return (HASH_MULTIPLIER * aHash + aVal);
    }

    private int mixBoolean(int aHash, boolean aVal) {
        return mixHash(aHash, (aVal ? 1 : 0));
    }

    private int mixObject(int aHash, Object aVal) {
        return mixHash(aHash, (aVal == null ? 0 : aVal.hashCode()));
    }

    private boolean objectsEqual(Object aLHS, Object aRHS) {
        return (aLHS == null ? aRHS == null : aLHS.equals(aRHS));
    }

    private boolean arraysEqual(Object[] aArray1, Object[] aArray2) {
        if (aArray1 == null) {
            return (aArray2 == null);
        } else if (aArray2 == null) {
            return (false);
        } else if (aArray1.length != aArray2.length) {
            return (false);
        } else {
            for (int i = 0; i < aArray1.length; i++) {
                if (!objectsEqual(aArray1[i], aArray2[i])) {
                    return (false);
                }
            }
        }
        return (true);
    }
}
