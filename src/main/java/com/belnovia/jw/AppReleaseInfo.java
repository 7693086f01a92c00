package com.belnovia.jw;

import java.util.Date;

public class AppReleaseInfo {
	
    /**
     * The build time is kept as epoch milliseconds, and getBuildDate hands out this same Date
     * object on every call.
     */
    private static Date buildDate = new Date(1487332965818L);
    public static final Date getBuildDate() { return buildDate; }
    
    private static String project = "wikidtoken";
    public static final String getProject() { return project; }

    private static String revisionNum = "32";
    public static final String getRevisionNum() { return revisionNum; }

    private static String buildTimeStamp = "2017-02-17T12:02:45+0000";
    public static final String getBuildTimeStamp() { return buildTimeStamp; }

    private static String copyright = "Copyright 2001-2017 Acme Corp.";
    public static final String getCopyright() { return copyright; }

    private static String versionNum = "3.1";
    public static final String getVersionNum() { return versionNum; }

    /**
     * A literal made of project, versionNum and revisionNum joined by hyphens, so editing one of
     * those fields does not update it.
     */
    private static String version = "wikidtoken-3.1.32";
    public static final String getVersion() { return version; }

    private static String organization = "Acme Corp.";
    public static final String getOrganization() { return organization; }

    private static String home = "http://www.acme.example";
    public static final String getHome() { return home; }
}
