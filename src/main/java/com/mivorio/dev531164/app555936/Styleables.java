package com.mivorio.dev531164.app555936;

/**
 * Attribute sets of the package's own views (res/values/views_attrs.xml). Each array lists the
 * attrs in the order the view reads them by index, which is also their ascending resource id order,
 * as obtainStyledAttributes needs.
 */
final class Styleables {
    private Styleables() {
    }

    static final class Styleable {
        private Styleable() {
        }

        /** 0 sizing flags, 1 height ratio, 2 ancestor id of the size cap, 3 width ratio. */
        static final int[] AspectRatioImageView = {
                R.attr.aspectRatioFlags, R.attr.heightRatio, R.attr.ratioParent, R.attr.widthRatio};
    }

    static final class Attrs {
        private Attrs() {
        }

        /** 0 fade duration in ms. */
        static final int[] SlidingPanel = {R.attr.slideDuration};

        /** 0 tint colour or colour state list. */
        static final int[] TintableImageView = {R.attr.tintColor};
    }
}
