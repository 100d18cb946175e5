/*
 * Integration tests for map situations, IPS values, threshold indicators, the indicator job and
 * the daily situations of piezometers. Each test empties the tables and seeds measures, thresholds
 * and stored indicators with SQL helpers, most of them built on generate_series. It then checks
 * the JSON answers, the stored indicator rows and the job logs. daysRules calls the situation
 * controller's day rules directly on measures built in memory.
 */
import controllers._
import dao.itf.PiezometerDiagnosticDao
import domain.piezometerSituation.SituationDay
import fr.aquasys.daeau.piezometry.model.measure.PiezometerChronicRawMeasure
import fr.aquasys.daeau.station.links.altimetrySystem.AltimetrySystem
import fr.aquasys.daeau.station.links.landmark.Landmark
import fr.aquasys.daeau.station.links.measureMethod.MeasureMethod
import fr.aquasys.rabbitmq.domain.JobInput
import fr.aquasys.utils.DateUtil
import org.joda.time.DateTime
import org.junit.Assert._
import org.junit.{Before, Test}
import play.api.libs.json.{JsValue, Json}
import support.TestSupport._

class IndicatorSituationTest {
  lazy val spi = inject[SPIController]
  lazy val sit = inject[SituationController]
  /**
   * A stationCodes filter holding piezometer 1 with code BSS1, shared by the job tests.
   */
  val p1 = """"stationCodes":[{"id":1,"code":"BSS1"}]"""

  /**
   * Also drops the sample table that the control error test creates, so each run can create it
   * again.
   */
  @Before def clean(): Unit = exec("truncate piezometres, piezometres_mesures, piezometres_mesures_brutes, seuils_stations, " +
    "indicateurs_calcules, situations_carte, job_logs, liens_stations, unites_production, reperes_stations, " +
    "systemes_altimetriques_stations, methodes_mesure_stations cascade", "drop table if exists piezometre_prelevement_bss1")

  def piezo(id: Int, code: String): Unit = exec(s"insert into piezometres(codepiezometre, codebss) values ($id, '$code')")
  /**
   * One raw measure of value v per day from from to to, both ends included, at the time of day of
   * from.
   */
  def raws(id: Int, from: String, to: String, v: Double): Unit = exec(s"insert into piezometres_mesures_brutes(codepiezometre, " +
    s"datemesure, valeur) select $id, d, $v from generate_series('$from'::timestamp, '$to', '1 day') d")
  /**
   * Monthly measures whose value is the year of their date, such as 2017 for 2017-12-15. The IPS
   * worked numbers rely on this.
   */
  def monthly(id: Int, from: String, to: String): Unit = exec(s"insert into piezometres_mesures(codepiezometre, datemesure, valeur) " +
    s"select $id, d, extract(year from d) from generate_series('$from'::timestamp, '$to', '1 month') d")
  /**
   * color and over are inserted raw, so text values carry their own quotes, as in "'1'".
   */
  def seuil(code: String, v: Double, color: String, name: String = "s", over: String = "null"): Unit = exec("insert into seuils_stations" +
    s"(codestation, typestation, nom, valeur, couleur, seuildepassement) values ('$code', 'piezometry', '$name', $v, $color, $over)")
  /**
   * The job stores IPS values under kind 1 and threshold indicators under kind 2, and the tests
   * read them that way.
   */
  def ind(id: Int, kind: Int, date: String, v: Double): Unit = exec("insert into indicateurs_calcules(codestation, idindicateur, " +
    s"typestation, dateindicateur, valeur) values ($id, $kind, 'piezometry', '$date', $v)")
  // levels 10 from J-7 to J-1, `last` on 2020-06-10; the envelope of 2019-06-10 spans 2..12
  def thr(id: Int, code: String, last: Double, env: Boolean = false): Unit = {
    piezo(id, code); raws(id, "2020-06-03 12:00", "2020-06-09 12:00", 10); raws(id, "2020-06-10 12:00", "2020-06-10 12:00", last)
    if (env) { raws(id, "2019-06-10 08:00", "2019-06-10 08:00", 2); raws(id, "2019-06-10 09:00", "2019-06-10 09:00", 12) }
  }
  /**
   * Epoch millis of a local date and hour, as the situation bodies expect.
   */
  def ms(y: Int, m: Int, d: Int, h: Int = 0): Long = new DateTime(y, m, d, h, 0).getMillis
  def arr(s: String): Seq[JsValue] = json(s).as[Seq[JsValue]]
  def runJob(id: Long, filters: String): Unit = inject[PiezometryJobModule].calculateIndicators(JobInput(id, json(s"""{"filters":$filters}""")))
  def dates(kind: Int): Seq[String] = query(s"select dateindicateur from indicateurs_calcules where idindicateur = $kind order by 1").map(_.head)
  /**
   * Encodes a day as rgCode:color:warningCode:label, with empty parts for None; for example
   * ":green::1".
   */
  def day(rg: Option[Int], color: Option[String], warn: Option[Int], label: Option[String]): String =
    Seq(rg, color, warn, label).map(_.getOrElse("")).mkString(":")

