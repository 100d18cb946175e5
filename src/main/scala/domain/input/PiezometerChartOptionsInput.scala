/*
 * Holds one chart's options as sent for an update, without the piezometer code, which
 * updateChartOptions reads separately from the same message.
 */
package domain.input

import play.api.libs.json.{Json, Reads}

case class PiezometerChartOptionsInput(minYear: Option[Double], maxYear: Option[Double], intervalYear: Option[Double],
                                       displayXIntervalYear: Option[Boolean], displayYIntervalYear: Option[Boolean],
                                       dataType: Option[String], displayData: Option[Boolean])

object PiezometerChartOptionsInput {
  /**
   * Every field is optional, so {} yields all None, while a present field of the wrong type fails.
   */
  implicit val piezometerChartOptionsInputReads: Reads[PiezometerChartOptionsInput] = Json.reads[PiezometerChartOptionsInput]
}
