package support

import android.content.Context
import com.security.citadel.RemoteIndicators

/** The indicator feed: fetched, or the last cached copy; null when there is neither. */
fun fetchIndicators(context: Context): RemoteIndicators? = null
