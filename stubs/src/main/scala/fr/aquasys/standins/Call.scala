// Sends one RPC message to a routing key and prints the reply: Call <routingKey> '<json>'.
// A job key (piezometry.job.*) gets a plain topic message, as jobs have no reply.
package fr.aquasys.standins

import fr.aquasys.rabbitmq.api.{Producer, Rabbit}
import play.api.libs.json.JsValue

import scala.concurrent.Await
import scala.concurrent.duration._
import scala.util.Try

object Call extends Producer {
  def main(args: Array[String]): Unit = {
    if (args(0).startsWith("piezometry.job.")) {
      sendTopic(args(0), args.lift(1).getOrElse("{}"))
      Rabbit.connection.close()
      println("Job message sent")
      sys.exit(0)
    }
    val reply = Try(Await.result(sendRPC[JsValue](args(0), args.lift(1).getOrElse("{}")), 5.minutes))
    reply.fold(e => System.err.println(e.getMessage), json => println(json))
    sys.exit(if (reply.isSuccess) 0 else 1)
  }
}
