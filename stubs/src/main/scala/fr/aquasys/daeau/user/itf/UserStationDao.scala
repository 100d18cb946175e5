// Stand-in for the platform's data access library: the stations a user may see (tables utilisateurs, utilisateurs_stations).
package fr.aquasys.daeau.user.itf

import javax.inject.Inject

import anorm.SqlParser._
import anorm._
import com.google.inject.ImplementedBy
import fr.aquasys.constants.StationTypeConstants
import play.api.db.Database

@ImplementedBy(classOf[AnormUserStationDao])
trait UserStationDao {
  /** (ALL, Seq()) for an administrator, (FORBIDEN, Seq()) for an unknown user or one with no right on the type,
    * else ("LIMITED", the station ids the user may see). */
  def getAvailableStation(user: String, stationType: String): (String, Seq[Int])
}

class AnormUserStationDao @Inject()(database: Database) extends UserStationDao {
  def getAvailableStation(user: String, stationType: String): (String, Seq[Int]) = database.withConnection { implicit c =>
    SQL"SELECT administrateur FROM utilisateurs WHERE login = $user".as(scalar[Boolean].singleOpt) match {
      case Some(true) => (StationTypeConstants.ALL, Seq())
      case Some(false) =>
        val ids = SQL"""SELECT codestation FROM utilisateurs_stations WHERE login = $user AND typestation = $stationType
          ORDER BY codestation""".as(scalar[Int].*)
        if (ids.isEmpty) (StationTypeConstants.FORBIDEN, Seq()) else ("LIMITED", ids)
      case None => (StationTypeConstants.FORBIDEN, Seq())
    }
  }
}
