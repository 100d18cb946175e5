/*
 * Declares the injectable contract for reading a piezometer's chart options by string code and
 * updating them from input records.
 */
package dao.itf

import com.google.inject.ImplementedBy
import domain.PiezometerChartOptions
import domain.input.PiezometerChartOptionsInput

/**
 * Guice uses AnormPiezometerChartOptionsDao by default for this trait.
 */
@ImplementedBy(classOf[dao.AnormPiezometerChartOptionsDao])
trait PiezometerChartOptionsDao {
  def getOptions(piezometerCode: String): Seq[PiezometerChartOptions]
  /**
   * Takes all the option inputs for one piezometer code in a single call and returns an Int.
   */
  def update(piezometerCode: String, options: Seq[PiezometerChartOptionsInput]): Int
}
