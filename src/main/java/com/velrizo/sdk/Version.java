/*
 * Holds the SDK version string as one compile-time constant.
 */
package com.velrizo.sdk;

public class Version {

    public static final String VERSION = "5.0.0.39";

}
