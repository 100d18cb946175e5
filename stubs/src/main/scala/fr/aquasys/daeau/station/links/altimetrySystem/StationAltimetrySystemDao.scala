// Stand-in for the platform's data access library: station altimetry systems, each valid from a start date
// (table systemes_altimetriques_stations).
package fr.aquasys.daeau.station.links.altimetrySystem

import java.sql.Connection
import javax.inject.Inject

import anorm.SqlParser._
import anorm._
import com.google.inject.ImplementedBy
import org.joda.time.DateTime
import play.api.db.Database

case class AltimetrySystem(idStation: Int, system: Option[Int], altitude: Option[Double], startDate: DateTime, endDate: Option[DateTime])

object AltimetrySystem {
  val parser: RowParser[AltimetrySystem] = int("codestation") ~ get[Option[Int]]("systeme") ~ get[Option[Double]]("altitude") ~
    get[DateTime]("datedebut") ~ get[Option[DateTime]]("datefin") map {
    case station ~ system ~ altitude ~ start ~ end => AltimetrySystem(station, system, altitude, start, end)
  }
}

@ImplementedBy(classOf[AnormStationAltimetrySystemDao])
trait StationAltimetrySystemDao {
  def getWithIdsWC(stationType: String, ids: Seq[Int])(implicit c: Connection): Seq[AltimetrySystem]
}

class AnormStationAltimetrySystemDao @Inject()(database: Database) extends StationAltimetrySystemDao {
  def getWithIdsWC(stationType: String, ids: Seq[Int])(implicit c: Connection): Seq[AltimetrySystem] =
    if (ids.isEmpty) Seq()
    else SQL"SELECT * FROM systemes_altimetriques_stations WHERE typestation = $stationType AND codestation IN ($ids) ORDER BY datedebut"
      .as(AltimetrySystem.parser.*)
}
