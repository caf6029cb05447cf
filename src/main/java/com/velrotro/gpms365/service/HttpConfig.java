package com.velrotro.gpms365.service;

/**
 * The operator's server: its address comes from the system property gpms365.server, read at each
 * call.
 */
public class HttpConfig {

    public static String getServerUrl() {
        return System.getProperty("gpms365.server", "http://localhost:8080");
    }

    public static String getHomeUrl() {
        return getServerUrl() + "/";
    }

    public static String getCheckAppVersionUrl() {
        return getServerUrl() + "/version.json";
    }
}
