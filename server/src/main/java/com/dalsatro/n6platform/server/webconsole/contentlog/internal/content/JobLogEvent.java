/*
 * Records the outcome of one job run as a "server.JobsLog" row: the job name, SUCCESS or FAILURE,
 * and, for failures, a hidden stack trace.
 */
package com.dalsatro.n6platform.server.webconsole.contentlog.internal.content;

import com.dalsatro.n6platform.server.core.content.Content;
import com.dalsatro.n6platform.server.core.content.ContentUtils;
import com.dalsatro.n6platform.server.core.content.Field;
import com.dalsatro.n6platform.server.core.content.Format;
import com.dalsatro.n6platform.server.system.jobs.JobResult;
import com.dalsatro.n6platform.server.system.jobs.internal.JobFailure;

@Content(contentType = "server.JobsLog", members= {"jobName", "jobResult", "exception"}, category="system")
public class JobLogEvent {

   private final String jobName;
   private final JobResult jobResult;

   /**
    * @param jobName
    * @param jobResult
    */
   public JobLogEvent(String jobName, JobResult jobResult) {
      this.jobName = jobName;
      this.jobResult = jobResult;
   }
   
   /**
    * @return
    */
   @Field(width=200)
   public String getJobName(){
      return jobName;
   }
   
   /**
    * @return
    */
   @Field(width=200)
   public String getJobResult(){
      // Collapses the result into one of two labels. The detail of a failure appears only in
      // getException.
      return jobResult.getSuccess()?"SUCCESS":"FAILURE";
   }

   /**
    * @return
    */
   @Field(format = Format.STACK_TRACE, hidden = true)
   public String getException() {

      boolean success = jobResult.getSuccess();
      if (success) {
         return null;
      }

      // Any result whose getSuccess is false must be a JobFailure, because it is cast here to
      // reach the throwable. A successful result returns null before the cast.
      JobFailure jobFailure = (JobFailure) jobResult;
      return ContentUtils.getStackTraceString(jobFailure.getThrowable());
   }
}
