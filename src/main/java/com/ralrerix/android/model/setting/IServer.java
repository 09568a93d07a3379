package com.ralrerix.android.model.setting;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * An intelligence server with its projects, as listed by the getProjects task. toString gives the
 * server name.
 */
public class IServer {

    private String name;
    private List<Project> projects = new ArrayList<Project>();

    public IServer(String name) {
        this.name = name;
    }

    public void addProject(Project project) {
        projects.add(project);
    }

    public Collection<Project> getProjects() {
        return projects;
    }

    @Override
    public String toString() {
        return name;
    }
}
