/*
 * Declares fetching the sample measures for a bssCode, optionally bounded by start and end dates
 * that both default to None.
 */
package dao.itf

import com.google.inject.ImplementedBy
import domain.SampleMeasure
import org.joda.time.DateTime

@ImplementedBy(classOf[dao.AnormSampleMeasureDao])
trait SampleMeasureDao {
  def getAllSampleMeasure(bssCode: String, startDate: Option[DateTime] = None, endDate: Option[DateTime] = None): Seq[SampleMeasure]
}
