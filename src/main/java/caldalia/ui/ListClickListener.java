/*
 * A click handler that hands a captured list to MainActivity for deletion. Kind 0 deletes
 * screenshots, and every other kind deletes large photos. The list is held by reference, so
 * changes made to it before the click are seen when it is handled.
 */
package caldalia.ui;

import android.view.View;

import com.security.citadel.MainActivity;

import java.util.List;

public final class ListClickListener implements View.OnClickListener {
    public final int kind;

public ListClickListener(MainActivity activity, List items, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.items = items;
        }
@Override
public final void onClick(View view) {
        switch (this.kind) {
        case 0 -> MainActivity.deleteScreenshotsClick(activity, items, view);
        default -> MainActivity.deleteLargePhotos(activity, items, view);
        }
        }
public final MainActivity activity;
public final List items;
}
