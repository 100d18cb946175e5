/*
 * Reads a measure purge request: a station id, a start and end date and a data type, all four
 * required.
 */
package domain.input

import org.joda.time.DateTime
import play.api.libs.json.JodaReads._
import play.api.libs.json.{Json, Reads}

case class PiezometerPurgeMeasuresInput(id: Int, startDate: DateTime, endDate: DateTime, dataType: Int)

object PiezometerPurgeMeasuresInput {
  implicit val piezometerPurgeMeasuresInputReads: Reads[PiezometerPurgeMeasuresInput] = Json.reads[PiezometerPurgeMeasuresInput]
}
