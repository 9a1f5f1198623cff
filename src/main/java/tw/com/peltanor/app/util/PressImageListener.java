/*
 * Swaps an ImageButton's drawable while it is touched: the pressed resource on ACTION_DOWN and the
 * released one on ACTION_UP.
 */
package tw.com.peltanor.app.util;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;

public class PressImageListener implements View.OnTouchListener {

private ImageButton button;
private int pressedResId;
private int releasedResId;

public PressImageListener(
        ImageButton button, int pressedResId, int releasedResId) {
    this.button = button;
    this.pressedResId = pressedResId;
    this.releasedResId = releasedResId;
}

@Override
public boolean onTouch(View view, MotionEvent event) {
    switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            button.setImageResource(pressedResId);
            break;
        case MotionEvent.ACTION_UP:
            button.setImageResource(releasedResId);
            break;
        default:
            return false;
    }

    // Returning false on every path leaves the event unconsumed, so the view still handles it
    // itself, including clicks.
    return false;
}

}
