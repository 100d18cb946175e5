// Stand-in for the platform's data access library: piezometer measures (chronic, raw, max and sample tables).
package fr.aquasys.daeau.piezometry.itf

import java.sql.Connection
import javax.inject.Inject

import anorm.SqlParser._
import anorm.JodaParameterMetaData._
import anorm._
import com.google.inject.ImplementedBy
import fr.aquasys.daeau.piezometry.domain.input.{PiezometerChronicMeasureInput, PiezometerMeasureInput, PiezometerSampleInput}
import fr.aquasys.daeau.piezometry.model.measure._
import org.joda.time.DateTime
import play.api.db.Database

import scala.util.Try

@ImplementedBy(classOf[AnormPiezometerMeasureDao])
trait PiezometerMeasureDao {
  def getAllPiezometerMeasure(id: Int, start: Option[DateTime], end: Option[DateTime]): Seq[PiezometerChronicRawMeasure]
  def getAllPiezometerMinMeasure(id: Int, start: Option[DateTime], end: Option[DateTime]): Seq[PiezometerChronicRawMeasure]
  def getPiezometerBruteMeasures(id: Int, start: Option[DateTime], end: Option[DateTime]): Seq[PiezometerChronicRawMeasure]
  def getPiezometerMeasuresFromType(id: Int, dataType: Int, start: Option[DateTime], end: Option[DateTime]): Seq[PiezometerChronicRawMeasure]
  def getPiezometersMeasuresFromTypeWC(ids: Seq[Int], dataType: Int, start: Option[DateTime], end: Option[DateTime])
                                      (implicit c: Connection): Seq[PiezometerChronicRawMeasure]
  def getPiezometryDataTypes(): Seq[PiezometryDataType]
  def updatePiezometerMaxMeasures(code: String, measures: Seq[PiezometerMeasureInput]): (Int, Int)
  def deletePiezometerMaxMeasures(code: String, measures: Seq[PiezometerMeasureInput]): Int
  def updatePiezometerTypedMeasures(measures: Seq[PiezometerChronicMeasureInput], user: String): (Int, Int)
  def deletePiezometerTypedMeasures(measures: Seq[PiezometerChronicMeasureInput]): Int
  def updatePiezometerSampleMeasures(code: String, measures: Seq[PiezometerSampleInput]): (Int, Int)
  def deletePiezometerSampleMeasures(code: String, measures: Seq[PiezometerSampleInput]): Int
  def updatePiezometerRawMeasures(measures: Seq[PiezometerChronicMeasureInput], user: String): (Int, Int)
  def replacePiezometerRawMeasures(measures: Seq[PiezometerChronicMeasureInput], start: DateTime, end: DateTime, user: String): (Int, Int)
  def purgePiezometerAllMeasures(id: Int, start: DateTime, end: DateTime, dataType: Int): Int
  def resetPiezometerTypedMeasures(id: Int, start: DateTime, end: DateTime, dataType: Int, user: String): Int
  def getPiezometerMeasureStats(id: Int): Seq[PiezometerMeasureStat]
  def getAllMonthAverages(id: Int, ipsDate: Option[DateTime]): Try[Seq[PiezometerMonthAverage]]
  def getLastMeasureDate(id: Int): Option[DateTime]
  def getLastDatesWC(ids: Seq[Int], date: Option[DateTime])(implicit c: Connection): Map[Int, DateTime]
  def getPiezometerBruteMeasuresWC(id: Int, start: Option[DateTime])(implicit c: Connection): Seq[PiezometerChronicRawMeasure]
  /** (max, min) of the level on the same day of the year in the other years. */
  def getMinMaxFromEnveloppeWC(id: Int, date: DateTime)(implicit c: Connection): Option[(Double, Double)]
}

/** The per-piezometer sample tables piezometre_prelevement_<code>. */
object SampleTable {
  def valid(code: String): Boolean = code.nonEmpty && code.forall(ch => ch.isLetterOrDigit || ch == '_' || ch == '$')

  def name(code: String): String = {
    require(valid(code), s"Invalid piezometer code $code")
    "piezometre_prelevement_" + code
  }

