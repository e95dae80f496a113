package com.dalsatro.n6platform.server.core.incidents;

import com.dalsatro.n6platform.server.core.exceptions.Icon;

/**
 * A named part of the application that incidents, jobs and checks belong to. Areas are registered
 * and looked up by name.
 */
public class FunctionalArea {

    private final String name;
    private final Icon icon;

    public FunctionalArea(String name, String image, String description) {
        this.name = name;
        this.icon = new Icon(name, image, description);
    }

    public String getName() {
        return name;
    }

    public Icon getIcon() {
        return icon;
    }
}
