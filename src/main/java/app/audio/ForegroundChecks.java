/*
 * Reports whether an object is a ForegroundServiceStartNotAllowedException; null gives false.
 */
package app.audio;

import android.app.ForegroundServiceStartNotAllowedException;

public abstract class ForegroundChecks {

    public static boolean isForegroundStartNotAllowed(final Object throwable) {
        return throwable instanceof ForegroundServiceStartNotAllowedException;
    }
}
