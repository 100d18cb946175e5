// Stand-in for the platform's utilities: reads the filters of a job.
package fr.aquasys.utils

import fr.aquasys.daeau.job.model.{JobParameters, JobState}
import play.api.libs.json.{Format, JsError}

object JobUtil {
  /** Reads the "filters" object of the job's parameters as T; logs an ERROR line and returns default when it does not read. */
  def getFilters[T](params: JobParameters, jobExecutionId: Long, jobLogUtil: JobLogUtil, default: T, keepProfile: Boolean)
                   (implicit format: Format[T]): T =
    (params.parameters \ "filters").validate[T].fold(
      error => {
        jobLogUtil.log(jobExecutionId, JobState.ERROR, "Invalid job filters : " + JsError.toJson(error).toString, "")
        default
      },
      filters => filters)
}
