// Stand-in for the platform's messaging library: RPC server answering each request's replyTo with its correlationId.
package fr.aquasys.rabbitmq.api

import fr.aquasys.rabbitmq.util.LogUtil
import play.api.libs.json.{JsValue, Json}

import scala.util.control.NonFatal

abstract class RPCModel {
  val logUtil: LogUtil = new LogUtil()

  def getRoutingKeys(): Seq[String]

  def execute(routingKey: String, message: JsValue): String

  // one queue per class, bound to every key, gone when the service stops
  Rabbit.consume(getClass.getName, durable = false, getRoutingKeys()) { (routingKey, body, props) =>
    val answer = try execute(routingKey, Json.parse(body))
    catch {
      case NonFatal(e) =>
        logUtil.error(s"RPC message on $routingKey failed: $e\n$body")
        Json.obj("error" -> 500).toString
    }
    Rabbit.reply(props, answer)
  }
}
