/*
 * Re-exports R.styleable entries as constants, so custom views read the NotifyView attributes
 * through these names.
 */
package cn.galbelor.genpai;

/**
 * Resource ids that views read through this class instead of R.
 */
public final class AppResources {

    private AppResources() {
    }

    /**
     * Attribute arrays for obtainStyledAttributes, copied from R.styleable.
     */
    public static final class Styleable {

        private Styleable() {
        }

        // NotifyView: circle colour, shape, text, text colour, text size (positions 0..4)
        public static final int[] NotifyView = R.styleable.NotifyView;
        /**
         * Each index is the position of its attribute within the NotifyView array, as used with
         * TypedArray getters after obtainStyledAttributes with that array.
         */
        public static final int NotifyView_notifyCircleColor = R.styleable.NotifyView_notifyCircleColor;
        public static final int NotifyView_notifyShape = R.styleable.NotifyView_notifyShape;
        public static final int NotifyView_notifyText = R.styleable.NotifyView_notifyText;
        public static final int NotifyView_notifyTextColor = R.styleable.NotifyView_notifyTextColor;
        public static final int NotifyView_notifyTextSize = R.styleable.NotifyView_notifyTextSize;
    }
}
