/*
 * Exercises the reads, writes, purges, resets and error answers of the measure controllers for
 * piezometer 1, code BSS1. clean truncates the measure and event tables, drops the sample table
 * for BSS1 and reinserts that piezometer. Dates are sent as epoch millis built by ms in the JVM's
 * default zone. Returned dates are read through t, which accepts numbers or ISO strings. Writes
 * answer update, insert and delete counts that are compared as exact strings.
 */
import controllers.{MeasureController, SampleMeasureController}
import org.joda.time.DateTime
import org.junit.Assert._
import org.junit.{Before, Test}
import play.api.libs.json._
import support.TestSupport._

class MeasureReferenceTest {
  lazy val mc = inject[MeasureController]
  /**
   * All dates fall in January 2020; ms(5, 12) is the 5th at 12:00.
   */
  def ms(d: Int, h: Int = 0, mi: Int = 0): Long = new DateTime(2020, 1, d, h, mi).getMillis
  /**
   * Any other JSON becomes -1, so an unexpected format fails an assertion instead of throwing.
   */
  def t(v: JsValue): Long = v match { case JsNumber(n) => n.toLong; case JsString(s) => DateTime.parse(s).getMillis; case _ => -1 }
  def dates(r: String): Seq[Long] = (json(r) \\ "date").map(t)
  /**
   * The date is "DD HH:MM" appended to '2020-01-', so "05 12:00" becomes '2020-01-05 12:00'.
   * status is raw SQL and defaults to null.
   */
  def m(table: String, typ: Int, date: String, v: Double, status: String = "null"): Unit =
    exec(s"insert into $table (codepiezometre, typedonnee, datemesure, valeur, statut) values (1, $typ, '2020-01-$date', $v, $status)")
  def rows(sql: String): Seq[String] = query(sql).map(_.mkString("|"))
  /**
   * A fragment without braces, spliced into larger bodies. It runs from the 5th at 12:00 to the
   * 7th at 12:00, so the test can show the bounds widening to whole days.
   */
  val period = s""""id":1,"startDate":${ms(5, 12)},"endDate":${ms(7, 12)}"""
  val ok400 = """{"error":400}"""

  @Before def clean(): Unit = exec(
    "truncate piezometres, piezometres_mesures, piezometres_mesures_brutes, piezometres_mesures_max, evenements",
    "drop table if exists piezometre_prelevement_bss1",
    "insert into piezometres (codepiezometre, codebss, nom) values (1, 'BSS1', 'P1')")

  // reads widen mid-day bounds to 00:00 of the start day and 23:59:59.999 of the end day
  @Test def readsMeasuresOverWholeDays(): Unit = {
    // Each time is written as a type -1 measure, a type -1 raw measure and a type 5 measure. Only
    // 04 23:59 and 08 00:00 fall outside the widened window.
    Seq("04 23:59" -> 9.0, "05 00:00" -> 3.0, "05 12:00" -> 1.0, "07 23:59" -> 4.0, "08 00:00" -> 0.5).foreach { case (d, v) =>
      m("piezometres_mesures", -1, d, v); m("piezometres_mesures_brutes", -1, d, v); m("piezometres_mesures", 5, d, v)
    }
    val q = json(s"{$period}")
    val inside = Seq(ms(5), ms(5, 12), ms(7, 23, 59))
    assertEquals(inside, dates(mc.getMeasures(q)))
    assertEquals(inside, dates(mc.getBruteMeasures(q)))
    assertEquals(inside, dates(mc.getPiezometerMeasuresWithType(json(s"""{$period,"dataType":5}"""))))
    // Of the in-window values 3.0, 1.0 and 4.0, only those of the 5th at 12:00 and the 7th at
    // 23:59 are expected back.
    val min = json(mc.getMinMeasures(q))
    assertEquals(Seq(ms(5, 12), ms(7, 23, 59)), (min \\ "date").map(t))
    assertEquals(Seq(1.0, 4.0), (min \\ "value").map(_.as[Double]))
    // With a null start, all five type -1 measures come back; the type 5 rows are not counted.
    assertEquals(5, dates(mc.getMeasures(json("""{"id":1,"startDate":null}"""))).size)
  }

