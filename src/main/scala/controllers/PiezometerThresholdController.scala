/*
 * Answers piezometer threshold requests given as JSON values, always replying with a JSON string.
 * The handlers that take an id first resolve the piezometer by that id, then address its
 * thresholds by its upper-cased code under the "piezometry" type. Failures come back as an object
 * holding error 400 (unreadable input) or 404 (unknown piezometer).
 */
package controllers

import javax.inject.{Inject, Singleton}

import fr.aquasys.daeau.piezometry.itf.PiezometerDaeau
import fr.aquasys.daeau.station.itf.StationThresholdDao
import fr.aquasys.daeau.station.threshold.StationThreshold
import fr.aquasys.rabbitmq.util.LogUtil
import fr.aquasys.utils.CommonReadUtil
import play.api.libs.functional.syntax._
import play.api.libs.json.Reads._
import play.api.libs.json._

@Singleton
class PiezometerThresholdController @Inject()(implicit piezometerDao: PiezometerDaeau,
                                              stationThresholdDao: StationThresholdDao,
                                              logUtil: LogUtil) {

  /**
   * Requires both an "id" integer and a "thresholds" array; if either is missing or mistyped,
   * validation fails and the update handler answers 400.
   */
  val thresholdInputRead: Reads[(Int, Seq[StationThreshold])] = (
    (JsPath \ "id").read[Int] and
      (JsPath \ "thresholds").read[Seq[StationThreshold]]
    ).tupled

  def getPiezometerThreshold(message: JsValue): String = {
    message.validate[Int](CommonReadUtil.idReads).fold(
      error => {
        logUtil.error(f"Can't validate id for having piezometer threshold :\n${JsError.toJson(error).toString}")
        Json.obj("error" -> 400).toString
      },
      id => {
        piezometerDao.find(id) match {
          // Codes are upper-cased before the lookup, so a piezometer stored with code "bss12" is
          // queried as "BSS12".
          case Some(piezo) => Json.toJson(stationThresholdDao.get(piezo.code.toUpperCase, "piezometry")).toString
          case None =>
            logUtil.error(f"Can't find piezometer with id :\n$id")
            Json.obj("error" -> 404).toString
        }
      }
    )
  }

  def getPiezometerThresholds(message: JsValue): String = {
    // The message is ignored; every threshold of the "piezometry" type is returned.
    Json.toJson(stationThresholdDao.getAllStationThresholds("piezometry")).toString
  }

  def updatePiezometerThresholds(message: JsValue): String = {
    message.validate[(Int, Seq[StationThreshold])](thresholdInputRead).fold(
      error => {
        logUtil.error(f"Can't validate id for having piezometer threshold :\n${JsError.toJson(error).toString}")
        Json.obj("error" -> 400).toString
      },
      read => {
        piezometerDao.find(read._1) match {
          // Only the update result comes from the store; insert and delete are always reported as
          // 0.
          case Some(piezo) => Json.obj(
            "update" -> stationThresholdDao.update(piezo.code.toUpperCase, "piezometry", read._2),
            "insert" -> 0,
            "delete" -> 0
          ).toString()
          case None =>
            logUtil.error(f"Can't find piezometer with id :\n${read._1}")
            Json.obj("error" -> 404).toString
        }
      }
    )
  }
}
