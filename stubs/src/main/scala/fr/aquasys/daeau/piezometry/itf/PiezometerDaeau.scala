// Stand-in for the platform's data access library: piezometers of the shared table piezometres.
package fr.aquasys.daeau.piezometry.itf

import java.sql.Connection
import javax.inject.Inject

import anorm.SqlParser._
import anorm._
import com.google.inject.ImplementedBy
import fr.aquasys.daeau.piezometry.model.{Piezometer, PiezometerCode}
import org.joda.time.DateTime
import play.api.db.Database

@ImplementedBy(classOf[AnormPiezometerDaeau])
trait PiezometerDaeau {
  def find(id: Int): Option[Piezometer]
  def find(code: String): Option[Piezometer]
  def getAll(): Seq[Piezometer]
  def getAllCodes: Seq[PiezometerCode]
  def getAllOldOrNewBssCodes: Seq[PiezometerCode]
  def getCloseDatesWC(ids: Seq[Int])(implicit c: Connection): Map[Int, DateTime]
}

class AnormPiezometerDaeau @Inject()(database: Database) extends PiezometerDaeau {
  private val select = "SELECT codepiezometre, codebss, nom, datefermeture FROM piezometres"

  def find(id: Int): Option[Piezometer] = database.withConnection { implicit c =>
    SQL"#$select WHERE codepiezometre = $id".as(Piezometer.parser.singleOpt)
  }

  def find(code: String): Option[Piezometer] = database.withConnection { implicit c =>
    SQL"#$select WHERE codebss = $code ORDER BY codepiezometre".as(Piezometer.parser.*).headOption
  }

  def getAll(): Seq[Piezometer] = database.withConnection { implicit c =>
    SQL"#$select ORDER BY codepiezometre".as(Piezometer.parser.*)
  }

  def getAllCodes: Seq[PiezometerCode] = database.withConnection { implicit c =>
    SQL"SELECT codepiezometre, codebss AS code FROM piezometres WHERE codebss IS NOT NULL ORDER BY codepiezometre"
      .as(PiezometerCode.parser.*)
  }

  def getAllOldOrNewBssCodes: Seq[PiezometerCode] = database.withConnection { implicit c =>
    SQL"SELECT codepiezometre, codebss_ancien AS code FROM piezometres WHERE codebss_ancien IS NOT NULL ORDER BY codepiezometre"
      .as(PiezometerCode.parser.*)
  }

  def getCloseDatesWC(ids: Seq[Int])(implicit c: Connection): Map[Int, DateTime] =
    if (ids.isEmpty) Map()
    else SQL"SELECT codepiezometre, datefermeture FROM piezometres WHERE datefermeture IS NOT NULL AND codepiezometre IN ($ids)"
      .as((int("codepiezometre") ~ get[DateTime]("datefermeture")).map { case id ~ d => id -> d }.*).toMap
}
