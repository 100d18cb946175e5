package dao

import anorm.SqlParser.scalar
import anorm._
import dao.itf.KeyFiguresDao
import fr.aquasys.rabbitmq.util.LogUtil
import play.api.db.Database

import javax.inject.Inject

/**
 * Implementation of [[KeyFiguresDao]]
 */
class AnormKeyFiguresDao @Inject() ()
                                   (implicit logUtil : LogUtil,
                                    database: Database) extends KeyFiguresDao {

  /**
   * Get all tables whose name matches pz_0%, excluding those matching %_data or %_brute
   * @return List of names
   */
  override def getTables(): Seq[String] = {
    val likeTable = "pz_0%"

    // This destructuring throws a MatchError if the list ever has other than two elements.
    val data :: brute :: Nil = Seq("%_data", "%_brute")

    database.withConnection { implicit connection =>
      // The #$ splices insert raw SQL text rather than bind parameters, so only the constant LIKE
      // patterns above may go here.
      SQL"select table_name from information_schema.tables where table_name like '#${likeTable}' and table_name not like '#${brute}' and table_name not like '#${data}'".as(scalar[String].*)
    }
  }

  /**
   * Get the number of measures of a table
   * @param tableName table name we want to get the number
   * @return number of measure
   */

  override def getMeasureCount(tableName: String): Int ={
    database.withConnection {
      implicit connection =>
        // Table names cannot be bound as parameters, so the name is spliced in quoted.
        SQL"select count(*) from #${quoteIdentifier(tableName)}".as(scalar[Int].single)
    }
  };

  /**
   * Doubles embedded quotes, so a"b becomes "a""b"; the quoted name is matched case-sensitively.
   */
  private def quoteIdentifier(name: String): String =
    "\"" + name.replace("\"", "\"\"") + "\""
}
