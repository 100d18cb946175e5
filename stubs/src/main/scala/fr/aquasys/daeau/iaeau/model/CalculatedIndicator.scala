// Stand-in for the platform's data access library: a calculated indicator of a station (table indicateurs_calcules).
package fr.aquasys.daeau.iaeau.model

import anorm.SqlParser._
import anorm.{RowParser, ~}
import org.joda.time.DateTime
import play.api.libs.json.JodaWrites._
import play.api.libs.json.{Json, Writes}

/** term is the class, trend the trend code; typeId and creationDate tie map situation results to their map and launch. */
case class CalculatedIndicator(stationId: Int, indicatorId: Int, date: DateTime, value: Option[Double] = None,
                               term: Option[String] = None, trend: Option[Int] = None, typeId: Option[Int] = None,
                               creationDate: Option[DateTime] = None, overrunThresholdName: Option[String] = None,
                               overrunThresholdValue: Option[Double] = None)

object CalculatedIndicator {
  val parser: RowParser[CalculatedIndicator] =
    int("codestation") ~ int("idindicateur") ~ get[DateTime]("dateindicateur") ~ get[Option[Double]]("valeur") ~
      get[Option[String]]("classe") ~ get[Option[Int]]("tendance") ~ get[Option[Int]]("idtype") ~
      get[Option[DateTime]]("datecreation") ~ get[Option[String]]("nomseuil") ~ get[Option[Double]]("valeurseuil") map {
      case station ~ indicator ~ date ~ value ~ term ~ trend ~ typeId ~ creation ~ thresholdName ~ thresholdValue =>
        CalculatedIndicator(station, indicator, date, value, term, trend, typeId, creation, thresholdName, thresholdValue)
    }

  implicit val calculatedIndicatorWrites: Writes[CalculatedIndicator] = Json.writes[CalculatedIndicator]
}
