package domain.input

import play.api.libs.json.{Json, Reads}

/** A contributor as the referential service answers it: {"id": 12, "name": "Facebook"} */
case class Contributor(id: Int, name: Option[String])

object Contributor {
  implicit val contributorReads: Reads[Contributor] = Json.reads[Contributor]
}
