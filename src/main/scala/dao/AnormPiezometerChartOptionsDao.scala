/*
 * Reads and rewrites the chart scale rows of a piezometer in piezometres_echelles. Each row is
 * keyed by piezometer code and data type.
 */
package dao

import anorm._
import dao.itf.PiezometerChartOptionsDao
import domain.PiezometerChartOptions
import domain.input.PiezometerChartOptionsInput
import fr.aquasys.rabbitmq.util.LogUtil
import play.api.db.Database

import javax.inject.Inject

/**
  * Implementation of domain [[PiezometerChartOptionsDao]]
  */
class AnormPiezometerChartOptionsDao @Inject()()(implicit logUtil : LogUtil,
                                                 database: Database)
  extends PiezometerChartOptionsDao {

  override def getOptions(piezometerCode: String): Seq[PiezometerChartOptions] = {
    database.withConnection { implicit connection =>
      SQL"select codebss, min_annee, max_annee, iterations_annee, grillex_annee, grilley_annee, type, afficherdata from piezometres_echelles where codebss = $piezometerCode"
        .as(PiezometerChartOptions.parser.*)
    }
  }

  override def update(piezometerCode: String, options: Seq[PiezometerChartOptionsInput]): Int = {
    // One transaction holds every delete and insert, so if any statement fails none of the changes
    // are kept.
    database.withTransaction { implicit c =>
      options.map(option => {
        // A missing dataType is stored as "-1", so all untyped options share that single key.
        val dt = option.dataType.getOrElse("-1")
        // Deleting first makes the following insert replace the row for this code and type rather
        // than add a duplicate.
        SQL"delete from piezometres_echelles where codebss=$piezometerCode and type=$dt"
          .executeUpdate()
        // Only this insert's count is returned per option, so the sum counts inserted rows: three
        // options give 3.
        SQL"""INSERT INTO piezometres_echelles (codebss, min_annee, max_annee, iterations_annee, grillex_annee, grilley_annee, type, afficherdata)
            VALUES (
             $piezometerCode,
             ${option.minYear},
             ${option.maxYear},
             ${option.intervalYear},
             ${option.displayXIntervalYear},
             ${option.displayYIntervalYear},
             $dt,
             ${option.displayData}
            )"""
          .executeUpdate()
      }).sum
    }
  }
}
