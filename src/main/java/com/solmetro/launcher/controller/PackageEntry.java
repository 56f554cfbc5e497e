/*
 * Holds a package name and an integer code, plus an optional section group that only the
 * package-private constructor sets. Equality and hashing use the name and code alone, so entries
 * with the same name and code compare equal even when their groups differ.
 */
package com.solmetro.launcher.controller;

import app.launcher.sections.SectionGroup;

/**
 * Carries a package name, a code and optionally the package's section group.
 * Equality depends on the package name and the code only.
 */
public class PackageEntry {

    private String packageName;
    private int code;
    private SectionGroup info;

    public PackageEntry(String packageName, int code) {
        this.packageName = packageName;
        this.code = code;
    }

    PackageEntry(String packageName, int code, SectionGroup info) {
        this.packageName = packageName;
        this.code = code;
        this.info = info;
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // An exact class match rather than instanceof, so a subclass instance never equals a
        // PackageEntry.
        if (o == null || PackageEntry.class != o.getClass()) return false;

        PackageEntry entry = (PackageEntry) o;

        if (code != entry.code) return false;
        if (packageName != null ? !packageName.equals(entry.packageName) : entry.packageName != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        // A null name hashes as 0; for example, a null name with code 5 gives 31*0+5 = 5.
        int result = packageName != null ? packageName.hashCode() : 0;
        result = 31 * result + code;
        return result;
    }

    public int getCode() { return code; }

    public SectionGroup getInfo() { return info; }
}
