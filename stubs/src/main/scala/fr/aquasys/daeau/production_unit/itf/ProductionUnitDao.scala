// Stand-in for the platform's data access library: production units (id and code, table unites_production).
package fr.aquasys.daeau.production_unit.itf

import javax.inject.Inject

import anorm.SqlParser._
import anorm._
import com.google.inject.ImplementedBy
import play.api.db.Database

case class ProductionUnit(id: Int, code: String)

object ProductionUnit {
  val parser: RowParser[ProductionUnit] = int("id") ~ str("code") map { case id ~ code => ProductionUnit(id, code) }
}

@ImplementedBy(classOf[AnormProductionUnitDao])
trait ProductionUnitDao {
  def get(id: Int): Option[ProductionUnit]
}

class AnormProductionUnitDao @Inject()(database: Database) extends ProductionUnitDao {
  def get(id: Int): Option[ProductionUnit] = database.withConnection { implicit c =>
    SQL"SELECT id, code FROM unites_production WHERE id = $id".as(ProductionUnit.parser.singleOpt)
  }
}
