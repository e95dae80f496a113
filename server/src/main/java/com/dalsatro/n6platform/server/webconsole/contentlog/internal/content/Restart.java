/*
 * Immutable record of one application startup, rebuilt by OperationLog.getRestarts from a startup
 * log entry and exposed as a map through jsonObjectAsMap.
 */
package com.dalsatro.n6platform.server.webconsole.contentlog.internal.content;

import com.dalsatro.n6platform.server.core.types.StructuredInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * Application startup record holding timestamp, version, build number and startup time
 */
public class Restart implements StructuredInfo {

   private final long timestamp;
   private final String version;
   private final String buildNumber;
   private final Long startupTime;

   /**
    * @param timestamp
    * @param version
    * @param buildNumber
    * @param startupTime
    */
   public Restart(long timestamp, String version, String buildNumber, Long startupTime) {

      this.version = version;
      this.buildNumber = buildNumber;
      this.timestamp = timestamp;
      this.startupTime = startupTime;
   }

   /**
    * @see com.dalsatro.n6platform.server.core.types.StructuredInfo#jsonObjectAsMap()
    */
   @Override
   public Map<String, Object> jsonObjectAsMap() {

      // A new map is built on each call. The timestamp is autoboxed to Long, and a null
      // startupTime stays in the map as a null value. The key here is "startupTime", not the
      // "startupTime:Duration" key used in the stored entry.
      Map<String, Object> map = new HashMap<>();
      map.put("version", version);
      map.put("buildNumber", buildNumber);
      map.put("timestamp", timestamp);
      map.put("startupTime", startupTime);

      return map;
   }
}
