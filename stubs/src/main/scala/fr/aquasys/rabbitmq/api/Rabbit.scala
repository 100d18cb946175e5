// Stand-in for the platform's messaging library: one RabbitMQ connection per JVM, the durable topic exchange,
// publishing, RPC replies and consumers (settings rabbitmq.* of application.conf).
package fr.aquasys.rabbitmq.api

import java.nio.charset.StandardCharsets.UTF_8
import java.util.UUID
import java.util.concurrent.{ConcurrentHashMap, Executors}

import com.rabbitmq.client.AMQP.BasicProperties
import com.rabbitmq.client._
import com.typesafe.config.ConfigFactory

import scala.concurrent.{Future, Promise}

/**
 * Opens one lazy RabbitMQ connection from the rabbitmq.* settings, and each new channel declares
 * the durable topic exchange. Every publish shares one channel under its lock. rpc stores a
 * promise in pending under a random correlation id, publishes it as mandatory and completes it
 * from the server-named reply queue, or fails it when the broker returns the message unrouted.
 * consume acks each delivery after its handler, even one that throws.
 */
object Rabbit {
  private val config = ConfigFactory.load()
  val exchange: String = config.getString("rabbitmq.exchange")

  lazy val connection: Connection = {
    val factory = new ConnectionFactory()
    factory.setHost(config.getString("rabbitmq.host"))
    factory.setPort(config.getInt("rabbitmq.port"))
    factory.setUsername(config.getString("rabbitmq.user"))
    factory.setPassword(config.getString("rabbitmq.password"))
    // handlers may block on RPC replies, so consumers get as many threads as they need
    factory.setSharedExecutor(Executors.newCachedThreadPool())
    factory.newConnection()
  }

  def newChannel(): Channel = {
    val channel = connection.createChannel()
    channel.exchangeDeclare(exchange, BuiltinExchangeType.TOPIC, true)
    channel
  }

  private val pending = new ConcurrentHashMap[String, Promise[String]]()

  private lazy val publishChannel: Channel = {
    val channel = newChannel()
    // an RPC message that no queue takes fails its Future instead of waiting for a reply
    channel.addReturnListener(new ReturnListener {
      override def handleReturn(replyCode: Int, replyText: String, exchangeName: String, routingKey: String,
                                props: BasicProperties, body: Array[Byte]): Unit =
        Option(props.getCorrelationId).flatMap(id => Option(pending.remove(id)))
          .foreach(_.tryFailure(new Exception(s"No consumer for routing key $routingKey")))
    })
    channel
  }

  def publish(exchangeName: String, routingKey: String, props: BasicProperties, message: String,
              mandatory: Boolean = false): Unit =
    publishChannel.synchronized {
      publishChannel.basicPublish(exchangeName, routingKey, mandatory, props, message.getBytes(UTF_8))
    }

  private lazy val replyQueue: String = {
    val channel = connection.createChannel()
    val queue = channel.queueDeclare().getQueue
    channel.basicConsume(queue, true, new DefaultConsumer(channel) {
      override def handleDelivery(tag: String, envelope: Envelope, props: BasicProperties, body: Array[Byte]): Unit =
        Option(props.getCorrelationId).flatMap(id => Option(pending.remove(id)))
          .foreach(_.trySuccess(new String(body, UTF_8)))
    })
    queue
  }

  def rpc(routingKey: String, message: String): Future[String] = {
    val correlationId = UUID.randomUUID().toString
    val promise = Promise[String]()
    pending.put(correlationId, promise)
    val props = new BasicProperties.Builder().correlationId(correlationId).replyTo(replyQueue)
      .contentType("application/json").build()
    publish(exchange, routingKey, props, message, mandatory = true)
    promise.future
  }

  def reply(props: BasicProperties, message: String): Unit =
    if (props.getReplyTo != null) {
      publish("", props.getReplyTo, new BasicProperties.Builder().correlationId(props.getCorrelationId)
        .contentType("application/json").build(), message)
    }

  /** Declares a queue bound to keys on the exchange and hands each message (routing key, body, properties) to handle. */
  def consume(queue: String, durable: Boolean, keys: Seq[String])(handle: (String, String, BasicProperties) => Unit): Unit = {
    val channel = newChannel()
    val name = s"$exchange:$queue"
    channel.queueDeclare(name, durable, false, !durable, null)
    keys.foreach(key => channel.queueBind(name, exchange, key))
    channel.basicConsume(name, false, new DefaultConsumer(channel) {
      override def handleDelivery(tag: String, envelope: Envelope, props: BasicProperties, body: Array[Byte]): Unit =
        try handle(envelope.getRoutingKey, new String(body, UTF_8), props)
        finally channel.basicAck(envelope.getDeliveryTag, false)
    })
  }
}
