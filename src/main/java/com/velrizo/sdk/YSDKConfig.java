/*
 * Loads key=value lines from a stream into a static map and derives an environment flag from the
 * YSDK_URL entry. readEnvironmentConfig passes the stream line by line through read and parseLine,
 * then compares the stored value with two fixed URLs. Entries build up across calls, and a
 * repeated key keeps its last value.
 */
package com.velrizo.sdk;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Properties;

public class YSDKConfig {

  private static HashMap<String, Properties> propertyMap =
      new HashMap<String, Properties>();

  public static int readEnvironmentConfig(InputStream mInputStream) throws IOException {
    iniReader(mInputStream);
    // 0: production YSDK URL, 1: test URL or anything else
    if ("https://ysdktest.qq.com".equals(getPropertyValue("YSDK_URL"))) {
      return 1;
    } else if ("https://ysdk.qq.com".equals(getPropertyValue("YSDK_URL"))) {
      return 0;
    } else {
      return 1;
    }
  }

  private static boolean iniReader(InputStream mInputStream) throws IOException {
    read(new BufferedReader(new InputStreamReader(mInputStream)));
    return false;
  }

  protected static void read(BufferedReader reader) throws IOException {
    String line;
    while ((line = reader.readLine()) != null) {
      parseLine(line);
    }
  }

  /**
   * The line is split at the first '=', so "A=b=c" stores key "A" with value "b=c". Neither side
   * is trimmed around the '=', so "A = b" stores key "A " and cannot be found under "A".
   */
  protected static void parseLine(String line) {
    line = line.trim();
    Properties prop;
    prop = new Properties();
    // lines starting with ';' are comments; others are "name=value"
    if (!line.startsWith(";") && line.matches(".*=.*")) {
      int i = line.indexOf('=');
      String name = line.substring(0, i);
      String value = line.substring(i + 1);
      propertyMap.put(name, prop);
      prop.setProperty(name, value);
    }
  }

  /**
   * An absent key gives the empty string, so a stream without YSDK_URL makes readEnvironmentConfig
   * return 1.
   */
  public static String getPropertyValue(String key) {
    if (propertyMap != null && propertyMap.get(key) != null) {
      return propertyMap.get(key).getProperty(key);
    }
    return "";
  }

}
