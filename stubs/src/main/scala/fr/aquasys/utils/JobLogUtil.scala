// Stand-in for the platform's utilities: stores the log lines of a job execution (table job_logs, stubs/schema.sql).
package fr.aquasys.utils

import javax.inject.Inject

import anorm._
import play.api.db.Database

class JobLogUtil @Inject()(database: Database) {
  def log(jobExecutionId: Long, state: String, message: String, code: String): Unit = {
    database.withConnection { implicit c =>
      SQL"insert into job_logs(jobexecutionid, state, message, stationcode, date) values ($jobExecutionId, $state, $message, $code, now())"
        .executeUpdate()
    }
  }
}
