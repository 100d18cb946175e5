/*
 * Models one day of a piezometer situation, with optional display and code fields and the raw
 * chronicle measures, plus its Play JSON format.
 */
package domain.piezometerSituation

import ai.x.play.json.Jsonx
import fr.aquasys.daeau.piezometry.model.measure.PiezometerChronicRawMeasure
import org.joda.time.DateTime
import play.api.libs.json.Format
import play.api.libs.json.JodaReads._
import play.api.libs.json.JodaWrites._

/**
 * Only day is required; the other fields default to None or an empty measure list.
 */
case class SituationDay(
                         day: DateTime,
                         label: Option[String] = None,
                         rgCode: Option[Int] = None,
                         color: Option[String] = None,
                         warningCode: Option[Int] = None,
                         measures: Seq[PiezometerChronicRawMeasure] = Seq(),
                         initialPoint: Option[Boolean] = None
                       )

/**
 * The imported Joda reads and writes supply the DateTime format that the generated format needs
 * for day.
 */
object SituationDay {
  // Reads gather the errors of every field; writes leave out fields that are JsNull
  implicit val format: Format[SituationDay] = Jsonx.formatCaseClass[SituationDay]
}
