package dao.itf

import com.google.inject.ImplementedBy
import domain.links.PiezometerContributorLink

/**
  * Trait with base methods for PiezometerContributorLink
  */
@ImplementedBy(classOf[dao.AnormPiezometerContributorLinkDao])
trait PiezometerContributorDao {
  /**
   * Looks up by station id; several contributor links may come back.
   */
  def find(idStation: Double): Seq[PiezometerContributorLink]
}
