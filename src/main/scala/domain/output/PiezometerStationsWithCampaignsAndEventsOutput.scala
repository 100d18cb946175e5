/*
 * Turns a database row for a piezometer, holding the codes of its current campaign and current
 * events, into an output value and writes it as a flat JSON object.
 */
package domain.output

import anorm.SqlParser._
import anorm.{RowParser, ~}
import play.api.libs.json.{Json, Writes}

/** A piezometer with its current campaign, current comment event ('S') and current monitoring event ('C') */
case class PiezometerStationsWithCampaignsAndEventsOutput(id: Int, code: Option[String], name: Option[String],
                                                          currentCampaign: Option[Int], currentComment: Option[Int],
                                                          currentMonitoring: Option[Int])

object PiezometerStationsWithCampaignsAndEventsOutput {
  /**
   * Reads the six columns in the case class's field order. Only codepiezometre must be non-null;
   * the other five columns come out as None when null.
   */
  val parser: RowParser[PiezometerStationsWithCampaignsAndEventsOutput] = {
    get[Int]("codepiezometre") ~ get[Option[String]]("codebss") ~ get[Option[String]]("nom") ~
      get[Option[Int]]("campagne_encours") ~ get[Option[Int]]("commentaires_encours") ~ get[Option[Int]]("surveillance_encours") map {
      case id ~ code ~ name ~ campaign ~ comment ~ monitoring =>
        PiezometerStationsWithCampaignsAndEventsOutput(id, code, name, campaign, comment, monitoring)
    }
  }

  /**
   * The macro writes leave out each None field. A piezometer with no current campaign or event
   * therefore has no such key at all, as in {"id":11,"code":"BSS11","name":"P11"}.
   */
  implicit val piezometerStationsWithCampaignsAndEventsOutputWrites: Writes[PiezometerStationsWithCampaignsAndEventsOutput] =
    Json.writes[PiezometerStationsWithCampaignsAndEventsOutput]
}