  def exists(code: String)(implicit c: Connection): Boolean =
    SQL"SELECT to_regclass(${name(code).toLowerCase}) IS NOT NULL".as(scalar[Boolean].single)

  def read(code: String, piezoId: Int, start: DateTime, end: DateTime)(implicit c: Connection): Seq[PiezometerChronicRawMeasure] =
    if (!exists(code)) Seq()
    else SQL"SELECT * FROM #${name(code)} WHERE dateprelevement >= $start AND dateprelevement <= $end ORDER BY dateprelevement"
      .as(PiezometerChronicRawMeasure.sampleParser(piezoId).*)
}

class AnormPiezometerMeasureDao @Inject()(database: Database) extends PiezometerMeasureDao {
  private val chronic = "piezometres_mesures"
  private val raw = "piezometres_mesures_brutes"
  private val minDate = new DateTime(1000, 1, 1, 0, 0)
  private val maxDate = new DateTime(3000, 1, 1, 0, 0)
  private val parser = PiezometerChronicRawMeasure.parser
  private def from(start: Option[DateTime]): DateTime = start.getOrElse(minDate)
  private def to(end: Option[DateTime]): DateTime = end.getOrElse(maxDate)

  private def period(table: String, ids: Seq[Int], dataType: Int, start: Option[DateTime], end: Option[DateTime])
                    (implicit c: Connection): Seq[PiezometerChronicRawMeasure] =
    if (ids.isEmpty) Seq()
    else SQL"""SELECT * FROM #$table WHERE codepiezometre IN ($ids) AND typedonnee = $dataType
      AND datemesure >= ${from(start)} AND datemesure <= ${to(end)} ORDER BY codepiezometre, datemesure"""
      .as(parser.*)

  def getAllPiezometerMeasure(id: Int, start: Option[DateTime], end: Option[DateTime]): Seq[PiezometerChronicRawMeasure] =
    database.withConnection(implicit c => period(chronic, Seq(id), -1, start, end))

  def getAllPiezometerMinMeasure(id: Int, start: Option[DateTime], end: Option[DateTime]): Seq[PiezometerChronicRawMeasure] =
    database.withConnection { implicit c =>
      SQL"""SELECT DISTINCT ON (datemesure::date) * FROM piezometres_mesures WHERE codepiezometre = $id AND typedonnee = -1
        AND datemesure >= ${from(start)} AND datemesure <= ${to(end)}
        ORDER BY datemesure::date, valeur, datemesure""".as(parser.*)
    }

  def getPiezometerBruteMeasures(id: Int, start: Option[DateTime], end: Option[DateTime]): Seq[PiezometerChronicRawMeasure] =
    database.withConnection(implicit c => period(raw, Seq(id), -1, start, end))

  def getPiezometerMeasuresFromType(id: Int, dataType: Int, start: Option[DateTime], end: Option[DateTime]): Seq[PiezometerChronicRawMeasure] =
    database.withConnection(implicit c => period(chronic, Seq(id), dataType, start, end))

  def getPiezometersMeasuresFromTypeWC(ids: Seq[Int], dataType: Int, start: Option[DateTime], end: Option[DateTime])
                                      (implicit c: Connection): Seq[PiezometerChronicRawMeasure] =
    period(chronic, ids, dataType, start, end)

  def getPiezometryDataTypes(): Seq[PiezometryDataType] = database.withConnection { implicit c =>
    SQL"SELECT * FROM piezometres_types_donnees ORDER BY id".as(PiezometryDataType.parser.*)
  }

  /** Updates the row of the date, or inserts it: (inserted, updated). */
  private def upsert(update: => Int, insert: => Int): (Int, Int) = if (update > 0) (0, 1) else (insert, 0)

  private def sum(counts: Seq[(Int, Int)]): (Int, Int) = (counts.map(_._1).sum, counts.map(_._2).sum)

  def updatePiezometerMaxMeasures(code: String, measures: Seq[PiezometerMeasureInput]): (Int, Int) =
    database.withTransaction { implicit c =>
      sum(measures.map(m => upsert(
        SQL"UPDATE piezometres_mesures_max SET valeur = ${m.value} WHERE codebss = $code AND datemesure = ${m.date}".executeUpdate(),
        SQL"INSERT INTO piezometres_mesures_max (codebss, datemesure, valeur) VALUES ($code, ${m.date}, ${m.value})".executeUpdate())))
    }

