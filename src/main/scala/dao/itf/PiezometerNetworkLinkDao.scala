/*
 * Declares lookups of piezometer-network links: all of them as codes, codes limited to given ids,
 * or full links by station or by network. Guice defaults to dao.AnormPiezometerNetworkLinkDao.
 */
package dao.itf

import com.google.inject.ImplementedBy
import domain.links.{PiezometerNetworkLink, PiezometerNetworkLinkCodes}

/**
  * Trait with base methods for PiezometerNetworkLink
  */
@ImplementedBy(classOf[dao.AnormPiezometerNetworkLinkDao])
trait PiezometerNetworkLinkDao {
  def getAll(): Seq[PiezometerNetworkLinkCodes]
  def getAll(ids: Seq[Int]): Seq[PiezometerNetworkLinkCodes]
  def getByStation(idPiezometer: Int): Seq[PiezometerNetworkLink]
  def getByNetwork(idNetwork: Int): Seq[PiezometerNetworkLink]
}
