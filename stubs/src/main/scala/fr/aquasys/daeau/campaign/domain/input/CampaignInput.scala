// Stand-in for the platform's data access library: the campaign message reads.
package fr.aquasys.daeau.campaign.domain.input

import play.api.libs.functional.syntax._
import play.api.libs.json._

object CampaignInput {
  /** A campaign id and the user ("id", "user"). */
  implicit val campaignIdUserReads: Reads[(Double, String)] = ((__ \ "id").read[Double] and (__ \ "user").read[String]).tupled
}