  @Test def dataTypes(): Unit = {
    // on conflict keeps any existing type 5. Type -1 'Niveau' is expected to exist already.
    exec("insert into piezometres_types_donnees values (5, 'Temp', 'C') on conflict (id) do nothing")
    val r = json(mc.getPiezometryDataTypes(json("{}"))).as[Seq[JsObject]]
    assertTrue(r.contains(Json.obj("id" -> -1, "label" -> "Niveau", "unit" -> "m")))
    assertTrue(r.contains(Json.obj("id" -> 5, "label" -> "Temp", "unit" -> "C")))
  }

  @Test def writesAndDeletesMaxMeasures(): Unit = {
    val w = s"""{"id":1,"measures":[{"date":${ms(5)},"value":2.5},{"date":${ms(6)},"value":3}]}"""
    assertEquals("""{"update":0,"insert":2,"delete":0}""", mc.updatePiezometerMaxMeasures(json(w)))
    // Writing the same date again counts as an update and replaces 2.5 with 4.
    assertEquals("""{"update":1,"insert":0,"delete":0}""",
      mc.updatePiezometerMaxMeasures(json(s"""{"id":1,"measures":[{"date":${ms(5)},"value":4}]}""")))
    assertEquals(Seq("BSS1|4", "BSS1|3"), rows("select codebss, valeur from piezometres_mesures_max order by datemesure"))
    // Deletion keys on the date alone.
    assertEquals("""{"update":0,"insert":0,"delete":1}""",
      mc.deletePiezometerMaxMeasures(json(s"""{"id":1,"measures":[{"date":${ms(5)}}]}""")))
    assertEquals(Seq("3"), rows("select valeur from piezometres_mesures_max"))
  }

  @Test def writesAndDeletesTypedMeasures(): Unit = {
    def w(v: Double) = json(s"""{"user":"u","measures":[{"piezoId":1,"dataType":5,"date":${ms(5)},"value":$v,"status":2}]}""")
    assertEquals("""{"update":0,"insert":1,"delete":0}""", mc.updatePiezometerTypedMeasures(w(1.5)))
    // The same piezometer, type and date counts as an update. The user is stored as login.
    assertEquals("""{"update":1,"insert":0,"delete":0}""", mc.updatePiezometerTypedMeasures(w(2)))
    assertEquals(Seq("1|5|2|2|u"), rows("select codepiezometre, typedonnee, valeur, statut, login from piezometres_mesures"))
    assertEquals("""{"update":0,"insert":0,"delete":1}""",
      mc.deletePiezometerTypedMeasures(json(s"""{"measures":[{"piezoId":1,"dataType":5,"date":${ms(5)}}]}""")))
    assertEquals(Seq(), rows("select * from piezometres_mesures"))
  }

  @Test def writesAndDeletesSampleMeasures(): Unit = {
    // The sample table is dropped before each test, so the first write is expected to create it.
    val w = json(s"""{"id":1,"measures":[{"date":${ms(5)},"value":7,"qualification":1,"status":2}]}""")
    assertEquals("""{"update":0,"insert":1,"delete":0}""", mc.updatePiezometerSampleMeasures(w))
    assertEquals(Seq("7|1|2"), rows("select valeur, qualification, statut from piezometre_prelevement_bss1"))
    // The same body, value included, deletes the sample.
    assertEquals("""{"update":0,"insert":0,"delete":1}""", mc.deletePiezometerSampleMeasures(w))
    assertEquals(Seq(), rows("select * from piezometre_prelevement_bss1"))
  }

