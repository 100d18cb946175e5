// Stand-in for the platform's messaging library: a job message {"jobExecutionId": 5, "parameters": {...}}.
package fr.aquasys.rabbitmq.domain

import play.api.libs.functional.syntax._
import play.api.libs.json._

case class JobInput(jobExecutionId: Long, parameters: JsValue)

object JobInput {
  implicit val jobInputReads: Reads[JobInput] = (
    (__ \ "jobExecutionId").read[Long] and
      (__ \ "parameters").read[JsValue]
    )(JobInput.apply _)
}
