/*
 * Holds one row of the "server.OperationsLog" content: who did what, from which host, and with
 * which parameters. A row is built either from an InvocationContext, whose display name, host,
 * icon, parameters and user name are copied field by field, or from explicit values, such as the
 * startup entry OperationLog writes. All fields are final and set once.
 */
package com.dalsatro.n6platform.server.webconsole.contentlog.internal.content;

import com.dalsatro.n6platform.server.core.content.Content;
import com.dalsatro.n6platform.server.core.content.Field;
import com.dalsatro.n6platform.server.core.content.Format;
import com.dalsatro.n6platform.server.core.exceptions.Icon;
import com.dalsatro.n6platform.server.webconsole.provider.internal.InvocationContext;

import java.util.Map;

@Content(contentType = "server.OperationsLog", category = "webconsole", members = {"account", "operationType", "name", "parameters", "remoteHost"})
public class OperationLogEvent {

   private final String displayName;
   private final String remoteHost;
   private final Icon operationType;
   private final String account;
   private final Map<String, Object> parameters;

   /**
    * @param invocationContext
    */
   public OperationLogEvent(InvocationContext invocationContext) {
      this(invocationContext.getDisplayName(), invocationContext.getRemoteHost(), invocationContext.getDisplayIcon(),
                       invocationContext.getDisplayParameters(), invocationContext.getUserName());
   }

   /**
    * @param displayName
    * @param remoteHost
    * @param operationType 
    * @param parameters 
    * @param account 
    */
   public OperationLogEvent(String displayName, String remoteHost, Icon operationType, Map<String, Object> parameters, String account) {

      this.displayName = displayName;
      this.remoteHost = remoteHost;
      this.operationType = operationType;
      // The map is kept as the same reference that was passed in, not a copy. Any later changes
      // the caller makes to it show in this event.
      this.parameters = parameters;
      this.account = account;
   }
   
   /**
    * @return
    */
   @Field(width=150)
   public String getAccount() {
      return account;
   }
   
   /**
    * @return
    */
   public String getName() {

      // The displayName field is exposed as the "name" member.
      return displayName;
   }

   /**
    * @return
    */
   @Field(format = Format.REMOTE_HOST)
   public String getRemoteHost() {

      return remoteHost;
   }
   
   /**
    * @return
    */
   public Icon getOperationType() {
      return operationType;
   }

   /**
    * @return
    */
   @Field(format=Format.STRUCTURED_INFO)
   public Map<String, Object> getParameters() {
      return parameters;
   }
}
