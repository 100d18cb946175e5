/*
 * Reads a piezometer's chart display settings from rows keyed by codebss and writes them as JSON.
 * The settings are the year bounds and step, the two grid toggles, the data type, and whether data
 * is displayed.
 */
package domain

import anorm.SqlParser._
import anorm.{RowParser, ~}
import play.api.libs.json.{Json, Writes}

case class PiezometerChartOptions(code: String, minYear: Option[Double], maxYear: Option[Double], intervalYear: Option[Double],
                                  displayXIntervalYear: Option[Boolean], displayYIntervalYear: Option[Boolean],
                                  dataType: Option[String], displayData: Option[Boolean])

object PiezometerChartOptions {
  val parser: RowParser[PiezometerChartOptions] = {
    // codebss is the only required column; NULL in any other becomes None.
    get[String]("codebss") ~
      get[Option[Double]]("min_annee") ~
      get[Option[Double]]("max_annee") ~
      get[Option[Double]]("iterations_annee") ~
      get[Option[Boolean]]("grillex_annee") ~
      get[Option[Boolean]]("grilley_annee") ~
      get[Option[String]]("type") ~
      get[Option[Boolean]]("afficherdata") map {
      case code ~ minYear ~ maxYear ~ intervalYear ~ displayX ~ displayY ~ dataType ~ displayData =>
        // The parser's pattern binds in column order, so displayX and displayY fill
        // displayXIntervalYear and displayYIntervalYear.
        PiezometerChartOptions(code, minYear, maxYear, intervalYear, displayX, displayY, dataType, displayData)
    }
  }

  /**
   * Keys follow the field names and include code, which PiezometerChartOptionsInput lacks.
   */
  implicit val piezometerChartOptionsWrites: Writes[PiezometerChartOptions] = Json.writes[PiezometerChartOptions]
}
