/*
 * Carries station codes, two optional flags, a calculation type and an optional period with a
 * recurrence, and gives the case class a Play JSON format built by a macro.
 */
package domain.job

import org.joda.time.DateTime
import fr.aquasys.daeau.piezometry.model.PiezometerCode
import ai.x.play.json.Jsonx
import play.api.libs.json.Format
import play.api.libs.json.JodaReads._
import play.api.libs.json.JodaWrites._

/**
 * With every default taken, there are no stations, no flags, no period and calculType "lastDate".
 */
case class PiezometryJobIndicatorInput(stationCodes: Seq[PiezometerCode] = Seq(), spi: Option[Boolean] = None,
                                       threshold: Option[Boolean] = None, calculType: Option[String] = Some("lastDate"),
                                       startPeriod: Option[DateTime] = None,
                                       endPeriod: Option[DateTime] = None, periodRecurrence: Option[String] = None)

/**
 * The format needs the Joda imports, which supply the DateTime reads and writes for startPeriod
 * and endPeriod.
 */
object PiezometryJobIndicatorInput {
  // Reads gather the errors of every field; writes leave out fields that are None
  implicit val format: Format[PiezometryJobIndicatorInput] = Jsonx.formatCaseClass[PiezometryJobIndicatorInput]
}
