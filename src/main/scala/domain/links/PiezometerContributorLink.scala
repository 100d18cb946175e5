package domain.links

import anorm.SqlParser._
import anorm.{RowParser, ~}

/** A link between a piezometer and a contributor, with the piezometer's reference at that contributor */
case class PiezometerContributorLink(idStation: Int, idContributor: Option[Int], internalReference: Option[String])

object PiezometerContributorLink {
  val parser: RowParser[PiezometerContributorLink] = {
    get[Int]("codepiezometre") ~ get[Option[Int]]("codeintervenant") ~ get[Option[String]]("referenceinterne") map {
      case idStation ~ idContributor ~ internalReference => PiezometerContributorLink(idStation, idContributor, internalReference)
    }
  }
}