  @Test def mapSituationLaunchAndResults(): Unit = {
    piezo(1, "BSS1"); seuil("BSS1", 15, "'1'", "high")
    exec("insert into piezometres_mesures(codepiezometre, datemesure, valeur) values (1, '2020-06-10 08:00', 11), " +
      "(1, '2020-06-10 16:00', 12), (1, '2020-06-11 08:00', 13)")
    val id = query("insert into situations_carte(nom, datesituation) values ('m', '2020-06-10') returning id").head.head
    exec(s"insert into situations_carte_stations values ($id, 1)")
    // launch answers with the number of situations it updated.
    assertEquals("""{"update":1}""", inject[MapSituationController].launch(json(s"""{"id":$id}""")))
    // Results are looked up by the creation date that launch stored. Replacing the space with T
    // makes the SQL text parseable as ISO.
    val created = DateTime.parse(query(s"select datecreation from situations_carte where id = $id").head.head.replace(' ', 'T')).getMillis
    val r = arr(spi.getMapSituationResults(json(s"""{"mapId":$id,"creationDate":$created}""")))
    // The value is 12, the last measure of 2020-06-10: 11 is earlier that day and 13 falls on the
    // next day. The term and name come from the threshold of 15.
    assertEquals(Seq((1, 12.0, "1", "high")), r.map(i => ((i \ "id").as[Int], (i \ "value").as[Double], (i \ "term").as[String],
      (i \ "overrunThresholdName").as[String])))
  }

  @Test def startupSeedsEachGroupOnce(): Unit = {
    val dao = inject[PiezometerDiagnosticDao]
    def codes = query("select codesolution from evt_solutions order by 1").map(_.head.toInt)
    // Startup into an empty table seeds solution codes -118 to -100 and 1 to 3.
    exec("truncate evt_solutions"); new OnStartupModule()(dao)
    assertEquals((-118 to -100) ++ (1 to 3), codes)
    assertEquals("DATE_HEURE_RECALIBREES", query("select regledegestion from evt_solutions where codesolution = -118").head.head)
    // only a group whose first code is missing comes back
    exec("delete from evt_solutions where codesolution in (2, -116) or codesolution between -114 and -110"); new OnStartupModule()(dao)
    // -114 to -110 are seeded again, while -116 and 2 stay missing.
    assertEquals(((-118 to -100) ++ (1 to 3)).filterNot(Seq(2, -116).contains), codes)
    // Reseeds the emptied table.
    exec("truncate evt_solutions"); new OnStartupModule()(dao)
  }

  @Test def ips(): Unit = {
    piezo(1, "BSS1"); monthly(1, "2015-01-15", "2019-12-15")
    // Station 9 has no data. It gets an error entry in second place instead of failing the whole
    // call.
    val r = arr(spi.getPiezosSPI(json("""{"stationIds":[1,9]}""")))
    // December averages 2015..2019, the last is 2019: (2019 - 2017) / sqrt(2)
    assertEquals(math.sqrt(2), (r.head \ "value").as[Double], 1e-9)
    // 1.414 falls in the class très haut. The date is the last measure's, written in UTC.
    assertEquals(("très haut", 2, "2019-12-15T00:00:00.000Z"), ((r.head \ "term").as[String], (r.head \ "trend").as[Int], (r.head \ "date").as[String]))
    assertEquals("No data on piezometer", (r(1) \ "error").as[String])
    // The computed IPS is stored once, under indicator 1, together with its class.
    assertEquals(Seq(Seq("1", "1", "2019-12-15 00:00:00", "très haut")),
      query("select codestation, idindicateur, dateindicateur, classe from indicateurs_calcules"))
  }

