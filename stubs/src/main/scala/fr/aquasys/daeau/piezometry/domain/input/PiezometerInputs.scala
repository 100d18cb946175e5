// Stand-in for the platform's data access library: measure inputs of the measure messages.
package fr.aquasys.daeau.piezometry.domain.input

import org.joda.time.DateTime
import play.api.libs.functional.syntax._
import play.api.libs.json.JodaReads._
import play.api.libs.json._

/** A chronic (typed or raw) measure; dataType defaults to -1, the water level. */
case class PiezometerChronicMeasureInput(piezoId: Int, dataType: Int, date: DateTime, value: Option[Double], NGF: Option[Double],
                                         status: Option[Int], qualification: Option[Int], initialPoint: Option[Int],
                                         measureMethodId: Option[Int], landmarkId: Option[Int])

object PiezometerChronicMeasureInput {
  implicit val piezometerChronicMeasureInputReads: Reads[PiezometerChronicMeasureInput] = (
    (__ \ "piezoId").read[Int] and
      (__ \ "dataType").readWithDefault[Int](-1) and
      (__ \ "date").read[DateTime] and
      (__ \ "value").readNullable[Double] and
      (__ \ "NGF").readNullable[Double] and
      (__ \ "status").readNullable[Int] and
      (__ \ "qualification").readNullable[Int] and
      (__ \ "initialPoint").readNullable[Int] and
      (__ \ "measureMethodId").readNullable[Int] and
      (__ \ "landmarkId").readNullable[Int]
    )(PiezometerChronicMeasureInput.apply _)
}

/** A max measure. */
case class PiezometerMeasureInput(date: DateTime, value: Option[Double])

object PiezometerMeasureInput {
  implicit val piezometerMeasureInputReads: Reads[PiezometerMeasureInput] = Json.reads[PiezometerMeasureInput]
}

/** A sample measure. */
case class PiezometerSampleInput(date: DateTime, value: Option[Double], qualification: Option[Int], status: Option[Int])

object PiezometerSampleInput {
  implicit val piezometerSampleInputReads: Reads[PiezometerSampleInput] = Json.reads[PiezometerSampleInput]
}
