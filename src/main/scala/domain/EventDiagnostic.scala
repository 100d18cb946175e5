/*
 * Maps the diagnostic reference rows onto case classes: diagnostics, diagnostic-to-material links,
 * diagnostic-to-event-type links and problem-to-solution pairs. Each companion pairs an Anorm row
 * parser, which reads named columns into the fields, with a macro-derived Writes that serializes
 * those fields under their own names. These types only go out as JSON; none has a Reads.
 */
package domain

import anorm.SqlParser._
import anorm.{RowParser, ~}
import play.api.libs.json.{Json, Writes}

/**
 * The active flag keeps the raw text of the "actif" column rather than a Boolean.
 */
case class EventDiagnostic(codeDiagnostic: Int, description: Option[String], active: Option[String])

object EventDiagnostic {
  val parser: RowParser[EventDiagnostic] = {
    // A NULL codediagnostic makes the row fail to parse, while a NULL description or actif becomes
    // None.
    get[Int]("codediagnostic") ~
      get[Option[String]]("description") ~
      get[Option[String]]("actif") map {
      case code ~ description ~ active => EventDiagnostic(code, description, active)
    }
  }

  /**
   * Field names become the JSON keys and None fields are omitted:
   * {"codeDiagnostic":3,"description":"x"}.
   */
  implicit val eventDiagnosticWrites: Writes[EventDiagnostic] = Json.writes[EventDiagnostic]
}

case class EventDiagnosticLinkMateriel(codeDiagnostic: Int, materielType: Int)

object EventDiagnosticLinkMateriel {
  val parser: RowParser[EventDiagnosticLinkMateriel] = {
    // Both columns are read as non-null Int; a NULL in either fails the row.
    get[Int]("codediagnostic") ~ get[Int]("codetypemateriel") map {
      case code ~ materielType => EventDiagnosticLinkMateriel(code, materielType)
    }
  }

  implicit val eventDiagnosticLinkMaterielWrites: Writes[EventDiagnosticLinkMateriel] = Json.writes[EventDiagnosticLinkMateriel]
}

/**
 * eventType holds the event type code as text, not as a number.
 */
case class EventDiagnosticLinkEventType(codeDiagnostic: Int, eventType: String)

object EventDiagnosticLinkEventType {
  val parser: RowParser[EventDiagnosticLinkEventType] = {
    get[Int]("codediagnostic") ~ get[String]("codetypeevt") map {
      case code ~ eventType => EventDiagnosticLinkEventType(code, eventType)
    }
  }

  implicit val eventDiagnosticLinkEventTypeWrites: Writes[EventDiagnosticLinkEventType] = Json.writes[EventDiagnosticLinkEventType]
}

/**
 * One row per allowed problem and solution pair, so a problem with several solutions appears in
 * several rows.
 */
case class EventProblemSolution(codeProblem: Int, codeSolution: Int)

object EventProblemSolution {
  val parser: RowParser[EventProblemSolution] = {
    get[Int]("codeprobleme") ~ get[Int]("codesolution") map {
      case codeProblem ~ codeSolution => EventProblemSolution(codeProblem, codeSolution)
    }
  }

  implicit val eventProblemSolutionWrites: Writes[EventProblemSolution] = Json.writes[EventProblemSolution]
}
