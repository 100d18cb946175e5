// Stand-in for the platform's data access library: calculated indicators by station, indicator id, station type and date.
package fr.aquasys.daeau.iaeau.dao

import java.sql.Connection
import javax.inject.Inject

import anorm.JodaParameterMetaData._
import anorm._
import com.google.inject.ImplementedBy
import fr.aquasys.daeau.iaeau.model.CalculatedIndicator
import org.joda.time.DateTime
import play.api.db.Database

@ImplementedBy(classOf[AnormCalculatedMeasureDao])
trait CalculatedMeasureDao {
  /** The indicator at that date (the latest one without a date), map situation results aside. */
  def getIndicator(stationId: Int, indicatorId: Int, stationType: String, date: Option[DateTime]): Option[CalculatedIndicator]
  def setIndicatorAtDate(stationId: Int, indicatorId: Int, stationType: String, indicator: CalculatedIndicator): Int
  /** Stores each indicator, replacing the one of the same date, map and creation date. */
  def setIndicatorsAtDateWC(stationId: Int, indicatorId: Int, stationType: String, indicators: Seq[CalculatedIndicator])
                           (implicit c: Connection): Int
  def getIndicatorsWithIds(ids: Seq[Int], indicatorId: Int, stationType: String): Seq[CalculatedIndicator]
  def getIndicatorsWithTypeId(indicatorId: Int, typeId: Int, stationType: String, date: Option[DateTime],
                              creationDate: Option[DateTime]): Seq[CalculatedIndicator]
}

class AnormCalculatedMeasureDao @Inject()(database: Database) extends CalculatedMeasureDao {
  def getIndicator(stationId: Int, indicatorId: Int, stationType: String, date: Option[DateTime]): Option[CalculatedIndicator] =
    database.withConnection { implicit c =>
      SQL"""SELECT * FROM indicateurs_calcules WHERE codestation = $stationId AND idindicateur = $indicatorId
        AND typestation = $stationType AND idtype IS NULL AND (${date}::timestamp IS NULL OR dateindicateur = $date)
        ORDER BY dateindicateur DESC LIMIT 1""".as(CalculatedIndicator.parser.singleOpt)
    }

  def setIndicatorAtDate(stationId: Int, indicatorId: Int, stationType: String, indicator: CalculatedIndicator): Int =
    database.withTransaction(implicit c => setIndicatorsAtDateWC(stationId, indicatorId, stationType, Seq(indicator)))

  def setIndicatorsAtDateWC(stationId: Int, indicatorId: Int, stationType: String, indicators: Seq[CalculatedIndicator])
                           (implicit c: Connection): Int =
    indicators.map { i =>
      SQL"""DELETE FROM indicateurs_calcules WHERE codestation = $stationId AND idindicateur = $indicatorId
        AND typestation = $stationType AND dateindicateur = ${i.date} AND idtype IS NOT DISTINCT FROM ${i.typeId}
        AND datecreation IS NOT DISTINCT FROM ${i.creationDate}""".executeUpdate()
      SQL"""INSERT INTO indicateurs_calcules (codestation, idindicateur, typestation, dateindicateur, valeur, classe, tendance,
        idtype, datecreation, nomseuil, valeurseuil) VALUES ($stationId, $indicatorId, $stationType, ${i.date}, ${i.value},
        ${i.term}, ${i.trend}, ${i.typeId}, ${i.creationDate}, ${i.overrunThresholdName}, ${i.overrunThresholdValue})""".executeUpdate()
    }.sum

  def getIndicatorsWithIds(ids: Seq[Int], indicatorId: Int, stationType: String): Seq[CalculatedIndicator] =
    if (ids.isEmpty) Seq()
    else database.withConnection { implicit c =>
      SQL"""SELECT * FROM indicateurs_calcules WHERE codestation IN ($ids) AND idindicateur = $indicatorId
        AND typestation = $stationType ORDER BY codestation, dateindicateur""".as(CalculatedIndicator.parser.*)
    }

  def getIndicatorsWithTypeId(indicatorId: Int, typeId: Int, stationType: String, date: Option[DateTime],
                              creationDate: Option[DateTime]): Seq[CalculatedIndicator] = database.withConnection { implicit c =>
    SQL"""SELECT * FROM indicateurs_calcules WHERE idindicateur = $indicatorId AND idtype = $typeId AND typestation = $stationType
      AND (${date}::timestamp IS NULL OR dateindicateur = $date)
      AND (${creationDate}::timestamp IS NULL OR datecreation = $creationDate)
      ORDER BY codestation, dateindicateur""".as(CalculatedIndicator.parser.*)
  }
}
