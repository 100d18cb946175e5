/*
 * Reads one dated sample measure per row. The sampling date is required; value, qualification and
 * status may be NULL and become None.
 */
package domain

import anorm.SqlParser._
import anorm.{RowParser, ~}
import org.joda.time.DateTime

case class SampleMeasure(date: DateTime, value: Option[Double], qualification: Option[Int], status: Option[Int])

object SampleMeasure {
  val parser: RowParser[SampleMeasure] = {
    get[DateTime]("dateprelevement") ~
      get[Option[Double]]("valeur") ~
      get[Option[Int]]("qualification") ~
      get[Option[Int]]("statut") map {
      case date ~ value ~ qualification ~ status => SampleMeasure(date, value, qualification, status)
    }
  }
}
