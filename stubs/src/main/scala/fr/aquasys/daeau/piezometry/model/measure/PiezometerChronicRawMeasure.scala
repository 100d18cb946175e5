// Stand-in for the platform's data access library: a piezometer measure (chronic, raw or sample tables).
package fr.aquasys.daeau.piezometry.model.measure

import anorm.SqlParser._
import anorm.{RowParser, ~}
import org.joda.time.DateTime
import play.api.libs.json.JodaReads._
import play.api.libs.json.JodaWrites._
import play.api.libs.json.{Format, Json}

/** value is the measured value (a depth for the level), NGF the level in NGF metres. */
case class PiezometerChronicRawMeasure(piezoId: Int, date: DateTime, value: Option[Double] = None, NGF: Option[Double] = None,
                                       status: Option[Int] = None, qualification: Option[Int] = None,
                                       initialPoint: Option[Int] = None, measureMethodId: Option[Int] = None,
                                       landmarkId: Option[Int] = None)

object PiezometerChronicRawMeasure {
  /** Columns of piezometres_mesures and piezometres_mesures_brutes. */
  val parser: RowParser[PiezometerChronicRawMeasure] =
    get[Int]("codepiezometre") ~ get[DateTime]("datemesure") ~ get[Option[Double]]("valeur") ~ get[Option[Double]]("ngf") ~
      get[Option[Int]]("statut") ~ get[Option[Int]]("qualification") ~ get[Option[Int]]("pointinitial") ~
      get[Option[Int]]("methode") ~ get[Option[Int]]("repere") map {
      case id ~ date ~ value ~ ngf ~ status ~ qualification ~ initialPoint ~ method ~ landmark =>
        PiezometerChronicRawMeasure(id, date, value, ngf, status, qualification, initialPoint, method, landmark)
    }

  /** Columns of piezometre_prelevement_<code>, which holds no piezometer id. */
  def sampleParser(piezoId: Int): RowParser[PiezometerChronicRawMeasure] =
    get[DateTime]("dateprelevement") ~ get[Option[Double]]("valeur") ~ get[Option[Int]]("statut") ~
      get[Option[Int]]("qualification") map {
      case date ~ value ~ status ~ qualification =>
        PiezometerChronicRawMeasure(piezoId, date, value, status = status, qualification = qualification)
    }

  implicit val piezometerChronicRawMeasureFormat: Format[PiezometerChronicRawMeasure] = Json.format[PiezometerChronicRawMeasure]
}