  @Test def ipsDateAcceptableDaysAndReuse(): Unit = {
    piezo(1, "BSS1"); monthly(1, "2015-01-15", "2019-12-15"); piezo(2, "BSS2")
    // Today at 01:00, so the stored indicator and the last monthly measure of station 2 share
    // today's date.
    val today = DateTime.now.withTimeAtStartOfDay.plusHours(1).toString("yyyy-MM-dd HH:mm:ss")
    monthly(2, s"${DateTime.now.minusYears(4).toString("yyyy-MM-dd")} 01:00", today)
    ind(2, 1, today, 99); ind(1, 1, "2019-12-15", 99)
    // Station 1's last measure is from 2019, far more than 3 days back, so it gets an error.
    val r = arr(spi.getPiezosSPI(json("""{"stationIds":[1,2],"acceptableDaysBefore":3}""")))
    assertEquals("Last measure is before acceptable nb of days: J-3", (r.head \ "error").as[String])
    assertEquals(99, (r(1) \ "value").as[Double], 0) // stored today: reused
    assertEquals(math.sqrt(2), (arr(spi.getPiezosSPI(json("""{"stationIds":[1]}""")))(0) \ "value").as[Double], 1e-9) // older: recomputed
    // Station 1's stored 99 from 2019-12-15 is replaced by the new 1.414, not kept beside it.
    assertEquals(Seq(Seq("1.414")), query("select round(valeur::numeric, 3) from indicateurs_calcules where codestation = 1"))
    val last = new DateTime(2019, 12, 15, 0, 0)
    val june = new DateTime(2019, 6, 15, 0, 0)
    // A requested date before the last measure dates the result at the requested date. A later
    // one, such as 2021, falls back to the last measure.
    assertEquals(june.getMillis, spi.getPiezoSPIFromDB(1, Some(last), Some(june)).date.get.getMillis)
    assertEquals(last.getMillis, spi.getPiezoSPIFromDB(1, Some(last), Some(new DateTime(2021, 1, 1, 0, 0))).date.get.getMillis)
  }

  @Test def linkedStationsIps(): Unit = {
    piezo(1, "BSS1"); monthly(1, "2015-01-15", "2019-12-15"); piezo(3, "up1")
    exec("insert into unites_production values (50, 'UP1')", "insert into liens_stations values (5, 'UP1', 1, 'BSS1')")
    val r = arr(spi.getLinkedStationsSPI(json("""{"stationIds":[50,51],"stationType":5}""")))
    val linked = (r.head \ "linked").as[Seq[JsValue]]
    // For unit 50, piezometer 1, linked through liens_stations, comes back with piezometer 3,
    // whose code is up1, in that order.
    assertEquals(Seq(1, 3), linked.map(l => (l \ "id").as[Int]))
    assertEquals(math.sqrt(2), (linked.head \ "value").as[Double], 1e-9)
    assertEquals("No data on piezometer", (linked(1) \ "error").as[String])
    // Unit 51 does not exist, so it gets an error entry rather than a failure.
    assertEquals("Station code not found", (r(1) \ "error").as[String])
  }

  @Test def thresholdIndicators(): Unit = {
    thr(1, "BSS1", 11, env = true); raws(1, "2020-06-03 18:00", "2020-06-03 18:00", 10.8) // J-7's max, within the gap
    seuil("BSS1", 15, "'1'", "high"); seuil("BSS1", 12, "'3'", "over", "'1'"); seuil("BSS1", 5, "'4'", "low")
    exec("insert into unites_production values (50, 'UP1')", "insert into liens_stations values (5, 'UP1', 1, 'BSS1')")
    val r = arr(spi.getPiezosThresholdIndicatorsJson(json("""{"stationIds":[1]}"""))).head
    assertEquals(Json.obj("id" -> 1, "value" -> 11.0, "term" -> "1", "trend" -> 2, "date" -> "2020-06-10T12:00:00.000Z",
      "overrunThresholdName" -> "high", "overrunThresholdValue" -> 15.0), r)
    val linked = arr(spi.getLinkedPiezosThresholdIndicator(json("""{"stationIds":[50],"stationType":5}"""))).head
    // Reached through unit 50, piezometer 1 gives exactly the same indicator.
    assertEquals(Seq(r), (linked \ "linked").as[Seq[JsValue]])
  }

