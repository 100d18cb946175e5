// Stand-in for the platform's data access library: installations (id and code, table installations).
package fr.aquasys.daeau.installation.itf

import javax.inject.Inject

import anorm.SqlParser._
import anorm._
import com.google.inject.ImplementedBy
import play.api.db.Database

case class Installation(id: Int, code: Option[String])

object Installation {
  val parser: RowParser[Installation] = int("id") ~ get[Option[String]]("code") map { case id ~ code => Installation(id, code) }
}

@ImplementedBy(classOf[AnormInstallationDao])
trait InstallationDao {
  def get(id: Int): Option[Installation]
}

class AnormInstallationDao @Inject()(database: Database) extends InstallationDao {
  def get(id: Int): Option[Installation] = database.withConnection { implicit c =>
    SQL"SELECT id, code FROM installations WHERE id = $id".as(Installation.parser.singleOpt)
  }
}
