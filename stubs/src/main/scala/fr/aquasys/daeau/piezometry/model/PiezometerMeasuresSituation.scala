// Stand-in for the platform's data access library: a piezometer's measures over a window, with their control errors.
package fr.aquasys.daeau.piezometry.model

import fr.aquasys.daeau.piezometry.model.measure.PiezometerChronicRawMeasure
import org.joda.time.DateTime
import play.api.libs.json.JodaWrites._
import play.api.libs.json.{Json, Writes}

/** error: "missing value", "invalid status", "below lowest threshold" or "above highest threshold". */
case class MeasureControlError(date: DateTime, value: Option[Double], error: String)

object MeasureControlError {
  implicit val measureControlErrorWrites: Writes[MeasureControlError] = Json.writes[MeasureControlError]
}

case class PiezometerMeasuresSituation(id: Int, code: String, name: Option[String], measures: Seq[PiezometerChronicRawMeasure],
                                       controlErrors: Option[Seq[MeasureControlError]])

object PiezometerMeasuresSituation {
  implicit val piezometerMeasuresSituationWrites: Writes[PiezometerMeasuresSituation] = Json.writes[PiezometerMeasuresSituation]
}
