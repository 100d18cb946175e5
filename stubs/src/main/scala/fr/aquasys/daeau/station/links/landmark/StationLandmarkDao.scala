// Stand-in for the platform's data access library: station landmarks, each valid from a start date (table reperes_stations).
package fr.aquasys.daeau.station.links.landmark

import java.sql.Connection
import javax.inject.Inject

import anorm.SqlParser._
import anorm._
import com.google.inject.ImplementedBy
import org.joda.time.DateTime
import play.api.db.Database

case class Landmark(id: Int, idStation: Long, altitude: Option[Double], startDate: DateTime, endDate: Option[DateTime])

object Landmark {
  val parser: RowParser[Landmark] = int("id") ~ long("codestation") ~ get[Option[Double]]("altitude") ~
    get[DateTime]("datedebut") ~ get[Option[DateTime]]("datefin") map {
    case id ~ station ~ altitude ~ start ~ end => Landmark(id, station, altitude, start, end)
  }
}

@ImplementedBy(classOf[AnormStationLandmarkDao])
trait StationLandmarkDao {
  def getWithIdsWC(stationType: String, ids: Seq[Int])(implicit c: Connection): Seq[Landmark]
}

class AnormStationLandmarkDao @Inject()(database: Database) extends StationLandmarkDao {
  def getWithIdsWC(stationType: String, ids: Seq[Int])(implicit c: Connection): Seq[Landmark] =
    if (ids.isEmpty) Seq()
    else SQL"SELECT * FROM reperes_stations WHERE typestation = $stationType AND codestation IN ($ids) ORDER BY datedebut"
      .as(Landmark.parser.*)
}
