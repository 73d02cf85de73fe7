/*
 * A title and subtitle pair with an active flag and a visibility flag, used as a simple labelled
 * entry.
 */
package com.zalvilor.android.airshare.bean;

public class LabeledValue {
    private String title;
    private String subtitle;
    private boolean active;
    /**
     * Only this initializer sets visibility, so both constructors produce a visible value.
     */
    private boolean visible = true;


    /**
     * Starts inactive; use the three-argument constructor to start active.
     */
    public LabeledValue(String title, String subtitle) {
        this(false, title, subtitle);
    }

    public LabeledValue(boolean active, String title, String subtitle) {
        this.active = active;
        this.title = title;
        this.subtitle = subtitle;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