  @Test def thresholdClassAndTrend(): Unit = {
    thr(2, "B2", 10.3, env = true); seuil("B2", 5, "'4'")
    // B3's only threshold, 20, has no colour.
    thr(3, "B3", 9); seuil("B3", 20, "null")
    thr(4, "B4", 10.3); seuil("B4", 5, "'4'")
    // Station 5 has measures but no threshold, and station 9 has nothing.
    thr(5, "B5", 10)
    val r = arr(spi.getPiezosThresholdIndicatorsJson(json("""{"stationIds":[2,3,4,5,9]}""")))
    // class: 2 under no threshold, 0 for an uncoloured one; trend: 2 within the envelope gap, 1 falling, 0 rising
    assertEquals(Seq("2/2", "0/1", "2/0"), r.take(3).map(i => (i \ "term").as[String] + "/" + (i \ "trend").as[Int]))
    assertEquals(Seq("No thresholds found.", "No measures found."), r.drop(3).map(i => (i \ "error").as[String]))
  }

  @Test def storedIndicators(): Unit = {
    ind(1, 2, "2020-01-01", 5); ind(1, 1, "2020-01-01", 1); ind(2, 2, "2020-02-01", 6); ind(3, 2, "2020-02-01", 7)
    val r = arr(spi.getPiezoIndicators(json("""{"ids":[1,2],"indicatorId":2}""")))
    // Only kind 2 values come back, one per requested station. Station 1's kind 1 value and
    // station 3 are left out.
    assertEquals(Seq((1, 5.0), (2, 6.0)), r.map(i => ((i \ "stationId").as[Int], (i \ "value").as[Double])))
  }

  @Test def indicatorsJob(): Unit = {
    thr(1, "BSS1", 11); seuil("BSS1", 15, "'1'"); monthly(1, "2015-01-15", "2019-12-15")
    runJob(5, s"""{$p1,"spi":true,"threshold":true,"calculType":"lastDate"}""")
    // With lastDate, the IPS is dated at the last monthly measure and the threshold indicator at
    // the last raw measure.
    assertEquals((Seq("2019-12-15 00:00:00"), Seq("2020-06-10 12:00:00")), (dates(1), dates(2)))
    assertEquals(Seq("SPI saved for date 2019-12-15", "Indicator calculated for date 2020-06-10"),
      query("select message from job_logs where jobexecutionid = 5 and state = 'success' order by id").map(_.head))
  }

  @Test def jobFilters(): Unit = {
    thr(1, "BSS1", 11); seuil("BSS1", 15, "'1'"); monthly(1, "2015-01-15", "2019-12-15")
    runJob(6, s"""{$p1,"threshold":true,"calculType":"lastDate"}""")
    runJob(7, s"{$p1}")
    // Job 6 asks only for thresholds, and job 7 sets no flag and computes nothing.
    assertEquals((0, 1), (dates(1).size, dates(2).size))
    exec("truncate indicateurs_calcules")
    runJob(8, s"""{$p1,"spi":true,"calculType":"lastDate"}""")
    // "yes" is not a boolean, so job 9 stores nothing, although threshold is true.
    runJob(9, s"""{$p1,"spi":"yes","threshold":true,"calculType":"lastDate"}""")
    assertEquals((1, 0), (dates(1).size, dates(2).size))
    // An empty filter logs nothing at all.
    assertEquals(0, query("select 1 from job_logs where jobexecutionid = 7").size)
    val bad = query("select state, message from job_logs where jobexecutionid = 9")
    assertEquals(Seq("error"), bad.map(_.head))
    assertTrue(bad.head(1).startsWith("Invalid job filters"))
  }

  @Test def jobPeriodRecurrence(): Unit = {
    piezo(1, "BSS1"); raws(1, "2020-05-20 12:00", "2020-06-10 12:00", 10); seuil("BSS1", 15, "'1'")
    // The period from 2020-06-01 to 2020-06-10 gives 10 daily runs, 2 weekly and 1 monthly. Each
    // saved indicator also writes one log line.
    for ((rec, n) <- Seq("day" -> 10, "week" -> 2, "month" -> 1)) {
      exec("truncate indicateurs_calcules, job_logs")
      runJob(10, s"""{$p1,"threshold":true,"calculType":"period","startPeriod":"2020-06-01","endPeriod":"2020-06-10","periodRecurrence":"$rec"}""")
      assertEquals(rec, n, dates(2).size)
      assertEquals(rec, n, query("select 1 from job_logs where message like 'Indicator saved%'").size)
    }
  }

