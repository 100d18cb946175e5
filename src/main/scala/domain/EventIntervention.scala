/*
 * Describes one diagnostic intervention recorded on an event, read from rows and written to JSON.
 * Two message Reads pick out either a piezometer with an event number or a piezometer alone.
 */
package domain

import anorm.SqlParser._
import anorm.{RowParser, ~}
import play.api.libs.functional.syntax._
import play.api.libs.json._

/**
 * Keyed by piezometer, event number (column "numero") and intervention id; diagnostic, solution,
 * value and material may each be absent.
 */
case class EventIntervention(piezometerId: Int, eventId: Int, idIntervention: Int, diagnosticCode: Option[Int],
                             solutionCode: Option[Int], value: Option[String], materielId: Option[Int])

object EventIntervention {
  val parser: RowParser[EventIntervention] = {
    get[Int]("codepiezometre") ~
      get[Int]("numero") ~
      get[Int]("idintervention") ~
      get[Option[Int]]("codediagnostic") ~
      get[Option[Int]]("codesolution") ~
      get[Option[String]]("valeur") ~
      get[Option[Int]]("idmateriel") map {
      case piezometerId ~ eventId ~ idIntervention ~ diagnosticCode ~ solutionCode ~ value ~ materielId =>
        EventIntervention(piezometerId, eventId, idIntervention, diagnosticCode, solutionCode, value, materielId)
    }
  }

  implicit val eventInterventionWrites: Writes[EventIntervention] = Json.writes[EventIntervention]

  /**
   * Expects {"piezometerId":1,"eventId":4}. Both are required integers, and eventId is matched
   * against the event number.
   */
  val piezometerEventReads: Reads[(Int, Int)] = ((__ \ "piezometerId").read[Int] and (__ \ "eventId").read[Int]).tupled
  /**
   * Reads only "id" as an Int, so a decimal such as 1.5 fails validation.
   */
  val piezometerReads: Reads[Int] = (__ \ "id").read[Int]
}