  def deletePiezometerMaxMeasures(code: String, measures: Seq[PiezometerMeasureInput]): Int =
    database.withTransaction { implicit c =>
      measures.map(m => SQL"DELETE FROM piezometres_mesures_max WHERE codebss = $code AND datemesure = ${m.date}".executeUpdate()).sum
    }

  private def write(table: String, m: PiezometerChronicMeasureInput, user: String)(implicit c: Connection): (Int, Int) = upsert(
    SQL"""UPDATE #$table SET valeur = ${m.value}, ngf = ${m.NGF}, statut = ${m.status}, qualification = ${m.qualification},
      pointinitial = ${m.initialPoint}, methode = ${m.measureMethodId}, repere = ${m.landmarkId}, login = $user
      WHERE codepiezometre = ${m.piezoId} AND typedonnee = ${m.dataType} AND datemesure = ${m.date}""".executeUpdate(),
    SQL"""INSERT INTO #$table (codepiezometre, typedonnee, datemesure, valeur, ngf, statut, qualification, pointinitial, methode, repere, login)
      VALUES (${m.piezoId}, ${m.dataType}, ${m.date}, ${m.value}, ${m.NGF}, ${m.status}, ${m.qualification}, ${m.initialPoint},
      ${m.measureMethodId}, ${m.landmarkId}, $user)""".executeUpdate())

  def updatePiezometerTypedMeasures(measures: Seq[PiezometerChronicMeasureInput], user: String): (Int, Int) =
    database.withTransaction(implicit c => sum(measures.map(write(chronic, _, user))))

  def deletePiezometerTypedMeasures(measures: Seq[PiezometerChronicMeasureInput]): Int = database.withTransaction { implicit c =>
    measures.map(m => SQL"""DELETE FROM piezometres_mesures WHERE codepiezometre = ${m.piezoId} AND typedonnee = ${m.dataType}
      AND datemesure = ${m.date}""".executeUpdate()).sum
  }

  def updatePiezometerSampleMeasures(code: String, measures: Seq[PiezometerSampleInput]): (Int, Int) =
    database.withTransaction { implicit c =>
      val table = SampleTable.name(code)
      SQL"""CREATE TABLE IF NOT EXISTS #$table (dateprelevement timestamp PRIMARY KEY, valeur double precision,
        qualification integer, statut integer)""".execute()
      sum(measures.map(m => upsert(
        SQL"""UPDATE #$table SET valeur = ${m.value}, qualification = ${m.qualification}, statut = ${m.status}
          WHERE dateprelevement = ${m.date}""".executeUpdate(),
        SQL"""INSERT INTO #$table (dateprelevement, valeur, qualification, statut)
          VALUES (${m.date}, ${m.value}, ${m.qualification}, ${m.status})""".executeUpdate())))
    }

  def deletePiezometerSampleMeasures(code: String, measures: Seq[PiezometerSampleInput]): Int =
    database.withTransaction { implicit c =>
      if (!SampleTable.exists(code)) 0
      else measures.map(m => SQL"DELETE FROM #${SampleTable.name(code)} WHERE dateprelevement = ${m.date}".executeUpdate()).sum
    }

  def updatePiezometerRawMeasures(measures: Seq[PiezometerChronicMeasureInput], user: String): (Int, Int) =
    database.withTransaction(implicit c => sum(measures.map(m => write(raw, m.copy(dataType = -1), user))))

  def replacePiezometerRawMeasures(measures: Seq[PiezometerChronicMeasureInput], start: DateTime, end: DateTime, user: String): (Int, Int) =
    database.withTransaction { implicit c =>
      val deleted = measures.map(_.piezoId).distinct.map(id =>
        SQL"DELETE FROM piezometres_mesures_brutes WHERE codepiezometre = $id AND datemesure >= $start AND datemesure <= $end"
          .executeUpdate()).sum
      val (inserted, updated) = sum(measures.map(m => write(raw, m.copy(dataType = -1), user)))
      (inserted + updated, deleted)
    }

