/*
 * Publishes content to Facebook by sending a JSON message with user, content and locationId on the
 * CMS Facebook-publish topic, through the inherited Producer.
 */
package dao.rpc.dao

import javax.inject.Inject

import fr.aquasys.rabbitmq.api.Producer
import fr.aquasys.rabbitmq.api.constant.CmsRouting
import play.api.libs.json.Json

/**
  * CMS DAO
  */
class CmsDao @Inject() extends Producer {

  def facebookPublish(user: String, content : String, locationId : String): Unit = {
    sendTopic(CmsRouting.FACEBOOK_PUBLISH,
      Json.obj(
        "user" -> user,
        "content" -> content,
        "locationId" -> locationId
      ).toString()
    )
  }
}
