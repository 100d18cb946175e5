/*
 * Reads solution reference rows, including their update stamp, end date and management rule, and
 * writes them as JSON.
 */
package domain

import anorm.SqlParser._
import anorm.{RowParser, ~}
import org.joda.time.DateTime
import play.api.libs.json.JodaWrites._
import play.api.libs.json.{Json, Writes}

/**
 * active, materialChange and degradation keep the raw column text; updateDate and endDate are
 * optional Joda dates.
 */
case class EventSolution(codeSolution: Int, description: Option[String], active: Option[String], updateDate: Option[DateTime],
                         updateLogin: Option[String], materialChange: Option[String], degradation: Option[String],
                         endDate: Option[DateTime], managementRule: Option[String])

object EventSolution {
  val parser: RowParser[EventSolution] = {
    // Only codesolution must be non-null; every other column may be NULL and becomes None.
    get[Int]("codesolution") ~
      get[Option[String]]("description") ~
      get[Option[String]]("actif") ~
      get[Option[DateTime]]("datemaj") ~
      get[Option[String]]("loginmaj") ~
      get[Option[String]]("changementmateriel") ~
      get[Option[String]]("degradation") ~
      get[Option[DateTime]]("datefin") ~
      get[Option[String]]("regledegestion") map {
      case code ~ description ~ active ~ updateDate ~ updateLogin ~ materialChange ~ degradation ~ endDate ~ managementRule =>
        EventSolution(code, description, active, updateDate, updateLogin, materialChange, degradation, endDate, managementRule)
    }
  }

  /**
   * The imported JodaWrites turns the dates into epoch milliseconds, and absent options are left
   * out of the object.
   */
  implicit val eventSolutionWrites: Writes[EventSolution] = Json.writes[EventSolution]
}
