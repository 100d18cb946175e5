// Stand-in for the platform's data access library: map situations and their launch into MAP_SITUATION indicators.
package fr.aquasys.daeau.piezometry.itf

import java.sql.Connection
import javax.inject.Inject

import anorm.SqlParser._
import anorm.JodaParameterMetaData._
import anorm._
import com.google.inject.ImplementedBy
import fr.aquasys.daeau.iaeau.constants.IndicatorConstants
import fr.aquasys.daeau.iaeau.dao.CalculatedMeasureDao
import fr.aquasys.daeau.iaeau.model.CalculatedIndicator
import fr.aquasys.daeau.piezometry.model.mapSituation.{MapSituation, MapSituationTable}
import fr.aquasys.daeau.station.itf.StationThresholdDao
import fr.aquasys.utils.{PiezometryUtils, StationTypeUtil}
import org.joda.time.DateTime
import play.api.db.Database

@ImplementedBy(classOf[AnormMapSituationDao])
trait MapSituationDao {
  def getAll(): Seq[MapSituation]
  /** Returns the rows inserted (1); launches it when asked. */
  def create(mapSituation: MapSituation, launch: Boolean): Int
  /** Returns the rows updated (0 for an unknown or missing id); launches it when asked. */
  def update(mapSituation: MapSituation, launch: Boolean): Int
  def delete(id: Int): Int
  /** Stores the level and class of each piezometer at the map's date; returns how many were stored. */
  def launch(id: Int): Int
}

class AnormMapSituationDao @Inject()(database: Database, piezometerDaeau: PiezometerDaeau, measureDao: PiezometerMeasureDao,
                                     thresholdDao: StationThresholdDao, calculatedMeasureDao: CalculatedMeasureDao)
  extends MapSituationDao {

  private def piezometers(id: Int)(implicit c: Connection): Seq[Int] =
    SQL"SELECT codepiezometre FROM situations_carte_stations WHERE idsituation = $id ORDER BY codepiezometre".as(scalar[Int].*)

  private def setPiezometers(id: Int, ids: Seq[Int])(implicit c: Connection): Unit = {
    SQL"DELETE FROM situations_carte_stations WHERE idsituation = $id".executeUpdate()
    ids.distinct.foreach(p => SQL"INSERT INTO situations_carte_stations (idsituation, codepiezometre) VALUES ($id, $p)".executeUpdate())
  }

  def getAll(): Seq[MapSituation] = database.withConnection { implicit c =>
    SQL"SELECT * FROM situations_carte ORDER BY id".as(MapSituationTable.parser.*).map(m => m.toMapSituation(piezometers(m.id)))
  }

  def create(mapSituation: MapSituation, launch: Boolean): Int = {
    val id = database.withTransaction { implicit c =>
      val id = SQL"INSERT INTO situations_carte (nom, datesituation) VALUES (${mapSituation.name}, ${mapSituation.date}) RETURNING id"
        .as(scalar[Int].single)
      setPiezometers(id, mapSituation.piezometers)
      id
    }
    if (launch) this.launch(id)
    1
  }

  def update(mapSituation: MapSituation, launch: Boolean): Int = mapSituation.id match {
    case None => 0
    case Some(id) =>
      val updated = database.withTransaction { implicit c =>
        val n = SQL"UPDATE situations_carte SET nom = ${mapSituation.name}, datesituation = ${mapSituation.date} WHERE id = $id"
          .executeUpdate()
        if (n > 0) setPiezometers(id, mapSituation.piezometers)
        n
      }
      if (launch && updated > 0) this.launch(id)
      updated
  }

  def delete(id: Int): Int = database.withTransaction { implicit c =>
    SQL"DELETE FROM situations_carte_stations WHERE idsituation = $id".executeUpdate()
    SQL"DELETE FROM situations_carte WHERE id = $id".executeUpdate()
  }

  def launch(id: Int): Int = database.withTransaction { implicit c =>
    SQL"SELECT * FROM situations_carte WHERE id = $id".as(MapSituationTable.parser.singleOpt) match {
      case None => 0
      case Some(map) =>
        val creationDate = new DateTime()
        val day = map.date.withTimeAtStartOfDay()
        val ids = piezometers(id)
        val measures = measureDao.getPiezometersMeasuresFromTypeWC(ids, -1, Some(day), Some(day.plusDays(1).minusMillis(1)))
          .filter(m => m.NGF.orElse(m.value).isDefined).groupBy(_.piezoId)
        val stored = ids.flatMap(pid => for {
          piezometer <- piezometerDaeau.find(pid)
          measure <- PiezometryUtils.calculateDailyMax(measures.getOrElse(pid, Seq())).headOption
        } yield {
          val thresholds = thresholdDao.getWC(piezometer.code, StationTypeUtil.PIEZOMETRY).filter(t => !t.isOverrunThreshold.contains("1"))
          val overrun = PiezometryUtils.getMeasureThresholdState(measure, thresholds).supThresholds
            .sortBy(PiezometryUtils.getThresholdValue(_, measure.date)).headOption
          val term = overrun.map(_.color.map(_.toInt).getOrElse(0)).getOrElse(2).toString
          calculatedMeasureDao.setIndicatorsAtDateWC(pid, IndicatorConstants.MAP_SITUATION, StationTypeUtil.PIEZOMETRY,
            Seq(CalculatedIndicator(pid, IndicatorConstants.MAP_SITUATION, measure.date, Some(PiezometryUtils.getNGF(measure)),
              Some(term), None, Some(id), Some(creationDate), overrun.flatMap(_.name), overrun.map(_.value))))
        }).sum
        SQL"UPDATE situations_carte SET datecreation = $creationDate WHERE id = $id".executeUpdate()
        stored
    }
  }
}
