/*
 * Gathers the generated R.styleable attribute arrays of the custom views under one nested class,
 * so view code reads them from StyleConstants.Styleable rather than from R.
 */
package com.zalvilor.android.airshare;

import com.zalvilor.android.hishare.R;

/**
 * The custom views' attribute arrays from attrs.xml; each lists its attributes in the order the
 * view reads them by index.
 */
public final class StyleConstants {

    public static final class Styleable {
        public static final int[] ProgressWheel = R.styleable.ProgressWheel;
        public static final int[] AboutItem = R.styleable.AboutItem;
        public static final int[] FileSelectItem = R.styleable.FileSelectItem;
        public static final int[] FileDeviceItem = R.styleable.FileDeviceItem;
    }
}
