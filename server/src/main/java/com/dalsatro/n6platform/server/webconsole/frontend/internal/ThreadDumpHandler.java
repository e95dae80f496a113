/*
 * Serves the /threaddump path of the web console HTTP server. A request with a name parameter
 * returns the raw bytes of that file from the thread dump directory, but only if it exists and its
 * canonical path lies within that directory. Without the parameter, a fresh HTML thread dump of
 * the running server is generated and written.
 */
package com.dalsatro.n6platform.server.webconsole.frontend.internal;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.dalsatro.n6platform.server.core.config.ModuleInfoProvider;
import com.dalsatro.n6platform.server.core.config.ServerConfiguration;
import com.dalsatro.n6platform.server.system.httpserver.RequestHandler;
import com.dalsatro.n6platform.server.system.threads.internal.content.ThreadDumpContentGenerator;
import com.dalsatro.n6platform.server.system.threads.internal.content.ThreadDumpGenerator;
import com.dalsatro.n6platform.server.webconsole.server.WebConsoleHttpServer;
import com.dalsatro.n6platform.util.basic.FileUtils;
import com.dalsatro.n6platform.util.basic.Guards;
import com.dalsatro.n6platform.util.function.CheckedRunnable;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.IOException;

import org.eclipse.jetty.http.HttpHeader;

@Singleton
public class ThreadDumpHandler implements RequestHandler {

    private final ThreadDumpContentGenerator threadDumpContentGenerator;
    private final ModuleInfoProvider moduleInfoProvider;
    private final ServerConfiguration serverConfiguration;

    @Inject
    public ThreadDumpHandler(WebConsoleHttpServer webConsoleHttpServer, ThreadDumpContentGenerator threadDumpContentGenerator, ModuleInfoProvider moduleInfoProvider, ServerConfiguration serverConfiguration) {
        this.threadDumpContentGenerator = threadDumpContentGenerator;
        this.moduleInfoProvider = moduleInfoProvider;
        this.serverConfiguration = serverConfiguration;
        // Registers with the server in the constructor, so the handler is live as soon as Guice
        // creates the singleton.
        webConsoleHttpServer.addHandler("/threaddump", this);
    }

    @Override
    public boolean handle(HttpServletRequest request, HttpServletResponse response) {
        // Cast to CheckedRunnable so the IOException thrown by isInside, file reading and the
        // output stream can be raised inside the lambda.
        Guards.unchecked((CheckedRunnable) () -> {
            String name = request.getParameter("name");
            // Set before either branch, so a named file is also labelled as UTF-8 HTML whatever it
            // contains.
            response.setContentType("text/html; charset=utf-8");
            if (name != null) {
                File threadDumpDir = threadDumpContentGenerator.getThreadDumpDir();
                File threadFile = new File(threadDumpDir, name);
                // A missing or outside file writes nothing, leaving an empty response with only
                // the content type set; exists runs first, then isInside compares canonical paths,
                // so a name like ../app.log is rejected even when that file exists.
                if (threadFile.exists() && isInside(threadDumpDir, threadFile)) {
                    byte[] bytes = FileUtils.readFile(threadFile);
                    response.setIntHeader(HttpHeader.CONTENT_LENGTH.asString(), bytes.length);
                    response.getOutputStream().write(bytes);
                }
            } else {
                StringBuilder stringBuilder = new StringBuilder();
                ThreadDumpGenerator.generateThreadDumpHtml(stringBuilder, moduleInfoProvider.getPrimaryModule(), serverConfiguration);
                response.getOutputStream().print(stringBuilder.toString());
            }
        });
        // Returns true on every path, including when no file was written.
        return true;
    }

    // Only files located inside the thread dump directory may be served
    private static boolean isInside(File dir, File file) throws IOException {
        // Canonical paths resolve .. segments and symbolic links, and Path.startsWith compares
        // whole name elements, so /dumps2/a is not treated as inside /dumps. A null directory
        // yields false.
        return dir != null && file.getCanonicalFile().toPath().startsWith(dir.getCanonicalFile().toPath());
    }
}
