// Stand-in for the platform's data access library: a station threshold (table seuils_stations).
package fr.aquasys.daeau.station.threshold

import anorm.SqlParser._
import anorm.{RowParser, ~}
import play.api.libs.json.{Format, Json}

/** code is the upper-cased station code; isOverrunThreshold "1" marks an overrun threshold; color is the class it gives. */
case class StationThreshold(id: Option[Int] = None, code: Option[String] = None, name: Option[String] = None, value: Double,
                            color: Option[String] = None, isOverrunThreshold: Option[String] = None)

object StationThreshold {
  val parser: RowParser[StationThreshold] =
    get[Option[Int]]("id") ~ get[Option[String]]("codestation") ~ get[Option[String]]("nom") ~ double("valeur") ~
      get[Option[String]]("couleur") ~ get[Option[String]]("seuildepassement") map {
      case id ~ code ~ name ~ value ~ color ~ overrun => StationThreshold(id, code, name, value, color, overrun)
    }

  implicit val stationThresholdFormat: Format[StationThreshold] = Json.format[StationThreshold]
}