  @Test def readsSampleMeasuresOverWholeDays(): Unit = {
    // Samples are inserted out of order. The 8th at 00:00 is outside the window, and the two
    // inside are expected back ascending.
    exec("create table piezometre_prelevement_bss1 (dateprelevement timestamp primary key, valeur double precision, qualification integer, statut integer)",
      "insert into piezometre_prelevement_bss1 values ('2020-01-08 00:00', 3, 1, 1), ('2020-01-07 23:59', 2, 1, 1), ('2020-01-05 00:00', 1, 4, 2)")
    val r = json(inject[SampleMeasureController].getSampleMeasures(json(s"{$period}")))
    assertEquals(Seq(ms(5), ms(7, 23, 59)), (r \\ "sampleDate").map(t))
    // The first sample is compared without sampleDate, which was checked above.
    assertEquals(Json.obj("piezometerId" -> 1, "value" -> 1.0, "qualification" -> 4, "status" -> 2), r(0).as[JsObject] - "sampleDate")
  }

  /**
   * dataType 5 is sent, yet the row is expected with type -1.
   */
  @Test def writesAndReplacesRawMeasures(): Unit = {
    assertEquals("""{"update":0,"insert":1,"delete":0}""",
      mc.updatePiezometerRawMeasures(json(s"""{"user":"u","measures":[{"piezoId":1,"dataType":5,"date":${ms(5, 10)},"value":1}]}""")))
    assertEquals(Seq("-1|1|u"), rows("select typedonnee, valeur, login from piezometres_mesures_brutes"))
    m("piezometres_mesures_brutes", -1, "06 10:00", 2); m("piezometres_mesures_brutes", -1, "09 10:00", 3)
    // The window from the 5th 00:00 to the 6th 23:00 holds the raw rows of the 5th and the 6th,
    // giving delete 2 and one insert. The 9th is kept.
    val r = s"""{"user":"v","start":${ms(5)},"end":${ms(6, 23)},"measures":[{"piezoId":1,"date":${ms(6, 12)},"value":9}]}"""
    assertEquals("""{"update":0,"insert":1,"delete":2}""", mc.replacePiezometerRawMeasures(json(r)))
    assertEquals(Seq("2020-01-06 12:00:00|9", "2020-01-09 10:00:00|3"),
      rows("select datemesure, valeur from piezometres_mesures_brutes order by datemesure"))
  }

  @Test def purgesMeasuresOfTypeOverPeriod(): Unit = {
    // Purging type -1 from the 5th to the 7th removes the measure of the 5th and the raw row of
    // the 6th. The type 5 row and the 9th remain.
    m("piezometres_mesures", -1, "05 10:00", 1); m("piezometres_mesures_brutes", -1, "06 10:00", 1)
    m("piezometres_mesures", 5, "05 10:00", 1); m("piezometres_mesures", -1, "09 10:00", 1)
    assertEquals("""{"update":0,"insert":0,"delete":2}""",
      mc.purgePiezometerAllMeasures(json(s"""{"id":1,"startDate":${ms(5)},"endDate":${ms(7)},"dataType":-1}""")))
    assertEquals(Seq("5|2020-01-05 10:00:00", "-1|2020-01-09 10:00:00"),
      rows("select typedonnee, datemesure from piezometres_mesures order by datemesure, typedonnee") ++
        rows("select typedonnee, datemesure from piezometres_mesures_brutes"))
  }

  @Test def measureStats(): Unit = {
    // Type -1 holds 1 and 3, giving count 2, min 1, max 3 and average 2. Results are ordered by
    // type.
    m("piezometres_mesures", -1, "05 10:00", 1); m("piezometres_mesures", -1, "06 10:00", 3); m("piezometres_mesures", 5, "05 10:00", 7)
    val r = json(mc.getMeasuresStats(json("""{"id":1}"""))).as[Seq[JsObject]]
    assertEquals(Seq(-1, 5), r.map(s => (s \ "dataType").as[Int]))
    assertEquals(Seq(2.0, 1.0, 3.0, 2.0), Seq("count", "min", "max", "average").map(k => (r.head \ k).as[Double]))
    assertEquals(Seq(ms(5, 10), ms(6, 10)), Seq("firstDate", "lastDate").map(k => t((r.head \ k).get)))
  }

