/*
 * Models a piezometer event row with a positional Anorm parser and a two-way JSON format, plus the
 * Reads for a message that carries an event together with the acting user. Rows feed the parser,
 * and both the stored events and incoming JSON go through the same format.
 */
package domain

import ai.x.play.json.Jsonx
import anorm.{Macro, RowParser}
import org.joda.time.DateTime
import play.api.libs.functional.syntax._
import play.api.libs.json.JodaReads._
import play.api.libs.json.JodaWrites._
import play.api.libs.json._

/** An event of a piezometer (row of evenements), numbered per piezometer */
case class PiezometerEvent(code: Double, number: Double, date: Option[DateTime], volt: Option[Double], ns: Option[Double],
                           nc: Option[Double], comment: Option[String], chgtpiles: Option[String], graph: Option[String],
                           bankExport: Option[String], eventType: Option[String], problem: Option[Int], solution: Option[Int],
                           eventHour: Option[DateTime], razstation: Option[String], valeurcalee: Option[Double],
                           sondeTemperature: Option[Double], centralTemperature: Option[Double], contactCode: Option[Int],
                           closeDate: Option[DateTime], campaignCode: Option[Int], updateDate: Option[DateTime],
                           updateLogin: Option[String], startDate: Option[DateTime], endDate: Option[DateTime],
                           params: Option[String], downloadData: Option[Boolean], transmissionPowerSupplyUpdate: Option[Boolean],
                           transmissionTest: Option[Boolean], calibrationUpdate: Option[Boolean],
                           sensorPowerSupplyUpdate: Option[Boolean], transmissionPowerSupplyReplacementDate: Option[DateTime],
                           sensorVoltage: Option[Double], sensorPowerSupplyReplacementDate: Option[DateTime],
                           replaceDesiccant: Option[Boolean], replaceORings: Option[Boolean], firmwareUpdate: Option[Boolean])

object PiezometerEvent {
  /**
   * The names are matched to the 37 fields by position: "commentaires" feeds comment and "type"
   * feeds eventType. A column inserted out of place shifts every later field onto the wrong
   * column.
   */
  val parser: RowParser[PiezometerEvent] = Macro.parser[PiezometerEvent]("codepiezometre", "numero", "dateevenement",
    "volt", "ns", "nc", "commentaires", "chgtpiles", "graphique", "exportbanque", "type", "probleme", "solution",
    "heureevenement", "razstation", "valeurcalee", "temperaturesonde", "temperaturecentrale", "codecontact", "datecloture",
    "codecampagne", "datemaj", "loginmaj", "datedebut", "datefin", "params", "downloaddata", "majalimtransmission",
    "testtransmission", "majrecalibration", "majalimentationcapteur", "dateremplacementpiletransmission", "voltcapteur",
    "dateremplacementpilecapteur", "dessicantremplace", "jointstorriquesremplaces", "majfirmware")

  /**
   * Jsonx derives both Reads and Writes from the case class, using the field names as JSON keys.
   */
  implicit val piezometerEventFormat: Format[PiezometerEvent] = Jsonx.formatCaseClass[PiezometerEvent]

  /**
   * Expects {"event":{...},"user":"..."}. It must stay below piezometerEventFormat, because the
   * implicit format is captured when this val initializes, and if it were declared later the Reads
   * would hold null.
   */
  val piezometerEventUserReads: Reads[(PiezometerEvent, String)] =
    ((__ \ "event").read[PiezometerEvent] and (__ \ "user").read[String]).tupled
}
