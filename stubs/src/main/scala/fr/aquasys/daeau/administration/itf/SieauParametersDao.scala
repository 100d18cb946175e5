// Stand-in for the platform's data access library: the platform parameters.
package fr.aquasys.daeau.administration.itf

import javax.inject.Inject

import anorm._
import com.google.inject.ImplementedBy
import fr.aquasys.daeau.administration.model.SieauParameters
import play.api.db.Database

@ImplementedBy(classOf[AnormSieauParametersDao])
trait SieauParametersDao {
  def getAll(): Seq[SieauParameters]
}

class AnormSieauParametersDao @Inject()(database: Database) extends SieauParametersDao {
  def getAll(): Seq[SieauParameters] = database.withConnection { implicit c =>
    SQL"SELECT parametre, valeur FROM parametres_sieau ORDER BY parametre".as(SieauParameters.parser.*)
  }
}