  // the answer sums the measures reset and the 'T' events reopened
  @Test def resetsTypedMeasuresAndTechnicalEvents(): Unit = {
    // The type 5 measures of the 5th and 6th lose their status, giving two updates. The 9th and
    // type -1 keep theirs. Only event 1 of piezometer 1 ('T', in the window) reopens, which makes
    // update 3.
    m("piezometres_mesures", 5, "05 10:00", 1, "2"); m("piezometres_mesures", 5, "06 10:00", 1, "3")
    m("piezometres_mesures", 5, "09 10:00", 1, "2"); m("piezometres_mesures", -1, "05 10:00", 1, "2")
    exec("""insert into evenements (codepiezometre, numero, type, dateevenement, datecloture) values
      (1, 1, 'T', '2020-01-05 10:00', '2020-01-20'), (1, 2, 'T', '2020-01-09', '2020-01-20'),
      (1, 3, 'G', '2020-01-05 10:00', '2020-01-20'), (2, 1, 'T', '2020-01-05 10:00', '2020-01-20')""")
    val r = mc.resetPiezometerMeasures(json(s"""{"id":1,"startDate":${ms(5)},"endDate":${ms(7)},"user":"u","dataType":5}"""))
    assertEquals("""{"update":3,"insert":0,"delete":0}""", r)
    assertEquals(Seq("-1|2", "5|null", "5|null", "5|2"),
      rows("select typedonnee, coalesce(statut::text, 'null') from piezometres_mesures order by typedonnee, datemesure"))
    assertEquals(Seq("1|2", "1|3", "2|1"), rows("select codepiezometre, numero from evenements where datecloture is not null order by 1, 2"))
  }

  @Test def badOrUnknownInputAnswersErrors(): Unit = {
    val sc = inject[SampleMeasureController]
    // Each body lacks a field that method requires. The body doubles as the assertion message.
    Seq[(JsValue => String, String)](
      (mc.getMeasures, "{}"), (mc.getMinMeasures, """{"id":"x"}"""), (mc.getBruteMeasures, "{}"),
      (mc.getPiezometerMeasuresWithType, """{"id":1}"""), (mc.updatePiezometerMaxMeasures, """{"id":1}"""),
      (mc.deletePiezometerMaxMeasures, """{"measures":[]}"""), (mc.updatePiezometerTypedMeasures, """{"measures":[]}"""),
      (mc.deletePiezometerTypedMeasures, "{}"), (mc.updatePiezometerSampleMeasures, """{"id":1}"""),
      (mc.deletePiezometerSampleMeasures, """{"measures":[]}"""), (mc.updatePiezometerRawMeasures, """{"user":"u"}"""),
      (mc.replacePiezometerRawMeasures, """{"measures":[],"user":"u"}"""), (mc.purgePiezometerAllMeasures, """{"id":1}"""),
      (mc.getMeasuresStats, "{}"), (mc.resetPiezometerMeasures, s"""{$period,"user":"u"}"""), (sc.getSampleMeasures, "{}")
    ).foreach { case (f, msg) => assertEquals(msg, ok400, f(json(msg))) }
    // Unknown piezometer 99 is expected to give 404.
    Seq[JsValue => String](mc.getMinMeasures, mc.getBruteMeasures, sc.getSampleMeasures).foreach(f =>
      assertEquals("""{"error":404}""", f(json("""{"id":99}"""))))
    assertEquals("""{"error":404}""", mc.getPiezometerMeasuresWithType(json("""{"id":99,"dataType":-1}""")))
  }
}
