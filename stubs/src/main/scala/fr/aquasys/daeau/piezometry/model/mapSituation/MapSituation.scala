// Stand-in for the platform's data access library: map situations (tables situations_carte, situations_carte_stations).
package fr.aquasys.daeau.piezometry.model.mapSituation

import anorm.SqlParser._
import anorm.{RowParser, ~}
import org.joda.time.DateTime
import play.api.libs.json.JodaReads._
import play.api.libs.json.JodaWrites._
import play.api.libs.json.{Format, Json}

/** A map of piezometers at a date; creationDate is the creation date of its last launch's results. */
case class MapSituation(id: Option[Int], name: String, date: DateTime, piezometers: Seq[Int], creationDate: Option[DateTime])

object MapSituation {
  implicit val mapSituationFormat: Format[MapSituation] = Json.format[MapSituation]
}

/** A row of situations_carte. */
case class MapSituationTable(id: Int, name: String, date: DateTime, creationDate: Option[DateTime]) {
  def toMapSituation(piezometers: Seq[Int]): MapSituation = MapSituation(Some(id), name, date, piezometers, creationDate)
}

object MapSituationTable {
  val parser: RowParser[MapSituationTable] = int("id") ~ str("nom") ~ get[DateTime]("datesituation") ~
    get[Option[DateTime]]("datecreation") map {
    case id ~ name ~ date ~ creation => MapSituationTable(id, name, date, creation)
  }
}
