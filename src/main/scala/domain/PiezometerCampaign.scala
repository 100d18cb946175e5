/*
 * Holds the stored campaign with its row parser and JSON writer, and the creation input, which is
 * the same set of fields minus the id and update stamp. A create message is read into the input
 * plus the acting user; toPiezometerCampaign then turns the input into a full campaign once an id
 * is known.
 */
package domain

import anorm.{Macro, RowParser}
import org.joda.time.DateTime
import play.api.libs.functional.syntax._
import play.api.libs.json.JodaWrites._
import play.api.libs.json._

/** A campaign of visits (row of campagnes); the application dates are 'DD/MM/YYYY' text */
case class PiezometerCampaign(id: Int, requestType: Option[String], codificationContext: Option[String], name: Option[String],
                              beginningApplication: Option[String], endingApplication: Option[String], marketRef: Option[String],
                              comment: Option[String], contributorCode: Option[Int], contactName: Option[String],
                              recipientCode: Option[Int], payerCode: Option[Int], supportCode: Option[Int],
                              parameterListCode: Option[Int], campaignType: Option[Int], authorizedBancarisation: Option[Boolean],
                              contactCode: Option[Int], updateLogin: Option[String], statut: Option[Int],
                              updateDate: Option[DateTime], administratorCode: Option[Int])

object PiezometerCampaign {
  /**
   * Macro.parser matches the listed columns to the constructor fields by position, not by name, so
   * the 21 names must follow the field order. The fourth, "libelle", fills name. A new field needs
   * its column inserted at the same place.
   */
  val parser: RowParser[PiezometerCampaign] = Macro.parser[PiezometerCampaign]("codecampagne", "typedemande",
    "contextecodification", "libelle", "datedebutapplication", "datefinapplication", "referencemarche", "commentaire",
    "codeintervenant", "nomcontact", "codeprestataire", "codepayeur", "codesupport", "codelisteparametres", "typecampagne",
    "bancarisationautorise", "codecontact", "loginmaj", "statut", "datemaj", "codegestionnaire")

  /**
   * The application dates are written as their stored text, and updateDate goes through
   * JodaWrites; None fields are omitted.
   */
  implicit val piezometerCampaignWrites: Writes[PiezometerCampaign] = Json.writes[PiezometerCampaign]

  /** The "id" of a campaign or of a station */
  val piezometerCampaignsReads: Reads[Double] = (__ \ "id").read[Double]
}

/** A campaign as sent to be created: the campaign's fields but its id and update stamp */
case class PiezometerCampaignInput(requestType: Option[String], codificationContext: Option[String], name: Option[String],
                                   beginningApplication: Option[String], endingApplication: Option[String], marketRef: Option[String],
                                   comment: Option[String], contributorCode: Option[Int], contactName: Option[String],
                                   recipientCode: Option[Int], payerCode: Option[Int], supportCode: Option[Int],
                                   parameterListCode: Option[Int], campaignType: Option[Int], authorizedBancarisation: Option[Boolean],
                                   contactCode: Option[Int], statut: Option[Int], administratorCode: Option[Int])

object PiezometerCampaignInput {
  /**
   * Every field is optional, so {} validates into an input whose fields are all None. A field that
   * is present with the wrong type still fails.
   */
  implicit val piezometerCampaignInputReads: Reads[PiezometerCampaignInput] = Json.reads[PiezometerCampaignInput]

  /**
   * Expects {"campaign":{...},"user":"..."}. The user is returned beside the input, not stored in
   * it.
   */
  val piezometerCampaignCreateInputRead: Reads[(PiezometerCampaignInput, String)] =
    ((__ \ "campaign").read[PiezometerCampaignInput] and (__ \ "user").read[String]).tupled

  /**
   * A positional copy. The 18th and 20th arguments, updateLogin and updateDate, are set to None;
   * every other field comes from the input and id from the argument.
   */
  def toPiezometerCampaign(id: Int, i: PiezometerCampaignInput): PiezometerCampaign =
    PiezometerCampaign(id, i.requestType, i.codificationContext, i.name, i.beginningApplication, i.endingApplication,
      i.marketRef, i.comment, i.contributorCode, i.contactName, i.recipientCode, i.payerCode, i.supportCode,
      i.parameterListCode, i.campaignType, i.authorizedBancarisation, i.contactCode, None, i.statut, None, i.administratorCode)
}
