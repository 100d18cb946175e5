/*
 * Lists a piezometer's contributor links from lien_piezo_intervenants, matched on codepiezometre.
 */
package dao

import anorm._
import dao.itf.PiezometerContributorDao
import domain.links.PiezometerContributorLink
import play.api.db.Database

import javax.inject.Inject

class AnormPiezometerContributorLinkDao @Inject()()(implicit database: Database)
  extends PiezometerContributorDao {
  override def find(idPiezo: Double): Seq[PiezometerContributorLink] = {
    database.withConnection { implicit connection =>
      // Every column is selected, and PiezometerContributorLink.parser picks what it reads.
      SQL"SELECT * FROM lien_piezo_intervenants WHERE codepiezometre = $idPiezo"
        .as(PiezometerContributorLink.parser.*)
    }
  }
}
