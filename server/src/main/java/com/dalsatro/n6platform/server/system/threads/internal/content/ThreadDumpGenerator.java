/*
 * Renders a dump of all live threads as a standalone HTML page into a caller-supplied
 * StringBuilder and returns the timestamp it printed. The page starts with a table of application
 * name, version, build and timestamp. After that comes one section per thread with a heading, a
 * property table and the stack frames formatted by ThreadContent.getStackTraceString. Lock details
 * come from a per-thread ThreadMXBean lookup, and pool name and task time are shown only for
 * PoolThread instances. The class holds only static members behind a private constructor.
 */
package com.dalsatro.n6platform.server.system.threads.internal.content;

import com.dalsatro.n6platform.server.core.config.ModuleInfo;
import com.dalsatro.n6platform.server.core.config.ServerConfiguration;
import com.dalsatro.n6platform.server.system.threads.internal.pool.PoolThread;
import com.dalsatro.n6platform.util.date.DateFormatter;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.util.Date;
import java.util.Map;

public final class ThreadDumpGenerator {
    private ThreadDumpGenerator() {
    }

    /**
     * Shared formatter; the string it produces is both printed in the page and returned to the
     * caller for the file name.
     */
    public final static DateFormatter dateFormatter = new DateFormatter();

    public static String generateThreadDumpHtml(StringBuilder output, ModuleInfo moduleInfo, ServerConfiguration serverConfiguration) {

        output.append("<html>\n" +
                "<head>\n" +
                "    <title>Thread dump</title>\n" +
                "</head>\n" +
                "<style>.stacktrace {\n" +
                "    background: white;\n" +
                "    border: 1px solid #C1C6C8;\n" +
                "    border-left-width: 8px;\n" +
                "    padding: 5px;\n" +
                "    margin: 1em 0;\n" +
                "    line-height: 14px;\n" +
                "    white-space: pre !important;\n" +
                "    overflow: auto;\n" +
                "    font-size: 9pt;\n" +
                "    color: #8d2a1a;\n" +
                "    font-family: \"Monospaced\", Courier, monospace;\n" +
                "}\n" +
                "h1 {\n" +
                "    font-family: Verdana, Arial, sans-serif;\n" +
                "    font-size: 10pt;\n" +
                "}\n" +
                "table {\n" +
                "    font-family: Verdana, Arial, sans-serif;\n" +
                "    font-size: 8pt;\n" +
                "}\n" +
                "</style>\n" +
                "<body>\n");
        // Stack traces for every thread are captured in one call first, while state and lock
        // details are read later thread by thread, so they can come from a slightly later moment.
        // Sections follow the map's iteration order, which is not sorted.
        Map<Thread, StackTraceElement[]> stackTraces = Thread.getAllStackTraces();
        String timestamp = dateFormatter.formatDateTime(new Date());
        output.append("<h1 style='font-size:12pt'>Thread Dump</h1>");
        output.append("<table>");
        propertyOut(output, "Application", serverConfiguration.getLogicalName());
        propertyOut(output, "Version", moduleInfo.getVersion());
        propertyOut(output, "Build", moduleInfo.getBuildNumber());
        propertyOut(output, "Timestamp", timestamp + " UTC");
        output.append("</table>");

        for (Map.Entry<Thread, StackTraceElement[]> threadEntry : stackTraces.entrySet()) {
            Thread thread = threadEntry.getKey();
            String name = threadEntry.getKey().getName();
            // Each heading carries the anchor "T" plus the thread id, e.g. "T42", which the
            // lock-owner links below jump to.
            output.append("<h1 id='T").append(thread.getId()).append("'>").append(name).append("</h1>\n");

            output.append("<table>\n");
            propertyOut(output, "State", thread.getState().toString());

            ThreadInfo threadInfo = ManagementFactory.getThreadMXBean().getThreadInfo(thread.getId());
            if (threadInfo != null) {
                propertyOut(output, "LockName", threadInfo.getLockName());
                String lockOwnerName = threadInfo.getLockOwnerName();
                // A thread blocked on a lock held by thread 7 named "worker" gets a link to "#T7"
                // reading "worker"; with no owner the row is left out.
                propertyOut(output, "LockOwnerName", lockOwnerName == null ? null : "<a href='#T" + threadInfo.getLockOwnerId() + "'>" + lockOwnerName + "</a>");
                propertyOutIfPositive(output, "BlockedTime", threadInfo.getBlockedTime());
                propertyOutIfPositive(output, "BlockedCount", threadInfo.getBlockedCount());
            }

            if (thread instanceof PoolThread) {
                PoolThread poolThread = (PoolThread) thread;
                propertyOut(output, "ThreadPool", poolThread.getPoolName());

                long startTime = poolThread.getStartTime();
                // Task time is printed only when the pool thread has a positive start time, as
                // milliseconds elapsed since that start.
                if (startTime > 0) {
                    propertyOutIfPositive(output, "TaskTime", System.currentTimeMillis() - startTime);
                }
            }
            output.append("</table>\n");

            output.append("<div class='stacktrace'>\n");
            output.append(ThreadContent.getStackTraceString(threadEntry.getValue()));
            output.append("</div>\n");
        }
        output.append("\n</body>\n</html>");
        return timestamp;
    }


    /**
     * Zero and negative values are skipped, so both the MXBean's -1 "unavailable" marker and a
     * count of 0 produce no row.
     */
    private static void propertyOutIfPositive(StringBuilder stringBuilder, String name, long value) {
        if (value > 0) {
            propertyOut(stringBuilder, name, String.valueOf(value));
        }
    }

    /**
     * A null value produces no row, which is how absent lock names and owners drop out of the
     * table.
     */
    private static void propertyOut(StringBuilder stringBuilder, String name, String value) {
        if (value != null) {
            stringBuilder.append("<tr><td>")
                    .append(name)
                    .append("</td><td>")
                    .append(value)
                    .append("</td></tr>\n");
        }
    }


}
