/*
 * Declares Play JSON readers that parse the situation request bodies into plain tuples, plus a
 * JSON format for the days of one piezometer. Each reader grows the basic one by a few fields.
 */
package domain.piezometerSituation

import play.api.libs.functional.syntax._
import play.api.libs.json._

/**
 * Reads of the situation messages: the date in epoch millis, the number of days before it, the user and the piezometers.
 */
object PiezometerSituation {
  /**
   * Every field except controlErrors is required, so a body missing any of them fails to read.
   */
  val situationRead: Reads[(Long, Int, String, Seq[Int], Option[Boolean])] = (
    (__ \ "date").read[Long] and
      (__ \ "nbDays").read[Int] and
      (__ \ "user").read[String] and
      (__ \ "piezometers").read[Seq[Int]] and
      (__ \ "controlErrors").readNullable[Boolean]
    ).tupled

  /**
   * The basic read with a required dataType added before controlErrors.
   */
  val situationTypeRead: Reads[(Long, Int, String, Seq[Int], Int, Option[Boolean])] = (
    (__ \ "date").read[Long] and
      (__ \ "nbDays").read[Int] and
      (__ \ "user").read[String] and
      (__ \ "piezometers").read[Seq[Int]] and
      (__ \ "dataType").read[Int] and
      (__ \ "controlErrors").readNullable[Boolean]
    ).tupled

  /**
   * Adds the required dataType, orangeDays and redDays. controlErrors is not read here.
   */
  val situationDaysRead: Reads[(Long, Int, String, Seq[Int], Int, Int, Int)] = (
    (__ \ "date").read[Long] and
      (__ \ "nbDays").read[Int] and
      (__ \ "user").read[String] and
      (__ \ "piezometers").read[Seq[Int]] and
      (__ \ "dataType").read[Int] and
      (__ \ "orangeDays").read[Int] and
      (__ \ "redDays").read[Int]
    ).tupled
}

/**
 * The days of one piezometer, keyed by its id.
 */
case class SituationDays(id: Int, days: Seq[SituationDay])

object SituationDays {
  /**
   * Reads and writes the object's id and its days array.
   */
  implicit val situationDaysFormat: Format[SituationDays] = Json.format[SituationDays]
}
