/*
 * Holds one saved layout: a numeric id, a display name, the default page number and the layout
 * contents as a single string. The fields are set only in the constructor and read through
 * getters, so an instance does not change once built.
 */
package com.soldelin.physicalc;

import java.util.Objects;

public final class CustomLayout {
    private int id;
    private String name;
    private int defaultPage;
    private String contents;


    public CustomLayout(int id, String name, int defaultPage, String contents) {
        this.id = id;
        this.name = name;
        this.defaultPage = defaultPage;
        this.contents = contents;
    }

    public final String getContents() {
        return this.contents;
    }

    public final int getDefaultPage() {
        return this.defaultPage;
    }

    public final int getId() {
        return this.id;
    }

    public final String getName() {
        return this.name;
    }

    /**
     * Two layouts are equal only when all four fields match, and null names or contents count as
     * equal to each other. hashCode mixes the same fields with multiplier 31, with nulls adding 0.
     */
    @Override
    public boolean equals(Object o) {
        if (this != o) {
            if (o instanceof CustomLayout) {
                CustomLayout other = (CustomLayout) o;
                if (id == other.id && Objects.equals(name, other.name) && defaultPage == other.defaultPage
                        && Objects.equals(contents, other.contents)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        int result = id * 31;
        result = ((result + (name != null ? name.hashCode() : 0)) * 31 + defaultPage) * 31;
        return result + (contents != null ? contents.hashCode() : 0);
    }

    @Override
    public String toString() {
        return "CustomLayout(id=" + id + ", name=" + name + ", defaultPage=" + defaultPage + ", contents=" + contents + ")";
    }
}
