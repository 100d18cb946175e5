// Stand-in for the platform's data access: the parameters of a job execution.
package fr.aquasys.daeau.job.model

import fr.aquasys.rabbitmq.domain.JobInput
import play.api.libs.json.JsValue

class JobParameters(message: JobInput) {
  val parameters: JsValue = message.parameters
}
