/*
 * Pairs a sample measure with the piezometer it belongs to and writes the pair to JSON, with the
 * date written through Joda's writes.
 */
package domain.output

import domain.SampleMeasure
import org.joda.time.DateTime
import play.api.libs.json.JodaWrites._
import play.api.libs.json.{Json, Writes}

case class SampleMeasureOutput(piezometerId: Int, sampleDate: DateTime, value: Option[Double], qualification: Option[Int], status: Option[Int])

object SampleMeasureOutput {
  /**
   * Takes the date, value, qualification and status from the measure, while the piezometer id
   * comes from the caller.
   */
  def toSampleMeasureOutput(measure: SampleMeasure, piezometerId: Int): SampleMeasureOutput =
    SampleMeasureOutput(piezometerId, measure.date, measure.value, measure.qualification, measure.status)

  implicit val sampleMeasureOutputWrites: Writes[SampleMeasureOutput] = Json.writes[SampleMeasureOutput]
}
