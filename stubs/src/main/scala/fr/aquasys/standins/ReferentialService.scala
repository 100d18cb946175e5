// Stand-in for the platform's referential service: answers contributor reads from the contributors table.
package fr.aquasys.standins

import java.sql.DriverManager

import com.typesafe.config.ConfigFactory
import fr.aquasys.rabbitmq.api.RPCModel
import fr.aquasys.rabbitmq.api.constant.ReferencialRouting
import play.api.libs.json.{JsValue, Json}

class ReferentialService extends RPCModel {
  override def getRoutingKeys(): Seq[String] = Seq(ReferencialRouting.CONTRIBUTOR_READ_ID)

  /** {"id": n} -> {"id": n, "name": ...}, or {"error": 404} for an unknown id */
  override def execute(routingKey: String, message: JsValue): String = {
    val id = (message \ "id").as[Int]
    val config = ConfigFactory.load()
    val connection = DriverManager.getConnection(config.getString("db.default.url"),
      config.getString("db.default.username"), config.getString("db.default.password"))
    try {
      val statement = connection.prepareStatement("select id, name from contributors where id = ?")
      statement.setInt(1, id)
      val result = statement.executeQuery()
      if (result.next()) Json.obj("id" -> result.getInt("id"), "name" -> Option(result.getString("name"))).toString
      else Json.obj("error" -> 404).toString
    } finally connection.close()
  }
}
