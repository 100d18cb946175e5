/*
 * Exercises the map situation, network link, threshold, diagnostic and solution, intervention, key
 * figure and chart option controllers against the database. Each test calls a controller method
 * with a parsed JSON body, then checks either the exact JSON string it returns or the rows it
 * leaves behind. Before each test, clean starts every test from one station: piezometer 1 with BSS
 * code 'bss1'. Malformed bodies are expected to answer e400 and unknown ids e404. Where row order
 * or extra rows could vary, the answer is parsed with play-json before comparing.
 */
import controllers._
import org.joda.time.DateTime
import org.junit.Assert._
import org.junit.{Before, Test}
import play.api.libs.json._
import support.TestSupport._

class MeasureReferenceListsTest {
  /**
   * Joins the columns of each result row with '|', so a row (b, 5, 3) becomes "b|5|3".
   */
  def rows(sql: String): Seq[String] = query(sql).map(_.mkString("|"))
  /**
   * The \\ search collects every value under key k at any depth, so an array of link objects
   * yields their ids in array order.
   */
  def ints(r: String, k: String): Seq[Int] = (json(r) \\ k).map(_.as[Int])
  val e400 = """{"error":400}"""
  val e404 = """{"error":404}"""

  /**
   * Only solution 990 is removed from evt_solutions, so other solution rows survive between tests;
   * diagnosticAndSolutionLists therefore compares against a count of the table instead of
   * expecting one row.
   */
  @Before def clean(): Unit = exec(
    """truncate piezometres, situations_carte, situations_carte_stations, lien_piezo_reseaux, utilisateurs, utilisateurs_stations,
      seuils_stations, evt_diagnostic_piezo, evt_lien_diag_materiel_piezo, evt_lien_diag_typeevt_piezo, evt_problemes_solutions,
      evt_interventions, piezometres_echelles""",
    "delete from evt_solutions where codesolution = 990",
    "insert into piezometres (codepiezometre, codebss, nom) values (1, 'bss1', 'P1')")

  /**
   * The piezometers are sent as [2,1] and expected back as "1,2". An update replaces the station
   * links, so only 3 remains. An update of an unknown id reports 0, and after the delete the list
   * is empty.
   */
  @Test def mapSituationsCrud(): Unit = {
    val c = inject[MapSituationController]
    val d = new DateTime(2020, 3, 1, 0, 0).getMillis
    assertEquals("""{"insert":1}""", c.create(json(s"""{"mapSituation":{"name":"a","date":$d,"piezometers":[2,1]}}""")))
    // The database generates the id, so it is read back instead of being assumed.
    val id = query("select id from situations_carte").head.head.toInt
    val all = json(c.getAll(json("{}")))(0)
    assertEquals(Seq(id.toString, "a", "1,2"), Seq((all \ "id").as[Int].toString, (all \ "name").as[String],
      (all \ "piezometers").as[Seq[Int]].mkString(",")))
    assertEquals("""{"update":1}""", c.update(json(s"""{"mapSituation":{"id":$id,"name":"b","date":$d,"piezometers":[3]}}""")))
    // The join shows that the update rewrote the name and the link rows together.
    assertEquals(Seq(s"b|$id|3"), rows("select nom, idsituation, codepiezometre from situations_carte join situations_carte_stations on id = idsituation"))
    assertEquals("""{"update":0}""", c.update(json(s"""{"mapSituation":{"id":${id + 1},"name":"c","date":$d,"piezometers":[]}}""")))
    assertEquals("""{"delete":1}""", c.delete(json(s"""{"id":$id}""")))
    assertEquals("[]", c.getAll(json("{}")))
    // A body without the mapSituation wrapper or an id is expected to fail with 400 for create,
    // update and delete alike.
    Seq[JsValue => String](c.create, c.update, c.delete).foreach(f => assertEquals(e400, f(json("""{"name":"x"}"""))))
  }

  /**
   * start and end are pasted into the SQL as written, so the database evaluates "now() - interval
   * '1 day'" or "null".
   */
  def link(p: Int, n: Int, start: String, end: String): Unit =
    exec(s"insert into lien_piezo_reseaux values ($p, $n, $start, $end)")

