package androidx.cardview;

public final class R {
    private R() {
    }

    public final static class attr {
        public static final int cardBackgroundColor;
        public static final int cardCornerRadius;
        public static final int cardElevation;
        public static final int cardMaxElevation;
        public static final int cardPreventCornerOverlap;
        public static final int cardUseCompatPadding;
        public static final int cardViewStyle;
        public static final int contentPadding;
        public static final int contentPaddingBottom;
        public static final int contentPaddingLeft;
        public static final int contentPaddingRight;
        public static final int contentPaddingTop;

        static {
            cardBackgroundColor = 2130968726;
            cardCornerRadius = 2130968727;
            cardElevation = 2130968728;
            cardMaxElevation = 2130968730;
            cardPreventCornerOverlap = 2130968731;
            cardUseCompatPadding = 2130968732;
            cardViewStyle = 2130968733;
            contentPadding = 2130968893;
            contentPaddingBottom = 2130968894;
            contentPaddingLeft = 2130968896;
            contentPaddingRight = 2130968897;
            contentPaddingTop = 2130968899;
        }

        private attr() {
        }
    }

    public final static class color {
        public static final int cardview_dark_background;
        public static final int cardview_light_background;
        public static final int cardview_shadow_end_color;
        public static final int cardview_shadow_start_color;

        static {
            cardview_dark_background = 2131099695;
            cardview_light_background = 2131099696;
            cardview_shadow_end_color = 2131099697;
            cardview_shadow_start_color = 2131099698;
        }

        private color() {
        }
    }

    public final static class dimen {
        public static final int cardview_compat_inset_shadow;
        public static final int cardview_default_elevation = 2131165271;
        public static final int cardview_default_radius = 2131165272;

        static {
            cardview_compat_inset_shadow = 2131165270;
        }

        private dimen() {
        }
    }

    public final static class style {
        public static final int Base_CardView = 2131886102;
        public static final int CardView;
        public static final int CardView_Dark;
        public static final int CardView_Light;

        static {
            CardView = 2131886370;
            CardView_Dark = 2131886371;
            CardView_Light = 2131886372;
        }

        private style() {
        }
    }

    public final static class styleable {
        public static final int[] CardView;
        public static final int CardView_android_minHeight;
        public static final int CardView_android_minWidth;
        public static final int CardView_cardBackgroundColor;
        public static final int CardView_cardCornerRadius;
        public static final int CardView_cardElevation;
        public static final int CardView_cardMaxElevation;
        public static final int CardView_cardPreventCornerOverlap;
        public static final int CardView_cardUseCompatPadding;
        public static final int CardView_contentPadding;
        public static final int CardView_contentPaddingBottom;
        public static final int CardView_contentPaddingLeft;
        public static final int CardView_contentPaddingRight;
        public static final int CardView_contentPaddingTop;

        static {
            CardView_android_minHeight = 1;
            CardView_android_minWidth = 0;
            CardView_cardBackgroundColor = 2;
            CardView_cardCornerRadius = 3;
            CardView_cardElevation = 4;
            CardView_cardMaxElevation = 5;
            CardView_cardPreventCornerOverlap = 6;
            CardView_cardUseCompatPadding = 7;
            CardView_contentPadding = 8;
            CardView_contentPaddingBottom = 9;
            CardView_contentPaddingLeft = 10;
            CardView_contentPaddingRight = 11;
            CardView_contentPaddingTop = 12;
            CardView = new int[]{16843071, 16843072, 2130968726, 2130968727, 2130968728, 2130968730, 2130968731, 2130968732, 2130968893, 2130968894, 2130968896, 2130968897, 2130968899};
        }

        private styleable() {
        }
    }
}
