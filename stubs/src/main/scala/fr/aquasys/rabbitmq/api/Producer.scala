// Stand-in for the platform's messaging library: publishes topic messages and RPC requests.
package fr.aquasys.rabbitmq.api

import play.api.libs.json.{JsError, Json, Reads}

import scala.concurrent.ExecutionContext.Implicits.global
import scala.concurrent.Future

trait Producer {
  def sendTopic(routingKey: String, message: String): Unit = Rabbit.publish(Rabbit.exchange, routingKey, null, message)

  /** The Future fails when the reply is not JSON that reads as T (e.g. {"error": 404}). */
  def sendRPC[T: Reads](routingKey: String, message: String): Future[T] =
    Rabbit.rpc(routingKey, message).map(reply => Json.parse(reply).validate[T].fold(
      error => throw new Exception(s"Invalid reply on $routingKey: $reply ${JsError.toJson(error)}"),
      value => value))
}
