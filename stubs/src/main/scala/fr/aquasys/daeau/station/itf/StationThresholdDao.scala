// Stand-in for the platform's data access library: station thresholds by upper-cased station code and station type.
package fr.aquasys.daeau.station.itf

import java.sql.Connection
import javax.inject.Inject

import anorm._
import com.google.inject.ImplementedBy
import fr.aquasys.daeau.station.threshold.StationThreshold
import play.api.db.Database

@ImplementedBy(classOf[AnormStationThresholdDao])
trait StationThresholdDao {
  def get(code: String, stationType: String): Seq[StationThreshold]
  def getWC(code: String, stationType: String)(implicit c: Connection): Seq[StationThreshold]
  def getAllStationThresholds(stationType: String): Seq[StationThreshold]
  /** Replaces the station's thresholds; returns how many it stored. */
  def update(code: String, stationType: String, thresholds: Seq[StationThreshold]): Int
}

class AnormStationThresholdDao @Inject()(database: Database) extends StationThresholdDao {
  def get(code: String, stationType: String): Seq[StationThreshold] = database.withConnection(implicit c => getWC(code, stationType))

  def getWC(code: String, stationType: String)(implicit c: Connection): Seq[StationThreshold] =
    SQL"""SELECT * FROM seuils_stations WHERE codestation = ${code.toUpperCase} AND typestation = $stationType
      ORDER BY valeur, id""".as(StationThreshold.parser.*)

  def getAllStationThresholds(stationType: String): Seq[StationThreshold] = database.withConnection { implicit c =>
    SQL"SELECT * FROM seuils_stations WHERE typestation = $stationType ORDER BY codestation, valeur, id".as(StationThreshold.parser.*)
  }

  def update(code: String, stationType: String, thresholds: Seq[StationThreshold]): Int = database.withTransaction { implicit c =>
    val station = code.toUpperCase
    SQL"DELETE FROM seuils_stations WHERE codestation = $station AND typestation = $stationType".executeUpdate()
    thresholds.map(t => SQL"""INSERT INTO seuils_stations (codestation, typestation, nom, valeur, couleur, seuildepassement)
      VALUES ($station, $stationType, ${t.name}, ${t.value}, ${t.color}, ${t.isOverrunThreshold})""".executeUpdate()).sum
  }
}
