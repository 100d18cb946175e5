/*
 * Loads sample measures for one piezometer from a table whose name is built from its code,
 * optionally bounded by dates. Any failure inside the query is logged and turned into an empty
 * result.
 */
package dao

import javax.inject.Inject

import dao.itf.SampleMeasureDao
import domain.SampleMeasure
import fr.aquasys.rabbitmq.util.LogUtil
import org.joda.time.DateTime
import play.api.db.Database
import anorm._

class AnormSampleMeasureDao @Inject() (implicit logUtil: LogUtil, database: Database)
  extends SampleMeasureDao {
  override def getAllSampleMeasure(bssCode: String,
                                   startDate: Option[DateTime] = None,
                                   endDate: Option[DateTime] = None): Seq[SampleMeasure] =
    database.withConnection { implicit c =>
      try {
        // The code is spliced raw into the table name, so only letters, digits, '_' and '$' pass.
        // For example, "AB_12" reads piezometre_prelevement_AB_12, while "AB-12" fails here and
        // yields an empty Seq.
        require(bssCode.forall(ch => ch.isLetterOrDigit || ch == '_' || ch == '$'))
        (startDate, endDate) match {
          // Both date bounds are inclusive, and each bound given adds its own condition. With
          // neither bound, the whole table is read.
          case (Some(start), Some(end)) =>
            SQL"SELECT * FROM piezometre_prelevement_#$bssCode WHERE dateprelevement >= ${start.toDate} and dateprelevement <= ${end.toDate}".as(SampleMeasure.parser.*)
          case (Some(start), None) =>
            SQL"SELECT * FROM piezometre_prelevement_#$bssCode WHERE dateprelevement >= ${start.toDate}".as(SampleMeasure.parser.*)
          case (None, Some(end)) =>
            SQL"SELECT * FROM piezometre_prelevement_#$bssCode WHERE dateprelevement <= ${end.toDate}".as(SampleMeasure.parser.*)
          case (None, None) =>
            SQL"SELECT * FROM piezometre_prelevement_#$bssCode".as(SampleMeasure.parser.*)
        }
      } catch {
        // Catches every Throwable, including a failed require or a missing table, so the caller
        // gets an empty Seq instead of an exception.
        case _ : Throwable =>
          logUtil.error(s"Sample measure for piezometer with code $bssCode not found" )
          Seq[SampleMeasure]()
      }
    }
}
