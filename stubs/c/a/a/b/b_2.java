// Stand-in for the floating-window library's window (not served), under the name SimpleWindow uses:
// the frame that the service fills and puts on screen.
package c.a.a.b;

import android.content.Context;
import android.widget.FrameLayout;

public class b_2 extends FrameLayout {
    public b_2(Context context) {
        super(context);
    }
}
