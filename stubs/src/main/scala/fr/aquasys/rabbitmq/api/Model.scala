// Stand-in for the platform's messaging library: consumer of the job messages bound to a topic pattern.
package fr.aquasys.rabbitmq.api

import fr.aquasys.rabbitmq.domain.JobInput
import fr.aquasys.rabbitmq.util.LogUtil
import play.api.libs.json.Json

import scala.util.control.NonFatal

abstract class Model {
  val logUtil: LogUtil = new LogUtil()

  def getRoutingKey(): String

  def execute(routingKey: String, message: JobInput): Unit

  // durable queue, so that jobs sent while the service is down wait for it
  Rabbit.consume(getRoutingKey(), durable = true, Seq(getRoutingKey())) { (routingKey, body, _) =>
    try execute(routingKey, Json.parse(body).as[JobInput])
    catch {
      case NonFatal(e) => logUtil.error(s"Job message on $routingKey failed: $e\n$body")
    }
  }
}
