// Stand-in for the platform's utilities: event message reads.
package fr.aquasys.utils

import play.api.libs.functional.syntax._
import play.api.libs.json._

object EventUtil {
  /** (date in epoch millis, piezometer id) */
  implicit val eventDatePiezometerReads: Reads[(Long, Int)] = (
    (__ \ "date").read[Long] and
      (__ \ "piezometerId").read[Int]
    ).tupled

  /** (event id, station id, mail addresses) */
  implicit val eventStationEmailsReads: Reads[(Int, Int, Seq[String])] = (
    (__ \ "eventId").read[Int] and
      (__ \ "stationId").read[Int] and
      (__ \ "emails").read[Seq[String]]
    ).tupled
}
