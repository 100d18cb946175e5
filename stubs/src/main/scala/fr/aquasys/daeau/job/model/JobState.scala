// Stand-in for the platform's data access: the state of a job log line.
package fr.aquasys.daeau.job.model

object JobState {
  val INFO = "info"
  val WARNING = "warning"
  val SUCCESS = "success"
  val ERROR = "error"
}
