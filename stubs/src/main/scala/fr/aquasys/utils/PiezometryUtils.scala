// Stand-in for the platform's utilities: computations on piezometer measures, thresholds, landmarks and measure methods.
package fr.aquasys.utils

import fr.aquasys.daeau.piezometry.model.measure.PiezometerChronicRawMeasure
import fr.aquasys.daeau.station.links.altimetrySystem.AltimetrySystem
import fr.aquasys.daeau.station.links.landmark.Landmark
import fr.aquasys.daeau.station.links.measureMethod.MeasureMethod
import fr.aquasys.daeau.station.threshold.StationThreshold
import org.joda.time.DateTime

/** supThresholds: the thresholds above the measured level. */
case class MeasureThresholdState(supThresholds: Seq[StationThreshold])

object PiezometryUtils {
  /** The level in NGF, else the measured value; NoSuchElementException when neither is known. */
  def getNGF(measure: PiezometerChronicRawMeasure): Double = measure.NGF.orElse(measure.value).get

  private def level(measure: PiezometerChronicRawMeasure): Option[Double] = measure.NGF.orElse(measure.value)

  /** One measure a day, the highest level of the day, in ascending date order. */
  def calculateDailyMax(measures: Seq[PiezometerChronicRawMeasure]): Seq[PiezometerChronicRawMeasure] =
    measures.groupBy(_.date.withTimeAtStartOfDay().getMillis).toSeq.sortBy(_._1)
      .map(_._2.maxBy(m => level(m).getOrElse(Double.MinValue)))

  def getThresholdValue(threshold: StationThreshold, date: DateTime): Double = threshold.value

  def getMeasureThresholdState(measure: PiezometerChronicRawMeasure, thresholds: Seq[StationThreshold]): MeasureThresholdState = {
    val value = getNGF(measure)
    MeasureThresholdState(thresholds.filter(t => getThresholdValue(t, measure.date) > value))
  }

  private def validAt(date: DateTime, start: DateTime, end: Option[DateTime]): Boolean =
    !date.isBefore(start) && end.forall(e => !date.isAfter(e))

  /** The landmark (the measure's own when it names one) and the altimetry system valid at the measure's date. */
  def getMeasureLandmarkAndRefAlti(measure: PiezometerChronicRawMeasure, landmarks: Seq[Landmark],
                                   sysAltis: Seq[AltimetrySystem]): Option[(Landmark, AltimetrySystem)] =
    for {
      landmark <- landmarks.find(l => validAt(measure.date, l.startDate, l.endDate) && measure.landmarkId.forall(_ == l.id))
      sysAlti <- sysAltis.find(s => validAt(measure.date, s.startDate, s.endDate))
    } yield (landmark, sysAlti)

  /** The measure method (the measure's own when it names one) valid at the measure's date. */
  def getMeasureMethod(measure: PiezometerChronicRawMeasure, methods: Seq[MeasureMethod]): Option[MeasureMethod] =
    methods.find(m => validAt(measure.date, m.startDate, m.endDate) && measure.measureMethodId.forall(_ == m.method))
}
