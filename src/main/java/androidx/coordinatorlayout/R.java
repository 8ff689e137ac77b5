package androidx.coordinatorlayout;

public final class R {
    private R() {
    }

    public static final class attr {
        private attr() {
        }

        public static int coordinatorLayoutStyle = 2130903161;
        public static int keylines = 2130903221;
        public static int layout_anchor = 2130903225;
        public static int layout_anchorGravity = 2130903226;
        public static int layout_behavior = 2130903227;
        public static int layout_dodgeInsetEdges = 2130903269;
        public static int layout_insetEdge = 2130903278;
        public static int layout_keyline = 2130903279;
        public static int statusBarBackground = 2130903351;
    }

    public static final class id {
        private id() {
        }

        public static int bottom = 2131230796;
        public static int end = 2131230830;
        public static int left = 2131230856;
        public static int none = 2131230871;
        public static int right = 2131230887;
        public static int start = 2131230919;
        public static int top = 2131230945;
    }

    public static final class style {
        private style() {
        }

        public static int Widget_Support_CoordinatorLayout = 2131689848;
    }

    public static final class styleable {
        private styleable() {
        }

        public static int CoordinatorLayout_Layout_android_layout_gravity = 0;
        public static int CoordinatorLayout_Layout_layout_anchor = 1;
        public static int CoordinatorLayout_Layout_layout_anchorGravity = 2;
        public static int CoordinatorLayout_Layout_layout_behavior = 3;
        public static int CoordinatorLayout_Layout_layout_dodgeInsetEdges = 4;
        public static int CoordinatorLayout_Layout_layout_insetEdge = 5;
        public static int CoordinatorLayout_Layout_layout_keyline = 6;
        public static int CoordinatorLayout_keylines = 0;
        public static int CoordinatorLayout_statusBarBackground = 1;

        public static int[] CoordinatorLayout = {2130903221, 2130903351};
        public static int[] CoordinatorLayout_Layout = {16842931, 2130903225, 2130903226, 2130903227, 2130903269, 2130903278, 2130903279};
    }
}
