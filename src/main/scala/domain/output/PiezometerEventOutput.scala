package domain.output

import anorm.SqlParser._
import anorm.{RowParser, ~}
import domain.PiezometerEvent
import play.api.libs.json._

/** An event with the BSS code of its piezometer */
case class PiezometerEventOutput(event: PiezometerEvent, bssCode: Option[String])

object PiezometerEventOutput {
  val parser: RowParser[PiezometerEventOutput] = PiezometerEvent.parser ~ get[Option[String]]("codebss") map {
    case event ~ bssCode => PiezometerEventOutput(event, bssCode)
  }

  /** The event's fields and "bssCode" in one object */
  implicit val piezometerEventOWrites: OWrites[PiezometerEventOutput] = OWrites(o =>
    Json.toJson(o.event).as[JsObject] + ("bssCode" -> Json.toJson(o.bssCode)))
}
