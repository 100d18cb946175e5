/*
 * Carries one computed indicator per station in the shape sent as JSON, and converts to and from
 * CalculatedIndicator. Results can nest: a station's linked piezometers are SPIResultSIEau values
 * too, and the writer recurses into them.
 */
package domain.SPI

import fr.aquasys.daeau.iaeau.constants.IndicatorConstants
import fr.aquasys.daeau.iaeau.model.CalculatedIndicator
import org.joda.time.DateTime
import play.api.libs.functional.syntax._
import play.api.libs.json.JodaWrites._
import play.api.libs.json._

/** An indicator of a station (IPS or threshold class): value, term (class), trend, or an error; linked holds the
  * results of the piezometers linked to a station. */
case class SPIResultSIEau(id: Int, value: Option[Double] = None, term: Option[String] = None, trend: Option[Int] = None,
                          error: Option[String] = None, date: Option[DateTime] = None, linked: Option[Seq[SPIResultSIEau]] = None,
                          overrunThresholdName: Option[String] = None, overrunThresholdValue: Option[Double] = None) {

  /**
   * Copies stationId into id and wraps the indicator's date in Some; error and linked stay None.
   */
  def this(indicator: CalculatedIndicator) = this(indicator.stationId, indicator.value, indicator.term, indicator.trend,
    date = Some(indicator.date), overrunThresholdName = indicator.overrunThresholdName,
    overrunThresholdValue = indicator.overrunThresholdValue)

  /**
   * Drops error, linked and the instance's own date. The date argument is stored instead, and the
   * type defaults to IPS, so a round trip from an indicator keeps value, term, trend and the
   * overrun fields.
   */
  def toIndicator(date: DateTime, indicatorType: Int = IndicatorConstants.IPS): CalculatedIndicator =
    CalculatedIndicator(id, indicatorType, date, value, term, trend,
      overrunThresholdName = overrunThresholdName, overrunThresholdValue = overrunThresholdValue)
}

object SPIResultSIEau {
  /**
   * lazy val together with lazyWriteNullable lets linked reuse this same writer while it is still
   * being built; a plain val would see it as null. None fields are omitted: SPIResultSIEau(5,
   * value = Some(-1.2)) gives {"id":5,"value":-1.2}.
   */
  implicit lazy val spiResultSIEauWrites: Writes[SPIResultSIEau] = (
    (__ \ "id").write[Int] and
      (__ \ "value").writeNullable[Double] and
      (__ \ "term").writeNullable[String] and
      (__ \ "trend").writeNullable[Int] and
      (__ \ "error").writeNullable[String] and
      (__ \ "date").writeNullable[DateTime] and
      (__ \ "linked").lazyWriteNullable[Seq[SPIResultSIEau]](Writes.traversableWrites[SPIResultSIEau](spiResultSIEauWrites)) and
      (__ \ "overrunThresholdName").writeNullable[String] and
      (__ \ "overrunThresholdValue").writeNullable[Double]
    )(unlift(SPIResultSIEau.unapply))
}
