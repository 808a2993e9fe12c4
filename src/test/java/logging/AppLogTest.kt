/*
 * A single Robolectric test of the app's file log. It writes two log files, one whose entry is
 * four days old and one whose entry is a second old, and then clears out old logs. Next it
 * initializes the logger, writes a debug and an error entry, and checks which files remain, what
 * the exported log contains and the entry count. Finally it trims the files to a limit of one.
 */
package logging

import android.app.Application
import app.audio.AppHelper
import app.audio.LogHolder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AppLogTest {
    private val context: Application = RuntimeEnvironment.getApplication()

    @Test
    fun logIsWrittenTrimmedAndExported() {
        val folder = File(context.filesDir, "logs").apply { mkdirs() }
        // The timestamp 4L * 24 * 3600 * 1000 is 345 600 000 ms, or four days back. The other
        // entry is 1000 ms back, and that leading timestamp is what separates the removed file
        // from the kept one.
        val oldEntry = System.currentTimeMillis() - 4L * 24 * 3600 * 1000
        File(folder, "log_20200101.txt").writeText("$oldEntry 2020-01-01 I/Old: too old\n\tcontinued\n")
        val recentEntry = System.currentTimeMillis() - 1000
        File(folder, "log_20200102.txt").writeText("$recentEntry 2020-01-02 I/Recent: kept\n")

        AppHelper.cleanOldLogs(context)
        LogHolder.logger.initialize(context)
        AppHelper.logDebug("Test", "debug line")
        // The exception's message and its class name must both appear in the export.
        AppHelper.logError("Test", "failed", IllegalStateException("boom"))

        assertFalse(File(folder, "log_20200101.txt").exists())
        val exported = AppHelper.logFile(context).readText()
        assertTrue(exported, exported.contains("I/Recent: kept") && exported.contains("D/Test: debug line"))
        assertTrue(exported.contains("I/Test: boom") && exported.contains("IllegalStateException"))
        assertFalse(exported.contains("too old"))
        assertEquals(5, AppLog.getLogCount())

        // With a limit of 1, the file that survived the cleanup above is removed as well.
        AppLog.trimLogFiles(1)
        assertFalse(File(folder, "log_20200102.txt").exists())
    }
}
