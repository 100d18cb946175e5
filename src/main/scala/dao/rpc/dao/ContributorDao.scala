/*
 * Fetches one contributor by id with an RPC request over RabbitMQ, from a single injected
 * instance.
 */
package dao.rpc.dao

import javax.inject.{Inject, Singleton}

import domain.input.Contributor
import fr.aquasys.rabbitmq.api.Producer
import fr.aquasys.rabbitmq.api.constant.ReferencialRouting
import fr.aquasys.rabbitmq.util.LogUtil
import play.api.libs.json.Json

import scala.concurrent.duration.DurationInt
import scala.util.Try

@Singleton
class ContributorDao @Inject() (implicit logUtil: LogUtil) extends Producer {
  def getContributor(id: Int): Option[Contributor] = {
    import scala.concurrent.Await

    // Blocks the calling thread for up to five minutes; a timeout or any other non-fatal failure
    // of the request becomes None through Try.
    Try{
      Await.result(sendRPC[Contributor](ReferencialRouting.CONTRIBUTOR_READ_ID,
        Json.obj("id" -> id).toString()), 5.minutes)
    }.toOption
  }
}