  // only links in force now (started, not ended) are read
  @Test def networkLinksOfPiezometerAndNetwork(): Unit = {
    val c = inject[NetworkController]
    // For piezometer 1, only network 10 is in force: 20 has ended, 30 has no start and 40 starts
    // tomorrow. Piezometer 2's link to 10 ends in the future, so it still counts.
    link(1, 10, "now() - interval '1 day'", "null"); link(2, 10, "now() - interval '9 day'", "now() + interval '1 day'")
    link(1, 20, "now() - interval '9 day'", "now() - interval '1 day'"); link(1, 30, "null", "null")
    link(1, 40, "now() + interval '1 day'", "null")
    val p = c.getPiezometerNetworkLinks(json("""{"id":1}"""))
    assertEquals(Seq(10), ints(p, "idNetwork"))
    assertTrue((json(p)(0) \ "startDate").isDefined)
    assertEquals(Seq(1, 2), ints(c.getNetworkLinks(json("""{"id":10}""")), "idPiezometer").sorted)
    // A missing id and a non-numeric id are both expected to give 400.
    assertEquals(Seq(e400, e400), Seq(c.getPiezometerNetworkLinks(json("{}")), c.getNetworkLinks(json("""{"id":"a"}"""))))
  }

  // admin: all links; limited: links of its piezometry stations; no right or unknown user: []
  @Test def networkLinksAsTheUserMaySee(): Unit = {
    val c = inject[NetworkController]
    link(1, 10, "now() - interval '1 day'", "null"); link(2, 10, "now() - interval '1 day'", "null")
    link(3, 20, "now() - interval '1 day'", "null")
    // 'lim' holds piezometry stations 2 and 3 and a quality station 1 that must not count; 'none'
    // holds only a quality right.
    exec("insert into utilisateurs values ('adm', true), ('lim', false), ('none', false)",
      "insert into utilisateurs_stations values ('lim', 'piezometry', 2), ('lim', 'piezometry', 3), ('lim', 'quality', 1), ('none', 'quality', 1)")
    // Sorting the (piezometer, network) pairs makes the comparison independent of the order the
    // controller returns.
    def links(u: String) = json(c.getLinks(Json.obj("user" -> u))).as[Seq[JsObject]].map(l => ((l \ "idPiezometer").as[Int], (l \ "idNetwork").as[Int])).sorted
    assertEquals(Seq((1, 10), (2, 10), (3, 20)), links("adm"))
    // Piezometer 1 shares network 10 with piezometer 2 but is still excluded, so the filter works
    // per piezometer, not per network.
    assertEquals(Seq((2, 10), (3, 20)), links("lim"))
    assertEquals(Seq(), links("none"))
    // An unknown login is expected to give an empty list, not an error.
    assertEquals(Seq(), links("ghost"))
    // A body keyed "login" instead of "user" is rejected with 400.
    assertEquals(e400, c.getLinks(json("""{"login":"adm"}""")))
  }

  @Test def thresholds(): Unit = {
    val c = inject[PiezometerThresholdController]
    // The thresholds use code 'BSS1' while piezometer 1 holds 'bss1', and the test expects id 1 to
    // match across that case difference. The quality row for BSS1 must be left out.
    exec("""insert into seuils_stations (codestation, typestation, nom, valeur) values ('BSS1', 'piezometry', 's', 5),
      ('BSS2', 'piezometry', 't', 3), ('BSS1', 'quality', 'q', 1)""")
    val one = json(c.getPiezometerThreshold(json("""{"id":1}"""))).as[Seq[JsObject]]
    assertEquals(Seq(("BSS1", "s", 5.0)), one.map(t => ((t \ "code").as[String], (t \ "name").as[String], (t \ "value").as[Double])))
    assertEquals(Seq(5.0, 3.0), (json(c.getPiezometerThresholds(json("{}"))) \\ "value").map(_.as[Double]))
    // Both sent thresholds are reported as updates. Absent name and color are stored as null, and
    // BSS2 keeps its row.
    assertEquals("""{"update":2,"insert":0,"delete":0}""",
      c.updatePiezometerThresholds(json("""{"id":1,"thresholds":[{"value":7,"name":"a","color":"1"},{"value":8}]}""")))
    assertEquals(Seq("BSS1|piezometry|a|7|1", "BSS1|piezometry|null|8|null", "BSS2|piezometry|t|3|null"),
      rows("select codestation, typestation, coalesce(nom, 'null'), valeur, coalesce(couleur, 'null') from seuils_stations where typestation = 'piezometry' order by 1, 4"))
    // The expected answers are: no id gives 400, unknown id 9 gives 404, missing thresholds give
    // 400, and an unknown id with an empty list gives 404.
    assertEquals(Seq(e400, e404, e400, e404), Seq(c.getPiezometerThreshold(json("{}")), c.getPiezometerThreshold(json("""{"id":9}""")),
      c.updatePiezometerThresholds(json("""{"id":1}""")), c.updatePiezometerThresholds(json("""{"id":9,"thresholds":[]}"""))))
  }

