/*
 * Reads battery-replacement and depth actions from rows and formats them to and from JSON.
 */
package domain.output

import anorm.SqlParser._
import anorm.{RowParser, ~}
import org.joda.time.DateTime
import play.api.libs.json.JodaReads._
import play.api.libs.json.JodaWrites._
import play.api.libs.json.{Format, Json}

/** An intervention replacing batteries or measuring the station's depth */
case class EventReplacementAction(code: Int, date: DateTime, hour: Option[DateTime], actionName: Option[String], idMateriel: Option[Int])

object EventReplacementAction {
  val parser: RowParser[EventReplacementAction] = {
    // date is required; hour, action name and material id may be NULL.
    get[Int]("codepiezometre") ~ get[DateTime]("date") ~ get[Option[DateTime]]("heure") ~
      get[Option[String]]("actionname") ~ get[Option[Int]]("idmateriel") map {
      case code ~ date ~ hour ~ actionName ~ idMateriel => EventReplacementAction(code, date, hour, actionName, idMateriel)
    }
  }

  /**
   * A Format, so the same keys serve reading and writing: code, date, hour, actionName and
   * idMateriel.
   */
  implicit val remplacementActionsRead: Format[EventReplacementAction] = Json.format[EventReplacementAction]
}