  @Test def situationsWithControlErrors(): Unit = {
    piezo(1, "BSS1"); piezo(2, "BSS2")
    exec("insert into piezometres_mesures_brutes(codepiezometre, datemesure, valeur, statut) values (1, '2020-01-09 10:00', 11, 9), " +
      "(1, '2020-01-10 10:00', 11, 3), (2, '2020-01-10 10:00', 11, 3), (2, '2020-01-01 10:00', 11, 9)",
      "insert into piezometres_mesures(codepiezometre, typedonnee, datemesure, valeur) values (1, 2, '2020-01-10 09:00', 4.5)",
      "create table piezometre_prelevement_bss1 (dateprelevement timestamp, valeur double precision, qualification integer, statut integer)",
      "insert into piezometre_prelevement_bss1 values ('2020-01-10 08:00', 7.5, null, 3)")
    val msg = s""""date":${ms(2020, 1, 10, 12)},"nbDays":2,"user":"u","piezometers":[1,2,99]"""
    def counts(r: Seq[JsValue]) = r.map(p => (p \ "id").as[Int] -> (p \ "measures").as[Seq[JsValue]].size)
    // Station 2's status 9 measure of 2020-01-01 is outside the 2 days before the date. Piezometer
    // 99 has no row and no entry.
    assertEquals(Seq(1 -> 2, 2 -> 1), counts(arr(sit.getPiezometerRawSituations(json(s"{$msg}")))))
    val errs = arr(sit.getPiezometerRawSituations(json(s"""{$msg,"controlErrors":true}""")))
    // With controlErrors, only piezometer 1 comes back, because of its status 9 measure, and with
    // both its measures.
    assertEquals(Seq(1 -> 2), counts(errs))
    assertEquals(Seq("invalid status"), (errs.head \ "controlErrors").as[Seq[JsValue]].map(e => (e \ "error").as[String]))
    assertEquals(7.5, (arr(sit.getPiezometerSampleSituations(json(s"{$msg}"))).head \ "measures" \ 0 \ "value").as[Double], 0)
    val typed = arr(sit.getPiezometerTypeSituations(json(s"""{$msg,"dataType":2}""")))
    // Type situations keep piezometer 2, with an empty measure list.
    assertEquals((Seq(1 -> 1, 2 -> 0), 4.5), (counts(typed), (typed.head \ "measures" \ 0 \ "value").as[Double]))
  }

  @Test def daysSituations(): Unit = {
    piezo(1, "BSS1")
    exec("insert into reperes_stations(typestation, codestation, datedebut) values ('piezometry', 1, '2000-01-01')",
      "insert into systemes_altimetriques_stations(typestation, codestation, datedebut) values ('piezometry', 1, '2000-01-01')",
      "insert into methodes_mesure_stations values ('piezometry', 1, 1, '2000-01-01', null)",
      "insert into piezometres_mesures(codepiezometre, datemesure, valeur, statut, qualification, pointinitial) values " +
        "(1, '2020-01-06 10:00', 1, 3, 1, null), (1, '2020-01-08 10:00', 1, 2, 1, 1)")
    val r = arr(sit.getPiezometerDaysSituations(json(s"""{"date":${ms(2020, 1, 11, 12)},"nbDays":5,"user":"u","piezometers":[1],""" +
      """"dataType":-1,"orangeDays":2,"redDays":5}""")))
    val days = (r.head \ "days").as[Seq[JsValue]].map(d => day((d \ "rgCode").asOpt[Int], (d \ "color").asOpt[String],
      (d \ "warningCode").asOpt[Int], (d \ "label").asOpt[String]))
    // Six days, from 2020-01-06 to 2020-01-11. The 7th is RG3 because the 8th has an initial
    // point. On the 11th, 3 days after the last measure, the day is orange, having gone past
    // orangeDays 2 but not redDays 5.
    assertEquals(Seq(":green::1", "3:darkgrey:: ", ":lightgreen::1", ":white:: ", ":white:: ", "6:orange:: "), days)
  }

