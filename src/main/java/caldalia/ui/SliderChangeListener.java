/*
 * A Slider change listener with two behaviors. Kind 0 forwards guard-minute changes to
 * MainActivity with a MainActivity host. Any other kind refreshes a timer label, with the host
 * cast to TextView. The slider, the value and the fromUser flag pass through unchanged.
 */
package caldalia.ui;

import android.view.KeyEvent;
import android.widget.TextView;

import com.google.android.material.slider.Slider;
import com.security.citadel.MainActivity;

public final class SliderChangeListener implements Slider.OnChangeListener {
    public final int kind;

public SliderChangeListener(KeyEvent.Callback host, int kind) {
        this.kind = kind;
        this.host = host;
        }
@Override
public final void onValueChange(Slider slider, float value, boolean fromUser) {
        switch (this.kind) {
        case 0 -> MainActivity.onGuardMinutesChanged((MainActivity) host, slider, value, fromUser);
        // The cast happens on each change, so a host that is not a TextView fails only when the
        // slider first moves.
        default -> MainActivity.updateTimerLabel((TextView) host, slider, value, fromUser);
        }
        }
public final KeyEvent.Callback host;
}
