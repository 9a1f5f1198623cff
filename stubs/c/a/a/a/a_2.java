// Stand-in for the floating-window library's window flags (not served), under the name SimpleWindow uses.
package c.a.a.a;

public class a_2 {
    // a window flag that SimpleWindow adds to the base flags of its windows
    public static final int m = 1 << 4;
}
