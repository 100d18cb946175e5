/*
 * Declares the JSON shapes accepted for event messages. These are the event fields, the diagnostic
 * actions sent with an event, and the key of an existing event. Each comes with Reads that also
 * take the acting user, and sometimes an event id, from the surrounding message.
 */
package domain.input

import ai.x.play.json.Jsonx
import org.joda.time.DateTime
import play.api.libs.functional.syntax._
import play.api.libs.json.JodaReads._
import play.api.libs.json.JodaWrites._
import play.api.libs.json._

/** An event as sent to be created or updated: the event's fields but its number and update stamp */
case class PiezometerEventInput(code: Double, date: DateTime, volt: Option[Double], ns: Option[Double], nc: Option[Double],
                                comment: Option[String], chgtpiles: Option[String], graph: Option[String],
                                bankExport: Option[String], eventType: Option[String], problem: Option[Int],
                                solution: Option[Int], eventHour: Option[DateTime], razstation: Option[String],
                                valeurcalee: Option[Double], sondeTemperature: Option[Double], centralTemperature: Option[Double],
                                contactCode: Option[Int], closeDate: Option[DateTime], campaignCode: Option[Int],
                                startDate: Option[DateTime], endDate: Option[DateTime], params: Option[String],
                                downloadData: Option[Boolean], transmissionPowerSupplyUpdate: Option[Boolean],
                                transmissionTest: Option[Boolean], calibrationUpdate: Option[Boolean],
                                sensorPowerSupplyUpdate: Option[Boolean], transmissionPowerSupplyReplacementDate: Option[DateTime],
                                sensorVoltage: Option[Double], sensorPowerSupplyReplacementDate: Option[DateTime],
                                replaceDesiccant: Option[Boolean], replaceORings: Option[Boolean], firmwareUpdate: Option[Boolean])

object PiezometerEventInput {
  /**
   * code and date are the only non-Option fields, so these are the parts an event message cannot
   * do without.
   */
  implicit val piezometerEventInputFormat: Format[PiezometerEventInput] = Jsonx.formatCaseClass[PiezometerEventInput]

  /**
   * Expects {"event":{...},"user":"..."}. It is declared after the format because the implicit it
   * captures must already be initialized.
   */
  val piezometerEventReads: Reads[(PiezometerEventInput, String)] =
    ((__ \ "event").read[PiezometerEventInput] and (__ \ "user").read[String]).tupled
}

/** A diagnostic action to record with an event (row of evt_interventions) */
case class EventInterventionInput(diagnosticCode: Option[Int], solutionCode: Option[Int], value: Option[String], materielId: Option[Int])

object EventInterventionInput {
  /**
   * All four keys are optional, so an empty object reads as an action with nothing set.
   */
  implicit val eventInterventionInputReads: Reads[EventInterventionInput] = Json.reads[EventInterventionInput]
}

case class EventWithDiagnosticInput(event: PiezometerEventInput, diagnostics: Seq[EventInterventionInput])

object EventWithDiagnosticInput {
  /**
   * diagnostics is a required array; an event without actions must send [].
   */
  implicit val eventWithDiagnosticInputReads: Reads[EventWithDiagnosticInput] = Json.reads[EventWithDiagnosticInput]

  /**
   * Expects {"user":"...","event":{"event":{...},"diagnostics":[...]}}, with the outer "event"
   * nesting both parts.
   */
  implicit val userEventWithDiagnosticReads: Reads[(String, EventWithDiagnosticInput)] =
    ((__ \ "user").read[String] and (__ \ "event").read[EventWithDiagnosticInput]).tupled

  /**
   * Same as above, plus a top-level "eventId" read as Double, so 12 and 12.0 both validate.
   */
  implicit val idUserEventWithDiagnosticReads: Reads[(Double, String, EventWithDiagnosticInput)] =
    ((__ \ "eventId").read[Double] and (__ \ "user").read[String] and (__ \ "event").read[EventWithDiagnosticInput]).tupled
}

/** The key of an event: its piezometer and its number */
case class EventInput(code: Double, number: Double)

object EventInput {
  /**
   * Both code and number are required numbers.
   */
  implicit val eventInputReads: Reads[EventInput] = Json.reads[EventInput]

  /**
   * Being implicit in this companion, it is found for a (String, EventInput) validation without an
   * import.
   */
  implicit val userEventInputReads: Reads[(String, EventInput)] =
    ((__ \ "user").read[String] and (__ \ "event").read[EventInput]).tupled
}
