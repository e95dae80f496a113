/*
 * Describes one saved thread-dump file as a row of the "server.ThreadDumps" content type, listed
 * by date with a manual-dump toolbar button. The id is hidden, and the only visible link opens the
 * dump by its name.
 */
package com.dalsatro.n6platform.server.system.threads.internal.content;

import com.dalsatro.n6platform.server.core.content.Content;
import com.dalsatro.n6platform.server.core.content.Field;
import com.dalsatro.n6platform.server.core.content.HyperLink;

import java.util.Date;

@Content(contentType = "server.ThreadDumps",
        menuText = "Thread Dumps",
        members = {"id", "date", "threadDump"},
        sortBy = "date",
        category = "system",
        toolbarButtons = "manualDump"
)
public class ThreadDumpContent {

    private final String id;
    private final Date date;
    private final String name;

    public ThreadDumpContent(String id, Date date, String name) {
        this.id = id;
        this.date = date;
        this.name = name;
    }

    @Field(contentId = true, hidden = true)
    public String getId() {
        return id;
    }

    public Date getDate() {
        return date;
    }

    @Field(width = 300)
    public HyperLink getThreadDump() {
        // The link targets the /threaddump path with the dump's name as the name parameter and
        // shows that name beside the dump icon.
        return new HyperLink.Builder("/threaddump?name=" + name)
                .image("/server/images/threaddump.png")
                .text(name)
                .build();
    }
}
