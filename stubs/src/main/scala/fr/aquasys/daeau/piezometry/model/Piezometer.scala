// Stand-in for the platform's data access library: piezometer models (table piezometres).
package fr.aquasys.daeau.piezometry.model

import anorm.SqlParser._
import anorm.{RowParser, ~}
import org.joda.time.DateTime
import play.api.libs.json.{Format, Json}

case class Piezometer(id: Int, code: String, name: Option[String], closeDate: Option[DateTime])

object Piezometer {
  val parser: RowParser[Piezometer] =
    get[Int]("codepiezometre") ~ get[Option[String]]("codebss") ~ get[Option[String]]("nom") ~
      get[Option[DateTime]]("datefermeture") map {
      case id ~ code ~ name ~ closeDate => Piezometer(id, code.getOrElse(""), name, closeDate)
    }
}

case class PiezometerCode(id: Double, code: String)

object PiezometerCode {
  val parser: RowParser[PiezometerCode] =
    get[Int]("codepiezometre") ~ get[String]("code") map { case id ~ code => PiezometerCode(id, code) }

  implicit val piezometerCodeFormat: Format[PiezometerCode] = Json.format[PiezometerCode]
}
