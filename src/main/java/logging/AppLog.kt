package logging

import android.content.Context
import android.util.Log
import app.audio.AppHelper
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The app's log. Each line goes to Android's log and, once a context has named the folder
 * (filesDir/logs), to that day's file there, as "<millis> <time> <level>/<tag>: <message>".
 * The settings' problem report attaches the file that [exportLogFile] writes.
 */
object AppLog {
    private var folder: File? = null

    private fun folder(context: Context): File =
        File(context.filesDir, "logs").also { it.mkdirs(); folder = it }

    private fun files(): List<File> =
        folder?.listFiles { f -> f.name.startsWith("log_") }?.sortedBy { it.name } ?: emptyList()

    /** Lines that start with a timestamp begin an entry; the others continue the one before. */
    private fun entryTime(line: String): Long? = line.substringBefore(' ').toLongOrNull()

    @JvmStatic
    fun init(context: Context) {
        folder(context)
    }

    @JvmStatic fun debug(tag: String, message: String) = write(Log.DEBUG, "D", tag, message)

    @JvmStatic fun log(tag: String, message: String) = write(Log.INFO, "I", tag, message)

    @JvmStatic fun verbose(tag: String, message: String) = write(Log.VERBOSE, "V", tag, message)

    @JvmStatic fun warn(tag: String, message: String) = write(Log.WARN, "W", tag, message)

    @Synchronized
    private fun write(priority: Int, level: String, tag: String, message: String) {
        Log.println(priority, tag, message)
        val dir = folder ?: return
        val now = Date()
        val day = SimpleDateFormat("yyyyMMdd", Locale.US).format(now)
        val time = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(now)
        File(dir, "log_$day.txt").appendText("${now.time} $time $level/$tag: $message\n")
    }

    /** Writes every stored entry, oldest first, into cacheDir/[fileName]; [clear] then deletes them. */
    @JvmStatic
    @Synchronized
    fun exportLogFile(context: Context, fileName: String, clear: Boolean): File {
        folder(context)
        val export = File(context.cacheDir, fileName)
        export.writeText(files().joinToString("") { it.readText() })
        if (clear) deleteAllLogs()
        return export
    }

    /** Drops the entries older than [seconds] from every file, and the files left empty. */
    @JvmStatic
    @Synchronized
    fun deleteLogsOlderThan(context: Context, seconds: Int) {
        folder(context)
        val oldest = System.currentTimeMillis() - seconds * 1000L
        for (file in files()) {
            var keep = false
            val kept = file.readLines().filter { line ->
                entryTime(line)?.let { keep = it >= oldest }
                keep
            }
            if (kept.isEmpty()) file.delete() else file.writeText(kept.joinToString("\n", postfix = "\n"))
        }
    }

    @JvmStatic
    @Synchronized
    fun getLogCount(): Int = files().sumOf { file -> file.readLines().count { entryTime(it) != null } }

    @JvmStatic
    @Synchronized
    fun deleteAllLogs() {
        files().forEach { it.delete() }
    }

    /** Keeps the [count] newest day files. */
    @JvmStatic
    @Synchronized
    fun trimLogFiles(count: Int) {
        files().dropLast(count).forEach { it.delete() }
    }
}

fun logDebug(tag: String, message: String?) = AppHelper.logDebug(tag, message)

fun logVerbose(tag: String, message: String?) = AppHelper.logVerbose(tag, message)

fun logWarning(tag: String, message: String?) = AppHelper.logWarning(tag, message)

fun logError(tag: String, message: String?, e: Throwable?) = AppHelper.logError(tag, message, e)
