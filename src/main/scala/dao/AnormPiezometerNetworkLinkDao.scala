/*
 * Reads piezometer–network links from lien_piezo_reseaux and keeps only those active when the
 * query runs. It returns code pairs for all piezometers or for a chosen set, or full rows for one
 * piezometer or one network.
 */
package dao

import javax.inject.Inject

import dao.itf.PiezometerNetworkLinkDao
import domain.links.{PiezometerNetworkLink, PiezometerNetworkLinkCodes}
import fr.aquasys.rabbitmq.util.LogUtil
import play.api.db.Database
import anorm._

class AnormPiezometerNetworkLinkDao @Inject() (implicit logUtil: LogUtil, database: Database)
  extends PiezometerNetworkLinkDao {

  /**
   * Raw SQL fragment spliced in with #$ rather than bound: a link is active when datedebut is set
   * and not after NOW(), and datefin is unset or not before NOW().
   */
  val commonRequest = "((datedebut is not null and datedebut <= NOW()) and (datefin is null or datefin >= NOW()))"

  override def getAll(): Seq[PiezometerNetworkLinkCodes] = {
    database.withConnection { implicit c =>
      SQL"select codepiezometre, codereseau from lien_piezo_reseaux WHERE #$commonRequest"
        .as(PiezometerNetworkLinkCodes.parser.*)
    }
  }

  override def getAll(ids: Seq[Int]): Seq[PiezometerNetworkLinkCodes] = {
    database.withConnection { implicit c =>
      // An empty id list returns an empty Seq without running a query, so no empty in () list is
      // sent.
      if(ids.isEmpty) {
        Seq()
      } else {
        // Anorm expands ids into one bound parameter per element inside in (...).
        SQL"select codepiezometre, codereseau from lien_piezo_reseaux WHERE #$commonRequest and codepiezometre in ($ids)"
          .as(PiezometerNetworkLinkCodes.parser.*)
      }
    }
  }

  override def getByStation(idPiezometer: Int): Seq[PiezometerNetworkLink] = {
    database.withConnection { implicit c =>
      SQL"select * from lien_piezo_reseaux where codepiezometre=$idPiezometer AND #$commonRequest"
        .as(PiezometerNetworkLink.parser.*)
    }
  }

  override def getByNetwork(idNetwork: Int): Seq[PiezometerNetworkLink] = {
    database.withConnection { implicit c =>
      SQL"select * from lien_piezo_reseaux where codereseau=$idNetwork AND #$commonRequest"
        .as(PiezometerNetworkLink.parser.*)
    }
  }
}
