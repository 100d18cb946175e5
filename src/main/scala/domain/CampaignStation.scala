package domain

import anorm.SqlParser._
import anorm.{RowParser, ~}
import org.joda.time.DateTime

/** A station of a campaign (row of campagnes_sites) */
case class CampaignStation(campaignId: Double, stationId: Double, updateLogin: Option[String], updateDate: Option[DateTime])

object CampaignStation {
  val parser: RowParser[CampaignStation] = {
    get[Double]("codecampagne") ~ get[Double]("codesite") ~ get[Option[String]]("loginmaj") ~ get[Option[DateTime]]("datemaj") map {
      case campaignId ~ stationId ~ updateLogin ~ updateDate => CampaignStation(campaignId, stationId, updateLogin, updateDate)
    }
  }
}

/** The number of visits planned for a piezometer */
case class PrevisionalVisitNumber(code: Int, previsionalVisitNumber: Option[Int])

object PrevisionalVisitNumber {
  val parser: RowParser[PrevisionalVisitNumber] = {
    get[Int]("codepiezometre") ~ get[Option[Int]]("nbtournees") map {
      case code ~ number => PrevisionalVisitNumber(code, number)
    }
  }
}

/** The number of visits done on a piezometer during a campaign */
case class VisitNumberInProgress(code: Int, visitNumber: Option[Int])

object VisitNumberInProgress {
  val parser: RowParser[VisitNumberInProgress] = {
    get[Int]("codepiezometre") ~ get[Option[Int]]("visitnumber") map {
      case code ~ number => VisitNumberInProgress(code, number)
    }
  }
}
