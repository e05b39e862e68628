package androidx.coordinatorlayout;

public final class R {
  private R() {}

  public static final class attr {
    public static int coordinatorLayoutStyle = 2130968893;

    public static int keylines = 2130969172;

    public static int layout_anchor = 2130969184;

    public static int layout_anchorGravity = 2130969185;

    public static int layout_behavior = 2130969186;

    public static int layout_dodgeInsetEdges = 2130969231;

    public static int layout_insetEdge = 2130969240;

    public static int layout_keyline = 2130969241;

    public static int statusBarBackground = 2130969563;

    private attr() {}
  }

  public static final class id {
    public static int bottom = 2131296360;

    public static int end = 2131296436;

    public static int left = 2131296501;

    public static int none = 2131296580;

    public static int right = 2131296627;

    public static int start = 2131296688;

    public static int top = 2131296734;

    private id() {}
  }

  public static final class style {
    public static int Widget_Support_CoordinatorLayout = 2131887242;

    private style() {}
  }

  public static final class styleable {
    public static int CoordinatorLayout_keylines = 0;

    public static int CoordinatorLayout_statusBarBackground = 1;

    public static int CoordinatorLayout_Layout_android_layout_gravity = 0;

    public static int CoordinatorLayout_Layout_layout_anchor = 1;

    public static int CoordinatorLayout_Layout_layout_anchorGravity = 2;

    public static int CoordinatorLayout_Layout_layout_behavior = 3;

    public static int CoordinatorLayout_Layout_layout_dodgeInsetEdges = 4;

    public static int CoordinatorLayout_Layout_layout_insetEdge = 5;

    public static int CoordinatorLayout_Layout_layout_keyline = 6;

    public static int[] CoordinatorLayout = new int[] {2130969172, 2130969563};

    public static int[] CoordinatorLayout_Layout = new int[] {16842931, 2130969184, 2130969185, 2130969186, 2130969231, 2130969240, 2130969241};

    private styleable() {}
  }
}
