/*
 * Plain bean for an .xapk manifest: package identity, versions, SDK levels, permissions, and two
 * nested lists of expansion files and split APKs. Field names and their getters and setters are
 * snake case, except splitApks and splitConfigs.
 */
package com.lorretra.download.bean;

import java.util.List;

/**
 * The manifest.json of an .xapk file, as XapkManifestParser reads it.
 */
public class XAPKManifest {
    private int xapk_version;
    private String package_name;
    private String name;
    /**
     * Version code, version name and both SDK levels are Strings, so callers must parse them
     * before comparing; "21" has to become 21 before a >= check.
     */
    private String version_code;
    private String version_name;
    private String min_sdk_version;
    private String target_sdk_version;
    /**
     * An int, so it holds sizes only up to Integer.MAX_VALUE, 2147483647 bytes.
     */
    private int total_size;
    /**
     * All four lists stay null until a setter runs, so check for null before iterating.
     */
    private List<String> permissions;
    /**
     * One ExpansionsBean per entry, each a file name plus a location and a path for installing it.
     */
    private List<ExpansionsBean> expansions;
    /**
     * One SplitApk per split entry, each pairing a file name with an id.
     */
    private List<SplitApk> splitApks;
    /**
     * Holds names only, with no files attached.
     */
    private List<String> splitConfigs;

    public int getXapk_version() {
        return xapk_version;
    }

    public void setXapk_version(int xapk_version) {
        this.xapk_version = xapk_version;
    }

    public String getPackage_name() {
        return package_name;
    }

    public void setPackage_name(String package_name) {
        this.package_name = package_name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getVersion_code() {
        return version_code;
    }

    public void setVersion_code(String version_code) {
        this.version_code = version_code;
    }

    public String getVersion_name() {
        return version_name;
    }

    public void setVersion_name(String version_name) {
        this.version_name = version_name;
    }

    public String getMin_sdk_version() {
        return min_sdk_version;
    }

    public void setMin_sdk_version(String min_sdk_version) {
        this.min_sdk_version = min_sdk_version;
    }

    public String getTarget_sdk_version() {
        return target_sdk_version;
    }

    public void setTarget_sdk_version(String target_sdk_version) {
        this.target_sdk_version = target_sdk_version;
    }

    public int getTotal_size() {
        return total_size;
    }

    public void setTotal_size(int total_size) {
        this.total_size = total_size;
    }

    public List<String> getPermissions() {
        return permissions;
    }

    public void setPermissions(List<String> permissions) {
        this.permissions = permissions;
    }

    public List<ExpansionsBean> getExpansions() {
        return expansions;
    }

    public void setExpansions(List<ExpansionsBean> expansions) {
        this.expansions = expansions;
    }

    public List<SplitApk> getSplitApks() {
        return splitApks;
    }

    public void setSplitApks(List<SplitApk> splitApks) {
        this.splitApks = splitApks;
    }

    public List<String> getSplitConfigs() {
        return splitConfigs;
    }

    public void setSplitConfigs(List<String> splitConfigs) {
        this.splitConfigs = splitConfigs;
    }

    /**
     * Values are kept as stored; install_location and install_path are neither checked nor
     * normalized here.
     */
    public static class ExpansionsBean {
        private String file;
        private String install_location;
        private String install_path;

        public String getFile() {
            return file;
        }

        public void setFile(String file) {
            this.file = file;
        }

        public String getInstall_location() {
            return install_location;
        }

        public void setInstall_location(String install_location) {
            this.install_location = install_location;
        }

        public String getInstall_path() {
            return install_path;
        }

        public void setInstall_path(String install_path) {
            this.install_path = install_path;
        }
    }

    /**
     * Pairs a file name with an id; both are plain Strings with no checks.
     */
    public static class SplitApk {
        private String file;
        private String id;

        public String getFile() {
            return file;
        }

        public void setFile(String file) {
            this.file = file;
        }

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }
    }
}
