/*
 * Exposes one content log's settings and statistics as a "server.Logs" content row, plus an
 * operation that wipes the log. Each getter reads from the wrapped ContentLogImpl at call time, so
 * the values reflect the log's current state whenever the row is read, not a snapshot taken at
 * construction. The module info is the only value fixed when the row is built. Instances come from
 * ContentLogConfigContentGenerator, which pairs each log with the module info looked up from the
 * log's content class.
 */
package com.dalsatro.n6platform.server.webconsole.contentlog.internal.content;

import com.dalsatro.n6platform.server.core.config.ModuleInfo;
import com.dalsatro.n6platform.server.core.config.types.BooleanConfig;
import com.dalsatro.n6platform.server.core.config.types.SizeConfig;
import com.dalsatro.n6platform.server.core.config.types.StringConfig;
import com.dalsatro.n6platform.server.core.content.Content;
import com.dalsatro.n6platform.server.core.content.Field;
import com.dalsatro.n6platform.server.core.content.Format;
import com.dalsatro.n6platform.server.core.content.Operation;
import com.dalsatro.n6platform.server.core.content.log.ContentLogLink;
import com.dalsatro.n6platform.server.core.types.StructuredInfo;
import com.dalsatro.n6platform.server.webconsole.contentlog.internal.ContentLogImpl;

import java.util.Date;
import java.util.List;

@Content(contentType = "server.Logs", category = "configuration", members = {"module", "name", "persistent", "currentTotalSize", "maxTotalSize",
                  "maxFileSize", "oldestMessage", "retention", "fileInfos", "excludeFilter", "excluded", "wipe", "id"})
public class ContentLogConfigContent<T> {

   private final ContentLogImpl<T> contentLog;
   private final ModuleInfo moduleInfo;

   /**
    * @param configuration
    * @param moduleInfo
    */
   public ContentLogConfigContent(ContentLogImpl<T> configuration, ModuleInfo moduleInfo) {

      this.contentLog = configuration;
      this.moduleInfo = moduleInfo;
   }

   /**
    * @return
    */
   @Field(caption = " ")
   public ModuleInfo getModule() {

      return moduleInfo;
   }

   /**
    * @return
    */
   @Field(contentId = true, hidden = true)
   public String getId() {

      // The log name serves as the content id. ContentLogConfigContentGenerator.contentForId looks
      // logs up by it, and update sorts by it after module. The visible name member shows the log
      // link instead.
      return contentLog.getName();
   }

   /**
    * @return
    */
   public ContentLogLink getName() {

      return contentLog.getContentLogLink();
   }

   /**
    * @return
    */
   public SizeConfig getMaxTotalSize() {

      return contentLog.getMaxTotalSize();
   }

   /**
    * @return
    */
   public SizeConfig getMaxFileSize() {

      return contentLog.getMaxFileSize();
   }
   
   /**
    * @return
    */
   public BooleanConfig getPersistent(){

      return contentLog.getPersistent();
   }

   /**
    * @return
    */
   @Field(format = Format.SIZE)
   public long getCurrentTotalSize() {

      return contentLog.getCurrentTotalSize();
   }

   /**
    * @return
    */
   public Date getOldestMessage() {

      return contentLog.getOldestMessage();
   }

   /**
    * @return
    */
   @Field(hidden = true, format = Format.STRUCTURED_INFO, suppressBlink = true)
   public List<StructuredInfo> getFileInfos() {

      return contentLog.getFileInfos();
   }
   
   @Field(width=250)
   public StringConfig getExcludeFilter() {
      return contentLog.getExcludeFilter();
   }

   @Field
   public long getExcluded() {
      // Read live from the log's excluded count on every call, next to the exclude filter above.
      return contentLog.getExcludedCount();
   }

   
   /**
    * @return
    */
   @Field(hidden = true, format = Format.DURATION)
   public Long getRetention() {

      return contentLog.getRetention();
   }

   
   /**
    * Wipe content log
    */
   @Operation
   public void wipe() {

      // Delegates straight to the log's wipe. The row keeps no state of its own, so later reads
      // show whatever the log reports after wiping.
      contentLog.wipe();
   }
}
