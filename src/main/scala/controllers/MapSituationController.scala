/*
 * Turns JSON messages into map-situation operations on MapSituationDao and returns each result as
 * a JSON string. Create and update expect a body holding a "mapSituation" object and an optional
 * "launch" flag. Launch and delete read only an id through CommonReadUtil.idReads. If validation
 * fails, every handler returns ErrorUtil.jsonError with status 400 and the validation errors
 * appended, and the DAO is not called.
 */
package controllers

import javax.inject.Inject

import fr.aquasys.daeau.piezometry.itf.MapSituationDao
import fr.aquasys.daeau.piezometry.model.mapSituation.{MapSituation, MapSituationTable}
import fr.aquasys.rabbitmq.util.{ErrorUtil, LogUtil}
import fr.aquasys.utils.CommonReadUtil
import play.api.libs.functional.syntax._
import play.api.libs.json._

class MapSituationController @Inject() (implicit logUtil: LogUtil,
                                        mapSituationDao: MapSituationDao){
  /**
   * Both fields are read from the top level of the message; an absent or null "launch" yields None
   * rather than a failure.
   */
  val mapSituationRead: Reads[(MapSituation, Option[Boolean])] = (
    (JsPath \ "mapSituation").read[MapSituation] and
      (JsPath \ "launch").readNullable[Boolean]
    ) tupled

  def getAll(message: JsValue): String = {
    // The message argument is ignored.
    Json.toJson(mapSituationDao.getAll()).toString
  }

  def create(message: JsValue): String = {
    message.validate(mapSituationRead).fold(
      error => {
        ErrorUtil.jsonError("Error while reading mapSituation input : " + error.toString, 400)
      },
      mapTuple => {
        // A missing flag is passed as false, so {"mapSituation": {...}} alone creates without a
        // launch request.
        val res = mapSituationDao.create(mapTuple._1, mapTuple._2.getOrElse(false))
        Json.obj("insert" -> res).toString
      }
    )
  }

  def update(message: JsValue): String = {
    message.validate(mapSituationRead).fold(
      error => {
        ErrorUtil.jsonError("Error while reading mapSituation input : " + error.toString, 400)
      },
      mapTuple => {
        val res = mapSituationDao.update(mapTuple._1, mapTuple._2.getOrElse(false))
        // The result is reported under "update", the same key that launch uses.
        Json.obj("update" -> res).toString
      }
    )
  }

  def launch(message: JsValue): String = {
    message.validate(CommonReadUtil.idReads).fold(
      error => {
        ErrorUtil.jsonError("Error while reading mapSituation input : " + error.toString, 400)
      },
      mapId => {
        Json.obj("update" -> mapSituationDao.launch(mapId)).toString
      }
    )
  }


  def delete(message: JsValue): String = {
    message.validate(CommonReadUtil.idReads).fold(
      error => {
        ErrorUtil.jsonError("Error while reading mapSituation input : " + error.toString, 400)
      },
      situationMapId => {
        Json.obj("delete" -> mapSituationDao.delete(situationMapId)).toString
      }
    )
  }
}