  @Test def daysRules(): Unit = {
    def d(n: Int) = new DateTime(2020, 1, n, 12, 0)
    def m(n: Int, st: Int, q: Int, h: Int = 0, lm: Option[Int] = None, ip: Option[Int] = None) = PiezometerChronicRawMeasure(1,
      d(n).plusHours(h), Some(1.0), status = Some(st), qualification = Some(q), initialPoint = ip, landmarkId = lm)
    val since = new DateTime(2000, 1, 1, 0, 0)
    // One landmark, altimetry system and measure method, all valid since 2000, then orangeDays 2
    // and redDays 4.
    val params = (Seq(Landmark(1, 1L, None, since, None)), Seq(AltimetrySystem(1, None, None, since, None)), Seq(MeasureMethod(1, 1, since, None)), 2, 4)
    def run(measures: Seq[PiezometerChronicRawMeasure], close: Option[DateTime]) = {
      // Groups the measures by day and builds the ten days from 2020-01-01 to 2020-01-10, plus the
      // last measured day that processDays needs.
      val (days, last) = sit.getBasicDays(measures.groupBy(x => DateUtil.getDate(x.date)), d(1), "2020-01-11", Seq(), None)
      sit.processDays(days, Seq(), close, last, None, params).map(x => day(x.rgCode, x.color, x.warningCode, x.label))
    }
    // RG3 before the last measure, RG4 (unknown landmark) over RG5 (inconsistent status), RG6 orange then red after it
    assertEquals(Seq(":green::1", "3:darkgrey:: ", ":lightgreen:4:2", ":grey:5:2", ":white:: ", ":white:: ", "6:orange:: ",
      "6:orange:: ", "6:red:: ", "6:red:: "),
      run(Seq(m(1, 3, 1), m(3, 3, 1, 0, Some(9), Some(1)), m(3, 2, 0, 1), m(4, 1, 0), m(4, 1, 2, 1)), None))
    // RG1 measured after the close date, RG2 not measured after it
    assertEquals(":green::1" +: "2:grey::-" +: "1:red::2" +: Seq.fill(7)("2:grey::-"),
      run(Seq(m(1, 3, 1), m(3, 3, 1), m(3, 3, 1, 1)), Some(new DateTime(2020, 1, 2, 0, 0))))
    // an empty day with no initial point before the next measured day is not RG3
    assertEquals(":white:: ", run(Seq(m(1, 3, 1), m(3, 3, 1)), None)(1))
    // the initial point scan stops at the next measured day, which still counts
    val measured = Seq(m(2, 3, 1))
    assertTrue(sit.checkInitialPoint(List(SituationDay(d(1)), SituationDay(d(2), measures = measured, initialPoint = Some(true)))))
    assertFalse(sit.checkInitialPoint(List(SituationDay(d(1)), SituationDay(d(2), measures = measured), SituationDay(d(3), initialPoint = Some(true)))))
    // Nine status and qualification pairs, then a missing status, which gives false.
    assertEquals(Seq(false, false, true, false, false, true, false, true, true, false),
      Seq((1, 0), (1, 4), (1, 1), (2, 1), (3, 3), (3, 0), (4, 4), (4, 1), (7, 1)).map(p => sit.checkStatusAndQualification(Some(p._1), Some(p._2))) :+
        sit.checkStatusAndQualification(None, Some(9)))
    def color(sts: Option[Int]*) = sit.getStatusColor(sts.map(s => PiezometerChronicRawMeasure(1, d(1), status = s)))
    // A day's colour follows its statuses: 3 alone is green, 3 with 2 lightgreen, 3 with 4 blue,
    // and 3 with 1 or a missing status grey. A day with no measure is white.
    assertEquals(Seq("white", "blue", "grey", "lightgreen", "green", "grey"),
      Seq(color(), color(Some(3), Some(4)), color(Some(3), Some(1)), color(Some(3), Some(2)), color(Some(3)), color(None)))
  }

  @Test def badInputGivesError400(): Unit = {
    val handlers = Seq[JsValue => String](inject[MapSituationController].launch, spi.getMapSituationResults, spi.getPiezosSPI,
      spi.getLinkedStationsSPI, spi.getPiezosThresholdIndicatorsJson, spi.getLinkedPiezosThresholdIndicator, spi.getPiezoIndicators,
      sit.getPiezometerRawSituations, sit.getPiezometerSampleSituations, sit.getPiezometerTypeSituations, sit.getPiezometerDaysSituations)
    // Each handler answers exactly {"error":400} to an empty body.
    handlers.foreach(h => assertEquals("""{"error":400}""", h(json("{}"))))
  }
}
