// Stand-in for the platform's messaging library: error answers {"error": code}.
package fr.aquasys.rabbitmq.util

import play.api.libs.json.Json

object ErrorUtil {
  def jsonError(msg: String, code: Int): String = {
    new LogUtil().error(msg)
    Json.obj("error" -> code).toString
  }

  def getJsonError(logUtil: LogUtil, msg: String, code: Int = 400): String = {
    logUtil.error(msg)
    Json.obj("error" -> code).toString
  }
}
