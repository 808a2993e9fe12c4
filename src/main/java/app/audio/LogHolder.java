/*
 * Holds one shared DefaultLogger, created when the class is initialized.
 */
package app.audio;

import app.audio.core.DefaultLogger;
import app.audio.core.Logger;

public abstract class LogHolder {
    public static final Logger logger = new DefaultLogger();
}
