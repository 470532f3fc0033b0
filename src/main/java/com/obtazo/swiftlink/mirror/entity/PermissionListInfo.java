package com.obtazo.swiftlink.mirror.entity;

/**
 * One row of the permission check list: title, explanation and whether it is granted.
 */
public class PermissionListInfo {
    private String name;
    private String content;
    private boolean state;

    public PermissionListInfo(String name, String content, boolean state) {
        this.name = name;
        this.content = content;
        this.state = state;
    }

    public String getName() {
        return name;
    }

    public String getContent() {
        return content;
    }

    public boolean isState() {
        return state;
    }

    public void setState(boolean state) {
        this.state = state;
    }
}
