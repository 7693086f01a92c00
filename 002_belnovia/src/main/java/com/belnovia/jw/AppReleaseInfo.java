package com.belnovia.jw;

import java.util.Date;

/**
 * Information about the specific release
 * of the application itself.
 */
public class AppReleaseInfo {
    /**
     * Build date in milliseconds since the epoch. The getter returns this shared, mutable Date, so
     * a caller that changes it changes it for every caller.
     */
    private static Date buildDate = new Date(1174311015566L);
    /**
     * This is the date of the build.
     */
    public static final Date getBuildDate() {
        return buildDate;
    }
    
    private static String versionNum = "3.0";
    /**
     * This is the version number the user sees.
     */
    public static final String getVersionNum() {
        return versionNum;
    }
    
    private static String revisionNum = "5";
    /**
     * This is the revision number for this version.
     */
    public static final String getRevisionNum() {
        return revisionNum;
    }
    
    /**
     * Kept apart from buildDate; the two must be changed together.
     */
    private static String buildTimeStamp = "2007-03-19T08:30:11-0500";
    /**
     * This is the date and time the build was performed.
     */
    public static final String getBuildTimeStamp() {
        return buildTimeStamp;
    }
    
    /**
     * Stored whole, not built from project, versionNum and revisionNum, so all four must be edited
     * together.
     */
    private static String version = "jWiKID-3.0.5";
    /**
     * This is the full product name and version.
     */
    public static final String getVersion() {
        return version;
    }
    
    private static String project = "jWiKID";
    /**
     * This is the name of the product only.
     */
    public static final String getProject() {
        return project;
    }
    
    private static String copyright = "Copyright 2001-2007 Sample Corp.";
    /**
     * Our Product's current copyright.
     */
    public static final String getCopyright() {
        return copyright;
    }
    
    private static String home = "http://www.sample-corp.example";
    /**
     * Our Product's or Project's official home.
     */
    public static final String getHome() {
        return home;
    }
    
    private static String organization = "Sample Corp.";
    /**
     * The organization or person responsible for protection of
     * this product.
     */
    public static final String getOrganization() {
        return organization;
    }
}
