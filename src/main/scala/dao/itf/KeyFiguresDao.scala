/*
 * Declares a listing of table names and a measure count per table; Guice injects
 * dao.AnormKeyFiguresDao by default.
 */
package dao.itf

import com.google.inject.ImplementedBy

@ImplementedBy(classOf[dao.AnormKeyFiguresDao])
trait KeyFiguresDao {
  def getTables(): Seq[String]
  def getMeasureCount(tableName: String): Int
}
