// Stand-in for the platform's data access library: the measure messages' reads and the measure summaries.
package fr.aquasys.daeau.piezometry.model.measure

import anorm.SqlParser._
import anorm.{RowParser, ~}
import fr.aquasys.daeau.piezometry.domain.input.{PiezometerMeasureInput, PiezometerSampleInput}
import org.joda.time.DateTime
import play.api.libs.functional.syntax._
import play.api.libs.json.JodaReads._
import play.api.libs.json.JodaWrites._
import play.api.libs.json._

object PiezometerMeasureData {
  implicit val piezometerMaxMeasuresReads: Reads[(Int, Seq[PiezometerMeasureInput])] =
    ((__ \ "id").read[Int] and (__ \ "measures").read[Seq[PiezometerMeasureInput]]).tupled
  implicit val piezometerSampleMeasuresReads: Reads[(Int, Seq[PiezometerSampleInput])] =
    ((__ \ "id").read[Int] and (__ \ "measures").read[Seq[PiezometerSampleInput]]).tupled
  implicit val piezometerTypeDatesReads: Reads[(Int, Int, Option[DateTime], Option[DateTime])] =
    ((__ \ "id").read[Int] and (__ \ "dataType").read[Int] and
      (__ \ "startDate").readNullable[DateTime] and (__ \ "endDate").readNullable[DateTime]).tupled
}

case class PiezometryDataType(id: Int, label: Option[String], unit: Option[String])

object PiezometryDataType {
  val parser: RowParser[PiezometryDataType] = int("id") ~ get[Option[String]]("nom") ~ get[Option[String]]("unite") map {
    case id ~ label ~ unit => PiezometryDataType(id, label, unit)
  }
  implicit val piezometryDataTypeWrites: Writes[PiezometryDataType] = Json.writes[PiezometryDataType]
}

case class PiezometerMeasureStat(dataType: Int, count: Long, firstDate: Option[DateTime], lastDate: Option[DateTime],
                                 min: Option[Double], max: Option[Double], average: Option[Double])

object PiezometerMeasureStat {
  val parser: RowParser[PiezometerMeasureStat] =
    int("typedonnee") ~ long("nb") ~ get[Option[DateTime]]("debut") ~ get[Option[DateTime]]("fin") ~
      get[Option[Double]]("mini") ~ get[Option[Double]]("maxi") ~ get[Option[Double]]("moyenne") map {
      case t ~ nb ~ first ~ last ~ min ~ max ~ avg => PiezometerMeasureStat(t, nb, first, last, min, max, avg)
    }
  implicit val piezometerMeasureStatWrites: Writes[PiezometerMeasureStat] = Json.writes[PiezometerMeasureStat]
}

/** Monthly mean of the level; month is "YYYY-MM". */
case class PiezometerMonthAverage(month: String, value: Double) {
  def getSPIMeasureString: String = s"$month:$value"
}

object PiezometerMonthAverage {
  val parser: RowParser[PiezometerMonthAverage] = str("mois") ~ double("moyenne") map {
    case month ~ value => PiezometerMonthAverage(month, value)
  }
}