  @Test def diagnosticAndSolutionLists(): Unit = {
    val c = inject[ProblemSolutionController]
    // One row in each table, tied together by diagnostic 1 and solution 990.
    exec("insert into evt_diagnostic_piezo values (1, 'd', '1')", "insert into evt_lien_diag_materiel_piezo values (1, 3)",
      "insert into evt_lien_diag_typeevt_piezo values (1, 'T')", "insert into evt_problemes_solutions values (1, 990)",
      "insert into evt_solutions (codesolution, description, actif) values (990, 'sol', '1')")
    val m = json("{}")
    // The exact strings fix the field names, their order, and that active stays the string "1".
    assertEquals("""[{"codeDiagnostic":1,"description":"d","active":"1"}]""", c.getAllDiagnostic(m))
    assertEquals("""[{"codeDiagnostic":1,"materielType":3}]""", c.getAllLinkMateriel(m))
    assertEquals("""[{"codeDiagnostic":1,"eventType":"T"}]""", c.getAllLinkEventType(m))
    assertEquals("""[{"codeProblem":1,"codeSolution":990}]""", c.getAllProblemSolution(m))
    val sols = json(c.getAllSolution(m)).as[Seq[JsObject]]
    // Other solutions may remain from earlier runs, so the list size must equal the table count.
    assertEquals(query("select count(*) from evt_solutions").head.head.toInt, sols.size)
    assertTrue(sols.contains(Json.obj("codeSolution" -> 990, "description" -> "sol", "active" -> "1")))
  }

  @Test def diagnosticActions(): Unit = {
    val c = inject[ProblemSolutionController]
    // Intervention 1 of event 1 is the only match for getActions. Interventions 1 and 2 belong to
    // piezometer 1 across two events. The third row has piezometer code 2 and is excluded from
    // getAllActions for id 1.
    exec("insert into evt_interventions values (1, 1, 1, 4, 990, 'v', 7), (1, 2, 2, null, null, null, null), (2, 1, 3, 4, 990, null, null)")
    assertEquals("""[{"piezometerId":1,"eventId":1,"idIntervention":1,"diagnosticCode":4,"solutionCode":990,"value":"v","materielId":7}]""",
      c.getActions(json("""{"piezometerId":1,"eventId":1}""")))
    assertEquals(Seq(1, 2), ints(c.getAllActions(json("""{"id":1}""")), "idIntervention").sorted)
    assertEquals(Seq(e400, e400), Seq(c.getActions(json("""{"piezometerId":1}""")), c.getAllActions(json("{}"))))
  }

  @Test def keyFiguresCountMeasureTables(): Unit = {
    // Only the base table pz_0t2 is expected in the key figures, with its 2 rows; the _data and
    // _brute tables beside it must not be listed.
    exec("drop table if exists pz_0t2, pz_0t2_data, pz_0t2_brute", "create table pz_0t2 (x int)", "insert into pz_0t2 values (1), (2)",
      "create table pz_0t2_data (x int)", "create table pz_0t2_brute (x int)")
    // These tables lie outside clean's truncate list, so finally drops them even when an assertion
    // fails.
    try {
      val r = json(inject[PiezometryController].getKeyFigures(json("{}"))).as[Seq[JsObject]]
      assertTrue(r.contains(Json.obj("table" -> "pz_0t2", "count" -> 2)))
      assertEquals(Seq("pz_0t2"), (JsArray(r) \\ "table").map(_.as[String]).filter(_.startsWith("pz_0t2")))
    } finally exec("drop table if exists pz_0t2, pz_0t2_data, pz_0t2_brute")
  }

  @Test def chartOptions(): Unit = {
    val c = inject[PiezometryController]
    // Two scale rows exist; only bss1's row must come back for code bss1.
    exec("insert into piezometres_echelles values ('bss1', 1, 2, 3, true, false, '-1', true), ('bss2', 4, 5, 6, true, true, '-1', false)")
    assertEquals("""[{"code":"bss1","minYear":1,"maxYear":2,"intervalYear":3,"displayXIntervalYear":true,"displayYIntervalYear":false,"dataType":"-1","displayData":true}]""",
      c.getChartOptions(json("""{"code":"bss1"}""")))
    // After the update, bss1 holds two rows: type 5 with min 7, and type -1 with max 9 where
    // dataType was absent. Fields left out are stored empty, and bss2 is untouched.
    assertEquals("""{"update":2,"insert":0,"delete":0}""",
      c.updateChartOptions(json("""{"code":"bss1","options":[{"minYear":7,"dataType":"5"},{"maxYear":9}]}""")))
    assertEquals(Seq("bss1|-1||9", "bss1|5|7|", "bss2|-1|4|5"),
      rows("select codebss, type, coalesce(min_annee::text, ''), coalesce(max_annee::text, '') from piezometres_echelles order by 1, 2"))
    assertEquals(Seq(e400, e400), Seq(c.getChartOptions(json("{}")), c.updateChartOptions(json("""{"code":"bss1"}"""))))
  }
}