  def purgePiezometerAllMeasures(id: Int, start: DateTime, end: DateTime, dataType: Int): Int =
    database.withTransaction { implicit c =>
      (if (dataType == -1) Seq(chronic, raw) else Seq(chronic)).map(table =>
        SQL"""DELETE FROM #$table WHERE codepiezometre = $id AND typedonnee = $dataType
          AND datemesure >= $start AND datemesure <= $end""".executeUpdate()).sum
    }

  def resetPiezometerTypedMeasures(id: Int, start: DateTime, end: DateTime, dataType: Int, user: String): Int =
    database.withConnection { implicit c =>
      SQL"""UPDATE piezometres_mesures SET statut = NULL, qualification = NULL, login = $user
        WHERE codepiezometre = $id AND typedonnee = $dataType AND datemesure >= $start AND datemesure <= $end
        AND (statut IS NOT NULL OR qualification IS NOT NULL)""".executeUpdate()
    }

  def getPiezometerMeasureStats(id: Int): Seq[PiezometerMeasureStat] = database.withConnection { implicit c =>
    SQL"""SELECT typedonnee, count(*) AS nb, min(datemesure) AS debut, max(datemesure) AS fin, min(valeur) AS mini,
      max(valeur) AS maxi, avg(valeur) AS moyenne FROM piezometres_mesures WHERE codepiezometre = $id
      GROUP BY typedonnee ORDER BY typedonnee""".as(PiezometerMeasureStat.parser.*)
  }

  def getAllMonthAverages(id: Int, ipsDate: Option[DateTime]): Try[Seq[PiezometerMonthAverage]] = Try {
    val end = to(ipsDate.map(_.withTimeAtStartOfDay().plusDays(1)))
    val averages = database.withConnection { implicit c =>
      SQL"""SELECT to_char(datemesure, 'YYYY-MM') AS mois, avg(coalesce(ngf, valeur)) AS moyenne FROM piezometres_mesures
        WHERE codepiezometre = $id AND typedonnee = -1 AND datemesure < $end AND coalesce(ngf, valeur) IS NOT NULL
        GROUP BY mois ORDER BY mois""".as(PiezometerMonthAverage.parser.*)
    }
    if (averages.isEmpty) throw new NoSuchElementException("No monthly averages for piezometer " + id)
    averages
  }

  def getLastMeasureDate(id: Int): Option[DateTime] = database.withConnection { implicit c =>
    SQL"SELECT max(datemesure) FROM piezometres_mesures WHERE codepiezometre = $id AND typedonnee = -1"
      .as(scalar[Option[DateTime]].single)
  }

  def getLastDatesWC(ids: Seq[Int], date: Option[DateTime])(implicit c: Connection): Map[Int, DateTime] =
    if (ids.isEmpty) Map()
    else SQL"""SELECT codepiezometre, max(datemesure) AS fin FROM piezometres_mesures_brutes WHERE codepiezometre IN ($ids)
      AND datemesure < ${to(date.map(_.withTimeAtStartOfDay().plusDays(1)))} GROUP BY codepiezometre"""
      .as((int("codepiezometre") ~ get[DateTime]("fin")).map { case id ~ d => id -> d }.*).toMap

  def getPiezometerBruteMeasuresWC(id: Int, start: Option[DateTime])(implicit c: Connection): Seq[PiezometerChronicRawMeasure] =
    period(raw, Seq(id), -1, start, None)

  def getMinMaxFromEnveloppeWC(id: Int, date: DateTime)(implicit c: Connection): Option[(Double, Double)] =
    SQL"""SELECT max(coalesce(ngf, valeur)) AS maxi, min(coalesce(ngf, valeur)) AS mini FROM piezometres_mesures_brutes
      WHERE codepiezometre = $id AND extract(month FROM datemesure) = ${date.getMonthOfYear}
      AND extract(day FROM datemesure) = ${date.getDayOfMonth} AND extract(year FROM datemesure) <> ${date.getYear}"""
      .as((get[Option[Double]]("maxi") ~ get[Option[Double]]("mini")).single) match {
      case Some(max) ~ Some(min) => Some((max, min))
      case _ => None
    }
}
