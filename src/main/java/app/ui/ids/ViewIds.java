/*
 * Gives each named view element a fixed int identifier as a compile-time constant, so code can
 * refer to views by name rather than by raw number.
 */
package app.ui.ids;

public final class ViewIds {

/**
 * All nineteen values are distinct and share the same upper digits, so a new entry needs an unused
 * low part to avoid clashing with an existing one.
 */
public static final int action_settings=0x7f080012;
public static final int btn_ShotScreen=0x7f08000a;
public static final int btn_mouse=0x7f080001;
public static final int btn_mouse_off=0x7f08000c;
public static final int btn_mouse_on=0x7f08000b;
public static final int btn_report_pay=0x7f08000d;
public static final int btn_test0=0x7f080003;
public static final int btn_toNative=0x7f080007;
public static final int btn_toOriginal=0x7f080009;
public static final int button1=0x7f080010;
public static final int button2=0x7f08000f;
public static final int button3=0x7f080011;
public static final int editText1=0x7f080005;
public static final int iv_test0=0x7f080002;
public static final int textPackageNames=0x7f080006;
public static final int textView1=0x7f080004;
public static final int textView2=0x7f08000e;
public static final int tv_info=0x7f080000;
public static final int tv_keystat=0x7f080008;

}
