// Stand-in for the platform's data access library: links between stations of different types (table liens_stations).
package fr.aquasys.daeau.station.links.stationlink

import javax.inject.Inject

import anorm.SqlParser._
import anorm._
import com.google.inject.ImplementedBy
import play.api.db.Database

/** Station types as numbers: 1 piezometer, 5 production unit, 6 distribution unit, 7 installation. */
case class StationLink(stationType: Long, stationCode: String, stationLinkedType: Long, stationLinkedCode: String)

object StationLink {
  val parser: RowParser[StationLink] =
    long("typestation") ~ str("codestation") ~ long("typestationliee") ~ str("codestationliee") map {
      case t ~ code ~ linkedType ~ linkedCode => StationLink(t, code, linkedType, linkedCode)
    }
}

@ImplementedBy(classOf[AnormStationLinkDao])
trait StationLinkDao {
  def get(code: String, stationType: Long): Seq[StationLink]
}

class AnormStationLinkDao @Inject()(database: Database) extends StationLinkDao {
  def get(code: String, stationType: Long): Seq[StationLink] = database.withConnection { implicit c =>
    SQL"SELECT * FROM liens_stations WHERE codestation = $code AND typestation = $stationType".as(StationLink.parser.*)
  }
}
