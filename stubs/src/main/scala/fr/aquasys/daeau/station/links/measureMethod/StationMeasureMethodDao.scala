// Stand-in for the platform's data access library: station measure methods, each valid from a start date
// (table methodes_mesure_stations).
package fr.aquasys.daeau.station.links.measureMethod

import java.sql.Connection
import javax.inject.Inject

import anorm.SqlParser._
import anorm._
import com.google.inject.ImplementedBy
import org.joda.time.DateTime
import play.api.db.Database

case class MeasureMethod(idStation: Int, method: Int, startDate: DateTime, endDate: Option[DateTime])

object MeasureMethod {
  val parser: RowParser[MeasureMethod] = int("codestation") ~ int("methode") ~ get[DateTime]("datedebut") ~
    get[Option[DateTime]]("datefin") map {
    case station ~ method ~ start ~ end => MeasureMethod(station, method, start, end)
  }
}

@ImplementedBy(classOf[AnormStationMeasureMethodDao])
trait StationMeasureMethodDao {
  def getWithIdsWC(stationType: String, ids: Seq[Int])(implicit c: Connection): Seq[MeasureMethod]
}

class AnormStationMeasureMethodDao @Inject()(database: Database) extends StationMeasureMethodDao {
  def getWithIdsWC(stationType: String, ids: Seq[Int])(implicit c: Connection): Seq[MeasureMethod] =
    if (ids.isEmpty) Seq()
    else SQL"SELECT * FROM methodes_mesure_stations WHERE typestation = $stationType AND codestation IN ($ids) ORDER BY datedebut"
      .as(MeasureMethod.parser.*)
}
