package com.gallevik.gaza.Ringtones;

/**
 * Attribute sets of the app's custom views, in the index order that each view reads them.
 */
public final class ViewAttrs {
    public static final class styleable {
        public static final int[] AspectRatioImageView = {
                R.attr.aspectRatioFlag, R.attr.heightRatio, R.attr.referenceView, R.attr.widthRatio
        };
    }
}
