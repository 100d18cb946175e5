// Stand-in for the platform's data access library: distribution units (id and code, table unites_distribution).
package fr.aquasys.daeau.distribution_unit.itf

import javax.inject.Inject

import anorm.SqlParser._
import anorm._
import com.google.inject.ImplementedBy
import play.api.db.Database

case class DistributionUnit(id: Int, code: String)

object DistributionUnit {
  val parser: RowParser[DistributionUnit] = int("id") ~ str("code") map { case id ~ code => DistributionUnit(id, code) }
}

@ImplementedBy(classOf[AnormDistributionUnitDao])
trait DistributionUnitDao {
  def get(id: Int): Option[DistributionUnit]
}

class AnormDistributionUnitDao @Inject()(database: Database) extends DistributionUnitDao {
  def get(id: Int): Option[DistributionUnit] = database.withConnection { implicit c =>
    SQL"SELECT id, code FROM unites_distribution WHERE id = $id".as(DistributionUnit.parser.singleOpt)
  }
}
