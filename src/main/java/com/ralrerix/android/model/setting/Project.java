package com.ralrerix.android.model.setting;

/**
 * A project of an intelligence server. toString gives the project name.
 */
public class Project {

    private String name;
    private String id;

    public Project(String name) {
        this.name = name;
    }

    public Project(String name, String id) {
        this.name = name;
        this.id = id;
    }

    public String getId() {
        return id;
    }

    @Override
    public String toString() {
        return name;
    }
}
