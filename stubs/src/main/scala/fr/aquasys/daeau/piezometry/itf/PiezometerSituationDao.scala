// Stand-in for the platform's data access library: piezometer situations (raw, sample or typed measures over the
// days before a date) with their control errors.
package fr.aquasys.daeau.piezometry.itf

import javax.inject.Inject

import com.google.inject.ImplementedBy
import fr.aquasys.daeau.piezometry.model.measure.PiezometerChronicRawMeasure
import fr.aquasys.daeau.piezometry.model.{MeasureControlError, Piezometer, PiezometerMeasuresSituation}
import fr.aquasys.daeau.station.threshold.StationThreshold
import org.joda.time.DateTime
import play.api.db.Database

@ImplementedBy(classOf[AnormPiezometerSituationDao])
trait PiezometerSituationDao {
  def getPiezometerRawMeasuresSituation(piezometers: Seq[Piezometer], date: DateTime, nbDays: Int,
                                        thresholds: Seq[StationThreshold], controlAlerts: Option[Boolean]): Seq[PiezometerMeasuresSituation]
  def getPiezometerSampleMeasuresSituation(piezometers: Seq[Piezometer], date: DateTime, nbDays: Int,
                                           thresholds: Seq[StationThreshold]): Seq[PiezometerMeasuresSituation]
  def getPiezometerTypeMeasuresSituation(piezometers: Seq[Piezometer], date: DateTime, nbDays: Int, thresholds: Seq[StationThreshold],
                                         dataType: Int, controlAlerts: Option[Boolean]): Seq[PiezometerMeasuresSituation]
}

class AnormPiezometerSituationDao @Inject()(database: Database, measureDao: PiezometerMeasureDao) extends PiezometerSituationDao {
  private def window(date: DateTime, nbDays: Int) =
    (date.minusDays(nbDays).withTimeAtStartOfDay(), date.withTimeAtStartOfDay().plusDays(1).minusMillis(1))

  /** Measures with no value, with a status out of 1 to 4, or (levels only) outside the station's lowest and highest thresholds. */
  private def controlErrors(measures: Seq[PiezometerChronicRawMeasure], thresholds: Seq[Double]): Seq[MeasureControlError] =
    measures.flatMap { m =>
      val level = m.NGF.orElse(m.value)
      Seq(
        level.isEmpty -> "missing value",
        !m.status.exists(s => s >= 1 && s <= 4) -> "invalid status",
        (thresholds.nonEmpty && level.exists(_ < thresholds.min)) -> "below lowest threshold",
        (thresholds.nonEmpty && level.exists(_ > thresholds.max)) -> "above highest threshold"
      ).collect { case (true, error) => MeasureControlError(m.date, level, error) }
    }

  private def situations(piezometers: Seq[Piezometer], thresholds: Seq[StationThreshold], useThresholds: Boolean)
                        (measures: Piezometer => Seq[PiezometerChronicRawMeasure]): Seq[PiezometerMeasuresSituation] =
    piezometers.map { p =>
      val ms = measures(p)
      val values = if (useThresholds) thresholds.filter(_.code.exists(_.equalsIgnoreCase(p.code))).map(_.value) else Seq()
      PiezometerMeasuresSituation(p.id, p.code, p.name, ms, Some(controlErrors(ms, values)))
    }

  def getPiezometerRawMeasuresSituation(piezometers: Seq[Piezometer], date: DateTime, nbDays: Int,
                                        thresholds: Seq[StationThreshold], controlAlerts: Option[Boolean]): Seq[PiezometerMeasuresSituation] = {
    val (start, end) = window(date, nbDays)
    situations(piezometers, thresholds, useThresholds = true)(p => measureDao.getPiezometerBruteMeasures(p.id, Some(start), Some(end)))
  }

  def getPiezometerSampleMeasuresSituation(piezometers: Seq[Piezometer], date: DateTime, nbDays: Int,
                                           thresholds: Seq[StationThreshold]): Seq[PiezometerMeasuresSituation] = {
    val (start, end) = window(date, nbDays)
    database.withConnection { implicit c =>
      situations(piezometers, thresholds, useThresholds = true)(p =>
        if (SampleTable.valid(p.code)) SampleTable.read(p.code, p.id, start, end) else Seq())
    }
  }

  def getPiezometerTypeMeasuresSituation(piezometers: Seq[Piezometer], date: DateTime, nbDays: Int, thresholds: Seq[StationThreshold],
                                         dataType: Int, controlAlerts: Option[Boolean]): Seq[PiezometerMeasuresSituation] = {
    val (start, end) = window(date, nbDays)
    situations(piezometers, thresholds, useThresholds = dataType == -1)(p =>
      measureDao.getPiezometerMeasuresFromType(p.id, dataType, Some(start), Some(end)))
  }
}
